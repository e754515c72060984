package im.crisp.client.external;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Receives the SDK's log output.
 */
public interface Logger {

    void log(Level level, String tag, String message);

    void log(String tag, Throwable throwable);

    /**
     * Log levels, from the most to the least severe.
     */
    enum Level {
        /**
         * Keep the most severe level first: Crisp.log compares ordinals.
         */
        ASSERT,
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE;

        /**
         * The HTTP logging detail that goes with this level: none down to WARN, then basic,
         * headers and bodies.
         */
        public HttpLoggingInterceptor.Level toHttpLevel() {
            switch (this) {
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;
                case DEBUG:
                    return HttpLoggingInterceptor.Level.HEADERS;
                case VERBOSE:
                    return HttpLoggingInterceptor.Level.BODY;
                // ASSERT, ERROR and WARN log no HTTP traffic at all.
                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }
    }
}
