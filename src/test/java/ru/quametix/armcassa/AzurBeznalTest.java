package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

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

    @Before
    public void setUp() throws Exception {
        Host.start();
        terminal = new AzurTerminal("00112233", "2200123456785678", 500000);
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
    }

    /** Opens the screen with Sale's extras; a close day waits for its button. Returns the result intent. */
    private Intent run(int type, int sumKop, int ern) {
        Intent i = new Intent(Host.app(), AzurBeznal.class).putExtra("AzurSumKOplate", sumKop).putExtra("AzurNumCheka", 5)
                .putExtra("AzurNumShift", 2).putExtra("AzurTypeOperation", type).putExtra("AzurNumSimv", 32).putExtra("AzurNumErn", ern);
        screen = Robolectric.buildActivity(AzurBeznal.class, i).setup().get();
        if (type == 4)
            screen.findViewById(R.id.butAzurCloseDay).performClick();
        assertTrue(waitFor(screen::isFinishing, 30000));
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void paymentWithSlip() throws Exception {
        Intent r = run(1, 12345, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        String slip = r.getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("ОДОБРЕНО") && slip.contains("****5678") && slip.contains("Сумма: 123"));
        assertTrue(r.getStringExtra("STR_PAY_INFO").startsWith("5678;"));
        assertEquals(12345, terminal.lastRequest().getInt("transaction_amount"));
    }

    @Test
    public void voidOfPayment() throws Exception {
        terminal.recordPayment(41, 5000);
        Intent r = run(2, 5000, 41);
        assertEquals(1000, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Операция отмены"));
        assertEquals(41, terminal.lastRequest().getInt("ern"));
    }

    @Test
    public void refund() {
        terminal.recordPayment(41, 5000);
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
        assertTrue(slip, slip.contains("Закрытие дня") && slip.contains("Сумма: 50"));
        assertEquals("2", terminal.lastRequest().optString("srv_subfunction"));
    }

    @Test
    public void paymentDeclined() {
        Intent r = run(1, 900000, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(1175, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        assertTrue(Host.toast(), Host.toast().contains("051"));
    }

    /** Runs the app's main thread with its clock following real time until cond holds. */
    private static boolean waitFor(BooleanSupplier cond, long timeoutMillis) {
        return Host.waitFor(() -> {
            Host.idle(20);
            return cond.getAsBoolean();
        }, timeoutMillis);
    }
}
