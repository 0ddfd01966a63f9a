/*
 * Shows a contact form dialog and returns what the user entered once it closes. Name and mail are
 * prefilled from the optional user data. Validation bindings on name, mail and question keep the
 * send button disabled until all three pass. The result converter turns a send click into an
 * immutable ContactUsFormData. Any other way of closing yields an empty Optional from showAndWait.
 */
package mp3tag.dialogHandler;

import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;

import mp3tag.Controller;
import mp3tag.user.UserData;
import mp3tag.utils.ValidationUtils;

import org.jetbrains.annotations.NotNull;

public class ContactUsDialogHandler {

    /**
     * Every title, label, prompt and validation message comes from the Controller's shared bundle,
     * so each key used here must exist there or getString throws MissingResourceException.
     */
    private static final ResourceBundle bundle = Controller.resourceBundle;

    /**
     * showAndWait blocks until the dialog closes, so this must be called on the JavaFX application
     * thread; the Optional is empty on cancel or close.
     */
    public static Optional<ContactUsFormData> createContactUsDialog(Optional<UserData> userData) {
        @NotNull
        Dialog<ContactUsFormData> dialog = StaticDialogHandler.buildDialog(
                bundle.getString("contactUs.title"), bundle.getString("contactUs.header"),
                true);
        ButtonType sendButtonType = new ButtonType(bundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);
        // Stage style can only be set before the dialog is first shown, hence this runs during
        // construction.
        dialog.initStyle(StageStyle.UNDECORATED);

        GridPane grid = StaticDialogHandler.createGridPane();

        // Known users get their stored name; otherwise the field starts empty and fails the
        // empty-text validation until typed into.
        TextField name = new TextField(userData.isPresent() ? userData.get().getName() : "");
        name.setPromptText(bundle.getString("contactUs.name"));
        BooleanBinding nameValid = ValidationUtils.emptyTextFieldBinding(name,
                bundle.getString("validation.textfield.empty"));

        TextField mail = new TextField(userData.isPresent() ? userData.get().geteMail() : "");
        mail.setPromptText(bundle.getString("contactUs.mail"));
        // The binding is true only while the text matches E_MAIL_PATTERN, so a valid prefilled
        // address satisfies it immediately.
        BooleanBinding eMailValid = ValidationUtils.patternTextFieldBinding(mail, ValidationUtils.E_MAIL_PATTERN,
                bundle.getString("registerDialog.validation.email"));

        TextField question = new TextField();
        question.setPromptText(bundle.getString("contactUs.question"));
        BooleanBinding questionValid = ValidationUtils.emptyTextFieldBinding(question,
                bundle.getString("validation.textfield.empty"));

        // The detail text area and the checkbox have no validation and may be left empty or
        // unchanged.
        TextArea detailQuestion = new TextArea();
        detailQuestion.setPromptText(bundle.getString("contactUs.detailQuestion"));

        CheckBox logDataCheckbox = new CheckBox(bundle.getString("contactUs.logData"));
        // Preselected, so log data is included unless the user unchecks it.
        logDataCheckbox.setSelected(true);

        grid.add(new Label(bundle.getString("contactUs.name") + ":"), 0, 0);
        grid.add(name, 1, 0);
        grid.add(new Label(bundle.getString("contactUs.mail") + ":"), 0, 1);
        grid.add(mail, 1, 1);
        grid.add(new Label(bundle.getString("contactUs.question") + ":"), 0, 2);
        grid.add(question, 1, 2);
        grid.add(new Label(bundle.getString("contactUs.detailQuestion") + ":"), 0, 3);
        grid.add(detailQuestion, 1, 3);
        grid.add(logDataCheckbox, 1, 4);

        // lookupButton finds the node only because the send type was already added to the pane's
        // button types above.
        Node sendButton = dialog.getDialogPane().lookupButton(sendButtonType);
        // The bindings re-evaluate on every keystroke, so send stays disabled while any required
        // field is invalid.
        sendButton.disableProperty().bind(nameValid.not()
                .or(nameValid.not())
                .or(eMailValid.not())
                .or(questionValid.not()));

        dialog.getDialogPane().setContent(grid);

        // runLater defers focus until the dialog is on screen. Known users start at the question
        // because name and mail are already filled.
        if (userData.isPresent())
            Platform.runLater(question::requestFocus);
        else
            Platform.runLater(name::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == sendButtonType) {
                return new ContactUsFormData(name.getText(), mail.getText(), question.getText(),
                        detailQuestion.getText(), logDataCheckbox.isSelected());
            }
            // Returning null for cancel or close makes showAndWait produce an empty Optional.
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * The constructor is package-private, so these are created outside callers' reach, here by the
     * result converter.
     */
    public static class ContactUsFormData {

        private final String name;
        private final String mail;
        private final String question;
        private final String detailQuestion;
        private final boolean sendLogData;

        ContactUsFormData(String name, String mail, String question, String detailQuestion, boolean sendLogData) {
            this.name = name;
            this.mail = mail;
            this.question = question;
            this.detailQuestion = detailQuestion;
            this.sendLogData = sendLogData;
        }

        public String getName() {
            return name;
        }

        public String getMail() {
            return mail;
        }

        public String getQuestion() {
            return question;
        }

        public String getDetailQuestion() {
            return detailQuestion;
        }

        public boolean isSendLogData() {
            return sendLogData;
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", ContactUsFormData.class.getSimpleName() + "[", "]")
                    .add("name='" + name + "'")
                    .add("mail='" + mail + "'")
                    .add("question='" + question + "'")
                    .add("detailQuestion='" + detailQuestion + "'")
                    .add("sendLogData=" + sendLogData)
                    .toString();
        }
    }
}
