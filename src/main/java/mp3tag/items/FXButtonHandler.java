/*
 * Holds the eight form buttons given to the constructor and hands each one out through its own
 * getter. The class has no logic and never changes the buttons itself; whatever enabling or hiding
 * happens is done by callers on the returned references.
 */
package mp3tag.items;

import javafx.scene.control.Button;

/**
 * The buttons of the edit form that the selection handlers enable, disable, show and hide.
 */
public class FXButtonHandler {

    private final Button saveMp3TagsBtn;
    private final Button customizeButton;
    private final Button searchBtn;
    private final Button searchLyricBtn;
    private final Button saveAllBtn;
    private final Button extendedTagEditorBtn;
    private final Button batchMp3Search;
    private final Button addLyricBtn;

    /**
     * All eight parameters are of type Button, so the compiler cannot catch two swapped arguments.
     * Swapping them would make a getter return the wrong control.
     */
    public FXButtonHandler(Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn,
                           Button saveAllBtn, Button extendedTagEditorBtn, Button batchMp3Search, Button addLyricBtn) {
        this.saveMp3TagsBtn = saveMp3TagsBtn;
        this.customizeButton = customizeButton;
        this.searchBtn = searchBtn;
        this.searchLyricBtn = searchLyricBtn;
        this.saveAllBtn = saveAllBtn;
        this.extendedTagEditorBtn = extendedTagEditorBtn;
        this.batchMp3Search = batchMp3Search;
        this.addLyricBtn = addLyricBtn;
    }

    public Button getSaveMp3TagsBtn() {
        return saveMp3TagsBtn;
    }

    public Button getCustomizeButton() {
        return customizeButton;
    }

    public Button getSearchBtn() {
        return searchBtn;
    }

    public Button getSearchLyricBtn() {
        return searchLyricBtn;
    }

    public Button getSaveAllBtn() {
        return saveAllBtn;
    }

    public Button getExtendedTagEditorBtn() {
        return extendedTagEditorBtn;
    }

    public Button getBatchMp3Search() {
        return batchMp3Search;
    }

    public Button getAddLyricBtn() {
        return addLyricBtn;
    }
}
