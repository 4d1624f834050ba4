package errors;

/**
 * An error that retrying does not cure (bad settings, missing algorithms, no serial); the
 * connection loop waits for the next start instead of retrying on a timer.
 */
public class FatalException extends Exception {
    /**
     * Checked, so every caller in the connection path must catch or declare it.
     */
    public FatalException(String message) {
        super(message);
    }
}
