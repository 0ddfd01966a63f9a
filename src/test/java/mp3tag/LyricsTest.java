/*
 * Shares one program start and one web service, both set up once, across the tests, with four
 * songs in the default folder. Each test picks a file through show(), which waits for the lyric
 * search that selecting the row starts, then works the lyric dialog or menu. Saved lyrics are
 * checked by reading the file again from disk. The hand-typed lyric also goes to the service,
 * which is why the second test can then find it for another file of the same song.
 */
package mp3tag;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.service.query.NodeQuery;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The lyric buttons of a shown file, against the web service stand-in: a lyric chosen from the
 * service's catalog and one typed by hand go into the file's tag, the typed one is then found for
 * another file of the same song, and a song the service does not know gives the alert.
 */
class LyricsTest {

    private static final ResourceBundle ENGLISH = ResourceBundle.getBundle("bundles.i18n_en", Locale.ENGLISH);
    private static final FxRobot ROBOT = new FxRobot();
    /**
     * The test deletes this file before start and after the run, so a file left from an earlier
     * run cannot satisfy the wait in the second test.
     */
    private static final Path POSTED = WEB_SERVICE_DIR.resolve("lyrics.jsonl");
    private static WebServiceStandIn webService;

    @BeforeAll
    static void start() throws Exception {
        Path folder = TestProgram.folder("songs");
        mp3(folder, "01 Glass Harbour - Paper Lanterns.mp3", "-metadata", "artist=Glass Harbour", "-metadata", "title=Paper Lanterns");
        // an ID3v2.4 tag that holds a lyric already, which ffmpeg cannot write
        Path untagged = mp3(folder, "untagged.mp3", "-id3v2_version", "0");
        // mp3agic writes the v2.4 tag onto the tagless file. The result is saved under the song's
        // name and the tagless source is deleted, which leaves four songs in the folder.
        Mp3File lamplight = new Mp3File(untagged);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Night Owls");
        tag.setTitle("Lamplight");
        tag.setLyrics("Under the lamplight");
        lamplight.setId3v2Tag(tag);
        lamplight.save(folder.resolve("02 Night Owls - Lamplight.mp3").toString());
        Files.delete(untagged);
        // Same artist and title as song 02 but no lyric, so the second test can find the lyric it
        // typed for 02.
        mp3(folder, "03 Night Owls - Lamplight (Live).mp3", "-metadata", "artist=Night Owls", "-metadata", "title=Lamplight", "-id3v2_version", "3");
        // An artist and title that the service does not know.
        mp3(folder, "04 Quiet Field - Nowhere Song.mp3", "-metadata", "artist=Quiet Field", "-metadata", "title=Nowhere Song");
        Files.deleteIfExists(POSTED);
        webService = TestProgram.startWebService();
        // DefaultFolder makes the table load the songs at start without choosing a folder.
        TestProgram.writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        TestProgram.linkFfmpeg(true);
        TestProgram.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Files.deleteIfExists(POSTED);
        webService.stop();
    }

    @Test
    void catalogLyricIsChosenAndSavedIntoTheFile() throws Exception {
        Mp3TableFile file = show("01 Glass Harbour - Paper Lanterns");
        // An icon on the button signals a found lyric; for an unknown song the third test sees
        // none.
        waitFor(() -> searchLyricBtn().getGraphic() != null, 20);
        ROBOT.clickOn(searchLyricBtn());
        ROBOT.clickOn(".dialog-pane .choice-box").clickOn("Glass Harbour - Paper Lanterns (Acoustic)");
        ROBOT.clickOn(ENGLISH.getString("lyricManager.lyrics.okButton"));
        // Choosing a lyric only marks the file changed; the tag on disk is written by the Save
        // click after it.
        waitFor(() -> file.getFileStatus().contains(Mp3TableFileStatus.CHANGED), 20);
        ROBOT.clickOn("#saveMp3TagsBtn");
        String lyric = "Quiet now, the paper lanterns\ndrift along the water, one by one\n"
                + "We only hum the words we used to shout\nuntil the last of them is gone";
        // lyricInFile gives null while the file cannot be read, so the wait just tries again.
        waitFor(() -> lyric.equals(lyricInFile(file)), 20);
        assertEquals(FontAwesomeIcon.CHECK.getChar(), file.getHasLyric());
    }

