/*
 * Reads an MP3 into memory and opens a modal window that an MP3ManipulateController drives. The
 * audio is trimmed by an external ffmpeg process writing to a temporary file, and saveFile then
 * hands that file to the temporary file handler's renameFile. The constructor records the whole
 * file's bytes and original length. A successful trim task overwrites kilobytes and
 * mp3FileLengthSeconds, which getKilobytes and getLengthFormatted report afterwards, so they show
 * trimmed values only once the task has finished.
 */
package mp3tag.manipulateAudio;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import mp3tag.Controller;
import mp3tag.MP3ManipulateController;
import mp3tag.Main;
import mp3tag.customElements.controlsfx.MaskerPane;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManipulateAudio {
    /**
     * Whole file content, read once in the constructor; here only its length is used, by
     * calculateBytesPerSeconds.
     */
    private final byte[] audioBytes;
    private final TemporaryFileHandler temporaryFileHandler;
    private final Logger logger = LogManager.getLogger(ManipulateAudio.class);
    private final Mp3File mp3File;
    /**
     * Stays 0 until a trim succeeds, so getKilobytes returns 0.0 before that; it is written from
     * the task's thread.
     */
    private float kilobytes;
    /**
     * Starts as the original length and is replaced by the trimmed file's length after a
     * successful trim.
     */
    private float mp3FileLengthSeconds;
    private Mp3TableFile mp3TableFile;
    private MaskerPane masker;

    public ManipulateAudio(Mp3TableFile mp3TableFile)
            throws InvalidDataException, IOException, UnsupportedTagException {
        this.mp3TableFile = mp3TableFile;

        // The handler is built from the original path, and its temporary file is the path that
        // ffmpeg writes to.
        temporaryFileHandler = new TemporaryFileHandler(Paths.get(mp3TableFile.getMp3File().getFilename()));
        logger.info("Load new mp3-File:" + temporaryFileHandler.getOriginalFile().toAbsolutePath());

        mp3File = mp3TableFile.getMp3File();
        FileInputStream fileInputStream = createFileInputStream(mp3File);
        audioBytes = mp3FileToBytes(fileInputStream);
        mp3FileLengthSeconds = mp3File.getLengthInSeconds();
    }

    /**
     * Going through Float.toString keeps the decimal digits as printed before rounding to one
     * place, so 12.35f becomes 12.4 and 12.345f becomes 12.3.
     */
    private static float round(float d) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(1, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    public Mp3TableFile getMp3TableFile() {
        return mp3TableFile;
    }

    /**
     * Create the customize audio window
     */
    public void createCustomizeWindow() {
        logger.info("Create manipulate audio window");
        Stage stage = new Stage();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/customize.fxml"), Controller.resourceBundle);
            // The controller gets this instance and the stage, so it can start trims and close the
            // window itself.
            fxmlLoader.setController(new MP3ManipulateController(this, stage));
            Parent root = fxmlLoader.load();
            root.getStylesheets().add(
                    getClass().
                            getClassLoader().
                            getResource("fxml/" +
                                    PropertyFileHandler.getInstance().
                                            getProperty("Theme", "theme.css")).toString());
            stage.setScene(new Scene(root));
            stage.setTitle(Controller.resourceBundle.getString("customizeTitle"));
            stage.initModality(Modality.WINDOW_MODAL);
            // With WINDOW_MODAL and the main window as owner, the main window takes no input while
            // this one is open; showAndWait blocks until it closes.
            stage.initOwner(Main.getStage().getScene().getWindow());
            stage.getIcons().add(new Image(this.getClass().getResource("/images/icon_logo.png").toString()));
            stage.showAndWait();
            // Runs after the window has closed and keeps the JavaFX runtime alive when no window
            // is showing.
            Platform.setImplicitExit(false);
        } catch (IOException e) {
            logger.error("Cannot open manipulate audio", e);
            StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, Controller.resourceBundle.
                    getString("manipulateAudio.openerror.title"), Controller.resourceBundle.
                    getString("manipulateAudio.openerror.content"));
        }
    }

    /**
     * Make the trim process in background
     *
     * @param start Where should the audios start? (Seconds)
     * @param end   How many seconds to cut off at the end
     * @return a task that trims the audio
     */
    public Task<Void> makeManipulation(float start, float end) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                // The pair holds the ffmpeg path and whether it exists; if it is missing, call
                // returns null and no file or field is touched.
                Pair<Path, Boolean> ffmpegExist = FileUtils.
                        ffmpegExist(FileUtils.createMp3TagsForTracksFilesDirectory());

                if (ffmpegExist.getValue()) {
                    Vector<String> cmdvector = new Vector<>();
                    cmdvector.add(ffmpegExist.getKey().toAbsolutePath().toString());
                    // -y lets ffmpeg overwrite the temporary file from an earlier trim without
                    // asking.
                    cmdvector.add("-y");
                    cmdvector.add("-i");
                    cmdvector.add(Paths.get(mp3File.getFilename()).toAbsolutePath().toString());
                    // -ss is the start offset; -t is the remaining duration, for example a 200 s
                    // file with start 10 and end 20 gives -t 170.0.
                    cmdvector.add("-ss");
                    cmdvector.add(String.valueOf(start));
                    cmdvector.add("-t");
                    cmdvector.add(String.valueOf(mp3File.getLengthInSeconds() - end - start));
                    // The output path is the temporary file, so the original stays untouched until
                    // saveFile.
                    cmdvector.add(temporaryFileHandler.getTemporaryFile().toAbsolutePath().toString());

                    // Without debug logging, ffmpeg is told to print only errors.
                    if (!logger.isDebugEnabled()) {
                        cmdvector.add("-hide_banner");
                        cmdvector.add("-loglevel");
                        cmdvector.add("error");
                    }

                    String[] cmdarray = new String[cmdvector.size()];
                    cmdvector.toArray(cmdarray);

                    ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
                    Process ffmpegTrimProcess = processBuilder.start();
                    BufferedReader stdInput =
                            new BufferedReader(
                                    new InputStreamReader(
                                            ffmpegTrimProcess.getInputStream(),
                                            StandardCharsets.ISO_8859_1));
                    BufferedReader stdError =
                            new BufferedReader(
                                    new InputStreamReader(
                                            ffmpegTrimProcess.getErrorStream(),
                                            StandardCharsets.UTF_8));

                    String updateOutput;

                    // ready() is checked once, right after start, so output is read only if some
                    // is already waiting and debug is on; otherwise these streams are not read at
                    // all.
                    if (stdInput.ready() && logger.isDebugEnabled()) {
                        while ((updateOutput = stdInput.readLine()) != null) {
                            logger.debug(updateOutput);
                        }
                    }
                    if (stdError.ready() && logger.isDebugEnabled()) {
                        while ((updateOutput = stdError.readLine()) != null) {
                            logger.debug("ffmpeg trim " + updateOutput);
                        }
                    }
                    // Waits at most 30 seconds; on timeout the process is destroyed and kilobytes
                    // and the length keep their earlier values.
                    if (!ffmpegTrimProcess.waitFor(30, TimeUnit.SECONDS)) {
                        ffmpegTrimProcess.destroy();
                        logger.warn("Cannot cut file " + mp3File.getFilename() + " - Kill the process");
                    } else {
                        logger.info("Successful trim file " + mp3File.getFilename());
                        // the labels show the size and the length of the trimmed file
                        kilobytes = Files.size(temporaryFileHandler.getTemporaryFile()) / 1024f;
                        // The trimmed file is parsed again so the shown length matches it rather
                        // than the original.
                        mp3FileLengthSeconds = new Mp3File(temporaryFileHandler.getTemporaryFile()).getLengthInSeconds();
                    }
                }
                return null;
            }
        };
    }

    /**
     * Replace the old audio file with the manipulated one
     */
    public void saveFile() {
        try {
            temporaryFileHandler.renameFile();
            logger.info("Save manipulated audio");
        } catch (IOException e) {
            logger.error("Cannot save file", e);
        }
    }

    public int getAudioBytesLength() {
        return audioBytes.length;
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    /**
     * Uses the original byte count and the original file length, not the trimmed values. Integer
     * division: 4,000,000 bytes over 200 s gives 20000.
     */
    public long calculateBytesPerSeconds() {
        int bytes = getAudioBytesLength();
        long seconds = mp3File.getLengthInSeconds();
        // A length of 0 returns 0 instead of dividing by zero.
        if (seconds != 0) {
            return bytes / seconds;
        } else {
            return 0;
        }
    }

    public float getKilobytes() {
        // Rounded to one decimal place for display.
        return round(kilobytes);
    }

    public TemporaryFileHandler getTemporaryFileHandler() {
        return temporaryFileHandler;
    }

    /**
     * Example: 125.7 s gives minutes 2 and seconds 5, so "2:05"; 130 s gives "2:10".
     */
    public String getLengthFormatted() {
        int minutes = (int) (getMp3FileLengthSeconds() / 60);
        int seconds = (int) (getMp3FileLengthSeconds() % 60);
        // Pads single-digit seconds with a zero so the value always has two digits after the
        // colon.
        if (seconds < 10) {
            return minutes + ":0" + seconds;
        } else {
            return minutes + ":" + seconds;
        }
    }

    public MaskerPane getMasker() {
        return masker;
    }

    public void setMasker(MaskerPane masker) {
        this.masker = masker;
    }

    /**
     * Function that will convert our mp3file to input stream
     * @param mp3File the file to convert
     * @return an input stream of the mp3file
     */
    private FileInputStream createFileInputStream(Mp3File mp3File) {
        // Opens the file at the path held by the Mp3File; if it is not found, the error is logged
        // and null is returned.
        File file = new File(mp3File.getFilename());
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("Cannot create input stream", e);
        }
        return fileInputStream;
    }

    /**
     * @param fileInputStream the input stream that include our mp3 file
     * @return an byte array of the mp3 file
     */
    private byte[] mp3FileToBytes(FileInputStream fileInputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream in = new BufferedInputStream(fileInputStream);
        // Copies in 1024-byte chunks until read no longer returns a positive count.
        byte[] buff = new byte[1024];
        byte[] bytes = null;
        try {
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            // The streams are closed only when copying succeeds; on an IOException the error is
            // logged and null is returned.
            bytes = out.toByteArray();
            out.close();
            in.close();
        } catch (IOException e) {
            logger.error("Cannot save file", e);
        }
        return bytes;
    }

    private float getMp3FileLengthSeconds() {
        return mp3FileLengthSeconds;
    }
}
