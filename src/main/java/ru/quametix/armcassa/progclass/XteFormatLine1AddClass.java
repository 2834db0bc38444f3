/*
 * Turns one semicolon-separated text line of 36 positions into 36 public String fields and back
 * again. getXteLine1AddParams splits the line, copies token i into the field for position i, then
 * gives any position the line lacks a fixed default. getStrLineAddFromAllParams reads the same
 * fields in the same position order and joins them, putting a semicolon after each. The two
 * methods share state only through the public fields, so a caller can parse a line, change single
 * fields, then rebuild it. Token counts and length mismatches are written to the class logger.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

/**
 * Each instance holds the state of one line; the logger and markers are static, so every instance
 * shares them.
 */
public class XteFormatLine1AddClass {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    /**
     * MarkerFactory returns the marker registered under the given name, creating it on first use;
     * every log call in the methods below is tagged with noteMarker.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Built once when the class loads, from the log directory path passed through
     * FileHelper.checkForLastDelimiterPath; an exception here surfaces as a class initialisation
     * error the first time the class is used.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.XteFormatLine1AddClass");

    /**
     * Fields p1NumMag through p36NumSmenaKkm map to positions 0 to 35 of the line, the position
     * being the number in the name minus one; all start as empty strings, and both methods depend
     * on this order.
     */
    public String p1NumMag = "";
    public String p2NumCassa = "";
    public String p3NumShift = "";
    public String p4NumCheka = "";
    public String p5IdCashHead = "";
    public String p6SummTov = "";
    public String p7SummKOplate = "";
    public String p8SummSkTotal = "";
    public String p9SkPrNaCheck = "";
    public String p10SumSkPoPrNaCheck = "";
    public String p11SumSkRubNaCheck = "";
    public String p12SumSkPoPrNaTov = "";
    public String p13SumSkPoRubNaTov = "";
    public String p14KolPos = "";
    public String p15QuantPos = "";
    public String p16StatusCheka = "";
    public String p17DateTimeOfCheka = "";
    public String p18PrSkidkiPoDk = "";
    public String p19SumSkidkiPoDk = "";
    public String p20Sdacha = "";
    public String p21NumSertif = "";
    public String p22NominalSertif = "";
    public String p23CodeCons = "";
    public String p24CodeClient = "";
    public String p25SumBeznal = "";
    public String p26NumBoomCard = "";
    public String p27NominalBoomCard = "";
    public String p28SumBoomCard = "";
    public String p29TransBoomCard = "";
    public String p30ModelAndNumKkm = "";
    public String p31FioCassira = "";
    public String p32Fz54DocPriznak = "";
    public String p33NumChekaKkm = "";
    public String p34SumChekaKkm = "";
    public String p35VerProg = "";
    public String p36NumSmenaKkm = "";

