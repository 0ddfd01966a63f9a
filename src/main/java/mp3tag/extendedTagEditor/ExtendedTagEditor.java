/*
 * Builds a dialog with one text field for each extra tag field and fills each field with the value
 * that all selected files share. On OK it writes back only the fields whose text the user changed.
 * openEditor calls read for every file and field to fill the form, and its result converter calls
 * write for each changed field on each file and marks that file changed. Because a field is
 * written only when its text differs from what was shown, leaving the placeholder for different
 * tags untouched keeps each file's own value.
 */
package mp3tag.extendedTagEditor;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3Wrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the further ID3 fields of the selected files: those of ID3Wrapper and the ID3v2 tag that
 * the main form does not show.
 */
public class ExtendedTagEditor {

    /**
     * The order sets the grid rows: composer is row 0 and BPM is row 7. Each name is also the key
     * for read, write, FRAME_IDS and the label resource "tag." plus the name. read and write treat
     * any name they do not list as BPM.
     */
    private static final List<String> FIELDS = List.of("composer", "originalArtist", "comment", "copyright", "url", "encoder", "publisher", "BPM");

    /**
     * The ID3v2 frame of each field but the comment, which is also in the ID3v1 tag: an emptied
     * field removes it.
     */
    private static final Map<String, String> FRAME_IDS = Map.of("composer", AbstractID3v2Tag.ID_COMPOSER,
            "originalArtist", AbstractID3v2Tag.ID_ORIGINAL_ARTIST, "copyright", AbstractID3v2Tag.ID_COPYRIGHT,
            "url", AbstractID3v2Tag.ID_URL, "encoder", AbstractID3v2Tag.ID_ENCODER,
            "publisher", AbstractID3v2Tag.ID_PUBLISHER, "BPM", AbstractID3v2Tag.ID_BPM);

    /**
     * The caller's list, kept as given; the files in it are the ones written and marked changed.
     */
    private final List<Mp3TableFile> selectedMp3Files;

    public ExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
        this.selectedMp3Files = selectedMp3Files;
    }

    /**
     * Shows each field with the value the files share, or the placeholder for different tags, and
     * writes every edited field into all files, which are then marked changed.
     *
     * @return true when a field was written
     */
    @SuppressWarnings("unchecked")
    public Optional<Boolean> openEditor() {
        Dialog<Boolean> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("extendedTagEditor.title"),
                Controller.resourceBundle.getString("extendedTagEditor.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        GridPane grid = StaticDialogHandler.createGridPane();
        // The text each field started with. A field counts as edited only when its text differs
        // from this.
        Map<String, String> shownValues = new HashMap<>();
        Map<String, TextField> textFields = new HashMap<>();
        for (String field : FIELDS) {
            // defaultString turns a missing value into "", so a file without the field and a file
            // with an empty field count as the same value. An empty selection gives an empty set,
            // and the field shows the placeholder.
            Set<String> values = selectedMp3Files.stream().map(file -> StringUtils.defaultString(read(file.getId3Wrapper(), field))).collect(Collectors.toSet());
            // Example: composers "A" and "A" give the set {"A"} and show A. Composers "A" and "B"
            // give two values and show the placeholder.
            shownValues.put(field, values.size() == 1 ? values.iterator().next() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
            TextField textField = new TextField(shownValues.get(field));
            textField.setId(field);
            textFields.put(field, textField);
            grid.addRow(FIELDS.indexOf(field), new Label(Controller.resourceBundle.getString("tag." + field)), textField);
        }
        dialog.getDialogPane().setContent(grid);
        // OK stays enabled while the BPM text equals what was shown, even when that is the
        // placeholder. Otherwise OK is enabled only for zero to nine digits. "" clears the frame,
        // and 999999999 still fits an int for parseInt in write. "12a" or a ten-digit number
        // disables OK.
        TextField bpm = textFields.get("BPM");
        // BPM is a number
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> !bpm.getText().equals(shownValues.get("BPM")) && !bpm.getText().matches("\\d{0,9}"), bpm.textProperty()));
        // Any button other than OK yields false. On OK the result is true as soon as one field has
        // been written.
        dialog.setResultConverter(buttonType -> {
            boolean written = false;
            if (buttonType == ButtonType.OK) {
                for (String field : FIELDS) {
                    String value = textFields.get(field).getText();
                    // Example: a composer shown as A and edited to B is written to every selected
                    // file. A comment left as the placeholder is skipped, so the files keep their
                    // different comments.
                    if (!value.equals(shownValues.get(field))) {
                        for (Mp3TableFile file : selectedMp3Files) {
                            write(file, field, value);
                            file.setChanged(Mp3TableFileStatus.CHANGED);
                        }
                        written = true;
                    }
                }
            }
            return written;
        });
        return dialog.showAndWait();
    }

    private static String read(ID3Wrapper id3Wrapper, String field) {
        switch (field) {
            case "composer":
                return id3Wrapper.getComposer();
            case "originalArtist":
                return id3Wrapper.getOriginalArtist();
            case "comment":
                return id3Wrapper.getComment();
            case "copyright":
                return id3Wrapper.getCopyright();
            case "url":
                return id3Wrapper.getUrl();
            case "encoder":
                return id3Wrapper.getEncoder();
            case "publisher":
                // Publisher and BPM are read from the ID3v2 tag directly, and a file without that
                // tag yields null.
                return id3Wrapper.getId3v2Tag() == null ? null : id3Wrapper.getId3v2Tag().getPublisher();
            default:
                // Any name not listed above lands here and is read as BPM. A negative BPM counts
                // as no BPM, so it reads as null and the form shows it as empty.
                return id3Wrapper.getId3v2Tag() == null || id3Wrapper.getId3v2Tag().getBPM() < 0 ? null : String.valueOf(id3Wrapper.getId3v2Tag().getBPM());
        }
    }

    private static void write(Mp3TableFile file, String field, String value) {
        // These fields live in the ID3v2 tag, which is added where the file has none.
        ID3Wrapper id3Wrapper = file.getId3WrapperWithTags();
        // Clearing runs before the switch, so an empty BPM never reaches parseInt, and an emptied
        // field is removed rather than written as an empty value.
        if (value.isEmpty()) {
            if (field.equals("comment")) {
                id3Wrapper.clearComment();
            } else {
                id3Wrapper.getId3v2Tag().clearFrameSet(FRAME_IDS.get(field));
            }
            return;
        }
        switch (field) {
            case "composer":
                id3Wrapper.setComposer(value);
                break;
            case "originalArtist":
                id3Wrapper.setOriginalArtist(value);
                break;
            case "comment":
                id3Wrapper.setComment(value);
                break;
            case "copyright":
                id3Wrapper.setCopyright(value);
                break;
            case "url":
                id3Wrapper.setUrl(value);
                break;
            case "encoder":
                id3Wrapper.setEncoder(value);
                break;
            case "publisher":
                id3Wrapper.getId3v2Tag().setPublisher(value);
                break;
            default:
                // Only BPM reaches this default. The OK binding lets a changed BPM through only as
                // at most nine digits, and empty text returned above, so parseInt gets a non-empty
                // number that fits an int.
                id3Wrapper.getId3v2Tag().setBPM(Integer.parseInt(value));
        }
    }
}
