/*
 * Tests the main activity's start sequence, password and name login, main-menu buttons, settings
 * export and import, and event log with Robolectric. The static helpers here are also imported by
 * the exchange test. Tests write files and SharedPreferences before starting the activity, because
 * the start reads them. Time is driven with Host.idle, and after login the activity's static
 * globalParams, progParams, dopParams and regInfo are checked directly.
 */
package ru.quametix.armcassa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quametix.armcassa.util.FileHelper;

/** The start, login, main menu, event log and the return from Settings. */
@RunWith(RobolectricTestRunner.class)
public class FullScrMainTest {

    /**
     * The activity last started; tearDown exits it if one was started.
     */
    private FullScrMain a;

    @After
    public void tearDown() {
        if (a != null)
            Host.exit(a);
    }

    static String str(int id) {
        return Host.app().getString(id);
    }

    static File dir(int id) {
        return FileHelper.getDirSdPath(id);
    }

    /** The event log: the Logs folder's files written by saveInfoToLogFile. */
    static String eventLog() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (File f : dir(FileHelper.DirLog).listFiles())
            if (!f.getName().startsWith("armCassa"))
                sb.append(new String(Files.readAllBytes(f.toPath()), UTF_8));
        return sb.toString();
    }

    /** A cashiers' book as an import leaves it: an admin and a cashier. */
    static void writeCashiers() throws IOException {
        // Files are written after Host.prepare.
        Host.prepare();
        Files.write(new File(dir(FileHelper.DirSprVal), "sprCassir").toPath(),
                ("numCassira;nameCassir;passCassir;statusOperator\n"
                        + "1;Администратор;111;1;\n2;Петрова Анна;222;0;\n").getBytes(UTF_8));
    }

    /** Values as the Settings screens store them. */
    static void setting(String prefs, String key, String value) {
        // commit writes synchronously, so the value is stored before the activity reads it.
        Host.app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private boolean enabled(int id) {
        return a.findViewById(id).isEnabled();
    }

    /**
     * The 100 ms idle lets work posted by the click run before the assertions.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        Host.idle(100);
    }

    @Test
    public void logoThenStartLogicThenPasswordDialog() throws IOException {
        Host.prepare();
        // Built directly rather than through Host.start, so the logo screen can be checked before
        // the start timers fire.
        a = Robolectric.buildActivity(FullScrMain.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.fullscreen_content)).getText().toString()
                .startsWith(str(R.string.createdByMSCo) + "\n" + str(R.string.msgCurVer) + ": 1.0"));

        // After 3.5 s the controls are visible but the menu stays disabled, because no one has
        // logged in.
        Host.idle(3500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_content_controls).getVisibility());
        assertFalse("menu must stay inactive until login", enabled(R.id.btn_RasOper));

        // After 2.5 s more the start logic has run. It leaves a 55-character registration code, a
        // short code, the version file, a loaded-event log line and the password dialog.
        Host.idle(2500);
        assertEquals(55, a.getSharedPreferences("armcassa_reginfo", 0).getString("regCode", "").length());
        assertFalse(a.getSharedPreferences("armcassa_reginfo", 0).getString("shortRegCode", "").isEmpty());
        // armCassa.ver holds the version code, then the version name.
        assertEquals(Arrays.asList("1", "1.0"),
                Files.readAllLines(new File(dir(FileHelper.DirTSIexchange), "armCassa.ver").toPath()));
        // Log lines are "date time;code;text;", and code 1 marks the program loaded.
        assertTrue(eventLog().contains(";1;" + str(R.string.logPrLoaded) + ";"));
        assertTrue(Host.texts(Host.dialog()).contains(str(R.string.msgEnterPwd)));
        assertFalse(enabled(R.id.btn_Exit));
    }

    @Test
    public void passwordAskedAgainWhenRecreatedBeforeLogin() {
        ActivityController<FullScrMain> c = Host.start();
        // Recreating before login must raise the password dialog again, so a login after
        // recreation still unlocks the menu.
        a = c.recreate().get();
        Host.idle(6000);
        Host.login("111");
        assertTrue(enabled(R.id.btn_RasOper));
    }

    @Test
    public void firstRun111CreatesDemoBooksThenDatabase() throws IOException {
        // With no cashiers file, password 111 creates the demo books and logs in as admin, with
        // event code 9.
        a = Host.startAndLogin("111").get();
        assertTrue(new File(dir(FileHelper.DirSprVal), "sprCassir").exists());
        assertTrue(new File(dir(FileHelper.DirSprVal), "sprTov").exists());
        assertTrue(FullScrMain.globalParams.isAdmin);
        assertTrue(enabled(R.id.btn_RasOper));
        assertTrue(eventLog().contains(";9;" + str(R.string.logPrAdmin) + ";"));

        // next start: the password is looked up in the database built from the demo book
        a = Host.startAndLogin("111").get();
        assertTrue(a.getDatabasePath("sysdb.db").exists());
        assertEquals("Администратор", Host.toast());
        assertTrue(FullScrMain.globalParams.isAdmin);
        assertTrue(eventLog().contains(";10;" + str(R.string.strCassir) + ": Администратор;"));
    }

    @Test
    public void cashierPasswordLogsInWithoutSettings() throws IOException {
        writeCashiers();
        // 222 is the second row's password, giving cashier number 2 without admin rights.
        a = Host.startAndLogin("222").get();
        assertEquals("Петрова Анна", Host.toast());
        assertEquals(2, FullScrMain.globalParams.numKassira);
        assertFalse(FullScrMain.globalParams.isAdmin);
        assertEquals("Петрова Анна", a.getSharedPreferences("armcassa_check_info", 0).getString("nameKassira", ""));
        assertTrue(enabled(R.id.btn_RasOper));
        assertTrue(eventLog().contains(";10;" + str(R.string.strCassir) + ": Петрова Анна;"));

        click(R.id.btn_Nastr);
        // Settings are refused to a non-admin with a toast, and no activity is started.
        assertEquals(str(R.string.msgAllowAdminOnly), Host.toast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void settingsExportedThenImportedAtStart() throws IOException {
        Host.prepare();
        // These values are checked after the export and import to see that they come back,
        // including an empty string that must stay empty rather than absent.
        setting("armcassa_settings", "CrashReportsUrl", "http://127.0.0.1:1/?act=send6");
        setting("armcassa_dop_params", "ServChOtvName", "");
        // An empty settings.pls in the exchange folder makes the start write
        // settings_of_armCassa.txt.
        new File(dir(FileHelper.DirTSIexchange), "settings.pls").createNewFile();
        a = Host.start().get();
        File export = new File(dir(FileHelper.DirTSIexchange), "settings_of_armCassa.txt");
        assertTrue(Host.waitFor(export::exists, 5000));
        Host.exit(a);

        setting("armcassa_settings", "CrashReportsUrl", "http://other/");
        setting("armcassa_dop_params", "ServChOtvName", "a200_d");
        // The export placed in the temp folder as settings_to_import.txt is read on the next
        // start, overwriting the changed values.
        Files.copy(export.toPath(), new File(dir(FileHelper.DirTemp), "settings_to_import.txt").toPath());
        a = Host.start().get();
        assertEquals("http://127.0.0.1:1/?act=send6", a.getSharedPreferences("armcassa_settings", 0).getString("CrashReportsUrl", ""));
        assertEquals("", a.getSharedPreferences("armcassa_dop_params", 0).getString("ServChOtvName", null));
    }

    @Test
    public void wrongPasswordAsksAgain() throws IOException {
        writeCashiers();
        a = Host.start().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        Host.login("999");
        // A wrong password gives a toast and a new dialog instance, and the menu stays disabled.
        assertEquals(str(R.string.msgPwdCassNotFound), Host.toast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertFalse(enabled(R.id.btn_RasOper));
    }

    @Test
    public void emptyPasswordAsksAgain() {
        a = Host.start().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        Host.login("");
        assertEquals(str(R.string.msgPwdBlank), Host.toast());
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fioModeLogsInByName() throws IOException {
        writeCashiers();
        // LoginOnFio = "1" asks for a full name instead of a password.
        setting("armcassa_dop_params", "LoginOnFio", "1");
        a = Host.start().get();
        assertTrue(Host.texts(Host.dialog()).contains(str(R.string.msgEnterFio)));
        Host.login("Сидоров Пётр Иванович");
        // The full name is shortened to the surname plus initials. The cashier number becomes
        // today's day of the month, and fio.txt is written.
        assertEquals("Сидоров П. И.", FullScrMain.globalParams.nameKassira);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), FullScrMain.globalParams.numKassira);
        assertEquals(FullScrMain.globalParams.nameKassira, Host.toast());
        assertTrue(new File(dir(FileHelper.DirTSIexchange), "fio.txt").exists());
        assertTrue(enabled(R.id.btn_RasOper));
    }

    @Test
    public void mainMenuButtons() throws IOException {
        writeCashiers();
        a = Host.startAndLogin("111").get();
        ShadowActivity sa = shadowOf(a);

        click(R.id.btn_RasOper);
        ShadowActivity.IntentForResult sale = sa.getNextStartedActivityForResult();
        assertEquals(Sale.class.getName(), sale.intent.getComponent().getClassName());
        // Sale is started for a result with request code 5, and Settings below with 30.
        assertEquals(5, sale.requestCode);

        click(R.id.btn_ViewCh);
        assertEquals(ViewSmenaList.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        click(R.id.btn_Nastr);
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(30, settings.requestCode);

        // Back asks before exiting. Answering no brings the password dialog back, and the activity
        // stays open.
        a.onBackPressed();
        AlertDialog exitQuestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.msgOnExitProg), shadowOf(exitQuestion).getMessage().toString());
        exitQuestion.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertTrue(Host.texts(Host.dialog()).contains(str(R.string.msgEnterPwd)));
        assertFalse(a.isFinishing());

        click(R.id.btn_Exit);
        // Exit logs event 2 and finishes after a delay, hence the 1000 ms idle.
        assertTrue(eventLog().contains(";2;" + str(R.string.logPrExit) + ";"));
        Host.idle(1000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsReturnRereadsSettingsAndOrientation() throws IOException {
        writeCashiers();
        a = Host.startAndLogin("111").get();
        // The orientation starts locked. After the Settings result, the activity rereads settings,
        // and OrientScrDis "0" turns on sensor rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        click(R.id.btn_Nastr);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();

        setting("armcassa_dop_params", "OrientScrDis", "0");
        setting("armcassa_settings", "TermId", "777");
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK,
                new Intent().putExtra(FullScrMain.STR_RESULT_SETTINGS, FullScrMain.SETTINGS_OTVET_CODE));

        assertEquals("777", FullScrMain.progParams.get("TermId"));
        assertEquals("0", FullScrMain.dopParams.get("OrientScrDis"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
    }

    @Test
    public void eventLogAppendsToTheShiftFileAndKeepsNetDiagApart() throws IOException {
        Host.prepare();
        // An existing log file with this naming pattern receives the start's event as an appended
        // second line instead of a new file being made.
        File old = new File(dir(FileHelper.DirLog), "20240105_40000128_1.log");
        Files.write(old.toPath(), "05.01.2024 10:00:00;8;Программа закрыта;\n".getBytes(UTF_8));
        a = Host.start().get();

        List<String> lines = Files.readAllLines(old.toPath(), UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).matches(
                "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d;1;" + str(R.string.logPrLoaded) + ";"));

        // Code 501 goes to a separate netdiag file for today, and the shift file keeps its two
        // lines.
        FullScrMain.saveInfoToLogFile(501, "ping GW = OK");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File netdiag = new File(dir(FileHelper.DirLog), today + "_40000128_netdiag_1.log");
        assertTrue(new String(Files.readAllBytes(netdiag.toPath()), UTF_8).endsWith(";501;ping GW = OK;\n"));
        assertEquals(2, Files.readAllLines(old.toPath(), UTF_8).size());
    }
}
