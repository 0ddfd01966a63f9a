/*
 * Runs three bulk edits over the current selection, each shown with the blocking rectangle. In
 * each, a dialog built from the single selected file yields a format or field pair, which is then
 * applied to every selected file. Two edits write tag values through bean-property reflection and
 * mark the file CHANGED; the third saves each file under a filename built from its tags.
 */
package mp3tag.utils;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;

import mp3tag.MediaController;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utils for changing wrapper information.
 */
public class Wrapper {

    private final Logger logger = LogManager.getLogger(Wrapper.class);
    private final BlockingRectangle blockingRectangle;
    private final AbstractSelectionHandler selectionHandler;
    private final ResourceBundle resourceBundle;

    public Wrapper(BlockingRectangle blockingRectangle, AbstractSelectionHandler selectionHandler, ResourceBundle resourceBundle) {
        this.blockingRectangle = blockingRectangle;
        this.selectionHandler = selectionHandler;
        this.resourceBundle = resourceBundle;
    }

    /**
     * Splits filenames into tag values by a pattern chosen in a dialog that previews the single
     * selected file, then applies that pattern to each selected file's own filename.
     */
    public void convertFilenameToWrapper() {
        blockingRectangle.showBlockingRectangle(true);
        Optional<String> convertFormat = SongFileDialogHandler.createConvertFilenameToWrapperDialog(this.selectionHandler.getSingleSelectedFile()
                .getFilename());
        convertFormat.ifPresent(s -> {
            this.selectionHandler.getSelectedMp3Files().forEach(mp3TableFile -> {
                // The converter maps wrapper property paths to values, and each entry is set on
                // its own. A property that cannot be set is logged and skipped, while the rest of
                // that file is still written and marked CHANGED.
                Map<String, String> methodValues = Converter.filenameToID3WrapperConverter(
                        mp3TableFile.getFilename(), s, false);
                methodValues.forEach((k, v) -> {
                    try {
                        PropertyUtils.setNestedProperty(mp3TableFile.getId3WrapperWithTags(), k, v);
                        mp3TableFile.setChanged(Mp3TableFileStatus.CHANGED);
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        logger.error("Error in convert filename to wrapper setter reflection", e);
                    }
                });
            });
            // Redrawing and refilling the form only happen when the dialog returned a format;
            // cancelling leaves the view as it was.
            this.selectionHandler.refreshDragAndDropArea();
            this.selectionHandler.fillMP3FileToForm();
        });
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Saves each selected file using a filename format chosen in a dialog that previews the single
     * selected file's tags.
     */
    public void convertWrapperToFilename(MediaController mediaController) {
        blockingRectangle.showBlockingRectangle(true);
        Optional<String> filenameFormat = SongFileDialogHandler.createConvertWrapperToFilenameConverter(
                selectionHandler.getSingleSelectedFile()
                        .getId3Wrapper());
        filenameFormat.ifPresent(s -> {
            selectionHandler.getSelectedMp3Files()
                    .forEach(mp3TableFile -> {
                        try {
                            // A failed save shows a warning alert for that file and moves on, so
                            // one bad file does not stop the others.
                            mp3TableFile.saveMp3File(s, false);
                        } catch (Exception e) {
                            StaticAlertHandler.createAlert(
                                    Alert.AlertType.WARNING,
                                    resourceBundle.getString("error.savingFile"),
                                    resourceBundle.getString("error.savingFile.message")
                            );
                            logger.error("Cannot convert wrapper to filename", e);
                        }
                    });
        });
        // Unlike the other two edits, this redraw runs even when the dialog was cancelled.
        selectionHandler.refreshDragAndDropArea();
        // In single-file mode the selected file is handed to the media controller again as its
        // current file.
        if (selectionHandler instanceof SingleFileSelectionHandler) {
            mediaController.setCurrentFile(selectionHandler.getSingleSelectedFile());
        }
        blockingRectangle.showBlockingRectangle(false);
    }

    public void convertWrapperToWrapper() {
        blockingRectangle.showBlockingRectangle(true);
        Optional<SongFileDialogHandler.ConverterToConverterPair> wrapperValues = SongFileDialogHandler.createConvertWrapperToWrapperConverter(
                this.selectionHandler.getSingleSelectedFile()
        );
        wrapperValues.ifPresent(converterToConverterPair -> {
            this.selectionHandler.getSelectedMp3Files().forEach(mp3TableFile -> {
                try {
                    // Reads the source field from the plain wrapper and writes it into the target
                    // field of the tag-bearing wrapper, so each file copies its own value rather
                    // than the previewed file's.
                    PropertyUtils.setNestedProperty(
                            mp3TableFile.getId3WrapperWithTags(),
                            converterToConverterPair.getTargetField(),
                            PropertyUtils.getProperty(
                                    mp3TableFile.getId3Wrapper(),
                                    converterToConverterPair.getSourceField()
                            )
                    );
                    mp3TableFile.setChanged(Mp3TableFileStatus.CHANGED);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    // A reflection failure shows one error notification per affected file and
                    // leaves that file unmarked.
                    StaticNotificationHandler.createNotification(
                            NotificationType.ERROR,
                            resourceBundle.getString("converter.dialog.wrapperToWrapper.error.title"),
                            resourceBundle.getString("converter.dialog.wrapperToWrapper.error.message")
                    );
                    logger.error("Convert Wrapper to wrapper: Error in Reflection", e);
                }
            });
            this.selectionHandler.refreshDragAndDropArea();
            this.selectionHandler.fillMP3FileToForm();
        });
        blockingRectangle.showBlockingRectangle(false);
    }
}
