package mp3tag;

import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a fresh settings file the first-start wizard runs in the chosen language, the additional-files
 * dialog says where ffmpeg goes, and the main window comes up in that language.
 */
class FirstStartTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void wizardInGermanThenMainWindowInGerman() throws Exception {
        ResourceBundle german = ResourceBundle.getBundle("bundles.i18n_de", new Locale("de", "DE"));
        writeSettings("developer=true");
        linkFfmpeg(false);

        start();

        waitFor(() -> robot.lookup("Deutsch").tryQuery().isPresent(), 30);
        robot.clickOn("Deutsch");
        for (int page = 0; page < 6; page++) {
            waitFor(() -> robot.lookup(german.getString("wizard.button.next")).tryQuery().isPresent(), 10);
            robot.clickOn(german.getString("wizard.button.next"));
        }
        robot.clickOn(german.getString("wizard.button.finish"));

        // ffmpeg is missing, so the additional-files dialog names the folder it goes into
        waitFor(() -> robot.lookup(PROGRAM_DIR.toString()).tryQuery().isPresent(), 10);
        robot.clickOn("OK");

        waitFor(() -> {
            Label label = lookup("#searchSongLabel");
            return label != null && german.getString("searchSong").equals(label.getText());
        }, 20);
        String settings = Files.readString(PROGRAM_DIR.resolve("settings.properties"));
        assertTrue(settings.contains("Language=de"), settings);
        assertTrue(settings.contains("firstStart=false"), settings);
    }
}
