/*
 * Checks how VersionTolerantObjectInputStream handles a stream whose class descriptor does not
 * match the local class. stream() serializes a Point and then patches its bytes: it replaces the
 * last letter of the class name and overwrites the 8 bytes after the name, which in Java's
 * serialization format hold the serialVersionUID. read() installs a logger that collects each
 * message as "LEVEL message" and reads the bytes back. With the same name and another UID, the
 * object is read with the local descriptor and a warning is logged. With a changed name, an error
 * is logged and ClassNotFoundException is thrown. restoreLogger resets the logger and level that
 * Crisp holds globally.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ClassDescriptorFallbackTest {

    /**
     * The local class, with UID 1. The value 7 read back after deserialization shows the field
     * came through.
     */
    static class Point implements Serializable {
        private static final long serialVersionUID = 1L;
        int x = 7;
    }

    private final List<String> logs = new ArrayList<>();

    /** A serialized Point whose class name gets {@code last} as last letter and whose UID is {@code uid}. */
    private byte[] stream(char last, long uid) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Point());
        }
        byte[] data = bytes.toByteArray();
        byte[] name = Point.class.getName().getBytes(StandardCharsets.UTF_8);
        // ISO-8859-1 maps each byte to exactly one char, so the index found in the string is also
        // the byte offset in the stream.
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf(new String(name, StandardCharsets.ISO_8859_1));
        // Passing 't', which is the name's current last letter, keeps the name unchanged.
        data[at + name.length - 1] = (byte) last;
        // ByteBuffer writes big-endian by default, the same order the serialization stream uses
        // for longs.
        ByteBuffer.wrap(data, at + name.length, 8).putLong(uid);
        return data;
    }

    /**
     * The stream is handed back through the array, so a test can still query it after readObject
     * returns, or try to when it throws.
     */
    private Object read(byte[] data, VersionTolerantObjectInputStream[] in) throws Exception {
        // VERBOSE lets messages of every level reach the collecting logger.
        Crisp.setLogLevel(Logger.Level.VERBOSE);
        Crisp.setLogger(new Logger() {
            @Override public void log(Level level, String tag, String message) { logs.add(level + " " + message); }
            @Override public void log(String tag, Throwable throwable) { }
        });
        in[0] = new VersionTolerantObjectInputStream(new ByteArrayInputStream(data));
        return in[0].readObject();
    }

    @After
    public void restoreLogger() {
        Crisp.setLogger(new AndroidLogger());
        Crisp.setLogLevel(Logger.Level.WARN);
    }

    @Test
    public void otherVersionIsReadWithLocalDescriptor() throws Exception {
        VersionTolerantObjectInputStream[] in = new VersionTolerantObjectInputStream[1];
        Point point = (Point) read(stream('t', 2L), in);
        assertEquals(7, point.x);
        // The stream keeps the UID it found in the data (2), not the local class's UID.
        assertEquals(2L, in[0].getStreamSerialVersionUID());
        assertEquals(1, logs.size());
        assertEquals(true, logs.get(0).startsWith("WARN Potentially Fatal Deserialization Operation"));
    }

    @Test
    public void missingClassIsLoggedAndFails() throws Exception {
        assertThrows(ClassNotFoundException.class, () -> read(stream('x', 1L), new VersionTolerantObjectInputStream[1]));
        // The expected class name is Point's name with its final 't' replaced by 'x'.
        assertEquals(true, logs.get(0).startsWith("ERROR No local class for " + Point.class.getName().replaceAll("t$", "x")));
    }
}
