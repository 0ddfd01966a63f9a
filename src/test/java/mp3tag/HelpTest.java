/*
 * Drives the running program through the help features with a TestFX robot, one step after
 * another, closing each dialog or window before the next step so later lookups cannot find a
 * leftover. Dialogs are found by header text among all open dialog panes. Each link ends in the
 * same "Cannot open Link" alert, which closeLinkAlert checks against the expected link and then
 * dismisses.
 */
package mp3tag;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.start;
import static mp3tag.TestProgram.waitFor;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The donate question on the tenth start, the about and tutorial dialogs, and the links of the help
 * and donate menus, which end in the program's alert where the desktop cannot open a browser.
 */
class HelpTest {

    private final FxRobot robot = new FxRobot();
    private final ResourceBundle english = ResourceBundle.getBundle("bundles.i18n_en", new Locale("en", "EN"));

    @Test
    void donateQuestionInfoDialogsAndLinks() throws Exception {
        // With the counter at 9, the coming start is the one that asks the donate question.
        writeSettings("firstStart=false", "developer=true", "startCounter=9");
        linkFfmpeg(true);

        start();
        DialogPane donate = dialog(english.getString("alert.donate.title"));
        // The donate stage is brought to the front so the robot's click lands on its button and
        // not on the main window.
        robot.interact(() -> ((Stage) donate.getScene().getWindow()).toFront());
        robot.clickOn(robot.from(donate).lookup(english.getString("alert.donate.donateButton")).queryButton());
        closeLinkAlert("https://tagtool.example/en/donate");

        menu("Help", "About");
        DialogPane about = dialog(english.getString("about.title"));
        // The text must contain "v" followed by Main.VERSION_NUMBER; the message argument prints
        // the whole text if it does not.
        assertTrue(about.getContentText().contains("v" + Main.VERSION_NUMBER), about.getContentText());
        robot.interact(() -> about.getScene().getWindow().hide());

        menu("Help", "Tutorials");
        robot.clickOn("First steps");
        String tutorial = english.getString("menuBarHelpTutorial.dialog.title");
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && tutorial.equals(((Stage) w).getTitle())
                && w.getScene().getRoot().getChildrenUnmodifiable().get(0) instanceof WebView), 10);
        // The wait above proved such a stage exists, and hiding it keeps the video window from
        // covering the menu bar.
        Window video = Window.getWindows().stream().filter(w -> w instanceof Stage && tutorial.equals(((Stage) w).getTitle())).findFirst().orElseThrow();
        robot.interact(video::hide);

        menu("Help", "Website");
        closeLinkAlert("https://tagtool.example/");
        menu("Help", "FAQ");
        closeLinkAlert("https://tagtool.example/faq");
    }

    private void menu(String menu, String item) {
        // Focusing the main stage first makes the click reach the menu bar, not a dialog left from
        // the previous step.
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn(menu).clickOn(item);
    }

    private DialogPane dialog(String header) throws Exception {
        // Waits with a limit of 20 for a pane with the header, then queries again to return the
        // first match.
        waitFor(() -> robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().anyMatch(p -> header.equals(p.getHeaderText())), 20);
        return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().filter(p -> header.equals(p.getHeaderText())).findFirst().orElseThrow();
    }

    private void closeLinkAlert(String link) throws Exception {
        DialogPane alert = dialog("Cannot open Link");
        assertEquals("The requested link " + link + "cannot be opened", alert.getContentText());
        Window window = alert.getScene().getWindow();
        robot.clickOn(alert.lookupButton(ButtonType.OK));
        // Every link alert has the same header, so without this wait the next closeLinkAlert could
        // find this alert again.
        waitFor(() -> !window.isShowing(), 10);
    }
}
