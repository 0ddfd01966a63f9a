package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Started with a download link (mp3tagsfortracks://link), the program adds the link to the list
 * that the next downloader dialog imports and says so; DownloadLinkAgainTest starts it with a link
 * that is already there. The program ends when its notice is closed, so each runs in a JVM of its
 * own and leaves the notice open.
 */
class DownloadLinkTest {

    static final String LINK = "https://youtube.com/watch?v=Mr7kT2qLx0A";
    static final Path LIST = TestProgram.PROGRAM_DIR.resolve("download_list.txt");

    @Test
    void addsANewLinkToTheList() throws Exception {
        TestProgram.writeSettings("firstStart=false", "developer=true");
        Files.writeString(LIST, "https://youtu.be/Hk5sD4fYe2C\n");
        assertEquals("Song added", startWithLink());
        assertEquals(List.of("https://youtu.be/Hk5sD4fYe2C", LINK), Files.readAllLines(LIST));
    }

    /**
     * Starts the program through Main with the link and returns the title of the window it shows.
     */
    static String startWithLink() throws Exception {
        Thread main = new Thread(() -> Main.main(new String[]{"mp3tagsfortracks://" + LINK}));
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            FutureTask<String> title = new FutureTask<>(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> ((Stage) w).getTitle()).filter(Objects::nonNull).findFirst().orElse(null));
            try {
                Platform.runLater(title);
            } catch (IllegalStateException notStartedYet) {
                continue;
            }
            if (title.get() != null) {
                return title.get();
            }
        }
        throw new AssertionError("the program showed no window");
    }
}
