package mp3tag;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

import webservice.WebServiceStandIn;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program for a test as its users do, through Main, in the test's working directory,
 * and makes the MP3 files it works on with ffmpeg.
 */
public final class TestProgram {

    /**
     * The program's own folder under the working directory: settings file and helper programs.
     */
    public static final Path PROGRAM_DIR = Paths.get("mp3TagsForTracks_dl").toAbsolutePath();

    /**
     * The state folder of the web service stand-in, from the settings the tests run with.
     */
    public static final Path WEB_SERVICE_DIR = Paths.get(System.getProperty("jdk.net.hosts.file", "../webservice/hosts")).toAbsolutePath().getParent();

    private TestProgram() {
    }

    /**
     * Starts with a settings file that holds only the given "key=value" lines.
     */
    public static void writeSettings(String... lines) throws IOException {
        Files.createDirectories(PROGRAM_DIR);
        Files.write(PROGRAM_DIR.resolve("settings.properties"), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /**
     * Links Debian's ffmpeg where the program looks for it, or removes the link.
     */
    public static void linkFfmpeg(boolean present) throws IOException {
        Files.createDirectories(PROGRAM_DIR);
        Path link = PROGRAM_DIR.resolve("ffmpeg.exe");
        Files.deleteIfExists(link);
        if (present) {
            Files.createSymbolicLink(link, Paths.get("/usr/bin/ffmpeg"));
        }
    }

    /**
     * A fresh empty folder under the working directory.
     */
    public static Path folder(String name) throws IOException {
        Path folder = Paths.get(name).toAbsolutePath();
        if (Files.exists(folder)) {
            try (var files = Files.walk(folder)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(folder);
    }

    /**
     * Makes a two-second MP3 file with ffmpeg.
     *
     * @param tags ffmpeg options for the tags, e.g. "-metadata", "title=Song", "-id3v2_version", "3"
     */
    public static Path mp3(Path folder, String name, String... tags) throws IOException, InterruptedException {
        Path file = folder.resolve(name);
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=2", "-ac", "1", "-b:a", "64k"));
        command.addAll(Arrays.asList(tags));
        command.add(file.toString());
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("ffmpeg failed for " + file);
        }
        return file;
    }

    /**
     * Changes the tags of an MP3 file with mp3agic, which saves only under another name: the file is
     * saved as name and the original removed.
     */
    public static Path retag(Path file, String name, Consumer<Mp3File> change) throws Exception {
        Mp3File mp3File = new Mp3File(file);
        change.accept(mp3File);
        Path saved = file.resolveSibling(name);
        mp3File.save(saved.toString());
        Files.delete(file);
        return saved;
    }

    /**
     * The file's ID3v2 tag, or an empty one while it has none or is being written.
     */
    public static ID3v2 id3v2Tag(Path file) {
        try {
            return Objects.requireNonNull(new Mp3File(file).getId3v2Tag());
        } catch (Exception e) {
            return new ID3v23Tag();
        }
    }

    public static List<String> filenames(TableView<Mp3TableFile> table) {
        return table.getItems().stream().map(Mp3TableFile::getFilename).collect(Collectors.toList());
    }

    /**
     * Starts the program through Main and waits for its main window.
     */
    public static Stage start() throws Exception {
        // the test JVM resolves host names from the stand-in's hosts file (pom.xml), which must exist
        WebServiceStandIn.prepare(WEB_SERVICE_DIR);
        FxToolkit.registerPrimaryStage();
        // Main makes its splash stage undecorated, so it gets a stage that was never shown
        FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(Main.class);
        waitFor(() -> Main.getStage() != null && Main.getStage().isShowing(), 30);
        return Main.getStage();
    }

    /**
     * Starts the web service stand-in on its real ports, with its state in WEB_SERVICE_DIR; run the
     * tests in a network namespace of their own when others may run at the same time.
     */
    public static WebServiceStandIn startWebService() throws Exception {
        WebServiceStandIn webService = new WebServiceStandIn(WEB_SERVICE_DIR);
        webService.start(443, 80);
        return webService;
    }

    /**
     * Clicks the main window's field and types the text over what it holds.
     */
    public static void replaceText(FxRobot robot, String field, String text) {
        // a notification window takes the keyboard, which a window manager would give back on the click
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn(field).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(String selector) {
        return (T) Main.getStage().getScene().getRoot().lookup(selector);
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> {
            WaitForAsyncUtils.waitForFxEvents();
            return condition.getAsBoolean();
        });
    }
}
