/*
 * Builds the modal dialogs for work on the selected song files: save-format help, track assistant,
 * song choice and the filename/tag converters. Each method builds its dialog through
 * StaticDialogHandler, fills a GridPane, binds the OK button's disable state to whether the input
 * is usable, and turns the result into an Optional that is empty on cancel. Texts come from
 * Controller.resourceBundle, and the tag names come from Converter.textTagNames. Both
 * filename-format dialogs share createFormatDialog and pass it a function that turns the typed
 * format into a preview line.
 */
package mp3tag.dialogHandler;

import com.mpatric.mp3agic.ID3Wrapper;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.utils.Converter;
import mp3tag.utils.FXUtils;
import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dialogs about the selected song files: converters, track assistant, song choice and save-format
 * help.
 */
public class SongFileDialogHandler {

    /**
     * Lists the placeholders of the save formats with the tag each stands for.
     */
    public static void createSaveFormatHelpDialog() {
        Dialog<Void> dialog = StaticDialogHandler.buildDialog(new Dialog<>(), text("saveFormatHelp.title"), text("saveFormatHelp.header"), true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        GridPane grid = StaticDialogHandler.createGridPane();
        // Example: the tag name "title" gives the row "$title" next to the bundle's text for
        // "tag.title".
        List<String> tagNames = Converter.textTagNames();
        for (int i = 0; i < tagNames.size(); i++) {
            grid.addRow(i, new Label("$" + tagNames.get(i)), new Label(text("tag." + tagNames.get(i))));
        }
        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait();
    }

    /**
     * Asks for the start number (a number), a leading zero and the total after a "/".
     */
    public static Optional<TrackAssistantDialogData> createTrackAssistantDialog(int numberOfSelectedFiles) {
        Dialog<TrackAssistantDialogData> dialog = StaticDialogHandler.buildDialog(new Dialog<>(), text("trackAssistant.title"), text("trackAssistant.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        TextField startNumber = new TextField("1");
        startNumber.setId("startNumber");
        CheckBox addLeadingZero = new CheckBox(text("trackAssistant.leadingZero"));
        addLeadingZero.setId("addLeadingZero");
        CheckBox addTotalNumber = new CheckBox(text("trackAssistant.addTotal"));
        addTotalNumber.setId("addTotalNumber");
        // The total starts at the number of selected files; 12 files give "12".
        TextField totalNumber = new TextField(String.valueOf(numberOfSelectedFiles));
        totalNumber.setId("totalNumber");
        // The total can only be edited while its box is ticked.
        totalNumber.disableProperty().bind(addTotalNumber.selectedProperty().not());
        GridPane grid = StaticDialogHandler.createGridPane();
        grid.addRow(0, new Label(text("trackAssistant.startNumber")), startNumber);
        grid.addRow(1, addLeadingZero);
        grid.addRow(2, addTotalNumber, totalNumber);
        dialog.getDialogPane().setContent(grid);
        // the caller parses the start number as an int
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> !startNumber.getText().matches("\\d{1,9}"), startNumber.textProperty()));
        // Both numbers are passed on as typed, and the total is passed whether or not its box is
        // ticked, so the caller must check isAddTotalNumber first.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? new TrackAssistantDialogData(startNumber.getText(),
                addLeadingZero.isSelected(), addTotalNumber.isSelected(), totalNumber.getText()) : null);
        return dialog.showAndWait();
    }

    /**
     * Lets the user choose the track for a file when the album has several that fit.
     *
     * @return the chosen track, or nothing when the dialog was cancelled
     */
    public static Optional<Mp3TagObject> createChooseSongDialog(String filename, List<Mp3TagObject> mp3TagObjects) {
        // buildDialog gives a raw Dialog here, hence the unchecked cast.
        @SuppressWarnings("unchecked")
        Dialog<Mp3TagObject> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("chooseSongDialog.title"),
                Controller.resourceBundle.getString("chooseSongDialog.header") + "\n" + filename, true);
        ListView<Mp3TagObject> songList = new ListView<>(FXCollections.observableArrayList(mp3TagObjects));
        // The first track is preselected, so OK works without a click; for an empty list the
        // selection is null and the dialog gives an empty Optional.
        songList.getSelectionModel().selectFirst();
        dialog.getDialogPane().setContent(songList);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? songList.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait();
    }

    /**
     * Asks for the format to read the tags from the filenames, with the tags it reads from this one.
     */
    public static Optional<String> createConvertFilenameToWrapperDialog(String filename) {
        // The preview is recomputed on every keystroke and lists each tag the converter reads from
        // this file name as "tag text: value", joined by ", ".
        return createFormatDialog("converter.dialog.filenameToTag", filename, format ->
                Converter.filenameToID3WrapperConverter(filename, format, false).entrySet().stream()
                        .map(tag -> text("tag." + tag.getKey()) + ": " + tag.getValue()).collect(Collectors.joining(", ")));
    }

    /**
     * Asks for the format to rename the files by, with the name it gives this file.
     */
    public static Optional<String> createConvertWrapperToFilenameConverter(ID3Wrapper id3Wrapper) {
        // An empty file name means no file-name row is shown; the preview is the file's new name
        // with ".mp3" added.
        return createFormatDialog("converter.dialog.tagToFilename", "", format -> {
            try {
                return Converter.id3WrapperToFilenameConverter(id3Wrapper, format) + ".mp3";
            } catch (VelocityFilenameException e) {
                // A format the converter rejects shows an empty preview instead of an error.
                return "";
            }
        });
    }

    /**
     * Asks for the tag to copy and the tag to copy it into, showing the value of the source tag.
     */
    public static Optional<ConverterToConverterPair> createConvertWrapperToWrapperConverter(Mp3TableFile mp3TableFile) {
        Dialog<ConverterToConverterPair> dialog = StaticDialogHandler.buildDialog(new Dialog<>(), text("converter.dialog.tagToTag.title"), text("converter.dialog.tagToTag.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        // Both boxes offer the same tag names, shown by their bundle texts.
        ChoiceBox<String> sourceField = tagChoiceBox("sourceField");
        ChoiceBox<String> targetField = tagChoiceBox("targetField");
        Label preview = new Label();
        preview.textProperty().bind(Bindings.createStringBinding(() -> {
            try {
                // The chosen tag name is read as a bean property of the file's ID3Wrapper, so each
                // tag name must match a getter there.
                return sourceField.getValue() == null ? "" : (String) PropertyUtils.getProperty(mp3TableFile.getId3Wrapper(), sourceField.getValue());
            } catch (ReflectiveOperationException e) {
                // NoSuchMethodException, IllegalAccessException and InvocationTargetException all
                // extend ReflectiveOperationException, so any failed property read shows an empty
                // preview.
                return "";
            }
        }, sourceField.valueProperty()));
        GridPane grid = StaticDialogHandler.createGridPane();
        grid.addRow(0, new Label(text("converter.dialog.sourceField")), sourceField);
        grid.addRow(1, new Label(text("converter.dialog.targetField")), targetField);
        grid.addRow(2, new Label(text("converter.dialog.preview")), preview);
        dialog.getDialogPane().setContent(grid);
        // OK needs both tags chosen and different; for example, title to title keeps it disabled.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(sourceField.valueProperty().isNull()
                .or(targetField.valueProperty().isNull()).or(sourceField.valueProperty().isEqualTo(targetField.valueProperty())));
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? new ConverterToConverterPair(sourceField.getValue(), targetField.getValue()) : null);
        return dialog.showAndWait();
    }

    /**
     * A dialog with an editable choice of the save formats and a preview of what the typed format
     * does; gives the format.
     */
    private static Optional<String> createFormatDialog(String key, String filename, Function<String, String> preview) {
        // The key is a prefix; for example, "converter.dialog.tagToFilename" reads the title from
        // "converter.dialog.tagToFilename.title" and the header from
        // "converter.dialog.tagToFilename.header".
        Dialog<String> dialog = StaticDialogHandler.buildDialog(new Dialog<>(), text(key + ".title"), text(key + ".header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        ComboBox<String> format = new ComboBox<>();
        format.setId("format");
        format.setEditable(true);
        format.getItems().addAll(IController.SAVE_FORMATES);
        // Index 2 is the default format, "$artist - $title".
        format.setValue(IController.SAVE_FORMATES[2]);
        Label previewLabel = new Label();
        previewLabel.setId("preview");
        // An editable ComboBox only commits its value on Enter or focus loss, so the preview
        // follows the editor's text, which changes on every keystroke.
        previewLabel.textProperty().bind(Bindings.createStringBinding(() -> preview.apply(format.getEditor().getText()), format.getEditor().textProperty()));
        GridPane grid = StaticDialogHandler.createGridPane();
        grid.addRow(0, new Label(text("converter.dialog.format")), format);
        grid.addRow(1, new Label(text("converter.dialog.preview")), previewLabel);
        // The row is only added when a file name is given, as the tag-to-filename dialog passes
        // "".
        if (!filename.isEmpty()) {
            grid.addRow(2, new Label(text("converter.dialog.filename")), new Label(filename));
        }
        dialog.getDialogPane().setContent(grid);
        // An empty format or one of only whitespace keeps OK disabled.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> StringUtils.isBlank(format.getEditor().getText()), format.getEditor().textProperty()));
        // Returns the editor's text, the same text the preview was built from, even if it was
        // never committed as the value.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? format.getEditor().getText() : null);
        return dialog.showAndWait();
    }

    private static ChoiceBox<String> tagChoiceBox(String id) {
        ChoiceBox<String> choiceBox = new ChoiceBox<>();
        choiceBox.setId(id);
        choiceBox.getItems().addAll(Converter.textTagNames());
        // The converter only supplies display texts; a ChoiceBox cannot be typed into, so
        // fromString is not needed to pick an item.
        choiceBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(String tagName) {
                return tagName == null ? "" : text("tag." + tagName);
            }

            @Override
            public String fromString(String string) {
                return null;
            }
        });
        return choiceBox;
    }

    private static String text(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return Controller.resourceBundle.getString(key);
    }

    /**
     * The choices of the track assistant.
     */
    public static class TrackAssistantDialogData {
        /**
         * As typed; when made by the dialog it is one to nine digits.
         */
        private final String startNumber;
        private final boolean addLeadingZero;
        private final boolean addTotalNumber;
        /**
         * As typed in the total field, even when addTotalNumber is false.
         */
        private final String totalNumber;

        public TrackAssistantDialogData(String startNumber, boolean addLeadingZero, boolean addTotalNumber, String totalNumber) {
            this.startNumber = startNumber;
            this.addLeadingZero = addLeadingZero;
            this.addTotalNumber = addTotalNumber;
            this.totalNumber = totalNumber;
        }

        public String getStartNumber() {
            return startNumber;
        }

        public boolean isAddLeadingZero() {
            return addLeadingZero;
        }

        public boolean isAddTotalNumber() {
            return addTotalNumber;
        }

        public String getTotalNumber() {
            return totalNumber;
        }
    }

    /**
     * The source and target tag of the tag-to-tag converter.
     */
    public static class ConverterToConverterPair {
        /**
         * Tag names from Converter.textTagNames; when made by the dialog, the two are never equal.
         */
        private final String sourceField;
        private final String targetField;

        public ConverterToConverterPair(String sourceField, String targetField) {
            this.sourceField = sourceField;
            this.targetField = targetField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getTargetField() {
            return targetField;
        }
    }
}
