package io.lumi.core.mobile;

/**
 * Protector is an interface for protecting sockets by their file descriptor.
 */
public interface Protector {
    /**
     * Protects the socket with the given file descriptor; returns whether that worked.
     */
    boolean protectFd(int fd);
}
