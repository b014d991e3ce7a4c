/*
 * Holds fixed integer tables: 140 arrays, STYLEABLE_1 to STYLEABLE_140, each an ordered list of
 * attribute ids, plus int constants that each give a position inside one of those arrays. A caller
 * reads one entry as STYLEABLE_n[STYLEABLE_n_INDEX_k]; for example
 * STYLEABLE_24[STYLEABLE_24_INDEX_5] is 2130968686. No field has an initializer, so the single
 * static block sets everything once, when the class is first initialized: first the index
 * constants, then the arrays. Nothing here computes or checks anything at run time, so keeping
 * each index constant in step with the order of its array is up to whoever edits the lists.
 */
package app.resources;

/**
 * Sets of styled attribute ids. Each STYLEABLE_n_INDEX_k holds the position k
 * of an attribute within the set STYLEABLE_n.
 */
public final class StyleableIds {
    /**
     * Declared blank, so Java requires the static block to assign it exactly once, and it is not a
     * compile-time constant. Other classes therefore read the value at run time instead of
     * inlining 5, and it cannot serve as a switch case label. Applied to the 22-entry
     * STYLEABLE_24, position 5 yields 2130968686.
     */
    public static final int STYLEABLE_24_INDEX_5;
    /**
     * Against the 42-entry STYLEABLE_29 this picks 2130968848. Valid positions there run from 0 to
     * 41. A constant of 42 or more would make the array read throw ArrayIndexOutOfBoundsException,
     * because nothing in this class checks the bound.
     */
    public static final int STYLEABLE_29_INDEX_30;
    /**
     * Position 5 of the seven-entry STYLEABLE_60, which holds 2130969656. The same seven values
     * appear in the same order at positions 13 to 19 of STYLEABLE_24, so this id sits at position
     * 18 there. That is why STYLEABLE_24_INDEX_18 is 18 and not 5: an index constant means
     * something only against its own array.
     */
    public static final int STYLEABLE_60_INDEX_5;
    /**
     * Position 1 of the ten-entry STYLEABLE_76, which holds 2130968985; position 0 of that array
     * holds 16843277.
     */
    public static final int STYLEABLE_76_INDEX_1;
    /**
     * Position 0 of STYLEABLE_83, which has just two entries, 2130969809 and 2130969817. The same
     * pair sits at positions 20 and 21 of STYLEABLE_24 and at positions 37 and 38 of STYLEABLE_29,
     * so the index that reaches these ids depends on which array is being read.
     */
    public static final int STYLEABLE_83_INDEX_0;
    /**
     * Position 12 of the 14-entry STYLEABLE_99, which holds 2130969328. Position 13, named by
     * STYLEABLE_99_INDEX_13, is the last valid one.
     */
    public static final int STYLEABLE_99_INDEX_12;
    /**
     * Position 6 of STYLEABLE_127, which holds 2130969929. That array starts at 2130969922 and its
     * list skips 2130969924. A position therefore counts entries and is not the id minus the first
     * id, which would give 7 here.
     */
    public static final int STYLEABLE_127_INDEX_6;
    /**
     * Position 15 of STYLEABLE_130, the 67-entry set, which holds 2130968719. The first seven
     * entries of that array are the smaller ids, so the 2130968711 run starts at position 7 and
     * position 15 is the ninth entry of that run.
     */
    public static final int STYLEABLE_130_INDEX_15;
    /**
     * Position 1 of the three-entry STYLEABLE_131, which holds 2130969058. Positions 0 and 2 have
     * their own constants, so every entry of that array can be reached by name.
     */
    public static final int STYLEABLE_131_INDEX_1;
    public static final int STYLEABLE_24_INDEX_6;
    public static final int STYLEABLE_29_INDEX_31;
    public static final int STYLEABLE_76_INDEX_2;
    public static final int STYLEABLE_83_INDEX_1;
    public static final int STYLEABLE_99_INDEX_13;
    /**
     * STYLEABLE_114 holds ten ascending ids and leaves out 2130968947. Position 0 is therefore
     * 2130968942, and position 5 is 2130968948 rather than 2130968947. The skipped id appears
     * instead at position 8 of STYLEABLE_74.
     */
    public static final int STYLEABLE_114_INDEX_0;
    public static final int STYLEABLE_127_INDEX_7;
    public static final int STYLEABLE_130_INDEX_16;
    public static final int STYLEABLE_131_INDEX_2;
    public static final int STYLEABLE_24_INDEX_7;
    public static final int STYLEABLE_29_INDEX_32;
    public static final int STYLEABLE_76_INDEX_3;
    public static final int STYLEABLE_114_INDEX_1;
    public static final int STYLEABLE_127_INDEX_8;
    public static final int STYLEABLE_130_INDEX_17;
    public static final int STYLEABLE_24_INDEX_8;
    public static final int STYLEABLE_29_INDEX_33;
    public static final int STYLEABLE_76_INDEX_4;
    /**
     * STYLEABLE_84 has six entries: 2130970032 to 2130970034, then 2130970090 to 2130970092. The
     * constants 0 through 5 name each of them. Position 0 gives 2130970032 and position 3 jumps to
     * 2130970090.
     */
    public static final int STYLEABLE_84_INDEX_0;
    public static final int STYLEABLE_114_INDEX_2;
    public static final int STYLEABLE_127_INDEX_9;
    public static final int STYLEABLE_130_INDEX_18;
    public static final int STYLEABLE_24_INDEX_9;
    public static final int STYLEABLE_29_INDEX_34;
    public static final int STYLEABLE_76_INDEX_6;
    public static final int STYLEABLE_84_INDEX_1;
    /**
     * Position 0 of the 35-entry STYLEABLE_101 holds 16842931. That same id is the whole of
     * STYLEABLE_2 and also opens STYLEABLE_43 and STYLEABLE_68, so one id can be position 0 in
     * several sets at once.
     */
    public static final int STYLEABLE_101_INDEX_0;
    public static final int STYLEABLE_114_INDEX_3;
    public static final int STYLEABLE_127_INDEX_10;
    public static final int STYLEABLE_130_INDEX_19;
    /**
     * STYLEABLE_20 has twelve entries, and the constants 0 to 11 cover every one. Position 0 is
     * 2130968661. Position 6 is 2130969255, where the list leaves the run from 2130968661 to
     * 2130968676.
     */
    public static final int STYLEABLE_20_INDEX_0;
    public static final int STYLEABLE_24_INDEX_10;
    public static final int STYLEABLE_29_INDEX_35;
    public static final int STYLEABLE_76_INDEX_7;
    public static final int STYLEABLE_84_INDEX_2;
    public static final int STYLEABLE_101_INDEX_1;
    public static final int STYLEABLE_114_INDEX_4;
    public static final int STYLEABLE_127_INDEX_11;
    public static final int STYLEABLE_130_INDEX_20;
    public static final int STYLEABLE_20_INDEX_1;
    public static final int STYLEABLE_24_INDEX_11;
    public static final int STYLEABLE_29_INDEX_36;
    public static final int STYLEABLE_76_INDEX_8;
    public static final int STYLEABLE_84_INDEX_3;
    public static final int STYLEABLE_101_INDEX_2;
    public static final int STYLEABLE_114_INDEX_5;
    public static final int STYLEABLE_127_INDEX_12;
    public static final int STYLEABLE_130_INDEX_21;
    public static final int STYLEABLE_20_INDEX_2;
    public static final int STYLEABLE_24_INDEX_12;
    public static final int STYLEABLE_29_INDEX_37;
    public static final int STYLEABLE_76_INDEX_9;
    public static final int STYLEABLE_84_INDEX_4;
    public static final int STYLEABLE_101_INDEX_3;
    public static final int STYLEABLE_114_INDEX_6;
    public static final int STYLEABLE_127_INDEX_13;
    public static final int STYLEABLE_130_INDEX_22;
    public static final int STYLEABLE_20_INDEX_3;
    public static final int STYLEABLE_24_INDEX_13;
    public static final int STYLEABLE_29_INDEX_39;
    public static final int STYLEABLE_84_INDEX_5;
    public static final int STYLEABLE_101_INDEX_4;
    public static final int STYLEABLE_114_INDEX_7;
    public static final int STYLEABLE_127_INDEX_14;
    public static final int STYLEABLE_130_INDEX_23;
    public static final int STYLEABLE_20_INDEX_4;
    public static final int STYLEABLE_24_INDEX_14;
    public static final int STYLEABLE_29_INDEX_40;
    /**
     * STYLEABLE_77 begins with 16843191 to 16843194, the same four ids that fill positions 1 to 4
     * of STYLEABLE_74. Here they are positions 0 to 3, so code that moves from one set to the
     * other must switch to that set's own constant instead of reusing a number.
     */
    public static final int STYLEABLE_77_INDEX_0;
    public static final int STYLEABLE_101_INDEX_5;
    public static final int STYLEABLE_114_INDEX_8;
    public static final int STYLEABLE_127_INDEX_15;
    public static final int STYLEABLE_130_INDEX_24;
    public static final int STYLEABLE_20_INDEX_5;
    public static final int STYLEABLE_24_INDEX_15;
    public static final int STYLEABLE_29_INDEX_41;
    /**
     * STYLEABLE_69 is the two-entry list 2130969277, 2130969281. This constant and
     * STYLEABLE_69_INDEX_1 name both entries.
     */
    public static final int STYLEABLE_69_INDEX_0;
    public static final int STYLEABLE_77_INDEX_1;
    public static final int STYLEABLE_85_INDEX_0;
    public static final int STYLEABLE_101_INDEX_6;
    public static final int STYLEABLE_114_INDEX_9;
    public static final int STYLEABLE_127_INDEX_16;
    public static final int STYLEABLE_130_INDEX_25;
    public static final int STYLEABLE_20_INDEX_6;
    public static final int STYLEABLE_24_INDEX_16;
    /**
     * STYLEABLE_47 has six entries: 2130968853, 2130969043, 2130969099, 2130969222, 2130969827 and
     * 2130969836. Constants are declared for positions 0 and 2 to 5, and position 0 yields
     * 2130968853.
     */
    public static final int STYLEABLE_47_INDEX_0;
    public static final int STYLEABLE_69_INDEX_1;
    public static final int STYLEABLE_77_INDEX_2;
    public static final int STYLEABLE_85_INDEX_1;
    public static final int STYLEABLE_101_INDEX_7;
    public static final int STYLEABLE_127_INDEX_17;
    public static final int STYLEABLE_130_INDEX_26;
    public static final int STYLEABLE_20_INDEX_7;
    public static final int STYLEABLE_24_INDEX_17;
    /**
     * Position 2 of STYLEABLE_47 yields 2130969099. Position 1 there holds 2130969043, an id that
     * appears in many sets at different places, for example position 3 of STYLEABLE_11 and
     * position 9 of STYLEABLE_74.
     */
    public static final int STYLEABLE_47_INDEX_2;
    public static final int STYLEABLE_77_INDEX_3;
    public static final int STYLEABLE_85_INDEX_2;
    public static final int STYLEABLE_101_INDEX_8;
    public static final int STYLEABLE_115_INDEX_0;
    public static final int STYLEABLE_127_INDEX_18;
    public static final int STYLEABLE_130_INDEX_27;
    public static final int STYLEABLE_20_INDEX_8;
    public static final int STYLEABLE_24_INDEX_18;
    /**
     * STYLEABLE_31 is 2130969280, 2130969282, 2130969283. Position 0 is 2130969280, and the three
     * constants 0 to 2 cover the whole list.
     */
    public static final int STYLEABLE_31_INDEX_0;
    public static final int STYLEABLE_47_INDEX_3;
    public static final int STYLEABLE_77_INDEX_4;
    public static final int STYLEABLE_101_INDEX_9;
    public static final int STYLEABLE_115_INDEX_1;
    public static final int STYLEABLE_127_INDEX_19;
    public static final int STYLEABLE_130_INDEX_28;
    public static final int STYLEABLE_20_INDEX_9;
    public static final int STYLEABLE_24_INDEX_19;
    public static final int STYLEABLE_31_INDEX_1;
    public static final int STYLEABLE_47_INDEX_4;
    /**
     * STYLEABLE_71 is the four consecutive ids 2130968662 to 2130968665, so in this set the
     * position equals the id minus 2130968662: position 0 gives 2130968662 and position 3 gives
     * 2130968665. Sets with gaps, such as STYLEABLE_127, do not allow that shortcut.
     */
    public static final int STYLEABLE_71_INDEX_0;
    public static final int STYLEABLE_77_INDEX_5;
    public static final int STYLEABLE_86_INDEX_0;
    public static final int STYLEABLE_101_INDEX_10;
    public static final int STYLEABLE_115_INDEX_2;
    public static final int STYLEABLE_127_INDEX_20;
    public static final int STYLEABLE_130_INDEX_29;
    public static final int STYLEABLE_20_INDEX_10;
    public static final int STYLEABLE_24_INDEX_20;
    public static final int STYLEABLE_31_INDEX_2;
    public static final int STYLEABLE_47_INDEX_5;
    public static final int STYLEABLE_71_INDEX_1;
    public static final int STYLEABLE_77_INDEX_6;
    public static final int STYLEABLE_86_INDEX_1;
    public static final int STYLEABLE_101_INDEX_11;
    public static final int STYLEABLE_115_INDEX_3;
    public static final int STYLEABLE_127_INDEX_21;
    public static final int STYLEABLE_130_INDEX_30;
    public static final int STYLEABLE_20_INDEX_11;
    public static final int STYLEABLE_71_INDEX_2;
    public static final int STYLEABLE_77_INDEX_7;
    public static final int STYLEABLE_86_INDEX_2;
    public static final int STYLEABLE_101_INDEX_12;
    public static final int STYLEABLE_115_INDEX_4;
    public static final int STYLEABLE_127_INDEX_22;
    public static final int STYLEABLE_130_INDEX_31;
    /**
     * STYLEABLE_32 is 2130968839 followed by 2130968842. Position 0 is the first entry, and
     * STYLEABLE_32_INDEX_1 names the second, which is also the last valid position.
     */
    public static final int STYLEABLE_32_INDEX_0;
    public static final int STYLEABLE_48_INDEX_0;
    public static final int STYLEABLE_71_INDEX_3;
    public static final int STYLEABLE_77_INDEX_8;
    public static final int STYLEABLE_101_INDEX_13;
    public static final int STYLEABLE_115_INDEX_5;
    public static final int STYLEABLE_127_INDEX_23;
    public static final int STYLEABLE_130_INDEX_32;
    /**
     * STYLEABLE_21 has nine entries. It holds 16843065 at position 0 and 2130969221 at position 1,
     * which this constant selects. The constants declared for that set run from 1 to 8.
     */
    public static final int STYLEABLE_21_INDEX_1;
    public static final int STYLEABLE_32_INDEX_1;
    public static final int STYLEABLE_48_INDEX_1;
    public static final int STYLEABLE_77_INDEX_9;
    public static final int STYLEABLE_101_INDEX_14;
    public static final int STYLEABLE_115_INDEX_6;
    public static final int STYLEABLE_127_INDEX_24;
    public static final int STYLEABLE_130_INDEX_33;
    public static final int STYLEABLE_21_INDEX_2;
    /**
     * Against the 13-entry STYLEABLE_27 this picks 2130968753. It is the only index constant
     * declared for that set, so any other position in it can be read only with a literal number.
     */
    public static final int STYLEABLE_27_INDEX_3;
    /**
     * STYLEABLE_88 has five entries: 2130969434, 2130969436, 2130969625, 2130969900 and
     * 2130970053. Its constants cover positions 0 to 4, and position 0 yields 2130969434.
     */
    public static final int STYLEABLE_88_INDEX_0;
    public static final int STYLEABLE_101_INDEX_15;
    public static final int STYLEABLE_115_INDEX_9;
    public static final int STYLEABLE_127_INDEX_25;
    public static final int STYLEABLE_130_INDEX_34;
    public static final int STYLEABLE_21_INDEX_3;
    /**
     * STYLEABLE_33 is 2130968840, 2130969472, 2130969796. Its middle entry, reached through
     * STYLEABLE_33_INDEX_1, is the single entry of STYLEABLE_107, where the matching constant is
     * 0.
     */
    public static final int STYLEABLE_33_INDEX_0;
    public static final int STYLEABLE_49_INDEX_0;
    public static final int STYLEABLE_73_INDEX_0;
    public static final int STYLEABLE_78_INDEX_0;
    public static final int STYLEABLE_88_INDEX_1;
    public static final int STYLEABLE_101_INDEX_16;
    public static final int STYLEABLE_115_INDEX_10;
    public static final int STYLEABLE_130_INDEX_35;
    public static final int STYLEABLE_21_INDEX_4;
    public static final int STYLEABLE_33_INDEX_1;
    public static final int STYLEABLE_49_INDEX_1;
    public static final int STYLEABLE_73_INDEX_1;
    public static final int STYLEABLE_78_INDEX_1;
    public static final int STYLEABLE_88_INDEX_2;
    public static final int STYLEABLE_101_INDEX_17;
    /**
     * Position 0 of the 16-entry STYLEABLE_128 is 16842901. The constants declared for that set
     * cover 0 to 10, 12 and 14. The highest, 14, is one below the last valid position, 15.
     */
    public static final int STYLEABLE_128_INDEX_0;
    public static final int STYLEABLE_130_INDEX_36;
    public static final int STYLEABLE_21_INDEX_5;
    /**
     * Position 0 of STYLEABLE_29 holds 16842804. The same id also opens STYLEABLE_17,
     * STYLEABLE_18, STYLEABLE_86, STYLEABLE_131 and STYLEABLE_133, and STYLEABLE_131_INDEX_0
     * reaches it in STYLEABLE_131.
     */
    public static final int STYLEABLE_29_INDEX_0;
    public static final int STYLEABLE_33_INDEX_2;
    public static final int STYLEABLE_49_INDEX_2;
    public static final int STYLEABLE_73_INDEX_2;
    public static final int STYLEABLE_78_INDEX_2;
    public static final int STYLEABLE_88_INDEX_3;
    public static final int STYLEABLE_101_INDEX_18;
    public static final int STYLEABLE_128_INDEX_1;
    public static final int STYLEABLE_130_INDEX_37;
    public static final int STYLEABLE_21_INDEX_6;
    public static final int STYLEABLE_29_INDEX_1;
    public static final int STYLEABLE_49_INDEX_3;
    public static final int STYLEABLE_73_INDEX_3;
    public static final int STYLEABLE_78_INDEX_3;
    public static final int STYLEABLE_88_INDEX_4;
    public static final int STYLEABLE_101_INDEX_19;
    public static final int STYLEABLE_128_INDEX_2;
    public static final int STYLEABLE_130_INDEX_38;
    public static final int STYLEABLE_21_INDEX_7;
    public static final int STYLEABLE_29_INDEX_2;
    public static final int STYLEABLE_34_INDEX_0;
    public static final int STYLEABLE_49_INDEX_4;
    public static final int STYLEABLE_73_INDEX_4;
    public static final int STYLEABLE_78_INDEX_4;
    public static final int STYLEABLE_101_INDEX_20;
    /**
     * STYLEABLE_118 has ten entries, and position 0 is 16843039. Its last two entries, 2130969809
     * and 2130969817 at positions 8 and 9, are the same pair that STYLEABLE_83 keeps at positions
     * 0 and 1.
     */
    public static final int STYLEABLE_118_INDEX_0;
    public static final int STYLEABLE_128_INDEX_3;
    public static final int STYLEABLE_130_INDEX_39;
    public static final int STYLEABLE_21_INDEX_8;
    public static final int STYLEABLE_29_INDEX_3;
    public static final int STYLEABLE_34_INDEX_1;
    public static final int STYLEABLE_49_INDEX_5;
    public static final int STYLEABLE_73_INDEX_5;
    public static final int STYLEABLE_78_INDEX_5;
    public static final int STYLEABLE_101_INDEX_21;
    public static final int STYLEABLE_118_INDEX_1;
    public static final int STYLEABLE_128_INDEX_4;
    public static final int STYLEABLE_130_INDEX_40;
    public static final int STYLEABLE_29_INDEX_4;
    public static final int STYLEABLE_34_INDEX_2;
    public static final int STYLEABLE_49_INDEX_6;
    public static final int STYLEABLE_78_INDEX_6;
    public static final int STYLEABLE_101_INDEX_22;
    public static final int STYLEABLE_118_INDEX_2;
    public static final int STYLEABLE_128_INDEX_5;
    public static final int STYLEABLE_130_INDEX_41;
    public static final int STYLEABLE_22_INDEX_0;
    public static final int STYLEABLE_29_INDEX_5;
    public static final int STYLEABLE_34_INDEX_3;
    public static final int STYLEABLE_49_INDEX_7;
    public static final int STYLEABLE_74_INDEX_0;
    public static final int STYLEABLE_78_INDEX_7;
    public static final int STYLEABLE_101_INDEX_23;
    public static final int STYLEABLE_118_INDEX_3;
    public static final int STYLEABLE_128_INDEX_6;
    public static final int STYLEABLE_130_INDEX_42;
    public static final int STYLEABLE_22_INDEX_1;
    public static final int STYLEABLE_29_INDEX_6;
    public static final int STYLEABLE_34_INDEX_4;
    public static final int STYLEABLE_49_INDEX_8;
    public static final int STYLEABLE_74_INDEX_1;
    /**
     * Position 11 of STYLEABLE_78 is 2130969890. The same id sits at position 19 of STYLEABLE_74
     * and at position 9 of STYLEABLE_115, which STYLEABLE_74_INDEX_19 and STYLEABLE_115_INDEX_9
     * name. One id has three different positions, one for each set.
     */
    public static final int STYLEABLE_78_INDEX_11;
    public static final int STYLEABLE_101_INDEX_24;
    public static final int STYLEABLE_118_INDEX_4;
    public static final int STYLEABLE_128_INDEX_7;
    public static final int STYLEABLE_130_INDEX_43;
    public static final int STYLEABLE_22_INDEX_2;
    public static final int STYLEABLE_29_INDEX_7;
    public static final int STYLEABLE_34_INDEX_5;
    public static final int STYLEABLE_49_INDEX_9;
    public static final int STYLEABLE_74_INDEX_2;
    public static final int STYLEABLE_78_INDEX_12;
    public static final int STYLEABLE_101_INDEX_25;
    public static final int STYLEABLE_118_INDEX_5;
    public static final int STYLEABLE_128_INDEX_8;
    public static final int STYLEABLE_130_INDEX_44;
    public static final int STYLEABLE_22_INDEX_3;
    public static final int STYLEABLE_29_INDEX_8;
    public static final int STYLEABLE_34_INDEX_6;
    public static final int STYLEABLE_49_INDEX_10;
    public static final int STYLEABLE_74_INDEX_3;
    public static final int STYLEABLE_101_INDEX_26;
    public static final int STYLEABLE_118_INDEX_6;
    public static final int STYLEABLE_128_INDEX_9;
    public static final int STYLEABLE_130_INDEX_45;
    public static final int STYLEABLE_22_INDEX_4;
    public static final int STYLEABLE_29_INDEX_9;
    public static final int STYLEABLE_34_INDEX_7;
    public static final int STYLEABLE_49_INDEX_11;
    public static final int STYLEABLE_74_INDEX_4;
    /**
     * STYLEABLE_79 has eleven entries and begins with 16843015 and 2130968730, the same two ids
     * that begin STYLEABLE_37; position 0 here gives 16843015. Its last entry, 2130970121, reached
     * through STYLEABLE_79_INDEX_10, is also the whole of STYLEABLE_125.
     */
    public static final int STYLEABLE_79_INDEX_0;
    public static final int STYLEABLE_101_INDEX_27;
    public static final int STYLEABLE_118_INDEX_7;
    public static final int STYLEABLE_128_INDEX_10;
    public static final int STYLEABLE_130_INDEX_46;
    public static final int STYLEABLE_22_INDEX_5;
    public static final int STYLEABLE_29_INDEX_10;
    public static final int STYLEABLE_34_INDEX_8;
    public static final int STYLEABLE_49_INDEX_12;
    public static final int STYLEABLE_74_INDEX_5;
    public static final int STYLEABLE_79_INDEX_1;
    /**
     * Position 30 of STYLEABLE_101 is 2130969894. Positions 28 and 29 there hold 2130969809 and
     * 2130969817. The constants for that set resume at 30 after 27 and end at 34, the last valid
     * position.
     */
    public static final int STYLEABLE_101_INDEX_30;
    public static final int STYLEABLE_118_INDEX_8;
    /**
     * Position 12 of STYLEABLE_128 is 2130969194, the first id after the group from 16843105 to
     * 16844165. Position 14, named by STYLEABLE_128_INDEX_14, is 2130969957.
     */
    public static final int STYLEABLE_128_INDEX_12;
    public static final int STYLEABLE_130_INDEX_47;
    public static final int STYLEABLE_22_INDEX_6;
    public static final int STYLEABLE_29_INDEX_11;
    public static final int STYLEABLE_34_INDEX_9;
    /**
     * Position 15 of the 17-entry STYLEABLE_49 is 2130969827. Position 16, the last, is 2130970120
     * and is named by STYLEABLE_49_INDEX_16.
     */
    public static final int STYLEABLE_49_INDEX_15;
    public static final int STYLEABLE_74_INDEX_6;
    public static final int STYLEABLE_79_INDEX_2;
    public static final int STYLEABLE_101_INDEX_31;
    public static final int STYLEABLE_118_INDEX_9;
    public static final int STYLEABLE_128_INDEX_14;
    public static final int STYLEABLE_130_INDEX_48;
    public static final int STYLEABLE_22_INDEX_7;
    public static final int STYLEABLE_29_INDEX_12;
    public static final int STYLEABLE_34_INDEX_10;
    public static final int STYLEABLE_49_INDEX_16;
    public static final int STYLEABLE_74_INDEX_7;
    public static final int STYLEABLE_79_INDEX_3;
    /**
     * STYLEABLE_98 is 16843093, 16843097, 16843173, 2130969440, 2130969809, and the constants 0 to
     * 4 name each entry. Position 0 yields 16843093, and 2130969809 falls at position 4 in this
     * set.
     */
    public static final int STYLEABLE_98_INDEX_0;
    public static final int STYLEABLE_101_INDEX_32;
    public static final int STYLEABLE_130_INDEX_49;
    public static final int STYLEABLE_22_INDEX_8;
    public static final int STYLEABLE_29_INDEX_13;
    public static final int STYLEABLE_34_INDEX_11;
    public static final int STYLEABLE_74_INDEX_8;
    public static final int STYLEABLE_79_INDEX_4;
    public static final int STYLEABLE_98_INDEX_1;
    public static final int STYLEABLE_101_INDEX_33;
    /**
     * STYLEABLE_129 holds the single id 2130970008, so 0 is its only valid position and this
     * constant names it.
     */
    public static final int STYLEABLE_129_INDEX_0;
    public static final int STYLEABLE_130_INDEX_50;
    public static final int STYLEABLE_22_INDEX_9;
    public static final int STYLEABLE_29_INDEX_14;
    public static final int STYLEABLE_34_INDEX_12;
    /**
     * STYLEABLE_50 holds just 2130968683, which is also position 0 of the two-entry STYLEABLE_48.
     * Both constants are 0, but they point into different arrays.
     */
    public static final int STYLEABLE_50_INDEX_0;
    public static final int STYLEABLE_74_INDEX_9;
    public static final int STYLEABLE_79_INDEX_6;
    public static final int STYLEABLE_98_INDEX_2;
    public static final int STYLEABLE_101_INDEX_34;
    public static final int STYLEABLE_130_INDEX_51;
    /**
     * STYLEABLE_11 has eight entries, and the constants 0 to 7 cover every one. Position 0 yields
     * 16842964 and position 3 yields 2130969043.
     */
    public static final int STYLEABLE_11_INDEX_0;
    public static final int STYLEABLE_22_INDEX_10;
    public static final int STYLEABLE_29_INDEX_15;
    public static final int STYLEABLE_34_INDEX_13;
    public static final int STYLEABLE_74_INDEX_10;
    public static final int STYLEABLE_79_INDEX_7;
    public static final int STYLEABLE_98_INDEX_3;
    /**
     * This constant is declared among the late STYLEABLE_130 positions even though it names
     * position 0. The declaration order of these constants does not follow each set's sequence, so
     * finding one by name works better than finding it by place. Position 0 of STYLEABLE_130 holds
     * 16842766.
     */
    public static final int STYLEABLE_130_INDEX_0;
    public static final int STYLEABLE_130_INDEX_52;
    public static final int STYLEABLE_11_INDEX_1;
    public static final int STYLEABLE_22_INDEX_11;
    public static final int STYLEABLE_29_INDEX_16;
    public static final int STYLEABLE_34_INDEX_14;
    public static final int STYLEABLE_74_INDEX_11;
    public static final int STYLEABLE_79_INDEX_8;
    public static final int STYLEABLE_98_INDEX_4;
    public static final int STYLEABLE_130_INDEX_1;
    public static final int STYLEABLE_130_INDEX_53;
    public static final int STYLEABLE_11_INDEX_2;
    public static final int STYLEABLE_22_INDEX_12;
    public static final int STYLEABLE_29_INDEX_17;
    public static final int STYLEABLE_34_INDEX_15;
    public static final int STYLEABLE_74_INDEX_12;
    public static final int STYLEABLE_79_INDEX_9;
    public static final int STYLEABLE_130_INDEX_2;
    public static final int STYLEABLE_130_INDEX_54;
    public static final int STYLEABLE_11_INDEX_3;
    public static final int STYLEABLE_22_INDEX_13;
    public static final int STYLEABLE_29_INDEX_18;
    public static final int STYLEABLE_34_INDEX_16;
    public static final int STYLEABLE_74_INDEX_13;
    public static final int STYLEABLE_79_INDEX_10;
    public static final int STYLEABLE_99_INDEX_0;
    public static final int STYLEABLE_130_INDEX_3;
    public static final int STYLEABLE_130_INDEX_55;
    public static final int STYLEABLE_11_INDEX_4;
    public static final int STYLEABLE_22_INDEX_14;
    public static final int STYLEABLE_29_INDEX_19;
    public static final int STYLEABLE_34_INDEX_17;
    /**
     * STYLEABLE_54 is 16843017, 16843264, 2130969206. Position 0 gives 16843017, and the constants
     * 0 to 2 cover the whole list.
     */
    public static final int STYLEABLE_54_INDEX_0;
    public static final int STYLEABLE_74_INDEX_14;
    public static final int STYLEABLE_99_INDEX_1;
    public static final int STYLEABLE_130_INDEX_4;
    public static final int STYLEABLE_130_INDEX_56;
    public static final int STYLEABLE_11_INDEX_5;
    public static final int STYLEABLE_22_INDEX_15;
    public static final int STYLEABLE_29_INDEX_20;
    public static final int STYLEABLE_34_INDEX_18;
    public static final int STYLEABLE_54_INDEX_1;
    public static final int STYLEABLE_74_INDEX_15;
    public static final int STYLEABLE_99_INDEX_2;
    /**
     * STYLEABLE_126 is 16842754, 16842994, 16843087, and the constants 0 to 2 cover it. Position 0
     * gives 16842754, which also opens STYLEABLE_90.
     */
    public static final int STYLEABLE_126_INDEX_0;
    public static final int STYLEABLE_130_INDEX_5;
    /**
     * Position 59 of STYLEABLE_130 is 2130969872. Positions 57 and 58 there hold 2130969809 and
     * 2130969817. The constants for that set pick up again at 59 and run to 66, the last valid
     * position, which holds 2130969913.
     */
    public static final int STYLEABLE_130_INDEX_59;
    public static final int STYLEABLE_11_INDEX_6;
    public static final int STYLEABLE_29_INDEX_21;
    public static final int STYLEABLE_34_INDEX_19;
    public static final int STYLEABLE_54_INDEX_2;
    public static final int STYLEABLE_74_INDEX_16;
    /**
     * STYLEABLE_81 is 2130969006, 2130969008, 2130969009, 2130969011, 2130969330, with constants 0
     * to 4. Position 0 gives 2130969006 and position 4 gives 2130969330.
     */
    public static final int STYLEABLE_81_INDEX_0;
    public static final int STYLEABLE_99_INDEX_3;
    /**
     * STYLEABLE_107 has one entry, so reading any index other than 0 from it throws
     * ArrayIndexOutOfBoundsException. This constant names its only valid position.
     */
    public static final int STYLEABLE_107_INDEX_0;
    public static final int STYLEABLE_126_INDEX_1;
    public static final int STYLEABLE_130_INDEX_6;
    public static final int STYLEABLE_130_INDEX_60;
    public static final int STYLEABLE_11_INDEX_7;
    /**
     * STYLEABLE_23 is 16843072 and 2130969296. Position 0 gives 16843072, the same id held at
     * position 1 of STYLEABLE_27 and at position 5 of STYLEABLE_133.
     */
    public static final int STYLEABLE_23_INDEX_0;
    public static final int STYLEABLE_29_INDEX_22;
    public static final int STYLEABLE_34_INDEX_20;
    /**
     * Position 19 of STYLEABLE_74 is 2130969890, and positions 20 and 21 are 2130969891 and
     * 2130970069. Positions 17 and 18 there hold 2130969809 and 2130969817.
     */
    public static final int STYLEABLE_74_INDEX_19;
    public static final int STYLEABLE_81_INDEX_1;
    public static final int STYLEABLE_99_INDEX_4;
    public static final int STYLEABLE_126_INDEX_2;
    public static final int STYLEABLE_130_INDEX_7;
    public static final int STYLEABLE_130_INDEX_61;
    public static final int STYLEABLE_23_INDEX_1;
    public static final int STYLEABLE_29_INDEX_23;
    public static final int STYLEABLE_34_INDEX_21;
    public static final int STYLEABLE_74_INDEX_20;
    public static final int STYLEABLE_81_INDEX_2;
    public static final int STYLEABLE_99_INDEX_5;
    public static final int STYLEABLE_130_INDEX_8;
    public static final int STYLEABLE_130_INDEX_62;
    public static final int STYLEABLE_29_INDEX_24;
    public static final int STYLEABLE_34_INDEX_22;
    public static final int STYLEABLE_74_INDEX_21;
    public static final int STYLEABLE_81_INDEX_3;
    public static final int STYLEABLE_99_INDEX_6;
    public static final int STYLEABLE_127_INDEX_0;
    public static final int STYLEABLE_130_INDEX_9;
    public static final int STYLEABLE_130_INDEX_63;
    /**
     * STYLEABLE_13 is 2130969407, 2130969408, 2130969409, with constants for all three positions.
     * Position 0 yields 2130969407.
     */
    public static final int STYLEABLE_13_INDEX_0;
    public static final int STYLEABLE_24_INDEX_0;
    public static final int STYLEABLE_29_INDEX_25;
    public static final int STYLEABLE_34_INDEX_23;
    public static final int STYLEABLE_81_INDEX_4;
    public static final int STYLEABLE_99_INDEX_7;
    public static final int STYLEABLE_127_INDEX_1;
    public static final int STYLEABLE_130_INDEX_10;
    public static final int STYLEABLE_130_INDEX_64;
    public static final int STYLEABLE_13_INDEX_1;
    public static final int STYLEABLE_24_INDEX_1;
    public static final int STYLEABLE_29_INDEX_26;
    /**
     * STYLEABLE_75 is 2130968778, 2130969793, 2130969844, and position 0 here gives 2130968778.
     * Its last two ids also appear in STYLEABLE_30, at positions 4 and 6 there.
     */
    public static final int STYLEABLE_75_INDEX_0;
    public static final int STYLEABLE_99_INDEX_8;
    /**
     * STYLEABLE_111 holds only 2130969285, so this 0 is its one valid position.
     */
    public static final int STYLEABLE_111_INDEX_0;
    public static final int STYLEABLE_127_INDEX_2;
    public static final int STYLEABLE_130_INDEX_11;
    public static final int STYLEABLE_130_INDEX_65;
    public static final int STYLEABLE_13_INDEX_2;
    public static final int STYLEABLE_24_INDEX_2;
    public static final int STYLEABLE_29_INDEX_27;
    /**
     * STYLEABLE_35 is 2130969344 and 2130969345. This constant and STYLEABLE_35_INDEX_1 name both
     * entries.
     */
    public static final int STYLEABLE_35_INDEX_0;
    public static final int STYLEABLE_75_INDEX_1;
    /**
     * STYLEABLE_82 is 2130968740 and 2130970121. Both ids also occur in STYLEABLE_79, at positions
     * 5 and 10, so they are read with 0 and 1 here but with 5 and 10 there.
     */
    public static final int STYLEABLE_82_INDEX_0;
    public static final int STYLEABLE_99_INDEX_9;
    public static final int STYLEABLE_127_INDEX_3;
    public static final int STYLEABLE_130_INDEX_12;
    public static final int STYLEABLE_130_INDEX_66;
    public static final int STYLEABLE_24_INDEX_3;
    public static final int STYLEABLE_29_INDEX_28;
    public static final int STYLEABLE_35_INDEX_1;
    /**
     * Position 3 of STYLEABLE_60 is 2130969653. The constants for that set are 3, 4 and 5, and
     * those positions correspond to positions 16 to 18 of STYLEABLE_24.
     */
    public static final int STYLEABLE_60_INDEX_3;
    public static final int STYLEABLE_75_INDEX_2;
    public static final int STYLEABLE_82_INDEX_1;
    public static final int STYLEABLE_99_INDEX_10;
    /**
     * STYLEABLE_112 holds only 2130968690, so 0 is its sole valid position. STYLEABLE_24 runs from
     * 2130968685 to 2130968693 but steps over exactly this id, which shows that each list is put
     * together on its own.
     */
    public static final int STYLEABLE_112_INDEX_0;
    public static final int STYLEABLE_127_INDEX_4;
    public static final int STYLEABLE_130_INDEX_13;
    public static final int STYLEABLE_24_INDEX_4;
    public static final int STYLEABLE_29_INDEX_29;
    public static final int STYLEABLE_60_INDEX_4;
    public static final int STYLEABLE_99_INDEX_11;
    public static final int STYLEABLE_127_INDEX_5;
    public static final int STYLEABLE_130_INDEX_14;
    /**
     * This is the last index constant declared; position 0 of STYLEABLE_131 is 16842804. The
     * static block assigns the constants in this same order before it builds any array.
     */
    public static final int STYLEABLE_131_INDEX_0;
    /**
     * Each array field is also blank and is set once in the static block. The final modifier fixes
     * only the reference, so the elements stay writable. Every reader gets the same array object,
     * so a store into one would change that set for all code that uses it. Treat the contents as
     * read-only, and clone() an array before editing it.
     */
    public static final int[] STYLEABLE_1;
    public static final int[] STYLEABLE_2;
    public static final int[] STYLEABLE_3;
    public static final int[] STYLEABLE_4;
    public static final int[] STYLEABLE_5;
    public static final int[] STYLEABLE_6;
    public static final int[] STYLEABLE_7;
    public static final int[] STYLEABLE_8;
    public static final int[] STYLEABLE_9;
    public static final int[] STYLEABLE_10;
    public static final int[] STYLEABLE_11;
    public static final int[] STYLEABLE_12;
    public static final int[] STYLEABLE_13;
    /**
     * STYLEABLE_14, like STYLEABLE_4, is assigned a zero-length array. The two are distinct
     * objects, so == between them is false, while Arrays.equals returns true.
     */
    public static final int[] STYLEABLE_14;
    public static final int[] STYLEABLE_15;
    public static final int[] STYLEABLE_16;
    public static final int[] STYLEABLE_17;
    public static final int[] STYLEABLE_18;
    public static final int[] STYLEABLE_19;
    public static final int[] STYLEABLE_20;
    public static final int[] STYLEABLE_21;
    public static final int[] STYLEABLE_22;
    public static final int[] STYLEABLE_23;
    public static final int[] STYLEABLE_24;
    public static final int[] STYLEABLE_25;
    public static final int[] STYLEABLE_26;
    public static final int[] STYLEABLE_27;
    public static final int[] STYLEABLE_28;
    public static final int[] STYLEABLE_29;
    public static final int[] STYLEABLE_30;
    public static final int[] STYLEABLE_31;
    public static final int[] STYLEABLE_32;
    public static final int[] STYLEABLE_33;
    public static final int[] STYLEABLE_34;
    public static final int[] STYLEABLE_35;
    public static final int[] STYLEABLE_36;
    public static final int[] STYLEABLE_37;
    public static final int[] STYLEABLE_38;
    public static final int[] STYLEABLE_39;
    public static final int[] STYLEABLE_40;
    public static final int[] STYLEABLE_41;
    public static final int[] STYLEABLE_42;
    public static final int[] STYLEABLE_43;
    public static final int[] STYLEABLE_44;
    public static final int[] STYLEABLE_45;
    public static final int[] STYLEABLE_46;
    public static final int[] STYLEABLE_47;
    public static final int[] STYLEABLE_48;
    public static final int[] STYLEABLE_49;
    public static final int[] STYLEABLE_50;
    public static final int[] STYLEABLE_51;
    public static final int[] STYLEABLE_52;
    public static final int[] STYLEABLE_53;
    public static final int[] STYLEABLE_54;
    public static final int[] STYLEABLE_55;
    public static final int[] STYLEABLE_56;
    public static final int[] STYLEABLE_57;
    public static final int[] STYLEABLE_58;
    public static final int[] STYLEABLE_59;
    public static final int[] STYLEABLE_60;
    public static final int[] STYLEABLE_61;
    public static final int[] STYLEABLE_62;
    public static final int[] STYLEABLE_63;
    public static final int[] STYLEABLE_64;
    public static final int[] STYLEABLE_65;
    public static final int[] STYLEABLE_66;
    public static final int[] STYLEABLE_67;
    public static final int[] STYLEABLE_68;
    public static final int[] STYLEABLE_69;
    public static final int[] STYLEABLE_70;
    public static final int[] STYLEABLE_71;
    public static final int[] STYLEABLE_72;
    public static final int[] STYLEABLE_73;
    public static final int[] STYLEABLE_74;
    public static final int[] STYLEABLE_75;
    public static final int[] STYLEABLE_76;
    public static final int[] STYLEABLE_77;
    public static final int[] STYLEABLE_78;
    public static final int[] STYLEABLE_79;
    public static final int[] STYLEABLE_80;
    public static final int[] STYLEABLE_81;
    public static final int[] STYLEABLE_82;
    public static final int[] STYLEABLE_83;
    public static final int[] STYLEABLE_84;
    public static final int[] STYLEABLE_85;
    public static final int[] STYLEABLE_86;
    public static final int[] STYLEABLE_87;
    public static final int[] STYLEABLE_88;
    public static final int[] STYLEABLE_89;
    public static final int[] STYLEABLE_90;
    public static final int[] STYLEABLE_91;
    public static final int[] STYLEABLE_92;
    public static final int[] STYLEABLE_93;
    public static final int[] STYLEABLE_94;
    public static final int[] STYLEABLE_95;
    public static final int[] STYLEABLE_96;
    public static final int[] STYLEABLE_97;
    public static final int[] STYLEABLE_98;
    public static final int[] STYLEABLE_99;
    public static final int[] STYLEABLE_100;
    public static final int[] STYLEABLE_101;
    public static final int[] STYLEABLE_102;
    public static final int[] STYLEABLE_103;
    public static final int[] STYLEABLE_104;
    public static final int[] STYLEABLE_105;
    public static final int[] STYLEABLE_106;
    public static final int[] STYLEABLE_107;
    public static final int[] STYLEABLE_108;
    public static final int[] STYLEABLE_109;
    public static final int[] STYLEABLE_110;
    public static final int[] STYLEABLE_111;
    public static final int[] STYLEABLE_112;
    public static final int[] STYLEABLE_113;
    public static final int[] STYLEABLE_114;
    public static final int[] STYLEABLE_115;
    public static final int[] STYLEABLE_116;
    public static final int[] STYLEABLE_117;
    public static final int[] STYLEABLE_118;
    public static final int[] STYLEABLE_119;
    public static final int[] STYLEABLE_120;
    public static final int[] STYLEABLE_121;
    public static final int[] STYLEABLE_122;
    public static final int[] STYLEABLE_123;
    public static final int[] STYLEABLE_124;
    public static final int[] STYLEABLE_125;
    public static final int[] STYLEABLE_126;
    public static final int[] STYLEABLE_127;
    public static final int[] STYLEABLE_128;
    public static final int[] STYLEABLE_129;
    public static final int[] STYLEABLE_130;
    public static final int[] STYLEABLE_131;
    public static final int[] STYLEABLE_132;
    public static final int[] STYLEABLE_133;
    public static final int[] STYLEABLE_134;
    public static final int[] STYLEABLE_135;
    public static final int[] STYLEABLE_136;
    public static final int[] STYLEABLE_137;
    public static final int[] STYLEABLE_138;
    public static final int[] STYLEABLE_139;
    public static final int[] STYLEABLE_140;

