package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bridemex.app.LumiVpnService;
import com.bridemex.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import channel.MethodResult;
import settings.SettingsStore;
import tun.ShadowTunBuilder;

/**
 * Stand-in for the host: plays Android (starts MainActivity and LumiVpnService, answers the VPN
 * consent dialog, delivers network changes) and the Dart screens (calls on the method channel).
 * Run from the README; the -D properties pick what it does:
 *   vpn.config=FILE   connect with this JSON config, write packets into the TUN, read status, disconnect
 *   vpn.deny=true     answer "no" in the consent dialog
 *   vpn.mode=low|mid|high  store the core's memory mode first
 *   vpn.revoke=true   end with the system revoking the VPN instead of a disconnect call
 *   vpn.alwaysOn=true start the service as always-on VPN does (SERVICE_INTERFACE), without the activity
 *   vpn.saved=FILE    with vpn.alwaysOn: the last_config.json an earlier connect left
 */
@RunWith(RobolectricTestRunner.class)
public class VpnLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private String lastState = "";

    @Test
    public void run() throws Exception {
        String mode = System.getProperty("vpn.mode");
        if (mode != null) SettingsStore.get(app).setMode(SettingsStore.Mode.valueOf(mode));
        String saved = System.getProperty("vpn.saved");
        if (saved != null) Files.write(app.getFilesDir().toPath().resolve("last_config.json"), Files.readAllBytes(Paths.get(saved)));
        if (Boolean.getBoolean("vpn.alwaysOn")) {
            ServiceController<LumiVpnService> service = startService(new Intent(VpnService.SERVICE_INTERFACE), 1);
            report(service.get());
            if (service.get().core != null) stop(service, 2);
            service.destroy();
            return;
        }
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("vpn.config"))), StandardCharsets.UTF_8);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity is up: " + activity.getClass().getName());

        System.out.println("dart -> connect");
        activity.onMethodCall("connect", config, answer("connect"));
        waitUntil(() -> activity.pendingResult != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        boolean deny = Boolean.getBoolean("vpn.deny");
        System.out.println("VPN consent dialog (request " + consent.requestCode + ") answered " + (deny ? "no" : "yes"));
        if (!deny) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, deny ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            status(activity);
            return;
        }
        ServiceController<LumiVpnService> service = startService(started, 1);
        LumiVpnService vpn = service.get();
        report(vpn);
        if (vpn.core == null) {
            System.out.println("stderr.log:\n" + new String(Files.readAllBytes(app.getFilesDir().toPath().resolve("stderr.log")),
                    StandardCharsets.UTF_8).lines().limit(4).collect(java.util.stream.Collectors.joining("\n")));
            status(activity);
            service.destroy();
            return;
        }
        try (FileOutputStream tun = new FileOutputStream(ShadowTunBuilder.device)) {
            for (int i = 0; i < 3; i++) tun.write(new byte[1400]);
        }
        System.out.println("wrote 3 packets of 1400 bytes into the TUN device");
        Thread.sleep(300);
        advance(1000);
        report(vpn);
        advance(1000);
        report(vpn);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network network = cm.getActiveNetwork();
        System.out.println("network lost, then available again, 0.2 s apart");
        vpn.networkCallback.onLost(network);
        advance(200);
        vpn.networkCallback.onAvailable(network);
        advance(700);
        System.out.println("another change 0.1 s after the core was told (inside the 1.5 s window)");
        vpn.networkCallback.onAvailable(network);
        advance(700);
        status(activity);
        if (Boolean.getBoolean("vpn.revoke")) {
            System.out.println("system revokes the VPN");
            vpn.onRevoke();
            waitUntil(() -> "disconnected".equals(LumiVpnService.connectionState));
        } else {
            System.out.println("dart -> disconnect");
            activity.onMethodCall("disconnect", null, answer("disconnect"));
            stop(service, 2);
        }
        report(vpn);
        status(activity);
        service.destroy();
    }

    private ServiceController<LumiVpnService> startService(Intent intent, int startId) {
        System.out.println("android starts LumiVpnService: action=" + intent.getAction() + " startId=" + startId);
        ServiceController<LumiVpnService> service = Robolectric.buildService(LumiVpnService.class, intent).create();
        service.startCommand(0, startId);
        waitUntil(() -> !"connecting".equals(LumiVpnService.connectionState));
        return service;
    }

    private void stop(ServiceController<LumiVpnService> service, int startId) {
        Intent stop = shadowOf(app).getNextStartedService();
        if (stop == null) stop = new Intent(app, LumiVpnService.class).setAction("com.bridemex.app.STOP");
        System.out.println("android delivers: action=" + stop.getAction() + " startId=" + startId);
        service.withIntent(stop).startCommand(0, startId);
        waitUntil(() -> "disconnected".equals(LumiVpnService.connectionState));
    }

    private void status(MainActivity activity) {
        activity.onMethodCall("status", null, answer("status"));
    }

    private void report(LumiVpnService vpn) {
        state();
        System.out.println("  lastError=\"" + LumiVpnService.lastError + "\" statsJson=" + vpn.statsJson
                + (shadowOf(vpn).isStoppedBySelf() ? " (service stopped itself)" : ""));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(26215);
        System.out.println("  notification: " + (n == null ? "none"
                : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
    }

    private void state() {
        String s = LumiVpnService.connectionState;
        if (!s.equals(lastState)) System.out.println("state: " + s);
        lastState = s;
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            state();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        System.out.println("(timed out waiting)");
    }

    private MethodResult answer(String call) {
        return new MethodResult() {
            @Override public void success(Object result) { System.out.println("dart <- " + call + ": " + result); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("dart <- " + call + " error: " + code + " " + message);
            }
            @Override public void notImplemented() { System.out.println("dart <- " + call + ": not implemented"); }
        };
    }
}
