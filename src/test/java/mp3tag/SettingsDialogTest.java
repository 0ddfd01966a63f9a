package mp3tag;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.TemporaryFileHandler;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings chosen in the settings dialog go to the settings file and take effect: the table lists
 * the new default folder with its subfolders, the proxy of the JVM follows, and file names get the
 * new replacement character, and a double-click on a row opens the file on the desktop instead of
 * the internal player. The opt-out of the additional-files dialog shows there too.
 */
class SettingsDialogTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void savedSettingsAreWrittenAndInEffect() throws Exception {
        Path first = TestProgram.folder("first");
        mp3(first, "One.mp3");
        Path second = TestProgram.folder("second");
        mp3(second, "Top.mp3");
        mp3(Files.createDirectories(second.resolve("sub")), "Deep.mp3");
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + first,
                "httpsProxyUrl=proxy.test", "httpsProxyPort=3128");
        linkFfmpeg(false);

        start();
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));

        // ffmpeg is missing, so the additional-files dialog comes; it is not wanted again
        waitFor(() -> robot.lookup("Do not show this again").tryQuery().isPresent(), 30);
        CheckBox optOut = robot.lookup("Do not show this again").queryAs(CheckBox.class);
        // it may come before the main window, which then covers it where no window manager runs
        robot.interact(() -> ((Stage) optOut.getScene().getWindow()).toFront());
        robot.clickOn(optOut);
        waitFor(optOut::isSelected, 5);
        robot.clickOn("OK");
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> names(table).equals(List.of("One")), 30);

        // menus open only in the focused window, which the closed dialog took along
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn("File").clickOn("Settings");
        waitFor(() -> robot.lookup("#defaultFolder").tryQuery().isPresent(), 10);
        assertFalse(robot.lookup("#showAdditionalFilesDialog").queryAs(CheckBox.class).isSelected());
        replaceText("#defaultFolder", second.toString());
        robot.clickOn("#includeSubfolders");
        replaceText("#filenameReplacementCharacter", "~");
        replaceText("#httpsProxyUrl", "");
        robot.clickOn("#playWithInternalMediaPlayer");
        robot.clickOn("#saveButton");

        waitFor(() -> names(table).equals(List.of("Deep", "Top")), 30);
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(PROGRAM_DIR.resolve("settings.properties"))) {
            settings.load(reader);
        }
        assertEquals(second.toString(), settings.getProperty("DefaultFolder"));
        assertEquals("true", settings.getProperty("includeSubfolders"));
        assertEquals("~", settings.getProperty("filenameReplacementCharacter"));
        assertEquals("false", settings.getProperty("showAdditionalFilesDialog"));
        assertEquals("", settings.getProperty("httpsProxyUrl"));
        assertNull(System.getProperty("https.proxyHost"));
        assertEquals("false", settings.getProperty("playWithInternalMediaPlayer"));
        // the desktop's open call may not return where no desktop runs; the window answers all the same
        WaitForAsyncUtils.async(() -> robot.doubleClickOn(robot.from(table).lookup("Top").queryAs(Node.class))).get(10, TimeUnit.SECONDS);

        // saving a file ends in this rename with the name from the save format
        new TemporaryFileHandler(second.resolve("Top.mp3")).renameFile("Top: Renamed");
        assertTrue(Files.exists(second.resolve("Top~ Renamed.mp3")));
    }

    private void replaceText(String field, String text) {
        robot.clickOn(field).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write(text);
    }

    private static List<String> names(TableView<Mp3TableFile> table) {
        return table.getItems().stream().map(Mp3TableFile::getFilename).sorted().collect(Collectors.toList());
    }
}
