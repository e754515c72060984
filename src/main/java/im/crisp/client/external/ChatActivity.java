package im.crisp.client.external;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.fragment.ChatFragment;
import im.crisp.client.internal.ui.fragment.ChatWebViewFragment;
import im.crisp.client.internal.ui.fragment.FeedbackFragment;
import im.crisp.client.internal.ui.fragment.HelpdeskFragment;
import im.crisp.client.internal.ui.fragment.MediaFragment;
import im.crisp.client.internal.util.BottomSheetInsetsCallback;

/**
 * The chat screen: a sheet with the chat in it, connected to the chat service for the website
 * given to {@link Crisp#configure} while it is open. Start it with an Intent.
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * The chat client's commands to the screen: show a web frame, and leave it; show and hide the
     * cards over the chat (those commands can come from the relay's thread).
     */
    private final ChatClient.ChatListener hostListener = new ChatClient.ChatListener() {
        @Override
        public void onFrameRequested(String title, String url) {
            // This runs on the caller's thread, not posted; the title is not used.
            showContent(new ChatWebViewFragment(url));
        }

        @Override
        public void onBackRequested() {
            showChat();
        }

        @Override
        public void onMediaPickerVisibilityChanged(boolean visible) {
            // Posted because this can come from the relay's thread; the card is built only when
            // the post runs.
            AppExecutors.post(() -> showCard(R.id.crisp_sdk_fragment_media_placeholder,
                    visible ? new MediaFragment() : null));
        }

        @Override
        public void onFeedbackVisibilityChanged(boolean visible) {
            AppExecutors.post(() -> showCard(R.id.crisp_sdk_fragment_feedback_placeholder,
                    visible ? new FeedbackFragment() : null));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crisp_sdk_activity_chat);
        // The layout's root view receives the window insets for the sheet.
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        BottomSheetInsetsCallback insetsCallback = new BottomSheetInsetsCallback(getWindow());
        // One callback gets both the insets and their animation.
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsCallback);
        ViewCompat.setWindowInsetsAnimationCallback(root, insetsCallback);
        // Only on a fresh start: after recreation the fragment manager restores ChatFragment, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crisp_sdk_fragment_chat_placeholder, new ChatFragment())
                    .commit();
        }
        findViewById(R.id.crisp_sdk_header_helpdesk_button).setOnClickListener(v -> showContent(new HelpdeskFragment()));
        findViewById(R.id.crisp_sdk_header_chat_button).setOnClickListener(v -> showChat());
        // Added before connect, so the events connect dispatches at once already reach this
        // screen.
        ChatClient.getInstance().addListener(hostListener);
        try {
            ChatClient.getInstance().connect();
        } catch (ConfigurationException e) {
            // The WEBSITE ID is not valid: the screen closes, and onDestroy then removes the
            // listener and calls disconnect.
            Crisp.log("Crisp", e);
            finish();
        }
    }

    /** Shows {@code fragment} over the chat, in place of what was there. */
    private void showContent(Fragment fragment) {
        // Replace keeps at most one fragment over the chat; nothing goes on the back stack, so
        // Back does not undo it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.crisp_sdk_fragment_content_placeholder, fragment)
                .commit();
    }

    /** Removes what is shown over the chat. */
    private void showChat() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        if (content != null) {
            getSupportFragmentManager().beginTransaction().remove(content).commit();
        }
    }

    /**
     * Puts {@code card} into the placeholder if it is empty, or with null removes the card there.
     */
    private void showCard(int placeholder, Fragment card) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment shown = manager.findFragmentById(placeholder);
        // Skipped once state is saved, where commit throws, and when the placeholder already
        // matches the request: a card present for visible, empty for hidden.
        if (manager.isStateSaved() || (card != null) == (shown != null)) {
            return;
        }
        if (card != null) {
            manager.beginTransaction().add(placeholder, card).commit();
        } else {
            manager.beginTransaction().remove(shown).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed on every destroy, rotation included; the socket is closed only when the screen
        // is really finishing, so a configuration change keeps the session.
        ChatClient.getInstance().removeListener(hostListener);
        if (isFinishing()) {
            ChatClient.getInstance().disconnect();
        }
        super.onDestroy();
    }
}
