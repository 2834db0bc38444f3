/*
 * Converts one goods item between a semicolon-separated text line of 39 fields and the public
 * string fields p1 to p39, where field pN holds the part at index N-1. getTovarXteParams parses a
 * line into the fields, prepareAgentInfo reshapes the agent and supplier fields through
 * StringHelper, and getStrLineFromAllParams writes the current fields back out in the same order.
 * The object is mutable and may be reused, so each call works on whatever the previous calls left
 * in the fields. All three methods share one static logger.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;

/**
 * One instance holds one item's fields; callers read and write the public fields directly between
 * the parse, prepare and serialize calls.
 */
public class XteTovarClass {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker =  MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker =  MarkerFactory.getMarker(noteMarkerText);
    /**
     * Built once when the class is initialized, so the log directory lookup through FileHelper
     * runs before any instance exists, and every instance shares this logger.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.XteTovarClass"
    );

    /**
     * Every value is kept as text, numbers included, and is copied to or from the line unchanged;
     * p1 to p39 map to part indices 0 to 38.
     */
    public String p1TovName = "";
    public String p2TovKolvo = "1";
    public String p3TovPrice = "0";
    public String p4TovPodr = "1";
    public String p5TovSkidkaPr = "0";
    public String p6TovSkidkaRub = "0";
    public String p7TovPlu = "0";
    public String p8TovBarcode = "";
    public String p9CodeNG = String.valueOf(0);
    public String p10RealPriceS = "0";
    public String p11IdCashDoc = "";
    public String p12BigBaseCode = "";
    public String p13BigTxtStr = "";
    public String p14BigTxtStrDo = "";
    public String p15NeedPerenos = "0";
    public String p16NeedPerenosWords = "0";
    public String p17StrCodeAktsiz = "";
    public String p18StrPdf417 = "";
    public String p19StrLitres = "";
    public String p20StrKrepGr = "";
    /**
     * The initial values of p21 to p39 must match the values the reset loop in getTovarXteParams
     * assigns; otherwise a short line parsed into a reused object would give different results
     * than a fresh object.
     */
    public String p21PriznVesTov = "0";
    /**
     * String.valueOf(1) and String.valueOf(4) give the texts "1" and "4", the same texts the reset
     * loop restores.
     */
    public String p22PredmRasch = String.valueOf(1);
    public String p23SposobRasch = String.valueOf(4);
    public String p24SumOfTaxValue = "0";
    public String p25InnPostav1226 = "";
    public String p26NaimPostav1225 = "";
    public String p27TelPostav1171 = "";
    public String p28PriznakAgentaPoPredmRasch = "0";
    public String p29_1044_PayingAgentOperation = "";
    public String p30_1073_PayingAgentPhone = "";
    public String p31_1074_ReceivePaymentsOperatorPhone = "";
    public String p32_1075_MoneyTransferOperatorPhone = "";
    public String p33_1026_MoneyTransferOperatorName = "";
    public String p34_1005_MoneyTransferOperatorAddress = "";
    public String p35_1016_MoneyTransferOperatorINN = "";
    public String p36_groupTov = "";
    public String p37_edIzm = "";
    public String p38_cassaNameTov = "";
    public String p39_markCode = "";

