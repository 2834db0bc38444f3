/*
 * Imports the five reference books (goods, cashiers, departments, groups, keywords) through the
 * app's own menus, from a local folder, an HTTP server or an SMB share chosen by the ImportSposob
 * setting. Each test writes the book files and the settings first, then starts the app logged in
 * with password 111. importBook then opens the menu, waits for the expected toast and for the wait
 * dialog to close. The results are checked in the database through rows() and in the stored goods
 * file through read(). The charset of the written files is paired with ImpCodePage: Cp1251 with
 * "1", Cp866 with "2" and UTF-8 with "0".
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quametix.armcassa.dataModule.SysDbHelper;
import ru.quametix.armcassa.util.FileHelper;

/** Import of the books from the three sources into the database. */
@RunWith(RobolectricTestRunner.class)
public class BooksImportTest {

    /**
     * The goods file's first line carries this date, in the same dd.MM.yyyy form, and
     * futureGoodsFileIsRefusedAndOldFileRestored swaps it for a date two days ahead.
     */
    static final String TODAY = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    static final String CASSIR = "numCassira;nameCassir;passCassir;statusOperator\n1;Иванова Анна;111;1\n3;Петров Пётр;333;0\n";
    /**
     * Unlike the other books, the goods file has no column-name line: its first line holds a
     * number and the date, and each goods line has 14 ';'-separated fields.
     */
    static final String TOV = "1;" + TODAY + ";1;;;;;;;;;;;\n"
            + "11;4600000000011;Чай чёрный;Чай;100.00;5;шт;0;1;10;0;;101;0\n"
            + "12;4600000000012;Кофе;Кофе;250.00;5;шт;0;1;10;0;;101;0\n"
            + "13;4600000000013;Сахар;Сахар;60.00;5;кг;1;2;10;0;;102;0\n";
    static final String OTDEL = "codePodr;namePodr;cassaPodrNum;shortNamePodr\n1;Бакалея;1;Бакалея\n2;Напитки;2;Напитки\n";
    static final String GROUPS = "codeGroup;codeParent;nameGroup\n1;;Все\n101;1;Чай и кофе\n";
    static final String KW = "codeKeyWord;nameKeyWord;sostavKeys\n1;Напитки;чай@кофе\n2;Сладкое;сахар@мёд\n";
    /**
     * FILES and TEXTS are parallel arrays, and import menu positions 0 to 4 follow the same order.
     */
    static final String[] FILES = {"sprTov.csv", "sprCassir.csv", "sprOtdel.csv", "sprGroups.csv", "sprKeywords.csv"};
    static final String[] TEXTS = {TOV, CASSIR, OTDEL, GROUPS, KW};

    /**
     * Both fields stay null unless a test sets them, so tearDown only exits the app or stops the
     * server that a test started.
     */
    private FullScrMain main;
    private HttpServer http;

    @After
    public void tearDown() {
        if (main != null)
            Host.exit(main);
        if (http != null)
            http.stop(0);
    }

    @Test
    public void importsEachBookFromLocalFolder() throws Exception {
        File dir = new File(Host.app().getCacheDir(), "vendor");
        // The Cp1251 bytes pair with ImpCodePage "1" below.
        writeBooks(dir, Charset.forName("Cp1251"));
        settings("ImportSposob", "0", "ImpPathLocalFolder", dir.getPath(), "ImpCodePage", "1");
        main = Host.startAndLogin("111").get();
        importAllAndCheck();
    }

    @Test
    public void importsEachBookOverHttp() throws Exception {
        File dir = new File(Host.app().getCacheDir(), "www");
        writeBooks(dir, Charset.forName("Cp866"));
        // Port 0 lets the system choose a free port, which is read back for the URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/spr/", ex -> {
            // substring(5) drops the five characters of "/spr/", so "/spr/sprTov.csv" maps to
            // dir/sprTov.csv.
            File f = new File(dir, ex.getRequestURI().getPath().substring(5));
            byte[] b = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A missing file gets a 404 with length -1, meaning no body, and writing the empty
            // array adds nothing.
            ex.sendResponseHeaders(f.exists() ? 200 : 404, f.exists() ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        settings("ImportSposob", "1", "ImpPathFromWww", "http://127.0.0.1:" + http.getAddress().getPort() + "/spr/",
                "ImpCodePage", "2");
        main = Host.startAndLogin("111").get();
        importAllAndCheck();
    }

    @Test
    public void failedHttpDownloadOfGoodsIsShown() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request fails with 404, so the goods download cannot succeed.
        http.createContext("/spr/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        http.start();
        settings("ImportSposob", "1", "ImpPathFromWww", "http://127.0.0.1:" + http.getAddress().getPort() + "/spr/");
        main = Host.startAndLogin("111").get();
        // Reference books, then Import (position 0), then the goods book (position 0).
        menu(main, 0, 0);
        final String expected = str(R.string.msgStatus) + "STATUS_FAILED";
        assertTrue(Host.waitFor(() -> {
            // The download completion is delivered only once the app has registered its
            // DOWNLOAD_COMPLETE receiver, since a completion sent earlier would reach nobody.
            if (shadowOf(Host.app()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)))
                Host.completeDownloads();
            Host.idle(10);
            // Toasts are matched by prefix, so the status text may carry more after STATUS_FAILED.
            return Host.toasts().stream().anyMatch(t -> t != null && t.startsWith(expected));
        }, 30000));
    }

