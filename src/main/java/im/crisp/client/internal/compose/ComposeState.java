package im.crisp.client.internal.compose;

import im.crisp.client.internal.smileys.SmileyAdapter.Smiley;

import java.util.Arrays;
import java.util.List;

/**
 * Whether the operator is composing a message.
 */
public enum ComposeState {
    STARTED,
    STOPPED;

    /**
     * The smileys the compose box's picker offers, in grid order.
     */
    public static List<Smiley> getSmileys() {
        // A fixed-size list over a new array from values(), in declaration order; adding or
        // removing throws.
        return Arrays.asList(Smiley.values());
    }
}
