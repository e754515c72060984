/*
 * Tests for the media picker (smileys and GIFs) and the feedback card, all with a session at a
 * local ChatRelay. Some open the real ChatActivity through openChat(). Others host a single
 * fragment in a plain AppCompatActivity themed with the SDK theme, through show(). open() connects
 * ChatClient, waits for a joined session and takes the relay's Session record for that id. The
 * tests read its gifQueries, messages and feedback fields to see what reached the relay. waitFor
 * polls a condition every 20 ms, running the main looper, and fails after 30 s.
 */
package im.crisp.client.internal.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.JsonObject;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.store.ChatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import relay.ChatRelay;

/**
 * The media picker and the feedback card on the chat screen against the relay; their rules
 * with the fragments hosted in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAndFeedbackTest {

    private ChatRelay relay;
    /**
     * The relay's record of this test's session, used to observe what the app sent.
     */
    private ChatRelay.Session session;
    private AppCompatActivity activity;
    private ActivityController<ChatActivity> chat;

    @Before
    public void open() throws Exception {
        relay = new ChatRelay("Test support");
        Crisp.configure(RuntimeEnvironment.getApplication(), "site-" + System.nanoTime());
        ChatClient.setEndpoint(relay.getEndpoint());
        // The client is connected here rather than by the chat screen, because tests that host
        // only a fragment still send to the relay and need a joined session.
        ChatClient.getInstance().connect();
        ChatStore store = ChatStore.getInstance();
        waitFor("session joined", () -> store.getSessionJoined() != null);
        // The relay's session is looked up by the id the store reports as joined.
        session = relay.getSession(store.getSessionJoined().getSessionId());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The SDK theme is applied before setup() creates the window, so the fragments' layouts
        // inflate with its attributes.
        controller.get().setTheme(R.style.Theme_Crisp_SDK);
        activity = controller.setup().get();
    }

    @After
    public void close() throws Exception {
        // chat stays null in tests that only use show(), and then there is no chat screen to tear
        // down.
        if (chat != null) {
            chat.get().finish();
            chat.pause().stop().destroy();
        }
        ChatClient.getInstance().disconnect();
        relay.close();
    }

    /** Opens the chat screen and returns its content view. */
    private View openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // The root content view contains the chat layout and any fragment shown later, so lookups
        // from it find both.
        View root = chat.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private <T extends Fragment> T show(T fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The message names what was awaited, for example "no GIF results within 30 s".
            assertTrue("no " + what + " within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Types each edit in turn and waits for the search they lead to. For example, "p", "pa",
     * "party" typed back to back count as one search.
     */
    private void searchGifs(View view, String... edits) throws InterruptedException {
        // Baseline query count, so the wait below needs a query newer than the ones already seen.
        int before = session.gifQueries.size();
        TextView noResults = view.findViewById(R.id.crisp_sdk_gifs_noresults);
        // After each search the fragment sets this view to VISIBLE or GONE, so INVISIBLE marks
        // results not yet applied.
        noResults.setVisibility(View.INVISIBLE);
        for (String edit : edits) {
            ((EditText) view.findViewById(R.id.crisp_sdk_gifs_search_edittext)).setText(edit);
        }
        // Both conditions are needed: a new query at the relay, and the fragment having applied
        // its answer.
        waitFor("GIF results", () -> session.gifQueries.size() > before && noResults.getVisibility() != View.INVISIBLE);
    }

    @Test
    public void mediaPickerPutsASmileyInTheTextSendsAPickedGifAndCloses() throws Exception {
        View view = openChat();
        EditText compose = view.findViewById(R.id.crisp_sdk_compose_input_edittext);
        compose.setText("Thanks ");
        // The caret goes after "Thanks " (7 characters), so the smiley is inserted there.
        compose.setSelection(7);
        view.findViewById(R.id.crisp_sdk_smiley_button).performClick();
        waitFor("the media picker", () -> view.findViewById(R.id.crisp_sdk_media_toggle_button) != null);
        View gifsPane = view.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);
        RecyclerView smileys = view.findViewById(R.id.crisp_sdk_smileys_recycler);
        // The smiley pane opens first, with 16 smileys, while the GIF pane stays hidden.
        assertEquals(16, smileys.getAdapter().getItemCount());
        assertEquals(View.GONE, gifsPane.getVisibility());
        smileys.getChildAt(0).performClick();
        // A smiley is inserted as its text code at the caret, not as an image.
        assertEquals("Thanks :smallsmile:", compose.getText().toString());

        // The GIF button swaps the panes: GIFs become visible and smileys are hidden.
        view.findViewById(R.id.crisp_sdk_media_gifs_button).performClick();
        assertEquals(View.VISIBLE, gifsPane.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder).getVisibility());
        RecyclerView gifs = view.findViewById(R.id.crisp_sdk_gifs_recycler);
        // The empty query lists all five of the relay's GIFs.
        waitFor("all GIFs listed", () -> gifs.getAdapter().getItemCount() == 5);
        searchGifs(view, "thanks");
        assertEquals(1, gifs.getAdapter().getItemCount());
        // Runs the looper so the filtered row is bound before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        gifs.getChildAt(0).performClick();
        waitFor("the GIF message at the relay", () -> !session.messages.isEmpty());
        JsonObject sent = session.messages.get(0);
        assertEquals("ANIMATION", sent.get("type").getAsString());
        assertEquals(relay.getEndpoint().replace("ws:", "http:").replace("/chat", "/gifs/thank-you.gif"),
                sent.get("content").getAsString());
        EditText search = view.findViewById(R.id.crisp_sdk_gifs_search_edittext);
        // Sending a GIF clears the search field.
        assertEquals("", search.getText().toString());

        // Tapping the overlay closes the picker, which removes the overlay from the view tree.
        view.findViewById(R.id.crisp_sdk_card_overlay).performClick();
        waitFor("the media picker closed", () -> view.findViewById(R.id.crisp_sdk_card_overlay) == null);
        // The sent GIF's row shows the image preview and hides the text card that would show its
        // URL.
        waitFor("GIF image without URL text in its row", () -> view.findViewById(R.id.crisp_sdk_message_text_card).getVisibility() == View.GONE
                && ((ImageView) view.findViewById(R.id.crisp_sdk_message_text_preview_img)).getDrawable() != null);
    }

    @Test
    public void gifSearchIsDebouncedAndShowsTheNoResultsText() throws Exception {
        // Snapshot of the live threads taken before the fragment exists. Any new thread named
        // "Timer-" (java.util.Timer's default name) is then the fragment's search timer.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        GifsFragment fragment = show(new GifsFragment());
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !threads.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
        View view = fragment.requireView();
        // The fragment queries once with an empty search when it opens.
        waitFor("the first results", () -> !session.gifQueries.isEmpty());
        TextView noResults = view.findViewById(R.id.crisp_sdk_gifs_noresults);
        RecyclerView gifs = view.findViewById(R.id.crisp_sdk_gifs_recycler);
        waitFor("all GIFs listed", () -> gifs.getAdapter().getItemCount() == 5);

        searchGifs(view, "p", "pa", "party");
        // The three quick edits reach the relay as one "party" query after the initial empty one:
        // the search waits for typing to pause.
        assertEquals(List.of("", "party"), session.gifQueries);
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(1, gifs.getAdapter().getItemCount());

        // An unknown term shows the no-results text in place of the list.
        searchGifs(view, "unicorn");
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No GIFs found", noResults.getText().toString());
        assertEquals(View.GONE, gifs.getVisibility());

        // Removing the fragment must stop its timer; join waits up to 5 s for the thread to end.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        timer.join(5_000);
        assertFalse("the search timer's thread ends with the fragment", timer.isAlive());
    }

    @Test
    public void feedbackAskedByTheRelayIsRatedAndSent() throws Exception {
        View view = openChat();
        // The relay asks for feedback on this session, and the chat screen shows the card in
        // response.
        relay.postFeedbackRequest(session.id);
        waitFor("the feedback card", () -> view.findViewById(R.id.crisp_sdk_feedback_submit) != null);
        // The third star gives a rating of 3.
        view.findViewById(R.id.crisp_sdk_feedback_star_3).performClick();
        ((EditText) view.findViewById(R.id.crisp_sdk_feedback_input_edittext)).setText("Quick and helpful");
        view.findViewById(R.id.crisp_sdk_feedback_submit).performClick();

        waitFor("the rating at the relay", () -> session.feedback != null);
        assertEquals(3, session.feedback.get("rating").getAsInt());
        assertEquals("Quick and helpful", session.feedback.get("comment").getAsString());
        // Submitting also removes the card.
        waitFor("the feedback card closed", () -> view.findViewById(R.id.crisp_sdk_feedback_submit) == null);
    }

    @Test
    public void starsAreCumulativeAndSubmitNeedsAStarAndAComment() throws Exception {
        // show() hosts the fragment in the plain activity but still sends to the relay session
        // from open().
        FeedbackFragment fragment = show(new FeedbackFragment());
        // The view is made again on the same fragment, as when it comes back from the back stack.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        View view = fragment.requireView();
        int[] ids = {R.id.crisp_sdk_feedback_star_1, R.id.crisp_sdk_feedback_star_2,
                R.id.crisp_sdk_feedback_star_3, R.id.crisp_sdk_feedback_star_4, R.id.crisp_sdk_feedback_star_5};
        View submit = view.findViewById(R.id.crisp_sdk_feedback_submit);
        EditText comment = view.findViewById(R.id.crisp_sdk_feedback_input_edittext);

        // A comment alone leaves submit disabled, because a star is also needed.
        comment.setText("No star");
        assertFalse(submit.isEnabled());
        // Stars are cumulative: the fifth star checks all five, shown as "11111".
        view.findViewById(ids[4]).performClick();
        assertEquals("11111", stars(view, ids));
        assertTrue(submit.isEnabled());
        // Picking a lower star unchecks the ones above it. Clicking the same star again keeps it
        // checked instead of toggling it off.
        view.findViewById(ids[1]).performClick();
        assertEquals("11000", stars(view, ids));
        view.findViewById(ids[1]).performClick();
        assertEquals("11000", stars(view, ids));
        // The rating sent is the highest checked star, 2 here.
        submit.performClick();
        waitFor("the rating at the relay", () -> session.feedback != null);
        assertEquals(2, session.feedback.get("rating").getAsInt());
        // Clearing the comment disables submit again even with a star checked.
        comment.setText("");
        assertFalse(submit.isEnabled());
    }

    /**
     * Encodes the five stars in order as '1' for checked and '0' for unchecked, for example
     * "11000" for two stars.
     */
    private static String stars(View view, int[] ids) {
        StringBuilder checked = new StringBuilder();
        for (int id : ids) {
            checked.append(((MaterialCheckBox) view.findViewById(id)).isChecked() ? '1' : '0');
        }
        return checked.toString();
    }
}
