/*
 * Holds registration and device details as plain public fields and offers static routines that
 * rearrange the characters of fixed-length codes. encodeStr and decodeStr take exactly 55
 * characters: they cut longer input, return an empty string for shorter input, and set each output
 * position i to the input character at the index their table holds at i. encodeStrVsn takes 10
 * characters and picks one of ten local tables from the leading digit. It replaces every digit by
 * the table entry that digit indexes, then reorders the result with that same table. None of these
 * routines touch the instance fields.
 */
package ru.quametix.armcassa.progclass;

import android.util.Log;

public class RegInfoClass {
    public String nameOrg = "";
    public String otvLitso = "";
    public String email = "";
    public String address = "";
    public String tel = "";
    public String dateReg = "";
    public String dateEndReg = "";
    public String regCode = "";
    public String shortRegCode = "";
    public String otvetCode = "";
    public int typeLicense = 0;
    public boolean bRegConfirmed = false;
    public String manufacturer = "";
    public String device = "";
    public String wifiMac = "";
    public String btMac = "";
    public int typePlatform = 0;
    public int codeProgram = 0;
    public String message = "";
    public String nameProg = "";
    public String nameVer = "";
    // флаги, что данные отправлены по итогам запроса
    public boolean emailSend = false;
    public boolean emailConfirmSend = false;
    // character permutation tables for the 55-char codes
    private static final int[] encodekeymap = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,
            28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54};
    /**
     * For decodeStr(encodeStr(s)) to return s, this table must invert encodekeymap, that is
     * encodekeymap[decodekeymap[j]] == j for each j. Both tables need 55 entries in the range 0 to
     * 54.
     */
    private static final int[] decodekeymap = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,
            28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54};
    /**
     * Null input throws NullPointerException at isEmpty. Empty and too-short input both give an
     * empty string, so callers cannot tell them apart.
     */
    public static String encodeStr(String strIn) {
        String strOut="";
        if (strIn.isEmpty()) {
            return "";
        }
        if (strIn.length()<55) {
            return "";
        }
        // A 60-character input loses its last 5 characters before reordering.
        if (strIn.length()>55) {
            strIn = strIn.substring(0,55);
        }
        char chArrIn[] = strIn.toCharArray();
        // Copied from the input only to get length 55; the loop overwrites every slot.
        char chArrOut[] = strIn.toCharArray();
        for (int i=0; i<strIn.length(); i++) {
            chArrOut[i] = chArrIn[encodekeymap[i]];
        }
        // Only lengths go to Android's Log under tag AchReg, not the code text.
        Log.d("AchReg","strIn length = "+strIn.length());
        strOut = String.valueOf(chArrOut);
        Log.d("AchReg","strOut length = "+strOut.length());
        return strOut;
    }
    /**
     * Same length rules and reordering as encodeStr, but output positions are read through
     * decodekeymap.
     */
    public static String decodeStr(String strIn) {
        String strOut="";
        if (strIn.isEmpty()) {
            return "";
        }
        if (strIn.length()<55) {
            return "";
        }
        if (strIn.length()>55) {
            strIn = strIn.substring(0,55);
        }
        char chArrIn[] = strIn.toCharArray();
        char chArrOut[] = strIn.toCharArray();
        for (int i=0; i<strIn.length(); i++) {
            chArrOut[i] = chArrIn[decodekeymap[i]];
        }
        Log.d("AchReg","strIn length = "+strIn.length());
        strOut = String.valueOf(chArrOut);
        Log.d("AchReg","strOut length = "+strOut.length());
        return strOut;
    }
    /**
     * Null throws; fewer than 10 characters returns an empty string, and longer input is cut to
     * 10. Non-digit characters keep their value but still change position.
     */
    public static String encodeStrVsn(String strIn) {
        String strOut="";
        if (strIn.isEmpty()) {
            return "";
        }
        if (strIn.length()<10) {
            return "";
        }
        if (strIn.length()>10) {
            strIn = strIn.substring(0,10);
        }
        int[] encodekeymapvsn = new int[10];
        String strFirst = strIn.substring(0,1);
        // Fallback table index: a non-numeric first character such as a letter makes
        // Integer.valueOf throw, the catch keeps 3, and case 3 is used.
        int firstChar = 3;
        try {
            firstChar = Integer.valueOf(strFirst);
        } catch (Exception e) {
            e.printStackTrace();
            firstChar = 3;
        }
        // the first character selects the permutation table
        switch (firstChar) {
            // firstChar is always 0 to 9 at this point, so exactly one case runs, and it writes
            // all ten entries.
            case 0:
                encodekeymapvsn[0] = 8;
                encodekeymapvsn[1] = 2;
                encodekeymapvsn[2] = 0;
                encodekeymapvsn[3] = 5;
                encodekeymapvsn[4] = 9;
                encodekeymapvsn[5] = 7;
                encodekeymapvsn[6] = 6;
                encodekeymapvsn[7] = 4;
                encodekeymapvsn[8] = 3;
                encodekeymapvsn[9] = 1;
                break;
            case 1: //{4,1,6,2,3,0,8,5,7,9};
                encodekeymapvsn[0] = 4;
                encodekeymapvsn[1] = 1;
                encodekeymapvsn[2] = 6;
                encodekeymapvsn[3] = 2;
                encodekeymapvsn[4] = 3;
                encodekeymapvsn[5] = 0;
                encodekeymapvsn[6] = 8;
                encodekeymapvsn[7] = 5;
                encodekeymapvsn[8] = 7;
                encodekeymapvsn[9] = 9;
                break;
            case 2: //{6,4,9,7,5,2,1,3,8,0};
                encodekeymapvsn[0] = 6;
                encodekeymapvsn[1] = 4;
                encodekeymapvsn[2] = 9;
                encodekeymapvsn[3] = 7;
                encodekeymapvsn[4] = 5;
                encodekeymapvsn[5] = 2;
                encodekeymapvsn[6] = 1;
                encodekeymapvsn[7] = 3;
                encodekeymapvsn[8] = 8;
                encodekeymapvsn[9] = 0;
                break;
            case 3: //{0,5,3,1,2,8,4,6,9,7};
                encodekeymapvsn[0] = 0;
                encodekeymapvsn[1] = 5;
                encodekeymapvsn[2] = 3;
                encodekeymapvsn[3] = 1;
                encodekeymapvsn[4] = 2;
                encodekeymapvsn[5] = 8;
                encodekeymapvsn[6] = 4;
                encodekeymapvsn[7] = 6;
                encodekeymapvsn[8] = 9;
                encodekeymapvsn[9] = 7;
                break;
            case 4: //{2,9,8,4,0,6,7,1,5,3};
                encodekeymapvsn[0] = 2;
                encodekeymapvsn[1] = 9;
                encodekeymapvsn[2] = 8;
                encodekeymapvsn[3] = 4;
                encodekeymapvsn[4] = 0;
                encodekeymapvsn[5] = 6;
                encodekeymapvsn[6] = 7;
                encodekeymapvsn[7] = 1;
                encodekeymapvsn[8] = 5;
                encodekeymapvsn[9] = 3;
                break;
            case 5: //{9,7,2,0,1,5,3,8,6,4};
                encodekeymapvsn[0] = 9;
                encodekeymapvsn[1] = 7;
                encodekeymapvsn[2] = 2;
                encodekeymapvsn[3] = 0;
                encodekeymapvsn[4] = 1;
                encodekeymapvsn[5] = 5;
                encodekeymapvsn[6] = 3;
                encodekeymapvsn[7] = 8;
                encodekeymapvsn[8] = 6;
                encodekeymapvsn[9] = 4;
                break;
            case 6: //{1,3,5,9,8,2,0,7,4,6};
                encodekeymapvsn[0] = 1;
                encodekeymapvsn[1] = 3;
                encodekeymapvsn[2] = 5;
                encodekeymapvsn[3] = 9;
                encodekeymapvsn[4] = 8;
                encodekeymapvsn[5] = 2;
                encodekeymapvsn[6] = 0;
                encodekeymapvsn[7] = 7;
                encodekeymapvsn[8] = 4;
                encodekeymapvsn[9] = 6;
                break;
            case 7: //{5,2,7,3,0,1,9,4,6,8};
                encodekeymapvsn[0] = 5;
                encodekeymapvsn[1] = 2;
                encodekeymapvsn[2] = 7;
                encodekeymapvsn[3] = 3;
                encodekeymapvsn[4] = 0;
                encodekeymapvsn[5] = 1;
                encodekeymapvsn[6] = 9;
                encodekeymapvsn[7] = 4;
                encodekeymapvsn[8] = 6;
                encodekeymapvsn[9] = 8;
                break;
            case 8: //{3,8,0,6,4,9,7,2,1,5};
                encodekeymapvsn[0] = 3;
                encodekeymapvsn[1] = 8;
                encodekeymapvsn[2] = 0;
                encodekeymapvsn[3] = 6;
                encodekeymapvsn[4] = 4;
                encodekeymapvsn[5] = 9;
                encodekeymapvsn[6] = 7;
                encodekeymapvsn[7] = 2;
                encodekeymapvsn[8] = 1;
                encodekeymapvsn[9] = 5;
                break;
            case 9: //{7,0,1,8,6,3,5,9,4,2};
                encodekeymapvsn[0] = 7;
                encodekeymapvsn[1] = 0;
                encodekeymapvsn[2] = 1;
                encodekeymapvsn[3] = 8;
                encodekeymapvsn[4] = 6;
                encodekeymapvsn[5] = 3;
                encodekeymapvsn[6] = 5;
                encodekeymapvsn[7] = 9;
                encodekeymapvsn[8] = 4;
                encodekeymapvsn[9] = 2;
                break;
        }
        String strInNums = "";
        char chArrIn[] = strIn.toCharArray();
        char chArrOut[] = strIn.toCharArray();
        // substitute every digit through the table, then permute positions
        for (int i=0; i<strIn.length();i++) {
            String str1 = strIn.substring(i,i+1);
            int ind = i;

            // Character.isDigit also accepts non-ASCII digits. Integer.valueOf parses those to 0
            // to 9 as well, so they too are replaced by an ASCII digit from the table.
            if (Character.isDigit(chArrIn[i])) {
                try {
                    ind = Integer.valueOf(str1);
                } catch (Exception e) {
                    e.printStackTrace();
                    ind = i;
                }
                if (ind>9) {
                    ind = i;
                }
                // Each table entry is a single digit, so strInNums gains exactly one character per
                // input character and stays 10 long, matching chArrOut.
                strInNums = strInNums + String.valueOf(encodekeymapvsn[ind]);
            } else {
                strInNums = strInNums + str1;
            }
        }
        char chArrInNums[] = strInNums.toCharArray();
        // Reordering reuses the substitution table: output position i takes substituted character
        // table[i]. For 'X123456789', the leading X fails to parse and case 3 is chosen. X passes
        // substitution unchanged and ends at the output position whose case-3 entry is 0.
        for (int i=0; i<strInNums.length(); i++) {
            chArrOut[i] = chArrInNums[encodekeymapvsn[i]];
        }
        Log.d("AchReg","strIn 2 length = "+strInNums.length());
        strOut = String.valueOf(chArrOut);
        Log.d("AchReg","strOut length = "+strOut.length());
        return strOut;
    }
}
