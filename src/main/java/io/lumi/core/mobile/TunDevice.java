/*
 * Interface for exchanging packets as byte arrays: readPacket returns one, writePacket takes one.
 */
package io.lumi.core.mobile;

public interface TunDevice {
    byte[] readPacket();
    void writePacket(byte[] pkt);
}
