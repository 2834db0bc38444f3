/*
 * Converts between a semicolon-separated line of 31 positional fields and a set of public string
 * fields, one per position. getXteParams splits an input line and copies each part into the field
 * at the same position. getStrLineFromAllParams writes all 31 fields back out in that order, each
 * followed by ';'. The fields are state shared by both calls: a parse overwrites only the
 * positions it receives, plus defaults for positions 22 to 30. Values from an earlier parse or a
 * direct assignment can therefore survive into the next output line.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class XteFormatClass {
    private static String infoMarkerText="Info";
    private static String noteMarkerText="NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Built once when the class loads, writing under the log directory path from FileHelper; every
     * instance shares this logger.
     */
    private static Logger LOG =
            LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
                    "armCassa",
                    "1MB",
                    "r.m.a.XteFormatClass");


    /**
     * Field pN sits at index N-1 of the line. The initial values below are what
     * getStrLineFromAllParams emits while nothing has replaced them.
     */
    public String p1TypeCheck = String.valueOf(1);
    public String p2TypeOplata = String.valueOf(1);
    public String p3PrSkidki = "0"; // % скидки
    public String p4RubSkidka = "0"; // скидка в рублях
    public String p5SumOplata = "0";
    public String p6NomerCassira = "1";
    public String p7NameCassira = "Кассир №1";
    public String p8NumDisCard = "";
    public String p9NumCreditCard = "";
    public String p10NumCheka = "1";
    public String p11ItogCheka = "0"; // суммарка чека
    public String p12NameDisCard = "";
    public String p13CodeClient = "";
    public String p14SumBeznal = "0";
    public String p15SumSertif = "0";
    public String p16SumNal = "0";
    public String p17NameSertif = "";
    public String p18PriznakAutoOtm = ""; // признак аварийной отмены
    public String p19CodeOperator = "";
    public String p20ShowInSale = "1";
    public String p21NumSmena = "0";
    public String p22EMailOrTel = "";
    public String p23TypeOfdPrint = "0";
    public String p24InnCassir = "";
    public String p25DopRekNaim1085 = "";
    public String p26DopRekZnach1086 = "";
    public String p27SumAvans = "0";
    public String p28SumKredit = "0";
    public String p29SumVstrPredst = "0";
    public String p30SnoTaxType = String.valueOf(0);
    public String p31PriznakAgenta1057 = "0";

    /**
     * Sets both the length of the emitted line and the threshold for the short and long warnings.
     * To add a field, raise this value and add a matching case to each of the three switches.
     * Otherwise the new field is never read, reset or written.
     */
    private static final int paramNo = 31; // number of fields in the XTE line

    // FORMAT OF XTE input-string in line: fields separated by ';'

    public void getXteParams(String xteParams){

        // String.split drops trailing empty strings, so "1;2;;" gives two parts, not four, and
        // trailing empty fields count as missing. A null line throws NullPointerException here. An
        // empty line gives one empty part, so p1TypeCheck becomes "". A value containing ';'
        // splits into extra parts and shifts every later field by one position.
        String[] parts =  xteParams.split(";");

        int len = parts.length;
        LOG.debug(noteMarker, "getXteParams parts.length = " + String.valueOf(len));
        // A short line is logged as an error but still processed; the second loop below deals with
        // the positions it lacks.
        if(len < paramNo) LOG.error(noteMarker,"getXteParams parts.length < "+String.valueOf(paramNo) + " len = " + String.valueOf(len));
        // Looping to len rather than paramNo keeps parts[i] in bounds. The switch has no case past
        // 30, so parts beyond position 30 are skipped.
        for (int i = 0; i < len ; i++){
            switch (i){
                case 0:
                    p1TypeCheck = parts[0];
                    break;
                case 1:
                    p2TypeOplata = parts[1];
                    break;
                case 2:
                    p3PrSkidki = parts[2]; // i.e. 5.45  - в % !!!
                    break;
                case 3:
                    p4RubSkidka = parts[3]; // i.e. 26.35  - в валюте и копейках!!!
                    break;
                case 4:
                    p5SumOplata = parts[4];
                    break;
                case 5:
                    p6NomerCassira = parts[5];
                    break;
                case 6:
                    p7NameCassira = parts[6];
                    break;
                case 7:
                    p8NumDisCard = parts[7];
                    break;
                case 8:
                    p9NumCreditCard = parts[8];
                    break;
                case 9:
                    p10NumCheka = parts[9];
                    break;
                case 10:
                    p11ItogCheka = parts[10];
                    break;
                case 11:
                    p12NameDisCard = parts[11];
                    break;
                case 12:
                    p13CodeClient = parts[12];
                    break;
                case 13:
                    p14SumBeznal = parts[13];
                    break;
                case 14:
                    p15SumSertif = parts[14];
                    break;
                case 15:
                    p16SumNal = parts[15];
                    break;
                case 16:
                    p17NameSertif = parts[16];
                    break;
                case 17:
                    p18PriznakAutoOtm = parts[17];
                    break;
                case 18:
                    p19CodeOperator = parts[18];
                    break;
                case 19:
                    p20ShowInSale = parts[19];
                    break;
                case 20:
                    p21NumSmena = parts[20];
                    break;
                case 21:
                    p22EMailOrTel = parts[21];
                    break;
                case 22:
                    p23TypeOfdPrint = parts[22];
                    break;
                case 23:
                    p24InnCassir = parts[23];
                    break;
                case 24:
                    p25DopRekNaim1085 = parts[24];
                    break;
                case 25:
                    p26DopRekZnach1086 = parts[25];
                    break;
                case 26:
                    p27SumAvans = parts[26];
                    break;
                case 27:
                    p28SumKredit = parts[27];
                    break;
                case 28:
                    p29SumVstrPredst = parts[28];
                    break;
                case 29:
                    p30SnoTaxType = parts[29];
                    break;
                case 30:
                    p31PriznakAgenta1057 = parts[30];
                    break;
            }
        }
        // Extra parts are only reported at debug level and are otherwise ignored.
        if(len > paramNo) LOG.debug(noteMarker, "getXteParams parts.length > normal! len = " + String.valueOf(len));

        // Starts at the first position the input did not supply. Positions 22 to 30 get their
        // initial defaults back, while positions below 22 have no case and keep whatever value
        // they held before. For example, a 20-part line leaves p21NumSmena and p22EMailOrTel as
        // they were and resets p23TypeOfdPrint through p31PriznakAgenta1057.
        for (int i = parts.length; i < paramNo; i++){ // fields missing from the input line are reset to defaults

            switch (i){
                case 22: p23TypeOfdPrint = "0";
                    break;
                case 23: p24InnCassir = "";
                    break;
                case 24: p25DopRekNaim1085 = "";
                    break;
                case 25: p26DopRekZnach1086 = "";
                    break;
                case 26: p27SumAvans = "0";
                    break;
                case 27: p28SumKredit = "0";
                    break;
                case 28: p29SumVstrPredst = "0";
                    break;
                case 29: p30SnoTaxType = String.valueOf(0);
                    break;
                case 30: p31PriznakAgenta1057 = "0";
                    break;
            }
        }
    }

    /**
     * Emits exactly paramNo fields in position order, so the result always ends with ';'. In a
     * round trip through getXteParams, an empty p31PriznakAgenta1057 makes the line end in ";;".
     * Split drops that empty part, len becomes 30, and the parse resets p31PriznakAgenta1057 to
     * "0".
     */
    public String getStrLineFromAllParams(){
        LOG.debug(noteMarker,"getStrLineFromAllParams length = " + String.valueOf(paramNo));
        String strLine = "";
        String fieldValue = "";
        // Each index from 0 to 30 has a case, so fieldValue is replaced on every pass. An index
        // added without a case would repeat the previous field's value.
        for (int i=0; i < paramNo; i++ ){
            switch (i){
                case 0:
                    fieldValue = p1TypeCheck;
                    break;
                case 1:
                    fieldValue = p2TypeOplata;
                    break;
                case 2:
                    fieldValue = p3PrSkidki;
                    break;
                case 3:
                    fieldValue = p4RubSkidka;
                    break;
                case 4:
                    fieldValue = p5SumOplata;
                    break;
                case 5:
                    fieldValue = p6NomerCassira;
                    break;
                case 6:
                    fieldValue = p7NameCassira;
                    break;
                case 7:
                    fieldValue = p8NumDisCard;
                    break;
                case 8:
                    fieldValue = p9NumCreditCard;
                    break;
                case 9:
                    fieldValue = p10NumCheka;
                    break;
                case 10:
                    fieldValue = p11ItogCheka;
                    break;
                case 11:
                    fieldValue = p12NameDisCard;
                    break;
                case 12:
                    fieldValue = p13CodeClient;
                    break;
                case 13:
                    fieldValue = p14SumBeznal;
                    break;
                case 14:
                    fieldValue = p15SumSertif;
                    break;
                case 15:
                    fieldValue = p16SumNal;
                    break;
                case 16:
                    fieldValue = p17NameSertif;
                    break;
                case 17:
                    fieldValue = p18PriznakAutoOtm;
                    break;
                case 18:
                    fieldValue = p19CodeOperator;
                    break;
                case 19:
                    fieldValue = p20ShowInSale;
                    break;
                case 20:
                    fieldValue = p21NumSmena;
                    break;
                case 21:
                    fieldValue = p22EMailOrTel;
                    break;
                case 22:
                    fieldValue = p23TypeOfdPrint;
                    break;
                case 23:
                    fieldValue = p24InnCassir;
                    break;
                case 24:
                    fieldValue = p25DopRekNaim1085;
                    break;
                case 25:
                    fieldValue = p26DopRekZnach1086;
                    break;
                case 26:
                    fieldValue = p27SumAvans;
                    break;
                case 27:
                    fieldValue = p28SumKredit;
                    break;
                case 28:
                    fieldValue = p29SumVstrPredst;
                    break;
                case 29:
                    fieldValue = p30SnoTaxType;
                    break;
                case 30:
                    fieldValue = p31PriznakAgenta1057;
                    break;
            }
            // A field set to null is written as the text "null", because string concatenation
            // converts it that way.
            fieldValue = fieldValue + ";";
            strLine = strLine + fieldValue;
        }

        return strLine;
    }
}
