package mp3tag.utils.exception;

/**
 * Checked exception for a save format (a filename template) that cannot be parsed or rendered.
 */
public class VelocityFilenameException extends Exception {

    public VelocityFilenameException(String message) {
        super(message);
    }

    public VelocityFilenameException(String message, Throwable cause) {
        super(message, cause);
    }
}
