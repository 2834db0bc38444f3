/*
 * Carries one card payment's details and converts them to and from a semicolon-separated line of
 * 13 positional fields, numCard first and progNumCheka last. getPayInfoParamsFromLine fills fields
 * by position and getPayInfoStrFromAllParams writes them back in the same order, so their two
 * switch tables must change together. Numeric positions are parsed through UtilHelper with 0 as
 * the fallback. Lines shorter than 13 parts get defaults only for the last four positions.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class PayInfoClass {
    private static final String infoMarkerText = "Info";
    private static final String noteMarkerText = "NOTE!";
    private static final Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static final Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static final Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa","1MB","r.m.a.PayInfoClass");

    public String numCard = "";
    public String authCode = "";
    public String rrnCode = "";
    public String numBankCh = "";
    public String dateBankCh = "";
    public int iSummInKop = 0;
    public String namePay = "";

    /**
     * Starts at 5, but a line reaching position 7 overwrites it, with 0 as the parse fallback;
     * shorter lines leave it unchanged.
     */
    public int statusDoc = 5;
    public int transCode = 0;
    public int tOplata = 0;
    public int bankShift = 0;
    public int progShift = 0;
    public int progNumCheka = 0;

    /**
     * A null or empty line only logs and returns, leaving every field as it was. Parts beyond the
     * 13th are ignored apart from a debug log.
     */
    public void getPayInfoParamsFromLine(String strLine) {
        if ((strLine==null) || (strLine.isEmpty())) {
            LOG.debug(noteMarker, "getPayInfoParamsFromLine strLine is null or empty!!");
            return;
        }
        // String.split drops trailing empty strings, so 'a;b;;' yields 2 parts. Output of
        // getPayInfoStrFromAllParams ends in ';', but its last field is a number, so it splits
        // back into 13 parts. A ';' inside a text field shifts all later positions.
        String[] str2 = strLine.split(";");
        int len = str2.length;
        LOG.debug(noteMarker, "getPayInfoParamsFromLine parts.length = "+String.valueOf(len));
        // Too few parts is logged as an error, but parsing still goes on with the parts that are
        // there.
        if (len<13) {
            LOG.error(noteMarker, "getPayInfoParamsFromLine parts.length < "+String.valueOf(13)+" len = "+String.valueOf(len));
        }
        // Example: '4111;A1;R2;7;d;1500;Visa' has 7 parts, which set numCard through namePay with
        // iSummInKop 1500, while statusDoc and transCode keep their earlier values.
        for (int i=0; i<len; i++) {
            switch (i) {
                case 0:
                    numCard = str2[i];
                    break;
                case 1:
                    authCode = str2[i];
                    break;
                case 2:
                    rrnCode = str2[i];
                    break;
                case 3:
                    numBankCh = str2[i];
                    break;
                case 4:
                    dateBankCh = str2[i];
                    break;
                case 5:
                    iSummInKop = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine iSumInKop");
                    break;
                case 6:
                    namePay = str2[i];
                    break;
                case 7:
                    statusDoc = UtilHelper.getIntValueOnStringWithDef(str2[i], 0,"getPayInfoParamsFromLine statusDoc");
                    break;
                case 8:
                    transCode = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine transCode");
                    break;
                case 9:
                    tOplata = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine tOplata");
                    break;
                case 10:
                    bankShift = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine bankShift");
                    break;
                case 11:
                    progShift = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine progShift");
                    break;
                case 12:
                    progNumCheka = UtilHelper.getIntValueOnStringWithDef(str2[i], 0, "getPayInfoParamsFromLine progNumCheka");
                    break;
            }
        }
        if (len>13) {
            LOG.debug(noteMarker, "getPayInfoParamsFromLine parts.length > normal! len = "+String.valueOf(len));
        }
        // defaults for fields missing from shorter lines
        if (str2.length<13) {
            // Defaults cover only positions 9 to 12: tOplata becomes 2 and the shift and check
            // numbers become 0. Positions 7 and 8 have no case, so statusDoc and transCode keep
            // their prior values. A 10-part line keeps its parsed tOplata and resets only
            // positions 10 to 12.
            for (int i=str2.length; i<13;i++) {
                switch (i){
                    case 9:
                        tOplata = 2;
                        break;
                    case 10:
                        bankShift = 0;
                        break;
                    case 11:
                        progShift = 0;
                        break;
                    case 12:
                        progNumCheka = 0;
                        break;
                }
            }
        }
    }

    /**
     * Always writes 13 fields, each followed by ';' including the last. With the initial values
     * the result is ';;;;;0;;5;0;0;0;0;0;'.
     */
    public String getPayInfoStrFromAllParams() {
        String strRet="",strGet="";
        int len = 13;
        LOG.debug(noteMarker, "getStrLineFromAllParams length = "+String.valueOf(len));
        for (int i=0;i<len;i++) {
            strGet = "";
            switch (i) {
                case 0:
                    strGet = numCard;
                    break;
                case 1:
                    strGet = authCode;
                    break;
                case 2:
                    strGet = rrnCode;
                    break;
                case 3:
                    strGet = numBankCh;
                    break;
                case 4:
                    strGet = dateBankCh;
                    break;
                case 5:
                    strGet = String.valueOf(iSummInKop);
                    break;
                case 6:
                    strGet = namePay;
                    break;
                case 7:
                    strGet = String.valueOf(statusDoc);
                    break;
                case 8:
                    strGet = String.valueOf(transCode);
                    break;
                case 9:
                    strGet = String.valueOf(tOplata);
                    break;
                case 10:
                    strGet = String.valueOf(bankShift);
                    break;
                case 11:
                    strGet = String.valueOf(progShift);
                    break;
                case 12:
                    strGet = String.valueOf(progNumCheka);
                    break;
            }
            strRet = strRet + strGet + ";";
        }
        return strRet;
    }
}
