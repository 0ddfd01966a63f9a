/*
 * A dialog controller that trims silence or unwanted audio from the start and end of an MP3,
 * working on a shared ManipulateAudio service and its temporary file. initialize wires the
 * waveform pane, the media player and the field listeners. Trim values can be typed, set by
 * double-clicking the waveform, or detected automatically. Every route ends in
 * assignSecondsToAudio, which validates the values and runs a trim task on a background thread.
 * When the task succeeds, the labels, player and waveform are rebuilt from the trimmed temporary
 * file. The mediaPlayer field is replaced after every trim, and OK applies the trim, saves the
 * file and passes it back to the main media controller.
 */
package mp3tag;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.customElements.controlsfx.MaskerPane;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.waveform.WaveFormPane;
import mp3tag.waveform.WaveFormService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller class for manipulate audio FXML form.
 * This controller is for trimming audio from begin or end of an audio file.
 */
public class MP3ManipulateController implements Initializable {
    /**
     * Number of milliseconds for playing a part of the audio.
     */
    public static final int PLAYED_MILLISECONDS = 5000;
    /**
     * Seconds of silence which are kept at the start by automatically trim.
     */
    public static final double SILENT_AT_START = 0.3;
    /**
     * Max amplitude for values which are described as silent.
     */
    public static final double SILENT_VALUE = 0.0001;
    /**
     * Seconds of silence which are kept at the end by automatically trim.
     */
    private static final double SILENT_AT_END = SILENT_AT_START;
    private final Stage stage;
    private final ManipulateAudio manipulateAudio;
    @FXML
    MaskerPane masker;
    private Logger logger = LogManager.getLogger(MP3ManipulateController.class);
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button playButtonBegin;
    @FXML
    private Button playButtonEnd;
    @FXML
    private Button autoButton;
    @FXML
    private TextField removeFromBegin;
    @FXML
    private TextField removeFromEnd;
    @FXML
    private Label kilobytes;
    @FXML
    private Label time;
    @FXML
    private Label secondWarning;
    @FXML
    private BorderPane waveForm;
    private MediaPlayer mediaPlayer;
    private Mp3File mp3File;
    /**
     * start and end hold the trim amounts as byte counts (seconds times bytesPerSecond), except
     * right after initialize, where they hold the raw integer field values.
     */
    private float start;
    private float end;
    private WaveFormPane waveVisualization;
    private long bytesPerSecond;
    private ResourceBundle resourceBundle;
    /**
     * These flags record that a field's text changed since its last focus change; the focus
     * listeners use them to recompute at most once per edit.
     */
    private boolean beginChanged;
    private boolean endChanged;

    /**
     * Default constructor.
     *
     * @param manipulateAudio ManipulateAudio service for manipulating the file
     * @param stage           opened stage for setting a onCloseEvent
     */
    public MP3ManipulateController(ManipulateAudio manipulateAudio, Stage stage) {
        this.manipulateAudio = manipulateAudio;
        this.stage = stage;
    }

