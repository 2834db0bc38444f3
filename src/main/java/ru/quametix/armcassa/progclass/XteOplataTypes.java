/*
 * Integer codes 1 to 9 as static final int constants, which Java inlines into using code, so
 * changed values need callers recompiled.
 */
package ru.quametix.armcassa.progclass;

public class XteOplataTypes {
    public static final int NAL = 1;
    public static final int BEZNAL = 2;
    public static final int PR_BEZCH = 3;
    public static final int RET_BEZCH = 4;
    public static final int KOMB_OPL = 5;
    public static final int TERMINAL_OPL = 6;
    public static final int AVANS = 7;
    public static final int KREDIT = 8;
    public static final int VSTRPREDST = 9;
}
