package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Input stream that reads the data received on an SSL connection
 * through the record layer.
 */
final class RecordInputStream extends FileInputStream {

    private RecordLayer layer;

    /* One-byte reads use this temporary 1-byte buffer.
     */
    private byte oneByte[];

    RecordInputStream(RecordLayer layer) throws IOException {
        super(
                (layer.input instanceof FileInputStream)
                ? ((FileInputStream) layer.input).getFD()
                : new FileDescriptor());

        this.layer = layer;
        oneByte = new byte[1];
    }

    /**
     * Closes the input stream.
     */

    public void close() throws IOException {
        if (layer != null) {
            if (layer.failed)
                layer.input.close();
            else
                layer.session.shutdown();
            layer = null;
        }
    }

    /**
     * Reads an array of bytes, filling it from the beginning.
     *
     * @param buf array being filled
     *
     * @exception IOException on I/O errors
     */
    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Reads a single byte.
     *
     * @exception IOException on I/O errors
     */
    public synchronized int read() throws IOException {
        if (read(oneByte, 0, 1) == -1)
            return -1;
        return oneByte[0] & 0xff;
    }

    /**
     * Reads up to a specified number of bytes, returning the number
     * actually read.
     *
     * @param buf array being filled
     * @param offset offset wthin array where data is copied
     * @param length how much data may be copied
     *
     * @exception IOException on I/O errors
     */
    public synchronized int read(byte buf[], int offset, int length)
    throws IOException {
        if (layer == null)
            throw new IOException();
        return layer.read(buf, offset, length);
    }

    /**
     * Returns the number of bytes which may be read by a direct
     * call to {@link #read()}.
     */
    public int available() throws IOException {
        if (layer == null)
            throw new IOException();
        return layer.available();
    }

    /**
     * Skips bytes by reading them one at a time.
     */
    public long skip(long max) throws IOException {
        long skipped = 0;
        while ((skipped < max) && (this.read() >= 0)) {
            ++skipped;
        }
        return skipped;
    }

    /**
     * Replaces the superclass finalizer with a no-op.
     */
    protected void finalize() {
    }
}
