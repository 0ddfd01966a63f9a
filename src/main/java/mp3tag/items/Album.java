package mp3tag.items;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * One album found by a tag manager. The cover is loaded in the background; without a cover URL the
 * image view stays empty.
 */
public class Album {

    private final String artist;
    private final String albumName;
    private final int trackCount;
    private final String coverUrl;
    private final String albumId;
    private final ImageView image;

    public Album(String artist, String albumName, int trackCount, String coverUrl, String albumId) {
        this.artist = artist;
        this.albumName = albumName;
        this.trackCount = trackCount;
        this.coverUrl = coverUrl;
        this.albumId = albumId;
        this.image = new ImageView(coverUrl == null || coverUrl.isEmpty() ? null : new Image(coverUrl, true));
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getAlbumId() {
        return albumId;
    }

    public ImageView getImage() {
        return image;
    }
}
