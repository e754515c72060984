/*
 * Forwards the arrival and loss of networks that have internet and are not a VPN to one of two
 * owners, chosen by the constructor that built it. With a service, each event goes to
 * LumiVpnService.onNetworkChange with a trigger word. With an activity, the activity's
 * activeNetwork is recomputed through MainActivity.findUsableNetwork. Each constructor sets
 * exactly one of the two fields, and changed relies on that to pick its branch.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import com.bridemex.app.LumiVpnService;
import com.bridemex.app.MainActivity;

/**
 * Watches the non-VPN networks. For the service each change goes to LumiVpnService.onNetworkChange;
 * for the activity it picks activeNetwork again.
 */
public final class LumiNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final LumiVpnService service;
    private final MainActivity activity;

    public LumiNetworkCallback(@NonNull LumiVpnService service) {
        this.service = service;
        this.activity = null;
    }

    public LumiNetworkCallback(@NonNull MainActivity activity) {
        this.service = null;
        this.activity = activity;
    }

    /** The networks watched: those with internet that are not a VPN. */
    public static NetworkRequest request() {
        // NOT_VPN leaves out VPN networks, the app's own tunnel among them, so bringing the TUN up
        // is not reported as a change.
        return new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        changed("available");
    }

    @Override
    public void onLost(@NonNull Network network) {
        changed("lost");
    }

    /**
     * Only the service branch uses the trigger word; the activity branch recomputes its network
     * from scratch on either event.
     */
    private void changed(String trigger) {
        if (service != null) {
            LumiVpnService.onNetworkChange(service, trigger);
        } else {
            activity.activeNetwork = MainActivity.findUsableNetwork(
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        }
    }
}
