/*
 * Fixed-size grid of byte cells stored as rows, so grid[y][x] backs get(x, y) and set(x, y);
 * getGrid hands out the live array, and writes through it change the matrix.
 */
package app.matrix;

import java.util.Arrays;

public final class ByteMatrix {
    private final byte[][] grid;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        grid = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void fill(byte b) {
        for (byte[] row : grid) {
            Arrays.fill(row, b);
        }
    }

    @Override
    public String toString() {
        int bufferSize = 2 * width * height + 2;
        StringBuilder builder = new StringBuilder(bufferSize);
        for (int i = 0; i < height; i++) {
            byte[] row = grid[i];
            for (int j = 0; j < width; j++) {
                // Cells 0 and 1 print as " 0" and " 1"; any other value, such as a fill value of
                // -1, prints as two spaces.
                switch (row[j]) {
                    case 0:
                        builder.append(" 0");
                        break;
                    case 1:
                        builder.append(" 1");
                        break;
                    default:
                        builder.append("  ");
                        break;
                }
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    public byte get(int x, int y) {
        return grid[y][x];
    }

    public byte[][] getGrid() {
        return grid;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void set(int x, int y, int value) {
        // The cast keeps the low 8 bits, so 256 is stored as 0 and 255 as -1.
        grid[y][x] = (byte) value;
    }

    public void setBoolean(int x, int y, boolean value) {
        grid[y][x] = (byte) (value ? 1 : 0);
    }
}