    static {
        // The assignments follow the declaration order exactly, and each index constant receives
        // the number written after INDEX_ in its name. Keep the two in step when editing, because
        // a mismatch would quietly read a different id. Until this block runs, the fields hold the
        // defaults 0 and null, which is what code would see if it read them during a circular
        // class initialization.
        STYLEABLE_24_INDEX_5 = 5;
        STYLEABLE_29_INDEX_30 = 30;
        STYLEABLE_60_INDEX_5 = 5;
        STYLEABLE_76_INDEX_1 = 1;
        STYLEABLE_83_INDEX_0 = 0;
        STYLEABLE_99_INDEX_12 = 12;
        STYLEABLE_127_INDEX_6 = 6;
        STYLEABLE_130_INDEX_15 = 15;
        STYLEABLE_131_INDEX_1 = 1;
        STYLEABLE_24_INDEX_6 = 6;
        STYLEABLE_29_INDEX_31 = 31;
        STYLEABLE_76_INDEX_2 = 2;
        STYLEABLE_83_INDEX_1 = 1;
        STYLEABLE_99_INDEX_13 = 13;
        STYLEABLE_114_INDEX_0 = 0;
        STYLEABLE_127_INDEX_7 = 7;
        STYLEABLE_130_INDEX_16 = 16;
        STYLEABLE_131_INDEX_2 = 2;
        STYLEABLE_24_INDEX_7 = 7;
        STYLEABLE_29_INDEX_32 = 32;
        STYLEABLE_76_INDEX_3 = 3;
        STYLEABLE_114_INDEX_1 = 1;
        STYLEABLE_127_INDEX_8 = 8;
        STYLEABLE_130_INDEX_17 = 17;
        STYLEABLE_24_INDEX_8 = 8;
        STYLEABLE_29_INDEX_33 = 33;
        STYLEABLE_76_INDEX_4 = 4;
        STYLEABLE_84_INDEX_0 = 0;
        STYLEABLE_114_INDEX_2 = 2;
        STYLEABLE_127_INDEX_9 = 9;
        STYLEABLE_130_INDEX_18 = 18;
        STYLEABLE_24_INDEX_9 = 9;
        STYLEABLE_29_INDEX_34 = 34;
        STYLEABLE_76_INDEX_6 = 6;
        STYLEABLE_84_INDEX_1 = 1;
        STYLEABLE_101_INDEX_0 = 0;
        STYLEABLE_114_INDEX_3 = 3;
        STYLEABLE_127_INDEX_10 = 10;
        STYLEABLE_130_INDEX_19 = 19;
        STYLEABLE_20_INDEX_0 = 0;
        STYLEABLE_24_INDEX_10 = 10;
        STYLEABLE_29_INDEX_35 = 35;
        STYLEABLE_76_INDEX_7 = 7;
        STYLEABLE_84_INDEX_2 = 2;
        STYLEABLE_101_INDEX_1 = 1;
        STYLEABLE_114_INDEX_4 = 4;
        STYLEABLE_127_INDEX_11 = 11;
        STYLEABLE_130_INDEX_20 = 20;
        STYLEABLE_20_INDEX_1 = 1;
        STYLEABLE_24_INDEX_11 = 11;
        STYLEABLE_29_INDEX_36 = 36;
        STYLEABLE_76_INDEX_8 = 8;
        STYLEABLE_84_INDEX_3 = 3;
        STYLEABLE_101_INDEX_2 = 2;
        STYLEABLE_114_INDEX_5 = 5;
        STYLEABLE_127_INDEX_12 = 12;
        STYLEABLE_130_INDEX_21 = 21;
        STYLEABLE_20_INDEX_2 = 2;
        STYLEABLE_24_INDEX_12 = 12;
        STYLEABLE_29_INDEX_37 = 37;
        STYLEABLE_76_INDEX_9 = 9;
        STYLEABLE_84_INDEX_4 = 4;
        STYLEABLE_101_INDEX_3 = 3;
        STYLEABLE_114_INDEX_6 = 6;
        STYLEABLE_127_INDEX_13 = 13;
        STYLEABLE_130_INDEX_22 = 22;
        STYLEABLE_20_INDEX_3 = 3;
        STYLEABLE_24_INDEX_13 = 13;
        STYLEABLE_29_INDEX_39 = 39;
        STYLEABLE_84_INDEX_5 = 5;
        STYLEABLE_101_INDEX_4 = 4;
        STYLEABLE_114_INDEX_7 = 7;
        STYLEABLE_127_INDEX_14 = 14;
        STYLEABLE_130_INDEX_23 = 23;
        STYLEABLE_20_INDEX_4 = 4;
        STYLEABLE_24_INDEX_14 = 14;
        STYLEABLE_29_INDEX_40 = 40;
        STYLEABLE_77_INDEX_0 = 0;
        STYLEABLE_101_INDEX_5 = 5;
        STYLEABLE_114_INDEX_8 = 8;
        STYLEABLE_127_INDEX_15 = 15;
        STYLEABLE_130_INDEX_24 = 24;
        STYLEABLE_20_INDEX_5 = 5;
        STYLEABLE_24_INDEX_15 = 15;
        STYLEABLE_29_INDEX_41 = 41;
        STYLEABLE_69_INDEX_0 = 0;
        STYLEABLE_77_INDEX_1 = 1;
        STYLEABLE_85_INDEX_0 = 0;
        STYLEABLE_101_INDEX_6 = 6;
        STYLEABLE_114_INDEX_9 = 9;
        STYLEABLE_127_INDEX_16 = 16;
        STYLEABLE_130_INDEX_25 = 25;
        STYLEABLE_20_INDEX_6 = 6;
        STYLEABLE_24_INDEX_16 = 16;
        STYLEABLE_47_INDEX_0 = 0;
        STYLEABLE_69_INDEX_1 = 1;
        STYLEABLE_77_INDEX_2 = 2;
        STYLEABLE_85_INDEX_1 = 1;
        STYLEABLE_101_INDEX_7 = 7;
        STYLEABLE_127_INDEX_17 = 17;
        STYLEABLE_130_INDEX_26 = 26;
        STYLEABLE_20_INDEX_7 = 7;
        STYLEABLE_24_INDEX_17 = 17;
        STYLEABLE_47_INDEX_2 = 2;
        STYLEABLE_77_INDEX_3 = 3;
        STYLEABLE_85_INDEX_2 = 2;
        STYLEABLE_101_INDEX_8 = 8;
        STYLEABLE_115_INDEX_0 = 0;
        STYLEABLE_127_INDEX_18 = 18;
        STYLEABLE_130_INDEX_27 = 27;
        STYLEABLE_20_INDEX_8 = 8;
        STYLEABLE_24_INDEX_18 = 18;
        STYLEABLE_31_INDEX_0 = 0;
        STYLEABLE_47_INDEX_3 = 3;
        STYLEABLE_77_INDEX_4 = 4;
        STYLEABLE_101_INDEX_9 = 9;
        STYLEABLE_115_INDEX_1 = 1;
        STYLEABLE_127_INDEX_19 = 19;
        STYLEABLE_130_INDEX_28 = 28;
        STYLEABLE_20_INDEX_9 = 9;
        STYLEABLE_24_INDEX_19 = 19;
        STYLEABLE_31_INDEX_1 = 1;
        STYLEABLE_47_INDEX_4 = 4;
        STYLEABLE_71_INDEX_0 = 0;
        STYLEABLE_77_INDEX_5 = 5;
        STYLEABLE_86_INDEX_0 = 0;
        STYLEABLE_101_INDEX_10 = 10;
        STYLEABLE_115_INDEX_2 = 2;
        STYLEABLE_127_INDEX_20 = 20;
        STYLEABLE_130_INDEX_29 = 29;
        STYLEABLE_20_INDEX_10 = 10;
        STYLEABLE_24_INDEX_20 = 20;
        STYLEABLE_31_INDEX_2 = 2;
        STYLEABLE_47_INDEX_5 = 5;
        STYLEABLE_71_INDEX_1 = 1;
        STYLEABLE_77_INDEX_6 = 6;
        STYLEABLE_86_INDEX_1 = 1;
        STYLEABLE_101_INDEX_11 = 11;
        STYLEABLE_115_INDEX_3 = 3;
        STYLEABLE_127_INDEX_21 = 21;
        STYLEABLE_130_INDEX_30 = 30;
        STYLEABLE_20_INDEX_11 = 11;
        STYLEABLE_71_INDEX_2 = 2;
        STYLEABLE_77_INDEX_7 = 7;
        STYLEABLE_86_INDEX_2 = 2;
        STYLEABLE_101_INDEX_12 = 12;
        STYLEABLE_115_INDEX_4 = 4;
        STYLEABLE_127_INDEX_22 = 22;
        STYLEABLE_130_INDEX_31 = 31;
        STYLEABLE_32_INDEX_0 = 0;
        STYLEABLE_48_INDEX_0 = 0;
        STYLEABLE_71_INDEX_3 = 3;
        STYLEABLE_77_INDEX_8 = 8;
        STYLEABLE_101_INDEX_13 = 13;
        STYLEABLE_115_INDEX_5 = 5;
        STYLEABLE_127_INDEX_23 = 23;
        STYLEABLE_130_INDEX_32 = 32;
        STYLEABLE_21_INDEX_1 = 1;
        STYLEABLE_32_INDEX_1 = 1;
        STYLEABLE_48_INDEX_1 = 1;
        STYLEABLE_77_INDEX_9 = 9;
        STYLEABLE_101_INDEX_14 = 14;
        STYLEABLE_115_INDEX_6 = 6;
        STYLEABLE_127_INDEX_24 = 24;
        STYLEABLE_130_INDEX_33 = 33;
        STYLEABLE_21_INDEX_2 = 2;
        STYLEABLE_27_INDEX_3 = 3;
        STYLEABLE_88_INDEX_0 = 0;
        STYLEABLE_101_INDEX_15 = 15;
        STYLEABLE_115_INDEX_9 = 9;
        STYLEABLE_127_INDEX_25 = 25;
        STYLEABLE_130_INDEX_34 = 34;
        STYLEABLE_21_INDEX_3 = 3;
        STYLEABLE_33_INDEX_0 = 0;
        STYLEABLE_49_INDEX_0 = 0;
        STYLEABLE_73_INDEX_0 = 0;
        STYLEABLE_78_INDEX_0 = 0;
        STYLEABLE_88_INDEX_1 = 1;
        STYLEABLE_101_INDEX_16 = 16;
        STYLEABLE_115_INDEX_10 = 10;
        STYLEABLE_130_INDEX_35 = 35;
        STYLEABLE_21_INDEX_4 = 4;
        STYLEABLE_33_INDEX_1 = 1;
        STYLEABLE_49_INDEX_1 = 1;
        STYLEABLE_73_INDEX_1 = 1;
        STYLEABLE_78_INDEX_1 = 1;
        STYLEABLE_88_INDEX_2 = 2;
        STYLEABLE_101_INDEX_17 = 17;
        STYLEABLE_128_INDEX_0 = 0;
        STYLEABLE_130_INDEX_36 = 36;
        STYLEABLE_21_INDEX_5 = 5;
        STYLEABLE_29_INDEX_0 = 0;
        STYLEABLE_33_INDEX_2 = 2;
        STYLEABLE_49_INDEX_2 = 2;
        STYLEABLE_73_INDEX_2 = 2;
        STYLEABLE_78_INDEX_2 = 2;
        STYLEABLE_88_INDEX_3 = 3;
        STYLEABLE_101_INDEX_18 = 18;
        STYLEABLE_128_INDEX_1 = 1;
        STYLEABLE_130_INDEX_37 = 37;
        STYLEABLE_21_INDEX_6 = 6;
        STYLEABLE_29_INDEX_1 = 1;
        STYLEABLE_49_INDEX_3 = 3;
        STYLEABLE_73_INDEX_3 = 3;
        STYLEABLE_78_INDEX_3 = 3;
        STYLEABLE_88_INDEX_4 = 4;
        STYLEABLE_101_INDEX_19 = 19;
        STYLEABLE_128_INDEX_2 = 2;
        STYLEABLE_130_INDEX_38 = 38;
        STYLEABLE_21_INDEX_7 = 7;
        STYLEABLE_29_INDEX_2 = 2;
        STYLEABLE_34_INDEX_0 = 0;
        STYLEABLE_49_INDEX_4 = 4;
        STYLEABLE_73_INDEX_4 = 4;
        STYLEABLE_78_INDEX_4 = 4;
        STYLEABLE_101_INDEX_20 = 20;
        STYLEABLE_118_INDEX_0 = 0;
        STYLEABLE_128_INDEX_3 = 3;
        STYLEABLE_130_INDEX_39 = 39;
        STYLEABLE_21_INDEX_8 = 8;
        STYLEABLE_29_INDEX_3 = 3;
        STYLEABLE_34_INDEX_1 = 1;
        STYLEABLE_49_INDEX_5 = 5;
        STYLEABLE_73_INDEX_5 = 5;
        STYLEABLE_78_INDEX_5 = 5;
        STYLEABLE_101_INDEX_21 = 21;
        STYLEABLE_118_INDEX_1 = 1;
        STYLEABLE_128_INDEX_4 = 4;
        STYLEABLE_130_INDEX_40 = 40;
        STYLEABLE_29_INDEX_4 = 4;
        STYLEABLE_34_INDEX_2 = 2;
        STYLEABLE_49_INDEX_6 = 6;
        STYLEABLE_78_INDEX_6 = 6;
        STYLEABLE_101_INDEX_22 = 22;
        STYLEABLE_118_INDEX_2 = 2;
        STYLEABLE_128_INDEX_5 = 5;
        STYLEABLE_130_INDEX_41 = 41;
        STYLEABLE_22_INDEX_0 = 0;
        STYLEABLE_29_INDEX_5 = 5;
        STYLEABLE_34_INDEX_3 = 3;
        STYLEABLE_49_INDEX_7 = 7;
        STYLEABLE_74_INDEX_0 = 0;
        STYLEABLE_78_INDEX_7 = 7;
        STYLEABLE_101_INDEX_23 = 23;
        STYLEABLE_118_INDEX_3 = 3;
        STYLEABLE_128_INDEX_6 = 6;
        STYLEABLE_130_INDEX_42 = 42;
        STYLEABLE_22_INDEX_1 = 1;
        STYLEABLE_29_INDEX_6 = 6;
        STYLEABLE_34_INDEX_4 = 4;
        STYLEABLE_49_INDEX_8 = 8;
        STYLEABLE_74_INDEX_1 = 1;
        STYLEABLE_78_INDEX_11 = 11;
        STYLEABLE_101_INDEX_24 = 24;
        STYLEABLE_118_INDEX_4 = 4;
        STYLEABLE_128_INDEX_7 = 7;
        STYLEABLE_130_INDEX_43 = 43;
        STYLEABLE_22_INDEX_2 = 2;
        STYLEABLE_29_INDEX_7 = 7;
        STYLEABLE_34_INDEX_5 = 5;
        STYLEABLE_49_INDEX_9 = 9;
        STYLEABLE_74_INDEX_2 = 2;
        STYLEABLE_78_INDEX_12 = 12;
        STYLEABLE_101_INDEX_25 = 25;
        STYLEABLE_118_INDEX_5 = 5;
        STYLEABLE_128_INDEX_8 = 8;
        STYLEABLE_130_INDEX_44 = 44;
        STYLEABLE_22_INDEX_3 = 3;
        STYLEABLE_29_INDEX_8 = 8;
        STYLEABLE_34_INDEX_6 = 6;
        STYLEABLE_49_INDEX_10 = 10;
        STYLEABLE_74_INDEX_3 = 3;
        STYLEABLE_101_INDEX_26 = 26;
        STYLEABLE_118_INDEX_6 = 6;
        STYLEABLE_128_INDEX_9 = 9;
        STYLEABLE_130_INDEX_45 = 45;
        STYLEABLE_22_INDEX_4 = 4;
        STYLEABLE_29_INDEX_9 = 9;
        STYLEABLE_34_INDEX_7 = 7;
        STYLEABLE_49_INDEX_11 = 11;
        STYLEABLE_74_INDEX_4 = 4;
        STYLEABLE_79_INDEX_0 = 0;
        STYLEABLE_101_INDEX_27 = 27;
        STYLEABLE_118_INDEX_7 = 7;
        STYLEABLE_128_INDEX_10 = 10;
        STYLEABLE_130_INDEX_46 = 46;
        STYLEABLE_22_INDEX_5 = 5;
        STYLEABLE_29_INDEX_10 = 10;
        STYLEABLE_34_INDEX_8 = 8;
        STYLEABLE_49_INDEX_12 = 12;
        STYLEABLE_74_INDEX_5 = 5;
        STYLEABLE_79_INDEX_1 = 1;
        STYLEABLE_101_INDEX_30 = 30;
        STYLEABLE_118_INDEX_8 = 8;
        STYLEABLE_128_INDEX_12 = 12;
        STYLEABLE_130_INDEX_47 = 47;
        STYLEABLE_22_INDEX_6 = 6;
        STYLEABLE_29_INDEX_11 = 11;
        STYLEABLE_34_INDEX_9 = 9;
        STYLEABLE_49_INDEX_15 = 15;
        STYLEABLE_74_INDEX_6 = 6;
        STYLEABLE_79_INDEX_2 = 2;
        STYLEABLE_101_INDEX_31 = 31;
        STYLEABLE_118_INDEX_9 = 9;
        STYLEABLE_128_INDEX_14 = 14;
        STYLEABLE_130_INDEX_48 = 48;
        STYLEABLE_22_INDEX_7 = 7;
        STYLEABLE_29_INDEX_12 = 12;
        STYLEABLE_34_INDEX_10 = 10;
        STYLEABLE_49_INDEX_16 = 16;
        STYLEABLE_74_INDEX_7 = 7;
        STYLEABLE_79_INDEX_3 = 3;
        STYLEABLE_98_INDEX_0 = 0;
        STYLEABLE_101_INDEX_32 = 32;
        STYLEABLE_130_INDEX_49 = 49;
        STYLEABLE_22_INDEX_8 = 8;
        STYLEABLE_29_INDEX_13 = 13;
        STYLEABLE_34_INDEX_11 = 11;
        STYLEABLE_74_INDEX_8 = 8;
        STYLEABLE_79_INDEX_4 = 4;
        STYLEABLE_98_INDEX_1 = 1;
        STYLEABLE_101_INDEX_33 = 33;
        STYLEABLE_129_INDEX_0 = 0;
        STYLEABLE_130_INDEX_50 = 50;
        STYLEABLE_22_INDEX_9 = 9;
        STYLEABLE_29_INDEX_14 = 14;
        STYLEABLE_34_INDEX_12 = 12;
        STYLEABLE_50_INDEX_0 = 0;
        STYLEABLE_74_INDEX_9 = 9;
        STYLEABLE_79_INDEX_6 = 6;
        STYLEABLE_98_INDEX_2 = 2;
        STYLEABLE_101_INDEX_34 = 34;
        STYLEABLE_130_INDEX_51 = 51;
        STYLEABLE_11_INDEX_0 = 0;
        STYLEABLE_22_INDEX_10 = 10;
        STYLEABLE_29_INDEX_15 = 15;
        STYLEABLE_34_INDEX_13 = 13;
        STYLEABLE_74_INDEX_10 = 10;
        STYLEABLE_79_INDEX_7 = 7;
        STYLEABLE_98_INDEX_3 = 3;
        STYLEABLE_130_INDEX_0 = 0;
        STYLEABLE_130_INDEX_52 = 52;
        STYLEABLE_11_INDEX_1 = 1;
        STYLEABLE_22_INDEX_11 = 11;
        STYLEABLE_29_INDEX_16 = 16;
        STYLEABLE_34_INDEX_14 = 14;
        STYLEABLE_74_INDEX_11 = 11;
        STYLEABLE_79_INDEX_8 = 8;
        STYLEABLE_98_INDEX_4 = 4;
        STYLEABLE_130_INDEX_1 = 1;
        STYLEABLE_130_INDEX_53 = 53;
        STYLEABLE_11_INDEX_2 = 2;
        STYLEABLE_22_INDEX_12 = 12;
        STYLEABLE_29_INDEX_17 = 17;
        STYLEABLE_34_INDEX_15 = 15;
        STYLEABLE_74_INDEX_12 = 12;
        STYLEABLE_79_INDEX_9 = 9;
        STYLEABLE_130_INDEX_2 = 2;
        STYLEABLE_130_INDEX_54 = 54;
        STYLEABLE_11_INDEX_3 = 3;
        STYLEABLE_22_INDEX_13 = 13;
        STYLEABLE_29_INDEX_18 = 18;
        STYLEABLE_34_INDEX_16 = 16;
        STYLEABLE_74_INDEX_13 = 13;
        STYLEABLE_79_INDEX_10 = 10;
        STYLEABLE_99_INDEX_0 = 0;
        STYLEABLE_130_INDEX_3 = 3;
        STYLEABLE_130_INDEX_55 = 55;
        STYLEABLE_11_INDEX_4 = 4;
        STYLEABLE_22_INDEX_14 = 14;
        STYLEABLE_29_INDEX_19 = 19;
        STYLEABLE_34_INDEX_17 = 17;
        STYLEABLE_54_INDEX_0 = 0;
        STYLEABLE_74_INDEX_14 = 14;
        STYLEABLE_99_INDEX_1 = 1;
        STYLEABLE_130_INDEX_4 = 4;
        STYLEABLE_130_INDEX_56 = 56;
        STYLEABLE_11_INDEX_5 = 5;
        STYLEABLE_22_INDEX_15 = 15;
        STYLEABLE_29_INDEX_20 = 20;
        STYLEABLE_34_INDEX_18 = 18;
        STYLEABLE_54_INDEX_1 = 1;
        STYLEABLE_74_INDEX_15 = 15;
        STYLEABLE_99_INDEX_2 = 2;
        STYLEABLE_126_INDEX_0 = 0;
        STYLEABLE_130_INDEX_5 = 5;
        STYLEABLE_130_INDEX_59 = 59;
        STYLEABLE_11_INDEX_6 = 6;
        STYLEABLE_29_INDEX_21 = 21;
        STYLEABLE_34_INDEX_19 = 19;
        STYLEABLE_54_INDEX_2 = 2;
        STYLEABLE_74_INDEX_16 = 16;
        STYLEABLE_81_INDEX_0 = 0;
        STYLEABLE_99_INDEX_3 = 3;
        STYLEABLE_107_INDEX_0 = 0;
        STYLEABLE_126_INDEX_1 = 1;
        STYLEABLE_130_INDEX_6 = 6;
        STYLEABLE_130_INDEX_60 = 60;
        STYLEABLE_11_INDEX_7 = 7;
        STYLEABLE_23_INDEX_0 = 0;
        STYLEABLE_29_INDEX_22 = 22;
        STYLEABLE_34_INDEX_20 = 20;
        STYLEABLE_74_INDEX_19 = 19;
        STYLEABLE_81_INDEX_1 = 1;
        STYLEABLE_99_INDEX_4 = 4;
        STYLEABLE_126_INDEX_2 = 2;
        STYLEABLE_130_INDEX_7 = 7;
        STYLEABLE_130_INDEX_61 = 61;
        STYLEABLE_23_INDEX_1 = 1;
        STYLEABLE_29_INDEX_23 = 23;
        STYLEABLE_34_INDEX_21 = 21;
        STYLEABLE_74_INDEX_20 = 20;
        STYLEABLE_81_INDEX_2 = 2;
        STYLEABLE_99_INDEX_5 = 5;
        STYLEABLE_130_INDEX_8 = 8;
        STYLEABLE_130_INDEX_62 = 62;
        STYLEABLE_29_INDEX_24 = 24;
        STYLEABLE_34_INDEX_22 = 22;
        STYLEABLE_74_INDEX_21 = 21;
        STYLEABLE_81_INDEX_3 = 3;
        STYLEABLE_99_INDEX_6 = 6;
        STYLEABLE_127_INDEX_0 = 0;
        STYLEABLE_130_INDEX_9 = 9;
        STYLEABLE_130_INDEX_63 = 63;
        STYLEABLE_13_INDEX_0 = 0;
        STYLEABLE_24_INDEX_0 = 0;
        STYLEABLE_29_INDEX_25 = 25;
        STYLEABLE_34_INDEX_23 = 23;
        STYLEABLE_81_INDEX_4 = 4;
        STYLEABLE_99_INDEX_7 = 7;
        STYLEABLE_127_INDEX_1 = 1;
        STYLEABLE_130_INDEX_10 = 10;
        STYLEABLE_130_INDEX_64 = 64;
        STYLEABLE_13_INDEX_1 = 1;
        STYLEABLE_24_INDEX_1 = 1;
        STYLEABLE_29_INDEX_26 = 26;
        STYLEABLE_75_INDEX_0 = 0;
        STYLEABLE_99_INDEX_8 = 8;
        STYLEABLE_111_INDEX_0 = 0;
        STYLEABLE_127_INDEX_2 = 2;
        STYLEABLE_130_INDEX_11 = 11;
        STYLEABLE_130_INDEX_65 = 65;
        STYLEABLE_13_INDEX_2 = 2;
        STYLEABLE_24_INDEX_2 = 2;
        STYLEABLE_29_INDEX_27 = 27;
        STYLEABLE_35_INDEX_0 = 0;
        STYLEABLE_75_INDEX_1 = 1;
        STYLEABLE_82_INDEX_0 = 0;
        STYLEABLE_99_INDEX_9 = 9;
        STYLEABLE_127_INDEX_3 = 3;
        STYLEABLE_130_INDEX_12 = 12;
        STYLEABLE_130_INDEX_66 = 66;
        STYLEABLE_24_INDEX_3 = 3;
        STYLEABLE_29_INDEX_28 = 28;
        STYLEABLE_35_INDEX_1 = 1;
        STYLEABLE_60_INDEX_3 = 3;
        STYLEABLE_75_INDEX_2 = 2;
        STYLEABLE_82_INDEX_1 = 1;
        STYLEABLE_99_INDEX_10 = 10;
        STYLEABLE_112_INDEX_0 = 0;
        STYLEABLE_127_INDEX_4 = 4;
        STYLEABLE_130_INDEX_13 = 13;
        STYLEABLE_24_INDEX_4 = 4;
        STYLEABLE_29_INDEX_29 = 29;
        STYLEABLE_60_INDEX_4 = 4;
        STYLEABLE_99_INDEX_11 = 11;
        STYLEABLE_127_INDEX_5 = 5;
        STYLEABLE_130_INDEX_14 = 14;
        // This is the last index assignment. The arrays that follow do not depend on any of these
        // values, so the order of the two groups inside the block does not change the results.
        STYLEABLE_131_INDEX_0 = 0;
        // The array has 29 entries. Five of its ids, 2130968659, 2130968667, 2130969216,
        // 2130969910 and 2130970068, sit at positions 0, 1, 13, 26 and 28 here and reappear in
        // STYLEABLE_5.
        STYLEABLE_1 = new int[]{2130968659, 2130968667, 2130968668, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928,
                2130968929, 2130968978, 2130969004, 2130969005, 2130969043, 2130969216, 2130969223, 2130969253,
                2130969254, 2130969259, 2130969278, 2130969302, 2130969433, 2130969626, 2130969697, 2130969705,
                2130969706, 2130969899, 2130969910, 2130970052, 2130970068};
        // A single entry, 16842931. The same value opens STYLEABLE_43, STYLEABLE_68 and
        // STYLEABLE_101, which are separate arrays.
        STYLEABLE_2 = new int[]{16842931};
        // A single entry, 16843071, which is also position 0 of STYLEABLE_27 and position 3 of
        // STYLEABLE_130.
        STYLEABLE_3 = new int[]{16843071};
        // An empty array, not null. Its length is 0, a for-each loop over it does nothing, and
        // STYLEABLE_4[0] throws ArrayIndexOutOfBoundsException.
        STYLEABLE_4 = new int[0];
        // Six entries. Every id except 2130968850 also occurs in STYLEABLE_1, where the shared ids
        // sit at positions 0, 1, 13, 26 and 28, while here they sit at 0, 1, 3, 4 and 5.
        STYLEABLE_5 = new int[]{2130968659, 2130968667, 2130968850, 2130969216, 2130969910, 2130970068};
        STYLEABLE_6 = new int[]{2130969086, 2130969284};
        // Eight entries starting with 16842994, the same id found at position 1 of STYLEABLE_126
        // and of STYLEABLE_140.
        STYLEABLE_7 = new int[]{16842994, 2130968733, 2130968736, 2130969421, 2130969422, 2130969583, 2130969831, 2130969842};
        // Holds the same six values in the same order as STYLEABLE_121. Each initializer still
        // creates its own array, so a write to one is not seen through the other and == between
        // them is false.
        STYLEABLE_8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        STYLEABLE_9 = new int[]{16842960, 16843161};
        // Four entries beginning with 16843161. That id is position 1 of STYLEABLE_9 and the whole
        // of STYLEABLE_122.
        STYLEABLE_10 = new int[]{16843161, 16843849, 16843850, 16843851};
        // Eight entries. The first three, 16842964, 16843919 and 16844096, come before the larger
        // ids. The first of them also opens STYLEABLE_74 and STYLEABLE_138.
        STYLEABLE_11 = new int[]{16842964, 16843919, 16844096, 2130969043, 2130969087, 2130969411, 2130969412, 2130969888};
        STYLEABLE_12 = new int[]{2130969879, 2130969880, 2130969884, 2130969885};
        STYLEABLE_13 = new int[]{2130969407, 2130969408, 2130969409};
        STYLEABLE_14 = new int[0];
        STYLEABLE_15 = new int[]{16843033, 2130969868, 2130970050, 2130970051};
        STYLEABLE_16 = new int[]{16843074, 2130970044, 2130970045, 2130970046};
        STYLEABLE_17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        STYLEABLE_18 = new int[]{16842804, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130969022, 2130969023,
                2130969024, 2130969025, 2130969028, 2130969029, 2130969030, 2130969031, 2130969047, 2130969154,
                2130969194, 2130969203, 2130969329, 2130969414, 2130969957, 2130970013};
        // A long list that starts with 16842839 and 16842926 and then runs through ids from
        // 2130968579 onward. This class declares no index constants for it.
        STYLEABLE_19 = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
                2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
                2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
                2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
                2130968610, 2130968611, 2130968621, 2130968625, 2130968626, 2130968627, 2130968628, 2130968647,
                2130968704, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968738, 2130968739,
                2130968777, 2130968788, 2130968866, 2130968867, 2130968869, 2130968872, 2130968873, 2130968874,
                2130968875, 2130968896, 2130968898, 2130968909, 2130968939, 2130968999, 2130969000, 2130969001,
                2130969007, 2130969012, 2130969035, 2130969037, 2130969040, 2130969041, 2130969042, 2130969253,
                2130969272, 2130969417, 2130969418, 2130969419, 2130969420, 2130969423, 2130969424, 2130969425,
                2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969661, 2130969662,
                2130969663, 2130969696, 2130969698, 2130969715, 2130969718, 2130969719, 2130969720, 2130969779,
                2130969783, 2130969790, 2130969791, 2130969855, 2130969857, 2130969920, 2130969980, 2130969982,
                2130969983, 2130969984, 2130969986, 2130969987, 2130969988, 2130969989, 2130970001, 2130970002,
                2130970071, 2130970072, 2130970074, 2130970075, 2130970142, 2130970162, 2130970163, 2130970164,
                2130970165, 2130970166, 2130970167, 2130970168, 2130970169, 2130970170, 2130970171};
        // Twelve entries. Position 6, 2130969255, begins the second group of larger ids, and
        // STYLEABLE_20_INDEX_11 reaches the last entry, 2130970138.
        STYLEABLE_20 = new int[]{2130968661, 2130968671, 2130968672, 2130968674, 2130968675, 2130968676, 2130969255, 2130969256,
                2130969489, 2130969633, 2130970137, 2130970138};
        // Nine entries. The entry 16843065 at position 0 is the only one below 2130969221, and the
        // remaining eight are reached through constants 1 to 8.
        STYLEABLE_21 = new int[]{16843065, 2130969221, 2130969279, 2130969525, 2130969821, 2130969824, 2130970086, 2130970089,
                2130970094};
        // Sixteen entries, each named by STYLEABLE_22_INDEX_0 to STYLEABLE_22_INDEX_15. Positions
        // 2 to 8 hold the consecutive ids 2130969106 to 2130969112.
        STYLEABLE_22 = new int[]{2130968669, 2130969043, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111,
                2130969112, 2130969224, 2130969520, 2130969625, 2130969653, 2130969655, 2130969656, 2130969737};
        STYLEABLE_23 = new int[]{16843072, 2130969296};
        // The array has 22 entries. Positions 13 to 19 repeat STYLEABLE_60 in order, and positions
        // 20 and 21 repeat STYLEABLE_83. The same ids can be looked up here or in the smaller
        // sets, each with its own index constants.
        STYLEABLE_24 = new int[]{16843039, 16843040, 16843840, 2130968669, 2130968685, 2130968686, 2130968687, 2130968688,
                2130968689, 2130968691, 2130968692, 2130968693, 2130969209, 2130969441, 2130969442, 2130969443,
                2130969653, 2130969655, 2130969656, 2130969659, 2130969809, 2130969817};
        STYLEABLE_25 = new int[]{2130968629};
        STYLEABLE_26 = new int[]{2130969714, 2130969820};
        // The array has 13 entries. Its tail, 2130968930, 2130968931, 2130968933, 2130968934 and
        // 2130968936, is a subset with gaps of the first seven ids of STYLEABLE_115.
        STYLEABLE_27 = new int[]{16843071, 16843072, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757, 2130968758,
                2130968930, 2130968931, 2130968933, 2130968934, 2130968936};
        STYLEABLE_28 = new int[]{16843016, 2130968774, 2130968775, 2130968776};
        // The array has 42 entries, positions 0 to 41. The first seven, 16842804 to 16843237, are
        // the smaller ids, and positions 37 and 38 hold 2130969809 and 2130969817.
        STYLEABLE_29 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968780, 2130968781,
                2130968785, 2130968786, 2130968789, 2130968790, 2130968791, 2130968793, 2130968794, 2130968795,
                2130968796, 2130968797, 2130968798, 2130968799, 2130968804, 2130968805, 2130968806, 2130968808,
                2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130969060,
                2130969222, 2130969260, 2130969264, 2130969748, 2130969809, 2130969817, 2130969827, 2130970003,
                2130970019};
        STYLEABLE_30 = new int[]{2130968779, 2130968800, 2130968801, 2130968802, 2130969793, 2130969843, 2130969844};
        STYLEABLE_31 = new int[]{2130969280, 2130969282, 2130969283};
        STYLEABLE_32 = new int[]{2130968839, 2130968842};
        STYLEABLE_33 = new int[]{2130968840, 2130969472, 2130969796};
        // The array has 24 entries, each named by STYLEABLE_34_INDEX_0 to STYLEABLE_34_INDEX_23.
        // Positions 4 to 11 are the consecutive ids 2130969091 to 2130969098.
        STYLEABLE_34 = new int[]{2130968856, 2130968857, 2130968858, 2130968937, 2130969091, 2130969092, 2130969093, 2130969094,
                2130969095, 2130969096, 2130969097, 2130969098, 2130969105, 2130969205, 2130969493, 2130969768,
                2130969770, 2130969889, 2130970052, 2130970054, 2130970055, 2130970064, 2130970067, 2130970070};
        STYLEABLE_35 = new int[]{2130969344, 2130969345};
        STYLEABLE_36 = new int[]{16843173, 16843551, 16844359, 2130968630, 2130969325};
        STYLEABLE_37 = new int[]{16843015, 2130968730, 2130968740, 2130968741};
        // Shares long stretches with STYLEABLE_39, STYLEABLE_41 and STYLEABLE_66, including the
        // run from 2130969346 upward. STYLEABLE_41 lacks 2130969364 and 2130969387, and
        // STYLEABLE_66 lacks 2130969380, so the ids after those gaps sit at different positions in
        // different lists.
        STYLEABLE_38 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968636,
                2130968680, 2130968681, 2130968682, 2130968772, 2130968919, 2130968920, 2130969020, 2130969174,
                2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182,
                2130969183, 2130969184, 2130969185, 2130969186, 2130969188, 2130969189, 2130969190, 2130969191,
                2130969192, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352,
                2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
                2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368,
                2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376,
                2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384,
                2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969393,
                2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401,
                2130969405, 2130969410, 2130969577, 2130969578, 2130969669, 2130969680, 2130969689, 2130969709,
                2130969710, 2130969711, 2130970098, 2130970100, 2130970102, 2130970147};
        // Starts with the same id, 16842948, as STYLEABLE_38. It also carries 2130969337 and
        // 2130969406, which STYLEABLE_38 does not, so the positions in the two lists differ from
        // the first of those ids onward.
        STYLEABLE_39 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
                16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
                16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968680, 2130968681, 2130968682,
                2130968772, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968916, 2130968919,
                2130968920, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180,
                2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969188, 2130969189,
                2130969190, 2130969191, 2130969192, 2130969337, 2130969346, 2130969347, 2130969348, 2130969349,
                2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357,
                2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
                2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
                2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381,
                2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389,
                2130969390, 2130969391, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398,
                2130969399, 2130969400, 2130969401, 2130969405, 2130969406, 2130969410};
        STYLEABLE_40 = new int[]{2130968922, 2130969685};
        // The first 13 entries match STYLEABLE_38. This list then adds 16843189 and 16843190 at
        // positions 13 and 14, so 16843551 is position 13 in STYLEABLE_38 but position 15 here.
        STYLEABLE_41 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968635, 2130968636, 2130968680, 2130968681, 2130968682, 2130968772, 2130968915, 2130968919,
                2130968920, 2130968997, 2130969020, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178,
                2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186,
                2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969346, 2130969347, 2130969348,
                2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356,
                2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969365,
                2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
                2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381,
                2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969388, 2130969389, 2130969390,
                2130969391, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399,
                2130969400, 2130969401, 2130969405, 2130969410, 2130969577, 2130969578, 2130969669, 2130969680,
                2130969689, 2130969711, 2130970100, 2130970102};
        STYLEABLE_42 = new int[]{2130969324, 2130969887};
        STYLEABLE_43 = new int[]{16842931, 2130969340, 2130969341, 2130969342, 2130969392, 2130969403, 2130969404};
        STYLEABLE_44 = new int[]{2130968645, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968979,
                2130968980, 2130968981, 2130969522};
        STYLEABLE_45 = new int[]{2130968642, 2130968643, 2130968677, 2130968865, 2130969027, 2130969208, 2130969854, 2130970029};
        // The single id 2130969043. It also turns up at varying positions in, for instance,
        // STYLEABLE_1, STYLEABLE_11, STYLEABLE_22, STYLEABLE_47, STYLEABLE_49, STYLEABLE_74,
        // STYLEABLE_99, STYLEABLE_101 and STYLEABLE_118.
        STYLEABLE_46 = new int[]{2130969043};
        STYLEABLE_47 = new int[]{2130968853, 2130969043, 2130969099, 2130969222, 2130969827, 2130969836};
        STYLEABLE_48 = new int[]{2130968683, 2130968684};
        STYLEABLE_49 = new int[]{16842766, 2130968669, 2130968670, 2130968701, 2130969043, 2130969060, 2130969113, 2130969114,
                2130969222, 2130969258, 2130969492, 2130969703, 2130969748, 2130969809, 2130969817, 2130969827,
                2130970120};
        STYLEABLE_50 = new int[]{2130968683};
        STYLEABLE_51 = new int[]{2130968913, 2130969257, 2130969313, 2130969415, 2130970139};
        STYLEABLE_52 = new int[]{2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201};
        STYLEABLE_53 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969193, 2130969202, 2130969203, 2130969204,
                2130970107};
        STYLEABLE_54 = new int[]{16843017, 16843264, 2130969206};
        // The id 16842961 is position 2 here but position 1 in STYLEABLE_56, which is this list
        // with 16842960 removed. Code that picks one of the two sets must use positions from that
        // same set.
        STYLEABLE_55 = new int[]{16842755, 16842960, 16842961};
        STYLEABLE_56 = new int[]{16842755, 16842961};
        STYLEABLE_57 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        STYLEABLE_58 = new int[]{16843173, 16844052};
        STYLEABLE_59 = new int[]{2130968632, 2130968698, 2130968722, 2130968938, 2130968969, 2130969273, 2130969274, 2130969275,
                2130969276, 2130969651, 2130969757, 2130969758, 2130969761, 2130970155};
        // Seven entries, equal in order to positions 13 to 19 of STYLEABLE_24. Only positions 3 to
        // 5 have constants.
        STYLEABLE_60 = new int[]{2130969441, 2130969442, 2130969443, 2130969653, 2130969655, 2130969656, 2130969659};
        // The array has 19 entries. First come the ten consecutive ids 16843551 to 16843560, then
        // 16843770 and 16843840, then seven larger ids ending with 2130970098, 2130970100 and
        // 2130970102.
        STYLEABLE_61 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130968971, 2130969207, 2130969577, 2130969579, 2130970098, 2130970100,
                2130970102};
        // The array has 21 entries, and the first 16 match STYLEABLE_64 exactly. After that, this
        // list has 2130970157 to 2130970161, while STYLEABLE_64 has 2130970156 to 2130970160. So
        // 2130970157 is position 16 here and position 17 there.
        STYLEABLE_62 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968971, 2130969207, 2130969577, 2130969579, 2130970100, 2130970102, 2130970157,
                2130970158, 2130970159, 2130970160, 2130970161};
        STYLEABLE_63 = new int[]{2130968971, 2130969020, 2130969207, 2130969322, 2130969579, 2130969669, 2130969674, 2130969675,
                2130969676, 2130969677, 2130969845, 2130970100};
        STYLEABLE_64 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968971, 2130969207, 2130969577, 2130969579, 2130970100, 2130970102, 2130970156,
                2130970157, 2130970158, 2130970159, 2130970160};
        STYLEABLE_65 = new int[]{2130969207, 2130969579, 2130969580, 2130969581, 2130969637, 2130969639, 2130969640, 2130970104,
                2130970105, 2130970106, 2130970144, 2130970145, 2130970146};
        STYLEABLE_66 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130968680, 2130968681, 2130968682, 2130968772, 2130968919, 2130968920, 2130969346, 2130969347,
                2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355,
                2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363,
                2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371,
                2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379,
                2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388,
                2130969389, 2130969390, 2130969391, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397,
                2130969398, 2130969399, 2130969400, 2130969401, 2130969405, 2130969410, 2130969491, 2130969495,
                2130969524, 2130969528};
        STYLEABLE_67 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969005, 2130969010, 2130969518, 2130969825};
        STYLEABLE_68 = new int[]{16842931, 16842996, 16842997, 16843137};
        STYLEABLE_69 = new int[]{2130969277, 2130969281};
        STYLEABLE_70 = new int[]{16843436, 16843437};
        STYLEABLE_71 = new int[]{2130968662, 2130968663, 2130968664, 2130968665};
        STYLEABLE_72 = new int[]{2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449};
        STYLEABLE_73 = new int[]{16843296, 16843916, 2130969838, 2130969839, 2130969840, 2130969841};
        STYLEABLE_74 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968669, 2130968670, 2130968947,
                2130969043, 2130969259, 2130969261, 2130969262, 2130969263, 2130969265, 2130969266, 2130969748,
                2130969809, 2130969817, 2130969890, 2130969891, 2130970069};
        STYLEABLE_75 = new int[]{2130968778, 2130969793, 2130969844};
        // Ten entries: 16843277 at position 0, then 2130968985 to 2130968988 at positions 1 to 4.
        // Constants cover positions 1 to 4 and 6 to 9.
        STYLEABLE_76 = new int[]{16843277, 2130968985, 2130968986, 2130968987, 2130968988, 2130969631, 2130969717, 2130970172,
                2130970173, 2130970174};
        STYLEABLE_77 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969294, 2130969306, 2130969307, 2130969314,
                2130969315, 2130969319};
        STYLEABLE_78 = new int[]{16843237, 2130968755, 2130968780, 2130968782, 2130968783, 2130968784, 2130968785, 2130969748,
                2130969809, 2130969817, 2130969881, 2130969890, 2130969891};
        STYLEABLE_79 = new int[]{16843015, 2130968730, 2130968732, 2130968734, 2130968735, 2130968740, 2130968770, 2130968787,
                2130969062, 2130969068, 2130970121};
        STYLEABLE_80 = new int[]{2130969882, 2130969883};
        STYLEABLE_81 = new int[]{2130969006, 2130969008, 2130969009, 2130969011, 2130969330};
        STYLEABLE_82 = new int[]{2130968740, 2130970121};
        STYLEABLE_83 = new int[]{2130969809, 2130969817};
        STYLEABLE_84 = new int[]{2130970032, 2130970033, 2130970034, 2130970090, 2130970091, 2130970092};
        // STYLEABLE_85 and STYLEABLE_86 differ only at position 0, where they hold 16843958 and
        // 16842804. Positions 1 and 2 hold 16844159 and 2130969414 in both, so
        // STYLEABLE_85_INDEX_1 and STYLEABLE_86_INDEX_1 both equal 1 and read the same id.
        STYLEABLE_85 = new int[]{16843958, 16844159, 2130969414};
        STYLEABLE_86 = new int[]{16842804, 16844159, 2130969414};
        STYLEABLE_87 = new int[]{2130968841, 2130969323};
        STYLEABLE_88 = new int[]{2130969434, 2130969436, 2130969625, 2130969900, 2130970053};
        STYLEABLE_89 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        STYLEABLE_90 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968618, 2130968631, 2130968923,
                2130969265, 2130969266, 2130969634, 2130969822, 2130970077};
        STYLEABLE_91 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969702, 2130969893};
        STYLEABLE_92 = new int[]{2130969530, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535};
        STYLEABLE_93 = new int[]{2130968635, 2130968636, 2130969020, 2130969576, 2130969578, 2130969669, 2130969709, 2130969710,
                2130969711, 2130970100};
        STYLEABLE_94 = new int[]{2130969638, 2130969641};
        STYLEABLE_95 = new int[]{2130968639, 2130968970, 2130969337, 2130969537, 2130969577, 2130969828};
        STYLEABLE_96 = new int[]{2130968990, 2130969338};
        STYLEABLE_97 = new int[]{2130969953, 2130969954, 2130969955};
        STYLEABLE_98 = new int[]{16843093, 16843097, 16843173, 2130969440, 2130969809};
        STYLEABLE_99 = new int[]{2130968669, 2130969043, 2130969292, 2130969293, 2130969298, 2130969299, 2130969303, 2130969304,
                2130969305, 2130969317, 2130969318, 2130969319, 2130969328, 2130969519};
        STYLEABLE_100 = new int[]{2130969215, 2130969301, 2130969521, 2130969653, 2130969659};
        // The array has 35 entries, positions 0 to 34, and constants cover 0 to 27 and 30 to 34.
        // The ids 2130969008 and 2130969009 at positions 5 and 6 also appear at positions 1 and 2
        // of STYLEABLE_81.
        STYLEABLE_101 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968706, 2130969008, 2130969009, 2130969033,
                2130969043, 2130969215, 2130969293, 2130969295, 2130969297, 2130969298, 2130969299, 2130969300,
                2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312,
                2130969316, 2130969319, 2130969320, 2130969519, 2130969809, 2130969817, 2130969894, 2130969895,
                2130969896, 2130969897, 2130970078};
        STYLEABLE_102 = new int[]{2130968837, 2130969951};
        STYLEABLE_103 = new int[]{2130968646, 2130969013, 2130969014, 2130969015, 2130969413, 2130969486, 2130969494, 2130969582,
                2130969629, 2130969643, 2130969756, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867,
                2130970079, 2130970080, 2130970083};
        STYLEABLE_104 = new int[]{16843126, 16843465, 2130969650};
        STYLEABLE_105 = new int[]{2130969878};
        STYLEABLE_106 = new int[]{16842972, 16843551, 2130969380, 2130969577, 2130970147};
        STYLEABLE_107 = new int[]{2130969472};
        STYLEABLE_108 = new int[]{2130969526, 2130970126};
        STYLEABLE_109 = new int[]{2130969652, 2130969658};
        STYLEABLE_110 = new int[]{16842948, 16842987, 16842993, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
                2130969339, 2130969746, 2130969853, 2130969869};
        STYLEABLE_111 = new int[]{2130969285};
        STYLEABLE_112 = new int[]{2130968690};
        STYLEABLE_113 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968843, 2130968914, 2130968992, 2130969210,
                2130969267, 2130969336, 2130969712, 2130969713, 2130969777, 2130969778, 2130969898, 2130969914,
                2130970148};
        STYLEABLE_114 = new int[]{2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968948, 2130968949, 2130968950,
                2130968951, 2130968952};
        // Eleven entries: the seven consecutive ids 2130968930 to 2130968936, then 2130969809,
        // 2130969817, 2130969890 and 2130969891. Constants exist for positions 0 to 6 and for 9
        // and 10.
        STYLEABLE_115 = new int[]{2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130969809,
                2130969817, 2130969890, 2130969891};
        STYLEABLE_116 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969212, 2130969213, 2130969326, 2130969327,
                2130970030, 2130970031, 2130970035, 2130970036, 2130970037, 2130970041, 2130970042, 2130970043,
                2130970047, 2130970086, 2130970087, 2130970088, 2130970093};
        STYLEABLE_117 = new int[]{2130969848, 2130969849, 2130969850};
        STYLEABLE_118 = new int[]{16843039, 2130968617, 2130968637, 2130968666, 2130968669, 2130968670, 2130969043, 2130969487,
                2130969809, 2130969817};
        STYLEABLE_119 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969697};
        STYLEABLE_120 = new int[]{16842960, 2130968921};
        STYLEABLE_121 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        STYLEABLE_122 = new int[]{16843161};
        STYLEABLE_123 = new int[]{2130968993};
        STYLEABLE_124 = new int[]{16843044, 16843045, 16843074, 2130969829, 2130969862, 2130969918, 2130969919, 2130969921,
                2130970038, 2130970039, 2130970040, 2130970085, 2130970095, 2130970096};
        STYLEABLE_125 = new int[]{2130970121};
        STYLEABLE_126 = new int[]{16842754, 16842994, 16843087};
        // The array has 26 entries, each named by a constant from 0 to 25. The list skips
        // 2130969924, 2130969945 and 2130969947, so from position 2 onward the position is smaller
        // than the id's distance from 2130969922.
        STYLEABLE_127 = new int[]{2130969922, 2130969923, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930,
                2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938,
                2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944, 2130969946, 2130969948,
                2130969949, 2130969950};
        STYLEABLE_128 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969194, 2130969203, 2130969957, 2130970013};
        STYLEABLE_129 = new int[]{2130970008};
        // The array has 67 entries, positions 0 to 66, and constants cover 0 to 56 and 59 to 66.
        // The first seven entries are the smaller ids 16842766 to 16843098, and the run from
        // 2130968711 to 2130968721 fills positions 7 to 17.
        STYLEABLE_130 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968711, 2130968712,
                2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720,
                2130968721, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130969052,
                2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969063, 2130969064, 2130969065,
                2130969066, 2130969067, 2130969069, 2130969070, 2130969088, 2130969217, 2130969218, 2130969219,
                2130969220, 2130969228, 2130969229, 2130969230, 2130969231, 2130969664, 2130969665, 2130969666,
                2130969667, 2130969668, 2130969682, 2130969683, 2130969684, 2130969699, 2130969700, 2130969701,
                2130969809, 2130969817, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969911,
                2130969912, 2130969913};
        STYLEABLE_131 = new int[]{16842804, 2130969058, 2130969059};
        STYLEABLE_132 = new int[]{16842927, 16843072, 2130968731, 2130968851, 2130968852, 2130968924, 2130968925, 2130968926,
                2130968927, 2130968928, 2130968929, 2130969433, 2130969435, 2130969488, 2130969519, 2130969623,
                2130969624, 2130969697, 2130969899, 2130969908, 2130969909, 2130970052, 2130970057, 2130970058,
                2130970059, 2130970060, 2130970061, 2130970062, 2130970065, 2130970066};
        STYLEABLE_133 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968669};
        STYLEABLE_134 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130970098};
        STYLEABLE_135 = new int[]{16842960, 2130968654, 2130968917, 2130968918, 2130969038, 2130969338, 2130969574, 2130969669,
                2130969870, 2130970099, 2130970101};
        STYLEABLE_136 = new int[]{2130968921, 2130969733, 2130969734, 2130969735, 2130969736};
        STYLEABLE_137 = new int[]{16842752, 16842970, 2130969654, 2130969657, 2130970028};
        STYLEABLE_138 = new int[]{16842964, 2130968669, 2130968670};
        // A single entry, 16842948, the same id that opens STYLEABLE_38, STYLEABLE_39,
        // STYLEABLE_41, STYLEABLE_66 and STYLEABLE_110.
        STYLEABLE_139 = new int[]{16842948};
        // This is the last array assigned. Once it runs, class initialization is complete, and
        // Java guarantees that any thread that then uses the class sees every value set in this
        // block.
        STYLEABLE_140 = new int[]{16842960, 16842994, 16842995};
    }
}
