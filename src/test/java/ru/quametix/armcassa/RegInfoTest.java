/*
 * Robolectric tests of the registration-info screen reached through the Settings button, with the
 * app's mail and registration traffic pointed at two local servers. setUp starts a GreenMail SMTP
 * server and a JDK HttpServer that records every request in regRequests and answers each one with
 * 403. It then writes both servers' host and port into the app settings, logs in and opens
 * Settings, so every test starts there and calls open() to reach RegInfo. The tests cover saving
 * and reloading the form, mailing reg.dat and posting the form, a dead mail server, and the
 * privacy link and new registration code.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quametix.armcassa.util.FileHelper;

/** RegInfo opened from Settings; mail goes to a local SMTP server, the registration site refuses. */
@RunWith(RobolectricTestRunner.class)
public class RegInfoTest {

    /**
     * SMTP server that receives the mail RegInfo sends; each test gets a new one on a free port,
     * and the mail-failure test stops it before sending.
     */
    private GreenMail smtp;
    private HttpServer regSite;
    /**
     * Written by the HttpServer handler on its own thread and read by the test thread, hence a
     * copy-on-write list; each entry is "METHOD URI body".
     */
    private final List<String> regRequests = new CopyOnWriteArrayList<>();
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // dynamicPort picks a free port, which is read back through getSmtp().getPort() when the
        // settings are written; authentication is off, so mail is accepted without a login.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        // the registration site's stand-in: it refuses every request
        regSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        regSite.createContext("/", ex -> {
            // The whole body is read before responding, so the recorded entry holds the posted
            // form fields.
            try (InputStream in = ex.getRequestBody()) {
                regRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no body; with every request refused, the send test expects the
            // "not sent" toast.
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        regSite.start();

        // commit() writes synchronously, so these values are stored before the app is started and
        // logged in below.
        Host.app().getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE).edit()
                .putString("EMailSmtp", "127.0.0.1")
                .putString("EMailPort", String.valueOf(smtp.getSmtp().getPort()))
                .putString("EMailFrom", "kassa@shop.test")
                .putString("EMailTo", "support@vendor.test")
                .putString("RegServerPath", "http://127.0.0.1:" + regSite.getAddress().getPort() + "/")
                .commit();
        ActivityController<FullScrMain> main = Host.startAndLogin("111");
        settings = SettingsActivityTest.openSettings(main);
    }

    @After
    public void tearDown() {
        // Both servers are rebuilt in every setUp, so they are stopped after each test to free
        // their ports.
        smtp.stop();
        regSite.stop(0);
    }

    /**
     * Clicks the RegInfo button in Settings, checks that the started intent names RegInfo and
     * builds a new RegInfo from it through setup(); each call consumes the next started intent.
     */
    private RegInfo open() {
        settings.findViewById(R.id.butRegInfo).performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(RegInfo.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RegInfo.class, i).setup().get();
    }

    /**
     * Fills in the fields that the tests below read back or expect in reg.dat and in the posted
     * form.
     */
    private static void fill(RegInfo r) {
        ((EditText) r.findViewById(R.id.eTextRegNameOrg)).setText("ООО Ромашка");
        ((EditText) r.findViewById(R.id.eTextRegEmail)).setText("shop@shop.test");
        ((EditText) r.findViewById(R.id.eTextRegTel)).setText("+70000000000");
        ((RadioGroup) r.findViewById(R.id.RgRegLicType)).check(R.id.rButRegLTOsn);
    }

    @Test
    public void saveThenReopenShowsRegInfo() {
        RegInfo r = open();
        fill(r);
        r.findViewById(R.id.butRegSave).performClick();
        assertTrue(r.isFinishing());
        SharedPreferences p = r.getSharedPreferences("armcassa_reginfo", Context.MODE_PRIVATE);
        assertEquals("ООО Ромашка", p.getString("nameOrg", null));
        assertEquals(2, p.getInt("typeLicense", -1));

        // A second, new RegInfo must fill its fields and radio group from the saved preferences.
        RegInfo again = open();
        assertEquals("ООО Ромашка", ((TextView) again.findViewById(R.id.eTextRegNameOrg)).getText().toString());
        assertEquals("+70000000000", ((TextView) again.findViewById(R.id.eTextRegTel)).getText().toString());
        assertEquals(R.id.rButRegLTOsn, ((RadioGroup) again.findViewById(R.id.RgRegLicType)).getCheckedRadioButtonId());
    }

    @Test
    public void sendMailsRegDatAndSiteRefuses() throws Exception {
        RegInfo r = open();
        fill(r);
        r.findViewById(R.id.butSendRegInfo).performClick();
        File regDat = new File(FileHelper.getDirSdPath(FileHelper.DirCassaReg), "reg.dat");
        assertTrue(new String(Files.readAllBytes(regDat.toPath()), StandardCharsets.UTF_8).contains("nameOrg=ООО Ромашка"));

        Host.idle(200); // the 100 ms timer before the mail task
        assertTrue(smtp.waitForIncomingEmail(30000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals(r.getString(R.string.regInfo), m.getSubject());
        assertEquals("support@vendor.test", m.getAllRecipients()[0].toString());
        BodyPart att = ((Multipart) m.getContent()).getBodyPart(1);
        assertEquals("reg.dat", att.getFileName());

        String notSent = r.getString(R.string.msgReginfoNotSend);
        assertTrue(Host.waitFor(() -> Host.toasts().contains(notSent), 30000));
        // With the mail delivered, the form carries needemail=no.
        assertTrue(regRequests.stream().anyMatch(s -> s.startsWith("POST") && s.contains("needemail=no") && s.contains("typePlatform=3")));
    }

    @Test
    public void mailServerDownShowsErrorAndStillPostsForm() {
        smtp.stop(); // nothing listens on EMailPort now
        RegInfo r = open();
        fill(r);
        r.findViewById(R.id.butSendRegInfo).performClick();
        Host.idle(200);
        String err = r.getString(R.string.msgErrSendMailEx);
        assertTrue(Host.waitFor(() -> Host.toasts().contains(err), 30000));
        assertTrue(Host.waitFor(() -> regRequests.stream().anyMatch(s -> s.startsWith("POST") && s.contains("needemail=yes")), 30000));
        assertNull(Host.lastUncaught);
    }

    @Test
    public void newRegCodeAndPrivacyPolicy() {
        RegInfo r = open();
        r.findViewById(R.id.tViewPolConfid).performClick();
        Intent view = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());

        SharedPreferences p = r.getSharedPreferences("armcassa_reginfo", Context.MODE_PRIVATE);
        p.edit().putString("shortRegCode", "").commit();
        r.findViewById(R.id.tViewRegCodeTitle).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(15, p.getString("shortRegCode", "").length());
        Host.idle(3000);
        assertTrue(r.isFinishing());
    }
}
