/*
 * Drives playback of one selected table file through a JavaFX MediaPlayer and keeps the buttons,
 * the time label and a waveform pane in step with it. setCurrentFile records the file and starts
 * the waveform service. playMusic either resumes a paused player or builds a new player from a
 * temporary file of the selection and starts it, while stopPlaying resets the buttons and clears
 * play states through the main controller. Player time changes and clicks on the waveform both end
 * in updateValues, which updates the label and the cursor on the FX thread. The duration field is
 * null until the first player reports ready, and until then click seeking and label updates do
 * nothing.
 */
package mp3tag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.waveform.WaveFormPane;
import mp3tag.waveform.WaveFormService;

public class MediaController {

    private static final int MINUTE_IN_SECONDS = 60;
    private static final int ONE_HOUR_VALUE = 3600;
    /**
     * Hours are unpadded while minutes and seconds take two digits, e.g. 1:02:05. The minute-only
     * form pads both fields, e.g. 02:05.
     */
    private static final String TIME_FORMATING_WITH_HOURS = "%d:%02d:%02d";
    private static final String TIME_FORMATING_MINUTES = "%02d:%02d";

    private final Button playButton, pauseButton, stopButton, forwardButton, backwardButton;
    private final Label playTime;
    private BorderPane waveForm;
    private MediaPlayer mediaPlayer;
    private Path currentFile;
    /**
     * The last selected table entry. playMusic plays it and marks it PLAYING, and its wave data is
     * drawn in the pane.
     */
    private Mp3TableFile originalMp3TableFile;
    /**
     * Length of the loaded media, set once a player is ready. It maps click positions and elapsed
     * time to the pane width.
     */
    private Duration duration;
    private WaveFormPane waveVisualization;

    public MediaController(
            Button playButton,
            Button pauseButton,
            Button stopButton,
            Button forwardButton,
            Button backwardButton,
            Label playTime,
            BorderPane waveForm
    ) {
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.stopButton = stopButton;
        this.forwardButton = forwardButton;
        this.backwardButton = backwardButton;
        this.playTime = playTime;
        this.waveForm = waveForm;

        // A fixed 789 by 50 pixel pane, placed in the centre of the given border pane.
        waveVisualization = new WaveFormPane(789, 50);
        waveForm.setCenter(waveVisualization);

        // A click stores its x position in the pane's property. The seek target is that x as a
        // share of the border pane width, times the duration, e.g. x 200 in a width of 800 on a
        // 4-minute track seeks to 1 minute.
        waveVisualization.getClickPosition().addListener((observable -> {
            IntegerProperty value = (IntegerProperty) observable;
            //Wenn die Spur schon geladen ist und eine Maus Position an die MediaView übergeben wurde
            if (duration != null) {
                new Thread(() -> {
                    mediaPlayer.seek(duration.multiply(value.get() / waveForm.getWidth()));
                }).start();
            }
            // This runs even before any duration is known, in which case updateValues changes
            // nothing.
            updateValues(false);
        }));

        initMediaControls();
    }

