/*
 * End-to-end check of automatic sign-in. It registers a user with the web service, stores that
 * user's synced settings there, and writes a local settings file that asks for automatic login
 * with the encrypted password. It then starts the program, waits for the signed-in menu state and
 * the welcome notification, and reads the theme back from the settings.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;

import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.UserAccountTest.EN;
import static mp3tag.UserAccountTest.item;
import static mp3tag.UserAccountTest.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A start after "stay signed in": the program signs in with the stored e-mail and encrypted
 * password, greets the user, and loads the settings they synchronized into a settings file that
 * held none of them.
 */
class AutoSignInTest {

    @Test
    void signsInByItselfGreetsAndRestoresSyncedSettings() throws Exception {
        TestProgram.folder(WEB_SERVICE_DIR.resolve("user").toString());
        WebServiceStandIn webService = TestProgram.startWebService();
        try {
            UserAccountTest.register("Ann Example", "ann@mail.example", "secret123");
            // Named for id 1, which the test takes to be the id of the just-registered user. The
            // local settings hold no Theme, so the asserted value can only come from here.
            Path online = WEB_SERVICE_DIR.resolve("user/settings/1.json");
            Files.createDirectories(online.getParent());
            Files.writeString(online, "{\"Theme\": \"darkTheme.css\", \"Language\": \"en\"}");
            TestProgram.writeSettings("firstStart=false", "developer=true", "synchronizeSettings=true", "automaticallyLogin=true",
                    "userDataEMail=ann@mail.example", "userDataPassword=" + PropertyFileHandler.encryptText("secret123"));
            TestProgram.linkFfmpeg(true);

            TestProgram.start();

            FxRobot robot = new FxRobot();
            // Signed in means the sign-out item is shown and the sign-in item is disabled.
            waitFor(() -> item("signout").isVisible() && item("signin").isDisable(), 20);
            String welcome = EN.getString("loginDialog.notification.success.welcomeBack") + " Ann Example";
            waitFor(() -> robot.lookup(welcome).tryQuery().isPresent(), 10);
            assertEquals("darkTheme.css", setting("Theme"));
        } finally {
            // Stopped in finally so that a failed wait or assertion does not leave the service
            // running for the next test.
            webService.stop();
        }
    }
}
