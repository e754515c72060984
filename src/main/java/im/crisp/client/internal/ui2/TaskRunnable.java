package im.crisp.client.internal.ui2;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import im.crisp.client.internal.event.OperatorEvent;
import la.y0_2;

/**
 * One Runnable for three unrelated tasks; kind picks the branch, and the casts in run assume the
 * constructor for that kind was used.
 */
public final class TaskRunnable implements Runnable {
    public final Object first;
    public final boolean flag;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * Kind 2: sets up playback metrics for a player and records the new session id.
     */
    public TaskRunnable(final Context context, final boolean addListener, final r1.z_2 player, final s1.i playerId) {
        super();
        this.kind = 2;
        this.first = context;
        this.flag = addListener;
        this.second = player;
        this.third = playerId;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                ConfirmDialog.openArticle(this.flag, ((HelpdeskFragment)this.first), ((OperatorEvent.HelpdeskArticle)this.second), ((Fragment)this.third));
                return;
            }
            case 1: {
                y0_2 client = (y0_2)this.first;
                la.m_2 registrar = client.a;
                WebView webView = (WebView)this.second;
                String url = (String)this.third;
                boolean isReload = this.flag;
                dc.i callback = new dc.i(4);
                b6.b_2 api = registrar.a;
                // If the client instance is not registered, an error object is built but never
                // reported, so the callback is dropped without sending.
                if(!((la.c_2)api.b).d(client)) {
                    new la.a_2("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.", "");
                }
                else {
                    ea.f_2 messenger = (ea.f_2)api.a_5;
                    ea.j_2 codec = api.w();
                    new com.google.firebase.messaging.v_2(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec, null).A(lb.h_2.O(client, webView, url, isReload), new la.j0(7, callback));
                }

                return;
            }
            default: {
                Context context = (Context)this.first;
                boolean addListener = this.flag;
                r1.z_2 player = (r1.z_2)this.second;
                s1.i playerId = (s1.i)this.third;
                // The service can be missing, so a null manager leads to a warning and no metrics
                // listener.
                MediaMetricsManager metricsManager = (MediaMetricsManager)context.getSystemService("media_metrics");
                s1.h_2 metricsListener = metricsManager == null ? null : new s1.h_2(context, metricsManager.createPlaybackSession());
                if(metricsListener == null) {
                    n1.a_2.w("ExoPlayerImpl", "MediaMetricsService unavailable.");
                }
                else {
                    // The listener is attached to the player's analytics only when asked; the
                    // session id is still recorded either way.
                    if(addListener) {
                        s1.d_2 analytics = player.s;
                        analytics.f.a(metricsListener);
                    }

                    LogSessionId sessionId = metricsListener.d.getSessionId();
                    // The lock on playerId keeps the check of the old id and the swap to the new
                    // id as one step against other threads.
                    synchronized(playerId) {
                        h.p0_2 logSessionIdHolder = playerId.b;
                        n1.a_2.i(s1.g_2.z((LogSessionId) logSessionIdHolder.b));
                        logSessionIdHolder.b = sessionId;
                    }
                }

                return;
            }
        }
    }

    /**
     * Kind 1: forwards a visited-history update for a WebView.
     */
    public TaskRunnable(final y0_2 client, final WebView webView, final String url, final boolean isReload) {
        super();
        this.kind = 1;
        this.first = client;
        this.second = webView;
        this.third = url;
        this.flag = isReload;
    }

    /**
     * Kind 0: opens a helpdesk article from a fragment.
     */
    public TaskRunnable(final boolean flag, final HelpdeskFragment fragment, final OperatorEvent.HelpdeskArticle article, final Fragment parent) {
        super();
        this.kind = 0;
        this.flag = flag;
        this.first = fragment;
        this.second = article;
        this.third = parent;
    }
}
