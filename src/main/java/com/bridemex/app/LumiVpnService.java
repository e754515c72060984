/*
 * Runs the VPN as a foreground service and reports its state to the rest of the app through static
 * volatile fields. onStartCommand sorts each start intent into one of four cases: a system start
 * that reconnects from last_config.json, STOP, START with a config extra, or anything else, which
 * only starts the foreground and then stops. Connect, stop and destroy work is queued on one
 * single-thread worker, so these tasks run one at a time in the order they were queued. teardown
 * releases the core, the TUN descriptor, the network callback and the protect registration, then
 * clears the statistics. It also resets the notification key that updateNotification uses to skip
 * repeated posts.
 */
package com.bridemex.app;

import tasks.SpeedPollTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import network.LumiNetworkCallback;

import kotlin.text.Charsets;

import io.lumi.core.mobile.Instance;
import io.lumi.core.mobile.Mobile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import timing.StopAfterFailureTask;

import vpn.ConnectTask;
import vpn.LumiTask;
import vpn.StopTask;

import posting.ActionResultTask;
import posting.PostTask;

import files.FileUtils;

import text.Text;

import android.util.Pair;

import settings.SettingsStore;

import functions.Action;
import functions.Callback;

import java.util.Objects;

public final class LumiVpnService extends VpnService {

    /**
     * These statics are shared process-wide so the activity can read them without binding;
     * volatile makes writes from one thread visible to readers on another.
     */
    public static volatile LumiVpnService activeService;
    public static volatile String connectionState = "disconnected";
    public static volatile String lastError = "";
    /** 当前注册了 Mobile.setProtect 的服务实例。 */
    public static volatile LumiVpnService protectingService;

    // —— 核心状态 ——
    public volatile Instance core;
    /**
     * Not volatile; teardown closes it and then sets it to null.
     */
    public ParcelFileDescriptor tunnelFd;
    public volatile boolean destroyed = false;
    public volatile int startId = 0;

    /**
     * A single thread means each submitted task starts only after the previous one finishes, so a
     * StopTask queued after a ConnectTask runs after it.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StopAfterFailureTask stopAfterFailureTask = new StopAfterFailureTask(18, this);

    // —— 流量统计：上下行总字节 + 实时速度 ——
    public long uploadTotal = 0, downloadTotal = 0, sampleBase = 0;
    /**
     * Unlike the byte totals, the speeds are volatile; teardown resets both groups to zero.
     */
    public volatile long uploadSpeed = 0, downloadSpeed = 0;
    public volatile boolean speedPolling = false;
    public volatile String statsJson = "{}";
    public final SpeedPollTask speedPollTask = new SpeedPollTask(20, this);
    public volatile String lastMessage = "";

    // —— 通知（状态 + 实时速度）——
    public static final String CHANNEL_ID = "lumi_vpn";
    /**
     * Holds the last posted status and speed as "status|speed"; an empty value never matches a
     * real key because a real key always contains "|".
     */
    public volatile String notificationKey = "";
    /**
     * Thresholds are binary and the output uses Locale.US, so the decimal point is always '.':
     * 1023 gives "1023 B/s", 1536 gives "2 KB/s" (1.5 rounded by %.0f), and 2621440 gives "2.5
     * MB/s".
     */
    public static String formatSpeed(long bps) {
        if (bps >= 1024L * 1024) {
            return String.format(java.util.Locale.US, "%.1f MB/s", bps / (1024.0 * 1024));
        }
        if (bps >= 1024) {
            return String.format(java.util.Locale.US, "%.0f KB/s", bps / 1024.0);
        }
        return bps + " B/s";
    }

    @NonNull
    public final Notification buildNotification(@NonNull String status, @Nullable String speed) {
        // On Android O and later a notification must name an existing channel, so the channel is
        // created on first use and skipped once it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The launch intent can be null; in that case the notification gets no tap action (see the
        // check before build).
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentPi = open != null
                ? PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : null;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setContentTitle(getString(R.string.app_name))
                .setContentText(status);
        // The speed line is shown only when there is a non-empty speed; null and "" both leave the
        // subtext unset.
        if (speed != null && !speed.isEmpty()) b.setSubText(speed);
        b.setStyle(new Notification.BigTextStyle().bigText(status))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setColor(0xFFFF7A4D)
                .setOngoing(true);
        if (contentPi != null) b.setContentIntent(contentPi);
        return b.build();
    }

