/*
 * Runs as an Action for a STOP request. It tears down first, then removes the foreground
 * notification and stops the service if startId is its latest start. Only then is the state marked
 * disconnected.
 */
package vpn;

import android.app.Service;

import com.bridemex.app.LumiVpnService;

import functions.Action;

/** Tears the connection down and stops the foreground service for its startId. */
public final class StopTask implements Action {
    private final LumiVpnService s;
    private final int startId;

    public StopTask(LumiVpnService service, int startId) {
        this.s = service;
        this.startId = startId;
    }

    @Override
    public Object run() {
        s.teardown();
        s.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        s.stopSelf(startId);
        LumiVpnService.connectionState = "disconnected";
        return null;
    }
}
