/*
 * Parses, formats and compares date-time strings held in fixed patterns, mostly day-first
 * "dd.MM.yyyy HH:mm:ss", against the device clock. Every method builds its own SimpleDateFormat,
 * so no formatter is shared between calls or threads. ParseException is always caught and logged,
 * and is turned into false or the current time depending on the method. Parsing uses the default
 * zone everywhere except dateToUnixTimeConvert and getCorrectionBaseDate, which read their input
 * as UTC.
 */
package ru.quametix.armcassa.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DateHelper {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";

    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Created at class initialization, so the log directory path is resolved when any helper is
     * first called.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DateHelper");

    // сравнивает дату первого чека с текущей: 1 - текущая раньше первого чека, 2 - прошло больше двух суток
    public static boolean checkDateSmenaLessFirstCheck(String wStrTmp, int typeCheck) {
        LOG.debug(infoMarker,"checkDateSmenaLessFirstCheck wStrtmp = " + wStrTmp);
        boolean bRet = false;

        // No Locale argument is passed, so the default locale applies just as in the other
        // methods.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            Date date = sdf.parse(wStrTmp);
            long sct0 = date.getTime();
            long cur = new Date().getTime();
            // typeCheck 1 gives true only if the parsed time is later than now. typeCheck 2 gives
            // true only if now is past the parsed time plus two calendar days, so 10:00 on day D
            // gives true from just after 10:00 on day D+2. Any other value gives false.
            switch (typeCheck) {
                case 1:
                    if (sct0 > cur) {
                        LOG.debug(infoMarker,"Cur datetime less first check");
                        bRet = true;
                    }
                    break;
                case 2:

                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // Calendar.DATE adds calendar days in the default zone, so across a
                    // daylight-saving change the span is 47 or 49 hours rather than 48.
                    c.add(Calendar.DATE, 2);
                    long sct2 = new Date(c.getTimeInMillis()).getTime();

                    if (cur >  sct2) {
                        LOG.debug(infoMarker,"Cur datetime > first check + 2 day");
                        bRet = true;
                    }
                    break;
                default:
                    break;

            }
        } catch (ParseException e) {
            // Unparseable input leaves bRet false for both check types.
            LOG.debug(infoMarker, "checkSmenaOver24 exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }

        return bRet;
    }

    // возвращает true, если с указанного времени прошло больше суток
    public static boolean checkSmenaOver24(String wStrTmp) {
        LOG.debug(infoMarker,"checkSmenaOver24 wStrtmp=" + wStrTmp);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        try {
            Date date = sdf.parse(wStrTmp);
            long sct0 = date.getTime();
            long cur = new Date().getTime();
            // This is 24 hours in milliseconds, 86,400,000. A gap of exactly 24 hours is not
            // enough, and a time in the future gives a negative difference and false.
            long sct24 = 24 * 3600000L;
            if (cur - sct0 > sct24) {
                LOG.debug(infoMarker,"Smena is over24 hour");
                return true;
            }
        } catch (ParseException e) {
            LOG.debug(infoMarker, "checkSmenaOver24 exception");
        }
        return false;
    }

    public static String getDateStringOnType(int typedateFormat) {
        Date curDate = new Date();

        return getDateStringOnTypeAndDate(typedateFormat, curDate);
    }

    /**
     * Maps a format code to a pattern and formats curDate in the default zone; codes outside 0 to
     * 9 fall back to code 0. For 13:05:09, code 6 gives "13:05:09", code 7 gives "13", and code 5
     * appends three millisecond digits after the seconds.
     */
    public static String getDateStringOnTypeAndDate(int typedateFormat, Date curDate) {

        SimpleDateFormat sdf;

        switch (typedateFormat) {
            case 0:
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                break;
            case 1:
                sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
                break;
            case 2:
                sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                break;
            case 3:
                sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                break;
            case 4:
                sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                break;
            case 5: // миллисекунды
                sdf = new SimpleDateFormat("ddMMyyyy_HHmmssSSS", Locale.getDefault());
                break;
            case 6:
                sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                break;
            case 7:
                sdf = new SimpleDateFormat("HH", Locale.getDefault());
                break;
            case 8:
                sdf = new SimpleDateFormat("dd", Locale.getDefault());
                break;
            case 9:
                // Code 9 carries no zone and formats local time, while dateToUnixTimeConvert reads
                // this same pattern as UTC.
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                break;
            default:
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                break;
        }

        return sdf.format(curDate);
    }

    /**
     * Input length selects the day-first pattern: 10 characters are a date only and become
     * midnight, 16 lack seconds, and 19 are complete. The result is reordered to year-first
     * "yyyy.MM.dd HH:mm:ss". Empty input, any other length or a parse failure returns the current
     * time in that same form.
     */
    public static String convertDateStrToSqlStr(String _dateStr) {
        String strOut;

        SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf;
        if (_dateStr.isEmpty())
            return getDateStringOnType(1);
        int dateLen = _dateStr.length();
        if (dateLen == 10 || dateLen == 16 || dateLen == 19) {
            switch (dateLen) {
                case 10:
                    sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    break;
                case 16:
                    sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                    break;
                case 19:
                    sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                    break;
                // Unreachable, as the length test admits only 10, 16 and 19.
                default:
                    sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                    break;
            }

            // SimpleDateFormat is lenient by default, so out-of-range fields such as day 32 roll
            // into the next month instead of failing.
            try {
                Date date = sdf.parse(_dateStr);
                strOut = sdfSql.format(date);

                LOG.debug(infoMarker,"convertDateStrToSqlStr strOut = " + strOut);

                return strOut;
            } catch (ParseException e) {
                LOG.debug(infoMarker, "convertDateStrToSqlStr exception");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                return getDateStringOnType(1);
            }
        }
        else {
            return getDateStringOnType(1);
        }
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ss" as UTC and returns whole seconds since the epoch. On parse
     * failure it returns the current time in seconds instead of 0.
     */
    public static long dateToUnixTimeConvert(String _dateStr) {
        long utime = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = sdf.parse(_dateStr);
            utime = date.getTime()/1000;
        } catch (ParseException e) {
            LOG.debug(infoMarker,"dateToUnixTimeConvert exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            utime = System.currentTimeMillis()/1000;
        }
        return utime;
    }

    /**
     * Expects "dd.MM.yyyy", which getDateTimeStrOnDecodedString type 2 reorders to "yyyy-MM-dd"
     * with hyphens, and returns UTC midnight of that day in epoch seconds. Any other length yields
     * an empty string, which fails to parse and so returns the current time.
     */
    public static long getCorrectionBaseDate(String _dateStr) {
        long utime = 0;
        String _dateStr2 = getDateTimeStrOnDecodedString(_dateStr, "-",":",2);

        LOG.debug(infoMarker,"getCorrectionBaseDate date in = " + _dateStr);
        LOG.debug(infoMarker,"getCorrectionBaseDate date2 = " + _dateStr2);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = sdf.parse(_dateStr2);
            utime = date.getTime()/1000;
        } catch (ParseException e) {
            LOG.debug(infoMarker,"getCorrectionBaseDate exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            utime = System.currentTimeMillis()/1000;
        }
        return utime;
    }

    /**
     * Zero-pads each field below 10 and joins them day-first; the year is written as given, so a
     * 2-digit year stays 2 digits. Hour 7, minute 5 and second 30 with an empty time separator
     * give "07:05:30" as the time part.
     */
    public static String getDTOnDateParams(int nDay, int nMonth, int nYear, int nHour, int nMin, int nSec, String wDateSeparator, String wTimeSeparator) {

        if (wDateSeparator.isEmpty())
            wDateSeparator = ".";

        if (wTimeSeparator.isEmpty())
            wTimeSeparator = ":";

        String wRetDateTimeStr = addZeroToDigitLowTen(nDay) + wDateSeparator;
        wRetDateTimeStr += addZeroToDigitLowTen(nMonth) + wDateSeparator;
        wRetDateTimeStr += addZeroToDigitLowTen(nYear) + " ";
        wRetDateTimeStr += addZeroToDigitLowTen(nHour) + wTimeSeparator;
        wRetDateTimeStr += addZeroToDigitLowTen(nMin) + wTimeSeparator;
        wRetDateTimeStr += addZeroToDigitLowTen(nSec);

        return wRetDateTimeStr;
    }

    /**
     * Only a leading "0" is added, so 7 gives "07", values of 10 and above are unchanged, and a
     * negative value such as -3 gives "0-3".
     */
    public static String addZeroToDigitLowTen(int wVal)
    {
        String wRetVal = "";
        if (wVal < 10)
            wRetVal = "0";
        wRetVal = wRetVal + String.valueOf(wVal);
        return wRetVal;
    }

    /**
     * Cuts fields at fixed positions without checking the separator characters. Type 1 takes
     * "ddMMyyyyHHmmss" and type 3 takes "yyyy-MM-ddTHH:mm:ss", both into day-first date and time
     * with the given separators. Type 2 turns "dd.MM.yyyy" into year-first with no time part.
     * Null, empty, a wrong length or another type give an empty string.
     */
    public static String getDateTimeStrOnDecodedString(String wDateTimeStr,
                                                       String newDateSeparator,
                                                       String newTimeSeparator,
                                                       int decodeType)
    {
        String wRetDateTimeStr = "";

        if (wDateTimeStr == null || wDateTimeStr.isEmpty()) {return wRetDateTimeStr;}

        switch(decodeType) {
            case 1: // входящая строка формата ddMMYYYYHHmmss
                if (wDateTimeStr.length() == 14) {
                    String wd, wm, wy, whh, wmm, wss;

                    wd = wDateTimeStr.substring(0, 2);
                    wm = wDateTimeStr.substring(2, 4);
                    wy = wDateTimeStr.substring(4, 8);

                    whh = wDateTimeStr.substring(8, 10);
                    wmm = wDateTimeStr.substring(10, 12);
                    wss = wDateTimeStr.substring(12);

                    wRetDateTimeStr = wd + newDateSeparator + wm + newDateSeparator + wy + " ";
                    wRetDateTimeStr += whh + newTimeSeparator + wmm + newTimeSeparator + wss;
                }

                break;
            case 2: // входящая строка формата dd.MM.yyyy
                if (wDateTimeStr.length() == 10) {
                    String wd, wm, wy;

                    wd = wDateTimeStr.substring(0, 2);
                    wm = wDateTimeStr.substring(3, 5);
                    wy = wDateTimeStr.substring(6);

                    wRetDateTimeStr = wy + newDateSeparator + wm + newDateSeparator + wd;
                }
                break;
            case 3: // входящая строка формата yyyy-MM-ddTHH:mm:ss
                if (wDateTimeStr.length() == 19) {
                    String wd, wm, wy, whh, wmm, wss;

                    wy = wDateTimeStr.substring(0, 4);
                    wm = wDateTimeStr.substring(5, 7);
                    wd = wDateTimeStr.substring(8, 10);

                    whh = wDateTimeStr.substring(11, 13);
                    wmm = wDateTimeStr.substring(14, 16);
                    wss = wDateTimeStr.substring(17);

                    wRetDateTimeStr = wd + newDateSeparator + wm + newDateSeparator + wy + " ";
                    wRetDateTimeStr += whh + newTimeSeparator + wmm + newTimeSeparator + wss;
                }
                break;
        }

        return wRetDateTimeStr;
    }

    // проверка возникновения ошибки, если есть разница между датами больше указанного параметра
    public static boolean differenceInDtOverParameterInSec(String wCurdt, int secParam) {
        // Checks the absolute gap between wCurdt and now against secParam seconds, whichever is
        // later. With secParam 300, a gap of 600 seconds gives true, while a gap of exactly 300
        // seconds gives false.
        LOG.debug(infoMarker, "differenceInDtOverParameterInSec dateToCompare=" + wCurdt);
        if (wCurdt == null || wCurdt.isEmpty()) return false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        try {
            Date curdt = sdf.parse(wCurdt);
            long cdtl = curdt.getTime();
            long lCurTime = new Date().getTime();
            if (lCurTime > cdtl) {
                // secParam * 1000 is int arithmetic, so secParam must stay below 2,147,484 for the
                // limit to keep its meaning.
                if (lCurTime - cdtl > secParam * 1000) {
                    LOG.debug(infoMarker, "differenceInDtOverParameterInSec lCurTime > curDt is over seconds = " + String.valueOf(secParam));
                    return true;
                }
            } else {
                if (cdtl - lCurTime > secParam * 1000) {
                    LOG.debug(infoMarker, "differenceInDtOverParameterInSec curDt > lCurTime is over seconds = " + String.valueOf(secParam));
                    return true;
                }
            }
        } catch (ParseException e) {
            LOG.debug(infoMarker, "differenceInDtOverParameterInSec exception");
            return false;
        }
        return false;
    }

}
