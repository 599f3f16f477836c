/*
 * Holds fixed tables of integer attribute ids, grouped into int arrays named ATTRS_n, plus int
 * constants that each name one position inside one of those arrays. A caller pairs an array with
 * the constants that share its n, so ATTRS_29[ATTRS_29_INDEX_2] picks 16842904, the third id of
 * that set. There are no methods and no instance state; every member is static and set once, when
 * the class is first used. No constant holds a reference to its array, so only the naming ties the
 * two together. Each constant stays correct only while its array keeps its present order and
 * length.
 */
package app.resources;

/**
 * Sets of styleable attribute ids. Each ATTRS_n_INDEX_i constant is the position
 * of an attribute inside the set ATTRS_n.
 */
public final class ResourceIds {
    /**
     * ATTRS_29_INDEX_2 is a compile-time constant. Java copies the value 2 into every class that
     * reads it, so a change here reaches callers only when they are recompiled, and reading it
     * does not initialize this class. The index constants are declared interleaved across many
     * sets, and that order has no effect. In every constant shown, the value equals the number
     * written after INDEX, so the name always states the position it selects.
     */
    public static final int ATTRS_29_INDEX_2 = 2;
    /**
     * Pairs with ATTRS_77, which holds ten ids. ATTRS_77[4] is 2130969285, the first id after
     * 16843191 to 16843194 at positions 0 to 3. ATTRS_74 holds those same four ids at positions 1
     * to 4, so an ATTRS_77 index used on ATTRS_74 picks the neighbouring id instead.
     */
    public static final int ATTRS_77_INDEX_4 = 4;
    /**
     * Selects 2130968713. ATTRS_130 opens with seven ids, 16842766 to 16843098, at positions 0 to
     * 6. The next id, 2130968708, sits at 7, and the ids run up by one from there, so 2130968713
     * lands at 7 + 5 = 12.
     */
    public static final int ATTRS_130_INDEX_12 = 12;
    /**
     * Position 66 is the last slot of ATTRS_130, which holds 67 ids, so this selects 2130969799.
     * Any value of 67 or more used on that array throws ArrayIndexOutOfBoundsException rather than
     * returning an id.
     */
    public static final int ATTRS_130_INDEX_66 = 66;
    public static final int ATTRS_29_INDEX_3 = 3;
    public static final int ATTRS_77_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_13 = 13;
    public static final int ATTRS_29_INDEX_4 = 4;
    public static final int ATTRS_77_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_14 = 14;
    /**
     * ATTRS_131 has exactly three entries, {16842804, 2130969077, 2130969078}, and its constants
     * cover positions 0 through 2. ATTRS_131[ATTRS_131_INDEX_0] yields 16842804, and adding an
     * entry anywhere but the end would move the ids reached by INDEX_1 and INDEX_2.
     */
    public static final int ATTRS_131_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_5 = 5;
    public static final int ATTRS_77_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_15 = 15;
    public static final int ATTRS_131_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_6 = 6;
    public static final int ATTRS_77_INDEX_8 = 8;
    /**
     * ATTRS_118[0] is 16843039. The id 2130969065 sits at position 6 in ATTRS_118, at 1 in
     * ATTRS_99 and at 3 in ATTRS_11. A position found in one set therefore says nothing about
     * another set that holds the same id.
     */
    public static final int ATTRS_118_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_16 = 16;
    public static final int ATTRS_131_INDEX_2 = 2;
    /**
     * ATTRS_20 holds twelve ids, and its constants run from 0 through 11.
     * ATTRS_20[ATTRS_20_INDEX_0] is 2130968666, and INDEX_11 reaches the last one, 2130969995.
     */
    public static final int ATTRS_20_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_7 = 7;
    public static final int ATTRS_77_INDEX_9 = 9;
    /**
     * ATTRS_98 has five entries, and ATTRS_98_INDEX_0 picks 16843093. Its last id, 2130969713 at
     * position 4, also appears at ATTRS_83[0], ATTRS_24[20], ATTRS_29[37] and ATTRS_130[57]: one
     * id, five different positions.
     */
    public static final int ATTRS_98_INDEX_0 = 0;
    public static final int ATTRS_118_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_17 = 17;
    public static final int ATTRS_20_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_8 = 8;
    public static final int ATTRS_98_INDEX_1 = 1;
    public static final int ATTRS_118_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_18 = 18;
    public static final int ATTRS_20_INDEX_2 = 2;
    public static final int ATTRS_29_INDEX_9 = 9;
    /**
     * ATTRS_73 holds six ids, {16843296, 16843916, 2130969738, 2130969739, 2130969740,
     * 2130969741}. Index 0 gives 16843296, and index 5 gives the last, 2130969741.
     */
    public static final int ATTRS_73_INDEX_0 = 0;
    /**
     * ATTRS_78[0] is 16843237. ATTRS_78[2] is 2130968774, which ATTRS_29 keeps at position 7, so a
     * shared id never implies a shared index constant.
     */
    public static final int ATTRS_78_INDEX_0 = 0;
    public static final int ATTRS_98_INDEX_2 = 2;
    public static final int ATTRS_118_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_19 = 19;
    public static final int ATTRS_20_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_10 = 10;
    public static final int ATTRS_73_INDEX_1 = 1;
    public static final int ATTRS_78_INDEX_1 = 1;
    public static final int ATTRS_98_INDEX_3 = 3;
    public static final int ATTRS_118_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_20 = 20;
    public static final int ATTRS_20_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_11 = 11;
    public static final int ATTRS_73_INDEX_2 = 2;
    public static final int ATTRS_78_INDEX_2 = 2;
    public static final int ATTRS_98_INDEX_4 = 4;
    public static final int ATTRS_118_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_21 = 21;
    public static final int ATTRS_20_INDEX_5 = 5;
    public static final int ATTRS_29_INDEX_12 = 12;
    public static final int ATTRS_73_INDEX_3 = 3;
    public static final int ATTRS_78_INDEX_3 = 3;
    public static final int ATTRS_118_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_22 = 22;
    public static final int ATTRS_20_INDEX_6 = 6;
    public static final int ATTRS_29_INDEX_13 = 13;
    public static final int ATTRS_73_INDEX_4 = 4;
    public static final int ATTRS_78_INDEX_4 = 4;
    /**
     * ATTRS_99 holds fourteen ids in ascending order. Index 0 gives 2130968674, and index 13 gives
     * the last, 2130969507.
     */
    public static final int ATTRS_99_INDEX_0 = 0;
    public static final int ATTRS_118_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_23 = 23;
    public static final int ATTRS_20_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_14 = 14;
    public static final int ATTRS_73_INDEX_5 = 5;
    public static final int ATTRS_78_INDEX_5 = 5;
    public static final int ATTRS_99_INDEX_1 = 1;
    public static final int ATTRS_118_INDEX_8 = 8;
    public static final int ATTRS_130_INDEX_24 = 24;
    public static final int ATTRS_20_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_15 = 15;
    /**
     * ATTRS_48 is {2130968686, 2130968687}. ATTRS_50 is {2130968686}, so ATTRS_48_INDEX_0 and
     * ATTRS_50_INDEX_0 reach the same id through two different arrays.
     */
    public static final int ATTRS_48_INDEX_0 = 0;
    public static final int ATTRS_78_INDEX_6 = 6;
    public static final int ATTRS_99_INDEX_2 = 2;
    public static final int ATTRS_118_INDEX_9 = 9;
    public static final int ATTRS_130_INDEX_25 = 25;
    public static final int ATTRS_20_INDEX_9 = 9;
    public static final int ATTRS_29_INDEX_16 = 16;
    public static final int ATTRS_48_INDEX_1 = 1;
    /**
     * ATTRS_74 holds 22 ids. Index 0 gives 16842964, and index 6 gives 2130968674, the first id
     * above the six smaller ones.
     */
    public static final int ATTRS_74_INDEX_0 = 0;
    public static final int ATTRS_78_INDEX_7 = 7;
    public static final int ATTRS_99_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_26 = 26;
    public static final int ATTRS_20_INDEX_10 = 10;
    public static final int ATTRS_29_INDEX_17 = 17;
    public static final int ATTRS_74_INDEX_1 = 1;
    /**
     * Selects 2130969784 from ATTRS_78, the second-to-last of its thirteen entries. ATTRS_74 holds
     * the same id at position 19.
     */
    public static final int ATTRS_78_INDEX_11 = 11;
    public static final int ATTRS_99_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_27 = 27;
    public static final int ATTRS_20_INDEX_11 = 11;
    public static final int ATTRS_29_INDEX_18 = 18;
    /**
     * ATTRS_49 holds seventeen ids. Index 0 gives 16842766, and 2130969065 sits at position 4
     * here.
     */
    public static final int ATTRS_49_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_2 = 2;
    public static final int ATTRS_78_INDEX_12 = 12;
    public static final int ATTRS_99_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_28 = 28;
    public static final int ATTRS_29_INDEX_19 = 19;
    public static final int ATTRS_49_INDEX_1 = 1;
    public static final int ATTRS_74_INDEX_3 = 3;
    public static final int ATTRS_99_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_29 = 29;
    public static final int ATTRS_29_INDEX_20 = 20;
    public static final int ATTRS_49_INDEX_2 = 2;
    public static final int ATTRS_74_INDEX_4 = 4;
    /**
     * ATTRS_79 holds eleven ids and begins with 16843015, as ATTRS_37 does. The two sets also
     * share 2130968725 at position 1. 2130968735, however, sits at 2 in ATTRS_37 but at 5 in
     * ATTRS_79.
     */
    public static final int ATTRS_79_INDEX_0 = 0;
    public static final int ATTRS_99_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_30 = 30;
    public static final int ATTRS_29_INDEX_21 = 21;
    public static final int ATTRS_49_INDEX_3 = 3;
    public static final int ATTRS_74_INDEX_5 = 5;
    public static final int ATTRS_79_INDEX_1 = 1;
    public static final int ATTRS_99_INDEX_8 = 8;
    public static final int ATTRS_130_INDEX_31 = 31;
    /**
     * ATTRS_23 is {16843072, 2130969287}. Index 0 gives 16843072, and index 1 gives 2130969287,
     * the array's last slot.
     */
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_22 = 22;
    public static final int ATTRS_49_INDEX_4 = 4;
    public static final int ATTRS_74_INDEX_6 = 6;
    public static final int ATTRS_79_INDEX_2 = 2;
    public static final int ATTRS_99_INDEX_9 = 9;
    public static final int ATTRS_130_INDEX_32 = 32;
    public static final int ATTRS_23_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_23 = 23;
    public static final int ATTRS_49_INDEX_5 = 5;
    public static final int ATTRS_74_INDEX_7 = 7;
    public static final int ATTRS_79_INDEX_3 = 3;
    public static final int ATTRS_99_INDEX_10 = 10;
    public static final int ATTRS_130_INDEX_33 = 33;
    public static final int ATTRS_29_INDEX_24 = 24;
    public static final int ATTRS_49_INDEX_6 = 6;
    public static final int ATTRS_74_INDEX_8 = 8;
    public static final int ATTRS_79_INDEX_4 = 4;
    public static final int ATTRS_99_INDEX_11 = 11;
    public static final int ATTRS_130_INDEX_34 = 34;
    /**
     * ATTRS_24 holds 22 ids. Its first three, 16843039, 16843040 and 16843840, take positions 0 to
     * 2, so ATTRS_24_INDEX_0 picks 16843039.
     */
    public static final int ATTRS_24_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_25 = 25;
    public static final int ATTRS_49_INDEX_7 = 7;
    public static final int ATTRS_74_INDEX_9 = 9;
    public static final int ATTRS_79_INDEX_6 = 6;
    public static final int ATTRS_99_INDEX_12 = 12;
    public static final int ATTRS_130_INDEX_35 = 35;
    public static final int ATTRS_24_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_26 = 26;
    public static final int ATTRS_49_INDEX_8 = 8;
    public static final int ATTRS_74_INDEX_10 = 10;
    public static final int ATTRS_79_INDEX_7 = 7;
    public static final int ATTRS_99_INDEX_13 = 13;
    /**
     * ATTRS_128 holds sixteen ids. Positions 0 to 11 carry the ids 16842901 to 16844165, and the
     * remaining four follow from position 12.
     */
    public static final int ATTRS_128_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_36 = 36;
    public static final int ATTRS_24_INDEX_2 = 2;
    public static final int ATTRS_29_INDEX_27 = 27;
    public static final int ATTRS_49_INDEX_9 = 9;
    public static final int ATTRS_74_INDEX_11 = 11;
    public static final int ATTRS_79_INDEX_8 = 8;
    public static final int ATTRS_128_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_37 = 37;
    public static final int ATTRS_24_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_28 = 28;
    public static final int ATTRS_49_INDEX_10 = 10;
    public static final int ATTRS_74_INDEX_12 = 12;
    public static final int ATTRS_79_INDEX_9 = 9;
    public static final int ATTRS_128_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_38 = 38;
    public static final int ATTRS_24_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_29 = 29;
    public static final int ATTRS_49_INDEX_11 = 11;
    public static final int ATTRS_74_INDEX_13 = 13;
    public static final int ATTRS_79_INDEX_10 = 10;
    public static final int ATTRS_128_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_39 = 39;
    public static final int ATTRS_24_INDEX_5 = 5;
    public static final int ATTRS_29_INDEX_30 = 30;
    public static final int ATTRS_49_INDEX_12 = 12;
    public static final int ATTRS_74_INDEX_14 = 14;
    public static final int ATTRS_128_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_40 = 40;
    public static final int ATTRS_24_INDEX_6 = 6;
    public static final int ATTRS_29_INDEX_31 = 31;
    /**
     * Selects 2130969733 from ATTRS_49. The next slot, 16, is its last entry, 2130969990.
     */
    public static final int ATTRS_49_INDEX_15 = 15;
    public static final int ATTRS_74_INDEX_15 = 15;
    public static final int ATTRS_128_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_41 = 41;
    public static final int ATTRS_24_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_32 = 32;
    public static final int ATTRS_49_INDEX_16 = 16;
    public static final int ATTRS_74_INDEX_16 = 16;
    public static final int ATTRS_128_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_42 = 42;
    public static final int ATTRS_24_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_33 = 33;
    /**
     * ATTRS_74[19] is 2130969784, the same id that ATTRS_78_INDEX_11 reaches in ATTRS_78.
     */
    public static final int ATTRS_74_INDEX_19 = 19;
    /**
     * ATTRS_82 is {2130968735, 2130969991}. These equal ATTRS_79[5] and ATTRS_79[10], so each set
     * needs its own constants.
     */
    public static final int ATTRS_82_INDEX_0 = 0;
    public static final int ATTRS_128_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_43 = 43;
    public static final int ATTRS_24_INDEX_9 = 9;
    public static final int ATTRS_29_INDEX_34 = 34;
    /**
     * ATTRS_50 has a single entry, so 0 is its only valid index.
     */
    public static final int ATTRS_50_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_20 = 20;
    public static final int ATTRS_82_INDEX_1 = 1;
    public static final int ATTRS_128_INDEX_8 = 8;
    public static final int ATTRS_130_INDEX_44 = 44;
    public static final int ATTRS_24_INDEX_10 = 10;
    public static final int ATTRS_29_INDEX_35 = 35;
    public static final int ATTRS_74_INDEX_21 = 21;
    /**
     * ATTRS_107 is {2130969479}. That id is also ATTRS_33[1], which ATTRS_33_INDEX_1 reaches.
     */
    public static final int ATTRS_107_INDEX_0 = 0;
    public static final int ATTRS_128_INDEX_9 = 9;
    public static final int ATTRS_130_INDEX_45 = 45;
    public static final int ATTRS_24_INDEX_11 = 11;
    public static final int ATTRS_29_INDEX_36 = 36;
    public static final int ATTRS_83_INDEX_0 = 0;
    public static final int ATTRS_128_INDEX_10 = 10;
    public static final int ATTRS_130_INDEX_46 = 46;
    public static final int ATTRS_24_INDEX_12 = 12;
    public static final int ATTRS_29_INDEX_37 = 37;
    public static final int ATTRS_75_INDEX_0 = 0;
    public static final int ATTRS_83_INDEX_1 = 1;
    /**
     * Selects 2130969164. The twelve ids 16842901 to 16844165 fill positions 0 to 11 of ATTRS_128,
     * so the first larger id starts at 12.
     */
    public static final int ATTRS_128_INDEX_12 = 12;
    public static final int ATTRS_130_INDEX_47 = 47;
    public static final int ATTRS_24_INDEX_13 = 13;
    public static final int ATTRS_29_INDEX_39 = 39;
    public static final int ATTRS_75_INDEX_1 = 1;
    public static final int ATTRS_128_INDEX_14 = 14;
    public static final int ATTRS_130_INDEX_48 = 48;
    /**
     * ATTRS_11 holds eight ids. Index 0 gives 16842964, and 2130969065 sits at 3.
     */
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_14 = 14;
    public static final int ATTRS_29_INDEX_40 = 40;
    /**
     * ATTRS_54 is {16843017, 16843264, 2130969176}. Its constants span 0 to 2, the whole array.
     */
    public static final int ATTRS_54_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_49 = 49;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_15 = 15;
    public static final int ATTRS_29_INDEX_41 = 41;
    public static final int ATTRS_54_INDEX_1 = 1;
    /**
     * ATTRS_85 and ATTRS_86 differ only at position 0: 16843958 against 16842804. Their indices 1
     * and 2 pick the same ids, 16844159 and 2130969415.
     */
    public static final int ATTRS_85_INDEX_0 = 0;
    public static final int ATTRS_129_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_50 = 50;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_24_INDEX_16 = 16;
    public static final int ATTRS_54_INDEX_2 = 2;
    /**
     * ATTRS_76[1] is 2130968983. Position 0 holds 16843277.
     */
    public static final int ATTRS_76_INDEX_1 = 1;
    public static final int ATTRS_85_INDEX_1 = 1;
    public static final int ATTRS_112_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_51 = 51;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_17 = 17;
    public static final int ATTRS_76_INDEX_2 = 2;
    public static final int ATTRS_85_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_52 = 52;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_24_INDEX_18 = 18;
    public static final int ATTRS_76_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_53 = 53;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_24_INDEX_19 = 19;
    /**
     * ATTRS_32 is {2130968813, 2130968816}. Index 0 gives 2130968813.
     */
    public static final int ATTRS_32_INDEX_0 = 0;
    public static final int ATTRS_76_INDEX_4 = 4;
    public static final int ATTRS_86_INDEX_0 = 0;
    /**
     * ATTRS_114 holds ten ids from 2130968913 upward but skips 2130968918. Index 4 gives
     * 2130968917 and index 5 gives 2130968919. A position can't be computed by subtracting the
     * first id.
     */
    public static final int ATTRS_114_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_54 = 54;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_24_INDEX_20 = 20;
    public static final int ATTRS_32_INDEX_1 = 1;
    public static final int ATTRS_76_INDEX_6 = 6;
    public static final int ATTRS_86_INDEX_1 = 1;
    public static final int ATTRS_114_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_55 = 55;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_76_INDEX_7 = 7;
    public static final int ATTRS_86_INDEX_2 = 2;
    public static final int ATTRS_114_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_56 = 56;
    public static final int ATTRS_33_INDEX_0 = 0;
    public static final int ATTRS_76_INDEX_8 = 8;
    public static final int ATTRS_114_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_59 = 59;
    public static final int ATTRS_33_INDEX_1 = 1;
    public static final int ATTRS_76_INDEX_9 = 9;
    public static final int ATTRS_114_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_60 = 60;
    /**
     * ATTRS_13 is {2130969406, 2130969407, 2130969408}. Its three constants cover the whole array.
     */
    public static final int ATTRS_13_INDEX_0 = 0;
    /**
     * ATTRS_27[3] is 2130968749. Positions 0 and 1 hold 16843071 and 16843072, and 2130968748 sits
     * at 2.
     */
    public static final int ATTRS_27_INDEX_3 = 3;
    public static final int ATTRS_33_INDEX_2 = 2;
    public static final int ATTRS_114_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_61 = 61;
    public static final int ATTRS_13_INDEX_1 = 1;
    public static final int ATTRS_77_INDEX_0 = 0;
    public static final int ATTRS_114_INDEX_6 = 6;
    public static final int ATTRS_130_INDEX_8 = 8;
    public static final int ATTRS_130_INDEX_62 = 62;
    public static final int ATTRS_13_INDEX_2 = 2;
    public static final int ATTRS_77_INDEX_1 = 1;
    public static final int ATTRS_114_INDEX_7 = 7;
    public static final int ATTRS_130_INDEX_9 = 9;
    public static final int ATTRS_130_INDEX_63 = 63;
    public static final int ATTRS_29_INDEX_0 = 0;
    /**
     * ATTRS_35 is {2130969336, 2130969337}. Index 0 gives the first id and index 1 the second.
     */
    public static final int ATTRS_35_INDEX_0 = 0;
    public static final int ATTRS_77_INDEX_2 = 2;
    public static final int ATTRS_114_INDEX_8 = 8;
    public static final int ATTRS_130_INDEX_10 = 10;
    public static final int ATTRS_130_INDEX_64 = 64;
    public static final int ATTRS_29_INDEX_1 = 1;
    public static final int ATTRS_35_INDEX_1 = 1;
    public static final int ATTRS_77_INDEX_3 = 3;
    public static final int ATTRS_114_INDEX_9 = 9;
    public static final int ATTRS_130_INDEX_11 = 11;
    /**
     * Selects 2130969798 from ATTRS_130, one slot before the last id, which INDEX_66 reaches.
     */
    public static final int ATTRS_130_INDEX_65 = 65;
    /**
     * The arrays, unlike the index constants, are not compile-time constants. They are created
     * when the class is initialized, and every reader fetches the same array object at run time.
     * ATTRS_1 holds 29 ids in ascending order, from 2130968665 to 2130969943.
     */
    public static final int[] ATTRS_1 = {2130968665, 2130968672, 2130968673, 2130968896, 2130968897, 2130968898,
            2130968899, 2130968900, 2130968901, 2130968971, 2130969030, 2130969031, 2130969065, 2130969189,
            2130969196, 2130969203, 2130969204, 2130969208, 2130969250, 2130969293, 2130969434, 2130969576,
            2130969652, 2130969659, 2130969660, 2130969792, 2130969796, 2130969929, 2130969943};
    /**
     * ATTRS_2 has one entry, 16842931, so only index 0 is valid.
     */
    public static final int[] ATTRS_2 = {16842931};
    public static final int[] ATTRS_3 = {16843071};
    /**
     * ATTRS_4 has length zero. A loop over it runs no times, and any index into it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_4 = {};
    /**
     * ATTRS_5 reuses six ids that also occur in ATTRS_1, though at different positions. For
     * example, 2130968824 sits at 2 here, and 2130969189 sits at 3 here but at 13 in ATTRS_1.
     */
    public static final int[] ATTRS_5 = {2130968665, 2130968672, 2130968824, 2130969189, 2130969796, 2130969943};
    public static final int[] ATTRS_6 = {2130969093, 2130969257};
    public static final int[] ATTRS_7 = {16842994, 2130968728, 2130968731, 2130969422, 2130969423, 2130969571,
            2130969736, 2130969742};
    /**
     * ATTRS_8 has the same six ids, in the same order, as ATTRS_121. They are still two separate
     * array objects: == between them is false, while Arrays.equals returns true.
     */
    public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_9 = {16842960, 16843161};
    /**
     * ATTRS_10 begins with 16843161, which is also the second entry of ATTRS_9 and the only entry
     * of ATTRS_122.
     */
    public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130969065, 2130969094, 2130969412,
            2130969413, 2130969782};
    public static final int[] ATTRS_12 = {2130969773, 2130969774, 2130969778, 2130969779};
    public static final int[] ATTRS_13 = {2130969406, 2130969407, 2130969408};
    /**
     * ATTRS_14 is empty, like ATTRS_4, but it is a distinct array object.
     */
    public static final int[] ATTRS_14 = {};
    public static final int[] ATTRS_15 = {16843033, 2130969763, 2130969927, 2130969928};
    public static final int[] ATTRS_16 = {16843074, 2130969923, 2130969924, 2130969925};
    public static final int[] ATTRS_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ATTRS_18 = {16842804, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663,
            2130969046, 2130969047, 2130969048, 2130969049, 2130969051, 2130969052, 2130969053, 2130969054,
            2130969069, 2130969126, 2130969164, 2130969173, 2130969321, 2130969415, 2130969841, 2130969897};
    public static final int[] ATTRS_19 = {16842839, 16842926, 2130968582, 2130968583, 2130968584, 2130968585,
            2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593,
            2130968594, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
            2130968611, 2130968612, 2130968613, 2130968614, 2130968618, 2130968620, 2130968621, 2130968622,
            2130968623, 2130968658, 2130968701, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724,
            2130968733, 2130968734, 2130968771, 2130968782, 2130968837, 2130968839, 2130968840, 2130968843,
            2130968844, 2130968845, 2130968846, 2130968870, 2130968872, 2130968883, 2130968911, 2130968998,
            2130969013, 2130969014, 2130969036, 2130969041, 2130969058, 2130969059, 2130969062, 2130969063,
            2130969064, 2130969203, 2130969221, 2130969418, 2130969419, 2130969420, 2130969421, 2130969424,
            2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432,
            2130969624, 2130969625, 2130969626, 2130969651, 2130969653, 2130969667, 2130969669, 2130969670,
            2130969671, 2130969706, 2130969707, 2130969708, 2130969709, 2130969752, 2130969753, 2130969804,
            2130969864, 2130969866, 2130969867, 2130969868, 2130969870, 2130969871, 2130969872, 2130969873,
            2130969885, 2130969886, 2130969946, 2130969947, 2130969950, 2130969951, 2130969996, 2130970011,
            2130970012, 2130970013, 2130970014, 2130970015, 2130970016, 2130970017, 2130970018, 2130970019,
            2130970020};
    public static final int[] ATTRS_20 = {2130968666, 2130968676, 2130968677, 2130968679, 2130968680, 2130968681,
            2130969205, 2130969206, 2130969496, 2130969584, 2130969994, 2130969995};
    public static final int[] ATTRS_21 = {16843065, 2130969194, 2130969251, 2130969513, 2130969725, 2130969728,
            2130969959, 2130969962, 2130969967};
    public static final int[] ATTRS_22 = {2130968674, 2130969065, 2130969111, 2130969112, 2130969113, 2130969114,
            2130969115, 2130969116, 2130969117, 2130969197, 2130969508, 2130969575, 2130969617, 2130969619,
            2130969620, 2130969688};
    public static final int[] ATTRS_23 = {16843072, 2130969287};
    public static final int[] ATTRS_24 = {16843039, 16843040, 16843840, 2130968674, 2130968688, 2130968689,
            2130968690, 2130968691, 2130968692, 2130968694, 2130968695, 2130968696, 2130969182, 2130969441,
            2130969442, 2130969443, 2130969617, 2130969619, 2130969620, 2130969623, 2130969713, 2130969721};
    public static final int[] ATTRS_25 = {2130968630};
    public static final int[] ATTRS_26 = {2130969666, 2130969724};
    public static final int[] ATTRS_27 = {16843071, 16843072, 2130968748, 2130968749, 2130968750, 2130968752,
            2130968753, 2130968754, 2130968902, 2130968903, 2130968905, 2130968906, 2130968908};
    public static final int[] ATTRS_28 = {16843016, 2130968768, 2130968769, 2130968770};
    /**
     * ATTRS_29 holds 42 ids. The seven ids 16842804 to 16843237 take positions 0 to 6, 2130968774
     * starts at 7, and 2130969902 closes the array at 41.
     */
    public static final int[] ATTRS_29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968774, 2130968775, 2130968779, 2130968780, 2130968783, 2130968784, 2130968785, 2130968787,
            2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968798, 2130968799,
            2130968800, 2130968802, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822,
            2130968823, 2130969079, 2130969195, 2130969209, 2130969213, 2130969693, 2130969713, 2130969721,
            2130969733, 2130969887, 2130969902};
    public static final int[] ATTRS_30 = {2130968773, 2130968794, 2130968795, 2130968796, 2130969710, 2130969743,
            2130969744};
    public static final int[] ATTRS_31 = {2130969252, 2130969254, 2130969256};
    public static final int[] ATTRS_32 = {2130968813, 2130968816};
    public static final int[] ATTRS_33 = {2130968814, 2130969479, 2130969711};
    public static final int[] ATTRS_34 = {2130968828, 2130968829, 2130968830, 2130968909, 2130969096, 2130969097,
            2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969110, 2130969175,
            2130969502, 2130969701, 2130969703, 2130969783, 2130969929, 2130969931, 2130969932, 2130969939,
            2130969942, 2130969945};
    public static final int[] ATTRS_35 = {2130969336, 2130969337};
    public static final int[] ATTRS_36 = {16843173, 16843551, 16844359, 2130968631, 2130969316};
    public static final int[] ATTRS_37 = {16843015, 2130968725, 2130968735, 2130968736};
    /**
     * ATTRS_38, ATTRS_39, ATTRS_41 and ATTRS_66 share long runs of the same ids at shifted
     * positions. For example, 2130968683 sits at 29 in ATTRS_38 but at 9 in ATTRS_66, because
     * ATTRS_38 has twenty more ids ahead of it.
     */
    public static final int[] ATTRS_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968635, 2130968636, 2130968683, 2130968684, 2130968685, 2130968767, 2130968891, 2130968892,
            2130969045, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150,
            2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969158, 2130969159,
            2130969160, 2130969161, 2130969162, 2130969185, 2130969338, 2130969339, 2130969340, 2130969341,
            2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349,
            2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357,
            2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
            2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
            2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381,
            2130969382, 2130969383, 2130969385, 2130969386, 2130969390, 2130969391, 2130969392, 2130969393,
            2130969394, 2130969395, 2130969396, 2130969399, 2130969410, 2130969564, 2130969565, 2130969632,
            2130969639, 2130969644, 2130969661, 2130969662, 2130969663, 2130969970, 2130969972, 2130969974,
            2130970001};
    public static final int[] ATTRS_39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
            16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
            16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968683,
            2130968684, 2130968685, 2130968767, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810,
            2130968888, 2130968891, 2130968892, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
            2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156,
            2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969185, 2130969329, 2130969338,
            2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346,
            2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354,
            2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362,
            2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370,
            2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378,
            2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969385, 2130969386, 2130969390,
            2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969399, 2130969404,
            2130969410};
    public static final int[] ATTRS_40 = {2130968894, 2130969643};
    public static final int[] ATTRS_41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968635, 2130968636, 2130968683, 2130968684, 2130968685, 2130968767,
            2130968887, 2130968891, 2130968892, 2130968994, 2130969045, 2130969144, 2130969145, 2130969146,
            2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154,
            2130969155, 2130969156, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969185,
            2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
            2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
            2130969354, 2130969355, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362,
            2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370,
            2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378,
            2130969380, 2130969381, 2130969382, 2130969383, 2130969385, 2130969386, 2130969390, 2130969391,
            2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969399, 2130969410, 2130969564,
            2130969565, 2130969632, 2130969639, 2130969644, 2130969663, 2130969972, 2130969974};
    public static final int[] ATTRS_42 = {2130969315, 2130969781};
    public static final int[] ATTRS_43 = {16842931, 2130969333, 2130969334, 2130969335, 2130969384, 2130969397,
            2130969398};
    public static final int[] ATTRS_44 = {2130968656, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969,
            2130968970, 2130968972, 2130968973, 2130968974, 2130969510};
    public static final int[] ATTRS_45 = {2130968643, 2130968644, 2130968682, 2130968836, 2130969050, 2130969181,
            2130969751, 2130969908};
    public static final int[] ATTRS_46 = {2130969065};
    public static final int[] ATTRS_47 = {2130968827, 2130969065, 2130969104, 2130969195, 2130969733, 2130969737};
    public static final int[] ATTRS_48 = {2130968686, 2130968687};
    public static final int[] ATTRS_49 = {16842766, 2130968674, 2130968675, 2130968700, 2130969065, 2130969079,
            2130969118, 2130969119, 2130969195, 2130969207, 2130969499, 2130969658, 2130969693, 2130969713,
            2130969721, 2130969733, 2130969990};
    public static final int[] ATTRS_50 = {2130968686};
    public static final int[] ATTRS_51 = {2130969304, 2130969416};
    public static final int[] ATTRS_52 = {2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170,
            2130969171};
    public static final int[] ATTRS_53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969163, 2130969172,
            2130969173, 2130969174, 2130969979};
    public static final int[] ATTRS_54 = {16843017, 16843264, 2130969176};
    public static final int[] ATTRS_55 = {16842755, 16842960, 16842961};
    public static final int[] ATTRS_56 = {16842755, 16842961};
    public static final int[] ATTRS_57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_58 = {16843173, 16844052};
    public static final int[] ATTRS_59 = {2130968633, 2130968697, 2130968719, 2130968910, 2130968962, 2130969222,
            2130969223, 2130969224, 2130969225, 2130969615, 2130969695, 2130969696, 2130969698, 2130970004};
    public static final int[] ATTRS_60 = {2130969441, 2130969442, 2130969443, 2130969617, 2130969619, 2130969620,
            2130969623};
    public static final int[] ATTRS_61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130968964, 2130969179, 2130969564, 2130969566,
            2130969970, 2130969972, 2130969974};
    /**
     * ATTRS_62 and ATTRS_64 agree in their first sixteen ids and then diverge. Here 2130970006
     * sits at 16, but in ATTRS_64 it sits at 17, after 2130970005.
     */
    public static final int[] ATTRS_62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968964, 2130969179, 2130969564, 2130969566, 2130969972, 2130969974,
            2130970006, 2130970007, 2130970008, 2130970009, 2130970010};
    public static final int[] ATTRS_63 = {2130968964, 2130969045, 2130969179, 2130969313, 2130969566, 2130969632,
            2130969634, 2130969635, 2130969636, 2130969637, 2130969745, 2130969972};
    /**
     * Each holds 21 ids. ATTRS_64 ends at 2130970009, while ATTRS_62 ends at 2130970010.
     */
    public static final int[] ATTRS_64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968964, 2130969179, 2130969564, 2130969566, 2130969972, 2130969974,
            2130970005, 2130970006, 2130970007, 2130970008, 2130970009};
    public static final int[] ATTRS_65 = {2130969179, 2130969566, 2130969567, 2130969568, 2130969586, 2130969588,
            2130969589, 2130969976, 2130969977, 2130969978, 2130969998, 2130969999, 2130970000};
    public static final int[] ATTRS_66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843701, 16843702, 2130968683, 2130968684, 2130968685, 2130968767, 2130968891, 2130968892,
            2130969185, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
            2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352,
            2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
            2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368,
            2130969369, 2130969370, 2130969371, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377,
            2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969385, 2130969386,
            2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969399,
            2130969410, 2130969497, 2130969504, 2130969512, 2130969516};
    public static final int[] ATTRS_67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969031, 2130969039,
            2130969506, 2130969732};
    public static final int[] ATTRS_68 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_69 = {2130969249, 2130969253};
    public static final int[] ATTRS_70 = {16843436, 16843437};
    public static final int[] ATTRS_71 = {2130968667, 2130968668, 2130968669, 2130968670};
    public static final int[] ATTRS_72 = {2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456};
    public static final int[] ATTRS_73 = {16843296, 16843916, 2130969738, 2130969739, 2130969740, 2130969741};
    public static final int[] ATTRS_74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968674,
            2130968675, 2130968918, 2130969065, 2130969208, 2130969210, 2130969211, 2130969212, 2130969214,
            2130969215, 2130969693, 2130969713, 2130969721, 2130969784, 2130969785, 2130969944};
    public static final int[] ATTRS_75 = {2130968772, 2130969710, 2130969744};
    public static final int[] ATTRS_76 = {16843277, 2130968983, 2130968984, 2130968985, 2130968986, 2130969581,
            2130969668, 2130970022, 2130970023, 2130970024};
    public static final int[] ATTRS_77 = {16843191, 16843192, 16843193, 16843194, 2130969285, 2130969297,
            2130969298, 2130969305, 2130969306, 2130969310};
    /**
     * ATTRS_78 holds thirteen ids. Its constants reach positions 0 to 7 plus 11 and 12, and
     * 2130969785 sits last at 12.
     */
    public static final int[] ATTRS_78 = {16843237, 2130968751, 2130968774, 2130968776, 2130968777, 2130968778,
            2130968779, 2130969693, 2130969713, 2130969721, 2130969775, 2130969784, 2130969785};
    public static final int[] ATTRS_79 = {16843015, 2130968725, 2130968727, 2130968729, 2130968730, 2130968735,
            2130968766, 2130968781, 2130969083, 2130969089, 2130969991};
    public static final int[] ATTRS_80 = {2130969776, 2130969777};
    public static final int[] ATTRS_81 = {2130969032, 2130969037, 2130969038, 2130969040, 2130969322};
    public static final int[] ATTRS_82 = {2130968735, 2130969991};
    public static final int[] ATTRS_83 = {2130969713, 2130969721};
    public static final int[] ATTRS_84 = {2130969911, 2130969912, 2130969913, 2130969963, 2130969964, 2130969965};
    /**
     * Only positions 0 to 2 exist in ATTRS_85, and they match the three ATTRS_85 index constants.
     */
    public static final int[] ATTRS_85 = {16843958, 16844159, 2130969415};
    public static final int[] ATTRS_86 = {16842804, 16844159, 2130969415};
    public static final int[] ATTRS_87 = {2130968815, 2130969314};
    public static final int[] ATTRS_88 = {2130969435, 2130969437, 2130969575, 2130969793, 2130969930};
    public static final int[] ATTRS_89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968595, 2130968615, 2130968617,
            2130968632, 2130968895, 2130969214, 2130969215, 2130969585, 2130969726, 2130969953};
    public static final int[] ATTRS_91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130969657, 2130969786};
    public static final int[] ATTRS_92 = {2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523};
    public static final int[] ATTRS_93 = {2130968635, 2130968636, 2130969045, 2130969563, 2130969565, 2130969632,
            2130969661, 2130969662, 2130969663, 2130969972};
    public static final int[] ATTRS_94 = {2130969587, 2130969590};
    public static final int[] ATTRS_95 = {2130968640, 2130968963, 2130969329, 2130969524, 2130969564, 2130969734};
    public static final int[] ATTRS_96 = {2130968987, 2130969330};
    public static final int[] ATTRS_97 = {2130969837, 2130969838, 2130969839};
    public static final int[] ATTRS_98 = {16843093, 16843097, 16843173, 2130969440, 2130969713};
    public static final int[] ATTRS_99 = {2130968674, 2130969065, 2130969283, 2130969284, 2130969289, 2130969290,
            2130969294, 2130969295, 2130969296, 2130969308, 2130969309, 2130969310, 2130969320, 2130969507};
    public static final int[] ATTRS_100 = {2130969188, 2130969292, 2130969509, 2130969617, 2130969623};
    public static final int[] ATTRS_101 = {16842931, 16842964, 16842973, 16843039, 2130968703, 2130969037,
            2130969038, 2130969056, 2130969065, 2130969188, 2130969284, 2130969286, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301,
            2130969302, 2130969303, 2130969307, 2130969310, 2130969311, 2130969507, 2130969713, 2130969721,
            2130969787, 2130969788, 2130969789, 2130969790, 2130969954};
    public static final int[] ATTRS_102 = {2130968812, 2130969834};
    public static final int[] ATTRS_103 = {2130968657, 2130969042, 2130969043, 2130969044, 2130969414, 2130969493,
            2130969503, 2130969570, 2130969579, 2130969592, 2130969694, 2130969758, 2130969759, 2130969760,
            2130969761, 2130969762, 2130969955, 2130969956, 2130969957};
    public static final int[] ATTRS_104 = {16843126, 16843465, 2130969614};
    public static final int[] ATTRS_105 = {2130969772};
    public static final int[] ATTRS_106 = {16842972, 16843551, 2130969372, 2130969564, 2130970001};
    public static final int[] ATTRS_107 = {2130969479};
    public static final int[] ATTRS_108 = {2130969514, 2130969993};
    public static final int[] ATTRS_109 = {2130969616, 2130969622};
    public static final int[] ATTRS_110 = {16842948, 16842987, 16842993, 2130969120, 2130969121, 2130969122,
            2130969123, 2130969124, 2130969331, 2130969691, 2130969750, 2130969764};
    public static final int[] ATTRS_111 = {2130969278};
    public static final int[] ATTRS_112 = {2130968693};
    public static final int[] ATTRS_113 = {16842970, 16843039, 16843296, 16843364, 2130968817, 2130968886,
            2130968989, 2130969183, 2130969216, 2130969328, 2130969664, 2130969665, 2130969704, 2130969705,
            2130969791, 2130969800, 2130970002};
    /**
     * The constants for ATTRS_114 run from 0 to 9 and match its length of ten.
     */
    public static final int[] ATTRS_114 = {2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968919,
            2130968920, 2130968921, 2130968922, 2130968923};
    public static final int[] ATTRS_115 = {2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907,
            2130968908, 2130969713, 2130969721, 2130969784, 2130969785};
    public static final int[] ATTRS_116 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969186,
            2130969187, 2130969318, 2130969319, 2130969909, 2130969910, 2130969914, 2130969915, 2130969916,
            2130969920, 2130969921, 2130969922, 2130969926, 2130969959, 2130969960, 2130969961, 2130969966};
    public static final int[] ATTRS_117 = {2130969747, 2130969748, 2130969749};
    public static final int[] ATTRS_118 = {16843039, 2130968616, 2130968637, 2130968671, 2130968674, 2130968675,
            2130969065, 2130969494, 2130969713, 2130969721};
    public static final int[] ATTRS_119 = {16842930, 16843126, 16843131, 16843362, 2130969652};
    public static final int[] ATTRS_120 = {16842960, 2130968893};
    /**
     * Its contents equal ATTRS_8, so the same position selects the same id in either array. For
     * example, index 3 gives 16843158 in both.
     */
    public static final int[] ATTRS_121 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_122 = {16843161};
    public static final int[] ATTRS_123 = {2130968990};
    public static final int[] ATTRS_124 = {16843044, 16843045, 16843074, 2130969735, 2130969757, 2130969802,
            2130969803, 2130969805, 2130969917, 2130969918, 2130969919, 2130969958, 2130969968, 2130969969};
    public static final int[] ATTRS_125 = {2130969991};
    public static final int[] ATTRS_126 = {16842754, 16842994, 16843087};
    public static final int[] ATTRS_127 = {2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811,
            2130969812, 2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819,
            2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130969825, 2130969826, 2130969827,
            2130969829, 2130969831, 2130969832, 2130969833};
    public static final int[] ATTRS_128 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969164, 2130969173, 2130969841, 2130969897};
    public static final int[] ATTRS_129 = {2130969892};
    /**
     * Reordering ATTRS_130, or inserting into it, would silently change what every ATTRS_130 index
     * constant selects, since each constant is a bare int with no link back to the array.
     */
    public static final int[] ATTRS_130 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
            2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715,
            2130968716, 2130968717, 2130968718, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928,
            2130968929, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969084,
            2130969085, 2130969086, 2130969087, 2130969088, 2130969090, 2130969091, 2130969095, 2130969190,
            2130969191, 2130969192, 2130969193, 2130969199, 2130969200, 2130969201, 2130969202, 2130969627,
            2130969628, 2130969629, 2130969630, 2130969631, 2130969640, 2130969641, 2130969642, 2130969654,
            2130969655, 2130969656, 2130969713, 2130969721, 2130969767, 2130969768, 2130969769, 2130969770,
            2130969771, 2130969797, 2130969798, 2130969799};
    /**
     * The constants for ATTRS_131 span its three slots. Its first id, 16842804, also opens
     * ATTRS_18, ATTRS_29 and ATTRS_86.
     */
    public static final int[] ATTRS_131 = {16842804, 2130969077, 2130969078};
    public static final int[] ATTRS_132 = {16842927, 16843072, 2130968726, 2130968825, 2130968826, 2130968896,
            2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130969434, 2130969436, 2130969495,
            2130969507, 2130969573, 2130969574, 2130969652, 2130969792, 2130969794, 2130969795, 2130969929,
            2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969940, 2130969941};
    public static final int[] ATTRS_133 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968674};
    public static final int[] ATTRS_134 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969970};
    public static final int[] ATTRS_135 = {16842960, 2130968664, 2130968889, 2130968890, 2130969060, 2130969330,
            2130969561, 2130969632, 2130969765, 2130969971, 2130969973};
    public static final int[] ATTRS_136 = {2130968893, 2130969684, 2130969685, 2130969686, 2130969687};
    public static final int[] ATTRS_137 = {16842752, 16842970, 2130969618, 2130969621, 2130969907};
    public static final int[] ATTRS_138 = {16842964, 2130968674, 2130968675};
    public static final int[] ATTRS_139 = {16842948};
    /**
     * ATTRS_140 is {16842960, 16842994, 16842995}. 16842960 also opens ATTRS_9, ATTRS_120 and
     * ATTRS_135, but sits at position 1 in ATTRS_89.
     */
    public static final int[] ATTRS_140 = {16842960, 16842994, 16842995};
}
