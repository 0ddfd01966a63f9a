package mp3tag;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static mp3tag.DownloadLinkTest.LINK;
import static mp3tag.DownloadLinkTest.LIST;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A download link that is already in the list is not added again.
 */
class DownloadLinkAgainTest {

    @Test
    void keepsALinkThatIsThereOnce() throws Exception {
        TestProgram.writeSettings("firstStart=false", "developer=true");
        Files.writeString(LIST, LINK + "\n");
        assertEquals("Song already added", DownloadLinkTest.startWithLink());
        assertEquals(List.of(LINK), Files.readAllLines(LIST));
    }
}
