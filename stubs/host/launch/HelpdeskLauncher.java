package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import relay.ChatRelay;

/**
 * Stand-in for a host app of the chat library, for the helpdesk and picker-action run: opens the
 * chat screen against the chat relay stand-in on 127.0.0.1, opens the helpdesk from the header,
 * searches it twice (the second query finds nothing), opens an article in the reader, opens it
 * outside, goes back to the list and to the chat; then has the relay post a picker message with a
 * LINK and a FRAME choice and picks each (the browser Intent, then the web frame, then back).
 * After each step it prints what shows and saves a PNG under target/chat-run/. Run from the README;
 * the -D properties pick the input:
 *   helpdesk.query=TEXT    the search that finds articles (default "the"); its first is opened
 *   helpdesk.missing=TEXT  the search that finds none (default "printer")
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HelpdeskLauncher {

    @Test
    public void run() throws Exception {
        String query = System.getProperty("helpdesk.query", "the");
        String missing = System.getProperty("helpdesk.missing", "printer");

        try (ChatRelay relay = new ChatRelay("Demo support")) {
            Application app = RuntimeEnvironment.getApplication();
            ChatClient.getInstance().addListener(new ChatClient.ChatListener() {
                @Override
                public void onFrameRequested(String title, String url) {
                    System.out.println("Web frame asked: \"" + title + "\" " + url);
                }
            });
            ActivityController<ChatActivity> controller = Screen.openChat(relay, "demo-website");
            ChatActivity activity = controller.get();
            ChatStore store = ChatStore.getInstance();
            String sessionId = store.getSessionJoined().getSessionId();

            activity.findViewById(R.id.crisp_sdk_header_helpdesk_button).performClick();
            Screen.waitFor("helpdesk list", () -> count(activity) > 0);
            show(activity, "h01-helpdesk");

            TextView field = activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);
            field.setText(missing);
            Screen.waitFor("no results", () -> visible(activity, R.id.crisp_sdk_helpdesk_noresults));
            show(activity, "h02-no-results");
            field.setText(query);
            Screen.waitFor("results", () -> visible(activity, R.id.crisp_sdk_helpdesk_results));
            show(activity, "h03-results");

            RecyclerView results = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
            results.getChildAt(0).performClick();
            Screen.waitFor("reader", () -> activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web) != null);
            WebView web = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("Reader loads " + url);
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                System.out.println("  the relay answers " + page.code() + ": " + page.body().string());
            }
            show(activity, "h04-reader");
            activity.findViewById(R.id.crisp_sdk_helpdesk_detail_open).performClick();
            printIntent(app);

            activity.findViewById(R.id.crisp_sdk_helpdesk_detail_back).performClick();
            Screen.waitFor("list again", () -> activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web) == null);
            show(activity, "h05-back-to-list");
            activity.findViewById(R.id.crisp_sdk_header_chat_button).performClick();
            Screen.waitFor("chat again", () -> activity.findViewById(R.id.crisp_sdk_helpdesk_results) == null);
            Screen.show(activity, "h06-chat");

            String frame = relay.getHelpdeskUrl() + "/en/article/always-on";
            relay.postOperatorMessage(sessionId, "Operator", "Where do you want to go?", JsonParser.parseString(
                    "{\"id\":\"p1\",\"text\":\"Where do you want to go?\",\"choices\":["
                    + "{\"value\":\"docs\",\"label\":\"Setup guide\",\"action\":{\"type\":\"LINK\",\"target\":\"https://example.com/vpn-setup\"}},"
                    + "{\"value\":\"article\",\"label\":\"Always-on article\",\"action\":{\"type\":\"FRAME\",\"target\":\"" + frame + "\"}}]}")
                    .getAsJsonObject());
            Screen.waitFor("picker row", () -> activity.findViewById(R.id.crisp_sdk_picker_choices) != null);
            Screen.show(activity, "h07-picker");
            RecyclerView choices = activity.findViewById(R.id.crisp_sdk_picker_choices);
            choices.getChildAt(0).performClick();
            printIntent(app);
            choices.getChildAt(1).performClick();
            Screen.waitFor("web frame", () -> activity.findViewById(R.id.crisp_sdk_chat_webview_web) != null);
            System.out.println("Web frame loads " + shadowOf((WebView) activity.findViewById(R.id.crisp_sdk_chat_webview_web)).getLastLoadedUrl());
            show(activity, "h08-web-frame");
            activity.getOnBackPressedDispatcher().onBackPressed();
            Screen.waitFor("chat after the frame", () -> activity.findViewById(R.id.crisp_sdk_chat_webview_web) == null);
            Screen.show(activity, "h09-back-to-chat");

            controller.pause().stop().destroy();
        }
    }

    /** Prints what shows over the chat (the helpdesk or the web frame) and saves it. */
    private static void show(ChatActivity activity, String name) throws Exception {
        System.out.println("== " + name);
        View content = activity.findViewById(R.id.crisp_sdk_fragment_content_placeholder);
        System.out.println("  shows: " + Screen.texts(content));
        TextView suggest = activity.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        if (suggest != null && suggest.isShown()) {
            System.out.println("  suggestion: " + suggest.getHint());
        }
        Screen.save(activity.getWindow().getDecorView(), name);
    }

    private static void printIntent(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Started outside: " + intent.getAction() + " " + intent.getDataString());
    }

    private static boolean visible(ChatActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static int count(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
        return list != null ? list.getAdapter().getItemCount() : 0;
    }
}
