/*
 * Builds a modal dialog that lines up the songs found online (left table) against the user's
 * selected files (right table), so each row pairs one found song with one file. The constructor
 * pads the shorter list until both have equal length, then pre-arranges the selected files by
 * title similarity. In the dialog the user reorders the right table by drag and drop, and one
 * shared scroll bar scrolls both tables to the same row index. On accept, the dialog returns the
 * reordered file list.
 */
package mp3tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.utils.StringSimilarity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlbumCompareController {

    /**
     * Custom clipboard format under which a dragged row's index travels from drag start to drop.
     */
    private final static DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
    /**
     * Backs the left table; after the constructor it may hold trailing null entries used as
     * padding.
     */
    private final ObservableList<Mp3TagObject> foundedSongs = FXCollections.observableArrayList();
    /**
     * Backs the right table; its order at accept time is the pairing result, and it may hold
     * EmptyMp3TableFile placeholders.
     */
    private final ObservableList<IMp3TableFile> selectedFiles = FXCollections.observableArrayList();
    private final ResourceBundle bundle;
    private final Logger logger = LogManager.getLogger(AlbumCompareController.class);


    /**
     * Pads whichever list is shorter so both end up the same size. For example, 10 found songs and
     * 8 files appends 2 EmptyMp3TableFile placeholders, while 8 songs and 10 files appends 2 nulls
     * to foundedSongs.
     */
    public AlbumCompareController(final List<Mp3TagObject> foundedSongs,
                                  final List<Mp3TableFile> selectedFiles) {
        this.foundedSongs.addAll(foundedSongs);
        this.selectedFiles.addAll(selectedFiles);
        if (foundedSongs.size() > selectedFiles.size()) {
            for (int i = 0; i < (foundedSongs.size() - selectedFiles.size()); i++) {
                this.selectedFiles.add(new EmptyMp3TableFile());
            }
        }
        if (foundedSongs.size() < selectedFiles.size()) {
            for (int i = 0; i < (selectedFiles.size() - foundedSongs.size()); i++) {
                this.foundedSongs.add(null);
            }
        }

        // Must run after padding: the sort swaps selectedFiles positions using indexes taken from
        // foundedSongs, which stays within range only while both lists have equal size.
        sortSelectedFilesBySimilarity();
        // Reads the shared bundle from Controller, so that field must be set before
        // createAlbumCompareWindow looks up any label text.
        bundle = Controller.resourceBundle;
    }

    /**
     * Blocks until the dialog closes and returns the live selectedFiles list when accepted, or an
     * empty Optional otherwise.
     */
    public Optional<List<IMp3TableFile>> createAlbumCompareWindow() {

        // The return dialog
        final Dialog<List<IMp3TableFile>> myDialog = new Dialog<>();
        myDialog.setTitle(bundle.getString("albumCompareWindow.headline"));
        // The dialog's own window is reused, and its scene is replaced further down with the
        // custom layout.
        final Stage stage = (Stage) myDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

        final BorderPane borderPane = new BorderPane();
        borderPane.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/albumCompare.css")));
        // The theme stylesheet name comes from the "Theme" property and falls back to theme.css.
        borderPane.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));

        // Headline
        final Label headline = new Label(bundle.getString("albumCompareWindow.headline"));
        headline.setFont(Font.font(20));
        final Label hint = new Label(bundle.getString("albumCompareWindow.hint"));

        // Headline Box
        final VBox topBox = new VBox(5, headline, hint);
        topBox.setAlignment(Pos.CENTER);
        borderPane.setTop(topBox);

        // Online Found Table
        final TableView<Mp3TagObject> albumSongsTable = new TableView<>();
        albumSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // With no selection model, rows in the found-songs table cannot be selected; only the
        // right table is interactive.
        albumSongsTable.setSelectionModel(null);
        final TableColumn<Mp3TagObject, String> trackNr = new TableColumn<>();
        trackNr.setSortable(false);
        trackNr.setMinWidth(30);
        trackNr.setMaxWidth(30);
        // PropertyValueFactory resolves each cell by looking up a property or getter with this
        // name on the row object.
        trackNr.setCellValueFactory(new PropertyValueFactory<>("trackNumber"));
        final TableColumn<Mp3TagObject, String> artist = new TableColumn<>(bundle.getString("dragnDropTableArtist"));
        artist.setSortable(false);
        artist.setCellValueFactory(new PropertyValueFactory<>("artist"));
        final TableColumn<Mp3TagObject, String> song = new TableColumn<>(bundle.getString("dragnDropTableTitle"));
        song.setSortable(false);
        song.setCellValueFactory(new PropertyValueFactory<>("song"));

        albumSongsTable.getColumns().addAll(Arrays.asList(trackNr, artist, song));
        albumSongsTable.setItems(foundedSongs);
        albumSongsTable.getStyleClass().add("albumCompareTableView");
        borderPane.setLeft(albumSongsTable);

        // Selected Files Table
        final TableView<IMp3TableFile> selectedSongsTable = new TableView<>();
        final Tooltip tooltip = new Tooltip("Sort by drag and drop");
        selectedSongsTable.setTooltip(tooltip);
        selectedSongsTable.setCursor(Cursor.HAND);
        selectedSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        selectedSongsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        selectedSongsTable.getStyleClass().add("albumCompareTableView");

        final ScrollBar scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        // Range 0..size lets the bar address every row index of both tables.
        scrollBar.setMax(selectedFiles.size());
        scrollBar.setMin(0);

        // Scrolls both tables to the same index so paired rows stay side by side. For example, a
        // bar value of 4.7 truncates to 4, and both tables bring row 4 into view.
        scrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
            albumSongsTable.scrollTo(newValue.intValue());
            selectedSongsTable.scrollTo(newValue.intValue());
        });

        selectedSongsTable.setPadding(new Insets(0, 0, 0, 10));
        final TableColumn<IMp3TableFile, String> selectedArtist = new TableColumn<>(bundle.getString("dragnDropTableArtist"));
        selectedArtist.setCellValueFactory(new PropertyValueFactory<>("trackArtist"));
        final TableColumn<IMp3TableFile, String> selectedSong = new TableColumn<>(bundle.getString("dragnDropTableTitle"));
        selectedSong.setCellValueFactory(new PropertyValueFactory<>("title"));
        final TableColumn<IMp3TableFile, String> filename = new TableColumn<>(bundle.getString("dragnDropTableFilename"));
        filename.setCellValueFactory(new PropertyValueFactory<>("filename"));
        final TableColumn<IMp3TableFile, String> path = new TableColumn<>(bundle.getString("dragnDropTablePath"));
        path.setCellValueFactory(new PropertyValueFactory<>("path"));

        selectedSongsTable.getColumns().addAll(Arrays.asList(selectedArtist, selectedSong, filename, path));
        selectedSongsTable.setItems(selectedFiles);

        // add drag and drop function to table
        addDragAndDropToTable(selectedSongsTable);

        borderPane.setRight(scrollBar);
        borderPane.setCenter(selectedSongsTable);

        // CLOSE carries cancel/close button data, which JavaFX needs before a dialog can be closed
        // from the window decoration; the button itself is hidden.
        myDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        final Node closeButton = myDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible means the hidden button also takes no layout space.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        myDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        // The OK button node is placed into buttonRow below; a JavaFX node has a single parent, so
        // it moves out of the dialog pane's button bar.
        final Button acceptButton = (Button) myDialog.getDialogPane().lookupButton(ButtonType.OK);
        acceptButton.setText(bundle.getString("albumCompareWindow.acceptButton"));

        final HBox buttonRow = new HBox(20, acceptButton);
        buttonRow.setPadding(new Insets(10, 5, 10, 5));
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        borderPane.setBottom(buttonRow);

        final Scene scene = new Scene(borderPane, 800, 400);
        // Replacing the scene means the BorderPane, not the dialog pane, is what gets shown;
        // 800x400 is the initial size.
        stage.setScene(scene);

        myDialog.initModality(Modality.APPLICATION_MODAL);

        // Only OK yields a result, and it is the same observable list the right table edited, in
        // its current order. Any other close path yields null, which showAndWait turns into an
        // empty Optional.
        myDialog.setResultConverter((ButtonType dialogButton) -> {
            if (dialogButton == ButtonType.OK) {
                return selectedFiles;
            }
            return null;
        });

        // Return the value
        return myDialog.showAndWait();
    }

    /**
     * Add drag and drop to the selected files table
     *
     * @param selectedSongsTable to add drag and drop
     */
    @SuppressWarnings("Duplicates")
    private void addDragAndDropToTable(final TableView<IMp3TableFile> selectedSongsTable) {
        // Each row can act as both a drag source and a drop target; only the source row's index is
        // transferred.
        selectedSongsTable.setRowFactory(tv -> {
            final TableRow<IMp3TableFile> row = new TableRow<>();

            row.setOnDragDetected(event -> {
                // Empty filler rows below the last item cannot start a drag.
                if (!row.isEmpty()) {
                    final Integer index = row.getIndex();
                    final Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    // Uses a snapshot of the row as the image that follows the pointer.
                    db.setDragView(row.snapshot(null, null));
                    final ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                final Dragboard db = event.getDragboard();
                // Accepts the drag only when the format is present and the pointer is over a row
                // other than the source, so dropping a row onto itself is never offered.
                if (db.hasContent(SERIALIZED_MIME_TYPE) && row.getIndex() != ((Integer) db.getContent(SERIALIZED_MIME_TYPE)).intValue()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    event.consume();
                }
            });

            row.setOnDragDropped(event -> {
                final Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    final int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                    // The item is removed before the insert index is computed, so indexes after it
                    // shift down by one. Dragging row 1 onto row 4 inserts at 4, below the
                    // original row-4 item, while dragging row 4 onto row 1 inserts at 1, above it.
                    final IMp3TableFile draggedMp3File = selectedSongsTable.getItems().remove(draggedIndex);

                    int dropIndex;

                    // Dropping on an empty row past the data appends at the end, using the size
                    // measured after the removal.
                    if (row.isEmpty()) {
                        dropIndex = selectedSongsTable.getItems().size();
                    } else {
                        dropIndex = row.getIndex();
                    }

                    selectedSongsTable.getItems().add(dropIndex, draggedMp3File);
                    event.setDropCompleted(true);
                    // Keeps the moved file highlighted at its new position.
                    selectedSongsTable.getSelectionModel().select(dropIndex);
                    event.consume();
                }
            });

            return row;
        });
    }

    /**
     * run through list and sort the items by similarity
     */
    private void sortSelectedFilesBySimilarity() {
        for (int i = 0; i < selectedFiles.size(); i++) {
            for (int j = 0; j < foundedSongs.size(); j++) {
                if (foundedSongs.get(j) != null) {
                    if (!(selectedFiles.get(i) instanceof EmptyMp3TableFile)) {
                        if (StringSimilarity.similarity(selectedFiles.get(i).getTitle(), foundedSongs.get(j).getSong()) > AbstractTagManager.DEFAULT_SIMILARITY_LEVEL) {
                            Collections.swap(selectedFiles, i, j);
                        }
                    }
                }
            }
        }
    }
}