    /**
     * Copies each part of the line into its field by position, logs when the part count differs
     * from 39, and then restores defaults for missing trailing fields from index 20 on. A null
     * line throws NullPointerException at the split.
     */
    public void getTovarXteParams(String strLine) {
        // This count and the one in getStrLineFromAllParams must stay in step with the cases of
        // all three switches.
        int realParamsCount = 39;
        // String.split treats ";" as a regex and drops trailing empty strings, so "Milk;2;;" gives
        // ["Milk","2"] and len 2, while an empty line gives [""] and len 1, which only clears
        // p1TovName.
        String[] parts = strLine.split(";");
        int len = parts.length;
        LOG.debug(noteMarker, "getTovarXteParams parts.length = " +String.valueOf(len));
        // A short line is only logged; parsing goes on and the missing positions are handled by
        // the reset loop below.
        if (len < realParamsCount) {
            LOG.error(noteMarker, "getTovarXteParams parts.length < " +String.valueOf(realParamsCount) + " len = " +String.valueOf(len));
            LOG.error(noteMarker, "strLine = " +strLine);
        }
        // Indices above 38 match no case, so parts after the 39th are never stored.
        for (int i=0;i<len;i=i+1) {
            switch (i) {
                case 0:
                    p1TovName = parts[0];
                    break;
                case 1:
                    p2TovKolvo = parts[1];
                    break;
                case 2:
                    p3TovPrice = parts[2];
                    break;
                case 3:
                    p4TovPodr = parts[3];
                    break;
                case 4:
                    p5TovSkidkaPr = parts[4];
                    break;
                case 5:
                    p6TovSkidkaRub = parts[5];
                    break;
                case 6:
                    p7TovPlu = parts[6];
                    break;
                case 7:
                    p8TovBarcode = parts[7];
                    break;
                case 8:
                    p9CodeNG = parts[8];
                    break;
                case 9:
                    p10RealPriceS = parts[9];
                    break;
                case 10:
                    p11IdCashDoc = parts[10];
                    break;
                case 11:
                    p12BigBaseCode = parts[11];
                    break;
                case 12:
                    p13BigTxtStr = parts[12];
                    break;
                case 13:
                    p14BigTxtStrDo = parts[13];
                    break;
                case 14:
                    p15NeedPerenos = parts[14];
                    break;
                case 15:
                    p16NeedPerenosWords = parts[15];
                    break;
                case 16:
                    p17StrCodeAktsiz = parts[16];
                    break;
                case 17:
                    p18StrPdf417 = parts[17];
                    break;
                case 18:
                    p19StrLitres = parts[18];
                    break;
                case 19:
                    p20StrKrepGr = parts[19];
                    break;
                case 20:
                    p21PriznVesTov = parts[20];
                    break;
                case 21:
                    p22PredmRasch = parts[21];
                    break;
                case 22:
                    p23SposobRasch = parts[22];
                    break;
                case 23:
                    p24SumOfTaxValue = parts[23];
                    break;
                case 24:
                    p25InnPostav1226 = parts[24];
                    break;
                case 25:
                    p26NaimPostav1225 = parts[25];
                    break;
                case 26:
                    p27TelPostav1171 = parts[26];
                    break;
                case 27:
                    p28PriznakAgentaPoPredmRasch = parts[27];
                    break;
                case 28:
                    p29_1044_PayingAgentOperation = parts[28];
                    break;
                case 29:
                    p30_1073_PayingAgentPhone = parts[29];
                    break;
                case 30:
                    p31_1074_ReceivePaymentsOperatorPhone = parts[30];
                    break;
                case 31:
                    p32_1075_MoneyTransferOperatorPhone = parts[31];
                    break;
                case 32:
                    p33_1026_MoneyTransferOperatorName = parts[32];
                    break;
                case 33:
                    p34_1005_MoneyTransferOperatorAddress = parts[33];
                    break;
                case 34:
                    p35_1016_MoneyTransferOperatorINN = parts[34];
                    break;
                case 35:
                    p36_groupTov = parts[35];
                    break;
                case 36:
                    p37_edIzm = parts[36];
                    break;
                case 37:
                    p38_cassaNameTov = parts[37];
                    break;
                case 38:
                    p39_markCode = parts[38];
                    break;
            }
        }
        // Extra parts are only expected after a "###" end marker
        if (len > realParamsCount) {
            // len greater than 39 means at least 40 parts, so index 39 exists; a mismatch is only
            // logged at debug level and changes no field.
            if (!parts[realParamsCount].equals("###")) {
                LOG.debug(noteMarker, "getTovarXteParams parts.length > normal! len = " +String.valueOf(len));
            }
        }
        // Reset the missing trailing parameters to their defaults
        for (int i=parts.length;i<realParamsCount;i=i+1) {
            switch (i) {
                // Because every case assigns the same text as its field initializer, reparsing a
                // line whose trailing fields were at their defaults gives back those same
                // defaults.
                case 20:
                    p21PriznVesTov = "0";
                    break;
                case 21:
                    p22PredmRasch = String.valueOf(1);
                    break;
                case 22:
                    p23SposobRasch = String.valueOf(4);
                    break;
                case 23:
                    p24SumOfTaxValue = "0";
                    break;
                case 24:
                    p25InnPostav1226 = "";
                    break;
                case 25:
                    p26NaimPostav1225 = "";
                    break;
                case 26:
                    p27TelPostav1171 = "";
                    break;
                case 27:
                    p28PriznakAgentaPoPredmRasch = "0";
                    break;
                case 28:
                    p29_1044_PayingAgentOperation = "";
                    break;
                case 29:
                    p30_1073_PayingAgentPhone = "";
                    break;
                case 30:
                    p31_1074_ReceivePaymentsOperatorPhone = "";
                    break;
                case 31:
                    p32_1075_MoneyTransferOperatorPhone = "";
                    break;
                case 32:
                    p33_1026_MoneyTransferOperatorName = "";
                    break;
                case 33:
                    p34_1005_MoneyTransferOperatorAddress = "";
                    break;
                case 34:
                    p35_1016_MoneyTransferOperatorINN = "";
                    break;
                case 35:
                    p36_groupTov = "";
                    break;
                case 36:
                    p37_edIzm = "";
                    break;
                case 37:
                    p38_cassaNameTov = "";
                    break;
                case 38:
                    p39_markCode = "";
                    break;
            }
        }
    }

