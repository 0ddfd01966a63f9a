/*
 * Stand-in for the tray-notification library, which Maven Central does not serve: only what this
 * program calls. A small undecorated window with title and message in the bottom right corner of
 * the screen, which fades in and closes after the given time.
 */
package com.github.fsmeins.traynotification.notification;

import com.github.fsmeins.traynotification.animations.AnimationType;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class TrayNotification {

    private static volatile int showing = 0;

    private String title = "";
    private String message = "";
    private NotificationType notificationType = NotificationType.NOTICE;

    /**
     * True while a notification of this program is on the screen.
     */
    public boolean isTrayShowing() {
        return showing > 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public void setAnimationType(AnimationType animationType) {
        // every popup fades
    }

    public void showAndDismiss(Duration dismissDelay) {
        showing++;
        if (Platform.isFxApplicationThread()) {
            show(dismissDelay);
        } else {
            Platform.runLater(() -> show(dismissDelay));
        }
    }

    private void show(Duration dismissDelay) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: white;");
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-text-fill: white;");
        VBox box = new VBox(6, titleLabel, messageLabel);
        box.setPadding(new Insets(12));
        box.setPrefWidth(340);
        box.setStyle("-fx-background-color: " + notificationType.getColor() + "; -fx-background-radius: 6;");

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        Scene scene = new Scene(box);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.setOpacity(0);
        // placed in the corner before it is shown, so it never shows in the middle of the screen
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        stage.setX(bounds.getMaxX() - box.getPrefWidth() - 10);
        stage.setY(bounds.getMaxY() - 10);
        stage.show();
        stage.setX(bounds.getMaxX() - stage.getWidth() - 10);
        stage.setY(bounds.getMaxY() - stage.getHeight() - 10);

        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), box);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), box);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        stage.setOpacity(1);
        box.setOpacity(0);
        SequentialTransition transition = new SequentialTransition(fadeIn, new PauseTransition(dismissDelay), fadeOut);
        transition.setOnFinished(event -> {
            stage.close();
            showing--;
        });
        transition.play();
    }
}
