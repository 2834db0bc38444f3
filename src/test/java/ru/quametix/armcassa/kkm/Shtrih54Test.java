package ru.quametix.armcassa.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.quametix.armcassa.kkm.KkmXte.cash;
import static ru.quametix.armcassa.kkm.KkmXte.doc;
import static ru.quametix.armcassa.kkm.KkmXte.item;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import jpos.loader.JposServiceLoader;

import kkmsim.FiscalRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quametix.armcassa.Host;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.util.FileHelper;

/**
 * kkm/Shtrih54 driven as the sale screen joins it (set_Context, connectToKkmDrv,
 * connectKkm(addr), isShtrih54CheckConnection, printCheck, getters, disconnectKkm) on the
 * Shtrih-M driver stand-in: the documents Sale does not print itself, the shift guard, the
 * sub-models, JposConfig and the mended slips. Sale's own documents: SaleKkmTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Shtrih54Test {

    private static final String MAC = "00:11:22:AA:BB:01"; // one address for all KKM tests: Shtrih54 configures JavaPOS once a process
    private FiscalRegister reg;
    private Shtrih54 shtrih;

    @Before
    public void setUp() {
        Host.prepare();
        reg = FiscalRegister.reset();
        reg.address = MAC;
        shtrih = Shtrih54.getInstance();
        shtrih.set_Context(Host.app());
        connect();
    }

    private void connect() {
        reg.serial = String.valueOf(System.nanoTime());
        assertTrue(shtrih.connectToKkmDrv());
        shtrih.connectKkm(MAC);
        assertTrue(Host.waitFor(() -> {
            shtrih.isShtrih54CheckConnection();
            return shtrih.get_Shtrih54Connected() && shtrih.get_serialNumKkm().equals(reg.serial);
        }, 5000));
    }

    @After
    public void tearDown() {
        shtrih.disconnectKkm();
    }

    @Test
    public void reportsNeedAnOpenDay() {
        assertEquals(53, shtrih.printCheck(doc(4, "0")));
        assertEquals(0, reg.getFdNumber());
    }

    @Test
    public void dateSettingSetsKkmClock() {
        XteFormatClass h = KkmXte.head(16);
        h.p12NameDisCard = "01.02.2030 10:20:30";

        assertEquals(0, shtrih.printCheck(KkmXte.check(h)));

        Calendar c = reg.calendar();
        assertEquals(2030, c.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void unsentDocumentsAndFnCopy() {
        shtrih.printCheck(cash(1, "50", item("Хлеб", "1", "50")));

        assertEquals(0, shtrih.printCheck(doc(36, "0")));
        assertEquals(2, shtrih.get_Shtrih54fz54docnumber());
        reg.sendToOfd();
        assertEquals(0, shtrih.printCheck(doc(40, "0")));
        assertEquals("все документы отправлены", shtrih.get_Shtrih54fz54dateFirstDoc());

        XteFormatClass h = KkmXte.head(39);
        h.p10NumCheka = "2";
        assertEquals(0, shtrih.printCheck(KkmXte.check(h)));
        assertTrue(reg.getPrinted().contains("1020,ИТОГ:50.00"));
    }

    /** A shift opened by a cash in: the cash in took an FD number, the opening document was missed and the guard answered 503. */
    @Test
    public void shiftOlderThan24HoursAllowsNoSale() {
        reg.setClock(new Date(System.currentTimeMillis() - 25 * 3600_000L));
        shtrih.printCheck(doc(5, "10"));
        reg.setClock(new Date());

        assertEquals(10, shtrih.printCheck(cash(1, "50", item("Хлеб", "1", "50"))));
        assertEquals(1, reg.getFdNumber());
    }

    @Test
    public void azurPrintsTextInNonFiscalDocument() {
        shtrih.disconnectKkm();
        reg.modelCode = 45;
        connect();
        ArrayList<String> text = doc(10, "0");
        text.add("Строка отчёта");

        assertEquals(0, shtrih.printCheck(text));

        assertTrue(reg.getPrinted().contains("Строка отчёта"));
        assertEquals(null, reg.getOpenDocument());
    }

    /** Sub-model 1 (model 152) writes mark codes: one too short for GTIN and stamp is left off, and the receipt still closes. */
    @Test
    public void shortMarkCodeStillClosesReceipt() {
        shtrih.disconnectKkm();
        reg.modelCode = 152;
        connect();
        XteTovarClass t = item("Хлеб", "1", "50");
        t.p39_markCode = "0104600000000";

        assertEquals(0, shtrih.printCheck(cash(1, "50", t)));

        assertEquals(null, reg.getOpenDocument());
        assertEquals(5000, reg.lastDocument().sumKop);
    }

    /** A failed setDeviceEnabled used to leave isConnecting set, so the connection never completed. */
    @Test
    public void failedEnableEndsConnecting() {
        shtrih.disconnectKkm();
        reg.powered = false;

        shtrih.connectToKkmDrv();
        shtrih.connectKkm(MAC);

        assertTrue(Host.waitFor(() -> !shtrih.get_isConnecting(), 5000));
        assertEquals(579, shtrih.get_Shtrih54ErrCode());
        shtrih.isShtrih54CheckConnection();
        assertFalse(shtrih.get_Shtrih54Connected());
    }

    /** The JavaPOS entry: jpos.xml copied from the assets, entry properties set, driver log where the log export looks. */
    @Test
    public void jposConfigCopiesEntryAndNamesLogForExport() throws Exception {
        try {
            JposConfig.configure("ShtrihFptr", Host.app(), Collections.singletonMap("portName", "11:22:33:44:55:66"));

            File dir = FileHelper.getDirSdPath(FileHelper.DirShtrihDriver);
            assertTrue(new File(dir, "jpos.xml").exists());
            assertTrue(new File(dir, "armCassaShtrih.log").exists());
            assertEquals("11:22:33:44:55:66", JposServiceLoader.getManager().getEntryRegistry()
                    .getJposEntry("ShtrihFptr").getPropertyValue("portName"));
        } finally {
            JposConfig.configure("ShtrihFptr", Host.app(), Collections.singletonMap("portName", MAC));
        }
    }
}
