/*
 * Runs the converter dialogs, the track assistant and the extended tag editor through the GUI of
 * one program started once for the whole class, on seven generated files in one shared folder.
 * Each test selects its own files by their names in the table, opens its dialog through menu or a
 * button, fills the dialog and saves. Then saved polls the file under the name the save format
 * gives until its ID3v2 tag shows the change. Because the program and folder are shared, a test
 * must leave the other tests' files alone.
 */
package mp3tag;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxRobotException;

import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The converters, the track assistant and the extended tag editor from the main window, each on
 * files of its own; saving names the files by the main window's save format "$artist - $title".
 */
class SongFileJobsTest {

    /**
     * Menu labels are found by their English texts, which match the Language=en setting written
     * below.
     */
    private static final ResourceBundle EN = ResourceBundle.getBundle("bundles.i18n_en", Locale.ENGLISH);
    private static Path folder;
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startWithSongs() throws Exception {
        folder = TestProgram.folder("songs");
        // Artist and title "x" must be overwritten from the file name, while the composer must
        // survive the conversion, as checked at the end of the first test.
        song("01 Alpha - One.mp3", "x", "x", "composer=Keep");
        // no tag at all, and only an ID3v1 tag: the converters add the tags the files lack
        mp3(folder, "02 Beta - Two.mp3", "-id3v2_version", "0");
        song("rename me.mp3", "Cem", "Song");
        ID3v1Tag dora = new ID3v1Tag();
        dora.setArtist("Dora");
        dora.setTitle("Tt");
        // tagToTag.mp3 carries only an ID3v1 tag with artist Dora, so copying artist into
        // albumArtist must create the ID3v2 tag, and the save format then names the file "Dora -
        // Tt.mp3".
        retag(mp3(folder, "untagged.mp3", "-id3v2_version", "0"), "tagToTag.mp3", mp3File -> mp3File.setId3v1Tag(dora));
        song("t1.mp3", "T", "One");
        song("t2.mp3", "T", "Two");
        song("extended.mp3", "Eve", "Ext", "composer=Old", "comment=Remove me", "copyright=Mine");
        writeSettings("firstStart=false", "developer=true", "Language=en", "DefaultFolder=" + folder);
        // other programs on this machine clear the shared temporary folder when they start
        System.setProperty("java.io.tmpdir", Files.createDirectories(Paths.get("tmp")).toAbsolutePath().toString());
        linkFfmpeg(true);
        start();
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        // Seven rows: the five song files, the Beta file and tagToTag.mp3.
        waitFor(() -> table.getItems().size() == 7, 30);
    }

    @Test
    void filenameToTagsFillsEverySelectedFile() throws Exception {
        select("01 Alpha - One", "02 Beta - Two");
        menu("menuBarConverterFilenameToTag");
        // On "01 Alpha - One" this format yields track 01, artist Alpha and title One; save-all
        // then renames the file to "Alpha - One.mp3" by the save format.
        typeFormat("$track $artist - $title");
        robot.clickOn("OK");
        robot.clickOn("#saveAllBtn");
        ID3v2 one = saved("Alpha - One.mp3", tag -> "01".equals(tag.getTrack()));
        assertEquals("Alpha", one.getArtist());
        assertEquals("One", one.getTitle());
        assertEquals("Keep", one.getComposer());
        // Beta had no tag, so the ID3v2 tag is created; the condition waits for the title because
        // the track alone would not show that the whole name was parsed.
        assertEquals("02", saved("Beta - Two.mp3", tag -> "Two".equals(tag.getTitle())).getTrack());
    }

    @Test
    void tagsToFilenameRenamesTheFile() throws Exception {
        select("rename me");
        menu("menuBarConverterTagToFilename");
        // Cem and Song give "Song (Cem).mp3"; no save button is pressed, so the converter renames
        // the file as soon as OK is clicked.
        typeFormat("$title ($artist)");
        robot.clickOn("OK");
        assertEquals("Cem", saved("Song (Cem).mp3", tag -> true).getArtist());
        assertFalse(Files.exists(folder.resolve("rename me.mp3")));
    }

    @Test
    void tagToTagCopiesTheSourceIntoTheTarget() throws Exception {
        select("tagToTag");
        menu("menuBarConverterTagToTag");
        ChoiceBox<String> source = robot.lookup("#sourceField").query();
        ChoiceBox<String> target = robot.lookup("#targetField").query();
        robot.interact(() -> {
            source.setValue("artist");
            target.setValue("artist");
        });
        // OK stays disabled while source and target name the same field.
        assertTrue(robot.lookup("OK").query().isDisabled());
        robot.interact(() -> target.setValue("albumArtist"));
        robot.clickOn("OK");
        // Only the selected file is saved here, unlike save-all in the other tests.
        robot.clickOn("#saveMp3TagsBtn");
        assertEquals("Dora", saved("Dora - Tt.mp3", tag -> tag.getAlbumArtist() != null).getAlbumArtist());
    }

