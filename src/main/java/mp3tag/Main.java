/*
 * Starts the JavaFX program in one of two modes. If the first argument begins with the custom link
 * prefix, main records the rest of it in a download list file and stores in a static pair whether
 * to notify and what to show; start then shows only that notice and ends the process. Otherwise
 * main trims logging and launches, and start shows a splash stage, counts the start, then loads
 * the localized main view and shows it on a second, statically held stage. Other classes reach the
 * instance and that stage through the static getters, and switchTheme and loadView act on its
 * scene, so both need start to have built it.
 */
package mp3tag;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.awt.SystemTray;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mp3tag.appender.StringBuilderAppender;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class Main extends Application {

    /**
     * Shown in the main window title, the start log entry and the splash screen's version label.
     */
    public static final String VERSION_NUMBER = "4.9.0";
    private static final Logger logger = LogManager.getLogger(Main.class);
    /**
     * Set by the constructor, which launch runs when it creates the application, so getInstance
     * returns null before launch.
     */
    private static Main instance;
    /**
     * The main window. It is created in start and stays null until then.
     */
    private static Stage stage;
    /**
     * The key tells start to show only a notice and exit. The value is the added link text, or
     * null when the link was already listed. The default (false, "") means a normal start.
     */
    private static javafx.util.Pair<Boolean, String> showDownloadNotification = new javafx.util.Pair<>(false, "");
    /**
     * Controller of the main view. It is set on the FX thread after start loads the view and is
     * replaced whenever loadView reloads it.
     */
    private Controller ctrl;
    /**
     * Bundle of the configured language. It is still null when the splash FXML is loaded, so the
     * splash gets no bundle.
     */
    private ResourceBundle bundle;

    public Main() {
        instance = this;
        // Hook werden ausgeführt, falls die JVM terminiert wurde
        // hier die wichtigen Aufräumarbeiten duchführen
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // When the JVM exits, the collected error report is sent, then the hook waits two
                // seconds before the temporary directory is deleted. Any exception is swallowed so
                // that the hook cannot fail the shutdown.
                StringBuilderAppender.sendErrorReportToServer();
                Thread.sleep(2000);

                TemporaryFileHandler.deleteTempDirectory();
            } catch (Exception ignored) {
                // ignored
            }
        }));
    }

    public static Main getInstance() {
        return instance;
    }

    public static Stage getStage() {
        return stage;
    }

    public static void main(String[] args) {
        if (args.length > 0 && args[0].startsWith("mp3tagsfortracks://")) {
            Path path = Paths.get(FileUtils.MP3_TAGS_FILES_DIRECTORY, "download_list.txt");
            // The link prefix checked above is 19 characters long, so substring(19) keeps just
            // what follows it, e.g. the prefix followed by "abc" yields "abc".
            String argument = args[0].substring(19);

            // Liste mit Downloads anlegen
            try {
                // The list file is created on first use, so readAllLines finds a file to read.
                if (!Files.exists(path)) {
                    Files.createFile(path);
                }
                List<String> strings = Files.readAllLines(path);
                // An exact line match counts as already listed. The link is then not appended
                // again, and the null value makes start show the "already added" notice.
                if (strings.contains(argument)) {
                    showDownloadNotification = new javafx.util.Pair<>(true, null);
                } else {
                    // The link and a line separator are appended as two writes, which keeps each
                    // link on its own line so that a later contains check can match it.
                    Files.write(path, argument.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    Files.write(path, System.lineSeparator().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    showDownloadNotification = new javafx.util.Pair<>(true, argument);
                }
            } catch (IOException e) {
                StaticNotificationHandler.displayTrayMessage(NotificationType.ERROR, "Link konnte nicht hinzugefügt werden", "");
            }

            // With a notification pending, start() ends the process with System.exit. Without one
            // (the link could not be added) it runs the full program, and as launch may be called
            // only once, main ends here either way.
            launch(args);
            return;
        }

        // Outside developer mode, the appender named stdout is removed from the root logger, and
        // updateLoggers applies the change to the live loggers.
        if (!PropertyFileHandler.getInstance().isDeveloper()) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();
            config.getRootLogger().removeAppender("stdout");
            ctx.updateLoggers();
        } else {
            logger.info("Developer mode: Use stdout for logging infos");
        }

        logger.info("Start program with parameters " + Arrays.toString(args));

        try {
            // sun.arch.data.model holds the JVM's data model bit width, e.g. 64.
            logger.info("Architecture " + System.getProperty("os.arch") + "| JDK-Version: " + System.getProperty("sun.arch.data.model") + "bit");
        } catch (Exception ignored) {
            // ignored
        }

        launch(args);
    }

    public void start(final Stage primaryStage) throws Exception {

        // In link mode a notice is shown and the process exits before any window opens or the
        // start counter changes.
        if (showDownloadNotification.getKey()) {
            String title = "";
            String message = "";
            // Only "de" selects the German texts; any other language gets the English ones.
            String language = PropertyFileHandler.getInstance().getProperty("Language", "en");

            if (showDownloadNotification.getValue() == null) {
                title = language.equals("de") ? "Lied schon hinzugefügt" : "Song already added";
                message = language.equals("de") ? "Der Song ist in deiner Liste bereits verhanden" : "The song is already in your download list";
            } else {
                title = language.equals("de") ? "Lied hinzugefügt" : "Song added";
                message = showDownloadNotification.getValue() + (language.equals("de") ? " wurde zum Mp3TagsForTracks Downloader hinzugefügt." : " has been added to the Mp3TagsForTracks song downloader.");
            }

            if (SystemTray.isSupported()) {
                StaticNotificationHandler.displayTrayMessage(NotificationType.INFORMATION, title, message);
                // The sleep keeps the process alive for seven seconds so that the tray
                // notification stays visible before System.exit ends it.
                Thread.sleep(7000);
            } else {
                // Without a system tray, an alert dialog carries the same title and message.
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, title, message);
            }

            // Exiting the JVM also runs the shutdown hook registered in the constructor.
            System.exit(0);
        }

        // Load splash screen
        primaryStage.initStyle(StageStyle.UNDECORATED);

        FXMLLoader fxmlPreLoader = new FXMLLoader(this.getClass().getClassLoader().getResource("fxml/splashScreen.fxml"), bundle);
        Parent primaryRoot = fxmlPreLoader.load();
        // The splash scene has a fixed size of 433 by 250 pixels on the undecorated primary stage.
        Scene splashScene = new Scene(primaryRoot, 433, 250);
        primaryStage.setScene(splashScene);
        primaryStage.getIcons().add(
                new Image(
                        Objects.requireNonNull(
                                this
                                        .getClass()
                                        .getClassLoader()
                                        .getResourceAsStream("images/mp3tagsfortracks_square.png")
                        )
                )
        );

        primaryStage.show();
        primaryStage.setAlwaysOnTop(true);
        // The FX thread paints the splash only while it runs its event loop, so it waits in a
        // nested loop instead of sleeping.
        PauseTransition splashPause = new PauseTransition(javafx.util.Duration.millis(100));
        splashPause.setOnFinished(event -> Platform.exitNestedEventLoop(splashPause, null));
        splashPause.play();
        // enterNestedEventLoop returns only when exitNestedEventLoop is called with the same key,
        // the transition object, which happens when the 100 ms pause finishes.
        Platform.enterNestedEventLoop(splashPause);

        logger.info("Start Main Application with version " + getVersionNumber());

        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        // StartCounter erhöhen
        int startCounter = Integer.parseInt(propertyHandler.getProperty("startCounter", "0"));
        // A missing startCounter counts as 0, so the first start stores 1.
        startCounter++;
        propertyHandler.setProperty("startCounter", String.valueOf(startCounter));

        // The main window is a separate decorated stage. The primary stage keeps showing the
        // splash until the finally block below hides it.
        stage = new Stage(StageStyle.DECORATED);

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The bundle file is picked by the Language property, e.g. "en" loads
        // bundles/i18n_en.properties from the context class loader.
        try (InputStream inputStream = classLoader.getResource("bundles/i18n_" + propertyHandler.getProperty("Language", "en") + ".properties").openStream()) {
            bundle = new PropertyResourceBundle(inputStream);
        }
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getClassLoader().getResource("fxml/main.fxml"), bundle);
        // The view is loaded before runLater, so its controller already exists when the deferred
        // block reads it.
        Parent root = fxmlLoader.load();

        // Window setup runs in a later turn of the FX thread, after start has returned.
        Platform.runLater(() -> {
            try {
                ctrl = fxmlLoader.getController();
                // In developer mode the title gets a "DEV Mode - " prefix; both forms end with " -
                // v" and the version.
                stage.setTitle(propertyHandler.isDeveloper() ? "DEV Mode - " + getBundle().getString("programTitle") + " - v" + getVersionNumber() : getBundle().getString("programTitle") + " - v" + getVersionNumber());
                stage.getIcons().add(
                        new Image(
                                Objects.requireNonNull(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResourceAsStream("images/mp3tagsfortracks_square.png")
                                )
                        )
                );
                Scene scene = new Scene(root, 1220, 650);
                stage.setScene(scene);
                // The automatic sign-in may store the synced theme meanwhile; it waits until the stored
                // theme is applied, so that theme does not overwrite the synced one.
                synchronized (PropertyFileHandler.getInstance()) {
                    switchTheme(PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"));
                }
                logger.info("Show primary stage");
                stage.show();
                // A close request is handed to the controller's quit action and then consumed, so
                // the window does not close by itself. If the quit action throws, consume is
                // skipped and the default close goes ahead.
                stage.setOnCloseRequest(event -> {
                    try {
                        ctrl.handleQuitAction();
                        event.consume();
                    } catch (Exception e) {
                        logger.error("Cannot close stage", e);
                    }
                });
            } catch (Exception e) {
                logger.error("Cannot start Mp3TagsForTracks", e);
            } finally {
                // This runs even when setup failed, so the splash is always hidden. The main stage
                // is brought to the front if it lacks focus.
                primaryStage.hide();
                if (!stage.isFocused()) stage.toFront();
            }
        });
    }

    /**
     * Stylesheets are addressed under fxml/. Removing the stored theme's sheet first means that
     * switching from a.css to b.css leaves only fxml/b.css. The contains check keeps a sheet from
     * being added twice when the stored theme is applied again at start. The new name is then
     * stored as Theme.
     */
    public void switchTheme(String themeName) {
        String currentTheme = PropertyFileHandler.getInstance().getProperty("Theme", "theme.css");

        if (currentTheme != null) {
            stage.getScene().getStylesheets().remove("fxml/" + currentTheme);
        }

        if (!stage.getScene().getStylesheets().contains("fxml/" + themeName)) {
            stage.getScene().getStylesheets().add("fxml/" + themeName);
        }
        PropertyFileHandler.getInstance().setProperty("Theme", themeName);
    }

    public Controller getController() {
        return this.ctrl;
    }

    /**
     * Swaps only the root of the existing scene, so the window, its size and its stylesheets stay.
     * The bundle name comes from the locale's country in lower case, e.g. country DE loads
     * bundles.i18n_de.
     */
    void loadView(
            Locale locale
    ) throws IOException {
        logger.info("Reload view");
        Scene scene = stage.getScene();
        FXMLLoader loader = new FXMLLoader(
                        this
                                .getClass()
                                .getResource("/fxml/main.fxml"),
                        ResourceBundle.getBundle("bundles.i18n_" + locale.getCountry().toLowerCase(), locale)
        );
        scene.setRoot(loader.load());
        // the reloaded view's controller is the one the program uses from now on
        ctrl = loader.getController();
    }

    String getVersionNumber() {
        return VERSION_NUMBER;
    }

    private ResourceBundle getBundle() {
        return bundle;
    }
}
