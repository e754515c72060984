package functions;

/** Receives, on the main thread, what an {@link Action} returned (null when it failed or never ran). */
public interface Callback {
    /**
     * A failure cannot be told apart from an Action that returned null.
     */
    void onResult(Object result);
}
