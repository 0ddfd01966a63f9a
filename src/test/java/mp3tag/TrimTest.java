package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.waveform.WaveFormPane;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The trim dialog cuts the silence at both ends automatically, or the seconds typed for the start
 * (an emptied field counts as 0 s), and OK writes the shorter file in place of the original.
 */
class TrimTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void automaticCutsTheSilenceAndTypedSecondsCutTheStart() throws Exception {
        Path folder = TestProgram.folder("songs");
        // 2 s silence, 54 s tone, 3 s silence
        Path silent = mp3(folder, "1 silent.mp3", "-af", "volume=4,aloop=loop=26:size=88200,adelay=2000,apad=pad_dur=3");
        Path plain = mp3(folder, "2 plain.mp3", "-af", "volume=4,apad=pad_dur=4");
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        // other programs on this machine clear the shared temporary folder when they start
        System.setProperty("java.io.tmpdir", Files.createDirectories(Paths.get("tmp")).toAbsolutePath().toString());
        linkFfmpeg(true);
        start();
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> table.getItems().size() == 2 && table.getItems().get(0).getWaveForm() != null, 30);

        // automatic keeps 0.3 s of each silence
        double before = seconds(silent);
        Node dialog = openDialog();
        TextField begin = field(dialog, "#removeFromBegin");
        robot.clickOn("#autoButton");
        waitFor(() -> !"0".equals(begin.getText()) && !field(dialog, "#masker").isVisible(), 30);
        robot.clickOn("#okButton");
        assertEquals(before - 4.4, seconds(silent), 0.25);

        before = seconds(plain);
        robot.clickOn("2 plain");
        Node second = openDialog();
        robot.clickOn((Node) field(second, "#removeFromBegin")).press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL);
        robot.write("2").type(KeyCode.TAB);
        waitFor(() -> !field(second, "#masker").isVisible(), 30);
        // the labels show the trimmed file, which OK puts in place of the original
        assertEquals("0:04", ((Label) field(second, "#time")).getText());
        String kilobytes = ((Label) field(second, "#kilobytes")).getText();
        robot.clickOn("#okButton");
        assertEquals(before - 2, seconds(plain), 0.1);
        assertEquals(String.format(Locale.ROOT, "%.1f KB", Files.size(plain) / 1024f), kilobytes);

        // an emptied end field counts as 0 s
        before = seconds(plain);
        Node third = openDialog();
        robot.clickOn((Node) field(third, "#removeFromEnd")).press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL).type(KeyCode.BACK_SPACE);
        robot.clickOn((Node) field(third, "#removeFromBegin"));
        waitFor(() -> !field(third, "#masker").isVisible(), 30);
        robot.press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL).write("1").type(KeyCode.TAB);
        waitFor(() -> !field(third, "#masker").isVisible(), 30);
        robot.clickOn("#okButton");
        assertEquals(before - 1, seconds(plain), 0.1);
    }

    /**
     * Opens the trim dialog and waits until its waveform is drawn; returns its root.
     */
    private Node openDialog() throws Exception {
        robot.clickOn("#customizeButton");
        waitFor(() -> robot.lookup("#autoButton").tryQuery().isPresent(), 20);
        Node root = robot.lookup("#autoButton").query().getScene().getRoot();
        WaveFormPane waveForm = (WaveFormPane) ((BorderPane) root.lookup("#waveForm")).getCenter();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !WaitForAsyncUtils.asyncFx(() -> waveForm.getWaveService().isRunning()).get());
        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T field(Node root, String id) {
        return (T) root.lookup(id);
    }

    private static double seconds(Path file) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.toString()).start();
        ffprobe.waitFor(30, TimeUnit.SECONDS);
        return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
    }
}
