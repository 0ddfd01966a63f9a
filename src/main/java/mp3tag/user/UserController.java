package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.Controller;
import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This class handles a logged in user.
 */
public class UserController {

    /**
     * Lazily created by getInstance without synchronization, so the single instance holds only if
     * every caller runs on the same thread.
     */
    private static UserController instance;
    private final Logger logger = LogManager.getLogger(UserController.class);
    private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
    private String jwtToken;
    private UserData userData;

    private UserController() { }

    /**
     * Returns instance of user controller or creates instance if not exist.
     *
     * @return user controller instance
     */
    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    /**
     * Log in user to web interface.
     * @param eMail user eMail
     * @param password user password
     * @return true if login successs.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public boolean loginUser(String eMail, String password) {
        // Reuses a still-valid token and skips the request entirely, so the credentials passed
        // here are ignored while the current session lasts.
        if (jwtToken != null && !isTokenExpired()) {
            return true;
        }
        PostHandler postHandler = new PostHandler("https://api.tagsuite.example/api/v1/user/login");
        JSONObject postParameter = new JSONObject(Map.ofEntries(
                Map.entry("email", eMail),
                Map.entry("password", password)
        ));
        try {
            JSONObject response = new JSONObject(postHandler.sendJSONPost(postParameter));
            if (response.has("error")) {
                // The error alert is queued onto the FX thread, and execution carries on: a
                // response with "error" but no "token" still returns false below.
                Platform.runLater(() ->
                        StaticAlertHandler.createAlert(
                                Alert.AlertType.ERROR,
                                Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.title"),
                                Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.content")
                        )
                );
            }
            // A response without "token" counts as a failed login even if it carried no "error"
            // field, so no alert is shown in that case.
            if (!response.has("token")) {
                return false;
            }
            // The token is stored only after its claims are read. If decoding or any claim lookup
            // throws, jwtToken and userData keep their old values.
            JSONObject jwtBody = getDecodedJwt(response.getString("token"));
            JSONObject jwtData = jwtBody.getJSONObject("data");
            this.logger.info("JWT Token " + jwtBody);
            // isAdmin arrives as an integer claim. Only the value 1 grants admin, so 0, 2 or any
            // other number gives false.
            this.userData = new UserData(jwtData.getInt("id"), jwtData.getString("email"), jwtData.getString("name"), jwtData.getString("username"), jwtData.getInt("isAdmin") == 1);
            jwtToken = response.getString("token");
        } catch (Exception e) {
            // Any failure, whether network, JSON or a missing claim, is logged and reported as
            // false rather than rethrown.
            this.logger.error("Cannot login user", e);
            return false;
        }
        return true;
    }

    /**
     * Check if user is logged in and shows dialog if requested and user not logged in.
     * @param showAlert true if dialog should be displayed
     * @return true if user is logged in
     */
    public boolean isUserLoggedIn(boolean showAlert) {
        // A token that has passed its expiry counts as logged out, even though it is never cleared
        // here.
        if (this.jwtToken == null || isTokenExpired()) {
            if (showAlert) {
                // The alert offers register or sign-in as follow-up actions and only runs when the
                // caller asks for it. The return value is false either way.
                StaticAlertHandler.createAlertWithButtons(
                        Alert.AlertType.INFORMATION,
                        Controller.resourceBundle.getString("userRestricted.dialog.title"),
                        Controller.resourceBundle.getString("userRestricted.dialog.content"),
                        new ButtonType(Controller.resourceBundle.getString("registerDialog.button.register"), ButtonBar.ButtonData.YES),
                        () -> Main.getInstance().getController().openRegisterDialog(),
                        new ButtonType(Controller.resourceBundle.getString("registerDialog.button.login"), ButtonBar.ButtonData.OK_DONE),
                        () -> Main.getInstance().getController().openSignInDialog(),
                        true
                );
            }
            return false;
        }
        return true;
    }

    /**
     * Set user mail and password to properties file.
     */
    public void addLoginDataToPropertiesFile(String eMail, String password) {
        this.propertyFileHandler.setProperty("userDataEMail", eMail);
        // The password is encrypted before storing, and checkAutomaticallyLogin must decrypt it
        // with the matching decryptText.
        this.propertyFileHandler.setProperty("userDataPassword", PropertyFileHandler.encryptText(password));
    }

