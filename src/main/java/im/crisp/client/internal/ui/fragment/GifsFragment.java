/*
 * Runs a GIF search screen: typing in the field, pressing the search action or pressing Enter each
 * schedule a search that runs on a timer thread after a short delay and passes the current query
 * to the chat client. A chat listener is registered only between onResume and onPause. The static
 * accessors at the end give other classes in the package access to the views, the adapter and the
 * search flag. The field's start icon switches between a search icon and a clear icon as the query
 * becomes non-empty or empty, and tapping the icon empties the field.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.adapter.GifAdapter;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.util.TextViewTints;
import im.crisp.client.internal.util.Appearance.StringResolver;
import im.crisp.client.internal.util.Appearance.ThemeColor;

import java.util.Timer;
import java.util.TimerTask;

public final class GifsFragment extends Fragment {
    private static final String EMPTY_QUERY = "";
    /**
     * Each new schedule cancels the pending task, so keystrokes less than 100 ms apart collapse
     * into one search.
     */
    private static final int DEBOUNCE_DELAY_MS = 100;

    /**
     * Written on the main thread in afterTextChanged but read by the timer task when it runs, so a
     * search uses the text current at run time, not at scheduling time.
     */
    private String query = EMPTY_QUERY;
    /**
     * One timer thread per fragment instance, ended in onDestroy; searches run on that thread, not
     * on the main thread.
     */
    private final Timer debounceTimer = new Timer();
    /**
     * The single pending search, replaced on every schedule.
     */
    private TimerTask debounceTask;

    private TextInputLayout searchLayout;
    private TextInputEditText searchEditText;
    private RecyclerView recyclerView;
    private TextView noResultsView;
    private GifAdapter adapter;
    /**
     * Set only through markSearchPerformed; while false, every onResume schedules a search with
     * the current query, which is empty on first display.
     */
    private boolean searchPerformed;

    /**
     * Built once, so the same instance is both added in onResume and removed in onPause.
     */
    private final ChatClient.ChatListener eventListener = new GifsEventListener(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here so it exists before onCreateView attaches it; onDetach nulls it, so a
        // re-attach builds a fresh one.
        adapter = new GifAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_gifs, container, false);

        searchLayout = view.findViewById(R.id.crisp_sdk_gifs_search_layout);
        searchEditText = view.findViewById(R.id.crisp_sdk_gifs_search_edittext);
        noResultsView = view.findViewById(R.id.crisp_sdk_gifs_noresults);

        recyclerView = view.findViewById(R.id.crisp_sdk_gifs_recycler);
        // The inflated layout must give the recycler a FlexboxLayoutManager, otherwise this cast
        // or the next call fails.
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) recyclerView.getLayoutManager();
        // Rows centred
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerView.setAdapter(adapter);

        // Both calls below use the views looked up above, so they must follow those lookups.
        applyTheme();
        setupListeners();

        return view;
    }

    private void applyTheme() {
        Context context = requireContext();
        ThemeColor themeColor = ThemeColor.getThemeColor();

        int colorMain = themeColor.getRegular(context);
        int colorSecondary = themeColor.getShade100(context);
        TextViewTints.tintCursor(searchLayout, colorMain);
        TextViewTints.tintTextSelectHandles(searchEditText, colorMain);
        searchEditText.setHighlightColor(colorSecondary);
        searchEditText.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        searchEditText.setHint(StringResolver.getGifsSearchHint(context));
        noResultsView.setText(StringResolver.getGifsNoResults(context));
    }

    private void setupListeners() {
        searchLayout.setStartIconOnClickListener(this::onStartIconClick);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Captured before query is replaced so the icon logic can compare lengths: going
                // from empty to "a" gives 0 to 1 and shows the clear icon, while "ab" to "ac"
                // gives 2 to 2 and changes nothing.
                int oldLength = query.length();
                query = s.toString();
                int newLength = query.length();
                GifsFragment.this.scheduleSearch();
                GifsFragment.this.onQueryLengthChanged(oldLength, newLength);
            }
        });
        searchEditText.setOnEditorActionListener(this::onEditorAction);
        searchEditText.setOnKeyListener(this::onViewKey);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (recyclerView != null) {
            // The recycler is unhooked before the adapter reference is dropped.
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onPause() {
        ChatClient.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread and drops any pending search; a cancelled Timer accepts no new
        // tasks, so this belongs only at destroy.
        debounceTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(eventListener);
        // Load the initial results until a search has returned
        if (!searchPerformed) {
            scheduleSearch();
        }
    }

    private void onStartIconClick(View v) {
        clearSearchText();
    }

    boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            scheduleSearch();
            return true;
        }
        return false;
    }

    boolean onViewKey(View view, int keyCode, KeyEvent event) {
        // Only the down event schedules a search and is consumed, so the matching up event of the
        // same press does not trigger a second search.
        if (event != null && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            scheduleSearch();
            return true;
        }
        return false;
    }

    private void clearSearchText() {
        // Setting the text fires afterTextChanged, which schedules a search for the empty query
        // and restores the search icon.
        searchEditText.setText(GifsFragment.EMPTY_QUERY);
    }

    private void scheduleSearch() {
        // A TimerTask cannot be scheduled twice, so the old task is cancelled and a new one is
        // built each time.
        if (debounceTask != null) {
            debounceTask.cancel();
            debounceTask = null;
        }
        debounceTask = new TimerTask() {
            @Override
            public void run() {
                ChatClient.getInstance().searchGifs(query);
            }
        };
        debounceTimer.schedule(debounceTask, DEBOUNCE_DELAY_MS);
    }

    private void onQueryLengthChanged(int oldLength, int newLength) {
        // The drawable is swapped only when the length changes, not on every edit.
        if (oldLength != newLength) {
            Resources resources = getResources();
            Drawable startIcon = newLength > 0
                    ? resources.getDrawable(R.drawable.crisp_sdk_textfield_starticon_clear, null)
                    : resources.getDrawable(R.drawable.crisp_sdk_textfield_starticon_search_gif, null);
            searchLayout.setStartIconDrawable(startIcon);
        }
    }

    static TextView getNoResultsView(GifsFragment fragment) {
        return fragment.noResultsView;
    }

    static RecyclerView getRecyclerView(GifsFragment fragment) {
        return fragment.recyclerView;
    }

    static GifAdapter getAdapter(GifsFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Once set, onResume no longer triggers an automatic search.
     */
    static void markSearchPerformed(GifsFragment fragment) {
        fragment.searchPerformed = true;
    }

    static void clearSearchText(GifsFragment fragment) {
        fragment.clearSearchText();
    }

}
