package app.encoding;

import bits.BitWriter;

/**
 * Immutable chain linked back toward ROOT. Appending a segment never changes existing ones.
 */
abstract class Segment {
    static final Segment ROOT = new LiteralSegment(null, 0, 0);

    private final Segment previous;

    Segment(Segment previous) {
        this.previous = previous;
    }

    abstract void writeTo(BitWriter writer, byte[] data);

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
