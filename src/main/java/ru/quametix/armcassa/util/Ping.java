/*
 * Network diagnostic helpers that return text for logs and messages. ping checks the active
 * connection, then times an HTTP GET. pingGateway runs the system ping utility. intToIp and
 * getMacAddress format addresses. checkStatus turns a DownloadManager status into text, adding a
 * reason from getReasonTextOnFailed or getReasonTextOnPaused. Methods that touch the network or
 * the system catch their exceptions and return a string instead.
 */
package ru.quametix.armcassa.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Сетевая диагностика: проверка доступности узлов, MAC-адрес Wi-Fi, тексты состояний
 * менеджера загрузок (DownloadManager).
 */
public class Ping {

    /**
     * Used for both the connect and the read timeout, so a silent server can hold a call about 10
     * s.
     */
    private static final int PING_TIMEOUT = 5000; // мс

    /**
     * Пробует HTTP-соединение с url (короткий таймаут) и возвращает строку для журнала:
     * адрес, код ответа и время, либо причину неудачи. "" - если проверять нечего.
     */
    public static String ping(URL url, Context context) {
        if (url == null)
            return "";
        // Stays "" when connectivity info cannot be read, and the attempt goes ahead without the
        // network type.
        String net = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts as no connection.
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected())
                return url.toString() + " - нет активного подключения к сети";
            // For example " (WIFI)".
            net = " (" + ni.getTypeName() + ")";
        } catch (Exception e) {
            // сведения о сети недоступны - просто пробуем соединиться
        }
        // The time covers the connect, the request and the wait for the status line.
        long begin = System.currentTimeMillis();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(PING_TIMEOUT);
            con.setReadTimeout(PING_TIMEOUT);
            con.setRequestMethod("GET");
            // Any status, 404 and 500 included, counts as an answer; only an exception reports no
            // response.
            int code = con.getResponseCode();
            return url.toString() + net + " - ответ " + code + ", " + (System.currentTimeMillis() - begin) + " мс";
        } catch (Exception e) {
            return url.toString() + net + " - нет ответа: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " " + e.getMessage())
                    + ", " + (System.currentTimeMillis() - begin) + " мс";
        } finally {
            // Disconnecting in finally frees the connection on both the success and the failure
            // path.
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Один ICMP-запрос к ip через системную утилиту ping. Удачно: "OK:" + строка ответа
     * (с временем). Неудачно: код завершения ping. Ошибка запуска: "".
     */
    public static String pingGateway(String ip) {
        try {
            // Passing an argument array runs ping without a shell. -c 1 sends one packet and -W 2
            // limits the wait for a reply.
            Process p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-W", "2", ip});
            String answer = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // The last line with "time=", the per-reply line, wins.
                    if (line.contains("time="))
                        answer = line.trim();
                }
            } finally {
                br.close();
            }
            // stdout is fully read before waiting, so ping cannot block on a full output pipe.
            int exit = p.waitFor();
            // Callers tell success by the "OK:" prefix. If no line matched, the result is just
            // "OK:".
            if (exit == 0)
                return "OK:" + answer;
            return String.valueOf(exit);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Адрес из DhcpInfo (младший байт - первый): 0x0100A8C0 -> "192.168.0.1".
     */
    public static String intToIp(int i) {
        // The & 0xFF masks drop the sign bits from >>, so a top byte of 0xC0 prints 192, not -64.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /**
     * MAC-адрес интерфейса wlan0 ("aa:bb:cc:dd:ee:ff"), "" - если его нет.
     */
    public static String getMacAddress() {
        try {
            // A null interface list makes Collections.list throw, which the catch below turns into
            // "".
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null)
                    return "";
                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    if (res.length() > 0)
                        res.append(':');
                    // Formats a negative byte as unsigned upper-case hex, so -86 prints "AA" and
                    // the result looks like "AA:BB:…".
                    res.append(String.format("%02X", b));
                }
                return res.toString();
            }
        } catch (Exception e) {
            // интерфейсы недоступны
        }
        return "";
    }

    /**
     * Причина STATUS_FAILED загрузки; для ошибок HTTP - код ответа. "" - неизвестная причина.
     */
    public static String getReasonTextOnFailed(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "ERROR_FILE_ALREADY_EXISTS";
            case DownloadManager.ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE";
            case DownloadManager.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            default:
                // A failure reason that is not one of the ERROR_ constants can be an HTTP status:
                // 404 gives "HTTP 404", while 302 gives "".
                if (reason >= 400 && reason < 600)
                    return "HTTP " + reason;
                return "";
        }
    }

    /**
     * Причина STATUS_PAUSED загрузки. "" - неизвестная причина.
     */
    public static String getReasonTextOnPaused(int reason) {
        switch (reason) {
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI";
            case DownloadManager.PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK";
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY";
            default:
                return "";
        }
    }

    /**
     * Состояние загрузки с причиной: "STATUS_FAILED ERROR_FILE_ERROR", "STATUS_RUNNING" и т.п.
     */
    public static String checkStatus(int status, int reason) {
        // Stays "" for pending, running, successful and unknown statuses, so no trailing space is
        // added.
        String reasonText = "";
        String statusText;
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusText = "STATUS_FAILED";
                reasonText = getReasonTextOnFailed(reason);
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                reasonText = getReasonTextOnPaused(reason);
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "STATUS_PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "STATUS_RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "STATUS_SUCCESSFUL";
                break;
            default:
                // An unknown status shows as a number, for example 99 gives "STATUS 99".
                statusText = "STATUS " + status;
                break;
        }
        // For example (STATUS_FAILED, 404) gives "STATUS_FAILED HTTP 404", and a paused download
        // with an unknown reason gives just "STATUS_PAUSED".
        return reasonText.isEmpty() ? statusText : statusText + " " + reasonText;
    }
}
