package app.encoding;

import com.google.zxing.common.BitArray;

/**
 * A run of length raw bytes of the input, starting at position, written 8 bits a byte after a
 * shift code (31 in 5 bits) and the run length. A run of up to 31 bytes gives its length in 5
 * bits; up to 62 bytes it is split in two shifted runs at byte 31; a longer run gives its length
 * less 31 in 16 bits after the one shift code.
 */
final class BackReferenceSegment extends Segment {
    private final int position;
    private final int length;

    BackReferenceSegment(Segment previous, int position, int length) {
        super(previous);
        this.position = position;
        this.length = length;
    }

    @Override
    void writeTo(BitArray writer, byte[] data) {
        for (int i = 0; i < length; i++) {
            if (i == 0 || (i == 31 && length <= 62)) {
                writer.appendBits(31, 5);
                if (length > 62) {
                    writer.appendBits(length - 31, 16);
                } else if (i == 0) {
                    writer.appendBits(Math.min(length, 31), 5);
                } else {
                    writer.appendBits(length - 31, 5);
                }
            }
            writer.appendBits(data[position + i], 8);
        }
    }
}
