/*
 * For each parameter screen reachable from SettingsActivity, the tests set some fields, press save
 * and check the stored values. They then reopen the screen and expect the saved values to load
 * back. Stored values are read from named SharedPreferences or from FullScrMain's static maps.
 * Before each test the app is started and logged in with "111", and Settings is opened through
 * SettingsActivityTest.openSettings. open turns a button click into a running activity, and save
 * expects the screen to finish. Several assertions expect stored values that differ from the typed
 * ones, which pins each screen's normalisation.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quametix.armcassa.ralmedex.RalmedexParams;

/** Each parameter screen opened from Settings: save, open again, see what was saved. */
@RunWith(RobolectricTestRunner.class)
public class ParamsScreensTest {

    /**
     * The Settings activity opened before each test, from which every parameter screen is
     * launched.
     */
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        ActivityController<FullScrMain> main = Host.startAndLogin("111");
        settings = SettingsActivityTest.openSettings(main);
    }

    private <T extends Activity> T open(int button, Class<T> cls) {
        settings.findViewById(button).performClick();
        // The shadow only records the started intent; the component check catches a button wired
        // to the wrong screen.
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup drives create, start and resume; the short idle lets work the screen posts while
        // loading run before assertions.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        Host.idle(100);
        return a;
    }

    private static void save(Activity a, int button) {
        a.findViewById(button).performClick();
        // A save button is expected to close its screen; a screen still open after the click fails
        // here.
        assertTrue(a.isFinishing());
    }

    private static SharedPreferences prefs(String name) {
        return Host.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static void select(Activity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        // Idling lets any work posted by the selection change run before the next field is set.
        Host.idle(100);
    }

    private static int selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart on the same spot; two calls in a row make the double tap
        // used at the klishe caption.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void kkmParamsSaveAndReopen() {
        ((RadioGroup) settings.findViewById(R.id.rGroupModelKkm)).check(R.id.rButModelKkmAtol);
        KkmParams k = open(R.id.butKkmParams, KkmParams.class);
        assertEquals(2, ((Spinner) k.findViewById(R.id.spinSMKkm)).getCount());
        // The default position of this spinner on a fresh install is 3.
        assertEquals(3, selected(k, R.id.spinSpRaschKkm));
        select(k, R.id.spinSMKkm, 1);
        select(k, R.id.spinSnoKkm, 2);
        set(k, R.id.eSetTextNumSimvStr, "60");
        set(k, R.id.eSetTextKlishe3, "Касса 3");
        ((CheckBox) k.findViewById(R.id.cBoxExpKkmLog)).setChecked(true);
        save(k, R.id.butSaveKkmParams);

        SharedPreferences p = prefs("armcassa_kkm_params");
        assertEquals("1", p.getString("SubModelKkm", null));
        assertEquals("2", p.getString("SnoKkmDef", null));
        // The typed "60" is stored and reloaded as "48".
        assertEquals("48", p.getString("NumSimvStrKkm", null));
        assertEquals("1", p.getString("ExpKkmLog", null));

        KkmParams again = open(R.id.butKkmParams, KkmParams.class);
        assertEquals(1, selected(again, R.id.spinSMKkm));
        assertEquals(2, selected(again, R.id.spinSnoKkm));
        assertEquals("48", text(again, R.id.eSetTextNumSimvStr));
        assertEquals("Касса 3", text(again, R.id.eSetTextKlishe3));
        assertTrue(checked(again, R.id.cBoxExpKkmLog));
        // The caption is the lblSettKlisheN string followed by the line number, here "3".
        assertEquals(again.getString(R.string.lblSettKlisheN) + "3", text(again, R.id.tViewKlishe3));

        // a double tap on the klishe caption fills the default klishe
        View caption = again.findViewById(R.id.tViewKlishe);
        tap(caption);
        tap(caption);
        assertEquals(again.getString(R.string.strFilOaoRzd), text(again, R.id.eSetTextKlishe1));
        assertEquals(again.getString(R.string.strSpeedWay), text(again, R.id.eSetTextKlishe3));
    }

    @Test
    public void etkParamsSaveAndReopen() {
        EtkParams e = open(R.id.butEtkParams, EtkParams.class);
        assertEquals(1, selected(e, R.id.SpinPrAgentaEtk));
        ((CheckBox) e.findViewById(R.id.cBoxEtkEnabled)).setChecked(false);
        select(e, R.id.SpinEtkCodeNG, 5);
        set(e, R.id.eSetTextEtkPluTov, "777");
        set(e, R.id.eSetTextEtk_1226_InnPostav, "7700000000");
        save(e, R.id.butSaveEtkParams);

        SharedPreferences p = prefs("armcassa_etk_params");
        // An unchecked box is stored as "0" and a checked one as "1", the convention these screens
        // share.
        assertEquals("0", p.getString("EtkEnabled", null));
        assertEquals("5", p.getString("DefEtkCodeNg", null));
        assertEquals("777", p.getString("EtkPluTov", null));

        EtkParams again = open(R.id.butEtkParams, EtkParams.class);
        assertFalse(checked(again, R.id.cBoxEtkEnabled));
        assertEquals(5, selected(again, R.id.SpinEtkCodeNG));
        assertEquals("777", text(again, R.id.eSetTextEtkPluTov));
        assertEquals("7700000000", text(again, R.id.eSetTextEtk_1226_InnPostav));
    }

    @Test
    public void srvChParamsSaveAndReopenWithCodePages() {
        SrvChActivity c = open(R.id.butSrvChParams, SrvChActivity.class);
        // The export code page is UTF-8 on a fresh install.
        assertEquals(R.id.rButExpServChUtf8, ((RadioGroup) c.findViewById(R.id.rGroupExpServChCodePage)).getCheckedRadioButtonId());
        ((CheckBox) c.findViewById(R.id.cBoxUseServCh)).setChecked(true);
        set(c, R.id.eSetTextPathToServChObmen, "127.0.0.1/Obmen/ServCh");
        set(c, R.id.eSetTextServChOtvExt, "txt");
        ((RadioGroup) c.findViewById(R.id.rGroupExpServChCodePage)).check(R.id.rButExpServChCp866);
        ((RadioGroup) c.findViewById(R.id.rGroupServChOtvCodePage)).check(R.id.rButServChOtvWin1251);
        save(c, R.id.butSaveDopParamsSrvCh);

        SharedPreferences p = prefs("armcassa_dop_params");
        assertEquals("1", p.getString("UseServCh", null));
        // The extension typed without a dot is stored with one.
        assertEquals(".txt", p.getString("ServChOtvExt", null));
        // In these groups, cp866 is stored as "2" and Windows-1251 as "1".
        assertEquals("2", p.getString("ExpServChCodePage", null));
        assertEquals("1", p.getString("ServChOtvCodePage", null));

        SrvChActivity again = open(R.id.butSrvChParams, SrvChActivity.class);
        assertTrue(checked(again, R.id.cBoxUseServCh));
        assertEquals("127.0.0.1/Obmen/ServCh", text(again, R.id.eSetTextPathToServChObmen));
        assertEquals(R.id.rButExpServChCp866, ((RadioGroup) again.findViewById(R.id.rGroupExpServChCodePage)).getCheckedRadioButtonId());
        assertEquals(R.id.rButServChOtvWin1251, ((RadioGroup) again.findViewById(R.id.rGroupServChOtvCodePage)).getCheckedRadioButtonId());
    }

    @Test
    public void importExportParamsSaveAndReopen() {
        ImportExportParams ie = open(R.id.butImpExpParams, ImportExportParams.class);
        ((RadioGroup) ie.findViewById(R.id.rGroupSposobImporta)).check(R.id.rButImpWww);
        set(ie, R.id.eSetTextImpPathFromWww, "http://127.0.0.1:8080/spr/");
        ((RadioGroup) ie.findViewById(R.id.rGroupImpTovFormat)).check(R.id.rButImpFormatMSCoSst20);
        ((RadioGroup) ie.findViewById(R.id.rGroupImpCodePage)).check(R.id.rButImpCp866);
        ((CheckBox) ie.findViewById(R.id.cBoxUseHashImp)).setChecked(false);
        save(ie, R.id.butSaveImpExpParams); // android:onClick="btnParamsButton"

        // The import method is read from armcassa_settings, while format, code page and hash flag
        // are read from FullScrMain.progParams, which saving updates.
        assertEquals("1", prefs("armcassa_settings").getString("ImportSposob", null));
        assertEquals("2", FullScrMain.progParams.get("ImpFormat"));
        assertEquals("2", FullScrMain.progParams.get("ImpCodePage"));
        assertEquals("0", FullScrMain.progParams.get("UseHashImp"));

        ImportExportParams again = open(R.id.butImpExpParams, ImportExportParams.class);
        assertEquals(R.id.rButImpWww, ((RadioGroup) again.findViewById(R.id.rGroupSposobImporta)).getCheckedRadioButtonId());
        assertEquals("http://127.0.0.1:8080/spr/", text(again, R.id.eSetTextImpPathFromWww));
        assertEquals(R.id.rButImpFormatMSCoSst20, ((RadioGroup) again.findViewById(R.id.rGroupImpTovFormat)).getCheckedRadioButtonId());
        assertFalse(checked(again, R.id.cBoxUseHashImp));
        // Cancel also closes the screen.
        again.findViewById(R.id.butCancelImpExpParams).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void scanCameraParamsSaveAndReopen() {
        ScanCameraParamsActivity sc = open(R.id.butScannerParams, ScanCameraParamsActivity.class);
        assertTrue(checked(sc, R.id.cBoxScanAutoFocus));
        ((CheckBox) sc.findViewById(R.id.cBoxScanFlash)).setChecked(true);
        set(sc, R.id.eSetTextScanTolerance, "0.4");
        save(sc, R.id.butSaveScanParams);
        assertEquals("1", prefs("armcassa_scan_params").getString("ScanFlash", null));

        ScanCameraParamsActivity again = open(R.id.butScannerParams, ScanCameraParamsActivity.class);
        assertTrue(checked(again, R.id.cBoxScanFlash));
        assertEquals("0.4", text(again, R.id.eSetTextScanTolerance));
    }

    @Test
    public void ralmedexParamsSaveReopenAndKeyCleared() {
        // A non-empty key is seeded so the screen opens in its key-present state.
        prefs("armcassa_ralmedex_params").edit().putString("ralmedex_private_key", "MIGHAgEAMBMG").commit();
        RalmedexParams r = open(R.id.butRalmedexParams, RalmedexParams.class);
        assertEquals(r.getString(R.string.ralmedexPrKey), text(r, R.id.tViewRalmedexPrKey));
        ((CheckBox) r.findViewById(R.id.cBoxRalmedexEnabled)).setChecked(true);
        set(r, R.id.eSetTextRalmedexUrl, "http://127.0.0.1:18080/");
        set(r, R.id.eSetTextRalmedexTermId, "00000042");
        // Clicking the key caption clears the key; the save below then stores "", and on reopening
        // the caption reads ralmedexPrKeyDeleted.
        r.findViewById(R.id.tViewRalmedexPrKey).performClick();
        save(r, R.id.butSaveRalmedexParams);

        SharedPreferences p = prefs("armcassa_ralmedex_params");
        assertEquals("1", p.getString("RalmedexAllowed", null));
        assertEquals("", p.getString("ralmedex_private_key", null));

        RalmedexParams again = open(R.id.butRalmedexParams, RalmedexParams.class);
        assertTrue(checked(again, R.id.cBoxRalmedexEnabled));
        assertEquals("http://127.0.0.1:18080/", text(again, R.id.eSetTextRalmedexUrl));
        assertEquals("00000042", text(again, R.id.eSetTextRalmedexTermId));
        assertEquals(again.getString(R.string.ralmedexPrKeyDeleted), text(again, R.id.tViewRalmedexPrKey));
    }

    @Test
    public void dopParamsSaveAndReopen() {
        DopParams d = open(R.id.butDopParams, DopParams.class);
        // Defaults on a fresh install: orientation box checked and departments "1-10;12;15".
        assertTrue(checked(d, R.id.cBoxOrientScrDis));
        assertEquals("1-10;12;15", text(d, R.id.eSetTextOtdelAllowed));
        ((CheckBox) d.findViewById(R.id.cBoxRubOkr)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cBoxShowVedPrRep)).setChecked(false);
        set(d, R.id.eSetTextLevelUstObn, "1");
        set(d, R.id.eSetTextOtdelAllowed, "1-5");
        save(d, R.id.butSaveDopParams);

        SharedPreferences p = prefs("armcassa_dop_params");
        assertEquals("1", p.getString("RubOkr", null));
        assertEquals("0", p.getString("ShowVedPrRep", null));
        assertEquals("1", p.getString("LevelUstObn", null));

        DopParams again = open(R.id.butDopParams, DopParams.class);
        // Saving also updates the static FullScrMain.dopParams map.
        assertEquals("1", FullScrMain.dopParams.get("RubOkr"));
        assertTrue(checked(again, R.id.cBoxRubOkr));
        assertFalse(checked(again, R.id.cBoxShowVedPrRep));
        assertEquals("1", text(again, R.id.eSetTextLevelUstObn));
        assertEquals("1-5", text(again, R.id.eSetTextOtdelAllowed));
    }
}
