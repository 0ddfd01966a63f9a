/*
 * Singleton that controls the editor's album cover ImageView and the grid pane around it. init
 * stores the view and bundle and wires drag-and-drop, a context menu and click handling onto the
 * pane, so it must run before any other call touches the image. Images can arrive from a dropped
 * file, the clipboard or a file chooser; each route sets albumCoverChanged, which callers read and
 * reset. Passing null to setCoverImage shows a bundled placeholder and returns true, and deleting
 * through the menu also sets isImageDeleted.
 */
package mp3tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import mp3tag.dialogHandler.StaticAlertHandler;

public class CoverImageHandler {

    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static CoverImageHandler instance = null;
    /**
     * Set true by every user-driven image change, including deletion; only setAlbumCoverChanged
     * clears it.
     */
    private boolean albumCoverChanged;
    private ImageView albumCoverImage;
    private GridPane imageGridPane;
    private ResourceBundle bundle;
    /**
     * True only after a menu deletion; any later addImageToView resets it to false.
     */
    private boolean isImageDeleted;

    private CoverImageHandler() {
    }

    public static CoverImageHandler getInstance() {
        if (instance == null) {
            instance = new CoverImageHandler();
        }
        return instance;
    }

    /**
     * A null image is swapped for the bundled placeholder, and the return value tells the caller
     * whether that happened.
     */
    public boolean setCoverImage(final Image coverImage) {
        if (coverImage == null) {
            return setCoverImage(new Image(Thread.currentThread().getContextClassLoader().getResource("images/mp3tagsfortracks_small_mosaik.png").toExternalForm()), true);
        } else {
            return setCoverImage(coverImage, false);
        }
    }

    public boolean isAlbumCoverChanged() {
        return albumCoverChanged;
    }

    public void setAlbumCoverChanged(final boolean albumCoverChanged) {
        this.albumCoverChanged = albumCoverChanged;
    }

    public boolean isImageDeleted() {
        return isImageDeleted;
    }

    public ImageView getAlbumCoverImage() {
        return albumCoverImage;
    }

    /**
     * init the cover image handler
     *
     * @param imageGridPane  to add callbacks
     * @param albumCoverImage to add image to
     */
    public void init(final GridPane imageGridPane, final ImageView albumCoverImage) {
        // The bundle has to be assigned before setImageGridPane, because building the context menu
        // reads its labels.
        this.bundle = Controller.resourceBundle;
        setImageGridPane(imageGridPane);
        this.albumCoverImage = albumCoverImage;
        imageGridPane.setStyle("-fx-cursor: hand");
    }

    /**
     * Set the image for the album cover to be displayed in the editor tab
     *
     * @param coverImage to show
     * @return true if the return image is a place holder
     */
    private boolean setCoverImage(final Image coverImage, final boolean isPlaceholderImage) {
        // Every shown image, placeholder included, grows from 10% to full size over 0.3 seconds.
        addImageToView(coverImage);
        // Animation
        final ScaleTransition st = new ScaleTransition(Duration.seconds(.3), albumCoverImage);
        st.setToX(1);
        st.setToY(1);
        st.setFromX(0.1);
        st.setFromY(0.1);
        st.setAutoReverse(true);
        st.play();
        return isPlaceholderImage;
    }

    /**
     * add the given image to the view; an image shown after a deletion ends it
     * @param i image to add
     */
    private void addImageToView(final Image i) {
        albumCoverImage.setImage(i);
        isImageDeleted = false;
    }

    /**
     * clear the image view
     */
    private void removeImageFromView() {
        albumCoverImage.setImage(null);
        // Shows the placeholder, which goes through addImageToView and clears isImageDeleted, so
        // the flag is set to true on the next line; reversing these steps would leave it false.
        setCoverImage(null);
        isImageDeleted = true;
        albumCoverChanged = true;
    }

