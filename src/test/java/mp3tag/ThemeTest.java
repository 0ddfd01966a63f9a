/*
 * Writes a settings file that names the dark theme, starts the program through TestProgram, and
 * checks the theme two ways: by the main scene's stylesheet list and by the colour of the waveform
 * pane. It then picks Light from the Theme menu, reads the settings file back, and opens the
 * Settings dialog to check that its root carries the light stylesheet. The settings and the ffmpeg
 * link must be written before start(), which reads them.
 */
package mp3tag;

import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The theme in the settings file is the one the program starts with; the theme menu switches the
 * whole main window at once, writes the choice for the next start, and dialogs opened later take it.
 */
class ThemeTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void startsDarkAndSwitchesToLight() throws Exception {
        writeSettings("firstStart=false", "developer=true", "Theme=darkTheme.css");
        linkFfmpeg(true);

        start();
        // Waits because the stylesheet can be applied after the window is already showing.
        waitFor(() -> Main.getStage().getScene().getStylesheets().contains("fxml/darkTheme.css"), 10);
        assertEquals(Color.web("#323232"), waveBackground());

        robot.clickOn("Theme").clickOn("Light");
        waitFor(() -> Main.getStage().getScene().getStylesheets().contains("fxml/theme.css"), 10);
        // Exactly one stylesheet: the switch replaced the dark one instead of adding the light one
        // on top of it.
        assertEquals(1, Main.getStage().getScene().getStylesheets().size());
        assertEquals(Color.web("#F4F4F4"), waveBackground());
        assertTrue(Files.readString(PROGRAM_DIR.resolve("settings.properties")).contains("Theme=theme.css"));

        // A notification window can hold the keyboard, so the main window gets focus before the
        // menu is clicked.
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn("File").clickOn("Settings");
        waitFor(() -> robot.lookup("#defaultFolder").tryQuery().isPresent(), 10);
        Node settings = robot.lookup("#defaultFolder").query();
        // Compared by suffix, so the check still passes when the dialog stores a longer form of
        // the same path.
        assertTrue(settings.getScene().getRoot().getStylesheets().stream().anyMatch(s -> s.endsWith("fxml/theme.css")));
    }

    private static Color waveBackground() throws Exception {
        // The snapshot is taken on the FX thread through asyncFx, and get() waits for it; pixel
        // (1,1) sits just inside the top-left corner, away from the drawn line.
        Node wave = ((BorderPane) lookup("#waveForm")).getCenter();
        return WaitForAsyncUtils.asyncFx(() -> wave.snapshot(null, null)).get().getPixelReader().getColor(1, 1);
    }
}
