package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alnolix.pclservice.PclService;
import com.ru.ingenico.jarcus2.android.ArcusService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import banksim.ArcusTerminal;
import ru.ixrovo.jarcus2.Cashbox;
import ru.ixrovo.jarcus2.listeners.ArcusListener;
import ru.ixrovo.jarcus2.listeners.PclListener;
import ru.ixrovo.jarcus2.misc.Prefs;
import ru.ixrovo.jarcus2.misc.Storage;
import ru.quametix.armcassa.progclass.CsfType15LineType2;

/** Card operations on the Ingenico terminal: ArcusBeznal → ArcusService → terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArcusBeznalTest {

    private final ArcusTerminal terminal = new ArcusTerminal("2200123456781234", 100000);
    private ArcusService arcus;
    private ActivityController<ArcusBeznal> card;
    private ArcusBeznal screen;
    private FullScrMain main;
    /** Start requests the system has already handled; whether the current ArcusService was started. */
    private int starts;
    private boolean arcusStarted;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh app process: the library's process-wide singletons start empty.
        clear(Cashbox.class, "cashbox");
        clear(Storage.class, "storage");
        clear(Prefs.class, "prefs");
        clear(ArcusListener.class, "arcusListener");
        clear(PclListener.class, "pclListener");
        // Settings: an iSMP terminal, as Sale needs to open ArcusBeznal; the goods book's format.
        Host.app().getSharedPreferences("armcassa_settings", 0).edit().putString("TermType", "1").putString("ImpFormat", "1").commit();
        main = Host.start().get();
        Application app = Host.app();
        // The system's part: the services the app binds, and the terminal paired over Bluetooth.
        PclService.pairedTerminal = terminal;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PclService.class),
                new ComponentName(app, PclService.class), Robolectric.buildService(PclService.class).create().get().onBind(null));
        newArcusService();
        shadowOf(app).clearStartedServices();
    }

    /** The ArcusService the next start and bind reach (the system makes a new one after a stop). */
    private void newArcusService() {
        Application app = Host.app();
        arcus = Robolectric.buildService(ArcusService.class).create().get();
        arcusStarted = false;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ArcusService.class),
                new ComponentName(app, ArcusService.class), arcus.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        PclService.pairedTerminal = null;
        terminal.close();
        arcus.onDestroy();
        // The next test's Arcus server needs the port: wait until this one has let it go.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (ServerSocket s = new ServerSocket()) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(9301));
                break;
            } catch (IOException busy) {
                // still closing
            }
        }
    }

    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens the card screen as Sale does and waits until the terminal is activated and linked. */
    private void open(int typeCheck, String sum, String retParams) {
        FullScrMain.checkInfo.typeCheck = typeCheck;
        open(new Intent(Host.app(), ArcusBeznal.class).putExtra("sumToPayBeznal", sum).putExtra("paramsToRetBeznal", retParams));
    }

    private void open(Intent i) {
        card = Robolectric.buildActivity(ArcusBeznal.class, i).setup();
        screen = card.get();
        // The system delivers the start of ArcusService (requested when PCL reports CONNECTED) to the
        // service not started yet; the shadow also lists bind intents, which are no start requests.
        assertTrue(Host.waitOnClock(() -> {
            for (List<Intent> all = shadowOf(Host.app()).getAllStartedServices(); starts < all.size(); starts++)
                if (!arcusStarted && ArcusService.class.getName().equals(all.get(starts).getComponent().getClassName())) {
                    arcus.onStartCommand(all.get(starts), 0, 1);
                    arcusStarted = true;
                }
            return arcus.isTerminalConnected();
        }, 20000));
        assertEquals(0, ArmCassaBase.termConnected);
    }

    /** Presses a button; the transaction screen the app starts runs until the terminal ends; returns the result. */
    private Intent press(int button, Consumer<Activity> onScreen) {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        if (started != null) {
            ActivityController<ArmCassa_TransactionActivity> tc =
                    Robolectric.buildActivity(ArmCassa_TransactionActivity.class, started.intent).setup();
            Activity t = tc.get();
            if (onScreen != null)
                onScreen.accept(t);
            assertTrue(Host.waitOnClock(t::isFinishing, 30000));
            shadowOf(screen).receiveResult(started.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        }
        assertTrue(Host.waitOnClock(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The system destroys the finished screen; the ArcusService it stops is destroyed.
        card.close();
        for (Intent s; (s = shadowOf(Host.app()).getNextStoppedService()) != null; )
            if (ArcusService.class.getName().equals(s.getComponent().getClassName())) {
                arcus.onDestroy();
                newArcusService();
            }
        return shadowOf(screen).getResultIntent();
    }

    /** The pin-pad mirror of the transaction screen, shown once the terminal sends its screens, has the texts. */
    private static boolean padShows(Activity t, String... texts) {
        View pad = t.findViewById(R.id.arcus_dialog_fragment);
        boolean all = pad.isShown();
        for (String s : texts)
            all &= Host.texts(pad).contains(s);
        return all;
    }

    /** The customer confirms the PIN with the OK key of the pin-pad mirror once the terminal asks for it. */
    private static void pin(Activity t) {
        assertTrue(Host.waitOnClock(() -> padShows(t, "ВВЕДИТЕ ПИН"), 20000));
        t.findViewById(ru.ixrovo.jarcus2.R.id.i344_key_ok).performClick();
    }

    /** One session from the start: two payments, the return of the first and the close day, each on a new card screen. */
    @Test
    public void paymentsReturnAndCloseDayInOneSession() throws IOException {
        Sale sale = SaleTest.openSale(main);
        SaleTest.pick(sale, "Хлеб белый");
        sale.findViewById(R.id.butOplataBeznal).performClick();
        Intent request = shadowOf(sale).getNextStartedActivityForResult().intent;
        open(request);
        Intent r = press(R.id.butOplataMBK, ArcusBeznalTest::pin);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        String slip = r.getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("ОДОБРЕНО") && slip.contains("СУММА: 45.50"));
        assertEquals(slip.trim(), Cashbox.getLastReceipt(Host.app().getPackageName()).trim());
        CsfType15LineType2 paid = SaleTest.cardResultToSale(sale, request, screen);
        assertEquals("45.50", paid.p11SumS);
        assertEquals("1234", paid.p24SertNum);
        String receipt = r.getStringExtra("STR_PAY_INFO").split(";")[3];

        open(1, "120.00", "");
        r = press(R.id.butOplataMBK, ArcusBeznalTest::pin);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertEquals(100000 - 4550 - 12000, terminal.balance());

        open(2, "45.50", receipt + " 1234");
        r = press(R.id.butReturnMBK, null);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("ОТМЕНА ЧЕКА " + receipt));
        assertEquals(100000 - 12000, terminal.balance());

        open(1, "", "");
        r = press(R.id.butCloseDayMBK, null);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        slip = r.getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("ОПЛАТ: 1 НА СУММУ 120.00") && slip.contains("ИТОГИ СОВПАЛИ"));
    }

    @Test
    public void pinPadScreensOfThePurchase() {
        open(1, "10.00", "");
        // The terminal shows the amount and asks for the card, then asks for the PIN and waits for the key.
        boolean[] cardAsked = {false};
        Intent r = press(R.id.butOplataMBK, t -> {
            assertTrue(Host.waitOnClock(() -> (cardAsked[0] |= padShows(t, "ОПЛАТА", "10.00 RUB", "ВСТАВЬТЕ КАРТУ"))
                    && padShows(t, "10.00 RUB", "ВВЕДИТЕ ПИН"), 20000));
            pin(t);
        });
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
    }

    @Test
    public void paymentWithShortTerminalId() {
        // the cashier's TermId setting, shorter than the terminal-id tag: the tag is left out of the answer
        FullScrMain.progParams.put("TermId", "1234");
        open(1, "10.00", "");
        assertEquals(1000, press(R.id.butOplataMBK, ArcusBeznalTest::pin).getIntExtra("STR_BEZNAL_REZULT", 0));
    }

    @Test
    public void paymentRefused() {
        open(1, "1500.00", "");
        Intent r = press(R.id.butOplataMBK, ArcusBeznalTest::pin);
        assertEquals(1175, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("ОТКАЗ"));
        assertEquals(100000, terminal.balance());
    }

    @Test
    public void loadParams() {
        open(1, "", "");
        Intent r = press(R.id.butTermLoadParams, null);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("ЗАГРУЗКА ПАРАМЕТРОВ"));
    }

    @Test
    public void lastDocument() {
        open(1, "", "");
        screen.cashbox.saveReceipt("ОПЛАТА\nОДОБРЕНО\n");
        Intent r = press(R.id.butPrintLastDocMBK, null);
        assertEquals(1003, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertEquals("ОПЛАТА\nОДОБРЕНО\n\n", r.getStringExtra("STR_BEZNAL_CHECK"));
    }

    @Test
    public void standbyStopsTheLink() {
        open(1, "", "");
        terminal.standby();
        assertTrue(Host.waitOnClock(() -> ArmCassaBase.termConnected == 2, 10000));
        assertEquals(Host.app().getString(R.string.msgTermStandBy), Host.toast());
    }

    @Test
    public void menuPromptAnsweredOnScreen() {
        terminal.promptMenu("ВЫБЕРИТЕ СЧЕТ", "ТЕКУЩИЙ", "КРЕДИТНЫЙ");
        open(1, "10.00", "");
        Intent r = press(R.id.butOplataMBK, t -> {
            assertTrue(Host.waitOnClock(() -> t.findViewById(ru.ixrovo.jarcus2.R.id.menu_items_list) != null, 20000));
            assertTrue(Host.texts(t.getWindow().getDecorView()).contains("ВЫБЕРИТЕ СЧЕТ"));
            // Only this app answers the terminal's dialogs and reports its transaction: the two receivers are not exported.
            int ownOnly = 0;
            for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers())
                if (w.intentFilter.hasAction(ArcusService.RESULT_MENU) || w.intentFilter.hasAction(ArcusService.ACTION_END_TRANSACTION))
                    ownOnly += (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0 ? 1 : 0;
            assertEquals(2, ownOnly);
            shadowOf((ListView) t.findViewById(ru.ixrovo.jarcus2.R.id.menu_items_list)).performItemClick(1);
            pin(t);
        });
        assertEquals(1, terminal.menuAnswer());
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("СЧЕТ: КРЕДИТНЫЙ"));
    }
}
