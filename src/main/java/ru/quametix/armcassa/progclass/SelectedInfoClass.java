/*
 * Current check selections as public fields. Most start at zero or empty, but selPredmRasch,
 * selSposobRasch and selOtdel start at 1, 4 and 1.
 */
package ru.quametix.armcassa.progclass;

public class SelectedInfoClass {
    public String eMailOrTel = "";
    public int typeOfdPrint = 0;
    public int typeChKorr = 0;
    public int dopInfoVagon	= 0;
    public int dopInfoMesto	= 0;
    public String datePredp = "";
    public String numPredp = "";
    public String innKassira = "";
    public int selPredmRasch = 1;
    public int selSposobRasch = 4;
    public int selSno = 0;
    public int selOtdel = 1;
    public int selPriznakAgenta = 0;
}