    /**
     * Called after FXML file was loaded.
     * Reads file and initialize GUI elements.
     *
     * @param location  The location used to resolve relative paths for the root object, or {@code null} if the location is not known.
     * @param resources The resources used to localize the root object, or {@code null} if the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        resourceBundle = resources;
        manipulateAudio.setMasker(masker);
        // The FXML text of both fields must be a plain integer string here, or parseInt throws and
        // initialize aborts.
        start = Integer.parseInt(removeFromBegin.getText());
        end = Integer.parseInt(removeFromEnd.getText());
        mp3File = manipulateAudio.getMp3File();
        bytesPerSecond = manipulateAudio.calculateBytesPerSeconds();
        time.setText(manipulateAudio.getLengthFormatted());

        waveVisualization = new WaveFormPane(300, 40);
        waveForm.setCenter(waveVisualization);
        // The waveform is computed from the original table file in the background;
        // setSecondsAutomatically refuses to run while this service is still busy.
        waveVisualization.getWaveService().startService(manipulateAudio.getMp3TableFile(), WaveFormService.WaveFormJob.AMPLITUDES_AND_WAVEFORM, true, false);

        waveVisualization.setOnMouseClicked(e -> {
            // Only a primary-button double click on the waveform sets a trim point, and it goes to
            // whichever trim field currently has focus.
            if (e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() == 2) {
                if (removeFromBegin.isFocused()) {
                    // The click position is mapped to a time, and the dot is swapped for the comma
                    // that stringToFloat accepts. Example: a 200 s file clicked at x=100 on a 400
                    // px wide pane gives 50 s to remove from the begin.
                    removeFromBegin.setText(String.valueOf(mediaPlayer.getMedia().getDuration().multiply(e.getX() / waveForm.getWidth()).toSeconds()).replace(".", ","));
                    // Passing true makes assignSecondsToAudio do nothing here; the setText above
                    // raises beginChanged, so the trim actually runs when the field loses focus.
                    assignSecondsToAudio(AudioTrimPosition.START, bytesPerSecond, true);
                }

                if (removeFromEnd.isFocused()) {
                    // The end field gets the time remaining after the click point. In the same
                    // example, 200 s minus 50 s gives 150 s to remove from the end.
                    removeFromEnd.setText(String.valueOf(mediaPlayer.getMedia().getDuration().subtract(mediaPlayer.getMedia().getDuration().multiply(e.getX() / waveForm.getWidth())).toSeconds()).replace(".", ","));
                    assignSecondsToAudio(AudioTrimPosition.END, bytesPerSecond, true);
                }
            }
        });

        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

        initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());

        // Closing the window stops playback and releases the player, so audio from the temporary
        // file does not keep playing after the dialog is gone.
        stage.setOnCloseRequest(e -> {
            mediaPlayer.dispose();
        });

        Locale locale = new Locale(propertyHandler.getProperty("Language"));
        DecimalFormat format = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(locale));
        // A change is accepted only if the locale's decimal format consumes the whole new text, in
        // which a comma stands for the locale's decimal separator, as stringToFloat allows.
        // Returning null discards the keystroke, while an empty field is always allowed. Both
        // fields take this filter.
        UnaryOperator<TextFormatter.Change> filter = c ->
        {
            if (c.getControlNewText().isEmpty()) {
                return c;
            }
            ParsePosition parsePosition = new ParsePosition(0);
            Object object = format.parse(c.getControlNewText().replace(',', format.getDecimalFormatSymbols().getDecimalSeparator()), parsePosition);
            if (object == null || parsePosition.getIndex() < c.getControlNewText().length())
                return null;
            else {
                return c;
            }
        };
        removeFromBegin.setTextFormatter(new TextFormatter<>(filter));
        removeFromEnd.setTextFormatter(new TextFormatter<>(filter));

        removeFromBegin.textProperty().addListener((observable, oldValue, newValue) -> {
            beginChanged = true;
        });

        removeFromEnd.textProperty().addListener((observable, oldValue, newValue) -> {
            endChanged = true;
        });

        // Focus gained passes true and focus lost passes false, so only leaving the field triggers
        // a trim. The flag is cleared on either transition.
        removeFromBegin.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (beginChanged) {
                assignSecondsToAudio(AudioTrimPosition.START, bytesPerSecond, newValue);
                beginChanged = false;
            }
        });

        removeFromEnd.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (endChanged) {
                assignSecondsToAudio(AudioTrimPosition.END, bytesPerSecond, newValue);
                endChanged = false;
            }
        });

    }

    /**
     * Disposes the MediaPlayer, starts cutting file between given begin and end, saves it and sets it as current file of the MediaController.
     */
    public void customizeOkAction() {
        mediaPlayer.dispose();
        // start and end are the byte amounts computed in assignSecondsToAudio.
        manipulateAudio.makeManipulation(start, end);
        manipulateAudio.saveFile();

        Stage stage = ((Stage) okButton.getScene().getWindow());
        // The table file's stored waveform is cleared before the file is handed to the media
        // controller, so the pre-trim waveform is not kept with the trimmed audio.
        manipulateAudio.getMp3TableFile().setWaveForm(null);
        Main.getInstance().getController().getMediaController().setCurrentFile(manipulateAudio.getMp3TableFile());
        stage.close();
    }

