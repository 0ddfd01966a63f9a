/*
 * Makes two songs that share album and album artist but differ in title and cover, then selects
 * both and edits the form. After each save it reads both files from disk. Saving renames the files
 * to artist and title, so later steps use the names "Band - A" and "Band - B". The last part edits
 * with no row selected and relies on save all.
 */
package mp3tag;


import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;

import javax.imageio.ImageIO;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.id3v2Tag;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Several selected files: a field edited in the form goes into each of them on Save, the fields that
 * differ stay as they are, and so does the cover until one is pasted for all.
 */
class SaveMultipleFilesTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void editsEverySelectedFileAndKeepsWhatDiffers() throws Exception {
        Path folder = TestProgram.folder("songs");
        Path coverFile = folder.resolve("cover.png");
        // An 8×8 PNG; its bytes are kept to compare with the cover stored in the first file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", coverFile.toFile());
        byte[] cover = Files.readAllBytes(coverFile);
        // Only the first file, named "01 a.mp3", carries the PNG as cover.
        retag(mp3(folder, "plain.mp3", "-metadata", "artist=Band", "-metadata", "title=A", "-metadata", "album=Old",
                "-metadata", "album_artist=AA", "-id3v2_version", "3"), "01 a.mp3", mp3File -> mp3File.getId3v2Tag().setAlbumImage(cover, "image/png"));
        // ffmpeg writes ID3v2.4, which the program reads as v2.3
        mp3(folder, "02 b.mp3", "-metadata", "artist=Band", "-metadata", "title=B", "-metadata", "album=Old", "-metadata", "album_artist=AA");
        TestProgram.writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        TestProgram.linkFfmpeg(true);
        TestProgram.start();
        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> table.getItems().size() == 2, 30);

        robot.clickOn("01 a").press(KeyCode.CONTROL).clickOn("02 b").release(KeyCode.CONTROL);
        // The titles differ, so the title field shows the placeholder, while the shared album and
        // album artist are shown as they are.
        waitFor(() -> Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS.equals(((TextField) lookup("#songFin")).getText()), 5);
        assertEquals("Old", ((TextField) lookup("#albumFin")).getText());
        assertEquals("AA", ((TextField) lookup("#albumArtistFin")).getText());
        // Ctrl+A selects the shared "Old" so the typing replaces it.
        robot.clickOn("#albumFin").push(KeyCode.CONTROL, KeyCode.A).write("Shared");
        robot.clickOn("#yearFin").write("2011");
        // Save saves every selected file
        robot.clickOn("#saveMp3TagsBtn");
        // Names the save gives from artist and title.
        Path a = folder.resolve("Band - A.mp3");
        Path b = folder.resolve("Band - B.mp3");
        waitFor(() -> "Shared".equals(id3v2Tag(a).getAlbum()) && "Shared".equals(id3v2Tag(b).getAlbum()), 10);
        assertEquals("2011", id3v2Tag(a).getYear());
        assertEquals("2011", id3v2Tag(b).getYear());
        assertEquals("A", id3v2Tag(a).getTitle());
        assertEquals("B", id3v2Tag(b).getTitle());
        assertEquals("AA", id3v2Tag(b).getAlbumArtist());
        // Covers stay per file: the first keeps its PNG bytes and the second still has none.
        assertArrayEquals(cover, id3v2Tag(a).getAlbumImage());
        assertNull(id3v2Tag(b).getAlbumImage());

        // a cover pasted for both, still selected, goes into both
        robot.interact(() -> {
            // Puts the cover file on the system clipboard as a file list; interact runs this on
            // the JavaFX thread.
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(coverFile.toFile()));
            Clipboard.getSystemClipboard().setContent(content);
        });
        robot.clickOn("#imageGridPane").clickOn(Controller.resourceBundle.getString("albumImage.contextMenu.addImageFromClipboard"));
        robot.clickOn("#saveMp3TagsBtn");
        // Both files then hold a JPEG, which tells the pasted cover apart from the first file's
        // original PNG.
        waitFor(() -> "image/jpeg".equals(id3v2Tag(a).getAlbumImageMimeType()) && "image/jpeg".equals(id3v2Tag(b).getAlbumImageMimeType()), 10);

        // nothing selected: an empty form and disabled buttons; save all still saves the changed files
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn("#albumFin").push(KeyCode.CONTROL, KeyCode.A).write("Last");
        // Ctrl-clicking both selected rows deselects them, leaving the "Last" edit unsaved in the
        // files.
        robot.press(KeyCode.CONTROL).clickOn("Band - A").clickOn("Band - B").release(KeyCode.CONTROL);
        waitFor(() -> ((TextField) lookup("#albumFin")).getText() == null, 5);
        assertTrue(((Button) lookup("#saveMp3TagsBtn")).isDisable());
        // Ctrl+Alt+S, once the main window has the keyboard back from the notification of the save
        robot.interact(() -> Main.getStage().requestFocus()).push(KeyCode.CONTROL, KeyCode.ALT, KeyCode.S);
        // Save all writes the edit into both files even with nothing selected.
        waitFor(() -> "Last".equals(id3v2Tag(a).getAlbum()) && "Last".equals(id3v2Tag(b).getAlbum()), 10);
    }
}
