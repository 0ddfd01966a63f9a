/*
 * Writes a settings file naming a sort column, a sort direction and only two columns in the saved
 * order, then checks the restored table. A header click must switch the sort, and a drag must move
 * a column, both saved back. settings and header serve the polls that follow each action.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.filenames;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The saved column order and sort come back at the start (date columns sorted as dates, columns
 * missing from the saved order appended); a click on a header sorts in natural order and a dragged
 * column is saved.
 */
class SongTableSortTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void restoresSortsAndSavesOrder() throws Exception {
        Path folder = TestProgram.folder("sort-songs");
        // These times make the date order differ from both the text order and the natural order of
        // the names.
        modified(mp3(folder, "Track 1.mp3"), "2021-02-01T10:00:00Z");
        modified(mp3(folder, "Track 2.mp3"), "2020-03-01T10:00:00Z");
        modified(mp3(folder, "Track 10.mp3"), "2020-11-15T10:00:00Z");
        writeSettings("firstStart=false", "developer=true", "showAdditionalFilesDialog=false", "DefaultFolder=" + folder,
                "columnOrder=modifiedDate|filename", "columnSort=modifiedDate", "columnSortDirection=true");
        linkFfmpeg(true);

        start();

        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> table.getItems().size() == 3, 30);
        // columnSortDirection=true sorts newest first: 2021-02-01 (Track 1), 2020-11-15 (Track
        // 10), 2020-03-01 (Track 2).
        waitFor(() -> filenames(table).equals(List.of("Track 1", "Track 10", "Track 2")), 10);
        // Only modifiedDate and filename were saved, so they lead and the other ten columns
        // follow.
        assertEquals(List.of("modifiedDate", "filename", "changed", "hasLyric", "trackArtist", "title", "album", "tag",
                "bitrateString", "lengthInMinutes", "path", "creationDate"), columnIds(table));

        robot.clickOn(header("filename"));
        // Natural order compares the digits as numbers, so 2 comes before 10, where text order
        // would give Track 1, Track 10, Track 2; the ascending sort is stored as direction false.
        waitFor(() -> filenames(table).equals(List.of("Track 1", "Track 2", "Track 10")), 10);
        waitFor(() -> settings().contains("columnSort=filename") && settings().contains("columnSortDirection=false"), 10);

        // Dropping 40 pixels left of the modifiedDate header's centre puts filename before it,
        // making filename the first column.
        robot.drag(header("filename")).moveTo(header("modifiedDate")).moveBy(-40, 0).drop();
        waitFor(() -> columnIds(table).get(0).equals("filename"), 10);
        waitFor(() -> settings().contains("columnOrder=filename|modifiedDate|changed|"), 10);
    }

    private static void modified(Path file, String time) throws Exception {
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse(time)));
    }

    private Node header(String columnId) {
        // Matching on the column id rather than on the header text finds the header whatever its
        // label says.
        return robot.lookup(".column-header").match(h -> h instanceof TableColumnHeader && ((TableColumnHeader) h).getTableColumn() != null
                && columnId.equals(((TableColumnHeader) h).getTableColumn().getId())).query();
    }

    private static String settings() {
        // A missing or unreadable file gives an empty string, so the waits simply poll again.
        try {
            return Files.readString(PROGRAM_DIR.resolve("settings.properties"));
        } catch (Exception e) {
            return "";
        }
    }


    private static List<String> columnIds(TableView<Mp3TableFile> table) {
        return table.getColumns().stream().map(c -> c.getId()).collect(Collectors.toList());
    }
}