    /**
     * Disposes the MediaPlayer and closes the window.
     */
    public void customizeCancelAction() {
        mediaPlayer.dispose();
        Stage stage = ((Stage) cancelButton.getScene().getWindow());
        stage.close();
    }

    /**
     * Plays {@value PLAYED_MILLISECONDS} from begin of the file.
     *
     * @param actionEvent created actionEvent from playButtonBegin.
     */
    public void playFromBegin(ActionEvent actionEvent) {
        resetMediaPlayer();
        // "■" marks the button as playing; resetMediaPlayer restores "▶" when playback stops.
        playButtonBegin.setText("■");
        mediaPlayer.setStartTime(Duration.ZERO);
        mediaPlayer.setStopTime(Duration.millis(PLAYED_MILLISECONDS));
        mediaPlayer.play();
    }

    /**
     * Plays {@value PLAYED_MILLISECONDS} till the end of the file.
     *
     * @param actionEvent created actionEvent from playButtonEnd.
     */
    public void playFromEnd(ActionEvent actionEvent) {
        resetMediaPlayer();
        playButtonEnd.setText("■");
        try {
            long lengthInMillis = new Mp3File(manipulateAudio.getTemporaryFileHandler().getTemporaryFile()).getLengthInMilliseconds();
            // The last PLAYED_MILLISECONDS are played, stopping 5 ms before the end. Example: a
            // 60000 ms file plays from 55000 ms to 59995 ms.
            mediaPlayer.setStartTime(Duration.millis(lengthInMillis - PLAYED_MILLISECONDS));
            mediaPlayer.setStopTime(Duration.millis(lengthInMillis - 5));
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            // If the length cannot be read, the player keeps the window set by resetMediaPlayer,
            // so play starts from the beginning of the file.
            logger.error("Cannot crate mp3 file", e);
        }
        mediaPlayer.play();
    }

