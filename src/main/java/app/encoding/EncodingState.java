/*
 * Immutable search state for a bit-cost encoder, holding the newest Segment of a backward chain,
 * the current mode, the length of an open byte run and the bits spent. advance, switchMode and
 * addMatch each return a new state, isCheaperThan compares two of them, and encode closes any open
 * run and writes the chain oldest-first into a BitArray.
 */
package app.encoding;

import java.util.Deque;
import java.util.LinkedList;
import com.google.zxing.common.BitArray;

final class EncodingState {
    static final EncodingState INITIAL = new EncodingState(Segment.ROOT, 0, 0, 0);

    private final Segment node;
    private final int mode;
    private final int length;
    private final int cost;

    private EncodingState(Segment node, int mode, int length, int cost) {
        this.node = node;
        this.mode = mode;
        this.length = length;
        this.cost = cost;
    }

    EncodingState advance(int position) {
        Segment newNode = node;
        int newCost = cost;
        int newMode = mode;

        // modes 4 and 2 switch back to mode 0 first
        if (newMode == 4 || newMode == 2) {
            int value = EncodingTables.transitions[newMode][0];
            newNode = newNode.literal(value & 0xFFFF, value >> 16);
            newCost += value >> 16;
            newMode = 0;
        }

        // Per-byte charge by current run length: the first byte (length 0) costs 18, bytes 2 to 31
        // cost 8, the 32nd (length 31) costs 18 again, the 63rd (length 62) costs 9, and later
        // ones cost 8.
        int prefixCost = (length == 0 || length == 31) ? 18 : (length == 62) ? 9 : 8;
        EncodingState newState = new EncodingState(newNode, newMode, length + 1, newCost + prefixCost);

        // A run that reaches 2078 bytes is closed right after this byte, so the next advance opens
        // a fresh run.
        if (newState.length == 2078) {
            return newState.closeSegment(position + 1);
        } else {
            return newState;
        }
    }

    EncodingState closeSegment(int endPosition) {
        if (length == 0) {
            return this;
        } else {
            Segment newNode = node.backReference(endPosition - length, length);
            return new EncodingState(newNode, mode, 0, cost);
        }
    }

    boolean isCheaperThan(EncodingState other) {
        int newCost = cost;
        // Charges this state the transition into other's mode, plus 10 bits if other has an open
        // run and this one has none or a longer one; a tie counts as cheaper.
        newCost += EncodingTables.transitions[mode][other.mode] >> 16;
        if (other.length > 0 && (length == 0 || length > other.length)) {
            newCost += 10;
        }
        return newCost <= other.cost;
    }

    EncodingState switchMode(int newMode, int numValueBits) {
        int newCost = cost;
        Segment newNode = node;
        if (newMode != mode) {
            int value = EncodingTables.transitions[mode][newMode];
            newNode = newNode.literal(value & 0xFFFF, value >> 16);
            newCost += value >> 16;
        }
        int bits = newMode == 2 ? 4 : 5;
        newNode = newNode.literal(numValueBits, bits);
        return new EncodingState(newNode, newMode, 0, newCost + bits);
    }

    EncodingState addMatch(int index, int distance) {
        int bits = mode == 2 ? 4 : 5;
        Segment newNode = node.literal(EncodingTables.matchTable[mode][index], bits).literal(distance, 5);
        return new EncodingState(newNode, mode, 0, cost + bits + 5);
    }

    BitArray encode(byte[] input) {
        Deque<Segment> segments = new LinkedList<>();
        // Closing at input.length ends any open run at the last byte; addFirst turns the backward
        // walk, which stops after ROOT, into oldest-first order.
        Segment segment = closeSegment(input.length).node;
        while (segment != null) {
            segments.addFirst(segment);
            segment = segment.getPrevious();
        }
        BitArray writer = new BitArray();
        for (Segment seg : segments) {
            seg.writeTo(writer, input);
        }
        return writer;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d", EncodingTables.MODE_NAMES[mode], cost, length);
    }

    int getLength() {
        return length;
    }

    int getCost() {
        return cost;
    }

    int getMode() {
        return mode;
    }
}
