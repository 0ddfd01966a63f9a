/*
 * Lets the user pick an album for a song from several tag sources and returns the chosen album's
 * page and album id. createAlbumListObject runs off the FX thread and keeps each source's first
 * page that has albums in foundAlbumLists. createAlbumWindow adds those pages to tableColumns and
 * builds a dialog whose TableView rows are only the indices 0..n-1; each column looks up row i in
 * its own album list. That list is also the column's user data, so updateRows can size the table
 * by the longest column. A column's "more" button appends the source's next page to the list on a
 * background Task. Call createAlbumListObject before createAlbumWindow, or only pages added
 * through addColumnToTable are shown.
 */
package mp3tag;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Album;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Gathers the albums that the tag managers find and lets the user choose one. Each source is a
 * column of the album table; its albums are the rows, and "more" loads the source's next page.
 */
public class AlbumSearchController {

    private final Logger logger = LogManager.getLogger(AlbumSearchController.class);
    private final List<AbstractTagManager> tagManagers;
    private final LoadingHandler loadingHandler;
    /**
     * First pages that held at least one album; only createAlbumListObject adds to them, and they
     * feed both its return value and the dialog's columns.
     */
    private final List<AlbumListObject> foundAlbumLists = new ArrayList<>();
    /**
     * The pages shown as columns, left to right in the order they were added.
     */
    private final List<AlbumListObject> tableColumns = new ArrayList<>();

    public AlbumSearchController(List<AbstractTagManager> tagManagers, LoadingHandler loadingHandler) {
        this.tagManagers = tagManagers;
        this.loadingHandler = loadingHandler;
    }

    /**
     * Asks every source in turn (off the FX thread); a source that fails is skipped.
     *
     * @return the albums of the first source that found any, or null when none did
     */
    public AlbumListObject createAlbumListObject() {
        // The order of tagManagers decides which page is returned and the order of the columns.
        for (AbstractTagManager tagManager : tagManagers) {
            // Label updates must run on the FX thread, while this loop runs on a worker thread.
            Platform.runLater(() -> loadingHandler.updateTextBelowLoading(getSourceName(tagManager)));
            try {
                AlbumListObject albumList = tagManager.createAlbumList();
                // A source that answers with no albums gets no column.
                if (!albumList.getAlbumList().isEmpty()) {
                    foundAlbumLists.add(albumList);
                }
            } catch (IOException | JSONException e) {
                // A failing source is only logged; the loop goes on with the next source.
                logger.warn("No albums from " + tagManager, e);
            }
        }
        // Example: source A fails, B finds nothing and C finds 3 albums, so C's page is returned;
        // if no source finds an album, null is returned.
        return foundAlbumLists.isEmpty() ? null : foundAlbumLists.get(0);
    }

    public void removeAllColumnsFromTable() {
        // Only the list is cleared; a table already shown keeps its columns, because they are
        // built when createAlbumWindow runs.
        tableColumns.clear();
    }

    public void addColumnToTable(AlbumListObject albumListObject) {
        tableColumns.add(albumListObject);
    }

