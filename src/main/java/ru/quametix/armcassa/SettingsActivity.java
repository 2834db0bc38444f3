/*
 * Settings screen: it fills its form from the shared FullScrMain.progParams map, checks a few
 * fields when they lose focus, and on save writes the form into the "armcassa_settings"
 * SharedPreferences. It can also dump those preferences to a key=value text file and load such a
 * file back into the form. It opens sub-screens for device and exchange parameters, picks a
 * Bluetooth device address, copies local .log files to an SMB share on a worker thread, and prunes
 * old local logs. Updates run checkUpdate, then mHandler, then checkAndGetUpdate, which queues a
 * DownloadManager job, polls it from a thread and reacts to its completion broadcast; a
 * version-file download (mode 0) can lead to an APK download (mode 1), installed only when its
 * signature matches the running app. isOnPauseSignaled guards most dialog shows, so nothing is
 * shown while the activity is paused.
 */
package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.ralmedex.RalmedexParams;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * SettingActivity. Содержит поля для всех параметров программы. Сохранияет их в файле.
 * содержит методы для модификации конкретных параметров.
 */

public class SettingsActivity extends AppCompatActivity {

    /**
     * Configured once, when the class loads. The log directory comes from FileHelper with a
     * trailing delimiter ensured. That path, "armCassa" and "1MB" are passed to
     * LogbackConfig.configure under the logger name "r.m.a.Settings". Every method here logs
     * through it, with infoMarker for flow and noteMarker for errors.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.Settings");

    /**
     * Name of the settings export file. saveSettingsToFile writes it and importSettings reads it,
     * both in the FileHelper.DirSprVal directory, so the name and the directory must stay the same
     * in both places.
     */
    private final static String FILENAME_EXP_SET = "a_c_settings.txt";
    /**
     * Request code sent with the DeviceListActivity launch and matched in onActivityResult to
     * recognise the returned device address.
     */
    private static final int REQUEST_DEVICELIST = 1;

    /**
     * Preferences handle opened in onCreate. saveSettings and saveBtAddress write to it and
     * saveSettingsToFile reads all of its entries. The form itself is filled from
     * FullScrMain.progParams, not from this object.
     */
    private SharedPreferences mSettings;

    /**
     * Set in onPause and cleared in onResume. Dialog shows and the poller's progress updates check
     * it, so no window is opened or changed while the activity is paused.
     */
    private boolean isOnPauseSignaled = false;
    /**
     * Holds only the log-export progress dialog, so that onPause, the cancel confirmation and the
     * export thread can reach it. checkAndGetUpdate declares a local variable with the same name,
     * and that dialog is not reachable through this field.
     */
    private ProgressDialog progressDialog;
    /**
     * Last AlertDialog shown by one of the confirmation builders. It is kept so onPause can
     * dismiss it, and each new show overwrites the previous reference.
     */
    AlertDialog currentDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        LOG.debug(noteMarker, "getLogger Settings OK");

