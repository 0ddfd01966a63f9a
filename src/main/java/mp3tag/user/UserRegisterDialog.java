package mp3tag.user;

import javafx.scene.control.TextField;

/**
 * The registration form.
 */
public class UserRegisterDialog {

    /**
     * Keeps the text of the field at most maxLength characters long.
     */
    public static void setTextFieldLimit(TextField textField, int maxLength) {
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.length() > maxLength) {
                textField.setText(newValue.substring(0, maxLength));
            }
        });
    }
}
