package mp3tag.lyricManager;

/**
 * One lyric found by a lyric manager.
 */
public class LyricResult {

    public String getArtist() {
        throw new UnsupportedOperationException("getArtist");
    }

    public String getSong() {
        throw new UnsupportedOperationException("getSong");
    }

    public String getLyric() {
        throw new UnsupportedOperationException("getLyric");
    }
}
