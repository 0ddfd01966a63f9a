/*
 * Checked exception carrying the path of a file that could not be added, next to the optional
 * message and cause handed to Exception.
 */
package mp3tag.utils.exception;

import java.nio.file.Path;

public class NotAddableFileException extends Exception {

    /**
     * Set by every constructor and may be null if the caller passes null.
     */
    private final Path fileName;

    public NotAddableFileException(Path fileName) {
        super();
        this.fileName = fileName;
    }

    public NotAddableFileException(String message, Path fileName) {
        super(message);
        this.fileName = fileName;
    }

    public NotAddableFileException(String message, Throwable cause, Path fileName) {
        super(message, cause);
        this.fileName = fileName;
    }

    public NotAddableFileException(Throwable cause, Path fileName) {
        super(cause);
        this.fileName = fileName;
    }

    public Path getFileName() {
        return fileName;
    }
}
