/*
 * Abstract base with one method taking a descriptor, a byte array and a length, which may throw
 * IOException.
 */
package app.core;

import java.io.IOException;

public abstract class ByteSink {
    public abstract void writeBytes(int fd, byte[] src, int length) throws IOException;
}
