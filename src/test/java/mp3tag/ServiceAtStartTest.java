/*
 * Puts a message and a tip of the day into the service's directory before the single start, so the
 * program fetches them when it starts. The two tests share that start, and each only waits for its
 * text to appear. The files are deleted and the service stopped after the tests.
 */
package mp3tag;

import java.nio.file.Files;

import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.startWebService;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;

/**
 * At start the program shows the message that the web service holds for this version and language,
 * and the main window a tip of the day from the service.
 */
class ServiceAtStartTest {

    private static WebServiceStandIn webService;

    @BeforeAll
    static void startWithAMessageAndATip() throws Exception {
        webService = startWebService();
        // The entry carries version 4.9.0 and language "en", and both must match the running
        // program for it to be shown.
        Files.writeString(WEB_SERVICE_DIR.resolve("messages.json"),
                "[{\"version\": \"4.9.0\", \"language\": \"en\", \"text\": \"Maintenance on Sunday\"}]");
        // The tip has one text per language; the English one is expected.
        Files.writeString(WEB_SERVICE_DIR.resolve("tips.json"),
                "[{\"en\": \"Double-click a song to play it\", \"de\": \"Doppelklick spielt ein Lied\"}]");
        writeSettings("firstStart=false", "developer=true");
        linkFfmpeg(true);
        start();
    }

    @AfterAll
    static void stopWebService() throws Exception {
        Files.deleteIfExists(WEB_SERVICE_DIR.resolve("messages.json"));
        Files.deleteIfExists(WEB_SERVICE_DIR.resolve("tips.json"));
        webService.stop();
    }

    @Test
    void showsTheMessageForThisVersion() throws Exception {
        FxRobot robot = new FxRobot();
        // The message is matched by its text in any open window, with a limit of 30.
        waitFor(() -> robot.lookup("Maintenance on Sunday").tryQuery().isPresent(), 30);
    }

    @Test
    void showsATipFromTheService() throws Exception {
        Text tip = lookup("#tipOfTheDayText");
        waitFor(() -> "Double-click a song to play it".equals(tip.getText()), 30);
    }
}
