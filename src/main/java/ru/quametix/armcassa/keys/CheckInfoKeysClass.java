/*
 * Holds the string keys under which check data is put into and read from a bundle. Each constant's
 * value is exactly its field name, and all values here are distinct, so every key addresses its
 * own entry. These are static final literals, so Java copies them into each class that uses them,
 * and a changed value reaches callers only once those are recompiled.
 */
package ru.quametix.armcassa.keys;

// ключи для bundle CheckInfo
public class CheckInfoKeysClass
{
   public final static String itogCheka = "itogCheka";
   public final static String prSkidki = "prSkidki";
   public final static String idClient = "idClient";
   public final static String numShemaSk = "numShemaSk";
   public final static String typeOplata = "typeOplata";
   public final static String sumBoomCard = "sumBoomCard";
   public final static String sumAvans = "sumAvans";
   public final static String sumBeznal = "sumBeznal";
   public final static String sumVstrPredst = "sumVstrPredst";
   public final static String numCreditCard = "numCreditCard";
   public final static String sumOplata = "sumOplata";
   public final static String sumKredit = "sumKredit";
   /**
    * The same string is the value of GlobalPKeysClass.nameKassira, so the two keys stay apart only
    * while they are used in different bundles.
    */
   public final static String nameKassira = "nameKassira";
   public final static String nomerKassira = "nomerKassira";
   public final static String consCode = "consCode";
   public final static String statusCheka = "statusCheka";
   public final static String typeCheck = "typeCheck";
   public final static String bCopyCheckPrinted = "bCopyCheckPrinted";      // напечатан ли текущий чек
   public final static String sertifFullNum = "sertifFullNum";
   public final static String sertifNominal = "sertifNominal";
   public final static String boomCardFullNum = "boomCardFullNum";
   public final static String boomCardNominal = "boomCardNominal";
   public final static String sumSkOnDisCard = "sumSkOnDisCard";
   public final static String prSkOnDisCard = "prSkOnDisCard";
   public final static String rubSkidka = "rubSkidka";
   public final static String isSkidkaRubNaCheck = "isSkidkaRubNaCheck";
   public final static String trBoomCard = "trBoomCard";
   public final static String sumKOplateNal = "sumKOplateNal";
   public static final String numDisCard = "numDisCard";
   public static final String nameDisCard = "nameDisCard";
   public static final String nameCsf = "nameCsf";
   // автоматическое закрытие чека (сделан предзаказ и оплачен полностью)
   public static final String isAutomaticSum = "isAutomaticSum";
   public static final String isSuperSkidka = "isSuperSkidka";
   public static final String isAutomaticPr = "isAutomaticPr";
   public static final String autoOtmena = "autoOtmena";
   /**
    * Changing this value or any other here means entries already saved under the old string can no
    * longer be reached by the new key.
    */
   public static final String checkPrSkTov = "checkPrSkTov";
}
