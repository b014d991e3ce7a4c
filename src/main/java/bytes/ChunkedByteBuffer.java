/*
 * Stores written bytes in a growing list of byte arrays instead of one array, so growing adds a
 * chunk and never copies earlier data. count is the total number of bytes held, buffer is the
 * chunk being filled, and base is the number of bytes in the chunks before it, so count - base is
 * the write offset inside buffer. writeByte, writeBytes and readFromStream fill buffer and call
 * allocateBuffer when it is full. copyToArray and toInputStream walk the list in order and cut the
 * last chunk at count. A subclass must call allocateBuffer once before any write, since the write
 * paths read buffer.length.
 */
package bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Buffers bytes similar with {@code ByteArrayOutputStream} but keeps them in a list of chunks
 * <p>Re-allocation will always allocate new buffer instead of increasing the previous one to avoid copying unnecessarily
 */
public abstract class ChunkedByteBuffer extends OutputStream {
    /**
     * Shared result of copyToArray when count is zero.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    protected int count;
    private int base;
    private int index;
    private byte[] buffer;
    private final List<byte[]> buffers = new ArrayList<>();

    protected void allocateBuffer(int minimum) {
        // If a later chunk already exists in the list, the buffer moves into it and base advances
        // past the current chunk, with no allocation.
        boolean reuse = index < buffers.size() - 1;
        if (reuse) {
            base = base + buffer.length;
            buffer = buffers.get(++index);
        } else {
            // On the first allocation buffer is null, so base starts at 0 and the chunk has
            // exactly minimum bytes.
            if (buffer == null) {
                base = 0;
            } else {
                // minimum arrives as the new total count, so minimum - base is the space needed
                // from the current chunk's start. For a full 1024-byte first chunk, a total of
                // 1025 yields max(2048, 1025) = 2048, while a total of 5000 yields a 5000-byte
                // chunk.
                minimum = Math.max(buffer.length << 1, minimum - base);
                base = base + buffer.length;
            }
            index++;
            buffer = new byte[minimum];
            buffers.add(buffer);
        }
    }

    protected byte[] copyToArray() {
        int remaining = this.count;
        if (remaining == 0) {
            return EMPTY_BYTES;
        }
        byte[] array = new byte[remaining];
        int begin = 0;
        for (byte[] buf : buffers) {
            // Every chunk before the last used one is full, so whole chunks are copied and only
            // the final one is cut to the remaining count.
            int nbytes = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, array, begin, nbytes);
            begin = begin + nbytes;
            remaining = remaining - nbytes;
            if (remaining == 0) {
                break;
            }
        }
        return array;
    }

    protected <T extends InputStream> InputStream toInputStream(StreamFactory<T> f) {
        int remaining = this.count;
        if (remaining == 0) {
            // With no bytes, the shared ClosedInputStream from Commons IO is returned; it reports
            // end of stream on every read.
            return org.apache.commons.io.input.ClosedInputStream.INSTANCE;
        }
        List<InputStream> subs = new ArrayList<>(buffers.size());
        for (byte[] buf : buffers) {
            int nbytes = Math.min(buf.length, remaining);
            // The factory receives the chunk array itself with its used length, so no bytes are
            // copied here.
            subs.add(f.create(buf, 0, nbytes));
            remaining = remaining - nbytes;
            if (remaining == 0) {
                break;
            }
        }
        reusable = false;
        return new SequenceInputStream(Collections.enumeration(subs));
    }

    @FunctionalInterface
    protected interface StreamFactory<T extends InputStream> {
        T create(byte[] buf, int offset, int length);
    }

    private boolean reusable = true;

    /**
     * Closing releases nothing, so the chunks stay readable and writable afterwards.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Decodes with the platform default charset, so the same bytes can give different text on
     * differently configured JVMs.
     */
    @Deprecated
    public String toString() {
        return new String(toByteArray(), Charset.defaultCharset());
    }

    public abstract byte[] toByteArray();

    /**
     * Read bytes from an InputStream
     *
     * @param input the InputStream to read from
     * @return the number of bytes read
     * @throws NullPointerException if the input is null
     * @throws IOException          if an I/O error occurs
     */
    protected int readFromStream(InputStream input) throws IOException {
        int bytesRead = 0;
        // Reading resumes at the current chunk's write offset. Each read asks for at most the free
        // space left in that chunk.
        int remainingBuf = count - base;
        int n = input.read(buffer, remainingBuf, buffer.length - remainingBuf);
        while (n != -1) {
            bytesRead += n;
            remainingBuf += n;
            count += n;
            // When a read exactly fills the chunk, a new one of double length is allocated. For
            // example, a full 1024-byte chunk is followed by a 2048-byte one, so the next read
            // always has room.
            if (remainingBuf == buffer.length) {
                allocateBuffer(buffer.length);
                remainingBuf = 0;
            }
            n = input.read(buffer, remainingBuf, buffer.length - remainingBuf);
        }
        return bytesRead;
    }

    protected void writeByte(int b) {
        int newcount = count + 1;
        int remaining = count - base;
        // Only an exactly full chunk triggers allocation; newcount is passed as the total the new
        // chunk must reach.
        if (remaining == buffer.length) {
            allocateBuffer(newcount);
            remaining = 0;
        }
        buffer[remaining] = (byte) b;
        count = newcount;
    }

    protected void writeBytes(byte[] b, int off, int len) {
        int newcount = count + len;
        int remaining = count - base;
        int left = len;
        while (left > 0) {
            // Each pass copies as much as fits in the current chunk, and off + len - left is the
            // first uncopied source index. For example, 3000 bytes into an empty 1024-byte first
            // chunk copy 1024, then allocateBuffer(3000) gives a 3000-byte chunk that takes the
            // remaining 1976 in one pass.
            int copy = Math.min(left, buffer.length - remaining);
            System.arraycopy(b, off + len - left, buffer, remaining, copy);
            left = left - copy;
            if (left > 0) {
                allocateBuffer(newcount);
                remaining = 0;
            }
        }
        // count changes only once, after all copies. A chunk filled exactly is left full, and the
        // next write allocates.
        this.count = newcount;
    }

}
