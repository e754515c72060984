/*
 * Robolectric tests that drive the chat screen against a local ChatRelay: opening the helpdesk
 * from the header, searching it, reading an article, following its links, and a picker choice
 * whose action opens a web frame. Each test starts from open(), which configures Crisp, points
 * ChatClient at the relay, builds the activity and waits until the store holds a joined session.
 * close() tears the activity down, disconnects and closes the relay. Steps that post work to the
 * main looper are followed by idle() or by await from PreviewFragmentTest, which polls for up to
 * 10 s while running the looper. Links opened outside are checked through the ACTION_VIEW intent
 * of the next started activity.
 */
package im.crisp.client.internal.ui.fragment;

import static im.crisp.client.internal.ui.fragment.PreviewFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.store.ChatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import relay.ChatRelay;

/**
 * The helpdesk (search, reader, open outside) and the picker's web frame, in the chat screen, against
 * the relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HelpdeskTest {

    private ChatRelay relay;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private String base;

    @Before
    public void open() throws Exception {
        relay = new ChatRelay("Test support");
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets its own site id, built from the clock's nanoseconds.
        Crisp.configure(app, "site-" + System.nanoTime());
        // The endpoint is set before the activity is built, so the session the screen starts
        // without an explicit connect() reaches the relay.
        ChatClient.setEndpoint(relay.getEndpoint());
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        activity = controller.get();
        // The session arrives from the relay on another thread, so the test polls the store rather
        // than checking once.
        await(() -> ChatStore.getInstance().getSessionJoined() != null);
        // Article URLs in the assertions are built on this locale root, as base + "/article/<id>".
        base = relay.getHelpdeskUrl() + "/en";
    }

    @After
    public void close() throws Exception {
        // The activity is run down to destroy before the client is disconnected and the relay
        // closed.
        controller.pause().stop().destroy();
        ChatClient.getInstance().disconnect();
        relay.close();
    }

    @Test
    public void searchOpenArticleOpenItOutsideBackToListAndChat() throws Exception {
        activity.findViewById(R.id.crisp_sdk_header_helpdesk_button).performClick();
        idle();
        HelpdeskFragment helpdesk = (HelpdeskFragment) content();
        RecyclerView results = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
        TextView noResults = activity.findViewById(R.id.crisp_sdk_helpdesk_noresults);
        // With the search field still empty, the list shows every article the relay holds, four
        // here.
        await(() -> results.getAdapter().getItemCount() == 4);

        TextView field = activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);
        field.setText("how");
        // The query "how" leaves one article, and the suggestion's hint shows that article's full
        // title, not just the typed prefix.
        await(() -> results.getAdapter().getItemCount() == 1);
        TextView suggestion = activity.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        assertEquals("how to connect the VPN", suggestion.getHint().toString());

        // A query that matches nothing shows the no-results text and hides both the list and the
        // suggestion.
        field.setText("nothing like this");
        await(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("No articles match your search.", noResults.getText().toString());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, suggestion.getVisibility());

        field.setText("slow");
        await(() -> results.getVisibility() == View.VISIBLE);
        // RecyclerView only creates its row views during layout, so it is measured and laid out by
        // hand before the first row is clicked.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        results.getChildAt(0).performClick();
        idle();

        TextView title = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_title);
        assertEquals("The connection is slow", title.getText().toString());
        TextView category = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_category_text);
        assertEquals("Troubleshooting", category.getText().toString());
        WebView web = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // The reader loads the compact reader page of the article, which is base + "/article/slow"
        // plus "/reader/compact".
        assertEquals(base + "/article/slow/reader/compact", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.crisp_sdk_helpdesk_detail_open).performClick();
        // Opening outside uses the plain article URL, without the reader suffix.
        assertOpenedOutside(base + "/article/slow");

        activity.findViewById(R.id.crisp_sdk_helpdesk_detail_back).performClick();
        idle();
        // Back removes the reader, which is found by this tag in the helpdesk's child manager, and
        // shows the results list again.
        assertNull(helpdesk.getChildFragmentManager().findFragmentByTag("im.crisp.client.helpdesk.detail"));
        assertTrue(results.isShown());
        // The chat button empties the content placeholder, closing the helpdesk itself.
        activity.findViewById(R.id.crisp_sdk_header_chat_button).performClick();
        idle();
        assertNull(content());
    }

    @Test
    public void readerKeepsOnlyItsOwnArticleLinks() throws Exception {
        // The article is built from JSON with Gson, in the form the event model carries it.
        OperatorEvent.HelpdeskArticle article = new Gson().fromJson(
                "{\"article_id\":\"slow\",\"locale\":\"en\",\"title\":\"The connection is slow\"}",
                OperatorEvent.HelpdeskArticle.class);
        // The reader is hosted directly through show(), without going through the search screen.
        HelpdeskDetailFragment reader = show(new HelpdeskDetailFragment(article));
        WebView web = reader.requireView().findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link to the same article that differs only by a fragment stays inside the WebView,
        // since false means the load is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/article/slow#more"));
        // The three outside links are another article, the same article in another locale, and the
        // same path on another host. Each one must be overridden and opened through ACTION_VIEW.
        for (String outside : new String[]{base + "/article/connect",
                base.replace("/en", "/fr") + "/article/slow", "https://example.com/en/article/slow"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, outside));
            assertOpenedOutside(outside);
        }
    }

    @Test
    public void emptyQueryWithNoArticlesSaysTheHelpdeskIsEmpty() throws Exception {
        HelpdeskSearchFragment search = show(new HelpdeskSearchFragment());
        // The empty result is handed straight to the listener, without a round trip to the relay.
        OperatorEvent none = new Gson().fromJson("{\"query\":\"\",\"articles\":[]}", OperatorEvent.class);
        new HelpdeskEventListener(search).onHelpdeskSearchResults(none);
        // idle() runs any work the listener posts to the main looper before the view is checked.
        idle();

        TextView noResults = activity.findViewById(R.id.crisp_sdk_helpdesk_noresults);
        assertTrue(noResults.isShown());
        // An empty query with zero articles gets its own message, distinct from the "No articles
        // match your search." text that a query with no matches gets.
        assertEquals("The help center has no articles yet.", noResults.getText().toString());
    }

    @Test
    public void pickerFrameChoiceShowsTheWebFrameUntilBack() throws Exception {
        String sessionId = ChatStore.getInstance().getSessionJoined().getSessionId();
        // The operator message carries a picker with one choice, whose FRAME action targets an
        // article URL.
        relay.postOperatorMessage(sessionId, "Ann", "Read this", JsonParser.parseString("{\"id\":\"p1\","
                + "\"text\":\"Read this\",\"choices\":[{\"value\":\"a\",\"label\":\"Article\","
                + "\"action\":{\"type\":\"FRAME\",\"target\":\"" + base + "/article/connect\"}}]}").getAsJsonObject());
        // The test first waits for the picker's list to exist, then waits for its single row to be
        // bound before clicking it.
        await(() -> activity.findViewById(R.id.crisp_sdk_picker_choices) != null);
        RecyclerView choices = activity.findViewById(R.id.crisp_sdk_picker_choices);
        await(() -> choices.getChildCount() == 1);
        choices.getChildAt(0).performClick();
        idle();
        WebView web = activity.findViewById(R.id.crisp_sdk_chat_webview_web);
        assertEquals(base + "/article/connect", shadowOf(web).getLastLoadedUrl());

        // Back closes the web frame and empties the content placeholder, but leaves the chat
        // activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(content());
        assertFalse(activity.isFinishing());
    }

    private <F extends Fragment> F show(F fragment) {
        // commitNow() attaches the fragment at once, and idle() then runs whatever its creation
        // posted.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.crisp_sdk_fragment_content_placeholder, fragment).commitNow();
        idle();
        return fragment;
    }

    /**
     * Returns whichever fragment fills the chat screen's content area, or null when nothing does.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
    }

    private void assertOpenedOutside(String url) {
        // getNextStartedActivity() consumes the intent, so each call checks the next activity
        // started. This is why the loop in readerKeepsOnlyItsOwnArticleLinks checks one intent per
        // link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
