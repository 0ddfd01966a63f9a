package mp3tag.items;

/**
 * The album whose tracks a tag manager loads.
 */
public class SongInformationObject {

    private final String albumId;

    public SongInformationObject(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
