package app.encoding;

import com.google.zxing.common.BitArray;

/**
 * A segment that writes one value in a fixed number of bits.
 */
final class LiteralSegment extends Segment {
    private final int value;
    private final int bits;

    LiteralSegment(Segment previous, int value, int bits) {
        super(previous);
        this.value = value;
        this.bits = bits;
    }

    @Override
    void writeTo(BitArray writer, byte[] data) {
        writer.appendBits(value, bits);
    }
}
