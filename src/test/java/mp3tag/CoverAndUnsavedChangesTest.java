/*
 * Runs two songs through the cover and unsaved-change paths of the main window. One file gets tags
 * and a cover; the other gets neither. The cover moves from the first to the second through the
 * clipboard and is saved. Then changes to the first file are discarded, and quitting and reloading
 * with unsaved changes are declined before a last save. Each step is checked against the table
 * model, the editor fields or the tags read back from disk.
 */
package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;

import javax.imageio.ImageIO;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.replaceText;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A cover removed from one file and pasted into the next, untagged one, "discard changes", and the
 * questions before quitting or reloading with unsaved changes.
 */
class CoverAndUnsavedChangesTest {

    /**
     * One robot is shared by the steps and by the text lookups of the test.
     */
    private final FxRobot robot = new FxRobot();

    @Test
    void coverRemovedThenPastedAndUnsavedChanges() throws Exception {
        Path folder = TestProgram.folder("songs");
        Path coverFile = folder.resolve("cover.png");
        // An 8×8 PNG is written and read back as bytes, so the tag and the clipboard file carry
        // the same image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", coverFile.toFile());
        byte[] cover = Files.readAllBytes(coverFile);
        // The tagged file is saved with ID3v2.3 tags plus the cover and renamed after artist and
        // title; ID3v2 version 0 leaves the second file without such a tag.
        retag(mp3(folder, "plain.mp3", "-metadata", "artist=Band", "-metadata", "title=A", "-id3v2_version", "3"), "Band - A.mp3",
                mp3File -> mp3File.getId3v2Tag().setAlbumImage(cover, "image/png"));
        mp3(folder, "Band - B.mp3", "-id3v2_version", "0");
        TestProgram.writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        TestProgram.linkFfmpeg(true);
        TestProgram.start();
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        // Both rows must be loaded before clicking by their names.
        waitFor(() -> table.getItems().size() == 2, 30);
        // The clipboard is set on the JavaFX thread and holds the cover file, which "add image
        // from clipboard" takes.
        robot.interact(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(coverFile.toFile()));
            Clipboard.getSystemClipboard().setContent(content);
        });

        robot.clickOn("Band - A").clickOn("#imageGridPane").clickOn(text("albumImage.contextMenu.deleteImage"));
        robot.clickOn("Band - B").clickOn("#imageGridPane").clickOn(text("albumImage.contextMenu.addImageFromClipboard"));
        robot.clickOn("Band - A").clickOn("#saveAllBtn");
        // Polls until saving has finished: the cover now sits only on the second file.
        waitFor(() -> hasCover(folder.resolve("Band - B.mp3"), true) && hasCover(folder.resolve("Band - A.mp3"), false), 10);

        // discard changes gives back the saved tags, the cover too
        Mp3TableFile a = table.getItems().get(0);
        // The first row is still selected from the save step, so the pasted cover and new title
        // make it changed; discard must undo both.
        robot.clickOn("#imageGridPane").clickOn(text("albumImage.contextMenu.addImageFromClipboard"));
        replaceText(robot, "#songFin", "Gone");
        // the row gets its menu on the first click and shows it on the second
        robot.clickOn("Band - B").rightClickOn("Band - A").rightClickOn("Band - A").clickOn(text("dragndroptable.contextmenu.discardChanges"));
        assertEquals("A", a.getTitle());
        assertEquals("A", ((TextField) lookup("#songFin")).getText());
        assertFalse(a.getFileStatus().contains(Mp3TableFileStatus.CHANGED));

        // unsaved changes: quitting and reloading ask first
        replaceText(robot, "#songFin", "Changed");
        // Declining here keeps the program open, as the later save shows.
        robot.clickOn("Band - B").clickOn(text("menuBarFile")).clickOn(text("menuBarQuit"));
        robot.clickOn(text("information.unsaveFiles.button.no"));
        // Focus goes back to the main window so that F5 reaches it and asks about reloading;
        // declining keeps the changed title.
        robot.interact(() -> Main.getStage().requestFocus());
        robot.push(KeyCode.F5).clickOn(text("information.refreshFiles.button.no"));
        robot.clickOn("#saveAllBtn");
        // The changed title renames the file on save, and the pasted cover that was discarded must
        // not reappear.
        waitFor(() -> hasCover(folder.resolve("Band - Changed.mp3"), false), 10);
    }

    /**
     * Reads from the program's own bundle, so the texts match the language it runs in.
     */
    private static String text(String key) {
        return Controller.resourceBundle.getString(key);
    }

    /**
     * False also while the file is being written.
     */
    private static boolean hasCover(Path file, boolean cover) {
        // A file that cannot be read, for example while it is still being written, counts as a
        // mismatch, so waitFor keeps polling.
        try {
            return (new Mp3File(file).getId3v2Tag().getAlbumImage() != null) == cover;
        } catch (Exception e) {
            return false;
        }
    }
}
