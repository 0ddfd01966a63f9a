/*
 * Starts the program on a folder with three files, one with both tag versions, one with only ID3v1
 * and one with none. It then reads each table column's cell values through column and checks what
 * the table shows for each kind of tag, and that the form shows the first file.
 */
package mp3tag;

import com.mpatric.mp3agic.ID3v1Tag;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;

import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.mp3;
import static mp3tag.TestProgram.retag;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program starts on the default folder: the table lists its MP3 files and the form shows the
 * first one.
 */
class StartTest {

    @Test
    void listsTheDefaultFolderAndShowsTheFirstFile() throws Exception {
        Path folder = TestProgram.folder("songs");
        // Only this file has an album, which lets the form check below tell the first file from
        // the others.
        mp3(folder, "01 Both Tags.mp3", "-metadata", "title=First Title", "-metadata", "artist=First Artist",
                "-metadata", "album=First Album", "-id3v2_version", "3", "-write_id3v1", "1");
        // ffmpeg writes no ID3v1 tag without an ID3v2 tag, so mp3agic adds it
        ID3v1Tag id3v1 = new ID3v1Tag();
        id3v1.setTitle("Second Title");
        id3v1.setArtist("Second Artist");
        // The ID3v1 values must appear in the table when no ID3v2 tag exists.
        retag(mp3(folder, "untagged.mp3", "-id3v2_version", "0"), "02 Only V1.mp3", mp3File -> mp3File.setId3v1Tag(id3v1));
        mp3(folder, "03 No Tags.mp3", "-id3v2_version", "0");
        writeSettings("firstStart=false", "developer=true", "DefaultFolder=" + folder);
        linkFfmpeg(true);

        start();

        TableView<Mp3TableFile> table = lookup("#dragndroparea");
        waitFor(() -> table.getItems().size() == 3, 30);
        // Rows follow the file names, which the number prefixes put in this order.
        assertEquals(List.of("01 Both Tags", "02 Only V1", "03 No Tags"), column(table, "filename"));
        assertEquals(List.of("First Title", "Second Title", ""), column(table, "title"));
        assertEquals(List.of("First Artist", "Second Artist", ""), column(table, "trackArtist"));
        // The tag column lists each tag version with a leading space, and nothing for an untagged
        // file.
        assertEquals(List.of(" ID3v1 ID3v2", " ID3v1", ""), column(table, "tag"));
        // The list itself is the failure message, so a mismatch shows every value.
        assertTrue(column(table, "lengthInMinutes").stream().allMatch("0:02"::equals), column(table, "lengthInMinutes").toString());
        assertTrue(column(table, "bitrateString").stream().allMatch(b -> b.startsWith("64")), column(table, "bitrateString").toString());
        assertTrue(column(table, "modifiedDate").stream().noneMatch(String::isEmpty));

        TextField artistFin = lookup("#artistFin");
        TextField albumFin = lookup("#albumFin");
        // The first row is selected at start, and the form fills after the table, hence the wait.
        waitFor(() -> "First Artist".equals(artistFin.getText()), 10);
        assertEquals("First Album", albumFin.getText());
    }

    private static List<String> column(TableView<Mp3TableFile> table, String id) {
        TableColumn<Mp3TableFile, ?> column = table.getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow();
        // A null cell turns into the text "null", which replace empties, so an untagged file reads
        // as "".
        return table.getItems().stream().map(f -> String.valueOf(column.getCellData(f)).replace("null", "")).collect(Collectors.toList());
    }
}
