/*
 * Shows a chat web page in a WebView with a thin progress bar, and hands back presses to the chat
 * client instead of the default navigation. The URL given at construction survives recreation
 * through the saved-state bundle and is loaded once the view is built. While the fragment is
 * resumed, a ChatWebViewListener is registered with the chat client, so settings updates can
 * recolor the progress bar.
 */
package im.crisp.client.internal.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.util.Appearance;

public final class ChatWebViewFragment extends Fragment {
    /**
     * Bundle key for the page URL. It is written in onSaveInstanceState and read back in
     * onCreateView when the fragment is recreated.
     */
    private static final String stateUrlKey =
            "im.crisp.client.internal.ui.fragment.ChatWebViewFragment.STATE_URL";
    /**
     * Created enabled, so once added in onCreate it takes every back press that reaches it and
     * asks the chat client to go back.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ChatClient.getInstance().goBack();
        }
    };
    /**
     * One instance per fragment, so the object removed in onPause is the same one that was added
     * in onResume.
     */
    private final ChatClient.ChatListener eventListener = new ChatWebViewListener(this);

    @Nullable
    private String url;
    private WebView webView;
    private LinearProgressIndicator progressIndicator;

    /**
     * A null url is allowed; loadInitialUrl then loads nothing and the WebView stays empty.
     */
    public ChatWebViewFragment(@Nullable String url) {
        super();
        this.url = url;
    }

    /**
     * default constructor for recreation
     */
    public ChatWebViewFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so the dispatcher only calls it while
        // the fragment is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.crisp_sdk_fragment_chat_webview, container, false);
        progressIndicator = layout.findViewById(R.id.crisp_sdk_chat_webview_progress);
        webView = layout.findViewById(R.id.crisp_sdk_chat_webview_web);
        // Pages shown here run with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        if (savedInstanceState != null) {
            // Replace `url` field with actual value
            this.url = savedInstanceState.getString(stateUrlKey);
        }
        // This needs progressIndicator, so it must come after the lookups above.
        applyIndicatorColor(requireContext());
        setupWebViewClient();
        // The client is set before the load so onPageStarted of the first load already shows the
        // bar. The url restored from the bundle above is the one loaded.
        loadInitialUrl();
        return layout;
    }

    @Override
    public void onDestroy() {
        // Detaches the back callback from the dispatcher when the fragment is destroyed.
        backPressedCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with onResume: events only reach the listener while this fragment is in the
        // resumed state.
        ChatClient.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(eventListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is stored as well; getString then gives null back and no page is loaded after
        // recreation.
        outState.putString(stateUrlKey, url);
    }

    /**
     * Static entry point used by ChatWebViewListener. It touches progressIndicator, so it only
     * works after onCreateView has run.
     */
    public static void updateIndicatorColor(ChatWebViewFragment fragment, Context context) {
        fragment.applyIndicatorColor(context);
    }

    private void applyIndicatorColor(@NonNull Context context) {
        int accentColor =
                Appearance.ThemeColor.getThemeColor().getRegular(context);
        progressIndicator.setIndicatorColor(accentColor);
    }

    private void loadInitialUrl() {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, @Nullable Bitmap icon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String completedUrl) {
                // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift
                // each time a load ends.
                progressIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }
}
