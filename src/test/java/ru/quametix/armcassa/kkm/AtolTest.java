package ru.quametix.armcassa.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.quametix.armcassa.kkm.KkmXte.cash;
import static ru.quametix.armcassa.kkm.KkmXte.correction;
import static ru.quametix.armcassa.kkm.KkmXte.doc;
import static ru.quametix.armcassa.kkm.KkmXte.item;

import java.util.ArrayList;

import kkmsim.FiscalRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quametix.armcassa.Host;
import ru.quametix.armcassa.progclass.XteFormatClass;

/**
 * Issue 8: kkm/Atol driven as the sale screen joins it (appContext, connectToKkmDrv(btAddr),
 * connectKkm(), printCheck, getters, disconnectAtol) on the ATOL driver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AtolTest {

    private static final String MAC = "00:11:22:AA:BB:01";
    private FiscalRegister reg;
    private Atol atol;

    @Before
    public void connect() {
        Host.prepare();
        reg = FiscalRegister.reset();
        reg.address = MAC;
        atol = Atol.getInstance();
        atol.appContext = Host.app();
        assertTrue(atol.connectToKkmDrv(MAC));
        atol.connectKkm();
        assertTrue(Host.waitFor(() -> atol.AtolConnected, 5000));
    }

    @After
    public void disconnect() {
        atol.set_needToPrintDocInfo(false);
        atol.disconnectAtol();
    }

    @Test
    public void saleOpensShiftAndRegistersCheck() {
        assertEquals(0, atol.printCheck(cash(1, "200", item("Хлеб", "2", "50"), item("Молоко", "1", "75.5"))));

        assertTrue(reg.isShiftOpen());
        assertEquals(2, reg.getFdNumber());                      // открытие смены + чек
        assertEquals(2, atol.get_Atol54CheckNumber());
        assertEquals(17550, atol.get_Atol54SumChKkmInKop());
        assertEquals(17550, reg.getCashInDrawer());
        assertEquals(2450, reg.lastDocument().changeKop);
        assertTrue(reg.getPrinted().contains("Хлеб 2.0 x 5000 = 10000"));
    }

    @Test
    public void returnTakesCashBack() {
        atol.printCheck(cash(1, "100", item("Хлеб", "2", "50")));

        assertEquals(0, atol.printCheck(cash(2, "50", item("Хлеб", "1", "50"))));

        assertEquals(FiscalRegister.OP_SALE_RETURN, reg.lastDocument().opType);
        assertEquals(5000, reg.getCashInDrawer());
        assertEquals(3, atol.get_Atol54CheckNumber());
    }

    @Test
    public void xReportLeavesNumbersZClosesShift() {
        atol.printCheck(cash(1, "50", item("Хлеб", "1", "50")));

        assertEquals(0, atol.printCheck(doc(3, "0")));
        assertEquals(2, reg.getFdNumber());
        assertTrue(reg.isShiftOpen());

        assertEquals(0, atol.printCheck(doc(4, "0")));
        assertFalse(reg.isShiftOpen());
        assertEquals(3, reg.getFdNumber());
        assertEquals(0, atol.get_Atol54CheckNumber());
    }

    @Test
    public void cashInOpensShiftAndFillsDrawer() {
        assertEquals(0, atol.printCheck(doc(5, "1500")));

        assertEquals(150000, reg.getCashInDrawer());
        assertEquals(2, reg.getFdNumber());
        assertEquals(FiscalRegister.OP_CASH_IN, reg.lastDocument().opType);
    }

    @Test
    public void correctionCheckRegistersSums() {
        assertEquals(0, atol.printCheck(correction(37, "100", "20")));

        FiscalRegister.Doc d = reg.lastDocument();
        assertEquals(FiscalRegister.DOC_CORRECTION, d.kind);
        assertEquals(12000, d.sumKop);
        assertEquals("0", d.tags.get(1173));
        assertEquals(10000, reg.getCashInDrawer());
        assertEquals(d.number, atol.get_Atol54CheckNumber());
        assertEquals(12000, atol.get_Atol54SumChKkmInKop());
    }

    @Test
    public void fnDocumentCopyAndUnsentCount() {
        atol.printCheck(cash(1, "50", item("Хлеб", "1", "50")));
        XteFormatClass h = KkmXte.head(39);
        h.p10NumCheka = "2";

        assertEquals(0, atol.printCheck(KkmXte.check(h)));
        assertTrue(reg.getPrinted().contains("КОПИЯ ФД 2 ТИП 3 СУММА 5000"));

        assertEquals(0, atol.printCheck(doc(36, "0")));
        assertEquals(2, atol.get_Atol54fz54docnumber());
    }

    /** disconnectAtol used to leave AtolConnected set and the destroyed driver in place. */
    @Test
    public void afterDisconnectNothingReachesTheDriver() {
        atol.disconnectAtol();

        assertFalse(atol.AtolConnected);
        assertEquals(5, atol.printCheck(cash(1, "50", item("Хлеб", "1", "50"))));
        assertEquals(0, reg.getFdNumber());
    }

    /** An error printing the shift/check line before a sale used to be dropped and the sale printed anyway. */
    @Test
    public void docInfoPrintErrorStopsTheSale() {
        atol.printCheck(doc(5, "10"));
        atol.set_needToPrintDocInfo(true);
        ArrayList<String> sale = cash(1, "50", item("Хлеб", "1", "50"));
        reg.failNext(FiscalRegister.ERR_NOT_CONNECTED);

        assertEquals(35, atol.printCheck(sale));

        assertEquals(2, reg.getFdNumber());
        assertEquals(null, reg.getOpenDocument());
    }
}
