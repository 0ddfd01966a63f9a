/*
 * Builds the program's modal JavaFX dialogs: an about box, a password reset request, and a form
 * that takes an eight-digit code plus a new password. Each public dialog first goes through
 * buildDialog, which sets the title, header, window icon, owner, stylesheets and an optional logo
 * graphic; the caller then adds its own buttons and content. The two password dialogs bind the
 * disabled state of their confirm button to input bindings, send JSON posts through PostHandler
 * and report outcomes through StaticNotificationHandler. All methods are static, read text from
 * the Controller resource bundle and block in showAndWait, which must run on the JavaFX
 * application thread.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserRegisterDialog;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;
import mp3tag.utils.FXUtils;
import mp3tag.utils.ValidationUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class StaticDialogHandler {

    private static final Logger logger = LogManager.getLogger(StaticDialogHandler.class);

    /**
     * Read once when the class is initialised, so a later reassignment of
     * Controller.resourceBundle is not seen through this field, while several lines below read
     * Controller.resourceBundle directly.
     */
    private static final ResourceBundle bundle = Controller.resourceBundle;

    /**
     * Preferred label width so the password and confirmation rows start their fields at the same x
     * position.
     */
    private static final int LABEL_LENGTH = 120;


    /**
     * Creates an about dialog
     *
     * @param title   title of dialog
     * @param content information for dialog
     */
    public static void createAboutDialog(final String title, final String content) {
        // The title doubles as the header text; this is a raw Dialog, so its result is untyped.
        final Dialog dialog = StaticDialogHandler.buildDialog(title, title, true);
        dialog.setContentText(content);
        // A JavaFX dialog pane's window close control only works when the pane has a cancel or
        // close button, so CLOSE is added for that purpose and then hidden.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Node closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible takes the hidden button out of layout, so the button bar
        // leaves no empty slot.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);
        dialog.showAndWait();
    }

    /**
     * Opens a dialog to request a password reset for an e-mail address
     *
     * @param title      title of dialog
     * @param headerText header text of dialog
     * @param emailText  e-mail address to prefill, may be null
     * @return the entered e-mail if the reset request was accepted, otherwise empty
     */
    public static Optional<String> createPasswordForgotDialog(final String title, final String headerText, final String emailText) {
        final Dialog<String> dialog = StaticDialogHandler.buildDialog(title, headerText, true);
        ButtonType sendButtonType = new ButtonType(bundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);
        // Give the cancel button the normal style
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        final GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 10, 10, 10));
        final TextField eMail = new TextField();
        eMail.setPromptText(Controller.resourceBundle.getString("loginDialog.eMail"));
        gridPane.add(new Label(Controller.resourceBundle.getString("loginDialog.eMail")), 0, 0);
        gridPane.add(eMail, 1, 0);
        if (emailText != null) {
            eMail.setText(emailText);
        }
        GridPane.setHgrow(eMail, Priority.ALWAYS);
        dialog.getDialogPane().setContent(gridPane);
        // Re-evaluated on every text change; it only checks that the field is non-empty, not that
        // it holds a valid address.
        BooleanBinding mailValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eMail.getText()), eMail.textProperty());
        Node registerButton = dialog.getDialogPane().lookupButton(sendButtonType);
        // Send stays disabled while the e-mail field is empty, so the converter below never posts
        // an empty address.
        registerButton.disableProperty().bind(mailValid.not());
        // The converter runs when a button closes the dialog, so the POST happens synchronously on
        // the FX thread before showAndWait returns; a null return becomes an empty Optional.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == sendButtonType) {
                JSONObject params = new JSONObject();
                params.put("email", eMail.getText());
                params.put("version", Main.VERSION_NUMBER);
                try {
                    // When the MAC lookup fails, the request still goes out with an empty user_mac
                    // value.
                    params.put("user_mac", AbstractMacAnalyzer.getMacAddress());
                } catch (SocketException | UnknownHostException e) {
                    params.put("user_mac", "");
                }
                // The endpoint path ends with the Language property, falling back to "en" when it
                // is not set.
                PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/password-reset/" + PropertyFileHandler.getInstance().getProperty("Language", "en"));
                try {
                    // A failed post or a response body that is not valid JSON throws here and ends
                    // in the catch below, which also yields an empty Optional.
                    JSONObject response = new JSONObject(postHandler.sendJSONPost(params));
                    // Any response carrying an error key counts as failure; the notice is only
                    // shown when lastPasswordReset is also present, and then stays 20 seconds in
                    // the window fallback.
                    if (response.has("error")) {
                        if (response.has("lastPasswordReset")) {
                            StaticNotificationHandler.createNotification(NotificationType.NOTICE, Controller.resourceBundle.getString("forgotPasswordDialog.noticeNotification.title"), Controller.resourceBundle.getString("forgotPasswordDialog.noticeNotification.content"), 20);
                        }
                        return null;
                    }
                    // Only this path fills the Optional, so callers can pass the returned address
                    // on to the validation dialog.
                    return eMail.getText();
                } catch (Exception e) {
                    logger.error("Exception during password reset request", e);
                    return null;
                }
            }
            return null;
        });
        return dialog.showAndWait();
    }

    /**
     * The Optional holds true only when FINISH closes the dialog, which the event filter below
     * allows only after the server reports success; cancel or the window close control give false.
     */
    public static Optional<Boolean> openValidationDialogForResetPassword() {
        final Dialog<Boolean> validationDialog = StaticDialogHandler.buildDialog(bundle.getString("passwordValidationDialog.title"), bundle.getString("passwordValidationDialog.header"), true);
        validationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.FINISH, ButtonType.CANCEL);
        VBox outerVBox = new VBox(20);
        VBox outerNumberVBox = new VBox(10);
        HBox numbersHBox = new HBox(20);
        VBox outerPasswordInputVBox = new VBox(5);
        HBox passwordInputHBox = new HBox(20);
        HBox passwordRepeatHBox = new HBox(20);
        // One bold 30-point font shared by all eight code fields so the digits read large.
        Font textFieldFont = Font.font("Verdana", FontWeight.BOLD, 30);
        TextField firstNumber = new TextField();
        firstNumber.setPrefWidth(60);
        firstNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(firstNumber, 1);
        TextField secondNumber = new TextField();
        secondNumber.setPrefWidth(60);
        secondNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(secondNumber, 1);
        TextField thirdNumber = new TextField();
        thirdNumber.setPrefWidth(60);
        thirdNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(thirdNumber, 1);
        TextField fourthNumber = new TextField();
        fourthNumber.setPrefWidth(60);
        fourthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(fourthNumber, 1);
        TextField fifthNumber = new TextField();
        fifthNumber.setPrefWidth(60);
        fifthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(fifthNumber, 1);
        TextField sixthNumber = new TextField();
        sixthNumber.setPrefWidth(60);
        sixthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(sixthNumber, 1);
        TextField seventhNumber = new TextField();
        seventhNumber.setPrefWidth(60);
        seventhNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(seventhNumber, 1);
        TextField eigthNumber = new TextField();
        eigthNumber.setPrefWidth(60);
        eigthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(eigthNumber, 1);
        // List order fixes both the digit order of the code and the order in which focus advances.
        List<TextField> numberFields = Arrays.asList(firstNumber, secondNumber, thirdNumber, fourthNumber, fifthNumber, sixthNumber, seventhNumber, eigthNumber);
        numbersHBox.getChildren().addAll(numberFields);
        outerNumberVBox.getChildren().addAll(new Label(bundle.getString("passwordValidationDialog.numberCode")), numbersHBox);
        outerVBox.getChildren().add(outerNumberVBox);
        // Each code field counts as valid once it holds any text; the bindings here do not check
        // that the text is a digit.
        BooleanBinding firstNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(firstNumber.getText()), firstNumber.textProperty());
        BooleanBinding secondNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(secondNumber.getText()), secondNumber.textProperty());
        BooleanBinding thirdNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(thirdNumber.getText()), thirdNumber.textProperty());
        BooleanBinding fourthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fourthNumber.getText()), fourthNumber.textProperty());
        BooleanBinding fifthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fifthNumber.getText()), fifthNumber.textProperty());
        BooleanBinding sixthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(sixthNumber.getText()), sixthNumber.textProperty());
        BooleanBinding seventhNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(seventhNumber.getText()), seventhNumber.textProperty());
        BooleanBinding eigthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eigthNumber.getText()), eigthNumber.textProperty());
        PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("registerDialog.password"));
        // ValidationUtils supplies the binding that tests the password against PASSWORD_PATTERN,
        // with the given message for the invalid case.
        BooleanBinding passwordValid = ValidationUtils.patternTextFieldBinding(password, ValidationUtils.PASSWORD_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.password"));
        passwordInputHBox.setAlignment(Pos.CENTER_LEFT);
        Label passwordLabel = new Label(Controller.resourceBundle.getString("registerDialog.password"));
        passwordLabel.setPrefWidth(LABEL_LENGTH);
        passwordInputHBox.getChildren().addAll(passwordLabel, password);
        outerPasswordInputVBox.getChildren().add(passwordInputHBox);
        PasswordField passwordConfirm = new PasswordField();
        passwordConfirm.setPromptText(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        // True only while the confirmation matches the password field, so editing the password can
        // disable FINISH again.
        BooleanBinding passwordConfirmValid = ValidationUtils.hasEqualsTextBinding(passwordConfirm, password, Controller.resourceBundle.getString("registerDialog.validation.passwordConfirm"));
        passwordRepeatHBox.setAlignment(Pos.CENTER_LEFT);
        Label passwordConfirmLabel = new Label(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        passwordConfirmLabel.setPrefWidth(LABEL_LENGTH);
        passwordRepeatHBox.getChildren().addAll(passwordConfirmLabel, passwordConfirm);
        outerPasswordInputVBox.getChildren().add(passwordRepeatHBox);
        outerVBox.getChildren().add(outerPasswordInputVBox);
        // Add listener for number fields: after a digit key, move focus to the next field or the password
        numberFields.forEach(n -> n.setOnKeyReleased(
                keyEvent -> {
                    // Only key codes in these two ranges move focus; any other key release leaves
                    // focus where it is.
                    if ((48 <= keyEvent.getCode().getCode() && keyEvent.getCode().getCode() <= 57) ||
                            (96 <= keyEvent.getCode().getCode() && keyEvent.getCode().getCode() <= 105)) {
                        // The fields are distinct objects, so indexOf finds the unique position of
                        // the field that fired.
                        int fieldIndex = numberFields.indexOf(n);
                        // Releasing a digit in the fourth field (index 3) focuses index 4; in the
                        // eighth field (index 7, size minus one) focus moves on to the password
                        // field.
                        if (fieldIndex != numberFields.size() - 1) {
                            // Deferred with runLater so the focus change happens after the current
                            // key event has been fully processed.
                            Platform.runLater(numberFields.get(fieldIndex + 1)::requestFocus);
                        } else {
                            Platform.runLater(password::requestFocus);
                        }
                    }
                }
        ));
        // Deferred so the focus request runs once showAndWait has shown the dialog and started its
        // event loop.
        Platform.runLater(numberFields.get(0)::requestFocus);
        validationDialog.getDialogPane().setContent(outerVBox);
        Node registerButton = validationDialog.getDialogPane().lookupButton(ButtonType.FINISH);
        // FINISH is enabled only when all ten bindings are true: eight non-empty code fields, a
        // password matching the pattern and an equal confirmation.
        registerButton.disableProperty().bind(
                passwordValid.not()
                        .or(passwordConfirmValid.not())
                        .or(firstNumberValid.not())
                        .or(secondNumberValid.not())
                        .or(thirdNumberValid.not())
                        .or(fourthNumberValid.not())
                        .or(fifthNumberValid.not())
                        .or(sixthNumberValid.not())
                        .or(seventhNumberValid.not())
                        .or(eigthNumberValid.not())
        );
        // An ACTION filter runs before the button's own handler closes the dialog, so consuming
        // the event here keeps the dialog open.
        registerButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Digits are joined in field order, e.g. 1,2,3,4,5,6,7,8 gives "12345678", which
            // becomes the last path segment of the request.
            String validationNumber = firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() +
                    fourthNumber.getText() + fifthNumber.getText() + sixthNumber.getText() +
                    seventhNumber.getText() + eigthNumber.getText();
            Map<String, String> postParameter = Map.ofEntries(
                    Map.entry("password", password.getText()),
                    Map.entry("passwordConfirm", passwordConfirm.getText())
            );
            PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/change-password/" + validationNumber);
            logger.info("Sending validation number for reset password");
            try {
                JSONObject response = new JSONObject(postHandler.sendJSONPost(new JSONObject(postParameter)));
                // A missing status key or any value other than the string "success" is treated as
                // failure.
                if (!response.has("status") || !response.get("status").equals("success")) {
                    // Clearing every field makes all bindings false again, which disables FINISH
                    // until the user enters code and password anew.
                    firstNumber.setText("");
                    secondNumber.setText("");
                    thirdNumber.setText("");
                    fourthNumber.setText("");
                    fifthNumber.setText("");
                    sixthNumber.setText("");
                    seventhNumber.setText("");
                    eigthNumber.setText("");
                    password.setText("");
                    passwordConfirm.setText("");
                    StaticNotificationHandler.createNotification(
                            NotificationType.ERROR,
                            bundle.getString("passwordValidationDialog.failNotification.title"),
                            bundle.getString("passwordValidationDialog.failNotification.content"));
                    // Consuming the event keeps the dialog open so the user can retry with a new
                    // code.
                    event.consume();
                } else {
                    StaticNotificationHandler.createNotification(
                            NotificationType.SUCCESS,
                            bundle.getString("passwordValidationDialog.successNotification.title"),
                            bundle.getString("passwordValidationDialog.successNotification.content"));
                }
            } catch (Exception e) {
                // A network or parse error also keeps the dialog open, but only logs the error and
                // shows no notification.
                event.consume();
                logger.error("Password reset error", e);
            }
        });
        // Maps FINISH to true and every other button, including CANCEL, to false.
        validationDialog.setResultConverter(buttonType -> buttonType == ButtonType.FINISH);
        return validationDialog.showAndWait();
    }

    /**
     * Build the logic for the alert dialogs
     *
     * @param title   the title
     * @param message the header text
     * @param hasIcon if the icon should be set
     * @return the built dialog
     */
    @NotNull
     public static Dialog buildDialog(final String title,
                                     final String message,
                                     final boolean hasIcon) {
        // The diamond on a raw-typed variable leaves the result type unchecked, so callers can
        // assign it to Dialog<String> or Dialog<Boolean> as above.
        Dialog dialog = new Dialog<>();
        return buildDialog(dialog, title, message, hasIcon);
    }

    /**
     * Returns a new grid with 30 column gap, 10 row gap and padding of 20 top, 20 right, 10 bottom
     * and 10 left, for callers to fill.
     */
    @NotNull
    public static GridPane createGridPane() {
        // use grid pane
        final GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        return grid;
    }


    /**
     * Decorates the passed dialog in place and returns that same instance, so it can be used by
     * the other methods of this package and chained.
     */
    static Dialog buildDialog(Dialog dialog,
                              final String title,
                              final String headerText,
                              final boolean hasIcon) {
        // The pane's scene window is cast to Stage to reach the icon list of the dialog's own
        // window.
        final Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        // logo image
        stage.getIcons().add(new Image(String.valueOf(StaticAlertHandler.class.getResource("/images/icon_logo.png"))));
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        // The owner is set only when the main stage and its scene exist; otherwise the dialog
        // opens without an owner window.
        if (Main.getStage() != null && Main.getStage().getScene() != null) {
            dialog.initOwner(Main.getStage().getScene().getWindow());
        }
        // apply own css
        dialog.getDialogPane().getStylesheets().add(String.valueOf(StaticDialogHandler.class.getClassLoader().getResource("fxml/css/validation.css")));
        dialog.getDialogPane().getStylesheets().add(StaticDialogHandler.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());
        if (hasIcon) {
            // image, setting from internal resources
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Loaded through the context class loader with a path lacking a leading slash; the
            // image is scaled to fit 70 by 70, keeping its aspect ratio and with smoothing.
            ImageView logo = new ImageView(new Image(classLoader.getResourceAsStream("images/mp3tagsfortracks_small.png"), 70, 70, true, true));
            dialog.setGraphic(logo);
        }
        return dialog;
    }


}
