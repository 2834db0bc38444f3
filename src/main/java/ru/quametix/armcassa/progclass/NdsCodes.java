package ru.quametix.armcassa.progclass;

/**
 * Rate codes are not in rate order: 10% is 1 and 20% is 2, so compare constants by name, not by
 * size.
 */
public class NdsCodes {
    public static final int NDS20 = 2;//0x02 // ставка НДС = 20%
    public static final int NDS10 = 1;//0x01 // ставка НДС = 10%
    public static final int NDS0 = 0;//0x00 // ставка НДС = 0%
    public static final int BEZNDS = 5; // НДС не облагается
    public static final int NDS20120 = 4;//0x04 // расчетная ставка НДС = 20/120
    public static final int NDS10110 = 3;//0x03 // расчетная ставка НДС = 10/110
    public static final int NDSNOVALUE = 6;//0x06 // НДС без значения ставки
}