    /**
     * Expects a non-null line, since split is called on it directly. Each call assigns all 36
     * fields, taking positions below the token count from the line and the rest from defaults, so
     * nothing from an earlier call survives. Tokens are neither trimmed nor validated, so a token
     * such as " 12 " is stored as is.
     */
    public void getXteLine1AddParams(String strLine) {
        // split takes a regular expression and drops trailing empty tokens: "5;7;;" yields 2
        // tokens, ";;" yields none, and an empty line yields one empty token, so a blank line sets
        // position 0 to empty and gives the other 35 positions their defaults.
        String[] tmpArray = strLine.split(";");
        int len = tmpArray.length;
        int i = 0;
        // Must equal the number of switch cases here and in getStrLineAddFromAllParams; adding a
        // field means extending all three switches and this value in both methods.
        int lenNormal = 36;

        // Logged before any field changes, so the raw token count is visible even when the line
        // turns out short or long.
        LOG.debug(noteMarker, "getXteLine1AddParams parts.length = " + String.valueOf(len));
        // A short line is reported at error level but still parsed; the missing positions are
        // filled by the defaults loop below.
        if (len < lenNormal) {
            //не хватает полей! проверить
            LOG.error(noteMarker, "getXteLine1AddParams parts.length < " + String.valueOf(lenNormal) + " len = " + String.valueOf(len));
        }

        // Tokens past position 35 match no case and are discarded, so a longer line keeps only its
        // first 36 tokens.
        for (i = 0; i < len; i++) {
            switch (i) {
                case 0:
                    p1NumMag = tmpArray[0];
                    break;
                case 1:
                    p2NumCassa = tmpArray[1];
                    break;
                case 2:
                    p3NumShift = tmpArray[2];
                    break;
                case 3:
                    p4NumCheka = tmpArray[3];
                    break;
                case 4:
                    p5IdCashHead = tmpArray[4];
                    break;
                case 5:
                    p6SummTov = tmpArray[5];
                    break;
                case 6:
                    p7SummKOplate = tmpArray[6];
                    break;
                case 7:
                    p8SummSkTotal = tmpArray[7];
                    break;
                case 8:
                    p9SkPrNaCheck = tmpArray[8];
                    break;
                case 9:
                    p10SumSkPoPrNaCheck = tmpArray[9];
                    break;
                case 10:
                    p11SumSkRubNaCheck = tmpArray[10];
                    break;
                case 11:
                    p12SumSkPoPrNaTov = tmpArray[11];
                    break;
                case 12:
                    p13SumSkPoRubNaTov = tmpArray[12];
                    break;
                case 13:
                    p14KolPos = tmpArray[13];
                    break;
                case 14:
                    p15QuantPos = tmpArray[14];
                    break;
                case 15:
                    p16StatusCheka = tmpArray[15];
                    break;
                case 16:
                    p17DateTimeOfCheka = tmpArray[16];
                    break;
                case 17:
                    p18PrSkidkiPoDk = tmpArray[17];
                    break;
                case 18:
                    p19SumSkidkiPoDk = tmpArray[18];
                    break;
                case 19:
                    p20Sdacha = tmpArray[19];
                    break;
                case 20:
                    p21NumSertif = tmpArray[20];
                    break;
                case 21:
                    p22NominalSertif = tmpArray[21];
                    break;
                case 22:
                    p23CodeCons = tmpArray[22];
                    break;
                case 23:
                    p24CodeClient = tmpArray[23];
                    break;
                case 24:
                    p25SumBeznal = tmpArray[24];
                    break;
                case 25:
                    p26NumBoomCard = tmpArray[25];
                    break;
                case 26:
                    p27NominalBoomCard = tmpArray[26];
                    break;
                case 27:
                    p28SumBoomCard = tmpArray[27];
                    break;
                case 28:
                    p29TransBoomCard = tmpArray[28];
                    break;
                case 29:
                    p30ModelAndNumKkm = tmpArray[29];
                    break;
                case 30:
                    p31FioCassira = tmpArray[30];
                    break;
                case 31:
                    p32Fz54DocPriznak = tmpArray[31];
                    break;
                case 32:
                    p33NumChekaKkm = tmpArray[32];
                    break;
                case 33:
                    p34SumChekaKkm = tmpArray[33];
                    break;
                case 34:
                    p35VerProg = tmpArray[34];
                    break;
                case 35:
                    p36NumSmenaKkm = tmpArray[35];
                    break;
            }
        }
        // An over-long line is only logged at debug level; its extra tokens have already been
        // discarded.
        if (len > lenNormal) {
            //поля больше!
            LOG.debug(noteMarker, "getXteLine1AddParams parts.length > normal! len = " + String.valueOf(len));
        }
        len = tmpArray.length;
        // Starts at the token count, so it does nothing when the line had 36 or more tokens.
        // Defaults are "1" for positions 0 to 3, empty for positions 16, 20 and 25 to 35, and "0"
        // for the rest. Example: a 24-token line keeps tokens 0 to 23, sets position 24 to "0" and
        // positions 25 to 35 to empty.
        for (i = len; i < lenNormal; i++) {
            switch (i) {
                case 0:
                    p1NumMag = "1";
                    break;
                case 1:
                    p2NumCassa = "1";
                    break;
                case 2:
                    p3NumShift = "1";
                    break;
                case 3:
                    p4NumCheka = "1";
                    break;
                case 4:
                    p5IdCashHead = "0";
                    break;
                case 5:
                    p6SummTov = "0";
                    break;
                case 6:
                    p7SummKOplate = "0";
                    break;
                case 7:
                    p8SummSkTotal = "0";
                    break;
                case 8:
                    p9SkPrNaCheck = "0";
                    break;
                case 9:
                    p10SumSkPoPrNaCheck = "0";
                    break;
                case 10:
                    p11SumSkRubNaCheck = "0";
                    break;
                case 11:
                    p12SumSkPoPrNaTov = "0";
                    break;
                case 12:
                    p13SumSkPoRubNaTov = "0";
                    break;
                case 13:
                    p14KolPos = "0";
                    break;
                case 14:
                    p15QuantPos = "0";
                    break;
                case 15:
                    p16StatusCheka = "0";
                    break;
                case 16:
                    p17DateTimeOfCheka = "";
                    break;
                case 17:
                    p18PrSkidkiPoDk = "0";
                    break;
                case 18:
                    p19SumSkidkiPoDk = "0";
                    break;
                case 19:
                    p20Sdacha = "0";
                    break;
                case 20:
                    p21NumSertif = "";
                    break;
                case 21:
                    p22NominalSertif = "0";
                    break;
                case 22:
                    p23CodeCons = "0";
                    break;
                case 23:
                    p24CodeClient = "0";
                    break;
                case 24:
                    p25SumBeznal = "0";
                    break;
                case 25:
                    p26NumBoomCard = "";
                    break;
                case 26:
                    p27NominalBoomCard = "";
                    break;
                case 27:
                    p28SumBoomCard = "";
                    break;
                case 28:
                    p29TransBoomCard = "";
                    break;
                case 29:
                    p30ModelAndNumKkm = "";
                    break;
                case 30:
                    p31FioCassira = "";
                    break;
                case 31:
                    p32Fz54DocPriznak = "";
                    break;
                case 32:
                    p33NumChekaKkm = "";
                    break;
                case 33:
                    p34SumChekaKkm = "";
                    break;
                case 34:
                    p35VerProg = "";
                    break;
                case 35:
                    p36NumSmenaKkm = "";
                    break;
            }
        }
    }

