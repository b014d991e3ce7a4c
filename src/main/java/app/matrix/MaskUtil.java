/*
 * Scores a ByteMatrix of 0/1 cells and tells which cells each of eight mask patterns selects. The
 * penalty functions only read the grid; totalPenalty adds the row and column run penalties, while
 * blockPenalty, finderPenalty and balancePenalty are separate calls not added into it.
 */
package app.matrix;

final class MaskUtil {
    /**
     * With rows true, each row is scanned left to right; otherwise each column is scanned top to
     * bottom.
     */
    private static int computeRunPenalty(ByteMatrix matrix, boolean rows) {
        int outerLimit = rows ? matrix.getHeight() : matrix.getWidth();
        int innerLimit = rows ? matrix.getWidth() : matrix.getHeight();
        byte[][] grid = matrix.getGrid();
        int penalty = 0;
        for (int i = 0; i < outerLimit; i++) {
            // -1 never equals a 0 or 1 cell, so the first cell starts a run of one.
            byte lastValue = -1;
            int runLength = 0;
            for (int j = 0; j < innerLimit; j++) {
                byte value = rows ? grid[i][j] : grid[j][i];
                if (value == lastValue) {
                    runLength++;
                } else {
                    if (runLength >= 5) {
                        // A run of 5 scores 3 and each extra cell adds 1, so a run of 7 scores 5.
                        penalty += (runLength - 5) + 3;
                    }
                    lastValue = value;
                    runLength = 1;
                }
            }
            // Counts a run that reaches the end of the line, which the inner loop never closes.
            if (runLength >= 5) {
                penalty += (runLength - 5) + 3;
            }
        }
        return penalty;
    }

    static int blockPenalty(ByteMatrix matrix) {
        byte[][] grid = matrix.getGrid();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int blocks = 0;
        // Stopping at height - 1 and width - 1 keeps the i + 1 and j + 1 reads in range;
        // overlapping 2x2 squares count separately, so a uniform 3x2 area gives 2 blocks, 6
        // points.
        for (int i = 0; i < height - 1; i++) {
            byte[] row = grid[i];
            for (int j = 0; j < width - 1; j++) {
                byte value = row[j];
                if (value == row[j + 1] && value == grid[i + 1][j] && value == grid[i + 1][j + 1]) {
                    blocks++;
                }
            }
        }
        return blocks * 3;
    }

    static int finderPenalty(ByteMatrix matrix) {
        byte[][] grid = matrix.getGrid();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte[] row = grid[i];
                // The j + 6 < width test short-circuits before any out-of-range read; the pattern
                // 1011101 then needs four clear cells on at least one side, and a side cut off by
                // the edge counts as clear.
                boolean inHorizontal = j + 6 < width &&
                        row[j] == 1 &&
                        row[j + 1] == 0 &&
                        row[j + 2] == 1 &&
                        row[j + 3] == 1 &&
                        row[j + 4] == 1 &&
                        row[j + 5] == 0 &&
                        row[j + 6] == 1 &&
                        (isWhiteRange(row, j - 4, j) || isWhiteRange(row, j + 7, j + 11));
                if (inHorizontal) {
                    penalty++;
                }

                boolean inVertical = i + 6 < height &&
                        grid[i][j] == 1 &&
                        grid[i + 1][j] == 0 &&
                        grid[i + 2][j] == 1 &&
                        grid[i + 3][j] == 1 &&
                        grid[i + 4][j] == 1 &&
                        grid[i + 5][j] == 0 &&
                        grid[i + 6][j] == 1 &&
                        (isWhiteColumnRange(grid, j, i - 4, i) || isWhiteColumnRange(grid, j, i + 7, i + 11));
                if (inVertical) {
                    penalty++;
                }
            }
        }

        // Each hit in a row or column costs 40.
        return penalty * 40;
    }

    static int balancePenalty(ByteMatrix matrix) {
        byte[][] grid = matrix.getGrid();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int count = 0;

        for (int i = 0; i < height; i++) {
            byte[] row = grid[i];
            for (int j = 0; j < width; j++) {
                if (row[j] == 1) {
                    count++;
                }
            }
        }

        int total = matrix.getHeight() * matrix.getWidth();
        // Distance from an even split of dark cells: a 21x21 matrix with 250 dark cells gives |500
        // - 441| = 59, then 590 / 441 = 1 after integer division, so 10 points. A matrix with no
        // cells divides by zero.
        int balance = Math.abs((count << 1) - total);
        return (balance * 10 / total) * 10;
    }

    static boolean isMasked(int mode, int col, int row) {
        int result;

        switch (mode) {
            case 0:
                result = (row + col) & 1;
                break;
            case 1:
                result = row & 1;
                break;
            case 2:
                result = col % 3;
                break;
            case 3:
                result = (row + col) % 3;
                break;
            case 4:
                // Mode 4 selects cells where row / 2 + col / 3 is even: row 3, col 5 gives 1 + 1 =
                // 2, so the cell is selected.
                result = row / 2;
                col /= 3;
                result += col;
                result &= 1;
                break;
            case 5:
                result = row * col;
                // Without a final & 1 this can be 0 to 3, and only 0 selects the cell.
                result = result % 3 + (result & 1);
                break;
            case 6:
                result = row * col;
                result = result % 3 + (result & 1);
                result &= 1;
                break;
            case 7:
                result = row * col % 3 + (row + col & 1);
                result &= 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + mode);
        }

        return result == 0;
    }

    private static boolean isWhiteRange(byte[] array, int start, int end) {
        // Clamping to the array means a range lying wholly outside it is empty and reports true.
        start = Math.max(start, 0);
        end = Math.min(end, array.length);

        for (int i = start; i < end; i++) {
            if (array[i] == 1) {
                return false;
            }
        }

        return true;
    }

    private static boolean isWhiteColumnRange(byte[][] matrix, int column, int start, int end) {
        start = Math.max(start, 0);
        end = Math.min(end, matrix.length);

        for (int i = start; i < end; i++) {
            if (matrix[i][column] == 1) {
                return false;
            }
        }

        return true;
    }

    static int totalPenalty(ByteMatrix matrix) {
        return computeRunPenalty(matrix, true) + computeRunPenalty(matrix, false);
    }
}
