/*
 * Java handle for one Go-side object, whose native methods run on that object. It is returned by
 * Mobile.start and Mobile.startFD or made by the no-argument constructor. The static block calls
 * Mobile.touch so the Go runtime is set up before any of those methods run.
 */
package io.lumi.core.mobile;

import go.Seq;

/** Instance is an Mobile-backed proxy returned by Start/StartFD. */
public final class Instance implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        // Registers another Go-side use of refnum with Seq before handing the number back.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Instance(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Asks Go for a new object via __New and tracks its refnum the same way as the wrapping
     * constructor.
     */
    public Instance() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Instance)) {
            return false;
        }
        Instance that = (Instance)o;
        // No state is compared, so any two Instance objects are equal. hashCode matches this by
        // always returning 1, the hash of an empty array.
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Instance").append("{");
        return b.append("}").toString();
    }

    public native String connections();

    public native String currentNode();

    public native String logs();

    public native String nodes();

    public native void wake();

    public native boolean closeTimedOut();

    public native long activeConns();

    public native void cancelUrlTest();

    public native void clearLogs();

    public native void close();

    public native void closeAllConns();

    public native boolean closeConn(long id);

    public native long effectiveMTU();

    public native String exitIP();

    public native String fatal();

    public native String mode();

    public native void onNetworkChange();

    public native void pause();

    public native void reload(String config);

    public native boolean selectNode(String name);

    public native boolean setMode(String mode);

    public native long trafficDown();

    public native long trafficUp();

    public native long urlTest(String name);

    public native String urlTestAll();
}
