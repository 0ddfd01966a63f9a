/*
 * Holds one search hit as plain immutable values: the video id, publication date, title,
 * description, thumbnail address with an already loaded image, the owner, and optionally length
 * and view count. The class never loads anything itself.
 */
package mp3tag.songDownloader;

import javafx.scene.image.Image;

/**
 * One video of a search result.
 */
public class SongSearchObject {

    private final String videoId;
    private final String publishedAt;
    private final String title;
    private final String description;
    private final String thumbnailUrl;
    /**
     * The image is passed in ready to use; nothing here fetches it from thumbnailUrl.
     */
    private final Image image;
    private final String owner;
    private final String length;
    private final String viewCount;

    /**
     * Delegates to the full constructor, so getLength and getViewCount return null for objects
     * built this way.
     */
    public SongSearchObject(String videoId, String publishedAt, String title, String description, String thumbnailUrl, Image image, String owner) {
        this(videoId, publishedAt, title, description, thumbnailUrl, image, owner, null, null);
    }

    public SongSearchObject(String videoId, String publishedAt, String title, String description, String thumbnailUrl, Image image,
                            String owner, String length, String viewCount) {
        this.videoId = videoId;
        this.publishedAt = publishedAt;
        this.title = title;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
        this.image = image;
        this.owner = owner;
        this.length = length;
        this.viewCount = viewCount;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Image getImage() {
        return image;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Kept as text exactly as passed in and never parsed here; it may be null.
     */
    public String getLength() {
        return length;
    }

    public String getViewCount() {
        return viewCount;
    }
}
