package im.crisp.client.internal.views;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * kind selects the holder type that owner is cast to; a mismatch throws ClassCastException.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final ThemedHolder owner;

    public EditorActionListener(ThemedHolder themedHolder, int i) {
        this.kind = i;
        this.owner = themedHolder;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return ComposerHolder.onEditorAction((ComposerHolder) this.owner, textView, i, keyEvent);
            // Any kind other than 0 goes to ComposerEditHolder.
            default:
                return ComposerEditHolder.onEditorAction((ComposerEditHolder) this.owner, textView, i, keyEvent);
        }
    }
}