    @Test
    void lyricAddedByHandIsSavedAndFoundForAnotherFileOfTheSong() throws Exception {
        Mp3TableFile file = show("02 Night Owls - Lamplight");
        // Ctrl+Alt+L opens the lyric editor, filled with the lyric already in the tag.
        ROBOT.push(KeyCode.CONTROL, KeyCode.ALT, KeyCode.L);
        waitFor(() -> ROBOT.lookup(".dialog-pane .text-area").tryQuery().isPresent(), 20);
        TextArea lyricArea = ROBOT.lookup(".dialog-pane .text-area").queryAs(TextArea.class);
        assertEquals("Under the lamplight", lyricArea.getText());
        // Ctrl+End puts the caret after the existing text, so Enter and the words add a second
        // line, giving the lyric below.
        ROBOT.clickOn(lyricArea).push(KeyCode.CONTROL, KeyCode.END).type(KeyCode.ENTER).write("we wait for the owls");
        ROBOT.clickOn("OK");
        String lyric = "Under the lamplight\nwe wait for the owls";
        // Waits until the lyric has reached the service before saving; the search for the live
        // file relies on it.
        waitFor(() -> POSTED.toFile().length() > 0, 20);
        ROBOT.clickOn("#saveMp3TagsBtn");
        waitFor(() -> lyric.equals(lyricInFile(file)), 20);

        Mp3TableFile live = show("03 Night Owls - Lamplight (Live)");
        waitFor(() -> searchLyricBtn().getGraphic() != null, 20);
        ROBOT.clickOn(searchLyricBtn());
        ROBOT.clickOn(ENGLISH.getString("lyricManager.lyrics.okButton"));
        // The live file is never saved, so its in-memory tag is checked instead of the file.
        waitFor(() -> lyric.equals(live.getId3Wrapper().getLyrics()), 20);
    }

    @Test
    void unknownSongGivesTheAlert() throws Exception {
        show("04 Quiet Field - Nowhere Song");
        // the row's menu starts the search as the button of the same text does; it shows once the
        // main window has the keyboard back from the notification of an earlier save
        ROBOT.interact(() -> Main.getStage().requestFocus()).rightClickOn("04 Quiet Field - Nowhere Song");
        // A Supplier gives a fresh query on each call, since the menu item may appear only after
        // the first lookup.
        Supplier<NodeQuery> searchLyric = () -> ROBOT.lookup(".menu-item").lookup(ENGLISH.getString("dragndroptable.contextmenu.searchLyric"));
        waitFor(() -> searchLyric.get().tryQuery().isPresent(), 5);
        ROBOT.clickOn((Node) searchLyric.get().query());
        waitFor(() -> ROBOT.lookup(ENGLISH.getString("lyricManager.noLyricFound.content")).tryQuery().isPresent(), 20);
        // With no lyric found, the button has no icon.
        assertNull(searchLyricBtn().getGraphic());
        ROBOT.clickOn("OK");
    }

    /**
     * Clicks the file's row and waits for the lyric search that showing it starts.
     */
    private static Mp3TableFile show(String filename) throws Exception {
        // Only rows that show an item have one, so empty rows are skipped; the row is queried
        // again after the wait to get it.
        waitFor(() -> ROBOT.lookup(".table-row-cell").match((TableRow<Mp3TableFile> row) -> row.getItem() != null
                && row.getItem().getFilename().equals(filename)).tryQuery().isPresent(), 30);
        TableRow<Mp3TableFile> row = ROBOT.lookup(".table-row-cell").match((TableRow<Mp3TableFile> r) -> r.getItem() != null
                && r.getItem().getFilename().equals(filename)).query();
        Mp3TableFile file = row.getItem();
        ROBOT.clickOn(row);
        waitFor(() -> file.getLyricSearchResult() != null, 20);
        return file;
    }

    private static Button searchLyricBtn() {
        return lookup("#searchLyricBtn");
    }

    private static String lyricInFile(Mp3TableFile file) {
        try {
            // A file without an ID3v2 tag or one still being written throws, and the catch turns
            // that into null.
            return new Mp3File(file.getMp3File().getFilename()).getId3v2Tag().getLyrics();
        } catch (Exception e) {
            return null;
        }
    }
}
