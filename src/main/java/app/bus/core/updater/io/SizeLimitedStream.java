/*
 * Wraps an InputStream and counts the bytes read through it, throwing IOException once the total
 * passes maxSize.
 */
package app.bus.core.updater.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a source stream and fails once more than maxSize bytes have come from it.
 */
public class SizeLimitedStream extends InputStream {
    public final InputStream source;
    public final long maxSize;
    /**
     * Running total; the bytes of the read that pushes it past the limit are already in the
     * caller's buffer when the exception is thrown.
     */
    public long count;

    public SizeLimitedStream(InputStream source, long maxSize) {
        this.source = source;
        this.maxSize = maxSize;
    }

    private int counted(int read) throws IOException {
        // End of stream (-1) and zero-length reads are not counted; with maxSize 10, reads of 8
        // and then 4 bytes give a total of 12 and fail.
        if (read > 0 && (count += read) > maxSize) {
            throw new IOException("Stream is larger than " + maxSize + " bytes");
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();
        if (b >= 0) counted(1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return counted(source.read(buffer, offset, length));
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
