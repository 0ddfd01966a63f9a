package mp3tag.items.Mp3TableFile;

/**
 * The search text of one file: the artist and the song that the tag and lyric searches look up.
 */
public class Mp3TableFileSearchFieldValues {

    private String artist;
    private String song;

    public Mp3TableFileSearchFieldValues(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    @Override
    public String toString() {
        return artist + " - " + song;
    }
}
