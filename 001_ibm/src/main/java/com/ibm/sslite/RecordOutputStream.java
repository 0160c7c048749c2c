package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This is the output stream for data being sent through the SSL socket.
 * It layers SSL records on top of an underlying output stream.
 */
final class RecordOutputStream extends FileOutputStream {

    private RecordLayer layer;

    RecordOutputStream(RecordLayer layer) throws IOException {
        super(
                (layer.output instanceof FileOutputStream)
                ? ((FileOutputStream) layer.output).getFD()
                : new FileDescriptor());

        this.layer = layer;
    }

    // single byte buffer for encoding
    private byte oneByte[] = new byte[1];

    /**
     * Closes the stream, shutting down the SSL session.
     */
    public void close() throws IOException {
        if (layer == null)
            return;
        if (layer.failed) {
            layer.output.close();
            return;
        }
        layer.session.shutdown();
        layer = null;
    }

    /**
     * Flushes any buffered data to the other end.
     *
     */
    public synchronized void flush() throws IOException {
        if (layer == null)
            throw new IOException();
        if (layer.failed) {
            layer.output.flush();
            return;
        }
        layer.flush();
    }

    /**
     * Writes a single byte.
     */
    public synchronized void write(int b) throws IOException {
        oneByte[0] = (byte) b;
        write(oneByte, 0, 1);
    }

    /**
     * Writes contents of an array of bytes, starting from the
     * beginning.  This is equivalent to invoking
     * <code>write(buf, 0, buf.length);</code>.
     */
    public void write(byte buf[]) throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * Write contents of an array of bytes, starting from a
     * specified offset and continuing a particular length.
     *
     * @param buf array being written
     * @param offset offset within array where writing starts
     * @param length how much of the array is written
     */
    public synchronized void write(byte buf[], int offset, int length)
    throws IOException {
        if (layer == null)
            throw new IOException();
        if (layer.failed) {
            layer.output.write(buf, offset, length);
            return;
        }
        // 23 is the application data record type
        layer.write(23,
                buf, offset, length, 1);
    }

    /**
     * Replaces the superclass finalizer with a no-op.
     */
    protected void finalize() {
    }
}
