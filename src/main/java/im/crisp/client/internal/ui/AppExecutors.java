/*
 * Holds one main-thread Handler and three executor services, all created once when the class loads
 * and shared by every caller. post and postDelayed queue work on the main thread. The executeOn
 * methods submit work to a background executor and return its Future. Tasks given to one of the
 * two single-thread executors run one at a time in submission order, and the two queues never wait
 * on each other. The cached pool runs tasks concurrently.
 */
package im.crisp.client.internal.ui;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AppExecutors {
    private static final Handler mainHandler;
    private static final ExecutorService singleThreadExecutor;
    private static final ExecutorService backgroundExecutor;
    private static final ExecutorService cachedThreadPool;

    static {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler;

        // Creates an asynchronous handler on the main looper
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 an asynchronous Handler can be created directly. Its messages are not
            // held back by the looper's synchronization barriers.
            handler = Handler.createAsync(mainLooper);
        } else {
            try {
                // Below API 28 the constructor that takes an async flag is not public API, so it
                // is looked up by reflection and called with a null Callback.
                Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                handler = Handler.class.getDeclaredConstructor(parameterTypes)
                    .newInstance(mainLooper, null, Boolean.TRUE);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                // If that constructor cannot be found or called, a plain synchronous Handler on
                // the same looper is used, so posting still works.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                handler = new Handler(mainLooper);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the constructor arrives wrapped. Unchecked ones are
                // rethrown as they are and checked ones are wrapped, so class initialization
                // fails.
                Throwable cause = e.getCause();

                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }

                throw new RuntimeException(cause);
            }
        }

        mainHandler = handler;
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    public static boolean postDelayed(Runnable r, long ms) {
        // The delay in milliseconds is measured from now. The result is false if the main looper
        // is exiting.
        return mainHandler.postDelayed(r, ms);
    }

    public static Future<?> executeOnCachedPool(Runnable r) {
        return cachedThreadPool.submit(r);
    }

    public static Future<?> executeOnBackground(Runnable r) {
        return backgroundExecutor.submit(r);
    }

    public static boolean post(Runnable r) {
        return mainHandler.post(r);
    }

    public static Future<?> executeOnSingleThread(Runnable r) {
        return singleThreadExecutor.submit(r);
    }
}
