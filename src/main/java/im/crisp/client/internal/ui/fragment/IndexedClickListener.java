/*
 * Maps a click to one static handler chosen by a code fixed at construction and passes the clicked
 * view through; the listener holds no fragment or target of its own.
 */
package im.crisp.client.internal.ui.fragment;

import android.view.View;

/**
 * Sends a click to one of several static handlers picked by clickAction; other values do nothing.
 */
public final class IndexedClickListener implements View.OnClickListener {
    public final int clickAction;

    public IndexedClickListener(int clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public final void onClick(View view) {
        // Code 1 goes to AttachmentDialog, codes 2 to 5 to ChatFragment requests (messages, phone,
        // email, reconnect) and 6 to PreviewFragment; 0 reaches the empty default like any other
        // value.
        switch (clickAction) {
            case 6: PreviewFragment.onClick(view);
                return;
            case 5: ChatFragment.requestReconnect(view);
                return;
            case 4: ChatFragment.requestEmailChannel(view);
                return;
            case 3: ChatFragment.requestPhoneChannel(view);
                return;
            case 2: ChatFragment.requestMessages(view);
                return;
            case 1: AttachmentDialog.onClick(view);
                return;
            default:
                break;
        }
    }
}
