package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

import mp3tag.waveform.WaveFormPane;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The selected file's waveform is drawn under the table: loud where the song is loud, flat where it
 * is silent, also when the next file is selected before the form is done; without ffmpeg, or for a
 * file that is gone, the line stays flat.
 */
class WaveformTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void drawsTheSelectedFileAndStaysFlatWithoutFfmpeg() throws Exception {
        Path folder = TestProgram.folder("songs");
        // 2 s silence, 2 s tone, 2 s silence
        mp3(folder, "1 silent.mp3", "-af", "volume=4,adelay=2000,apad=pad_dur=2");
        mp3(folder, "2 tone.mp3", "-af", "volume=4");
        mp3(folder, "3 tone.mp3", "-af", "volume=4");
        mp3(folder, "4 silent.mp3", "-af", "volume=4,adelay=2000,apad=pad_dur=2");
        mp3(folder, "5 gone.mp3");
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        // other programs on this machine clear the shared temporary folder when they start
        System.setProperty("java.io.tmpdir", Files.createDirectories(Paths.get("tmp")).toAbsolutePath().toString());
        linkFfmpeg(true);
        start();

        // the first file is selected at the start
        WaveFormPane waveForm = (WaveFormPane) ((BorderPane) lookup("#waveForm")).getCenter();
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> height(waveForm, 0.5) > 5);
        assertTrue(height(waveForm, 0.15) <= 2 && height(waveForm, 0.85) <= 2, "silence is flat");

        // the next file, selected while the form of the one before is still computed, draws its own
        robot.clickOn("3 tone").type(KeyCode.DOWN);
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> height(waveForm, 0.5) > 5);
        assertTrue(height(waveForm, 0.15) <= 2, "4 silent is drawn");
        // a file that cannot be read leaves the line flat, not the form drawn before
        Files.delete(folder.resolve("5 gone.mp3"));
        robot.clickOn("5 gone");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !WaitForAsyncUtils.asyncFx(() -> waveForm.getWaveService().isRunning()).get());
        assertTrue(height(waveForm, 0.5) <= 2, "flat for an unreadable file");

        linkFfmpeg(false);
        robot.clickOn("2 tone");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !WaitForAsyncUtils.asyncFx(() -> waveForm.getWaveService().isRunning()).get());
        for (double x = 0.05; x < 1; x += 0.05) {
            int height = height(waveForm, x);
            assertTrue(height > 0 && height <= 2, "flat line at " + x + ": " + height);
        }
    }

    /**
     * The number of pixels in the column at x (a fraction of the width) that are not background.
     */
    private static int height(WaveFormPane waveForm, double x) throws Exception {
        Image image = WaitForAsyncUtils.asyncFx(() -> waveForm.snapshot(null, null)).get();
        Color background = image.getPixelReader().getColor(1, 0);
        int column = (int) (x * image.getWidth());
        int height = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            Color color = image.getPixelReader().getColor(column, y);
            if (Math.abs(color.getBrightness() - background.getBrightness()) > 0.05) {
                height++;
            }
        }
        return height;
    }
}
