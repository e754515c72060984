/*
 * Deserializes Java objects while tolerating a serialVersionUID that differs between the stream
 * and the local class. ObjectInputStream calls readClassDescriptor for each class descriptor it
 * reads. The override swaps in the local descriptor on a mismatch and logs a warning, and
 * getStreamSerialVersionUID exposes the stream's UID from the last comparison.
 */
package im.crisp.client.internal.util;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

// ObjectInputStream that falls back to the local class descriptor when the serialVersionUID differs.
public final class VersionTolerantObjectInputStream extends ObjectInputStream {

    /**
     * Stays 0 until a descriptor is read whose class is found locally and is serializable.
     */
    private long streamSerialVersionUID = 0;

    public VersionTolerantObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public long getStreamSerialVersionUID() {
        return streamSerialVersionUID;
    }

    @Override
    public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

        Class<?> localClass;
        try {
            localClass = Class.forName(resultClassDescriptor.getName());
        } catch (ClassNotFoundException e) {
            Crisp.log(
                    Logger.Level.ERROR,
                    "Serialization",
                    "No local class for " + resultClassDescriptor.getName() +
                            " (cause: " + e.getLocalizedMessage() + ")"
            );
            // With no local class, the stream's descriptor is returned unchanged and is left to
            // the stream's usual class resolution.
            return resultClassDescriptor;
        }

        ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
        // lookup returns null for a class that is not serializable; the stream's descriptor is
        // then kept and the recorded UID is not updated.
        if (localClassDescriptor != null) {
            final long localSUID = localClassDescriptor.getSerialVersionUID();
            // Recorded even when the versions match, so getStreamSerialVersionUID() reports the
            // stream's version for the last descriptor compared.
            streamSerialVersionUID = resultClassDescriptor.getSerialVersionUID();

            if (streamSerialVersionUID != localSUID) {
                // The exception is built only for its message and is never thrown.
                InvalidClassException schemaFailure = new InvalidClassException(
                        new StringBuffer()
                                .append("Overriding serialized class version mismatch: ")
                                .append("local serialVersionUID = ").append(localSUID)
                                .append(" stream serialVersionUID = ")
                                .append(streamSerialVersionUID).toString()
                );
                Crisp.log(
                        Logger.Level.WARN,
                        "Serialization",
                        "Potentially Fatal Deserialization Operation" +
                                " (cause: " + schemaFailure.getLocalizedMessage() + ")."
                );
                // Returning the local descriptor lets the stream's UID check pass. For example,
                // stream UID 1 against local UID 2 logs the warning, and the data is then read
                // against the local class's field layout.
                resultClassDescriptor = localClassDescriptor;
            }
        }
        return resultClassDescriptor;
    }

}
