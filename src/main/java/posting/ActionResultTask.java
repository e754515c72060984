package posting;

import com.bridemex.app.LumiVpnService;

import functions.Action;
import functions.Callback;

/** Runs the Action on the worker, then hands its result to the Callback on the main thread. */
public final class ActionResultTask implements Runnable {
    private final Action task;
    private final LumiVpnService service;
    private final Callback callback;

    public ActionResultTask(Action task, LumiVpnService service, Callback callback, int kind) {
        this.task = task;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        Object result = null;
        try {
            // A failing Action is logged, and the Callback still runs with null.
            result = task.run();
        } catch (Throwable e) {
            android.util.Log.e("DogVpn", "任务失败", e);
        }
        Object r = result;
        // A final copy is needed because a lambda can capture only effectively final variables.
        service.mainHandler.post(() -> callback.onResult(r));
    }
}