    /**
     * add image to image view via drag and drop
     * @param e drag event
     * @throws IOException when image file is not found or cannot be read
     */
    private void handleAlbumImageFileDropped(final DragEvent e) throws IOException {
        final Dragboard db = e.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            final File file = db.getFiles().get(0);
            final Image img;
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                img = new Image(in);
            }
            // Updating the view is deferred to a later pulse of the FX thread.
            Platform.runLater(() -> {
                addImageToView(img);
                albumCoverChanged = true;
            });
        }
        e.setDropCompleted(success);
        e.consume();
    }

    /**
     * add image to the cover art via context menu from clipboard
     */
    private void addAlbumImageFromClipboard() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.getImage() != null) {
            addImageToView(clipboard.getImage());
            albumCoverChanged = true;
        } else if (clipboard.getFiles() != null && clipboard.getFiles().size() > 0) {
            final Image image = new Image(clipboard.getFiles().get(0).toURI().toString());
            addImageToView(image);
            albumCoverChanged = true;
        } else {
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("error.noImage.title"), bundle.getString("error.noImage.text"));
        }
    }

    /**
     * Add album image via open file dialog from system explorer
     */
    private void addAlbumImageFromSystemExplorer() {
        final FileChooser fileImageChooser = new FileChooser();
        final FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter("Image Files", "*.jpg", "*.png", "*.gif", "*.bmp");
        fileImageChooser.getExtensionFilters().add(imageFilter);
        // The chooser is owned by the main stage; cancelling returns null and leaves the image
        // unchanged.
        final File file = fileImageChooser.showOpenDialog(Main.getStage());
        if (file != null) {
            try {
                final Image image = new Image(file.toURI().toString());
                addImageToView(image);
                albumCoverChanged = true;
            }
            catch(IllegalArgumentException iae){
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("error.imageNotSupported.title"), bundle.getString("error.imageNotSupported.text"));
            }
        }
    }

    /**
     * check if covert image is a valid drag and drop
     * @param e drag event
     */
    private void handleAlbumImageDragOver(final DragEvent e) {
        final Dragboard db = e.getDragboard();

        // Only the first dragged file's name is checked, case-insensitively, for .png, .jpeg or
        // .jpg; for example "Cover.JPG" passes and "cover.gif" does not.
        final boolean isAccepted = db.hasFiles() && (db.getFiles().get(0).getName().toLowerCase().endsWith(".png")
                || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpeg") ||
                db.getFiles().get(0).getName().toLowerCase().endsWith(".jpg"));

        if (db.hasFiles() && isAccepted) {
            // Highlights the pane while a valid file hovers; the drag-exited handler restores the
            // plain border.
            imageGridPane.setStyle("-fx-border-color: red;" + "-fx-border-width: 5;" + "-fx-background-color: #C6C6C6;" + "-fx-border-style: solid;");
            e.acceptTransferModes(TransferMode.COPY);
        } else {
            e.consume();
        }
    }

    /**
     * All pane handlers are installed here, so calling init again replaces them and builds a new
     * context menu.
     */
    private void setImageGridPane(final GridPane imageGridPane) {
        this.imageGridPane = imageGridPane;
        imageGridPane.setOnDragOver(this::handleAlbumImageDragOver);
        imageGridPane.setOnDragDropped(event -> {
            try {
                handleAlbumImageFileDropped(event);
            } catch (final IOException e) {
                StaticAlertHandler.createAlert(Alert.AlertType.WARNING, bundle.getString("error.dropAlbumImage.title"), bundle.getString("error.dropAlbumImage.content"));
            }
        });
        imageGridPane.setOnDragExited(event -> imageGridPane.setStyle("-fx-border-color: #C6C6C6;"));

        addContextMenuToGridPane();
    }

    /**
     * Add context menu to the album cover grid pane in editor mode
     * popup menu to paste image from clipboard or from system explorer.
     */
    private void addContextMenuToGridPane() {
        final ContextMenu contextMenu = new ContextMenu();
        final SeparatorMenuItem divider = new SeparatorMenuItem();
        final MenuItem removeImage = new MenuItem(bundle.getString("albumImage.contextMenu.deleteImage"));
        removeImage.setOnAction(event -> removeImageFromView());
        final MenuItem pasteImageFromClipboard = new MenuItem(bundle.getString("albumImage.contextMenu.addImageFromClipboard"));
        pasteImageFromClipboard.setOnAction(event -> addAlbumImageFromClipboard());

        final MenuItem pasteImageFromSystemExplorer = new MenuItem(bundle.getString("albumImage.contextMenu.addImageFromExplorer"));
        pasteImageFromSystemExplorer.setOnAction(event -> addAlbumImageFromSystemExplorer());

        contextMenu.getItems().add(pasteImageFromClipboard);
        contextMenu.getItems().add(pasteImageFromSystemExplorer);
        contextMenu.getItems().add(divider);
        contextMenu.getItems().add(removeImage);

        // Right-click opens the menu at the pointer position.
        imageGridPane.setOnContextMenuRequested(event -> {
            contextMenu.show(imageGridPane, event.getScreenX(), event.getScreenY());
        });
        // A mouse click toggles the same menu: it closes it if open, and otherwise opens it at the
        // click point.
        imageGridPane.setOnMouseClicked(event -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
            } else {
                contextMenu.show(imageGridPane, event.getScreenX(), event.getScreenY());
            }
        });
    }
}
