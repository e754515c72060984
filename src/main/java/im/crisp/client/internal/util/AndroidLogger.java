/*
 * Forwards the SDK's Logger calls to android.util.Log, choosing the Log method from the level;
 * throwables are always logged at error level with their message and stack trace.
 */
package im.crisp.client.internal.util;

import android.util.Log;

import im.crisp.client.external.Logger;

public final class AndroidLogger implements Logger {
    @Override
    public void log(Level level, String tag, String message) {
        switch (level) {
            // ASSERT falls through to the error case, so assertions appear as Log.e entries.
            case ASSERT:
            case ERROR:
                Log.e(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case VERBOSE:
                Log.v(tag, message);
        }
    }

    @Override
    public void log(String tag, Throwable throwable) {
        Log.e(tag, throwable.getMessage(), throwable);
    }
}
