/*
 * Routes a click on a text message's view to one of two static MessageTextHolder actions, passing
 * the content and context captured when the listener was made.
 */
package im.crisp.client.internal.views;

import android.content.Context;
import android.view.View;

import im.crisp.client.internal.content.MessageTextContent;

/**
 * Clicks on a text message: kind 0 is the title button, any other kind the preview.
 */
final class MessageClickListener implements View.OnClickListener {
    private final MessageTextContent content;
    private final Context context;
    private final int kind;

    MessageClickListener(MessageTextContent content, Context context, int kind) {
        this.content = content;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // The kind is fixed at construction, so an instance always dispatches the same action for
        // its view.
        if (kind == 0) {
            MessageTextHolder.dispatchRunAction(content, context, v);
        } else {
            MessageTextHolder.dispatchPerformAction(content, context, v);
        }
    }
}
