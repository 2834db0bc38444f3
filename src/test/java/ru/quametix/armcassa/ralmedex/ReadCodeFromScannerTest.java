package ru.quametix.armcassa.ralmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import ru.quametix.armcassa.Host;
import ru.quametix.armcassa.R;

/** The Dolphin 70e hardware scanner: the scan key on the input field reads the code in view and returns it. */
@RunWith(RobolectricTestRunner.class)
public class ReadCodeFromScannerTest {

    @After
    public void tearDown() {
        System.clearProperty("honeywell.decoder.barcode");
    }

    @Test
    public void scanKeyReturnsCodeInView() {
        ShadowBuild.setModel("Dolphin 70e");
        String code = "0000000000000000000000373030303030303030303188" + "12345678";
        System.setProperty("honeywell.decoder.barcode", code);
        // as RalmedexBeznal starts it for an offline payment
        Intent i = new Intent(Host.app(), ReadCodeFromScanner.class).putExtra("ScanFromCamera_Is_QR_Ralmedex", 3);
        ReadCodeFromScanner screen = Robolectric.buildActivity(ReadCodeFromScanner.class, i).setup().get();
        EditText input = screen.findViewById(R.id.editTextQrRead);
        input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0, 0, 0, 148));
        // the key is held until the code is read: letting it go earlier cancels the decode
        Host.idle(100);
        input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0, 0, 0, 148));
        Host.idle(100);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent r = shadowOf(screen).getResultIntent();
        assertEquals(code, r.getStringExtra("ScanFromCamera_Result"));
        assertEquals("3", r.getStringExtra("ScanFromCamera_Is_QR_Ralmedex"));
    }
}
