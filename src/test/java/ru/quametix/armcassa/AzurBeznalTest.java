/*
 * Drives the AzurBeznal card screen against an AzurTerminal created in setUp with a terminal id,
 * card number and balance, which tearDown closes. Each test builds the screen from an intent
 * carrying Sale's extras, either directly through run(type, sumKop, ern) or as Sale itself starts
 * it. It then waits until the screen finishes and checks the result extras: STR_BEZNAL_REZULT
 * (1000 on success, 1175 on refusal), the slip text and the JSON fields of the last request the
 * terminal received.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ru.quametix.armcassa.progclass.SettingsClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import banksim.AzurTerminal;

/** Card operations on the Azur terminal: AzurBeznal → JSON over TCP → terminal stand-in on 127.0.0.1:43888. */
@RunWith(RobolectricTestRunner.class)
public class AzurBeznalTest {

    private AzurTerminal terminal;
    private AzurBeznal screen;

    private FullScrMain main;

    @Before
    public void setUp() throws Exception {
        // The settings are committed before Host.start, so the app starts with them already in
        // place.
        Host.app().getSharedPreferences("armcassa_settings", 0).edit().putString("ImpFormat", "1").commit();
        main = Host.start().get();
        // The balance of 500000 is below the 900000 that paymentDeclined asks for, which is why
        // that payment is refused.
        terminal = new AzurTerminal("00112233", "2200123456785678", 500000);
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
    }

    /** Opens the screen with Sale's extras; a close day waits for its button. Returns the result intent. */
    private Intent run(int type, int sumKop, int ern) {
        // Sums are passed in kopecks, so 4550 is 45.50. The check number, shift and characters per
        // line are fixed for every test, and only type, sum and ERN vary.
        return run(new Intent(Host.app(), AzurBeznal.class).putExtra("AzurSumKOplate", sumKop).putExtra("AzurNumCheka", 5)
                .putExtra("AzurNumShift", 2).putExtra("AzurTypeOperation", type).putExtra("AzurNumSimv", 32).putExtra("AzurNumErn", ern));
    }

    private Intent run(Intent i) {
        int type = i.getIntExtra("AzurTypeOperation", 0);
        screen = Robolectric.buildActivity(AzurBeznal.class, i).setup().get();
        // Operation type 4 (closeDay) waits for its button, while the other types start on setup
        // alone.
        if (type == 4)
            screen.findViewById(R.id.butAzurCloseDay).performClick();
        // The result intent is read only after the screen has finished, up to 30 s on the clock.
        assertTrue(Host.waitOnClock(screen::isFinishing, 30000));
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void paymentThroughSaleWithSlip() throws Exception {
        // the Azur terminal is chosen by the KKM sub-model (Shtrih Azur-01F); Sale's card payment of that kind
        Sale sale = SaleTest.openSale(main);
        SaleTest.pick(sale, "Хлеб белый");
        // The card payment of the Azur kind starts AzurBeznal for a result, and that request
        // intent is reused so the screen sees exactly Sale's extras.
        sale.makeOplataBeznal(SettingsClass.BEZNAL_AZUR);
        Intent request = shadowOf(sale).getNextStartedActivityForResult().intent;
        Intent r = run(request);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        String slip = r.getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("ОДОБРЕНО") && slip.contains("****5678") && slip.contains("Сумма: 45"));
        assertTrue(r.getStringExtra("STR_PAY_INFO").startsWith("5678;"));
        // The 45.50 of the picked goods reaches the terminal as 4550 kopecks.
        assertEquals(4550, terminal.lastRequest().getInt("transaction_amount"));
        assertEquals("45.50", SaleTest.cardResultToSale(sale, request, screen).p11SumS);
    }

    @Test
    public void voidOfPayment() throws Exception {
        // The terminal first holds a payment with ERN 41 of 5000 kopecks, which the void refers to
        // through AzurNumErn.
        terminal.recordPayment(41, 5000);
        Intent r = run(2, 5000, 41);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Операция отмены"));
        assertEquals(41, terminal.lastRequest().getInt("ern"));
    }

    @Test
    public void refund() {
        terminal.recordPayment(41, 5000);
        // The refund of 2000 against the recorded payment of 5000 is a partial one.
        Intent r = run(3, 2000, 41);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Операция возврат"));
    }

    @Test
    public void closeDay() {
        terminal.recordPayment(41, 5000);
        Intent r = run(4, 0, 0);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        String slip = r.getStringExtra("STR_BEZNAL_CHECK");
        // The recorded 5000 kopecks make the close-day total "Сумма: 50".
        assertTrue(slip, slip.contains("Закрытие дня") && slip.contains("Сумма: 50"));
        assertEquals("2", terminal.lastRequest().optString("srv_subfunction"));
    }

    @Test
    public void paymentDeclined() {
        Intent r = run(1, 900000, 0);
        // A refusal finishes the screen with RESULT_CANCELED but still returns a result intent
        // carrying the 1175 code, and the terminal's answer code appears in the toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(1175, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(Host.toast(), Host.toast().contains("051"));
    }
}
