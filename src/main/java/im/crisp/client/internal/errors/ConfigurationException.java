package im.crisp.client.internal.errors;

/**
 * Thrown when the SDK configuration (e.g. the WEBSITE ID) is not usable.
 */
public final class ConfigurationException extends Exception {

    /**
     * Checked, so callers must catch or declare it; the cause is kept for the stack trace.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