    /**
     * Rewrites the agent and supplier fields in place with StringHelper, using per-field limits;
     * it only affects values already in the fields, so it has to run after they are parsed or set
     * and before getStrLineFromAllParams if the line should carry the reshaped values.
     */
    public void prepareAgentInfo() {
        // p29 to p34 go through the helper even when empty, with limits 24, 19, 19, 19, 64 and 256
        // in that order.
        p29_1044_PayingAgentOperation = StringHelper.getStrWithMaxLength(p29_1044_PayingAgentOperation, 24);
        p30_1073_PayingAgentPhone = StringHelper.getStrWithMaxLength(p30_1073_PayingAgentPhone, 19);
        p31_1074_ReceivePaymentsOperatorPhone = StringHelper.getStrWithMaxLength(p31_1074_ReceivePaymentsOperatorPhone, 19);
        p32_1075_MoneyTransferOperatorPhone = StringHelper.getStrWithMaxLength(p32_1075_MoneyTransferOperatorPhone, 19);
        p33_1026_MoneyTransferOperatorName = StringHelper.getStrWithMaxLength(p33_1026_MoneyTransferOperatorName, 64);
        p34_1005_MoneyTransferOperatorAddress = StringHelper.getStrWithMaxLength(p34_1005_MoneyTransferOperatorAddress, 256);
        // An empty value is skipped and stays empty; otherwise the helper is called with 10, and a
        // result of exactly 10 characters gets two spaces, so "1234567890" becomes the
        // 12-character "1234567890  ", while any other length is left as returned.
        if (!p35_1016_MoneyTransferOperatorINN.isEmpty()) {
            p35_1016_MoneyTransferOperatorINN = StringHelper.getStrWithMaxLengthAndAddProbel(p35_1016_MoneyTransferOperatorINN, 10);
            if (p35_1016_MoneyTransferOperatorINN.length() == 10) {
                p35_1016_MoneyTransferOperatorINN += "  ";
            }
        }
        if (!p25InnPostav1226.isEmpty()) {
            // Here the helper gets 12, but padding is still keyed to a length of exactly 10: a
            // 10-character result grows to 12 and a 12-character one is kept as is.
            p25InnPostav1226 = StringHelper.getStrWithMaxLengthAndAddProbel(p25InnPostav1226, 12);
            if (p25InnPostav1226.length() == 10) {
                p25InnPostav1226 += "  ";
            }
        }
        // Unlike p29 to p34, the supplier name and phone are only passed to the helper when
        // non-empty.
        if (!p26NaimPostav1225.isEmpty()) {
            p26NaimPostav1225 = StringHelper.getStrWithMaxLength(p26NaimPostav1225, 256);
        }
        if (!p27TelPostav1171.isEmpty()) {
            p27TelPostav1171 = StringHelper.getStrWithMaxLength(p27TelPostav1171, 19);
        }
    }

