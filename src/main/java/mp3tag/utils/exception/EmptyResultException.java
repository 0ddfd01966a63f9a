package mp3tag.utils.exception;

/**
 * Checked exception for a search that finished without any result.
 */
public class EmptyResultException extends Exception {

    public EmptyResultException(String message) {
        super(message);
    }
}
