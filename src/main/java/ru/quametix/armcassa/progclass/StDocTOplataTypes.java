/*
 * Assigns distinct int codes 0 through 6 to named cases, with 0 kept for NOT_DEFINED as the unset
 * value.
 */
package ru.quametix.armcassa.progclass;

public class StDocTOplataTypes {
    public static final int NOT_DEFINED = 0;
    public static final int BYNAL = 1;
    public static final int BYCARD = 2;
    public static final int SERTIF = 3;
    public static final int TERMINAL = 4;
    public static final int QR_CODE = 5;
    public static final int AZUR = 6;
}
