package mp3tag.utils;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Small helpers for JavaFX controls.
 */
public class FXUtils {

    /**
     * Gives the button of the dialog the look of a normal, not default, button.
     */
    public static void addNormalStyleToButton(Dialog<?> dialog, ButtonType buttonType) {
        Node button = dialog.getDialogPane().lookupButton(buttonType);
        if (button != null) {
            button.getStyleClass().add("normal-button");
        }
    }
}