    /**
     * Joins p1 to p39 in index order, with a ";" after every field including the last, so the
     * result holds 39 separators when no field contains one.
     */
    public String getStrLineFromAllParams () {
        int realParamsCount = 39;
        LOG.debug(noteMarker, "getStrLineFromAllParams length = " +String.valueOf(realParamsCount));
        // Plain String concatenation builds a new string on each of the 39 passes.
        String strLine = "";
        for (int i=0;i<realParamsCount;i=i+1) {
            // Every index from 0 to 38 has a case, so this empty default is always replaced.
            String tmp = "";
            switch (i) {
                case 0:
                    tmp = p1TovName;
                    break;
                case 1:
                    tmp = p2TovKolvo;
                    break;
                case 2:
                    tmp = p3TovPrice;
                    break;
                case 3:
                    tmp = p4TovPodr;
                    break;
                case 4:
                    tmp = p5TovSkidkaPr;
                    break;
                case 5:
                    tmp = p6TovSkidkaRub;
                    break;
                case 6:
                    tmp = p7TovPlu;
                    break;
                case 7:
                    tmp = p8TovBarcode;
                    break;
                case 8:
                    tmp = p9CodeNG;
                    break;
                case 9:
                    tmp = p10RealPriceS;
                    break;
                case 10:
                    tmp = p11IdCashDoc;
                    break;
                case 11:
                    tmp = p12BigBaseCode;
                    break;
                case 12:
                    tmp = p13BigTxtStr;
                    break;
                case 13:
                    tmp = p14BigTxtStrDo;
                    break;
                case 14:
                    tmp = p15NeedPerenos;
                    break;
                case 15:
                    tmp = p16NeedPerenosWords;
                    break;
                case 16:
                    tmp = p17StrCodeAktsiz;
                    break;
                case 17:
                    tmp = p18StrPdf417;
                    break;
                case 18:
                    tmp = p19StrLitres;
                    break;
                case 19:
                    tmp = p20StrKrepGr;
                    break;
                case 20:
                    tmp = p21PriznVesTov;
                    break;
                case 21:
                    tmp = p22PredmRasch;
                    break;
                case 22:
                    tmp = p23SposobRasch;
                    break;
                case 23:
                    tmp = p24SumOfTaxValue;
                    break;
                case 24:
                    tmp = p25InnPostav1226;
                    break;
                case 25:
                    tmp = p26NaimPostav1225;
                    break;
                case 26:
                    tmp = p27TelPostav1171;
                    break;
                case 27:
                    tmp = p28PriznakAgentaPoPredmRasch;
                    break;
                case 28:
                    tmp = p29_1044_PayingAgentOperation;
                    break;
                case 29:
                    tmp = p30_1073_PayingAgentPhone;
                    break;
                case 30:
                    tmp = p31_1074_ReceivePaymentsOperatorPhone;
                    break;
                case 31:
                    tmp = p32_1075_MoneyTransferOperatorPhone;
                    break;
                case 32:
                    tmp = p33_1026_MoneyTransferOperatorName;
                    break;
                case 33:
                    tmp = p34_1005_MoneyTransferOperatorAddress;
                    break;
                case 34:
                    tmp = p35_1016_MoneyTransferOperatorINN;
                    break;
                case 35:
                    tmp = p36_groupTov;
                    break;
                case 36:
                    tmp = p37_edIzm;
                    break;
                case 37:
                    tmp = p38_cassaNameTov;
                    break;
                case 38:
                    tmp = p39_markCode;
                    break;
            }
            // A field that itself contains ";" shifts every later field by one when the line is
            // parsed again. For a fresh object the line ends with the 11 empty fields p29 to p39,
            // which split drops on reparse, giving len 28; that logs the short-line error, and the
            // reset loop then restores the same empty values.
            tmp += ";";
            strLine += tmp;
        }
        return strLine;
    }
}
