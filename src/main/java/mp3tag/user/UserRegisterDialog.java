/*
 * Builds the registration form in code. Validation bindings on each field keep the register button
 * disabled until all five fields are valid. Pressing it fills one shared JSON form and passes it
 * to the register function; an event filter keeps the dialog open and shows the returned error
 * until that function returns null. Only then does the result converter return the form.
 * setTextFieldLimit is a separate helper that caps the length of any text field.
 */
package mp3tag.user;

import java.util.Optional;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.utils.ValidationUtils;

import org.json.JSONObject;

/**
 * The registration form.
 */
public class UserRegisterDialog {

    /**
     * Shows the form. Register stays disabled until every field is valid; pressing it hands the
     * form to register, and the dialog stays open with the error while register returns one.
     *
     * @param register sends the form and returns null on success, else the error to show
     * @return the registered form (name, username, email, password, passwordConfirm), empty when
     * cancelled
     */
    public Optional<JSONObject> openRegisterDialog(Function<JSONObject, String> register) {
        Dialog<JSONObject> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("registerDialog.title"),
                Controller.resourceBundle.getString("registerDialog.header"), true);
        ButtonType registerButtonType = new ButtonType(Controller.resourceBundle.getString("registerDialog.button.register"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(registerButtonType, ButtonType.CANCEL);

        TextField name = new TextField();
        // Each binding is true while its field is valid; the ValidationUtils helpers also get the
        // message to show when it is not.
        BooleanBinding nameValid = ValidationUtils.emptyTextFieldBinding(name, Controller.resourceBundle.getString("validation.textfield.empty"));
        TextField username = new TextField();
        BooleanBinding usernameValid = ValidationUtils.emptyTextFieldBinding(username, Controller.resourceBundle.getString("validation.textfield.empty"));
        TextField eMail = new TextField();
        BooleanBinding eMailValid = ValidationUtils.patternTextFieldBinding(eMail, ValidationUtils.E_MAIL_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.email"));
        PasswordField password = new PasswordField();
        BooleanBinding passwordValid = ValidationUtils.patternTextFieldBinding(password, ValidationUtils.PASSWORD_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.password"));
        PasswordField passwordConfirm = new PasswordField();
        // Valid only while the confirmation text equals the password field's text, so editing
        // either field can change it.
        BooleanBinding passwordConfirmValid = ValidationUtils.hasEqualsTextBinding(passwordConfirm, password, Controller.resourceBundle.getString("registerDialog.validation.passwordConfirm"));
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));
        grid.addColumn(0, new Label(Controller.resourceBundle.getString("registerDialog.name")), new Label(Controller.resourceBundle.getString("registerDialog.username")),
                new Label(Controller.resourceBundle.getString("loginDialog.eMail")), new Label(Controller.resourceBundle.getString("registerDialog.password")),
                new Label(Controller.resourceBundle.getString("registerDialog.passwordConfirm")));
        grid.addColumn(1, name, username, eMail, password, passwordConfirm);
        // The error label sits in row 5 and spans both columns, below the five input rows 0 to 4.
        grid.add(error, 0, 5, 2, 1);
        GridPane.setHgrow(name, Priority.ALWAYS);
        dialog.getDialogPane().setContent(grid);

        // One object for the whole dialog: each press overwrites the same keys, so after a failed
        // attempt the form holds only the latest input, and it is also what the converter returns.
        JSONObject form = new JSONObject();
        Node registerButton = dialog.getDialogPane().lookupButton(registerButtonType);
        // True when any one field is invalid, which disables the button until all five bindings
        // hold.
        registerButton.disableProperty().bind(nameValid.not().or(usernameValid.not()).or(eMailValid.not())
                .or(passwordValid.not()).or(passwordConfirmValid.not()));
        // the dialog closes only when the service accepted the registration
        registerButton.addEventFilter(ActionEvent.ACTION, event -> {
            // The filter runs before the dialog handles the button press, so the form is filled
            // and sent before any close happens.
            form.put("name", name.getText()).put("username", username.getText()).put("email", eMail.getText())
                    .put("password", password.getText()).put("passwordConfirm", passwordConfirm.getText());
            String message = register.apply(form);
            if (message != null) {
                error.setText(Controller.resourceBundle.getString("registerDialog.error") + " " + message);
                // Resizes the window so the newly filled error label has room.
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
                // Consuming the action stops the dialog from closing, so the user can correct the
                // input and press register again.
                event.consume();
            }
        });
        // Reached only when the press was not consumed, meaning the registration was accepted;
        // Cancel gives null and so an empty Optional.
        dialog.setResultConverter(buttonType -> buttonType == registerButtonType ? form : null);
        return dialog.showAndWait();
    }

    /**
     * Keeps the text of the field at most maxLength characters long.
     */
    public static void setTextFieldLimit(TextField textField, int maxLength) {
        // Truncates any longer text. Setting it fires the listener again, now with exactly
        // maxLength characters, so the change does not repeat; with maxLength 5, pasting "abcdefg"
        // leaves "abcde".
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.length() > maxLength) {
                textField.setText(newValue.substring(0, maxLength));
            }
        });
    }
}
