/*
 * Shows a feedback card with five stars and a text field, then sends the rating and message
 * through the chat client. The stars act as one cumulative rating: tapping star n checks stars 1
 * to n and unchecks the rest, with the star listeners detached meanwhile so the changes do not
 * feed back. Submit is enabled only when the first star is checked and the text is non-empty. The
 * rating sent is the count of checked stars from the first. Dismissal only tells the chat client
 * to hide the feedback card.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.ui.ColorUtils;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.util.TextViewTints;
import im.crisp.client.internal.util.Appearance;

import java.util.ArrayList;
import java.util.ListIterator;

public final class FeedbackFragment extends ElevatedCardFragment {
    private TextView feedbackTitle;
    /**
     * List order is star order: index 0 is the first star and index i stands for a rating of i +
     * 1.
     */
    private ArrayList<MaterialCheckBox> starCheckBoxes = new ArrayList<>(5);
    /**
     * Created once with the fragment, so the same listener object can later be removed from each
     * star.
     */
    private final MaterialCheckBox.OnCheckedStateChangedListener starsChangeListener = this::onStarSelected;
    private TextInputLayout inputLayout;
    private AppCompatEditText inputEditText;
    private MaterialButton submitButton;

    public FeedbackFragment() {
        super();
    }

    // region Life Cycle

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            @Nullable Bundle savedInstanceState) {
        // The superclass inflates the card and the feedback content layout, so the lookups below
        // find the feedback views.
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        feedbackTitle = view.findViewById(R.id.crisp_sdk_feedback_title);
        // A view made again on the same fragment replaces the stars of the old one.
        starCheckBoxes.clear();
        // The order of these adds defines each star's rating.
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_1));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_2));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_3));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_4));
        starCheckBoxes.add(view.findViewById(R.id.crisp_sdk_feedback_star_5));
        inputLayout = view.findViewById(R.id.crisp_sdk_feedback_input_layout);
        inputEditText = view.findViewById(R.id.crisp_sdk_feedback_input_edittext);
        submitButton = view.findViewById(R.id.crisp_sdk_feedback_submit);
        applyThemeColors(requireContext());
        // The override also wires the stars, the text watcher and the submit button. It relies on
        // the lookups above.
        setupOverlayClick();
        return view;
    }

    @Override
    public void onDismissRequested() {
        // Dismissing only reports the card as hidden to the chat client. The text entered and the
        // stars chosen are not sent.
        ChatClient.getInstance().setFeedbackVisible(false);
    }

    private void applyThemeColors(@NonNull Context context) {
        int accentEnabled, accentDisabled;
        // ColorStateList takes the first matching entry: the enabled state gets the full accent,
        // and the empty set matches every other state, that is, disabled.
        int[][] colorStates = {new int[]{android.R.attr.state_enabled}, new int[]{}};
        Appearance.ThemeColor themeColor = Appearance.ThemeColor.getThemeColor();
        int accentColor = themeColor.getRegular(context);

        TypedValue alphaValue = new TypedValue();
        Resources resources = context.getResources();
        // Resolves the dimension resource as a raw value, read below as a float alpha.
        resources.getValue(R.dimen.crisp_sdk_button_elevated_outlined_disabled,
                           alphaValue, true);

        accentEnabled = accentColor;
        // The disabled button color is the accent with the alpha from that resource.
        accentDisabled = ColorUtils.withAlpha(accentColor, alphaValue.getFloat());

        // The lighter shade is used for the text selection highlight.
        int accentBackground = themeColor.getShade100(context);

        feedbackTitle.setText(Appearance.StringResolver.getFeedbackTitle(context));
        TextViewTints.tintCursor(inputLayout, accentColor);
        TextViewTints.tintTextSelectHandles(inputEditText, accentColor);
        inputEditText.setHighlightColor(accentBackground);
        inputEditText.setHint(Appearance.StringResolver.getInputHint(context));
        // The order matches colorStates: enabled first, then disabled.
        int[] colors = {accentEnabled, accentDisabled};
        ColorStateList backgroundColors = new ColorStateList(colorStates, colors);
        submitButton.setBackgroundTintList(backgroundColors);
        submitButton.setText(Appearance.StringResolver.getSubmitText(context));
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_feedback;
    }

    @Override
    public void setupOverlayClick() {
        super.setupOverlayClick();
        // Each call adds the star listeners again on top of any already present.
        addStarListeners();
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so clearing the text disables submit again.
                updateSubmitEnabled();
            }
        });
        submitButton.setOnClickListener(this::onSubmitClick);
    }



    // region Listener

    private void addStarListeners() {
        // The same listener object is added and removed, so it must stay a single final instance.
        for (MaterialCheckBox checkBox : starCheckBoxes)
            checkBox.addOnCheckedStateChangedListener(starsChangeListener);
    }

    /**
     * Removes the shared listener object from each star, undoing addStarListeners.
     */
    private void removeStarListeners() {
        for (MaterialCheckBox checkBox : starCheckBoxes)
            checkBox.removeOnCheckedStateChangedListener(starsChangeListener);
    }

    /**
     * Enables the submit button once the first star is selected and some text is entered.
     */
    private void updateSubmitEnabled() {
        Editable inputText = inputEditText.getText();
        // Only star 1 is checked. setRating always checks a prefix, so star 1 being checked means
        // a rating of 1 or more.
        boolean isEnabled =
                starCheckBoxes.get(0).isChecked() && inputText != null && inputText.length() > 0;
        submitButton.setEnabled(isEnabled);
    }

    private void submitFeedback() {
        // Counts checked stars from the first and stops at the first unchecked one; with stars 1
        // to 3 checked this gives 3.
        int rating = 0;
        ListIterator<MaterialCheckBox> iterator = starCheckBoxes.listIterator();
        while (iterator.hasNext()) {
            boolean isChecked = iterator.next().isChecked();
            if (isChecked) rating++;
            else break;
        }

        String message;
        Editable inputText = inputEditText.getText();
        // Empty text is treated like no text at all.
        if (inputText != null && inputText.length() > 0) {
            message = inputText.toString();
        } else {
            message = null;
        }

        // Nothing is sent unless there is both a rating and a message.
        if ( (rating > 0) & (message != null) ) {
            ChatClient.getInstance().sendFeedback(rating, message);
        }
    }

    // endregion

    // region Callbacks

    private void onSubmitClick(View view) {
        // This only sends the feedback. The card is not hidden here.
        submitFeedback();
    }

    private void onStarSelected(@NonNull MaterialCheckBox checkBox, int state) {
        // Zero-based, so the fifth star gives 4. A checkbox that is not in the list gives -1 and
        // is ignored.
        int rating = starCheckBoxes.indexOf(checkBox);
        // The new checked state is not used. A tap on a checked star only resets the rating to
        // that star, leaving it and the earlier stars checked.
        if (rating != -1) {
            setRating(rating);
        }
    }

    /**
     * Set rating from 0 to 4 inclusive.
     */
    private void setRating(@IntRange(from = 0, to = 4) int rating) {
        // Without this, each setChecked below would call onStarSelected again and re-enter
        // setRating.
        removeStarListeners();

        int size = starCheckBoxes.size();

        ListIterator<MaterialCheckBox> iterator = starCheckBoxes.listIterator();
        int index = 0;
        // Checks indices 0 through rating; for rating 2, stars 1 to 3 are checked and index ends
        // at 3.
        while (index <= rating && iterator.hasNext()) {
            MaterialCheckBox checkBox = iterator.next();
            checkBox.setChecked(true);
            index++;
        }
        // Restarts at the first star not checked above and unchecks the rest; for rating 2 that is
        // stars 4 and 5.
        iterator = starCheckBoxes.listIterator(index);
        while (index < size && iterator.hasNext()) {
            MaterialCheckBox checkBox = iterator.next();
            checkBox.setChecked(false);
            index++;
        }

        // Refreshes submit for the new star state, then puts the listeners back for the next tap.
        updateSubmitEnabled();
        addStarListeners();
    }

    // endregion
}