    /**
     * Detects silent frames at begin and end of the waveform and sets the trim seconds automatically.
     *
     * @param actionEvent created actionEvent from autoButton.
     */
    public void setSecondsAutomatically(ActionEvent actionEvent) {
        // The waveform must be fully computed first; otherwise a warning is shown and nothing
        // changes.
        if (!waveVisualization.getWaveService().isRunning()) {
            int framesFromBegin = 0;
            int framesFromEnd = 0;

            float[] waveForm = manipulateAudio.getMp3TableFile().getWaveForm();
            // Integer division, so a remainder is dropped. Example: 10050 ms over 100 samples
            // gives 100 ms per sample.
            long millisecondsPerFrame = mp3File.getLengthInMilliseconds() / waveForm.length;
            // Counts leading samples below SILENT_VALUE and stops at the first sample that is not
            // silent; the loop below does the same from the end.
            for (float v : waveForm) {
                if (v < SILENT_VALUE) {
                    framesFromBegin++;
                } else
                    break;
            }

            for (int i = waveForm.length - 1; i >= 0; i--) {
                if (waveForm[i] < SILENT_VALUE) {
                    framesFromEnd++;
                } else
                    break;
            }

            // With no silent samples at either end, the fields are left unchanged and only an
            // information notice is shown.
            if (framesFromBegin == 0 && framesFromEnd == 0) {
                StaticNotificationHandler.createNotification(NotificationType.INFORMATION, resourceBundle.getString("manipulateAudio.automatically.noChanges.title"),
                        resourceBundle.getString("manipulateAudio.automatically.noChanges.content"));
            } else {
                // Example: 8 silent samples at 100 ms each give 0.8 s.
                double secondsFromBegin = (double) framesFromBegin * millisecondsPerFrame / 1000;
                double secondsFromEnd = (double) framesFromEnd * millisecondsPerFrame / 1000;


                // A margin of SILENT_AT_START seconds of silence is kept, so 0.8 s becomes about
                // 0.5 s of trim. Silence of 0.3 s or less (say 0.2 s) is kept whole.
                if (secondsFromBegin > SILENT_AT_START) {
                    secondsFromBegin -= SILENT_AT_START;
                } else {
                    secondsFromBegin = 0;
                }
                if (secondsFromEnd > SILENT_AT_END) {
                    secondsFromEnd -= SILENT_AT_END;
                } else {
                    secondsFromEnd = 0;
                }

                // Commas are written to match the locale-style input that stringToFloat and the
                // begin field's formatter expect.
                removeFromBegin.setText(String.valueOf(secondsFromBegin).replace(".", ","));
                removeFromEnd.setText(String.valueOf(secondsFromEnd).replace(".", ","));
                // false makes the trim run immediately for both ends, without waiting for a focus
                // change.
                assignSecondsToAudio(AudioTrimPosition.BOTH, bytesPerSecond, false);
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                        resourceBundle.getString("manipulateAudio.automatically.changed.title"),
                        resourceBundle.getString("manipulateAudio.automatically.changed.content"));
            }
        } else {
            StaticNotificationHandler.createNotification(NotificationType.WARNING,
                    resourceBundle.getString("manipulateAudio.automatically.serviceRunning.title"),
                    resourceBundle.getString("manipulateAudio.automatically.serviceRunning.content"));
        }
    }

    /**
     * Assigns the correct number of bytes to trimming of audio.
     * Creates a Task for executing {@link ManipulateAudio#makeManipulation(float, float)} and
     * adds onSucceeded and onFailed listener.
     *
     * @param audioTrimPosition type of audio trim for calculating the correct number of bytes
     * @param bytesPerSeconds   for calculation of the correct number of bytes
     * @param newPropertyValue  the MP3ManipulateController must know, which trim listener triggers
     */
    private void assignSecondsToAudio(AudioTrimPosition audioTrimPosition, long bytesPerSeconds, Boolean newPropertyValue) {
        // Nothing happens when newPropertyValue is true (the field just gained focus) or when the
        // begin and end seconds together exceed the file length.
        if (!newPropertyValue && validateStartEnd(removeFromBegin.getText(), removeFromEnd.getText())) {
            if (audioTrimPosition == AudioTrimPosition.START || audioTrimPosition == AudioTrimPosition.BOTH) {
                // Converts seconds to bytes for the final save. Example: 16000 bytes per second
                // times 2.5 s gives 40000.
                start = bytesPerSeconds * stringToFloat(removeFromBegin.getText());
            }

            if (audioTrimPosition == AudioTrimPosition.END || audioTrimPosition == AudioTrimPosition.BOTH) {
                end = bytesPerSeconds * stringToFloat(removeFromEnd.getText());
            }

            // The preview task is given seconds, not bytes, and trims the temporary file that
            // playback and the labels read from.
            Task<Void> trimFileTask = manipulateAudio.makeManipulation(stringToFloat(removeFromBegin.getText()), stringToFloat(removeFromEnd.getText()));
            LoadingHandler loadingHandler = new LoadingHandler(masker);
            loadingHandler.showLoadingIndicator(resourceBundle.getString("manipulateAudio.loading.text"));
            // The masker stays visible until the task succeeds or fails. Both handlers run on the
            // JavaFX application thread, as Task guarantees.
            new Thread(trimFileTask).start();

            trimFileTask.setOnSucceeded(e -> {
                loadingHandler.hideLoadingIndicator();
                kilobytes.setText(manipulateAudio.getKilobytes() + " KB");
                time.setText(manipulateAudio.getLengthFormatted());
                // A new player is built because the temporary file has changed; this replaces the
                // mediaPlayer field that the play buttons use.
                initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());
                try {
                    Mp3TableFile mp3TableFile = new Mp3TableFile(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());
                    // The waveform is recomputed from the trimmed temporary file so the display
                    // matches what will be saved.
                    waveVisualization.getWaveService().startService(mp3TableFile, true, false);
                } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
                    logger.error("Error in manipulate audio", ex);
                }
            });

            trimFileTask.setOnFailed(e -> {
                loadingHandler.hideLoadingIndicator();
                logger.error("Cannot trim file", trimFileTask.getException());
            });
        }
    }

    /**
     * Validates that the start and end seconds are less than file length.
     *
     * @param start String value for begin cutting file.
     * @param end   String value for end cutting file.
     * @return {@code true} if the start and end seconds are less than file length, otherwise {@code false}.
     */
    private boolean validateStartEnd(String start, String end) {
        // Both values are parsed as seconds. Example: for a 180 s file, 100 + 90 = 190 fails and
        // shows the warning, while a sum of exactly 180 passes.
        if (stringToFloat(start) + stringToFloat(end) > mp3File.getLengthInSeconds()) {
            secondWarning.setVisible(true);
            return false;
        } else {
            secondWarning.setVisible(false);
            return true;
        }
    }

    /**
     * Parse a string as float.
     * Allows ',' and '.' as delimiters.
     *
     * @param s string value for parse.
     * @return parsed string value as float.
     */
    private Float stringToFloat(String s) {
        // "1,5" becomes "1.5" and parses as 1.5. An empty field counts as 0 seconds; the fields'
        // filter lets no other text through.
        if (s.isEmpty()) {
            return 0f;
        }
        String valueStr = s.replace(',', '.');
        return Float.parseFloat(valueStr);
    }

    /**
     * Initialize the MediaPlayer with a songPath.
     *
     * @param currentFile Path of the song which will be played.
     */
    private void initMediaPlayer(Path currentFile) {
        // The player of the file before the trim is released before it is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
        }
        // Media requires a URI string, so the path is converted to an ASCII-encoded file URI.
        Media media = new Media(currentFile.toFile().toURI().toASCIIString());
        mediaPlayer = new MediaPlayer(media);

        // Every stop, whether from a button, a window close or reaching the stop time, resets the
        // window and button labels.
        mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == MediaPlayer.Status.STOPPED) {
                resetMediaPlayer();
            }
        });

        // The waveform's position marker moves on every time tick.
        mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> {
            updateValues();
        });
    }

    /**
     * Resets the MediaPlayer to start values.
     */
    private void resetMediaPlayer() {
        mediaPlayer.stop();
        playButtonEnd.setText("▶");
        playButtonBegin.setText("▶");
        // Setting the stop time to INDEFINITE removes the 5-second window set by the play methods,
        // so later playback is not cut short.
        mediaPlayer.seek(Duration.ZERO);
        mediaPlayer.setStartTime(Duration.ZERO);
        mediaPlayer.setStopTime(Duration.INDEFINITE);
    }

    /**
     * Update the position in waveForm visualization for current played seconds.
     */
    private void updateValues() {
        // The marker update is posted to the JavaFX application thread. The null and zero checks
        // skip ticks that arrive before the media duration is known.
        Platform.runLater(() -> {
            if (mediaPlayer != null && mediaPlayer.getMedia() != null && mediaPlayer.getMedia().getDuration() != null) {
                Duration duration = mediaPlayer.getMedia().getDuration();
                Duration currentTime = mediaPlayer.getCurrentTime();

                if (duration.greaterThan(Duration.ZERO)) {
                    // Example: at 30000 ms of a 120000 ms track, the fraction is 0.25, so a 400 px
                    // wide pane puts the marker at x=100.
                    waveVisualization.setTimerXPosition((int) (((currentTime.divide(duration.toMillis())).toMillis()) * waveForm.getWidth()));
                }
            }
        });
    }

    /**
     * Help enum for differentiating between start, end or both audio trim.
     */
    private enum AudioTrimPosition {
        START,
        END,
        BOTH
    }
}
