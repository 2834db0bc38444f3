/*
 * Mutable holder for the state of one receipt: its type, payment kind, discounts, card numbers,
 * cashier, totals and flags. Every field is public with a default, so a new instance describes an
 * empty receipt without further setup.
 */
package ru.quametix.armcassa.progclass;

public class CheckInfoClass {
    public int typeCheck = 1;
    public int typeOplata = 1;
    /**
     * Amounts and percentages are kept as decimal strings, not numbers, and callers must parse
     * them; the "0" default keeps that parsing from failing on a fresh instance.
     */
    public String prSkidki = "0";
    public String rubSkidka = "0";
    public String sumOplata = "0";
    public String nomerKassira="0";
    public String nameKassira = "Кассир";
    /**
     * Card and certificate numbers default to an empty string, which means no card was given.
     */
    public String numDisCard = "";
    public String numCreditCard = "";
    public String itogCheka = "0";
    public String nameDisCard = "";
    public int idClient = 0;
    public String sumBeznal = "0";
    public String sumBoomCard = "0";
    public String sumKOplateNal = "0";
    public String boomCardFullNum = "";
    public String autoOtmena = "";
    public int consCode = 0;
    public boolean isAutomaticPr = false;
    public boolean isAutomaticSum = false;
    public String numShemaSk = "0";
    public boolean checkPrSkTov = true;
    public String sertifFullNum = "";
    public String sertifNominal = "";
    public boolean isSuperSkidka = false;
    public boolean isSkidkaRubNaCheck = false;
    public String boomCardNominal = "0";
    public String trBoomCard = "0";

    public String prSkOnDisCard = "0";
    public String sumSkOnDisCard = "0";
    public int statusCheka = 0;
    public String nameCsf = "";
    public int type10Action = 0;
    /**
     * Defaults to true, so a new receipt counts as already having its copy printed until something
     * sets this to false.
     */
    public boolean bCopyCheckPrinted = true;
    public String sumAvans = "0";
    public String sumKredit = "0";
    public String sumVstrPredst = "0";

}
