package app.bitstream;

import java.io.IOException;
import java.io.InputStream;

import app.logging.BitHistory;

/**
 * Reads bits most significant first, keeping one byte of lookahead so the last byte can be
 * spotted.
 */
public class BitReader {

    protected BitHistory history = new BitHistory(50);
    private InputStream stream;
    private int current;
    private int next;
    int bitOffset;
    /**
     * Static, so the count covers every reader in the process, not just this one.
     */
    protected static int bitsRead = 0;

    /**
     * Constructs BitReader object.
     *
     * @param stream
     *            stream containing bit data
     */
    public BitReader(InputStream stream) throws IOException {
        this.stream = stream;
        // Both bytes are read ahead here; either is -1 when the stream is shorter.
        current = stream.read();
        next = stream.read();
    }

    private void advance() throws IOException {
        current = next;
        next = stream.read();
        bitOffset = 0;
    }

    /**
     * Checks if there are more bits to read from the stream.
     *
     * @return <code>true</code>, if the stream has more bits to be read,
     *         <code>false</code> otherwise
     */
    public boolean hasNextBit() throws IOException {
        // A byte is used up only once bit offset reaches 8, so the move to the next byte waits
        // until the next bit is asked for.
        if (bitOffset == 8)
            advance();
        // Mask picks the next unread bit and maskWithTrailing that bit plus all after it; at
        // offset 5 they are 0x04 and 0x07.
        int mask = 1 << (8 - bitOffset - 1);
        int maskWithTrailing = (mask << 1) - 1;

        // True when the next bit is 1 and every bit after it in the byte is 0.
        boolean sign = (current & maskWithTrailing) == mask;

        // In the last byte, a lone 1 followed by zeros is treated as padding, so there are no more
        // bits.
        return !(current == -1 || (next == -1 && sign));
    }

    /**
     * Reads one bit from the input.
     *
     * @return read bit
     * @throws IOException
     *             For reading bits from this sequence an Input/Output exception
     *             may occur
     */
    public int readBit() throws IOException {
        if (bitOffset == 8) {
            advance();
            if (current == -1) {
                // Past the end this returns -1 without touching the history or the count.
                return -1;
            }
        }
        int curr = current;
        int res = (curr >> (7 - bitOffset)) & 1;
        ++bitOffset;

        history.append( res == 0 ? '0' :  '1'  );
        ++bitsRead;
        return res;
    }

    /**
     * Reads specified number of bits from the input.
     *
     * @param n
     *            number of bits to read
     * @return read bits as long value
     * @throws IOException
     *             For reading bits from this sequence an Input/Output exception
     *             may occur
     */
    public long readBits(int n) throws IOException {
        // At most 64 bits fit in a long; n of zero or less returns 0.
        if (n > 64)
            throw new IllegalArgumentException("Can not readByte more then 64 bit");

        long val = 0;
        for (int i = 0; i < n; i++) {
            val <<= 1;
            // A -1 at the end of the stream sets every bit of the value.
            val |= readBit();
        }
        return val;
    }

    /**
     * Reads remaining bits of current value.
     *
     * @return read bits as long value
     * @throws IOException
     *             For reading bits from this sequence an Input/Output exception
     *             may occur
     */
    public long readRemainingBits() throws IOException {
        // Reads to the end of the current byte; with the offset at 8 it reads the whole next byte.
        return readBits(8 - bitOffset);
    }
}
