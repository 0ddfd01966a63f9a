package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.filenames;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The table lists the MP3 files of the folder, its subfolders only with the includeSubfolders
 * setting; F5 reloads the folder once, and every row can be selected.
 */
class SongTableLoadTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void loadsTheFolderAndWithTheSettingItsSubfolders() throws Exception {
        Path folder = TestProgram.folder("load-songs");
        mp3(folder, "Track 2.mp3", "-metadata", "artist=Artist Two", "-id3v2_version", "3");
        // ffmpeg's ID3v2.4 tag keeps the year in the recording time
        mp3(Files.createDirectories(folder.resolve("sub")), "Track 10.mp3",
                "-metadata", "artist=Artist Ten", "-metadata", "date=2010");
        // a sort column from an older settings file that names no column: the files keep the
        // order by name
        writeSettings("firstStart=false", "developer=true", "showAdditionalFilesDialog=false",
                "DefaultFolder=" + folder, "includeSubfolders=false", "columnSort=bitrate");
        linkFfmpeg(true);

        start();

        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        TextField artistFin = lookup("#artistFin");
        waitFor(() -> filenames(table).equals(List.of("Track 2")), 30);
        // the only file is selected and shown in the form
        waitFor(() -> "Artist Two".equals(artistFin.getText()), 10);

        // the settings dialog stores the setting the same way
        PropertyFileHandler.getInstance().setProperty("includeSubfolders", "true");
        robot.clickOn(table);
        robot.type(KeyCode.F5);
        waitFor(() -> filenames(table).equals(List.of("Track 2", "Track 10")), 30);

        robot.clickOn("Track 10");
        waitFor(() -> "Artist Ten".equals(artistFin.getText()), 10);
        assertEquals("2010", ((TextField) lookup("#yearFin")).getText());
        // one reload, so no "song already added" or "cannot be read" alert
        assertTrue(Window.getWindows().stream().noneMatch(w -> w.isShowing() && w != Main.getStage()));
    }
}
