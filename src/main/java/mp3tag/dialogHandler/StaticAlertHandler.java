package mp3tag.dialogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;

/**
 * Alerts in the style of the program's dialogs. The title is also the header; the second text is
 * the content. Alerts that return nothing wait for the user when called on the FX thread; from
 * another thread they are shown later on the FX thread.
 */
public class StaticAlertHandler {

    public static void createAlert(Alert.AlertType alertType, String title, String content) {
        runOnFxThread(() -> buildAlert(alertType, title, title, content).showAndWait());
    }

    /**
     * An error alert with the stack trace of the exception below the message.
     */
    public static void createAlert(String title, String content, Exception exception) {
        runOnFxThread(() -> {
            Alert alert = buildAlert(Alert.AlertType.ERROR, title, title, content);
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            TextArea textArea = new TextArea(stackTrace.toString());
            textArea.setEditable(false);
            textArea.setWrapText(true);
            alert.getDialogPane().setExpandableContent(textArea);
            alert.showAndWait();
        });
    }

    /**
     * An alert with one paragraph per message.
     */
    public static void createAlert(Alert.AlertType alertType, String title, String header, String[] messages) {
        runOnFxThread(() -> buildAlert(alertType, title, header, String.join("\n\n", messages)).showAndWait());
    }

    /**
     * An alert with up to two buttons of the caller's; the action of the clicked button runs before
     * this returns. Closing the window counts as a click on a cancel button.
     *
     * @param addCloseButton adds a close button without action, for alerts whose buttons cannot
     *                       dismiss them
     */
    public static void createAlertWithButtons(Alert.AlertType alertType, String title, String content,
                                              ButtonType firstButton, Runnable firstAction,
                                              ButtonType secondButton, Runnable secondAction, boolean addCloseButton) {
        Alert alert = buildAlert(alertType, title, title, content);
        showWithButtons(alert, firstButton, firstAction, secondButton, secondAction, addCloseButton);
    }

    /**
     * Like createAlertWithButtons, with the items in a list under the header.
     */
    public static void createAlertWithButtonsAndList(Alert.AlertType alertType, String title, String header, String[] items,
                                                     ButtonType firstButton, Runnable firstAction,
                                                     ButtonType secondButton, Runnable secondAction, boolean addCloseButton) {
        Alert alert = buildAlert(alertType, title, header, null);
        ListView<String> list = new ListView<>();
        list.getItems().addAll(items);
        list.setPrefHeight(220);
        alert.getDialogPane().setContent(list);
        showWithButtons(alert, firstButton, firstAction, secondButton, secondAction, addCloseButton);
    }

    /**
     * Builds, without showing it, an alert with a check box whose state goes to the opt-out action
     * when it changes.
     */
    public static Alert createAlertWithOptOut(Alert.AlertType alertType, String title, String headerText, String message,
                                              String optOutMessage, Consumer<Boolean> optOutAction, ButtonType... buttonTypes) {
        Alert alert = new Alert(alertType);
        alert.getDialogPane().applyCss();
        Node graphic = alert.getDialogPane().getGraphic();
        alert.setDialogPane(new DialogPane() {
            @Override
            protected Node createDetailsButton() {
                CheckBox optOut = new CheckBox(optOutMessage);
                optOut.setOnAction(event -> optOutAction.accept(optOut.isSelected()));
                return optOut;
            }
        });
        alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
        alert.getDialogPane().setContentText(message);
        // an expandable content is what makes the pane show the "details button", here the check box
        alert.getDialogPane().setExpandableContent(new Group());
        alert.getDialogPane().setExpanded(true);
        alert.getDialogPane().setGraphic(graphic);
        StaticDialogHandler.buildDialog(alert, title, headerText, false);
        return alert;
    }

    private static Alert buildAlert(Alert.AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        StaticDialogHandler.buildDialog(alert, title, header, false);
        if (content != null) {
            alert.setContentText(content);
        }
        return alert;
    }

    private static void showWithButtons(Alert alert, ButtonType firstButton, Runnable firstAction,
                                        ButtonType secondButton, Runnable secondAction, boolean addCloseButton) {
        alert.getButtonTypes().setAll(firstButton);
        if (secondButton != null) {
            alert.getButtonTypes().add(secondButton);
        }
        if (addCloseButton) {
            alert.getButtonTypes().add(ButtonType.CLOSE);
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            if (result.get() == firstButton && firstAction != null) {
                firstAction.run();
            } else if (result.get() == secondButton && secondAction != null) {
                secondAction.run();
            }
        }
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
