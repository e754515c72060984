package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.store.ChatStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import relay.ChatRelay;

/**
 * Helpers for the chat screen runs (part of the launcher stand-in): run the main looper until
 * something shows, print what the chat screen shows, save it as a PNG, and play the system's
 * network callbacks.
 */
final class Screen {

    private static final File DIR = new File("target/chat-run");

    private Screen() {
    }

    /**
     * Configures the chat library for {@code website} against the relay, opens its chat screen by
     * Intent, as a host app does, and waits until the session is joined.
     */
    static ActivityController<ChatActivity> openChat(ChatRelay relay, String website) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Crisp.configure(app, website);
        ChatClient.setEndpoint(relay.getEndpoint());
        ActivityController<ChatActivity> controller = Robolectric
                .buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        waitFor("session joined", () -> ChatStore.getInstance().getSessionJoined() != null);
        return controller;
    }

    /** Runs the main looper (and waits for the relay's threads) until {@code condition} holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not seen within 30 s: " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        settle();
    }

    /** Lets posted work, animations and smooth scrolls finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(5);
        }
    }

    /** Tells the network callbacks that the network was lost, or is back. */
    static void setNetwork(Context context, boolean available) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Prints what the chat screen shows and saves it as target/chat-run/{@code name}.png. */
    static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        System.out.println("  dead banner:    " + texts(root.findViewById(R.id.crisp_sdk_banner_dead)));
        System.out.println("  offline banner: " + texts(root.findViewById(R.id.crisp_sdk_banner_offline)));
        System.out.println("  alert:          " + texts(root.findViewById(R.id.crisp_sdk_alert_card)));
        RecyclerView list = root.findViewById(R.id.crisp_sdk_fragment_messages);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String dots = row.findViewById(R.id.crisp_sdk_compose_dot_1) != null ? " • • •" : "";
            System.out.println("  row " + list.getChildAdapterPosition(row) + ":" + (row.isActivated() ? " (highlighted)" : "")
                    + " " + texts(row) + dots + image(row));
        }
        TextView input = root.findViewById(R.id.crisp_sdk_compose_input_edittext);
        if (input != null) {
            System.out.println("  compose: \"" + input.getText() + "\", send button "
                    + (root.findViewById(R.id.crisp_sdk_send).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        save(root, name);
    }

    /** The size of the image a message row shows, or nothing when it shows none. */
    private static String image(View row) {
        ImageView image = row.findViewById(R.id.crisp_sdk_message_text_preview_img);
        if (image == null || !image.isShown() || image.getDrawable() == null) {
            return "";
        }
        return " [image " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + "]";
    }

    /** The texts of the visible TextViews in {@code view}, or "hidden". */
    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "hidden";
        }
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void save(View root, String name) throws IOException {
        DIR.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(DIR, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
