package ru.quametix.armcassa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import kkmsim.FiscalRegister;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quametix.armcassa.progclass.CsfType15LineType1;
import ru.quametix.armcassa.progclass.SettingsClass;
import ru.quametix.armcassa.progclass.XteCheckTypes;
import ru.quametix.armcassa.progclass.XteOplataTypes;
import ru.quametix.armcassa.util.FileHelper;

/**
 * Documents of the sale screen printed by kkm/Atol (ModelKkm 2) and kkm/Shtrih54
 * (ModelKkm 1) on the simulated register. The licence gate refuses a KKM without registration,
 * so each test runs what Sale does behind the gate: connectKkm, then runFiscalOperation for the
 * prepared document. The register and the shift journal must agree.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleKkmTest {

    private static final String MAC = "00:11:22:AA:BB:01"; // one address for all KKM tests: Shtrih54 configures JavaPOS once a process
    private static final String BREAD = "101;4600000000101;Хлеб белый;Хлеб;45.50;100;шт;0;1;0;5;1;1;1";

    private FullScrMain main;
    private Sale sale;
    private FiscalRegister reg;

    @After
    public void tearDown() {
        if (sale != null)
            sale.disconnectKkm();
        if (main != null)
            Host.exit(main);
    }

    private static void setting(String key, String value) {
        Host.app().getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Logs in, opens Sale from the main menu and connects the driver of the given ModelKkm. */
    private void openSale(int model) {
        openSale(model, MAC);
        sale.connectKkm();
        assertTrue(until(() -> sale.kkmConnected));
    }

    private void openSale(int model, String mac) {
        reg = FiscalRegister.reset();
        reg.address = MAC;
        setting("ModelKkm", String.valueOf(model));
        setting(SettingsClass.Zebra_BT_Addr, mac);
        setting(SettingsClass.ImpFormat, "1");
        main = Host.startAndLogin("111").get();
        main.findViewById(R.id.btn_RasOper).performClick();
        Intent saleIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        sale = Robolectric.buildActivity(Sale.class, saleIntent).setup().get();
        assertFalse(sale.kkmConnected);
    }

    /** Runs the main thread (its timers included) until cond holds. */
    private static boolean until(BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            Host.idle(100);
            if (cond.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Prints the prepared document and returns its line in the shift journal. */
    private CsfType15LineType1 print(int type, double sumNal, double sumDoc) throws IOException {
        File journal = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "shift_" + FullScrMain.globalParams.smenaNum + ".csv");
        int docs = docLines(journal).size();
        sale.prepareOperation(type, XteOplataTypes.NAL, sumNal, 0, sumDoc, "");
        sale.runFiscalOperation();
        assertTrue(until(() -> !FullScrMain.globalParams.checkIsPrinting));
        List<String> after = docLines(journal);
        assertEquals("document not in the journal", docs + 1, after.size());
        CsfType15LineType1 last = new CsfType15LineType1();
        last.getCsfLine1Params(after.get(docs));
        return last;
    }

    /**
     * Chooses item of Sale's "Операции ККМ" list and enters value when asked; the licence gate
     * refuses, so the prepared operation is then run behind it.
     */
    private void kkmOper(int item, String value) {
        sale.findViewById(R.id.butKkmOper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (value != null)
            Host.answer(value);
        assertEquals(sale.getString(R.string.msgSaleRegNotConfirmed), Host.toast());
        sale.runFiscalOperation();
        assertTrue(until(() -> !FullScrMain.globalParams.checkIsPrinting));
    }

    /** The card screen Sale started answers approved, with its slip. */
    private void cardApproved(String slip) {
        Intent screen = shadowOf(sale).getNextStartedActivityForResult().intent;
        shadowOf(sale).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(Sale.STR_BEZNAL_REZULT, Sale.BEZNAL_OTVET_GOOD)
                .putExtra(Sale.STR_BEZNAL_CHECK, slip).putExtra(Sale.STR_PAY_INFO, ""));
        assertTrue(until(() -> sale.arrTovar.isEmpty() && !FullScrMain.globalParams.checkIsPrinting));
    }

    private static List<String> docLines(File journal) throws IOException {
        List<String> l = new ArrayList<>();
        if (journal.exists())
            for (String s : Files.readAllLines(journal.toPath(), UTF_8))
                if (s.startsWith("$1"))
                    l.add(s);
        return l;
    }

    private static String rub(long kop) {
        return String.format(Locale.US, "%.2f", kop / 100.0);
    }

    /** A sale and a return: each check's KKM number and sum in the journal are the register's. */
    private void saleAndReturn() throws IOException {
        sale.addTovarFromSprLine(BREAD);
        sale.addTovarFromSprLine(BREAD);
        CsfType15LineType1 ch = print(XteCheckTypes.SALE, 100, sale.getItogCheka());

        FiscalRegister.Doc d = reg.lastDocument();
        assertEquals(FiscalRegister.OP_SALE, d.opType);
        assertEquals(9100, d.sumKop);
        assertEquals(String.valueOf(d.number), ch.p37NumChKkm);
        assertEquals(rub(d.sumKop), ch.p38SumChKkm);
        assertEquals("91.00", ch.p6SumCheka);
        assertEquals("9.00", ch.p19Sdacha);
        assertEquals(900, d.changeKop);

        sale.findViewById(R.id.butReturn).performClick();
        sale.addTovarFromSprLine(BREAD);
        CsfType15LineType1 ret = print(XteCheckTypes.RETURN, 45.50, sale.getItogCheka());

        d = reg.lastDocument();
        assertEquals(FiscalRegister.OP_SALE_RETURN, d.opType);
        assertEquals(String.valueOf(d.number), ret.p37NumChKkm);
        assertEquals("2", ret.p8TypeCheka);
        assertEquals(4550, reg.getCashInDrawer());
    }

    /** X leaves the register's numbers, Z closes its shift and Sale returns 106 for the next shift. */
    private void xAndZ() throws IOException {
        sale.addTovarFromSprLine(BREAD);
        print(XteCheckTypes.SALE, 45.50, sale.getItogCheka());
        int fd = reg.getFdNumber();

        CsfType15LineType1 x = print(XteCheckTypes.XREPORT, 0, 0);
        assertEquals(fd, reg.getFdNumber());
        assertEquals("3", x.p8TypeCheka);
        assertTrue(reg.isShiftOpen());

        CsfType15LineType1 z = print(XteCheckTypes.ZREPORT, 0, 0);
        assertEquals("4", z.p8TypeCheka);
        assertFalse(reg.isShiftOpen());
        assertEquals(FiscalRegister.DOC_SHIFT_CLOSE, reg.lastDocument().kind);
        assertTrue(sale.isFinishing());
        assertEquals(FullScrMain.SALE_OTVET_Z_REP, shadowOf(sale).getResultCode());
        assertEquals(2, FullScrMain.globalParams.smenaNum);
    }

    private void cashIn() throws IOException {
        sale.addTovarFromSprLine(BREAD);
        print(XteCheckTypes.SALE, 45.50, sale.getItogCheka());
        CsfType15LineType1 in = print(XteCheckTypes.PRIHORDER, 1500, 1500);

        assertEquals("5", in.p8TypeCheka);
        assertEquals("1500.00", in.p6SumCheka);
        // its own KKM sum, not the last check's number and sum
        assertEquals("0", in.p37NumChKkm);
        assertEquals("1500.00", in.p38SumChKkm);
        assertEquals(154550, reg.getCashInDrawer());
        assertEquals(FiscalRegister.OP_CASH_IN, reg.lastDocument().opType);
    }

    /** Correction checks of income and of expense from the list, with the sums entered. */
    private void correction() throws IOException {
        File journal = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "shift_" + FullScrMain.globalParams.smenaNum + ".csv");
        kkmOper(5, "120");
        FiscalRegister.Doc d = reg.lastDocument();
        assertEquals(FiscalRegister.DOC_CORRECTION, d.kind);
        assertEquals(12000, d.sumKop);
        CsfType15LineType1 corr = new CsfType15LineType1();
        corr.getCsfLine1Params(docLines(journal).get(0));
        assertEquals(String.valueOf(d.number), corr.p37NumChKkm);
        assertEquals("37", corr.p8TypeCheka);

        kkmOper(6, "20");
        d = reg.lastDocument();
        assertEquals(FiscalRegister.DOC_CORRECTION, d.kind);
        assertEquals(2000, d.sumKop);
        assertEquals(10000, reg.getCashInDrawer());
    }

    @Test
    public void atolSaleAndReturn() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        saleAndReturn();
    }

    @Test
    public void atolXAndZReports() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        xAndZ();
    }

    @Test
    public void atolCashIn() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        cashIn();
    }

    @Test
    public void atolCorrectionCheck() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        correction();
    }

    /** Settlement-state, department and cashiers' reports, and the KKM's clock set to the device's. */
    @Test
    public void shtrihReportsAndClockFromTheList() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        reg.setClock(new java.util.Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
        kkmOper(3, null);
        assertTrue(Math.abs(reg.now().getTime() - System.currentTimeMillis()) < 5000);

        File journal = new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "shift_" + FullScrMain.globalParams.smenaNum + ".csv");
        kkmOper(0, null);
        assertEquals(FiscalRegister.DOC_CALC_REPORT, reg.lastDocument().kind);
        kkmOper(1, null);
        kkmOper(2, null);
        List<String> types = new ArrayList<>();
        for (String l : docLines(journal)) {
            CsfType15LineType1 l1 = new CsfType15LineType1();
            l1.getCsfLine1Params(l);
            types.add(l1.p8TypeCheka);
        }
        assertEquals(Arrays.asList("35", "8", "12"), types);
    }

    /** OFD data: the count of unsent documents and the first one's date in one message. */
    @Test
    public void atolOfdDataInOneMessage() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        sale.addTovarFromSprLine(BREAD);
        print(XteCheckTypes.SALE, 45.50, sale.getItogCheka());
        int fdNum = FullScrMain.globalParams.fdNumFromFn;

        kkmOper(4, null);
        String shown = Host.texts(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(": " + reg.getUnsentCount() + "\n"));
        assertTrue(shown, shown.contains(new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.US).format(reg.getFirstUnsent())));
        assertEquals(fdNum, FullScrMain.globalParams.fdNumFromFn);
    }

    /** A document from the FN by the number the cashier enters, not Sale's own check counter. */
    @Test
    public void atolFnDocumentByEnteredNumber() throws IOException {
        openSale(SettingsClass.MODEL_ATOL);
        sale.addTovarFromSprLine(BREAD);
        print(XteCheckTypes.SALE, 45.50, sale.getItogCheka());
        int saleFd = reg.lastDocument().number;
        print(XteCheckTypes.XREPORT, 0, 0);

        kkmOper(7, String.valueOf(saleFd));
        List<String> printed = reg.getPrinted();
        assertTrue(printed.toString(), printed.get(printed.size() - 1).startsWith("КОПИЯ ФД " + saleFd + " "));
    }

    /** The card payment's slip is printed on the KKM as a text document after the check. */
    @Test
    public void shtrihBankSlipPrintedAfterTheCheck() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        sale.addTovarFromSprLine(BREAD);
        sale.startBeznal(SettingsClass.BEZNAL_TERMINAL, Sale.BEZNAL_OPER_OPLATA, 4550, "");
        cardApproved("ОПЛАТА 45.50\nОДОБРЕНО");

        List<String> printed = reg.getPrinted();
        assertEquals(Arrays.asList("ОПЛАТА 45.50", "ОДОБРЕНО"), printed.subList(printed.size() - 2, printed.size()));
        assertEquals(FiscalRegister.DOC_RECEIPT, reg.lastDocument().kind);
        assertEquals(4550, reg.lastDocument().cardKop);
    }

    /** Part in cash, the rest by card: one check with both sums. */
    @Test
    public void atolMixedPayment() throws IOException {
        setting(SettingsClass.TermType, "1");
        openSale(SettingsClass.MODEL_ATOL);
        sale.addTovarFromSprLine(BREAD);
        sale.addTovarFromSprLine(BREAD);
        sale.findViewById(R.id.butOplataKomb).performClick();
        Host.answer("50");
        assertEquals(sale.getString(R.string.msgSaleRegNotConfirmed), Host.toast());
        sale.startBeznal(SettingsClass.BEZNAL_TERMINAL, Sale.BEZNAL_OPER_OPLATA, 4100, "");
        cardApproved("");

        FiscalRegister.Doc d = reg.lastDocument();
        assertEquals(9100, d.sumKop);
        assertEquals(5000, d.cashKop);
        assertEquals(4100, d.cardKop);
        assertEquals(1, FullScrMain.globalParams.numGoodChKomb);
    }

    /** An empty Bluetooth address is reported at once (587), not after the 30 s time-out. */
    @Test
    public void emptyKkmAddressReported() {
        openSale(SettingsClass.MODEL_SHTRIH, "");
        sale.connectKkm();
        assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog()).contains("587"));
        assertFalse(sale.kkmConnected);
    }

    @Test
    public void shtrihSaleAndReturn() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        saleAndReturn();
    }

    @Test
    public void shtrihXAndZReports() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        xAndZ();
    }

    @Test
    public void shtrihCashIn() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        cashIn();
    }

    @Test
    public void shtrihCorrectionCheck() throws IOException {
        openSale(SettingsClass.MODEL_SHTRIH);
        correction();
    }
}
