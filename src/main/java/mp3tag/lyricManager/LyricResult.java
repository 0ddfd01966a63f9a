package mp3tag.lyricManager;

/**
 * One lyric found by a lyric manager: who sings which song, the beginning of the lyric for the
 * choose window and the id the manager loads the whole lyric by.
 */
public class LyricResult {

    private final String id;
    private final String artist;
    private final String song;
    private final String lyric;

    public LyricResult(String id, String artist, String song, String lyric) {
        this.id = id;
        this.artist = artist;
        this.song = song;
        this.lyric = lyric;
    }

    public String getId() {
        return id;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public String getLyric() {
        return lyric;
    }

    /**
     * The text of the entry in the choose window.
     */
    @Override
    public String toString() {
        return artist + " - " + song;
    }
}
