package app.logging;

/**
 * The bits read since the last clear, as '0' and '1' characters, up to a fixed capacity; bits past it are dropped.
 */
public class BitHistory implements CharSequence {

    private final char[] bits;
    private int size;

    public BitHistory(int capacity) {
        bits = new char[capacity];
    }

    public void append(char bit) {
        if (size < bits.length) {
            bits[size++] = bit;
        }
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    @Override
    public int length() {
        return size;
    }

    @Override
    public char charAt(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return bits[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public String toString() {
        return new String(bits, 0, size);
    }
}
