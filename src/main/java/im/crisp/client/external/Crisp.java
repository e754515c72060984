package im.crisp.client.external;

import android.content.Context;

import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.util.AndroidLogger;

/**
 * Public entry of the chat SDK: configuration and logging.
 */
public final class Crisp {

    /**
     * Only the application context is kept, so this static field holds no Activity; null until
     * configure runs.
     */
    private static Context context;
    private static Logger.Level logLevel = Logger.Level.WARN;
    private static Logger logger = new AndroidLogger();

    /**
     * Configures the SDK for a website.
     *
     * @param context   any {@code Context}; its application context is kept.
     * @param websiteId the WEBSITE ID the chat belongs to.
     */
    public static void configure(Context context, String websiteId) {
        Crisp.context = context.getApplicationContext();
        ChatStore.getInstance().setWebsiteId(websiteId);
    }

    public static Context getContext() {
        return context;
    }

    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    /**
     * Messages less severe than {@code level} are dropped.
     */
    public static void setLogLevel(Logger.Level level) {
        logLevel = level;
    }

    public static void setLogger(Logger logger) {
        Crisp.logger = logger;
    }

    public static void log(Logger.Level level, String tag, String message) {
        // A lower ordinal is more severe: with WARN, the levels ASSERT, ERROR and WARN pass, and
        // INFO, DEBUG and VERBOSE are dropped.
        if (level.ordinal() <= logLevel.ordinal()) {
            logger.log(level, tag, message);
        }
    }

    public static void log(String tag, Throwable throwable) {
        // Throwables are always passed on; the level does not filter them.
        logger.log(tag, throwable);
    }
}
