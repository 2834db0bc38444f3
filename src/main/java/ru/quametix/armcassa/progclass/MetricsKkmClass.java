/*
 * Holds the header values of one check as public fields and fills them from two parsed header
 * records, xte and xteAdd, in a single getCheckMetricsOnXteHead call. Numeric text becomes int or
 * double through UtilHelper with a fallback for each field. The check total falls back to sumTov
 * minus sumSkTotal, so it is computed after both of those. Contact, cashier name and the two
 * extra-attribute strings are normalised, defaulted or length-capped before being stored, and only
 * the email path writes to the file logger.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class MetricsKkmClass {
    private static final String infoMarkerText = "Info";
    private static final String noteMarkerText = "NOTE!";
    private static final Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static final Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Built once at class load by LogbackConfig from the log directory path, normalised by
     * checkForLastDelimiterPath, plus fixed arguments. An exception here surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa","1MB","r.m.a.MetricsKkm");
    /**
     * These initial values last only until getCheckMetricsOnXteHead runs, which overwrites every
     * field except sumKOplate and sdacha.
     */
    public int numCassa = 1;
    public int numSmena = 1;
    public int typeCheka = 1;
    public int typeOplata = 1;
    public int numCheka = 0;
    public int numCassira = 1;
    public String nameCassira = "";
    public String innCassira = "";
    public double sumTov = 0;
    public double sumKOplate = 0;
    public double sumOplata = 0;
    public double skPrNaCheck = 0;
    public double skRubNaCheck = 0;
    public double sumSkTotal = 0;
    public double sdacha = 0;
    public double sumNal = 0;
    public double sumBeznal = 0;
    public double sumSertif = 0;
    public double sumAvans = 0;
    public double sumKredit = 0;
    public double sumVstrPredst = 0;
    public int typeCorrection = 0;
    public String dateCorrection = "";
    public String numDocCorrection = "";
    public int snoTaxType = 0;
    public int priznakAgenta1057 = 0;
    public double itogCheka = 0;
    public String eMailOrTel = "";
    public String numCreditCard = "";
    public String numDisCard = "";
    public int typeOfdPrint = 0;
    public String dopRekNaim1085 = "";
    public String dopRekZnach1086 = "";

    /**
     * xteAdd supplies only numCassa, numSmena, sumTov and sumSkTotal, and everything else comes
     * from xte. The strings dereferenced directly (p7NameCassira, p22EMailOrTel,
     * p25DopRekNaim1085, p26DopRekZnach1086) must be non-null, or this throws
     * NullPointerException.
     */
    public void getCheckMetricsOnXteHead(XteFormatClass xte, XteFormatLine1AddClass xteAdd) {
        // Each numeric field is parsed by UtilHelper, with the second argument as the fallback and
        // the third as a tag for that field.
        numCassa = UtilHelper.getIntValueOnStringWithDef(xteAdd.p2NumCassa,1, "getCheckMetricsOnXteHead p2NumCassa");
        numSmena = UtilHelper.getIntValueOnStringWithDef(xteAdd.p3NumShift, 1, "getCheckMetricsOnXteHead p3NumShift");
        typeCheka = UtilHelper.getIntValueOnStringWithDef(xte.p1TypeCheck,1, "getCheckMetricsOnXteHead p1TypeCheck");
        typeOplata = UtilHelper.getIntValueOnStringWithDef(xte.p2TypeOplata,1, "getCheckMetricsOnXteHead p2TypeOplata");
        numCheka = UtilHelper.getIntValueOnStringWithDef(xte.p10NumCheka,1, "getCheckMetricsOnXteHead p10NumCheka");
        numCassira = UtilHelper.getIntValueOnStringWithDef(xte.p6NomerCassira,1, "getCheckMetricsOnXteHead p6NomerCassira");
        sumTov = UtilHelper.getDoubleValueOnStringWithDef(xteAdd.p6SummTov,0,"sumTov from xteHeadAdd.p6SummTov");
        sumSkTotal = UtilHelper.getDoubleValueOnStringWithDef(xteAdd.p8SummSkTotal, 0, "sumSkTotal from xteHeadAdd.p8SummSkTotal");
        // An empty cashier name is replaced by the fixed name, so nameCassira is not left blank.
        if (xte.p7NameCassira.isEmpty()) {
            nameCassira = "Администратор";
        } else {
            nameCassira = xte.p7NameCassira;
        }
        numDisCard = xte.p8NumDisCard;
        numCreditCard = xte.p9NumCreditCard;
        innCassira = xte.p24InnCassir;

        sumOplata = UtilHelper.getDoubleValueOnStringWithDef(xte.p5SumOplata,0, "getCheckMetricsOnXteHead p5SumOplata");
        sumNal = UtilHelper.getDoubleValueOnStringWithDef(xte.p16SumNal,0, "getCheckMetricsOnXteHead p16SumNal");
        sumBeznal=UtilHelper.getDoubleValueOnStringWithDef(xte.p14SumBeznal,0, "getCheckMetricsOnXteHead p14SumBeznal");
        sumSertif=UtilHelper.getDoubleValueOnStringWithDef(xte.p15SumSertif,0, "getCheckMetricsOnXteHead p15SumSertif");
        sumAvans=UtilHelper.getDoubleValueOnStringWithDef(xte.p27SumAvans,0, "getCheckMetricsOnXteHead p27SumAvans");
        sumKredit=UtilHelper.getDoubleValueOnStringWithDef(xte.p28SumKredit,0, "getCheckMetricsOnXteHead p28SumKredit");
        sumVstrPredst=UtilHelper.getDoubleValueOnStringWithDef(xte.p29SumVstrPredst,0, "getCheckMetricsOnXteHead p29SumVstrPredst");
        skPrNaCheck=UtilHelper.getDoubleValueOnStringWithDef(xte.p3PrSkidki,0, "getCheckMetricsOnXteHead p3PrSkidki");
        skRubNaCheck=UtilHelper.getDoubleValueOnStringWithDef(xte.p4RubSkidka,0, "getCheckMetricsOnXteHead p4RubSkidka");
        typeCorrection=UtilHelper.getIntValueOnStringWithDef(xte.p13CodeClient,0, "getCheckMetricsOnXteHead typeCorrection p13CodeClient");
        dateCorrection=xte.p12NameDisCard;
        numDocCorrection=xte.p17NameSertif;

        snoTaxType = UtilHelper.getIntValueOnStringWithDef(xte.p30SnoTaxType,0, "getCheckMetricsOnXteHead typeCorrection p30SnoTaxType");

        priznakAgenta1057 = UtilHelper.getIntValueOnStringWithDef(xte.p31PriznakAgenta1057,0, "getCheckMetricsOnXteHead typeCorrection p31PriznakAgenta1057");

        // Must run after sumTov and sumSkTotal are assigned, because their difference is the
        // fallback: sumTov 100.0 and sumSkTotal 15.0 give itogCheka 85.0 when UtilHelper falls
        // back.
        itogCheka = UtilHelper.getDoubleValueOnStringWithDef(xte.p11ItogCheka,sumTov-sumSkTotal, "getCheckMetricsOnXteHead p11ItogCheka");

        eMailOrTel=xte.p22EMailOrTel;

        // An empty contact stays empty. A value without '@' is treated as a phone number, and
        // anything with '@' as an email address.
        if (!eMailOrTel.isEmpty()) {
            if (!eMailOrTel.contains("@")) {
                eMailOrTel="+"+StringHelper.removeNonDigitsFromStr(eMailOrTel);
                // The number is kept only if '+' plus its digits reaches 12 characters. So 11
                // digits give 12 characters and are kept, while 10 digits give 11 characters and
                // the contact is cleared to empty.
                if (eMailOrTel.length()<12) {
                    eMailOrTel="";
                }
            } else {
                // An address that fails isValidEmail only has its spaces removed, and the result
                // is stored without a second check.
                if (!UtilHelper.isValidEmail(eMailOrTel)) {
                    LOG.debug(infoMarker,"email is not valid email="+eMailOrTel);
                    LOG.debug(infoMarker,"trying to del spaces from email="+eMailOrTel);
                    eMailOrTel = eMailOrTel.replace(" ","");
                    LOG.debug(infoMarker,"trying to del spaces from email="+eMailOrTel);
                }
            }
        }

        typeOfdPrint = UtilHelper.getIntValueOnStringWithDef(xte.p23TypeOfdPrint,0, "getCheckMetricsOnXteHead p23TypeOfdPrint");

        dopRekNaim1085 = xte.p25DopRekNaim1085;
        // The name is capped at 64 characters and the value below at 256; shorter strings pass
        // through unchanged.
        if (dopRekNaim1085.length()>64) {
            dopRekNaim1085 = dopRekNaim1085.substring(0,64);
        }

        dopRekZnach1086 = xte.p26DopRekZnach1086;
        if (dopRekZnach1086.length()>256) {
            dopRekZnach1086 = dopRekZnach1086.substring(0,256);
        }


    }
}