    @Test
    void trackAssistantNumbersTheSelectedFiles() throws Exception {
        select("t1", "t2");
        menu("menuBarTrackAssistant");
        // A double-click selects the preset number so the typed text replaces it; "x" is not a
        // number, which keeps OK disabled.
        robot.doubleClickOn("#startNumber").write("x");
        Node ok = robot.lookup("OK").query();
        assertTrue(ok.isDisabled());
        robot.doubleClickOn("#startNumber").write("7");
        // Starting at 7 with a leading zero and the total of two selected files gives "07/2" and
        // "08/2", checked below under the names "T - One" and "T - Two".
        robot.clickOn("#addLeadingZero").clickOn("#addTotalNumber").clickOn(ok);
        robot.clickOn("#saveAllBtn");
        assertEquals("07/2", saved("T - One.mp3", tag -> tag.getTrack() != null).getTrack());
        assertEquals("08/2", saved("T - Two.mp3", tag -> tag.getTrack() != null).getTrack());
    }

    @Test
    void extendedEditorWritesTheEditedFields() throws Exception {
        select("extended");
        robot.clickOn("#extendedTagEditor");
        waitFor(() -> robot.lookup("#composer").tryQuery().isPresent(), 10);
        // The double-click selects the word Old so that New replaces it; publisher is empty and
        // just takes the typed text.
        robot.doubleClickOn("#composer").write("New");
        robot.clickOn("#publisher").write("Label");
        // "x" in BPM must disable OK; the backspace below removes it before 128 is typed.
        robot.clickOn("#BPM").write("x");
        Node ok = robot.lookup("OK").query();
        assertTrue(ok.isDisabled());
        robot.push(KeyCode.BACK_SPACE).write("128");
        // SHORTCUT is Ctrl or Command by platform; selecting all and deleting empties the comment,
        // which must come back as null from the saved tag.
        robot.clickOn("#comment").push(KeyCode.SHORTCUT, KeyCode.A).push(KeyCode.DELETE);
        robot.clickOn(ok);
        // save-all saves the files the editor marked changed
        robot.clickOn("#saveAllBtn");
        ID3v2 tag = saved("Eve - Ext.mp3", t -> "New".equals(t.getComposer()));
        assertEquals("Label", tag.getPublisher());
        assertEquals(128, tag.getBPM());
        assertEquals(null, tag.getComment());
        assertEquals("Mine", tag.getCopyright());
    }

    /**
     * Builds the ffmpeg options for an ID3v2.3 file; each extra "key=value" becomes one more
     * -metadata pair, so song("t1.mp3", "T", "One") passes -metadata artist=T -metadata title=One
     * -id3v2_version 3.
     */
    private static void song(String name, String artist, String title, String... more) throws Exception {
        List<String> options = new ArrayList<>(List.of("-metadata", "artist=" + artist, "-metadata", "title=" + title, "-id3v2_version", "3"));
        for (String tag : more) {
            options.addAll(List.of("-metadata", tag));
        }
        mp3(folder, name, options.toArray(new String[0]));
    }

    private void select(String first, String... more) {
        // The plain click replaces the selection a previous test left; the Control-clicks then add
        // the rest.
        robot.clickOn(first);
        for (String name : more) {
            robot.press(KeyCode.CONTROL).clickOn(name).release(KeyCode.CONTROL);
        }
    }

    private void menu(String item) throws Exception {
        // the notification of an earlier save takes the focus when it shows, which closes the menu,
        // and without a window manager the main window does not get it back
        waitFor(() -> {
            // A label that cannot be found makes clickOn throw FxRobotException, so this attempt
            // returns false and the wait retries until its limit.
            try {
                robot.interact(() -> Main.getStage().requestFocus());
                robot.clickOn(EN.getString("menuBarConverter")).clickOn(EN.getString(item));
                return true;
            } catch (FxRobotException e) {
                return false;
            }
        }, 20);
        // Each menu item used here opens a dialog, and the callers fill it only once its pane is
        // shown.
        waitFor(() -> robot.lookup(".dialog-pane").tryQuery().isPresent(), 10);
    }

    private void typeFormat(String format) {
        // Selecting all first makes the typed format replace the preset one.
        robot.clickOn("#format").push(KeyCode.SHORTCUT, KeyCode.A).write(format);
    }

    /**
     * The ID3v2 tag of a file of the folder, once it exists and the condition holds.
     */
    private static ID3v2 saved(String name, Predicate<ID3v2> condition) throws Exception {
        // A one-element array lets the lambda hand the read tag back out.
        ID3v2[] tag = new ID3v2[1];
        waitFor(() -> {
            try {
                tag[0] = new Mp3File(folder.resolve(name)).getId3v2Tag();
                return tag[0] != null && condition.test(tag[0]);
            } catch (Exception e) {
                // The file may not exist yet under its new name, or may be in the middle of being
                // written, so a failed read just counts as not ready.
                return false;
            }
        }, 20);
        return tag[0];
    }
}
