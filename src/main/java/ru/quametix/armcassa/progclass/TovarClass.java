/*
 * Groups public String fields that all start as either "0" or "", so no field of a fresh instance
 * is null. Any numeric content is kept as text, so a caller must parse it before doing arithmetic.
 */
package ru.quametix.armcassa.progclass;

public class TovarClass {
    public String tovName = "";
    public String tovKolvo = "0";
    public String tovPrice = "0";
    public String tovPodr = "0";
    public String tovSkidkaPr = "0";
    public String tovSkidkaRub = "0";
    public String tovPlu = "0";
    public String tovBarcode = "";
    public String codeNG = "0";
    public String realPriceS = "0";
    public String idCashDoc = "0";
    public String bigBaseCode = "0";
    public String bigTxtStr = "";
    public String bigTxtStrDo = "";
    public String mnogoStrok = "0";
    public String perenosWords = "0";
    public String isAlcohol = "0";
    public String tovPdf417 = "";
    public String tovEmkInLitres = "";
    public String tovKrepInGr = "";
    public String tovIsXY = "0";
    public String sumSaleTov = "0";
}
