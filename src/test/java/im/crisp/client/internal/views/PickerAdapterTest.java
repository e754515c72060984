/*
 * Parses one picker with two choices from JSON: a LINK choice and a FRAME choice. It then binds a
 * holder for each choice through the adapter, clicks the button views, and checks the choices'
 * selected flags, how the rebound buttons look, and what each action did. The LINK action is
 * observed as the Intent recorded by the shadow activity. The FRAME action is observed through a
 * listener on the shared ChatClient singleton.
 */
package im.crisp.client.internal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.MessagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker message's buttons: picking answers once and runs the choice's action.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerAdapterTest {

    private static final Gson GSON = new Gson();
    private static final String PICKER = "{\"id\":\"p1\",\"text\":\"Where to?\",\"choices\":["
            + "{\"value\":\"docs\",\"label\":\"Docs\",\"action\":{\"type\":\"LINK\",\"target\":\"https://example.com/docs\"}},"
            + "{\"value\":\"form\",\"label\":\"Form\",\"action\":{\"type\":\"FRAME\",\"target\":\"https://example.com/form\"}}]}";

    /**
     * These are instance fields, so JUnit builds a fresh activity, picker and adapter for each
     * test, and a choice selected in one test never carries into the other.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MessagePicker picker = GSON.fromJson(PICKER, MessagePicker.class);
    private final PickerAdapter adapter = new PickerAdapter(picker, 1700000000000L);
    /**
     * One slot per choice in PICKER; bindAll fills them by adapter position.
     */
    private final PickerButtonHolder[] holders = new PickerButtonHolder[2];

    @Test
    public void pickingALinkAnswersOnceDisablesTheOthersAndOpensTheBrowser() {
        bindAll();
        holders[0].itemView.performClick();

        assertTrue(picker.getChoices().get(0).isSelected());
        assertBrowserOpened("https://example.com/docs");
        // Binding again on new holders shows how the adapter draws the state left by the click.
        bindAll();
        MaterialButton chosen = (MaterialButton) holders[0].itemView;
        assertTrue(chosen.isEnabled());
        assertFalse(chosen.isCheckable());
        assertFalse(holders[1].itemView.isEnabled());

        // The chosen answer can be clicked again: its link opens again, the answer stays.
        chosen.performClick();
        assertBrowserOpened("https://example.com/docs");
        assertTrue(picker.getChoices().get(0).isSelected());
    }

    @Test
    public void pickingAFrameAsksTheChatToOpenIt() {
        List<String> frames = new ArrayList<>();
        ChatClient.ChatListener listener = new ChatClient.ChatListener() {
            @Override
            public void onFrameRequested(String title, String url) {
                frames.add(title + " " + url);
            }
        };
        ChatClient.getInstance().addListener(listener);
        bindAll();
        holders[1].itemView.performClick();
        // The listener is removed right after the click because the singleton outlives this test.
        ChatClient.getInstance().removeListener(listener);

        // The title passed is the picker's text "Where to?", not the choice's label "Form".
        assertEquals(List.of("Where to? https://example.com/form"), frames);
        assertTrue(picker.getChoices().get(1).isSelected());
    }

    private void bindAll() {
        // Wrapping the activity in the SDK theme makes the adapter's views inflate with that
        // theme's attributes instead of the bare activity's.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(activity, R.style.Theme_Crisp_SDK));
        for (int i = 0; i < holders.length; i++) {
            holders[i] = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holders[i], i);
        }
    }

    private void assertBrowserOpened(String url) {
        // Takes the oldest unread started Intent off the shadow's queue, so the check after the
        // repeat click sees the second launch. With nothing queued it returns null, and the next
        // line fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // Only the read-permission bit is masked out, so other flags may be set, but that bit must
        // be clear.
        assertEquals("no read access to the app's own content", 0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
