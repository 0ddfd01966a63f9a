package mp3tag.selectionHandler;

import java.util.List;
import java.util.Objects;

import mp3tag.lyricManager.LyricResult;

/**
 * The result of a lyric search for one artist and song, kept with the file so that the same search
 * is not repeated.
 */
public class LyricSearchResult {

    private final String artist;
    private final String song;
    private final List<LyricResult> lyricResults;

    public LyricSearchResult(String artist, String song, List<LyricResult> lyricResults) {
        this.artist = artist;
        this.song = song;
        this.lyricResults = lyricResults;
    }

    public List<LyricResult> getLyricResults() {
        return lyricResults;
    }

    public boolean isArtistAndSongnameEquals(String artist, String song) {
        return Objects.equals(this.artist, artist) && Objects.equals(this.song, song);
    }

    public boolean hasSearchResults() {
        return !lyricResults.isEmpty();
    }
}
