/*
 * Kind 0 tears down and marks the state disconnected. Kind 1 does nothing when no core is running.
 * Otherwise it stamps lastNetworkChangeTime, which the service's debounce window is measured from,
 * and then tells the core about the change.
 */
package vpn;

import android.os.SystemClock;

import com.bridemex.app.LumiVpnService;

import io.lumi.core.mobile.Instance;

/** Kind 0: the teardown of onDestroy. Kind 1: tells the core that the network changed. */
public final class LumiTask implements Runnable {
    private final LumiVpnService s;
    private final int kind;

    public LumiTask(LumiVpnService service, int kind) {
        this.s = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            s.teardown();
            LumiVpnService.connectionState = "disconnected";
            return;
        }
        Instance core = s.core;
        if (core == null) return;
        s.lastNetworkChangeTime = SystemClock.elapsedRealtime();
        core.onNetworkChange();
    }
}
