package posting;

import functions.Action;
import functions.Callback;

/** Kind 16 runs an Action on LumiVpnService's worker; kind 17 answers a Callback with no result. */
public final class PostTask implements Runnable {
    private final int kind;
    private final Object target;

    public PostTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kind 17 casts target to Callback, and any other kind to Action. A ClassCastException is
        // caught and logged only on the Action path.
        if (kind == 17) {
            ((Callback) target).onResult(null);
            return;
        }
        try {
            ((Action) target).run();
        } catch (Throwable e) {
            android.util.Log.e("DogVpn", "任务失败", e);
        }
    }
}
