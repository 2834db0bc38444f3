package ru.quametix.armcassa.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.quametix.armcassa.kkm.KkmXte.cash;
import static ru.quametix.armcassa.kkm.KkmXte.correction;
import static ru.quametix.armcassa.kkm.KkmXte.doc;
import static ru.quametix.armcassa.kkm.KkmXte.item;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kkmsim.FiscalRegister;
import kkmsim.ShadowMoebiusFE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quametix.armcassa.Host;
import ru.quametix.armcassa.ZebraSaleTest;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteTovarClass;

/**
 * kkm/Zebra54 driven as the sale screen joins it (set_Context, connectToKkmDrv,
 * connectZebra(btAddr), printCheck(list, cliché, globalParams), getters, disconnectZebra) through
 * MoebiusFE over Bluetooth to the stand-in of its native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMoebiusFE.class, instrumentedPackages = "com.ixdatix")
public class Zebra54Test {

    private static final String MAC = "00:11:22:AA:BB:03";
    private FiscalRegister reg;
    private Zebra54 zebra;
    private final GlobalParamsClass gp = new GlobalParamsClass();
    private final Map<String, String> klishe = new HashMap<>();

    @Before
    public void connect() throws Exception {
        reg = ZebraSaleTest.pairedRegister(MAC);
        klishe.put("KlisheStr1", "ООО Ромашка");

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        zebra = Zebra54.getInstance();
        zebra.set_Context(a);
        assertTrue(zebra.connectToKkmDrv(false));
        assertTrue(zebra.connectZebra(MAC));
        assertTrue(Host.waitFor(zebra::get_Zebra54Connected, 5000));
    }

    @After
    public void disconnect() {
        zebra.disconnectZebra();
    }

    private int print(ArrayList<String> check) {
        return zebra.printCheck(check, klishe, gp);
    }

    @Test
    public void cashOutAndUnsentDocuments() {
        print(doc(5, "1000"));

        assertEquals(0, print(doc(6, "300")));
        assertEquals(70000, reg.getCashInDrawer());

        assertEquals(0, print(doc(36, "0")));
        assertEquals(reg.getUnsentCount(), zebra.get_Zebra54fz54docnumber());
        assertEquals(0, print(doc(40, "0")));
        assertTrue(zebra.get_Zebra54fz54dateFirstDoc().matches("\\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d:00"));
    }

    /** MoebiusFE has no correction call: the driver says so instead of reporting a failed print. */
    @Test
    public void correctionIsNotSupported() {
        print(doc(5, "1000"));
        int fd = reg.getFdNumber();

        assertEquals(47, print(correction(37, "100", "0")));
        assertEquals(fd, reg.getFdNumber());
    }

    /** The agent and supplier tags used to be dropped (empty methods). */
    @Test
    public void agentItemCarriesItsTags() {
        XteTovarClass t = item("Платёж", "1", "100");
        t.p28PriznakAgentaPoPredmRasch = "5";
        t.p25InnPostav1226 = "7701111111";
        t.p26NaimPostav1225 = "ООО Поставщик";
        t.p27TelPostav1171 = "+79120000000";
        XteFormatClass h = KkmXte.head(1);
        h.p5SumOplata = "100";
        h.p31PriznakAgenta1057 = "5";

        assertEquals(0, print(KkmXte.check(h, t)));

        FiscalRegister.Doc d = reg.lastDocument();
        Map<Integer, String> itemTags = d.items.get(0).tags;
        assertEquals("16", itemTags.get(1222));
        assertEquals("7701111111  ", itemTags.get(1226));
        assertEquals("1225=ООО Поставщик;1171=+79120000000;", itemTags.get(1224));
        assertEquals("16", d.tags.get(1057));
        assertEquals("ООО Поставщик", d.tags.get(1225));
    }

    /** One discounted piece: its per-unit discount is the whole discount, printed once on the price line. */
    @Test
    public void onePieceDiscountPrintsNoTotal() {
        XteTovarClass t = item("Хлеб", "1", "100");
        t.p10RealPriceS = "90";

        assertEquals(0, print(cash(1, "90", t)));

        assertTrue(reg.getPrinted().contains("Цена: 100.00 Скидка за ед.: 10.00"));
    }

    /** The organisation INN was padded before the test-INN comparison, so the 24-hour skip never worked. */
    @Test
    public void testInnSkipsTheDayLimit() {
        reg.inn = "8888888888";
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -25);
        reg.setClock(c.getTime());
        print(doc(5, "1000"));
        reg.setClock(new Date());

        // the program no longer refuses with 10 itself: the register answers (shift over 24 h)
        assertEquals(97, print(doc(5, "10")));
    }
}