    /** Needs the samba share of .ci/samba.sh (127.0.0.1, share Obmen, guest). */
    @Test
    public void importsEachBookFromSambaShare() throws Exception {
        // The nanoTime suffix gives each run its own folder on the share, and the finally block
        // removes it again.
        String folder = "127.0.0.1/Obmen/BooksImp" + System.nanoTime() + "/";
        // Null domain, user and password log in as guest.
        NtlmPasswordAuthentication guest = new NtlmPasswordAuthentication(null, null, null);
        new SmbFile("smb://" + folder, guest).mkdirs();
        for (int i = 0; i < FILES.length; i++)
            try (OutputStream out = new SmbFileOutputStream(new SmbFile("smb://" + folder + FILES[i], guest))) {
                out.write(TEXTS[i].getBytes(StandardCharsets.UTF_8));
            }
        settings("ImportSposob", "2", "PathToImpFiles", folder, "ImpCodePage", "0");
        main = Host.startAndLogin("111").get();
        try {
            importAllAndCheck();
        } finally {
            new SmbFile("smb://" + folder, guest).delete();
        }
    }

    @Test
    public void futureGoodsFileIsRefusedAndOldFileRestored() throws Exception {
        File dir = new File(Host.app().getCacheDir(), "vendor");
        // 2 × 86400000 ms puts the header date two days after today.
        String future = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        writeBooks(dir, StandardCharsets.UTF_8);
        // Only the goods file is rewritten with the future date, and the other books stay as
        // writeBooks left them.
        Files.write(new File(dir, "sprTov.csv").toPath(), TOV.replace(TODAY, future).getBytes(StandardCharsets.UTF_8));
        settings("ImportSposob", "0", "ImpPathLocalFolder", dir.getPath());
        main = Host.startAndLogin("111").get();
        File spr = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprTov");
        // The stored goods file is captured before the import so that it can be compared
        // afterwards.
        String old = read(spr);

        importBook(0, R.string.strImpSprTPr);

        assertTrue(ShadowToast.showedCustomToast(str(R.string.msgImpSprDateErr), R.id.text));
        assertEquals(old, read(spr));
        // After the refusal the stored file equals the old one, and no sprTov.rzv is left beside
        // it.
        assertFalse(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprTov.rzv").exists());
    }

    @Test
    public void md5ListIsCheckedForLocalImport() throws Exception {
        File dir = new File(Host.app().getCacheDir(), "vendor");
        writeBooks(dir, StandardCharsets.UTF_8);
        // The list uses "hash  name" lines: sprCassir.csv gets its real MD5, while sprOtdel.csv
        // gets a hash that does not match its content.
        Files.write(new File(dir, "MD5SUM.dat").toPath(),
                (md5(new File(dir, "sprCassir.csv")) + "  sprCassir.csv\n" + "0123456789abcdef0123456789abcdef  sprOtdel.csv\n").getBytes(StandardCharsets.UTF_8));
        // With UseHashImp set, the cashiers import is expected to succeed and the departments
        // import to be refused with msgMd5HashPr.
        settings("ImportSposob", "0", "ImpPathLocalFolder", dir.getPath(), "UseHashImp", "1");
        main = Host.startAndLogin("111").get();
        String oldOtdel = read(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprOtdel"));

        importBook(1, R.string.strImpSprCassGood);
        assertEquals("1;Иванова Анна|3;Петров Пётр", rows("SELECT codeOperator, nameOperator FROM operators ORDER BY codeOperator"));

        importBook(2, R.string.strImpSprOtdPr);
        assertTrue(ShadowToast.showedCustomToast(str(R.string.msgMd5HashPr), R.id.text));
        // The refused departments book leaves the stored sprOtdel file unchanged.
        assertEquals(oldOtdel, read(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprOtdel")));
    }

    @Test
    public void failedGroupsAndKeywordsImportsAreReported() throws Exception {
        // The folder holds no book files, so the groups and keywords imports must end with their
        // failure toasts, which importBook asserts.
        File dir = new File(Host.app().getCacheDir(), "empty");
        dir.mkdirs();
        settings("ImportSposob", "0", "ImpPathLocalFolder", dir.getPath());
        main = Host.startAndLogin("111").get();

        importBook(3, R.string.strImpSprGrPr);
        importBook(4, R.string.strImpSprKWPr);
    }

    @Test
    public void shortGoodsLineIsSkippedAndTheRestLoaded() throws Exception {
        File dir = new File(Host.app().getCacheDir(), "vendor");
        writeBooks(dir, StandardCharsets.UTF_8);
        // The coffee line is cut to five fields, and the expected rows show only that line
        // skipped, with codes 11 and 13 loaded.
        String tov = TOV.replace("12;4600000000012;Кофе;Кофе;250.00;5;шт;0;1;10;0;;101;0", "12;4600000000012;Кофе;Кофе;250.00");
        Files.write(new File(dir, "sprTov.csv").toPath(), tov.getBytes(StandardCharsets.UTF_8));
        settings("ImportSposob", "0", "ImpPathLocalFolder", dir.getPath());
        main = Host.startAndLogin("111").get();

        importBook(0, R.string.strImpSprGood);
        // the database is first opened (and filled from the book files) by the cashiers import
        importBook(1, R.string.strImpSprCassGood);

        assertEquals("11;Чай чёрный|13;Сахар", rows("SELECT codePlu, nameTov FROM tovary ORDER BY codePlu"));
    }

    // --- the user's steps and the checks

    private void importAllAndCheck() throws Exception {
        // Each import waits for its toast and its wait dialog before the next one starts.
        importBook(0, R.string.strImpSprGood);
        importBook(1, R.string.strImpSprCassGood);
        importBook(2, R.string.strImpSprOtdGood);
        importBook(3, R.string.strImpSprGrGood);
        importBook(4, R.string.strImpSprKWGood);

        // read() decodes the stored file as UTF-8, so this holds only if the import re-encodes the
        // Cp1251, Cp866 or UTF-8 source into UTF-8.
        assertEquals(TOV, read(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprTov")));
        assertEquals("1;Иванова Анна;111;1|3;Петров Пётр;333;0",
                rows("SELECT codeOperator, nameOperator, passwordOp, statusOpr FROM operators ORDER BY codeOperator"));
        assertEquals("1;Бакалея;1|2;Напитки;2", rows("SELECT codePodr, namePodr, cassaPodrNum FROM podr ORDER BY codePodr"));
        assertEquals("1;;Все|101;1;Чай и кофе", rows("SELECT codeGroup, codeParent, nameGroup FROM groups ORDER BY codeGroup"));
        assertEquals("1;Напитки;чай@кофе|2;Сладкое;сахар@мёд",
                rows("SELECT codeKeyWord, nameKeyWord, sostavKeys FROM keywords ORDER BY codeKeyWord"));
    }

    /** Main menu → Reference books → Import → the book at position pos; waits for the toast. */
    private void importBook(int pos, int toastId) {
        // Pending work from the previous step runs before the toast record is reset.
        Host.idle(100);
        // Resetting keeps a toast from an earlier import from satisfying this wait.
        ShadowToast.reset();
        menu(main, 0, pos);
        final String expected = str(toastId);
        long end = System.currentTimeMillis() + 30000;
        // The toast is polled for up to 30 s of wall time.
        while (!ShadowToast.showedCustomToast(expected, R.id.text) && System.currentTimeMillis() < end) {
            // the DownloadManager's part, for HTTP imports: the completion comes once the app listens for it
            if (shadowOf(Host.app()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)))
                Host.completeDownloads();
            // A condition that never holds turns waitFor into a 50 ms pause between polls.
            Host.waitFor(() -> false, 50);
        }
        assertTrue("toast " + expected + ", last: " + Host.toast(), ShadowToast.showedCustomToast(expected, R.id.text));
        // the database part runs under a wait dialog
        assertTrue(Host.waitFor(() -> Host.dialog() == null || !Host.dialog().isShowing(), 30000));
    }

    /** The main menu's "Reference books" button, then the item at each position in the list dialogs shown. */
    static void menu(FullScrMain main, int... positions) {
        main.findViewById(R.id.btn_Sprav).performClick();
        // Before each pick, idle time lets the next list dialog show, and then its item is checked
        // and confirmed with the positive button.
        for (int pos : positions) {
            Host.idle(10);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getListView().setItemChecked(pos, true);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.idle(10);
    }

    static void settings(String... kv) {
        android.content.SharedPreferences.Editor ed = Host.app().getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE).edit();
        // Arguments are key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2)
            ed.putString(kv[i], kv[i + 1]);
        // commit writes synchronously, so the values are stored before the app is started and
        // reads them.
        ed.commit();
    }

    static void writeBooks(File dir, Charset cs) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < FILES.length; i++)
            Files.write(new File(dir, FILES[i]).toPath(), TEXTS[i].getBytes(cs));
    }

    static String rows(String sql) {
        // Each call opens its own helper and database and closes it after the query.
        SQLiteDatabase db = new SysDbHelper(Host.app()).getReadableDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(i > 0 ? ";" : "").append(c.getString(i));
                out.add(sb.toString());
            }
        }
        db.close();
        // A query with no rows returns the empty string.
        return String.join("|", out);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String str(int id) {
        return Host.app().getString(id);
    }

    static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving the 32-character
        // form used in MD5SUM.dat.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
