/*
 * Node of a backward-linked chain: literal and backReference return a new node whose previous is
 * this one, so several chains can share a prefix; ROOT is a zero-bit literal with no previous.
 */
package app.encoding;

import com.google.zxing.common.BitArray;

abstract class Segment {
    static final Segment ROOT = new LiteralSegment(null, 0, 0);

    private final Segment previous;

    Segment(Segment previous) {
        this.previous = previous;
    }

    abstract void writeTo(BitArray writer, byte[] data);

    final Segment literal(int value, int bits) {
        return new LiteralSegment(this, value, bits);
    }

    final Segment backReference(int position, int length) {
        return new BackReferenceSegment(this, position, length);
    }

    final Segment getPrevious() {
        return previous;
    }
}
