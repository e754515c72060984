package io.lumi.core.mobile;

/**
 * ConnectionOwnerUIDResolver returns the UID that owns a given connection and the package name
 * for a UID.
 */
public interface ConnectionOwnerUIDResolver {
    /**
     * Returns the UID that owns the connection.
     *
     * @param protocol Protocol
     * @param srcIP Source IP address.
     * @param srcPort Source port.
     * @param dstIP Destination IP address.
     * @param dstPort Destination port.
     * @return int
     */
    int findOwnerUID(String protocol, String srcIP, int srcPort, String dstIP, int dstPort);

    /**
     * Returns the package name for a UID.
     *
     * @param uid Uid
     * @return String
     */
    String packageNameForUID(int uid);
}
