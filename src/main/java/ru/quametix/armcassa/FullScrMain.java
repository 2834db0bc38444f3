package ru.quametix.armcassa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.CheckInfoClass;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.RegInfoClass;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.MyProgressDialog;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    public final static int SALE_OTVET_CODE = 105;
    public final static int SETTINGS_OTVET_CODE = 130;
    public final static int SALE_OTVET_Z_REP = 106;
    public final static int SALE_OTVET_BT_OFF = 107;
    public final static int SALE_OTVET_NEED_CASSIR = 108;
    public static final String STR_RESULT_SALE = "STR_RESULT_SALE";
    public static final String STR_RESULT_SETTINGS = "STR_RESULT_SETTINGS";
    private static final int REQUEST_SETTINGS = 30;
    private static final int SALE_CODE = 5;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_TO_COUNTDOWN = 5;
    private static final int sdvigDialogViewCountMain = 5000;
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 122;
    private static final String DIALOG_PASS_ZAPROS = "passZapros";
    private static final String LOGIN_TO_PROG = "loginToProg";
    public static CheckInfoClass checkInfo;
    public static GlobalParamsClass globalParams;
    public static RegInfoClass regInfo;
    /**
     * The SharedPreferences fields below are null until onCreate assigns them.
     */
    public static SharedPreferences mSettings;
    public static SharedPreferences mSetGlobalParams;
    public static SharedPreferences mSetCheckInfo;
    public static SharedPreferences mSetRegInfo;
    public static SharedPreferences mSetKkmParams;
    public static SharedPreferences mSetDopParams;
    public static Map<String, String> progParams;
    public static Map<String, String> kkmParams;
    public static Map<String, String> dopParams;
    public static String versionDostKObn = "";
    public static boolean isOnBreakSignaled = false;
    private static DownloadManager manager;
    private static DownloadManager managerImp;
    private static Map<String, Integer> generatedId;
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = null;
    private static boolean needToUpdate = false;
    private static boolean needToInstall = false;
    private static boolean needToCheckRegFile = false;
    private static int startWorkLogicAfterImport = 0;
    private static Handler mHandler;
    private static String msgToShow = "";
    private static long downloadId = 0;
    private static long downloadIdImp = 0;
    private static boolean onDestroySignaled = false;
    private static boolean loginToProgPassed = false;
    AlertDialog currentDialog;
    private BroadcastReceiver onComplete;
    private BroadcastReceiver onCompleteImp;
    private MyProgressDialog progressDialog;
    private Uri uri;
    private CountDownTimer timer;
    private TimerTask taskUpdates = null;
    private TimerTask taskRegInfo = null;
    private TimerTask taskMail = null;
    private int time_Upd_after_begin = 0;
    private int time_Reg_after_begin = 0;
    private int time_Mail_after_begin = 0;
    /**
     * Delays are in milliseconds: 30 000, 40 000 and 60 000, that is 30, 40 and 60 seconds.
     */
    private int MAX_UPDATE_DELAY = 30 * 1000;
    private int MAX_REG_DELAY = 40 * 1000;
    private int MAX_MAIL_DELAY = 60 * 1000;
    private boolean needToStopUpdate = false;
    private boolean needToStopReg = false;
    private boolean needToStopUpdateMail = false;
    private int typeFileToImport = 0;
    private boolean isOnPauseSignaled = false;
    private long MAX_LOG_KKM_FILE_SIZE = 100000;
    private int dialogPassZaprosShowing = 0;

    /**
     * The handler is an inner class holding a reference to the activity; the lint warning for that
     * is suppressed.
     */
    @SuppressLint("HandlerLeak")
    Handler handler_fetch_profiles = new Handler() {
        // Each message carries a string array under "names". A two-element array is a source name
        // and its status; any other length is read as a single progress marker in its first
        // element.
        public void handleMessage(Message msg) {
            String chRez[];
            chRez = msg.getData().getStringArray("names");
            if (chRez != null) {
                if (chRez.length == 2) {
                    if (chRez[0].equals("sprTov"))
                        if (chRez[1].equals("impOk")) {
                            showMessage(getResources().getString(R.string.strImpSprGood), 2);
                        }
                    if (chRez[0].equals("sprCassir"))
                        if (chRez[1].equals("impOk")) {
                            showWaitProgressDialogImp(2);
                        }
                    if (chRez[0].equals("sprOtdel"))
                        if (chRez[1].equals("impOk")) {
                            showWaitProgressDialogImp(3);
                        }
                    if (chRez[0].equals("sprGroups"))
                        if (chRez[1].equals("impOk")) {
                            showWaitProgressDialogImp(4);
                        }
                    if (chRez[0].equals("sprKeywords"))
                        if (chRez[1].equals("impOk")) {
                            showWaitProgressDialogImp(5);
                        }
                    if (chRez[0].equals("md5sum")) {
                        if (chRez[1].equals("impOk")) {
                            showMessage(getResources().getString(R.string.strImpMd5Good), 2);
                            // ImportSposob defaults to 2 when absent, and only a value of 1 stops
                            // the import from starting here after the checksum succeeds.
                            if (UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) != 1) {
//Don't import files automatically in case "ImportSposob" == 1
                                switch (typeFileToImport) {
                                    case 1:
                                        LOG.debug(infoMarker, "makeImportSprTov from handler");

                                        makeImportSprTov();
                                        break;
                                    case 2:
                                        makeImportSprCassir();
                                        break;
                                    case 3:
                                        makeImportSprOtdel();
                                        break;
                                    case 4:
                                        makeImportSprGroups();
                                        break;
                                    case 5:
                                        makeImportSprKeyWords();
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    if (chRez[0].equals("impPrTov")) {
                        showMessage(getResources().getString(R.string.strImpSprTPr), 5);
                    }
                    if (chRez[0].equals("impPrCassir")) {
                        showMessage(getResources().getString(R.string.strImpSprCassPr), 5);
                    }
                    if (chRez[0].equals("impPrOtdel")) {
                        showMessage(getResources().getString(R.string.strImpSprOtdPr), 5);
                    }
                    if (chRez[0].equals("impPrMd5")) {
                        showMessage(getResources().getString(R.string.strImpMd5Pr), 1);
                    }
                }
            }
        }
    };

    /**
     * These fields are static, so each new instance of the activity replaces the shared objects
     * and maps that other code reads through this class.
     */
    public FullScrMain() {
        checkInfo = new CheckInfoClass();
        globalParams = new GlobalParamsClass();
        regInfo = new RegInfoClass();
        progParams = new HashMap<>();
        generatedId = new HashMap<>();
        kkmParams = new HashMap<>();
        dopParams = new HashMap<>();
    }

    public static boolean get_OnDestroySignaled() {
        return onDestroySignaled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_scr_main);

        // The login flag is static and outlives the activity, so a fresh start clears it. A
        // recreated activity restores it, so the password prompt is not shown again after a
        // configuration change.
        if (savedInstanceState == null) {
            dialogPassZaprosShowing = 0;
            loginToProgPassed = false;
        } else {
            dialogPassZaprosShowing = savedInstanceState.getInt(DIALOG_PASS_ZAPROS, 0);
            loginToProgPassed = savedInstanceState.getBoolean(LOGIN_TO_PROG, false);
        }

        mSettings = getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);
        mSetGlobalParams = getSharedPreferences("armcassa_gl_params", Context.MODE_PRIVATE);
        mSetCheckInfo = getSharedPreferences("armcassa_check_info", Context.MODE_PRIVATE);
        mSetRegInfo = getSharedPreferences("armcassa_reginfo", Context.MODE_PRIVATE);
        mSetKkmParams = getSharedPreferences("armcassa_kkm_params", Context.MODE_PRIVATE);
        mSetDopParams = getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE);


        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);

        // LOG stays null until this line, so every method and handler that logs relies on onCreate
        // having run first.
        LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(3).getAbsolutePath()), "armCassa",
                "1MB", "r.m.a.Main");
        LOG.debug(noteMarker, "getLogger OK. Begin prog start");

        Animation animationMyCombo = AnimationUtils.loadAnimation(this, R.anim.mycombo);
        String chVerName = "", chPrName = "";

        TextView tv = (TextView) findViewById(R.id.fullscreen_content);
        tv.setText(getResources().getText(R.string.app_name));
        contentView.setVisibility(View.VISIBLE);

        tv.startAnimation(animationMyCombo);

        chVerName = getResources().getString(R.string.msgCurVer) + ": " + UtilHelper.getVersionNameOfDevice(this.getApplicationContext());
        if (!chVerName.isEmpty()) {
            chPrName = getResources().getString(R.string.createdByMSCo) + "\n" + chVerName;
            tv.setText(chPrName);
        } else
            tv.setText(getResources().getString(R.string.createdByMSCo));

        contentView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.GONE);

        // Message codes: 13 runs the start logic, 0 prompts for the password and 2 opens sale.
        // Codes 4 to 7 call checkForNewVersion with 0 to 3, and code 15 calls it with 4.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        showPassZapros();

                        break;
                    case 1:
                        doRestart(FullScrMain.this);
                        break;
                    case 2:
                        startSaleActivity();
                        break;
                    case 3:
                        showVoprosUpdate();
                        break;
                    case 4:
                        checkForNewVersion(0);
                        break;
                    case 5:
                        checkForNewVersion(1);
                        break;
                    case 6:
                        checkForNewVersion(2);
                        break;
                    case 7:
                        checkForNewVersion(3);
                        break;
                    case 8:
                        sendRegInfoViaHttp(1);
                        break;
                    case 9:
                        sendRegInfoViaHttp(2);
                        break;
                    case 10:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                    case 11:
                        expLogKkmForLastSmena();
                        break;
                    case 12:
                        expLogNetDiagForLastSmena();
                        break;
                    case 13:
                        startWorkLogic();
                        break;
                    case 14:
                        expCrmForLastSmena();
                        break;
                    case 15:
                        checkForNewVersion(4);
                        break;
                }
            }
        };

        // 5 seconds × 1000 ms gives 5000 ms of logo, with a tick every 1000 ms, before the
        // permission check and the start logic.
        this.timer = new CountDownTimer(SECONDS_TO_COUNTDOWN * MILLIS_PER_SECOND, MILLIS_PER_SECOND) {
            @Override
            public void onFinish() {
                LOG.debug(infoMarker, "logo finished");
                // When a permission is missing, a request is in flight and message 13 is sent from
                // onRequestPermissionsResult instead of here.
                if (!checkAndRequestPermissions()) {
                    showMessage(getResources().getString(R.string.msgPermProblem), 1);
                } else
                    mHandler.sendEmptyMessage(13);
            }

            public void onTick(long millisUntilFinished) {
                // Once less than 2000 ms of the 5000 ms countdown remain, the logo is swapped for
                // the controls. The visibility check keeps the swap from repeating on later ticks.
                if (millisUntilFinished < (2 * MILLIS_PER_SECOND)) {
                    if (contentView.getVisibility() == View.VISIBLE) {
                        contentView.setVisibility(View.GONE);
                        controlsView.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
        makeButtonsNotEnable();//Делаем неактивными кнопки, пока не будет показан логотип программы

        this.timer.start();
        prepareCrashThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This flag is static, so it stays visible through get_OnDestroySignaled after this
        // instance is gone.
        onDestroySignaled = true;

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. A non-null field alone does not prove registration, so failures are logged
        // instead of interrupting teardown.
        if (onComplete != null) {
            try {
                unregisterReceiver(onComplete);
            } catch (Exception e) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        if (onCompleteImp != null) {
            try {
                unregisterReceiver(onCompleteImp);
            } catch (Exception e) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }

        saveInfoToLogFile(8, getResources().getString(R.string.logPrClosed));

        // The id map is static and would otherwise carry entries into the next instance.
        if (generatedId.size() > 0) {
            generatedId.clear();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item to default handling.
        item.getItemId();
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker, "Main: OnPause");

        // Global parameters and check state are written here and re-read in onResume, so changes
        // made by other activities while this one was paused are picked up on return.
        saveGlobalParams(0);
        saveCheckInfo(0);
        isOnPauseSignaled = true;
        // Open dialogs are dismissed so none stays attached to a window that may be going away.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        LOG.debug(infoMarker, "Main: OnResume");

        readGlobalParams();
        readCheckInfo(getApplicationContext());
        isOnPauseSignaled = false;


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        LOG.debug(infoMarker, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Every required permission starts out as granted, so ones absent from this
                // request still count as granted. The loop then overwrites only the entries the
                // system reported, and the check below can unbox each value without meeting null.
                Map<String, Integer> perms = new HashMap<>();

                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.CHANGE_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // An empty result means the request was interrupted. Nothing is sent then, so the
                // start logic does not run until permissions are asked for again.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        LOG.debug(infoMarker, "all permission granted");
                        mHandler.sendEmptyMessage(13);
                    } else {
                        LOG.debug(infoMarker, "Some permissions are not granted ask again ");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADMIN)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CHANGE_WIFI_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            showDialogOK(getResources().getString(R.string.msgNeedPermissions),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    DeviceHelper.enableOrientSensor(FullScrMain.this);
                                                    FullScrMain.this.finish();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            // When no rationale can be shown the denial is final, so the user is
                            // told and the program still starts with whatever was granted.
                            showMessage(getResources().getString(R.string.msgPermDenied), 1);
                            mHandler.sendEmptyMessage(13);
                        }

                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(DIALOG_PASS_ZAPROS, dialogPassZaprosShowing);
        outState.putBoolean(LOGIN_TO_PROG, loginToProgPassed);
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        LOG.debug(noteMarker, "showDialogOK");

        DeviceHelper.disableOrientSensor(this);
        // The same listener serves both buttons and tells them apart by the button constant. The
        // orientation sensor is disabled here and re-enabled only in the No branch of the
        // permission dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.msgYes), okListener)
                .setNegativeButton(getResources().getString(R.string.msgNo), okListener)
                .create()
                .show();
    }

    private void startWorkLogic() {
        String chMess;

        // Configuration is read before the stored parameters and registration info that the steps
        // below depend on.
        readConfiguration();//Считываем настройки из файла конфигурации

        readGlobalParams();
        readRegInfo();


        // A registration code is generated only when none was stored, so an existing code is kept
        // across starts.
        if (regInfo.regCode.isEmpty()) {
            regInfo.nameProg = getResources().getString(R.string.app_name);
            regInfo.regCode = getRegCode(this);
        }
        LOG.debug(infoMarker, "regCode = " + regInfo.regCode);

        LOG.debug(infoMarker, "needToRestartApp (1) = " + String.valueOf(globalParams.needToRestartApp));
        saveVersionInfo();
        checkForOrientation();

        // The restart flag is cleared and saved before going to sale, so the next normal start
        // does not take this path again.
        if (globalParams.needToRestartApp) {
            globalParams.needToRestartApp = false;
            saveGlobalParams(0);
            chMess = getResources().getString(R.string.logPrLoaded) + " after restart";
            saveInfoToLogFile(64, chMess);
            makeButtonsEnable();
            mHandler.sendEmptyMessage(2);
        } else {
            saveInfoToLogFile(1, getResources().getString(R.string.logPrLoaded));
            globalParams.needToRestartApp = false;
            // A restored login flag skips the password prompt and shows the cashier name instead.
            if (!loginToProgPassed)
                mHandler.sendEmptyMessage(0);
            else {
                showMessage(checkInfo.nameKassira, 2);
                makeButtonsEnable();
                LOG.debug(infoMarker, "Cassir = " + checkInfo.nameKassira + " " + globalParams.nameKassira);
            }
        }
    }

    private void checkForOrientation() {
        String chResp;
        if (dopParams.containsKey("OrientScrDis")) {
            // Concatenating with "" turns a stored null into the text "null". Only the exact value
            // "1" disables the sensor; any other value enables it.
            chResp = "" + dopParams.get("OrientScrDis");
            if (chResp.equals("1")) {
                LOG.debug(infoMarker, "need to disable orientation");
                DeviceHelper.disableOrientSensor(FullScrMain.this);
            } else {
                LOG.debug(infoMarker, "need to enable orientation");
                DeviceHelper.enableOrientSensor(FullScrMain.this);
            }
        } else {//Default implementation is orientation disable (2 lines below)
            LOG.debug(infoMarker, "disable orientation for default");
            DeviceHelper.disableOrientSensor(FullScrMain.this);
        }
    }
}
