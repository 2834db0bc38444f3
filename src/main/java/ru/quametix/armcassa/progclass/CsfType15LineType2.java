/*
 * Holds the parts of one "$2" line in 37 public string fields and converts between that line and
 * the fields. getCsfLine2Params splits a line on semicolons, copies part i into field i+1 and then
 * empties every field from p2 up that the line did not reach; getStrLineFromAllParams writes all
 * 37 fields back in the same order, each followed by a semicolon. The fields are the only state
 * and both methods share them, so each parse replaces what came before. Logging goes through one
 * static logger with the NOTE! marker, and a line with fewer than 37 parts is logged as an error
 * but still parsed.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

// класс для обработки строк "$2" чека
public class CsfType15LineType2 {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    /**
     * getMarker returns one Marker per name, so this is the same object as any other "NOTE!"
     * marker; all log calls in this class use it.
     */
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Configured once, at class initialization, from the absolute path FileHelper gives for
     * DirLog; an exception there fails class initialization and leaves the class unusable.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath( FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.CsfType15LineType2");

    // линейные поля для $2
    public String p1LinePriznak  = "$2";
    /**
     * p2 to p37 start empty and hold the raw text of their parts, untrimmed and unconverted, so
     * quantities and prices stay as written in the line.
     */
    public String p2IdCashDoc = "";
    public String p3IdCashHead = "";
    public String p4IdStHead = "";
    public String p5IdPodr = "";
    public String p6IdStDoc = "";
    public String p7IdPlu = "";
    public String p8Kolvo = "";
    public String p9PriceSale = "";
    public String p10SumZ = "";
    public String p11SumS = "";
    public String p12CassaNameTov = "";
    public String p13SumSkTovRub = "";
    public String p14SumNds = "";
    public String p15CodeGrNalog = "";
    public String p16ShemaSkidki = "";
    public String p17NumBankCh = "";
    public String p18TransNumber = "";
    public String p19PrSkTov = "";
    public String p20StatusDoc = "";
    public String p21RealPriceS = "";
    public String p22RealBcd = "";
    public String p23BigBaseCode = "";
    public String p24SertNum = "";
    public String p25TransCode = "";
    public String p26TOplata = "";
    public String p27DateOpl = "";
    public String p28predmRasch = "";
    public String p29sposobRasch = "";
    public String p30priznakAgenta = "";
    /**
     * p31 to p37 are stored and written like every other field; nothing in this class reads them
     * beyond copying.
     */
    public String p31ffd_1044_PayingAgentOperation = "";
    public String p32ffd_1073_PayingAgentPhone = "";
    public String p33ffd_1074_ReceivePaymentsOperatorPhone = "";
    public String p34ffd_1075_MoneyTransferOperatorPhone = "";
    public String p35ffd_1026_MoneyTransferOperatorName = "";
    public String p36ffd_1005_MoneyTransferOperatorAddress = "";
    /**
     * Index 36, the last position either method handles; parts beyond it are not stored.
     */
    public String p37ffd_1016_MoneyTransferOperatorINN = "";


    /**
     * Fills the fields from strLine by position and returns nothing. A null strLine throws
     * NullPointerException from split. The first part is stored as it is, with no check that it
     * reads "$2". Example: "$2;10;20" sets p1 to "$2", p2 to "10" and p3 to "20", then empties p4
     * to p37.
     */
    public void getCsfLine2Params(String strLine) {

        // No limit is passed, so trailing empty parts are removed: "$2;5;;" gives 2 parts, not 4.
        // A line of only semicolons, such as ";;;", gives 0 parts, and an empty line gives one
        // empty part.
        String[] parts = strLine.split(";");
        int len = parts.length;

        // Logged before any field changes; the count is taken after trailing empty parts were
        // dropped.
        LOG.debug(noteMarker, "getCsfLine2Params parts.length = " + String.valueOf(len));

        // Number of fields; it must stay one above the highest case label in each switch and equal
        // size in getStrLineFromAllParams.
        int lenCheck = 37;
        // Because trailing empties are dropped, a line written by getStrLineFromAllParams with an
        // empty p37 splits to fewer than 37 parts and is logged here as an error although nothing
        // is missing; the clearing loop still leaves those fields empty.
        if (len < lenCheck) {
            LOG.error(noteMarker,"getCsfLine2Params parts.length < " + String.valueOf(lenCheck)
                    + " len = "+String.valueOf(len));
        }

        // Copies part i into field i+1; parts at index 37 and above have no case and are skipped.
        for (int i = 0; i < len; i++) {
            switch (i) {
                case 0:  // линейный признак
                    p1LinePriznak = parts[0];
                    break;
                case 1:  // 2 id-doc
                    p2IdCashDoc = parts[1];
                    break;
                case 2:  //  3
                    p3IdCashHead = parts[2];
                    break;
                case 3:  //  4
                    p4IdStHead = parts[3];
                    break;
                case 4:  //5
                    p5IdPodr = parts[4];
                    break;
                case 5:  //  6
                    p6IdStDoc = parts[5];
                    break;
                case 6:
                    p7IdPlu = parts[6];
                    break;
                case 7:
                    p8Kolvo = parts[7];
                    break;
                case 8:
                    p9PriceSale = parts[8];
                    break;
                case 9:
                    p10SumZ = parts[9];
                    break;
                case 10:
                    p11SumS = parts[10];
                    break;
                case 11:
                    p12CassaNameTov = parts[11];
                    break;
                case 12:
                    p13SumSkTovRub = parts[12];
                    break;
                case 13:
                    p14SumNds = parts[13];
                    break;
                case 14:
                    p15CodeGrNalog = parts[14];
                    break;
                case 15:
                    p16ShemaSkidki = parts[15];
                    break;
                case 16:
                    p17NumBankCh = parts[16];
                    break;
                case 17:
                    p18TransNumber = parts[17];
                    break;
                case 18:
                    p19PrSkTov = parts[18];
                    break;
                case 19:
                    p20StatusDoc = parts[19];
                    break;
                case 20:
                    p21RealPriceS = parts[20];
                    break;
                case 21:
                    p22RealBcd = parts[21];
                    break;
                case 22:
                    p23BigBaseCode = parts[22];
                    break;
                case 23:
                    p24SertNum = parts[23];
                    break;
                case 24:
                    p25TransCode = parts[24];
                    break;
                case 25:
                    p26TOplata = parts[25];
                    break;
                case 26:
                    p27DateOpl = parts[26];
                    break;
                case 27:
                    p28predmRasch = parts[27];
                    break;
                case 28:
                    p29sposobRasch = parts[28];
                    break;
                case 29:
                    p30priznakAgenta = parts[29];
                    break;
                case 30:
                    p31ffd_1044_PayingAgentOperation = parts[30];
                    break;
                case 31:
                    p32ffd_1073_PayingAgentPhone = parts[31];
                    break;
                case 32:
                    p33ffd_1074_ReceivePaymentsOperatorPhone = parts[32];
                    break;
                case 33:
                    p34ffd_1075_MoneyTransferOperatorPhone = parts[33];
                    break;
                case 34:
                    p35ffd_1026_MoneyTransferOperatorName = parts[34];
                    break;
                case 35:
                    p36ffd_1005_MoneyTransferOperatorAddress = parts[35];
                    break;
                case 36:
                    p37ffd_1016_MoneyTransferOperatorINN = parts[36];
                    break;

            }
        }
        // Reached only when some part after index 36 is non-empty, since trailing empty parts were
        // already dropped; a line from getStrLineFromAllParams never reaches it.
        if (len > lenCheck) {
            LOG.debug(noteMarker, "getCsfLine2Params parts.length > normal! len = " + String.valueOf(len));
        }
        // Clears every missing field from index 1 (p2) upward, so no value from an earlier call
        // remains. Example: a 10-part line clears p11 to p37.
        for (int i = parts.length; i < lenCheck; i++) {
            // There is no case 0, so when parts is empty, as for ";;;", p1LinePriznak keeps its
            // earlier value while p2 to p37 are emptied.
            switch (i) {
                case 1:
                    // Reached when the line has a single part, for example an empty line or just
                    // "$2", so only p1LinePriznak keeps a value from the line.
                    p2IdCashDoc = "";
                    break;
                case 2:
                    p3IdCashHead = "";
                    break;
                case 3:
                    p4IdStHead = "";
                    break;
                case 4:
                    p5IdPodr = "";
                    break;
                case 5:
                    p6IdStDoc = "";
                    break;
                case 6:
                    p7IdPlu = "";
                    break;
                case 7:
                    p8Kolvo = "";
                    break;
                case 8:
                    p9PriceSale = "";
                    break;
                case 9:
                    p10SumZ = "";
                    break;
                case 10:
                    p11SumS = "";
                    break;
                case 11:
                    p12CassaNameTov = "";
                    break;
                case 12:
                    p13SumSkTovRub = "";
                    break;
                case 13:
                    p14SumNds = "";
                    break;
                case 14:
                    p15CodeGrNalog = "";
                    break;
                case 15:
                    p16ShemaSkidki = "";
                    break;
                case 16:
                    p17NumBankCh = "";
                    break;
                case 17:
                    p18TransNumber = "";
                    break;
                case 18:
                    p19PrSkTov = "";
                    break;
                case 19:
                    p20StatusDoc = "";
                    break;
                case 20: // p21
                    p21RealPriceS = "";
                    break;
                case 21: //  p22
                    p22RealBcd = "";
                    break;
                case 22:
                    p23BigBaseCode = "";
                    break;
                case 23:
                    p24SertNum = "";
                    break;
                case 24:
                    p25TransCode = "";
                    break;
                case 25:
                    p26TOplata = "";
                    break;
                case 26:
                    p27DateOpl = "";
                    break;
                case 27:
                    p28predmRasch = "";
                    break;
                case 28:
                    p29sposobRasch = "";
                    break;
                case 29:
                    p30priznakAgenta = "";
                    break;
                case 30:
                    p31ffd_1044_PayingAgentOperation = "";
                    break;
                case 31:
                    p32ffd_1073_PayingAgentPhone = "";
                    break;
                case 32:
                    p33ffd_1074_ReceivePaymentsOperatorPhone = "";
                    break;
                case 33:
                    p34ffd_1075_MoneyTransferOperatorPhone = "";
                    break;
                case 34:
                    p35ffd_1026_MoneyTransferOperatorName = "";
                    break;
                case 35:
                    p36ffd_1005_MoneyTransferOperatorAddress = "";
                    break;
                case 36:
                    p37ffd_1016_MoneyTransferOperatorINN = "";
                    break;

            }
        }
        // Runs after the clearing loop, so a value missing from the line is logged as empty.
        LOG.debug(noteMarker, "getCsfLine2Params kolvo = " + p8Kolvo);
        LOG.debug(noteMarker, "getCsfLine2Params plu = " + p7IdPlu);

    }




    /**
     * Writes the current fields as one line without checking them: each of the 37 values is
     * appended with a following ";", giving exactly 37 semicolons besides any inside the values. A
     * value holding ";" is not escaped and shifts later positions when parsed again; a null field
     * is written as "null".
     */
    public String getStrLineFromAllParams(){

        // Must equal lenCheck in getCsfLine2Params, or a written line no longer parses back into
        // the same fields.
        int size = 37;
        // The logged length is the fixed field count, not the length of the text produced.
        LOG.debug(noteMarker,"getStrLineFromAllParams length = "+String.valueOf(size));
        // Grown by String concatenation, a new string on each of the 37 steps; nothing is trimmed,
        // so the final semicolon stays.
        String outStr = "";
        String tempStr = "";
        // Every index from 0 to 36 has a case, so tempStr is set afresh on each pass.
        for (int i = 0; i < size; i++) {
            switch (i) {
                case 0:  // линейный признак
                    tempStr = p1LinePriznak;
                    break;
                case 1:  // 2 id-doc
                    tempStr = p2IdCashDoc;
                    break;
                case 2:  //  3
                    tempStr = p3IdCashHead;
                    break;
                case 3:  //  4
                    tempStr = p4IdStHead;
                    break;
                case 4:  //5
                    tempStr = p5IdPodr;
                    break;
                case 5:  //  6
                    tempStr = p6IdStDoc;
                    break;
                case 6:
                    tempStr = p7IdPlu;
                    break;
                case 7:
                    tempStr = p8Kolvo;
                    break;
                case 8:
                    tempStr = p9PriceSale;
                    break;
                case 9:
                    tempStr = p10SumZ;
                    break;
                case 10:
                    tempStr = p11SumS;
                    break;
                case 11:
                    tempStr = p12CassaNameTov;
                    break;
                case 12:
                    tempStr = p13SumSkTovRub;
                    break;
                case 13:
                    tempStr = p14SumNds;
                    break;
                case 14:
                    tempStr = p15CodeGrNalog;
                    break;
                case 15:
                    tempStr = p16ShemaSkidki;
                    break;
                case 16:
                    tempStr = p17NumBankCh;
                    break;
                case 17:
                    tempStr = p18TransNumber;
                    break;
                case 18:
                    tempStr = p19PrSkTov;
                    break;
                case 19:
                    tempStr = p20StatusDoc;
                    break;
                case 20:
                    tempStr = p21RealPriceS;
                    break;
                case 21:
                    tempStr = p22RealBcd;
                    break;
                case 22:
                    tempStr = p23BigBaseCode;
                    break;
                case 23:
                    tempStr = p24SertNum;
                    break;
                case 24:
                    tempStr = p25TransCode;
                    break;
                case 25:
                    tempStr = p26TOplata;
                    break;
                case 26:
                    tempStr = p27DateOpl;
                    break;
                case 27:
                    tempStr = p28predmRasch;
                    break;
                case 28:
                    tempStr = p29sposobRasch;
                    break;
                case 29:
                    tempStr = p30priznakAgenta;
                    break;
                case 30:
                    tempStr = p31ffd_1044_PayingAgentOperation;
                    break;
                case 31:
                    tempStr = p32ffd_1073_PayingAgentPhone;
                    break;
                case 32:
                    tempStr = p33ffd_1074_ReceivePaymentsOperatorPhone;
                    break;
                case 33:
                    tempStr = p34ffd_1075_MoneyTransferOperatorPhone;
                    break;
                case 34:
                    tempStr = p35ffd_1026_MoneyTransferOperatorName;
                    break;
                case 35:
                    tempStr = p36ffd_1005_MoneyTransferOperatorAddress;
                    break;
                case 36:
                    tempStr = p37ffd_1016_MoneyTransferOperatorINN;
                    break;

            }
            // The semicolon after p37 makes split in getCsfLine2Params see a trailing empty part,
            // which it drops, so it adds no part on reading.
            tempStr = tempStr + ";";
            outStr = outStr + tempStr;

        }

        // Example: a fresh object returns "$2" followed by 37 semicolons; parsing that gives the
        // single part "$2", logs an error for 1 being below 37 and empties p2 to p37.
        return outStr;

    }




}
