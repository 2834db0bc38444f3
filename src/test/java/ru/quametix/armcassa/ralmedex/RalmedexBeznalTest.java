package ru.quametix.armcassa.ralmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralmedex.java.lib.connection.RalmedexConnection;
import com.ralmedex.java.lib.connection.ResponseHandler;
import com.ralmedex.java.lib.connection.requestWallet.RegisterRequest;
import com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRegister;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ralmedexsim.RalmedexServer;
import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.Host;
import ru.quametix.armcassa.R;
import ru.quametix.armcassa.Sale;
import ru.quametix.armcassa.SaleTest;
import ru.quametix.armcassa.ScanFromCamera;
import ru.quametix.armcassa.progclass.SettingsClass;
import test.BasicLib;

/** QR payments: RalmedexBeznal started with Sale's extras → signed JSON over HTTP → Ralmedex server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RalmedexBeznalTest {

    private static final String TERM = "1001";
    private static final String SECRET = "777";
    private static final String PHONE = "70000000001";
    private static final int SHIFT = 7;

    private RalmedexServer server;
    private SharedPreferences prefs;
    private RalmedexBeznal screen;
    private FullScrMain main;

    @Before
    public void setUp() throws Exception {
        SaleTest.setting("armcassa_settings", "ImpFormat", "1");
        main = Host.start().get();
        server = new RalmedexServer().terminal(TERM, SECRET).wallet(PHONE, 100000).start();
        prefs = Host.app().getSharedPreferences(SettingsClass.APP_PREF_RALMEDEX_PARAMS, Context.MODE_PRIVATE);
        prefs.edit().putString(SettingsClass.RalmedexAllowed, "1").putString(SettingsClass.RALMEDEX_SERVER_URL, server.getUrl())
                .putString(SettingsClass.RALMEDEX_TERMINAL_NUMBER, TERM).putString(SettingsClass.RALMEDEX_ACTIVATION_CODE, SECRET).commit();
        // Each test is a fresh start of the app process: the screen's connection is made anew.
        ReflectionHelpers.setStaticField(RalmedexBeznal.class, "lib", null);
        ReflectionHelpers.setStaticField(RalmedexBeznal.class, "ralmedexConnection", null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Opens the screen with the extras Sale sends and waits until the terminal is ready for the
     * cashier: activated, settings read and the next invoice number taken (one above the server's last).
     */
    private void open(int type, int sumKop, int termNumCheka, final long nextInvoice) {
        open(new Intent(Host.app(), RalmedexBeznal.class).putExtra(SettingsClass.RalmedexSumKOplate, sumKop)
                .putExtra(SettingsClass.RalmedexNumCheka, 3).putExtra(SettingsClass.RalmedexNumShift, SHIFT)
                .putExtra(SettingsClass.RalmedexTypeOperation, type).putExtra(SettingsClass.RalmedexNumSimv, 32)
                .putExtra(SettingsClass.RalmedexTermNumCheka, termNumCheka), nextInvoice);
    }

    /**
     * Readiness is judged by RALMEDEX_NUM_CHECK_CURRENT: with a fresh server the first invoice is
     * 1, and where invoice 41 is seeded the screen must take 42.
     */
    private void open(Intent i, final long nextInvoice) {
        screen = Robolectric.buildActivity(RalmedexBeznal.class, i).setup().get();
        assertTrue(until(() -> prefs.getLong(SettingsClass.RALMEDEX_NUM_CHECK_CURRENT, 0) == nextInvoice));
        // the answer's thread saves the number, then posts the reload of the terminal's flags
        sleep(300);
        Host.idle(500);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app's clock on until cond holds (answers come from other threads). */
    private static boolean until(java.util.function.BooleanSupplier cond) {
        // Each poll idles the app's main looper for 50 ms first, so posted answers are handled
        // before cond is read; the 30000 passed to Host.waitFor is the time limit.
        return Host.waitFor(() -> {
            Host.idle(50);
            return cond.getAsBoolean();
        }, 30000);
    }

    /** Waits for the screen to close and checks the code it returns to Sale. */
    private Intent result(int expectedCode) {
        assertTrue(until(screen::isFinishing));
        Intent r = shadowOf(screen).getResultIntent();
        // STR_BEZNAL_REZULT defaults to 0, so a missing extra fails every test here. In these
        // tests 1000 is the success code and 1175 the code after a cancel.
        assertEquals(expectedCode, r.getIntExtra("STR_BEZNAL_REZULT", 0));
        return r;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void activationSavesKeyBoundOnServer() throws Exception {
        open(1, 5000, 0, 1);
        String saved = prefs.getString(SettingsClass.RALMEDEX_PRIVATE_KEY, "");
        // The saved key is a Base64 PKCS#8 EC private key. Signing the bytes {1,2,3} with it and
        // verifying with the public key the server bound to TERM proves the two form one pair.
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(saved)));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.terminalKey(TERM)))));
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig));
        assertEquals("1", prefs.getString(SettingsClass.RALMEDEX_ONLINE_ALLOWED, ""));
    }

    @Test
    public void onlinePaymentThroughSalePaidByBuyer() throws Exception {
        Sale sale = SaleTest.openSale(main);
        SaleTest.pick(sale, "Молоко 1 л");
        // The QR payment button makes Sale start the screen for a result, and its intent is reused
        // so the real extras reach the screen.
        sale.findViewById(R.id.butOplataQr).performClick();
        Intent request = shadowOf(sale).getNextStartedActivityForResult().intent;
        open(request, 1);
        click(R.id.butOplataOnline);
        ImageView qr = screen.findViewById(R.id.imageViewQr);
        assertTrue(until(() -> qr.getVisibility() == View.VISIBLE));
        String qrText = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        long invoice = prefs.getLong(SettingsClass.RALMEDEX_NUM_CHECK_CURRENT, 0);
        // For invoice 1 the expected text is "SDY1001N1": the terminal number and the invoice
        // number joined by a fixed prefix and an "N".
        assertEquals("SDY" + TERM + "N" + invoice, qrText);
        // The buyer can only pay once the screen has registered the invoice, so the test waits for
        // "pending" before calling buyerPays.
        assertTrue(until(() -> "pending".equals(server.invoiceStatus(TERM, invoice))));
        assertEquals(0, buyerPays(qrText));
        Intent r = result(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String slip = r.getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("Онлайн оплата") && slip.contains("Сумма: 80"));
        // The milk costs 80 (the slip's "Сумма: 80"), so 8000 kopecks leave the wallet: 100000 −
        // 8000 = 92000.
        assertEquals(92000, server.balance(PHONE));
        // The invoice number must come back to Sale as the check's bank number p17NumBankCh.
        assertEquals(String.valueOf(invoice), SaleTest.cardResultToSale(sale, request, screen).p17NumBankCh);
    }

    @Test
    public void offlinePaymentByScannedWalletCode() throws Exception {
        // the buyer's wallet app registers its key, then shows its payment code
        BasicLib wallet = new BasicLib();
        wallet.getAppPublicKey();
        final CountDownLatch registered = new CountDownLatch(1);
        // The wallet must be registered with the server before its payment code can be checked, so
        // the test blocks on the latch for at most 20 seconds.
        new RalmedexConnection(server.getUrl(), wallet, wallet).sendRequest(new RegisterRequest(PHONE, "333", "android", "test", new Date(), true, 2),
                new ResponseHandler<ResponseSuccessRegister>() {
                    @Override
                    public void handleResponseSuccess(ResponseSuccessRegister response) {
                        registered.countDown();
                    }
                });
        assertTrue(registered.await(20, TimeUnit.SECONDS));
        // The wallet identifier is the phone's bytes read as a positive number and written as 40
        // upper-case hex digits, zero-padded on the left.
        String code = wallet.generateQRCodeForPayment(String.format("%040X", new BigInteger(1, PHONE.getBytes())), 5000);

        open(1, 5000, 0, 1);
        click(R.id.butOplataOffline);
        // The offline button starts the camera scanner for a result. The test builds that activity
        // from the same intent, feeds it the code and hands its result back to the screen.
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ScanFromCamera scan = Robolectric.buildActivity(ScanFromCamera.class, scanIntent).setup().get();
        scan.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scan.isFinishing());
        shadowOf(screen).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Intent r = result(1000);
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Оффлайн оплата"));
        // The wallet code was generated for 5000 kopecks: 100000 − 5000 = 95000.
        assertEquals(95000, server.balance(PHONE));
    }

    @Test
    public void reversalOfPaymentInOpenSession() throws Exception {
        // Invoice 41 was paid for 3000 kopecks in the current shift (SHIFT 7), so a type 2
        // operation on check 41 reverses it and the balance rises to 103000.
        server.paidInvoice(TERM, 41, 3000, SHIFT, "online", PHONE);
        open(2, 3000, 41, 42);
        click(R.id.butReturnSOnline);
        Intent r = result(1000);
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Операция отмены в текущей смене"));
        assertEquals(103000, server.balance(PHONE));
    }

    @Test
    public void reversalRetriedWithNextInvoiceAfterNumberTaken() throws Exception {
        server.paidInvoice(TERM, 41, 3000, SHIFT, "online", PHONE);
        open(2, 3000, 41, 42);
        // another payment took invoice 42 meanwhile: the server answers 409, the screen moves on to 43
        server.paidInvoice(TERM, 42, 100, SHIFT, "online", PHONE);
        click(R.id.butReturnSOnline);
        assertTrue(until(() -> prefs.getLong(SettingsClass.RALMEDEX_NUM_CHECK_CURRENT, 0) == 43));
        Host.idle(500);
        // The second click sends the reversal again with invoice 43 and must succeed.
        click(R.id.butReturnSOnline);
        assertTrue(result(1000).getStringExtra("STR_BEZNAL_CHECK").contains("Операция отмены в текущей смене"));
    }

    @Test
    public void refundOfPaymentFromClosedSession() throws Exception {
        // The payment lies in shift 6, which the server has closed, so type 3 refunds 2000 of the
        // 3000 kopecks: 100000 + 2000 = 102000.
        server.paidInvoice(TERM, 41, 3000, SHIFT - 1, "offline", PHONE).closedSession(TERM, SHIFT - 1);
        open(3, 2000, 41, 42);
        click(R.id.butReturnSOnline);
        Intent r = result(1000);
        assertTrue(r.getStringExtra("STR_BEZNAL_CHECK").contains("Возврат по номеру чека и смены"));
        assertTrue(r.getStringExtra("STR_PAY_INFO").length() > 0);
        assertEquals(102000, server.balance(PHONE));
    }

    @Test
    public void closeDay() throws Exception {
        server.paidInvoice(TERM, 41, 3000, SHIFT, "online", PHONE);
        // Type 4 with a zero sum closes the shift. The slip must show shift 7, one document and
        // the 30 of the 3000-kopeck payment seeded on invoice 41.
        open(4, 0, 0, 42);
        click(R.id.butCloseDayRalmedex);
        String slip = result(1000).getStringExtra("STR_BEZNAL_CHECK");
        assertTrue(slip, slip.contains("Закрытие смены №" + SHIFT) && slip.contains("Документов: 1") && slip.contains("30"));
    }

    @Test
    public void cancelOfWaitingPayment() throws Exception {
        open(1, 5000, 0, 1);
        click(R.id.butOplataOnline);
        assertTrue(until(() -> screen.findViewById(R.id.imageViewQr).getVisibility() == View.VISIBLE));
        long invoice = prefs.getLong(SettingsClass.RALMEDEX_NUM_CHECK_CURRENT, 0);
        assertTrue(until(() -> "pending".equals(server.invoiceStatus(TERM, invoice))));
        // The confirmation dialog is read after three back presses. Its positive button cancels
        // the pending invoice on the server.
        for (int k = 0; k < 3; k++)
            screen.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(question);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        result(1175);
        assertEquals("canceled", server.invoiceStatus(TERM, invoice));
        // only the success is shown, no "Ошибка: 0 :" beside it
        String shown = String.join("|", Host.toasts());
        assertTrue(shown, shown.contains(Host.app().getString(R.string.msgActionCanceled)));
        // The toasts are joined with "|" into one string so both checks see every message shown;
        // an "Ошибка: 0 :" toast beside the success message fails the test.
        assertFalse(shown, shown.contains(Host.app().getString(R.string.strError) + ": 0 :"));
        // A canceled invoice moves no money, so the balance stays at its starting 100000.
        assertEquals(100000, server.balance(PHONE));
    }

    @Test
    public void wrongSignatureRefusedThenTerminalActivatedAgain() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair bound = g.generateKeyPair();
        KeyPair other = g.generateKeyPair();
        String boundKey = Base64.getEncoder().encodeToString(bound.getPublic().getEncoded());
        String otherPrivate = Base64.getEncoder().encodeToString(other.getPrivate().getEncoded());
        // The server is bound to the public key of one pair while the preferences hold the private
        // key of another, so the screen's signed requests cannot verify.
        server.activated(TERM, boundKey);
        prefs.edit().putString(SettingsClass.RALMEDEX_PRIVATE_KEY, otherPrivate).commit();
        open(1, 5000, 0, 1);
        assertTrue(Host.toasts().contains(Host.app().getString(R.string.termSettingsBad)));
        // After the refusal the screen must activate again: the stored private key and the
        // server's bound key both differ from those set up here.
        assertNotEquals(otherPrivate, prefs.getString(SettingsClass.RALMEDEX_PRIVATE_KEY, ""));
        assertNotEquals(boundKey, server.terminalKey(TERM));
    }

    private static String decode(Bitmap b) throws Exception {
        // Pixels are copied row by row into an ARGB array of width × height, the layout
        // RGBLuminanceSource reads.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** The buyer's wallet app pays the shown QR code (control request of the stand-in); returns its Errno. */
    private int buyerPays(String qr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"Request\":\"stub/buyer/pay\",\"QR\":\"" + qr + "\",\"Wallet\":\"" + PHONE + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes Scanner return the whole body as one token, which is parsed
            // as JSON to read Errno.
            return new org.json.JSONObject(in.useDelimiter("\\A").next()).getInt("Errno");
        }
    }
}
