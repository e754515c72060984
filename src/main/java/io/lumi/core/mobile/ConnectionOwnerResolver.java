package io.lumi.core.mobile;

/**
 * ConnectionOwnerResolver looks up the package that owns a connection.
 */
public interface ConnectionOwnerResolver {
    /**
     * Returns the package name for a connection.
     *
     * @param network Network protocol.
     * @param srcIP Source IP address.
     * @param srcPort Source port.
     * @param dstIP Destination IP address.
     * @param dstPort Destination port.
     * @return String
     */
    String findPackage(String network, String srcIP, int srcPort, String dstIP, int dstPort);
}
