/*
 * Carries one ChatMessage and a kind code to a MessagesListener, so that the chosen message
 * handler can run later as a Runnable. The static invoke methods call the listener's private
 * handlers directly, so the work happens inside run itself instead of going through the extra
 * AppExecutors.post that the ChatListener callbacks add.
 */
package im.crisp.client.internal.ui.fragment;

import im.crisp.client.internal.data.ChatMessage;

public final class MessageRunnable implements Runnable {
    public final int kind;
    public final MessagesListener listener;
    public final ChatMessage message;

    public MessageRunnable(MessagesListener listener, ChatMessage message, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 replaces the message, 1 scrolls to it, 2 deletes it, 3 changes its status, 4
        // inserts it, 5 updates it and 6 marks it read if visible; any other kind adds it. Kind 4,
        // for example, inserts the message and then queues a scroll to the end.
        switch (kind) {
            case 6: MessagesListener.invokeMarkReadIfVisible(this.listener, this.message);
                break;
            case 5: MessagesListener.invokeMessageChanged(this.listener, this.message);
                break;
            case 4: MessagesListener.invokeMessageInserted(this.listener, this.message);
                break;
            case 3: MessagesListener.invokeMessageStatusChanged(this.listener, this.message);
                break;
            case 2: MessagesListener.invokeMessageDeleted(this.listener, this.message);
                break;
            case 1: MessagesListener.invokeMessageScrollTarget(this.listener, this.message);
                break;
            case 0: MessagesListener.invokeMessageUpdated(this.listener, this.message);
                break;
            default:
                MessagesListener.invokeMessageAdded(this.listener, this.message);
                break;
        }
    }
}
