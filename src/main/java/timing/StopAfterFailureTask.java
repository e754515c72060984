/*
 * Posted to the main handler by ConnectTask's failure path; it removes the foreground notification
 * and calls stopSelf with the service's startId, which stops the service only if that is still its
 * latest start.
 */
package timing;

import android.app.Service;

import com.bridemex.app.LumiVpnService;

/** Stops LumiVpnService after a connect that failed. */
public final class StopAfterFailureTask implements Runnable {
    private final LumiVpnService s;

    public StopAfterFailureTask(int kind, LumiVpnService service) {
        this.s = service;
    }

    @Override
    public void run() {
        s.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        s.stopSelf(s.startId);
    }
}
