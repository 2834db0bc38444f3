/*
 * Static HTTP helpers for a form POST and a GET that share one process-wide CookieManager. Cookies
 * from each response's Set-Cookie headers are stored and sent back, joined with ";", in the Cookie
 * header of later requests by either method. sendPost writes a URL-encoded body, records the
 * status code in a static field read through getResponseCode, and returns the body only for HTTP
 * 200. sendGet returns the body text and logs read failures through a file-backed logger.
 * getPostDataString builds the kind of body sendPost expects.
 */
package ru.quametix.armcassa.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class WebService {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";

    /**
     * Status of the latest sendPost; it is static and shared by all callers and threads. sendGet
     * does not update it, and it is 0 until the first POST records a code.
     */
    private static int responseCode;

    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Built when the class loads; it writes into the log directory under the SD-card path.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.WebService");

    static final String COOKIES_HEADER = "Set-Cookie";
    static final String COOKIE = "Cookie";

    /**
     * One cookie store for the whole process, so a session cookie set by one request is sent with
     * every later request to any URL.
     */
    static CookieManager msCookieManager = new CookieManager();


    public static String sendPost(String targetURL, String urlParameters) {

        String result = "";

        try {
            URL url = new URL(targetURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both the connect and read timeouts are 15 seconds.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setRequestProperty("Host","vendor.example");
            connection.setRequestProperty("Referer","http://vendor.example/?act=show");
            connection.setRequestProperty("Accept-Language","ru-RU,ru;q=0.8,en-US;");
            connection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;");
            connection.setRequestProperty("User-Agent","Vendor ARM Cassa");

            // Each stored HttpCookie is joined in its string form as the Cookie header value.
            if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                // While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
                connection.setRequestProperty(COOKIE,
                        TextUtils.join(";",  msCookieManager.getCookieStore().getCookies()));
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            try {
                // A null parameter string posts an empty body.
                if (urlParameters!=null) {
                    writer.write(urlParameters);
                }

                writer.flush();
            } finally {
                writer.close();
                os.close();
            }


            // Reading the headers completes the request, so the body must already be written and
            // closed.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

            if(cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    // HttpCookie.parse returns a list; only its first cookie is kept, and it is
                    // stored with a null URI.
                    msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }


            setResponseCode(connection.getResponseCode());

            // For any other status the result stays the empty string.
            if (getResponseCode()==HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));

                try {
                    String line = "";
                    while ((line=reader.readLine()) != null) {
                        // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                        result += line;
                    }
                } finally {
                    reader.close();
                }
            }
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Unlike sendPost, this method lets URL, connection and header errors propagate to the caller;
     * only the body read is caught.
     */
    public static String sendGet(String mUrl) throws Exception {

        URL obj = null;
        HttpURLConnection con = null;

        obj = new URL(mUrl);
        con = (HttpURLConnection) obj.openConnection();
        con.setReadTimeout(15000);
        con.setConnectTimeout(15000);

        // optional default is GET
        con.setRequestMethod("GET");

        con.setRequestProperty("User-Agent", "Mozilla");

        if (msCookieManager.getCookieStore().getCookies().size() > 0) {
            // While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
            con.setRequestProperty(COOKIE,
                    TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
        }


        // Reading the headers sends the request.
        Map<String, List<String>> headerFields = con.getHeaderFields();
        List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

        if(cookiesHeader != null)
        {
            for (String cookie : cookiesHeader)
            {
                msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }


        StringBuffer response = new StringBuffer( );
        BufferedReader in = null;
        try{

            in = new BufferedReader( new InputStreamReader(con.getInputStream(), Charset.forName("UTF-8")));
            response = new StringBuffer( );

            String inputLine="";
            while ((inputLine = in.readLine( )) != null) {
                response.append(inputLine);
            }
        }
        catch(Exception e){
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker,"sendGet 1 exception");

        }

        finally {
            try{

                in.close( );
            }
            catch(Exception e){
                LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
                LOG.debug(infoMarker,"sendGet 2 exception");

            }


        }

        // If reading failed partway, only the lines read before the failure are returned, with
        // their line breaks removed.
        return response.toString( );


    }



    /**
     * Besides storing the code, it writes the code to the Android log.
     */
    public static void setResponseCode(int responseCode) {

        WebService.responseCode = responseCode;
        Log.d("AchWeb","responseCode=" + responseCode);

    }

    /**
     * Joins the entries as key=value pairs separated by "&", encoding each with URLEncoder in
     * UTF-8, for example {"a":"x y"} becomes "a=x+y". The pair order follows HashMap iteration,
     * not insertion, and an empty map gives "".
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first){
                first = false;
            }else{
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        // The full encoded body, parameter values included, goes to the Android log.
        Log.d("AchWeb","postData = " + result.toString());

        return result.toString();
    }

    /**
     * Returns 0 before any POST; afterwards it returns the code from the most recent sendPost on
     * any thread.
     */
    public static int getResponseCode() {
        return responseCode;
    }
}
