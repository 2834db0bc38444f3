/*
 * Provides stateless static helpers: normalizing money strings (dot or comma decimals, integer
 * hundredths, two-decimal results), shortening space-separated names to initials, parsing strings
 * and string maps with fallbacks, fitting button text, converting hex and bytes, trimming files by
 * age, and a few Android UI and package queries. The amount and parse helpers route input through
 * makeDelimiterTochka so comma-formatted numbers still parse with Double.valueOf or Float.valueOf.
 * Parse helpers log failures and return a default instead of throwing. The only shared state is
 * the logger and two markers, created once when the class loads.
 */
package ru.quametix.armcassa.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.R;

public class UtilHelper {

    /**
     * Marker texts; in the code below, debug lines are logged under the first marker and error
     * lines under the second.
     */
    private static  String infoMarkerText = "Info";

    private static  String noteMarkerText = "NOTE!";


    /**
     * Static fields initialise in declaration order, so the marker text fields must stay above
     * these markers or getMarker would receive null.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);

    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Built during class initialisation from the log directory path supplied by FileHelper, so the
     * first call to any method here also triggers that logging setup.
     */
    private static final Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(
            FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.UtilHelper"
    );




    /**
     * Strips at most limit_num leading spaces; for example, ("   7", 2) gives " 7".
     */
    public static String delLeadingProbel(String inpstr, int limit_num){
        return delLeadingSimvol(inpstr, limit_num, " ");
    }


    public static String delLeadingZero(String inpstr, int limit_num){

        return delLeadingSimvol(inpstr, limit_num, "0");
    }




    /**
     * Counts consecutive leading characters equal to str, up to limit_num, then cuts them off in
     * one substring. Each position is compared as a one-character string, so str must be a single
     * character to ever match. A limit_num of zero or less removes nothing. Example:
     * delLeadingZero("000123", 2) counts two zeros and returns "0123".
     */
    private static String delLeadingSimvol(String inpstr, int limit_num, String str){
        if(inpstr.isEmpty())
            return "";

        // Clamps the limit so the per-character substring below cannot run past the end.
        if(limit_num > inpstr.length())
            limit_num = inpstr.length();
        int i;
        int simovolsize = 0;
        // count leading occurrences of the symbol, at most limit_num
        for(i = 0; i < limit_num; i++){

            // The first character that differs ends the scan; zeros after a non-zero character are
            // never touched.
            if(!inpstr.substring(i, i + 1).equals(str)){
                break;
            }
            simovolsize++;
        }

        // With no match, the original string object is returned unchanged.
        if(simovolsize > 0) {
            inpstr = inpstr.substring(simovolsize);
        }

        return inpstr;
    }




    /**
     * Rewrites the first '.' or ',' as '.', so locale-formatted input can go to Double.valueOf.
     * Examples: "12,5" gives "12.5", ",5" gives "0.5", "12" and "12." give "12.00". An empty input
     * gives "0.00". A digit after the separator is kept as is and is not padded to two places.
     */
    public static String makeDelimiterTochka(String inpstr){

        if(inpstr.isEmpty())
            return "0.00";


        String strNachala = "";
        String strKopeika = "";
        // A dot takes priority; a comma is looked for only when there is no dot, and only the
        // first separator found splits the string.
        int index = inpstr.indexOf(".");
        if(index < 0)
            index = inpstr.indexOf(",");
        if(index >= 0){
            strNachala = inpstr.substring(0, index);
            strKopeika = inpstr.substring(index + 1);
        }else{
            strNachala = inpstr;
            strKopeika = "00";
        }
        // Fills a missing integer or fractional part so that the result always has digits on both
        // sides of the separator.
        if(strNachala.isEmpty())
            strNachala = "0";
        if(strKopeika.isEmpty())
            strKopeika = "00";

        return strNachala + "." + strKopeika;
    }


