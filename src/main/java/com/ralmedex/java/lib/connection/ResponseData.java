package com.ralmedex.java.lib.connection;

/**
 * Status code and body of one HTTP exchange, with the request options of RalmedexHttpConnection.
 */
class ResponseData {

    enum method {GET, POST}

    enum queryParamType {normal, json, string}

    enum requestForm {application_x_www_form_urlencoded, application_json, text_html, image}

    private int responseCode;
    private String responseData;

    ResponseData(int responseCode, String responseData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
    }

    int getResponseCode() {
        return responseCode;
    }

    String getResponseData() {
        return responseData;
    }
}
