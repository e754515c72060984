package functions;

/** A unit of work run on LumiVpnService's worker; its result goes to a {@link Callback}. */
public interface Action {
    /**
     * A thrown exception reaches the Callback as a null result.
     */
    Object run() throws Exception;
}
