package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the gomobile runtime's Seq: loads the Go core's JNI library (here the C stand-in in
 * stubs/gocore) and keeps the Java proxies of Go objects by their refnum.
 */
public final class Seq {
    /**
     * Never emptied, unlike gomobile, which drops collected proxies.
     */
    private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
    }

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
