/*
 * Starts the program once for all tests with the web service running and with ffprobe and the
 * youtube-dl stub linked into the program folder. Before the start it queues two links in
 * download_list.txt and afterwards builds one YoutubeDownloader that all tests share. The tests
 * run in method-name order. The dialog tests call openDownloadDialog on the FX thread through
 * Platform.runLater and get its result back through an AtomicReference, while the robot works the
 * dialog from the test thread. The download tests call startDownload directly and check the files
 * it writes to the downloads folder.
 */
package mp3tag.songDownloader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import mp3tag.Controller;
import mp3tag.TestProgram;
import mp3tag.customElements.AutoCompleteTextField;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.exception.YoutubeDLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The song downloader is wired to its button on Windows only, so it runs here through its own
 * classes inside the started program, against the web service and youtube-dl stand-ins.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SongDownloaderTest {

    private static final FxRobot robot = new FxRobot();
    private static WebServiceStandIn webService;
    private static Path folder;
    /**
     * Built after the program has started, because it takes the program's settings instance.
     */
    private static YoutubeDownloader downloader;

    @BeforeAll
    static void startProgram() throws Exception {
        webService = TestProgram.startWebService();
        folder = TestProgram.folder("downloads");
        TestProgram.writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        TestProgram.linkFfmpeg(true);
        // Each pair is a link name and its target. ffprobe comes from the system path; the stub is
        // resolved against the basedir system property, or ../.. when that property is unset. The
        // old link is deleted first, because createSymbolicLink fails when the link already
        // exists.
        for (String[] link : new String[][]{{"ffprobe.exe", "/usr/bin/ffprobe"}, {"youtube-dl.exe", "stubs/youtube-dl/youtube-dl.exe"}}) {
            Files.deleteIfExists(PROGRAM_DIR.resolve(link[0]));
            Files.createSymbolicLink(PROGRAM_DIR.resolve(link[0]), Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath().resolve(link[1]));
        }
        // links that the link mode queued for the next downloader dialog, the second of no known source
        Files.writeString(PROGRAM_DIR.resolve("download_list.txt"), "https://youtube.com/watch?v=Hk5sD4fYe2C\nhttps://example.com/song\n");
        // Started only after the links and the list file are in place.
        TestProgram.start();
        downloader = new YoutubeDownloader(PropertyFileHandler.getInstance(), folder.toString());
    }

    @AfterAll
    static void stopWebService() {
        webService.stop();
    }

    @Test
    void searchChooseAndDownloadASong() throws Exception {
        DownloadUrls urls = downloader.checkIsDownloaderAllowed();
        // With both links present the dependency check must pass before a dialog is opened.
        assertTrue(downloader.checkDependencies(urls));
        AtomicReference<Optional<List<SongDownloaderObject>>> choice = new AtomicReference<>();
        // Runs on the FX thread so that the test thread stays free to drive the dialog; choice
        // stays null until the dialog returns.
        Platform.runLater(() -> choice.set(downloader.openDownloadDialog()));

        waitFor(() -> robot.lookup(".tab-pane").tryQuery().isPresent(), 10);
        Tab listTab = robot.lookup(".tab-pane").queryAs(TabPane.class).getTabs().get(2);
        // The third tab lists the queued links, and its count must read (1) after the queue is
        // read; the list file is removed once it has been read.
        waitFor(() -> listTab.getText().endsWith("(1)"), 10);
        assertFalse(Files.exists(PROGRAM_DIR.resolve("download_list.txt")));

        robot.clickOn(robot.lookup(node -> node instanceof AutoCompleteTextField).queryAs(AutoCompleteTextField.class)).write("morn");
        // Typing "morn" shows suggestions, which must include the two lowercase entries; choosing
        // one then lists the search results.
        waitFor(() -> robot.lookup("morning lights").tryQuery().isPresent(), 10);
        assertTrue(robot.lookup("morning run (live)").tryQuery().isPresent());
        robot.clickOn("morning lights");
        waitFor(() -> robot.lookup("Morning Lights").tryQuery().isPresent(), 10);
        robot.clickOn("Morning Lights");
        // Clicking a result shows its details, among them the duration 3:25 and the channel name.
        waitFor(() -> robot.lookup("3:25").tryQuery().isPresent(), 10);
        assertTrue(robot.lookup("River Stone - Topic").tryQuery().isPresent());
        String download = Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton");
        // Among the buttons with the download text, only an enabled one is clicked.
        robot.clickOn(robot.lookup(".button").lookup((Button b) -> download.equals(b.getText()) && !b.isDisabled()).queryButton());
        waitFor(() -> choice.get() != null, 10);

        SongDownloaderObject song = choice.get().orElseThrow().get(0);
        assertEquals("https://youtube.com/watch?v=Mr7kT2qLx0A", song.getDownloadLink());
        assertEquals("Morning Lights", song.getVideoInformation().getTitle());
        List<Double> progress = new ArrayList<>();
        // The listener is added before startDownload, so it records every progress step: four
        // steps of 0.25 up to 1.0.
        downloader.progressProperty().addListener((observable, oldValue, newValue) -> progress.add(newValue.doubleValue()));
        DownloadedSongInformation downloaded = downloader.startDownload(song);
        assertEquals(List.of(folder.resolve("Morning Lights.mp3").toString()), downloaded.getFilePath());
        assertTrue(Files.size(folder.resolve("Morning Lights.mp3")) > 10000);
        assertEquals(List.of(0.25, 0.5, 0.75, 1.0), progress);
    }

    @Test
    void videoInformationAndFailedDownloads() throws Exception {
        YoutubeSearchController search = new YoutubeSearchController();
        // The extra &t=10 parameter does not stop the lookup of the video.
        VideoInformation hour = search.searchSongInformation("https://www.youtube.com/watch?v=Wc2xP7gHo4E&t=10");
        assertEquals(3723000, hour.getLength());
        assertEquals("Night Drive Radio", hour.getAuthor());
        // An unknown video gives information with source YOUTUBE and an empty title instead of an
        // exception.
        VideoInformation unknown = search.searchSongInformation("https://youtu.be/Xx0000000Xx");
        assertEquals(VideoSource.YOUTUBE, unknown.getVideoSource());
        assertEquals("", unknown.getTitle());

        // youtube-dl reports the unknown video on its error output
        assertThrows(YoutubeDLException.class, () -> downloader.startDownload(new SongDownloaderObject("https://youtu.be/Xx0000000Xx", 5, false, null, unknown)));
        // Text that is not a link fails in the same way as an unknown video.
        assertThrows(YoutubeDLException.class, () -> downloader.startDownload(new SongDownloaderObject("no link", 5, false, null, unknown)));
    }

    @Test
    void songLinksOfTheDialogWaitForTheirInformation() throws Exception {
        AtomicReference<Optional<List<SongDownloaderObject>>> choice = new AtomicReference<>();
        Platform.runLater(() -> choice.set(downloader.openDownloadDialog()));
        waitFor(() -> robot.lookup(".tab-pane").tryQuery().isPresent(), 10);
        Tab listTab = robot.lookup(".tab-pane").queryAs(TabPane.class).getTabs().get(2);
        AutoCompleteTextField field = robot.lookup(node -> node instanceof AutoCompleteTextField).queryAs(AutoCompleteTextField.class);
        // a link goes to the list before any search
        robot.interact(() -> field.setText(SongDownloaderDialog.YOUTUBE_VIDEO_URL + "Tb9mR6jUa3D"));
        waitFor(() -> robot.lookup("Paper Kites and Rain").tryQuery().isPresent(), 10);
        String add = Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip");
        // The add button is found by its tooltip text.
        robot.clickOn(robot.lookup((Button b) -> b.getTooltip() != null && add.equals(b.getTooltip().getText())).queryButton());
        waitFor(() -> listTab.getText().endsWith("(1)"), 10);

        // "download now" from a search result's menu
        robot.interact(field::clear);
        // The field is cleared first, so the search is not appended to the link typed before.
        robot.clickOn(field).write("morn");
        waitFor(() -> robot.lookup("morning lights").tryQuery().isPresent(), 10);
        robot.clickOn("morning lights");
        waitFor(() -> robot.lookup("Morning Lights").tryQuery().isPresent(), 10);
        // Switches to the search tab, then chooses "download now" from the result's context menu,
        // which closes the dialog with that song as its result.
        robot.clickOn(Controller.resourceBundle.getString("youtubeDownloader.tabs.search")).rightClickOn("Morning Lights").clickOn(Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.downloadnow"));
        waitFor(() -> choice.get() != null, 10);
        assertEquals("Morning Lights", choice.get().orElseThrow().get(0).getVideoInformation().getTitle());

        // Enter on a link whose information is still being looked up
        choice.set(null);
        Platform.runLater(() -> choice.set(downloader.openDownloadDialog()));
        waitFor(() -> robot.lookup(".tab-pane").tryQuery().isPresent(), 10);
        AutoCompleteTextField linkField = robot.lookup(node -> node instanceof AutoCompleteTextField).queryAs(AutoCompleteTextField.class);
        // Setting the text and firing Enter in one FX action sends Enter while the link's
        // information is still being looked up; the result must still carry the title found by
        // that lookup.
        robot.interact(() -> {
            linkField.setText(SongDownloaderDialog.YOUTUBE_VIDEO_URL + "Qz3vN8pWc1B");
            linkField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        waitFor(() -> choice.get() != null, 10);
        assertEquals("Morning Run (Live)", choice.get().orElseThrow().get(0).getVideoInformation().getTitle());
    }

    @Test
    void youtubeDlWarningsKeepTheDownload() throws Exception {
        // Checked with empty DownloadUrls, which must also pass while the links are present.
        assertTrue(downloader.checkDependencies(new DownloadUrls()));
        Path link = PROGRAM_DIR.resolve("youtube-dl.exe");
        Path stub = Files.readSymbolicLink(link);
        // The link is replaced by a bash script that writes 3000 warning lines to the error output
        // and then runs the stub with the same arguments.
        Files.delete(link);
        // more warning lines than the error pipe holds, then the download
        Files.writeString(link, "#!/bin/bash\nfor i in {1..3000}; do echo \"WARNING: playlist item $i is unavailable\" >&2; done\nexec '" + stub + "' \"$@\"\n");
        link.toFile().setExecutable(true);
        try {
            // The timeout stops a download that blocks and fails the test after 30 s, instead of
            // letting it hang.
            DownloadedSongInformation downloaded = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> downloader.startDownload(
                    new SongDownloaderObject(SongDownloaderDialog.YOUTUBE_VIDEO_URL + "Hk5sD4fYe2C", 5, false, null, new VideoInformation(VideoSource.YOUTUBE))));
            assertEquals(List.of(folder.resolve("Evening Tide.mp3").toString()), downloaded.getFilePath());
        } finally {
            // Restores the link even when the test fails, leaving the program folder as @BeforeAll
            // set it up.
            Files.delete(link);
            Files.createSymbolicLink(link, stub);
        }
    }
}