        // Opened before any listener is attached, since the button handlers call saveSettings and
        // saveBtAddress, which write through mSettings.
        mSettings = getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);

        // Each button gets the same listener, which forwards to btnSettingsButton and its switch
        // on the view id. A new button needs both a line here and a case there, or its clicks fall
        // into the empty default.
        setClickListenerToBtn((Button) findViewById(R.id.butSave));
        setClickListenerToBtn((Button) findViewById(R.id.butCancel));
        setClickListenerToBtn((Button) findViewById(R.id.butRegInfo));
        setClickListenerToBtn((Button) findViewById(R.id.butUpdates));
        setClickListenerToBtn((Button) findViewById(R.id.butSearchBt));
        setClickListenerToBtn((Button) findViewById(R.id.butKkmParams));
        setClickListenerToBtn((Button) findViewById(R.id.butSrvChParams));
        setClickListenerToBtn((Button) findViewById(R.id.butDopParams));
        setClickListenerToBtn((Button) findViewById(R.id.butExportSet));
        setClickListenerToBtn((Button) findViewById(R.id.butImportSet));
        setClickListenerToBtn((Button) findViewById(R.id.butExportLogs));
        setClickListenerToBtn((Button) findViewById(R.id.butDelLogFiles));
        setClickListenerToBtn((Button) findViewById(R.id.butImpExpParams));
        setClickListenerToBtn((Button) findViewById(R.id.butEtkParams));
        setClickListenerToBtn((Button) findViewById(R.id.butScannerParams));
        setClickListenerToBtn((Button) findViewById(R.id.butRalmedexParams));

        // init_layout only sizes buttons. loadAllSettings then fills the fields, and both depend
        // on setContentView having run first, because they look up views by id.
        init_layout();
        loadAllSettings();

        // Tapping the address label resets it to the bare label text (tViewOnClick). saveSettings
        // recognises that text and stores an empty address.
        TextView tViewZebraBTAddr = (TextView)findViewById(R.id.tViewZebraBTAddr);
        tViewZebraBTAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tViewOnClick(v);
            }
        });

        // Terminal id check runs only when the field loses focus. An empty value, or one whose
        // length is not exactly 8 (for example "1234567", 7 characters), shows msgLenTermId. The
        // text is left unchanged, so an invalid id can still be saved.
        final EditText edTermId = (EditText)findViewById(R.id.eSetTextTermId);
        edTermId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) { // Лишаемся фокуса
                    if(edTermId != null) {
                        String strTermId = edTermId.getText().toString();
                        if(!strTermId.isEmpty()) {
                            if (strTermId.length() != 8)
                                showMessage(getResources().getString(R.string.msgLenTermId), 5);
                        }
                        else
                          showMessage(getResources().getString(R.string.msgLenTermId), 5);
                    }
                }
            }
        });

        // Shift storage days are clamped into 30..365 when the field loses focus. "20" becomes
        // "30" and "400" becomes "365". "abc" fails to parse and leaves iSmSave at 0, so it also
        // becomes "30", and an empty field is set to "30". As a result, the "50" fallback in
        // saveSettings applies only if the field never lost focus while empty.
        final EditText edSmSave = (EditText)findViewById(R.id.eSetTextMaxSmSave);
        edSmSave.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) { // Лишаемся фокуса
                    if(edSmSave != null) {
                        String strSmSave = edSmSave.getText().toString();
                        if(!strSmSave.isEmpty()) {
                            int iSmSave = 0;
                            try {
                                iSmSave = Integer.valueOf(strSmSave);
                            }
                            catch(Exception e) {
                                LOG.debug(infoMarker, "strSmSave str to int exception");
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            }
                            // The two range checks are independent ifs. A value below 30 is
                            // replaced with "30" and cannot also trip the upper bound, because
                            // iSmSave itself is not changed.
                            if(iSmSave < 30) {
                                showMessage(getResources().getString(R.string.msgSmSaveMin), 5);
                                edSmSave.setText("30");
                            }

                            if(iSmSave > 365) {
                                showMessage(getResources().getString(R.string.msgSmSaveMax), 5);
                                edSmSave.setText("365");
                            }
                        }
                        else {
                            showMessage(getResources().getString(R.string.msgSmSaveMin), 5);
                            edSmSave.setText("30");
                        }
                    }
                }
            }
        });

        // Handler built on the main thread and stored statically, so each onCreate replaces it.
        // Message 0 starts the version-file download and message 1 starts the APK download. Both
        // the Wi-Fi dialog and the completion receiver post here, so checkAndGetUpdate always runs
        // on the main looper after the posting callback returns.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        checkAndGetUpdate(1); // обновляем программу
                        break;
                    case 0:
                        checkAndGetUpdate(0);
                        break;
                }
            }
        };

        FullScrMain.saveInfoToLogFile(5, "settings opened!");
    }

    @Override
    protected void onPause() {
        // The flag is raised before the dismissals, so callbacks that arrive later skip their show
        // calls instead of attaching windows to an activity that is leaving the screen.
        super.onPause();

        LOG.debug(infoMarker, "Settings: OnPause");

        isOnPauseSignaled = true;

        // Only the most recent confirmation dialog is tracked. An earlier one replaced in
        // currentDialog is not dismissed here.
        if(currentDialog != null)
           currentDialog.dismiss();

        // Dismisses the log-export dialog held in the field. The update progress dialog is local
        // to checkAndGetUpdate and is not affected.
        if(progressDialog != null) {
            LOG.debug(infoMarker, "progressDialog dismiss (0) ");
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LOG.debug(infoMarker, "Settings: OnResume");

        // Clearing the flag re-enables dialog shows and progress updates from the download poller.
        isOnPauseSignaled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LOG.debug(infoMarker, "Settings: Ondestroy");

        // onComplete is set to null after a successful unregister in the receiver or in the cancel
        // path, so this runs only while an update download is still registered. unregisterReceiver
        // throws IllegalArgumentException for an unregistered receiver, and that is caught and
        // logged.
        if(onComplete != null) {
            try {
                // отрегистрируем ресивер
                unregisterReceiver(onComplete);
            }
            catch(Exception e) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu's settings item is consumed with no action; any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared click wiring: every settings button ends in btnSettingsButton, which chooses the
     * action from v.getId().
     */
    private void setClickListenerToBtn(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSettingsButton(v);
            }
        });
    }

    /**
     * Sizes the Save and Cancel pair to share one row, and fits the text of eight buttons. The
     * shorter screen side is used as the available width, so the result is the same in both
     * orientations. Example: if the short side is 1080 px and 2 mm comes out as 24 px, the pair
     * width is (1080 - 72) / 2 = 504 px and the full width is 1080 - 48 = 1032 px. Text fitting
     * starts from a 12 mm height converted to pixels.
     */
    private void init_layout() {

        Button butSave = (Button) findViewById(R.id.butSave);
        Button butCancel = (Button) findViewById(R.id.butCancel);
        Button butRegInfo = (Button) findViewById(R.id.butRegInfo);
        Button butUpdates = (Button) findViewById(R.id.butUpdates);
        Button butExportSet = (Button) findViewById(R.id.butExportSet);
        Button butImportSet = (Button) findViewById(R.id.butImportSet);
        Button butExportLogs = (Button) findViewById(R.id.butExportLogs);
        Button butDelLogs = (Button) findViewById(R.id.butDelLogFiles);

        int width = 0;

        width = DeviceHelper.getScreenWidthInPixels(this);
        int height = DeviceHelper.getScreenHeightInPixels(this);
        // Orientation is inferred from the current pixel size rather than from the configuration.
        // A square screen counts as portrait.
        boolean isLandscapeMode = (width > height);
        int iBtnWidth = 0;

        int textSizePx = DeviceHelper.getPixelHeightFromMm(this, 12);
        int margin = DeviceHelper.getPixelHeightFromMm(this, 2);

        if(isLandscapeMode) {
            // Three margins are removed (left edge, right edge and the gap between the two
            // buttons) before halving. Integer division drops any odd pixel.
            int btnWidth = ((height - margin * 3) / 2);  // левый-правый-корайние + грозить второй кнопки
            iBtnWidth = height - (margin * 2); // левый-правый-корайние
            butSave.getLayoutParams().width = btnWidth;
            butCancel.getLayoutParams().width = btnWidth;

            // Only Save and Cancel get an explicit layout width. The others only have their text
            // size fitted to the given width: RegInfo and Updates to the full row, the four
            // import/export and log buttons to half a row.
            UtilHelper.setOptimizedSizeOfTextRetInt(butSave, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butCancel,textSizePx,  btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butRegInfo, textSizePx, iBtnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butUpdates, textSizePx, iBtnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butExportSet, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butImportSet, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butExportLogs, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butDelLogs, textSizePx, btnWidth);
        }
        else {
            iBtnWidth = width - (margin * 2);  // левый-правый-корайние
            int btnWidth = ((width - margin * 3) / 2);  // левый-правый-корайние + грозить второй кнопки

            butSave.getLayoutParams().width = btnWidth;
            butCancel.getLayoutParams().width = btnWidth;
            UtilHelper.setOptimizedSizeOfTextRetInt(butSave, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butCancel,textSizePx, btnWidth);

            UtilHelper.setOptimizedSizeOfTextRetInt(butRegInfo, textSizePx, iBtnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butUpdates, textSizePx, iBtnWidth);

            UtilHelper.setOptimizedSizeOfTextRetInt(butExportSet, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butImportSet, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butExportLogs, textSizePx, btnWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butDelLogs, textSizePx, btnWidth);
        }
    }

    /**
     * Copies every form field into the preferences editor and commits once. It returns true and
     * shows msgSettingsSaved when the commit succeeds, otherwise it shows an error and returns
     * false. Store, cash desk, default department and item-limit fields are written only when
     * non-empty, so an emptied field keeps its previously stored value. Most other keys are
     * overwritten unconditionally. FullScrMain.progParams is not updated here.
     */
    private boolean saveSettings() {
        // Запоминаем данные
        SharedPreferences.Editor editor = mSettings.edit();
        String strNumMag = ((EditText)findViewById(R.id.eSetTextMagNum)).getText().toString();
        if(!strNumMag.isEmpty())
            editor.putString("MagNum", strNumMag);
        String strCashNum = ((EditText)findViewById(R.id.eSetTextCassaNum)).getText().toString();
        if(!strCashNum.isEmpty())
            editor.putString("CassaNum", strCashNum);
        String strDefPodr = ((EditText)findViewById(R.id.eSetTextDefPodr)).getText().toString();
        if(!strDefPodr.isEmpty())
            editor.putString("DefPodrNum", strDefPodr);
        String strMaxTovLimit = ((EditText)findViewById(R.id.eSetTextMaxTovLimit)).getText().toString();
        if(!strMaxTovLimit.isEmpty())
            editor.putString("MaxTovLimit", strMaxTovLimit);

        // Organisation name and, further down, terminal id are stored even when empty, unlike the
        // numeric fields above.
        editor.putString("NameOrg", ((EditText)findViewById(R.id.eSetTextNameOrg)).getText().toString());

        // The KKM model is stored as the number from getModelOnRGSelect, "0" when nothing matching
        // is checked.
        editor.putString("ModelKkm",getStrNumModelKkm());

        TextView tViewZebraBTAddr = (TextView)findViewById(R.id.tViewZebraBTAddr);
        // The address key is written here only when the label shows the bare label text, which is
        // the state tViewOnClick leaves it in. A newly picked address was already stored by
        // saveBtAddress, so in every other case the key is left as it is.
        if(tViewZebraBTAddr.getText().toString().equals(getResources().getString(R.string.str_ZebraBTAddr)))
            editor.putString("Zebra_BT_Addr","");
        int iModelTerm = 0;

        // Terminal type radio to number: the four terminal options map to 1..4 and anything else,
        // including no selection, maps to 0. loadAllSettings and importSettings use the inverse
        // mapping, so all three switches must change together.
        switch(((RadioGroup)findViewById(R.id.rGroupTermType)).getCheckedRadioButtonId()){ //Определить выбранную радиокнопку
            case R.id.rButModelTermiSMP :iModelTerm = 1;
                break;
            case R.id.rButModelTermiCMP :iModelTerm = 2;
                break;
            case R.id.rButModelTermLink : iModelTerm = 3;
                break;
            case R.id.rButModelTermA8 : iModelTerm = 4;
                break;
            default :iModelTerm = 0;
                break;
        }
        editor.putString("TermType", String.valueOf(iModelTerm));

        editor.putString("TermId",((EditText)findViewById(R.id.eSetTextTermId)).getText().toString());

        EditText edUpdatesPath = (EditText)findViewById((R.id.eSetTextUpdatesPath));
        // An empty update path is replaced by the built-in default. Otherwise
        // StringHelper.checkForLastDelimiter is applied before storing, because checkAndGetUpdate
        // appends a file name directly to the base path.
        if(edUpdatesPath.getText().toString().isEmpty())
            editor.putString("UpdatesPath","http://updates.example/download/armCassa/");
        else
          editor.putString("UpdatesPath", StringHelper.checkForLastDelimiter(edUpdatesPath.getText().toString()));

        // Checkbox states are stored as strings from UtilHelper.getBoolStringValue.
        // loadAllSettings and importSettings treat only "1" as checked, so that helper must
        // produce "1" for true.
        editor.putString("SaveLogs", UtilHelper.getBoolStringValue(((CheckBox)findViewById(R.id.cBoxSaveLogs)).isChecked()));

        editor.putString("ExpLogs", UtilHelper.getBoolStringValue(((CheckBox)findViewById(R.id.cBoxExpLogs)).isChecked()));
        editor.putString("ExpNetDiagLog", UtilHelper.getBoolStringValue(((CheckBox)findViewById(R.id.cBoxExpNetDiagLogs)).isChecked()));  // выгружать или нет лог диагностики сети
        editor.putString("PathToLogs", StringHelper.delLastProbel(((EditText)findViewById(R.id.eSetTextPathToLogs)).getText().toString()));
        editor.putString("LogsLogin", StringHelper.delLastProbel(((EditText)findViewById(R.id.eSetTextLogsLogin)).getText().toString()));
        editor.putString("LogsPwd", StringHelper.delLastProbel(((EditText)findViewById(R.id.eSetTextLogsPwd)).getText().toString()));

        editor.putString("IpNeedToPing", UtilHelper.getBoolStringValue(((CheckBox)findViewById(R.id.cBoxIpNeedToPing)).isChecked()));
        editor.putString("IpAddrToPing",((EditText)findViewById(R.id.eSetTextIpAddrToPing)).getText().toString());

        editor.putString("WwwNeedToPing", UtilHelper.getBoolStringValue(((CheckBox)findViewById(R.id.cBoxWwwNeedToPing)).isChecked()));

        EditText edWwwAddr = (EditText)findViewById((R.id.eSetTextWwwAddrToPing));
        // Empty address or port fields fall back to built-in defaults, so the ping keys always
        // hold a non-empty value after a save.
        if(edWwwAddr.getText().toString().isEmpty())
            editor.putString("WwwAddrToPing","http://203.0.113.10");
        else
          editor.putString("WwwAddrToPing",edWwwAddr.getText().toString());

        EditText edWwwPort = (EditText)findViewById((R.id.eSetTextWwwPortToPing));
        if(edWwwPort.getText().toString().isEmpty())
            editor.putString("WwwPortToPing","30000");
        else
          editor.putString("WwwPortToPing",edWwwPort.getText().toString());

        // Empty storage-days field stores "50", the same default loadAllSettings shows when the
        // key is absent.
        String strMaxSmSave = ((EditText)findViewById(R.id.eSetTextMaxSmSave)).getText().toString();
        if(!strMaxSmSave.isEmpty())
            editor.putString("MaxSmSave", strMaxSmSave);
        else
            editor.putString("MaxSmSave", "50"); // По умолчанию - 50

        // commit writes synchronously and reports success. Save, Updates and Export all branch on
        // this return value.
        if(editor.commit()) {
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        }
        else {
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
        }
        return false;
    }

    /**
     * Returns the selected model as a string. Any exception from the radio lookup is logged and
     * turned into "0".
     */
    private String getStrNumModelKkm() {
        int iModelKKM = 0;
        try {
            iModelKKM = getModelOnRGSelect();
        }
        catch(Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        return String.valueOf(iModelKKM);
    }

   /**
    * Dispatches every settings button by view id. Save finishes with RESULT_OK only when
    * saveSettings succeeded, otherwise the screen stays open. Cancel asks FullScrMain to re-read
    * the KKM and additional parameters, then finishes with RESULT_CANCELED. Both results carry
    * STR_RESULT_SETTINGS = 130.
    */
   private void btnSettingsButton(View view) {
        switch (view.getId()) {
            case R.id.butSave :
                if (saveSettings()) {
                    FullScrMain.saveInfoToLogFile(55, "settings saved");
                    Intent intent = new Intent();
                    intent.putExtra("STR_RESULT_SETTINGS", 130);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.butCancel :
                FullScrMain.readKkmParams(getApplicationContext());
                FullScrMain.readDopParams(getApplicationContext());
                Intent intent1 = new Intent();
                intent1.putExtra("STR_RESULT_SETTINGS", 130);
                setResult(RESULT_CANCELED, intent1);
                finish();
                break;
            case R.id.butRegInfo :
                startActivity(new Intent(this, RegInfo.class));
                break;
            // Update: the static flags are reset, preferences are saved and dumped to the export
            // file, then checkUpdate(0) starts the version check. The check runs whatever the save
            // results were; those only choose the message shown.
            case R.id.butUpdates :
                needToUpdate = false;
                needToInstall = false;
                boolean isSaveOk = saveSettings();
                if(isSaveOk) {
                    if(saveSettingsToFile()) {
                        showMessage(getResources().getString(R.string.msgSettSaveGood), 2);
                    }
                    else {
                        showMessage(getResources().getString(R.string.msgSettSaveToFilePr), 1);
                    }
                }
                else {
                    showMessage(getResources().getString(R.string.msgSettSaveToFilePr), 5);
                }
                FullScrMain.saveInfoToLogFile(56, "update program pressed");
                checkUpdate(0);
                break;
            // The device search is refused when the fourth KKM option is selected. For models 0 to
            // 3 DeviceListActivity opens, and its result arrives in onActivityResult.
            case R.id.butSearchBt :
                FullScrMain.saveInfoToLogFile(57, "search bt pressed");
                if(getModelOnRGSelect() == 4) {
                    showMessage(getResources().getString(R.string.strMsgSrvChKkm), 5);
                    return;
                }
                Intent intentBt = new Intent(this, DeviceListActivity.class);
                startActivityForResult(intentBt, REQUEST_DEVICELIST);
                break;
            case R.id.butKkmParams :
                FullScrMain.saveInfoToLogFile(105, "kkm params pressed");
                // The current, possibly unsaved radio choice is put into progParams before the KKM
                // parameters are read and the KkmParams screen opens, so that screen follows the
                // on-screen selection.
                FullScrMain.progParams.put("ModelKkm",getStrNumModelKkm());
                FullScrMain.readKkmParams(getApplicationContext());
                startActivity(new Intent(this, KkmParams.class));
                break;
            case R.id.butSrvChParams :
                FullScrMain.saveInfoToLogFile(155, "kkm params pressed");
                FullScrMain.readDopParams(getApplicationContext());
                startActivity(new Intent(this, SrvChActivity.class));
                break;
            case R.id.butDopParams :
                FullScrMain.saveInfoToLogFile(116, "dop params pressed");
                FullScrMain.readDopParams(getApplicationContext());
                startActivity(new Intent(this, DopParams.class));
                break;
            case R.id.butExportSet :
                // Preferences are committed first, so the exported file reflects the form as of
                // this click. An export is attempted only after a successful commit.
                if(saveSettings()) {
                    if(saveSettingsToFile()) {
                        FullScrMain.saveInfoToLogFile(58, "settings saved to file");
                        showMessage(getResources().getString(R.string.msgSettSaveGood), 2);
                    }
                    else {
                        FullScrMain.saveInfoToLogFile(59, "settings not saved to file");
                        showMessage(getResources().getString(R.string.msgSettSaveToFilePr), 1);
                    }
                }
                else {
                    showMessage(getResources().getString(R.string.msgSettSaveToFilePr), 5);
                }
                break;
            case R.id.butImportSet :
                FullScrMain.saveInfoToLogFile(60, "import settings pressed");
                // Import goes through a Yes/No confirmation and changes only the form. Nothing is
                // stored until Save or Export.
                readSettingsFromFile();
                break;
            case R.id.butExportLogs :
                FullScrMain.saveInfoToLogFile(61, "export logs pressed");
                exportLogFiles();
                break;
            case R.id.butDelLogFiles :
                FullScrMain.saveInfoToLogFile(62, "del log files pressed");
                delLogFiles();
                break;
            case R.id.butImpExpParams :
                FullScrMain.saveInfoToLogFile(183, "imp exp params pressed");
                startActivity(new Intent(this, ImportExportParams.class));
                break;
            case R.id.butEtkParams :
                FullScrMain.saveInfoToLogFile(188, "ETK settings pressed");
                startActivity(new Intent(this, EtkParams.class));
                break;
            case R.id.butScannerParams :
                FullScrMain.saveInfoToLogFile(203, "Scanner settings pressed");
                startActivity(new Intent(this, ScanCameraParamsActivity.class));
                break;
            case R.id.butRalmedexParams :
                FullScrMain.saveInfoToLogFile(211, "beznal params pressed");
                startActivity(new Intent(this, RalmedexParams.class));
                break;
            default: break;
        }
    }

   /**
    * Fills every form control from FullScrMain.progParams, using a fixed default for each absent
    * key. When the map is null it returns before touching any view, leaving the layout's own
    * values. ModelKkm and TermType go through Integer.valueOf, so they must hold numbers.
    */
   private void loadAllSettings() {
        if (FullScrMain.progParams == null) {
            return;
        }

        EditText tmpEdit;

        tmpEdit = (EditText) findViewById(R.id.eSetTextNameOrg);
        if(FullScrMain.progParams.containsKey("NameOrg")) {
            tmpEdit.setText(FullScrMain.progParams.get("NameOrg"));
        } else {tmpEdit.setText(getResources().getString(R.string.strNameOrg));}

       tmpEdit = (EditText) findViewById(R.id.eSetTextMagNum);
        if(FullScrMain.progParams.containsKey("MagNum")) {
            tmpEdit.setText(FullScrMain.progParams.get("MagNum"));
        } else {tmpEdit.setText("1");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextCassaNum);
        if(FullScrMain.progParams.containsKey("CassaNum")) {
            tmpEdit.setText(FullScrMain.progParams.get("CassaNum"));
        } else {tmpEdit.setText("1");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextDefPodr);
        if(FullScrMain.progParams.containsKey("DefPodrNum")) {
            tmpEdit.setText(FullScrMain.progParams.get("DefPodrNum"));
        } else {tmpEdit.setText("1");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextMaxTovLimit);
        if(FullScrMain.progParams.containsKey("MaxTovLimit")) {
            tmpEdit.setText(FullScrMain.progParams.get("MaxTovLimit"));
        } else {tmpEdit.setText("100");}

        int iModelKKM = 0;
        RadioGroup tmpRadioGroup = ((RadioGroup)findViewById(R.id.rGroupModelKkm));

        if(FullScrMain.progParams.containsKey("ModelKkm")) {
            iModelKKM = Integer.valueOf(FullScrMain.progParams.get("ModelKkm"));
        }

        // Inverse of getModelOnRGSelect: 0 to 4 select the matching option. Any other number
        // leaves the group as the layout set it.
        switch(iModelKKM) {
            case 0 : tmpRadioGroup.check(R.id.rButModelKkmNotConnected);
                break;
            case 1 : tmpRadioGroup.check(R.id.rButModelKkmZebra);
                break;
            case 2 : tmpRadioGroup.check(R.id.rButModelKkmAtol);
                break;
            case 3 : tmpRadioGroup.check(R.id.rButModelKkmZebra54);
                break;
            case 4 : tmpRadioGroup.check(R.id.rButModelKkmSrvCh);
                break;
            default:
                break;
        }
        // The stored address is appended to the label text from the layout as ": address". A
        // present but empty key leaves the label untouched. An absent key appends the
        // not-connected text.
        TextView tViewZebraBTAddr = (TextView)findViewById(R.id.tViewZebraBTAddr);
        if(FullScrMain.progParams.containsKey("Zebra_BT_Addr")) {
            if(!FullScrMain.progParams.get("Zebra_BT_Addr").isEmpty()) {
                tViewZebraBTAddr.setText(tViewZebraBTAddr.getText().toString() + ": " + FullScrMain.progParams.get("Zebra_BT_Addr"));
            }
        } else {
            tViewZebraBTAddr.setText(tViewZebraBTAddr.getText().toString() + ": " + getResources().getString(R.string.strKkmNotConnected));
        }


        int iModelTerm = 0;
        RadioGroup tmpRadioGroupOfTerm = ((RadioGroup)findViewById(R.id.rGroupTermType));
        if(FullScrMain.progParams.containsKey("TermType")) {
            iModelTerm = Integer.valueOf(FullScrMain.progParams.get("TermType"));
        }

        switch(iModelTerm) {
            case 0 : tmpRadioGroupOfTerm.check(R.id.rButModelTermNotConnected);
                break;
            case 1 : tmpRadioGroupOfTerm.check(R.id.rButModelTermiSMP);
                break;
            case 2 : tmpRadioGroupOfTerm.check(R.id.rButModelTermiCMP);
                break;
            case 3 : tmpRadioGroupOfTerm.check(R.id.rButModelTermLink);
                break;
            case 4 : tmpRadioGroupOfTerm.check(R.id.rButModelTermA8);
                break;
            default:
                break;
        }

       tmpEdit = (EditText)findViewById(R.id.eSetTextTermId);
        if(FullScrMain.progParams.containsKey("TermId")) {
            tmpEdit.setText(FullScrMain.progParams.get("TermId"));
        } else {tmpEdit.setText("40000128");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextUpdatesPath);
        if(FullScrMain.progParams.containsKey("UpdatesPath")) {
            tmpEdit.setText(FullScrMain.progParams.get("UpdatesPath"));
        } else {tmpEdit.setText("http://updates.example/download/armCassa/");}


        // Only the exact string "1" checks a box. When a key is absent, SaveLogs and ExpLogs
        // default to unchecked while ExpNetDiagLog, IpNeedToPing and WwwNeedToPing default to
        // checked.
        CheckBox tmCbox = (CheckBox)findViewById(R.id.cBoxSaveLogs);
        if(FullScrMain.progParams.containsKey("SaveLogs")) {
            if(FullScrMain.progParams.get("SaveLogs").equals("1"))
                tmCbox.setChecked(true);
            else
                tmCbox.setChecked(false);
        } else {
            tmCbox.setChecked(false); // Default !!!!!!
        }

        tmCbox = (CheckBox)findViewById(R.id.cBoxExpLogs);
        if(FullScrMain.progParams.containsKey("ExpLogs")) {
            if(FullScrMain.progParams.get("ExpLogs").equals("1"))
                tmCbox.setChecked(true);
            else
                tmCbox.setChecked(false);
        } else {
            tmCbox.setChecked(false); // Default !!!!!!
        }

        tmCbox = (CheckBox)findViewById(R.id.cBoxExpNetDiagLogs);
        if(FullScrMain.progParams.containsKey("ExpNetDiagLog")) {
            if(FullScrMain.progParams.get("ExpNetDiagLog").equals("1"))
                tmCbox.setChecked(true);
            else
                tmCbox.setChecked(false);
        } else {
            tmCbox.setChecked(true); // Default !!!!!!
        }

        // An absent log path gets a built-in default share path. An absent login or password
        // becomes empty, which the export thread treats as anonymous access.
        tmpEdit = (EditText) findViewById(R.id.eSetTextPathToLogs);
        if(FullScrMain.progParams.containsKey("PathToLogs")) {
            tmpEdit.setText(FullScrMain.progParams.get("PathToLogs"));
        } else {tmpEdit.setText("192.168.0.44/Obmen/Logs");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextLogsLogin);
        if(FullScrMain.progParams.containsKey("LogsLogin")) {
            tmpEdit.setText(FullScrMain.progParams.get("LogsLogin"));
        } else {tmpEdit.setText("");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextLogsPwd);
        if(FullScrMain.progParams.containsKey("LogsPwd")) {
            tmpEdit.setText(FullScrMain.progParams.get("LogsPwd"));
        } else {tmpEdit.setText("");}


        tmCbox = (CheckBox)findViewById(R.id.cBoxIpNeedToPing);
        if(FullScrMain.progParams.containsKey("IpNeedToPing")) {
            if(FullScrMain.progParams.get("IpNeedToPing").equals("1"))
                tmCbox.setChecked(true);
            else
                tmCbox.setChecked(false);
        } else {
            tmCbox.setChecked(true); // Default !!!!!!
        }

        tmpEdit = (EditText) findViewById(R.id.eSetTextIpAddrToPing);
        if(FullScrMain.progParams.containsKey("IpAddrToPing")) {
            tmpEdit.setText(FullScrMain.progParams.get("IpAddrToPing"));
        } else {tmpEdit.setText("203.0.113.20");}

        tmCbox = (CheckBox)findViewById(R.id.cBoxWwwNeedToPing);
        if(FullScrMain.progParams.containsKey("WwwNeedToPing")) {
            if(FullScrMain.progParams.get("WwwNeedToPing").equals("1"))
                tmCbox.setChecked(true);
            else
                tmCbox.setChecked(false);
        } else {
            tmCbox.setChecked(true); // Default !!!!!!
        }

        tmpEdit = (EditText) findViewById(R.id.eSetTextWwwAddrToPing);
        if(FullScrMain.progParams.containsKey("WwwAddrToPing")) {
            tmpEdit.setText(FullScrMain.progParams.get("WwwAddrToPing"));
        } else {tmpEdit.setText("http://203.0.113.10");}

        tmpEdit = (EditText) findViewById(R.id.eSetTextWwwPortToPing);
        if(FullScrMain.progParams.containsKey("WwwPortToPing")) {
            tmpEdit.setText(FullScrMain.progParams.get("WwwPortToPing"));
        } else {tmpEdit.setText("30000");}

        // Same "50" default that saveSettings stores for an empty field.
        tmpEdit = (EditText) findViewById(R.id.eSetTextMaxSmSave);
        if(FullScrMain.progParams.containsKey("MaxSmSave")) {
            tmpEdit.setText(FullScrMain.progParams.get("MaxSmSave"));
        } else {tmpEdit.setText("50");} // По умолчанию - 50
    }

    /**
     * Dumps every stored preference to FILENAME_EXP_SET as one "key=value" line each, in the map's
     * iteration order. An existing file is deleted and rewritten. Any exception returns false
     * after logging. Because importSettings splits lines on '=', a value containing '=' is written
     * but is skipped when the file is read back.
     */
    private boolean saveSettingsToFile() {
        Map<String, ?> tmpMap = mSettings.getAll();
        File dirSd = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        File sdFile = new File(dirSd, FILENAME_EXP_SET);
        BufferedWriter bwWriter;
        try {
             if(sdFile.exists()) {
                 try { sdFile.delete();}
                 catch (Exception e) {
                     LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                     showMessage(getResources().getString(R.string.errDelSettFile), 5);
                     return false;
                 }
             }

             bwWriter = new BufferedWriter(new FileWriter(sdFile));

             for (Map.Entry<String, ?> entry : tmpMap.entrySet()) {
                  // toString is applied to each value, so non-string preferences are written in
                  // their string form.
                  bwWriter.write(entry.getKey() + "=" + entry.getValue().toString());
                  bwWriter.newLine();
             }
             bwWriter.close();
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation before overwriting the form with file contents. The dialog cannot be
     * cancelled by back or outside touch; Yes runs importSettings and No does nothing.
     */
    private void readSettingsFromFile() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this,R.style.StyledDialog);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgQuestion));
        title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        adb.setCustomTitle(title);
        adb.setCancelable(false);
        adb.setMessage(getResources().getString(R.string.msgImportSet));

        adb.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                importSettings();
            }
        });

        adb.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if(!isOnPauseSignaled)
          currentDialog = adb.show();
    }

    /**
     * Reads the whole export file into a list first, closing the reader before any view changes.
     * It then applies each recognised key to its form control. A missing file, a read error or an
     * empty file each show a message and return with the form unchanged. Unknown keys are ignored
     * and, for a repeated key, the last line wins. Example: the line "CassaNum=3" sets the cash
     * desk field to "3".
     */
    private void importSettings() {
        File dirSd = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        String strSett = "";
        List<String> commList = new ArrayList<String>();
        File sdFile = new File(dirSd, FILENAME_EXP_SET);
        try {
            if (!sdFile.exists()) { // Если файла с настройками нет
                showMessage(getResources().getString(R.string.errSettFileNotFound), 5);
                return;
            }
            BufferedReader brReader = new BufferedReader(new FileReader(sdFile));
            while ((strSett = brReader.readLine()) != null) {
                commList.add(strSett);
            }
            brReader.close();
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            showMessage(getResources().getString(R.string.errReadSettFile), 5);
            return;
        }

        if (commList.size() == 0) {
            showMessage(getResources().getString(R.string.errSettFileNoData), 4);
            return;
        }

        for (int i = 0; i < commList.size(); i++) {
            String curString = commList.get(i);
            if(curString.isEmpty())
                continue;
            // split drops trailing empty parts. "MagNum=" yields one part and "a=b=c" yields
            // three, so both lines are skipped and the field keeps its current value.
            String[] paramPair = curString.split("=");
            if(paramPair.length != 2)
                continue;
            if (paramPair[0].equals("MagNum")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextMagNum);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("1");
                continue;
            }
            if (paramPair[0].equals("CassaNum")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextCassaNum);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("1");
                continue;
            }
            if (paramPair[0].equals("DefPodrNum")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextDefPodr);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("1");
                continue;
            }
            if (paramPair[0].equals("MaxTovLimit")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextMaxTovLimit);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("100");
                continue;
            }

            // A non-numeric model is logged and treated as 0, selecting the not-connected option.
            // Numbers outside 0..4 leave the radio group unchanged.
            if (paramPair[0].equals("ModelKkm")) {
                RadioGroup tmpRadioGroup = ((RadioGroup)findViewById(R.id.rGroupModelKkm));
                int iModelKKM = 0;
                if(!paramPair[1].isEmpty()) {
                    try {iModelKKM = Integer.valueOf(paramPair[1]);}
                    catch(Exception e) {
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    }
                }
                switch(iModelKKM) {
                    case 0 : tmpRadioGroup.check(R.id.rButModelKkmNotConnected);
                        break;
                    case 1 : tmpRadioGroup.check(R.id.rButModelKkmZebra);
                        break;
                    case 2 : tmpRadioGroup.check(R.id.rButModelKkmAtol);
                        break;
                    case 3 : tmpRadioGroup.check(R.id.rButModelKkmZebra54);
                        break;
                    case 4 : tmpRadioGroup.check(R.id.rButModelKkmSrvCh);
                        break;
                    default:
                        break;
                }
                continue;
            }
            // An address line only rewrites the label text. The stored address is unchanged until
            // the form is saved, and saveSettings writes the address key only when the label shows
            // the bare label text.
            if (paramPair[0].equals("Zebra_BT_Addr")) {
                if(!paramPair[1].isEmpty())
                    ((TextView)findViewById(R.id.tViewZebraBTAddr)).setText(getResources().getString(R.string.str_ZebraBTAddr) + ": " + paramPair[1]);
                else
                  ((TextView)findViewById(R.id.tViewZebraBTAddr)).setText(getResources().getString(R.string.str_ZebraBTAddr) + ": " + getResources().getString(R.string.strKkmNotConnected));
                continue;
            }
            if (paramPair[0].equals("TermType")) {
                RadioGroup tmpRadioGroup = ((RadioGroup)findViewById(R.id.rGroupTermType));
                int iModelTerm = 0;
                if(!paramPair[1].isEmpty()) {
                    try {iModelTerm = Integer.valueOf(paramPair[1]);}
                    catch(Exception e) {
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    }
                }
                switch(iModelTerm) {
                    case 0 : tmpRadioGroup.check(R.id.rButModelTermNotConnected);
                        break;
                    case 1 : tmpRadioGroup.check(R.id.rButModelTermiSMP);
                        break;
                    case 2 : tmpRadioGroup.check(R.id.rButModelTermiCMP);
                        break;
                    case 3 : tmpRadioGroup.check(R.id.rButModelTermLink);
                        break;
                    case 4 : tmpRadioGroup.check(R.id.rButModelTermA8);
                        break;
                    default:
                        break;
                }
                continue;
            }
            if (paramPair[0].equals("TermId")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextTermId);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("40000128");
                continue;
            }
            if (paramPair[0].equals("UpdatesPath")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextUpdatesPath);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("http://updates.example/download/armCassa/");
                continue;
            }
            if (paramPair[0].equals("NameOrg")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextNameOrg);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText(getResources().getString(R.string.strNameOrg));
                continue;
            }
            // Any non-empty value other than "1" unchecks the box.
            if (paramPair[0].equals("SaveLogs")) {
                CheckBox tmpCB = (CheckBox) findViewById(R.id.cBoxSaveLogs);
                if(!paramPair[1].isEmpty()) {
                    if(paramPair[1].equals("1"))
                        tmpCB.setChecked(true);
                    else
                        tmpCB.setChecked(false);
                }
                else
                  tmpCB.setChecked(true);
                continue;
            }
            if (paramPair[0].equals("ExpLogs")) {
                CheckBox tmpCB = (CheckBox) findViewById(R.id.cBoxExpLogs);
                if(!paramPair[1].isEmpty()) {
                    if(paramPair[1].equals("1"))
                        tmpCB.setChecked(true);
                    else
                        tmpCB.setChecked(false);
                }
                else
                    tmpCB.setChecked(true);
                continue;
            }
            if (paramPair[0].equals("ExpNetDiagLog")) {
                CheckBox tmpCB = (CheckBox) findViewById(R.id.cBoxExpNetDiagLogs);
                if(!paramPair[1].isEmpty()) {
                    if(paramPair[1].equals("1"))
                        tmpCB.setChecked(true);
                    else
                        tmpCB.setChecked(false);
                }
                else
                    tmpCB.setChecked(true);
                continue;
            }
            if (paramPair[0].equals("PathToLogs")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextPathToLogs);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("");
                continue;
            }
            if (paramPair[0].equals("LogsLogin")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextLogsLogin);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("");
                continue;
            }
            if (paramPair[0].equals("LogsPwd")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextLogsPwd);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("");
                continue;
            }
            if (paramPair[0].equals("IpNeedToPing")) {
                CheckBox tmpCB = (CheckBox) findViewById(R.id.cBoxIpNeedToPing);
                if(!paramPair[1].isEmpty()) {
                    if(paramPair[1].equals("1"))
                        tmpCB.setChecked(true);
                    else
                        tmpCB.setChecked(false);
                }
                else
                    tmpCB.setChecked(true);
                continue;
            }
            if (paramPair[0].equals("IpAddrToPing")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextIpAddrToPing);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("203.0.113.20");
                continue;
            }
            if (paramPair[0].equals("WwwNeedToPing")) {
                CheckBox tmpCB = (CheckBox) findViewById(R.id.cBoxWwwNeedToPing);
                if(!paramPair[1].isEmpty()) {
                    if(paramPair[1].equals("1"))
                        tmpCB.setChecked(true);
                    else
                        tmpCB.setChecked(false);
                }
                else
                    tmpCB.setChecked(true);
                continue;
            }
            if (paramPair[0].equals("WwwAddrToPing")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextWwwAddrToPing);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("http://203.0.113.10");
                continue;
            }
            if (paramPair[0].equals("WwwPortToPing")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextWwwPortToPing);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("30000");
                continue;
            }

            if (paramPair[0].equals("MaxSmSave")) {
                EditText editTmp = (EditText) findViewById(R.id.eSetTextMaxSmSave);
                if(!paramPair[1].isEmpty())
                    editTmp.setText(paramPair[1]);
                else
                    editTmp.setText("50");
                continue;
            }

        }
        // The success message appears whenever the file had at least one line, even if no line
        // matched a known key.
        commList.clear();
        showMessage(getResources().getString(R.string.msgSettImpGood), 2);
    }

    /**
     * Restores the address label to its bare text, dropping the ": address" suffix. The stored
     * address is cleared only when saveSettings later sees this exact text.
     */
    private void tViewOnClick(View v) {
        switch(v.getId()) {
            case R.id.tViewZebraBTAddr :
                TextView tViewZebraBTAddr = (TextView)findViewById(R.id.tViewZebraBTAddr);
                tViewZebraBTAddr.setText(getResources().getText(R.string.str_ZebraBTAddr));
                break;
            default :
                break;
        }
    }

    /**
     * TYPE 0 shows a plain short toast. Any other TYPE is passed unchanged to
     * UtilHelper.displayToast, which decides the styling. Every message is also written to the
     * debug log under infoMarker.
     */
    private void showMessage(String str, int TYPE ) {
        if (TYPE == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            UtilHelper.displayToast(getApplicationContext(), str, TYPE, Toast.LENGTH_SHORT);
        }
        LOG.debug(infoMarker, str);
    }

    //*****************************UPDATES******************************************
    private static String infoMarkerText = "Info";
    /**
     * Markers separate routine flow messages (infoMarker) from errors and notable events
     * (noteMarker) in the log output.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Set by analizeForNewVer when a newer version exists. The mode-0 completion receiver reads
     * it, resets it and then requests the APK download.
     */
    private static boolean needToUpdate;
    /**
     * DownloadManager obtained in checkAndGetUpdate. The polling thread queries through it and the
     * cancel path calls remove on it.
     */
    private static DownloadManager manager;
    /**
     * Completion receiver of the current download. It is set to null after it is unregistered, and
     * onDestroy unregisters it only while it is non-null.
     */
    private BroadcastReceiver onComplete;
    private Uri uri;
    /**
     * Last failure text shown by the poller, rebuilt from Ping.checkStatus on each failure.
     */
    private static String msgToShow = "";
    /**
     * Written by the polling thread when the download succeeds with a non-empty local path, and
     * read by the mode-1 receiver to decide whether to install.
     */
    private static boolean needToInstall;
    /**
     * Id of the latest enqueued download. The poller filters its query by it and the receiver
     * ignores completion broadcasts for any other id.
     */
    private static long downloadId;
    private static Handler mHandler;

    /**
     * The mode argument is only logged. Without Wi-Fi, a dialog asks whether to download over the
     * mobile network: Yes posts message 0 and No shows a cancellation toast. With Wi-Fi, message 0
     * is posted at once, so the version-file download starts without asking.
     */
    private void checkUpdate(int mode) {
        LOG.debug(infoMarker, "checkUpdate mode = " + String.valueOf(mode));
        if(!checkWifi(false)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
            alertDialogBuilder.setIcon(R.drawable.ic_launcher);

            // create a TextView programmatically and add it to the dialog
            TextView tvDialogTitle = new TextView(this);

            tvDialogTitle.setText(getResources().getString(R.string.msgQuestion));
            tvDialogTitle.setBackgroundColor(Color.DKGRAY);
            tvDialogTitle.setPadding(10, 10, 10, 10);
            tvDialogTitle.setGravity(Gravity.CENTER);
            tvDialogTitle.setTextColor(Color.CYAN);
            tvDialogTitle.setTextSize(20);
            alertDialogBuilder.setCustomTitle(tvDialogTitle);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParameters.setMargins(3, 3, 3, 3);
            ll.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

            TextView tvMessage = new TextView(this);
            tvMessage.setTextAppearance(this, R.style.shadoweffectWhite);
            tvMessage.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
            tvMessage.setText(getResources().getString(R.string.msgWFnAvUpdCell));
            int iTVSize = 3;
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Message text height in pixels is densityDpi * 30 / 254, about 3 mm. At 320 dpi that
            // is 9600 / 254 = 37 px after integer division.
            iTVSize = (((int) (outMetrics.densityDpi * 3 * 10 / 254))
            );  // 1 inch = 2.54 cm 1 cm = 10 mm
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTVSize);
            tvMessage.setGravity(Gravity.CENTER);
            ll.addView(tvMessage);

            alertDialogBuilder.setView(ll);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.msgYes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Posting to mHandler instead of calling checkAndGetUpdate directly
                            // lets this click handler return and the dialog close before the
                            // download setup runs.
                            mHandler.sendEmptyMessage(0);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.msgNo),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showMessage(getResources().getString(R.string.msgActionCanceled), 3);
                        }
                    });
            if(!isOnPauseSignaled)
                currentDialog = alertDialogBuilder.show();
        }
        else
          mHandler.sendEmptyMessage(0);
    }

    /**
     * Downloads one update file and reacts when it finishes. Mode 0 fetches the version file
     * newdata.upd and mode 1 fetches the APK. Steps in order: build and show a progress dialog,
     * delete any old target file, build the URL from the form, make sure the system download
     * provider is enabled, enqueue the request, start a poller thread for progress and status, and
     * register a completion receiver. The receiver either checks the version and chains into mode
     * 1, or installs the APK and finishes the activity.
     */
    private void checkAndGetUpdate(final int mode) {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        // A local dialog, distinct from the progressDialog field. It is closed by the cancel
        // confirmation, by the receiver, or on the early returns below; onPause does not reach it.
        final ProgressDialog progressDialog =  new ProgressDialog(this, R.style.CustomAlertDialogStyle);
        TextView tvDialogTitle= new TextView(this);
        tvDialogTitle.setText(getResources().getString(R.string.msgUpdateLoading));
        tvDialogTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        tvDialogTitle.setPadding(10,10,10,15);
        tvDialogTitle.setGravity(Gravity.CENTER);
        tvDialogTitle.setTextColor(Color.WHITE);
        tvDialogTitle.setTextSize(20);
        progressDialog.setCustomTitle(tvDialogTitle);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar,getApplicationContext().getTheme()));
        } else {
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.seek_bar));
        }
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.drawable.ic_launcher);

        // Cancel asks for confirmation. Yes closes the progress dialog, unregisters the receiver
        // and removes the download. No shows the progress dialog again, because pressing a dialog
        // button has already dismissed it.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this, R.style.StyledDialog);
                TextView title = new TextView(SettingsActivity.this);
                title.setText(getResources().getString(R.string.msgStopUpdLoading));
                title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                adb.setCustomTitle(title);

                adb.setCancelable(false);

                adb.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if(progressDialog != null) {
                            LOG.debug(infoMarker, "progressDialog dismiss (5) ");
                            progressDialog.dismiss();
                        }

                        if(onComplete != null) {
                            try {
                                // отрегистрируем ресивер
                                unregisterReceiver(onComplete);
                                onComplete = null;
                            }
                            catch (Exception e) {
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            }
                        }

                        if(manager != null) {
                            // remove cancels the job and deletes its file. The poller's next query
                            // then finds no row and its loop ends.
                            manager.remove(downloadId);
                        }
                        dialog.cancel();
                    }
                });
                adb.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.show();
                        dialog.cancel();
                    }
                });

                if(!isOnPauseSignaled)
                  currentDialog = adb.show();
            }
        });

        progressDialog.setProgress(0);
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Once the dialog is visible and its button has real dimensions,
                // UtilHelper.setOptimizedSizeOfTextRetInt is called with the button's height and
                // width, and its return value becomes the text size in pixels.
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE),progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getHeight(),progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getWidth()));
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
        });

        LOG.debug(infoMarker, "checkUpdate before show progress dialog ");
       // Shown only when the activity is not paused and the dialog is not already visible.
       if(!isOnPauseSignaled) if(!progressDialog.isShowing()) progressDialog.show();

        File dirSd = FileHelper.getDirSdPath(FileHelper.DirTemp);

        LOG.debug(infoMarker, "checkUpdate File ");
        final File sdFile;
        // The same file name is used for the local target and appended to the URL, so the server
        // must host files under exactly these two names.
        if(mode == 1) {
            sdFile = new File(dirSd, "ArmCassa_Example_release.apk");
        }
        else {
            sdFile = new File(dirSd, "newdata.upd");
        }

        try {
            // Any leftover file at the target path is deleted before the new download is queued to
            // it. If the delete throws, the user gets a message and no download is queued.
            if(sdFile.exists()) { // Если файл присутствует
                LOG.debug(infoMarker, "checkUpdate File exist");
                // удаляем его
                sdFile.delete();
            }
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            showMessage(getResources().getString(R.string.errDelUpdateFileSd), 5);
            LOG.debug(infoMarker, "progressDialog dismiss (6) ");
            progressDialog.dismiss();
            return;
        }

        String destination = sdFile.getAbsolutePath();
        LOG.debug(infoMarker, "destination = " + destination);
        uri = Uri.parse("file://" + destination);

        EditText edUpdatesPath = (EditText)findViewById((R.id.eSetTextUpdatesPath));
        String url;
        // The base URL comes from the form field as typed, not from preferences, with the built-in
        // default when empty. The file name is appended directly: a base ending in '/' plus
        // "newdata.upd" gives base/newdata.upd, while a base without '/' is joined with no
        // separator.
        if(edUpdatesPath.getText().toString().isEmpty())
            url = "http://updates.example/download/armCassa/";
        else
          url = edUpdatesPath.getText().toString();

        url += sdFile.getName();
        LOG.debug(infoMarker, "url checkAndGetUpdate = " + url);

        // The system download provider package can be disabled by the user. In any of the three
        // disabled states the download is abandoned and that package's app details screen opens so
        // it can be re-enabled. If that screen cannot be resolved, the general application list
        // opens instead.
        int iStateDownMan = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        if(iStateDownMan == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
           iStateDownMan == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
           iStateDownMan == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {

            showMessage(getResources().getString(R.string.msgDownloadManDisabled), 5);
            LOG.debug(infoMarker, "progressDialog dismiss (3) ");
            progressDialog.dismiss();
            LOG.debug(infoMarker, "DownloadManager disabled");

            try {
                // setup some intents for users
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {// in case if this intent will not be resolved to any activity
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));// show main application manager
            }
            return;
        }


        // Allowed over mobile data and Wi-Fi but not while roaming, with a visible notification
        // titled with the app name.
        Uri Download_Uri = Uri.parse(url);
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setDestinationUri(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //set the network state, you can Download only on Wifi or mobile data network.

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        // now, you can set some parameters
        request.setTitle(this.getString(R.string.app_name));
        request.setDescription(getResources().getString(R.string.msgUpdLoading));

        LOG.debug(infoMarker, "url = " + url);

        // enqueue returns the job id. It is stored statically so the poller and the receiver can
        // match this job.
        downloadId = manager.enqueue(request);

        // опрашиваем DownloadManager, пока загрузка не завершится
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                LOG.debug(infoMarker, "checkUpdate Thread ");
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    final Cursor cursor = manager.query(q);

                    if (cursor.moveToFirst()) {
                        int currUrlProgBytes = 0;
                        int currUrlSizeBytes = 0;
                        int iStatusIndx = 0;
                        int iReasonIndx = 0;
                        int iStatus = 0;
                        int iReason = 0;
                        String strPathToRcvFile = "";
                        String strPathToFile = "";
                        String strMsg = "";
                        int iProgressReceiv = 0;

                        try {
                            currUrlProgBytes = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            currUrlSizeBytes = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            iStatusIndx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        }
                        catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            cursor.close();
                            break;
                        }
                        try {
                            iStatus = cursor.getInt(iStatusIndx);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            break;
                        }
                        try {
                            iReasonIndx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            cursor.close();
                            break;
                        }
                        iReason = cursor.getInt(iReasonIndx);
                        String strReason = Ping.getReasonTextOnFailed(iReason);

                        // On failure the reason code is turned into text by
                        // Ping.getReasonTextOnFailed for the log. needToInstall is cleared so the
                        // receiver will not install.
                        if ((iStatus == DownloadManager.STATUS_FAILED)) {
                            needToInstall = false;
                            strMsg = "STATUS_FAILED " + strReason;
                            LOG.debug(infoMarker, "download status = STATUS_FAILED: " + String.valueOf(iStatus) + " reason = " + strReason);
                            downloading = false;
                        }
                        if ((iStatus == DownloadManager.STATUS_RUNNING)) {
                            strMsg = "STATUS_RUNNING";
                        }
                        if ((iStatus == DownloadManager.STATUS_PENDING)) {
                            strMsg = "STATUS_PENDING";
                        }
                        if ((iStatus == DownloadManager.STATUS_PAUSED)) {
                            strMsg = "STATUS_PAUSED " + strReason;
                            LOG.debug(infoMarker, "download status = STATUS_PAUSED: " + String.valueOf(iStatus) + " reason = " + strReason);

                        }
                        // On success the local URI is converted to an absolute path. needToInstall
                        // becomes true only when that path is non-empty.
                        if ((iStatus == DownloadManager.STATUS_SUCCESSFUL)) {
                            LOG.debug(infoMarker, "download status SUCCESSFUL = " + String.valueOf(iStatus));
                            downloading = false;
                            strPathToRcvFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            LOG.debug(infoMarker, "Path to rcv file = " + strPathToRcvFile);
                            if (strPathToRcvFile != null) {
                                strPathToFile = new File(Uri.parse(strPathToRcvFile).getPath()).getAbsolutePath();
                            }

                            if (!strPathToFile.isEmpty()) {
                                LOG.debug(infoMarker, "Путь к файлу = " + strPathToFile);
                                needToInstall = true;
                            } else {
                                needToInstall = false;
                            }
                        }
                        else
                            LOG.debug(infoMarker, "download status = " + String.valueOf(iStatus) + " reason = " + strReason);
                        // The multiplication is done in long so large files cannot overflow int.
                        // 3,000,000 of 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50 percent,
                        // while 30,000,000 * 100 in int would exceed 2^31 - 1. An unknown or zero
                        // total shows 0.
                        if (currUrlSizeBytes > 0) {
                            try {
                                iProgressReceiv = (int) (currUrlProgBytes * 100L / currUrlSizeBytes);
                            }
                            catch (Exception e) {
                                iProgressReceiv = 1;
                            }
                        } else {
                            iProgressReceiv = 0;
                        }

                        // Loop values are copied into finals so the UI Runnable can capture them.
                        final int finalProgressReceiv = iProgressReceiv;
                        final String finalStrMsg = strMsg;
                        final int finalStatus = iStatus;
                        final int finalReason = iReason;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Progress is set only when not paused. Pending status is not
                                // logged here, so repeated 200 ms polls in that state add nothing
                                // to the log.
                                if(!isOnPauseSignaled)
                                   progressDialog.setProgress(finalProgressReceiv);
                                if((!finalStrMsg.isEmpty()) && (finalStrMsg.indexOf("PENDING") < 0)) {
                                   LOG.debug(infoMarker, "status = " + finalStrMsg);
                                }

                                // Each failure poll shows a toast built from msgStatus and
                                // Ping.checkStatus, and that text is stored in msgToShow.
                                if (finalStatus == DownloadManager.STATUS_FAILED) {
                                    if (msgToShow.equals(getResources().getString(R.string.msgStatus) + Ping.checkStatus(finalStatus, finalReason))) {
                                        showMessage(msgToShow, 5);
                                    } else {
                                        msgToShow = getResources().getString(R.string.msgStatus) + Ping.checkStatus(finalStatus, finalReason);
                                        showMessage(msgToShow, 5);
                                    }
                                }
                            }
                        });

                        cursor.close();
                    } else {
                        cursor.close();
                        downloading = false;
                    }
                    // The 200 ms pause sets the poll rate. Interrupting the thread ends the loop.
                    try { Thread.sleep(200); } catch (InterruptedException e) { break; }
                }
            }
        }).start();

        // Completion broadcasts arrive for every download on the device, so only one whose
        // EXTRA_DOWNLOAD_ID equals downloadId is handled. mode is captured from the enclosing
        // call. In mode 1 the receiver closes the dialog, unregisters itself, installs the APK if
        // it is ready and its signature matches (otherwise shows an error), and finishes the
        // activity either way. In mode 0 it closes the dialog, unregisters itself, runs the
        // version check and, if an update is needed, posts message 1 to start the APK download.
        onComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctxt, Intent intent) {
                LOG.debug(infoMarker, "checkUpdate onReceive");
                long refIf = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(refIf == downloadId) {
                    LOG.debug(infoMarker, "checkUpdate refIf == downloadId ");
                    if(mode == 1) {
                        if (progressDialog != null) {
                            LOG.debug(infoMarker, "progressDialog dismiss (1) ");
                            progressDialog.dismiss();
                        }

                        try // отрегистрируем ресивер
                        {
                            unregisterReceiver(this);
                            onComplete = null;
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                        }

                        if (needToInstall && hasSameSignature(sdFile)) {
                            LOG.debug(infoMarker, "needToInstall = true");
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (Build.VERSION.SDK_INT < 24) {
                                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            } else {
                                installIntent.setDataAndType(FileProvider.getUriForFile(ctxt, ctxt.getApplicationContext().getPackageName() + ".provider", sdFile), "application/vnd.android.package-archive");
                            }

                            // Grants the installer read access to the content URI.
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            LOG.debug(noteMarker, "begin to install apk file. Path = " + sdFile.getAbsolutePath());
                            startActivity(installIntent);
                        } else {
                            showMessage(getResources().getString(R.string.msgUpdateErr), 5);
                        }
                        finish();
                    }
                    else {
                        if (progressDialog != null) {
                            LOG.debug(infoMarker, "progressDialog dismiss (2) ");
                            progressDialog.dismiss();
                        }

                        try // отрегистрируем ресивер
                        {
                            unregisterReceiver(this);
                            onComplete = null;
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                        }
                        analizeForNewVer();
                        if (needToUpdate) {
                            needToUpdate = false;
                            mHandler.sendEmptyMessage(1);

                        }
                    }
                }
            }
        };
        LOG.debug(infoMarker, "checkUpdate register receiver ");
        try {
            // Registered only after enqueue. Registration errors are logged, and without the
            // receiver no install or version check follows.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "checkUpdate err register receiver ");
        }

    }

    /**
     * Compares the signatures in the downloaded archive with those of the installed app.
     * Arrays.equals compares element by element, so count and order must both match. Missing
     * archive info, no signatures, or any exception returns false, which blocks the install.
     */
    private boolean hasSameSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                LOG.debug(noteMarker, "apk signature not found: " + apkFile.getAbsolutePath());
                return false;
            }
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            boolean same = ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
            if (!same) {
                LOG.debug(noteMarker, "apk signature does not match: " + apkFile.getAbsolutePath());
            }
            return same;
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return false;
        }
    }

    /**
     * FullScrMain.analizeForNewVersion decides whether an update exists. When it does,
     * needToUpdate is set and the available version is shown if FullScrMain.versionDostKObn is
     * non-empty. Otherwise msgVerNormal is shown.
     */
    private void analizeForNewVer() {
        if(FullScrMain.analizeForNewVersion(this)) {
            LOG.debug(infoMarker, "needToUpdate = true");
            needToUpdate = true;

            String msg = getResources().getString(R.string.msgCurVer) + " " + FullScrMain.versionDostKObn;

            if(!FullScrMain.versionDostKObn.isEmpty()) showMessage(msg, 3);

        }
        else showMessage(getResources().getString(R.string.msgVerNormal), 2);
    }



    /**
     * The four KKM options map to 1..4. No selection or an unknown id gives 0, the not-connected
     * value that loadAllSettings and importSettings map back.
     */
    private int getModelOnRGSelect() {
        int iModelKKM = 0;
        //Determine the selected radio button
        switch(((RadioGroup)findViewById(R.id.rGroupModelKkm)).getCheckedRadioButtonId()){
            case R.id.rButModelKkmZebra :iModelKKM = 1;
                break;
            case R.id.rButModelKkmAtol : iModelKKM = 2;
                break;
            case R.id.rButModelKkmZebra54 : iModelKKM = 3;
                break;
            case R.id.rButModelKkmSrvCh : iModelKKM = 4;
                break;
            default :iModelKKM = 0;
                break;
        }
        LOG.debug(infoMarker, "model in settings = " + String.valueOf(iModelKKM));
        return iModelKKM;
    }

    /**
     * The model is read from the radio group when the result arrives, not when the search started.
     * On RESULT_OK models 1 to 3 store the address while 0 and 4 ignore it. On RESULT_CANCELED
     * models 1 to 3 show none_found and 4 shows strMsgSrvChKkm.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug(infoMarker, "_request_ = " + String.valueOf(requestCode) + ", result: " + String.valueOf(resultCode));
        int iModelKKM = getModelOnRGSelect();
        LOG.debug(infoMarker, "iModel = " + String.valueOf(iModelKKM));
        switch (requestCode) {
            case REQUEST_DEVICELIST:
                if (resultCode == Activity.RESULT_OK) {
                    switch (iModelKKM) {
                        case 0:
                            break;
                        case 1:
                            saveBtAddress(data);
                            break;
                        case 2:
                            saveBtAddress(data);
                            break;
                        case 3:
                            saveBtAddress(data);
                            break;
                        default:
                            break;
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    switch (iModelKKM) {
                        case 0:
                            break;
                        case 1:
                            showMessage(getResources().getString(R.string.none_found), 5);
                            break;
                        case 2:
                            showMessage(getResources().getString(R.string.none_found), 5);
                            break;
                        case 3:
                            showMessage(getResources().getString(R.string.none_found), 5);
                            break;
                        case 4:
                            showMessage(getResources().getString(R.string.strMsgSrvChKkm), 3);
                            break;
                        default:
                            break;
                    }
                }
        }
    }

    /**
     * The picked address is stored at once, asynchronously with apply, and also put into
     * FullScrMain.progParams. It therefore persists even if the user later presses Cancel. A null
     * Intent does nothing, and an empty address shows none_paired.
     */
    private void saveBtAddress(Intent data) {
        if (data != null) {
            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            if (!address.isEmpty()) {
                showMessage(getResources().getString(R.string.str_ZebraBTAddr) + ": " + address, 3);
                LOG.debug(infoMarker, getResources().getString(R.string.str_ZebraBTAddr) + ": " + address);
                // Запоминаем
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("Zebra_BT_Addr", address);
                editor.apply();
                FullScrMain.progParams.put("Zebra_BT_Addr", address);
                ((TextView)findViewById(R.id.tViewZebraBTAddr)).setText(getResources().getString(R.string.str_ZebraBTAddr) + ": " + FullScrMain.progParams.get("Zebra_BT_Addr"));
            } else {
                showMessage(getResources().getString(R.string.none_paired), 5);
            }
        }
    }

    /**
     * DeviceHelper.checkWifi status 5 counts as connected. Statuses 1 and 2 return false and show
     * their messages only when chSettings is true. Any other status returns false silently. Both
     * callers here pass false, so no message appears from this method.
     */
    private boolean checkWifi(boolean chSettings) {
        boolean wifiActive = false;
        int wifiStatus = DeviceHelper.checkWifi(getApplicationContext());
        if(wifiStatus == 5) {
            wifiActive = true;
            LOG.debug(infoMarker, "checkUpdate wifi good ");
        } else if(wifiStatus == 1) {
            wifiActive = false;
            if(chSettings) { showMessage(getResources().getString(R.string.msgWiFiNotConn).toString(), 5); } // "Not connected to available Wi-Fi network";
        } else if(wifiStatus == 2) {
            wifiActive = false;
            if(chSettings) {showMessage(getResources().getString(R.string.msgWiFiIsOff).toString(), 1); } //"Wi-Fi is OFF";
        }
        return wifiActive;
    }
    //*****************************/UPDATES******************************************

    private void exportLogFiles() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);

        TextView tvDialogTitle = new TextView(this);

        tvDialogTitle.setText(getResources().getString(R.string.msgQuestion));
        tvDialogTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        tvDialogTitle.setPadding(10, 10, 10, 10);
        tvDialogTitle.setGravity(Gravity.CENTER);
        tvDialogTitle.setTextColor(Color.WHITE);
        tvDialogTitle.setTextSize(20);
        ad.setCustomTitle(tvDialogTitle);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParameters.setMargins(3, 3, 3, 3);
        ll.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

        TextView tvMessage = new TextView(this);
        String messageText = getResources().getString(R.string.msgExpLogFiles);
        tvMessage.setTextAppearance(this, R.style.shadoweffectWhite);
        tvMessage.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tvMessage.setText(messageText);

        int iTVSize = 4;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Text height is densityDpi * 380 / 2540 px, about 3.8 mm. At 320 dpi that is 121600 /
        // 2540 = 47 px.
        iTVSize = (((int) (outMetrics.densityDpi * 38 * 10 / 2540)
        ));  // 1 inch = 2.54 cm 1 cm = 10 mm
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTVSize);
        tvMessage.setGravity(Gravity.CENTER);
        ll.addView(tvMessage);

        ad.setView(ll);
        ad.setIcon(R.drawable.ic_launcher);
        ad.setCancelable(false);

        ad.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File dirSdLogs = FileHelper.getDirSdPath(FileHelper.DirCassaLog);
                File sdFile = dirSdLogs;
                exportLogFilesToDir(sdFile);
            }
        });
        ad.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showMessage(getResources().getString(R.string.msgActionCanceled), 4);
            }
        });
        if(!isOnPauseSignaled)
          currentDialog = ad.show();      // показываем
    }

    /**
     * Copies the local .log files to the SMB share named by progParams "PathToLogs", on a worker
     * thread behind a spinner dialog. Missing Wi-Fi only produces a warning, and the export
     * continues. A missing local directory is created and nothing is exported. No .log files, or
     * an empty share path, shows a message and returns before any dialog appears.
     */
    private void exportLogFilesToDir(File dirSdLogs) {
        boolean wifiActive = checkWifi(false);
        if(!wifiActive) {
            FullScrMain.saveInfoToLogFile(51, "wi-fi off, export logs continue");
            showMessage(getResources().getString(R.string.msgWiFiNotConn).toString(), 5);
        }
        File sdFile = dirSdLogs;
        File[] files;

        if (!sdFile.exists()) {
            showMessage(getResources().getString(R.string.msgLogFilesDirNotExist), 1);
            try { sdFile.mkdirs(); }
            catch (Exception e) { LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e)); }
        }
        else {
            files = sdFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".log");
                }
            });

            if (files.length < 1) {
                showMessage(getResources().getString(R.string.msgNothingToExpLogs), 5);
                return;
            }

            // The share path is read from progParams, not from the form, so an edited but unsaved
            // path is not used here.
            if(FullScrMain.progParams.get("PathToLogs").isEmpty()) {
                showMessage(getResources().getString(R.string.strPathToLogsNotDef), 5);
                return;
            }

            progressDialog =  new ProgressDialog(this, R.style.CustomAlertDialogStyle);
            TextView tvDialogTitle= new TextView(this);
            tvDialogTitle.setText(getResources().getString(R.string.msgLogExport));
            tvDialogTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            tvDialogTitle.setPadding(10,10,10,15);
            tvDialogTitle.setGravity(Gravity.CENTER);
            tvDialogTitle.setTextColor(Color.WHITE);
            tvDialogTitle.setTextSize(20);
            progressDialog.setCustomTitle(tvDialogTitle);


            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            String messageText = getResources().getString(R.string.msgLogsWait);
            SpannableString ssChanged = new SpannableString(messageText);
            ssChanged.setSpan(new RelativeSizeSpan(2f), 0, ssChanged.length(), 0);
            ssChanged.setSpan(new ForegroundColorSpan(Color.CYAN), 0, ssChanged.length(), 0);
            progressDialog.setMessage(ssChanged);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes only closes the spinner; the worker thread keeps copying and still shows
                    // its result toast. No reopens the spinner, which the button press has already
                    // dismissed.
                    final AlertDialog.Builder adSure = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Holo_Dialog);
                    TextView tvDialogTitle = new TextView(SettingsActivity.this);
                    tvDialogTitle.setText(getResources().getString(R.string.msgLogsStopExp));
                    tvDialogTitle.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    tvDialogTitle.setPadding(10, 10, 10, 10);
                    tvDialogTitle.setGravity(Gravity.CENTER);
                    tvDialogTitle.setTextColor(Color.WHITE);
                    tvDialogTitle.setTextSize(20);

                    adSure.setCustomTitle(tvDialogTitle);
                    adSure.setCancelable(false);

                    adSure.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(progressDialog != null) {
                                LOG.debug(infoMarker, "progressDialog dismiss (1) ");
                                progressDialog.dismiss();
                            }
                            if(dialog != null) {
                                dialog.cancel();
                            }

                        }
                    });
                    adSure.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            if(dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
                    if(!isOnPauseSignaled)
                      currentDialog = adSure.show();
                }
            });

            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE),progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getHeight(),progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getWidth()));
                    progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                }
            });

            LOG.debug(infoMarker, "before show progress dialog ");
            if(!isOnPauseSignaled)
              progressDialog.show();

            final File[] finalFiles = files;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strPathToLogDir = "";
                    String strLogDirItem = "";
                    String strLogDirOnForward = "";
                    BufferedReader myReader = null;
                    OutputStream outputStream = null;
                    int errCnt = 0;

                    // A trailing '/' is added when missing, so "host/share/Logs" becomes
                    // "host/share/Logs/" before file names are appended.
                    strPathToLogDir = FullScrMain.progParams.get("PathToLogs");
                    strLogDirItem = strPathToLogDir.substring(strPathToLogDir.length() - 1);
                    if(!strLogDirItem.equals("/"))
                        strPathToLogDir += "/";

                    ArrayList<String> listLogFileNames = new ArrayList<String>();

                    // Sorted newest first, so the most recent logs are copied first. The
                    // lower-cased names collected here decide which remote files may be replaced.
                    if(finalFiles.length > 0) {
                        // сначала самые новые файлы
                        Arrays.sort(finalFiles, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                                    return -1;
                                } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        for(int i = 0; i < finalFiles.length; i++) {
                            if (finalFiles[i].isFile())  {
                                listLogFileNames.add(finalFiles[i].getName().toLowerCase());
                            }
                        }
                    }
                    for(int itr = 0; itr < finalFiles.length; itr++) {
                        strLogDirOnForward = "smb://" + strPathToLogDir;
                        String strLogFileOnForward = "smb://" + strPathToLogDir + finalFiles[itr].getName();
                        Config.setProperty("jcifs.encoding", "UTF-8");
                        SmbFile desfileDir = null;
                        SmbFile desfileLog = null;

                        try {
                            NtlmPasswordAuthentication auth;
                            String logsLogin = FullScrMain.progParams.get("LogsLogin") + ":";
                            logsLogin += FullScrMain.progParams.get("LogsPwd");
                            // Credentials follow from login and password. Both empty gives ":" and
                            // a no-credential authentication. A non-empty password uses the
                            // "login:password" form, for example "user:p". An empty password with
                            // a login such as "user" gives "user:" and passes only the user name.
                            if(logsLogin.equals(":"))
                                auth = new NtlmPasswordAuthentication(null, null, null);
                            else if(!FullScrMain.progParams.get("LogsPwd").isEmpty())
                                auth = new NtlmPasswordAuthentication(logsLogin);
                            else
                                auth = new NtlmPasswordAuthentication(null, FullScrMain.progParams.get("LogsLogin"), null);
                            boolean exists = false;
                            desfileDir = new SmbFile(strLogDirOnForward, auth);
                            exists = desfileDir.exists();
                            if (!exists) {
                                try {
                                    desfileDir.mkdirs();
                                    LOG.debug(infoMarker, "mkdirs url: " + desfileDir.getName());
                                }
                                catch (Exception e) {
                                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                    errCnt++;
                                }
                            }
                            desfileLog = new SmbFile(strLogFileOnForward, auth, SmbFile.FILE_NO_SHARE);
                            LOG.debug(infoMarker, "url: " + strLogFileOnForward);
                        }
                        catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            errCnt++;
                        }

                        // An existing remote file is deleted and recreated when its name matches a
                        // local log name; otherwise this file is skipped. The file is then created
                        // and checked for existence, and any failure in these steps moves on to
                        // the next file.
                        if (desfileLog != null) {
                            try {
                                if(desfileLog.exists()) {
                                    // remove file if exists
                                    if(listLogFileNames.contains(desfileLog.getName().toLowerCase())) {
                                        try {
                                            desfileLog.delete();
                                            LOG.debug(infoMarker, "deleted file: " + desfileLog.getName());
                                        } catch(Exception e) {
                                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                            LOG.debug(infoMarker, "err deleting file: " + desfileLog.getName());
                                            errCnt++;
                                        }
                                    }
                                    else
                                        continue;
                                }
                            }
                            catch (Exception e) {
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                errCnt++;
                                continue;
                            }
                            try {
                                desfileLog.createNewFile();
                                LOG.debug(infoMarker, "CreateNewFileSmb");
                            }
                            catch (Exception e) {
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                LOG.debug(infoMarker, "CreateNewFileSmb exception");
                                errCnt++;
                                continue;
                            }
                            try {
                                if(!desfileLog.exists()) {
                                    LOG.debug(infoMarker, "Smb File not exist");
                                    errCnt++;
                                    continue;
                                }
                                LOG.debug(infoMarker, "FileSmb Created");
                            }
                            catch (Exception e) {
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                continue;
                            }
                            try {
                                if(desfileLog.isFile()) {
                                   LOG.debug(infoMarker, "SmbFile is file");
                                   if (desfileLog.canWrite()) {
                                      LOG.debug(infoMarker, "SmbFile can write to file");
                                      outputStream = new SmbFileOutputStream(desfileLog);
                                      LOG.debug(infoMarker, "reading input log file");
                                      myReader = null;
                                      try {
                                        myReader = new BufferedReader(new FileReader(finalFiles[itr]));
                                        String curDataStr = "";
                                        int cnt = 0;

                                        while ((curDataStr = myReader.readLine()) != null) {
                                            outputStream.write(curDataStr.getBytes("UTF-8"));
                                            outputStream.write("\n".getBytes());
                                            if (++cnt > 20000) {
                                                curDataStr = "Max limit. End log.\n";
                                                outputStream.write(curDataStr.getBytes());
                                                break;
                                            }
                                        }
                                      } catch (FileNotFoundException fne_1) {
                                         LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(fne_1));
                                         errCnt++;
                                      } catch (IOException ioe) {
                                         LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ioe));
                                         errCnt++;
                                      }
                                      finally {
                                        if (myReader != null) {
                                            myReader.close();
                                        }

                                      }
                                      LOG.debug(infoMarker, "closing output log file");
                                      outputStream.flush();
                                      outputStream.close();
                                   }
                                   else {
                                      LOG.debug(infoMarker, "not can write");
                                      errCnt++;
                                   }
                                }
                            }
                            catch (Exception e) {
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                errCnt++;
                            }
                        }
                        else {
                            LOG.debug(infoMarker, "file = null: ");
                            errCnt++;
                        }
                    }
                    listLogFileNames.clear();
                    // One summary toast for the whole run: any counted error shows
                    // msgLogsTransErr, otherwise msgLogsTransferred. A single file can add more
                    // than one error.
                    if(errCnt > 0)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(getResources().getString(R.string.msgLogsTransErr), 5);
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(getResources().getString(R.string.msgLogsTransferred), 2 );
                            }
                        });
                    if(progressDialog != null) {
                        LOG.debug(infoMarker, "progressDialog dismiss (6) ");
                        progressDialog.dismiss();
                    }
                }
            }).start();
        }
    }

   /**
    * Asks before pruning local logs. Yes runs delFilesInDir on the FileHelper.DirCassaLog
    * directory. The message text uses the same 3 mm pixel size as the Wi-Fi dialog.
    */
   private void delLogFiles() {
       AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);

       TextView tvDialogTitle = new TextView(this);
       tvDialogTitle.setText(getResources().getString(R.string.msgQuestion));
       tvDialogTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
       tvDialogTitle.setPadding(10, 10, 10, 10);
       tvDialogTitle.setGravity(Gravity.CENTER);
       tvDialogTitle.setTextColor(Color.WHITE);
       tvDialogTitle.setTextSize(20);
       ad.setCustomTitle(tvDialogTitle);

       LinearLayout ll = new LinearLayout(this);
       ll.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       textParameters.setMargins(3, 3, 3, 3);
       ll.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

       TextView tvMessage = new TextView(this);
       String messageText = getResources().getString(R.string.msgDelLogFiles);
       tvMessage.setTextAppearance(this, R.style.shadoweffectRed);
       tvMessage.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
       tvMessage.setText(messageText);
       int iTVSize = 3;
       Display display = getWindowManager().getDefaultDisplay();
       DisplayMetrics outMetrics = new DisplayMetrics();
       display.getMetrics(outMetrics);
       iTVSize = (((int) (outMetrics.densityDpi * 3 * 10 / 254)
       ));  // 1 inch = 2.54 cm 1 cm = 10 mm
       tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTVSize);
       tvMessage.setGravity(Gravity.CENTER);
       ll.addView(tvMessage);

       ad.setView(ll);

       ad.setIcon(R.drawable.ic_launcher);

       ad.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File dirSdLogs = FileHelper.getDirSdPath(FileHelper.DirCassaLog);
                delFilesInDir(dirSdLogs);
            }
        });
       ad.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showMessage(getResources().getString(R.string.msgActionCanceled), 4);
            }
        });

       if(!isOnPauseSignaled)
         currentDialog = ad.show();          // показываем
   }

   /**
    * Keeps the five newest .log files and deletes the rest. A missing directory is created and
    * nothing is deleted. Example: 8 files are sorted oldest first, indexes 0 to 2 are deleted and
    * the count shown is 3. With 5 or fewer files nothing is deleted and msgNothingToDelLogs is
    * shown.
    */
   private void delFilesInDir(File dirSdLogs) {
       int iCountOfDel = 0;

       File sdFile = dirSdLogs;
       if (!sdFile.exists()) {
           showMessage(getResources().getString(R.string.msgLogFilesDirNotExist), 5);
           try {
               sdFile.mkdirs();
           } catch (Exception e) {
               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
           }
       } else {
           File[] files = sdFile.listFiles(new FilenameFilter() {
               @Override
               public boolean accept(File dir, String name) {
                   return name.toLowerCase().endsWith(".log");
               }
           });

           if(files.length > 5) { // чтоб всегда последние 5 файлов остались, поэтому > 5
               Arrays.sort(files, new Comparator() {
                   public int compare(Object o1, Object o2) {

                       if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                           return -1;
                       } else if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                           return 1;
                       } else {
                           return 0;
                       }
                   }
               });
               // Only entries that are regular files are deleted, and each call to delete adds to
               // iCountOfDel.
               for(int i = 0; i < (files.length - 5); i++) {
                   if (files[i].isFile())  {
                       try {files[i].delete(); iCountOfDel++;}
                       catch (Exception e) {
                           LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                       }
                   }
               }
           }
           if(iCountOfDel > 0) showMessage(getResources().getString(R.string.msgDeleted) + " " + String.valueOf(iCountOfDel) + " " + getResources().getString(R.string.msgLogFiles), 3);
           else showMessage(getResources().getString(R.string.msgNothingToDelLogs), 3);
       }

   }


}
