/*
 * Starts the program on three generated files, moves the focus to the filter with F2 and checks
 * that typed text narrows the table while the clear button restores it.
 */
package mp3tag;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.filenames;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F2 focuses the filter field; the table shows the rows where any column holds the text, whatever
 * its case, and the clear button shows every row again.
 */
class SongTableFilterTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void filtersByAnyColumnAndClears() throws Exception {
        Path folder = TestProgram.folder("filter-songs");
        // "ROCK" must match the artist "Rock Band" of Alpha and the album "Bedrock" of Beta
        // whatever the case, while Gamma holds it in no column, so two rows remain.
        mp3(folder, "Alpha.mp3", "-metadata", "artist=Rock Band", "-id3v2_version", "3");
        mp3(folder, "Beta.mp3", "-metadata", "album=Bedrock", "-id3v2_version", "3");
        mp3(folder, "Gamma.mp3", "-metadata", "title=Quiet", "-id3v2_version", "3");
        writeSettings("firstStart=false", "developer=true", "showAdditionalFilesDialog=false", "DefaultFolder=" + folder);
        linkFfmpeg(true);

        start();

        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        TextField filter = lookup("#filterSongInput");
        Button clear = lookup("#clearFilterBtn");
        waitFor(() -> table.getItems().size() == 3, 30);

        // The click gives the table the focus so that the F2 press reaches the main window.
        robot.clickOn(table);
        robot.type(KeyCode.F2);
        waitFor(filter::isFocused, 10);
        robot.write("ROCK");
        waitFor(() -> filenames(table).equals(List.of("Alpha", "Beta")), 10);
        assertTrue(clear.isVisible());

        // Clearing must empty the field, bring back all three rows in name order and hide the
        // button again.
        robot.clickOn(clear);
        waitFor(() -> table.getItems().size() == 3, 10);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), filenames(table));
        assertEquals("", filter.getText());
        assertFalse(clear.isVisible());
    }
}
