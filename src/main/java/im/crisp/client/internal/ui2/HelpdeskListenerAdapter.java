package im.crisp.client.internal.ui2;

import androidx.annotation.NonNull;

/**
 * Implementation of the {@link f7.a_2} interface that holds a feedback fragment.
 */
public final class HelpdeskListenerAdapter implements f7.a_2 {
    /**
     * Stored as given; this class adds no behaviour of its own.
     */
    public final FeedbackFragment fragment;

    /**
     * Constructs a new instance bound to the feedback fragment.
     *
     * @param fragment The feedback fragment.
     */
    public HelpdeskListenerAdapter(@NonNull FeedbackFragment fragment) {
        this.fragment = fragment;
    }
}
