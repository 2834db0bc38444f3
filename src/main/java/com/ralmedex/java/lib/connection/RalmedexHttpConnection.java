/*
 * Sends one HTTP request with HttpURLConnection and returns the status code and body text as a
 * ResponseData. The first getResponse builds a GET query string or a JSON or raw string body from
 * a parameter map. The second posts a RalmedexRequest as signed JSON and reports progress back to
 * that request object. Both share the static timeouts, check for thread interruption before and
 * after connecting, and read the body from the error stream when the input stream fails. Redirects
 * are not followed in either path.
 */
package com.ralmedex.java.lib.connection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

class RalmedexHttpConnection {
    private static CookieManager cookieManager;
    private static String TAG = RalmedexHttpConnection.class.getSimpleName();
    /**
     * Timeouts are in milliseconds and shared by every call: 60000 ms for reading and 30000 ms for
     * connecting.
     */
    private static int readTimeout = 60 * 1000;
    private static int connectTimeout = 30 * 1000;

    /**
     * Fully qualified class names of BaseRequest types whose reads get five times the normal read
     * timeout in the signed POST path.
     */
    private static List<String> LONG_REQUEST_TIME_CLASSES = new ArrayList(
            Arrays.asList("com.ralmedex.java.lib.connection.requestPos.PaymentInternetRequest",
                    "com.ralmedex.java.lib.connection.requestPos.PaymentOfflineRequest",
                    "com.ralmedex.java.lib.connection.requestPos.PaymentOnlineRequest",
                    "com.ralmedex.java.lib.connection.requestPos.WithdrawRequest"));

