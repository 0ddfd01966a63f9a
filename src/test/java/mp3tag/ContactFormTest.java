/*
 * Drives the contact dialog through its menu items. It fills the name, e-mail, subject and
 * message, checks that send is enabled only once the e-mail is complete, and sends. It then reads
 * the first JSON line that the web service wrote to contact.jsonl and compares each field and the
 * attached log with what was typed and logged.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.startWebService;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The contact form from the menu: send stays disabled while the e-mail address is invalid; the
 * web service gets the message with the log of this run.
 */
class ContactFormTest {

    @Test
    void sendsTheMessageWithTheLog() throws Exception {
        FxRobot robot = new FxRobot();
        ResourceBundle english = ResourceBundle.getBundle("bundles.i18n_en", Locale.ENGLISH);
        Path received = WEB_SERVICE_DIR.resolve("contact.jsonl");
        // A message left from an earlier run would satisfy the length wait at once, so the file is
        // removed first.
        Files.deleteIfExists(received);
        WebServiceStandIn webService = startWebService();
        try {
            writeSettings("firstStart=false", "developer=true");
            linkFfmpeg(true);
            start();

            robot.clickOn(english.getString("menuBarHelp")).clickOn(english.getString("menuBarHelpContact"));
            waitFor(() -> robot.lookup(english.getString("contactUs.header")).tryQuery().isPresent(), 20);
            // The fields are taken in lookup order: name, e-mail, subject.
            List<TextField> fields = List.copyOf(robot.lookup(".dialog-pane .text-field").queryAllAs(TextField.class));
            Button send = robot.lookup(english.getString("contactUs.sendButton")).queryButton();
            robot.clickOn(fields.get(0)).write("Anna Tester");
            // Without an @ the e-mail fails its check. This is the only incomplete input, which is
            // why send must be disabled.
            robot.clickOn(fields.get(1)).write("anna.example");
            robot.clickOn(fields.get(2)).write("Cover search");
            robot.clickOn(".dialog-pane .text-area").write("It finds nothing.");
            assertTrue(send.isDisabled());
            // Typed after the existing text, so the field now holds a complete address and send
            // becomes enabled.
            robot.clickOn(fields.get(1)).write("@mail.example");
            assertFalse(send.isDisabled());
            robot.clickOn(send);

            // The web service writes the message as one JSON object per line; a non-empty file
            // means the first one has arrived.
            waitFor(() -> received.toFile().length() > 0, 20);
            JSONObject message = new JSONObject(Files.readAllLines(received).get(0));
            assertEquals("Anna Tester", message.getString("name"));
            assertEquals("anna.example@mail.example", message.getString("email"));
            assertEquals("Cover search", message.getString("subject"));
            assertEquals("It finds nothing.", message.getString("text"));
            // The log must come from this run's start; the whole log is the failure message.
            assertTrue(message.getString("log_data").contains("Start Main Application with version 4.9.0"), message.getString("log_data"));
        } finally {
            // Removed again even on failure, so no later run sees this message.
            Files.deleteIfExists(received);
            webService.stop();
        }
    }
}
