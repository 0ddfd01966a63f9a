package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import javafx.scene.control.MenuItem;

import mp3tag.Controller;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Registers a new user and signs them in.
 */
public class UserRegisterController {

    private final Logger logger = LogManager.getLogger(UserRegisterController.class);

    /**
     * Shows the registration form; after a successful registration the user is signed in and the
     * sign-in item gives way to the sign-out item.
     */
    public void startRegistrationWorkflow(MenuItem signin, MenuItem signout) {
        new UserRegisterDialog().openRegisterDialog(this::register).ifPresent(form -> {
            if (UserController.getInstance().loginUser(form.getString("email"), form.getString("password"))) {
                signin.setDisable(true);
                signout.setVisible(true);
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("loginDialog.notification.success.title"), Controller.resourceBundle.getString("loginDialog.notification.success.content"));
            }
        });
    }

    /**
     * Sends the registration to the web service.
     *
     * @return null when registered, else the error of the service
     */
    private String register(JSONObject form) {
        try {
            JSONObject response = new JSONObject(new PostHandler("https://api.tagsuite.example/api/v1/user/register").sendJSONPost(form));
            return response.has("error") ? response.getString("error") : null;
        } catch (Exception e) {
            logger.error("Cannot register user", e);
            return e.toString();
        }
    }
}
