/*
 * Records one request and its outcome. Construction stamps the start time and appends the entry to
 * a shared static list. updateOnExecuted later stamps the end time, body and code.
 * getLoggerDataList hands out a copy taken under the list's lock, so callers can iterate it while
 * new entries are added.
 */
package com.ralmedex.java.lib.connection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LoggerData {
    private static final List<LoggerData> loggerDataList = new ArrayList<>();

    // Cap of the shared list; once it is exceeded, the oldest entry at index 0 is dropped.
    private static int MAX_LOGGER_DATA_LIST_SIZE = 50;
    private Date date;
    private Date endDate;
    private String request;
    private String response;
    private String requestUrl;
    private int responseCode;
    private boolean cancelled = false;

    LoggerData(String request, String requestUrl) {
        this.request = request;
        this.requestUrl = requestUrl;
        this.date = new Date();
        // The entry joins the list before it has run, so readers can see it with a null endDate
        // and response until updateOnExecuted.
        addDataToLoggerList(this);
    }

    public String getFormattedRequestDate() {
        if (date == null)
            return "";
        // A fresh formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe; Locale.US keeps the digits fixed.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(date);
    }

    public String getFormattedResponseDate() {
        if (endDate == null)
            return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(endDate);
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static List<LoggerData> getLoggerDataList() {
        synchronized (loggerDataList) {
            return new ArrayList<>(loggerDataList);
        }
    }

    private static void addDataToLoggerList(LoggerData loggerData) {
        synchronized (loggerDataList) {
            loggerDataList.add(loggerData);
            // Adding the 51st entry removes the first one, so the size stays at 50 and the order
            // stays oldest-first.
            if (loggerDataList.size() > MAX_LOGGER_DATA_LIST_SIZE) {
                loggerDataList.remove(0);
            }
        }
    }

    void updateOnExecuted(String response, int responseCode) {
        this.endDate = new Date();
        this.response = response;
        this.responseCode = responseCode;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getRequest() {
        return request;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        // Time is the elapsed milliseconds between the two dates, or 0 while either one is
        // missing.
        return "RequestDate=" + date
                + "\t EndDate=" + endDate
                + "\t Time=" + (endDate != null && date != null ? (endDate.getTime() - date.getTime()) : 0)
                + "\t RequestUrl=\"" + requestUrl + "\""
                + "\t Request=\"" + request + "\""
                + "\t responseCode=" + responseCode
                + "\t response=\"" + response + "\"";
    }
}
