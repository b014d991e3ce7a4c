/*
 * Collects bytes, written directly or drained from an input stream, into the chunk list kept by
 * ChunkedByteBuffer. It returns them either as one array or as an input stream over the chunks.
 * Each public entry point synchronizes on the builder before calling the protected chunk methods,
 * so writes, reads and conversions do not interleave across threads.
 */
package bytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers bytes similar with {@code ByteArrayOutputStream} but optimized to reduce memory copies
 */
public class ByteArrayBuilder extends ChunkedByteBuffer {

    public ByteArrayBuilder() {
        this(1024);
    }

    public ByteArrayBuilder(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        // The first chunk gets exactly size bytes. A size of zero is accepted; the first write
        // then finds that chunk full and allocates a one-byte chunk, with later chunks doubling
        // from there.
        synchronized (this) {
            this.allocateBuffer(size);
        }
    }

    @Override
    public synchronized void write(int b) {
        this.writeByte(b);
    }

    public static InputStream bufferStreamDefault(InputStream input) throws IOException {
        return bufferStream(input, 1024);
    }

    /**
     * close is a no-op in ChunkedByteBuffer, so the stream returned here still reads the builder's
     * chunks after the try block exits.
     */
    public static InputStream bufferStream(InputStream input, int size) throws IOException {
        try (ByteArrayBuilder bab = new ByteArrayBuilder(size)) {
            bab.readFully(input);
            return bab.toInputStream();
        }
    }

    public synchronized int readFully(InputStream input) throws IOException {
        return this.readFromStream(input);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The (off + len) < 0 test catches int overflow. For example, off 10 and len
        // Integer.MAX_VALUE wrap to a negative sum that the > b.length check alone would pass.
        if ((off < 0) || (off > b.length) || (len < 0) ||
                        ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        synchronized (this) {
            writeBytes(b, off, len);
        }
    }

    public synchronized byte[] toByteArray() {
        return this.copyToArray();
    }

    public synchronized InputStream toInputStream() {
        return this.toInputStream(ByteArrayInputStream::new);
    }
}