    /**
     * Set value to automatically login user.
     *
     * @param automaticallyLoginStatus true if user should be automatically logged in
     */
    public void addAutomaticallyLogin(boolean automaticallyLoginStatus) {
        this.propertyFileHandler.setProperty("automaticallyLogin", "" + automaticallyLoginStatus);
    }

    /**
     * Checks if user should be automatically logged in and tries to log in.
     *
     * @return true if login was successful
     */
    public boolean checkAutomaticallyLogin() {
        String eMailProperty = this.propertyFileHandler.getProperty("userDataEMail");
        String passwordProperty = this.propertyFileHandler.getProperty("userDataPassword");
        // A missing property parses as false, so auto-login stays off until
        // addAutomaticallyLogin(true) has been called.
        boolean automaticallyLogin = Boolean.parseBoolean(this.propertyFileHandler.getProperty("automaticallyLogin"));
        // Short-circuits, so loginUser is only attempted when both stored credentials exist and
        // the auto-login flag is true.
        return eMailProperty != null && passwordProperty != null && automaticallyLogin
                && this.loginUser(eMailProperty, PropertyFileHandler.decryptText(passwordProperty));
    }

    /**
     * Log out current user and show notification info.
     */
    public void logoutUser() {
        // Reads userData before clearing it, so calling this without a prior successful login
        // throws a NullPointerException.
        StaticNotificationHandler.createNotification(
                NotificationType.SUCCESS,
                Controller.resourceBundle.getString("logout.notification.title") + " " + userData.getName(),
                Controller.resourceBundle.getString("logout.notification.content"),
                6.0
        );
        this.jwtToken = null;
        this.userData = null;
        // Only the stored password is removed. The e-mail and the auto-login flag stay, and
        // auto-login then fails the null check on the password.
        this.propertyFileHandler.setProperty("userDataPassword", null);
    }

    /**
     * Returns current logged in user data if user is logged in otherwise empty optional.
     *
     * @return user data
     */
    public Optional<UserData> getUserData() {
        // isTokenExpired returns true for a null token, so the empty case also covers never having
        // logged in.
        if (isTokenExpired()) {
            return Optional.empty();
        }
        // A login sets the token only together with userData, so userData is set while the token
        // is valid.
        return Optional.of(this.userData);
    }

    /**
     * Get current user jwt Token.
     *
     * @return current jwt token
     */
    public String getJwtToken() {
        return this.jwtToken;
    }

    /**
     * Check if token is expored.
     * @return true if jwtToken is expired
     */
    private boolean isTokenExpired() {
        if (this.jwtToken == null) {
            return true;
        }
        // "exp" is given in seconds since epoch
        Date expireTime = new Date(getDecodedJwt(this.jwtToken).getLong("exp") * 1000L);
        Date current = new Date();
        // A token whose expiry equals the current instant already counts as expired.
        return expireTime.compareTo(current) <= 0;
    }

    /**
     * Read jwt token.
     * @param jwtToken jwt token string
     * @return Jwt token as JSONObject
     */
    private JSONObject getDecodedJwt(String jwtToken) {
        // A JWT is header.body.signature. Fewer than three dot-separated parts throws
        // ArrayIndexOutOfBoundsException. The signature is read but never verified.
        String[] split_string = jwtToken.split("\\.");
        String base64EncodedHeader = split_string[0];
        @SuppressWarnings("SpellCheckingInspection")
        String base64EncodedBody = split_string[1];
        String base64EncodedSignature = split_string[2];

        // JWT segments use the URL-safe Base64 alphabet, which the basic decoder rejects.
        Base64.Decoder base64Url = Base64.getUrlDecoder();
        String header = new String(base64Url.decode(base64EncodedHeader), StandardCharsets.UTF_8);
        this.logger.info("JWT Header : " + header);

        String body = new String(base64Url.decode(base64EncodedBody), StandardCharsets.UTF_8);
        this.logger.info("JWT Body : " + body);

        // Only the claims body is returned. A malformed body throws a JSONException back to the
        // caller.
        return new JSONObject(body);
    }
}
