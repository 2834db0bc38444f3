/*
 * Opens a full-screen ZXing camera view that decodes one barcode and returns its text to the
 * caller. Scanner options come from intent extras read in onCreate: autofocus, flash, dynamic
 * focus, aspect tolerance, and a mode that picks the barcode formats. onResume configures and
 * starts the camera, while onPause, onDestroy and Back stop it. On API 21 and later the camera
 * permission is checked first, and scanning starts only once it is granted. A decoded text long
 * enough for the mode ends the activity with RESULT_OK, while a shorter one resumes the preview.
 * With dynamic focus, an inner Runnable toggles autofocus off and on through a Handler while the
 * camera runs.
 */
package ru.quametix.armcassa;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class ScanFromCamera extends Activity implements ZXingScannerView.ResultHandler
{

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(
                    FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath() ),
            "armCassa", "1MB",
            "r.m.a.ScanFromCamera");
    // ***** permissions
    private static final int REQUEST_CAMERA = 1;
    /**
     * Set when the permission dialog is shown, so that onResume, which also runs after the dialog
     * closes, does not ask again while a request is pending or has been answered.
     */
    private boolean permissionAsked = false;
    private ZXingScannerView mScannerView;
    private final float DEF_Aspect_tolerance = 0.6f;
    private boolean needAutoFocus = true;
    private boolean needFlash = false;
    private boolean needDynamicFocus = false;
    private float aspectTolerance = DEF_Aspect_tolerance;
    /**
     * Picks formats and a minimum text length. Modes 1 and 2 scan CODE_128 and need 16 characters,
     * mode 3 scans QR_CODE and needs 1, and any other value scans EAN-13 and EAN-8 and needs 8.
     */
    private int etk_mode = 0;


    // Динамическое фокусирование
    private FocusHandler focusHandler;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LOG.debug(noteMarker,"getLogger ScanFromCamera OK");
        Intent intent = getIntent();
        // Each option is read only when its extra is present; otherwise the field keeps its
        // default.
        if (intent.hasExtra("ScanFromCamera_NEED_AUTOFOCUS")){
            needAutoFocus = intent.getBooleanExtra("ScanFromCamera_NEED_AUTOFOCUS",true);
        }
        if (intent.hasExtra("ScanFromCamera_NEED_FLASH")){
            needFlash = intent.getBooleanExtra("ScanFromCamera_NEED_FLASH",false);
        }
        if (intent.hasExtra("ScanFromCamera_NEED_DynamicFocus")){
            needDynamicFocus = intent.getBooleanExtra("ScanFromCamera_NEED_DynamicFocus",false);
        }
        if (intent.hasExtra("ScanFromCamera_Aspect_tolerance")){
            aspectTolerance = intent.getFloatExtra("ScanFromCamera_Aspect_tolerance",DEF_Aspect_tolerance);
        }
        if (intent.hasExtra("ScanFromCamera_Is_ETK")){
            etk_mode = intent.getIntExtra("ScanFromCamera_Is_ETK",1);
        }
        // Checked after the ETK extra, so if both extras are present this one sets etk_mode.
        if (intent.hasExtra("ScanFromCamera_Is_QR_Ralmedex")){
            etk_mode = intent.getIntExtra("ScanFromCamera_Is_QR_Ralmedex",3);
        }
        LOG.debug(noteMarker,"etk_mode = " + String.valueOf(etk_mode));
        LOG.debug(infoMarker,"needAutoFocus = " + String.valueOf(needAutoFocus));
        LOG.debug(infoMarker,"needFlash = " + String.valueOf(needFlash));
        LOG.debug(infoMarker,"needDynamicFocus = " + String.valueOf(needDynamicFocus));
        LOG.debug(infoMarker,"aspectTolerance = " + String.valueOf(aspectTolerance));
        // The view is created here and reused by makeScanningFromCamera, which builds a new one
        // only when the field is null.
        mScannerView = new ZXingScannerView(this);
        if (needDynamicFocus)
            focusHandler = new FocusHandler(new Handler(), mScannerView);
        setContentView(mScannerView);
        // On API 21 and later a missing permission is requested at once; a granted one only shows
        // a message, since the camera is started in onResume.
        if (android.os.Build.VERSION.SDK_INT >= 21) {  // ***** permissions
            LOG.debug(infoMarker,"VERSION_CODES >=  LOLLIPOP ");
            if (checkPermission()) {
              showMessage(getResources().getString(R.string.strCameraPermOk),2);
                LOG.debug(infoMarker,"onCreate permissions OK");
            } else {
                requestPermission();
            }
        }
    }

    /* вывод сообщений пользователю на экран */
    private void showMessage(String message, int status){
        // Status 0 gives a plain short toast; statuses 1 and 5 go through UtilHelper with a long
        // duration, and any other status with a short one.
        if (status == 0)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        else if ((status != 1)&&(status != 5))
            UtilHelper.displayToast(getApplicationContext(), message, status, Toast.LENGTH_SHORT);
        else
            UtilHelper.displayToast(getApplicationContext(), message, status, Toast.LENGTH_LONG);
        LOG.debug(noteMarker,message);
    }
    /* ***** permissions */
    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }
    /* ***** permissions */
    private void requestPermission() {
        LOG.debug( noteMarker,"requesting permissions");
        // Set before the request, so the onResume that follows the dialog skips a second request.
        permissionAsked = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override   // permissions
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, which the platform delivers when the request is
                // interrupted, resets the flag so the next onResume asks again.
                permissionAsked = grantResults.length > 0;
                if (grantResults.length > 0) {
                    boolean cameraAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (cameraAccepted) {
                       showMessage(getResources().getString(R.string.strCameraPermOk),3);
                        LOG.debug(infoMarker,"permissions OK. camera accepted");
                    } else {
                       showMessage(getResources().getString(R.string.strCameraPermNo),1);
                        LOG.debug(noteMarker,"permissions NOT granted");
                        //  ***** для м6
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The explanation dialog is offered only when the platform says one
                            // should be shown. Its OK button repeats the request with code 1,
                            // which equals REQUEST_CAMERA, so the answer comes back to this same
                            // case.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                                showMessageOKCancel(getResources().getString(R.string.strPermBoth),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LOG.debug(infoMarker,"onRequestPermissionsResult requesting permissions");
                                                ActivityCompat.requestPermissions(ScanFromCamera.this,
                                                        new String[]{Manifest.permission.CAMERA},
                                                        1);
                                            }
                                        });
                            }
                        }  // ***** для м6
                    }
                }
                break;
            default:
                break;
        }
    }
    /* ***** permissions -2 */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                getResources().getString(R.string.msgYes), okListener)
                .setNegativeButton(getResources().getString(R.string.str_btnCancel), null).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the permission dialog closes, so
        // a grant leads straight into scanning.
        makeScanningFromCamera();
    }

    /* ***** permissions - 3 */
    private void makeScanningFromCamera() {
        // Without the permission, a request is made only while permissionAsked is false.
        if (android.os.Build.VERSION.SDK_INT >= 21) {  // ***** permissions
            if (checkPermission()) {
                LOG.debug(infoMarker,"onResume checkPermissions OK");
                if (mScannerView == null) { // permission - 3
                    LOG.debug( infoMarker,"onResume new ZXingScannerView");
                    mScannerView = new ZXingScannerView(this);
                    if (needDynamicFocus){ // autoFocus
                        LOG.debug( infoMarker,"onResume new FocusHandler");
                        focusHandler = new FocusHandler(new Handler(), mScannerView);
                    }
                    LOG.debug( infoMarker,"onResume setContentView");
                    setContentView(mScannerView);
                }
                // Formats are rebuilt from etk_mode on each resume; for example, mode 0 gives
                // [EAN_13, EAN_8] and mode 3 gives [QR_CODE].
                List<BarcodeFormat> formats = new ArrayList<>();
                switch (etk_mode){
                    case 1:{
                        formats.add(BarcodeFormat.CODE_128);
                        break;
                    }
                    case 2: {   //  та же 128
                        formats.add(BarcodeFormat.CODE_128);
                        break;
                    }
                    case 3: {
                        formats.add(BarcodeFormat.QR_CODE);
                        break;
                    }
                    default:{
                        formats.add(BarcodeFormat.EAN_13);
                        formats.add(BarcodeFormat.EAN_8);
                    }
                }
                // All options and the result handler are applied before startCamera, and again on
                // each resume.
                mScannerView.setResultHandler(this);
                mScannerView.setFlash(needFlash);
                mScannerView.setAutoFocus(needAutoFocus);
                mScannerView.setFormats(formats);
                mScannerView.setAspectTolerance(aspectTolerance);
                LOG.debug( infoMarker,"starting camera...");
                mScannerView.startCamera();
                // Started after startCamera and stopped in onPause, so the focus toggling runs
                // only while the camera runs.
                if (needDynamicFocus){ // autoFocus
                    LOG.debug( infoMarker,"onResume starting focus handler");
                    focusHandler.start();
                }
            } else if (!permissionAsked) {
                requestPermission();
            }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        mScannerView.stopCamera();
        // focusHandler is created only when needDynamicFocus is true, hence the guard before stop.
        if (needDynamicFocus) focusHandler.stop();
    }
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
        if (needDynamicFocus) focusHandler.stop();
    }
    @Override
    public void onBackPressed() {
        mScannerView.stopCamera();
        if (needDynamicFocus) focusHandler.stop();
        // Back returns RESULT_CANCELED with an empty result string, so the caller still finds the
        // extra.
        Intent intent = new Intent();
        intent.putExtra("ScanFromCamera_Result","");
        setResult(Activity.RESULT_CANCELED,intent);
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {
        String str = rawResult.getText();
        LOG.debug( infoMarker,"handleResult QRCodeScanner str = {}",str);
        LOG.debug( infoMarker,"handleResult QRCodeScanner bcd format = {}",rawResult.getBarcodeFormat().toString());
        // Minimum text length per mode. For example, in mode 0 a 7-character result is below 8, so
        // the preview is resumed and scanning continues.
        int strLen = 8;
        switch (etk_mode){
            case 1:{
                strLen = 16;
                break;
            }
            case 2:{
                strLen = 16;
                break;
            }
            case 3:{
                strLen = 1;
                break;
            }
            default:{
                strLen = 8;
            }
        }
        if (str.length() >= strLen) {  // EAN8
            Intent intent = new Intent();
            intent.putExtra("ScanFromCamera_Result", str);
            // Modes 1 and 2 add their number under the ETK key and mode 3 under the QR key, each
            // as a string; mode 0 returns only the text.
            if (etk_mode > 0){
                switch (etk_mode){
                    case 1:{
                        intent.putExtra("ScanFromCamera_Is_ETK", String.valueOf(etk_mode));
                        break;
                    }
                    case 2:{
                        intent.putExtra("ScanFromCamera_Is_ETK", String.valueOf(etk_mode));
                        break;
                    }
                    case 3:{
                        intent.putExtra( "ScanFromCamera_Is_QR_Ralmedex", String.valueOf( etk_mode ));
                        break;
                    }
                }
            }
            setResult(Activity.RESULT_OK,intent);
            finish();
        } else {
            // Hands this handler back to the view, so decoding continues and another code can be
            // read.
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Alternates autofocus through a Handler. With flag starting false, the first run turns
     * autofocus off for FOCUS_OFF_TIME (2000 ms) and the next turns it on for FOCUS_ON_TIME (20000
     * ms), repeating as a 22-second cycle.
     */
    class FocusHandler implements Runnable {
        /**
         * A weak reference, so the posted Runnable does not keep the view alive; once the
         * reference is cleared, the cycle ends.
         */
        private WeakReference<ZXingScannerView> scannerView;
        private Handler handler;
        private boolean flag;
        private final int FOCUS_OFF_TIME = 2000;
        private final int FOCUS_ON_TIME = 20000;
        private boolean state = false;

        public FocusHandler(Handler handler, ZXingScannerView scannerView) {
            this.handler = handler;
            this.flag = false;
            this.scannerView = new WeakReference<>(scannerView);
        }

        public void start(){
            // state must be true before the first post, because run does nothing and does not
            // repost when state is false.
            this.state = true;
            this.handler.post(this);
        }

        public void stop(){
            this.state = false;
            this.handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The cycle ends when state is false or the view reference is cleared. stop removes
            // posted callbacks, so no pending run fires after it.
            if (this.state && scannerView.get() != null) {
                int delay;
                // Both branches pass the current flag, so the off delay follows
                // setAutoFocus(false) and the on delay follows setAutoFocus(true).
                if (!this.flag) {
                    scannerView.get().setAutoFocus(flag);
                    delay = FOCUS_OFF_TIME;
                } else {
                    scannerView.get().setAutoFocus(flag);
                    delay = FOCUS_ON_TIME;
                }
                this.flag = !this.flag;
                this.handler.postDelayed(this, delay);
            }}
    }
}
