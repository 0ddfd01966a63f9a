package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.WindowEvent;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static mp3tag.TestProgram.filenames;
import static mp3tag.TestProgram.id3v2Tag;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.replaceText;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Switching to German and back reloads the view in the other language on the same folder, without
 * the default folder's files, and the reloaded view is the one the program works with: the shortcuts
 * save its files only, and closing the window asks about its unsaved files.
 */
class LanguageTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void germanAndBackKeepsTheFolderAndTheQuitQuestion() throws Exception {
        ResourceBundle english = ResourceBundle.getBundle("bundles.i18n_en", new Locale("en", "EN"));
        ResourceBundle german = ResourceBundle.getBundle("bundles.i18n_de", new Locale("de", "DE"));
        Path folder = TestProgram.folder("songs");
        Path alpha = mp3(folder, "Alpha - One.mp3", "-metadata", "artist=Alpha", "-metadata", "title=One", "-id3v2_version", "3");
        Path beta = mp3(folder, "Beta - Two.mp3", "-metadata", "artist=Beta", "-metadata", "title=Two", "-id3v2_version", "3");
        // the reloaded view starts with a read of the default folder, which the folder shown replaces
        // after or while it reads
        Path defaultFolder = TestProgram.folder("default");
        Path song = mp3(defaultFolder, "Default.mp3");
        for (int i = 1; i <= 2000; i++) {
            Files.copy(song, defaultFolder.resolve("Default " + i + ".mp3"));
        }
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + defaultFolder);
        linkFfmpeg(true);

        start();
        // a folder that is not the default one, chosen as with "Change folder"
        robot.interact(() -> ((TextField) lookup("#currentDirectory")).setText(folder.toString()));
        robot.clickOn("#refreshMp3Table");
        waitFor(() -> ((TableView<?>) lookup("#dragndroparea")).getItems().size() == 2, 30);

        switchLanguage("Language", "Deutsch", german);
        assertFolderShown();
        switchLanguage(german.getString("menuBarLanguage"), "English", english);
        assertEquals(folder.toString(), ((TextField) lookup("#currentDirectory")).getText());
        TableView<Mp3TableFile> table = assertFolderShown();

        // the replaced views' Ctrl+S would save their own selection, the first file as it was
        robot.clickOn("Alpha - One");
        replaceText(robot, "#albumFin", "Album NEW");
        robot.clickOn("#saveMp3TagsBtn");
        waitFor(() -> "Album NEW".equals(id3v2Tag(alpha).getAlbum()), 10);
        robot.clickOn("Beta - Two");
        replaceText(robot, "#albumFin", "Beta Album");
        robot.push(KeyCode.CONTROL, KeyCode.S);
        waitFor(() -> "Beta Album".equals(id3v2Tag(beta).getAlbum()), 10);
        WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
        assertEquals("Album NEW", id3v2Tag(alpha).getAlbum());

        robot.interact(() -> table.getItems().get(0).setChanged(Mp3TableFileStatus.CHANGED));
        // the window's close button; the question waits for an answer, so the event is not waited for
        Platform.runLater(() -> Main.getStage().fireEvent(new WindowEvent(Main.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        String no = english.getString("information.unsaveFiles.button.no");
        waitFor(() -> robot.lookup(no).tryQuery().isPresent(), 10);
        robot.clickOn(no);
        assertTrue(Main.getStage().isShowing());
    }

    /**
     * The table lists the folder's files, each once, and no file counts as unreadable.
     */
    private TableView<Mp3TableFile> assertFolderShown() throws Exception {
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> filenames(table).containsAll(List.of("Alpha - One", "Beta - Two")), 30);
        assertEquals(List.of("Alpha - One", "Beta - Two"), filenames(table).stream().sorted().collect(Collectors.toList()));
        assertTrue(robot.lookup(Controller.resourceBundle.getString("error.cannotReadFiles.title")).tryQuery().isEmpty());
        return table;
    }

    private void switchLanguage(String menu, String item, ResourceBundle bundle) throws Exception {
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn(menu).clickOn(item);
        waitFor(() -> bundle.getString("searchSong").equals(((Label) lookup("#searchSongLabel")).getText()), 20);
    }
}
