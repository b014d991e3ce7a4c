package bytes;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} that collects its output in a {@link StringBuilder}; close and flush do nothing.
 * 
 * Class is un-synchronized!
 *
 */

public class StringBuilderWriter extends Writer implements Serializable {

    /** The underlying {@link StringBuilder} */
    private final StringBuilder builder;

    /**
     * Starts with StringBuilder's default capacity and grows as text is added.
     */
    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    /**
     * Presizing avoids regrowth; a negative capacity throws NegativeArraySizeException.
     */
    public StringBuilderWriter(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Does nothing
     */
    @Override
    public void close() {
    }

    /**
     * Does nothing
     */
    @Override
    public void flush() {
    }

    /**
     * Write a String to the buffer; null is ignored.
     * 
     * @param value the text to append
     */
    @Override
    public void write(final String value) {
        // Unlike append, which writes "null", a null String adds nothing here.
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * Write a portion of a character array to the buffer; null is ignored.
     * 
     * @param value The value to fill the buffer with
     * @param offset The offset
     * @param length The number of characters to append
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            // A bad offset or length throws IndexOutOfBoundsException from StringBuilder. The null
            // check comes first, so a null array is skipped whatever the offset.
            builder.append(value, offset, length);
        }
    }

    /**
     * Appends the specified character sequence to this writer.
     * 
     * @param csq The character sequence to append. If <tt>csq</tt> is
     *            <tt>null</tt>, then the four characters <tt>"null"</tt> are
     *            appended to this writer.
     * 
     * @return This writer
     */
    @Override
    public Writer append(final CharSequence csq) {
        builder.append(csq);
        return this;
    }

    /**
     * Appends a subsequence of the specified character sequence to this writer.
     * 
     * @param csq The character sequence from which a subsequence will be
     *            appended. If <tt>csq</tt> is <tt>null</tt>, then characters
     *            will be appended as if <tt>csq</tt> contained the four
     *            characters <tt>"null"</tt>.
     * @param start The index of the first character in the subsequence
     * @param end The index of the character following the last character in the
     *            subsequence
     * @return This writer
     * 
     * @throws IndexOutOfBoundsException If <tt>start</tt> or <tt>end</tt> are negative, <tt>start</tt> is
     *                                   greater than <tt>end</tt>, or <tt>end</tt> is greater than
     *                                   <tt>csq.length()</tt>
     */
    @Override
    public Writer append(final CharSequence csq, final int start, final int end) {
        builder.append(csq, start, end);
        return this;
    }

    /**
     * Appends the specified character to this writer.
     * 
     * @param value The 16-bit character to append
     * @return This writer
     */
    @Override
    public Writer append(final char value) {
        // Appends one UTF-16 unit, so a supplementary character needs two calls.
        builder.append(value);
        return this;
    }

    /**
     * Returns the text collected so far.
     * 
     * @return The buffered text
     */
    @Override
    public String toString() {
        // Returns a new String on each call; later writes do not change earlier results.
        return builder.toString();
    }
}
