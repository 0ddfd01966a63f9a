package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.animations.AnimationType;
import com.github.fsmeins.traynotification.notification.NotificationType;
import com.github.fsmeins.traynotification.notification.TrayNotification;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static class to create JavaFX or tray notifications
 */
public class StaticNotificationHandler {

    private static final Logger logger = LogManager.getLogger(StaticNotificationHandler.class);


    /**
     * Create a notification, as a tray message if the system tray is supported, otherwise on the application window
     *
     * @param notificationType      type of notification, which defines the color
     * @param title                 title of notification
     * @param content               content of the notification
     * @param showAndDismissSeconds how long the notification on the application window is shown
     */
    public static void createNotification(NotificationType notificationType, final String title, final String content,
                                          final double showAndDismissSeconds) {
        // The system tray is preferred whenever AWT reports support; only otherwise is the
        // in-window popup used, and only there does the display duration apply.
        if (SystemTray.isSupported()) {
            displayTrayMessage(notificationType, title, content);
        } else {
            TrayNotification tray = new TrayNotification();
            // A new popup is shown only if none is already showing, so overlapping notifications
            // are dropped rather than stacked.
            if (!tray.isTrayShowing()) {
                tray.setTitle(title);
                tray.setMessage(content);
                tray.setNotificationType(notificationType);
                tray.setAnimationType(AnimationType.FADE);
                tray.showAndDismiss(Duration.seconds(showAndDismissSeconds));
            }
        }
    }


    /**
     * Uses a default display time of 3.5 seconds for the in-window popup.
     */
    public static void createNotification(NotificationType notificationType, final String title, final String content) {
        final double showAndDismissSeconds = 3.5;
        createNotification(notificationType, title, content, showAndDismissSeconds);
    }


    /**
     * Creates a message in the system tray popup corner
     *
     * @param notificationType type of notification, which defines the message type
     * @param title            title of notification
     * @param message          the message itself
     */
    public static void displayTrayMessage(final NotificationType notificationType, final String title, final String message) {
        final SystemTray tray;
        try {
            tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(new URL(StaticNotificationHandler.class.getResource("/images/icon_logo.png").toString()));
            final TrayIcon trayIcon = new TrayIcon(image);
            trayIcon.setImageAutoSize(true);
            try {
                // The icon of an earlier message is removed before the new one is added, so the
                // tray holds one icon of the program at a time. If adding fails no message is shown.
                for (TrayIcon earlierIcon : tray.getTrayIcons()) {
                    tray.remove(earlierIcon);
                }
                tray.add(trayIcon);
            } catch (AWTException e) {
                logger.error("Cannot add tray icon", e);
                return;
            }
            final TrayIcon.MessageType messageType;
            // The tray has fewer message kinds than the notification types: information, notice
            // and success all map to INFO, and custom or unknown types show no icon.
            switch (notificationType) {
                case INFORMATION:
                case NOTICE:
                case SUCCESS:
                    messageType = TrayIcon.MessageType.INFO;
                    break;
                case CUSTOM:
                    messageType = TrayIcon.MessageType.NONE;
                    break;
                case WARNING:
                    messageType = TrayIcon.MessageType.WARNING;
                    break;
                case ERROR:
                    messageType = TrayIcon.MessageType.ERROR;
                    break;
                default:
                    messageType = TrayIcon.MessageType.NONE;
                    break;
            }
            trayIcon.displayMessage(title, message, messageType);
        } catch (MalformedURLException e) {
            logger.error("Cannot create windows message", e);
        }
    }
}
