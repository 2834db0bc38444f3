/*
 * Integer status codes for a cash document. The values are not consecutive and not ordered by
 * meaning, for example ADD_STARTED is 12 while BEZNAL_OPLATA_OK is 5, so compare them only for
 * equality.
 */
package ru.quametix.armcassa.progclass;

public class CashDocStatusDocClass {

    public static final int ALL_OK = 0;
    public static final int ADD_STARTED = 12;
    public static final int BEZNAL_OPLATA_OK = 5;
    public static final int BEZNAL_OTMENA = 7;
    public static final int PODAROK = 8;
    public static final int VOSST_AFTER_RETURN = 9;
    public static final int DEL_PRAVKA = 10;
    public static final int RETURN_INFO = 11;
    public static final int TEMP_STATUS = 15;
    public static final int OPLATA_OK_AFTER_VOSST = 16;

}
