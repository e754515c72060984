/*
 * Runs as an Action for one START request. In order, it establishes the TUN, starts the Go core on
 * the TUN's descriptor, saves the config for later reconnects, starts watching networks and starts
 * speed polling. Any exception in that chain is logged, the service is torn down, and the state
 * goes back to disconnected. StopAfterFailureTask is then posted to the main thread.
 */
package vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.bridemex.app.LumiVpnService;
import com.bridemex.app.R;

import files.FileUtils;
import functions.Action;
import io.lumi.core.mobile.Mobile;
import kotlin.text.Charsets;
import network.LumiNetworkCallback;

import java.io.File;
import java.io.FileOutputStream;

/** Builds the TUN device and starts the Go core on it; on failure logs the error and tears down. */
public final class ConnectTask implements Action {
    private final LumiVpnService s;
    private final String config;
    private final int startId;

    public ConnectTask(LumiVpnService service, String config, int startId) {
        this.s = service;
        this.config = config;
        this.startId = startId;
    }

    @Override
    public Object run() {
        try {
            ParcelFileDescriptor fd = s.new Builder()
                    .setSession(s.getString(R.string.app_name))
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("172.19.0.2")
                    .establish();
            // establish returns null when the app has no VPN consent; throwing here sends the run
            // into the failure path.
            if (fd == null) throw new IllegalStateException("没有 VPN 授权,无法建立 TUN");
            s.tunnelFd = fd;
            LumiVpnService.protectingService = s;
            // Set before startFD, so the core can keep its own sockets out of the tunnel from the
            // moment it starts.
            Mobile.setProtect(s::protect);
            s.core = Mobile.startFD(s.injectRuntimeLimits(config), fd.getFd());
            try (FileOutputStream os = new FileOutputStream(new File(s.getFilesDir(), "last_config.json"))) {
                FileUtils.writeText(os, config, Charsets.UTF_8);
            }
            ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
            s.connectivityManager = cm;
            s.networkCallback = new LumiNetworkCallback(s);
            // Registering reports the current network at once; that is no change.
            s.lastNetworkChangeTime = SystemClock.elapsedRealtime();
            cm.registerNetworkCallback(LumiNetworkCallback.request(), s.networkCallback);
            s.updateNotification(s.getString(R.string.notif_connected), null);
            // sampleBase is set just before polling starts, so the first tick measures from this
            // moment.
            s.sampleBase = SystemClock.elapsedRealtime();
            s.speedPolling = true;
            s.mainHandler.post(s.speedPollTask);
            LumiVpnService.connectionState = "connected";
        } catch (Throwable e) {
            s.logConnectionError("连接失败: " + e.getMessage(), e);
            s.teardown();
            LumiVpnService.connectionState = "disconnected";
            s.mainHandler.post(s.stopAfterFailureTask);
        }
        return null;
    }
}
