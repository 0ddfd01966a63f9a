package mp3tag.lyricManager;

import javafx.scene.control.Button;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

/**
 * Searches the lyrics of one file and marks its lyric button when there are some.
 */
public class LyricSearchHandler {

    public LyricSearchHandler(String artist, String song, Mp3TableFile mp3TableFile, Button searchLyricBtn) {
        throw new UnsupportedOperationException("LyricSearchHandler");
    }

    public void searchForSongLyric() {
        throw new UnsupportedOperationException("searchForSongLyric");
    }

    public void addSongtextFoundToButton() {
        throw new UnsupportedOperationException("addSongtextFoundToButton");
    }
}
