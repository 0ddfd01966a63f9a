package mp3tag.utils.exception;

/**
 * Checked exception for a download that youtube-dl could not do, with the link it was given.
 */
public class YoutubeDLException extends Exception {

    private final String link;

    public YoutubeDLException(String message) {
        this(message, null);
    }

    public YoutubeDLException(String message, String link) {
        super(message);
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
