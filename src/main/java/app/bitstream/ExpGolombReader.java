/*
 * Reads Exp-Golomb coded and fixed-width fields from a bit stream and logs each field with the
 * bits that produced it. Every read appends its bits to the inherited history, and log prints and
 * then clears it, so each line shows only that field's bits.
 */
package app.bitstream;

import java.io.IOException;
import java.io.InputStream;

import app.logging.Logger;

public class ExpGolombReader extends BitReader {
    public ExpGolombReader(InputStream stream) throws IOException {
        super(stream);
    }

    /**
     * Counts zero bits up to the first 1, then reads that many bits. For 00111, i=2 and the suffix
     * is 3, so the result is (4-1)+3=6; a lone 1 gives 0.
     */
    private int readUnsignedExpGolomb() throws IOException {
        int i = 0;
        while (readBit() == 0) {
            i++;
        }
        return i > 0 ? (int) (((1 << i) - 1) + readBits(i)) : 0;
    }

    public int readIntLogged(int n, String field) throws IOException {
        return (int) readLongLogged(n, field);
    }

    public long readLongLogged(int n, String field) throws IOException {
        long readUEV = super.readBits(n);
        log(field, String.valueOf(readUEV));
        return readUEV;
    }

    public boolean readFlag(String field) throws IOException {
        boolean flag = super.readBit() == 0 ? false : true;
        log(field, flag ? "1" : "0");
        return flag;
    }

    public int readUnsignedExpGolombLogged(String field) throws IOException {
        int readUEV = readUnsignedExpGolomb();
        log(field, String.valueOf(readUEV));
        return readUEV;
    }

    /**
     * Odd codes map to positive values and even codes to negative ones: 1→1, 2→-1, 3→2, 4→-2, and
     * 0→0.
     */
    public int readSignedExpGolomb(String field) throws IOException {
        int readUEV = readUnsignedExpGolomb();
        int sign = (readUEV & 0x1) * 2 - 1;
        int readSEV = sign * ((readUEV >> 1) + (readUEV & 0x1));
        log(field, String.valueOf(readSEV));
        return readSEV;
    }

    /**
     * The start position is the static bitsRead counter, shared by all readers, minus the bits
     * still held in history, which gives the offset where this field began. The name is padded to
     * column 9, and the bits are padded to end near column 100 when they fit.
     */
    private void log(String name, String value) {
        StringBuilder line = new StringBuilder();
        String bef = String.valueOf(bitsRead - history.size());
        int rem = 8 - bef.length();
        line.append("@" + bef);
        for (int i = 0; i < rem; i++)
            line.append(' ');
        line.append(name);

        rem = 100 - line.length() - history.size();
        for (int i = 0; i < rem; i++)
            line.append(' ');

        line.append(history).append(" (" + value + ")");
        history.clear();

        Logger.log(line.toString());
    }

    /**
     * Always consumes at least one bit. At a byte start it reads the whole byte, and after the
     * last bit of a byte the remaining count is 0.
     */
    public void skipToByteEnd() throws IOException {
        readBit();
        readRemainingBits();
    }

}
