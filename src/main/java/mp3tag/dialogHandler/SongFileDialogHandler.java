package mp3tag.dialogHandler;

import com.mpatric.mp3agic.ID3Wrapper;

import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;

import mp3tag.Controller;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

/**
 * Dialogs about the selected song files: converters, track assistant, song choice and save-format
 * help.
 */
public class SongFileDialogHandler {

    public static void createSaveFormatHelpDialog() {
        throw new UnsupportedOperationException("createSaveFormatHelpDialog");
    }

    public static Optional<TrackAssistantDialogData> createTrackAssistantDialog(int numberOfSelectedFiles) {
        throw new UnsupportedOperationException("createTrackAssistantDialog");
    }

    /**
     * Lets the user choose the track for a file when the album has several that fit.
     *
     * @return the chosen track, or nothing when the dialog was cancelled
     */
    public static Optional<Mp3TagObject> createChooseSongDialog(String filename, List<Mp3TagObject> mp3TagObjects) {
        @SuppressWarnings("unchecked")
        Dialog<Mp3TagObject> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("chooseSongDialog.title"),
                Controller.resourceBundle.getString("chooseSongDialog.header") + "\n" + filename, true);
        ListView<Mp3TagObject> songList = new ListView<>(FXCollections.observableArrayList(mp3TagObjects));
        songList.getSelectionModel().selectFirst();
        dialog.getDialogPane().setContent(songList);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? songList.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait();
    }

    public static Optional<String> createConvertFilenameToWrapperDialog(String filename) {
        throw new UnsupportedOperationException("createConvertFilenameToWrapperDialog");
    }

    public static Optional<String> createConvertWrapperToFilenameConverter(ID3Wrapper id3Wrapper) {
        throw new UnsupportedOperationException("createConvertWrapperToFilenameConverter");
    }

    public static Optional<ConverterToConverterPair> createConvertWrapperToWrapperConverter(Mp3TableFile mp3TableFile) {
        throw new UnsupportedOperationException("createConvertWrapperToWrapperConverter");
    }

    /**
     * The choices of the track assistant.
     */
    public static class TrackAssistantDialogData {
        public String getStartNumber() {
            throw new UnsupportedOperationException("getStartNumber");
        }

        public boolean isAddLeadingZero() {
            throw new UnsupportedOperationException("isAddLeadingZero");
        }

        public boolean isAddTotalNumber() {
            throw new UnsupportedOperationException("isAddTotalNumber");
        }

        public String getTotalNumber() {
            throw new UnsupportedOperationException("getTotalNumber");
        }
    }

    /**
     * The source and target tag of the tag-to-tag converter.
     */
    public static class ConverterToConverterPair {
        public String getSourceField() {
            throw new UnsupportedOperationException("getSourceField");
        }

        public String getTargetField() {
            throw new UnsupportedOperationException("getTargetField");
        }
    }
}
