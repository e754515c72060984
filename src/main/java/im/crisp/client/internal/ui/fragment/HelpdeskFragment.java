/*
 * Hosts the helpdesk screens as child fragments in a single placeholder: a search list added on
 * first creation, and a detail fragment that is added above it while the list is hidden.
 * showArticle and closeDetail switch between the two with child FragmentManager transactions, and
 * they find the existing children by tag. Each method does nothing when this fragment is detached
 * or its child state is already saved, since committing at that point would fail.
 */
package im.crisp.client.internal.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;
import im.crisp.client.internal.ui.FragmentUtils;

/**
 * Main fragment for displaying helpdesk search results and article details.
 * It acts as a container to switch between the search list and the detail view.
 */
public final class HelpdeskFragment extends Fragment {
    /**
     * Tags let the fragment find its children again, including those the FragmentManager restores
     * after recreation.
     */
    private static final String LIST_TAG = "im.crisp.client.helpdesk.list";
    private static final String DETAIL_TAG = "im.crisp.client.helpdesk.detail";

    /**
     * Default constructor required by Fragment framework.
     */
    public HelpdeskFragment() {
        // Required non-args constructor
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(
                R.layout.crisp_sdk_fragment_helpdesk,
                container,
                false
        );
        // On recreation the child FragmentManager restores the existing children, so adding the
        // list again would create a duplicate.
        if (savedInstanceState == null) {
            showList();
        }
        return root;
    }

    /**
     * Navigates to the detail view to display the selected article.
     *
     * @param article The article to display.
     */
    public void showArticle(
            @NonNull HelpdeskArticle article
    ) {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // A commit after state is saved throws IllegalStateException, so the navigation is dropped
        // instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Show detail fragment and hide list fragment
        Fragment searchFragment = fragmentManager.findFragmentByTag(HelpdeskFragment.LIST_TAG);
        // The list is hidden, not removed, so its fragment and view survive and can be shown again
        // by closeDetail.
        if (searchFragment != null && searchFragment.isVisible()) {
            transaction.hide(searchFragment);
        }

        Fragment detailFragment = fragmentManager.findFragmentByTag(HelpdeskFragment.DETAIL_TAG);
        // If a detail view is already visible, its article is swapped in place; otherwise a new
        // detail fragment is added under DETAIL_TAG.
        if (detailFragment instanceof HelpdeskDetailFragment && detailFragment.isVisible()) {
            ((HelpdeskDetailFragment) detailFragment).setArticle(article);
        } else {
            HelpdeskDetailFragment newDetailFragment = new HelpdeskDetailFragment(article);
            transaction.add(
                    R.id.crisp_sdk_fragment_helpdesk_placeholder,
                    newDetailFragment,
                    HelpdeskFragment.DETAIL_TAG
            );
            transaction.show(newDetailFragment);
        }

        // commit is asynchronous; the hide and add are applied together when the manager runs the
        // transaction.
        transaction.commit();
    }

    /**
     * Navigates to the search list view.
     */
    public void closeDetail() {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Remove detail fragment and show list fragment
        Fragment detailFragment = fragmentManager.findFragmentByTag(HelpdeskFragment.DETAIL_TAG);
        // The detail fragment is removed rather than hidden, so the next showArticle finds no
        // visible detail and adds a new one.
        if (detailFragment != null && detailFragment.isVisible()) {
            transaction.remove(detailFragment);
        }

        Fragment searchFragment = fragmentManager.findFragmentByTag(HelpdeskFragment.LIST_TAG);
        // Re-shows the list that showArticle hid.
        if (searchFragment != null && !searchFragment.isVisible()) {
            transaction.show(searchFragment);
        }

        transaction.commit();
    }

    /**
     * Shows the helpdesk search fragment.
     */
    private void showList() {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction =
                fragmentManager.beginTransaction();
        // Tagged LIST_TAG so that showArticle and closeDetail can hide and show it later.
        Fragment fragment = new HelpdeskSearchFragment();
        transaction.add(
                R.id.crisp_sdk_fragment_helpdesk_placeholder,
                fragment,
                HelpdeskFragment.LIST_TAG
        );
        transaction.show(fragment);
        transaction.commit();
    }
}
