package app.encoding;

import java.util.Arrays;

/**
 * Mode tables for the encoder states. Modes: 0 upper, 1 lower, 2 digit, 3 mixed, 4 punctuation.
 */
final class EncodingTables {

    static final String[] MODE_NAMES = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    /**
     * Latch from one mode to another: the low 16 bits hold the code, the high 16 bits its length in bits.
     */
    static final int[][] transitions = {
            {
                    0,
                    (5 << 16) + 28,              // upper -> lower
                    (5 << 16) + 30,              // upper -> digit
                    (5 << 16) + 29,              // upper -> mixed
                    (10 << 16) + (29 << 5) + 30, // upper -> mixed -> punct
            },
            {
                    (9 << 16) + (30 << 4) + 14,  // lower -> digit -> upper
                    0,
                    (5 << 16) + 30,              // lower -> digit
                    (5 << 16) + 29,              // lower -> mixed
                    (10 << 16) + (29 << 5) + 30, // lower -> mixed -> punct
            },
            {
                    (4 << 16) + 14,              // digit -> upper
                    (9 << 16) + (14 << 5) + 28,  // digit -> upper -> lower
                    0,
                    (9 << 16) + (14 << 5) + 29,  // digit -> upper -> mixed
                    (14 << 16) + (14 << 10) + (29 << 5) + 30, // digit -> upper -> mixed -> punct
            },
            {
                    (5 << 16) + 29,              // mixed -> upper
                    (5 << 16) + 28,              // mixed -> lower
                    (10 << 16) + (29 << 5) + 30, // mixed -> upper -> digit
                    0,
                    (5 << 16) + 30,              // mixed -> punct
            },
            {
                    (5 << 16) + 31,              // punct -> upper
                    (10 << 16) + (31 << 5) + 28, // punct -> upper -> lower
                    (10 << 16) + (31 << 5) + 30, // punct -> upper -> digit
                    (10 << 16) + (31 << 5) + 29, // punct -> upper -> mixed
                    0,
            },
    };

    /**
     * Shift code from one mode to another for a single character, or -1 where there is no shift.
     */
    static final int[][] matchTable = new int[6][6];

    static {
        for (int[] table : matchTable) {
            Arrays.fill(table, -1);
        }
        matchTable[0][4] = 0;
        matchTable[1][4] = 0;
        matchTable[1][0] = 28;
        matchTable[3][4] = 0;
        matchTable[2][4] = 0;
        matchTable[2][0] = 15;
    }

    private EncodingTables() {
    }
}
