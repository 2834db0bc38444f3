/*
 * Tests the main activity's network exchanges against a local HttpServer on a free loopback port.
 * GET answers come from the files map by path, with 404 when a path is absent. Each POST gets a
 * fixed reply chosen by its act query, and every request is recorded in requests for the
 * assertions. startWithUpdates points the settings at that server, starts the activity and zeroes
 * the named delay fields by reflection, then logs in. completeDownload waits for DownloadManager
 * requests and completes them. Requests are counted over the whole test, so each step's expected
 * count is one more than the last.
 */
package ru.quametix.armcassa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quametix.armcassa.FullScrMainTest.dir;
import static ru.quametix.armcassa.FullScrMainTest.eventLog;
import static ru.quametix.armcassa.FullScrMainTest.setting;
import static ru.quametix.armcassa.FullScrMainTest.str;
import static ru.quametix.armcassa.FullScrMainTest.writeCashiers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.quametix.armcassa.util.FileHelper;

/** FullScrMain side of the exchanges: update check, mail settings, licence exchange, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class FullScrMainExchangeTest {

    /** Files served by the local HTTP server (update server). */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests it received: "METHOD uri body". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Started fresh for each test by startServer and stopped in tearDown.
     */
    private HttpServer server;
    private String base;
    private FullScrMain a;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[4096];
                // Reads the whole request body in 4096-byte chunks until read stops returning
                // data.
                for (int k; (k = in.read(buf)) > 0; )
                    body.write(buf, 0, k);
            }
            // The body is URL-decoded so form posts can be matched as plain text. A GET has an
            // empty body, so its entry ends in a space, as in "GET /141________.htm ".
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] answer;
            if (ex.getRequestMethod().equals("POST")) {
                // crash server takes reports; the licence service refuses every registration
                answer = ("send6".equals(ex.getRequestURI().getQuery().replace("act=", ""))
                        ? "Crash_log_send_good" : "reg_refused").getBytes(UTF_8);
            } else {
                answer = files.get(ex.getRequestURI().getPath());
            }
            // A length of -1 sends a 404 with no body; for 200 the exact body length is declared.
            ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null)
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // a stays null in tests that fail before starting the activity.
        if (a != null)
            Host.exit(a);
        server.stop(0);
    }

    /**
     * Counts the requests enqueued with the DownloadManager so far in this test.
     */
    private static int downloads() {
        return shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /**
     * Request ids follow enqueue order from 0: id 0 is always newdata.upd, so the later files are
     * ids 1 and 2.
     */
    private static Uri downloadUri(long id) {
        return shadowOf(shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(id)).getUri();
    }

    /** Cashiers' book, update server setting, then start and log in through the database. */
    private void startWithUpdates(String newdataUpd, String... delays) throws Exception {
        // Every setting is written before the activity starts, because the start reads them.
        writeCashiers();
        setting("armcassa_settings", "UpdatesPath", base + "/app/");
        setting("armcassa_settings", "RegFilesPath", base + "/regFiles/");
        // The first line pair is checked against the installed version, which is written to
        // armCassa.ver as 1 and 1.0. "2" and "1.1" therefore count as newer, and "1" and "1.0" as
        // the same.
        files.put("/app/newdata.upd", newdataUpd.getBytes(UTF_8));
        a = Host.start().get();
        // The delay fields are zeroed on the started activity before login, so the timed exchanges
        // run without waiting.
        for (String d : delays)   // the program's 30/40/60 s timers, shortened
            ReflectionHelpers.setField(a, d, 0);
        Host.login("111");
    }

    /**
     * Completes every request made so far. The real one-second sleep gives the time-based status
     * poll a chance to run, and the idle then processes its results on the main looper.
     */
    private void completeDownload(int expectedCount) throws InterruptedException {
        assertTrue(Host.waitFor(() -> downloads() >= expectedCount, 10000));
        Host.completeDownloads();
        Thread.sleep(1000);   // a second passes for the status poll too
        Host.idle(1500);
    }

    @Test
    public void newerVersionEndsInInstallIntent() throws Exception {
        files.put("/app/ArmCassa_MSCo_release.apk", "apk".getBytes(UTF_8));
        startWithUpdates("2\n1.1\n\n0\n", "MAX_UPDATE_DELAY");
        completeDownload(1);
        // A toast naming version 1.1 shows that the first downloaded file was read.
        assertTrue(Host.toasts().contains(str(R.string.msgCurVer) + " 1.1"));
        completeDownload(2);
        // The second download (id 1) is the APK from the update folder.
        assertEquals(base + "/app/ArmCassa_MSCo_release.apk", downloadUri(1).toString());

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(question).contains(str(R.string.msgUpdProg)));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI for the APK copy in the temp folder, typed as a package
        // archive, and the activity finishes.
        assertEquals("content://ru.quametix.armcassa.provider/armcassa_temp/ArmCassa_MSCo_release.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedApkDownloadIsShown() throws Exception {
        startWithUpdates("2\n1.1\n\n0\n", "MAX_UPDATE_DELAY");
        completeDownload(1);
        // Without an APK in files the server returns 404, so the download ends in STATUS_FAILED.
        completeDownload(2);   // the server has no APK: 404
        // The toast list is the failure message, showing which toasts did appear.
        assertTrue(Host.toasts().toString(), Host.toasts().contains(str(R.string.msgStatus) + "STATUS_FAILED"));
        assertEquals(str(R.string.msgUpdateErr), Host.toast());
    }

    @Test
    public void sameVersionThenRegFileRefusedThenMailSettings() throws Exception {
        // mail.dat is key=value lines: sender, recipient, SMTP host and port.
        files.put("/app/mail.dat", "from=kassa@shop.test\nto=office@shop.test\nsmtp=127.0.0.1\nport=3465\n".getBytes(UTF_8));
        startWithUpdates("1\n1.0\n\n0\n", "MAX_UPDATE_DELAY", "MAX_MAIL_DELAY");
        completeDownload(1);
        // The second download is the licence reply named shortRegCode + ".reg", which the server
        // lacks.
        completeDownload(2);   // licence host has no reply file for this code: 404
        SharedPreferences reg = a.getSharedPreferences("armcassa_reginfo", 0);
        assertEquals(base + "/regFiles/" + reg.getString("shortRegCode", "") + ".reg", downloadUri(1).toString());
        // getBoolean defaults to true here, so false proves the value was stored as unconfirmed.
        assertFalse(reg.getBoolean("bRegConfirmed", true));

        // The third download is mail.dat. Sender and recipient are saved to the settings prefs,
        // host and port only to progParams, and the temp copy is deleted.
        completeDownload(3);
        assertEquals(base + "/app/mail.dat", downloadUri(2).toString());
        SharedPreferences settings = a.getSharedPreferences("armcassa_settings", 0);
        assertEquals("kassa@shop.test", settings.getString("EMailFrom", ""));
        assertEquals("office@shop.test", settings.getString("EMailTo", ""));
        assertEquals("127.0.0.1", FullScrMain.progParams.get("EMailSmtp"));
        assertEquals("3465", FullScrMain.progParams.get("EMailPort"));
        assertFalse(new File(dir(FileHelper.DirTemp), "mail.dat").exists());
    }

    @Test
    public void registrationPostIsRefused() throws Exception {
        // A page the registration flow fetches by GET before it posts.
        files.put("/141________.htm", "<html></html>".getBytes(UTF_8));
        Host.prepare();
        setting("armcassa_settings", "RegServerPath", base + "/");
        // typeLicense is stored as an int; the post carries it as "2 : " followed by that licence
        // type's string.
        Host.app().getSharedPreferences("armcassa_reginfo", 0).edit().putInt("typeLicense", 2)
                .putString("tel", "+7 900 000-00-00").putString("email", "shop@shop.test").commit();
        startWithUpdates("1\n1.0\n\n0\n", "MAX_REG_DELAY");
        // Waits up to 20 s for the registration POST; the sleep and the idle let the refusal be
        // processed.
        assertTrue(Host.waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("POST")), 20000));
        Thread.sleep(300);
        Host.idle(100);

        assertTrue(requests.contains("GET /141________.htm "));
        String post = requests.stream().filter(r -> r.startsWith("POST")).findFirst().get();
        assertTrue(post, post.startsWith("POST /?act=send2 "));
        assertTrue(post.contains("regCode=" + FullScrMain.regInfo.regCode));
        assertTrue(post.contains("typeLicense=2 : " + str(R.string.strRegLTOsn)));
        // Defaults of true make both checks prove the refused state: emailSend stored false and no
        // event with code 83.
        assertFalse(a.getSharedPreferences("armcassa_reginfo", 0).getBoolean("emailSend", true));
        assertFalse(eventLog().contains(";83;"));
    }

    @Test
    public void crashLeavesStacktraceAndReport() throws Exception {
        Host.prepare();
        setting("armcassa_settings", "CrashReportsUrl", base + "/?act=send6");
        File crashDir = dir(FileHelper.DirCrashReports);
        // Creates 31 stack-trace files with rising modification times, so the first one created is
        // the oldest.
        for (int i = 0; i < 31; i++)
            new File(crashDir, "2024010110" + (10 + i) + "00.stacktrace").createNewFile();
        for (int i = 0; i < 31; i++)
            new File(crashDir, "2024010110" + (10 + i) + "00.stacktrace").setLastModified(1_700_000_000_000L + i * 1000L);
        a = Host.start().get();

        // The exception escapes on a new thread, so it reaches the default uncaught-exception
        // handler; join waits until that has run.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("сбой для проверки");
        });
        t.start();
        t.join();

        File[] traces = crashDir.listFiles((d, n) -> n.endsWith(".stacktrace"));
        // The count stays 31 while the oldest file disappears, so the new trace replaced the
        // oldest.
        assertEquals(31, traces.length);
        assertFalse(new File(crashDir, "20240101101000.stacktrace").exists());
        assertTrue(Host.lastUncaught instanceof IllegalStateException);
        boolean found = false;
        for (File f : traces)
            found |= new String(Files.readAllBytes(f.toPath()), UTF_8).contains("сбой для проверки");
        assertTrue(found);
        // the report has gone out before the runtime's handler, which ends the process, ran
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /?act=send6")));
        String post = requests.stream().filter(r -> r.startsWith("POST")).findFirst().get();
        assertTrue(post.contains("сбой для проверки"));
    }
}
