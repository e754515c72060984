/*
 * Runs on the fragment's Timer thread once the debounce delay ends. It posts an IndexedRunnable
 * with code 3 through AppExecutors, records the query on the fragment, and asks ChatClient to
 * search the helpdesk for it. dispatchShowLoadingState is the static entry that shows the
 * fragment's loading indicator.
 */
package im.crisp.client.internal.ui.fragment;

import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.ui.AppExecutors;

import java.util.TimerTask;

class SearchTask extends TimerTask {

    final HelpdeskSearchFragment fragment;

    final String query;

    public SearchTask(HelpdeskSearchFragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }

    @Override
    public void run() {
        AppExecutors.post(
                new IndexedRunnable(3, this)
        );
        HelpdeskSearchFragment.dispatchSetQuery(fragment, query);
        ChatClient.getInstance().searchHelpdesk(query);
    }

    private void showLoadingState() {
        HelpdeskSearchFragment.dispatchShowLoading(fragment);
    }

    public static void dispatchShowLoadingState(SearchTask task) {
        task.showLoadingState();
    }
}
