/*
 * A media picker card with two tabs, smileys and GIFs, each held in its own child fragment inside
 * its own container. Both children are added once, and changing tab only toggles which container
 * is visible. The segmented toggle gets a DelegatingCallback built with code 2 as its checked
 * listener, and dispatchSelectTab is the static entry to selectTab. Dismissing the card tells
 * ChatClient to hide the media picker.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.util.Appearance;

public final class MediaFragment
        extends ElevatedCardFragment {

    public enum Tab {
        SMILEYS,
        GIFS
    }

    /**
     * Defaults to SMILEYS. onCreateView uses it to set the toggle's checked button and the
     * container visibility.
     */
    @NonNull
    private Tab selectedTab = Tab.SMILEYS;

    /**
     * This field and the four view fields below are assigned in onCreateView. Methods that use
     * them need the view to exist first.
     */
    @NonNull
    private CrispSegmentedButton toggleButton;
    @NonNull
    private MaterialButton smileysButton;
    @NonNull
    private MaterialButton gifsButton;

    @NonNull
    private FrameLayout smileysContainer;
    @NonNull
    private FrameLayout gifsContainer;

    public static void dispatchSelectTab(MediaFragment fragment, int id) {
        fragment.selectTab(id);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_media;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle state
    ) {
        View view = super.onCreateView(inflater, container, state);
        toggleButton = view.findViewById(R.id.crisp_sdk_media_toggle_button);
        smileysButton = view.findViewById(R.id.crisp_sdk_media_smileys_button);
        gifsButton = view.findViewById(R.id.crisp_sdk_media_gifs_button);
        smileysContainer = view.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        gifsContainer = view.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);

        // Children are added only on first creation. After recreation the child FragmentManager
        // restores them itself, and adding them again would create duplicates.
        if (state == null) {
            addChildFragments();
        }

        // Syncs the toggle with selectedTab before updating the containers and colours.
        toggleButton.setCheckedButton(selectedTab == Tab.GIFS
                ? R.id.crisp_sdk_media_gifs_button : R.id.crisp_sdk_media_smileys_button);
        updateTabVisibility();
        applyTabColors(requireContext());

        // Must run after toggleButton is found, because the override sets the toggle's listener.
        setupOverlayClick();
        return view;
    }

    @Override
    public void onDismissRequested() {
        ChatClient.getInstance().setMediaPickerVisible(false);
    }

    @Override
    public void setupOverlayClick() {
        super.setupOverlayClick();
        toggleButton.setOnButtonCheckedListener(new DelegatingCallback(2, this));
    }

    private void addChildFragments() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        SmileysFragment smileysFragment = new SmileysFragment();
        transaction.add(R.id.crisp_sdk_fragment_smileys_placeholder, smileysFragment, null);

        GifsFragment gifsFragment = new GifsFragment();
        transaction.add(R.id.crisp_sdk_fragment_gifs_placeholder, gifsFragment, null);

        // Both children are committed together in one transaction.
        transaction.commit();
    }

    private void selectTab(int id) {
        // An id from any other button leaves the tab unchanged but still refreshes visibility.
        if (id == R.id.crisp_sdk_media_smileys_button) {
            selectedTab = Tab.SMILEYS;
        } else if (id == R.id.crisp_sdk_media_gifs_button) {
            selectedTab = Tab.GIFS;
        }
        updateTabVisibility();
    }

    private void updateTabVisibility() {
        // Exactly one of the two containers is visible after each call.
        switch (selectedTab) {
            case SMILEYS:
                gifsContainer.setVisibility(View.GONE);
                smileysContainer.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysContainer.setVisibility(View.GONE);
                gifsContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void applyTabColors(@NonNull Context context) {
        // The same colour state lists serve both buttons, so the checked and unchecked looks come
        // from the lists rather than from per-button code.
        ColorStateList backgroundTintList =
                Appearance.ThemeColor.getSegmentedMediaBackgroundColor(context);
        ColorStateList textColor =
                Appearance.ThemeColor.getSegmentedMediaTextColor(context);

        smileysButton.setBackgroundTintList(backgroundTintList);
        smileysButton.setTextColor(textColor);
        smileysButton.setText(
                Appearance.StringResolver.getMediaSmileysLabel(context)
        );

        gifsButton.setBackgroundTintList(backgroundTintList);
        gifsButton.setTextColor(textColor);
        gifsButton.setText(
                Appearance.StringResolver.getMediaGifsLabel(context)
        );
    }

}
