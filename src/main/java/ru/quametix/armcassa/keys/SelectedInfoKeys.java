/*
 * Lists the string keys for the remembered parameters, each value equal to its field name.
 */
package ru.quametix.armcassa.keys;

// запоминаемые параметры
public class SelectedInfoKeys
   {
   public final static String selSposobRasch = "selSposobRasch";
   public final static String selPredmRasch = "selPredmRasch";
   public final static String selOtdel = "selOtdel";
   public final static String eMailOrTel = "eMailOrTel";
   public final static String typeChKorr = "typeChKorr";
   public final static String numPredp = "numPredp";
   public final static String datePredp = "datePredp";
   /**
    * No value in this class equals a key in the other key classes, so these entries cannot collide
    * with those keys in a shared bundle.
    */
   public final static String innKassira = "innKassira";
   public final static String dopInfoMesto = "dopInfoMesto";
   public final static String dopInfoVagon = "dopInfoVagon";
   public final static String typeOfdPrint = "typeOfdPrint";
   public final static String selPriznakAgenta = "selPriznakAgenta";
   public final static String selSno = "selSno";
}
