/*
 * Runs the youtube-dl executable as a child process to fetch audio from YouTube, SoundCloud or
 * Vimeo links and convert it to mp3, and guards that path with server checks and dialogs.
 * openDownloadDialog first shows any pending server notice, then collects download requests and
 * stores the chosen settings as properties. checkIsDownloaderAllowed asks the server whether this
 * version may download. checkDependencies makes sure ffmpeg, ffprobe and youtube-dl sit in the
 * tools directory, opening a dialog that watches the folder until they appear. startDownload
 * builds the command line, reads youtube-dl's output to update the shared progress property and
 * gather output file paths, then posts a log record in the background; the youtubeDlFile field,
 * set by the constructor or checkDependencies, heads every command line launched here.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;
import javafx.util.Pair;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;
import mp3tag.utils.FileUtils;
import mp3tag.utils.exception.FileCreationException;
import mp3tag.utils.exception.YoutubeDLException;
import mp3tag.versionhandler.Version;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YoutubeDownloader implements SongDownloader {
    /**
     * Only http or https links on soundcloud.com or snd.sc match; anything after the host's slash
     * is accepted.
     */
    private static final String SOUNDCLOUD_URL_REGEX = "^https?:\\/\\/(soundcloud\\.com|snd\\.sc)\\/(.*)$";
    /**
     * Only http or https links on vimeo.com match, with any path after the slash.
     */
    private static final String VIMEO_URL_REGEX = "^https?:\\/\\/(vimeo\\.com)\\/(.*)$";
    private static final String YOUTUBE_AVAILABLE_URL = "https://rest.audiolabel.example/api/v1/songdownload/available";
    private static final String YOUTUBE_INFORMATION_URL = "https://rest.audiolabel.example/api/v1/songdownload/information";
    private static final String YOUTUBE_URL_REGEX = "^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|v\\/)?)([\\w\\-]+)(\\S+)?$";
    /**
     * Holds download progress as the percentage parsed from youtube-dl output divided by 100, or
     * -2 while the output gives no number; callers see it read-only through progressProperty.
     */
    private final ReadOnlyDoubleWrapper progressWrapper = new ReadOnlyDoubleWrapper();
    private final IPropertyHandler propertyFileHandler;
    private final Logger LOGGER = LogManager.getLogger(YoutubeDownloader.class);
    /**
     * Target folder for downloaded files; it prefixes the youtube-dl output template and can be
     * replaced through setCurrentDirectoryPath between downloads.
     */
    private String currentDirectoryPath;
    /**
     * Path of the youtube-dl executable; it stays null until the constructor copies the bundled
     * file or checkDependencies looks it up, and the update, cache-clean and download commands all
     * start with it.
     */
    private Path youtubeDlFile;
    /**
     * Cleared on the first update check, so youtube-dl --update runs at most once per instance.
     */
    private boolean checkForNewVersionOfYouTubeDl = true;

    /**
     * Copies the bundled youtube-dl into the tools directory when it is missing; copy failures are
     * only logged, so the instance is still created, possibly with youtubeDlFile unset.
     */
    public YoutubeDownloader(IPropertyHandler propertyFileHandler, final String currentDirectoryPath) {
        this.propertyFileHandler = propertyFileHandler;
        this.currentDirectoryPath = currentDirectoryPath;
        try {
            setYoutubeDlFile();
        } catch (FileCreationException | IOException e) {
            LOGGER.error("Cannot copy youtube-dl from ressources", e);
        }
    }

    /**
     * YouTube is tested first, so a YouTube link containing list= anywhere, such as
     * youtube.com/watch?v=abc&list=xyz, counts as a playlist; a link matching none of the patterns
     * gives NONE, which startDownload rejects.
     */
    public static VideoSource getVideoSource(String youtubeLink) {
        if (youtubeLink.matches(YOUTUBE_URL_REGEX)) {
            if (youtubeLink.contains("list=")) {
                return VideoSource.YOUTUBE_PLAYLIST;
            } else {
                return VideoSource.YOUTUBE;
            }
        } else if (youtubeLink.matches(SOUNDCLOUD_URL_REGEX)) {
            return VideoSource.SOUNDCLOUD;
        } else if (youtubeLink.matches(VIMEO_URL_REGEX)) {
            return VideoSource.VIMEO;
        }
        return VideoSource.NONE;
    }

    /**
     * Convenience read of the progress value that the download loop keeps updating.
     */
    public double getProgress() {
        return progressProperty().get();
    }

    @Override
    public ReadOnlyDoubleProperty progressProperty() {
        return progressWrapper;
    }

    /**
     * Returns empty when the server notice is dismissed, otherwise whatever the dialog returns.
     * For a non-empty result only the first entry's quality and tag-search flag are stored as
     * properties, and the settings are pushed online when synchronizeSettings is true.
     */
    @Override
    public Optional<List<SongDownloaderObject>> openDownloadDialog() {
        LOGGER.info(() -> "Open download dialog");
        boolean goToDownloader = showAlertForNewDownloaderInformations();

        if (goToDownloader) {
            SongDownloaderDialog songDownloaderDialog = new SongDownloaderDialog();
            // The blocking rectangle covers the main window while the modal dialog is open and is
            // removed as soon as it returns.
            BlockingRectangle.getInstance().showBlockingRectangle(true);
            final Optional<List<SongDownloaderObject>> songDownloadDialog = songDownloaderDialog.createSongDownloadDialog();
            BlockingRectangle.getInstance().showBlockingRectangle(false);
            songDownloadDialog.ifPresent(obj -> {
                if (obj.size() > 0) {
                    LOGGER.info(() -> "Download song for song " + obj.get(0).getDownloadLink());
                    propertyFileHandler.setProperty("songDownloaderQuality", obj.get(0).getAudioQuality().toString());
                    propertyFileHandler.setProperty("songDownloaderStartTagSearch", obj.get(0).isTagSearch() + "");
                    PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();
                    if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
                        propertyHandler.saveSettingsOnline();
                    }
                }
            });
            return songDownloadDialog;
        } else {
            return Optional.empty();
        }
    }

    /**
     * Check if youtube downloader is allowed
     *
     * @return urls to download dependencies otherwise return null
     */
    public DownloadUrls checkIsDownloaderAllowed() {
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        JSONObject jsonObject;
        try {
            jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_AVAILABLE_URL);
            // The downloader is blocked only when the server reports it unavailable and the
            // blocked version is this version or later. Otherwise the check passes and returns the
            // dependency URLs.
            if (!jsonObject.getBoolean("available") && new Version(jsonObject.getString("blockedVersion")).compareTo(new Version(Main.VERSION_NUMBER)) >= 0) {
                LOGGER.warn("Youtube-Downloader is not available " + jsonObject.toString());
                String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                // The error text comes from the server field named message_ plus the current
                // language, so the default language reads message_en.
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "", jsonObject.getString("message_" + currentLanguage));
                return null;
            }
        } catch (IOException e) {
            // An unreachable server also stops the downloader, but with an informational alert
            // rather than an error.
            IPropertyHandler.logger.error("Cannot read youtube available url", e);
            StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("youtubeDownloader.serviceUnavailable.title"), Controller.resourceBundle.getString("youtubeDownloader.serviceUnavailable.text"));
            return null;
        }

        // optString does not throw on a missing key, unlike getString above, so the returned urls
        // may be blank.
        return new DownloadUrls(jsonObject.optString("ffmpegUrl"), jsonObject.optString("youtubedlUrl"));
    }

    /**
     * Only links that getVideoSource recognises reach youtube-dl; the result pairs the request's
     * video information with the file paths downloadVideo collected. Any other link throws
     * YoutubeDLException carrying the link.
     */
    @Override
    public DownloadedSongInformation startDownload(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        if (getVideoSource(songDownloaderObject.getDownloadLink()) != VideoSource.NONE) {
            LOGGER.info(() -> "Download song " + songDownloaderObject.getDownloadLink());
            return new DownloadedSongInformation(songDownloaderObject.getVideoInformation(), downloadVideo(songDownloaderObject));
        } else {
            LOGGER.info(() -> "Not a valid link " + songDownloaderObject.getDownloadLink());
            throw new YoutubeDLException("Not a valid link " + songDownloaderObject, songDownloaderObject.getDownloadLink());
        }
    }

    /**
     * The flag is cleared before launching, so a failed or slow update is not retried by this
     * instance. After waiting up to three minutes the reader drains whatever youtube-dl printed,
     * ending when its output stream closes.
     */
    @Override
    public void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException {
        if (checkForNewVersionOfYouTubeDl) {
            LOGGER.info(() -> "Check for new version of youtube-dl");
            checkForNewVersionOfYouTubeDl = false;
            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
            cmdvector.add("--update");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));
            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
            Process youtubeDL = processBuilder.start();
            youtubeDL.waitFor(3, TimeUnit.MINUTES);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.info("youtube-dl update: " + line);
                }
            }
        }
    }

    /**
     * Runs youtube-dl --rm-cache-dir only when checkDependencies confirms the tools, which may
     * first open the missing-files dialog with links from a DownloadUrls built without arguments.
     * The process output is not read; the method just waits up to three minutes.
     */
    public void cleanCache() throws FileCreationException, IOException, InterruptedException {
        if (checkDependencies(new DownloadUrls())) {
            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
            cmdvector.add("--rm-cache-dir");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));
            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
            Process youtubeCacheClean = processBuilder.start();
            youtubeCacheClean.waitFor(3, TimeUnit.MINUTES);
        }
    }

    public void setCurrentDirectoryPath(final String newDirectoryPath) {
        this.currentDirectoryPath = newDirectoryPath;
    }

    /**
     * Refreshes youtubeDlFile from the tools directory on every call, even when the file is
     * missing, then returns true at once if ffmpeg, ffprobe and youtube-dl all exist. Otherwise it
     * opens the missing-files dialog behind the blocking rectangle and returns its result, or
     * false when the dialog gives none.
     */
    public boolean checkDependencies(DownloadUrls downloadUrls) throws FileCreationException {
        LOGGER.info(() -> "Check for depended files are available");
        Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
        Pair<Path, Boolean> youtubeDl = FileUtils.youtubeDlExist(directory);
        youtubeDlFile = youtubeDl.getKey();
        if (!FileUtils.ffmpegExist(directory).getValue() || !FileUtils.ffprobeExist(directory).getValue() || !youtubeDl.getValue()) {
            LOGGER.info("Necessary file is missing - show alert");

            BlockingRectangle.getInstance().showBlockingRectangle(true);
            Optional<Boolean> additionalFilesAdded = openAdditionalFilesAlert(directory, downloadUrls);
            BlockingRectangle.getInstance().showBlockingRectangle(false);

            return additionalFilesAdded.orElse(false);
        }

        return true;
    }

    /**
     * Lists each required tool with a red cross, turns a cross into a green check once its file
     * shows up in the directory, and closes itself when all are present. Any way of closing
     * returns the allFilesAdded flag, which only the watcher sets, so cancelling gives false,
     * while a failure setting up the watcher gives empty.
     */
    public Optional<Boolean> openAdditionalFilesAlert(Path directory, DownloadUrls downloadUrls) {
        final AtomicBoolean allFilesAdded = new AtomicBoolean(false);

        final Dialog additionalFilesDialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.title"), Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.content"), true);
        additionalFilesDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Hiding OK leaves only Cancel visible, so a true result can come only from the watcher
        // closing the dialog.
        additionalFilesDialog.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);

        VBox dialogContent = new VBox(10);

        FontAwesomeIcon timesCircle = FontAwesomeIcon.TIMES_CIRCLE;
        // All three rows start with this red style; checkFilesInDirectory later swaps the icon at
        // child index 0 of a row for a green check.
        String style = String.format("-fx-text-fill: %s;-fx-fill: %s;-fx-font-family: %s; -fx-font-size: %s;", "red", "red", timesCircle.getFontFamily(), "1.5em");

        //FFmpeg
        HBox ffmpegFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text(FileUtils.FFMPEG_EXE));
        ffmpegFileHBox.setAlignment(Pos.CENTER_LEFT);

        HBox ffprobeFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text(FileUtils.FFPROBE_EXE));
        ffprobeFileHBox.setAlignment(Pos.CENTER_LEFT);

        Hyperlink ffmpegHyperlink = new Hyperlink(downloadUrls.getFfmpegUrl());
        ffmpegHyperlink.setOnAction(event -> {
            Controller.openExternalWebsite(downloadUrls.getFfmpegUrl());
        });

        TextFlow descriptionFFMpegDownload = new TextFlow(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part1")),
                ffmpegHyperlink, new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part2")));
        Separator separator = new Separator();
        descriptionFFMpegDownload.setPrefWidth(400);
        descriptionFFMpegDownload.setPadding(new Insets(0, 0, 5, 30));

        //youtube-dl
        HBox youtubeDlFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text("youtube-dl.exe / youtube-dlc.exe"));
        youtubeDlFileHBox.setAlignment(Pos.CENTER_LEFT);

        Hyperlink youtubeDlHyperlink = new Hyperlink(downloadUrls.getYoutubeDlUrl());
        Tooltip tooltip = new Tooltip(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.youtubedl.tooltip"));
        tooltip.setShowDelay(Duration.millis(50));
        youtubeDlHyperlink.setTooltip(tooltip);
        youtubeDlHyperlink.setOnAction(event -> {
            Controller.openExternalWebsite(downloadUrls.getYoutubeDlUrl());
        });

        TextFlow descriptionYoutubeDlDownload = new TextFlow(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.youtubedl.instruction")),
                youtubeDlHyperlink);
        descriptionYoutubeDlDownload.setPrefWidth(400);
        descriptionYoutubeDlDownload.setPadding(new Insets(0, 0, 5, 30));

        Hyperlink directoryHyperlink = new Hyperlink(directory.toString());
        // Opens the tools directory in the system file browser so the user can copy the files in;
        // a failure is only logged.
        directoryHyperlink.setOnAction(event -> {
            try {
                Desktop.getDesktop().open(directory.toFile());
            } catch (IOException ioException) {
                IPropertyHandler.logger.error("Cannot open Directory " + directory.toString(), ioException);
            }
        });

        TextFlow copyInstructions = new TextFlow(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part1")),
                directoryHyperlink, new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part2")));
        copyInstructions.setPrefWidth(400);
        copyInstructions.setPadding(new Insets(30, 0, 5, 0));

        dialogContent.getChildren().addAll(ffmpegFileHBox, ffprobeFileHBox, descriptionFFMpegDownload, separator,
                youtubeDlFileHBox, descriptionYoutubeDlDownload, copyInstructions);
        additionalFilesDialog.getDialogPane().setContent(dialogContent);

        // An initial listing marks files already present before any change event; if listing
        // fails, all rows keep their crosses until the watcher reports.
        try (Stream<Path> files = Files.list(directory)) {
            checkFilesInDirectory(files.map(p -> p.getFileName().toString()).collect(Collectors.toList()), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);
        } catch (IOException e) {
            IPropertyHandler.logger.error("Cannot list files of directory " + directory, e);
        }

        final FileSystem fs = directory.getFileSystem();
        try {
            // Each task blocks on take() until any create, modify or delete event in the directory
            // occurs, then returns a fresh listing. Each restart makes a new watch service, which
            // is closed when its task ends, and closing the dialog cancels the waiting task.
            Service<List<String>> youtubeDlCheckFilesService = new Service<List<String>>() {
                @Override
                protected Task<List<String>> createTask() {
                    return new Task<List<String>>() {
                        @Override
                        protected List<String> call() throws Exception {
                            try (WatchService watchService = fs.newWatchService()) {
                                directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                                watchService.take();
                            }
                            try (Stream<Path> files = Files.list(directory)) {
                                return files.map(p -> p.getFileName().toString()).collect(Collectors.toList());
                            }
                        }
                    };
                }
            };
            // Starts the first wait; the success handler below restarts the service after each
            // event until every file is found.
            youtubeDlCheckFilesService.start();
            // Cancelling on hide interrupts the take() in the running task, so the watcher stops
            // once the dialog is gone.
            additionalFilesDialog.setOnHidden(event -> youtubeDlCheckFilesService.cancel());
            youtubeDlCheckFilesService.setOnSucceeded(event -> {
                checkFilesInDirectory(youtubeDlCheckFilesService.getValue(), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);

                // This test decides whether to keep watching, while checkFilesInDirectory only
                // marks rows: ffmpeg and ffprobe must both be listed, plus at least one of the two
                // youtube-dl names. A listing with ffmpeg and youtube-dlc but no ffprobe, for
                // example, restarts the watcher.
                boolean hasMissingFiles = !youtubeDlCheckFilesService.getValue().contains(FileUtils.FFMPEG_EXE) || !youtubeDlCheckFilesService.getValue().contains(FileUtils.FFPROBE_EXE) || !CollectionUtils.containsAny(youtubeDlCheckFilesService.getValue(), Arrays.asList(FileUtils.YOUTUBE_DL_EXE, FileUtils.YOUTUBE_DLC_EXE));

                if (hasMissingFiles) {
                    // restart() builds a new task, so each file event leads to one fresh wait and
                    // listing.
                    youtubeDlCheckFilesService.restart();
                } else {
                    allFilesAdded.set(true);
                    additionalFilesDialog.close();
                }
            });
            additionalFilesDialog.setResultConverter(dialogButton -> allFilesAdded.get());
            return additionalFilesDialog.showAndWait();
        } catch (Exception e) {
            IPropertyHandler.logger.error("Cannot watch directory changes");
        }

        return Optional.empty();
    }

    /**
     * Copies the bundled resource under the youtube-dl name only when youtubeDlExist reports no
     * file, and assigns youtubeDlFile only when the copy leaves a file behind; otherwise the field
     * is assigned only by checkDependencies.
     */
    private void setYoutubeDlFile() throws FileCreationException, IOException {
        Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
        if (!FileUtils.youtubeDlExist(directory).getValue()) {
            Path youtubedl = FileUtils.copyFileToDirectory(directory, "youtube-dl/youtube-dl.exe", FileUtils.YOUTUBE_DL_EXE);
            if (Files.exists(youtubedl)) {
                youtubeDlFile = youtubedl;
            }
        }
    }

    /**
     * Returns true to go on when the server has no notice, when the stored last-seen time is not
     * before the notice's addedTime, when the user presses the default button, or when the server
     * cannot be read; dismissing the notice any other way returns false.
     */
    private boolean showAlertForNewDownloaderInformations() {
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        try {
            JSONObject informationJsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_INFORMATION_URL);
            if (!informationJsonObject.getBoolean("hasInformation")) {
                return true;
            }
            // Both the server's addedTime and the stored last-seen value must follow this pattern
            // for parsing to succeed.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime addedTimeFromServer = LocalDateTime.parse(informationJsonObject.getString("addedTime"), formatter);
            // A never-stored last-seen value falls back to IPropertyHandler.DEFAULT_DATE.
            LocalDateTime informationLastSeenFromProperties = LocalDateTime.parse(propertyFileHandler.getProperty("songDownloaderInformationLastSeen", IPropertyHandler.DEFAULT_DATE), formatter);

            if (informationLastSeenFromProperties.isBefore(addedTimeFromServer)) {
                BlockingRectangle.getInstance().showBlockingRectangle(true);
                String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                // The opt-out callback writes its state here; when true, the current time is saved
                // as last seen, so this notice stays hidden and only a later addedTime shows one
                // again.
                AtomicBoolean showInformationMessageAgain = new AtomicBoolean(false);
                Alert alert = StaticAlertHandler.createAlertWithOptOut(Alert.AlertType.INFORMATION,
                        Controller.resourceBundle.getString("youtubeDownloader.alert.information.title"), null,
                        informationJsonObject.getString("information_" + currentLanguage), Controller.resourceBundle.getString("youtubeDownloader.alert.information.optOutMessage"),
                        showInformationMessageAgain::set,
                        new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.next"), ButtonBar.ButtonData.YES),
                        new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE));

                // Only the next button counts, being the one whose YES data makes it the default;
                // the blocking rectangle is hidden on both branches.
                if (alert.showAndWait().filter(t -> t.getButtonData().isDefaultButton()).isPresent()) {
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                    if (showInformationMessageAgain.get()) {
                        propertyFileHandler.setProperty("songDownloaderInformationLastSeen", LocalDateTime.now().format(formatter));
                    }
                    return true;
                }
                BlockingRectangle.getInstance().showBlockingRectangle(false);
            } else {
                return true;
            }
        } catch (IOException e) {
            IPropertyHandler.logger.error("Cannot read youtube information url", e);
            return true;
        }
        return false;
    }

    /**
     * Only ever replaces icons with green checks; a row whose file is not listed keeps its current
     * icon. Index 0 of each row is its icon node, which matches how the rows are built in the
     * dialog.
     */
    private void checkFilesInDirectory(List<String> directoryFiles, HBox ffmpeg, HBox ffprobe, HBox youtubeDl) {
        FontAwesomeIcon checkCircleIcon = FontAwesomeIcon.CHECK_CIRCLE;

        String style = String.format("-fx-text-fill: %s;-fx-fill: %s;-fx-font-family: %s; -fx-font-size: %s;", "darkgreen", "darkgreen", checkCircleIcon.getFontFamily(), "1.5em");

        if (directoryFiles.contains(FileUtils.FFMPEG_EXE)) {
            ffmpeg.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains(FileUtils.FFPROBE_EXE)) {
            ffprobe.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains(FileUtils.YOUTUBE_DL_EXE) || directoryFiles.contains(FileUtils.YOUTUBE_DLC_EXE)) {
            youtubeDl.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
    }

    /**
     * Returns a FontAwesome glyph as a Text node, so its colour and size come entirely from the
     * given CSS string.
     */
    private Node createGlpyphsIcon(FontAwesomeIcon fontAwesomeIcon, String style) {
        Text icon = GlyphsDude.createIcon(fontAwesomeIcon);
        icon.setStyle(style);
        return icon;
    }

    /**
     * Builds the youtube-dl command line, streams its output to update progress and collect the
     * paths of produced files, then checks the error lines and logs the download. Returns the
     * collected paths, which stay empty if no destination or skip lines appear.
     */
    private List<String> downloadVideo(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        LOGGER.info(() -> "Start video download of " + songDownloaderObject.getDownloadLink());
        Vector<String> cmdvector = new Vector<>();
        cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
        cmdvector.add("--extract-audio");
        cmdvector.add("--no-call-home");
        // Without playlist options, --no-playlist limits a link that also names a playlist to the
        // single video; with options, only non-empty values are passed, so start 2 and end 5 give
        // --playlist-start 2 --playlist-end 5.
        if (songDownloaderObject.getPlaylistOptions() == null) {
            cmdvector.add("--no-playlist");
        } else {
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getStartVideo())) {
                cmdvector.add("--playlist-start");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getStartVideo());
            }
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getEndVideo())) {
                cmdvector.add("--playlist-end");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getEndVideo());
            }
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getVideoRange())) {
                cmdvector.add("--playlist-items");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getVideoRange());
            }
        }
        cmdvector.add("--audio-format");
        cmdvector.add("mp3");
        // --ignore-errors lets youtube-dl go on past failing items such as bad playlist entries,
        // and --ignore-config keeps user configuration files from changing these options.
        cmdvector.add("--ignore-errors");
        cmdvector.add("--ignore-config");
        // The proxy is added only for a non-empty httpsProxyUrl and is passed as url colon port,
        // so port 8080 appends :8080 to the url.
        if (propertyFileHandler.getProperty("httpsProxyUrl") != null && StringUtils.isNotEmpty(propertyFileHandler.getProperty("httpsProxyUrl"))) {
            cmdvector.add("--proxy");
            cmdvector.add(propertyFileHandler.getProperty("httpsProxyUrl") + ":" + propertyFileHandler.getProperty("httpsProxyPort"));
        }
        cmdvector.add("--audio-quality");
        cmdvector.add(songDownloaderObject.getAudioQuality().toString());
        cmdvector.add("--output");
        // youtube-dl expands the %(title)s.%(ext)s template, so each file is named after its video
        // title inside currentDirectoryPath.
        cmdvector.add(currentDirectoryPath + FileSystems.getDefault().getSeparator() + "%(title)s.%(ext)s");
        cmdvector.add(songDownloaderObject.getDownloadLink());

        final String[] cmdarray = new String[cmdvector.size()];
        cmdvector.toArray(cmdarray);
        LOGGER.info(() -> "Start download with youtube.dl " + Arrays.toString(cmdarray));
        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        Process youtubeDL = processBuilder.start();
        // Standard output is decoded as ISO-8859-1 and standard error as UTF-8; the collected file
        // paths come from standard output and so use the former decoding.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.ISO_8859_1));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(youtubeDL.getErrorStream(), StandardCharsets.UTF_8));
        // Standard error is collected on its own thread while standard output is read, so neither
        // pipe can fill up and block youtube-dl.
        List<String> errorLines = new Vector<>();
        Thread errorReader = new Thread(() -> stdError.lines().forEach(errorLines::add));
        errorReader.start();
        String s;
        List<String> filePath = new ArrayList<>();
        // This loop ends only when youtube-dl closes its output stream.
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info("youtube-dl output " + s);
            if (s.startsWith("[download]")) {
                // Group 2 captures the first number after the tag, e.g. "[download]  42.5% of
                // 3.1MiB" gives 42.5, stored as 0.425 for the progress property, and "100%" gives 1.
                Pattern pattern = Pattern.compile("\\[download\\](\\s)*(\\d+\\.?\\d*).*");
                Matcher m = pattern.matcher(s);
                if (m.find()) {
                    progressWrapper.set(Double.parseDouble(m.group(2)) / 100);
                } else {
                    //set progress to indeterminate progress
                    progressWrapper.set(-2);
                }
            }
            // After conversion youtube-dl names the target file on this line; stripping the prefix
            // leaves the path.
            if (s.startsWith("[ffmpeg] Destination: ")) {
                filePath.add(s.replace("[ffmpeg] Destination: ", ""));
            }
            // An mp3 that already exists is reported this way and still returned, so "[ffmpeg]
            // Post-process file a.mp3 exists, skipping" gives a.mp3.
            if (s.startsWith("[ffmpeg] Post-process file ")) {
                filePath.add(s.replace("[ffmpeg] Post-process file ", "").replace(" exists, skipping", ""));
            }
        }
        // Joining ensures every error line has been read before the checks below run.
        errorReader.join();
        // The private-video messages and warnings are only logged, while any other line on standard
        // error throws and skips the exit wait and the download log.
        for (String errorLine : errorLines) {
            if (errorLine.equalsIgnoreCase("ERROR: Private video") || errorLine.equalsIgnoreCase("Sign in if you've been granted access to this video")) {
                IPropertyHandler.logger.warn("Cannot download private video " + songDownloaderObject.getDownloadLink());
            } else if (errorLine.startsWith("WARNING")) {
                LOGGER.warn("Warning youtube downloader " + errorLine);
            } else {
                YoutubeDLException youtubeDLException = new YoutubeDLException("Error when try to download " + songDownloaderObject.getDownloadLink());
                LOGGER.error("Error youtube downloader " + errorLine, youtubeDLException);
                throw youtubeDLException;
            }
        }

        // The process is awaited only after its output closed; the exit code is just logged, so a
        // non-zero code alone does not fail the download.
        youtubeDL.waitFor(5, TimeUnit.MINUTES);
        IPropertyHandler.logger.info(() -> "Youtube-DL exit with code " + youtubeDL.exitValue());
        // Developer installs skip the remote log; otherwise the post runs on its own thread so the
        // caller gets the paths without waiting, and failures are only logged.
        if (!propertyFileHandler.isDeveloper()) {
            Task<Void> songDownloadLogTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    logVideoDownload(songDownloaderObject);
                    return null;
                }
            };
            songDownloadLogTask.setOnFailed(event -> {
                IPropertyHandler.logger.error("Error sending song download logs", songDownloadLogTask.getException());
            });

            new Thread(songDownloadLogTask).start();
        }
        return filePath;
    }

    /**
     * Posts the link, title, source and length of the video, plus the user id when user data is
     * present, as JSON to the download log endpoint; exceptions propagate to the calling task's
     * failure handler.
     */
    private void logVideoDownload(SongDownloaderObject video) throws Exception {
        JSONObject params = new JSONObject();
        final Optional<UserData> userData = UserController.getInstance().getUserData();
        userData.ifPresent(data -> {
            params.put("userid", data.getId());
        });
        params.put("video", video.getDownloadLink());
        params.put("title", video.getVideoInformation().getTitle());
        params.put("source", video.getVideoInformation().getVideoSource().toString());
        params.put("length", video.getVideoInformation().getLength());

        PostHandler postHandler = new PostHandler("https://rest.audiolabel.example/api/v1/songdownload/log");
        postHandler.sendJSONPost(params);
    }

}
