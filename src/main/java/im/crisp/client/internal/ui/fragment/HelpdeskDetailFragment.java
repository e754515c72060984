/*
 * Shows one helpdesk article: a header with its title and an optional category, a WebView that
 * loads a compact reader page, and a button that opens the full article in an external browser.
 * onCreateView binds the views, restores the article after recreation, derives the three article
 * URLs from the helpdesk URL in the stored chat settings, wires the listeners, applies the theme
 * and then loads the reader page. Both the system back press and the back button ask the parent
 * HelpdeskFragment to close this view. While resumed, a settings listener reapplies the theme, and
 * the parent can call setArticle to swap the article in place.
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
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.chat.ChatActions.ChatAction;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.ui.ColorUtils;
import im.crisp.client.internal.ui.FragmentUtils;
import im.crisp.client.internal.ui.UriLauncher;
import im.crisp.client.internal.util.BundleUtils;
import im.crisp.client.internal.util.Appearance.StringResolver;
import im.crisp.client.internal.util.Appearance.ThemeColor;

/**
 * A fragment that displays the details of a single helpdesk article.
 * It loads the article content in a WebView and provides navigation back to the search results.
 */
public final class HelpdeskDetailFragment extends Fragment {
    /**
     * Bundle key for the article: when the framework recreates this fragment through the no-args
     * constructor, the article comes back only from this saved state.
     */
    private static final String STATE_ARTICLE = "im.crisp.client.internal.ui.fragment.HelpdeskDetailFragment.STATE_ARTICLE";

    /**
     * Enabled from creation, so a system back press closes the detail view instead of reaching the
     * activity; it is registered in onCreate and removed in onDestroy.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            goBack();
        }
    };
    /**
     * Registered with ChatClient only between onResume and onPause.
     */
    private final ChatClient.ChatListener settingsListener = new HelpdeskDetailListener(this);

    private MaterialButton backButton;
    private MaterialTextView titleText;
    private MaterialTextView categoryText;
    private LinearLayout categoryLayout;
    private LinearProgressIndicator progressIndicator;
    private Button openButton;
    private WebView webView;

    /**
     * Set by the constructor or setArticle, or restored from saved state in onCreateView;
     * updateViews reads it without a null check.
     */
    private HelpdeskArticle article;
    /**
     * These three URLs stay null until loadArticleUrls finds a helpdesk URL in the settings, and
     * readerUrl is built from articleUrl, which is built from baseUrl.
     */
    private String baseUrl;
    private String articleUrl;
    private String readerUrl;

    /**
     * Default constructor required by Fragment framework.
     */
    public HelpdeskDetailFragment() {
        // Required non-args constructor
    }

