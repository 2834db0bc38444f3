package ru.quametix.armcassa.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.quametix.armcassa.kkm.KkmXte.cash;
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
 * kkm/Atol driven as the sale screen joins it (appContext, connectToKkmDrv(btAddr),
 * connectKkm(), printCheck, getters, disconnectAtol) on the ATOL driver stand-in: the documents
 * Sale does not print itself and the mended slips. Sale's own documents: SaleKkmTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AtolTest {

    private static final String MAC = "00:11:22:AA:BB:01"; // one address for all KKM tests: Shtrih54 configures JavaPOS once a process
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
    public void fnDocumentCopyAndUnsentCount() {
        atol.printCheck(cash(1, "50", item("Хлеб", "1", "50")));
        assertEquals(reg.getShiftNumber(), atol.get_Atol54ShiftNumber()); // was never read: 0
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

        assertEquals(1, reg.getFdNumber());
        assertEquals(null, reg.getOpenDocument());
    }
}
