/*
 * Handles uncaught exceptions by turning the stack trace into text and naming it with a
 * second-resolution timestamp. When configured, it then saves the trace to a local directory and
 * posts it to a server before passing the exception on; a null localPath or url skips that step.
 * The file step first trims older ".stacktrace" files, and the network step runs on a helper
 * thread that the crashing thread joins. Whatever default handler exists at construction is
 * captured, and it receives every exception last.
 */
package ru.quametix.armcassa.util;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler{

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private String url;
    private String verInfo;
    private String devInfo;

    public CustomExceptionHandler(String localPath, String url, String verinfo, String devinfo) {
        this.localPath = localPath;
        this.url = url;
        this.verInfo = verinfo;
        this.devInfo = devinfo;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // Two crashes within the same second get the same name, and the later write replaces the
        // earlier file.
        String filename = new SimpleDateFormat(
                "yyyyMMddHHmmss").format(new Date()) + ".stacktrace";

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }

        if (url != null) {
            sendRegInfoViaHttp(stacktrace, filename);
        }

        // Runs after the local write and after the HTTP send has ended, so the default handler
        // that ends the process doesn't cut the report off.
        defaultUEH.uncaughtException(t, e);
    }

    /**
     * Sorts the matching files oldest first by lastModified and deletes all but the newest 30
     * before writing, so up to 31 traces can exist afterwards. With 35 files, indices 0 to 4 are
     * removed.
     */
    private void writeToFile(String current, String filename) {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".stacktrace");
            }
        };

        // Pruning scans the directory from getDirSdPath(FileHelper.DirCrashReports), while the new file goes to localPath.
        // Old traces are only trimmed when the two are the same directory.
        File DirSD = FileHelper.getDirSdPath(FileHelper.DirCrashReports);
        // listFiles returns null if the directory is missing or unreadable; then nothing is pruned
        // but the write below still goes ahead.
        File[] listFiles = DirSD.listFiles(filter);
        if (listFiles != null && listFiles.length > 0) {

            Arrays.sort(listFiles,
                    new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            File f1 = (File) o1;
                            File f2 = (File) o2;
                            if (f1.lastModified() < f2.lastModified()) {
                                return -1;
                            } else if (f1.lastModified() > f2.lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });

            int maxLogStackTraces = 30;
            if (listFiles.length > maxLogStackTraces) {
                for (int i = 0; i < listFiles.length
                        - maxLogStackTraces; ++i) {
                    try {
                        if (listFiles[i].isFile() == true)
                            try {
                                listFiles[i].delete();
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Write failures are printed and swallowed, so the HTTP step and the default handler still
        // run.
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    localPath + "/" + filename));
            bos.write(current);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void sendRegInfoViaHttp(String current, String filename){
        // Own thread, as the crash may be on the main thread, where no network call is allowed;
        // waited for, as the process ends right after.
        Thread sender = new Thread(new Runnable() {
            public void run() {
                sendToServer(current, filename);
            }
        });
        sender.start();
        try {
            sender.join();
        } catch (InterruptedException ex) {
            Log.d("AchCrashLog", "err msg = " + ex.getMessage());
        }
    }

    /**
     * Sends a GET to the url's host with the path replaced and the query cleared, and logs its
     * reply. It then POSTs the report fields as a form-encoded body and checks the reply for
     * "Crash_log_send_good". Every network error is logged and swallowed.
     */
    private void sendToServer(String stacktrace, String filename) {
        String responseGet = "";
        try {
            responseGet = WebService.sendGet(Uri.parse(url).buildUpon().encodedPath("/141________.htm").clearQuery().toString());
        } catch (Exception ex) {
            Log.d("AchCrashLog", "err msg = " + ex.getMessage());
        }

        Log.d("AchCrashLog", "responseGet = " + responseGet);

        Map<String, String> params = new HashMap<>();
        String postData = "";

        params.put("nameOrg", "AndroidArmCassa");
        params.put("shortRegCode", filename);
        params.put("nameVer", verInfo);
        params.put("device", devInfo);
        params.put("message", stacktrace);

        // appendQueryParameter percent-encodes each value, and getEncodedQuery yields a
        // key=value&key=value string. Field order follows HashMap iteration, not the order of the
        // put calls.
        Uri.Builder builder = new Uri.Builder();
        for (String key: params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }
        postData = builder.build().getEncodedQuery();
        Log.d("AchCrashLog", "postData = " + postData);
        // If the POST throws, the GET reply is what gets checked below, so a GET that answers can
        // avoid the empty-response message.
        String responsePost = responseGet;

        try {
            responsePost = WebService.sendPost(url, postData);
        } catch (Exception ex) {
            Log.d("AchCrashLog", "err msg = " + ex.getMessage());
        }
        Log.d("AchCrashLog", "responsePost = " + responsePost);
        if (!responsePost.isEmpty()) {
            if (responsePost.contains("Crash_log_send_good")) {
                Log.d("AchCrashLog", "Crash log send good");
            } else {
                Log.d("AchCrashLog", "Crash log send problem");
            }
        } else {
            Log.d("AchCrashLog", "Crash log response empty");
        }
        params.clear();

    }

}
