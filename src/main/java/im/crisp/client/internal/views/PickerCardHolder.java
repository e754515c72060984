/*
 * Shows a picker message as a themed card, with its text above a nested list of choice buttons.
 * The constructor applies the theme and stores the accent colour that bind later passes to
 * bindCard. Each bind installs a new PickerAdapter for the picker and its message timestamp, so
 * the buttons' answered state comes from the picker itself.
 */
package im.crisp.client.internal.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.MessagePicker;
import im.crisp.client.internal.util.Appearance.ThemeColor;

final class PickerCardHolder extends ThemedHolder {

    @NonNull
    private final CardView card;
    @NonNull
    private final TextView text;
    @NonNull
    private final RecyclerView choices;
    /**
     * The theme's reverse colour, set in applyTheme and reused by bind for the card text.
     */
    private int accentColor;

    public PickerCardHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_picker_card);
        text = itemView.findViewById(R.id.crisp_sdk_picker_text);
        choices = itemView.findViewById(R.id.crisp_sdk_picker_choices);
        applyTheme(itemView.getContext());
    }

    @Override
    public void applyTheme(@NonNull Context context) {
        super.applyTheme(context);
        ThemeColor theme = ThemeColor.getThemeColor();
        int primary = theme.getRegular(context);
        int accentColor = theme.getReverse(context);
        this.accentColor = accentColor;
        card.setCardBackgroundColor(primary);
        text.setTextColor(accentColor);
        text.setLinkTextColor(accentColor);
    }

    public void bind(@NonNull MessagePicker picker, long timestamp) {
        bindCard(card, accentColor, accentColor, text, picker.getText());
        // A new adapter on each bind keeps a recycled card from showing the previous message's
        // choices or answered state.
        choices.setAdapter(new PickerAdapter(picker, timestamp));
    }
}