    /**
     * Posts under the same id that startForeground uses, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    public final void updateNotification(@NonNull String status, @Nullable String speed) {
        // Null and empty speed give the same key, so switching between them does not cause a
        // repost.
        String key = status + "|" + (speed == null ? "" : speed);
        if (key.equals(notificationKey)) return;
        notificationKey = key;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(26215, buildNotification(status, speed));
        } catch (Throwable ignore) {
            // 通知更新失败不影响任何功能
        }
    }

    // —— 网络变化监听 ——
    public ConnectivityManager connectivityManager;
    public LumiNetworkCallback networkCallback;
    public volatile long lastNetworkChangeTime = 0L;

    /** 网络变化的收口：防抖 + 延后 0.6s 通知内核。 */
    public static final void onNetworkChange(LumiVpnService s, @NonNull String trigger) {
        long now = SystemClock.elapsedRealtime();
        if (now - s.lastNetworkChangeTime < 1500L) return;      // 距记录时间不足 1.5s 则忽略
        android.util.Log.i("DogVpn", "网络变化(" + trigger + "),0.6s 后通知内核");
        s.mainHandler.removeCallbacks(s.networkChangedTask);
        s.mainHandler.postDelayed(s.networkChangedTask, 600); // 等网络稳定
    }

    public final LumiTask networkChangedTask = new LumiTask(this, 1);


