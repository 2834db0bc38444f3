package ru.quametix.armcassa.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.quametix.armcassa.kkm.KkmXte.doc;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import kkmsim.FiscalRegister;
import kkmsim.ServChResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.Host;

/**
 * kkm/ServerCh in local-folder mode (ServChLocalFolder=1) driven as the sale screen joins
 * it (set_Context, connectKkm, printCheck, get_iRezultOtvet, getters, disconnectKkm) against the
 * check-server stand-in watching the exchange folder. Replies come in cp1251 (ServChOtvCodePage=1).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChTest {

    private static final String FOLDER = "ArmCassaObmen/ServCh";
    private ActivityController<FullScrMain> main;
    private FiscalRegister reg;
    private ServChResponder responder;
    private ServerCh servCh;
    private int checkNo;

    @Before
    public void connect() {
        Host.prepare();
        Host.app().getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE).edit()
                .putString("ServChLocalFolder", "1").putString("PathToServCh", FOLDER)
                .putString("OtvetNameOnInp", "1").putString("ServChOtvCodePage", "1").commit();
        main = Host.start();
        reg = FiscalRegister.reset();
        responder = ServChResponder.fromSettings(FullScrMain.dopParams);
        responder.start();
        servCh = ServerCh.getInstance();
        servCh.set_Context(main.get());
        assertTrue(servCh.connectKkm());
        assertTrue(servCh.isServChCheckConnection());
    }

    @After
    public void disconnect() {
        servCh.disconnectKkm();
        responder.stop();
        Host.exit(main.get());
    }

    /** Sends a check as the sale screen does and waits for the final result. */
    private int print(ArrayList<String> check) {
        FullScrMain.checkInfo.nameCsf = "a" + (++checkNo);
        assertEquals(-123, servCh.printCheck(check));
        Host.idle(600);
        long end = System.currentTimeMillis() + 15000;
        while (servCh.get_iRezultOtvet() == -123 && System.currentTimeMillis() < end)
            sleep(50);
        return servCh.get_iRezultOtvet();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void connectMarksTheAppActiveAndDisconnectClears() {
        File flag = new File(Environment.getExternalStorageDirectory(), FOLDER + "/armCassa.bin");
        assertTrue(flag.exists());

        servCh.disconnectKkm();

        assertFalse(flag.exists());
        assertTrue(servCh.get_ServChDisConnected());
    }

    @Test
    public void cashInAndOut() {
        assertEquals(0, print(doc(5, "1000")));
        assertEquals(0, print(doc(6, "300")));

        assertEquals(70000, reg.getCashInDrawer());
        assertEquals(1, servCh.get_CheckNumber()); // the shift opening: cash in/out take no FD number
    }

    /** The reply (cp1251 here) used to be read as UTF-8 whatever ServChOtvCodePage said. */
    @Test
    public void replyIsReadInItsCodePage() {
        assertEquals(53, print(doc(3, "0")));

        assertEquals("Смена не открыта", servCh.get_errKkmDescription());
    }

    /** "No reply file yet" (557) used to show between polls as if it were the result. */
    @Test
    public void noReplyYetStaysPending() {
        responder.stop();
        FullScrMain.checkInfo.nameCsf = "a" + (++checkNo);
        servCh.printCheck(doc(5, "100"));
        Host.idle(600);

        sleep(3500);
        assertEquals(-123, servCh.get_iRezultOtvet());

        responder = ServChResponder.fromSettings(FullScrMain.dopParams);
        responder.start();
        long end = System.currentTimeMillis() + 15000;
        while (servCh.get_iRezultOtvet() == -123 && System.currentTimeMillis() < end)
            sleep(50);
        assertEquals(0, servCh.get_iRezultOtvet());
    }
}
