/*
 * Checks that a Z report run through Sale makes FullScrMain copy the closed shift's files to an
 * SMB share and report the outcome with a toast. The files covered are the event log, the KKM
 * driver log, the net-diagnostic log and a CRM file. Each test calls start to write settings that
 * point PathToLogs at its own folder, then logs in and opens Sale from the main menu. After the Z
 * report, back hands Sale's result to FullScrMain the way the system would. waitFor then drives
 * the app's looper and clock until the expected toast or share file appears. remote reads the
 * share over jcifs, and tearDown removes the folder.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kkmsim.FiscalRegister;
import ru.quametix.armcassa.progclass.XteCheckTypes;
import ru.quametix.armcassa.progclass.XteOplataTypes;
import ru.quametix.armcassa.util.FileHelper;

/**
 * After a Z report (Sale's result 106) with ExpLogs=1 the last shift's logs go to
 * smb://PathToLogs/. Needs the samba share of .ci/samba.sh (127.0.0.1, share Obmen, guest).
 */
@RunWith(RobolectricTestRunner.class)
public class LogExportTest {

    /**
     * Credentials with a null domain, user and password, used for every share read and for the
     * cleanup delete.
     */
    private static final NtlmPasswordAuthentication GUEST = new NtlmPasswordAuthentication(null, null, null);
    /**
     * The nanoTime suffix gives each test instance its own folder, so files left by an earlier run
     * cannot satisfy an assertion.
     */
    private final String share = "127.0.0.1/Obmen/BooksLogs" + System.nanoTime() + "/";
    private FullScrMain main;
    private Intent saleIntent;
    private ActivityController<Sale> saleController;
    private Sale sale;
    /**
     * The shift number right after login; exported names carry it, and back expects it to have
     * grown by one.
     */
    private int shift;

    @After
    public void tearDown() throws Exception {
        // Only kkmLogIsRenamedAndExported assigns this field; the other tests keep Sale in a local
        // variable, so only that test disconnects the register here.
        if (sale != null)
            sale.disconnectKkm();
        if (main != null)
            Host.exit(main);
        SmbFile dir = new SmbFile("smb://" + share, GUEST);
        if (dir.exists())
            dir.delete();
    }

    @Test
    public void eventLogOfTheClosedShiftReachesTheShare() throws Exception {
        // Pinging is on but ExpNetDiagLog is not set, so the last assertion expects no
        // net-diagnostic log to exist.
        start("ExpLogs", "1", "IpNeedToPing", "1", "IpAddrToPing", "127.0.0.1");
        // Fails unless exactly one event log for this shift already exists before the Z report.
        File log = localLog("T77_" + shift + ".log");
        Sale sale = openSale();
        // longer than Sale's first poll of the network nodes, were ExpNetDiagLog=1
        Thread.sleep(2000);

        zReport(sale);

        waitFor(() -> toastShown(R.string.msgLogsTransferred));
        // remote rebuilds each line with "\n", so equality also requires the local file to use
        // "\n" endings and end with one.
        assertEquals(read(log), remote(log.getName()));
        assertEquals("", netDiagLog());
    }

