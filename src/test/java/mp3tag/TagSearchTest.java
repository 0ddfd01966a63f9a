package mp3tag;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.folder;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.startWebService;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The online tag search against the stand-in's catalog: the album chosen in the dialog, the first
 * album in express mode and a batch search over an album's files write their tags and covers into
 * the files; an unknown song gives the "no album found" alert.
 */
class TagSearchTest {

    private static WebServiceStandIn webService;
    private static Path folder;
    private final FxRobot robot = new FxRobot();
    private final ResourceBundle english = ResourceBundle.getBundle("bundles.i18n_en", Locale.ENGLISH);

    @BeforeAll
    static void startWithSongsOfTheCatalog() throws Exception {
        webService = startWebService();
        folder = folder("tagsearch");
        for (String name : List.of("Nova Harbor - Paper Boats", "Nova Harbor - Salt Lines", "Nobody - Nothing")) {
            mp3(folder, name + ".mp3");
        }
        // an ID3v2 tag only, with a lyric, which the search does not set
        for (String title : List.of("Old Bridge", "Evergreen", "Winter Lamps")) {
            retag(mp3(folder, "new.mp3", "-metadata", "artist=Maple Street Choir", "-metadata", "album=Evergreen",
                    "-metadata", "title=" + title, "-id3v2_version", "3"), "msc-" + title.toLowerCase().replace(' ', '-') + ".mp3",
                    mp3File -> mp3File.getId3v2Tag().setLyrics("Kept"));
        }
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        linkFfmpeg(true);
        start();
    }

    @AfterAll
    static void stopWebService() {
        webService.stop();
    }

    @Test
    void albumChosenInTheDialogIsSaved() throws Exception {
        robot.clickOn("Nova Harbor - Paper Boats").clickOn("#searchBtn");
        // the song is on several albums of each source; the second one is chosen
        String greatestWaves = "Greatest Waves\nNova Harbor\n3 tracks";
        waitFor(() -> robot.lookup(greatestWaves).tryQuery().isPresent(), 30);
        robot.clickOn(greatestWaves).clickOn("OK");
        waitFor(() -> "Greatest Waves".equals(((TextField) lookup("#albumFin")).getText()), 30);
        robot.clickOn("#saveMp3TagsBtn");
        assertSaved("Paper Boats", "Greatest Waves", "1", "2022", "Pop");
    }

    @Test
    void expressModeTakesTheFirstAlbum() throws Exception {
        robot.clickOn("Nova Harbor - Salt Lines").clickOn("#expressMode");
        try {
            robot.clickOn("#searchBtn");
            waitFor(() -> "Low Tide".equals(((TextField) lookup("#albumFin")).getText()), 30);
        } finally {
            robot.clickOn("#expressMode");
        }
        robot.clickOn("#saveMp3TagsBtn");
        assertSaved("Salt Lines", "Low Tide", "3", "2018", "Rock");
    }

    @Test
    void unknownSongGivesTheAlert() throws Exception {
        robot.clickOn("Nobody - Nothing").clickOn("#searchBtn");
        waitFor(() -> robot.lookup(english.getString("error.noalbumfound.message")).tryQuery().isPresent(), 30);
        robot.clickOn("OK");
    }

    @Test
    void batchSearchPairsTheAlbumsTracksWithTheFiles() throws Exception {
        robot.clickOn("msc-evergreen").press(KeyCode.SHIFT).clickOn("msc-winter-lamps").release(KeyCode.SHIFT);
        waitFor(() -> lookup("#batchMp3Search").isVisible(), 10);
        robot.clickOn("#batchMp3Search");
        String apply = english.getString("albumCompareWindow.acceptButton");
        waitFor(() -> robot.lookup(apply).tryQuery().isPresent(), 30);
        robot.clickOn(apply).clickOn("#saveAllBtn");
        assertSaved("Evergreen", "Evergreen", "1", "2016", "Folk");
        assertSaved("Winter Lamps", "Evergreen", "2", "2016", "Folk");
        assertSaved("Old Bridge", "Evergreen", "3", "2016", "Folk");
        assertEquals("Kept", tags("Old Bridge").getLyrics());
    }

    /**
     * Waits until the file with the title holds the album and track, the save is done and its
     * notification, which takes the focus while it shows, is gone; then checks the other tags and
     * cover.
     */
    private void assertSaved(String title, String album, String track, String year, String genre) throws Exception {
        waitFor(() -> album.equals(tags(title).getAlbum()) && track.equals(tags(title).getTrack()) && !lookup("#masker").isVisible(), 30);
        waitFor(() -> Window.getWindows().size() == 1, 30);
        ID3v2 tags = tags(title);
        assertEquals(year, tags.getYear());
        assertEquals(genre, tags.getGenreDescription());
        assertNotNull(tags.getAlbumImage());
    }

    private static ID3v2 tags(String title) {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".mp3")).toList()) {
                ID3v2 tags = new Mp3File(file).getId3v2Tag();
                if (tags != null && title.equals(tags.getTitle())) {
                    return tags;
                }
            }
        } catch (Exception e) {
            // a file being written is read again on the next try
        }
        return new com.mpatric.mp3agic.ID3v23Tag();
    }
}
