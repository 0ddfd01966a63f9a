/*
 * Builds and shows a JavaFX dialog where the user enters a link or search text, checks the song or
 * playlist found for it, collects several videos in a download list, and gets back the
 * SongDownloaderObject requests to run. Each change to the URL field starts two background
 * lookups: one for the VideoInformation of the text and one for autocomplete suggestions. Pressing
 * Enter on text that is not a URL, or picking a suggestion, starts a video search whose results
 * fill a three-column grid. The observable downloadList is the shared state, and the search grid,
 * the list tab, its table and the list button all follow it through one listener.
 * createSongDownloadDialog wires everything up before showAndWait, and its result converter turns
 * the pressed button into one request for the current link or one request per list entry.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.customElements.AutoCompleteTextField;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.FXHyperlinkCell;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;
import mp3tag.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

class SongDownloaderDialog {

  /**
   * Prefix that the search grid and its context menu join with a video id to form the link they
   * put into the text field, and that list entries are compared against.
   */
  public static final String YOUTUBE_VIDEO_URL = "https://youtube.com/watch?v=";
  private static final Logger LOGGER = LogManager.getLogger(SongDownloaderDialog.class);
  private static final int DIALOG_PREF_WIDTH = 550;
  private static final String DEFAULT_QUALITY = "0";
  /**
   * Preselected value of the 0 to 9 quality choice box, read once from the property file; a
   * non-numeric stored value makes Integer.parseInt throw in the constructor.
   */
  private final int defaultQuality;
  private final boolean startTagSearchAfterDownload;
  private final Label downloadListHintText;
  private YoutubeSearchController youtubeSearchController = new YoutubeSearchController();
  /**
   * Videos queued for a batch download. The table is built directly on this list, so adding or
   * removing an entry updates the table, the tab count and the search-grid buttons through the
   * listener in createSongDownloadDialog.
   */
  private ObservableList<VideoInformation> downloadList = FXCollections.observableArrayList();
  private AutoCompleteTextField downloadUrlTextField;
  private ScrollPane searchResultsScrollPane;
  private GridPane searchResultsGridPane;
  private ProgressBar searchingSongInProgress;
  private Label searchDescriptionLabel;
  /**
   * Stays null until the first video search succeeds; the download-list listener checks for null
   * before it rebuilds the grid from these results.
   */
  private List<SongSearchObject> searchResults;
  private TableView<VideoInformation> downloadListTable;
  /**
   * Stored in a field, unlike the "download now" button, because handleDownloadListTab enables it
   * and relabels it with the list size.
   */
  private Button downloadListButton;
  private Tab videoOptions;
  private Tab searchSong;
  private Tab downloadListTab;
  // Set when "download now" is asked for while the information of the link is still looked up
  private boolean downloadAfterLookup;

  /**
   * Reads the two stored defaults (quality "0" and tag search false when unset) and builds the
   * controls that other methods also touch. The dialog itself and its tabs are built only later in
   * createSongDownloadDialog.
   */
  public SongDownloaderDialog() {
    PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
    this.defaultQuality = Integer.parseInt(propertyFileHandler.getProperty("songDownloaderQuality", DEFAULT_QUALITY));
    this.startTagSearchAfterDownload = Boolean.parseBoolean(
        propertyFileHandler.getProperty("songDownloaderStartTagSearch", "false"));

    downloadUrlTextField = new AutoCompleteTextField();
    downloadUrlTextField.setPromptText(Controller.resourceBundle.getString(
        "youtubeDownloader.dialog.textField"));
    downloadUrlTextField.setFont(new Font(18));

    searchResultsScrollPane = new ScrollPane();
    searchResultsScrollPane.setMaxHeight(200);
    searchResultsScrollPane.setFitToWidth(true);

    searchResultsGridPane = new GridPane();
    searchResultsGridPane.setHgap(10);
    searchResultsGridPane.setVgap(10);

    searchingSongInProgress = new ProgressBar();
    searchingSongInProgress.setVisible(false);
    searchingSongInProgress.setPrefWidth(DIALOG_PREF_WIDTH);
    searchingSongInProgress.getStyleClass().add("progress-bar--small");

    searchDescriptionLabel = new Label(
        Controller.resourceBundle.getString("youtubeDownloader.tabs.search.results.label"));
    searchDescriptionLabel.setVisible(false);
    searchDescriptionLabel.setPadding(new Insets(0, 0, 0, 0));
    searchDescriptionLabel.setFont(new Font(10));

    downloadListHintText = new Label(
        Controller.resourceBundle.getString("youtubeDownloader.tabs.list.hint"));
    downloadListHintText.setStyle("-fx-font-size: 16");
    downloadListHintText.setMaxWidth(DIALOG_PREF_WIDTH);
    downloadListHintText.setWrapText(true);
  }

  /**
   * Splits milliseconds into whole minutes and leftover seconds, padding the seconds to two
   * digits: 125000 ms gives 2 minutes, 125 minus 120 gives 5 seconds, so the result is "2:05".
   * Minutes are not wrapped into hours, so 3600000 ms gives "60:00".
   */
  public static String formatTime(long time) {
    long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
        TimeUnit.MILLISECONDS.toMinutes(time));
    return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(time), seconds);
  }

  /**
   * Returns an empty Optional when the converter yields null (Cancel or closing the dialog).
   * Otherwise it returns a one-element list for "download now" or one element per entry for the
   * list button.
   */
  public Optional<List<SongDownloaderObject>> createSongDownloadDialog() {
    @NotNull Dialog<List<SongDownloaderObject>> dialog = StaticDialogHandler.buildDialog(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.title"),
        Controller.resourceBundle.getString("youtubeDownloader.dialog.content"), true);

    LOGGER.info("Open Song Downloader Dialog");

    dialog.setWidth(DIALOG_PREF_WIDTH);

    ButtonType downloadNowButton = new ButtonType(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton"));
    ButtonType downloadListButtonType = new ButtonType(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton"));
    dialog.getDialogPane()
        .getButtonTypes()
        .addAll(ButtonType.CANCEL, downloadNowButton, downloadListButtonType);
    FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

    final Button downloadVideoButton = (Button) dialog.getDialogPane().lookupButton(downloadNowButton);
    downloadListButton = (Button) dialog.getDialogPane().lookupButton(downloadListButtonType);
    // Stays disabled until handleDownloadListTab finds at least one entry in downloadList.
    downloadListButton.setDisable(true);

    downloadVideoButton.setPrefWidth(200);
    downloadListButton.setPrefWidth(100);

    VBox downloadSongVBox = new VBox(1);
    downloadSongVBox.setPrefWidth(DIALOG_PREF_WIDTH);
    downloadSongVBox.setPadding(new Insets(0, 10, 15, 10));

    Label downloadUrlLabel = new Label(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.textField"));

    VBox songOptionsVBox = new VBox(10);
    songOptionsVBox.setPadding(new Insets(10, 10, 10, 10));

    VBox songInformationVBox = new VBox(5);
    songInformationVBox.setPadding(new Insets(5, 5, 5, 5));
    ScrollPane scrollPane = new ScrollPane();
    scrollPane.setContent(songInformationVBox);
    scrollPane.setMaxHeight(150);
    scrollPane.setPrefHeight(150);

    HBox audioQualityBox = new HBox(20);
    audioQualityBox.setAlignment(Pos.CENTER_RIGHT);
    final ChoiceBox<Integer> audioQuality = new ChoiceBox<>(
        FXCollections.observableArrayList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
    audioQuality.setValue(defaultQuality);
    audioQualityBox.getChildren().addAll(new Label(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.textFieldQuality")), audioQuality);

    HBox startSongSearchBox = new HBox(20);
    startSongSearchBox.setAlignment(Pos.CENTER_RIGHT);
    final CheckBox startTagSearchCheckbox = new CheckBox(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.checkboxSongSearch"));
    startTagSearchCheckbox.setSelected(startTagSearchAfterDownload);

    HBox audioQualityHBox = new HBox(1, audioQualityBox);
    audioQualityHBox.setPrefWidth(DIALOG_PREF_WIDTH);
    audioQualityHBox.setAlignment(Pos.CENTER_LEFT);

    HBox startTagSearchCheckboxHBox = new HBox(1, startTagSearchCheckbox);
    startTagSearchCheckboxHBox.setPrefWidth(DIALOG_PREF_WIDTH);
    startTagSearchCheckboxHBox.setAlignment(Pos.CENTER_RIGHT);

    HBox songOptionsHBox = new HBox(5, audioQualityHBox, startTagSearchCheckboxHBox);
    songOptionsHBox.setPrefWidth(DIALOG_PREF_WIDTH);
    songOptionsHBox.setAlignment(Pos.CENTER);

    // The icon button next to the text field. It is shown only while the current text has resolved
    // to VideoInformation, and it adds that text as a list entry.
    Button addURLToDownloadlistButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), false,
        Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
    addURLToDownloadlistButton.setVisible(false);

    HBox downloadUrlHBox = new HBox(20, downloadUrlTextField, addURLToDownloadlistButton);
    downloadUrlHBox.setPrefWidth(600);
    downloadUrlHBox.setAlignment(Pos.CENTER_LEFT);
    downloadUrlTextField.setPrefWidth(600);

    downloadSongVBox.getChildren().addAll(downloadUrlLabel, downloadUrlHBox, searchingSongInProgress);

    songOptionsVBox.getChildren().addAll(songOptionsHBox);
    downloadSongVBox.setAlignment(Pos.CENTER_LEFT);

    // Tab 1 - Search Song
    VBox searchSongVBox = new VBox(1);
    searchSongVBox.setPadding(new Insets(10, 10, 10, 10));
    searchSongVBox.getChildren().addAll(searchDescriptionLabel, searchResultsScrollPane);
    searchSongVBox.setPrefHeight(200);

    // Tab 3 - Download List
    VBox downloadListVBox = new VBox(1);
    downloadListVBox.setPadding(new Insets(10, 0, 10, 0));
    downloadListTable = new TableView<>(downloadList);

    TableColumn<VideoInformation, String> sourceColumn = new TableColumn<>("Source");
    sourceColumn.setCellValueFactory(new PropertyValueFactory<>("videoSource"));
    TableColumn<VideoInformation, String> authorColumn = new TableColumn<>("Author");
    authorColumn.setCellValueFactory(new PropertyValueFactory<>("author"));
    TableColumn<VideoInformation, String> titleColumn = new TableColumn<>("Title");
    titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));
    TableColumn<VideoInformation, String> lengthColumn = new TableColumn<>("Länge");
    lengthColumn.setCellValueFactory(new PropertyValueFactory<>("lengthMinutes"));
    TableColumn<VideoInformation, Hyperlink> urlColumn = new TableColumn<>("URL");
    urlColumn.setCellValueFactory(new PropertyValueFactory<>("urlHyperlink"));
    urlColumn.setCellFactory(new FXHyperlinkCell<>());

    sourceColumn.setPrefWidth(80);
    // The source, length and action columns take a fixed 80 + 40 + 30 = 150 pixels, and the rest
    // is shared out: at a table width of 550, author and title get (550 − 150) / 4 = 100 each and
    // the URL gets 200.
    authorColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
    titleColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
    lengthColumn.setPrefWidth(40);
    urlColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(2));

    TableColumn<VideoInformation, Boolean> actionColumn = new TableColumn<>("");
    actionColumn.setPrefWidth(30);
    // Yields true for every row that holds an item; ButtonCell only checks whether the cell is
    // empty, so the value is a placeholder that lets the cell be updated.
    actionColumn.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue() != null));
    actionColumn.setCellFactory(column -> new ButtonCell());

    downloadListTable.getColumns().addAll(actionColumn, sourceColumn, authorColumn, titleColumn, lengthColumn, urlColumn);
    downloadListTable.setPrefHeight(200);
    // Hidden and left out of layout until handleDownloadListTab swaps it with the hint text once
    // the list has entries.
    downloadListTable.setVisible(false);
    downloadListTable.setManaged(false);

    downloadListVBox.getChildren().addAll(downloadListHintText, downloadListTable);

    // Tab Creation
    videoOptions = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.videoInformation"), songOptionsVBox);
    searchSong = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.search"), searchSongVBox);
    downloadListTab = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.list"), downloadListVBox);

    // TabPane Creation
    TabPane tabs = new TabPane(searchSong, videoOptions, downloadListTab);
    tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    downloadListButton.setVisible(false);
    downloadVideoButton.setVisible(false);

    // Holds the lookup result for the latest text, in a holder that the lambdas can share. It is
    // null before the first success and is set to null again when a lookup for the current text
    // returns nothing.
    AtomicReference<VideoInformation> songInformation = new AtomicReference<>();
    // Each tab shows only its own button: "download now" on the video-options tab and the list
    // button on the list tab. While nothing has been looked up, switching tabs sends focus back to
    // the text field.
    tabs.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
      downloadListButton.setVisible(newTab == downloadListTab);
      downloadVideoButton.setVisible(newTab == videoOptions);
      if (songInformation.get() == null) {
        Platform.runLater(() -> downloadUrlTextField.requestFocus());
        downloadVideoButton.setDisable(true);
      }
    });

    // Picking an autocomplete entry runs a video search for the field's text; startVideoSearch
    // returns a Void null so it can serve as this function.
    downloadUrlTextField.setOptionChoosenFunction(option -> {
      LOGGER.info(() -> "Choose option " + option + " from video search");
      return startVideoSearch(downloadVideoButton);
    });

    // The tab, table and list button follow every change of the list; the result grid is rebuilt
    // only once a search has filled it.
    downloadList.addListener((ListChangeListener<? super VideoInformation>) c -> {
      handleDownloadListTab();
      if (searchResults != null) {
        updateSearchResults(downloadVideoButton);
      }
    });

    // The keys "all" and "custom" are what the range handler and the result converter compare
    // against; the texts come from the resource bundle.
    ObservableList<PlayListChoice> playListChoiceBoxData = FXCollections.observableArrayList(
        new PlayListChoice("all", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.all")),
        new PlayListChoice("custom", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.custom")));
    ChoiceBox<PlayListChoice> playListChoiceChoiceBox = new ChoiceBox<>(playListChoiceBoxData);
    playListChoiceChoiceBox.getSelectionModel().selectFirst();

    // One range field shared by every playlist lookup and by the result converter, so its text
    // survives across lookups and applies to all playlist entries in a list download.
    TextField songRangeTextField = new TextField();

    downloadUrlTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      // A half-transparent rectangle, sized to the result grid at the moment the text changed,
      // lies over the grid while this lookup runs. Both completion handlers remove it.
      Rectangle rectangle = new Rectangle(0, 0, searchResultsGridPane.getWidth(), searchResultsGridPane.getHeight());
      rectangle.setFill(Paint.valueOf("#9d9e9d"));
      rectangle.setOpacity(0.5);
      LOGGER.info("Add download url " + newValue);
      // "download now" waits for the information of the new text.
      downloadVideoButton.setDisable(true);
      downloadAfterLookup = false;
      // Each text change starts its own lookup task. Several can be in flight at once, and only
      // the one for the current text sets songInformation.
      Platform.runLater(() -> {
        Task<VideoInformation> getSongInformation = new Task<>() {
          @Override
          protected VideoInformation call() {
            LOGGER.info(() -> "Download url has been changed from " + oldValue + " to " + newValue);
            LOGGER.info(() -> "Search for Song Information");
            return youtubeSearchController.searchSongInformation(newValue);
          }
        };

        // Runs on the FX thread. A result for text that has since changed only removes its
        // overlay, so a slow lookup cannot replace the information of the newer text.
        getSongInformation.setOnSucceeded(e -> {
          searchResultsGridPane.getChildren().remove(rectangle);
          if (!newValue.equals(downloadUrlTextField.getText())) {
            return;
          }
          songInformation.set(getSongInformation.getValue());
          if (songInformation.get() != null) {
            addURLToDownloadlistButton.setVisible(true);
            if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
              // For a playlist link the user picks between the whole playlist and the single
              // video, and the two buttons set the source. The branches below decide the layout
              // from the source as it stands after this call.
              StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                  Controller.resourceBundle.getString("youtubeDownloader.playlist.question.title"),
                  Controller.resourceBundle.getString("youtubeDownloader.playlist.question.content"),
                  new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.playlist")),
                  () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE_PLAYLIST),
                  new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.song")),
                  () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE), false
              );
            }
            // Rebuilt from scratch on each successful lookup, so rows from an earlier video or
            // playlist never pile up.
            songInformationVBox.getChildren().clear();
            if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
              startTagSearchCheckbox.setVisible(true);
              downloadVideoButton.setText(Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton"));
              songInformationVBox.getChildren().addAll(
                  new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.title") + ": "),
                      new Text(songInformation.get().getTitle())),
                  new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.duration") + ": "),
                      new Text(formatTime(songInformation.get().getLength()))),
                  new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.author") + ": "),
                      new Text(songInformation.get().getAuthor())),
                  new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.description") + ": "),
                      new Text(songInformation.get().getDescription())));
            } else if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
              startTagSearchCheckbox.setVisible(false);
              downloadVideoButton.setText(Controller.resourceBundle.getString("youtubeDownloader.playlist.downloadButton"));

              Text headline = new Text("Youtube-Playlist");
              headline.setFont(Font.font("Verdana", FontWeight.BOLD, 16));
              Label labelRange = new Label(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.range"));
              labelRange.setPrefWidth(330);

              HBox rangeOptionHbox = new HBox(20, labelRange, songRangeTextField,
                  new Text(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.range.description")));
              rangeOptionHbox.setAlignment(Pos.CENTER_LEFT);

              Label videosToDownloadLabel = new Label(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.videosToDownload"));
              videosToDownloadLabel.setPrefWidth(330);
              HBox playlistDownloadOptionHBox = new HBox(20, videosToDownloadLabel, playListChoiceChoiceBox);
              playlistDownloadOptionHBox.setAlignment(Pos.CENTER_LEFT);

              songInformationVBox.getChildren().addAll(new HBox(headline), playlistDownloadOptionHBox);
              // The handler is replaced on every playlist result, so a "custom" selection adds only
              // the range row of the current layout.
              playListChoiceChoiceBox.setOnAction(event -> {
                if (playListChoiceChoiceBox.getValue().getChoiceKey().equals("custom")) {
                  songInformationVBox.getChildren().add(rangeOptionHbox);
                } else {
                  songInformationVBox.getChildren().remove(rangeOptionHbox);
                }
              });
            } else {
              // For any other source the information panel is taken away, yet the download button
              // below is still enabled for it.
              songOptionsVBox.getChildren().remove(scrollPane);
            }
            if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ||
                songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
              // The panel may have been removed by an earlier failed or non-video lookup, so it is
              // added back only when it is missing, which avoids adding the same node twice.
              if (!songOptionsVBox.getChildren().contains(scrollPane)) {
                songOptionsVBox.getChildren().add(scrollPane);
              }
              tabs.getSelectionModel().select(videoOptions);
            }
            downloadVideoButton.setDisable(false);
            // Set by Enter or the "download now" menu item while the lookup was still running;
            // firing now finishes that request with the fresh information, and closes the dialog
            // through the result converter.
            if (downloadAfterLookup) {
              downloadVideoButton.fire();
            }
          } else {
            // A lookup that yields null for the current text clears everything that depends on it,
            // so "download now" cannot be pressed.
            addURLToDownloadlistButton.setVisible(false);
            searchResultsGridPane.getChildren().remove(rectangle);
            songOptionsVBox.getChildren().remove(scrollPane);
            downloadVideoButton.setDisable(true);
          }
        });
        getSongInformation.setOnFailed(e -> {
          searchResultsGridPane.getChildren().remove(rectangle);
          if (!newValue.equals(downloadUrlTextField.getText())) {
            return;
          }
          songOptionsVBox.getChildren().remove(scrollPane);
          downloadVideoButton.setDisable(true);
        });
        searchResultsGridPane.getChildren().add(rectangle);
        new Thread(getSongInformation).start();
      });
    });
    // Looks the current text up again, synchronously, instead of reusing songInformation, and
    // appends the result. The list listener then refreshes the table, the counts and the grid.
    addURLToDownloadlistButton.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> downloadList.add(
        youtubeSearchController.searchSongInformation(downloadUrlTextField.getText())));
    // A second, separate listener that refills the autocomplete entries for every non-empty text
    // on its own thread, apart from the information lookup above.
    downloadUrlTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      if (StringUtils.isNotEmpty(newValue)) {
        new Thread(() -> {
          downloadUrlTextField.getEntries().clear();
          downloadUrlTextField.getEntries().addAll(youtubeSearchController.youtubeAutocompleteList(newValue));
        }).start();
      }
    });
    VBox dialogVBox = new VBox(downloadSongVBox, tabs);
    VBox.setVgrow(tabs, Priority.ALWAYS);
    dialog.getDialogPane().setContent(dialogVBox);

    // A valid URL is downloaded directly, or once its information has come, any other text starts
    // a video search
    downloadUrlTextField.setOnKeyPressed(event -> {
      if (event.getCode().equals(KeyCode.ENTER)) {
        try {
          //noinspection ResultOfMethodCallIgnored
          new URL(downloadUrlTextField.getText());
          // new URL only checks the syntax. If the lookup for this text is still running, the
          // button is disabled and fire() does nothing, so the flag asks the success handler to
          // fire it once the information has arrived.
          downloadAfterLookup = downloadVideoButton.isDisabled();
          downloadVideoButton.fire();
        } catch (MalformedURLException e) {
          // Text that cannot be parsed as a URL, for example "some artist song", is sent to the
          // video search instead.
          startVideoSearch(downloadVideoButton);
        }
      }
    });

    // Deferred so the focus request runs after the dialog has been shown and laid out.
    Platform.runLater(downloadUrlTextField::requestFocus);

    // The "download now" path reads songInformation without a null check. The button is enabled
    // only after a non-null lookup result for the current text.
    dialog.setResultConverter(dialogButton -> {
      if (dialogButton == downloadNowButton) {
        // For a playlist the options come from the choice box: "all" gives default PlaylistOptions
        // and "custom" passes the range text. For a single video the options are null.
        return List.of(new SongDownloaderObject(downloadUrlTextField.getText(), audioQuality.getValue(), startTagSearchCheckbox.isSelected(),
            songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ?
                (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all") ? new PlaylistOptions() : new PlaylistOptions(songRangeTextField.getText()))
                : null, songInformation.get()));
      } else if (dialogButton == downloadListButtonType) {
        List<SongDownloaderObject> songDownloaderObjects = new ArrayList<>();
        // Each entry uses its own URL and VideoInformation, but the quality, tag-search flag and
        // playlist choice are shared from the dialog's current controls.
        downloadList.forEach(v -> songDownloaderObjects.add(new SongDownloaderObject(v.getUrl(), audioQuality.getValue(), startTagSearchCheckbox.isSelected(),
            v.getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ?
                (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all") ? new PlaylistOptions() : new PlaylistOptions(songRangeTextField.getText()))
                : null, v)));
        return songDownloaderObjects;
      }
      return null;
    });

    // Open Dialog
    checkForLinksInDownloadFile();
    // Needed even when nothing was imported, because the listener never fired then: this sets the
    // "(0)" counts, keeps the hint visible and keeps the list button disabled.
    handleDownloadListTab();

    return dialog.showAndWait();
  }

  /**
   * Each non-empty line of the pending-download file is resolved to VideoInformation and queued,
   * unless it is not a recognised source or its lookup fails. The file is then deleted, so its
   * links are imported only once. Read or delete errors are printed and otherwise ignored.
   */
  private void checkForLinksInDownloadFile() {
    try {
      Path path = Paths.get(FileUtils.MP3_TAGS_FILES_DIRECTORY, "download_list.txt");
      if (Files.exists(path)) {
        List<String> strings = Files.readAllLines(path);
        // Each lookup here runs one after another on the calling thread before the dialog opens;
        // null results are dropped before they reach the list.
        strings.stream().filter(StringUtils::isNotEmpty).map(youtubeSearchController::searchSongInformation)
            .filter(Objects::nonNull).forEach(downloadList::add);
        Files.deleteIfExists(path);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * An empty field just clears the grid. Otherwise the grid is cleared, the progress bar is shown,
   * and a background search for the current text is started; its success handler stores the
   * results and rebuilds the grid.
   */
  private Void startVideoSearch(Button downloadNowButton) {
    if (downloadUrlTextField.getText().isEmpty()) {
      searchResultsGridPane.getChildren().clear();
      return null;
    }

    LOGGER.info(() -> "Start video search for " + downloadUrlTextField.getText());
    searchResultsGridPane.getChildren().clear();
    searchingSongInProgress.setVisible(true);
    Task<List<SongSearchObject>> searchVideos = new Task<>() {
      @Override
      protected List<SongSearchObject> call() {
        // Reads the text field when the task runs, not when the search was started.
        return youtubeSearchController.searchYoutubeVideo(downloadUrlTextField.getText());
      }
    };
    new Thread(searchVideos).start();

    searchVideos.setOnSucceeded(e -> {
      searchingSongInProgress.setVisible(false);
      searchResults = searchVideos.getValue();
      LOGGER.info("Song search succeeded");
      updateSearchResults(downloadNowButton);
    });

    return null;
  }

  /**
   * Switches between the hint text and the table depending on whether the list is empty, and adds
   * the list size to the tab title and button, for example "(3)". The tab title is also shown in
   * bold for five seconds to point out the change.
   */
  private void handleDownloadListTab() {
    if (!downloadList.isEmpty()) {
      toggleControls(downloadListTable, downloadListHintText);
      downloadListButton.setDisable(false);
    } else {
      toggleControls(downloadListHintText, downloadListTable);
      downloadListButton.setDisable(true);
    }
    downloadListTab.setText(
        Controller.resourceBundle.getString("youtubeDownloader.tabs.list") + " (" + downloadList.size() + ")");
    downloadListButton.setText(
        Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton") + " (" + downloadList.size() + ")");
    downloadListTab.setStyle("-fx-font-weight: bold;");
    PauseTransition delay = new PauseTransition(Duration.seconds(5));
    delay.setOnFinished(event -> downloadListTab.setStyle("-fx-font-weight: normal;"));
    delay.play();
  }

  /**
   * Rebuilds the whole grid from searchResults and the current downloadList. For that reason add
   * and remove clicks only change the list and leave the button swap to this rebuild, which the
   * list listener triggers.
   */
  private void updateSearchResults(Button downloadNowButton) {
    // Detaches the grid before clearing and refilling it; the grid is attached again only when
    // there are results, and otherwise a no-results text takes its place.
    searchResultsScrollPane.setContent(null);
    searchResultsGridPane.getChildren().clear();
    for (int i = 0; i < searchResults.size(); i++) {
      Label titleLabel = new Label(StringEscapeUtils.unescapeHtml4(searchResults.get(i).getTitle()));
      titleLabel.setWrapText(true);
      titleLabel.setMaxSize(150, 50);

      VBox downloadButtonVBox = new VBox(5);
      Button addToDownloadListButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), true,
          Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
      Button deleteSongFromDownloadListButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.TRASH, "1em"), true,
          Controller.resourceBundle.getString("youtubeDownloader.button.removeSongFromList.tooltip"));
      // Every result starts by showing the add button and hiding the remove button; the check
      // further down swaps them when the video's link is already in the list.
      toggleControls(addToDownloadListButton, deleteSongFromDownloadListButton);

      final Button downloadSearchVideoNowButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.DOWNLOAD, "1em"), true,
          Controller.resourceBundle.getString("youtubeDownloader.button.downloadSearchedVideo.tooltip"));
      downloadButtonVBox.getChildren().addAll(addToDownloadListButton, deleteSongFromDownloadListButton, downloadSearchVideoNowButton);

      VBox videoResult = new VBox(5, new ImageView(searchResults.get(i).getImage()),
          new Text(searchResults.get(i).getLength()), titleLabel);
      videoResult.setAlignment(Pos.TOP_CENTER);
      videoResult.setPadding(new Insets(3, 5, 8, 5));
      Tooltip tooltip = new Tooltip(searchResults.get(i).getDescription());
      tooltip.setWrapText(true);
      tooltip.setMaxWidth(150);
      titleLabel.setTooltip(tooltip);
      videoResult.setCursor(Cursor.HAND);

      final ContextMenu videoResultContextMenu = new ContextMenu();
      MenuItem downloadNow = new MenuItem(
          Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.downloadnow"));
      // A copy of the loop index that the handlers can capture; each handler builds its link from
      // searchResults at the time of the click.
      final var finalI = i;
      downloadNow.setOnAction(event -> {
        downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId());
        // Setting new text starts a lookup and disables the button, so the flag is usually true
        // and the click is carried out once the lookup succeeds. If the text was already this
        // link, no change event fires and the button keeps its current state.
        downloadAfterLookup = downloadNowButton.isDisabled();
        downloadNowButton.fire();
      });
      MenuItem openVideo = new MenuItem(
          Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.openInBrowser"));
      openVideo.setOnAction(event -> Controller.openExternalWebsite(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId()));
      videoResultContextMenu.getItems().addAll(downloadNow, openVideo);

      videoResult.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
        if (mouseEvent.getButton() == MouseButton.PRIMARY) {
          downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId());
        }
      });
      videoResult.setOnContextMenuRequested(
          contextEvent -> videoResultContextMenu.show(videoResult, contextEvent.getScreenX(), contextEvent.getScreenY()));

      // Compares full link strings, so an entry counts as present only if its stored URL is
      // exactly the prefix followed by this video id.
      if (downloadList.stream().map(VideoInformation::getUrl).anyMatch(d -> d.equals(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId()))) {
        toggleControls(deleteSongFromDownloadListButton, addToDownloadListButton);
      }

      addToDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
          e -> downloadList.add(youtubeSearchController.searchSongInformation(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId())));
      deleteSongFromDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
        // Removes only the first entry whose URL matches, even if the same link was added more
        // than once.
        for (int j = 0; j < downloadList.size(); j++) {
          if (downloadList.get(j).getUrl().equals(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId())) {
            downloadList.remove(j);
            break;
          }
        }
      });
      downloadSearchVideoNowButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
          e -> downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(finalI).getVideoId()));
      final HBox searchResultHBox = new HBox(videoResult, downloadButtonVBox);
      // Grid position comes from the index: result 4 lands in column 4 % 3 = 1 and row 4 / 3 = 1.
      // Columns 0 and 1 get a right border as a divider, and column 2 gets none.
      if (i % 3 == 0 || i % 3 == 1) {
        searchResultHBox.setStyle(
            "-fx-border-style: segments(0,30,10,5,10,5,10,5,0,60); -fx-border-width: 0 1 0 0; -fx-border-color: #969696");
      }
      searchResultsGridPane.add(searchResultHBox, i % 3, i / 3);
    }
    if (searchResults.size() == 0) {
      searchDescriptionLabel.setVisible(false);
      searchResultsScrollPane.setContent(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialog.search.noresults")));
    } else {
      searchResultsScrollPane.setContent(searchResultsGridPane);
      searchDescriptionLabel.setVisible(true);
    }
  }

  /**
   * Sets both managed and visible, so the hidden control also gives up its layout space instead of
   * leaving a gap.
   */
  private void toggleControls(Control controlToShow, Control controlToHide) {
    controlToShow.setManaged(true);
    controlToShow.setVisible(true);
    controlToHide.setManaged(false);
    controlToHide.setVisible(false);
  }

  @NotNull
  private Button createVideoDownloadListButton(Text icon, boolean addPositioning, String tooltipText) {
    Button addToDownloadListButton = new Button("", icon);
    String style = "-fx-border-color: #565656; -fx-background-color: #90949f; -fx-text-fill: white; -fx-font-size: 14;";
    if (addPositioning) {
      style += "-fx-translate-x: -25;-fx-translate-y: 3";
    }
    addToDownloadListButton.setStyle(style);
    Tooltip addToDownloadListTooltip = new Tooltip();
    addToDownloadListTooltip.setText(tooltipText);
    addToDownloadListTooltip.setShowDelay(Duration.millis(10));
    addToDownloadListButton.setTooltip(addToDownloadListTooltip);
    return addToDownloadListButton;
  }

  /**
   * One entry of the playlist choice box. The key is what the code checks, and the text is what
   * the choice box shows through toString.
   */
  private static class PlayListChoice {
    private final String choiceKey;
    private String choiceText;

    public PlayListChoice(String choiceKey, String choiceText) {
      this.choiceKey = choiceKey;
      this.choiceText = choiceText;
    }

    public String getChoiceKey() {
      return choiceKey;
    }

    public String getChoiceText() {
      return choiceText;
    }

    public void setChoiceText(String choiceText) {
      this.choiceText = choiceText;
    }

    @Override
    public String toString() {
      return choiceText;
    }
  }

  /**
   * A trash-icon cell for the action column. Clicking it removes the row's item from downloadList,
   * and the shared listener then refreshes the table and counts.
   */
  private class ButtonCell extends TableCell<VideoInformation, Boolean> {
    final Button cellButton = new Button("", GlyphsDude.createIcon(FontAwesomeIcon.TRASH, "1em"));

    ButtonCell() {
      cellButton.setOnAction(event -> {
        // The table's items list is downloadList itself, so this row index refers to the same
        // element that is removed below.
        VideoInformation videoInformation = getTableView().getItems().get(getIndex());
        downloadList.remove(videoInformation);
      });
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
      // The super call must come first so that the cell's empty state and item are current before
      // the graphic is chosen. Empty rows get no button.
      super.updateItem(item, empty);

      if (!empty) {
        setGraphic(cellButton);
      } else {
        setGraphic(null);
      }
    }
  }
}
