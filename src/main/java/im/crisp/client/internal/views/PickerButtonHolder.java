/*
 * Renders one picker choice as a MaterialButton and reports taps to a PickerChoiceListener.
 * applyTheme builds colour lists for three button states, and bind chooses the state from the
 * answered flag and the choice. Before an answer, buttons are checkable and report when they
 * become checked. After an answer, the chosen button stays enabled and reports clicks through
 * ButtonClickListener, while the other buttons are disabled. The icon drawable fades by the same
 * disabled alpha as the colours.
 */
package im.crisp.client.internal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.data.MessagePicker;
import im.crisp.client.internal.widget.TextDrawable;
import im.crisp.client.internal.ui.ColorUtils;
import im.crisp.client.internal.util.Appearance.ThemeColor;

final class PickerButtonHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final MaterialButton button;

    @NonNull
    private final PickerChoiceListener listener;

    /**
     * The integer form of the disabled-alpha dimension, used for the icon drawables of disabled
     * buttons.
     */
    private int disabledAlpha;

    public PickerButtonHolder(@NonNull View itemView,
                              @NonNull PickerChoiceListener listener) {
        super(itemView);
        // The inflated row itself must be a MaterialButton, otherwise this cast throws.
        button = (MaterialButton) itemView;
        this.listener = listener;
        applyTheme(itemView.getContext());
    }

    // Static entry point used by the click listener class.
    public static void dispatchButtonClick(PickerButtonHolder holder,
                                           MessagePicker.PickerChoice choice, View view) {
        holder.onButtonClick(choice, view);
    }

    private void applyTheme(@NonNull Context context) {
        ThemeColor theme = ThemeColor.getThemeColor();
        int background = Color.TRANSPARENT;
        int primary = theme.getRegular(context);
        int reverse = theme.getReverse(context);

        Resources resources = context.getResources();
        TypedValue value = new TypedValue();
        // The dimension is read as a raw value and then through getFloat, so it must be declared
        // as a float resource.
        resources.getValue(R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha,
                value, true);
        float disabledAlpha = value.getFloat();
        this.disabledAlpha = ColorUtils.alphaValue(disabledAlpha);
        int alphaPrimary = ColorUtils.withAlpha(primary, disabledAlpha);

        // A ColorStateList uses the first state set that matches. Enabled and checkable means an
        // unanswered choice, drawn outlined in primary. Enabled but not checkable means the chosen
        // answer, filled with primary and with reverse text. The empty set catches everything
        // else, i.e. disabled choices drawn with the faded primary.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checkable},
                new int[]{android.R.attr.state_enabled}, new int[]{}
        };
        int[] textColors = new int[]{primary, reverse, alphaPrimary};
        int[] strokeColors = new int[]{primary, primary, alphaPrimary};
        int[] backgroundColors = new int[]{background, primary, background};

        itemView.setBackgroundTintList(new ColorStateList(states, backgroundColors));
        button.setStrokeColor(new ColorStateList(states, strokeColors));
        button.setTextColor(new ColorStateList(states, textColors));
    }

    public void bind(@NonNull MessagePicker.PickerChoice choice, boolean answered) {
        MaterialButton button = this.button;
        // Old checked listeners are removed first, so resetting a recycled button cannot report a
        // selection for the choice it showed before.
        button.clearOnCheckedChangeListeners();
        button.setText(choice.getTitle());

        String icon = choice.getIcon();
        TextDrawable drawable = icon == null ? null : new TextDrawable(icon, button,
                14);

        // A null icon clears any icon left over from a previous binding.
        button.setIcon(drawable);

        if (!answered) {
            button.setCheckable(true);
            // The button is unchecked before the new listener is added, so this reset is not
            // reported as a selection.
            button.setChecked(false);
            button.addOnCheckedChangeListener((materialButton, isChecked) ->
                    onCheckedChanged(choice, materialButton, isChecked));
            button.setEnabled(true);
        } else if (choice.isSelected()) {
            button.setCheckable(false);
            // Making the button non-checkable stops it from toggling and selects the filled colour
            // row; taps now arrive as clicks instead.
            button.setOnClickListener(
                    new ButtonClickListener(this, choice, 1));
            button.setEnabled(true);
        } else {
            button.setCheckable(true);
            button.setChecked(false);
            // Disabled and still checkable, so the faded colour row applies and the button can no
            // longer be tapped.
            button.setOnClickListener(null);
            button.setEnabled(false);
        }

        if (drawable != null) {
            // The icon opacity follows the enabled state: 255 for active buttons and the faded
            // alpha for disabled ones.
            drawable.setAlpha(button.isEnabled() ? 255 : disabledAlpha);
        }
    }

    private void onCheckedChanged(MessagePicker.PickerChoice choice,
                                  MaterialButton materialButton, boolean isChecked) {
        // Only the change to checked is reported; unchecking is ignored.
        if (isChecked) {
            listener.onChoiceSelected(button.getContext(), choice);
        }
    }

    private void onButtonClick(MessagePicker.PickerChoice choice, View unused) {
        // The clicked view is ignored; the context is taken from the button.
        listener.onChoiceSelected(button.getContext(), choice);
    }

    /**
     * Specifies a general contract to notify about picker message choice selection.
     */
    public interface PickerChoiceListener {
        void onChoiceSelected(@NonNull Context context, @NonNull MessagePicker.PickerChoice choice);
    }
}
