/*
 * Interface with one method, cancelRead, taking no arguments and returning nothing.
 */
package io.lumi.core.mobile;

public interface TunDeviceCanceler {
    void cancelRead();
}