    @Test
    public void kkmLogIsRenamedAndExported() throws Exception {
        String mac = "00:11:22:AA:BB:01";
        // The simulated register and the Zebra_BT_Addr setting below carry the same address.
        FiscalRegister.reset().address = mac;
        // Written directly into the KKM preferences before start; KkmParams stores its check box
        // under the same key.
        Host.app().getSharedPreferences("armcassa_kkm_params", Context.MODE_PRIVATE).edit().putString("ExpKkmLog", "1").commit();
        start("ExpLogs", "1", "ModelKkm", "2", "Zebra_BT_Addr", mac, "ImpFormat", "1");
        // the Atol driver's own log of the shift
        Files.write(new File(FileHelper.getDirSdPath(FileHelper.DirLog), "AtolLog.txt").toPath(), "atol: open shift\natol: Z report\n".getBytes());

        // a sale and the Z report on the register, as Sale prints them behind the licence gate
        // (which refuses an unregistered KKM)
        sale = openSale();
        sale.connectKkm();
        // The sale is only prepared once the register connection is up, and the Z report only once
        // checkIsPrinting clears.
        waitFor(() -> sale.kkmConnected);
        sale.addTovarFromSprLine("101;4600000000101;Хлеб белый;Хлеб;45.50;100;шт;0;1;0;5;1;1;1");
        sale.prepareOperation(XteCheckTypes.SALE, XteOplataTypes.NAL, 45.50, 0, sale.getItogCheka(), "");
        sale.runFiscalOperation();
        waitFor(() -> !FullScrMain.globalParams.checkIsPrinting);
        sale.prepareOperation(XteCheckTypes.ZREPORT, XteOplataTypes.NAL, 0, 0, 0, "");
        sale.runFiscalOperation();
        back(sale);

        // The expected name uses the test machine's date when the lambda is built, for example
        // <yyyyMMdd>_atol_3.log for shift 3.
        String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_atol_" + shift + ".log";
        waitFor(() -> "atol: open shift\natol: Z report\n".equals(remote(name)));
        // The driver's log must be gone from the local log folder after export, not merely copied.
        assertFalse(new File(FileHelper.getDirSdPath(FileHelper.DirLog), "AtolLog.txt").exists());
    }

    @Test
    public void netDiagLogOfTheSaleReachesTheShare() throws Exception {
        start("ExpLogs", "1", "ExpNetDiagLog", "1", "IpNeedToPing", "1", "IpAddrToPing", "127.0.0.1");
        Sale sale = openSale();
        // Sale's timer polls the Wi-Fi gateway and the address of IpAddrToPing
        waitFor(() -> netDiagLog().contains(";ping GW 127.0.0.1 ") && netDiagLog().contains(";ping ip 127.0.0.1 "));

        zReport(sale);

        // Captured after the Z report, so the share copy must match the log as it stood at that
        // moment.
        String text = netDiagLog();
        String name = localLog("T77_netdiag_" + shift + ".log").getName();
        waitFor(() -> text.equals(remote(name)));
    }

    @Test
    public void crmFilesAreExportedThenPasswordDialog() throws Exception {
        start("ExpLogs", "1");
        // The CRM file is written under the name FullScrMain builds for it, in the CRM folder.
        String crm = FullScrMain.getCrmFileName();
        Files.write(new File(FileHelper.getDirSdPath(FileHelper.DirRegCRM), crm).toPath(), "crm;1;100.00\n".getBytes());

        zReport();

        waitFor(() -> toastShown(R.string.msgCrmTransferred));
        assertEquals("crm;1;100.00\n", remote(crm));
        // Once the CRM copy is done, the test expects the password dialog to be showing again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Host.texts(ShadowAlertDialog.getLatestAlertDialog()).contains(main.getString(R.string.msgEnterPwd)));
    }

    @Test
    public void longLogIsCutAt10001Lines() throws Exception {
        start("ExpLogs", "1");
        File log = localLog("T77_" + shift + ".log");
        // The true flag appends, so the 12000 lines follow whatever the log already held.
        try (FileWriter w = new FileWriter(log, true)) {
            for (int i = 0; i < 12000; i++)
                w.write("line " + i + "\n");
        }

        zReport();

        waitFor(() -> toastShown(R.string.msgLogsTransferred));
        String[] lines = remote(log.getName()).split("\n");
        // The kept lines are indexes 0 to 10000, which is 10001 lines, and the marker sits at
        // index 10001.
        assertEquals(10002, lines.length);
        assertEquals("Max limit. End log.", lines[10001]);
    }

    @Test
    public void unreachableShareIsReported() throws Exception {
        // Names a share the samba setup does not provide, so the copy must fail and
        // msgLogsTransErr must appear.
        start("ExpLogs", "1", "PathToLogs", "127.0.0.1/NoSuchShare/Logs");

        zReport();

        waitFor(() -> toastShown(R.string.msgLogsTransErr));
    }

    // ---