    /** 记录连接失败：写入 lastError、logcat 和 stderr.log。 */
    public final void logConnectionError(@NonNull String msg, @Nullable Throwable error) {
        lastError = msg;
        android.util.Log.e("DogVpn", msg, error);
        try {
            java.io.StringWriter sw = new java.io.StringWriter();
            sw.write("\n==== 连接失败 " + new java.util.Date() + " ====\n" + msg + "\n");
            if (error != null) error.printStackTrace(new java.io.PrintWriter(sw));
            java.io.File f = new java.io.File(getFilesDir(), "stderr.log");
            // The stream opens in append mode, so earlier failure entries stay in stderr.log.
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(f, true)) {
                FileUtils.writeText(os, sw.toString(), Charsets.UTF_8);
            }
        } catch (Throwable ignore) { }
    }



    @Override
    public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        this.startId = startId;
        // 系统主动拉起（始终开启 VPN）：action 为 android.net.VpnService 或为空时，
        // 用上次存的配置自动连接。
        String action = intent != null ? intent.getAction() : null;
        // This matches either the system's VpnService action or a non-null intent with no action.
        // A null intent has a null action but fails both tests, so it falls through to the final
        // startForeground-and-stop case.
        if (android.net.VpnService.SERVICE_INTERFACE.equals(action)
                || (intent != null && action == null)) {
            String cfg = "";
            File cfgFile = new File(getFilesDir(), "last_config.json"); // 上次的配置
            try {
                cfg = cfgFile.exists()
                        ? Text.normalize(FileUtils.readText(cfgFile)) : "";
            } catch (Throwable ignored) { cfg = ""; }
            // An empty or unreadable config falls through; its action matches neither STOP nor
            // START, so it ends in the final branch.
            if (cfg.length() > 0) {
                android.util.Log.i("DogVpn", "系统主动拉起(始终开启VPN),用上次的配置自动连接");
                startVpn(startId, cfg);
                return START_NOT_STICKY;
            }
            // 无配置 → 不自动起，退化为干净收尾
            android.util.Log.w("DogVpn", "系统主动拉起,但还没有可用配置(用户从没成功连过),干净收尾");
        }
        // The URL test is cancelled on the calling thread before StopTask is queued, because the
        // worker may still be busy with an earlier task.
        if (Objects.equals(action, "com.bridemex.app.STOP")) {
            connectionState = "disconnecting";
            updateNotification(getString(R.string.notif_disconnecting), null);
            try { if (core != null) core.cancelUrlTest(); } catch (Throwable ignore) { }
            submitTask(new StopTask(this, startId));
            return START_NOT_STICKY;
        }
        if (Objects.equals(action, "com.bridemex.app.START")) {
            // intent cannot be null here, because a null intent has a null action and could not
            // match START.
            String config = intent.getStringExtra("config");
            startVpn(startId, config != null ? config : "");
            return START_NOT_STICKY;
        }
        // 其它情况：先 startForeground，再 stopSelf 收尾（connectionState 不动）。
        try {
            // A service started with startForegroundService must call startForeground before it
            // stops, so this call comes before stopSelf even though nothing connects.
            startForeground(26215, buildNotification(getString(R.string.notif_connecting), null));
        } catch (Throwable ignore) { }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * If startForeground throws, the service records an error, marks itself disconnected and stops
     * without queuing ConnectTask. On success it sets the state and publishes activeService before
     * the task is queued.
     */
    public final void startVpn(int startId, @NonNull String config) {
        // startForeground 失败时报错收尾，不进入连接流程。
        try {
            startForeground(26215, buildNotification(getString(R.string.notif_connecting), null));
        } catch (Throwable e) {
            android.util.Log.e("DogVpn", "startForeground 失败", e);
            lastError = "系统不允许后台启动 VPN 服务,请把 App 切到前台再连接";
            connectionState = "disconnected";
            stopSelf(startId);
            return;
        }
        connectionState = "connecting";
        lastError = "";
        activeService = this;
        submitTask(new ConnectTask(this, config, startId));
    }


    /** 内核资源上限（按档位）：mem_limit 软上限 + GC 激进度（GOGC，数字越小 GC 越频繁、内存越紧）。 */
    @NonNull
    public final Pair<Integer, Integer> getCoreTuning() {
        // The pair is (memory limit in MB, GC percent): "low" gives (64, 50), "mid" gives (128,
        // 100), and any other mode name gives (192, 100).
        String mode = SettingsStore.get(this).mode.name();
        if (Objects.equals(mode, "low")) return new Pair<>(64, 50);
        if (Objects.equals(mode, "mid")) return new Pair<>(128, 100);
        return new Pair<>(192, 100);
    }

    /** 改造配置：去掉 interface_name，按档位写入 mem_limit_mb / gc_percent；失败则原样返回。 */
    @NonNull
    public final String injectRuntimeLimits(@NonNull String config) {
        // For input {"interface_name":"tun0","dns":1} in low mode, the output keeps dns, drops
        // interface_name and adds mem_limit_mb 64 and gc_percent 50. Text that is not JSON is
        // returned unchanged.
        try {
            org.json.JSONObject obj = new org.json.JSONObject(config);
            obj.remove("interface_name");
            Pair<Integer, Integer> tuning = getCoreTuning();
            int memLimitMb = tuning.first, gcPercent = tuning.second;
            obj.put("mem_limit_mb", memLimitMb);
            obj.put("gc_percent", gcPercent);
            return obj.toString();
        } catch (Throwable e) {
            android.util.Log.e("DogVpn", "配置改造失败,按原样启动", e);
            return config;
        }
    }



    /** 在 worker 上执行任务并把结果交给回调；executor 已关闭时在主线程回调。 */
    public final void postTask(@NonNull Action task, @NonNull Callback callback) {
        // Once the worker is shut down, execute throws, and the callback is posted to the main
        // thread instead so the caller still receives a reply.
        try {
            worker.execute(new ActionResultTask(task, this, callback, 6));
        } catch (RejectedExecutionException ex) {
            mainHandler.post(new PostTask(17, callback));
        }
    }

    /**
     * Unlike postTask, a task rejected after shutdown here is dropped with no callback.
     */
    public final void submitTask(@NonNull Action task) {
        try {
            worker.execute(new PostTask(16, task));
        } catch (RejectedExecutionException ignore) {
            // executor 已关闭，忽略。
        }
    }

    /** 释放内核、TUN、网络监听等资源并清空统计状态。 */
    public final void teardown() {
        // Polling is stopped and the pending main-thread tasks are removed first, so neither
        // speedPollTask nor networkChangedTask can run against resources closed below.
        speedPolling = false;
        mainHandler.removeCallbacks(speedPollTask);
        mainHandler.removeCallbacks(networkChangedTask);
        LumiNetworkCallback callback = networkCallback;
        if (callback != null) {
            try {
                ConnectivityManager cm = connectivityManager;
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            } catch (Throwable ignore) { }
            networkCallback = null;
        }
        // The field is read and set to null before close, so other threads see null rather than an
        // instance that is being closed.
        Instance instance = core;
        core = null;
        if (instance != null) {
            try {
                instance.close();
            } catch (Throwable ignore) { }
        }
        try {
            ParcelFileDescriptor fd = tunnelFd;
            if (fd != null) {
                fd.close();
            }
        } catch (Throwable ignore) { }
        tunnelFd = null;
        // Protect is cleared only when this instance is the registered one, so an instance that
        // was never registered cannot unregister another instance.
        if (protectingService == this) {
            try {
                Mobile.setProtect(null);
            } catch (Throwable ignore) { }
            protectingService = null;
        }
        uploadTotal = 0L;
        downloadTotal = 0L;
        sampleBase = 0L;
        uploadSpeed = 0L;
        downloadSpeed = 0L;
        notificationKey = "";
        statsJson = "{}";
        // The same ownership check applies here: the global is cleared only if it still points at
        // this instance.
        if (activeService == this) {
            activeService = null;
        }
    }

    @Override
    public final void onDestroy() {
        // destroyed is set before anything is queued, so tasks already on the worker can see that
        // the service is going away.
        destroyed = true;
        try { if (core != null) core.cancelUrlTest(); } catch (Throwable ignore) { }
        try {
            // shutdown lets tasks that are already queued finish, so this final LumiTask still
            // runs. If the worker was already shut down, execute throws and the state is set to
            // disconnected directly.
            worker.execute(new LumiTask(this, 0));
        } catch (RejectedExecutionException ex) {
            connectionState = "disconnected";
        }
        worker.shutdown();
        super.onDestroy();
    }

    /** VPN 权限被系统或其它 VPN App 回收：按普通 stop 收尾。 */
    @Override
    public final void onRevoke() {
        // The text before "|" marks the error as a revocation; the rest is the message.
        lastError = "revoked|VPN 授权被系统或其它 VPN 应用收回了,请重新连接";
        // startId is copied before anything is queued, so StopTask receives the id that was
        // current when the revoke happened.
        int id = startId;
        connectionState = "disconnecting";
        updateNotification(getString(R.string.notif_disconnecting), null);
        try { if (core != null) core.cancelUrlTest(); } catch (Throwable ignore) { }
        submitTask(new StopTask(this, id));
        super.onRevoke();
    }
}
