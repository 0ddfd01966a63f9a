package mp3tag.selectionHandler;

/**
 * The result of a lyric search for one artist and song.
 */
public class LyricSearchResult {

    public boolean isArtistAndSongnameEquals(String artist, String song) {
        throw new UnsupportedOperationException("isArtistAndSongnameEquals");
    }

    public boolean hasSearchResults() {
        throw new UnsupportedOperationException("hasSearchResults");
    }
}
