/*
 * Opens SettingsActivity the way the program does and checks several behaviours through it: saving
 * and reloading, field checks, settings export and import, log cleanup, log export to an SMB
 * share, update downloads and Bluetooth device choice. openSettings clicks btn_Nastr on a
 * logged-in FullScrMain, checks the started intent and request code, remembers that intent and
 * builds the activity from it. close presses a button and hands the result back to FullScrMain
 * under the remembered intent, so every close must follow its openSettings. yes confirms the
 * latest dialog. The instance helpers log in on first use and keep the same main for every reopen
 * within a test.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.sun.net.httpserver.HttpServer;

import ru.quametix.armcassa.util.FileHelper;

/** Settings reached as the program does: FullScrMain, admin login, btn_Nastr. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Null until the first openSettings in a test; after that the same logged-in activity serves
     * every reopen.
     */
    private ActivityController<FullScrMain> main;
    /**
     * Static because the static close must return the result under the exact request intent. Each
     * openSettings overwrites it, so close always answers the most recent open.
     */
    private static Intent settingsRequest;

    /** Presses Settings on the logged-in FullScrMain; returns the SettingsActivity it starts. */
    static SettingsActivity openSettings(ActivityController<FullScrMain> main) {
        main.get().findViewById(R.id.btn_Nastr).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result is delivered back under this request code, so a different code would route it
        // elsewhere in FullScrMain.
        assertEquals(30, started.requestCode);
        settingsRequest = started.intent;
        // setup takes the activity through create, start and resume, so its fields are filled from
        // the stored settings before the test touches them.
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /** Save (or Cancel) and hand the result back to FullScrMain, as the system does. */
    static void close(ActivityController<FullScrMain> main, SettingsActivity s, int button) {
        s.findViewById(button).performClick();
        // Both Save and Cancel must finish the activity; otherwise no result exists to hand back.
        assertTrue(s.isFinishing());
        shadowOf(main.get()).receiveResult(settingsRequest, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private SettingsActivity openSettings() {
        // Logs in only once per test, so later reopens reuse the session.
        if (main == null)
            main = Host.startAndLogin("111");
        return openSettings(main);
    }

    private void close(SettingsActivity s, int button) {
        close(main, s, button);
    }

    private static String text(Activity a, int id) {
        // Works for EditText as well, since it extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button is ever pressed here, which accepts whatever the dialog asked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the work started by the click 100 ms to run before the test checks its effects.
        Host.idle(100);
    }

    @Test
    public void saveThenReopenShowsSavedValues() {
        SettingsActivity s = openSettings();
        ((EditText) s.findViewById(R.id.eSetTextMagNum)).setText("7");
        ((EditText) s.findViewById(R.id.eSetTextTermId)).setText("12345678");
        ((RadioGroup) s.findViewById(R.id.rGroupModelKkm)).check(R.id.rButModelKkmAtol);
        ((RadioGroup) s.findViewById(R.id.rGroupTermType)).check(R.id.rButModelTermLink);
        ((CheckBox) s.findViewById(R.id.cBoxExpLogs)).setChecked(true);
        ((EditText) s.findViewById(R.id.eSetTextUpdatesPath)).setText("");
        // Saving both writes the preferences and returns RESULT_OK to FullScrMain.
        close(s, R.id.butSave);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(130, shadowOf(s).getResultIntent().getIntExtra("STR_RESULT_SETTINGS", 0));

        SharedPreferences p = s.getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);
        assertEquals("7", p.getString("MagNum", null));
        // The stored values show the mapping from choice to setting: the Atol button is kept as
        // ModelKkm "2" and the Link terminal as TermType "3".
        assertEquals("2", p.getString("ModelKkm", null));
        assertEquals("3", p.getString("TermType", null));
        // The updates path was cleared to empty but is stored as a default path, not as an empty
        // string.
        assertEquals("http://updates.example/download/armCassa/", p.getString("UpdatesPath", null));

        // The second open builds a new activity, so these values can only come from the saved
        // preferences.
        SettingsActivity again = openSettings();
        assertEquals("7", text(again, R.id.eSetTextMagNum));
        assertEquals("12345678", text(again, R.id.eSetTextTermId));
        assertEquals(R.id.rButModelKkmAtol, ((RadioGroup) again.findViewById(R.id.rGroupModelKkm)).getCheckedRadioButtonId());
        assertEquals(R.id.rButModelTermLink, ((RadioGroup) again.findViewById(R.id.rGroupTermType)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) again.findViewById(R.id.cBoxExpLogs)).isChecked());

        // Cancel still finishes the activity, but the result is RESULT_CANCELED.
        close(again, R.id.butCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void fieldChecksWarnOnTermIdAndClampMaxSmSave() {
        SettingsActivity s = openSettings();
        EditText termId = s.findViewById(R.id.eSetTextTermId);
        termId.setText("123");
        // The check runs when focus is lost, so the listener is called directly with hasFocus
        // false. A three-digit id then shows the msgLenTermId toast.
        termId.getOnFocusChangeListener().onFocusChange(termId, false);
        assertEquals(s.getString(R.string.msgLenTermId), Host.toast());

        EditText smSave = s.findViewById(R.id.eSetTextMaxSmSave);
        smSave.setText("400");
        smSave.getOnFocusChangeListener().onFocusChange(smSave, false);
        // Too large a value is pulled down to 365.
        assertEquals("365", smSave.getText().toString());
        smSave.setText("10");
        smSave.getOnFocusChangeListener().onFocusChange(smSave, false);
        // Too small a value is raised to 30, so the field keeps values within 30..365.
        assertEquals("30", smSave.getText().toString());
    }

    @Test
    public void exportThenImportSettingsRoundTrips() {
        SettingsActivity s = openSettings();
        EditText org = s.findViewById(R.id.eSetTextNameOrg);
        org.setText("ООО Ромашка");
        s.findViewById(R.id.butExportSet).performClick();
        // Export writes a_c_settings.txt into the DirSprVal folder.
        File exported = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "a_c_settings.txt");
        assertTrue(exported.isFile());

        // Both the name and the model change after export, so import has to restore each of them.
        org.setText("другое");
        ((RadioGroup) s.findViewById(R.id.rGroupModelKkm)).check(R.id.rButModelKkmSrvCh);
        s.findViewById(R.id.butImportSet).performClick();
        yes();
        assertEquals("ООО Ромашка", org.getText().toString());
        // The model comes back as NotConnected, the choice in force at export, rather than SrvCh,
        // which was picked afterwards.
        assertEquals(R.id.rButModelKkmNotConnected, ((RadioGroup) s.findViewById(R.id.rGroupModelKkm)).getCheckedRadioButtonId());
        assertEquals(s.getString(R.string.msgSettImpGood), Host.toast());
    }

    @Test
    public void deleteOldLogsKeepsFiveNewest() throws Exception {
        SettingsActivity s = openSettings();
        File logs = FileHelper.getDirSdPath(FileHelper.DirCassaLog);
        for (int i = 0; i < 8; i++) {
            File f = new File(logs, "old_" + i + ".log");
            new FileWriter(f).append("x").close();
            // Modification times are one minute apart, so i = 7 is the newest file and i = 0 the
            // oldest.
            f.setLastModified(1_600_000_000_000L + i * 60_000L);
        }
        // Listed before deletion and sorted newest first. Any .log files already in the folder
        // take part in the ranking too.
        List<File> all = new ArrayList<>(Arrays.asList(logs.listFiles((d, n) -> n.endsWith(".log"))));
        Collections.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        s.findViewById(R.id.butDelLogFiles).performClick();
        yes();

        // Only the five newest .log files may remain. The comparison uses sets, so the order of
        // the listing does not matter.
        assertEquals(new HashSet<>(all.subList(0, 5)), new HashSet<>(Arrays.asList(logs.listFiles((d, n) -> n.endsWith(".log")))));
    }

    /** Needs the samba share of .ci/samba.sh (127.0.0.1, share Obmen, guest). */
    @Test
    public void exportLogsReachesSmbShare() throws Exception {
        SettingsActivity s = openSettings();
        ((EditText) s.findViewById(R.id.eSetTextPathToLogs)).setText("127.0.0.1/Obmen/Logs");
        ((EditText) s.findViewById(R.id.eSetTextLogsLogin)).setText("");
        ((EditText) s.findViewById(R.id.eSetTextLogsPwd)).setText("");
        // Saved and then reopened, so the export works from the stored path with an empty login
        // and password.
        close(s, R.id.butSave);

        // nanoTime makes the name unique, so an older file on the share cannot satisfy the
        // read-back.
        String name = "export_" + System.nanoTime() + ".log";
        try (FileWriter w = new FileWriter(new File(FileHelper.getDirSdPath(FileHelper.DirCassaLog), name))) {
            w.write("строка 1\nстрока 2\n");
        }
        SettingsActivity again = openSettings();
        again.findViewById(R.id.butExportLogs).performClick();
        yes();
        String done = again.getString(R.string.msgLogsTransferred);
        String err = again.getString(R.string.msgLogsTransErr);
        // Waits for either toast so that a failure ends the wait early; the next line then demands
        // the success text.
        assertTrue(Host.waitFor(() -> done.equals(Host.toast()) || err.equals(Host.toast()), 60000));
        assertEquals(done, Host.toast());

        // Reads the file back over SMB with null domain, user and password.
        SmbFile remote = new SmbFile("smb://127.0.0.1/Obmen/Logs/" + name, new NtlmPasswordAuthentication(null, null, null));
        try (InputStream in = remote.getInputStream()) {
            byte[] buf = new byte[256];
            // The two lines take 30 bytes in UTF-8, so a single read into the 256-byte buffer gets
            // all of them.
            int n = in.read(buf);
            assertEquals("строка 1\nстрока 2\n", new String(buf, 0, n, StandardCharsets.UTF_8));
        }
        // Removes the copy so repeated runs do not fill the share.
        remote.delete();
    }

    @Test
    public void failedUpdateDownloadShowsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which the updates path then takes from
        // getAddress.
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with length -1, meaning no body, so the download fails.
        none.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        none.start();
        try {
            SettingsActivity s = openSettings();
            ((EditText) s.findViewById(R.id.eSetTextUpdatesPath)).setText("http://127.0.0.1:" + none.getAddress().getPort() + "/upd/");
            s.findViewById(R.id.butUpdates).performClick();
            yes(); // no Wi-Fi: download anyway
            // Exactly one queued download must complete, which leads to the status toast checked
            // next.
            assertEquals(1, Host.completeDownloads());
            String status = s.getString(R.string.msgStatus);
            // Any shown toast whose text starts with msgStatus counts, since the rest of the text
            // varies.
            assertTrue(Host.waitFor(() -> shadowOf(Host.app()).getShownToasts().stream().anyMatch(t -> Host.texts(t.getView()).startsWith(status)), 20000));
        } finally {
            // The server stops in finally, so a failed assertion does not leave its port open.
            none.stop(0);
        }
    }

    @Test
    public void sameVersionUpdateShowsVersionIsCurrent() throws Exception {
        HttpServer upd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the newdata.upd path is served; with this body the program must report that the
        // installed version is current.
        upd.createContext("/upd/newdata.upd", ex -> {
            byte[] b = "1\n1.0\n\n0\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The body length is given up front, so it goes out with a fixed Content-Length.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        upd.start();
        try {
            SettingsActivity s = openSettings();
            ((EditText) s.findViewById(R.id.eSetTextUpdatesPath)).setText("http://127.0.0.1:" + upd.getAddress().getPort() + "/upd/");
            s.findViewById(R.id.butUpdates).performClick();
            yes(); // no Wi-Fi: download anyway
            assertEquals(1, Host.completeDownloads());
            String current = s.getString(R.string.msgVerNormal);
            assertTrue(Host.waitFor(() -> Host.toasts().contains(current), 20000));
        } finally {
            upd.stop(0);
        }
    }

    @Test
    public void bluetoothPickStoresAddress() {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(dev).setName("SHTRIH-NANO-F");
        // The single bonded device becomes position 0 in the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));

        SettingsActivity s = openSettings();
        ((RadioGroup) s.findViewById(R.id.rGroupModelKkm)).check(R.id.rButModelKkmZebra);
        s.findViewById(R.id.butSearchBt).performClick();
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), req.intent.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, req.intent).setup().get();
        ListView lv = list.findViewById(R.id.listDevices);
        // Clicking position 0 picks the only device. The list then finishes with RESULT_OK and the
        // address in its result intent.
        assertTrue(lv.performItemClick(null, 0, 0));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // The result reaches the settings screen directly, and the address is stored before any
        // Save.
        shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("00:11:22:AA:BB:CC", s.getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE).getString("Zebra_BT_Addr", null));
        assertEquals(s.getString(R.string.str_ZebraBTAddr) + ": 00:11:22:AA:BB:CC", text(s, R.id.tViewZebraBTAddr));

        // tapping the label clears the address on Save
        s.findViewById(R.id.tViewZebraBTAddr).performClick();
        // After the label is tapped, Save stores an empty string, not a missing key.
        close(s, R.id.butSave);
        assertEquals("", s.getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE).getString("Zebra_BT_Addr", null));
    }

    @Test
    public void bluetoothListWithoutChoiceIsCanceled() {
        // With no bonded devices there is nothing to pick. Back finishes the list with
        // RESULT_CANCELED, and the settings screen shows none_found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        SettingsActivity s = openSettings();
        ((RadioGroup) s.findViewById(R.id.rGroupModelKkm)).check(R.id.rButModelKkmZebra54);
        s.findViewById(R.id.butSearchBt).performClick();
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, req.intent).setup();
        c.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        shadowOf(s).receiveResult(req.intent, Activity.RESULT_CANCELED, shadowOf(c.get()).getResultIntent());
        assertEquals(s.getString(R.string.none_found), Host.toast());
    }
}
