package mp3tag.utils;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.TextField;

/**
 * Bindings that tell whether a text field holds a valid value.
 */
public class ValidationUtils {

    public static final String E_MAIL_PATTERN = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    public static final String PASSWORD_PATTERN = "^.{8,}$";

    public static BooleanBinding emptyTextFieldBinding(TextField textField, String message) {
        throw new UnsupportedOperationException("emptyTextFieldBinding");
    }

    public static BooleanBinding patternTextFieldBinding(TextField textField, String pattern, String message) {
        throw new UnsupportedOperationException("patternTextFieldBinding");
    }

    public static BooleanBinding hasEqualsTextBinding(TextField textField, TextField reference, String message) {
        throw new UnsupportedOperationException("hasEqualsTextBinding");
    }
}
