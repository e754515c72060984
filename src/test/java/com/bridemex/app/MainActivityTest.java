/*
 * Tests MainActivity's handling of method-channel calls under Robolectric, collecting each
 * MethodResult answer into a list in the order it arrives. ShadowVpnService is set to return a
 * consent intent, so connecting has to go through the consent round trip via onActivityResult. The
 * tests cover the network watch that starts with the activity, a connect with consent, a refused
 * consent, a missing pending config, and the disconnect and status calls.
 */
package com.bridemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import channel.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private final List<Object> answers = new ArrayList<>();
    private final MethodResult result = new MethodResult() {
        @Override public void success(Object r) { answers.add(r); }
        @Override public void error(String code, String message, Object details) { answers.add(code); }
        @Override public void notImplemented() { answers.add("notImplemented"); }
    };

    @Before
    public void setUp() {
        // A non-null prepare result means consent has not been given yet, so a connect has to ask
        // for it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsAndWatchesTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(activity.networkCallback));
    }

    /** The connect call asks for consent, then starts the service with the config. */
    @Test
    public void connectAsksConsentThenStartsTheService() throws InterruptedException {
        activity.onMethodCall("connect", "{\"a\":1}", result);
        // The connect call is answered only after consent; pendingResult being set shows the
        // activity is waiting for that answer, and the loop gives it about 5 s.
        for (int i = 0; i < 250 && activity.pendingResult == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started with request code 28673, and the same code is then handed
        // back to onActivityResult.
        assertEquals(28673, consent.requestCode);
        activity.onActivityResult(28673, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.bridemex.app.START", started.getAction());
        assertEquals("{\"a\":1}", started.getStringExtra("config"));
        // true is answered once the service has been started, and the pending result is cleared so
        // it cannot be answered twice.
        assertEquals(List.of(true), answers);
        assertNull(activity.pendingResult);
    }

    @Test
    public void consentDeniedOrConfigLostAnswersAnError() {
        activity.pendingResult = result;
        activity.pendingConfig = "{}";
        // A cancelled consent answers vpn_permission_denied and starts nothing.
        activity.onActivityResult(28673, Activity.RESULT_CANCELED, null);
        // pendingConfig is not set again here, so an OK consent with no config answers
        // vpn_service_start_failed without starting the service.
        activity.pendingResult = result;
        activity.onActivityResult(28673, Activity.RESULT_OK, null);
        assertEquals(List.of("vpn_permission_denied", "vpn_service_start_failed"), answers);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    /** Disconnect sends STOP to the service; status answers the service's fields. */
    @Test
    public void disconnectAndStatus() {
        LumiVpnService.connectionState = "disconnected";
        LumiVpnService.lastError = "boom";
        // With no active service, status still answers, and statsJson falls back to an empty JSON
        // object.
        LumiVpnService.activeService = null;
        activity.onMethodCall("disconnect", null, result);
        assertEquals("com.bridemex.app.STOP", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        activity.onMethodCall("status", null, result);
        // The first answer belongs to disconnect, so the status map is the second.
        Map<?, ?> status = (Map<?, ?>) answers.get(1);
        assertEquals("disconnected", status.get("connectionState"));
        assertEquals("boom", status.get("lastError"));
        assertEquals("{}", status.get("statsJson"));
    }
}