    /**
     * Shows the albums of the table's columns and of the other sources that found albums, and
     * waits until the user chooses one.
     *
     * @param header the searched artist and song
     * @return the page of the chosen album and its id, or nothing when the window was closed
     */
    public Optional<Pair<AlbumListObject, String>> createAlbumWindow(String header) {
        ResourceBundle bundle = Controller.resourceBundle;
        // The contains check uses AlbumListObject's equals and keeps a page that was already added
        // by hand from appearing as a second column.
        foundAlbumLists.stream().filter(albumList -> !tableColumns.contains(albumList)).forEach(this::addColumnToTable);

        @SuppressWarnings("unchecked")
        Dialog<Pair<AlbumListObject, String>> dialog = StaticDialogHandler.buildDialog(bundle.getString("albumDialog.title"), header, false);
        TableView<Integer> table = new TableView<>();
        table.getSelectionModel().setCellSelectionEnabled(true);
        // 260 pixels per column, and at least one column's width when there are none; for example,
        // 3 columns give 780 x 420.
        table.setPrefSize(Math.max(1, tableColumns.size()) * 260, 420);
        for (AlbumListObject firstPage : tableColumns) {
            table.getColumns().add(createColumn(table, firstPage, bundle));
        }
        updateRows(table);
        dialog.getDialogPane().setContent(table);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled until a cell that holds an album is selected.
        okButton.setDisable(true);
        // Cells below the end of a shorter column hold null, so selecting one of them disables OK
        // again.
        table.getSelectionModel().getSelectedCells().addListener((ListChangeListener<TablePosition>) change -> okButton.setDisable(getChosenAlbum(table) == null));
        table.setOnMouseClicked(event -> {
            // A double click on an album confirms through the OK button, so the result converter
            // builds the answer.
            if (event.getClickCount() == 2 && getChosenAlbum(table) != null) {
                okButton.fire();
            }
        });
        // Cancel or closing the window gives null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(buttonType -> {
            Pair<AlbumListObject, Album> chosen = getChosenAlbum(table);
            // The key is the page the album was loaded with, which may be a later page, not the
            // column's first one.
            return buttonType == ButtonType.OK && chosen != null ? Pair.of(chosen.getKey(), chosen.getValue().getAlbumId()) : null;
        });
        return dialog.showAndWait();
    }

    /**
     * One source: its rows are its albums, each with the page it came from.
     */
    private TableColumn<Integer, Pair<AlbumListObject, Album>> createColumn(TableView<Integer> table, AlbumListObject firstPage, ResourceBundle bundle) {
        // Grows as pages load; the cell value factory, the "more" button and updateRows (through
        // the user data) all use this same list.
        List<Pair<AlbumListObject, Album>> albums = new ArrayList<>();
        firstPage.getAlbumList().forEach(album -> albums.add(Pair.of(firstPage, album)));
        TableColumn<Integer, Pair<AlbumListObject, Album>> column = new TableColumn<>();
        column.setSortable(false);
        column.setReorderable(false);
        column.setPrefWidth(250);
        // Each row item is a row index; an index past this column's albums gives null, which is
        // drawn as an empty cell.
        column.setCellValueFactory(row -> new SimpleObjectProperty<>(row.getValue() < albums.size() ? albums.get(row.getValue()) : null));
        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Pair<AlbumListObject, Album> item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so the graphic must be cleared or an old album
                // would stay visible.
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                Album album = item.getValue();
                ImageView cover = new ImageView(album.getImage().getImage());
                cover.setFitWidth(64);
                cover.setFitHeight(64);
                cover.setPreserveRatio(true);
                // Three lines: album name, artist and the track count formatted by the bundle's
                // albumDialog.tracks pattern.
                setGraphic(new HBox(8, cover, new Label(album.getAlbumName() + "\n" + album.getArtist() + "\n"
                        + MessageFormat.format(bundle.getString("albumDialog.tracks"), album.getTrackCount()))));
            }
        });

        // load the next page of this source
        Button moreButton = new Button(bundle.getString("albumDialog.moreAlbums"));
        // A source with no further page never enables the button.
        moreButton.setDisable(firstPage.getNext() == null);
        moreButton.setOnAction(event -> {
            // The newest page is the key of the last album in the list, so each request continues
            // from the newest page's offset plus the load limit, not from the first page's.
            AlbumListObject lastPage = albums.get(albums.size() - 1).getKey();
            // Disabled while loading, so a second click cannot request the same offset twice.
            moreButton.setDisable(true);
            Task<AlbumListObject> nextPage = new Task<>() {
                @Override
                protected AlbumListObject call() throws IOException {
                    // Runs on the new thread; the first argument is passed as null and the offset
                    // moves on by one load limit.
                    return lastPage.getUsedTagManager().createAlbumList(null, lastPage.getOffset() + AbstractTagManager.DEFAULT_ALBUM_LOAD_LIMIT);
                }
            };
            // onSucceeded runs on the FX thread, so the list and the table's rows can be changed
            // here.
            nextPage.setOnSucceeded(e -> {
                nextPage.getValue().getAlbumList().forEach(album -> albums.add(Pair.of(nextPage.getValue(), album)));
                // Stays disabled after a page with no next page or with no albums.
                moreButton.setDisable(nextPage.getValue().getNext() == null || nextPage.getValue().getAlbumList().isEmpty());
                updateRows(table);
            });
            nextPage.setOnFailed(e -> {
                logger.warn("Cannot load more albums from " + lastPage.getUsedTagManager(), nextPage.getException());
                // Re-enabled so the user can retry the same page.
                moreButton.setDisable(false);
            });
            new Thread(nextPage).start();
        });
        column.setGraphic(new VBox(4, new Label(getSourceName(firstPage.getUsedTagManager())), moreButton));
        // updateRows reads the row count from this user data, so it must be the same list the
        // cells read.
        column.setUserData(albums);
        return column;
    }

    /**
     * As many rows as the longest column has albums.
     */
    @SuppressWarnings("unchecked")
    private void updateRows(TableView<Integer> table) {
        // Example: columns with 5 and 12 albums give 12 rows (indices 0 to 11); with no columns
        // there are 0 rows.
        int rows = table.getColumns().stream().mapToInt(column -> ((List<Object>) column.getUserData()).size()).max().orElse(0);
        table.setItems(FXCollections.observableArrayList(IntStream.range(0, rows).boxed().toList()));
    }

    @SuppressWarnings("unchecked")
    private Pair<AlbumListObject, Album> getChosenAlbum(TableView<Integer> table) {
        if (table.getSelectionModel().getSelectedCells().isEmpty()) {
            return null;
        }
        TablePosition<Integer, ?> position = table.getSelectionModel().getSelectedCells().get(0);
        // getCellData runs the column's cell value factory, so an empty cell below a short column
        // gives null.
        return position.getTableColumn() == null ? null : (Pair<AlbumListObject, Album>) position.getTableColumn().getCellData(position.getRow());
    }

    private static String getSourceName(AbstractTagManager tagManager) {
        // Example: a class named FooTagManager is shown as "Foo".
        return tagManager.getClass().getSimpleName().replace("TagManager", "");
    }
}
