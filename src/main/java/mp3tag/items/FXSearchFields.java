/*
 * Wraps the artist and song text fields so callers can reach either the controls or their current
 * text.
 */
package mp3tag.items;

import javafx.scene.control.TextField;

/**
 * The two search fields of the main window, artist and song.
 */
public class FXSearchFields {

    private final TextField artist;
    private final TextField song;

    public FXSearchFields(TextField artist, TextField song) {
        this.artist = artist;
        this.song = song;
    }

    public TextField getArtist() {
        return artist;
    }

    public TextField getSong() {
        return song;
    }

    /**
     * Reads the text at call time, so it reflects the latest typing.
     */
    public String getArtistText() {
        return artist.getText();
    }

    public String getSongText() {
        return song.getText();
    }
}
