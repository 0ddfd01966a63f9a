/*
 * Builds BooleanBindings that are true while a text field's text is valid: non-empty, matching a
 * regex, or equal to another field's text. Each one passes through markInvalid, which keeps the
 * field's error style and tooltip in step with the binding from the start and on every change.
 */
package mp3tag.utils;

import java.util.Objects;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

/**
 * Bindings that tell whether a text field holds a valid value. While it does not, the field has
 * the style class "validation-error" (fxml/css/validation.css) and the message as its tooltip.
 */
public class ValidationUtils {

    public static final String E_MAIL_PATTERN = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    /**
     * Eight or more characters of any kind.
     */
    public static final String PASSWORD_PATTERN = "^.{8,}$";

    public static BooleanBinding emptyTextFieldBinding(TextField textField, String message) {
        return markInvalid(textField, Bindings.createBooleanBinding(
                () -> textField.getText() != null && !textField.getText().isEmpty(), textField.textProperty()), message);
    }

    public static BooleanBinding patternTextFieldBinding(TextField textField, String pattern, String message) {
        // Compiled once per binding rather than on each keystroke; a malformed pattern throws
        // here.
        Pattern compiledPattern = Pattern.compile(pattern);
        return markInvalid(textField, Bindings.createBooleanBinding(
                () -> textField.getText() != null && compiledPattern.matcher(textField.getText()).matches(), textField.textProperty()), message);
    }

    /**
     * Two null texts count as equal. The binding re-evaluates when either field changes, but only
     * textField gets the error mark.
     */
    public static BooleanBinding hasEqualsTextBinding(TextField textField, TextField reference, String message) {
        return markInvalid(textField, Bindings.createBooleanBinding(
                () -> Objects.equals(textField.getText(), reference.getText()), textField.textProperty(), reference.textProperty()), message);
    }

    /**
     * Removing the class before re-adding it keeps it from piling up. The immediate run marks the
     * field's initial state, and the one Tooltip is reused.
     */
    private static BooleanBinding markInvalid(TextField textField, BooleanBinding valid, String message) {
        Tooltip tooltip = new Tooltip(message);
        Runnable mark = () -> {
            textField.getStyleClass().remove("validation-error");
            if (!valid.get()) {
                textField.getStyleClass().add("validation-error");
            }
            textField.setTooltip(valid.get() ? null : tooltip);
        };
        valid.addListener((observable, oldValue, newValue) -> mark.run());
        mark.run();
        return valid;
    }
}
