package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (the JVM lacks the libcore
 * call the real addAddress makes, and there is no kernel TUN here). establish() makes a named pipe
 * and returns it opened read-write, so its file descriptor is real: what a run or test writes into
 * {@link #device} is what the Go core stand-in reads as packets.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The named pipe behind the last device established. */
    public static volatile File device;

    @RealObject private VpnService.Builder realBuilder;

    /**
     * Arguments are ignored, unlike Android, which throws IllegalArgumentException for an invalid
     * address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = File.createTempFile("tun", ".fifo");
        fifo.delete();
        if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        fifo.deleteOnExit();
        device = fifo;
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
