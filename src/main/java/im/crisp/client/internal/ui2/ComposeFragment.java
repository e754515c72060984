package im.crisp.client.internal.ui2;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.util.TypingWatcher;

/**
 * The compose box under the messages: a text field that reports typing and keeps the draft, and a
 * send button, shown only while there is text to send.
 */
public final class ComposeFragment extends Fragment {

    private View divider;
    private TextInputEditText input;
    private MaterialButton sendButton;
    /**
     * Puts a smiley picked in the media picker at the cursor, while the box is shown.
     */
    private final ChatClient.ChatListener smileyListener = new ChatClient.ChatListener() {
        @Override
        public void onSmileyPicked(String code) {
            Editable text = input.getText();
            text.replace(Math.max(input.getSelectionStart(), 0), Math.max(input.getSelectionEnd(), 0), code);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = root.findViewById(R.id.crisp_sdk_divider);
        input = root.findViewById(R.id.crisp_sdk_compose_input_edittext);
        sendButton = root.findViewById(R.id.crisp_sdk_send);

        String draft = ChatStore.getInstance().getDraft();
        input.setText(draft);
        sendButton.setVisibility(draft == null || draft.trim().isEmpty() ? View.GONE : View.VISIBLE);
        input.addTextChangedListener(new TypingWatcher(sendButton, true));
        input.setOnKeyListener(new FragmentKeyListener(this, 0));
        sendButton.setOnClickListener(v -> send());
        root.findViewById(R.id.crisp_sdk_smiley_button)
                .setOnClickListener(v -> ChatClient.getInstance().setMediaPickerVisible(true));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(smileyListener);
    }

    @Override
    public void onPause() {
        ChatClient.getInstance().removeListener(smileyListener);
        super.onPause();
    }

    public void setDividerVisible(boolean visible) {
        if (divider != null) {
            divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Enter, once released, sends the text.
     */
    static boolean onKeyPressed(ComposeFragment fragment, View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            fragment.send();
        }
        return true;
    }

    /**
     * Sends the text and empties the field; blank text is not sent.
     */
    private void send() {
        String text = input.getText() != null ? input.getText().toString() : "";
        if (text.trim().isEmpty()) {
            return;
        }
        ChatClient.getInstance().sendMessage(text);
        input.setText(null);
    }
}
