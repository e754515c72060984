package io.lumi.core.mobile;

/**
 * FootprintSampler is an interface for reading the memory footprint of the host process from
 * the host.
 */
public interface FootprintSampler {
    /**
     * Returns the current process's memory footprint in bytes.
     *
     * @return long
     */
    long footprintBytes();
}
