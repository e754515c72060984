package launch;

import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import relay.ChatRelay;

/**
 * Stand-in for a host app of the chat library, for the media picker and feedback run: opens the
 * chat screen by Intent against the chat relay stand-in on 127.0.0.1, opens the media picker from
 * the compose box, picks a smiley into the text, searches GIFs (one query that matches and one
 * that does not) and sends a GIF; then has the relay ask for a rating, tries to submit with no star,
 * taps three stars and submits with a comment. After each step it prints what the screen shows and
 * saves a PNG under target/chat-run/. Run from the README; the -D properties pick the input:
 *   chat.website=ID       the website id (default "demo-website")
 *   chat.text=TEXT        what the user types before the smiley
 *   chat.gifQuery=TEXT    a GIF search that matches (the first GIF found is sent)
 *   chat.gifMiss=TEXT     a GIF search that matches nothing
 *   chat.stars=N          the stars tapped (1 to 5)
 *   chat.comment=TEXT     the rating's comment
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MediaLauncher {

    private static final int[] STARS = {R.id.crisp_sdk_feedback_star_1, R.id.crisp_sdk_feedback_star_2,
            R.id.crisp_sdk_feedback_star_3, R.id.crisp_sdk_feedback_star_4, R.id.crisp_sdk_feedback_star_5};

    @Test
    public void run() throws Exception {
        String website = System.getProperty("chat.website", "demo-website");
        String text = System.getProperty("chat.text", "Thanks, it works now ");
        String query = System.getProperty("chat.gifQuery", "thanks");
        String miss = System.getProperty("chat.gifMiss", "unicorn");
        int stars = Integer.parseInt(System.getProperty("chat.stars", "3"));
        String comment = System.getProperty("chat.comment", "Quick and friendly help.");

        try (ChatRelay relay = new ChatRelay("Demo support")) {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<ChatActivity> controller = Screen.openChat(relay, website);
            ChatActivity activity = controller.get();
            ChatStore store = ChatStore.getInstance();
            String sessionId = store.getSessionJoined().getSessionId();
            ChatRelay.Session session = relay.getSession(sessionId);

            TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
            input.setText(text);
            ((android.widget.EditText) input).setSelection(text.length());
            activity.findViewById(R.id.crisp_sdk_smiley_button).performClick();
            Screen.waitFor("media picker", () -> activity.findViewById(R.id.crisp_sdk_smileys_recycler) != null);
            show(activity, "m01-picker");
            RecyclerView smileys = activity.findViewById(R.id.crisp_sdk_smileys_recycler);
            smileys.getChildAt(0).performClick();
            Screen.settle();
            show(activity, "m02-smiley-picked");

            activity.findViewById(R.id.crisp_sdk_media_gifs_button).performClick();
            RecyclerView gifs = activity.findViewById(R.id.crisp_sdk_gifs_recycler);
            Screen.waitFor("all GIFs shown", () -> gifs.getAdapter().getItemCount() == 5 && imagesLoaded(gifs));
            show(activity, "m03-gifs");
            TextView search = activity.findViewById(R.id.crisp_sdk_gifs_search_edittext);
            search.setText(query);
            Screen.waitFor("GIFs found for \"" + query + "\"", () -> session.gifQueries.contains(query)
                    && gifs.getVisibility() == View.VISIBLE && gifs.getAdapter().getItemCount() < 5 && imagesLoaded(gifs));
            show(activity, "m04-gif-search");
            search.setText(miss);
            Screen.waitFor("no GIFs for \"" + miss + "\"", () -> visible(activity, R.id.crisp_sdk_gifs_noresults));
            show(activity, "m05-gif-no-results");
            search.setText(query);
            Screen.waitFor("GIFs found again", () -> gifs.getVisibility() == View.VISIBLE && imagesLoaded(gifs));
            gifs.getChildAt(0).performClick();
            Screen.waitFor("GIF delivered", () -> !store.getMessages().isEmpty() && store.getMessages().get(0).isDelivered());
            System.out.println("Relay got the GIF message " + session.messages.get(0));
            activity.findViewById(R.id.crisp_sdk_card_overlay).performClick();
            Screen.waitFor("media picker closed", () -> activity.findViewById(R.id.crisp_sdk_card_overlay) == null);
            Screen.waitFor("GIF shown in its row", () -> ((ImageView) activity.findViewById(R.id.crisp_sdk_message_text_preview_img)).getDrawable() != null);
            show(activity, "m06-gif-sent");

            relay.postFeedbackRequest(sessionId);
            Screen.waitFor("feedback card", () -> activity.findViewById(R.id.crisp_sdk_feedback_submit) != null);
            show(activity, "m07-feedback");
            TextView commentInput = activity.findViewById(R.id.crisp_sdk_feedback_input_edittext);
            commentInput.setText(comment);
            activity.findViewById(R.id.crisp_sdk_feedback_submit).performClick();
            Screen.settle();
            show(activity, "m08-no-star");
            System.out.println("Relay holds the rating " + session.feedback);
            activity.findViewById(STARS[stars - 1]).performClick();
            Screen.settle();
            show(activity, "m09-stars");
            activity.findViewById(R.id.crisp_sdk_feedback_submit).performClick();
            Screen.waitFor("rating at the relay", () -> session.feedback != null);
            Screen.waitFor("feedback card closed", () -> activity.findViewById(R.id.crisp_sdk_feedback_submit) == null);
            show(activity, "m10-rated");
            System.out.println("Relay holds the rating " + session.feedback);

            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    /** Prints the chat screen as Screen does, then the picker and the feedback card when shown. */
    private static void show(ChatActivity activity, String name) throws Exception {
        View smileysPane = activity.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        if (smileysPane != null) {
            boolean smileys = smileysPane.getVisibility() == View.VISIBLE;
            RecyclerView gifs = activity.findViewById(R.id.crisp_sdk_gifs_recycler);
            System.out.println("  picker: " + (smileys ? "smileys" : "GIFs") + " tab; "
                    + (smileys ? ((RecyclerView) activity.findViewById(R.id.crisp_sdk_smileys_recycler)).getAdapter().getItemCount()
                    + " smileys" : "search \"" + ((TextView) activity.findViewById(R.id.crisp_sdk_gifs_search_edittext)).getText()
                    + "\", " + gifs.getAdapter().getItemCount() + " GIFs, no-results text "
                    + Screen.texts(activity.findViewById(R.id.crisp_sdk_gifs_noresults))));
            for (int i = 0; !smileys && gifs.getVisibility() == View.VISIBLE && i < gifs.getChildCount(); i++) {
                System.out.println("    GIF " + i + ": " + gifs.getChildAt(i).getContentDescription());
            }
        }
        View submit = activity.findViewById(R.id.crisp_sdk_feedback_submit);
        if (submit != null) {
            StringBuilder checked = new StringBuilder();
            for (int id : STARS) {
                checked.append(((CompoundButton) activity.findViewById(id)).isChecked() ? '*' : '.');
            }
            System.out.println("  feedback: " + Screen.texts(activity.findViewById(R.id.crisp_sdk_feedback_title))
                    + "; stars [" + checked + "]; comment \""
                    + ((TextView) activity.findViewById(R.id.crisp_sdk_feedback_input_edittext)).getText()
                    + "\"; submit " + (submit.isEnabled() ? "enabled" : "disabled"));
        }
        Screen.show(activity, name);
    }

    private static boolean visible(ChatActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean imagesLoaded(RecyclerView gifs) {
        for (int i = 0; i < gifs.getChildCount(); i++) {
            if (((ImageView) gifs.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return gifs.getChildCount() > 0;
    }
}
