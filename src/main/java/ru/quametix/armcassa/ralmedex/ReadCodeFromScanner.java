/*
 * Waits for one scanned code and hands it back to the caller through the activity result. On a
 * device whose model name contains "dolphin 70e", it creates a DolphinScanDriver, attaches its
 * listener in onStart and passes resume and pause on to it. Key presses in the input field start
 * and stop a scan. The driver callback decodes the bytes as UTF-8 and finishes with RESULT_OK and
 * "ScanFromCamera_Result". The close button finishes with RESULT_CANCELED and an empty result. On
 * other models there is no driver, and pressing enter in the field only stores its text without
 * closing the form.
 */
package ru.quametix.armcassa.ralmedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.R;
import ru.quametix.armcassa.device.DolphinScanDriver;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

//форма для чтения кода со сканера
public class ReadCodeFromScanner extends AppCompatActivity {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.ReadCodeFromScanner");

    /**
     * Null on every other model; each use is either null-checked or inside a try block.
     */
    private DolphinScanDriver scanDrv;
    /**
     * Stays 0 when the launching intent lacks the extra; saveOtvetToForm echoes it back only when
     * it equals 3.
     */
    private int qr_code_read_mode;
    /**
     * The latest scanned or entered text, filled by the driver callback or the editor action and
     * reset to "" once copied into a field.
     */
    private String bcdFromScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_code_from_scanner);
        Intent intent = getIntent();
        if(intent.hasExtra("ScanFromCamera_Is_QR_Ralmedex")) {
            qr_code_read_mode = intent.getIntExtra("ScanFromCamera_Is_QR_Ralmedex", 3);
        }

        initScanDriver();  //init scanDrv

        init_layout();
    }
//=========================================================================================
    @Override
    protected void onStart() {
        super.onStart();
        LOG.debug(infoMarker,"Sale: OnStart");
        // Reattached on every start; the driver was created once in onCreate.
        activateScanDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanDrv != null) scanDrv.onResume();
    }

    @Override
    protected void onPause() {
        // The driver is paused before super.onPause, the reverse of the order used in onResume.
        if (scanDrv != null) scanDrv.onPause();
        super.onPause();
    }

//=========================================================================================

    private void activateScanDriver() {
        // Uses the same case-insensitive model test as initScanDriver, so the listener is set only
        // where a driver exists.
        if(DeviceHelper.getModelName().toLowerCase().contains("dolphin 70e")) {//подключаем listener, в случае если ТСД Dolphin 70E
            if(scanDrv != null) scanDrv.setListener(listener);
        }
    }

    private void initScanDriver() {
        //for work proprietary dolphin driver
        LOG.debug(infoMarker,"initScanDriver model = " + DeviceHelper.getModelName());
        if(DeviceHelper.getModelName().toLowerCase().contains("dolphin 70e")) {//инициализируем scanDrv в случае если ТСД Dolphin 70E
            scanDrv = new DolphinScanDriver(getApplicationContext());
            LOG.debug(infoMarker,"scanDrv is for dolphin 70e");
        } else scanDrv = null;
    }

    private void init_layout() {
        //поле ввода считанного кода
        final EditText edInput = (EditText) findViewById(R.id.editTextQrRead);
        // layoutScanner is null and the id is the read field, so a finished scan takes the
        // editTextQrRead branch in setListenerForInput.
        setListenerForInput(edInput, null,  edInput.getId());//"activated" listener for proprietor scanner
        edInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LOG.debug(infoMarker,"in setOnEditorActionListener onEditorAction good");
                // Reacts only to key-down events reported as IME_NULL. It stores the text but
                // neither returns a result nor finishes, and returning true consumes the event.
                if (actionId == EditorInfo.IME_NULL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    bcdFromScanner = edInput.getText().toString();
                    LOG.debug(infoMarker,"in setOnEditorActionListener bcdFromScanner = " + bcdFromScanner);
                    return true;
                }
                return false;
            }
        });
    }

    private void setListenerForInput(final EditText edInputIn, final LinearLayout layoutScanner, final int idIn) {
        // On other models no key listener is installed, and the field behaves as a plain input.
        if(!(DeviceHelper.getModelName().toLowerCase().contains("dolphin 70e"))) return;
        LOG.debug(infoMarker,"in setListenerForInput");
        edInputIn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // On key down, the driver's return value decides whether the key is consumed; any
                // exception, for example from a null driver, returns false so the key is handled
                // normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        return scanDrv.startScan(keyEvent.getAction(), keyEvent);
                    }catch (Exception e){
                        return false;
                    }
                }

                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    try {
                        // On key up, the scanned text is copied into a field only when stopScan
                        // reports true.
                        if (scanDrv.stopScan(keyEvent.getAction(), keyEvent)) {
                            EditText edOut;
                            if(layoutScanner != null) {
                                edOut = (EditText) layoutScanner.findViewById(idIn);
                            } else {
                                // For the read field, the text is set and the buffer cleared, then
                                // the method returns early without the generic lookup below.
                                if(idIn == R.id.editTextQrRead) {//if scanner return to fill field for input
                                    EditText edRead = (EditText) findViewById(idIn);
                                    if(edRead != null) {
                                        edRead.setText(bcdFromScanner);
                                        bcdFromScanner = "";
                                    }
                                    bcdFromScanner = "";
                                    return true;
                                }
                                edOut = (EditText) findViewById(idIn);
                            }
                            if(edOut != null) {
                                edOut.setText(bcdFromScanner);
                                bcdFromScanner = "";
                            }
                        }
                        // Key-up is consumed even when stopScan returns false.
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }
                // Any other key action is left unconsumed.
                return false;
            }
        });
    }

    public void btnScanQR(View viewIn) {
        LOG.debug(infoMarker,"in btnScanQR");
        int vID = viewIn.getId();
        // Only the close button produces a result; clicks from any other view are ignored.
        if(vID == R.id.butCloseQrRead) {
            closeFormAndSaveBadResult();
        }
    }

    private void closeFormAndSaveBadResult() {
        Intent intentO = new Intent();
        intentO.putExtra("ScanFromCamera_Result", "");
        setResult(RESULT_CANCELED, intentO);
        finish();
    }

    private void saveOtvetToForm(String barcode) {
        Intent intentO = new Intent();
        intentO.putExtra("ScanFromCamera_Result", barcode);
        // The condition reduces to qr_code_read_mode == 3. The mode arrived as an int but is
        // returned as a string.
        if(qr_code_read_mode > 0 && qr_code_read_mode == 3) {//add qr_code read mode
            intentO.putExtra("ScanFromCamera_Is_QR_Ralmedex", String.valueOf(qr_code_read_mode));
        }
        setResult(RESULT_OK, intentO);
        finish();
    }
//======================== listener for receive data from scanner via driver interfaces
    private DolphinScanDriver.IScanListener listener = new DolphinScanDriver.IScanListener() {
        @Override
        public void onScanError(Exception e) {
            LOG.debug(infoMarker,e.getMessage());
        }

        @Override
        public void onOkScanResult(byte[] uid) {
            try {
                // If decoding throws, bcdFromScanner keeps its earlier value, and that value is
                // still returned below.
                bcdFromScanner  =  new String(uid, "UTF-8");
            } catch (Exception e){
                LOG.debug(infoMarker,"DolphinScanDriver onOkScanResult exception");
                UtilHelper.exceptionStacktraceToString(e);
            }
            LOG.debug(infoMarker, "scanner result: " + Arrays.toString(uid) + " Length is: " + uid.length);
            // Any successful scan ends the form at once with RESULT_OK.
            saveOtvetToForm(bcdFromScanner);
        }
    };
}
