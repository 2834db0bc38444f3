/*
 * Holds the parts of one "$1" line, a semicolon-separated record, in 46 public string fields and
 * converts between that line and the fields. getCsfLine1Params splits a line and copies part i
 * into the field numbered i+1, and getStrLineFromAllParams joins the same 46 fields back in the
 * same order, each followed by a semicolon. The fields are the only state and both methods share
 * them, so each parse overwrites what an earlier parse or a caller left, and callers may change
 * fields between parsing and writing. Both methods log through one static logger with the NOTE!
 * marker, and a line with fewer than 46 parts is logged as an error but still parsed.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

/**
 * A new instance holds "$1" in p1LinePriznak and empty strings elsewhere, so writing it out before
 * any parse gives "$1" followed by 46 semicolons.
 */
public class CsfType15LineType1 {


    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    /**
     * MarkerFactory.getMarker returns one Marker per name, so this is the same object wherever
     * "NOTE!" is requested; every log call in this class uses it.
     */
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Configured once, when the class is initialized, from the absolute path of the directory
     * FileHelper gives for DirLog; an exception thrown there fails class initialization, and the
     * class then cannot be used.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath( FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.CsfType15LineType1");

    //канвертация формата $1 в линейный вид

    public String p1LinePriznak  = "$1";
    /**
     * p2 to p46 start empty; each stores the raw text of its part, with no trimming, parsing or
     * validation, so numbers and dates stay in the form found in the line.
     */
    public String p2IdCashHead = "";
    public String p3IdShift = "";
    public String p4NumCheka = "";
    public String p5DateCheka = "";
    public String p6SumCheka = "";
    public String p7SumSkTotal = "";
    public String p8TypeCheka = "";
    public String p9IdNumCassira = "";
    public String p10NumKCard = "";
    public String p11NumDCard = "";
    public String p12TypeOplata = "";
    public String p13SkPrNaCheck = "";
    public String p14SkRubNaCheck = "";
    public String p15SumkOplate = "";
    public String p16NumPos = "";
    public String p17QuantPos = "";
    public String p18SumSkPr = "";
    public String p19Sdacha = "";
    public String p20ShemaSkidki = "";
    public String p21СurSelected = "";
    public String p22StatusCheka = "";
    public String p23IdClient = "";
    public String p24RealPrDiscard = "";
    public String p25NumSert = "";
    public String p26SertRealSk = "";
    public String p27CodeOperator = "";
    public String p28SumBeznal = "";
    public String p29NumBoomCard = "";
    public String p30BalBoomCard = "";
    /**
     * First field, at index 30, that getCsfLine1Params resets when a short line does not reach it;
     * p2 to p30 have no such reset.
     */
    public String p31SumBoomCard = "";
    public String p32TrBoomCard = "";
    public String p33NameCsf = "";
    public String p34ModelAndNumKkm = "";
    public String p35NameKassir = "";
    public String p36Fz54DocPriznak = "";
    public String p37NumChKkm = "";
    public String p38SumChKkm = "";
    public String p39SumAvans = "";
    public String p40SumKredit = "";
    public String p41SumVstrPredst = "";
    public String p42SnoTaxType = "";
    public String p43DopStr1 = "";
    public String p44DopStr2 = "";
    public String p45DopStr3 = "";
    /**
     * Index 45, the last position either method reads or writes; parts after it are never stored.
     */
    public String p46PriznakAgenta1057 = "";




    /**
     * Fills the fields from strLine by position and returns nothing. A null strLine throws
     * NullPointerException from split. The first part goes to p1LinePriznak as it is, with no
     * check that it reads "$1". Example: "$1;7;3" on a fresh object sets p1 to "$1", p2 to "7" and
     * p3 to "3", logs an error since 3 is below 46, and leaves p4 to p46 empty.
     */
    public void getCsfLine1Params(String strLine) {

        // split with limit -1 keeps trailing empty strings, so "$1;5;;" gives 4 parts. An empty
        // line gives one empty part.
        String[] parts = strLine.split(";", -1);

        // len decides which fields receive values and where the clearing loop below begins.
        int len = parts.length;
        // Logged at debug level on every call, before any field changes.
        LOG.debug(noteMarker,"getCsfLine1Params parts.length = "+ String.valueOf(len));

        // Number of fields; it must stay one above the highest case label in each switch and equal
        // size in getStrLineFromAllParams.
        int lenCheck = 46;
        // Checked before any field is changed; the loops below run whatever the result.
        if (len < lenCheck) {
            LOG.error(noteMarker,"getCsfLine1Params parts.length < " + String.valueOf(lenCheck)
            + " len = "+String.valueOf(len));
        }

        // Copies part i into field i+1; when len is above 46 the switch has no case for index 46
        // or more, so those parts are skipped without error.
        for (int i = 0; i < len; i++) {
            switch (i) {
                case 0:
                    // Case 0 has no counterpart in the clearing loop, but split with a negative
                    // limit always returns at least one part, so p1LinePriznak is set on each
                    // call.
                    p1LinePriznak = parts[0];
                    break;
                case 1:
                    p2IdCashHead = parts[1];
                    break;
                case 2:  // 3
                    p3IdShift = parts[2];
                    break;
                case 3:  // 4
                    p4NumCheka = parts[3];
                    break;
                case 4: // 5
                    p5DateCheka = parts[4];
                    break;
                case 5:  // 6
                    p6SumCheka = parts[5];
                    break;
                case 6:   // 7
                    p7SumSkTotal = parts[6];
                    break;
                case 7:   // 8
                    p8TypeCheka = parts[7];
                    break;
                case 8:   // 9
                    p9IdNumCassira = parts[8];
                    break;
                case 9:   // 10
                    p10NumKCard = parts[9];
                    break;
                case 10:   // 11
                    p11NumDCard = parts[10];
                    break;
                case 11:   // 12
                    p12TypeOplata = parts[11];
                    break;
                case 12:   // 13
                    p13SkPrNaCheck = parts[12];
                    break;
                case 13:   // 14
                    p14SkRubNaCheck = parts[13];
                    break;
                case 14:   // 15
                    p15SumkOplate = parts[14];
                    break;
                case 15:   // 16
                    p16NumPos = parts[15];
                    break;
                case 16:   // 17
                    p17QuantPos = parts[16];
                    break;
                case 17:   // 18
                    p18SumSkPr = parts[17];
                    break;
                case 18:   // 19
                    p19Sdacha = parts[18];
                    break;
                case 19:   // 20
                    p20ShemaSkidki = parts[19];
                    break;
                case 20:   // 21
                    p21СurSelected = parts[20];
                    break;
                case 21:   // 22
                    p22StatusCheka = parts[21];
                    break;
                case 22:   // 23
                    p23IdClient = parts[22];
                    break;
                case 23:   // 24
                    p24RealPrDiscard = parts[23];
                    break;
                case 24:   // 25
                    p25NumSert = parts[24];
                    break;
                case 25:   // 26
                    p26SertRealSk = parts[25];
                    break;
                case 26:   // 27
                    p27CodeOperator = parts[26];
                    break;
                case 27:   // 28
                    p28SumBeznal = parts[27];
                    break;
                case 28:   // 29
                    p29NumBoomCard = parts[28];
                    break;
                case 29:   // 30
                    p30BalBoomCard = parts[29];
                    break;
                case 30:   // 31
                    p31SumBoomCard = parts[30];
                    break;
                case 31:   // 32
                    p32TrBoomCard = parts[31];
                    break;
                case 32:   // 33
                    p33NameCsf = parts[32];
                    break;
                case 33:   // 34
                    p34ModelAndNumKkm = parts[33];
                    break;
                case 34:   // 35
                    p35NameKassir = parts[34];
                    break;
                case 35:   // 36
                    p36Fz54DocPriznak = parts[35];
                    break;
                case 36:   // 37
                    p37NumChKkm = parts[36];
                    break;
                case 37:   // 38
                    p38SumChKkm = parts[37];
                    break;
                case 38:   // 39
                    p39SumAvans = parts[38];
                    break;
                case 39:   // 40
                    p40SumKredit = parts[39];
                    break;
                case 40:   // 41
                    p41SumVstrPredst = parts[40];
                    break;
                case 41:   // 42
                    p42SnoTaxType = parts[41];
                    break;
                case 42:   // 43
                    p43DopStr1 = parts[42];
                    break;
                case 43:   // 44
                    p44DopStr2 = parts[43];
                    break;
                case 44:   // 45
                    p45DopStr3 = parts[44];
                    break;
                case 45:   // 46
                    p46PriznakAgenta1057 = parts[45];
                    break;

            }
        }
        // Extra parts are only noted at debug level; a line written by getStrLineFromAllParams
        // takes this branch, since splitting it with limit -1 gives 47 parts.
        if (len > lenCheck) {
            LOG.debug(noteMarker, "getCsfLine1Params parts.length > normal! len = " + String.valueOf(len));
        }
        // Runs from len to 45, but only indices 30 to 45 have cases, so only p31 to p46 are reset
        // to empty. Example: a 35-part line clears p36 to p46; a 20-part line clears p31 to p46
        // and leaves p21 to p30 holding what they held before.
        for (int i = parts.length; i < lenCheck; i++) {
            switch (i) {
                case 30:   // 31
                    p31SumBoomCard = "";
                    break;
                case 31:   // 32
                    p32TrBoomCard = "";
                    break;
                case 32:   // 33
                    p33NameCsf = "";
                    break;
                case 33:   // 34
                    p34ModelAndNumKkm = "";
                    break;
                case 34:   // 35
                    p35NameKassir = "";
                    break;
                case 35:   // 36
                    p36Fz54DocPriznak = "";
                    break;
                case 36:   // 37
                    p37NumChKkm = "";
                    break;
                case 37:   // 38
                    p38SumChKkm = "";
                    break;
                case 38:   // 39
                    p39SumAvans = "";
                    break;
                case 39:   // 40
                    p40SumKredit = "";
                    break;
                case 40:   // 41
                    p41SumVstrPredst = "";
                    break;
                case 41:   // 42
                    p42SnoTaxType = "";
                    break;
                case 42:   // 43
                    p43DopStr1 = "";
                    break;
                case 43:   // 44
                    p44DopStr2 = "";
                    break;
                case 44:   // 45
                    p45DopStr3 = "";
                    break;
                case 45:   // 46
                    p46PriznakAgenta1057 = "";
                    break;

            }
        }

    }

    /**
     * Writes the current fields as one line without checking them: each of the 46 values is
     * appended with a following ";", so the result has exactly 46 semicolons besides any inside
     * the values. A value containing ";" is not escaped and shifts every later position when
     * parsed again; a null field is written as the text "null" by string concatenation.
     */
    public String getStrLineFromAllParams(){

        // Must equal lenCheck in getCsfLine1Params so that a written line parses back into the
        // same fields.
        int size = 46;
        // Logs the fixed field count, not the length of the text built.
        LOG.debug(noteMarker,"getStrLineFromAllParams length = "+String.valueOf(size));
        // Grown by String concatenation, which builds a new string on each of the 46 steps.
        String outStr = "";
        // Reassigned on every pass, since each index from 0 to 45 has a case, so no value carries
        // over from the previous field.
        String tempStr = "";
        for (int i = 0; i < size; i++) {
            switch (i) {
                case 0:  // линейный признак
                    tempStr = p1LinePriznak;
                    break;
                case 1:
                    tempStr = p2IdCashHead;
                    break;
                case 2:  // 3
                    tempStr = p3IdShift;
                    break;
                case 3:  // 4
                    tempStr = p4NumCheka;
                    break;
                case 4: // 5
                    tempStr = p5DateCheka;
                    break;
                case 5:  // 6
                    tempStr = p6SumCheka;
                    break;
                case 6:   // 7
                    tempStr = p7SumSkTotal;
                    break;
                case 7:   // 8
                    tempStr = p8TypeCheka;
                    break;
                case 8:   // 9
                    tempStr = p9IdNumCassira;
                    break;
                case 9:   // 10
                    tempStr = p10NumKCard;
                    break;
                case 10:   // 11
                    tempStr = p11NumDCard;
                    break;
                case 11:   // 12
                    tempStr = p12TypeOplata;
                    break;
                case 12:   // 13
                    tempStr = p13SkPrNaCheck;
                    break;
                case 13:   // 14
                    tempStr = p14SkRubNaCheck;
                    break;
                case 14:   // 15
                    tempStr = p15SumkOplate;
                    break;
                case 15:   // 16
                    tempStr = p16NumPos;
                    break;
                case 16:   // 17
                    tempStr = p17QuantPos;
                    break;
                case 17:   // 18
                    tempStr = p18SumSkPr;
                    break;
                case 18:   // 19
                    tempStr = p19Sdacha;
                    break;
                case 19:   // 20
                    tempStr = p20ShemaSkidki;
                    break;
                case 20:   // 21
                    tempStr = p21СurSelected;
                    break;
                case 21:   // 22
                    tempStr = p22StatusCheka;
                    break;
                case 22:   // 23
                    tempStr = p23IdClient;
                    break;
                case 23:   // 24
                    tempStr = p24RealPrDiscard;
                    break;
                case 24:   // 25
                    tempStr = p25NumSert;
                    break;
                case 25:   // 26
                    tempStr = p26SertRealSk;
                    break;
                case 26:   // 27
                    tempStr = p27CodeOperator;
                    break;
                case 27:   // 28
                    tempStr = p28SumBeznal;
                    break;
                case 28:   // 29
                    tempStr = p29NumBoomCard;
                    break;
                case 29:   // 30
                    tempStr = p30BalBoomCard;
                    break;
                case 30:   // 31
                    tempStr = p31SumBoomCard;
                    break;
                case 31:   // 32
                    tempStr = p32TrBoomCard;
                    break;
                case 32:   // 33
                    tempStr = p33NameCsf;
                    break;
                case 33:   // 34
                    tempStr = p34ModelAndNumKkm;
                    break;
                case 34:   // 35
                    tempStr = p35NameKassir;
                    break;
                case 35:   // 36
                    tempStr = p36Fz54DocPriznak;
                    break;
                case 36:   // 37
                    tempStr = p37NumChKkm;
                    break;
                case 37:   // 38
                    tempStr = p38SumChKkm;
                    break;
                case 38:   // 39
                    tempStr = p39SumAvans;
                    break;
                case 39:   // 40
                    tempStr = p40SumKredit;
                    break;
                case 40:   // 41
                    tempStr = p41SumVstrPredst;
                    break;
                case 41:   // 42
                    tempStr = p42SnoTaxType;
                    break;
                case 42:   // 43
                    tempStr = p43DopStr1;
                    break;
                case 43:   // 44
                    tempStr = p44DopStr2;
                    break;
                case 44:   // 45
                    tempStr = p45DopStr3;
                    break;
                case 45:   // 46
                    tempStr = p46PriznakAgenta1057;
                    break;

            }
            // Parsing this output again yields one extra empty part after the final semicolon,
            // which getCsfLine1Params ignores.
            tempStr = tempStr + ";";
            // outStr only grows; nothing is trimmed, so the closing semicolon after p46 stays.
            outStr = outStr + tempStr;

        }

        // Example: after parsing "$1;7;3" on a fresh object, the result is "$1;7;3;" followed by
        // 43 more semicolons, one for each empty field from p4 to p46.
        return outStr;

    }

}
