package im.crisp.client.internal.ui2;

import android.view.View;

import im.crisp.client.internal.ui3.ClickHandler;

/**
 * Sends a click to one of several static handlers picked by clickAction; values outside 0 to 6 go
 * to ClickHandler.
 */
public final class IndexedClickListener implements View.OnClickListener {
    public final int clickAction;

    public IndexedClickListener(int clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public final void onClick(View view) {
        switch (clickAction) {
            case 6: PreviewFragment.onClick(view);
                return;
            case 5: ChatFragment.onReconnectClick(view);
                return;
            case 4: ChatFragment.onEmailClick(view);
                return;
            case 3: ChatFragment.onPhoneClick(view);
                return;
            case 2: ChatFragment.onNewMessagesClick(view);
                return;
            case 1: AttachmentDialog.onClick(view);
                return;
            case 0: MessageOptionsDialog.onClick(view);
                return;
            default:
                ClickHandler.onClick(view);
                break;
        }
    }
}
