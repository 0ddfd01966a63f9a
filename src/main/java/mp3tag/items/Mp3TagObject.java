/*
 * Carries the tag values of one search hit from a tag manager to the code that applies them. The
 * nine text tags are fixed at construction. Genre, genre text, BPM and cover can be set
 * afterwards. toString gives a one-line label for the hit.
 */
package mp3tag.items;

import javafx.scene.image.Image;

/**
 * The tags of one track found by a tag manager. A null value leaves the file's tag as it is; a
 * negative BPM writes no BPM.
 */
public class Mp3TagObject {

    private final String song;
    private final String artist;
    private final String album;
    private final String year;
    private final String trackNumber;
    private final String albumArtist;
    private final String composer;
    private final String discNumber;
    private final String publisher;
    private Genre genre;
    private String genreText;
    private String comment;
    private String url;
    private String copyright;
    /**
     * -1 means no BPM is known; the class comment says a negative value writes no BPM.
     */
    private int bpm = -1;
    private Image albumCover;

    /**
     * Nine String parameters in a fixed order, so swapped arguments still compile and put values
     * into the wrong tags.
     */
    public Mp3TagObject(String song, String artist, String album, String year, String trackNumber, String albumArtist,
                        String composer, String discNumber, String publisher) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackNumber = trackNumber;
        this.albumArtist = albumArtist;
        this.composer = composer;
        this.discNumber = discNumber;
        this.publisher = publisher;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getComposer() {
        return composer;
    }

    public String getDiscNumber() {
        return discNumber;
    }

    public String getPublisher() {
        return publisher;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public String getGenreText() {
        return genreText;
    }

    public void setGenreText(String genreText) {
        this.genreText = genreText;
    }

    public String getComment() {
        return comment;
    }

    public String getURL() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public Image getAlbumCover() {
        return albumCover;
    }

    public void setAlbumCover(Image albumCover) {
        this.albumCover = albumCover;
    }

    @Override
    public String toString() {
        // Example: "Artist - Song (Album, 2001)". A null year drops the comma part and gives
        // "Artist - Song (Album)". Other null values print as "null".
        return artist + " - " + song + " (" + album + (year == null ? "" : ", " + year) + ")";
    }
}
