/*
 * Drives printing from the sale screen with the check-server register model and checks the
 * counters and register state each check leaves behind. openSaleAndConnect writes the settings,
 * logs in, resets the FiscalRegister, starts a ServChResponder built from the loaded parameters
 * and opens a connected Sale; tearDown undoes these steps in reverse. Tests add goods with
 * addBread and print with print, which waits until one of three things happens: the check number
 * changes, the error count grows or the sale closes. That lets one helper serve checks, reports
 * and error replies alike.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import kkmsim.FiscalRegister;
import kkmsim.ServChResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.progclass.XteCheckTypes;
import ru.quametix.armcassa.progclass.XteOplataTypes;

/**
 * The check server through the sale screen (ModelKkm 4, local exchange folder): Sale's fiscal methods
 * behind the licence gate send the checks through ServerCh to the check-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServChSaleTest {

    /**
     * Reset in every setup, so lastDocument, drawer cash and shift state belong to the current
     * test only.
     */
    private FiscalRegister reg;
    /**
     * Started after login because it takes its settings from FullScrMain.dopParams; stopped in
     * tearDown.
     */
    private ServChResponder responder;
    private FullScrMain main;
    private Sale sale;
    /**
     * Kept so the Z-report test can return Sale's result to main under the same request before
     * opening a second sale.
     */
    private Intent saleIntent;

    @Before
    public void openSaleAndConnect() {
        // Settings go in before startAndLogin so the logged-in program reads them.
        Host.prepare();
        SaleTest.setting("armcassa_settings", "ImpFormat", "1");
        SaleTest.setting("armcassa_settings", "ModelKkm", "4");
        SaleTest.setting("armcassa_dop_params", "ServChLocalFolder", "1");
        SaleTest.setting("armcassa_dop_params", "PathToServCh", "ArmCassaObmen/ServCh");
        SaleTest.setting("armcassa_dop_params", "OtvetNameOnInp", "1");
        main = Host.startAndLogin("111").get();
        reg = FiscalRegister.reset();
        // Built only after startAndLogin, since it reads FullScrMain.dopParams, which holds the
        // folder settings written above.
        responder = ServChResponder.fromSettings(FullScrMain.dopParams);
        responder.start();
        openSale();
    }

    /**
     * Clicks the sale button, builds Sale from the intent main started for a result, and connects
     * the register. It fails if kkmConnected is not set within 20000 ms of clock time, and it is
     * reused after a Z-report to open a fresh sale.
     */
    private void openSale() {
        main.findViewById(R.id.btn_RasOper).performClick();
        saleIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        sale = Robolectric.buildActivity(Sale.class, saleIntent).setup().get();
        sale.connectKkm();
        assertTrue(Host.waitOnClock(() -> sale.kkmConnected, 20000));
    }

    @After
    public void tearDown() {
        // Reverses setup: register link first, then the responder, then main.
        sale.disconnectKkm();
        responder.stop();
        Host.exit(main);
    }

    private void addBread() {
        // The 45.50 price in this line becomes the 4550 kopecks that saleGoesToTheCheckServer
        // finds in the document.
        assertTrue(sale.addTovarFromSprLine("101;4600000000101;Хлеб;Хлеб;45.50;100;шт;0;1;0;5;1;1;1"));
    }

    /** The document prepared as the payment and report buttons prepare it, printed behind the gate. */
    private void print(int type, double sumNal, double sumDoc) {
        // Snapshots taken before printing, because the wait below ends on a change from these
        // values.
        final int checks = FullScrMain.globalParams.numCheck;
        final int errors = FullScrMain.globalParams.numErrChCount;
        sale.prepareOperation(type, XteOplataTypes.NAL, sumNal, 0, sumDoc, "");
        sale.runFiscalOperation();
        // Ends on a new check number for a printed check, a higher error count for an error reply,
        // or a finishing sale after a Z-report.
        assertTrue(Host.waitOnClock(() -> FullScrMain.globalParams.numCheck != checks
                || FullScrMain.globalParams.numErrChCount > errors || sale.isFinishing(), 20000));
    }

    @Test
    public void saleGoesToTheCheckServer() {
        addBread();

        // Pays 50 in cash against a 45.50 total.
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());

        assertEquals(4550, reg.lastDocument().sumKop);
        // After one check in a fresh register, the check counter reads 2, the sum 4550 kopecks and
        // the shift 1.
        assertEquals(2, FullScrMain.globalParams.cassaChNum);
        assertEquals(4550, FullScrMain.globalParams.sumChKkmInKop);
        assertEquals(1, FullScrMain.globalParams.cassaShiftNum);
        // The goods list empties once the check is printed.
        assertEquals(0, sale.arrTovar.size());
    }

    @Test
    public void returnAfterSale() {
        addBread();
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());
        sale.findViewById(R.id.butReturn).performClick();
        addBread();

        // The return is paid in cash at the full total, so the 45.50 the sale put in the drawer is
        // paid back and the drawer reads 0.
        print(XteCheckTypes.RETURN, sale.getItogCheka(), sale.getItogCheka());

        assertEquals(FiscalRegister.OP_SALE_RETURN, reg.lastDocument().opType);
        // One above the 2 seen after the first sale.
        assertEquals(3, FullScrMain.globalParams.cassaChNum);
        assertEquals(0, reg.getCashInDrawer());
    }

    @Test
    public void zReportThenTheShiftNumberFollowsTheReplies() {
        addBread();
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());

        // The Z-report closes the shift and finishes Sale with SALE_OTVET_Z_REP.
        print(XteCheckTypes.ZREPORT, 0, 0);
        assertFalse(reg.isShiftOpen());
        assertEquals(FullScrMain.SALE_OTVET_Z_REP, shadowOf(sale).getResultCode());
        // Delivers Sale's result to main for the stored request, as the system would, before
        // openSale starts a new one.
        shadowOf(main).receiveResult(saleIntent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());

        openSale();
        addBread();
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());
        // Shift 2 here against 1 in saleGoesToTheCheckServer shows that the shift number moved on
        // after the Z-report.
        assertEquals(2, FullScrMain.globalParams.cassaShiftNum);
    }

    @Test
    public void errorReplyShowsItsText() {
        // With no sale printed yet, no shift is open. The error reply raises the error count,
        // which ends the wait, and its code SmenaNotOpened must appear in the latest dialog
        // together with its description.
        print(XteCheckTypes.XREPORT, 0, 0);

        String shown = Host.texts(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(String.valueOf(ErrorsClass.SmenaNotOpened)));
        assertTrue(shown, shown.contains(ErrorsClass.GetErrorKKMDescription(sale, ErrorsClass.SmenaNotOpened)));
    }
}
