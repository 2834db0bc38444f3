package ru.quametix.armcassa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric: what the device and the user would do.
 * Shared by all tests.
 */
public final class Host {

    /** The eight runtime permissions FullScrMain asks for. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    /** What the Android runtime does with an uncaught exception: the process dies; here it is recorded. */
    public static volatile Throwable lastUncaught;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Device state before the app starts: permissions granted by the user, storage mounted, the
     * system downloads provider installed, the runtime's default crash handler in place.
     */
    public static void prepare() {
        endLastProcess();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.providers.downloads";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(pi);
        lastUncaught = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> lastUncaught = e);
        // The host has no crash-report server: unless a test sets its own, reports go to a closed local port.
        SharedPreferences settings = app().getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);
        if (!settings.contains("CrashReportsUrl"))
            settings.edit().putString("CrashReportsUrl", "http://127.0.0.1:1/?act=send6").commit();
    }

    /** The user leaves through the Exit button (this also stops the program's timers). */
    public static void exit(FullScrMain a) {
        View exit = a.findViewById(R.id.btn_Exit);
        if (exit != null && exit.isEnabled()) {
            exit.performClick();
            idle(1500);
        }
    }

    /** Launches FullScrMain from the launcher and lets the 5 s logo run out. */
    public static ActivityController<FullScrMain> start() {
        prepare();
        ActivityController<FullScrMain> c = Robolectric.buildActivity(FullScrMain.class).setup();
        last = c.get();
        idle(6000);
        return c;
    }

    private static FullScrMain last;

    /**
     * Each test is a new process, but the JVM keeps the app's timers and static fields: the
     * previous run's timers die with it and its download ids are gone.
     */
    private static void endLastProcess() {
        if (last != null) {
            for (String task : new String[]{"taskUpdates", "taskRegInfo", "taskMail"}) {
                TimerTask t = ReflectionHelpers.getField(last, task);
                if (t != null)
                    t.cancel();
            }
            last = null;
        }
        ReflectionHelpers.setStaticField(FullScrMain.class, "downloadId", 0L);
        ReflectionHelpers.setStaticField(FullScrMain.class, "downloadIdImp", 0L);
    }

    /** Starts the app and logs in with the given password (first run: "111"). */
    public static ActivityController<FullScrMain> startAndLogin(String pwd) {
        ActivityController<FullScrMain> c = start();
        login(pwd);
        return c;
    }

    /** Lets the main thread run for the given time of the app's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until cond holds (work from other threads included); false on timeout. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** As waitFor, with the app's clock following real time, so that delayed messages run too. */
    public static boolean waitOnClock(BooleanSupplier cond, long timeoutMillis) {
        return waitFor(() -> {
            idle(20);
            return cond.getAsBoolean();
        }, timeoutMillis);
    }

    /** The dialog shown last (AlertDialog or progress dialog). */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the shown password dialog, presses its OK button and waits for the answer (a toast). */
    public static void login(String pwd) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing())
            throw new IllegalStateException("no password dialog shown");
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        edit.setText(pwd);
        final int toasts = ShadowToast.shownToastCount();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 20000);
    }

    /** Types into the input dialog shown last and presses its OK button. */
    public static void answer(String value) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Text of the latest toast, from its text or from the custom toast_layout view. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : text(t);
    }

    /** Texts of all toasts shown so far, oldest first. */
    public static List<String> toasts() {
        List<String> l = new ArrayList<>();
        for (Toast t : shadowOf(app()).getShownToasts())
            l.add(text(t));
        return l;
    }

    private static String text(Toast t) {
        String s = ReflectionHelpers.getField(shadowOf(t), "text");
        if (s != null)
            return s;
        View v = t.getView();
        TextView tv = v == null ? null : (TextView) v.findViewById(R.id.text);
        return tv == null ? null : tv.getText().toString();
    }

    /** All texts in a view tree, top to bottom, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString().trim();
    }

    /** Title and texts of a dialog (custom title included). */
    public static String texts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof AlertDialog) {
            ShadowAlertDialog sd = shadowOf((AlertDialog) d);
            if (sd.getCustomTitleView() != null)
                collect(sd.getCustomTitleView(), sb);
            else if (sd.getTitle() != null)
                sb.append(sd.getTitle()).append('\n');
            if (sd.getMessage() != null)
                sb.append(sd.getMessage()).append('\n');
            if (sd.getView() != null)
                collect(sd.getView(), sb);
        } else {
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString().trim();
    }

    /**
     * The DownloadManager's part: each request still waiting is fetched from its URL (only local
     * stand-in servers are allowed), written to its destination, marked successful or failed, and
     * ACTION_DOWNLOAD_COMPLETE is broadcast with its id. Returns the number of requests handled.
     */
    public static int completeDownloads() {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        int done = 0;
        for (long id = 0; id < sdm.getRequestCount(); id++) {
            DownloadManager.Request r = sdm.getRequest(id);
            if (r == null)
                continue;
            ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
            if (sr.getStatus() == DownloadManager.STATUS_SUCCESSFUL || sr.getStatus() == DownloadManager.STATUS_FAILED)
                continue;
            Uri src = sr.getUri();
            // Only local stand-in servers are reachable; an outside host fails as with no route.
            boolean local = "127.0.0.1".equals(src.getHost()) || "localhost".equals(src.getHost());
            long size = local ? fetch(src.toString(), new File(sr.getDestination().getPath())) : -1;
            if (size >= 0) {
                sr.setTotalSize(size);
                sr.setBytesSoFar(size);
                sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                sr.setStatus(DownloadManager.STATUS_FAILED);
            }
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    private static long fetch(String url, File dest) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (con.getResponseCode() != 200)
                return -1;
            long n = 0;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                for (int k; (k = in.read(buf)) > 0; n += k)
                    out.write(buf, 0, k);
            }
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && !(v instanceof EditText)) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.length() > 0)
                sb.append(s).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
