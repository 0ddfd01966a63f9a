/*
 * Writes a releases file into the web service's state folder, starts the web service and the
 * program, and runs three update checks in a fixed order, because each depends on the settings
 * left by the one before. First, the check at start finds a release newer than the stored
 * latestVersion and shows its notes. Next, a check from the Help menu finds nothing newer. Last,
 * after the releases file is rewritten, the same menu check reports a new version. The web service
 * reads the file on each request, so rewriting it between checks changes the answer without a
 * restart.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.startWebService;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update check against the web service: after an update the daily check at start shows the
 * changelog of this version once; from the menu the same release gives "no new version" and a
 * newer one the "new version" dialog.
 */
class UpdateCheckTest {

    private final FxRobot robot = new FxRobot();
    /**
     * The lookups below search for these English texts on screen, so they match only while the
     * program shows its English texts.
     */
    private final ResourceBundle english = ResourceBundle.getBundle("bundles.i18n_en", Locale.ENGLISH);

    @Test
    void changelogAfterUpdateThenNoNewVersionThenNewVersion() throws Exception {
        Path releases = WEB_SERVICE_DIR.resolve("releases.json");
        WebServiceStandIn webService = startWebService();
        try {
            // The settings below say 4.8.0 was the last version seen, while the list ends with
            // 4.9.0 and its note, so the check at start shows that note.
            Files.writeString(releases, "[{\"version\": \"4.8.0\"}, {\"version\": \"4.9.0\", \"notes\": [{\"type\": \"feature\","
                    + " \"textEn\": \"Songs can be trimmed\", \"textDe\": \"Lieder lassen sich kürzen\"}]}]");
            writeSettings("firstStart=false", "developer=true", "latestVersion=4.8.0");
            linkFfmpeg(true);

            start();

            waitFor(() -> robot.lookup("Songs can be trimmed").tryQuery().isPresent(), 30);
            robot.clickOn("Close");
            // Closing the changelog has stored the newest release, so the next check counts 4.9.0
            // as already seen.
            assertTrue(Files.readString(PROGRAM_DIR.resolve("settings.properties")).contains("latestVersion=4.9.0"));

            checkForUpdatesFromMenu();
            waitFor(() -> robot.lookup(english.getString("version.noNewVersion")).tryQuery().isPresent(), 20);
            robot.clickOn("OK");

            // With 5.0.0 listed, the dialog text is the bundle string followed by " (v5.0.0)".
            Files.writeString(releases, "[{\"version\": \"4.9.0\"}, {\"version\": \"5.0.0\"}]");
            checkForUpdatesFromMenu();
            waitFor(() -> robot.lookup(english.getString("version.newVersion") + " (v5.0.0)").tryQuery().isPresent(), 20);
        } finally {
            // Runs even when an assertion fails, so later tests find neither a leftover releases
            // file nor the ports still taken.
            Files.deleteIfExists(releases);
            webService.stop();
        }
    }

    private void checkForUpdatesFromMenu() {
        robot.clickOn(english.getString("menuBarHelp")).clickOn(english.getString("menuBarHelpUpdate"));
    }
}
