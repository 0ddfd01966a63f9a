/*
 * Runs the main window of an mp3 tag editor. It fills a table from a chosen directory, from drag
 * and drop or from a file chooser. It hands the form, saving, searching and row menus to a
 * selection handler, which is rebuilt for none, one or several selected rows. Directory reads run
 * in a background service whose worker passes each file to the FX thread, and a restarted read
 * drops the adds of the older one. Tag search, saving, downloading, login, tips and message checks
 * run as tasks whose success and failure handlers report back on the FX thread. Static fields
 * carry the directory, save format and a reload flag across a language change, which reloads the
 * view with a new controller.
 */
package mp3tag;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import mp3tag.appender.StringBuilderAppender;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.customElements.controlsfx.MaskerPane;
import mp3tag.dialogHandler.ContactUsDialogHandler;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.jsonMessages.MessageHandler;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.EmtpySelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.settings.SettingsDialogController;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.songDownloader.DownloadUrls;
import mp3tag.songDownloader.DownloadedSongInformation;
import mp3tag.songDownloader.SongDownloaderObject;
import mp3tag.songDownloader.VideoInformation;
import mp3tag.songDownloader.YoutubeDownloader;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.user.UserController;
import mp3tag.user.UserData;
import mp3tag.user.UserLoginDialog;
import mp3tag.user.UserRegisterController;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.utils.FileUtils;
import mp3tag.utils.OSValidator;
import mp3tag.utils.Wrapper;
import mp3tag.utils.exception.EmptyResultException;
import mp3tag.utils.exception.FileCreationException;
import mp3tag.utils.exception.NotAddableFileException;
import mp3tag.utils.exception.VelocityFilenameException;
import mp3tag.utils.exception.YoutubeDLException;
import mp3tag.versionhandler.VersionHandler;
import mp3tag.waveform.WaveFormPane;
import mp3tag.wizard.FirstStartWizard;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import static mp3tag.dialogHandler.StaticAlertHandler.createAlert;
import static mp3tag.dialogHandler.StaticAlertHandler.createAlertWithButtons;
import static mp3tag.dialogHandler.StaticDialogHandler.buildDialog;
import static mp3tag.dialogHandler.StaticDialogHandler.createAboutDialog;
import static org.apache.commons.lang3.StringUtils.isEmpty;

/**
 * The FXML loader injects every annotated field before it calls initialize, so all setup that
 * touches controls lives in initialize and not in the constructor or field initializers.
 */
public class Controller implements IController {

    private static final Logger logger = LogManager.getLogger(Controller.class);
    private static final String MP3_FILE_ENDING = ".mp3";
    /**
     * Set by changeLanguage before the view reloads and cleared at the end of the new controller's
     * login success handler. While it is true, a normal start skips the additional files dialog.
     * It is static so it outlives the controller instance that the reload replaces.
     */
    private static boolean IS_RELOAD_ON_CHANGE_LANGUAGE = false;
    /**
     * Holds the save format captured by changeLanguage just before a reload; static, so the value
     * outlives the controller that a language change replaces.
     */
    public static String SAVE_FORMAT_TMP;
    /**
     * Directory shown when a language change started. The next controller's login success handler
     * puts it back into the directory field and rereads it instead of showing the default folder.
     * Nothing here clears it afterwards.
     */
    private static String CURRENT_DIRECTORY_TMP;
    // the shortcuts on the stage, which a reloaded view takes off for its own
    private static EventHandler<KeyEvent> shortcuts = event -> { };

    /**
     * When selected and both search fields have text, the first album found is taken without
     * opening the album dialog. Its state is restored and saved only after an automatic login
     * succeeds at start.
     */
    @FXML
    private CheckBox expressMode = new CheckBox();
    @FXML
    private TextField artist;
    @FXML
    private TextField song;
    /**
     * The chosen pattern for saved file names; its value is passed to every single file save, and
     * once initialize has filled it, changes are written to the SaveFormat property.
     */
    @FXML
    private ComboBox<String> saveFormat;
    @FXML
    private TextField artistFin;
    @FXML
    private TextField songFin;
    @FXML
    private TextField trackFin;
    @FXML
    private TextField albumFin;
    @FXML
    private TextField yearFin;
    @FXML
    private TextField albumArtistFin;
    @FXML
    private TextField currentDirectory;
    @FXML
    private TextField filterSongInput;
    @FXML
    private ImageView albumCoverImage;
    @FXML
    private Button saveMp3TagsBtn;
    @FXML
    private Button searchBtn;
    @FXML
    private Button searchLyricBtn;
    @FXML
    private Button musicPlayerPlay;
    @FXML
    private Button musicPlayerStop;
    @FXML
    private Button musicPlayerPause;
    @FXML
    private Button musicPlayerForward;
    @FXML
    private Button musicPlayerBackward;
    @FXML
    private Button customizeButton;
    @FXML
    private Button saveAllBtn;
    @FXML
    private Button refreshMp3Table;
    @FXML
    private Button extendedTagEditor;
    @FXML
    private Button changeDirectoryButton;
    @FXML
    private Button batchMp3Search;
    @FXML
    private Button addLyricBtn;
    @FXML
    private Button loadYoutubeSong;
    @FXML
    private Button clearFilterBtn;
    /**
     * The table of loaded files. Its items are usually a view of mp3TableFiles, but while filter
     * text is typed they are a separate list of matches, so code that walks getItems sees only the
     * rows now shown.
     */
    @FXML
    private TableView<Mp3TableFile> dragndroparea;
    /**
     * Holds either a Genre from the list or raw typed text, hence the Object type; the converter
     * set in initialize maps between the two.
     */
    @FXML
    private ComboBox<Object> genre;
    @FXML
    private Label musicPlayerPlayTime;
    @FXML
    private Label searchSongLabel;
    @FXML
    private Label searchAlbumLabel;
    @FXML
    private Label expressModeInfoIcon;
    @FXML
    private GridPane imageGridPane;
    @FXML
    private Rectangle blockRectangle;
    @FXML
    private Text blockRectangleText;
    @FXML
    private MenuItem register;
    @FXML
    private MenuItem signin;
    @FXML
    private MenuItem signout;
    @FXML
    private MenuItem changeDirectoryMenuEntry;
    @FXML
    public Text tipOfTheDayText;
    @FXML
    public Menu menuBarConverterElement;
    /**
     * Loading overlay driven through LoadingHandler; while songs download, its progress is bound
     * to the download task.
     */
    @FXML
    MaskerPane masker;

    // Services und Tasks
    private final Service<Void> readFileFromDirectory = new Service<>() {
        // Each start or restart builds a new task and records it in lastRead before returning it,
        // so queued adds can tell whether they belong to the newest read. A restart cancels the
        // running task, which interrupts its thread and ends the loop in readFilesFromFolder.
        protected Task<Void> createTask() {
            return lastRead = new Task<>() {
                protected Void call() {
                    Path file = null;
                    // Uses the directory field when it names an existing, readable path; otherwise
                    // it falls back to the DefaultFolder property. When that property gives null,
                    // the task ends with no files read.
                    if (isStringNotNullOrEmpty(currentDirectory.getText())) {
                        file = Paths.get(currentDirectory.getText());
                    }
                    if (file != null && Files.exists(file) && Files.isReadable(file)) {
                        readFilesFromFolder(file, this);
                    } else {
                        // The fallback folder is not checked here; readFilesFromFolder itself
                        // skips a path that does not exist.
                        String defaultDirectory  = propertyFileHandler.getProperty("DefaultFolder");
                        if (defaultDirectory != null) {
                            readFilesFromFolder(Paths.get(defaultDirectory), this);
                        }
                    }
                    return null;
                }
            };
        }
    };
    // Controlleres
    private MediaController mediaController;
    /**
     * Replaced by each album list task in searchAlbumListObject and read afterwards by
     * searchSongInformation. The second step therefore depends on the first task having finished.
     */
    private AlbumSearchController albumSearchController;
    private IPropertyHandler propertyFileHandler;
    /**
     * Snapshot of the columns in the order the FXML defines them, taken in createDragAndDropArea.
     * applySortOrder rebuilds the shown order from it, and its size tells the column listener when
     * the set of columns is complete.
     */
    private List<TableColumn<Mp3TableFile, ?>> unchangedColumns;
    /**
     * Replaced on every selection change by a handler for no row, one row or several rows. It is
     * null until the first selection change, so callers check for null before using it.
     */
    private AbstractSelectionHandler selectionHandler;
    // Handler
    private LoadingHandler loadingHandler;
    private BlockingRectangle blockingRectangle;
    /**
     * Counts the runs of the tip timer. Zero also means no timer is running, which lets
     * saveMP3File start a new one after a save.
     */
    private int tipOfTheDayTimerCounter = 0;
    private FXButtonHandler buttonHandler;
    private FXSearchFields searchFields;
    private FXID3TagMainFields id3TagMainFields;
    private YoutubeDownloader youtubeDownloader;
    private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
    @FXML
    private BorderPane waveForm;
    /**
     * Read from the resource bundle in initialize and kept static, so each language reload
     * refreshes it with the new language's text.
     */
    public static String PLACEHOLDER_FOR_DIFFERENT_TAGS;
    /**
     * Set in initialize from the bundle the FXML loader was given; static, so after a language
     * change it holds the texts of the newly loaded view.
     */
    public static ResourceBundle resourceBundle;

    /**
     * Backing list of every loaded file, changed on the FX thread. Adds to this plain list do not
     * notify the table, so the table is pointed at a fresh observableList view of it after reads,
     * drops and downloads.
     */
    private final ArrayList<Mp3TableFile> mp3TableFiles = new ArrayList<>();
    // the directory service's read that adds its files now, and the read it started last: a restart
    // clears the table and starts the next read, so a read before it adds nothing after the clear
    private Task<Void> addingRead;
    private Task<Void> lastRead;

    /**
     * The name is lower-cased first, so Song.MP3 and song.mp3 both count; only the ending is
     * checked, not the file content.
     */
    public static boolean isMp3File(String name) {
        return name.toLowerCase().endsWith(MP3_FILE_ENDING);
    }

