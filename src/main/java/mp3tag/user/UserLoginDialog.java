/*
 * Builds the sign-in dialog in code and does the whole sign-in inside its result converter. The
 * converter signs in through UserController, stores the credentials when asked, and loads synced
 * settings when that setting is on. The dialog closes on either button, and the Optional tells the
 * caller which of three outcomes happened: cancelled, failed or signed in.
 */
package mp3tag.user;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * The sign-in dialog: e-mail, password, "stay signed in" and the way to a new password.
 */
public class UserLoginDialog {

    /**
     * Shows the dialog and signs the user in when they press sign in.
     *
     * @return whether the sign-in succeeded, empty when the dialog was cancelled
     */
    public Optional<Boolean> openLoginDialog() {
        Dialog<Boolean> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("loginDialog.title"),
                Controller.resourceBundle.getString("loginDialog.header"), true);
        // OK_DONE marks this as the confirming button, so the result converter can tell it apart
        // from Cancel.
        ButtonType signInButtonType = new ButtonType(Controller.resourceBundle.getString("registerDialog.button.login"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(signInButtonType, ButtonType.CANCEL);

        TextField eMail = new TextField();
        eMail.setPromptText(Controller.resourceBundle.getString("loginDialog.eMail"));
        PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("registerDialog.password"));
        CheckBox stayLoggedIn = new CheckBox(Controller.resourceBundle.getString("loginDialog.stayLoggedIn"));
        Hyperlink forgotPassword = new Hyperlink(Controller.resourceBundle.getString("loginDialog.forgotPassword"));
        // The password dialog is prefilled with the typed e-mail, and the validation dialog opens
        // only when that dialog returns a value.
        forgotPassword.setOnAction(event -> StaticDialogHandler.createPasswordForgotDialog(
                Controller.resourceBundle.getString("forgotPasswordDialog.title"),
                Controller.resourceBundle.getString("forgotPasswordDialog.header"), eMail.getText())
                .ifPresent(mail -> StaticDialogHandler.openValidationDialogForResetPassword()));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));
        grid.add(new Label(Controller.resourceBundle.getString("loginDialog.eMail")), 0, 0);
        grid.add(eMail, 1, 0);
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.password")), 0, 1);
        grid.add(password, 1, 1);
        grid.add(stayLoggedIn, 1, 2);
        grid.add(forgotPassword, 1, 3);
        GridPane.setHgrow(eMail, Priority.ALWAYS);
        dialog.getDialogPane().setContent(grid);

        // Returning null for Cancel makes showAndWait return an empty Optional; false means the
        // dialog closed even though sign-in failed.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != signInButtonType) {
                return null;
            }
            UserController userController = UserController.getInstance();
            if (!userController.loginUser(eMail.getText(), password.getText())) {
                return false;
            }
            // Credentials and automatic sign-in are stored only after a successful sign-in, and
            // only when the box is ticked.
            if (stayLoggedIn.isSelected()) {
                userController.addLoginDataToPropertiesFile(eMail.getText(), password.getText());
                userController.addAutomaticallyLogin(true);
            }
            PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
            // The one-argument getProperty may return null, and Boolean.parseBoolean(null) is
            // false, so a missing setting loads nothing.
            if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings"))) {
                propertyFileHandler.loadSyncedProperties();
            }
            return true;
        });
        // Blocks until the dialog closes and returns the converter's result.
        return dialog.showAndWait();
    }
}
