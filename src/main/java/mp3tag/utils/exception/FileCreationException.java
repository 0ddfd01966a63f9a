package mp3tag.utils.exception;

/**
 * Checked exception for a file or directory of the program that could not be created.
 */
public class FileCreationException extends Exception {

    public FileCreationException(String message) {
        super(message);
    }

    public FileCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
