/*
 * Runs six ordered tests against one program session and one web service, which start once in
 * @BeforeAll. The sign-in state, the settings file and the web service's user folder carry over
 * from each test to the next, so the @Order values must stay in sequence. The helpers menu,
 * fields, pane and type drive the dialogs by the texts of the English bundle, while setting reads
 * the program's settings directly for the checks.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.PROGRAM_DIR;
import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.lookup;
import static mp3tag.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The account jobs from the User menu, one after the other in one run of the program with the web
 * service stand-in: register, sign out, sign in (wrong, then right and staying signed in), a synced
 * setting, the password reset and the sign-in with the new password, which restores the setting, and a
 * sign-in refused for a token whose claims lack the name.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAccountTest {

    /**
     * Keys are resolved here so that the robot can find each control by the text it shows.
     */
    static final ResourceBundle EN = ResourceBundle.getBundle("bundles.i18n_en");
    /**
     * The address that every test after the first signs in with.
     */
    static final String MAIL = "ann@mail.example";
    private static WebServiceStandIn webService;
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void start() throws Exception {
        // Empties the user folder in the web service's state folder, so the service starts without
        // accounts kept from an earlier run.
        TestProgram.folder(WEB_SERVICE_DIR.resolve("user").toString());
        TestProgram.writeSettings("firstStart=false", "developer=true", "synchronizeSettings=true");
        TestProgram.linkFfmpeg(true);
        webService = TestProgram.startWebService();
        // An account registered directly over HTTP, before the program starts, so that the first
        // test can try its address and be refused.
        register("Taken", "taken@mail.example", "taken123");
        // Started last, after the settings, the ffmpeg link and the web service are all ready.
        TestProgram.start();
    }

    @AfterAll
    static void stop() {
        webService.stop();
    }

    @Test
    @Order(1)
    void registerRefusesAUsedMailThenSignsIn() throws Exception {
        menu("menuBarUser", "menuBarRegister");
        List<TextField> fields = fields("registerDialog.header");
        type(fields.get(0), "Ann Example");
        type(fields.get(1), "ann");
        type(fields.get(2), "taken@mail.example");
        type(fields.get(3), "secret123");
        type(fields.get(4), "secret123");
        robot.clickOn(EN.getString("registerDialog.button.register"));
        // The error line is the bundle's prefix followed by the message the web service sent back.
        waitFor(() -> robot.lookup(EN.getString("registerDialog.error") + " This e-mail address is already registered.").tryQuery().isPresent(), 10);

        fields.get(2).clear();
        type(fields.get(2), MAIL);
        robot.clickOn(EN.getString("registerDialog.button.register"));
        // A successful registration also signs the user in: Sign out shows and Sign in is
        // disabled.
        waitFor(() -> item("signout").isVisible() && item("signin").isDisable(), 10);
    }

    @Test
    @Order(2)
    void signOutSwitchesTheMenuBack() throws Exception {
        menu("menuBarUser", "menuBarSignOut");
        // Signing out must bring back both Sign in and Register, not only hide Sign out.
        waitFor(() -> !item("signout").isVisible() && !item("signin").isDisable() && !item("register").isDisable(), 10);
    }

    @Test
    @Order(3)
    void wrongPasswordAlertsThenRightOneSignsInAndStays() throws Exception {
        signIn(MAIL, "wrong-password", false);
        waitFor(() -> robot.lookup(EN.getString("loginDialog.error.wrongCredentials.content")).tryQuery().isPresent(), 10);
        robot.clickOn("OK");
        assertFalse(item("signout").isVisible());

        signIn(MAIL, "secret123", true);
        waitFor(() -> item("signout").isVisible() && item("register").isDisable(), 10);
        // The stored password must not hold the plain text, yet decrypt back to it; both
        // assertions together show that it is stored encrypted.
        String stored = setting("userDataPassword");
        assertFalse(stored.contains("secret123"), stored);
        assertEquals("secret123", PropertyFileHandler.decryptText(stored));
        assertEquals(MAIL, setting("userDataEMail"));
        // Set only because the "stay logged in" box was ticked in this sign-in.
        assertEquals("true", setting("automaticallyLogin"));
    }

    @Test
    @Order(4)
    void changedThemeIsStoredOnline() throws Exception {
        menu("menuBarTheme", "menuBarThemeDark");
        Path online = WEB_SERVICE_DIR.resolve("user/settings/2.json");
        // The upload happens after the menu click, so the test waits until the file has content
        // before reading it.
        waitFor(() -> online.toFile().length() > 0, 10);
        assertEquals("darkTheme.css", new JSONObject(Files.readString(online)).getString("Theme"));
    }

    @Test
    @Order(5)
    void passwordResetWithTheMailedCodeThenSignInRestoresTheTheme() throws Exception {
        // sign-in through the dialog disabled the register item as well
        menu("menuBarUser", "menuBarSignOut");
        waitFor(() -> !item("signout").isVisible() && !item("register").isDisable(), 10);
        // Signing out removed the stored password from the settings.
        assertEquals(null, setting("userDataPassword"));
        // Switching to Light locally while signed out lets the later sign-in show that the online
        // Dark setting wins.
        menu("menuBarTheme", "menuBarThemeLight");
        waitFor(() -> "theme.css".equals(setting("Theme")), 10);

        menu("menuBarUser", "menuBarSignIn");
        type(fields("loginDialog.header").get(0), MAIL);
        robot.clickOn(EN.getString("loginDialog.forgotPassword"));
        robot.clickOn(EN.getString("contactUs.sendButton"));
        Path mail = WEB_SERVICE_DIR.resolve("user/mail/" + MAIL + ".txt");
        waitFor(() -> mail.toFile().length() > 0, 10);
        String code = Files.readString(mail).trim();
        // The web service writes the reset code into a file named after the address; it must be
        // eight digits.
        assertTrue(code.matches("\\d{8}"), code);
        List<TextField> fields = fields("passwordValidationDialog.header");
        // Each digit goes into its own field, fields 0 to 7; fields 8 and 9 take the new password
        // and its confirmation.
        for (int i = 0; i < 8; i++) {
            type(fields.get(i), code.substring(i, i + 1));
        }
        type(fields.get(8), "newpass99");
        type(fields.get(9), "newpass99");
        // Finish is a ButtonType of the dialog, so it is fetched from its DialogPane instead of by
        // a label.
        robot.clickOn(pane("passwordValidationDialog.header").lookupButton(ButtonType.FINISH));
        waitFor(() -> robot.lookup(EN.getString("passwordValidationDialog.successNotification.title")).tryQuery().isPresent(), 10);

        // After the reset the login dialog returns, and only the password is typed, so the address
        // typed before must still be in its field.
        List<TextField> signIn = fields("loginDialog.header");
        type(signIn.get(1), "newpass99");
        robot.clickOn(EN.getString("registerDialog.button.login"));
        waitFor(() -> item("signout").isVisible(), 10);
        // Signing in loads the settings stored online in the fourth test, which replace the local
        // Light choice.
        assertEquals("darkTheme.css", setting("Theme"));
    }

    @Test
    @Order(6)
    void aTokenWithoutANameSignsNobodyIn() throws Exception {
        menu("menuBarUser", "menuBarSignOut");
        waitFor(() -> !item("signout").isVisible(), 10);
        // The service restarts on the same ports with one extra route, so that this test alone
        // gets the odd token.
        webService.stop();
        webService = new WebServiceStandIn(WEB_SERVICE_DIR);
        // The claims expire one hour after now, in seconds (milliseconds / 1000 + 3600). They
        // carry id, email, username and isAdmin, but no name.
        String claims = new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600)
                .put("data", new JSONObject().put("id", 9).put("email", MAIL).put("username", "ann").put("isAdmin", 0)).toString();
        // The token's first and last parts are fixed strings; only the middle part holds the
        // encoded claims.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".c2ln";
        webService.route("POST", "api.tagsuite.example", "/api/v1/user/login", request -> WebServiceStandIn.Reply.json(new JSONObject().put("token", token)));
        webService.start(443, 80);
        // Two attempts, so that a refused first sign-in leaves nothing that would let the second
        // one through; each attempt waits until no dialog pane is left.
        for (int i = 0; i < 2; i++) {
            signIn(MAIL, "newpass99", false);
            waitFor(() -> robot.lookup(".dialog-pane").tryQuery().isEmpty(), 10);
            assertFalse(item("signout").isVisible());
        }
    }

    /**
     * Registers without the UI, using the given name both as the name and as the username.
     */
    static void register(String name, String mail, String password) throws Exception {
        new PostHandler("https://api.tagsuite.example/api/v1/user/register").sendJSONPost(new JSONObject()
                .put("name", name).put("username", name).put("email", mail).put("password", password).put("passwordConfirm", password));
    }

    /**
     * Reads the program's own settings instance, which gives null for a key that is not set.
     */
    static String setting(String key) {
        return PropertyFileHandler.getInstance().getProperty(key);
    }

    /**
     * Searches the items of every menu on the main window's menu bar by fx:id, and throws when
     * none matches.
     */
    static MenuItem item(String id) {
        MenuBar bar = lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
    }

    /**
     * Leaves the result on screen for the caller to check; stay ticks the "stay logged in" box
     * before Login is clicked.
     */
    private void signIn(String mail, String password, boolean stay) throws Exception {
        menu("menuBarUser", "menuBarSignIn");
        List<TextField> fields = fields("loginDialog.header");
        type(fields.get(0), mail);
        type(fields.get(1), password);
        if (stay) {
            robot.clickOn(EN.getString("loginDialog.stayLoggedIn"));
        }
        robot.clickOn(EN.getString("registerDialog.button.login"));
    }

    private void menu(String menu, String item) throws Exception {
        // A notification window can hold the keyboard, so the main window is focused before the
        // menu is opened.
        robot.interact(() -> Main.getStage().requestFocus());
        robot.clickOn(EN.getString(menu));
        // The menu opens asynchronously, so the item is waited for before it is clicked.
        waitFor(() -> robot.lookup(EN.getString(item)).tryQuery().isPresent(), 10);
        robot.clickOn(EN.getString(item));
    }

    /**
     * The text fields of the dialog with the given header, in the order of the form.
     */
    private List<TextField> fields(String headerKey) throws Exception {
        return robot.from(pane(headerKey)).lookup(".text-field").queryAll().stream().map(TextField.class::cast).collect(Collectors.toList());
    }

    private DialogPane pane(String headerKey) throws Exception {
        // Several dialogs can be open at the same time, so the dialog is picked by its header
        // text; the wait allows up to 10 s.
        waitFor(() -> robot.lookup(".dialog-pane").match((DialogPane p) -> EN.getString(headerKey).equals(p.getHeaderText())).tryQuery().isPresent(), 10);
        return robot.lookup(".dialog-pane").match((DialogPane p) -> EN.getString(headerKey).equals(p.getHeaderText())).query();
    }

    private void type(TextField field, String text) {
        // Writes after whatever the field holds, so callers clear a field first when they need to
        // replace its text.
        robot.clickOn(field).write(text);
    }
}
