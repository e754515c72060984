/*
 * A helpdesk search screen. Typing, the keyboard's search action or a hardware Enter key each
 * schedule a search on a Timer 200 ms later and cancel any search still pending, so fast typing
 * sends only the last query. When the delay ends, SearchTask records the query and asks ChatClient
 * to search. Results and suggestions come back through HelpdeskEventListener, which is registered
 * in onResume and removed in onPause. That listener drives the result list, the empty message, the
 * suggestion hint and the loading indicator through the static accessor and dispatch methods. The
 * query survives recreation in the saved state bundle and is searched again on resume. Clicking an
 * article hands it to the parent HelpdeskFragment.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.adapter.HelpdeskArticleHolder;
import im.crisp.client.internal.adapter.HelpdeskResultsAdapter;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.event.OperatorEvent;
import im.crisp.client.internal.widget.SpacingItemDecoration;
import im.crisp.client.internal.ui.ColorUtils;
import im.crisp.client.internal.ui.KeyboardUtils;
import im.crisp.client.internal.util.Appearance;
import im.crisp.client.internal.util.TextViewTints;
import im.crisp.client.internal.util.ThemedEdgeEffectFactory;

import java.util.Timer;
import java.util.TimerTask;

public final class HelpdeskSearchFragment extends Fragment implements HelpdeskArticleHolder.OnArticleClickListener {

    /**
     * Bundle key for the last searched query. It is written in onSaveInstanceState and read back
     * in onCreateView.
     */
    private static final String SEARCH_QUERY_KEY = "im.crisp.client.internal.ui.fragment.STATE_SEARCH_QUERY";

    /**
     * Debounce delay. A new search requested within 200 ms cancels the pending one and restarts
     * the wait.
     */
    private static final int SEARCH_DELAY_MS = 200;

    /**
     * Created in onAttach, which runs before onCreateView attaches the adapter to the list.
     */
    private HelpdeskResultsAdapter adapter;
    @Nullable
    private RecyclerView resultsList;
    @Nullable
    private MaterialTextView noResultsView;
    /**
     * The last query a SearchTask started, set from the timer thread through setQuery. The resume
     * check and the text watcher compare it with the field text to skip needless searches.
     */
    @NonNull
    private String query = "";
    @Nullable
    private CircularProgressIndicator progressIndicator;
    @Nullable
    private MaterialTextView suggestView;
    @Nullable
    private TextInputLayout inputLayout;
    @Nullable
    private TextInputEditText inputEditText;
    /**
     * One Timer thread per fragment, ended in onDestroy; tasks run off the main thread, so anything
     * touching views must be posted back to it.
     */
    private final Timer searchTimer = new Timer();
    /**
     * The pending debounced search. Each scheduleSearch cancels it and replaces it.
     */
    @Nullable
    private TimerTask searchTask;
    /**
     * Forces a search on the first resume even when the field already matches the query, so
     * results load when the screen first appears.
     */
    private boolean isFirstResume = true;
    private final ChatClient.ChatListener eventListener = new HelpdeskEventListener(this);

    /**
     * Static bridges that give other classes in this package access to private methods and fields
     * of the fragment.
     */
    public static boolean dispatchViewKey(HelpdeskSearchFragment fragment, View view, int keyCode, KeyEvent event) {
        return fragment.handleViewKey(view, keyCode, event);
    }

    public static boolean dispatchEditorAction(HelpdeskSearchFragment fragment, TextView view, int actionId, KeyEvent event) {
        return fragment.handleEditorAction(view, actionId, event);
    }

    public static RecyclerView getResultsList(HelpdeskSearchFragment fragment) {
        return fragment.resultsList;
    }

    public static HelpdeskResultsAdapter getAdapter(HelpdeskSearchFragment fragment) {
        return fragment.adapter;
    }

    public static MaterialTextView getNoResultsView(HelpdeskSearchFragment fragment) {
        return fragment.noResultsView;
    }

    public static String getQuery(HelpdeskSearchFragment fragment) {
        return fragment.query;
    }

    public static void dispatchApplyTheme(HelpdeskSearchFragment fragment, Context context) {
        fragment.applyTheme(context);
    }

    public static void dispatchSearch(HelpdeskSearchFragment fragment, String query) {
        fragment.search(query);
    }

    public static void dispatchResetSearchIcon(HelpdeskSearchFragment fragment) {
        fragment.resetSearchIcon();
    }

    public static void dispatchSetQuery(HelpdeskSearchFragment fragment, String query) {
        fragment.setQuery(query);
    }

    public static void dispatchShowLoading(HelpdeskSearchFragment fragment) {
        fragment.showLoading();
    }

    public static void dispatchApplySuggestion(HelpdeskSearchFragment fragment, String suggestion) {
        fragment.applySuggestion(suggestion);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.adapter = new HelpdeskResultsAdapter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exit slides forward and enter slides backward along the X axis.
        setExitTransition(
                new MaterialSharedAxis(MaterialSharedAxis.X, true)
        );
        setEnterTransition(
                new MaterialSharedAxis(MaterialSharedAxis.X, false)
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk_list, container, false);
        this.resultsList = view.findViewById(R.id.crisp_sdk_helpdesk_results);
        resultsList.setAdapter(adapter);
        resultsList.addItemDecoration(
                new SpacingItemDecoration(requireContext(),
                        RecyclerView.VERTICAL,
                        9)
        );
        this.noResultsView = view.findViewById(R.id.crisp_sdk_helpdesk_noresults);
        this.progressIndicator = view.findViewById(R.id.crisp_sdk_helpdesk_search_progress);
        this.suggestView = view.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        this.inputLayout = view.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        this.inputEditText = view.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);

        // Theming and listener setup use the views found above, so they must run after the
        // findViewById calls.
        applyTheme(requireContext());
        bindListeners();

        // Only the stored query is restored here. onResume then writes it back into the field and
        // searches it again through scheduleSearch.
        if (savedInstanceState != null) {
            setQuery(savedInstanceState.getString(SEARCH_QUERY_KEY));
        }

        return view;
    }

    @Override
    public void onPause() {
        // Removing the listener before pausing stops results from arriving while the screen is not
        // in front. onResume adds it back.
        ChatClient.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ends the timer thread and drops any pending search. A cancelled Timer rejects any later
        // schedule call.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(eventListener);
        Editable editable = inputEditText.getText();
        String currentText = (editable != null) ? editable.toString() : "";
        // Returns early when the field already shows the last searched query, except on the first
        // resume. Example: after recreation the query is "faq" and the field is empty, so the
        // search runs again and fills the field.
        if (query.equals(currentText) && !isFirstResume) {
            return;
        }
        // keepFieldText=false also writes the query into the field, restoring the text after recreation.
        scheduleSearch(query, false);
        isFirstResume = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_QUERY_KEY, query);
    }

    private void applyTheme(@NonNull Context context) {
        // Takes the regular colour and its 100 shade from the theme. The progress track uses the
        // regular colour at alpha 0.2.
        Appearance.ThemeColor themeColor = Appearance.ThemeColor.getThemeColor();
        int colorPrimary = themeColor.getRegular(context);
        int highlightColor = themeColor.getShade100(context);

        resultsList.setEdgeEffectFactory(
                new ThemedEdgeEffectFactory(context)
        );

        progressIndicator.setIndicatorColor(colorPrimary);
        progressIndicator.setTrackColor(
                ColorUtils.withAlpha(colorPrimary, 0.2f)
        );

        inputEditText.setHighlightColor(highlightColor);
        TextViewTints.tintTextSelectHandles(inputEditText, colorPrimary);
        TextViewTints.tintCursor(inputLayout, colorPrimary);

        inputEditText.setHint(Appearance.StringResolver.getHelpdeskSearchHint(context));
    }

    private void setQuery(@Nullable String queryText) {
        this.query = queryText;
    }

    /**
     * Shows the suggestion as a hint behind the typed text. It keeps what the user typed and
     * appends only the suggestion's characters beyond that length. Example: typed "pas" with
     * suggestion "password" gives the hint "password". Typed "passw0" with suggestion "pas" gives
     * the hint "passw0". A suggestion shorter than 2 characters, including null, clears and hides
     * the hint view.
     */
    private void applySuggestion(@Nullable String suggestion) {
        int suggestionLength = (suggestion != null) ? suggestion.length() : 0;

        Editable inputEditable = inputEditText.getText();
        String currentText = (inputEditable != null) ? inputEditable.toString() : "";
        int currentLength = currentText.length();

        if (suggestionLength >= 2) {
            if (suggestionLength > currentLength) {
                suggestion = currentText + suggestion.substring(currentLength);
            } else {
                suggestion = currentText;
            }
            suggestView.setHint(suggestion);
            suggestView.setVisibility(View.VISIBLE);
        } else {
            suggestView.setHint("");
            suggestView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the start search icon with the progress indicator. resetSearchIcon reverses the
     * swap.
     */
    private void showLoading() {
        inputLayout.setStartIconVisible(false);
        progressIndicator.setVisibility(View.VISIBLE);
    }

    private void resetSearchIcon() {
        progressIndicator.setVisibility(View.GONE);
        inputLayout.setStartIconVisible(true);
    }

    private void bindListeners() {
        inputEditText.addTextChangedListener(new TextWatcher() {
            // Snapshots of the text before and after each change. afterTextChanged uses them to
            // tell a real edit from a change that leaves the text the same.
            private String previousText;
            private String currentText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips changes that leave the text unchanged. It also skips text equal to the
                // last searched query, such as when onResume writes the query back into the field,
                // so that write does not start a second search.
                if (currentText.equals(previousText)) return;
                if (currentText.equals(query)) return;
                search(s.toString());
            }
        });

        inputEditText.setOnEditorActionListener(
                new FragmentEditorActionListener(this, 1)
        );

        inputEditText.setOnKeyListener(
                new FragmentKeyListener(this, 2)
        );
    }

    /**
     * Consumes only the keyboard's search action and searches the current field text through the
     * same debounce. Other actions return false so the default handling still runs.
     */
    private boolean handleEditorAction(@Nullable TextView v, int actionId, @Nullable KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Editable editable = inputEditText.getText();
            search((editable != null) ? editable.toString() : "");
            return true;
        }
        return false;
    }

    private boolean handleViewKey(@Nullable View v, int keyCode, @Nullable KeyEvent event) {
        // Searches only on a hardware Enter key-down, so one press searches once. It always
        // returns false so the key still reaches the field.
        if (KeyboardUtils.hasHardwareKeyboardInUse(v)
                && event != null
                && keyCode == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Editable editable = inputEditText.getText();
            search((editable != null) ? editable.toString() : "");
        }
        return false;
    }

    @Override
    public void onArticleClick(@NonNull OperatorEvent.HelpdeskArticle article) {
        // Does nothing unless the parent fragment is a HelpdeskFragment.
        Fragment parent = getParentFragment();
        if (parent instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parent).showArticle(article);
        }
    }

    private void search(@NonNull String query) {
        scheduleSearch(query, true);
    }

    /**
     * With keepFieldText true, the field is left as typed. With false, the query is also written
     * into the field.
     */
    private void scheduleSearch(@NonNull String query, boolean keepFieldText) {
        // Cancelling the previous task is what makes rapid requests collapse into one search.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        searchTask = new SearchTask(this, query);
        // The task runs on the timer thread once 200 ms have passed.
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);
        if (!keepFieldText) {
            inputEditText.setText(query);
        }
        // Shows the query itself as a provisional hint until a suggestion arrives.
        applySuggestion(query);
    }
}
