/*
 * Declares the package-level entry points of the Go core as static native methods and holds Java
 * proxy classes for Go-side implementations of its callback interfaces. Loading the class first
 * touches Seq and then runs the native _init. Other classes, such as Instance, call touch() so
 * this happens before their own native methods run. Configuration is passed in as strings, and
 * start and startFD return an Instance. Setters such as setProtect and setConnectionOwnerResolver
 * pass Java callback objects to the native side.
 */
package io.lumi.core.mobile;

import go.Seq;

/**
 * Mobile holds the package-level bindings of the Go core.
 */
public abstract class Mobile {

    // Loads the Go runtime before this package is initialized.
    static {
        // Seq.touch runs first so Seq's own setup is complete before the native _init is called.
        Seq.touch();
        _init();
    }

    /**
     * Together with the abstract modifier, the private constructor keeps the class from being
     * instantiated; only its static members are used.
     */
    private Mobile() {}

    // touch is called by other classes to force this class's static initialization.
    public static void touch() {}

    /**
     * Declared as long, the type that notifyMemoryPressure takes for its level.
     */
    public static final long MemoryPressureCritical = 4L;

    public static final long MemoryPressureNormal = 1L;

    public static final long MemoryPressureWarn = 2L;

    private static native void _init();

    public static native String buildInfo();

    public static native String buildRevision();

    public static native String clashToConfig(String content);

    public static native void closeLogFile();

    public static native long effectiveMTUForConfig(String yamlText);

    public static native String importConfigStrict(String content);

    public static native String importConfigWithWarnings(String content);

    public static native void notifyMemoryPressure(long level);

    public static native String ntpProbe(String server, long timeoutMs);

    public static native String parseShareLink(String link);

    public static native String parseSubscription(String content);

    public static native void setClockOffsetMs(long ms);

    /**
     * Each of these setters passes a Java object implementing one of the package's callback
     * interfaces to the native side.
     */
    public static native void setConnectionOwnerResolver(ConnectionOwnerResolver r);

    public static native void setConnectionOwnerUIDResolver(ConnectionOwnerUIDResolver r);

    public static native void setFootprintSampler(FootprintSampler s);

    public static native void setInterface(String name);

    public static native void setLogFile(String path);

    public static native void setNetworkInterfaces(String interfaces);

    public static native void setNetworkIsConstrained(boolean isConstrained);

    public static native void setNetworkIsExpensive(boolean isExpensive);

    public static native void setNetworkType(String networkType);

    public static native void setProtect(Protector p);

    public static native void setTCPKeepAlive(long idleSeconds, long intervalSeconds, long probeCount);

    public static native void setUrlTestMode(String mode);

    public static native void setUrlTestOnCellular(boolean enable);

    public static native void setUrlTestTargets(String overrideJSON);

    public static native void setWiFiBSSID(String bssid);

    public static native void setWiFiSSID(String ssid);

    /**
     * start takes a TunDevice object, while startFD below takes the tun device as an int file
     * descriptor; both return an Instance handle.
     */
    public static native Instance start(String configYAMLText, TunDevice tunDevice);

    /**
     * Each nested proxy wraps a Go-side implementation of one callback interface under a refnum,
     * so a Go object can be used from Java through that interface, with calls going to the native
     * methods.
     */
    public static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this wrapper with Seq under refnum, as every proxy constructor here does.
         */
        public proxyProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native boolean protectFd(int fdVal);
    }
    public static native Instance startFD(String configYAMLText, int tunFD);

    public static native String tunAppFilterForConfig(String yamlText);

    public static native String urlTestConfig(String content);

    public static native boolean urlTestConfigDone();

    public static native String urlTestConfigReasons();

    public static native String urlTestConfigResults();

    public static native void urlTestConfigStart(String content);

    public static native String urlTestSetup();

    public static native String version();

    /**
     * Both resolver proxies look up a connection from protocol, source and destination addresses
     * and ports; this UID variant also maps a UID to a package name.
     */
    public static final class proxyConnectionOwnerUIDResolver implements Seq.Proxy, ConnectionOwnerUIDResolver {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyConnectionOwnerUIDResolver(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native int findOwnerUID(String proto, String srcIP, int srcPort, String dstIP, int dstPort);

        /**
         * Returns the package name for a UID.
         *
         * @param uid Uid
         * @return String
         */
        @Override public native String packageNameForUID(int uid);
    }
    public static final class proxyConnectionOwnerResolver implements Seq.Proxy, ConnectionOwnerResolver {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyConnectionOwnerResolver(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native String findPackage(String network, String srcIP, int srcPort, String dstIP, int dstPort);
    }
    public static final class proxyFootprintSampler implements Seq.Proxy, FootprintSampler {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyFootprintSampler(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native long footprintBytes();
    }
    /**
     * Both TunDevice methods are native here, so packets pass to and from Go as byte arrays.
     */
    public static final class proxyTunDevice implements Seq.Proxy, TunDevice {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyTunDevice(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native byte[] readPacket();

        @Override public native void writePacket(byte[] data);
    }
    /**
     * Its single method, cancelRead, takes no arguments and returns nothing.
     */
    public static final class proxyTunDeviceCanceler implements Seq.Proxy, TunDeviceCanceler {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyTunDeviceCanceler(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native void cancelRead();
    }
}
