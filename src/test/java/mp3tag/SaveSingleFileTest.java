package mp3tag;

import com.mpatric.mp3agic.ID3v1Tag;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.id3v2Tag;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.replaceText;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One selected file at a time: the edited form goes into the file on save (button, Ctrl+S, save all),
 * which is then renamed by the save format.
 */
class SaveSingleFileTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void savesTheFormIntoTheFileAndRenamesIt() throws Exception {
        Path folder = TestProgram.folder("songs");
        TestProgram.writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder, "filenameReplacementCharacter=+");
        TestProgram.linkFfmpeg(true);
        TestProgram.start();
        // Ctrl+S before any row was selected saves nothing and leaves no loading indicator
        robot.push(KeyCode.CONTROL, KeyCode.S);
        assertFalse(lookup("#masker").isVisible());

        mp3(folder, "01 first.mp3", "-metadata", "artist=Band", "-metadata", "title=Old", "-metadata", "composer=Kept",
                "-id3v2_version", "3");
        // an ID3v1 tag without genre, which mp3agic reports as "Unknown"
        ID3v1Tag id3v1 = new ID3v1Tag();
        id3v1.setArtist("Solo");
        id3v1.setTitle("Song");
        retag(mp3(folder, "untagged.mp3", "-id3v2_version", "0"), "02 v1.mp3", mp3File -> mp3File.setId3v1Tag(id3v1));
        mp3(folder, "03 none.mp3", "-id3v2_version", "0");
        robot.clickOn("#refreshMp3Table");
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> table.getItems().size() == 3, 30);

        // a typed genre that is no genre name stays text; moving on, without Enter, marks the file changed
        robot.clickOn("01 first");
        replaceText(robot, "#songFin", "New: Title");
        replaceText(robot, "#genre", "Chiptune");
        robot.clickOn("02 v1");
        assertTrue(table.getItems().get(0).getFileStatus().contains(Mp3TableFileStatus.CHANGED));
        assertFalse(((Button) lookup("#saveAllBtn")).isDisable());

        // the file with genre "Unknown", saved with Ctrl+S
        waitFor(() -> "Unknown".equals(String.valueOf(((javafx.scene.control.ComboBox<?>) lookup("#genre")).getValue())), 5);
        replaceText(robot, "#albumFin", "V1 Album");
        robot.push(KeyCode.CONTROL, KeyCode.S);
        waitFor(() -> "V1 Album".equals(id3v2Tag(folder.resolve("Solo - Song.mp3")).getAlbum()), 10);

        // save all saves the changed first file
        robot.clickOn("#saveAllBtn");
        Path first = folder.resolve("Band - New+ Title.mp3");
        waitFor(() -> "New: Title".equals(id3v2Tag(first).getTitle()), 10);
        assertEquals("Kept", id3v2Tag(first).getComposer());
        // the typed genre is the file's genre text, and the form shows it again
        assertEquals("Chiptune", id3v2Tag(first).getGenreDescription());
        robot.clickOn("Band - New+ Title");
        waitFor(() -> "Chiptune".equals(((javafx.scene.control.ComboBox<?>) lookup("#genre")).getValue()), 5);

        // every tag of the format empty: the name stays; the saved files count as unchanged
        robot.clickOn("03 none");
        assertTrue(table.getItems().stream().noneMatch(f -> f.getFileStatus().contains(Mp3TableFileStatus.CHANGED)));
        replaceText(robot, "#albumFin", "None Album");
        // Ctrl+S while typing the genre
        replaceText(robot, "#genre", "Jazz");
        robot.push(KeyCode.CONTROL, KeyCode.S);
        waitFor(() -> "Jazz".equals(id3v2Tag(folder.resolve("03 none.mp3")).getGenreDescription()), 10);
        assertEquals("None Album", id3v2Tag(folder.resolve("03 none.mp3")).getAlbum());

        // the first file's tag pasted here and saved with save all: this file takes another name
        // than the first one's, which stays
        robot.rightClickOn("Band - New+ Title").rightClickOn("Band - New+ Title").clickOn(text("dragndroptable.contextmenu.copyTag"));
        // the search field shows this file's name too
        Node none = robot.from(table).lookup("03 none").query();
        robot.rightClickOn(none).rightClickOn(none).clickOn(text("dragndroptable.contextmenu.pasteTag"));
        robot.clickOn("#saveAllBtn");
        waitFor(() -> folder.toFile().list((dir, name) -> name.startsWith("Band - New+ Title")).length == 2, 10);
        assertEquals("Kept", id3v2Tag(first).getComposer());

        // a format that names no tag gives the format alert, and the chosen format is kept
        replaceText(robot, "#saveFormat", "$artist - $titel");
        replaceText(robot, "#albumFin", "Other");
        robot.clickOn("#saveMp3TagsBtn");
        waitFor(() -> robot.lookup(Controller.resourceBundle.getString("error.savingFile.format.title")).tryQuery().isPresent(), 10);
        assertTrue(Files.readString(PROGRAM_DIR.resolve("settings.properties")).contains("SaveFormat=$artist - $titel"));
    }

    private static String text(String key) {
        return Controller.resourceBundle.getString(key);
    }
}