    /**
     * Constructor with a HelpdeskArticle.
     *
     * @param article The article to display.
     */
    public HelpdeskDetailFragment(@NonNull HelpdeskArticle article) {
        this.article = article;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as the lifecycle owner ties the callback to the fragment's lifecycle.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Shared X-axis transitions: entering moves forward and exiting moves backward, matching
        // the list-to-detail navigation.
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(
                R.layout.crisp_sdk_fragment_helpdesk_detail,
                container,
                false
        );

        backButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_back);
        categoryLayout = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category);
        categoryText = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category_text);
        titleText = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_title);
        openButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_open);
        progressIndicator = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_progress);
        webView = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // The reader page is loaded with JavaScript enabled, which is why the lint warning is
        // suppressed above.
        webView.getSettings().setJavaScriptEnabled(true);

        // A non-null bundle means the fragment was recreated, so the article the constructor set
        // is absent and must be read back.
        if (savedInstanceState != null) {
            article = BundleUtils.getParcelableCompat(
                    savedInstanceState,
                    STATE_ARTICLE,
                    HelpdeskArticle.class
            );
        }

        // Order matters: the URLs must exist before updateViews loads readerUrl, and the theme and
        // listeners need the views bound above.
        loadArticleUrls();
        bindListeners();
        applyTheme(requireContext());
        updateViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        backCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with the addListener in onResume, so the theme is never reapplied while the
        // fragment is paused.
        ChatClient.getInstance().removeListener(settingsListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(settingsListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_ARTICLE, article);
    }

    /**
     * Applies the chosen theme to the fragment.
     *
     * @param context The context to access colors and strings.
     */
    void applyTheme(@NonNull Context context) {
        ThemeColor themeColor = ThemeColor.getThemeColor();
        // Wrapped in an array because the progress indicator takes its colors as an int array.
        @ColorInt int[] colors = {themeColor.getRegular(context)};
        @ColorInt int opposedColor = themeColor.getReverse(context);

        // The button is filled with the regular theme color and its icon uses the reverse color,
        // so the icon stays readable on the fill.
        backButton.setBackgroundTintList(ColorUtils.toTintList(colors[0]));
        backButton.setIconTint(ColorUtils.toTintList(opposedColor));

        progressIndicator.setIndicatorColor(colors);

        // The same label serves as the accessibility description and the long-press tooltip.
        String openArticle = StringResolver.getOpenArticleLabel(context);
        openButton.setContentDescription(openArticle);
        TooltipCompat.setTooltipText(openButton, openArticle);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        // The progress bar is visible from the start of each page load until it finishes, and is
        // made INVISIBLE rather than GONE so the layout does not shift.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link stays inside the WebView only if it begins with baseUrl and contains this
                // article's id; any other link opens externally, and returning true cancels the
                // WebView load.
                if (url.startsWith(baseUrl) && url.contains(article.getArticleId())) {
                    return false; // Allow internal content loading
                }
                openExternalUrl(url);
                return true; // Handled externally
            }
        });
        openButton.setOnClickListener(this::onOpenClicked);
    }

    /**
     * Called when the back button is clicked.
     *
     * @param buttonView The back button.
     */
    void onBackClicked(@NonNull View buttonView) {
        goBack();
    }

    /**
     * Called when the open button is clicked.
     *
     * @param buttonView The open button.
     */
    void onOpenClicked(@NonNull View buttonView) {
        // articleUrl may still be null if the settings had no helpdesk URL, in which case
        // openExternalUrl does nothing.
        openExternalUrl(articleUrl);
    }

    /**
     * Sets a new article to display and updates the views accordingly.
     *
     * @param article The new article to display.
     */
    public void setArticle(@NonNull HelpdeskArticle article) {
        // Called by the parent when a detail view is already visible; the URLs are rebuilt because
        // the locale and article id can differ.
        this.article = article;
        loadArticleUrls();
        updateViews();
    }

    /**
     * Loads the base URLs for the article from the chat settings.
     */
    private void loadArticleUrls() {
        // Each early return leaves the URL fields unchanged, so on a first load they stay null and
        // updateViews loads nothing.
        SettingsEvent settings = ChatStore.getInstance().getSettings();
        if (settings == null) {
            return;
        }

        ChatAction helpdeskAction = settings.actions.getAction(true);
        if (helpdeskAction == null) {
            return;
        }

        String urlHelpdesk = helpdeskAction.getUrl();
        if (urlHelpdesk == null) {
            return;
        }
        // For example, a helpdesk URL "H", locale "en" and id "42" give baseUrl "H/en", articleUrl
        // "H/en/article/42" and readerUrl "H/en/article/42/reader/compact".
        this.baseUrl = urlHelpdesk + '/' + this.article.getLocale();
        this.articleUrl = baseUrl + "/article/" + article.getArticleId();
        this.readerUrl = articleUrl + "/reader/compact";
    }

    /**
     * Updates the fragment's views based on the current article data.
     */
    private void updateViews() {
        String category = article.getCategory();
        // A null or empty category hides the whole category row rather than showing an empty
        // label.
        if (category != null && !category.isEmpty()) {
            categoryText.setText(category);
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
        titleText.setText(article.getTitle());

        // Null when loadArticleUrls found no helpdesk URL; the title and category are still shown.
        if (readerUrl != null) {
            webView.loadUrl(readerUrl);
        }
    }

    /**
     * Asks the parent HelpdeskFragment to close this detail view and show the list again.
     */
    private void goBack() {
        // Closing is left to the parent container, which removes this fragment and shows the list
        // again.
        Fragment parent = getParentFragment();
        if (parent instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parent).closeDetail();
        }
    }

    /**
     * Opens a URL in an external browser.
     *
     * @param url The URL to open.
     */
    private void openExternalUrl(@Nullable String url) {
        // The attachment check comes first because requireContext throws when the fragment has no
        // context.
        if (url != null && FragmentUtils.isAttached(this))
            UriLauncher.openUri(requireContext(), url);
    }
}
