/*
 * Formats text for fixed-width output: it pads or cuts strings to a length, places two parts at
 * the ends of one line, adds a missing suffix, drops a character and keeps only digits. The
 * methods work on plain String values and call each other: addSimvol builds its padding through
 * makeStringOnSimvol. getDefValueStrOnKey is the only method that reads string resources through a
 * Context.
 */
package ru.quametix.armcassa.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.R;

public class StringHelper {

    // marker
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    private static String currDir = FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath();
    private static String logDir = FileHelper.checkForLastDelimiterPath(currDir);
    private static String fileName = "armCassa";
    private static String prefixClassName = "r.m.a.StringHelper";
    private static Logger LOG = LogbackConfig.configure(logDir, fileName, "1MB", prefixClassName);

    //удаляет последний пробел в строке
    public static String delLastProbel(String strIn)
    {
        // Only one trailing space is removed: "ab  " becomes "ab ".
        String strResult = "";
        String strTemp = "";
        if (strIn.isEmpty())
            return strResult;
        strTemp = strIn.substring(strIn.length()-1);
        if(strTemp.equals(" ")){
            strResult = strIn.substring(0, strIn.length()-1);
        }
        else
            strResult = strIn;
        return strResult;
    }


    //проверяет на наличие последнего символа в строке
    public static String checkForLastSimvol(String strIn, String strSimvol)
    {
        // Adds strSimvol only when strIn does not already end with it. ("log", "/") gives "log/",
        // and ("log/", "/") is returned unchanged. ("a", "ab") gives "aab", because an input
        // shorter than the suffix cannot end with it. An empty input returns the suffix alone.
        if(strIn.isEmpty())
            return strSimvol;
        if(strSimvol.isEmpty())
            return strIn;

        String strResult = strIn;
        if(strIn.equals(strSimvol))
            return strIn;
        if(strIn.length() < strSimvol.length())
        {
            strResult = strIn + strSimvol;
        }
        else {
            String strFrag = strResult.substring(strResult.length() - strSimvol.length());
            if (!strFrag.equals(strSimvol))
                strResult = strIn + strSimvol;
        }
        return strResult;
    }

    //проверяет на наличие последнего символа "/" в строке
    public static String checkForLastDelimiter(String strIn)
    {
        // Null or empty input gives "/" alone; otherwise one "/" is appended unless it is already
        // the last character.
        if(strIn == null || strIn.isEmpty())
            return "/";

        String strResult = strIn;

        String strFrag = strResult.substring(strResult.length()-1);
        if (!strFrag.equals("/"))
            strResult += "/";
        return strResult;
    }

    public static String addEndingProbel(String sInStr, int nDesLenRes)
    {
        return addSimvol(sInStr, " ", nDesLenRes, true);
    }
    public static String addLeadingProbel(String sInStr, int nDesLenRes)
    {
        return addSimvol(sInStr, " ", nDesLenRes, false);
    }

    /**
     * Pads or cuts sInStr to nDesLenRes. With bEnding false, ("12", " ", 5) gives "   12", and
     * with true it gives "12   ". A longer input keeps its first nDesLenRes characters whichever
     * side was chosen: ("abcdef", 4) gives "abcd". Each missing position adds one copy of sSimv,
     * so a multi-character sSimv makes the result longer than nDesLenRes.
     */
    public static String addSimvol(String sInStr, String sSimv, int nDesLenRes, boolean bEnding)
    {
        int nLenInStr = 0;
        String sTempStr = sInStr;

        if(sTempStr == null)
            sTempStr = "";

        if(!sTempStr.isEmpty())
            nLenInStr = sTempStr.length();
        nLenInStr = nDesLenRes - nLenInStr;

        if(nLenInStr > 0)
        {
            if(bEnding)
                sTempStr += makeStringOnSimvol(sSimv, nLenInStr);
            else
                sTempStr = makeStringOnSimvol(sSimv, nLenInStr) + sTempStr;
            return sTempStr;
        }
        else if(nLenInStr < 0)
        {
            return (sTempStr.substring(0, nDesLenRes));
        }
        else
            return sTempStr;
    }


