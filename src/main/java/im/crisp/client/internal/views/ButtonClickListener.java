package im.crisp.client.internal.views;

import android.view.View;

import im.crisp.client.internal.data.MessagePicker;

/**
 * Click on the already chosen answer of a picker, reported again through its holder.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final PickerButtonHolder holder;
    private final MessagePicker.PickerChoice choice;

    /**
     * Holder and choice are kept per button, so each click reports its own choice.
     */
    ButtonClickListener(PickerButtonHolder holder, MessagePicker.PickerChoice choice, int kind) {
        this.holder = holder;
        this.choice = choice;
    }

    @Override
    public void onClick(View v) {
        PickerButtonHolder.dispatchButtonClick(holder, choice, v);
    }
}
