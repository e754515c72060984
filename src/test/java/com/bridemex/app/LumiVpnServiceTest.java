/*
 * Drives LumiVpnService under Robolectric with a shadowed TUN builder and waits on the static
 * connectionState that the worker sets. The tests cover connecting and polling, a failed start, an
 * always-on restart from the saved config, the debounce of network changes, a revoke, the mode's
 * core tuning, speed formatting, repeated notification text and teardown of the static hooks.
 * setUp resets the static fields, because they outlive each service instance and each test.
 */
package com.bridemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import settings.SettingsStore;
import tun.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class LumiVpnServiceTest {
    private static final String CONFIG = "{\"interface_name\":\"tun0\",\"outbounds\":[]}";
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<LumiVpnService> controller;

    @Before
    public void setUp() {
        LumiVpnService.connectionState = "disconnected";
        LumiVpnService.lastError = "";
        LumiVpnService.protectingService = null;
    }

    /**
     * startId 1 is the service's first start; the method returns only once the state has reached
     * until, and fails the test otherwise.
     */
    private LumiVpnService start(Intent intent, String until) throws InterruptedException {
        controller = Robolectric.buildService(LumiVpnService.class, intent).create();
        controller.startCommand(0, 1);
        await(until);
        return controller.get();
    }

    private LumiVpnService connect(String config) throws InterruptedException {
        return start(new Intent(app, LumiVpnService.class).setAction("com.bridemex.app.START").putExtra("config", config),
                "connected");
    }

    private static void await(String state) throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about 5 s, idling the main looper every time so
        // that tasks posted by the worker run; the last idle runs tasks posted just as the state
        // changed.
        for (int i = 0; i < 250 && !state.equals(LumiVpnService.connectionState); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(state, LumiVpnService.connectionState);
    }

    /**
     * Reads back the notification posted under id 26215, or null if none is posted there.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(26215);
    }

    /** Connect starts the core on the TUN, the poll shows its traffic, STOP tears down. */
    @Test
    public void connectPollAndStop() throws Exception {
        LumiVpnService s = connect(CONFIG);
        assertNotNull(s.core);
        assertSame(s, LumiVpnService.protectingService);
        assertEquals(CONFIG, new String(Files.readAllBytes(new File(app.getFilesDir(), "last_config.json").toPath())));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = s.networkCallback;
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));

        // The 2048 bytes written into the shadow TUN device are what the core counts as upload.
        try (FileOutputStream tun = new FileOutputStream(ShadowTunBuilder.device)) {
            tun.write(new byte[2048]);
        }
        // The sleep gives the core time to read the bytes; idling one second of main-looper time
        // then runs one speed-poll tick.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2048, new JSONObject(s.statsJson).getLong("uploadTotal"));
        // 2048 bytes in one second is shown as 2 KB/s, and nothing has been downloaded.
        assertEquals("↑ 2 KB/s  ↓ 0 B/s", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // startId 2 is now the latest start, so StopTask's stopSelf(2) does stop the service.
        controller.withIntent(new Intent(app, LumiVpnService.class).setAction("com.bridemex.app.STOP")).startCommand(0, 2);
        await("disconnected");
        assertNull(s.core);
        assertNull(LumiVpnService.protectingService);
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
        assertEquals("{}", s.statsJson);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** A config the core cannot parse is logged to lastError and stderr.log, and torn down. */
    @Test
    public void failedStartIsLoggedAndTornDown() throws Exception {
        // The truncated JSON makes the core fail to start, so the state ends at disconnected
        // instead of connected.
        LumiVpnService s = start(new Intent(app, LumiVpnService.class).setAction("com.bridemex.app.START")
                .putExtra("config", "{\"outbounds\": ["), "disconnected");
        assertTrue(LumiVpnService.lastError.contains("parse config"));
        // The connection error lands both in lastError and in stderr.log in the files directory.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "stderr.log").toPath())).contains("parse config"));
        assertNull(s.core);
        assertNull(s.tunnelFd);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** Always-on reconnects from last_config.json, and without one stops cleanly. */
    @Test
    public void alwaysOnUsesTheSavedConfig() throws Exception {
        // With no saved config, an always-on start stops the service without connecting.
        new File(app.getFilesDir(), "last_config.json").delete();
        LumiVpnService s = start(new Intent(VpnService.SERVICE_INTERFACE), "disconnected");
        assertTrue(shadowOf(s).isStoppedBySelf());
        controller.destroy();

        // The saved file has white space around the JSON, and the reconnect must still succeed.
        Files.write(new File(app.getFilesDir(), "last_config.json").toPath(), (" " + CONFIG + "\n").getBytes());
        s = start(new Intent(VpnService.SERVICE_INTERFACE), "connected");
        assertNotNull(s.core);
        controller.destroy();
        // Teardown after destroy finishes asynchronously, so the test waits for disconnected
        // before it ends.
        await("disconnected");
    }

    /** A change is told to the core 0.6 s later; changes within 1.5 s of the last one told are dropped. */
    @Test
    public void networkChangesAreDebounced() throws Exception {
        LumiVpnService s = connect(CONFIG);
        // Connecting stamped this time while registering the network callback, which is where the
        // 1.5 s window starts.
        long connectedAt = s.lastNetworkChangeTime;
        // An event right after connecting falls inside the window and is dropped, so even after a
        // second no change was told.
        s.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(connectedAt, s.lastNetworkChangeTime);

        // By now 1.6 s have passed since connecting, so the next change is outside the window and
        // is told 0.6 s after it happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        s.networkCallback.onLost(null);
        // At 599 ms the delayed report has not run yet; one more millisecond runs it and stamps a
        // newer time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertEquals(connectedAt, s.lastNetworkChangeTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        long toldAt = s.lastNetworkChangeTime;
        assertTrue(toldAt > connectedAt);

        // This change comes within 1.5 s of the one just told, so it is dropped.
        s.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(toldAt, s.lastNetworkChangeTime);
        controller.destroy();
        await("disconnected");
    }

    /** A revoke stops like STOP and leaves the "revoked|" error. */
    @Test
    public void revokeStopsAndLeavesTheError() throws Exception {
        LumiVpnService s = connect(CONFIG);
        // onRevoke is called directly, as the system does when it withdraws the VPN from the app.
        s.onRevoke();
        await("disconnected");
        assertTrue(LumiVpnService.lastError.startsWith("revoked|"));
        assertNull(s.core);
    }

    /** The stored mode picks the memory limit and GC percent written into the config. */
    @Test
    public void modePicksTheCoreTuning() throws Exception {
        LumiVpnService s = Robolectric.buildService(LumiVpnService.class).get();
        // Rows are indexed by Mode ordinal: low gets 64 MB and GC 50, mid gets 128 and 100, high
        // gets 192 and 100.
        int[][] expected = {{64, 50}, {128, 100}, {192, 100}};
        for (SettingsStore.Mode mode : SettingsStore.Mode.values()) {
            SettingsStore.get(app).setMode(mode);
            JSONObject config = new JSONObject(s.injectRuntimeLimits(CONFIG));
            assertEquals(expected[mode.ordinal()][0], config.getInt("mem_limit_mb"));
            assertEquals(expected[mode.ordinal()][1], config.getInt("gc_percent"));
            // injectRuntimeLimits also removes interface_name from the config.
            assertFalse(config.has("interface_name"));
        }
        // Input that is not JSON comes back unchanged.
        assertEquals("not json", s.injectRuntimeLimits("not json"));
    }

    @Test
    public void formatSpeedRanges() {
        // 1023 stays in bytes, 2048 is shown in whole KB, and 1536000 is shown in MB with one
        // decimal.
        assertEquals("1023 B/s", LumiVpnService.formatSpeed(1023));
        assertEquals("2 KB/s", LumiVpnService.formatSpeed(2048));
        assertEquals("1.5 MB/s", LumiVpnService.formatSpeed(1536000));
    }

    @Test
    public void sameNotificationTextIsNotPostedAgain() {
        LumiVpnService s = Robolectric.buildService(LumiVpnService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The second identical text is not posted again, so cancelling between the two leaves no
        // notification; a changed text is posted again.
        s.updateNotification("Connected", "1 KB/s");
        nm.cancel(26215);
        s.updateNotification("Connected", "1 KB/s");
        assertNull(notification());
        s.updateNotification("Connected", "2 KB/s");
        assertNotNull(notification());
    }

    @Test
    public void teardownLeavesANewerServicesHookAlone() {
        // Neither service is created; teardown on the older one must clear only static hooks that
        // point to that same instance.
        LumiVpnService older = Robolectric.buildService(LumiVpnService.class).get();
        LumiVpnService newer = Robolectric.buildService(LumiVpnService.class).get();
        LumiVpnService.protectingService = newer;
        LumiVpnService.activeService = newer;
        older.teardown();
        assertSame(newer, LumiVpnService.protectingService);
        assertSame(newer, LumiVpnService.activeService);
    }
}