    /**
     * Open a given link in system default browser / register as default handler
     *
     * @param link external website
     */
    public static void openExternalWebsite(String link) {
        logger.info("Open external website " + link);
        // Desktop.browse throws UnsupportedOperationException where the platform offers no browse
        // action, so that case also ends in an alert instead of an uncaught error.
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            createAlert("Cannot open Link", "The requested link " + link + "cannot be opened", e);
        }
    }

    /**
     * A string of only spaces counts as not empty here, unlike the trimmed test in
     * checkSearchFieldsAreEmpty.
     */
    public static boolean isStringNotNullOrEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Installed as the default handler for uncaught exceptions, so errors on any thread without
     * its own handler are only logged and not shown to the user.
     */
    private static void showError(Thread t, Throwable e) {
        logger.error("An error occurred", e);
    }

    /**
     * Runs once for each loaded view, including every reload after a language change. The order
     * matters: the bundle, handler objects and table are set up before the directory service first
     * starts. The automatic login task then runs in the background, and its success handler
     * restores the directory, sets up the downloader and save format, and may show the first start
     * wizard.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("Start Controller with fxml " + location);
        // This handler applies to the whole JVM and replaces any handler set before, so each
        // reload sets it again.
        Thread.setDefaultUncaughtExceptionHandler(Controller::showError);
        // Setup all things
        ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());

        // cleanup temp directory, files may be old and unused after the application was closed
        try {
            TemporaryFileHandler.deleteTempDirectory();
        } catch (IOException e) {
            logger.warn("Cannot delete temp directory", e);
        }

        resourceBundle = resources;
        propertyFileHandler = PropertyFileHandler.getInstance();

        // These objects only group the injected controls. They must exist before the shortcuts,
        // selection handlers and save path use them.
        loadingHandler = new LoadingHandler(masker);
        buttonHandler = new FXButtonHandler(saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditor, batchMp3Search, addLyricBtn);
        searchFields = new FXSearchFields(artist, song);
        id3TagMainFields = new FXID3TagMainFields(artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre);
        // BlockingRectangle is a shared instance; init binds it to this view's shapes again on
        // each reload.
        blockingRectangle = BlockingRectangle.getInstance().init(blockRectangle, blockRectangleText);
        coverImageHandler.init(imageGridPane, albumCoverImage);
        PLACEHOLDER_FOR_DIFFERENT_TAGS = resourceBundle.getString("differentTagPlaceholder");

        // Main.getStage must already be set, because the shortcuts are installed on the stage and
        // not on this view's scene.
        registerShortcuts();

        // toString shows a Genre by its name and anything else, such as typed text, as it is.
        // fromString returns the matching Genre when the name is known and otherwise the raw
        // string, so the box can hold both kinds of value.
        genre.setConverter(new StringConverter<>() {

            @Override
            public String toString(Object genre) {
                if (genre != null) {
                    if (genre instanceof Genre) {
                        return ((Genre) genre).getName();
                    }
                    return String.valueOf(genre);
                }
                return "";
            }

            @Override
            public Object fromString(String string) {
                // Example: typing a known genre name yields that Genre object; typing a name with
                // no match keeps the text as a String value.
                if (Genre.getGenreByName(string) == null) {
                    return string;
                }
                return Genre.getGenreByName(string);
            }
        });
        // The items from the FXML are dropped, and the sorted genre list takes their place.
        genre.getItems().removeAll(genre.getItems());
        genre.getItems().setAll(Genre.getSortedGenres());

        // The media controller must exist before createDragAndDropArea, because the selection
        // handlers built by its listener receive it.
        mediaController = new MediaController(musicPlayerPlay, musicPlayerPause, musicPlayerStop, musicPlayerForward, musicPlayerBackward, musicPlayerPlayTime, waveForm);
        createDragAndDropArea();
        // applySortOrder reads unchangedColumns, which createDragAndDropArea fills, so these two
        // calls cannot swap order.
        applySortOrder();

        // After a read, the first row is selected when nothing is selected. This creates the first
        // selection handler and fills the form. Later actions such as reloadAllSongs and the
        // directory chooser replace these handlers with their own.
        readFileFromDirectory.setOnSucceeded(event -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
        });
        readFileFromDirectory.setOnFailed(event -> logger.error("Can not read files", readFileFromDirectory.getException()));

        // Clearing points the table at mp3TableFiles before the read starts, so the read's adds
        // land in the list that the table shows.
        clearSongTable();
        readFileFromDirectory.start();

        // The button, a click on the directory field and the menu entry all open the same chooser
        // and restart the same service.
        changeDirectoryButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handleChangeDirectoryButton(readFileFromDirectory));
        currentDirectory.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handleChangeDirectoryButton(readFileFromDirectory));
        changeDirectoryMenuEntry.setOnAction(event -> handleChangeDirectoryButton(readFileFromDirectory));

        // When any shown file has unsaved changes, the user is asked first. No only logs the
        // choice, and yes reloads, which drops those changes.
        refreshMp3Table.setOnAction(event -> {
            if (dragndroparea.getItems().stream().anyMatch(u -> u.getFileStatus().contains(Mp3TableFileStatus.CHANGED))) {
                createAlertWithButtons(AlertType.INFORMATION, resourceBundle.getString("information.refreshFiles.title"),
                        resourceBundle.getString("information.refreshFiles.content"), new ButtonType(resourceBundle.getString("information.refreshFiles.button.yes"), ButtonBar.ButtonData.YES), this::reloadAllSongs,
                        new ButtonType(resourceBundle.getString("information.refreshFiles.button.no"), ButtonBar.ButtonData.NO), () -> logger.info("User has aborted the reloading of the files."), false);
            } else {
                reloadAllSongs();
            }
        });

        // The overlay is raised around the editor call and lowered after the call returns; with no
        // selection handler yet, nothing happens.
        buttonHandler.getExtendedTagEditorBtn().setOnAction(event -> {
            if (selectionHandler != null) {
                blockingRectangle.showBlockingRectangle(true);
                selectionHandler.openExtendedTagEditor();
                blockingRectangle.showBlockingRectangle(false);
            }
        });

        // Passing null means save the current selection; saveMP3File decides how no row, one row
        // or several rows are handled.
        buttonHandler.getSaveMp3TagsBtn().setOnAction(event -> saveMP3File(null));

        // Pressing Enter in either search field starts the same album search as the search button.
        searchFields.getArtist().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });
        // With one file selected, the typed artist is stored in that file's own search fields, so
        // it comes back when the file is selected again; the search buttons are then enabled or
        // disabled to match.
        searchFields.getArtist().textProperty().addListener((observable, oldValue, newValue) -> {
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                if (newValue != null) {
                    selectionHandler.getSingleSelectedFile().getSearchFields().setArtist(newValue);
                }
                checkSearchFieldsAreEmpty();
            }
        });
        searchFields.getSong().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });
        searchFields.getSong().textProperty().addListener((observable, oldValue, newValue) -> {
            // Express mode is enabled only while the song field has text, whatever the selection
            // type is.
            expressMode.setDisable(isEmpty(searchFields.getSongText()));
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                if (newValue != null) {
                    selectionHandler.getSingleSelectedFile().getSearchFields().setSong(newValue);
                }
                checkSearchFieldsAreEmpty();
            }
        });
        // A zero show delay and a half second hide delay make the info icon explain express mode
        // as soon as it is hovered.
        Tooltip tooltip = new Tooltip(resourceBundle.getString("expressMode.description"));
        tooltip.setShowDelay(Duration.ZERO);
        tooltip.setHideDelay(new Duration(500));
        Tooltip.install(expressModeInfoIcon, tooltip);

        // False marks an automatic check; the menu entry passes true for a check the user started.
        checkForUpdates(false);
        checkForMessages();
        initFilter();
        logger.info("Mp3TagForTracks successful started");
        // runLater defers the donate check until the FX thread has finished its current work,
        // after initialize returns.
        Platform.runLater(this::checkCounterDonateAlert);
        Task<Boolean> checkAutomaticallyLogin = new Task<>() {
            @Override
            protected Boolean call() {
                // The login check runs off the FX thread. Synced settings are loaded there too,
                // before the success handler reads properties such as the save format.
                boolean loggedIn = UserController.getInstance().checkAutomaticallyLogin();
                if (loggedIn) {
                    // This runs on a background thread, so the menu items change on the FX thread.
                    Platform.runLater(() -> {
                        signin.setDisable(true);
                        signout.setVisible(true);
                    });
                    if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings"))) {
                        propertyFileHandler.loadSyncedProperties();
                    }
                }
                // The success handler reads the login result.
                return loggedIn;
            }
        };
        // The handlers are attached after start. This works because a Task reports its state
        // changes on the FX thread, which is still busy running initialize at this point; the same
        // pattern is used for the other tasks in this class.
        new Thread(checkAutomaticallyLogin).start();
        checkAutomaticallyLogin.setOnSucceeded(event -> {

            // For non-developers, usage data is sent on a separate thread. Its failures are
            // logged, and only an unknown host raises a visible alert.
            if (!propertyFileHandler.isDeveloper()) {
                Task<Void> userLogger = new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        PostUserAnalyzer.sendUserData();
                        return null;
                    }
                };
                new Thread(userLogger).start();
                userLogger.setOnFailed(failEvent -> {
                    logger.error("Error in user analyzer", userLogger.getException());
                    if (userLogger.getException() instanceof UnknownHostException) {
                        createAlert(AlertType.ERROR, resourceBundle.getString("error.noInternetConncection"), resourceBundle.getString("error.noInternetConncection.message"));
                    }
                });
            }

            // After a language change, the old directory is put back and reread. The clear comes
            // first so the reread does not pile onto files that are already loaded.
            if (CURRENT_DIRECTORY_TMP != null) {
                currentDirectory.setText(CURRENT_DIRECTORY_TMP);
                dragndroparea.getItems().clear();
                readFileFromDirectory.restart();
            } else {
                // On a normal start the field only shows the default folder. The files were
                // already read by the start in initialize, which fell back to the same property.
                currentDirectory.setText(propertyFileHandler.getProperty("DefaultFolder"));
            }

            // The downloader is built with the directory field's text, so it is set up after the
            // field is filled above.
            initSongDownloader();

            // firstStart defaults to true, so a missing property counts as a first start. The
            // wizard's language is used for the additional files dialog before it becomes the app
            // language. changeLanguage then reloads the view when that language differs from the
            // stored one.
            if (Boolean.parseBoolean(propertyFileHandler.getProperty("firstStart", "true"))) {
                Platform.runLater(() -> {
                    blockingRectangle.showBlockingRectangle(true);
                    FirstStartWizard firstStartWizard = new FirstStartWizard();
                    FirstStartWizard.DialogResponse dialogResponse = firstStartWizard.showWizard();
                    if (!dialogResponse.isShowNextTime()) {
                        propertyFileHandler.setProperty("firstStart", "false");
                    }
                    if (Boolean.parseBoolean(propertyFileHandler.getProperty("showAdditionalFilesDialog", "true"))) {
                        checkForFFMPEGFile(dialogResponse.getLanguage());
                    }
                    changeLanguage(dialogResponse.getLanguage());
                    blockingRectangle.showBlockingRectangle(false);
                });
            } else if (!IS_RELOAD_ON_CHANGE_LANGUAGE && Boolean.parseBoolean(propertyFileHandler.getProperty("showAdditionalFilesDialog", "true"))) {
                // The reload flag keeps the additional files dialog from showing again when this
                // controller comes from a language change.
                checkForFFMPEGFile(null);
            }

            // The save format is set up only while the box is empty: a stored SaveFormat, or else
            // the third entry of SAVE_FORMATES. The items and the listener that stores changes are
            // added in the same branch, so they are added once per controller.
            if (isEmpty(saveFormat.getValue())) {
                if (isEmpty(propertyFileHandler.getProperty("SaveFormat"))) {
                    saveFormat.setValue(SAVE_FORMATES[2]);
                } else {
                    saveFormat.setValue(propertyFileHandler.getProperty("SaveFormat"));
                }
                saveFormat.getItems().addAll(SAVE_FORMATES);
                saveFormat.valueProperty().addListener((observable, oldValue, newValue) -> propertyFileHandler.setProperty("SaveFormat", newValue));
            }

            // Only after a successful automatic login is the stored express mode restored and its
            // changes saved. A welcome notification is shown with the user's name, or with no name
            // when there is no user data.
            if (checkAutomaticallyLogin.getValue()) {
                Optional<UserData> userData = UserController.getInstance().getUserData();
                String userName = (userData.isPresent()) ? userData.get().getName() : "";

                expressMode.setSelected(Boolean.parseBoolean(propertyFileHandler.getProperty("expressModusActivated", "false")));
                expressMode.selectedProperty().addListener((observable, oldValue, newValue) -> propertyFileHandler.setProperty("expressModusActivated", Boolean.toString(newValue)));
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("loginDialog.notification.success.welcomeBack") + " " + userName, resourceBundle.getString("loginDialog.notification.success.content"), 10);
            }
            // Cleared last, after the dialog checks above have read the flag.
            IS_RELOAD_ON_CHANGE_LANGUAGE = false;
        });
        checkAutomaticallyLogin.setOnFailed(event -> logger.error("Error in automatically login", checkAutomaticallyLogin.getException()));
        // The timer starts straight away and does not wait for the login task.
        launchTipOfTheDayTimer();
    }

    @FXML
    public void openPaypal() {
        logger.info("Open paypal website from menu link");
        openExternalWebsite("https://www.paypal.me/ExampleAccount/15");
    }

    @FXML
    public void contactUsDialog() {
        // The contact form is shown over the overlay; an empty result means the dialog was
        // cancelled, and nothing is sent.
        blockingRectangle.showBlockingRectangle(true);
        Optional<ContactUsDialogHandler.ContactUsFormData> formData = ContactUsDialogHandler.createContactUsDialog(UserController.getInstance().getUserData());
        blockingRectangle.showBlockingRectangle(false);

        formData.ifPresent(filledFormData -> {
            PostHandler postHandler = new PostHandler("https://rest.tagtool.example/api/v1/support/contact");

            // create json object and fill with form data
            Map<String, String> postData = Map.of(
                    "name", filledFormData.getName(),
                    "email", filledFormData.getMail(),
                    "subject", filledFormData.getQuestion(),
                    "text", filledFormData.getDetailQuestion(),
                    "source", "program",
                    "log_data", filledFormData.isSendLogData() ? StringBuilderAppender.getLogData() : ""
            );
            // Map.of rejects null values, so every form getter must give a string. Log data is
            // included only when the user ticked that option; otherwise an empty string is sent.
            JSONObject jsonObject = new JSONObject(postData);

            try {
                // Any failure while sending, of any exception type, ends in one log entry with the
                // form data and one alert.
                postHandler.sendJSONPost(jsonObject);

                // show success
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("contactform.send.success.title"), resourceBundle.getString("contactform.send.success.message"));
            } catch (Exception e) {
                logger.error("Cannot send contact form " + filledFormData, e);
                createAlert("Cannot send contact form", "The contact form cannot be sent. Please try again later.", e);
            }
        });
    }

    @FXML
    public void openManipulateAudioDialog() {
        logger.info("Open manipulate audio dialog");
        try {
            // Playback is stopped before the audio window opens. Only the listed IO and tag
            // exceptions are caught; on them the overlay is lowered and an information alert is
            // shown.
            mediaController.stopPlaying();
            blockingRectangle.showBlockingRectangle(true);
            ManipulateAudio manipulateAudio = new ManipulateAudio(selectionHandler.getSingleSelectedFile());
            manipulateAudio.createCustomizeWindow();
            blockingRectangle.showBlockingRectangle(false);
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            logger.error(e.getMessage(), e);
            blockingRectangle.showBlockingRectangle(false);
            createAlert(AlertType.INFORMATION, resourceBundle.getString("manipulateAudio.openerror.title"), resourceBundle.getString("manipulateAudio.openerror.content"));
        }
    }

    /**
     * First step of a search from the form. The album list task runs on its own thread behind the
     * loading overlay, and its success handler runs the second step on the FX thread with the
     * current selection handler.
     */
    public void searchSongInformation() {

        // show loading indicator
        Task<AlbumListObject> loadAlbumImagesTask = searchAlbumListObject(searchFields.getArtistText(), searchFields.getSongText());
        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.searchSong"));
        new Thread(loadAlbumImagesTask).start();

        // if succeeded, load informations
        loadAlbumImagesTask.setOnSucceeded(event -> {
            loadingHandler.hideLoadingIndicator();
            // The search field texts are read again here, after the task ends, so edits made
            // during the album search are used for the second step.
            searchSongInformation(selectionHandler, searchFields.getArtistText(), searchFields.getSongText(), loadAlbumImagesTask.getValue(), false);
        });
        loadAlbumImagesTask.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.info("Fehler bei der Suche nach " + searchFields.getArtistText() + " - " + searchFields.getSongText(), new Exception(loadAlbumImagesTask.getException()));
            createAlert(AlertType.WARNING, resourceBundle.getString("error.searchError"), resourceBundle.getString("error.searchError.message"));
        });
    }

    /**
     * Returns null when no album was found or the album dialog was cancelled. Otherwise it returns
     * a task that loads the songs, which it starts only when isBatch is false, so a batch caller
     * must start it itself. The method is synchronized on this controller, so two searches cannot
     * choose albums at the same time.
     */
    public synchronized Task<List<Mp3TagObject>> searchSongInformation(AbstractSelectionHandler selectionHandler, final String artist, final String song, AlbumListObject albumList, boolean isBatch) {
        logger.info("Search for " + artist + " - " + song);
        AlbumListObject albumListObject = albumList;
        String selectedAlbumId; // contains the albumId
        // The album table is emptied first and then given columns for the new result. This uses
        // the controller left behind by the last searchAlbumListObject task.
        albumSearchController.removeAllColumnsFromTable();
        if (albumListObject != null) {
            albumSearchController.addColumnToTable(albumListObject);
        }

        // Zero total results is treated like no result. The alert is skipped in batch mode so that
        // one miss does not interrupt a batch.
        if (albumListObject == null || albumListObject.getTotalResults() == 0) {
            logger.info("No Album found for " + artist + " - " + song);
            if (!isBatch) {
                createAlert(AlertType.WARNING, resourceBundle.getString("error.noalbumfound") + ": \n" + artist + " - " + song, resourceBundle.getString("error.noalbumfound.message"));
            }
            return null;
        }

        // if expressmode or batch search, only return the first album
        if ((expressMode.isSelected() || isBatch) && isStringNotNullOrEmpty(song) && isStringNotNullOrEmpty(artist)) {
            // In express or batch mode, with both artist and song given, the first album of the
            // list is taken without asking. If either field is empty, the dialog opens even in
            // batch mode.
            selectedAlbumId = albumListObject.getAlbumList().get(0).getAlbumId();

            // else open album dialog
        } else {
            // The dialog gives back both the list it worked with and the chosen album id, and both
            // take the place of the local values.
            Optional<Pair<AlbumListObject, String>> dialogResult = albumSearchController.createAlbumWindow(artist + " - " + song);
            if (dialogResult.isEmpty()) {
                logger.info("Album dialog closed without any chosen song");
                return null;
            }
            albumListObject = dialogResult.get().getKey();
            selectedAlbumId = dialogResult.get().getValue();
        }

        // load information from album or single song
        SongInformationObject songInformationObject = new SongInformationObject(selectedAlbumId);
        // Copied into an effectively final local so the task body can use it.
        AlbumListObject finalAlbumListObject = albumListObject;
        Task<List<Mp3TagObject>> loadSongInformations = new Task<>() {
            @Override
            protected List<Mp3TagObject> call() throws IOException {
                // For a single file, matching songs are loaded. If none match but an album exists,
                // one tag object is built from the searched song and artist, the first album's
                // name and that album's cover. For other handlers, every song of the chosen album
                // is loaded.
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    List<Mp3TagObject> mp3TagObjects = finalAlbumListObject.getUsedTagManager().searchMatchingMp3Objects(songInformationObject);
                    if (mp3TagObjects.isEmpty() && finalAlbumListObject.getAlbumList().size() > 0) {
                        Mp3TagObject mp3TagObject = new Mp3TagObject(song, artist, finalAlbumListObject.getAlbumList().get(0).getAlbumName(), null, null, null, null, null, null);
                        mp3TagObject.setAlbumCover(finalAlbumListObject.getAlbumList().get(0).getImage().getImage());
                        mp3TagObjects.add(mp3TagObject);
                    }
                    return mp3TagObjects;
                }
                return finalAlbumListObject.getUsedTagManager().findAllSongsOfAnAlbum(songInformationObject);
            }
        };

        // only if no batchsearch
        if (!isBatch) {
            // Batch callers start the task themselves, and no overlay is shown from here in that
            // case.
            loadingHandler.showLoadingIndicator(resourceBundle.getString("albumDialog.loadingSong"));
            new Thread(loadSongInformations).start();
        }
        // An empty result shows a warning, in batch mode too. With results, a single search puts
        // the tags into the selected file or files, and in both modes the save and customize
        // buttons are enabled.
        loadSongInformations.setOnSucceeded(event -> {
            if (loadSongInformations.getValue().isEmpty()) {
                logger.info("Get an empty object from song search", new EmptyResultException("No song search results available"));
                createAlert(AlertType.WARNING, resourceBundle.getString("error.noSearchResult.title"),
                        resourceBundle.getString("error.noSearchResult.content"));
            } else {
                if (!isBatch) {
                    selectionHandler.addMp3TagObjectsToSong(loadSongInformations.getValue());
                }
                buttonHandler.getSaveMp3TagsBtn().setDisable(false);
                buttonHandler.getCustomizeButton().setDisable(false);

                logger.info("Load successfully Mp3-Tags for " + loadSongInformations.getValue().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", ")));
            }
            loadingHandler.hideLoadingIndicator();
        });
        loadSongInformations.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.info("Error in song search", loadSongInformations.getException());
            createAlert(AlertType.WARNING, resourceBundle.getString("error.searchError"), resourceBundle.getString("error.searchError.message"));
        });
        return loadSongInformations;
    }

    /**
     * Search in online sources for all available albums of an artist + song
     *
     * @param artist the artist
     * @param song the song to find
     * @return an AlbumListObject with all possible albums
     */
    @NotNull
    public Task<AlbumListObject> searchAlbumListObject(final String artist, final String song) {
        // The tag managers are created when the task runs, not when it is built. Two are always
        // used, plus a third when exactly one file is selected at that moment. The task also
        // replaces albumSearchController, which searchSongInformation uses next.
        return new Task<>() {
            @Override
            protected AlbumListObject call() {
                // The anonymous ArrayList subclass adds the first two managers on creation; the
                // list stays modifiable so a third can be added.
                List<AbstractTagManager> tagManagers = new ArrayList<>() {{
                    add(new DeezerTagManager(artist, song));
                    add(new SpotifyTagManager(artist, song));
                }};
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    tagManagers.add(new AppleTagManager(artist, song));
                }
                albumSearchController = new AlbumSearchController(tagManagers, loadingHandler);
                return albumSearchController.createAlbumListObject();
            }
        };
    }

    /**
     * Changes the theme of the window (dark/light theme)
     *
     * @param actionEvent if someone chose the light or dark theme
     */
    public void changeTheme(ActionEvent actionEvent) {
        // The menu item's user data holds the stylesheet name. Only darkTheme.css counts as dark
        // for the notification text; any other name gets the light text.
        MenuItem node = (MenuItem) actionEvent.getSource();
        String themeName = (String) node.getUserData();
        logger.info("Change theme to " + themeName);

        StaticNotificationHandler.createNotification(NotificationType.INFORMATION,
                resourceBundle.getString("notification.theme.title"),
                resourceBundle.getString((themeName.equals("darkTheme.css")) ?
                        "notification.theme.contentDark" :
                        "notification.theme.contentLight"));

        // After the switch, the wave form pane applies the theme itself, and the cast needs the
        // wave form area's center to be a WaveFormPane. When settings sync is on, the choice is
        // uploaded.
        Main.getInstance().switchTheme(themeName);
        ((WaveFormPane) waveForm.getCenter()).applyTheme();
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    /**
     * Start register dialog to register a new user
     */
    public void openRegisterDialog() {
        // The sign in and sign out items are handed to the registration flow, which can change
        // them; the register item is not passed.
        blockingRectangle.showBlockingRectangle(true);
        UserRegisterController userRegisterController = new UserRegisterController();
        userRegisterController.startRegistrationWorkflow(signin, signout);
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Start dialog for login
     */
    public void openSignInDialog() {
        blockingRectangle.showBlockingRectangle(true);
        UserLoginDialog userLoginDialog = new UserLoginDialog();
        // An empty result or false leaves the menu unchanged. On success, register and sign in are
        // disabled and sign out is shown, the reverse of logoutUser.
        userLoginDialog.openLoginDialog().ifPresent(loginSuccessful -> {
            if (loginSuccessful) {
                register.setDisable(true);
                signin.setDisable(true);
                signout.setVisible(true);
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("loginDialog.notification.success.title"), resourceBundle.getString("loginDialog.notification.success.content"));
            }
        });
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Logout user and change menu entries
     */
    public void logoutUser() {
        UserController.getInstance().logoutUser();
        register.setDisable(false);
        signin.setDisable(false);
        signout.setVisible(false);
    }

    /**
     * open settings dialog with all settings
     */
    public void openSettingsDialog() {
        try {
            // The subfolder setting is read before the dialog opens, so a change to it can be
            // noticed once the dialog closes.
            String includeSubfolders = propertyFileHandler.getProperty("includeSubfolders", "false");
            FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/settingsDialog.fxml"), resourceBundle);
            StackPane page = loader.load();

            // set Theme
            page.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));
            // The dialog has its own scene, so the current theme sheet and the settings sheet are
            // added to its page explicitly.
            page.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/css/settings.css")));

            // Create the dialog Stage.
            Stage dialogStage = new Stage();

            // set Logo
            dialogStage.getIcons().add(new Image(Controller.class.getResource("/images/icon_logo.png").toString()));
            dialogStage.setTitle(resourceBundle.getString("menuBarSettings"));
            // Window modal to the main stage, so showAndWait below blocks input to the main window
            // until the dialog closes.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(Main.getStage());
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // inject the dialog stage and the save format field into the settings controller
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            // The settings controller gets the main window's save format box itself, not a copy of
            // its value.
            controller.setSaveFormatTextField(saveFormat);

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            // The table is cleared and reread from the default folder when that folder or the
            // subfolder setting changed. Example: with includeSubfolders false before and true
            // after, the same folder is reread at full depth.
            if (!Objects.equals(propertyFileHandler.getProperty("DefaultFolder"), currentDirectory.getText()) || !Objects.equals(includeSubfolders, propertyFileHandler.getProperty("includeSubfolders", "false"))) {
                currentDirectory.setText(propertyFileHandler.getProperty("DefaultFolder"));
                clearSongTable();
                readFileFromDirectory.restart();
            }
        } catch (IOException e) {
            logger.error("Cannot open settings dialog", e);
        }
    }

    public void openSaveFormatHelp() {
        SongFileDialogHandler.createSaveFormatHelpDialog();
    }

    /**
     * A new Wrapper is built for each call from the current selection handler. Afterwards the save
     * all button follows whether any shown file is marked changed.
     */
    public void convertFilenameToWrapper() {
        (new Wrapper(blockingRectangle, selectionHandler, resourceBundle)).convertFilenameToWrapper();
        enableSaveAllForChangedFiles();
    }

    /**
     * Unlike the other two conversions, this one gets the media controller and does not update the
     * save all button afterwards.
     */
    public void convertWrapperToFilename() {
        (new Wrapper(blockingRectangle, selectionHandler, resourceBundle)).convertWrapperToFilename(mediaController);
    }

    public void convertWrapperToWrapper() {
        (new Wrapper(blockingRectangle, selectionHandler, resourceBundle)).convertWrapperToWrapper();
        enableSaveAllForChangedFiles();
    }

    /**
     * The converted files are marked changed, so save all is enabled while a file has unsaved changes.
     */
    private void enableSaveAllForChangedFiles() {
        // Example: if a conversion marked two of ten shown files changed, the button is enabled;
        // with none changed it is disabled. Only the rows now shown are checked.
        buttonHandler.getSaveAllBtn().setDisable(dragndroparea.getItems().stream().noneMatch(u -> u.getFileStatus().contains(Mp3TableFileStatus.CHANGED)));
    }

    public LoadingHandler getLoadingHandler() {
        return loadingHandler;
    }

    public void openTrackAssistant(ActionEvent actionEvent) {
        // With an empty selection, a warning is shown and the overlay is never raised.
        if (selectionHandler instanceof EmtpySelectionHandler) {
            createAlert(AlertType.WARNING, resourceBundle.getString("trackAssistant.noFile.title"), resourceBundle.getString("trackAssistant.noFile.content"));
            return;
        }

        blockingRectangle.showBlockingRectangle(true);
        if (selectionHandler != null && selectionHandler.getSelectedMp3Files() != null) {
            Optional<SongFileDialogHandler.TrackAssistantDialogData> trackAssistantDialogData = SongFileDialogHandler.createTrackAssistantDialog(selectionHandler.getSelectedMp3Files().size());
            trackAssistantDialogData.ifPresent(trackAssistantDialog -> {
                // Numbers follow the order of the selected files. Example: start 1 with leading
                // zero and total 12 on three files gives 01/12, 02/12 and 03/12. Without a leading
                // zero, 9 and 10 stay 9 and 10; with one, 100 stays 100.
                int trackCounter = Integer.parseInt(trackAssistantDialog.getStartNumber());
                for (Mp3TableFile mp3TableFile : selectionHandler.getSelectedMp3Files()) {
                    mp3TableFile.getId3Wrapper().setTrack(((trackAssistantDialog.isAddLeadingZero()) ? String.format("%02d", trackCounter) : trackCounter) + ((trackAssistantDialog.isAddTotalNumber()) ? "/" + trackAssistantDialog.getTotalNumber() : ""));
                    mp3TableFile.setChanged(Mp3TableFileStatus.CHANGED);
                    trackCounter++;
                    // With one file selected, the form's track field is updated too, since the
                    // form shows that file.
                    if (selectionHandler instanceof SingleFileSelectionHandler) {
                        trackFin.setText(mp3TableFile.getId3Wrapper().getTrack());
                    }
                }
                // The tracks were written only to the wrappers and marked changed, so save all is
                // enabled to write them to disk.
                selectionHandler.refreshDragAndDropArea();
                buttonHandler.getSaveAllBtn().setDisable(false);
            });
        } else {
            createAlert(AlertType.INFORMATION, resourceBundle.getString("trackAssistant.error.selectFile.title"), resourceBundle.getString("trackAssistant.error.selectFile.content"));
        }
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Open a youtube iframe with the chosen video in a dialog
     * @param actionEvent the click on a help menu entry
     */
    public void openYoutubeDialog(ActionEvent actionEvent) {
        // The menu item's user data holds the video id, which is placed in an embed frame inside a
        // web view.
        MenuItem node = (MenuItem) actionEvent.getSource();
        String youtubeId = (String) node.getUserData();

        Dialog<ButtonType> dialog = buildDialog(resourceBundle.getString("menuBarHelpTutorial.dialog.title"), resourceBundle.getString("menuBarHelpTutorial.dialog.title"), false);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Button closeButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible and then hiding the close button removes it from the layout.
        // The dialog still has a close button type, which JavaFX requires before the window can be
        // closed.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.loadContent("<iframe width=\"840\" height=\"472\" src=\"https://www.youtube.com/embed/" + youtubeId + "?controls=0&fs=0&list=Mp3TagsForTracks&listType=search&modestbranding=1&color=white&iv_load_policy=3\" frameborder=\"0\"></iframe>");
        webView.setPrefSize(900, 500);

        StackPane root = new StackPane();
        root.getChildren().add(webView);
        Scene scene = new Scene(root, 900, 500);
        Stage stage = (Stage)dialog.getDialogPane().getScene().getWindow();
        // The dialog's window gets a new scene that holds only the web view and replaces the
        // dialog pane. Loading null when the window hides empties the view, which ends the
        // embedded page.
        stage.setScene(scene);
        stage.setOnHidden(event -> webView.getEngine().load(null));
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // The window is centred on the primary screen's visual bounds. Example: for a visual area
        // of 1920 by 1040, the 900 by 500 window sits at x 510 and y 270.
        stage.setX((screenBounds.getWidth() - 900) / 2);
        stage.setY((screenBounds.getHeight() - 500) / 2);
        dialog.showAndWait();
    }

    /**
     * Open the website to donate things
     */
    public void openDonateUrl() {
        logger.info("Open donate URL");
        // The page path uses the Language property, so the opened page follows the app language.
        openExternalWebsite("https://tagtool.example/" + propertyFileHandler.getProperty("Language") + "/donate");
    }

    public void refreshTable() {
        // Before the first selection change no handler exists, and nothing is redrawn.
        if (selectionHandler != null) {
            selectionHandler.refreshDragAndDropArea();
        }
    }

    public void removePlayStatesFromTableFiles() {
        // Clears the play marker of every row now shown, then redraws the table through the
        // selection handler.
        dragndroparea.getItems().forEach(Mp3TableFile::removePlayState);
        refreshTable();
    }

    public void openUrl(ActionEvent actionEvent) {
        // The address comes from the menu item's user data.
        MenuItem node = (MenuItem) actionEvent.getSource();
        String url = (String) node.getUserData();
        openExternalWebsite(url);
    }

    /**
     * Open a file chooser and add the chosen mp3 files to the table
     */
    @FXML
    protected void handleOpenAction() {
        // The chooser starts in the user's Desktop folder. When that is not readable the fixed c:/
        // path is tried, and if that path does not exist either, no start folder is set.
        FileChooser chooser = new FileChooser();
        Path userDirectory = Paths.get(System.getProperty("user.home"), "Desktop");
        if (!Files.isReadable(userDirectory)) {
            userDirectory = Paths.get("c:/");
        }
        if (Files.exists(userDirectory)) {
            chooser.setInitialDirectory(userDirectory.toFile());
        }
        FileChooser.ExtensionFilter extentionFilter = new FileChooser.ExtensionFilter("Mp3 files (*.mp3)", "*.mp3");
        chooser.getExtensionFilters().add(extentionFilter);
        chooser.setTitle(resourceBundle.getString("SelectMP3Files"));

        List<File> chosenFiles = chooser.showOpenMultipleDialog(Main.getStage());
        // A cancelled chooser gives null and adds nothing. Files that cannot be added are only
        // logged, not alerted. The items are reset at the end so the table shows what was added to
        // mp3TableFiles.
        if (chosenFiles != null) {
            chosenFiles.stream().map(File::toPath).
                    forEach(file -> {
                        try {
                            addFileToMp3TableList(file);
                        } catch (NotAddableFileException e) {
                            logger.warn("Cannot add file to list " + e.getFileName().toAbsolutePath(), e);
                        }
                    });
        }
        dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
    }

    /**
     * Close MP3TagsForTracks application entirely
     */
    @FXML
    protected void handleQuitAction() {
        // With unsaved changes the user must confirm, and yes exits at once. Only the path without
        // changes stops playback and hides the stage first. System.exit after Platform.exit ends
        // the JVM even while non-daemon threads, such as the tip timer's, are still running.
        logger.info("Close MP3TagsForTracks");
        if (dragndroparea.getItems().stream().anyMatch(u -> u.getFileStatus().contains(Mp3TableFileStatus.CHANGED))) {
            createAlertWithButtons(AlertType.INFORMATION, resourceBundle.getString("information.unsaveFiles.title"),
                    resourceBundle.getString("information.unsaveFiles.content"), new ButtonType(resourceBundle.getString("information.unsaveFiles.button.yes"), ButtonBar.ButtonData.YES), () -> {
                // Exit completely
                Platform.exit();
                System.exit(0);
            }, new ButtonType(resourceBundle.getString("information.unsaveFiles.button.no"), ButtonBar.ButtonData.NO), () -> logger.info("Benutzer hat das Beenden abgebrochen."), false);
        } else {
            mediaController.stopPlaying();
            Main.getStage().hide();
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Change the language of the app
     *
     * @param actionEvent the action that triggers the change
     */
    @FXML
    protected void changeLanguage(ActionEvent actionEvent) {
        // The menu item's id is the language short code. resourceBundle is static, so if the
        // reload has already run the new controller's initialize, the notification below uses the
        // new language.
        String language = ((MenuItem) actionEvent.getSource()).getId();
        changeLanguage(language);
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
        StaticNotificationHandler.createNotification(NotificationType.INFORMATION, resourceBundle.getString("notification.language.title"), resourceBundle.getString("notification.language.content"));
    }

    /**
     * Remembers the playing file and its position, stops playback, then clears the table and
     * restarts the read. On success the same file is found again by path and resumed from that
     * position. These handlers replace the ones set in initialize and stay in place for later
     * reads.
     */
    private void reloadAllSongs() {
        loadingHandler.showLoadingIndicator("");
        clearSongTable();
        String originalFile = mediaController.getOriginalFilePath();
        boolean mediaPlaying = mediaController.isPlaying();
        Duration duration = mediaController.stopPlaying();
        readFileFromDirectory.restart();
        readFileFromDirectory.setOnSucceeded(event -> {
            if (mediaPlaying) {
                // The file is matched by path, so if it was renamed or removed in the meantime,
                // nothing resumes.
                Optional<Mp3TableFile> first = mp3TableFiles.stream().filter(f -> f.getFile().equals(Paths.get(originalFile))).findFirst();
                first.ifPresent(f -> {
                    mediaController.setCurrentFile(f);
                    mediaController.playMusic(duration);
                });
            }
            loadingHandler.hideLoadingIndicator();
        });
        readFileFromDirectory.setOnFailed(event -> loadingHandler.hideLoadingIndicator());
    }

    /**
     * Shows the additional files dialog only when the needed file is missing from the app's files
     * directory. A non-null language loads that language's bundle, which covers the wizard case
     * where the view has not been reloaded yet.
     */
    private void checkForFFMPEGFile(String language) {
        try {
            Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
            if (!FileUtils.ffmpegExist(directory).getValue()) {
                ResourceBundle bundle = resourceBundle;
                if (language != null) {
                    // Example: language de loads bundles.i18n_de with the locale de_DE.
                    bundle = ResourceBundle.getBundle("bundles.i18n_" + language, new Locale(language, language.toUpperCase()));
                }
                Dialog<ButtonType> additionalFilesDialog = buildDialog(bundle.getString("dialogAdditionalFiles.title"), bundle.getString("dialogAdditionalFiles.content"), true);
                additionalFilesDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
                if (Main.getStage() != null && Main.getStage().getScene() != null) {
                    additionalFilesDialog.initOwner(Main.getStage().getScene().getWindow());
                }
                // youtubeDownloader is only set on Windows; elsewhere, and when the service gives no
                // download links, the default download links are shown.
                DownloadUrls downloadUrls = Optional.ofNullable(youtubeDownloader).map(YoutubeDownloader::checkIsDownloaderAllowed).orElseGet(DownloadUrls::new);
                VBox dialogContent = new VBox(10);
                Text text = new Text(bundle.getString("dialogAdditionalFiles.description"));
                Hyperlink ffmpegHyperlink = new Hyperlink(downloadUrls.getFfmpegUrl());
                ffmpegHyperlink.setOnAction(event -> openExternalWebsite(downloadUrls.getFfmpegUrl()));
                Text text2 = new Text(bundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part2"));
                Text text3 = new Text(bundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part1"));
                // The folder is shown on a button that opens it in the system file manager.
                // Mnemonic parsing is off so that an underscore in the path is displayed and not
                // taken as a shortcut key.
                Button directoryHyperlink = new Button(directory.toString());
                directoryHyperlink.setMnemonicParsing(false);
                directoryHyperlink.setOnAction(event -> {
                    try {
                        Desktop.getDesktop().open(directory.toFile());
                    } catch (IOException ioException) {
                        logger.error("Cannot open Directory " + directory.toString(), ioException);
                    }
                });
                CheckBox optOut = new CheckBox();
                optOut.setText(bundle.getString("dialogAdditionalFiles.hideNextTime"));
                dialogContent.getChildren().addAll(text, ffmpegHyperlink, text2, new Separator(), text3, directoryHyperlink, new Separator(), optOut);
                additionalFilesDialog.getDialogPane().setContent(dialogContent);
                // The opt out is stored, as false, only when OK closes the dialog with the box
                // ticked. Closing any other way shows the dialog again on the next start.
                additionalFilesDialog.setResultConverter(dialogButton -> {
                    if (dialogButton == ButtonType.OK && optOut.isSelected()) {
                        propertyFileHandler.setProperty("showAdditionalFilesDialog", String.valueOf(!optOut.isSelected()));
                    }
                    return null;
                });
                additionalFilesDialog.showAndWait();
            }
        } catch (FileCreationException e) {
            // A failure to create the files directory skips the dialog and is only logged.
            logger.error("Cannot create temp directory", e);
        }
    }

    private void initSongDownloader() {
        // On other systems the downloader stays null and the load button gets no action. On
        // Windows, each press checks the login, gets the download URLs, checks dependencies and
        // updates the downloader library behind the overlay. It then opens the download dialog and
        // downloads each chosen entry on a separate thread.
        if (OSValidator.isWindows()) { // the song downloader is only available on windows
            youtubeDownloader = new YoutubeDownloader(propertyFileHandler, currentDirectory.getText());
            loadYoutubeSong.setOnAction(event -> {
                if (UserController.getInstance().isUserLoggedIn(true)) {
                    DownloadUrls downloadUrls = youtubeDownloader.checkIsDownloaderAllowed();
                    // A null result ends the action here.
                    if (downloadUrls == null) {
                        return;
                    }
                    try {
                        // False means the dependency dialog was cancelled, so nothing is
                        // downloaded.
                        if (!youtubeDownloader.checkDependencies(downloadUrls)) {
                            logger.info("Cancel necessary files dialog");
                            return;
                        }
                    } catch (FileCreationException e) {
                        logger.error("Cannot check necessary dependencies for youtube dl", e);
                        return;
                    }

                    // The version check runs off the FX thread behind the overlay. The download
                    // dialog opens only after it succeeds; a failure only logs and lowers the
                    // overlay.
                    Task<Void> youtubeDlUpdate = new Task<>() {
                        @Override
                        protected Void call() throws Exception {
                            youtubeDownloader.isNewVersionOfYouTubeDlAvailable();
                            return null;
                        }
                    };
                    loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.updateLibraries"), resourceBundle.getString("youtubeDownloader.updateLibraries.length"));
                    new Thread(youtubeDlUpdate).start();
                    youtubeDlUpdate.setOnSucceeded(updateEvent -> {
                        loadingHandler.hideLoadingIndicator();
                        // An empty result means the dialog was cancelled. Nothing is downloaded,
                        // and the overlay was already hidden above.
                        Optional<List<SongDownloaderObject>> downloadObjects = youtubeDownloader.openDownloadDialog();
                        if (downloadObjects.isPresent()) {
                            Task<List<DownloadedSongInformation>> downloadSong = new Task<>() {
                                @Override
                                protected List<DownloadedSongInformation> call() throws Exception {
                                    // The downloader's progress is mapped onto this task's 0 to 1
                                    // progress, which is bound to the masker below, until this
                                    // download ends.
                                    ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> this.updateProgress(newValue.doubleValue(), 1);
                                    youtubeDownloader.progressProperty().addListener(progressListener);
                                    // The selection is cleared on the FX thread before any
                                    // download, so the later selectLast always counts as a change
                                    // and rebuilds the form for the new row.
                                    Platform.runLater(() -> dragndroparea.getSelectionModel().clearSelection());
                                    List<DownloadedSongInformation> songInformations = new ArrayList<>();
                                    try {
                                        for (SongDownloaderObject s : downloadObjects.get()) {
                                            try {
                                                // A YoutubeDLException for one entry adds null and
                                                // the loop goes on, so the result keeps one slot per
                                                // chosen entry, with failures in place. Other
                                                // exceptions end the whole task in its failure
                                                // handler.
                                                songInformations.add(youtubeDownloader.startDownload(s));
                                            } catch (YoutubeDLException e) {
                                                songInformations.add(null);
                                            }
                                            // Three seconds pass after every entry, the last one
                                            // included.
                                            Thread.sleep(3000);
                                        }
                                    } finally {
                                        youtubeDownloader.progressProperty().removeListener(progressListener);
                                    }
                                    return songInformations;
                                }
                            };
                            // The overlay's progress follows this task's progress while the
                            // download runs.
                            loadingHandler.masker.progressProperty().bind(downloadSong.progressProperty());
                            // The overlay text depends on whether one entry or several were
                            // chosen.
                            if (downloadObjects.get().size() > 1) {
                                loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.saveProgress.multiple"));
                            } else {
                                loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.saveProgress.single"));
                            }
                            Thread downloadSongThread = new Thread(downloadSong);
                            downloadSongThread.setPriority(Thread.MAX_PRIORITY);
                            downloadSongThread.start();
                            downloadSong.setOnSucceeded(songEvent -> {
                                List<Mp3TableFile> addedFiles = new ArrayList<>();
                                for (DownloadedSongInformation songInformation : downloadSong.getValue()) {
                                    // A null slot, or a result with no path, counts as a failed
                                    // download. An alert is shown for each such entry, and the
                                    // loop moves on to the next.
                                    if (songInformation == null || songInformation.getFilePath() == null) {
                                        loadingHandler.hideLoadingIndicator();
                                        logger.error("Error when download youtube song");
                                        createAlert(AlertType.INFORMATION, resourceBundle.getString("alert.error.youtubedownload.title"),
                                                resourceBundle.getString("alert.error.youtubedownload.content"));
                                        continue;
                                    }
                                    // One entry can yield several files, and each is added to the
                                    // table. Empty search fields are filled from the video's
                                    // author, with '- Topic' removed, and from its title, so a
                                    // later tag search has terms to use.
                                    songInformation.getFilePath().forEach(f -> {
                                        try {
                                            Mp3TableFile mp3TableFile = addFileToMp3TableList(Paths.get(f));
                                            VideoInformation videoInformation = songInformation.getVideoInformation();
                                            if (isEmpty(mp3TableFile.getSearchFields().getArtist())) {
                                                mp3TableFile.getSearchFields().setArtist(videoInformation.getAuthor().replace("- Topic", ""));
                                            }
                                            if (isEmpty(mp3TableFile.getSearchFields().getSong())) {
                                                mp3TableFile.getSearchFields().setSong(videoInformation.getTitle());
                                            }
                                            addedFiles.add(mp3TableFile);
                                        } catch (NotAddableFileException notAddableFileException) {
                                            logger.warn("Cannot add file to table " + notAddableFileException.getFileName());
                                        }
                                    });
                                    // Before any selection has happened there is no handler, so an
                                    // empty one is built to redraw the table.
                                    if (selectionHandler == null) {
                                        selectionHandler = new EmtpySelectionHandler(null, searchFields, id3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
                                    }
                                    // This runs once per downloaded entry. The table is pointed at
                                    // the list again and the last row is selected, which makes the
                                    // selection listener build a handler for it.
                                    dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
                                    selectionHandler.refreshDragAndDropArea();
                                    dragndroparea.getSelectionModel().selectLast();
                                    // The tag search starts by itself only when the setting is on,
                                    // exactly one entry gave exactly one file, and that file is
                                    // the one now selected. In that single case with another file
                                    // selected, an information alert is shown. With several files,
                                    // the table only scrolls to its last row.
                                    Platform.runLater(() -> {
                                        loadingHandler.hideLoadingIndicator();
                                        if (Boolean.parseBoolean(propertyFileHandler.getProperty("songDownloaderStartTagSearch", "false"))) {
                                            if (songInformation.getFilePath().size() == 1 && downloadSong.getValue().size() == 1) {
                                                // getFilePath holds strings, so contains compares
                                                // the selected file's name, as the mp3 library
                                                // reports it, with those strings exactly.
                                                if (songInformation.getFilePath().contains(selectionHandler.getSingleSelectedFile().getMp3File().getFilename())) {
                                                    searchSongInformation(); // we have only one result and a single pane is displayed.
                                                } else {
                                                    createAlert(AlertType.INFORMATION, resourceBundle.getString("youtubeDownloader.download.tagsearch.error.title"),
                                                            resourceBundle.getString("youtubeDownloader.download.tagsearch.error.content"));
                                                }
                                            } else {
                                                int tableSize = dragndroparea.getItems().size();
                                                dragndroparea.scrollTo((tableSize > 0) ? tableSize - 1 : 0);
                                            }
                                        }
                                    });
                                }
                                // The failed downloads were reported by the loop; the notification names the others.
                                List<DownloadedSongInformation> downloadedSongs = downloadSong.getValue().stream().filter(d -> d != null && d.getFilePath() != null).collect(Collectors.toList());
                                // For several entries, one notification lists the first path of
                                // each success, one per line. For a single entry, only the name
                                // after the last separator is shown. A single failed entry shows
                                // no success notification.
                                if (downloadSong.getValue().size() > 1) {
                                    StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("youtubeDownloader.playlist.download.success.title"), resourceBundle.getString("youtubeDownloader.playlist.download.success.content")
                                            + "\n" + downloadedSongs.stream().map(d -> d.getFilePath().stream().findFirst().orElse("")).collect(Collectors.joining("\n")));
                                } else if (!downloadedSongs.isEmpty()) {
                                    // Example: with the Windows separator, C:\Music\song.mp3 gives
                                    // song.mp3.
                                    String songName = getFilenameOfFilePath(downloadedSongs.get(0).getFilePath().get(0));
                                    StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("youtubeDownloader.download.success.title"),
                                            songName + " " + resourceBundle.getString("youtubeDownloader.download.success.content"), 4);
                                }
                                loadingHandler.hideLoadingIndicator();
                            });
                            // A failed task shows an alert that depends on its cause, lowers the
                            // overlay and fires the load button again. That restarts the whole
                            // flow from the login check.
                            downloadSong.setOnFailed(failEvent -> {
                                if (downloadSong.getException() instanceof YoutubeDLException) {
                                    createAlert(AlertType.ERROR, resourceBundle.getString("youtubeDownloader.error.noYouTubeLink.title"),
                                            resourceBundle.getString("youtubeDownloader.error.noYouTubeLink.content"));
                                } else {
                                    logger.error("Error when download youtube song", downloadSong.getException());
                                    createAlert(AlertType.ERROR, resourceBundle.getString("alert.error.youtubedownload.title"),
                                            resourceBundle.getString("alert.error.youtubedownload.content"));
                                }
                                loadingHandler.hideLoadingIndicator();
                                loadYoutubeSong.fire();
                            });
                        }
                    });
                    youtubeDlUpdate.setOnFailed(failEvent -> {
                        logger.error("Error in update youtube-dl", youtubeDlUpdate.getException());
                        loadingHandler.hideLoadingIndicator();
                    });
                }
            });
        }
    }

    /**
     * checks if the search section is empty
     */
    private void checkSearchFieldsAreEmpty() {
        // The buttons are disabled only when both fields are empty or whitespace. Example: song x
        // with artist made of spaces leaves them enabled; song of one space with an empty artist
        // disables them.
        boolean searchFieldAreEmpty = (isEmpty(searchFields.getSongText()) || isEmpty(searchFields.getSongText().trim())) && (isEmpty(searchFields.getArtistText()) || isEmpty(searchFields.getArtistText().trim()));
        buttonHandler.getSearchLyricBtn().setDisable(searchFieldAreEmpty);
        searchBtn.setDisable(searchFieldAreEmpty);
    }

    /**
     * Open up the dialog for choose a directory
     *
     * @param readFileFromDirectory the service which reads the files
     */
    private void handleChangeDirectoryButton(Service readFileFromDirectory) {
        // The chooser starts in the current directory when it exists. A cancel returns early, and
        // a folder that is not writable is refused with an alert, leaving the table as it was.
        DirectoryChooser directoryChooser = new DirectoryChooser();
        Path currentDirectoryFile = null;
        if (currentDirectory.getText() != null) {
            currentDirectoryFile = Paths.get(currentDirectory.getText());
        }
        if (currentDirectoryFile != null && Files.exists(currentDirectoryFile)) {
            directoryChooser.setInitialDirectory(Paths.get(currentDirectory.getText()).toFile());
        }
        File dir = directoryChooser.showDialog(Main.getStage());
        if (dir == null) return;
        Path dirPath = dir.toPath();
        if (!Files.isWritable(dirPath)) {
            createAlert(AlertType.ERROR, resourceBundle.getString("alert.error.directory.notwritable.title"), resourceBundle.getString("alert.error.directory.notwritable.text"));
            return;
        }

        // The field is set before the restart because the read task takes its folder from this
        // field.
        currentDirectory.setText(dirPath.toAbsolutePath().toString());
        clearSongTable();
        readFileFromDirectory.restart();

        // The overlay is shown after the restart. The handlers set here lower it, and they replace
        // the earlier ones for all later reads as well.
        loadingHandler.showLoadingIndicator(resourceBundle.getString("loadingFiles"));
        readFileFromDirectory.setOnSucceeded((e) -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
            loadingHandler.hideLoadingIndicator();
            if (selectionHandler != null) {
                selectionHandler.refreshDragAndDropArea();
            }
        });
        readFileFromDirectory.setOnFailed((e) -> {
            loadingHandler.hideLoadingIndicator();
            logger.error("Cannot read files", readFileFromDirectory.getException());
        });
        // The downloader exists only on Windows; when present, it is given the newly chosen
        // folder.
        if (youtubeDownloader != null) {
            youtubeDownloader.setCurrentDirectoryPath(currentDirectory.getText());
        }
    }

    /**
     * Process the tip of the day
     */
    private void launchTipOfTheDayTimer() {
        // The timer fires at once and then every minute; the first two runs fetch a tip, and the
        // third stops the timer. A save made while the counter is zero starts a new timer.
        logger.info("Start tip of the day timer.");
        tipOfTheDayTimerCounter = 0;
        Timer tipOfTheDayTimer = new Timer();
        tipOfTheDayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: the runs at 0 s and 60 s fetch a tip. At 120 s the counter reaches 3,
                // the timer is cancelled and the counter is reset to 0.
                tipOfTheDayTimerCounter++;
                if (tipOfTheDayTimerCounter >= 3) {
                    tipOfTheDayTimer.cancel();
                    tipOfTheDayTimer.purge();
                    logger.info("Stop tip of the day timer because of absence of client.");
                    tipOfTheDayTimerCounter = 0;
                } else {
                    // The timer thread must not touch controls, so the fetch is started from the
                    // FX thread.
                    Platform.runLater(() -> fillTipOfTheDay());
                }
            }
        }, 0, 60000);
    }

    /**
     * Get a new message from the server
     */
    private void fillTipOfTheDay() {
        // Fetches a random tip on a separate thread. A response with an error key gives null and
        // leaves the old text in place. The text is read under a key built from a fixed prefix and
        // the Language property.
        Task<String> tipOfTheDay = new Task<>() {
            @Override
            protected String call() throws Exception {
                GetHandler tipOfTheDayHandler = new GetHandler("https://rest.tagtool.example/api/v1/tipoftheday/random");
                String response = tipOfTheDayHandler.sendGet();
                JSONObject tipResponse = new JSONObject(response);
                if (tipResponse.has("error")) {
                    return null;
                }
                return tipResponse.getString("test_" + propertyFileHandler.getProperty("Language"));
            }
        };
        new Thread(tipOfTheDay).start();
        // Success handlers already run on the FX thread; runLater only moves the text update to a
        // later pulse.
        tipOfTheDay.setOnSucceeded(event -> {
            if (isStringNotNullOrEmpty(tipOfTheDay.getValue())) {
                Platform.runLater(() -> tipOfTheDayText.setText(tipOfTheDay.getValue()));
            }
        });
        tipOfTheDay.setOnFailed(event -> logger.error("Error in tip of the day", tipOfTheDay.getException()));
    }

    /**
     * Register all shortcuts
     */
    private void registerShortcuts() {
        // Removing the previous filter first keeps exactly one set of shortcuts on the stage. On
        // the first run the field still holds the empty handler.
        Main.getStage().removeEventFilter(KeyEvent.KEY_PRESSED, shortcuts);
        shortcuts = event -> {
            if (event.isShortcutDown()) {
                // Shortcut with S saves the current selection. Adding Alt saves all unsaved files,
                // but only while save all is enabled. Alt with L fires the lyric button. F5
                // refreshes, F9 starts a download and F2 focuses the filter, with or without
                // modifiers.
                if (event.getCode() == KeyCode.S && !event.isAltDown()) {
                    saveMP3File(null);
                }
                if (event.isAltDown() && event.getCode() == KeyCode.S && !buttonHandler.getSaveAllBtn().isDisable()) {
                    saveAllUnsavedFiles();
                }
                if (event.isAltDown() && event.getCode() == KeyCode.L) {
                    addLyricBtn.fire();
                }
            }
            if (event.getCode() == KeyCode.F5) {
                refreshMp3Table.fire();
            } else if (event.getCode() == KeyCode.F9) {
                loadYoutubeSong.fire();
            } else if (event.getCode() == KeyCode.F2) {
                filterSongInput.requestFocus();
            }
        };
        Main.getStage().addEventFilter(KeyEvent.KEY_PRESSED, shortcuts);
    }

    private void checkCounterDonateAlert() {
        // The start counter is only read here, never changed. Example: counts 10, 50 and 100 show
        // the alert, and so does 0, since 0 % 50 is 0; counts such as 20 or 51 do not.
        int startCounter = Integer.parseInt(propertyFileHandler.getProperty("startCounter", "0"));
        if (startCounter == 10 || (startCounter % 50) == 0) {
            Platform.runLater(() -> {
                ButtonType donateButton = new ButtonType(resourceBundle.getString("alert.donate.donateButton"), ButtonBar.ButtonData.OK_DONE);
                ButtonType cancelButton = new ButtonType(resourceBundle.getString("alert.donate.donateCancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                blockingRectangle.showBlockingRectangle(true);
                createAlertWithButtons(AlertType.WARNING, resourceBundle.getString("alert.donate.title"),
                        resourceBundle.getString("alert.donate.content"), donateButton, this::openDonateUrl, cancelButton, null, false);
                blockingRectangle.showBlockingRectangle(false);
            });
        }
    }

    /**
     * Read files from a given directory
     *
     * @param folderPath directory with  .mp3 files in it
     * @param directoryRead the directory service's read that adds the files
     */
    private synchronized void readFilesFromFolder(Path folderPath, Task<Void> directoryRead) {
        // Records which service read is adding before the walk, so each queued add can be compared
        // with lastRead on the FX thread. The subfolder setting is read from the properties on
        // every read.
        addingRead = directoryRead;
        readFilesFromFolder(folderPath, Boolean.parseBoolean(propertyFileHandler.getProperty("includeSubfolders", "false")));
    }

    private synchronized void readFilesFromFolder(Path folderPath, Boolean readFilesFromSubdirectory) {
        logger.info("Read files from directory " + folderPath);
        if (folderPath != null && Files.exists(folderPath)) {
            try {
                // A null flag falls back to the includeSubfolders property; the drop handler
                // passes true so that dropped folders are read to full depth.
                boolean includeSubfolders = Objects.requireNonNullElseGet(readFilesFromSubdirectory, () -> Boolean.parseBoolean(propertyFileHandler.getProperty("includeSubfolders", "false")));
                // Depth 1 covers only the folder's direct entries, while Integer.MAX_VALUE walks
                // every level. Example: with Music/a.mp3 and Music/Old/b.MP3, depth 1 finds only
                // a.mp3, and full depth finds both.
                List<Path> listOfMp3Files = Files.walk(folderPath, (includeSubfolders) ? Integer.MAX_VALUE : 1).filter(f -> isMp3File(f.getFileName().toString())).collect(Collectors.toList());
                StringBuilder errorFiles = new StringBuilder();
                for (Path path : listOfMp3Files) {
                    // a read cancelled by a restart of the directory service stops here, and the files
                    // it could not read since then give no alert
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        // Files that cannot be added are collected one name per line and reported
                        // together in one alert after the loop.
                        addFileToMp3TableList(path);
                    } catch (NotAddableFileException e) {
                        errorFiles.append(e.getFileName()).append("\n");
                    }
                }
                if (errorFiles.length() > 0) {
                    Platform.runLater(() -> createAlert(AlertType.INFORMATION, resourceBundle.getString("error.cannotReadFiles.title"), resourceBundle.getString("error.cannotReadFiles.content") + errorFiles.toString()));
                }
                // The list is reassigned so the table learns of the added files even when the sort
                // has nothing to reorder (a single file).
                Platform.runLater(() -> dragndroparea.setItems(FXCollections.observableList(mp3TableFiles)));
                // A new sort policy is set after the items, queued behind them on the FX thread.
                Platform.runLater(() -> setTableSortPolicy(true));
            } catch (IOException e) {
                logger.error("Cannot walk through direcotry", e);
            }
        }
    }

    private void clearSongTable() {
        // The selection is cleared before the list is, so the selection listener first stores the
        // form and switches to an empty handler. The table then gets a fresh view of the emptied
        // list.
        dragndroparea.getSelectionModel().clearSelection();
        mp3TableFiles.clear();
        dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
    }

    private synchronized Mp3TableFile addFileToMp3TableList(final Path file) throws NotAddableFileException {
        // The entry is built on the calling thread and returned at once, even though adding it to
        // the list may happen later on the FX thread or not at all. Any failure while building it
        // becomes a NotAddableFileException for this path.
        logger.info(() -> "Add a single file to drag and drop area " + file.toAbsolutePath());
        try {
            Mp3TableFile mp3TableFile = new Mp3TableFile(file);
            try {
                // The table's list is read and changed on the FX thread only; the directory service's
                // worker hands this step to it, in order.
                Runnable addToTable = () -> {
                    // Duplicates, as judged by Mp3TableFile's equals, are not added; an
                    // information alert reports each one.
                    if (mp3TableFiles.contains(mp3TableFile)) {
                        Platform.runLater(() -> createAlert(AlertType.INFORMATION, resourceBundle.getString("alert.information.songAlreadyAdded.title"), resourceBundle.getString("alert.information.songAlreadyAdded.content")));
                    } else {
                        mp3TableFiles.add(mp3TableFile);
                        dragndroparea.refresh();
                    }
                };
                if (Platform.isFxApplicationThread()) {
                    addToTable.run();
                } else {
                    // The read is captured now, on the worker thread, and compared later on the FX
                    // thread. Example: read A queues a file, the user picks a new folder and read
                    // B starts; A's queued add then finds that lastRead is B and does nothing.
                    Task<Void> read = addingRead;
                    Platform.runLater(() -> {
                        if (read == lastRead) {
                            addToTable.run();
                        }
                    });
                }
                // The entry is returned whether or not it ends up in the list; the downloader, for
                // one, fills its search fields from it.
                return mp3TableFile;
            } catch (Exception e) {
                throw new NotAddableFileException(file);
            }
        } catch (Exception e) {
            throw new NotAddableFileException(file);
        }
    }

    /**
     * Checks all fields and save file
     */
    private Task<Boolean> saveMP3File(Mp3TableFile currentFile) {
        // With an empty selection, or before any row was selected, there is no current file to save;
        // save all names its files.
        if ((selectionHandler == null || selectionHandler instanceof EmtpySelectionHandler) && currentFile == null) {
            return null;
        }
        // Save on several selected files saves each of them, the way save all does; the first of
        // them puts the form into all their wrappers.
        if (selectionHandler instanceof MultipleFileSelectionHandler && currentFile == null) {
            saveFiles(selectionHandler.getSelectedMp3Files());
            return null;
        }
        // From here on exactly one file is saved: the selected file when currentFile is null, or
        // the given file when saveFiles calls this for each file.
        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.saveFile"));
        // A null currentFile marks a save of the current selection, and only that case shows its
        // own notification; saveFiles shows one notification for the whole batch.
        boolean isSingleFile = currentFile == null;
        Mp3TableFile fileToSave = isSingleFile ? selectionHandler.getSingleSelectedFile() : currentFile;
        logger.info(() -> "Save file " + fileToSave.getFilename());

        // The form fields are written into the ID3 wrapper before the save, here on the FX thread,
        // so edits that have not been committed yet are included.
        selectionHandler.checkFinFieldsAndID3Wrapper();
        Task<Boolean> saveFile = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // The old name is taken before the save, which applies the save format and may
                // rename the file. Comparing it with the playing file's path tells the success
                // handler whether to point playback at the saved entry.
                String oldFilename = fileToSave.getMp3File().getFilename();
                if (fileToSave.saveMp3File(saveFormat.getValue(), true)) {
                    logger.info(() -> "Datei wurde gespeichert in " + fileToSave.getMp3File().getFilename());
                    // A save made after the tip timer stopped starts it again.
                    if (tipOfTheDayTimerCounter == 0) {
                        launchTipOfTheDayTimer();
                    }
                } else {
                    Platform.runLater(() -> createAlert(AlertType.WARNING, resourceBundle.getString("error.savingFile"), resourceBundle.getString("error.savingFile.message")));
                }
                // This runs on the save thread, so it only reads the items and posts the button
                // change to the FX thread. Save all is disabled once no shown row is marked
                // changed.
                if (dragndroparea.getItems().stream().noneMatch(u -> u.getFileStatus().contains(Mp3TableFileStatus.CHANGED))) {
                    Platform.runLater(() -> buttonHandler.getSaveAllBtn().setDisable(true));
                }
                return mediaController.getOriginalFilePath() != null && mediaController.getOriginalFilePath().equals(oldFilename);
            }
        };
        new Thread(saveFile).start();

        saveFile.setOnSucceeded(event -> {
            loadingHandler.hideLoadingIndicator();
            selectionHandler.refreshDragAndDropArea();
            // the form shows the tags as the saved file holds them, so they do not count as a change
            selectionHandler.fillMP3FileToForm();
            if (saveFile.getValue()) {
                // When the saved file was the one playing, the player gets the saved entry, whose
                // file name may have changed.
                mediaController.setCurrentFile(fileToSave);
            }
            if (isSingleFile) {
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("notification.saveSong.title"),
                        resourceBundle.getString("notification.saveSong.content") + ": " + getFilenameOfFilePath(fileToSave.getMp3File().getFilename()));
            }
        });
        saveFile.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.error("Datei " + fileToSave.getFile().toAbsolutePath() + " konnte nicht gespeichert werden", saveFile.getException());
            // The alert depends on the cause: a file name the save format cannot produce, a file
            // system error, or any other error, which names the file's path.
            if (saveFile.getException() instanceof VelocityFilenameException) {
                createAlert(AlertType.ERROR, resourceBundle.getString("error.savingFile.format.title"), resourceBundle.getString("error.savingFile.format.message"));
            } else if (saveFile.getException() instanceof FileSystemException) {
                createAlert(AlertType.ERROR, resourceBundle.getString("error.savingFile.filesystem.title"), resourceBundle.getString("error.savingFile.filesystem.message"));
            } else {
                createAlert(AlertType.ERROR, resourceBundle.getString("error.savingFile") + ": " + fileToSave.getFile().toAbsolutePath(), resourceBundle.getString("error.savingFile.message"));
            }
        });
        return saveFile;
    }

    @NotNull
    private String getFilenameOfFilePath(String path) {
        // Keeps what follows the last platform separator. With no separator, lastIndexOf gives -1
        // and the whole string comes back.
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    /**
     * Set up the drag and drop table with its handlers
     */
    private void createDragAndDropArea() {
        // Multiple selection lets the selection listener build a handler for several files.
        dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        Label placeholderLabel = new Label(resourceBundle.getString("AddFilesToDragField"));
        placeholderLabel.setFont(Font.font(35));
        dragndroparea.setPlaceholder(placeholderLabel);
        // Dragging over the table shows a shadow and accepts a copy only when files are dragged;
        // other content is consumed without a transfer mode, so it cannot be dropped.
        dragndroparea.setOnDragOver(event -> {
            final Dragboard db = event.getDragboard();
            dragndroparea.setEffect(new DropShadow());
            if (db.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                event.consume();
            }
        });
        dragndroparea.setOnDragExited(event -> dragndroparea.setEffect(null));
        dragndroparea.setOnDragDropped(event -> {
            dragndroparea.setEffect(null);
            final Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                logger.info("Add " + db.getFiles().size() + " to MP3 Table by Drop Event.");
                success = true;
                // Folders are read to full depth here on the FX thread, so their files are added
                // at once. Single files that cannot be added are only logged.
                db.getFiles().forEach(file -> {
                    Path path = file.toPath();
                    if (Files.isDirectory(path)) {
                        readFilesFromFolder(path, true);
                    } else {
                        try {
                            addFileToMp3TableList(path);
                        } catch (NotAddableFileException e) {
                            logger.warn("Cannot add file to table " + e.getFileName());
                        }
                    }
                });
                // The items are reset on a later pulse so the table shows every file just added.
                Platform.runLater(() -> dragndroparea.setItems(FXCollections.observableList(mp3TableFiles)));
            }
            // The drop counts as completed whenever the dragboard held files, even if none of them
            // could be added.
            event.setDropCompleted(success);
            event.consume();
        });
        // On every selection change the old handler first writes the form into its files'
        // wrappers. A handler for the new selection then replaces it: one row, several rows or
        // none, and with none the converter menu is disabled. The form is filled on a later pulse,
        // after the selection change has finished.
        dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) c -> {
            ObservableList<Mp3TableFile> selectedItems = dragndroparea.getSelectionModel().getSelectedItems();
            menuBarConverterElement.setDisable(false);
            if (selectionHandler != null) { // check current fields and save it;
                selectionHandler.checkFinFieldsAndID3Wrapper();
            }
            if (selectedItems.size() == 1) {
                searchSongLabel.setVisible(true);
                searchAlbumLabel.setVisible(false);
                selectionHandler = new SingleFileSelectionHandler(selectedItems.get(0), searchFields, id3TagMainFields, buttonHandler, dragndroparea, mediaController, loadingHandler);
            } else if (selectedItems.size() > 1) {
                searchSongLabel.setVisible(false);
                searchAlbumLabel.setVisible(true);
                selectionHandler = new MultipleFileSelectionHandler(this, selectedItems, searchFields, id3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
            } else {
                selectionHandler = new EmtpySelectionHandler(null, searchFields, id3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
                menuBarConverterElement.setDisable(true);
            }
            Platform.runLater(selectionHandler::fillMP3FileToForm);
        });
        dragndroparea.setRowFactory(table -> {
            final TableRow<Mp3TableFile> row = new TableRow<>();
            // The context menu is built on each request, before the row shows it, so it reflects the
            // current selection.
            row.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
                if (!row.isEmpty() && selectionHandler != null) {
                    row.setContextMenu(selectionHandler.createRightClickMenu(mp3TableFiles));
                }
            });
            // A primary double click on a filled row is passed to the current handler.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && selectionHandler != null) {
                    if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                        selectionHandler.createDoubleClickEvent();
                    }
                }
            });
            return row;
        });

        ObservableList<TableColumn<Mp3TableFile, ?>> columns = this.dragndroparea.getColumns();
        // The column order is saved only when all columns are present. So applySortOrder, which
        // clears the list and adds the columns back one by one, saves once, when the last column
        // is added.
        columns.addListener((ListChangeListener<TableColumn<Mp3TableFile, ?>>) change -> {
            if (columns.size() == unchangedColumns.size()) {
                saveSortOrder();
            }
        });

        // Taken after the listener is added but before any change, so it holds the FXML's columns
        // in their first order.
        unchangedColumns = Collections.unmodifiableList(new ArrayList<>(this.dragndroparea.getColumns()));
        setTableSortPolicy(true);
    }

    /**
     * sort table
     */
    private void setTableSortPolicy(boolean isFromFunction) {
        // The policy sorts the shown items in place with a natural order comparator. It then
        // stores the sort column and its direction in the properties, and returns true to report
        // the sort as done.
        dragndroparea.sortPolicyProperty().set(new Callback<>() {
            @Override
            public Boolean call(TableView<Mp3TableFile> tableView) {
                Comparator<Mp3TableFile> comparator = new Comparator<>() {

                    // Splits on runs of digits, on dots and on single spaces, and keeps them as
                    // pieces, so that numbers compare by their value.
                    final Pattern splitPattern = Pattern.compile("\\d+|\\.|\\s");
                    // The sort column is read once, when the comparator is built. If the table has
                    // none, the first compare falls back to the stored columnSort and its
                    // direction and keeps that column for the rest of the sort.
                    TableColumn sortColumn = (dragndroparea.getSortOrder().size() > 0) ? dragndroparea.getSortOrder().get(0) : null;

                    @Override
                    public int compare(Mp3TableFile str1, Mp3TableFile str2) {
                        Iterator i1 = splitStringPreserveDelimiter(str1.getFilename()).iterator();
                        Iterator i2 = splitStringPreserveDelimiter(str2.getFilename()).iterator();
                        // if first load of app, the column is empty but we have an sort in our property file
                        if (sortColumn == null) {
                            String sortColumnKey = propertyFileHandler.getProperty("columnSort", null);
                            if (sortColumnKey != null) {
                                sortColumn = dragndroparea.getColumns().stream().filter(c -> c.getId().equals(sortColumnKey)).findFirst().orElse(null);
                                if (sortColumn != null) {
                                    boolean sortDescending = Boolean.parseBoolean(propertyFileHandler.getProperty("columnSortDirection", null));
                                    sortColumn.setSortType((sortDescending) ? TableColumn.SortType.DESCENDING : TableColumn.SortType.ASCENDING);
                                }
                            }
                        }
                        // Descending order is done by swapping the two rows, so the same ascending
                        // comparison below serves both directions.
                        if (sortColumn != null) {
                            if (sortColumn.getSortType() == TableColumn.SortType.DESCENDING) {
                                Mp3TableFile tmp = str1;
                                str1 = str2;
                                str2 = tmp;
                            }
                            try {
                                // The column id names a getter on Mp3TableFile, so id artist calls
                                // getArtist. Null values compare as empty strings.
                                Method fieldGetter = Mp3TableFile.class.getMethod("get" + StringUtils.capitalize(sortColumn.getId()));
                                String f = (fieldGetter.invoke(str1) == null) ? "" : fieldGetter.invoke(str1).toString();
                                String f2 = (fieldGetter.invoke(str2) == null ) ? "" : fieldGetter.invoke(str2).toString();
                                // Ids ending in date are parsed with the default locale's
                                // date-time format and compared as dates. A value that does not
                                // parse is logged, and the rows fall back to comparing by file
                                // name.
                                if (sortColumn.getId().toLowerCase().endsWith("date")) {
                                    DateFormat formatter = DateFormat.getDateTimeInstance();
                                    Date date1 = formatter.parse(f);
                                    Date date2 = formatter.parse(f2);
                                    return date1.compareTo(date2);
                                }
                                i1 = splitStringPreserveDelimiter(f).iterator();
                                i2 = splitStringPreserveDelimiter(f2).iterator();
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ParseException e) {
                                logger.error("Error when sorting column", e);
                            }
                        }
                        // compare number by number or string by string
                        int result;
                        // Pieces are compared pairwise until two differ, and a row whose pieces
                        // run out first sorts first. Example: Track 2 against Track 10 splits into
                        // Track, space, empty, 2, empty and Track, space, empty, 10, empty; text
                        // pieces tie, then 2 is less than 10, so Track 2 comes first.
                        do {
                            if (!i1.hasNext() && !i2.hasNext()) {
                                return 0;
                            }
                            if (!i1.hasNext()) {
                                return -1;
                            }
                            if (!i2.hasNext()) {
                                return 1;
                            }
                            String data1 = (String) i1.next();
                            String data2 = (String) i2.next();

                            try {
                                // Two numbers compare by value, and on an equal value the longer
                                // piece comes first, so 007 sorts before 7. A digit run too long
                                // for a long, or any text, is compared as text ignoring case.
                                result = Long.compare(Long.parseLong(data1), Long.parseLong(data2));
                                if (result == 0) {
                                    result = -Integer.compare(data1.length(), data2.length());
                                }
                            } catch (NumberFormatException ex) {
                                result = data1.compareToIgnoreCase(data2);
                            }
                        } while (result == 0);
                        return result;
                    }

                    // Example: a1.b gives a, 1, empty, ., b; each match yields the text before it
                    // and the match itself, and the rest after the last match is added at the end.
                    private List<String> splitStringPreserveDelimiter(String str) {
                        Matcher matcher = splitPattern.matcher(str);
                        List<String> list = new ArrayList<>();
                        int pos = 0;
                        while (matcher.find()) {
                            list.add(str.substring(pos, matcher.start()));
                            list.add(matcher.group());
                            pos = matcher.end();
                        }
                        list.add(str.substring(pos));
                        return list;
                    }
                };
                FXCollections.sort(dragndroparea.getItems(), comparator);
                TableColumn sortColumn =  (dragndroparea.getSortOrder().size() > 0) ? dragndroparea.getSortOrder().get(0) : null;
                if (sortColumn != null) {
                    // Every sort stores the first sort column and whether it is descending, which
                    // the comparator reads back when the table has no sort column yet.
                    PropertyFileHandler.getInstance().setProperty("columnSort", sortColumn.getId());
                    PropertyFileHandler.getInstance().setProperty("columnSortDirection", String.valueOf(sortColumn.getSortType() == TableColumn.SortType.DESCENDING));
                }
                return true;
            }
        });
    }

    private synchronized void saveSortOrder() {
        // Stores the order in which the columns are shown, as their ids joined by '|'; example:
        // columns a, b and c give a|b|c. The value is uploaded when settings sync is on.
        ArrayList<String> sortCols = new ArrayList<>();
        for (TableColumn<Mp3TableFile, ?> c : this.dragndroparea.getColumns()) {
            sortCols.add(c.getId());
        }
        propertyFileHandler.setProperty("columnOrder", String.join("|", sortCols));

        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    private void applySortOrder() {
        // Rebuilds the shown columns from the stored order. Ids from TABLE_COLUMNS_ALL that are
        // missing from it are appended, and stored ids with no matching column are skipped.
        // Example: stored b|a with the ids a, b and c gives b, a, c.
        String sortColsString = propertyFileHandler.getProperty("columnOrder");
        if (isStringNotNullOrEmpty(sortColsString)) {
            List<String> sortCols = new ArrayList<>(Arrays.asList(sortColsString.split("\\|")));
            for (String col : TABLE_COLUMNS_ALL) {
                if (!sortCols.contains(col)) {
                    sortCols.add(col);
                }
            }
            List<TableColumn<Mp3TableFile, ?>> sortOrder = this.dragndroparea.getColumns();
            sortOrder.clear();
            for (String sortCol : sortCols) {
                for (TableColumn<Mp3TableFile, ?> c : this.unchangedColumns) {
                    if (c.getId() != null && c.getId().equals(sortCol)) {
                        sortOrder.add(c);
                    }
                }
            }
        }
    }

    @FXML
    private void openWebsite() {
        logger.info("Open Website");
        // For English the site root is opened; any other language adds its code to the path.
        openExternalWebsite("https://tagtool.example/" + ((!propertyFileHandler.getProperty("Language").equals("en")) ? propertyFileHandler.getProperty("Language") : ""));
    }

    @FXML
    private void openAbout() {
        // The about dialog is shown over the overlay, with the version number and the current year
        // in its text.
        blockingRectangle.showBlockingRectangle(true);
        logger.info("Open About dialog");
        createAboutDialog(resourceBundle.getString("about.title"),
                "Mp3TagsForTracks v" + Main.getInstance().getVersionNumber() + "\n" +
                        "© 2016-" + Calendar.getInstance().get(Calendar.YEAR) + " Alex & Sam Miller" + "\n");
        blockingRectangle.showBlockingRectangle(false);
    }

    @FXML
    private void checkForUpdates() {
        logger.info("Check für new update");
        checkForUpdates(true);
    }

    private void checkForUpdates(boolean userAction) {
        // Creating the VersionHandler is all that happens here; userAction tells it whether the
        // user asked for the check.
        new VersionHandler(Main.getInstance().getVersionNumber(), userAction);
    }

    private void checkForMessages() {
        // Messages are fetched on a separate thread. A non-null array is shown in one information
        // alert, and failures are only logged.
        logger.info("Check for new messages");
        MessageHandler messageHandler = new MessageHandler();
        Task<String[]> messageChecker = new Task<String[]>() {
            @Override
            protected String[] call() throws Exception {
                return messageHandler.sendGet();
            }
        };
        messageChecker.setOnSucceeded(event -> {
            if (messageChecker.getValue() != null)
                createAlert(AlertType.INFORMATION, "Mp3TagsForTracks - " + resourceBundle.getString("messageHandler.title"),
                        resourceBundle.getString("messageHandler.header"), messageChecker.getValue());
        });
        messageChecker.setOnFailed(event -> logger.error("Cannot check new messages", messageChecker.getException()));
        new Thread(messageChecker).start();
    }

    @FXML
    private void saveAllUnsavedFiles() {
        logger.info("Save all unsaved files");
        // Saves the changed files among the rows now shown. The button is disabled right away, not
        // when the saves end.
        saveFiles(dragndroparea.getItems().stream().filter(u -> u.getFileStatus().contains(Mp3TableFileStatus.CHANGED)).collect(Collectors.toList()));
        buttonHandler.getSaveAllBtn().setDisable(true);
    }

    private void saveFiles(List<Mp3TableFile> files) {
        List<Task> saveFileTasks = new ArrayList<>();
        // Each file starts its own save task. The task below polls every 100 ms until all of them
        // are done, whether they succeeded or failed, then shows one notification.
        files.forEach(e -> saveFileTasks.add(saveMP3File(e)));
        Task<Boolean> checkAllFilesSaved = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                while (true) {
                    int counter = 0;
                    for (Task t : saveFileTasks) {
                        if (t.isDone()) {
                            counter++;
                        }
                    }
                    // Example: with three tasks of which two are done, the loop sleeps 100 ms and
                    // counts again. With an empty list, counter and size are both 0 on the first
                    // pass, so the notification shows at once.
                    if (counter == saveFileTasks.size()) {
                        break;
                    }
                    Thread.sleep(100);
                }
                return true;
            }
        };
        checkAllFilesSaved.setOnSucceeded(event -> {
            // A successful run always returns true, so the notification shows whenever the check
            // ends normally.
            if (checkAllFilesSaved.getValue()) {
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("notification.saveSongs.title"), resourceBundle.getString("notification.saveSongs.content"));
            }
        });
        checkAllFilesSaved.setOnFailed(event -> logger.error("Check all unsaved file task failed"));
        new Thread(checkAllFilesSaved).start();
    }

    /**
     * Change the application language
     *
     * @param languageShortCode the shortcode for the language
     */
    private void changeLanguage(String languageShortCode) {
        // The directory, save format and reload flag go into static fields first, because the
        // reload builds a new controller that reads them. Choosing the language already in use
        // sets these fields but reloads nothing.
        logger.info("Change language to " + languageShortCode);
        IS_RELOAD_ON_CHANGE_LANGUAGE = true;
        CURRENT_DIRECTORY_TMP = currentDirectory.getText();
        SAVE_FORMAT_TMP = saveFormat.getValue();
        if (!languageShortCode.equals(propertyFileHandler.getProperty("Language"))) {
            mediaController.stopPlaying();
            propertyFileHandler.setProperty("Language", languageShortCode);

            try {
                // The locale uses the code for both language and country, so fr gives fr_FR.
                Main.getInstance().loadView(new Locale(languageShortCode, languageShortCode.toUpperCase()));
            } catch (IOException e) {
                logger.error("Cannot change language", e);
                createAlert(AlertType.INFORMATION, resourceBundle.getString("error.changeLanguage.title"), resourceBundle.getString("error.changeLanguage.text"));
            }
        }
    }

    /**
     * Initialise the filter
     */
    private void initFilter() {
        // Each change of the filter text builds a separate list of matching rows. The table shows
        // that list, not mp3TableFiles, until the text is emptied again.
        filterSongInput.textProperty().addListener(o -> {
            if (filterSongInput.getText().isEmpty()) { // textfeld ist leer
                dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
                clearFilterBtn.setVisible(false);
                return;
            }

            ArrayList<Mp3TableFile> tableItems = new ArrayList<>();
            ObservableList<TableColumn<Mp3TableFile, ?>> cols = dragndroparea.getColumns();

            for (Mp3TableFile mp3TableFile : mp3TableFiles) {
                for (int j = 0; j < cols.size(); j++) {
                    TableColumn<Mp3TableFile, ?> col = cols.get(j);
                    // A row matches when the text of any column's cell contains the filter text,
                    // ignoring case, and one matching column is enough. Example: filter ROCK
                    // matches a row whose genre is Hard Rock.
                    Object field = col.getCellData(mp3TableFile);
                    if (field != null) {
                        String cellValue = field.toString();
                        cellValue = cellValue.toLowerCase();
                        if (cellValue.contains(filterSongInput.getText().toLowerCase())) {
                            tableItems.add(mp3TableFile);
                            break;
                        }
                    }
                }
            }
            dragndroparea.setItems(FXCollections.observableList(tableItems));
            clearFilterBtn.setVisible(true);
        });
        // Emptying the text goes through the listener above, which restores the full list and
        // hides this button.
        clearFilterBtn.setOnAction(event -> filterSongInput.setText(""));
    }

    public MediaController getMediaController() {
        return mediaController;
    }
}