    /**
     * Same split as makeDelimiterTochka, but rejoins using the decimal separator of the default
     * locale, for display rather than parsing. In a locale whose separator is a comma, "12.5"
     * becomes "12,5".
     */
    public static String makeStrOnDelimiter(String inpstr){

        if(inpstr.isEmpty())
            return "0.00";

        String strNachala = "";
        String strKopeika = "";
        int index = inpstr.indexOf(".");
        if(index < 0)
            index = inpstr.indexOf(",");
        if(index >= 0){
            strNachala = inpstr.substring(0, index);
            strKopeika = inpstr.substring(index + 1);
        }else{
            strNachala = inpstr;
            strKopeika = "00";
        }
        if(strNachala.isEmpty())
            strNachala = "0";
        if(strKopeika.isEmpty())
            strKopeika = "00";


        // new DecimalFormatSymbols() reads the current default locale, so the same input can give
        // different output on differently configured devices.
        return strNachala + String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())  + strKopeika;
    }


    /**
     * Shortens a name to the first word plus initials. Without spaces and longer than three
     * characters, the last two letters become initials: "abcdxy" gives "abcd X. Y.". With two
     * words: a second word of exactly a letter plus a dot is kept ("abc d." stays "abc d."), and a
     * longer one becomes an initial ("abc def" gives "abc D. "). With three or more words: "abc
     * def ghi" gives "abc D. G.". Any case not matched returns the input unchanged.
     */
    public static String getFioOnString(String str){

        if((str == null) || str.isEmpty())
            return "";
        String rez = str;
        if(!str.contains(" ")){
            if(str.length() > 3) {
                String firstPart = str.substring(0, str.length() - 2);
                String dopPartBukv = str.substring(str.length() - 2, str.length() - 1);
                String dopPartBukv2 = str.substring(str.length() - 1);
                rez = firstPart + " " + dopPartBukv.toUpperCase() + "." + " " + dopPartBukv2.toUpperCase() + ".";
            }
        }else{
            String firstPart = "";
            String[] arrInitFio = str.split(" ");
            firstPart = arrInitFio[0];
            // split(" ") yields empty elements for repeated spaces, which then fail the length
            // checks and leave the input as it was.
            if(arrInitFio.length == 2) {
                String dopPartBukv = arrInitFio[1];
                // An already abbreviated second word such as "d." returns early, so it is not
                // shortened again to "D. ".
                if(dopPartBukv.length() == 2){
                    if(dopPartBukv.substring(1).equals("."))
                        return firstPart + " " + dopPartBukv;
                }
                if(dopPartBukv.length() > 1){
                    rez = firstPart + " " + dopPartBukv.substring(0, 1).toUpperCase() + ". ";

                }

            }
            // Words after the third are ignored; both the second and third words must be longer
            // than one character, or nothing is shortened.
            if(arrInitFio.length >= 3) {
                String dopPartBukv = arrInitFio[1];
                String dopPartBukv2 = arrInitFio[2];
                if((dopPartBukv.length() > 1) && (dopPartBukv2.length() > 1))
                    rez = firstPart + " " + dopPartBukv.substring(0, 1).toUpperCase() + ". " + dopPartBukv2.substring(0, 1).toUpperCase() + ".";
            }
        }
        return rez;
    }






    /**
     * Builds a compact tag from the first word and initials with no spaces or dots; for example,
     * "abc def ghi" gives "abcDG". Input without a space is returned unchanged.
     */
    public static String getFioOnStringModified(String str){
        if((str == null) || str.isEmpty())
            return "";
        String rez = str;
        if(str.contains(" ")){
            String firstPart = "";
            String[] arrInitFio = str.split(" ");
            firstPart = arrInitFio[0];
            if(arrInitFio.length == 2) {
                String dopPartBukv = arrInitFio[1];
                if(dopPartBukv.length() > 1){
                    rez = firstPart + dopPartBukv.substring(0, 1).toUpperCase() + dopPartBukv.substring(0, 1).toUpperCase();

                }

            }
            if(arrInitFio.length >= 3) {
                String dopPartBukv = arrInitFio[1];
                String dopPartBukv2 = arrInitFio[2];
                if((dopPartBukv.length() > 1) && (dopPartBukv2.length() > 1))
                    rez = firstPart + dopPartBukv.substring(0, 1).toUpperCase() + dopPartBukv2.substring(0, 1).toUpperCase();
            }
        }
        return rez;
    }


    /**
     * Calendar arithmetic in the default time zone; negative days move backwards, and month or
     * year boundaries roll over ("31 Jan" plus 1 is "1 Feb").
     */
    public static Date addDays(Date date, int days){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }



    /**
     * Shows a custom toast inflated from toast_layout. colorid 1 to 5 picks a background, and any
     * other value keeps the layout's own. etime_toast 0 means a short toast, and any other value a
     * long one. Any exception, such as a missing view id, is logged rather than thrown.
     */
    public static void displayToast(Context context, String msg, int colorid,  int etime_toast) {

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            View rootview = layout.findViewById(R.id.toast_layout_root);
            // Only the inner root view is recoloured and later passed to setView, so the
            // background applies to what is actually shown.
            switch (colorid) {
                case 1: {
                    rootview.setBackgroundColor(Color.parseColor("#dde21f05")); //красный
                    break;
                }
                case 2: {
                    rootview.setBackgroundColor(Color.parseColor("#DD28740C")); //зеленый
                    break;
                }
                case 3: {
                    rootview.setBackgroundColor(Color.parseColor("#F32A38F5")); //синий
                    break;
                }
                case 4: {
                    rootview.setBackgroundColor(Color.parseColor("#FFDFD10E")); //желтый
                    break;
                }
                case 5: {
                    rootview.setBackgroundColor(Color.parseColor("#FFDF8209")); //коричневый
                    break;
                }
                default:
            }
            ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.img_icon_notification);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        Toast toast = new Toast(context);
        // The y offset of 50 is in pixels above the bottom edge, so it differs in physical size
        // across screen densities.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
            if(etime_toast == 0)
        toast.setDuration(Toast.LENGTH_SHORT);
            else
                toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(rootview);
        toast.show();
        }catch(Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
        }

    }



    /**
     * Picks a pixel text size for a button and may reflow its text onto two lines. Two words, each
     * longer than three characters, go on separate lines. Three words put the first two on line
     * one. Four words put two on each line. Only the wider line is measured. Other word counts
     * keep one line and measure the whole text. The chosen size is left applied to the button and
     * returned; an empty text returns 0 with the button untouched.
     */
    public static int setOptimizedSizeOfTextRetInt(Button bt, int maxHeightSize, int maxWidthSize){
        Rect bounds = new Rect();
        String textshow =  bt.getText().toString();
        if(textshow.isEmpty())
            return 0;

        Paint textPaint = bt.getPaint();

        int strstart = 0;
        int strfinish = textshow.length();
        String textRaschet = textshow;
        String[] linesArr =  textshow.split(" ");
        boolean visibleMultiStr = false;
        // Sets the multi-line flag, which later tightens the height test and causes the reflowed
        // text to be written back to the button.
        if((linesArr.length == 2) || (linesArr.length == 3)){
            visibleMultiStr = true;
            if(linesArr.length == 2){
                // A two-word text with a short word (three characters or fewer) stays on one line,
                // because splitting it would gain little width.
                if((linesArr[0].length() > 3) && (linesArr[1].length() > 3)) {
                    textshow = linesArr[0] + "\n" + linesArr[1];
                    if (linesArr[0].length() >= linesArr[1].length()){
                        textRaschet = linesArr[0];
                        strfinish = linesArr[0].length();
                    }
                    else{
                        textRaschet = linesArr[1];
                        strfinish = linesArr[1].length();
                    }
                }
                else{
                    textshow = linesArr[0] + " " + linesArr[1];
                    textRaschet = textshow;
                    strfinish = textshow.length();
                }
            }
            else{
                // Three words: the first two share line one, and the longer line decides the width
                // check.
                textshow = linesArr[0] + " " + linesArr[1] + "\n" + linesArr[2];
                if((linesArr[0].length() + linesArr[1].length()) >= linesArr[2].length()){
                    strfinish = linesArr[0].length() + linesArr[1].length();
                    textRaschet = linesArr[0] + " " + linesArr[1];
                }
                else{
                    strfinish = linesArr[2].length();
                    textRaschet = linesArr[2];
                }
            }

        }
        // Four words split two and two; five or more words fall through to the single-line case
        // with the full text measured.
        if(linesArr.length == 4){
            visibleMultiStr = true;
                textshow = linesArr[0] + " " +  linesArr[1] + "\n" + linesArr[2] + " " +  linesArr[3];
                if((linesArr[0].length() + linesArr[1].length()) >= (linesArr[2].length() + linesArr[3].length())){
                    strfinish = linesArr[0].length() + linesArr[1].length();
                    textRaschet = linesArr[0] + " " + linesArr[1];
                }
                else{
                    strfinish = linesArr[2].length() + linesArr[3].length();
                    textRaschet = linesArr[2] +  " " + linesArr[3];
                }

        }
        double visotanum = 1;
        float tekuschuaShirina = 0;
        float tekuschuaVisota = 0;
         int i = 0, textsize = 0;
        // Tries sizes maxHeightSize/2, /3 and so on down to /16, and keeps the first size whose
        // scaled bounds fit. For example, with maxHeightSize 120 it tries 60, 40, 30, 24 and so
        // on. If nothing fits, the last attempt, 120/16 = 7, stays in effect.
        for (i = 1; i <= 15; i++) {
            textsize = maxHeightSize / (i +1);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            textPaint.getTextBounds(textRaschet, strstart, strfinish, bounds);
            // The padding factor visotanum shrinks as the measured text gets longer, from 1.7 for
            // one character to 1.1 for more than 13. Short labels therefore need more spare room
            // around their glyph bounds.
            if(textRaschet.length() == 1){
                visotanum = 1.7;
            }

            if(textRaschet.length() == 2){
                visotanum = 1.6;
            }

            if(textRaschet.length() == 3){
                visotanum = 1.55;
            }

            if(textRaschet.length() == 4){
                visotanum = 1.5;
            }

            if(textRaschet.length() == 5){
                visotanum = 1.45;
            }

            if((textRaschet.length() > 5) && (textRaschet.length() <= 7))
            {
                visotanum = 1.4;
            }


            if((textRaschet.length() > 7) && (textRaschet.length() <= 9)){
                visotanum = 1.3;
            }

            if((textRaschet.length() > 9) && (textRaschet.length() <= 12)){
                visotanum = 1.2;
            }

            if(textRaschet.length() == 13){
                visotanum = 1.15;
            }

            if(textRaschet.length() > 13){
                visotanum = 1.1;
            }


            tekuschuaVisota = bounds.height();


            // Scaled height; for example, bounds height 20 with a five-character text gives 20 *
            // 1.45 = 29.
            int visota = (int) ((tekuschuaVisota) * visotanum) ;


            tekuschuaShirina = bounds.width();


            // Width gets an extra 5% on top of the same factor; for example, a width of 100 with a
            // six-character text gives 1.05 * 1.4 * 100 = 147.
            int shirina = (int) (1.05 * visotanum * (tekuschuaShirina));

            // Two lines need room for four times the scaled line height. For example, 4 * 29 = 116
            // fits in a 120-pixel height, while 4 * 31 = 124 does not.
            if(visibleMultiStr){
                if(((4 * visota) < maxHeightSize) && (shirina < maxWidthSize))
                    break;
            }
            else{
                if ((visota < maxHeightSize) && (shirina < maxWidthSize))
                    break;
            }
        }

        // The reflowed text with its line break is written only in the multi-line case; otherwise
        // the original label stays.
        if(visibleMultiStr){
            bt.setText(textshow);
        }

        return textsize;
    }

    /**
     * Single-line version of the sizing loop: the whole label is measured with the same size steps
     * and padding factors, with no word splitting. An empty label returns 0 without changing the
     * button.
     */
    public static int setOptimizedSizeOfTextOfBtn(Button bt, int maxHeightSize, int maxWidthSize){
        Rect bounds = new Rect();
        String textshow =  bt.getText().toString();
        if(textshow.isEmpty())
            return 0;
        Paint textPaint = bt.getPaint();

        int strstart = 0;
        int strfinish = textshow.length();
        String textRaschet = textshow;


        double visotanum = 1;
        float tekuschuaShirina = 0;
        float tekuschuaVisota = 0;
        int i = 0, textsize = 0;
        // Same step sequence as above: the first size from maxHeightSize/2 down to
        // maxHeightSize/16 whose padded bounds fit both limits wins.
        for (i = 1; i <= 15; i++) {
            textsize = maxHeightSize / (i +1);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            textPaint.getTextBounds(textRaschet, strstart, strfinish, bounds);
            if(textRaschet.length() == 1){
                visotanum = 1.7;
            }

            if(textRaschet.length() == 2){
                visotanum = 1.6;
            }

            if(textRaschet.length() == 3){
                visotanum = 1.55;
            }

            if(textRaschet.length() == 4){
                visotanum = 1.5;
            }

            if(textRaschet.length() == 5){
                visotanum = 1.45;
            }

            if((textRaschet.length() > 5) && (textRaschet.length() <= 7))
            {
                visotanum = 1.4;
            }


            if((textRaschet.length() > 7) && (textRaschet.length() <= 9)){
                visotanum = 1.3;
            }

            if((textRaschet.length() > 9) && (textRaschet.length() <= 12)){
                visotanum = 1.2;
            }

            if(textRaschet.length() == 13){
                visotanum = 1.15;
            }

            if(textRaschet.length() > 13){
                visotanum = 1.1;
            }


            tekuschuaVisota = bounds.height();


            int visota = (int) ((tekuschuaVisota) * visotanum) ;

            tekuschuaShirina = bounds.width();


            int shirina = (int) (1.05 * visotanum * (tekuschuaShirina));

                if ((visota < maxHeightSize) && (shirina < maxWidthSize))
                    break;

        }

            // Writes the unchanged label back, so this method always resets the button text after
            // sizing.
            bt.setText(textshow);

        return textsize;
    }


    /**
     * Repeats simvol kolvo times; for example, ("-", 3) gives "---". Zero or a negative count
     * gives "".
     */
    public static String makeStrOnSimvol(String simvol, int kolvo){
        if(simvol.isEmpty())
            return "";
        String rez = "";
        for(int i = 0; i < kolvo; i++)
            rez += simvol;
        return rez;
    }

    /**
     * Centres naglavie, wrapped in single spaces, in a line of kolvo characters. The left side is
     * filled with simvol and the right side with simvolOnEnd; an odd remainder goes to the right.
     * Example: ("=", "ab", "=", 10) pads to " ab " (4 characters), leaving 6, which gives "=== ab
     * ===". With kolvo 11 the right side gets 4 characters.
     */
    public static String makeStrOnSimvolSimmetric(String simvol, String naglavie, String simvolOnEnd, int kolvo){



        // A title that cannot fit with at least one fill character plus its spaces is returned
        // bare, with no padding.
        if(naglavie.length() >= (kolvo - 1))
            return naglavie;



        if(kolvo == 0)
            kolvo = 32;
        if(!naglavie.isEmpty())
            naglavie = " " + naglavie + " ";
        int kolvoSimvShap = naglavie.length();
        // Reached only when the padded title exactly fills kolvo; substring then drops the two
        // added spaces, returning the bare title.
        if(kolvoSimvShap >= kolvo){

            return naglavie.substring(1, kolvo - 1);
        }
        if(!simvol.isEmpty()){

        }
        if(!simvolOnEnd.isEmpty()){

        }

        String  strleft = "";
        String strright = "";
        for(int i = 0; i < (kolvo - kolvoSimvShap)/2; i++)
            strleft += simvol;

        for(int i = 0; i < (kolvo - kolvoSimvShap) - (kolvo - kolvoSimvShap)/2; i++)
            strright += simvolOnEnd;

        return strleft + naglavie + strright;
    }



    /**
     * Reverse lookup that returns the key of the first entry whose value equals value, in the
     * map's iteration order. A missing value returns 0, which callers cannot tell apart from a
     * real key 0.
     */
    public static int getKeyByStringValue(Map<Integer, String> map, String value){
        for (Map.Entry<Integer, String> entry: map.entrySet()){
            if(entry.getValue().equals(value))
                return entry.getKey();
        }
         return 0;
    }


    /**
     * Returns whether the named charset is supported. Before answering, it prints every available
     * charset with its aliases to standard output. A null or illegal name makes
     * Charset.isSupported throw, which is caught and yields false.
     */
    public static boolean isCharsetSupported(String selKeyName){
        boolean charsetIsSupportedFlag = false;
        try {

            Map<String, Charset> map = Charset.availableCharsets();

            Set<Map.Entry<String, Charset>> set = map.entrySet();

            Iterator<Map.Entry<String, Charset>> iterator = set.iterator();

            while (iterator.hasNext())
            {
                Map.Entry<String, Charset> mapentry = iterator.next();

                Charset charSet = mapentry.getValue();


                System.out.print(charSet.name() + " Aliases: [");

                Set<String> aliases = charSet.aliases();

                Iterator<String> aliasesIterator = aliases.iterator();

                while (aliasesIterator.hasNext())
                {
                    System.out.print(aliasesIterator.next());

                    if (aliasesIterator.hasNext()) {
                        System.out.print(", ");
                    }
                }

                System.out.println("]");

            }

            // The answer comes only from this call; the listing above has no effect on the result.
            charsetIsSupportedFlag = Charset.isSupported(selKeyName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charsetIsSupportedFlag;
    }


    /**
     * Maps each signed byte by range into a new array of the same length. Three specific values
     * get their own offsets; -64 to -17 are shifted by -64, and -16 to -1 by -16. Non-negative
     * bytes and other values pass through unchanged. Example: -64 becomes -128.
     */
    public static  byte[] cp1251_to_cp866(byte text_cp1251[]){
        byte b;
        int num;
        byte text_cp866[] = new byte[text_cp1251.length];
        for (int i=0; i<text_cp1251.length; i++)
        {
            num = (int) text_cp1251[i];

            // The three special values are checked first, so they never fall into the range shifts
            // below.
            if ((num == -88) || (num == -72) || (num == -71))
                switch (num)
                {
                    case -88:
                        num = num + 72;
                        break;
                    case -72:
                        num = num + 57;
                        break;
                    case -71:
                        num = num + 67;
                        break;
                }
            else if ((num > -65) && (num < -16))
                num = num - (64);
            else if ((num > -17) && (num < 0))
                num = num - (16);
            b = (byte)num;
            text_cp866[i] = b;
        }
        return text_cp866;
    }

    /**
     * Reads the versionCode of this application's own package, from context.getPackageName(); any
     * lookup failure leaves 0.
     */
    public static int getVersionCodeOfDevice(Context context){
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the versionName of this application's own package, or "" for a null context or a
     * failed lookup.
     */
    public static String getVersionNameOfDevice(Context context){
        String versionName = "";
        if(context == null)
            return versionName;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           if(pInfo != null){
               versionName = pInfo.versionName;
           }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Compares the default display's pixel width and height; a square display counts as not
     * landscape.
     */
    public static boolean isLandscapeMode(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels > outMetrics.heightPixels;
    }




    /**
     * Removes a single leading U+FEFF byte-order mark, such as one read from a UTF-8 file, so that
     * later comparisons and parsing see the real first character.
     */
    public static String removeUTF8BOM(String s) {
        if (s.startsWith("\uFEFF")) {
            LOG.debug(infoMarker, "BOM=1");
            s = s.substring(1);
        }
        return s;
    }



        /**
         * Recursively adds up the lengths of all files below a directory, or returns one file's
         * length. An empty directory gives 0.
         */
        public static long getFileOrFolderSize(File file) {
            long size = 0;
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    size += getFileOrFolderSize(child);
                }
            } else {

                try {
                    size = file.length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return size;
        }


    /**
     * Keeps the newest maxKolvoFiles entries whose lowercased name contains mask and deletes the
     * older ones. For example, with 5 matches and a maximum of 3, the two oldest are removed. A
     * missing or unreadable folder makes listFiles return null, and the method then returns 0.
     */
    public static int deleteFilesOnMaskSortOnDate(File dirFolder, int maxKolvoFiles, final String mask){
        int vsegoUdaleno = 0;
        File[] fileArray = dirFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only the file name is lowercased, so a mask with uppercase letters matches
                // nothing.
                if(name.toLowerCase().contains(mask)){
                    return true;
                }else{
                    return false;
                }
            }
        });
        if (fileArray != null && fileArray.length > 0) {
            // Sorts ascending by lastModified, so the oldest entries come first and are the ones
            // removed by the loop below.
            Arrays.sort(fileArray, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return 1;
                    }
                    return 0;
                }
            });




            // Matching directories count toward the limit and the ordering but are skipped by
            // isFile, so fewer than maxKolvoFiles regular files can remain.
            if (fileArray.length > maxKolvoFiles) {
                for (int i =  0; i < (fileArray.length - maxKolvoFiles); i++) {
                    if (fileArray[i].isFile()) {
                        try {
                            fileArray[i].delete();
                            vsegoUdaleno++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return  vsegoUdaleno;
    }



    /**
     * Formats only the stack frames, as "[frame1, frame2]"; the exception's type and message are
     * not included.
     */
    public static String exceptionStacktraceToString(Exception e)
    {
        return Arrays.toString(e.getStackTrace());
    }

    /**
     * Returns min when max is not greater than min. Otherwise it draws from min to max inclusive
     * and moves a draw of max down by one, so results lie in min to max-1. For example, with min 1
     * and max 3, the draws 1, 2 and 3 give 1, 2 and 2.
     */
    public static int getRandomValueInMinMax(int min, int max){
        if(min == max)
            return min;
        if(min > max)
            return min;
        Random rand = new Random();
        int n = max - min + 1;
        int i = rand.nextInt(n);

        i += min;
        if(i >= max)
            i -= 1;

        return i;
    }




    /**
     * Computes the portion of a tax-inclusive total that is the tax, scaled by quantity. nds 1 or
     * 3 selects 10%, nds 2 or 4 selects the current rate from getNds18or20ForNewYear, and any
     * other code gives 0.
     */
    public static double calcNdsSum(double kolvo, double cenaItog, int nds) {
        double rezSummaItog = 0;
        double rezultCennik = 0;
        double vichislenieNDS = 0;
        double ndsToVichisl = 0;
        switch (nds) {
            case 1:
            case 3: {
                ndsToVichisl = 0.1;
                break;
            }
            case 2: {
                ndsToVichisl = getNds18or20ForNewYear()/100;
                break;
            }
            case 4: {
                ndsToVichisl = getNds18or20ForNewYear()/100;
                break;
            }
            default: {
                ndsToVichisl = 0;
                break;
            }
        }
        // The included share is r/(1+r); at 20% that is 0.2/1.2 = 1/6, so cenaItog 120 with kolvo
        // 2 gives 20 * 2 = 40.
        vichislenieNDS = ndsToVichisl / (1.0 + ndsToVichisl);
        rezultCennik = cenaItog * vichislenieNDS;
        rezSummaItog = rezultCennik * kolvo;

        return rezSummaItog;
    }




    /**
     * Compares the current device time with a fixed cutoff parsed from a literal string: 18 is
     * returned before it, and 20 on or after it. If parsing failed, the cutoff would stay at the
     * current time and the result would be 20.
     */
    public static double getNds18or20ForNewYear(){

        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        Date dateFrom2019 = new Date();

        try {
            dateFrom2019 = f.parse("01.01.2019");
        } catch (ParseException e) {
            LOG.error(noteMarker, exceptionStacktraceToString(e));
        }
        Date currentDate = new Date();

        if(currentDate.before(dateFrom2019)) {

            return 18;
        }else {

            return 20;
        }
    }


    /**
     * Parses with a default of 0 and a fixed tag that identifies the caller in the log.
     */
    public static int getIntValueOnString(String strVal){
        return getIntValueOnStringWithDef(strVal, 0, "getIntValueOnString");
    }


    /**
     * Returns def for null, empty or unparsable input; stroka only labels the log entry.
     * Integer.valueOf accepts an optional sign and digits only, so " 12" and "12.5" both fall back
     * to def.
     */
    public static int getIntValueOnStringWithDef(String strVal, int def, String stroka){
        if(strVal == null)
            return  def;
        if(strVal.isEmpty())
            return def;
        int rez = def;
        try{
            rez = Integer.valueOf(strVal);
        }catch(Exception e){
            LOG.debug(infoMarker, "getIntValueOnStringWithDef exception: " + stroka + " strVal = " + strVal);
            LOG.error(noteMarker, exceptionStacktraceToString(e));
        }
        return rez;
    }

    /**
     * Only the exact string "1" is true; "true", "0" or any other non-empty value gives false, not
     * def.
     */
    public static boolean getBoolValueOnStringWithDef(String strVal, boolean def){
        if(strVal == null)
            return  def;
        if(strVal.isEmpty())
            return def;
        if(strVal.equals("1"))
            return true;
        else
            return false;
    }



    /**
     * Normalises the decimal separator first, so "3,5" parses as 3.5; unparsable text returns def
     * and is logged.
     */
    public static double getDoubleValueOnStringWithDef(String strVal, double def, String stroka){
        if(strVal == null)
            return  def;
        if(strVal.isEmpty())
            return def;
        double rez = def;
        try{
            rez = Double.valueOf(makeDelimiterTochka(strVal));
        }catch(Exception e){
            LOG.debug(infoMarker, "getIntValueOnStringWithDef exception: " + stroka + " strVal = " + strVal);
            LOG.error(noteMarker, exceptionStacktraceToString(e));
        }
        return rez;
    }


    /**
     * A missing key or a null map gives valDef. A present but unparsable value goes through
     * getIntValueOnString, so it yields 0 rather than valDef.
     */
    public static  int getIntValueOnKeyWithMapCheck(Map<String, String> mapArray, String keyVal, int valDef){
        if(mapArray == null){
            LOG.debug(infoMarker, "getIntValueOnKeyWithMapCheck mapArray == null");
            return valDef;
        }
        int res = valDef;
        if(mapArray.containsKey(keyVal)){
            res = getIntValueOnString(mapArray.get(keyVal));
        }
        return res;
    }


    /**
     * containsKey is checked rather than the result of get, so a key stored with a null value
     * returns null instead of valDef.
     */
    public static  String getStringValueOnKeyWithMapCheck(Map<String, String> mapArray, String keyVal, String valDef){
        if(mapArray == null){
            LOG.debug(infoMarker, "getStringValueOnKeyWithMapCheck mapArray == null");
            return valDef;
        }
        String res = valDef;
        if(mapArray.containsKey(keyVal)){
            res = mapArray.get(keyVal);
        }
        return res;
    }


    /**
     * A present key is true only when its value is exactly "1".
     */
    public static  boolean getBoolValueOnKeyWithMapCheck(Map<String, String> mapArray, String keyVal, boolean valDef){
        if(mapArray == null){
            LOG.debug(infoMarker, "getBoolValueOnKeyWithMapCheck mapArray == null");
            return valDef;
        }

        boolean res = valDef;
        if(mapArray.containsKey(keyVal)){

                res = mapArray.get(keyVal).equals("1");

        }
        return res;
    }




    /**
     * Normalises ',' to '.' before parsing; a value that still fails to parse keeps valDef and
     * logs the key and the raw text.
     */
    public static float getFloatValueOnKeyWithMapCheck(Map<String, String> mapArray, String keyVal, float valDef){
        if(mapArray == null){
            LOG.debug(infoMarker, "getFloatValueOnKeyWithMapCheck mapArray == null");
            return valDef;
        }
        float res = valDef;
        if(mapArray.containsKey(keyVal)){
            String strRes = mapArray.get(keyVal);
            try{
                res = Float.valueOf(makeDelimiterTochka(strRes));
            }catch(Exception e){
                LOG.debug(infoMarker, "getFloatValueOnKeyWithMapCheck exception: " + keyVal + " strVal = " + strRes);
                LOG.error(noteMarker, exceptionStacktraceToString(e));
            }
        }
        return res;
    }





    /**
     * Splits txtItem into chunks of numSimv characters, the last one possibly shorter, and appends
     * them to strings in order. For example, "abcdefg" with 3 gives "abc", "def", "g". Null, empty
     * or a width of zero adds nothing.
     */
    public static void addStrokiByNumSimvStr(List<String> strings, String txtItem, int numSimv){
        if(txtItem == null)
            return;
        if(txtItem.isEmpty())
            return;
        if(numSimv == 0)
            return;
        int kolShtStr = 0;
        // Ceiling division: 7/3 = 2, and 2*3 < 7 bumps it to 3 chunks.
        kolShtStr = txtItem.length()/numSimv;
        if((kolShtStr * numSimv)< txtItem.length()){
            kolShtStr++;
        }
        for(int i = 0; i < kolShtStr; i++) {
            String curStrLine = "";
            // Full chunks use a fixed end; the final chunk takes the remainder so substring never
            // overruns.
            if((i+1)*numSimv < txtItem.length()) {
                curStrLine = txtItem.substring(i * numSimv, (i + 1) * numSimv);
            }else{
                curStrLine = txtItem.substring(i * numSimv);
            }
            LOG.debug(infoMarker, "addStrokiByNumSimvStr curStrLine = " + curStrLine);
            strings.add(curStrLine);
        }



    }

    /**
     * Allows prices from 0 to maxPrice, both ends inclusive.
     */
    public static boolean checkPriceIsGood(String strPrice, double maxPrice){
        return checkPriceIsInLimits(strPrice, 0, maxPrice);
    }


    /**
     * Checks a price string against an inclusive range after comma-to-dot normalisation. Null or
     * empty returns false. Text that fails to parse leaves the value at 0, so it passes whenever
     * minPrice is 0 or below and maxPrice is 0 or above.
     */
    public static boolean checkPriceIsInLimits(String strPrice, double minPrice, double maxPrice){
        if(strPrice == null)
            return false;
        if(strPrice.isEmpty())
            return false;
        double sumPrice = 0;
        try {
            strPrice = makeDelimiterTochka(strPrice);
            sumPrice = Double.valueOf(strPrice);
        }catch(Exception e){
            LOG.debug(infoMarker, "checkPriceIsInLimits convert exception");
            LOG.error(noteMarker, exceptionStacktraceToString(e));
        }
        if(sumPrice < minPrice)
            return false;
        if(sumPrice > maxPrice)
            return false;

        return true;
    }


    /**
     * Parses a range written as "low-high" and tests cifra against it with both ends inclusive;
     * for example, "3-7" with 5 gives true. Input that does not split into exactly two parts gives
     * false, and a bound that fails to parse stays 0.
     */
    public static boolean checkForLimits(String strLimits, int cifra){
        String[] arrLimits = strLimits.split("-");
        int chAntLimit = 0;
        int chDonLimit = 0;
        boolean utochnyaemKolvoFlag = false;
        if(arrLimits.length == 2) {

            try {
                chAntLimit = Integer.valueOf(arrLimits[0]);
            }catch (Exception e){
                LOG.error(noteMarker, exceptionStacktraceToString(e));
                LOG.debug(infoMarker, "checkForLimits exception limits begin");
            }
            try {
                chDonLimit = Integer.valueOf(arrLimits[1]);
            }catch (Exception e){
                LOG.error(noteMarker, exceptionStacktraceToString(e));
                LOG.debug(infoMarker, "checkForLimits exception limits end");
            }

            if((cifra >= chAntLimit) && (cifra <= chDonLimit))
                utochnyaemKolvoFlag = true;
        }

        return utochnyaemKolvoFlag;
    }

    /**
     * True only when checkedStr parses as an integer equal to checkInd; unparsable text is logged
     * and gives false.
     */
    public static boolean checkForIntValue(String checkedStr, int checkInd){
        boolean result = false;
        int chcelValue = 0;
        try {
            chcelValue = Integer.valueOf(checkedStr);
            if(chcelValue == checkInd)
                return true;
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "checkForIntValue exception str to int");
        }

        return result;
    }

    /**
     * Turns an integer count of hundredths into a two-decimal string; for example, "12345" gives
     * "123.45". Null, empty or unparsable input gives "0.00".
     */
    public static String getSummFromKop(String inpstr){
        if(inpstr == null)
            return "0.00";
        if(inpstr.isEmpty())
            return "0.00";
        int intSum = 0;
        try{
            intSum = Integer.valueOf(inpstr);
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "getSummFromKop exception");
        }
        // Locale.US fixes '.' as the separator, and float division is used; "%.2f" then rounds to
        // two places.
        String rez = String.format(Locale.US, "%.2f", intSum/100f);
        rez = makeDelimiterTochka(rez);
        return rez;
    }


    /**
     * Multiplies price by quantity and formats the result to two decimals; for example, "12,5"
     * times "2" gives "25.00". Missing or unparsable operands count as 0.
     */
    public static String getStrItemRealSum (String strPrice, String strKolvo){
        if((strPrice == null) || strPrice.isEmpty())
            strPrice = "0.0";
        if((strKolvo == null) || strKolvo.isEmpty())
            strKolvo = "0.0";
        String rez = "";
        double dPrice = 0;
        double dKolvo = 0;
        try {
            dPrice = Double.valueOf(UtilHelper.makeDelimiterTochka(strPrice));
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(noteMarker, "getStrItemRealSum exception get dPrice");
        }
        try {
            dKolvo = Double.valueOf(UtilHelper.makeDelimiterTochka(strKolvo));
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(noteMarker, "getStrItemRealSum exception get dKolvo");
        }
        // Rounds only the final product, so "0,333" times "3" gives "1.00".
        rez = String.format(Locale.US, "%.2f", dPrice * dKolvo);
        rez = makeDelimiterTochka(rez);
        return rez;
    }

    /**
     * Subtracts strSum2 from strSum1 with the same normalisation; for example, "10" minus "2,5"
     * gives "7.50". Negative results keep their sign.
     */
    public static String getStrItemSummRaznost (String strSum1, String strSum2){
        if((strSum1 == null) || strSum1.isEmpty())
            strSum1 = "0.0";
        if((strSum2 == null) || strSum2.isEmpty())
            strSum2 = "0.0";
        String rez = "";
        double dSum1 = 0;
        double dSum2 = 0;
        try {
            dSum1 = Double.valueOf(UtilHelper.makeDelimiterTochka(strSum1));
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(noteMarker, "getStrItemSummRaznost exception get dSum1");
        }
        try {
            dSum2 = Double.valueOf(UtilHelper.makeDelimiterTochka(strSum2));
        }catch (Exception e){
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(noteMarker, "getStrItemSummRaznost exception get dSum2");
        }
        rez = String.format(Locale.US, "%.2f", dSum1 - dSum2);
        rez = makeDelimiterTochka(rez);
        return rez;
    }


    /**
     * Pads a single character to two with a leading "0"; for example, "7" gives "07". Null or
     * empty becomes "01", and longer strings are unchanged.
     */
    public static  String addZeroIfLenOne(String str){
        if((str == null) || str.isEmpty())
            str = "1";
        if(str.length() == 1)
            str = "0" + str;
        return  str;
    }



    /**
     * Builds a name by concatenating the two padded codes and the third argument, with an optional
     * one-letter prefix. For example, ("5", "123", "X") pads to "05" and "123" and returns
     * "b05123X".
     */
    public static  String getNameCsf(String dostOpsFromBD, String kvitNumFromBD, String datVrOperFromBD){
        String nameCsf = "";
        dostOpsFromBD = UtilHelper.addZeroIfLenOne(dostOpsFromBD);
        kvitNumFromBD = UtilHelper.addZeroIfLenOne(kvitNumFromBD);
        // The prefix records which code is three characters long: "v" for both, "a" for the first
        // only, "b" for the second only, and none when neither is.
        if((dostOpsFromBD.length() == 3) || (kvitNumFromBD.length() == 3)){
            if((dostOpsFromBD.length() == 3) && (kvitNumFromBD.length() == 3))
                nameCsf += "v";
            else if(dostOpsFromBD.length() == 3)
                nameCsf += "a";
            else
                nameCsf += "b";
        }
        nameCsf += dostOpsFromBD;
        nameCsf += kvitNumFromBD;
        nameCsf += datVrOperFromBD;

        return nameCsf;
    }

    /**
     * Accepts exactly 16 characters starting with "9643"; the remaining 12 characters are not
     * checked to be digits.
     */
    public static  boolean checkDigitsForEtk(String strVal){
        if(strVal == null)
            return false;
        if(strVal.isEmpty())
            return false;
        if(strVal.length() != 16)
            return false;
        if(!strVal.substring(0, 4).equals("9643"))
            return false;
        return true;
    }

    /**
     * Rounds to `to` decimal places with Math.round, then rounds up once more when a value rounded
     * down lost at least 0.449 of its last unit. For example, 2.45 with to=0 first becomes 2,
     * loses 0.45, and ends at 3.
     */
    public static double rRoundTo(double inpZnach, Integer to) {
        double res;
        double s, k;
        // An Integer argument is unboxed here; for to=0 the result is a whole number stored as a
        // double.
        if (to == 0) {
            res = (double)Math.round(inpZnach);
            if (res < inpZnach) {
                // Math.round already takes values at .5 and above up, so this extends rounding up
                // to fractions from 0.449.
                if ((inpZnach - res) >= 0.449) {
                    res = res + 1;
                }
            }
            return res;
        }
        else {
            k = 1;
            for (int i = 1; i <= to; i++) {
                k = k * 10;
            }
        }
        // k is 10 to the power to; for example, to=1 and 2.345 gives round(23.45) = 23, then 2.3.
        s = (double)Math.round(inpZnach * k);
        res = s / k;
        // The extra step exists only for 1 to 3 places: 2.3 is 0.045 below 2.345, which is at
        // least 0.0449, so the result becomes 2.4. For larger or negative `to`, the plain
        // Math.round result is kept.
        if (res < inpZnach) {
            switch (to) {
                case 1: {
                    if ((inpZnach - res) >= 0.0449) {
                        res = res + 0.1;
                    }
                    break;
                }
                case 2: {
                    if ((inpZnach - res) >= 0.00449) {
                        res = res + 0.01;
                    }
                    break;
                }
                case 3: {
                    if ((inpZnach - res) >= 0.000449) {
                        res = res + 0.001;
                    }
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Appends strok single-space strings, for example as blank lines; a count of zero or less
     * appends none.
     */
    public static void addStrokiToCheck(ArrayList<String> infoStrings, int strok){
        for(int i = 0; i < strok; i++)
            infoStrings.add(" ");
    }


    /**
     * Gives where curVal lies between minVal and maxVal as a percentage rounded to two places with
     * rRoundTo. For example, 10, 15 and 20 give 50.0. Values above maxVal are not capped and
     * exceed 100.
     */
    public static double getPercentOfMiddleValue(String strMinVal, String strCurVal, String strMaxVal){
        double minVal = getDoubleValueOnStringWithDef(strMinVal, 0, "getPercentOfMiddleValue minValue");
        double curVal = getDoubleValueOnStringWithDef(strCurVal, 0, "getPercentOfMiddleValue curValue");
        double maxVal = getDoubleValueOnStringWithDef(strMaxVal, 0, "getPercentOfMiddleValue maxValue");
        // These guards return 0 for an inverted range, a value below the minimum, a value near
        // zero, or a range narrower than 0.001. The last guard also avoids dividing by zero.
        if(maxVal < minVal)
            return 0;
        if(curVal < minVal)
            return 0;
        if(curVal < 0.001)
            return 0;
        if((maxVal - minVal) < 0.001)
            return 0;
        double rezPercent = 0;
        // Example: min "1,5", current "2", max "3.5" gives (0.5 / 2) * 100 = 25.0.
        rezPercent = (((curVal - minVal)/(maxVal - minVal)) * 100);
        rezPercent = rRoundTo(rezPercent, 2);

        return rezPercent;
    }

        /**
         * Check if a String is a valid email address
         */
    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty treats null as empty, so null input returns false without reaching the
        // pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Blocks the calling thread for kolvoSec seconds; an interrupt ends the wait early and is
     * logged rather than rethrown.
     */
    public static void makeSleep(int kolvoSec){
        LOG.debug(infoMarker, "begin sleep " + String.valueOf(kolvoSec) + " seconds");
        try {
            TimeUnit.SECONDS.sleep(kolvoSec);
        } catch (InterruptedException e) {
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "makeSleep sleep exception");
        }
    }

    /**
     * Millisecond variant of makeSleep, with the same blocking and interrupt handling.
     */
    public static void makeSleepMillis(int kolvoMilliSec){
        LOG.debug(infoMarker, "begin sleep " + String.valueOf(kolvoMilliSec) + " milliseconds");

        try {
            TimeUnit.MILLISECONDS.sleep(kolvoMilliSec);
        } catch (InterruptedException e) {
            LOG.error(noteMarker, exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "makeSleepMillis sleep exception");
        }
    }


    /**
     * Produces two uppercase hex digits per byte; for example, {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0 to 255, so the high-nibble shift cannot index
            // with a negative value.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }



    /**
     * Turns each pair of hex digits into one char with that code; for example, "4142" gives "AB".
     * An odd trailing digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        // The bound hex.length()-1 stops before a lone final digit.
        for( int i=0; i<hex.length()-1; i+=2 ){

            String output = hex.substring(i, (i + 2));

            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);

            temp.append(decimal);
        }


        return sb.toString();
    }

    /**
     * Parses hex pairs into bytes with integer division of the length; for example, "0AFF" gives
     * {10, -1}, and a trailing odd digit is dropped. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }


    /**
     * Builds each byte from two Character.digit values. Unlike hexStringToByteArray, an odd length
     * throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] getHexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character instead of throwing, so bad input
            // silently yields wrong byte values.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes booleans as "1" or "0", the format getBoolValueOnStringWithDef and
     * getBoolValueOnKeyWithMapCheck read back as true or false.
     */
    public static String getBoolStringValue(boolean boolVal){
        if(boolVal)
            return "1";
        else
            return "0";
    }



}
