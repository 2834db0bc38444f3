/*
 * Lets the user edit the camera-scanner settings (autofocus, flash, dynamic focus and an aspect
 * tolerance) kept in the private SharedPreferences file "armcassa_scan_params". onCreate wires
 * both buttons to one click handler and sizes them. loadScanSettings then copies the stored values
 * into an in-memory map, and from the map into the form. Save writes the form back through one
 * editor and commits synchronously, and the activity closes only if that commit succeeds. Cancel
 * closes without writing anything.
 */
package ru.quametix.armcassa;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class ScanCameraParamsActivity extends AppCompatActivity
{
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Configured once, when the class loads, with the absolute path of FileHelper's log directory,
     * a base name, a size string and the logger name.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(
                    FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath() ),
            "armCassa", "1MB",
            "r.m.a.ScanCameraParamsActivity");

    /**
     * Holds the stored values as strings keyed by preference name; loadParamsToMapArray refills it
     * and the FormHelper calls in loadScanSettings read it.
     */
    private Map<String,String> scanParams = new HashMap<>();

    //SharedPreferences
    private SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_camera_params);
        LOG.debug(noteMarker,"getLogger ScanCameraParamsActivity OK");
        mSettings = getSharedPreferences("armcassa_scan_params", MODE_PRIVATE);
        // Both buttons share btnScanParamsButton, which tells them apart by view id.
        final Button saveSet = (Button) findViewById(R.id.butSaveScanParams);
        final Button noSet = (Button) findViewById(R.id.butCancelScanParams);
        saveSet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btnScanParamsButton(v); } } );
        noSet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btnScanParamsButton(v); } } );
        // Runs after setContentView because both it and loadScanSettings look up views by id.
        init_layout();

        loadScanSettings();
        FullScrMain.saveInfoToLogFile(204,"scan camera param settings opened!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker,"ScanCameraParamsActivity: OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug(infoMarker,"ScanCameraParamsActivity: OnResume");
    }

    private void init_layout(){
        final Button saveSet = (Button) findViewById(R.id.butSaveScanParams);
        final Button noSet = (Button) findViewById(R.id.butCancelScanParams);
        // Each button gets the width computed for two buttons across the screen. The height of 12
        // mm in pixels is used only to fit the text size, which is done only on API 16 and later.
        int bW = DeviceHelper.getButtonWidthForScreen(this,2,2.0f);
        int bH = DeviceHelper.getPixelHeightFromMm( this, 12);
        saveSet.getLayoutParams().width = bW;
        noSet.getLayoutParams().width = bW;
        if (Build.VERSION.SDK_INT >= 16) {
            UtilHelper.setOptimizedSizeOfTextRetInt(saveSet,bH,bW);
            UtilHelper.setOptimizedSizeOfTextRetInt(noSet,bH,bW);
        }
    }

    /**
     * Status 0 shows a plain short toast; any other status goes to UtilHelper.displayToast with
     * that status, for example 2 after a successful save and 1 after a failed one.
     */
    private void showMessage(String message, int status){
        if (status == 0)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        else
            UtilHelper.displayToast(getApplicationContext(), message, status, Toast.LENGTH_SHORT);
        LOG.debug(infoMarker,"message = " + message);

    }

    /* кнопки ScanCameraParamsActivity  - слушатель  */
    private void btnScanParamsButton(View v) {
        switch (v.getId()) {
            case R.id.butSaveScanParams:
                // The activity finishes only when the commit succeeded; on failure it stays open
                // with the entered values, so the user can retry or cancel.
                if (saveSettings()) {
                    FullScrMain.saveInfoToLogFile(205, "scanner settings saved");
                    finish();
                }
                break;
            case R.id.butCancelScanParams:
                FullScrMain.saveInfoToLogFile(206,"scanner settings otmena pressed");
                finish();
                break;
        }
    }

    // сохранение настроек
    private boolean saveSettings(){
        // All four keys go into one editor, so they are committed together. Each helper gets the
        // key, the view id and a default string: "1" for autofocus, "0" for flash and dynamic
        // focus, "0.6" for tolerance.
        SharedPreferences.Editor editor = mSettings.edit();
        SharedPrefsHelper.setBoolStringValToEditor(this,editor,"ScanAutoFocus",R.id.cBoxScanAutoFocus,"1");
        SharedPrefsHelper.setBoolStringValToEditor(this,editor,"ScanFlash",R.id.cBoxScanFlash,"0");
        SharedPrefsHelper.setBoolStringValToEditor(this,editor,"ScanDynamicFocus",R.id.cBoxScanDynamicFocus,"0");
        SharedPrefsHelper.setStrValToEditorFromInput(this,editor,"ScanTolerance",R.id.eSetTextScanTolerance,"0.6");
        // commit writes synchronously and returns whether the write succeeded, which decides both
        // the message and the return value.
        if (editor.commit()) {
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        }
        else {
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
            return false;
        }
    }

    //загрузка настроек
    private void loadScanSettings(){
        // The map must be filled first because each FormHelper call reads its key from it. The
        // form defaults (true, false, false, "0.6") match the stored-string defaults ("1", "0",
        // "0", "0.6").
        loadParamsToMapArray();
        FormHelper.setBoolValueWithMapCheck(this,scanParams,R.id.cBoxScanAutoFocus,"ScanAutoFocus",true);
        FormHelper.setBoolValueWithMapCheck(this,scanParams,R.id.cBoxScanFlash,"ScanFlash",false);
        FormHelper.setBoolValueWithMapCheck(this,scanParams,R.id.cBoxScanDynamicFocus,"ScanDynamicFocus",false);
        FormHelper.setInputTextWithMapCheck(this,scanParams,R.id.eSetTextScanTolerance,"ScanTolerance","0.6");
    }

    private void loadParamsToMapArray(){
        // Clearing drops the values of any earlier load before the four keys are read again with
        // their defaults.
        if (scanParams.size() > 0)
            scanParams.clear();
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings,scanParams, "ScanAutoFocus", "1");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings,scanParams, "ScanFlash", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, scanParams, "ScanDynamicFocus", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, scanParams, "ScanTolerance", "0.6");
    }
}
