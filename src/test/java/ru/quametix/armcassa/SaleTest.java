/*
 * Robolectric tests of the sale screen, opened from the main menu with request code 5, and of the
 * shift journal file shift_N.csv it writes. openSale logs in as "111", writes a two-item goods
 * book and clicks the menu button, while pick chooses goods through SprTov and hands its result
 * back to Sale. In the journal the first line holds "$@$"; each check then adds one $1 line
 * followed by one line per item, which line1 and CsfType15LineType2 parse. The tests cover a cash
 * sale with change, a return, X and Z reports, a cashier change, the journal viewers, ETK goods by
 * scan, and the licence gate when a KKM model is set. The public static helpers take the Sale or
 * main screen as a parameter and share no state with an instance.
 */
package ru.quametix.armcassa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quametix.armcassa.progclass.CsfType15LineType1;
import ru.quametix.armcassa.progclass.CsfType15LineType2;
import ru.quametix.armcassa.progclass.XteOplataTypes;
import ru.quametix.armcassa.util.FileHelper;

/** The sale screen, started from the main menu, and the shift journal it writes. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    /**
     * Set by openSale; tearDown exits it when the test has started the app.
     */
    private FullScrMain main;
    private Sale sale;
    /**
     * Kept so a test can hand Sale's result back to main with the same intent that started Sale.
     */
    private Intent saleIntent;

    @After
    public void tearDown() {
        if (main != null)
            Host.exit(main);
    }

    /**
     * commit() writes synchronously, so a value set before Host.start is already stored when the
     * app starts.
     */
    public static void setting(String prefs, String key, String value) {
        Host.app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Goods book in ImpFormat 1 (header line, then 14 fields a line), department 1. */
    static void writeGoods() throws IOException {
        // Bread is PLU 101 at 45.50 and milk PLU 102 at 80.00, the prices the sums below are built
        // from; the file is written before SprTov is opened, since SprTov builds its buttons from
        // it.
        Files.write(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprTov").toPath(),
                ("sprTov;01.01.2024;test\n"
                        + "101;4600000000101;Хлеб белый;Хлеб;45.50;100;шт;0;1;0;5;1;1;1\n"
                        + "102;4600000000102;Молоко 1 л;Молоко;80.00;100;шт;0;1;0;5;1;1;1\n").getBytes(UTF_8));
    }

    /**
     * ImpFormat is stored before the app starts, so the goods book above is read in that format.
     */
    private void openSale() throws IOException {
        setting("armcassa_settings", "ImpFormat", "1");
        main = Host.start().get();
        sale = openSale(main);
        saleIntent = sale.getIntent();
    }

    /** On the started app (ImpFormat 1): logs in as the first-run admin, then opens Sale through the main menu's first button. */
    public static Sale openSale(FullScrMain main) throws IOException {
        Host.login("111");
        writeGoods();
        main.findViewById(R.id.btn_RasOper).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Sale.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.requestCode);
        return Robolectric.buildActivity(Sale.class, started.intent).setup().get();
    }

    /**
     * Hands the card screen's result back to Sale as the system does. The check must be closed
     * as card-paid and the slip kept for "Слипы"; returns the journal's $3 (card payment) line.
     */
    public static CsfType15LineType2 cardResultToSale(Sale sale, Intent request, Activity screen) throws IOException {
        // The card screen's own result code and intent go to Sale under the original request;
        // after one idle, the journal holds the header, the $1 line (read as BEZNAL), the item and
        // the $3 line.
        Intent r = shadowOf(screen).getResultIntent();
        shadowOf(sale).receiveResult(request, shadowOf(screen).getResultCode(), r);
        Host.idle(100);
        List<String> j = journal(1);
        assertEquals(String.valueOf(XteOplataTypes.BEZNAL), line1(j.get(1)).p12TypeOplata);
        CsfType15LineType2 paid = new CsfType15LineType2();
        paid.getCsfLine2Params(j.get(3));
        assertEquals("$3", paid.p1LinePriznak);
        sale.findViewById(R.id.butBnChecks).performClick();
        // The slip list is opened, and the text it is given must contain the slip the card screen
        // returned, trimmed.
        String shown = shadowOf(sale).getNextStartedActivityForResult().intent.getStringExtra("curBnCheck");
        assertTrue(shown, shown.contains(r.getStringExtra("STR_BEZNAL_CHECK").trim()));
        return paid;
    }

    /** Presses "Товар" and picks the named goods in SprTov, whose result goes back to Sale. */
    public static void pick(Sale sale, String name) {
        // The button is found by prefix, so the first button in depth-first order whose text
        // starts with the name is clicked; SprTov must finish before its result goes back to Sale.
        sale.findViewById(R.id.butAddTov).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sale).getNextStartedActivityForResult();
        SprTov spr = Robolectric.buildActivity(SprTov.class, started.intent).setup().get();
        Button b = findButton(spr.findViewById(R.id.LinLayVertKnopki), name);
        b.performClick();
        assertTrue(spr.isFinishing());
        shadowOf(sale).receiveResult(started.intent, shadowOf(spr).getResultCode(), shadowOf(spr).getResultIntent());
    }

    /**
     * Depth-first search that returns the first Button whose text starts with text, or null; a
     * null here makes pick fail at performClick.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(text))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    /**
     * Presses cash payment and answers the amount dialog with the given sum.
     */
    private void payCash(String given) {
        sale.findViewById(R.id.butOplataNal).performClick();
        Host.answer(given);
    }

    /**
     * A missing file gives an empty list, which the licence-gate test relies on to show that
     * nothing was written.
     */
    private static List<String> journal(int shift) throws IOException {
        File f = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "shift_" + shift + ".csv");
        return f.exists() ? Files.readAllLines(f.toPath(), UTF_8) : new ArrayList<String>();
    }

    private static CsfType15LineType1 line1(String s) {
        CsfType15LineType1 l = new CsfType15LineType1();
        l.getCsfLine1Params(s);
        return l;
    }

    private String text(int id) {
        return ((TextView) sale.findViewById(id)).getText().toString();
    }

    @Test
    public void twoGoodsSoldForCashShowTheChange() throws IOException {
        openSale();
        pick(sale, "Хлеб белый");
        pick(sale, "Молоко 1 л");
        // the second line gets quantity 2
        ((LinearLayout) sale.findViewById(R.id.LinLaySaleLines)).getChildAt(1).performClick();
        Host.answer("2");
        assertTrue(text(R.id.tViewItogo).endsWith("205.50"));

        payCash("250");

        assertEquals("Сдача: 44.50", text(R.id.tViewSdacha));
        assertEquals(0, ((LinearLayout) sale.findViewById(R.id.LinLaySaleLines)).getChildCount());
        List<String> j = journal(1);
        // Header, one $1 line and one line for each of the two items.
        assertEquals(4, j.size());
        assertTrue(j.get(0).contains("$@$"));
        CsfType15LineType1 ch = line1(j.get(1));
        assertEquals("1", ch.p4NumCheka);
        assertEquals("1", ch.p8TypeCheka);
        assertEquals("205.50", ch.p6SumCheka);
        assertEquals("44.50", ch.p19Sdacha);
        CsfType15LineType2 milk = new CsfType15LineType2();
        milk.getCsfLine2Params(j.get(3));
        assertEquals("102", milk.p7IdPlu);
        assertEquals("2.000", milk.p8Kolvo);
        assertEquals(2, FullScrMain.globalParams.numCheck);
        assertEquals(205.50, FullScrMain.globalParams.summTov, 0.001);
    }

    @Test
    public void returnOfOneGoodsGoesToTheJournal() throws IOException {
        openSale();
        pick(sale, "Хлеб белый");
        payCash("45.50");
        sale.findViewById(R.id.butReturn).performClick();
        assertEquals("Возврат", text(R.id.tViewTypeCheck));
        pick(sale, "Хлеб белый");
        payCash("45.50");

        // Journal order: header, sale $1, bread item, return $1.
        CsfType15LineType1 ret = line1(journal(1).get(3));
        assertEquals("2", ret.p4NumCheka);
        assertEquals("2", ret.p8TypeCheka);
        assertEquals("45.50", ret.p6SumCheka);
        assertEquals(0, FullScrMain.globalParams.summTov, 0.001);
        assertEquals("Продажа", text(R.id.tViewTypeCheck));
        // the FPK goods report nets the sale and the return of PLU 101
        List<String> fpk = Files.readAllLines(new File(FileHelper.getDirSdPath(FileHelper.DirFPK), "fpk_rep_tov.csv").toPath(), UTF_8);
        assertTrue(fpk.toString(), fpk.get(0).startsWith("101;0.00;0;"));
    }

    @Test
    public void zReportAfterXClosesTheShiftWith106() throws IOException {
        openSale();
        pick(sale, "Молоко 1 л");
        payCash("100");
        sale.findViewById(R.id.butXReport).performClick();
        sale.findViewById(R.id.butZReport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);

        assertTrue(sale.isFinishing());
        assertEquals(FullScrMain.SALE_OTVET_Z_REP, shadowOf(sale).getResultCode());
        assertEquals(2, FullScrMain.globalParams.smenaNum);
        assertEquals(2, Host.app().getSharedPreferences("armcassa_gl_params", Context.MODE_PRIVATE).getInt("smenaNum", 0));
        List<String> j = journal(1);
        assertEquals("3", line1(j.get(3)).p8TypeCheka);
        assertEquals("4", line1(j.get(4)).p8TypeCheka);
        // FullScrMain takes the result as the program does
        shadowOf(main).receiveResult(saleIntent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
        assertEquals(2, FullScrMain.globalParams.smenaNum);
    }

    @Test
    public void cashierChangeReturns108AndTheLoginIsAskedAgain() throws IOException {
        openSale();
        sale.findViewById(R.id.butChangeCassir).performClick();
        Host.idle(100);
        assertTrue(sale.isFinishing());
        assertEquals(FullScrMain.SALE_OTVET_NEED_CASSIR, shadowOf(sale).getResultCode());
        shadowOf(main).receiveResult(saleIntent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
        Host.idle(500);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        Host.login("111");
        assertEquals(FullScrMain.globalParams.nameKassira, Host.toast());
    }

    @Test
    public void journalScreensShowShiftChecksAndLines() throws IOException {
        openSale();
        pick(sale, "Хлеб белый");
        pick(sale, "Молоко 1 л");
        payCash("200");

        main.findViewById(R.id.btn_ViewCh).performClick();
        Activity smList = Robolectric.buildActivity(ViewSmenaList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout shifts = smList.findViewById(R.id.LinLayVertVSmena);
        assertEquals(1, shifts.getChildCount());
        String row = Host.texts(shifts.getChildAt(0));
        assertTrue(row, row.contains("Смена 1") && row.contains("125.50") && row.contains(FullScrMain.globalParams.nameKassira));

        shifts.getChildAt(0).performClick();
        Activity chList = Robolectric.buildActivity(ViewCheckListOnCurSmena.class, shadowOf(smList).getNextStartedActivity()).setup().get();
        LinearLayout checks = chList.findViewById(R.id.LinLayVertViewSelSmena);
        assertEquals(1, checks.getChildCount());
        row = Host.texts(checks.getChildAt(0));
        assertTrue(row, row.contains("Чек № 1") && row.contains("Продажа") && row.contains("Закрыт"));

        checks.getChildAt(0).performClick();
        Activity check = Robolectric.buildActivity(ViewSelectedCheck.class, shadowOf(chList).getNextStartedActivity()).setup().get();
        ListView info = check.findViewById(R.id.LViewCheckInfo);
        assertTrue(info.getAdapter().getItem(1).toString().endsWith("125.50"));
        String lines = Host.texts(check.findViewById(R.id.LinLayVertViewCheck));
        assertTrue(lines, lines.contains("Хлеб") && lines.contains("Молоко") && lines.contains("80.00"));
    }

    @Test
    public void etkScannedNumberIsSoldAsEtkGoods() throws IOException {
        openSale();
        sale.findViewById(R.id.butEtk).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle(100);
        ShadowActivity.IntentForResult scan = shadowOf(sale).getNextStartedActivityForResult();
        assertEquals(ScanFromCamera.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.intent.getIntExtra("ScanFromCamera_Is_ETK", 0));
        // the scanner's answer, as ScanFromCamera gives it for a CODE_128 of 16 characters
        shadowOf(sale).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("ScanFromCamera_Result", "9643000012345678").putExtra("ScanFromCamera_Is_ETK", "1"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> edits = new ArrayList<>();
        collectEdits(d.getWindow().getDecorView(), edits);
        assertEquals("9643000012345678", edits.get(0).getText().toString());
        edits.get(1).setText("300");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        payCash("300");

        CsfType15LineType2 etk = new CsfType15LineType2();
        etk.getCsfLine2Params(journal(1).get(2));
        assertEquals(Host.app().getString(R.string.strEtkSaleTov), etk.p12CassaNameTov);
        assertEquals("5000", etk.p7IdPlu);
        assertEquals("9643000012345678", etk.p22RealBcd);
        assertEquals("300.00", etk.p11SumS);
        assertEquals("1", etk.p30priznakAgenta);
    }

    /**
     * Collects EditTexts depth-first in view order, which the ETK test relies on for its field
     * indexes.
     */
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText)
            out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectEdits(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void licenceGateRefusesFiscalWorkWithKkmAndNoRegistration() throws IOException {
        setting("armcassa_settings", "ModelKkm", String.valueOf(1));
        openSale();
        String refused = Host.app().getString(R.string.msgSaleRegNotConfirmed);
        assertEquals(refused, Host.toast());
        assertFalse(FullScrMain.checkRegInfo());

        pick(sale, "Хлеб белый");
        payCash("100");
        sale.findViewById(R.id.butXReport).performClick();

        assertEquals(refused, Host.toast());
        assertFalse(sale.kkmConnected);
        assertTrue(journal(1).isEmpty());
        assertEquals(1, FullScrMain.globalParams.numCheck);
        assertEquals(1, ((LinearLayout) sale.findViewById(R.id.LinLaySaleLines)).getChildCount());
    }
}