    /**
     * Each time is split into whole hours, minutes and seconds with fractions dropped, e.g. 3725.9
     * s gives 1, 2 and 5. With a positive duration the result is "elapsed/duration", and both
     * sides use the hour form when the duration has hours, e.g. 0:00:30/1:02:05. Without a
     * duration only the elapsed time is printed.
     */
    private static String formatTime(Duration elapsed, Duration duration) {
        int intElapsed = (int) Math.floor(elapsed.toSeconds());
        int elapsedHours = intElapsed / ONE_HOUR_VALUE;

        if (elapsedHours > 0) {
            intElapsed -= elapsedHours * ONE_HOUR_VALUE;
        }
        int elapsedMinutes = intElapsed / MINUTE_IN_SECONDS;
        int elapsedSeconds = intElapsed - elapsedMinutes * MINUTE_IN_SECONDS;

        if (duration.greaterThan(Duration.ZERO)) {
            int intDuration = (int) Math.floor(duration.toSeconds());
            int durationHours = intDuration / ONE_HOUR_VALUE;
            if (durationHours > 0) intDuration -= durationHours * ONE_HOUR_VALUE;

            int durationMinutes = intDuration / MINUTE_IN_SECONDS;
            int durationSeconds = intDuration - durationMinutes * MINUTE_IN_SECONDS;

            if (durationHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS + "/" + TIME_FORMATING_WITH_HOURS, elapsedHours, elapsedMinutes, elapsedSeconds, durationHours, durationMinutes, durationSeconds);
            } else {
                return String.format(TIME_FORMATING_MINUTES + "/" + TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds, durationMinutes, durationSeconds);
            }
        } else {
            if (elapsedHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS, elapsedHours, elapsedMinutes, elapsedSeconds);
            } else {
                return String.format(TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds);
            }
        }
    }

    /**
     * A null selection only disables playing and clears the pane. A file enables play and starts
     * the service for amplitudes and waveform, with the third flag true when no player exists or
     * the player is not playing.
     */
    public void setCurrentFile(Mp3TableFile currentMp3TableFile) {
        if (currentMp3TableFile == null) {
            this.setDisable();
            waveVisualization.clear();
            return;
        }
        originalMp3TableFile = currentMp3TableFile;
        playButton.setDisable(false);
        waveVisualization.getWaveService().startService(currentMp3TableFile, WaveFormService.WaveFormJob.AMPLITUDES_AND_WAVEFORM, (mediaPlayer == null || mediaPlayer.getStatus() != MediaPlayer.Status.PLAYING), true);
    }

    public String getOriginalFilePath() {
        if (originalMp3TableFile != null) {
            // Returns the absolute path of the selected file, or null before any selection.
            return originalMp3TableFile.getFile().toAbsolutePath().toString();
        }
        return null;
    }


    /**
     * Returns the position reached before stopping, or null when no player exists, so a caller can
     * resume from it with playMusic(Duration). The buttons are reset even without a player.
     */
    public Duration stopPlaying() {
        Duration currentTime = null;
        playButton.setVisible(true);
        pauseButton.setVisible(false);
        backwardButton.setDisable(true);
        forwardButton.setDisable(true);
        stopButton.setDisable(true);

        Main.getInstance().getController().removePlayStatesFromTableFiles();

        if (mediaPlayer != null) {
            currentTime = mediaPlayer.getCurrentTime();
            mediaPlayer.stop();
            // Passing true leaves the label empty after the update, while the wave cursor still
            // moves to the stopped position.
            updateValues(true);
        }
        return currentTime;
    }

    public void playMusic() {
        playMusic(null);
    }

    // Diese Methode startet das Musik Spiel
    public void playMusic(Duration duration) {
        // A paused player resumes in place and seeks to the given time, if any. Any other state
        // builds a new player.
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
            mediaPlayer.play();
            if (duration != null) {
                mediaPlayer.seek(duration);
            }
            pauseButton.setVisible(true);
            playButton.setVisible(false);
        } else {
            TemporaryFileHandler temporaryFileHandler;
            try {
                temporaryFileHandler = new TemporaryFileHandler(originalMp3TableFile.getFile());
            } catch (IOException e) {
                // The IOException is wrapped because this method declares no checked exceptions.
                throw new UncheckedIOException("Temporary- FileHandler Exception", e);
            }
            currentFile = temporaryFileHandler.getTemporaryFile();

            if (currentFile != null) {
                // The previous player is stopped, the buttons are reset and the player is disposed
                // before the player field is replaced.
                this.stopPlaying();
                if (mediaPlayer != null) {
                    mediaPlayer.dispose();
                }
                this.initMediaPlayer(currentFile);

                // Every change of position refreshes the label and the cursor.
                mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> {
                    updateValues(false);
                });

                // Drawing and playing run on the FX thread. If the wave service is still
                // computing, the pane is cleared and drawing waits for the service to succeed, but
                // playback starts at once either way.
                Platform.runLater(() -> {
                    if (waveVisualization.getWaveService().isRunning()) {
                        waveVisualization.clear();
                        waveVisualization.getWaveService().setOnSucceeded(event -> {
                            waveVisualization.setWaveData(originalMp3TableFile.getWaveForm());
                            waveVisualization.paintWaveForm();
                        });
                    } else {
                        waveVisualization.setWaveData(originalMp3TableFile.getWaveForm());
                        waveVisualization.paintWaveForm();
                    }

                    mediaPlayer.play();
                });

                // The start offset and the duration are applied only once the media is ready,
                // because its length is unknown before that.
                mediaPlayer.setOnReady(() -> {
                    if (mediaPlayer != null) {
                        if (duration != null) {
                            mediaPlayer.seek(duration);
                        }
                        this.duration = mediaPlayer.getMedia().getDuration();
                        updateValues(false);
                    }
                });

                playButton.setVisible(false);
                pauseButton.setVisible(true);
                backwardButton.setDisable(false);
                forwardButton.setDisable(false);
                stopButton.setDisable(false);
                // The entry is marked PLAYING and the table is refreshed; stopPlaying clears these
                // marks again through the controller.
                originalMp3TableFile.setChanged(Mp3TableFileStatus.PLAYING);
                Main.getInstance().getController().refreshTable();
            }
        }
        // This is set on both paths, so reaching the end of the media resets the buttons and play
        // states as the stop button does.
        mediaPlayer.setOnEndOfMedia(this::stopPlaying);
    }

    /**
     * Only the play button is disabled here; the other buttons keep their state.
     */
    public void setDisable() {
        playButton.setDisable(true);
        waveVisualization.clear();
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING;
        }
        return false;
    }

    // Media - Player initialisieren
    private void initMediaPlayer(Path currentFile) {
        // toASCIIString percent-encodes characters such as spaces or umlauts, giving a URI string
        // that Media accepts.
        Media media = new Media(currentFile.toUri().toASCIIString());
        mediaPlayer = new MediaPlayer(media);
    }

    // Media Controls initialisieren
    private void initMediaControls() {

        // Play Knopf
        playButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> playMusic());
        //STOP KNOPF
        stopButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> stopPlaying());

        //Pause Knopf
        pauseButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Pause acts only on a playing player and swaps the pause button back to play.
            if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                pauseButton.setVisible(false);
                playButton.setVisible(true);
            }
        });

        //Zurückspul Knopf
        backwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(10))));

        //Vorspul Knopf
        forwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(10))));
    }

    /**
     * Work is posted to the FX thread because callers include the player's time listener and the
     * seek thread. The cursor x is elapsed time divided by duration, times the border pane width,
     * e.g. 30 s of 120 s in 800 px gives 200.
     */
    private void updateValues(boolean resetPlayer) {
        Platform.runLater(() -> {
            if (mediaPlayer != null && playTime != null && duration != null) {
                Duration currentTime = mediaPlayer.getCurrentTime();
                playTime.setText(formatTime(currentTime, duration));
                if (duration.greaterThan(Duration.ZERO)) {
                    waveVisualization.setTimerXPosition((int) (currentTime.divide(duration.toMillis()).toMillis() * waveForm.getWidth()));
                }
                // The label is emptied after being set, which leaves only the cursor showing the
                // position.
                if (resetPlayer) {
                    playTime.setText("");
                }
            }
        });
    }
}