    /**
     * @param params
     * @param requestMethod
     * @param urlString
     * @param queryParamType type of request (normal: information caming like a url query(ex: id1=value1&id2=value2), json: information transfer via json object, string: information transfer via string)
     * @param requestForm type of request data (Image, Json...)
     * @return
     * @throws IOException
     */
    public static ResponseData getResponse( Map<String, Object> params, ResponseData.method requestMethod, String urlString,  ResponseData.queryParamType queryParamType, ResponseData.requestForm requestForm, boolean notLongRequest) throws IOException {

        // Only the params map, method, queryParamType and requestForm shape the request;
        // notLongRequest is not read in this method.
        URL url;

        //Create HTTP connection
        url = new URL(urlString);
        // For GET the URL is rebuilt with a query string; for example {id="a b"} gives urlString +
        // "?id=a+b".
        if( requestMethod == ResponseData.method.GET ){
            url = new URL(urlString + "?" + buildGetParameters(params) );
        }


        //POST Request
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A body is built only for json and string types; with normal, parameters travel only in
        // the GET query.
        if( queryParamType!= ResponseData.queryParamType.normal ) {

            // Each map entry becomes one JSON property; any failure is printed and leaves whatever
            // bytes were already written.
            if( queryParamType == ResponseData.queryParamType.json ){
                try {
                    JSONObject jobject = new JSONObject();
                    for(Map.Entry<String, Object> entry: params.entrySet()) {
                        jobject.put(entry.getKey(), entry.getValue());
                    }
                    // getBytes() with no argument uses the platform default charset.
                    baos.write(jobject.toString().getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if( queryParamType == ResponseData.queryParamType.string ){
                // Values are concatenated with no separator and keys are dropped; byte[] values go
                // in raw, anything else through toString().
                for (Map.Entry entry : params.entrySet()) {
                    Object value = entry.getValue();
                    if( value instanceof byte[] ){
                        baos.write( (byte[])value );
                    } else {
                        baos.write(entry.getValue().toString().getBytes());
                    }
                }
            }
        }

        final HttpURLConnection finalUrlConnection = (HttpURLConnection) url.openConnection();
        finalUrlConnection.setInstanceFollowRedirects( false );


        // An interrupted thread aborts before any configuration; the connection is dropped and a
        // RuntimeException replaces the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            finalUrlConnection.disconnect();

            throw new RuntimeException("Thread.currentThread().isInterrupted()");
        }

        // Any other requestForm sends no Content-Type header.
        if(requestForm == ResponseData.requestForm.application_x_www_form_urlencoded )
            finalUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        else if(requestForm == ResponseData.requestForm.application_json )
            finalUrlConnection.setRequestProperty("Content-Type", "application/json");
        else if(requestForm == ResponseData.requestForm.text_html)
            finalUrlConnection.setRequestProperty("Content-Type", "text/html");
        else if(requestForm == ResponseData.requestForm.image)
            finalUrlConnection.setRequestProperty("Content-Type", "image/png");

        finalUrlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());


        // Every method other than GET is sent as POST.
        finalUrlConnection.setRequestMethod( requestMethod == ResponseData.method.GET ? "GET" : "POST" );
        finalUrlConnection.setReadTimeout(readTimeout);
        finalUrlConnection.setConnectTimeout(connectTimeout);


        // doOutput must be set before connect(); without it the later getOutputStream call would
        // fail.
        if( requestMethod == ResponseData.method.POST ) {
            finalUrlConnection.setDoOutput(true);
        }

        if( baos.size() > 0 && requestForm != ResponseData.requestForm.image) {
            byte[] tmp = baos.toByteArray();
            String tmpString = new String(tmp);
        }

        finalUrlConnection.connect();

        // A second interruption check catches an interrupt that arrived while connect() was
        // blocking.
        if (Thread.currentThread().isInterrupted()) {
            finalUrlConnection.disconnect();

            throw new RuntimeException("Thread.currentThread().isInterrupted()");
        }

        // Only POST writes the buffered body, so a body built for a GET is never sent.
        if( requestMethod == ResponseData.method.POST ) {
            OutputStream out = new BufferedOutputStream(finalUrlConnection.getOutputStream());
            out.write(baos.toByteArray());
            out.flush();
            out.close();
        }




        //Get Response Data
        InputStream in;
        // getInputStream throws IOException for error statuses, so the error stream is tried
        // instead; that can be null, which gives an empty body.
        int responseCode = finalUrlConnection.getResponseCode();
        try {
            in = finalUrlConnection.getInputStream();
        } catch (IOException e) {
            in = finalUrlConnection.getErrorStream();
        }
        if (in == null) {
            return new ResponseData(responseCode, "");
        }
        final BufferedReader br = new BufferedReader(new InputStreamReader(in));
        final StringBuilder result = new StringBuilder();
        String line;
        // readLine strips line terminators, so "\n" is added back after every line, including the
        // last.
        while ((line = br.readLine()) != null) {
            result.append(line + "\n");
        }
        br.close();
        String response = result.toString();

        System.out.println( "Recieve response from HTTP: " + response);

       return new ResponseData(responseCode, response);
    }

    /**
     * Posts a request as JSON with an X-Signature header and updates the request's send state as
     * it goes: requestSendedFromHttp before connecting, then requestSendedToHttpServer once the
     * body is written.
     */
    public static ResponseData getResponse(String url, RalmedexRequest ralmedexRequest, RalmedexConnectionSecurity ralmedexConnectionSecurity) throws IOException {
        URL urlObj = new URL(url);

        // The JSON is built once, so the signed bytes, Content-Length and the sent body all come
        // from the same string.
        String request = ralmedexRequest.getRequest().toJson();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(request.getBytes());

        System.out.println("Send request from HTTP " + request);


        final HttpURLConnection finalUrlConnection = (HttpURLConnection) urlObj.openConnection();
        finalUrlConnection.setInstanceFollowRedirects( false );

        if (Thread.currentThread().isInterrupted()) {
            finalUrlConnection.disconnect();

            throw new RuntimeException("Thread.currentThread().isInterrupted()");
        }

        finalUrlConnection.setRequestProperty("Content-Type", "application/json");
        byte[] signature = ralmedexConnectionSecurity.getSignatureForBytes(request.getBytes());
        // The header holds the Base64 text of the signature, or an empty string when the signature
        // is null or zero length.
        String sign = (signature!=null && signature.length > 0 ? Base64.toBase64String(ralmedexConnectionSecurity.getSignatureForBytes(request.getBytes())) : "");
        ralmedexRequest.requestSendedFromHttp(request, url);
        finalUrlConnection.setRequestProperty("X-Signature", sign);
        // Content-Length counts bytes, not characters, so multi-byte text is measured correctly.
        finalUrlConnection.setRequestProperty("Content-Length", "" + baos.toByteArray().length);


        finalUrlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        finalUrlConnection.setRequestMethod("POST");
        finalUrlConnection.setConnectTimeout(connectTimeout);
        // Matching is by the exact runtime class name of the wrapped request; listed classes get
        // 300000 ms, all others 60000 ms.
        finalUrlConnection.setReadTimeout(LONG_REQUEST_TIME_CLASSES.contains(ralmedexRequest.getRequest().getClass().getName()) ? readTimeout*5 : readTimeout);
        finalUrlConnection.setDoOutput(true);

        finalUrlConnection.connect();

        if (Thread.currentThread().isInterrupted()) {
            finalUrlConnection.disconnect();

            throw new RuntimeException("Thread.currentThread().isInterrupted()");
        }

        OutputStream out = finalUrlConnection.getOutputStream();
        // A watchdog disconnects the connection if writing the body takes longer than
        // connectTimeout/3, which is 10000 ms.
        ScheduledExecutorService watchdog = Executors.newScheduledThreadPool(2);
        ScheduledFuture sch = watchdog.schedule(new Runnable() {
            @Override
            public void run() {
                finalUrlConnection.disconnect();
                System.err.println("Disconnect HTTP Connection By Timeout");
            }
        }, connectTimeout/3, TimeUnit.MILLISECONDS);
        // shutdown() stops new tasks but still runs the delayed disconnect, so only the cancel
        // after the write stops it.
        watchdog.shutdown();
        out.write(baos.toByteArray());
        out.close();
        sch.cancel(true);
        // Reached only if the write and close did not throw, so the request is marked sent to the
        // server only after the whole body was handed over.
        ralmedexRequest.requestSendedToHttpServer();



        //Get Response Data

        InputStream in;
        int responseCode = finalUrlConnection.getResponseCode();
        try {
            in = finalUrlConnection.getInputStream();
        } catch (IOException e) {
            in = finalUrlConnection.getErrorStream();
        }
        if (in == null) {
            return new ResponseData(responseCode, "");
        }
        final BufferedReader br = new BufferedReader(new InputStreamReader(in));
        final StringBuilder result = new StringBuilder();
        String line;
        // The finally block closes the reader even when reading fails partway.
        try {
            while ((line = br.readLine()) != null) {
                result.append(line + "\n");
            }
        } finally {
            br.close();
        }
        String response = result.toString();

        System.out.println( "Recieve response from HTTP " + response);

        return new ResponseData(responseCode, response);
    }


    /**
     * Strings and JSON values pass through toString(); a Map becomes key=value pairs joined by
     * "&", with values URL-encoded as UTF-8 and keys left as they are; any other type, including
     * null, yields null.
     */
    private static String buildGetParameters(Object parameters) {

        String urlValue = null;
        if (parameters instanceof String || parameters instanceof JSONObject || parameters instanceof JSONArray) {
            urlValue = parameters.toString();
        } else if (parameters instanceof Map) {
            Map tmp = (HashMap) parameters;
            String request = "";
            if (tmp != null) {
                Set set = tmp.entrySet();
                Iterator i = set.iterator();
                // Pair order follows the map's iteration order.
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    String value = me.getValue().toString();
                    if (request.length() > 0) {
                        request += "&";
                    }

                    try {
                         request += me.getKey().toString() + "=" + URLEncoder.encode(value,"UTF-8" );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                urlValue = request;
            }
        }
        return urlValue;
    }

}
