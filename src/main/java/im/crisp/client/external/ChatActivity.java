package im.crisp.client.external;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.ui2.ChatFragment;
import im.crisp.client.internal.util.BottomSheetInsetsCallback;

/**
 * The chat screen: a sheet with the chat in it, connected to the chat service for the website
 * given to {@link Crisp#configure} while it is open. Start it with an Intent.
 */
public final class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crisp_sdk_activity_chat);
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        BottomSheetInsetsCallback insetsCallback = new BottomSheetInsetsCallback(getWindow());
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsCallback);
        ViewCompat.setWindowInsetsAnimationCallback(root, insetsCallback);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crisp_sdk_fragment_chat_placeholder, new ChatFragment())
                    .commit();
        }
        try {
            ChatClient.getInstance().connect();
        } catch (ConfigurationException e) {
            Crisp.log("Crisp", e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            ChatClient.getInstance().disconnect();
        }
        super.onDestroy();
    }
}
