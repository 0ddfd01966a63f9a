/*
 * Canvas that layout panes may stretch to any size: it reports itself resizable, asks for 1 by 1
 * as minimum and preferred size, sets no upper bound, and applies resize by setting its own width
 * and height.
 */
package mp3tag.waveform;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class ResizableCanvas extends Canvas {
    public final GraphicsContext gc = this.getGraphicsContext2D();

    /**
     * Clears the whole area and strokes a red cross from corner to corner at the current size.
     */
    public void redraw() {
        gc.setLineWidth(3.0);
        gc.clearRect(0, 0, this.getWidth(), this.getHeight());
        gc.setStroke(Color.RED);
        gc.strokeLine(0, 0, this.getWidth(), this.getHeight());
        gc.strokeLine(0, this.getHeight(), this.getWidth(), 0);
    }

    @Override
    public double minHeight(double width) {
        return 1.0;
    }

    @Override
    public double minWidth(double height) {
        return 1.0;
    }

    @Override
    public double prefWidth(double width) {
        return minWidth(width);
    }

    @Override
    public double prefHeight(double height) {
        return minHeight(height);
    }

    @Override
    public double maxWidth(double height) {
        return Double.MAX_VALUE;
    }

    @Override
    public double maxHeight(double width) {
        return Double.MAX_VALUE;
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    /**
     * A plain Canvas ignores resize from its parent; this override lets the layout change the
     * canvas size.
     */
    @Override
    public void resize(double width, double height) {
        super.setWidth(width);
        super.setHeight(height);
    }
}
