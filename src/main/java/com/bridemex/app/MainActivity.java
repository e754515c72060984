/*
 * Hosts the Flutter screens and answers three method-channel calls: connect, disconnect and
 * status. For connect, VpnService.prepare runs on the worker pool, and the reply is finished on
 * the UI thread. When consent is needed, the result and config are parked until onActivityResult;
 * otherwise the service is started at once with a START intent. disconnect sends a STOP intent,
 * and status reads LumiVpnService's static fields. A network callback is registered in onCreate
 * and unregistered in onDestroy, where the pool is also shut down.
 */
package com.bridemex.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import network.LumiNetworkCallback;

import channel.MethodResult;

import limits.Limiter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.Dispatcher;

import base.FlutterBaseActivity;

public final class MainActivity extends FlutterBaseActivity {

    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    public final ExecutorService workerPool = Executors.newFixedThreadPool(4);

    public final Dispatcher dispatcher = new Dispatcher(new Limiter(4));

    /** VPN 授权流程的挂起态。 */
    @Nullable public MethodResult pendingResult;
    /**
     * Only one consent request is held at a time; onActivityResult reads both fields and clears
     * them before it uses them.
     */
    @Nullable public String pendingConfig;

    /** 被选为底层网络的那张网。 */
    public volatile Network activeNetwork;

    /** 本 App 的网络变化监听。 */
    public LumiNetworkCallback networkCallback;

    /** 优先取「非 VPN + 有联网能力」的网络，避开 tun0。 */
    @Nullable
    public static Network findUsableNetwork(@NonNull ConnectivityManager cm) {
        try {
            Network[] nets = cm.getAllNetworks();
            Network found = null;
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null) continue;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    found = n;
                    break;
                }
            }
            if (found == null) {
                // 没有同时联网的非 VPN 网络：退而求其次取任意非 VPN 网络
                for (Network n : nets) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        return n;
                    }
                }
            }
            return found;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new LumiNetworkCallback(this);
        // The callback stays registered until onDestroy unregisters it.
        cm.registerNetworkCallback(LumiNetworkCallback.request(), networkCallback);
    }

    /** The Dart screens' calls on the method channel. */
    @Override
    @MainThread
    public final void onMethodCall(@NonNull String method, @Nullable Object arguments, @NonNull MethodResult result) {
        // Any method name not listed is answered with notImplemented.
        switch (method) {
            case "connect": {
                String config = (String) arguments;
                // prepare() asks the system over binder, so it runs on the worker pool.
                dispatcher.execute(workerPool, () -> {
                    Intent consent = VpnService.prepare(this);
                    // The result may only be answered on the UI thread, so the decision is moved
                    // back there after prepare returns.
                    runOnUiThread(() -> {
                        // A null consent intent means the app already holds VPN permission, so the
                        // service can start without asking.
                        if (consent != null) {
                            pendingResult = result;
                            pendingConfig = config;
                            startActivityForResult(consent, 28673);
                        } else if (config != null && startVpnService(config)) {
                            result.success(true);
                        } else {
                            result.error("vpn_service_start_failed", "拉起 VPN 服务失败", null);
                        }
                    });
                });
                break;
            }
            case "disconnect":
                // The reply is success as soon as the STOP intent is sent; it does not wait for
                // the service to finish stopping.
                startService(new Intent(this, LumiVpnService.class).setAction("com.bridemex.app.STOP"));
                result.success(true);
                break;
            case "status": {
                Map<String, Object> status = new HashMap<>();
                status.put("connectionState", LumiVpnService.connectionState);
                status.put("lastError", LumiVpnService.lastError);
                LumiVpnService service = LumiVpnService.activeService;
                // When no service is active, the statistics come back as the empty JSON object
                // "{}".
                status.put("statsJson", service != null ? service.statsJson : "{}");
                result.success(status);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    // —— VPN 授权流程 ——
    @MainThread
    public final boolean startVpnService(@NonNull String config) {
        Intent intent = new Intent(this, LumiVpnService.class)
                .setAction("com.bridemex.app.START")
                .putExtra("config", config);
        try {
            // On Android O and later the intent goes through startForegroundService, which
            // requires the service to call startForeground; LumiVpnService does this in startVpn
            // and in its fallback branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            return true;
        } catch (Throwable e) {
            android.util.Log.e("LumiVpn", "拉起 VPN 服务失败", e);
            return false;
        }
    }

    @Override
    @MainThread
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The pending fields are cleared first, so a later result with the same request code
        // cannot answer the same call twice.
        if (requestCode == 28673) { // VPN 授权请求
            MethodResult result = pendingResult;
            String config = pendingConfig;
            pendingResult = null;
            pendingConfig = null;
            if (resultCode == RESULT_OK) {
                boolean started = config != null && startVpnService(config);
                if (started) {
                    if (result != null) result.success(true);
                } else if (result != null) {
                    result.error("vpn_service_start_failed", "授权成功但拉起 VPN 服务失败", null);
                }
            } else if (result != null) {
                result.error("vpn_permission_denied", "用户拒绝了 VPN 授权", null);
            }
            return;
        }
        // Results for other request codes go to the Flutter base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @MainThread
    public final void onDestroy() {
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignore) { }
            networkCallback = null;
        }
        // shutdown lets prepare tasks that are already queued finish; it does not interrupt them.
        try { workerPool.shutdown(); } catch (Throwable ignore) { }
        super.onDestroy();
    }
}