    private void start(String... kv) {
        // Defaults come first and the caller's pairs follow; for example, start("ExpLogs", "1")
        // yields six strings.
        String[] all = new String[kv.length + 4];
        System.arraycopy(new String[]{"TermId", "T77", "PathToLogs", share}, 0, all, 0, 4);
        System.arraycopy(kv, 0, all, 4, kv.length);
        BooksImportTest.settings(all);
        // the device's Wi-Fi: its gateway (DhcpInfo, low byte first) is this machine
        DhcpInfo dhcp = new DhcpInfo();
        // Read low byte first, the bytes 7F 00 00 01 give 127.0.0.1.
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // "111" is the first-run password.
        main = Host.startAndLogin("111").get();
        shift = FullScrMain.globalParams.smenaNum;
    }

    /** Main menu → Sale → Z report → Yes; Sale's result goes back to FullScrMain. */
    private void zReport() {
        zReport(openSale());
    }

    private void zReport(Sale sale) {
        sale.findViewById(R.id.butZReport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(sale);
    }

    private Sale openSale() {
        main.findViewById(R.id.btn_RasOper).performClick();
        // Robolectric only records the start, so Sale is built from the same intent; saleIntent is
        // kept for receiveResult.
        saleIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        saleController = Robolectric.buildActivity(Sale.class, saleIntent).setup();
        return saleController.get();
    }

    /** Sale has finished with 106 (Z report done); it is destroyed and its result goes to FullScrMain as the system does. */
    private void back(Sale sale) {
        // Sale must finish with the Z-report code, and the shift counter must already have
        // advanced.
        waitFor(sale::isFinishing);
        assertEquals(FullScrMain.SALE_OTVET_Z_REP, shadowOf(sale).getResultCode());
        assertEquals(shift + 1, FullScrMain.globalParams.smenaNum);
        saleController.destroy();
        // Clears earlier toasts, so toastShown can only match toasts raised after the result
        // reaches FullScrMain.
        ShadowToast.reset();
        // The export chain checked by the tests starts when FullScrMain receives this result.
        shadowOf(main).receiveResult(saleIntent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
    }

    /** The shift's log the program wrote: <date>_<name>. */
    private static File localLog(String suffix) {
        // The program prefixes the name with a date, so the match is on the suffix; any count
        // other than one fails.
        File[] f = FileHelper.getDirSdPath(FileHelper.DirLog).listFiles((d, n) -> n.endsWith("_" + suffix));
        assertEquals(1, f.length);
        return f[0];
    }

    /** The text of the shift's net-diagnostic log the program wrote, "" while there is none. */
    private String netDiagLog() {
        File[] f = FileHelper.getDirSdPath(FileHelper.DirLog).listFiles((d, n) -> n.endsWith("_T77_netdiag_" + shift + ".log"));
        try {
            // Returns "" instead of throwing, because it is also called inside waitFor conditions.
            return f.length == 0 ? "" : read(f[0]);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean toastShown(int id) {
        // Matches only toasts built on the custom layout, whose TextView R.id.text holds the
        // string.
        return ShadowToast.showedCustomToast(Host.app().getString(id), R.id.text);
    }

    /** The file's text on the share, null while it is not there. */
    private String remote(String name) {
        List<String> lines = new ArrayList<>();
        // readLine drops line endings and "\n" is re-added, so CRLF becomes LF and a last line
        // without a newline gains one.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new SmbFile("smb://" + share + name, GUEST).getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; )
                lines.add(l + "\n");
        } catch (Exception e) {
            // A missing file or an unreachable share yields null, which makes waitFor try again.
            return null;
        }
        return String.join("", lines);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the app (its clock included: the chain waits 1 s between steps) until cond holds. */
    private static void waitFor(BooleanSupplier cond) {
        // The limit is 60 s of real time; each pass advances the app clock by 100 ms and sleeps 20
        // ms so the copying threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            // On timeout the failure message carries the latest toast, which usually names the
            // error the app reported.
            assertTrue("timed out, last toast: " + Host.toast(), System.currentTimeMillis() < end);
            Host.idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
