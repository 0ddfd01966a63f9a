/*
 * Draws an audio waveform: one vertical bar per sample in waveData, centred on the middle line,
 * with the played part up to timerXPosition tinted and a thin line under the mouse. Colours come
 * from the Theme property. Setting the timer position repaints, while data, mouse and size changes
 * only store state or clear to a flat line. Clicks publish their x position through clickPosition
 * for listeners.
 */
package mp3tag.waveform;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import mp3tag.property.PropertyFileHandler;

public class WaveFormPane extends ResizableCanvas {
    private final float[] defaultWave;
    private final WaveFormService waveService;
    int width;
    int height;
    private float[] waveData;
    private Color backgroundColor;
    private Color foregroundColor;

    private Color transparentForeground;
    private Color mouseXColor = Color.rgb(255, 255, 255, 0.7);
    private int timerXPosition = 0;
    /**
     * Starts at -1 before any click; setValue truncates the double x to an int, and clicking the
     * same pixel twice notifies no listeners.
     */
    private IntegerProperty clickPosition = new SimpleIntegerProperty(-1);
    private int mouseXPosition = -1;

    public WaveFormPane(int width, int height) {
        // The flat default wave has one zero sample per starting pixel and keeps that length after
        // resizes.
        defaultWave = new float[width];
        this.width = width;
        this.height = height;
        setWidth(width);
        setHeight(height);
        setOnMouseClicked((MouseEvent event) -> {
            clickPosition.setValue(event.getX());
        });
        for(int i = 0; i < width; i++) {
            defaultWave[i] = 0f;
        }
        waveData = defaultWave;
        applyTheme();
        waveService = new WaveFormService(this);
        // Resizing updates the integer size fields and clears to the flat line instead of
        // rescaling the current data.
        widthProperty().addListener((observable, oldValue, newValue) -> {
            this.width = Math.round(newValue.floatValue());
            clear();
        });
        heightProperty().addListener((observable, oldValue, newValue) -> {
            this.height = Math.round(newValue.floatValue());
            clear();
        });
        // These handlers only store the position; the mouse line appears on the next
        // paintWaveForm.
        setOnMouseMoved(event -> setMouseXPosition((int) event.getX()));
        setOnMouseDragged(event -> setMouseXPosition((int) event.getX()));
        setOnMouseExited(event -> setMouseXPosition(-1));
    }

    /**
     * Takes the colours of the theme in the settings and repaints, also after a theme switch.
     */
    public void applyTheme() {
        String theme = PropertyFileHandler.getInstance().getProperty("Theme", "theme.css");
        if(theme.equals("theme.css")) {
            backgroundColor = Color.web("#F4F4F4");
            setForeground(Color.web("#636363"));
        } else {
            backgroundColor = Color.web("#323232");
            setForeground(Color.web("#696969"));
        }
        paintWaveForm();
    }

    public void setWaveData(float[] waveData) {
        this.waveData = waveData;
    }

    public void setForeground(Color color) {
        foregroundColor = color;
        // Colour channels run from 0 to 1, so they are scaled to 0 to 255 before alpha 0.3 is
        // added for the played-part tint.
        transparentForeground = Color.rgb((int) (foregroundColor.getRed() * 255), (int) (foregroundColor.getGreen() * 255), (int) (foregroundColor.getBlue() * 255), 0.3);
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public int getTimerXPosition() {
        return timerXPosition;
    }

    public void setTimerXPosition(int timerXPosition) {
        this.timerXPosition = timerXPosition;
        paintWaveForm();
    }

    public void setMouseXPosition(int mouseXPosition) {
        this.mouseXPosition = mouseXPosition;
    }

    /**
     * Drops the current data and paints only background and middle line, without the played-part
     * tint or the mouse line.
     */
    public void clear() {
        waveData = defaultWave;
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);
        gc.setStroke(foregroundColor);
        gc.strokeLine(0, height/2, width, height/2);
    }

    public void paintWaveForm() {
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);
        gc.setStroke(foregroundColor);
        if(waveData != null) {
            // One pixel column per sample, so samples past the width are drawn off the canvas.
            for (int i = 0; i < waveData.length; i++) {
                // Sample times height gives a half-height, and the bar spans twice that, centred:
                // with height 100 and sample 0.25, value is 25, y1 is 25 and y2 is 75, while 0.5
                // fills the full height.
                int value = (int) (waveData[i] * height);
                int y1 = (height - (2 * value)) / 2;
                int y2 = y1 + (2 * value);
                gc.strokeLine(i, y1, i, y2);
            }
        }
        gc.setFill(transparentForeground);
        gc.fillRect(0,0, timerXPosition, height);
        gc.setFill(Color.WHITE);
        // A 1-pixel-wide white oval over the full height marks the play position.
        gc.fillOval(timerXPosition, 0, 1, height);
        if(mouseXPosition != -1) {
            gc.setFill(mouseXColor);
            gc.fillRect(mouseXPosition, 0, 1, height);
        }
    }

    public WaveFormService getWaveService() {
        return waveService;
    }

    public IntegerProperty getClickPosition() {
        return clickPosition;
    }
}
