/*
 * Two named int codes, 0 and 1, matching the digit after TK.
 */
package ru.quametix.armcassa.progclass;

public class FfdTypeChCorr
{
    public static final int TK0SAMOST              = 0;
    public static final int TK1POPREDP             = 1;

}