    /**
     * Places sLeft and sRight at the two ends of a line nLineSize wide: ("Total", "100", 12) gives
     * "Total", then four spaces, then "100". When the parts do not fit, or fit exactly with no
     * room for a space, sLeft is cut to leave one space: ("abc", "de", 5) gives "ab de" and
     * ("Quantity", "25", 8) gives "Quant 25".
     */
    public static String makeFullStrOnProbelAndLeftRight(String sLeft, String sRight, int nLineSize)
    {
        String sResult = "";
        String sTempLeftStr = sLeft;
        int nLenStrRight = 0;
        int nLenStrLeft = 0;
        int k = 0;
        int nProbelCount = 0;
        int nNx2;


        if(!sLeft.isEmpty())
            nLenStrLeft = sLeft.length();
        if(!sRight.isEmpty())
            nLenStrRight = sRight.length();

        nProbelCount = nLineSize - (nLenStrLeft + nLenStrRight);
        if(nProbelCount > 0)
        {
            for(k = 0; k < nProbelCount; k++)
            {
                sResult += " ";
            }
            sResult = sLeft + sResult;
            sResult += sRight;
            return sResult;
        }
        int nNewLeft = nLineSize - 1 - nLenStrRight;
        if(nNewLeft < 0)
            nNewLeft = 1;
        // When sRight plus two characters is longer than the line, sLeft is dropped and sRight is
        // returned alone, cut to nLineSize if needed.
        nNx2 = (2 + sRight.length());
        if(nNx2 > nLineSize)
            return sRight.length() > nLineSize ? sRight.substring(0, nLineSize) : sRight;

        sTempLeftStr = sLeft.substring(0, nNewLeft);
        sResult = sTempLeftStr + " " + sRight;
        return sResult;
    }

    /**
     * A null or empty sMakeSimv is treated as one space; a count of zero or less returns "".
     */
    public static String makeStringOnSimvol(String sMakeSimv, int nSimlvCount)
    {
        int nCount = 0;
        String sResult = "";
        String sTempStr = sMakeSimv;

        if((sTempStr == null) || (sTempStr.isEmpty()))
            sTempStr = " ";

        while(nCount < nSimlvCount)
        {
            sResult += sTempStr;
            ++nCount;
        }
        return sResult;
    }

    /**
     * Removes each single character equal to sSimv: ("12 345", " ") gives "12345". The input is
     * compared one character at a time, so a longer sSimv never matches and the input comes back
     * unchanged.
     */
    public static String getStrClearFromSimv(String sIn, String sSimv)
    {
        if(sIn.isEmpty())
            return "";

        String sResult = "";
        String sStrSimv;

        int nCount = 0;

        while(nCount < sIn.length())
        {
            sStrSimv = sIn.substring(nCount, nCount + 1);
            if(!sStrSimv.equals(sSimv))
                sResult += sStrSimv;
            ++nCount;
        }
        return sResult;
    }

    /**
     * Returns the resource text for the two known keys, and "" for any other key or a null
     * Context.
     */
    public static  String getDefValueStrOnKey(Context mContext, String sKey)
    {
        String sRes = "";
        if(mContext == null)
        {
            LOG.debug(noteMarker, "Context is null!!");
            return sRes;
        }
        switch (sKey)
        {
            case "nameChekaReturn":
                sRes = mContext.getResources().getString(R.string.strReturnInfo);
                break;
            case "nameKassira":
                sRes = mContext.getResources().getString(R.string.strAdmin);
                break;
        }
        return sRes;
    }

    public static String getStrWithMaxLength(String sStrParam, int nMaxLenStrWork)
    {
        String sStrWork = "";
        String sStrResult = "";

        if(sStrParam == null)
            return "";
        if(sStrParam.isEmpty())
            sStrResult = "";
        else{
            sStrWork = sStrParam;
            sStrResult = sStrWork;
            if(sStrWork.length() > nMaxLenStrWork)
                sStrResult = sStrWork.substring(0, nMaxLenStrWork);
        }

        return sStrResult;
    }

    /**
     * Cuts to nMaxLenStrWork and pads with spaces to exactly that length: ("abc", 5) gives "abc
     * ". Null or empty input gives "".
     */
    public static  String getStrWithMaxLengthAndAddProbel(String sStrParam, int nMaxLenStrWork)
    {
        if(sStrParam == null)
            return "";
        if(sStrParam.isEmpty())
            return "";

        String sStrWork = "";
        sStrWork = getStrWithMaxLength(sStrParam, nMaxLenStrWork);
        if(sStrWork.length() < nMaxLenStrWork)
            sStrWork = addEndingProbel(sStrWork, nMaxLenStrWork);
        return sStrWork;
    }

    /**
     * "\\D+" drops every run of non-digits: "+7 (912) 55" gives "791255".
     */
    public static String removeNonDigitsFromStr(String sInStr)
    {
        if(sInStr == null)
            return "";
        else
            return sInStr.replaceAll("\\D+","");
    }
}
