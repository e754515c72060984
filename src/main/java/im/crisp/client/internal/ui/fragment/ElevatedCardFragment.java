/*
 * Base for fragments shown as an elevated card over a dimmed overlay. It inflates a shared card
 * layout and fills its stub with the subclass's content layout. It also sets the enter and exit
 * transitions. Back presses and, once setupOverlayClick is called, taps on the overlay both end in
 * onDismissRequested, which the subclass implements.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import im.crisp.client.R;

abstract class ElevatedCardFragment extends Fragment {
    /**
     * Enabled from creation; every back press it receives asks the subclass to dismiss instead of
     * popping the fragment.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onDismissRequested();
        }
    };
    /**
     * The overlay view; it is null until onCreateView has run.
     */
    private ViewGroup container;
    /**
     * After inflate() the stub is replaced in the hierarchy by the content layout. This field
     * still points to the stub.
     */
    protected ViewStub stub;

    public ElevatedCardFragment() {}

    /**
     * Called for both back presses and overlay taps; the subclass decides how the card is hidden.
     */
    public abstract void onDismissRequested();

    @LayoutRes
    public abstract int getContentLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        TransitionInflater transitionInflater = TransitionInflater.from(context);
        // Transitions are set in onCreate so they apply to the fragment's first appearance.
        setEnterTransition(transitionInflater.inflateTransition(R.transition.crisp_sdk_elevated_card_enter));
        setExitTransition(transitionInflater.inflateTransition(R.transition.crisp_sdk_elevated_card_exit));
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.crisp_sdk_fragment_card_elevated, parent, false);
        container = layout.findViewById(R.id.crisp_sdk_card_overlay);
        stub = layout.findViewById(R.id.crisp_sdk_card_content);
        // The layout resource must be set before inflate(); otherwise the stub has nothing to
        // inflate.
        stub.setLayoutResource(getContentLayoutId());
        stub.inflate();
        return layout;
    }

    @Override
    public void onDestroy() {
        backPressedCallback.remove();
        super.onDestroy();
    }

    /**
     * Uses container, which is assigned in onCreateView, so call this only after that.
     */
    public void setupOverlayClick() {
        container.setOnClickListener(this::onOverlayClick);
    }

    private void onOverlayClick(View view) {
        onDismissRequested();
    }


}
