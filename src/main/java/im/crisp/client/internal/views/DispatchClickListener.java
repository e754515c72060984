package im.crisp.client.internal.views;

import android.view.View;

import im.crisp.client.internal.data.ConnectionState;

/**
 * One listener class for several targets; kind selects the handler and how target is cast, so the
 * two must be passed together correctly.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DispatchClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ReplyHolder.onClick((ReplyHolder) this.target, view);
                return;
            case 1:
                ComposerHolder.onClick((ComposerHolder) this.target, view);
                return;
            // Any kind other than 0 or 1 treats target as a ConnectionState.
            default:
                StatusHolder.onClick((ConnectionState) this.target, view);
                return;
        }
    }
}