    /**
     * Rebuilds the line from the current field values in position order 0 to 35, so the result
     * always has exactly 36 fields. Values are written without escaping, so a value that itself
     * contains a semicolon shifts every later position when the line is parsed again; a field set
     * to null is written as the text null.
     */
    public String getStrLineAddFromAllParams() {
        int i = 0;
        String tmpStr = "";
        String tmpAll = "";
        int lenNormal = 36;
        // Logs the fixed field count only, not the field values.
        LOG.debug(noteMarker, "getStrLineAddFromAllParams length = " + String.valueOf(lenNormal));
        // Uses the same position-to-field mapping as getXteLine1AddParams; the two switches must
        // stay in step or a round trip moves values between fields.
        for (i = 0; i < lenNormal; i++) {
            switch (i) {
                case 0:
                    tmpStr = p1NumMag;
                    break;
                case 1:
                    tmpStr = p2NumCassa;
                    break;
                case 2:
                    tmpStr = p3NumShift;
                    break;
                case 3:
                    tmpStr = p4NumCheka;
                    break;
                case 4:
                    tmpStr = p5IdCashHead;
                    break;
                case 5:
                    tmpStr = p6SummTov;
                    break;
                case 6:
                    tmpStr = p7SummKOplate;
                    break;
                case 7:
                    tmpStr = p8SummSkTotal;
                    break;
                case 8:
                    tmpStr = p9SkPrNaCheck;
                    break;
                case 9:
                    tmpStr = p10SumSkPoPrNaCheck;
                    break;
                case 10:
                    tmpStr = p11SumSkRubNaCheck;
                    break;
                case 11:
                    tmpStr = p12SumSkPoPrNaTov;
                    break;
                case 12:
                    tmpStr = p13SumSkPoRubNaTov;
                    break;
                case 13:
                    tmpStr = p14KolPos;
                    break;
                case 14:
                    tmpStr = p15QuantPos;
                    break;
                case 15:
                    tmpStr = p16StatusCheka;
                    break;
                case 16:
                    tmpStr = p17DateTimeOfCheka;
                    break;
                case 17:
                    tmpStr = p18PrSkidkiPoDk;
                    break;
                case 18:
                    tmpStr = p19SumSkidkiPoDk;
                    break;
                case 19:
                    tmpStr = p20Sdacha;
                    break;
                case 20:
                    tmpStr = p21NumSertif;
                    break;
                case 21:
                    tmpStr = p22NominalSertif;
                    break;
                case 22:
                    tmpStr = p23CodeCons;
                    break;
                case 23:
                    tmpStr = p24CodeClient;
                    break;
                case 24:
                    tmpStr = p25SumBeznal;
                    break;
                case 25:
                    tmpStr = p26NumBoomCard;
                    break;
                case 26:
                    tmpStr = p27NominalBoomCard;
                    break;
                case 27:
                    tmpStr = p28SumBoomCard;
                    break;
                case 28:
                    tmpStr = p29TransBoomCard;
                    break;
                case 29:
                    tmpStr = p30ModelAndNumKkm;
                    break;
                case 30:
                    tmpStr = p31FioCassira;
                    break;
                case 31:
                    tmpStr = p32Fz54DocPriznak;
                    break;
                case 32:
                    tmpStr = p33NumChekaKkm;
                    break;
                case 33:
                    tmpStr = p34SumChekaKkm;
                    break;
                case 34:
                    tmpStr = p35VerProg;
                    break;
                case 35:
                    tmpStr = p36NumSmenaKkm;
                    break;
            }
            // The semicolon follows every field, including the last, so all-empty fields give 36
            // semicolons. Parsing such output back works because split drops the final empty
            // token, but it also drops any empty fields at the end: if positions 24 to 35 are
            // empty, the parse sees 24 tokens and position 24 comes back as "0".
            tmpStr += ";";
            tmpAll += tmpStr;
        }
        return tmpAll;
    }
}
