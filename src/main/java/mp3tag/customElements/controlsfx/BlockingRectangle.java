package mp3tag.customElements.controlsfx;

import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * The grey overlay with a text over the main window while a modal dialog is open. The main view
 * hands in its rectangle and text each time it is loaded.
 */
public class BlockingRectangle {

    private static BlockingRectangle instance;

    private Rectangle rectangle;
    private Text text;

    private BlockingRectangle() {
    }

    public static synchronized BlockingRectangle getInstance() {
        if (instance == null) {
            instance = new BlockingRectangle();
        }
        return instance;
    }

    public BlockingRectangle init(Rectangle rectangle, Text text) {
        this.rectangle = rectangle;
        this.text = text;
        return this;
    }

    public void showBlockingRectangle(boolean show) {
        if (rectangle != null) {
            rectangle.setVisible(show);
        }
        if (text != null) {
            text.setVisible(show);
        }
    }
}
