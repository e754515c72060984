/*
 * Runs on the service's main handler and posts itself again one second later for as long as
 * speedPolling is set and a core exists; clearing either one ends the loop at the next tick. Each
 * tick turns the growth of the core's up and down counters since sampleBase into bytes per second.
 * It then stores the new totals and sampleBase, rebuilds statsJson and puts both speeds into the
 * notification.
 */
package tasks;

import android.os.SystemClock;

import com.bridemex.app.LumiVpnService;
import com.bridemex.app.R;

import io.lumi.core.mobile.Instance;

import org.json.JSONObject;

/** Polls the core's traffic counters every second into the speeds, statsJson and the notification. */
public final class SpeedPollTask implements Runnable {
    private final LumiVpnService s;

    public SpeedPollTask(int kind, LumiVpnService service) {
        this.s = service;
    }

    @Override
    public void run() {
        Instance core = s.core;
        if (!s.speedPolling || core == null) return;
        long now = SystemClock.elapsedRealtime();
        long up = core.trafficUp(), down = core.trafficDown();
        // At least 1 ms, so two ticks in the same millisecond cannot divide by zero; for example,
        // 2048 new bytes over 1000 ms gives 2048 * 1000 / 1000 = 2048 B/s.
        long elapsed = Math.max(1L, now - s.sampleBase);
        s.uploadSpeed = (up - s.uploadTotal) * 1000L / elapsed;
        s.downloadSpeed = (down - s.downloadTotal) * 1000L / elapsed;
        s.uploadTotal = up;
        s.downloadTotal = down;
        s.sampleBase = now;
        try {
            s.statsJson = new JSONObject()
                    .put("uploadTotal", up).put("downloadTotal", down)
                    .put("uploadSpeed", s.uploadSpeed).put("downloadSpeed", s.downloadSpeed)
                    .toString();
        } catch (org.json.JSONException ignore) { }
        s.updateNotification(s.getString(R.string.notif_connected),
                "↑ " + LumiVpnService.formatSpeed(s.uploadSpeed) + "  ↓ " + LumiVpnService.formatSpeed(s.downloadSpeed));
        s.mainHandler.postDelayed(this, 1000L);
    }
}
