/*
 * Runs the start screen of a cash-register app. It shows a logo for five seconds, settles runtime
 * permissions, loads settings plus shift, receipt and registration state from several
 * SharedPreferences files into public static fields, and asks the cashier to log in before
 * enabling a five-button menu. Most follow-up work is chained through the integer messages of
 * mHandler, so each step ends by posting the code of the next one. Directory files are fetched
 * from a local folder, a download or an SMB share, checked, and loaded into the database on worker
 * threads, and logs and CRM files are pushed to an SMB share after a shift closes. After a
 * database login, timers start background downloads of an update description, an APK, a
 * registration answer and mail settings, and registration data is posted over HTTP.
 */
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
import android.os.Build;
import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import static ru.quametix.armcassa.util.SharedPrefsHelper.setStringValueToMapFromSettings;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.StringHelper;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import ru.quametix.armcassa.util.MD5;
import android.app.ProgressDialog;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import ru.quametix.armcassa.dataModule.DbTGroups;
import ru.quametix.armcassa.dataModule.DbTKeyWords;
import ru.quametix.armcassa.dataModule.DbTOperators;
import ru.quametix.armcassa.dataModule.DbTPodr;
import ru.quametix.armcassa.dataModule.DbTStDoc;
import ru.quametix.armcassa.dataModule.DemoSprClass;
import ru.quametix.armcassa.dataModule.SysDbHelper;
import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.DialogsHelper;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import java.io.FileNotFoundException;
import jcifs.smb.SmbFileOutputStream;
import android.content.IntentFilter;
import android.database.Cursor;
import ru.quametix.armcassa.util.Ping;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import java.util.Timer;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import ru.quametix.armcassa.util.WebService;
import android.view.Menu;
import ru.quametix.armcassa.util.CustomExceptionHandler;

/**
 * The two listener interfaces only log view ids. The menu buttons' actions are in btnButton, which
 * switches on the clicked view's id.
 */
public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Result codes the Sale screen returns. onActivityResult compares against the literals 106,
     * 107 and 108 rather than these names, so changing a value here needs the matching case
     * changed there as well.
     */
    public final static int SALE_OTVET_CODE = 105;
    public final static int SETTINGS_OTVET_CODE = 130;
    public final static int SALE_OTVET_Z_REP = 106;
    public final static int SALE_OTVET_BT_OFF = 107;
    public final static int SALE_OTVET_NEED_CASSIR = 108;
    /**
     * Intent extra keys. onActivityResult reads the settings result with the literal
     * "STR_RESULT_SETTINGS", which equals STR_RESULT_SETTINGS.
     */
    public static final String STR_RESULT_SALE = "STR_RESULT_SALE";
    public static final String STR_RESULT_SETTINGS = "STR_RESULT_SETTINGS";
    /**
     * REQUEST_SETTINGS equals the 30 passed by displaySharedPreferences, and SALE_CODE equals the
     * 5 passed by startSaleActivity. onActivityResult switches on those literal values.
     */
    private static final int REQUEST_SETTINGS = 30;
    private static final int SALE_CODE = 5;
    /**
     * The logo timer runs SECONDS_TO_COUNTDOWN * MILLIS_PER_SECOND = 5 * 1000 = 5000 ms, ticking
     * once per second.
     */
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_TO_COUNTDOWN = 5;
    private static final int sdvigDialogViewCountMain = 5000;
    /**
     * Same value as the literal 122 that checkAndRequestPermissions passes to requestPermissions,
     * which is how onRequestPermissionsResult recognizes its answer.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 122;
    /**
     * Bundle keys written by onSaveInstanceState. Only LOGIN_TO_PROG is read back, in onCreate.
     */
    private static final String DIALOG_PASS_ZAPROS = "passZapros";
    private static final String LOGIN_TO_PROG = "loginToProg";
    /**
     * Shared state for the whole app: the constructor replaces these objects, and the read*
     * methods fill them from preferences. Because they are public and static, each new instance of
     * this activity empties what every caller sees until the read* methods run again.
     */
    public static CheckInfoClass checkInfo;
    public static GlobalParamsClass globalParams;
    public static RegInfoClass regInfo;
    /**
     * One SharedPreferences file per kind of data, opened in onCreate. The static save and read
     * methods dereference these fields, so none of them may run before onCreate has assigned them.
     */
    public static SharedPreferences mSettings;
    public static SharedPreferences mSetGlobalParams;
    public static SharedPreferences mSetCheckInfo;
    public static SharedPreferences mSetRegInfo;
    public static SharedPreferences mSetKkmParams;
    public static SharedPreferences mSetDopParams;
    /**
     * String settings maps: progParams is built from mSettings, kkmParams from mSetKkmParams and
     * dopParams from mSetDopParams. Each is cleared and rebuilt by readConfiguration,
     * readKkmParams and readDopParams respectively.
     */
    public static Map<String, String> progParams;
    public static Map<String, String> kkmParams;
    public static Map<String, String> dopParams;
    /**
     * Version name taken from the second line of the downloaded update description.
     * analizeForNewVersion sets it, and analizeForNewVer shows it.
     */
    public static String versionDostKObn = "";
    /**
     * Set when the cashier confirms cancelling a database import in showWaitProgressDialogImp. The
     * import thread reads it only after the database call has returned, and then replaces the
     * result message with the cancel message.
     */
    public static boolean isOnBreakSignaled = false;
    /**
     * Two independent download slots: manager and downloadId for update, mail and registration
     * files, managerImp and downloadIdImp for directory imports. An id above 0 means that slot is
     * busy and a new request in it is refused; each slot's completion receiver resets the id to 0.
     */
    private static DownloadManager manager;
    private static DownloadManager managerImp;
    /**
     * View ids that showPassZapros assigns to its layout and EditText, stored under fixed keys so
     * checkForPwd can find the input again. onDestroy clears it.
     */
    private static Map<String, Integer> generatedId;
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = null;
    private static boolean needToUpdate = false;
    /**
     * Written by the update polling thread and read by the completion receiver. needToInstall is
     * true only after a successful APK download, and needToCheckRegFile only after a successful
     * registration-file download.
     */
    private static boolean needToInstall = false;
    private static boolean needToCheckRegFile = false;
    private static int startWorkLogicAfterImport = 0;
    /**
     * Main-thread step dispatcher: 0 password prompt, 1 restart, 2 open Sale, 3 ask to install the
     * update, 4 to 7 and 15 checkForNewVersion with types 0 to 4, 8 and 9 send registration data
     * in modes 1 and 2, 10 close the progress dialog, 11 and 12 export the KKM and
     * network-diagnostic logs, 13 start the work logic, 14 export CRM files. It is created in
     * onCreate, so nothing may post to it earlier.
     */
    private static Handler mHandler;
    private static String msgToShow = "";
    private static long downloadId = 0;
    private static long downloadIdImp = 0;
    /**
     * Set in onDestroy and exposed through get_OnDestroySignaled. Nothing here resets it, so once
     * set it stays true for the rest of the process.
     */
    private static boolean onDestroySignaled = false;
    /**
     * Whether a cashier has logged in. It is static, so it outlives an activity instance, and it
     * is also written to the instance state. startWorkLogic skips the password prompt when it is
     * true.
     */
    private static boolean loginToProgPassed = false;
    /**
     * The last dialog shown by this screen. onPause dismisses it so no dialog stays attached to a
     * paused window, and confirmation dialogs cancel it when they close.
     */
    AlertDialog currentDialog;
    /**
     * Completion receivers, one per download slot. Each unregisters itself on its own download's
     * broadcast; onDestroy unregisters any that are still set.
     */
    private BroadcastReceiver onComplete;
    private BroadcastReceiver onCompleteImp;
    /**
     * Shared spinner dialog. The password lookup, the log export and the database import each
     * create a new one here, so a later one replaces the reference to an earlier one.
     */
    private MyProgressDialog progressDialog;
    /**
     * Destination URI of the last queued download. showVoprosUpdate installs from it on platform
     * versions below N.
     */
    private Uri uri;
    private CountDownTimer timer;
    /**
     * Tasks behind the three delayed checks. Each time_*_after_begin counter grows by 1000 per
     * tick, and the task fires once the counter passes its MAX_*_DELAY. With MAX_UPDATE_DELAY at
     * 30000, the 31st tick (31000 > 30000) fires, about 31 s after the timer starts; registration
     * fires after about 41 s and mail after about 61 s.
     */
    private TimerTask taskUpdates = null;
    private TimerTask taskRegInfo = null;
    private TimerTask taskMail = null;
    private int time_Upd_after_begin = 0;
    private int time_Reg_after_begin = 0;
    private int time_Mail_after_begin = 0;
    private int MAX_UPDATE_DELAY = 30 * 1000;
    private int MAX_REG_DELAY = 40 * 1000;
    private int MAX_MAIL_DELAY = 60 * 1000;
    /**
     * Stop flags, all three set together by stopTimers when a menu button is used. Any one of them
     * makes checkForNewVersion return at once and ends a running update poll at its next check;
     * analizeForNewVer clears only needToStopUpdate.
     */
    private boolean needToStopUpdate = false;
    private boolean needToStopReg = false;
    private boolean needToStopUpdateMail = false;
    /**
     * Directory to import once the md5sum file has arrived: 1 goods, 2 cashiers, 3 departments, 4
     * groups, 5 keywords, 0 none. showSprSpisok sets it; handler_fetch_profiles and the import
     * download receiver read it.
     */
    private int typeFileToImport = 0;
    /**
     * True between onPause and onResume. Each dialog show on this screen is skipped while it is
     * set.
     */
    private boolean isOnPauseSignaled = false;
    /**
     * KKM log size limit for renameKkmLog, which multiplies it by 1024 before comparing it with
     * the file size.
     */
    private long MAX_LOG_KKM_FILE_SIZE = 100000;
    /**
     * 1 while the password dialog is on screen, so showPassZapros does not stack a second copy. It
     * is reset when Enter is pressed, on recreation and before the exit question.
     */
    private int dialogPassZaprosShowing = 0;

    /**
     * Receives import results from worker threads on the main thread. A two-element array
     * {directory, "impOk"} reports success; a one-element array naming the directory reports a
     * problem. A goods success only shows a message; cashiers, departments, groups and keywords go
     * on to showWaitProgressDialogImp, which loads the file into the database.
     */
    @SuppressLint("HandlerLeak")
    Handler handler_fetch_profiles = new Handler() {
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
                    // A successful md5sum fetch continues with the directory picked in
                    // showSprSpisok. Under ImportSposob 1 this message arrives when the md5sum
                    // file has only been queued for download, so the download receiver in
                    // getFileFromWww starts the directory import instead.
                    if (chRez[0].equals("md5sum")) {
                        if (chRez[1].equals("impOk")) {
                            showMessage(getResources().getString(R.string.strImpMd5Good), 2);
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
                    // One-element arrays come from the problem branches of makeImportSpr and
                    // makeImportSprHash.
                    if (chRez[0].equals("impPrTov")) {
                        showMessage(getResources().getString(R.string.strImpSprTPr), 5);
                    }
                    if (chRez[0].equals("impPrCassir")) {
                        showMessage(getResources().getString(R.string.strImpSprCassPr), 5);
                    }
                    if (chRez[0].equals("impPrOtdel")) {
                        showMessage(getResources().getString(R.string.strImpSprOtdPr), 5);
                    }
                    if (chRez[0].equals("impPrGroups")) {
                        showMessage(getResources().getString(R.string.strImpSprGrPr), 5);
                    }
                    if (chRez[0].equals("impPrKW")) {
                        showMessage(getResources().getString(R.string.strImpSprKWPr), 5);
                    }
                    if (chRez[0].equals("impPrMd5")) {
                        showMessage(getResources().getString(R.string.strImpMd5Pr), 1);
                    }
                }
            }
        }
    };

    /**
     * Replaces every static shared object with an empty one. Because this runs for each new
     * instance, values held from an earlier instance are dropped until onCreate and startWorkLogic
     * read them again.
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

    /**
     * Lets other code ask whether this activity has been destroyed. The flag is set once in
     * onDestroy and is not cleared.
     */
    public static boolean get_OnDestroySignaled() {
        return onDestroySignaled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start-up order: open the preference files, configure the file logger, show the logo,
        // build mHandler, lay out the disabled menu buttons, start the logo timer and install the
        // crash handler. Nothing is loaded from preferences here; that waits for startWorkLogic,
        // after permissions are settled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_scr_main);

        // The login flag is static and outlives the activity, so a fresh start clears it. A
        // recreated activity restores it, so a logged-in cashier is not asked again; the prompt
        // counter starts from 0, so a prompt closed with the old window is shown again.
        if (savedInstanceState == null) {
            dialogPassZaprosShowing = 0;
            loginToProgPassed = false;
        } else {
            dialogPassZaprosShowing = 0;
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

        // LOG stays null until this assignment, and almost every method in this class logs through
        // it, so the logger must be configured before any other step runs.
        LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa",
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

        // Steps are posted from worker threads, Timer threads and receivers. This handler runs
        // each of them on the main thread, where dialogs and views may be touched.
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

        // Logo timer. onTick swaps the logo for the menu once less than two seconds remain.
        // onFinish starts the work logic at once if all permissions are already granted; otherwise
        // a request is shown and onRequestPermissionsResult posts message 13 later.
        this.timer = new CountDownTimer(SECONDS_TO_COUNTDOWN * MILLIS_PER_SECOND, MILLIS_PER_SECOND) {
            @Override
            public void onFinish() {
                LOG.debug(infoMarker, "logo finished");
                if (!checkAndRequestPermissions()) {
                    showMessage(getResources().getString(R.string.msgPermProblem), 1);
                } else
                    mHandler.sendEmptyMessage(13);
            }

            public void onTick(long millisUntilFinished) {
                // Only one of the last ticks has under 2000 ms left, and the visibility check
                // makes the swap happen once, so the menu appears about three to four seconds
                // after start.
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
        // Installed last, after mSettings is assigned, because prepareCrashThread reads the
        // crash-report address from it.
        prepareCrashThread();
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered inside try blocks because a completion receiver may already
        // have unregistered itself, and unregistering twice throws IllegalArgumentException.
        super.onDestroy();

        onDestroySignaled = true;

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

        // The close entry is written only when SaveLogs is not "0", as saveInfoToLogFile decides.
        saveInfoToLogFile(8, getResources().getString(R.string.logPrClosed));

        if (generatedId.size() > 0) {
            generatedId.clear();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled. Returning false leaves the item to default processing.
        item.getItemId();
        return false;
    }

    @Override
    protected void onPause() {
        // Saves global and receipt state with apply (an asynchronous write), marks the pause so no
        // new dialog is shown, and dismisses open dialogs so they do not leak with the window.
        super.onPause();
        LOG.debug(infoMarker, "Main: OnPause");

        saveGlobalParams(0);
        saveCheckInfo(0);
        isOnPauseSignaled = true;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        // Reloads what onPause saved. It relies on the preference fields assigned in onCreate,
        // which always runs before the first onResume.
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
        // The map is pre-filled with GRANTED for all eight permissions, because the request listed
        // only those still missing; the returned results then overwrite their entries. With all
        // eight granted, the work logic starts. Otherwise a rationale dialog lets the user retry
        // or quit; when no rationale is offered (the user chose not to be asked again), a message
        // is shown and the work logic starts anyway. An empty grantResults, as after an
        // interrupted request, does nothing.
        LOG.debug(infoMarker, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<>();

                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.CHANGE_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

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
        // Stores the prompt counter and the login flag. onCreate restores only the login flag, so
        // a logged-in cashier is not asked again after recreation.
        super.onSaveInstanceState(outState);

        outState.putInt(DIALOG_PASS_ZAPROS, dialogPassZaprosShowing);
        outState.putBoolean(LOGIN_TO_PROG, loginToProgPassed);
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        // Rotation is locked while the question is up. Both buttons call okListener, which must
        // tell them apart through its which argument.
        LOG.debug(noteMarker, "showDialogOK");

        DeviceHelper.disableOrientSensor(this);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.msgYes), okListener)
                .setNegativeButton(getResources().getString(R.string.msgNo), okListener)
                .create()
                .show();
    }

    private void startWorkLogic() {
        // Runs once permissions are settled (message 13). Configuration is read first because
        // readGlobalParams' callers, getRegCode and saveInfoToLogFile depend on progParams and
        // dopParams. A missing registration code is generated and stored.
        String chMess;

        readConfiguration();//Считываем настройки из файла конфигурации

        readGlobalParams();
        readRegInfo();


        if (regInfo.regCode.isEmpty()) {
            regInfo.nameProg = getResources().getString(R.string.app_name);
            regInfo.regCode = getRegCode(this);
        }
        LOG.debug(infoMarker, "regCode = " + regInfo.regCode);

        LOG.debug(infoMarker, "needToRestartApp (1) = " + String.valueOf(globalParams.needToRestartApp));
        saveVersionInfo();
        checkForOrientation();

        // needToRestartApp is saved just before a scheduled restart (Sale result 107). After that
        // restart the flag is cleared and saved, and the Sale screen opens directly without the
        // password prompt.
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
            // The prompt is shown only if no cashier has logged in during this process or before
            // the recreation.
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
        // OrientScrDis "1" locks rotation and any other value unlocks it. A missing key also locks
        // it, and readDopParams defaults the key to "1".
        if (dopParams.containsKey("OrientScrDis")) {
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
       // данные чека

  private boolean checkAndRequestPermissions() {
    // Below API 23, permissions are granted at install time, so this returns true. Otherwise it
    // requests only the missing ones and returns false, and the answer arrives later in
    // onRequestPermissionsResult. False therefore means a request is pending, not that anything
    // was denied.
    if (Build.VERSION.SDK_INT < 23) {  // доступ к permission разрешен. Дальше без вариантов...
      LOG.debug(infoMarker, "SDK < 23");
      return true;
    }
    else {     // Если версия SDK >= 23
      // Запрашиваем разрешение, добавив все нужные в List
      int permissionPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
      int permissionBlue = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
      int permissionBlueAdm = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
      int permissionReadExadr = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
      int permissionWriteExadr = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int permissionWiFi = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
      int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
      int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
      List<String> listPermissionsNeeded = new ArrayList<>();
      if (permissionPhone != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
      }
      if (permissionBlue != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
      }
      if (permissionBlueAdm != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
      }
      if (permissionReadExadr != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }
      if (permissionWriteExadr != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      if (permissionWiFi != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
      }
      if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
      }
      if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.CAMERA);
      }

      if (!listPermissionsNeeded.isEmpty()) {
        ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
          122);
        return false;
      }
    }
    return true;
  }

  public static void saveGlobalParams(int mode) { // сохраняем все глобальные данные...
    // Mode 0 uses apply, which returns at once and writes in the background; any other mode uses
    // commit, which writes before returning. Commit is used after login and before the scheduled
    // restart, where the file must be on disk immediately. Doubles are stored as floats, so they
    // read back with float precision.
    SharedPreferences.Editor ed = mSetGlobalParams.edit();  // сохранение...
    ed.putInt("smenaNum", globalParams.smenaNum);
    ed.putInt("numCheck", globalParams.numCheck);
    ed.putInt("reportNum", globalParams.reportNum);
    ed.putInt("numKassira", globalParams.numKassira);
    ed.putString("nameKassira", globalParams.nameKassira);
    ed.putString("pwdKassira", globalParams.pwdKassira);
    ed.putFloat("summNal", (float)globalParams.summNal);
    ed.putFloat("summDeneg", (float)globalParams.summDeneg);
    ed.putFloat("summTov", (float)globalParams.summTov);
    ed.putInt("transNumCashDoc", globalParams.transNumCashDoc);
    ed.putInt("iCashHeadNum", globalParams.iCashHeadNum);

    ed.putInt("transNumber", globalParams.transNumber);
    ed.putString("dtFirstCheck", globalParams.dtFirstCheck);
    ed.putString("dtLastCheck", globalParams.dtLastCheck);
    ed.putBoolean("isAdmin", globalParams.isAdmin);
    ed.putBoolean("isBeznalNotAuth", globalParams.isBeznalNotAuth);
    ed.putBoolean("isBeznalAuthDone", globalParams.isBeznalAuthDone);
    ed.putBoolean("needToRestartApp", globalParams.needToRestartApp);
    ed.putFloat("summBeznal", (float)globalParams.summBeznal);
    ed.putInt("numGoodChNal", globalParams.numGoodChNal);
    ed.putInt("numGoodChBezNal", globalParams.numGoodChBezNal);
    ed.putInt("numGoodChKomb", globalParams.numGoodChKomb);
    ed.putInt("numErrChCount", globalParams.numErrChCount);
    ed.putInt("fZ54docnumberOnStatus", globalParams.fZ54docnumberOnStatus);
    ed.putInt("cassaChNum", globalParams.cassaChNum);
    ed.putInt("cassaShiftNum", globalParams.cassaShiftNum);
    ed.putLong("sumChKkmInKop", globalParams.sumChKkmInKop);
    ed.putBoolean("checkIsPrinting", globalParams.checkIsPrinting);
    ed.putInt("fdNumFromFn", globalParams.fdNumFromFn);

    try {
      if (mode == 0) { // Выполняем...
        ed.apply();
      }
      else { // Тут нужен немедленный возврат...
        ed.commit();
      }
    }
    catch (Exception err) { // пшла отбивка!...
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(err));
      LOG.debug(infoMarker, "SaveGlobalParamsErr");
    }
  }

  public static void saveCheckInfo(int mode) { // сохраняем все данные чека
    // Same apply-or-commit rule as saveGlobalParams. typeCheck and typeOplata are stored as
    // strings because readCheckInfo reads them as strings and parses them.
    SharedPreferences.Editor ed = mSetCheckInfo.edit();  // сохранение...
    ed.putString("typeCheck", String.valueOf(checkInfo.typeCheck));
    ed.putString("typeOplata", String.valueOf(checkInfo.typeOplata));
    ed.putString("prSkidki", checkInfo.prSkidki);
    ed.putString("rubSkidka", checkInfo.rubSkidka);
    ed.putString("sumOplata", checkInfo.sumOplata);
    ed.putString("nomerKassira", checkInfo.nomerKassira);
    ed.putString("nameKassira", checkInfo.nameKassira);
    ed.putString("numDisCard", checkInfo.numDisCard);
    ed.putString("numCreditCard", checkInfo.numCreditCard);
    ed.putString("prSkOnDisCard", checkInfo.prSkOnDisCard);
    ed.putString("sumSkOnDisCard", checkInfo.sumSkOnDisCard);
    ed.putBoolean("isAutomaticPr", checkInfo.isAutomaticPr);
    ed.putBoolean("isAutomaticSum", checkInfo.isAutomaticSum);
    ed.putString("numShemaSk", checkInfo.numShemaSk);
    ed.putBoolean("checkPrSkTov", checkInfo.checkPrSkTov);
    ed.putString("sertifFullNum", checkInfo.sertifFullNum);
    ed.putString("sertifNominal", checkInfo.sertifNominal);
    ed.putBoolean("isSuperSkidka", checkInfo.isSuperSkidka);
    ed.putBoolean("isSkidkaRubNaCheck", checkInfo.isSkidkaRubNaCheck);
    ed.putInt("consCode", checkInfo.consCode);
    ed.putString("boomCardFullNum", checkInfo.boomCardFullNum);
    ed.putString("boomCardNominal", checkInfo.boomCardNominal);
    ed.putString("trBoomCard", checkInfo.trBoomCard);
    ed.putInt("idClient", checkInfo.idClient);
    ed.putString("autoOtmena", checkInfo.autoOtmena);
    ed.putInt("statusCheka", checkInfo.statusCheka);
    ed.putString("itogCheka", checkInfo.itogCheka);
    ed.putString("sumKOplateNal", checkInfo.sumKOplateNal);
    ed.putString("sumBeznal", checkInfo.sumBeznal);
    ed.putString("sumBoomCard", checkInfo.sumBoomCard);
    ed.putString("sumAvans", checkInfo.sumAvans);
    ed.putString("sumKredit", checkInfo.sumKredit);
    ed.putString("sumVstrPredst", checkInfo.sumVstrPredst);
    ed.putString("nameCsf", checkInfo.nameCsf);
    ed.putBoolean("bCopyCheckPrinted", checkInfo.bCopyCheckPrinted);
    ed.putString("nameDisCard", checkInfo.nameDisCard);

    try {
      if (mode == 0) { // Выполняем...
        ed.apply();
      }
      else { // Тут нужен немедленный возврат...
        ed.commit();
      }
    }
    catch (Exception err) { // пшла отбивка!...
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(err));
      LOG.debug(infoMarker, "SaveCheckInfoErr");
   }
  }

  private void readConfiguration() {   // Читаем конфигурацию из файла и настроек...
    // Rebuilds progParams from scratch. Settings from a settings_to_import file are applied to the
    // preferences first, so the reads below see the imported values. Each
    // setStringValueToMapFromSettings call copies one key from mSettings into progParams, with the
    // value given as its default. It ends by loading kkmParams and dopParams.
    if (progParams.size() > 0) {
      progParams.clear();
    }

    // Сначала проверяем и читаем файл с настройками
    checkForSettingsFromFile(); // Выполняем процедуру проверки наличия файла настроек и заполнения в соответствии с ним нужных полей

    // Устанавливаем значения в папках настроек в зависимости от ранее считанных
    setStringValueToMapFromSettings(mSettings, progParams, "MagNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "CassaNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "DefPodrNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "MaxTovLimit", "100");
    setStringValueToMapFromSettings(mSettings, progParams, "ModelKkm", "0");
    setStringValueToMapFromSettings(mSettings, progParams, "Zebra_BT_Addr", "");
    setStringValueToMapFromSettings(mSettings, progParams, "TermType", "0");    // Тип терминала 0-просто телефон с NFC   1-POSTerm-NX37V   2-Z901  3-NE7BV   4-NXN1V

    // The default TermId also appears in log file names built by saveInfoToLogFile, and exportLogs
    // uses the same literal as its fallback, so both must change together.
    String defTermId = "40000128";
    setStringValueToMapFromSettings(mSettings, progParams, "TermId", defTermId);                   // ID терминала при подключении к процессингу
    setStringValueToMapFromSettings(mSettings, progParams, "UpdatesPath","http://vendor.example/download/app/"); // Полный путь к папке, из которой нужно обновлять программу...
    setStringValueToMapFromSettings(mSettings, progParams, "NameOrg", getResources().getString(R.string.strNameOrg)); // Название организации

    setStringValueToMapFromSettings(mSettings, progParams, "ImportSposob", "2");                   // Способ импорта справочников
    setStringValueToMapFromSettings(mSettings, progParams, "ImpPathLocalFolder", "/storage/sdcard1/Download/Vendor/");

    setStringValueToMapFromSettings(mSettings, progParams, "ImpPathFromWww", "https://product.example/download/app/spr/");

    setStringValueToMapFromSettings(mSettings, progParams, "ImpFormat", "0");                      // 0-заменяем, 1-дополняем файл
    setStringValueToMapFromSettings(mSettings, progParams, "ImpCodePage", "0");                    // 0-CP866, 1-UTF-8
    setStringValueToMapFromSettings(mSettings, progParams, "PathToImpFiles", "192.168.0.44/Obmen/Import"); // путь к файлу импорта
    setStringValueToMapFromSettings(mSettings, progParams, "ImpLogin", "");                        // Логин на импорт по сети
    setStringValueToMapFromSettings(mSettings, progParams, "ImpPwd", "");                          // Пароль на импорт по сети

    setStringValueToMapFromSettings(mSettings, progParams, "UseHashImp", "0");                     // Проверять контрольную сумму перед импортом?
    setStringValueToMapFromSettings(mSettings, progParams, "SaveLogs", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "ExpLogs", "0");                        // Экспортировать логи на Ftp?
    setStringValueToMapFromSettings(mSettings, progParams, "PathToLogs", "192.168.0.44/Obmen/Logs"); // путь к файлу
    setStringValueToMapFromSettings(mSettings, progParams, "LogsLogin", "");                       // Логин на выгрузку логов по сети
    setStringValueToMapFromSettings(mSettings, progParams, "LogsPwd", "");                         // Пароль на выгрузку логов по сети

    setStringValueToMapFromSettings(mSettings, progParams, "IpNeedToPing", "0");
    setStringValueToMapFromSettings(mSettings, progParams, "IpAddrToPing", "203.0.113.30");

    setStringValueToMapFromSettings(mSettings, progParams, "WwwNeedToPing", "0");

    setStringValueToMapFromSettings(mSettings, progParams, "WwwAddrToPing", "http://203.0.113.124");
    setStringValueToMapFromSettings(mSettings, progParams, "WwwPortToPing", "30000");

    setStringValueToMapFromSettings(mSettings, progParams, "MaxSmSave", "50"); // Сколько максимально смен храним
    setStringValueToMapFromSettings(mSettings, progParams, "KkmRealName", "");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailFrom", "sender@mail.example");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailTo", "info@vendor.example");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailSmtp", "smtp.gmail.com");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailPort", "465");
    setStringValueToMapFromSettings(mSettings, progParams, "ExpNetDiagLog", "0");                  // Сохранять лог опросов сетевых узлов?

    readKkmParams(getApplicationContext());   // Читаем параметры ККМ
    readDopParams(getApplicationContext());   // Читаем прочие параметры
  }


  public static void readKkmParams(Context cntxt) { // Читаем параметры ККМ
    // Public and static. It needs mSetKkmParams, assigned in onCreate, and takes the
    // receipt-header defaults from cntxt's resources. The map is cleared first, so keys dropped
    // from this list disappear from kkmParams.
    if (kkmParams.size() > 0) { // Если список с параметрами непустой - очищаем
      kkmParams.clear();
    }
    // 1. Параметры настройки ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SubModelKkm", "0");         //  Режим работы для "Парус-Ф" +  для "Пионер"
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "NumSimvStrKkm", "0");

    // 2. Параметры для клише
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr1", cntxt.getResources().getString(R.string.strTradeObject));
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr2", cntxt.getResources().getString(R.string.strShop) + " №1");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr3", "");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr4", "");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr5", "");

    // 3. Параметры логирования
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KkmLog", "1");             // 0-Не логировать работу ККМ, 1-Логировать в текстовый файл
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "ExpKkmLog", "0");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KkmDiscAfterWait", "1");   // Нужно ли отключаться во время ожидания действий...

    // 4. Параметры расчетных операций для некоторых моделей ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "PredmRaschDef", "0");      // Стандартный предмет расчета
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SposobRaschDef", "3");     // Стандартный спосо расчета

    // 5. "Лишние" настройки
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SnoKkmDef", "0");                            // стандартное значение СНО ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "PrAgentaKkmDef", "0");                       // Стандартное значение признака агента для ККМ

  }


  public static void readDopParams(Context cntxt) { // Читаем побочные настройки, которые жестко влияют на работу всей программы
    // Public and static, and it needs mSetDopParams from onCreate. Its last step,
    // saveAllParamsToFile, writes all settings out only when a flag file asks for it.
    if (dopParams.size() > 0) { // Если список с параметрами непустой - очищаем
      dopParams.clear();
    }

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "DefCodeNgSaleRubli", "2"); // Код ставки НДС для продаж рублей
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "RubOkr", "0");            // Как округлять рубли при скидках 0-отбросить, 1-вверх-вниз
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "SkNoPrNaPr", "0");        // Настроечный параметр по скидки без %, но на сумму, чтобы ее можно было ввести с процентов
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ShowVedPrRep", "1");      // отображать ведомость при закрытии в ручном режиме?
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "PrintDocInfo", "1");      // Печатать ли документ об инкассации и акт приема-передачи при выводе на экран ведомости перед закрыть в ручную
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OrientScrDis", "1");      // 0-обычное, 1-автоматически
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ZakrSmBnDisabled", "0");  // Удалять смену после автоматически закрытия в случае нулевого итога смены
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "FpkRepSaleEnabled", "1"); // ФПК Разрешить блокировку и разблокировку карты?
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "LoginOnFio", "0");          // Нужно ли вызывать окно ввода для пароля если ФИО может начинаться на букву
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "LevelUstObn", "3");         // 0.Ничего не обновляем, 1. устанавливаем только процессинг, 2. платежные УСЗ, 3.Первые два плюс УСЗ МСКо
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "UseServCh", "0");           // Использовать доступ к сервисным чекам и функциям доп. аппаратуры?

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChLocalFolder", "0");   // Обмениваться данными с ДА через локальную папку или по сети?

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OtvetNameOnInp", "0");      // Показывать окно с вводом имени после ZReadAll сервисной карточки
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChSumInfoResponse", "0"); // сумма операций всего (да/нет/всегда да)

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "PathToServCh", "192.168.0.44/Obmen/ServCh"); // Путь для импорта сервисных чеков
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvName", "otvet.txt");   // Имя файла-подтверждения
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvExt", ".err");   // Расширение файла подтверждения

    // Авторизация на ресурс
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChLogin", "");   // Логин на сервер ДА (если нужен)
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChPwd", "");   // Пароль на сервер ДА (если нужен)

    // Same code set as the line below: 0 utf-8, 1 windows-1251, 2 cp866. This differs from
    // ImpCodePage, where 1 means UTF-8.
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ExpServChCodePage", "0");   // Кодировка: 0 - utf-8, 1 - windows-1251, 2 - cp866
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvCodePage", "0");   // Кодировка: 0 - utf-8, 1 - windows-1251, 2 - cp866

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "NameTovRubli", cntxt.getResources().getString(R.string.strSaleTov));

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OtdelAllowed", "1-10;12;15");             // Список отделов доступный из программы

    saveAllParamsToFile(cntxt);         // Сразу же по считыванию параметров сохраняем их же обратно в файл настроек...

  }


	public static void readGlobalParams() {
		// Each field takes the stored value, or a fixed default when the key is missing. Shift,
		// receipt and report numbers start at 1; totals and the counters of good and failed
		// receipts start at 0. It mirrors saveGlobalParams and must use the same getter type per
		// key, since reading a key with a different type throws ClassCastException.
		if (mSetGlobalParams.contains("smenaNum")) {
			globalParams.smenaNum = mSetGlobalParams.getInt("smenaNum", 1);
		} else
			globalParams.smenaNum = 1;
		if (mSetGlobalParams.contains("numCheck")) {
			globalParams.numCheck = mSetGlobalParams.getInt("numCheck", 1);
			// Logs the receipt number on each read. readGlobalParams runs in onResume and in
			// startWorkLogic.
			LOG.debug(infoMarker, "NumCheckRead = "+mSetGlobalParams.getInt("numCheck", 1));
		} else
			globalParams.numCheck = 1;
		if (mSetGlobalParams.contains("reportNum")) {
			globalParams.reportNum = mSetGlobalParams.getInt("reportNum", 1);
		} else
			globalParams.reportNum = 1;
		if (mSetGlobalParams.contains("numKassira")) {
			globalParams.numKassira = mSetGlobalParams.getInt("numKassira", 1);
		} else
			globalParams.numKassira = 1;
		if (mSetGlobalParams.contains("nameKassira")) {
			globalParams.nameKassira = mSetGlobalParams.getString("nameKassira", "1");
		} else
			globalParams.nameKassira = "1";
		if (mSetGlobalParams.contains("pwdKassira")) {
			globalParams.pwdKassira = mSetGlobalParams.getString("pwdKassira", "111");
		} else
			globalParams.pwdKassira = "111";
		if (mSetGlobalParams.contains("summNal")) {
			globalParams.summNal = mSetGlobalParams.getFloat("summNal", 0);
		} else
			globalParams.summNal = 0;
		if (mSetGlobalParams.contains("summDeneg")) {
			globalParams.summDeneg = mSetGlobalParams.getFloat("summDeneg", 0);
		} else
			globalParams.summDeneg = 0;
		if (mSetGlobalParams.contains("summTov")) {
			globalParams.summTov = mSetGlobalParams.getFloat("summTov", 0);
		} else
			globalParams.summTov = 0;
		if (mSetGlobalParams.contains("transNumCashDoc")) {
			globalParams.transNumCashDoc = mSetGlobalParams.getInt("transNumCashDoc", 1);
		} else
			globalParams.transNumCashDoc = 1;
		if (mSetGlobalParams.contains("iCashHeadNum")) {
			globalParams.iCashHeadNum = mSetGlobalParams.getInt("iCashHeadNum", 1);
		} else
			globalParams.iCashHeadNum = 1;
		if (mSetGlobalParams.contains("transNumber")) {
			globalParams.transNumber = mSetGlobalParams.getInt("transNumber", 1);
		} else
			globalParams.transNumber = 1;
		if (mSetGlobalParams.contains("dtFirstCheck")) {
			globalParams.dtFirstCheck = mSetGlobalParams.getString("dtFirstCheck", "");
		} else
			globalParams.dtFirstCheck = "";
		if (mSetGlobalParams.contains("dtLastCheck")) {
			globalParams.dtLastCheck = mSetGlobalParams.getString("dtLastCheck", "");
		} else
			globalParams.dtLastCheck = "";
		if (mSetGlobalParams.contains("isAdmin")) {
			globalParams.isAdmin = mSetGlobalParams.getBoolean("isAdmin", false);
		} else
			globalParams.isAdmin = false;
		if (mSetGlobalParams.contains("isBeznalNotAuth")) {
			globalParams.isBeznalNotAuth = mSetGlobalParams
					.getBoolean("isBeznalNotAuth", false);
		} else
			globalParams.isBeznalNotAuth = false;
		if (mSetGlobalParams.contains("isBeznalAuthDone")) {
			globalParams.isBeznalAuthDone = mSetGlobalParams
					.getBoolean("isBeznalAuthDone", false);
		} else
			globalParams.isBeznalAuthDone = false;
		if (mSetGlobalParams.contains("needToRestartApp")) {
			globalParams.needToRestartApp = mSetGlobalParams
					.getBoolean("needToRestartApp", false);
		} else
			globalParams.needToRestartApp = false;
		if (mSetGlobalParams.contains("summBeznal")) {
			globalParams.summBeznal = mSetGlobalParams
					.getFloat("summBeznal", 0);
		} else
			globalParams.summBeznal = 0;
		if (mSetGlobalParams.contains("numGoodChNal")) {
			globalParams.numGoodChNal = mSetGlobalParams
					.getInt("numGoodChNal", 0);
		} else
			globalParams.numGoodChNal = 0;
		if (mSetGlobalParams.contains("numGoodChBezNal")) {
			globalParams.numGoodChBezNal = mSetGlobalParams
					.getInt("numGoodChBezNal", 0);
		} else
			globalParams.numGoodChBezNal = 0;
		if (mSetGlobalParams.contains("numGoodChKomb")) {
			globalParams.numGoodChKomb = mSetGlobalParams
					.getInt("numGoodChKomb", 0);
		} else
			globalParams.numGoodChKomb = 0;
		if (mSetGlobalParams.contains("numErrChCount")) {
			globalParams.numErrChCount = mSetGlobalParams
					.getInt("numErrChCount", 0);
		} else
			globalParams.numErrChCount = 0;
		if (mSetGlobalParams.contains("fZ54docnumberOnStatus")) {
			globalParams.fZ54docnumberOnStatus = mSetGlobalParams
					.getInt("fZ54docnumberOnStatus", 0);
		} else
			globalParams.fZ54docnumberOnStatus = 0;
		if (mSetGlobalParams.contains("cassaShiftNum")) {
			globalParams.cassaShiftNum = mSetGlobalParams
					.getInt("cassaShiftNum", 0);
		} else
			globalParams.cassaShiftNum = 0;
		if (mSetGlobalParams.contains("cassaChNum")) {
			globalParams.cassaChNum = mSetGlobalParams
					.getInt("cassaChNum", 0);
		} else
			globalParams.cassaChNum = 0;
        if (mSetGlobalParams.contains("sumChKkmInKop")) {
            globalParams.sumChKkmInKop = mSetGlobalParams
                    .getLong("sumChKkmInKop", 0);
        } else
            globalParams.sumChKkmInKop = 0;
        if (mSetGlobalParams.contains("checkIsPrinting")) {
            globalParams.checkIsPrinting = mSetGlobalParams
                    .getBoolean("checkIsPrinting", false);
        } else
            globalParams.checkIsPrinting = false;
		if (mSetGlobalParams.contains("cassaChNum")) {
			globalParams.cassaChNum = mSetGlobalParams
					.getInt("cassaChNum", 0);
		} else
			globalParams.cassaChNum = 0;
		if (mSetGlobalParams.contains("fdNumFromFn")) {
			globalParams.fdNumFromFn = mSetGlobalParams
					.getInt("fdNumFromFn", 0);
		} else
			globalParams.fdNumFromFn = 0;
	}

	public static void readCheckInfo(Context mContext) {

		// typeCheck and typeOplata are parsed with Integer.valueOf, so a stored non-numeric value
		// would throw NumberFormatException out of this method. bCopyCheckPrinted defaults to
		// true, unlike the other flags.
		checkInfo.typeCheck = Integer.valueOf(SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"typeCheck",
						String.valueOf(1)));
		checkInfo.typeOplata = Integer.valueOf(SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"typeOplata",
						String.valueOf(1)));
		checkInfo.prSkidki = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "prSkidki", "0");
		checkInfo.rubSkidka = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "rubSkidka", "0");
		checkInfo.sumOplata = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "sumOplata", "0");
		checkInfo.nomerKassira = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "nomerKassira", "1");
		// The default cashier name is not a literal; StringHelper supplies it for the key
		// "nameKassira".
		checkInfo.nameKassira = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "nameKassira",
				StringHelper.getDefValueStrOnKey(mContext, "nameKassira"));
		checkInfo.numDisCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "numDisCard", "");
		checkInfo.numCreditCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "numCreditCard", "");
		checkInfo.prSkOnDisCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "prSkOnDisCard", "0");
		checkInfo.sumSkOnDisCard = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"sumSkOnDisCard", "0");
		checkInfo.isAutomaticPr = SharedPrefsHelper.getBoolValueFromSettings(
				mSetCheckInfo, "isAutomaticPr", false);
		checkInfo.isAutomaticSum = SharedPrefsHelper.getBoolValueFromSettings(
				mSetCheckInfo, "isAutomaticSum", false);
		checkInfo.numShemaSk = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "numShemaSk", "0");
		checkInfo.checkPrSkTov = SharedPrefsHelper.getBoolValueFromSettings(
				mSetCheckInfo, "checkPrSkTov", false);
		checkInfo.nameDisCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "nameDisCard", "");
		checkInfo.sertifFullNum = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "sertifFullNum", "");
		checkInfo.sertifNominal = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "sertifNominal", "");
		checkInfo.isSuperSkidka = SharedPrefsHelper.getBoolValueFromSettings(
				mSetCheckInfo, "isSuperSkidka", false);
		checkInfo.isSkidkaRubNaCheck = SharedPrefsHelper
				.getBoolValueFromSettings(mSetCheckInfo,
						"isSkidkaRubNaCheck", false);
		checkInfo.consCode = SharedPrefsHelper.getIntValueFromSettings(
				mSetCheckInfo, "consCode", 0);
		checkInfo.boomCardFullNum = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"boomCardFullNum", "");
		checkInfo.boomCardNominal = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"boomCardNominal", "0");
		checkInfo.trBoomCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "trBoomCard", "0");
		checkInfo.idClient = SharedPrefsHelper.getIntValueFromSettings(
				mSetCheckInfo, "idClient", 0);
		checkInfo.autoOtmena = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "autoOtmena", "");
		checkInfo.statusCheka = SharedPrefsHelper.getIntValueFromSettings(
				mSetCheckInfo, "statusCheka", 0);
		checkInfo.itogCheka = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "itogCheka", "0");
		checkInfo.sumKOplateNal = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo,
						"sumKOplateNal", "0");
		checkInfo.sumBeznal = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "sumBeznal", "0");
		checkInfo.sumBoomCard = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "sumBoomCard", "0");
		checkInfo.nameCsf = SharedPrefsHelper.getStringValueFromSettings(
				mSetCheckInfo, "nameCsf", "");
		checkInfo.bCopyCheckPrinted = SharedPrefsHelper
				.getBoolValueFromSettings(mSetCheckInfo, "bCopyCheckPrinted", true);
		checkInfo.sumAvans = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumAvans", "0");
		checkInfo.sumKredit = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumKredit", "0");
		checkInfo.sumVstrPredst = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumVstrPredst", "0");
	}

	public static void readRegInfo() {
		// Registration fields default to empty strings, 0 and false. startWorkLogic treats an
		// empty regCode as not yet registered and then calls getRegCode.
		if (mSetRegInfo.contains("nameOrg")) {
			regInfo.nameOrg = mSetRegInfo.getString("nameOrg", "");
		} else
			regInfo.nameOrg = "";
		if (mSetRegInfo.contains("otvLitso")) {
			regInfo.otvLitso = mSetRegInfo.getString("otvLitso", "");
		} else
			regInfo.otvLitso = "";
		if (mSetRegInfo.contains("email")) {
			regInfo.email = mSetRegInfo.getString("email", "");
		} else
			regInfo.email = "";
		if (mSetRegInfo.contains("address")) {
			regInfo.address = mSetRegInfo.getString("address", "");
		} else
			regInfo.address = "";
		if (mSetRegInfo.contains("tel")) {
			regInfo.tel = mSetRegInfo.getString("tel", "");
		} else
			regInfo.tel = "";
		if (mSetRegInfo.contains("dateReg")) {
			regInfo.dateReg = mSetRegInfo.getString("dateReg", "");
		} else
			regInfo.dateReg = "";
		if (mSetRegInfo.contains("dateEndReg")) {
			regInfo.dateEndReg = mSetRegInfo.getString(
					"dateEndReg", "");
		} else
			regInfo.dateEndReg = "";
		if (mSetRegInfo.contains("otvetCode")) {
			regInfo.otvetCode = mSetRegInfo.getString("otvetCode",
					"");
		} else
			regInfo.otvetCode = "";
		if (mSetRegInfo.contains("typeLicense")) {
			regInfo.typeLicense = mSetRegInfo.getInt("typeLicense",
					0);
		} else
			regInfo.typeLicense = 0;
		if (mSetRegInfo.contains("bRegConfirmed")) {
			regInfo.bRegConfirmed = mSetRegInfo.getBoolean(
					"bRegConfirmed", false);
		} else
			regInfo.bRegConfirmed = false;
		if (mSetRegInfo.contains("shortRegCode")) {
			regInfo.shortRegCode = mSetRegInfo.getString(
					"shortRegCode", "");
		} else
			regInfo.shortRegCode = "";
		if (mSetRegInfo.contains("manufacturer")) {
			regInfo.manufacturer = mSetRegInfo.getString(
					"manufacturer", "");
		} else
			regInfo.manufacturer = "";
		if (mSetRegInfo.contains("device")) {
			regInfo.device = mSetRegInfo.getString("device", "");
		} else
			regInfo.device = "";
		if (mSetRegInfo.contains("wifiMac")) {
			regInfo.wifiMac = mSetRegInfo.getString("wifiMac", "");
		} else
			regInfo.wifiMac = "";
		if (mSetRegInfo.contains("btMac")) {
			regInfo.btMac = mSetRegInfo.getString("btMac", "");
		} else
			regInfo.btMac = "";
		if (mSetRegInfo.contains("regCode")) {
			regInfo.regCode = mSetRegInfo.getString("regCode", "");
		} else
			regInfo.regCode = "";
		if (mSetRegInfo.contains("emailSend")) {
			regInfo.emailSend = mSetRegInfo.getBoolean("emailSend",
					false);
		} else
			regInfo.emailSend = false;
		if (mSetRegInfo.contains("nameProg")) {
			regInfo.nameProg = mSetRegInfo.getString("nameProg", "");
		} else
			regInfo.nameProg = "";
		if (mSetRegInfo.contains("emailConfirmSend")) {
			regInfo.emailConfirmSend = mSetRegInfo.getBoolean(
					"emailConfirmSend", false);
		} else
			regInfo.emailConfirmSend = false;
		if (mSetRegInfo.contains("typePlatform")) {
			regInfo.typePlatform = mSetRegInfo.getInt(
					"typePlatform", 0);
		} else
			regInfo.typePlatform = 0;
		if (mSetRegInfo.contains("codeProgram")) {
			regInfo.codeProgram = mSetRegInfo.getInt("codeProgram",
					0);
		} else
			regInfo.codeProgram = 0;
		if (mSetRegInfo.contains("nameVer")) {
			regInfo.nameVer = mSetRegInfo.getString("nameVer", "");
		} else
			regInfo.nameVer = "";
	}

	private void displaySharedPreferences() {
		// Opens settings with request code 30 (REQUEST_SETTINGS), and onActivityResult reloads
		// configuration when it returns. btnButton calls this only for an admin.
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 30);
	}

	private void showMessage(String message, int duration) {
        // Duration 0 shows a short platform Toast. Any other value is passed unchanged to
        // UtilHelper.displayToast; callers here pass 1, 2, 3 and 5.
        if (duration == 0)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        else
		    UtilHelper.displayToast(getApplicationContext(), message, duration, 0);
        LOG.debug(infoMarker, message);
	}

	private void makeButtonsNotEnable() {
		// Lays out the five menu buttons to fill the screen height below the action bar and an
		// information band, then disables them. Sizes are in millimetres converted to pixels with
		// densityDpi * 10 / 254, since an inch is 25.4 mm.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int width;
		int height;

		width = outMetrics.widthPixels;
		// At 320 dpi the 4 mm band is (int)(320 * 4.0 * 10.0 / 254.0) = (int)50.39 = 50 px.
		height = outMetrics.heightPixels;

		// высота информационной полосы: 4 мм в пикселях
		int infoFrameHeight = (int) (outMetrics.densityDpi * 4.0 * 10.0 / 254.0);

		TypedValue tv = new TypedValue();

		int actionBarHeight = 0;

		/*
		 * Можно получить значение, используя константы TypedValue.COMPLEX_UNIT_*
		 * COMPLEX_UNIT_DIP: элемент значения интерпретируется как значение Device
		 * Independent Pixel и преобразуется в вещественном представлении, используя
		 * программные средства отображения. COMPLEX_UNIT_SP: это значение элемента
		 * интерпретируется как значение Scaled Pixel и преобразуется в вещественном
		 * представлении с использованием размера шрифта (fase size) программных
		 * средств отображения. COMPLEX_UNIT_PT: это значение элемента
		 * интерпретируется как значение point и преобразуется в вещественном
		 * представлении с использованием размера шрифта (fase size) программных
		 * средств отображения. COMPLEX_UNIT_PX: это значение элемента
		 * интерпретируется как значение pixel и преобразуется в вещественном
		 * представлении. COMPLEX_UNIT_IN: это значение элемента интерпретируется как
		 * значение дюйма и преобразуется в вещественном представлении с
		 * использованием размера шрифта (fase size) программных средств отображения.
		 * COMPLEX_UNIT_MM: это значение элемента интерпретируется как значение
		 * миллиметра и преобразуется в вещественном представлении с использованием
		 * размера шрифта (fase size) программных средств отображения.
		 */

		if (this.getTheme()
				.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			// If the theme has no actionBarSize attribute, actionBarHeight stays 0 and the buttons
			// take that space too.
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
			LOG.debug(infoMarker, String.valueOf(actionBarHeight));
		}

		// определим ориентацию дисплея
		int sideMarginPx; // боковой отступ кнопок в пикселях
		// Side margin is 15 mm in landscape and 5 mm in portrait. At 320 dpi portrait that is 5 *
		// 320 * 10 / 254 = 62 px in integer arithmetic.
		if (UtilHelper.isLandscapeMode(this))
			sideMarginPx = 15 * outMetrics.densityDpi * 10 / 254;
		else
			sideMarginPx = 5 * outMetrics.densityDpi * 10 / 254;

		int divider;

		// Gap between buttons is 2 mm in landscape and 4 mm in portrait.
		if (UtilHelper.isLandscapeMode(this)) {
			divider = 2;
		} else {
			divider = 4;
		}

		// 5 кнопок и 6 промежутков по divider мм
		int heightButton = (height - actionBarHeight - infoFrameHeight
				- (int) (divider * outMetrics.densityDpi * 10 / 254.0) * 6) / 5;

		// Worked example, portrait at 320 dpi, 1280 px high, action bar 112 px, band 50 px: the 4
		// mm gap is 50 px, so heightButton = (1280 - 112 - 50 - 6 * 50) / 5 = 818 / 5 = 163. Then
		// spaceLinesBetweenButton = (1280 - 112 - 50 - 815) / 6 = 303 / 6 = 50, and the top and
		// bottom margins are 25 each.
		int spaceLinesBetweenButton = (height - actionBarHeight - infoFrameHeight
				- heightButton * 5) / 6;

		int topMargin;
		int bottomMargin;
		topMargin = spaceLinesBetweenButton / 2;
		bottomMargin = topMargin;

		int leftMargin; // левая граница кнопок
		int rightMargin; // правая граница кнопок
		leftMargin = sideMarginPx;
		rightMargin = sideMarginPx;

		// установим параметры для каждой кнопки
		setButtonParams(R.id.btn_RasOper, width - leftMargin - rightMargin,
				heightButton, leftMargin,
				actionBarHeight + infoFrameHeight / 2 + spaceLinesBetweenButton, leftMargin,
				bottomMargin);

		// The first button starts below the action bar, half the information band and one full
		// gap. The middle buttons carry half a gap above and below, so neighbours sit one gap
		// apart.
		setButtonParams(R.id.btn_Sprav, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin, bottomMargin);

		setButtonParams(R.id.btn_ViewCh, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,bottomMargin);

		setButtonParams(R.id.btn_Nastr, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,bottomMargin);

		// The last button's bottom margin mirrors the first button's top: one gap plus half the
		// information band.
		setButtonParams(R.id.btn_Exit, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,
				spaceLinesBetweenButton + infoFrameHeight / 2);

	}

	private void setButtonParams(int ResId, int Width, int Height,
			int LeftMargin, int TopMargin, int RightMargin, int BottomMargin) {
		// The new LayoutParams carries the margins. Its WRAP_CONTENT size is then replaced through
		// getLayoutParams, which returns the object just set. Each button stays disabled until
		// makeButtonsEnable.
		Button tmpBtn = findViewById(ResId);

		LinearLayout.LayoutParams parms =  new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(LeftMargin, TopMargin,RightMargin,  BottomMargin);
		tmpBtn.setLayoutParams(parms);
		tmpBtn.getLayoutParams().height = Height;
		tmpBtn.getLayoutParams().width = Width;
		tmpBtn.setEnabled(false);
	}

    private void makeButtonsEnable() {
        // Text size is the first button's laid-out height divided by 2 in landscape or 3 in
        // portrait; the first button gets 95% of that. With the 163 px buttons above in portrait,
        // that is 54.3 px, and 51.6 px for the first. getHeight is 0 before layout, so this needs
        // the buttons already laid out, which they are by the time the logo timer has finished.
        int divisor = UtilHelper.isLandscapeMode(this) ? 2 : 3;

        float h = (float) ((Button) findViewById(R.id.btn_RasOper)).getHeight() / divisor;
        setButtonMainMenuParams(R.id.btn_RasOper, "#e8ae06", h * 0.95f);
        setButtonMainMenuParams(R.id.btn_Sprav, "#ffff1326", h);
        setButtonMainMenuParams(R.id.btn_ViewCh, "#3bff8b", h);
        setButtonMainMenuParams(R.id.btn_Nastr, "#ff0a7b", h);
        setButtonMainMenuParams(R.id.btn_Exit, "#ffffff", h);
    }

    private void setButtonMainMenuParams(int btnId, String textColor, float textSize) {
        Button button = (Button) findViewById(btnId);
        button.setEnabled(true);
        button.setTextColor(Color.parseColor(textColor));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two separate switches: the first handles Sale results (request 5), the second settings
        // results (request 30). Sale result codes 106, 107 and 108 are SALE_OTVET_Z_REP,
        // SALE_OTVET_BT_OFF and SALE_OTVET_NEED_CASSIR; -1 is RESULT_OK.
        LOG.debug(infoMarker, "_request_ = " + String.valueOf(requestCode) + ", result: " + String.valueOf(resultCode));

        // вернулись со страницы продаж
        switch (requestCode) {
            case 5:
                switch (resultCode) {
                    case -1:
                        LOG.debug(infoMarker, "after Sale rezult OK");
                        break;

                    case 106:
                        // After a Z-report with ExpLogs "1", the export chain starts: the
                        // application log, then the KKM and network-diagnostic logs when enabled,
                        // then CRM files. The CRM step posts message 0, so the password prompt
                        // comes from the end of that chain rather than from here.
                        if (progParams.get("ExpLogs").equals("1") && !expLogForLastSmena(0))
                            mHandler.sendEmptyMessage(0);

                        break;
                    case 107:
                        // через 2 секунды - пометка о перезапуске, ещё через 2 - сам перезапуск
                        new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {

                                    globalParams.needToRestartApp = true;
                                    // Commit rather than apply, so the flag is on disk before
                                    // doRestart ends the process with System.exit.
                                    saveGlobalParams(1);
                                    LOG.debug(infoMarker, "needToRestartApp (4) = " + globalParams.needToRestartApp);

                                new CountDownTimer(2000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        // Only the tick with between 1000 and 1999 ms left shows
                                        // the restart message, so it appears once.
                                        if (millisUntilFinished >= 1000 && millisUntilFinished < 2000) {
                                            showMessage(getResources().getString(R.string.msgProgIsRestarting), 2);
                                            LOG.debug(infoMarker, "program is restarting");
                                        }
                                    }

                                    public void onFinish() {
                                        saveInfoToLogFile(63, "program is restarting");
                                        // Message 1 runs doRestart, which schedules a relaunch and
                                        // exits. After the relaunch, startWorkLogic sees
                                        // needToRestartApp and opens Sale directly.
                                        mHandler.sendEmptyMessage(1);
                                    }
                                }.start();

                            }
                        }.start();


                        break;

                    case 108:
                        // The Sale screen asked for a cashier, so the password prompt is shown
                        // again.
                        mHandler.sendEmptyMessage(0);
                        break;
                }

                break;
        }

        switch (requestCode) {
            case 30: {
                switch (resultCode) {
                    case RESULT_OK:
                        // With RESULT_OK the settings screen must return an Intent, because
                        // getIntExtra on a null data would throw. Code 130 (SETTINGS_OTVET_CODE)
                        // reloads configuration, rechecks rotation and resizes the button text.
                        switch (data.getIntExtra("STR_RESULT_SETTINGS", 0)) {

                            case 130:
                                // нужно перерисовать форму, может быть изменена ориентация экрана
                                readConfiguration();

                                checkForOrientation();
                                makeButtonsEnable();

                                break;
                        }
                        break;
                    case RESULT_CANCELED:
                        // A cancelled settings screen still reloads configuration, so values the
                        // settings screen stored before closing take effect.
                        readConfiguration();
                        checkForOrientation();
                        break;
                } // switch result
            }
            break;
        } // switch requestCode

    }

    @Override
    public void onBackPressed() {

        // Back asks whether to leave the program. Yes finishes the activity; No returns to the
        // password prompt, and the prompt guard is cleared first so that prompt is not blocked.
        int style = android.R.style.Theme_Holo_Dialog;

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, style);
        builderSingle.setIcon(R.drawable.ic_launcher);

        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgQuestion));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);
        builderSingle.setMessage(getResources().getString(R.string.msgOnExitProg));

        builderSingle.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        });
        builderSingle.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPassZapros();
            } // onClick
        });
        dialogPassZaprosShowing = 0;
        if (!isOnPauseSignaled)
            currentDialog = builderSingle.show();

    } // onBackPressed


    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private void stopTimers() {
        // Остановим таймеры
        needToStopUpdate = true;
        // Only sets flags. The timer tasks cancel themselves on their next tick, running update
        // polls stop at their next check, and checkForNewVersion refuses to start while any flag
        // is set.
        needToStopUpdateMail = true;
        needToStopReg = true;
    }


    private void startSaleActivity() {
        // Sale opens with request code 5 (SALE_CODE), and its result is handled in
        // onActivityResult.
        stopTimers();
        startActivityForResult(new Intent(this, Sale.class), 5);
    }


    // Обработка кнопок главного меню
    public void btnButton(View v) {
        // что у нас нажато?
        switch (v.getId()) {

            // Each branch other than Sale calls stopTimers before acting; Sale does so inside
            // startSaleActivity, after a permission check.
            case R.id.btn_RasOper:
                if (!checkAndRequestPermissions()) {
                    showMessage(getResources().getString(R.string.msgPermProblem), 1);
                    break;
                }

                startSaleActivity();

                break;

            case R.id.btn_Sprav:
                stopTimers();

                showSpisokSprActions();
                break;

            case R.id.btn_ViewCh:
                stopTimers();
                // надо отобразить список открытых смен
                startActivity(new Intent(this, ViewSmenaList.class));

                break;

            case R.id.btn_Nastr:
                stopTimers();
                // Only a login that set isAdmin may open settings.
                if (globalParams.isAdmin)
                    displaySharedPreferences();
                else
                    showMessage(getResources().getString(R.string.msgAllowAdminOnly), 3);
                break;

            case R.id.btn_Exit:
                stopTimers();
                saveInfoToLogFile(2, getResources().getString(R.string.logPrExit));

                // Waits one second after writing the exit entry to the log file, then finishes the
                // activity.
                new CountDownTimer(1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        new Intent(FullScrMain.this, Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                    }
                }.start();

                break;
        } // swith

    } // btnButton

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private void showSprSpisok() {
        // покажем список справочников для импорта

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        // Lists the five importable directories. The list rows and the Choose button share one
        // listener: a row tap passes the row index as which, which never equals BUTTON_POSITIVE
        // (-1), so only Choose acts, reading the checked row. With no row checked,
        // getCheckedItemPosition returns -1 and nothing happens. Rotation is locked while the
        // dialog is shown and unlocked by either button.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgWorkWSprTov));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        final String[] args = new String[]{getResources().getString(R.string.selImpSprTov),
                getResources().getString(R.string.selImpSprCassir),
                getResources().getString(R.string.selImpSprOtdel),
                getResources().getString(R.string.selImpSprGroups),
                getResources().getString(R.string.selImpSprKW)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);
        // Cleared so that a value from an earlier pick cannot trigger an import when an md5sum
        // fetch completes.
        typeFileToImport = 0;

        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // получение и выполнение файла происходит в потоке

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        switch (lw.getCheckedItemPosition()) {
                            // прочитаем справочник Товаров
                            case 0:
                                // With UseHashImp on, the md5sum file is fetched first
                                // (typeFileToImport records which directory follows), and the
                                // directory is fetched only after it arrives. Without hashes, the
                                // directory is fetched directly.
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 1;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprTov();
                                }
                                break;

                            // прочитаем справочник Кассиров
                            case 1:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 2;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprCassir();
                                }
                                break;

                            // прочитаем справочник Отделов
                            case 2:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 3;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprOtdel();
                                }
                                break;

                            // прочитаем справочник Групп
                            case 3:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 4;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprGroups();
                                }
                                break;

                            // прочитаем справочник Ключевых слов
                            case 4:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 5;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprKeyWords();
                                }
                                break;
                        } // switch position

                        break;
                } // switch which

            } // onClick
        };


        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSprSpisok

    private void showSpisokSprActions() {
        // покажем список действий со справочниками

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        // Two actions, import and view, with the same listener and BUTTON_POSITIVE rule as
        // showSprSpisok.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgWorkWSprTov));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        final String[] args = new String[]{
                getResources().getString(R.string.selSprImp),
                getResources().getString(R.string.selSprView)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);

        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        switch (lw.getCheckedItemPosition()) {
                            // импорт справочников с файла
                            case 0:
                                // Import is open to anyone when LoginOnFio is on, and otherwise
                                // only to an admin.
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false))
                                    showSprSpisok(); // тогда просто сразу - импорт
                                else if (globalParams.isAdmin) // иначе - только от админа
                                    showSprSpisok();
                                else
                                    showMessage(getResources().getString(R.string.msgAllowAdminOnly), 3);
                                break;
                            // просмотр справочника с БД
                            case 1:
                                showSprEdit();
                                break;
                        } // switch position
                        break;
                } // switch which
            } // onClick
        };


        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSpisokSprActions

    private void showSprEdit() {
        // покажем список справочников для просмотра

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        // Only the cashiers' directory has a viewer; choosing goods shows a not-supported message.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.selSprView));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        final String[] args = new String[]{
                getResources().getString(R.string.selSprTov),
                getResources().getString(R.string.selSprCassir)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);

        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        switch (lw.getCheckedItemPosition()) {
                            // просмотр справочника товаров с БД
                            case 0:
                                showMessage(getResources().getString(R.string.msgCurNotSupported), 3);

                                break;
                            case 1:
                                showSprCassirEdit();
                                break;
                        } // switch position
                        break;
                } // switch which
            } // onClick
        };


        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSprEdit

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private boolean makeImportSprTov() {
        // The five wrappers pass their directory number (the same numbering as readFromSamba and
        // getFileFromWww) and the success and problem arrays that handler_fetch_profiles switches
        // on.
        return makeImportSpr(1, 2, new String[]{"sprTov", "impOk"}, new String[]{"impPrTov"});
    }

    private boolean makeImportSprCassir() {
        return makeImportSpr(2, 2, new String[]{"sprCassir", "impOk"}, new String[]{"impPrCassir"});
    }

    private boolean makeImportSprOtdel() {
        return makeImportSpr(3, 2, new String[]{"sprOtdel", "impOk"}, new String[]{"impPrOtdel"});
    }

    private boolean makeImportSprGroups() {
        return makeImportSpr(4, 2, new String[]{"sprGroups", "impOk"}, new String[]{"impPrGroups"});
    }

    private boolean makeImportSprKeyWords() {
        return makeImportSpr(5, 2, new String[]{"sprKeywords", "impOk"}, new String[]{"impPrKW"});
    }

    private boolean makeImportSpr(final int numSpr, final int numArgs, final String[] okNames, final String[] problemNames) {

        // получение и выполнение файла происходит в потоке, чтобы пользователь мог уходить с этой страницы

        Thread thread = new Thread(new Runnable() {

                                       @Override
                                       public void run() {
                                           // Fetches on a worker thread and reports through
                                           // handler_fetch_profiles. Under ImportSposob 1 the file
                                           // is only queued for download, so only a failure to
                                           // queue is reported here; the completion receiver
                                           // handles the rest. m.arg1 is not read by the handler,
                                           // and the method itself always returns true.
                                           Message m = Message.obtain();
                                           m.arg1 = numArgs;

                                           Bundle b = new Bundle();

                                           int sposobImport = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2);

                                           try {
                                               if (sposobImport == 1) {
                                                   LOG.debug(infoMarker, "makeImportSpr numSpr=" + String.valueOf(numSpr));

                                                   // при успехе сообщение здесь не отправляется
                                                   if (!getFileFromWww(numSpr)) {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               } else {
                                                   if (readFromSamba(numSpr)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);

                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               }
                                           } catch (Exception ex) {
                                               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                                           }
                                       }
                                   }
        );

        thread.start();

        return true;
    }

    private boolean makeImportSprHash() {

        // получение и выполнение файла происходит в потоке, чтобы пользователь мог уходить с этой страницы

        Thread thread = new Thread(new Runnable() {

                                       @Override
                                       public void run() {
                                           // Same as makeImportSpr, for the md5sum file (number
                                           // 0). Here success is reported even when the file has
                                           // only been queued for download; handler_fetch_profiles
                                           // then leaves the directory import to the download
                                           // receiver when ImportSposob is 1.
                                           Message m = Message.obtain();
                                           m.arg1 = 2;

                                           String[] okNames = new String[]{"md5sum", "impOk"};
                                           String[] problemNames = new String[]{"impPrMd5"};

                                           Bundle b = new Bundle();

                                           int sposobImport = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2);

                                           try {
                                               if (sposobImport == 1) {
                                                   LOG.debug(infoMarker, "makeImportSprHash sposobImport=www");

                                                   if (getFileFromWww(0)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               } else {
                                                   if (readFromSamba(0)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);

                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               }
                                           } catch (Exception ex) {
                                               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                                           }
                                       }
                                   }
        );

        thread.start();

        return true;
    }
	
	private boolean readFromSamba(int vidSpr) {
	        // Fetches one directory file into the working folder under the name strSpr, and keeps
	        // the previous copy as the .rzv backup. Each failure path calls makeOtkatFromRzv,
	        // which deletes the partial file and renames the backup back. It returns true only
	        // when the file was copied and passed the hash check and, for goods, the date check.
	        // The source is a local folder, the download temp folder or an SMB share, as
	        // ImportSposob selects.
	        File sdDir = FileHelper.getDirSdPath(FileHelper.DirSprVal); // Рабочий каталог
	        File dirsdMounted = FileHelper.getDirSdPath(FileHelper.DirTemp);
	        
	        String strSpr = "";
	        String strMachineSpr = "";
	        String strSprMd5sum = ""; // Резервная копия справочника
	        boolean errSambaCon = false;
	        // vidSpr 0 is the md5sum list and 1 to 5 are goods, cashiers, departments, groups and
	        // keywords. strMachineSpr is the source file name, and strSprMd5sum is the backup name
	        // despite its own comment.
	        switch (vidSpr) {
	         case 0:
	             strSpr = "md5sum";
	             strMachineSpr = "MD5SUM.dat";
	             strSprMd5sum = "md5sum.rzv";
	        	break;
	         case 1:
	             strSpr = "sprTov";
	             strMachineSpr = "sprTov.csv";
	             strSprMd5sum = "sprTov.rzv";
	        	break;
	         case 2:
	             strSpr = "sprCassir";
	             strMachineSpr = "sprCassir.csv";
	             strSprMd5sum = "sprCassir.rzv";
	        	break;
	         case 3:
	             strSpr = "sprOtdel";
	             strMachineSpr = "sprOtdel.csv";
	             strSprMd5sum = "sprOtdel.rzv";
	        	break;
	         case 4:
	             strSpr = "sprGroups";
	             strMachineSpr = "sprGroups.csv";
	             strSprMd5sum = "sprGroups.rzv";
	        	break;
	         case 5:
	             strSpr = "sprKeywords";
	             strMachineSpr = "sprKeywords.csv";
	             strSprMd5sum = "sprKeywords.rzv";
	        	break;
	        }
	        
	        File sdFileSpr = new File(sdDir, strSpr);
	        File sdFileSprMd5sum = new File(sdDir, strSprMd5sum);
	        
	        // The current working file is moved to the backup name, after removing any older
	        // backup so the rename has a free target.
	        if (sdFileSpr.exists()) { // старый справочник переносим в резервную копию
	        	if (sdFileSprMd5sum.exists()) {
	        		try {
	        			sdFileSprMd5sum.delete();
	        		}
	        		catch (Exception ex ) {
	        			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
	        			LOG.debug(infoMarker, "err delete " + sdFileSprMd5sum.getPath());
	        		}
	        	}
	        	try { 
	        		if (sdFileSpr.renameTo(sdFileSprMd5sum)) {
        				LOG.debug(infoMarker, "rzv copy spr is in " + sdFileSprMd5sum.getPath());
	        		}
	        	}
	        	catch (Exception ex) {
	        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        			LOG.debug(infoMarker, "err rename " + sdFileSprMd5sum.getPath());
	        	}
	        }
	        // If the rename did not happen, the current file is deleted, so the fetch always
	        // starts from a fresh file.
	        if (sdFileSpr.exists()) {
        		try {
        			if (sdFileSpr.delete()) LOG.debug(infoMarker, "spr is deleted");
        		}
        		catch (Exception ex) {
        			LOG.debug(infoMarker, "spr delete error");
        		}
	        }
	        
	        // создаем пустой файл справочника
	        try
	        {
	        	// An empty file is created so the copy steps have a target. A create failure is
	        	// only logged, and the copy then fails on its own.
	        	sdFileSpr.createNewFile();
	        } 
	        catch (IOException e) {
	            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	            LOG.debug(infoMarker, "spr create error" + sdFileSpr.getPath());
	        }
	        
	        // ImportSposob - 0 - папка ImpPathLocalFolder, 1 - каталог getDirSdPath(FileHelper.DirTemp), иначе samba (по умолчанию 2)
	        boolean propPutSdZnSh = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 0
	        		|| UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 1;

	        boolean propPutUseHash = UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false);
	        
	        String propPutSdPath = "";
	        if (propPutSdZnSh) {
        		if (UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 0)
	        		propPutSdPath = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPathLocalFolder", "/storage/sdcard1/Download/Vendor/");
	        	else
	        		propPutSdPath = dirsdMounted.getAbsolutePath();
		    }
	        else
	        	propPutSdPath = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "PathToImpFiles", "192.168.0.44/Obmen/Import");

			// With no path configured, the backup is restored and the import fails. The messages
			// go through runOnUiThread because this method may run on a worker thread.
			if (propPutSdPath.isEmpty()) { // проверяем задан ли путь импорта
				runOnUiThread(new Runnable() { public void run() {
					showMessage(getResources().getString(R.string.strImpPathNInfo), 5);
				}});
				if (makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum)) {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgVosstFromRzv), 5);
					}}); 
				}
				else {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgVosstFromRzvErr), 5);
					}}); 
				}
				return false;
			}
			else {
				propPutSdPath = FileHelper.checkForLastDelimiterPath(propPutSdPath);
				if (propPutSdZnSh) { // на локале (в папке)
					File sdFolderLocal = new File(propPutSdPath);
			        File sdFileLocal = new File(sdFolderLocal, strMachineSpr);
		            if (!sdFileLocal.exists()) {
						LOG.debug(infoMarker, "sdFileLocal not exists path = " + sdFileLocal.getAbsolutePath());
						makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
						return false;
		            }
		            try {
		            	// Copies with the ImpCodePage setting. On an exception sdFileLocal is set
		            	// to null, and the null check below turns that into a failure.
		            	FileHelper.copyFileUsingStreamWithEncoding(sdFileLocal, sdFileSpr, UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpCodePage", "0"));		            	
		            } catch (Exception e) {
		        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			        	sdFileLocal = null;
			        }
		            if (sdFileLocal == null) {
			        	LOG.debug(infoMarker, "sdFileLocal == null");
						makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
						return false;
		            }
		            // For a local source no separate hash copy is made, because checkForMD5Sum
		            // reads the source file in its own folder.
		            errSambaCon = false;
				}
				else { // на удаленном узле (samba)
					// jcifs properties are process-wide, so this encoding also applies to the SMB
					// log export.
					Config.setProperty("jcifs.encoding","UTF-8");
					FileOutputStream fileOutputSgoSpr = null;
					try {
						fileOutputSgoSpr = new FileOutputStream(sdFileSpr.toString());
						String url = "smb://" + propPutSdPath + strMachineSpr;
						String loginPwd = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", "") + ":" + UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPwd", "");
						LOG.debug(infoMarker, "loginInfo = " + UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", ""));
						// Both login and password empty gives anonymous
						// NtlmPasswordAuthentication(null, null, null). A login without a password
						// passes only the user name. Otherwise "login:password" goes to the string
						// constructor, which parses the colon-separated form. For example, login
						// "kassa" with an empty password gives loginPwd "kassa:" and takes the
						// second branch.
						NtlmPasswordAuthentication auth = loginPwd.equals(":") ? new NtlmPasswordAuthentication(null, null, null) : 
							UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPwd", "").isEmpty() ? 
									new NtlmPasswordAuthentication(null, UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", ""), null) : 
									new NtlmPasswordAuthentication(loginPwd);
				        SmbFile sdFile = new SmbFile(url, auth);
				        LOG.debug(infoMarker, "url: " + url);
				        if (!sdFile.exists()) { // проверка load файла
				        	LOG.debug(infoMarker, "5_1");
							makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
							return false;
						}
				        else {
				        	LOG.debug(infoMarker, "5_0");
				        	try {
				        		// The remote file is read as text using ImpCodePage and written
				        		// back with getBytes(), the platform default charset (UTF-8 on
				        		// Android), so the working copy ends up in that charset whatever
				        		// the source code page.
				        		fileOutputSgoSpr.write(FileHelper.readFileContent(sdFile, new StringBuilder(), UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpCodePage", "0")).toString().getBytes());
				    			fileOutputSgoSpr.flush();
				    			fileOutputSgoSpr.close();
				    			LOG.debug(infoMarker, "good priem = " + sdFile.getPath());
				    			errSambaCon = false;
				        	} catch (Exception e) {
				        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				        		errSambaCon = true;
				        	}
				        	
				        	// копия файла для проверки хэша
				        	if (progParams.get("UseHashImp").equals("1") && vidSpr > 0) {
					        	File pathTmpFile = new File(dirsdMounted, "imptmpfile");
					        	if (pathTmpFile.exists())
					        		try {
					        			pathTmpFile.delete();
					        		}
					        		catch (Exception e) {
					        			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					        			LOG.debug(infoMarker, "err imptmp delete = " + pathTmpFile.getPath());
					        		}
					        	try {
					        		pathTmpFile.createNewFile();
					        	}
					        	catch (Exception e) {
					        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					        		LOG.debug(infoMarker, "err imptmp create = " + pathTmpFile.getPath());
					        	}
					        	try {
				        			LOG.debug(infoMarker, "begin priem = " + pathTmpFile.getPath());
				        			FileOutputStream fosObmenTmp = new FileOutputStream(pathTmpFile);    			
				        	        InputStream in = sdFile.getInputStream();
				        	        // Copies in 2 MB chunks. read returns -1 at end of stream,
				        	        // which ends the loop.
				        	        byte[] buffer = new byte[2*1024*1024];
				        	        int i;
				        	        while ((i = in.read(buffer)) > 0) {
				        	        	fosObmenTmp.write(buffer, 0, i);
				        	        }
				                	in.close();
				                	fosObmenTmp.close();
				        			LOG.debug(infoMarker, "good priem = " + pathTmpFile.getPath());
					            } catch (Exception e) {
					            	LOG.debug(infoMarker, "Error imptmpfile.dat" + e);
					            }
				        	}
						}		        
					} catch (IOException e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						errSambaCon = true;
					} finally {
						if (fileOutputSgoSpr != null) {
							try {
								fileOutputSgoSpr.close();
							} catch (IOException e) {
								LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							}
						}
					}
				}
				// errSambaCon is set by a failed SMB read or write; the local branch always clears
				// it.
				if (errSambaCon) {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgImpFileSmbPr), 1);
					}});
					makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
					return false;
				}
				// For the directories (vidSpr > 0), the hash list is the md5sum file that an
				// earlier vidSpr 0 import placed in the working folder; without it the import
				// fails. checkForMD5Sum gets the source folder and name for a local source, and
				// the temp folder and imptmpfile for SMB.
				if (propPutUseHash && vidSpr > 0) {
	    			File sdFileSprMd5sumSam = new File(sdDir, "md5sum");
		        	if (!sdFileSprMd5sumSam.exists()) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.msgMd5FileNFound), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        	if (checkForMD5Sum(sdFileSprMd5sumSam, vidSpr, propPutSdZnSh ? new File(propPutSdPath) : dirsdMounted, propPutSdZnSh ? strMachineSpr : "imptmpfile")) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.msgMd5HashPr), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        }
				// Goods files also pass checkForDateSpr. A true result means the first line's date
				// check failed, and the backup is restored.
				if (vidSpr == 1) {
	            	sdFileSpr = new File(sdDir, strSpr);
					if (!sdFileSpr.exists()) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.strSprTNEx), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        	sdFileSpr = new File(sdDir, strSpr);
		        	if (checkForDateSpr(sdFileSpr)) {
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
				}
			}
			return true;
	    }
	
	// true - первая строка справочника не прошла проверку (дата из будущего, нет даты или ошибка чтения)
	private boolean checkForDateSpr(File sdFileSpr) {
		// Returns true to reject the file. It looks only at the first line's second ';' field,
		// read as dd.MM.yyyy. "x;01.01.2099" is rejected as a future date, while "x;01.01.2000"
		// and "x;" are accepted. An empty file is accepted, a non-empty first line with fewer than
		// two fields is rejected, and a read error is accepted. A date that fails to parse leaves
		// startDate at its creation time, which is not after the later now, so the file is
		// accepted.
		try {
	    	BufferedReader reader = new BufferedReader(new FileReader(sdFileSpr));
	    	try {
	    		String strStringLine = reader.readLine();
	    		if (strStringLine == null) {
	    			return false;
	    		}
	    		if (!strStringLine.isEmpty() && strStringLine.split(";").length >= 2) {
	    			if (strStringLine.split(";")[1].isEmpty()) {
	    				return false;
	    			}
	    			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				    Date startDate = new Date();
				    try {
				    	startDate = sdf.parse(strStringLine.split(";")[1]);
				    } catch (ParseException e) {
			    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				    }
	    			if (!new Date().before(startDate)) {
	    				return false;
	    			}
					runOnUiThread(new Runnable() { public void run(){ 
						showMessage(getResources().getString(R.string.msgImpSprDateErr), 5);
                	}});
	    		}
	    		return true;
	    	} catch (Exception e) {
	    		LOG.debug(infoMarker, "sdFileSpr Read spr error");
	    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	    		return false;
	    	}
    		finally {
	    		reader.close();
	    	}
	    }
	    catch(Exception e) {
	    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	    }
		return true;
	}
	
	// true - хэш файла не совпал с записью в md5sum или проверка не удалась
	private boolean checkForMD5Sum(File sdFileSprMd5sumSam, int vidSpr, File pathSamba, String strImpTmpFileName) {
		// Returns true when the check fails. Each non-empty line of the md5sum file is split on
		// two spaces, the md5sum tool's "hash  name" layout, for example "<hash>  sprTov.csv". The
		// entry naming this directory's file must have a hash, the file must exist, and
		// MD5.checkMD5 must match. Only directories 1 to 3 are compared, so groups and keywords
		// pass. A missing entry passes, and an exception returns true.
		try {
    		BufferedReader reader = new BufferedReader(new FileReader(sdFileSprMd5sumSam));
    		try {
			    boolean errReadSpr = false;
			    while (true) {
			    	String str = reader.readLine();
				    if (str == null) {
				    	break;
				    }
				    else if (!str.isEmpty()) {
				    	String[] linesStr = str.split("  ");
				    	if (!linesStr[1].isEmpty()) {
				    		switch (vidSpr) {
				    			case 1:
					    			if (linesStr[1].equals("sprTov.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    			case 2:
					    			if (linesStr[1].equals("sprCassir.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    			case 3:
					    			if (linesStr[1].equals("sprOtdel.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    		}
				    	}
				    }
			    }
				return errReadSpr;
    		}
    		catch (Exception e) {
    			LOG.debug(infoMarker, "sdFileMd5 exception");
	    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
    		} finally {
    			reader.close();
    		}
    	}
    	catch (Exception ex) {
    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
    	}		
		return true;
	}
	
	private boolean makeOtkatFromRzv(File sdFileSpr, File sdFileSprMd5sum) {
		// Restores the backup: the new file is deleted and the .rzv copy renamed back. With no
		// backup, the working file is simply removed. It returns false only if the rename throws;
		// a rename that merely returns false still counts as success.
		if (sdFileSpr.exists()) { 
    		try {
    			sdFileSpr.delete();
			} catch (Exception e) {
		    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		    	LOG.debug(infoMarker, "spr delete error on rename from rzv");
			}
        }
		if (sdFileSprMd5sum.exists()) {
			try {
				sdFileSprMd5sum.renameTo(sdFileSpr);
			} catch (Exception e) {
		    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		    	LOG.debug(infoMarker, "spr rename error on rename from rzv");
		    	return false;
			}
		}
		return true;
	}
	
	
	//----------------------------------------------------------------------
	private void showPassZapros() {
		// Shows the login dialog, numeric password by default or a name under LoginOnFio. The
		// dialogPassZaprosShowing guard prevents a second copy. The Enter button hands the
		// dialog's layout to checkForPwd, which finds the input through the ids stored in
		// generatedId.
		LOG.debug(infoMarker,"in showpasszapros");
		if (dialogPassZaprosShowing == 1) {
			LOG.debug(noteMarker,"dialog pass zapros already showing");
			return;
		}

		AlertDialog.Builder alertLoginBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);

		// ------------------------------
		alertLoginBuilder.setCancelable(false);
		
		TextView myMsg = new TextView(this);
		String titlePwdMsg = getResources().getString(R.string.msgEnterPwd);
		// Under LoginOnFio the title asks for a name instead of a password; the input type, size
		// and hint change further down.
		titlePwdMsg = UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? getResources().getString(R.string.msgEnterFio) : titlePwdMsg;
		DialogsHelper.setTitleDialogParams(myMsg,
									titlePwdMsg,
									getResources().getColor(R.color.dark_blue),
									10, 10, 10, 10, Gravity.CENTER,
									Color.WHITE, DeviceHelper.getPixelHeightFromMm(this, 3.0f));
		alertLoginBuilder.setCustomTitle(myMsg);

		// убрать клавиатуру при закрытии диалога
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Hides the soft keyboard when the dialog closes; 2 is
			// InputMethodManager.HIDE_NOT_ALWAYS.
			alertLoginBuilder
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindow()
									.getDecorView().getWindowToken(), 2);
						}
					});

		}
		
		// -------------------------------
		DialogInterface.OnCancelListener onCancelList = new DialogInterface.OnCancelListener() {
			// обработчик необходим для отработки Back - на диалоге запроса
			// пароля, и повторного его вызова

			@Override
			public void onCancel(DialogInterface dialog) {
				// If the dialog is cancelled, the guard is cleared and the prompt shown again, so
				// the screen cannot be passed without entering something.
				showMessage(getResources().getString(R.string.msgEnterPwd), 5);
				dialogPassZaprosShowing = 0;
				showPassZapros();
			}
		};
		
		// ------------------------------
		LinearLayout dialogLayParams = new LinearLayout(this);
		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsMain.setMargins(3, 3, 3, 3);

		DialogsHelper.setDialogLinearLayoutParams(dialogLayParams,
				getResources().getColor(R.color.medium2_gray));
		
		EditText editTextPwd = new EditText(this);

		// назначим дополнительно Id для EditText, чтобы далее в обработчике
		// нажатия Ок вытащить оттуда, что нужно
		int vIdLayoutPwd;
		int vIdPwd;
		
		// View.generateViewId exists from API 17 (JELLY_BEAN_MR1); older versions use fixed ids.
		// Both are stored in generatedId under "EdLayoutPwd" and "EdTextInputPwd" for checkForPwd.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			vIdLayoutPwd = View.generateViewId(); 
			vIdPwd = View.generateViewId(); 
		} else {
			vIdLayoutPwd = 5001;
			vIdPwd = 5002;
		}

		dialogLayParams.setId(vIdLayoutPwd);
		generatedId.put("EdLayoutPwd",vIdLayoutPwd);
		
		generatedId.put("EdTextInputPwd",vIdPwd);
		
		String nameFieldPwd = getResources().getString(R.string.msgDefPwd);
		
		int inputTypeEdit = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		float defSizeEdit = 4.5f;
		
		// Under LoginOnFio the input takes text at a smaller size and is prefilled with the name
		// last saved to fio.txt.
		if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false)) {
			String erstFioStr = getFioFromFile();
			if (!erstFioStr.isEmpty()) {
				editTextPwd.setText(erstFioStr);
			}
			nameFieldPwd = getResources().getString(R.string.msgDefFio);
			inputTypeEdit = InputType.TYPE_CLASS_TEXT;
			defSizeEdit = 3.5f;
		}
		
		
		DialogsHelper.setInputDialogParams(
				this, editTextPwd, inputTypeEdit,
				vIdPwd,
				Color.parseColor("#FFCC0000"),
				1, DeviceHelper.getPixelHeightFromMm(this, defSizeEdit),
				getResources().getColor(R.color.light_gray), 50, 10, 50, 10,
				paramsMain, Gravity.CENTER, "");
		dialogLayParams.addView(editTextPwd);
		TextView instructText = new TextView(this);
		DialogsHelper.setTextOnDialogParamsWithColor(instructText,
				getResources().getColor(R.color.blue_ach),
				nameFieldPwd,
				getResources().getColor(R.color.ash_gray),
				DeviceHelper.getPixelHeightFromMm(this, 2.0f),
				Gravity.CENTER);
		dialogLayParams.addView(instructText);
		// ------------------------------

		alertLoginBuilder.setView(dialogLayParams);

		alertLoginBuilder.setOnCancelListener(onCancelList);
		alertLoginBuilder.setIcon(R.drawable.ic_launcher);

		// ---------------

		alertLoginBuilder.setPositiveButton(
				getResources().getString(R.string.msgEnter),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Enter dismisses the dialog, clears the guard, checks the input and
						// unlocks rotation.
						if (dialog != null) {
							dialog.dismiss();
							dialogPassZaprosShowing = 0;
						}

						checkForPwd(dialogLayParams);

						// тут включить датчик обратно
						DeviceHelper.enableOrientSensor(FullScrMain.this);

					}

				});

		// ---------------
		
		if (!isOnPauseSignaled) {
			// The guard is set only when the dialog is really shown, so a prompt skipped during a
			// pause can be shown later.
			dialogPassZaprosShowing = 1;
			currentDialog  = alertLoginBuilder.show();
			DeviceHelper.disableOrientSensor(this);
		} 

	}

	// ----------------------------
	private void createAllDemoSpr() {
		
		// ImpFormat "1" is put only in progParams, not in the preferences, before the demo
		// directories are built; the next readConfiguration restores the stored value.
		progParams.put("ImpFormat", "1");

		if (DemoSprClass.createDemoSpr(getApplicationContext()) == 0) {
			// значит, что не нужно создавать
			LOG.debug(infoMarker,"createAllDemoSpr. no need to create spr");
		}

	}

	// -----------------------------
	private void checkForPwd(View dialogView) {
		// Decides who is logging in. The defaults make an unknown result a non-admin. Empty input
		// reprompts. Without an SD card, or without a cashier directory (except for the fixed
		// fallback password), it stops. Otherwise it tries the admin password, the delete-database
		// password, a name login under LoginOnFio, and finally a database lookup by password.
		String searchStr;

		// чтобы было значение по умолчанию
		globalParams.nameKassira = getResources().getString(R.string.strAdmin);
		globalParams.numKassira = 1;
		globalParams.isAdmin = false;

		// пароль вытягиваем из поля ввода
		// ----------------------------
		boolean noPwd = false;
		EditText edi = null;
		int vIdPwd;
		// generatedId has both ids once showPassZapros has run. Otherwise 0 is looked up, and a
		// missing view counts as empty input.
		if (generatedId.size() > 1) {
			vIdPwd = generatedId.get("EdTextInputPwd");
			LOG.debug(infoMarker,"vIdPwd = " + String.valueOf(vIdPwd)); 
		} else {
			LOG.debug(infoMarker,"Size of generatedId = 0");
			vIdPwd = 0;
		}
		edi = ((EditText) dialogView.findViewById(vIdPwd));

		if (edi == null) {
			noPwd = true;
		} 
		searchStr = (edi == null) ? "" : edi.getText().toString();
		if (searchStr.isEmpty()) {
			noPwd = true;
		}
		
		if (noPwd) {
			String msgEnterF = UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? getResources().getString(R.string.msgFioBlank) :  getResources().getString(R.string.msgPwdBlank); 
			showMessage(msgEnterF, 1);
			showPassZapros();
			return;
		}

		/* ------------------------------ */
		String state = Environment.getExternalStorageState();

		// The cashier directory lives on external storage, so the check stops here when that
		// storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			LOG.debug(infoMarker,"SD-card not available: " + state);
			showMessage(getResources().getString(R.string.errSdCard), 1);
			return;
		} 

		/* ******************** */
		File pathArmMobkass;
		String cassirSprName = "sprCassir";

		pathArmMobkass = FileHelper.getDirSdPath(FileHelper.DirSprVal);

		/* *******************/
		File file;
		try {
			file = new File(pathArmMobkass, cassirSprName);
			// Without a cashier directory, only the fixed fallback password is accepted. It grants
			// admin, builds demo directories and enables the buttons, but does not save the login
			// or set loginToProgPassed; any other input reprompts.
			if (!file.exists()) {
				String msErSprCNE = getResources().getString(R.string.strSprCassNEx);
				showMessage(msErSprCNE, 5);
				String admPwd2 = "111";
				if (searchStr.equals(admPwd2)) {
					// если пароль админа 2
					globalParams.isAdmin = true;

					LOG.debug(infoMarker,"Is 111 Admin");

					saveInfoToLogFile(9, getResources()
							.getString(R.string.logPrAdmin));
					// пока создадим все демо
					createAllDemoSpr();
					// и разблокируем кнопки
					makeButtonsEnable();
				} else {
					showPassZapros();
				}
				return;
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return;
		}
		/* ************************** */
		String pwdAdminBase = DateHelper
				.getDateStringOnType(7);
		// The admin and delete-database passwords are built from what DateHelper returns for types
		// 7 and 8, around fixed digit groups, so they are recomputed at each check. Under
		// LoginOnFio, the admin is recognized by a fixed name instead.
		pwdAdminBase = pwdAdminBase + "5077305";

		String pwdAdmin = pwdAdminBase
				+ DateHelper.getDateStringOnType(8);
		// ------------------------
		String pwdDelBase = DateHelper
				.getDateStringOnType(7);
		pwdDelBase = pwdDelBase + "6" + 719705;

		String pwdDel = pwdDelBase
				+ DateHelper.getDateStringOnType(8);
		/* ************************** */

		String pwdAdmin2 = "Администратор";
		boolean checkPwdAdmin = searchStr.equals((UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? pwdAdmin2 : pwdAdmin));

		// Admin login is committed with commit and mirrored into checkInfo, which the Sale
		// screen's receipts use for the cashier.
		if (checkPwdAdmin) {
			// значит, что это админ
			globalParams.isAdmin = true;
			globalParams.numKassira = 1;
			globalParams.nameKassira = getResources().getString(R.string.strAdmin);

			LOG.debug(infoMarker,"Is Super Admin");

			saveInfoToLogFile(9, getResources()
					.getString(R.string.logPrAdmin));

			checkInfo.nameKassira = globalParams.nameKassira;
			checkInfo.nomerKassira = String.valueOf(globalParams.numKassira);

			saveGlobalParams(1);
			saveCheckInfo(1);

			showMessage(checkInfo.nameKassira, 2);

			makeButtonsEnable();

		} else

		if (searchStr.equals(pwdDel)) {
			// значит что у нас пароль удаления базы
			// ==========
			LOG.debug(noteMarker,"searchStr = pwdDelBase");

			String msgForDelete = getResources().getString(R.string.msgDelDb);

			showDialogOK(msgForDelete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						try {
							
							if (FullScrMain.this.deleteDatabase("sysdb.db")) {
								LOG.debug(noteMarker,"DataBase deleted!!!");
							} else {
								LOG.debug(noteMarker,"DataBase delete problem");
							}
							showPassZapros();
						} catch (Exception e) {
							LOG.debug(infoMarker,"DataBase delete exception");
							LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						}

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						showPassZapros();
						break;
					}

				}
			});
			/* ***************************** */

		} else {

			// Under LoginOnFio any name logs in as a non-admin cashier. The number comes from
			// DateHelper type 8 parsed with Integer.valueOf, so that string must be numeric. The
			// shortened name goes to fio.txt to prefill the next prompt.
			if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false)) {
				globalParams.isAdmin = false;
				globalParams.numKassira = Integer.valueOf(DateHelper.getDateStringOnType(8));
				globalParams.nameKassira = UtilHelper.getFioOnString(searchStr); 
				LOG.debug(infoMarker,"Logged cassir on Fio"); 
				
				checkInfo.nameKassira = globalParams.nameKassira;
				checkInfo.nomerKassira = String.valueOf(globalParams.numKassira);

				saveGlobalParams(1);
				saveCheckInfo(1);
				
				saveFioInfo(UtilHelper.getFioOnStringModified(globalParams.nameKassira));
				
				showMessage(checkInfo.nameKassira, 2);

				makeButtonsEnable();
			} else {

			//-------------------------------
			// Show waiting dialog and search operator in background
			showWaitProgressDialog(searchStr);
			}
		}
	}

	
	// ------------------------------------------------------------------
	private void showWaitProgressDialog(final String searchStr) {
		// Looks the password up in the operators table on a worker thread while a spinner is
		// shown. Cancel asks for confirmation: Yes closes the spinner and No shows it again.
		// Neither stops the lookup thread, which still logs the cashier in or reprompts when it
		// finishes.
		progressDialog = new MyProgressDialog(this, R.style.CustomAlertDialogStyle);

		TextView myMsg = new TextView(this);

		String dbOper = getResources().getString(R.string.msgDbOper);
		
		DialogsHelper.setTitleDialogParams(myMsg,
				dbOper,
				getResources().getColor(R.color.dark_blue),
				10, 10, 10, 15, Gravity.CENTER,
				Color.WHITE, DeviceHelper.getPixelHeightFromMm(this, 3.0f));

		progressDialog.setCustomTitle(myMsg);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		String dbWaitMsg =  getResources().getString(R.string.msgDbWait);

		SpannableString text = new SpannableString(dbWaitMsg);
		text.setSpan(new RelativeSizeSpan(2f), 0, text.length(), 0);
		text.setSpan(new ForegroundColorSpan(Color.CYAN), 0, text.length(), 0);
		progressDialog.setMessage(text);

		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
				.getString(R.string.butOtmenaCh),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						// спросить подтверждение отмены
						
						// ------------------------------
						AlertDialog.Builder alertLoginBuilder = new AlertDialog.Builder(FullScrMain.this, android.R.style.Theme_Holo_Dialog);

						// ------------------------------
						alertLoginBuilder.setCancelable(false);
						
						TextView myMsg = new TextView(FullScrMain.this);
						
						String dbOtmenStr = getResources().getString(R.string.msgDbStop);
						
						DialogsHelper.setTitleDialogParams(myMsg,
								dbOtmenStr,
								getResources().getColor(R.color.dark_gray),
								10, 10, 10, 10, Gravity.CENTER,
								Color.WHITE, DeviceHelper.getPixelHeightFromMm(FullScrMain.this, 3.0f));
						alertLoginBuilder.setCustomTitle(myMsg);
							
						// ---------------

						alertLoginBuilder.setPositiveButton(
								getResources().getString(R.string.msgYes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogSure,
											int which) {
										// тут обработка ответа Да, по кнопке
										saveInfoToLogFile(
												103,
												"Otmena pressed on enter pwd db get data");
										
										if (progressDialog != null) progressDialog.dismiss();
										
										if (currentDialog != null) currentDialog.cancel();
									}
								});

						alertLoginBuilder.setNegativeButton(
								getResources().getString(R.string.msgNo),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogNo,
											int which) {
										if (!isOnPauseSignaled) progressDialog.show();
										
										if (currentDialog != null) currentDialog.cancel();
									}
								});

						if (!isOnPauseSignaled) currentDialog = alertLoginBuilder.show();
						
					}
				});
		// Sizes the cancel button's text once the dialog is showing, when the button has a
		// measured height and width; the size UtilHelper computes from them is scaled by 0.8.
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogI) {
				float defSize = 0.8f;
				MyProgressDialog dialog = progressDialog;
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX , UtilHelper.setOptimizedSizeOfTextRetInt(dialog.getButton(ProgressDialog.BUTTON_NEGATIVE), 
						dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getHeight(), dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getWidth()) * defSize );
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
		});	
		LOG.debug(infoMarker,"before show progress dialog "); 
		if (!isOnPauseSignaled) progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				// --------------------------------------------------------------------------------

				final OperatorsClass operatorParams = DbTOperators.getOperatorParams(
						getApplicationContext(), 3, searchStr);
	

				// A null result means no operator matched this password in lookup mode 3; the
				// cashier is told and asked again.
				if (operatorParams == null) {
					// нет такого пароля, кассир не найден
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// dismiss the dialog
							if (progressDialog != null) progressDialog.dismiss();
							
							showMessage(
									getResources().getString(
											R.string.msgPwdCassNotFound), 1);
							
							globalParams.isAdmin = false;
							
							showPassZapros();
						}
					});

				} else {

					// параметры получили - логиним
					if (SysDbHelper.needToUpdateStatusStDoc) {
						DbTStDoc.updateStDocStatusStDoc(
								getApplicationContext(),
								15,
								0);

						SysDbHelper.needToUpdateStatusStDoc = false;
					}
					// dismiss the dialog
					if (progressDialog != null) progressDialog.dismiss();

					globalParams.numKassira = operatorParams.codeOperator;
					globalParams.pwdKassira = searchStr;
					
					// An empty operator name becomes the cashier word plus the code, for example
					// code 7 gives "<cashier> 7". A name longer than 20 characters is shortened
					// with getFioOnString.
					if (operatorParams.nameOperator.isEmpty()) {
						String nameCass = getResources().getString(
								R.string.strCassir);
						globalParams.nameKassira = 	nameCass + " " + String.valueOf(operatorParams.codeOperator);
					} else {
						globalParams.nameKassira = operatorParams.nameOperator;
					}
					
					if (globalParams.nameKassira.length() > 20) {
						globalParams.nameKassira = UtilHelper.getFioOnString(globalParams.nameKassira);
					}

					// statusOperator 1 marks an admin; any other value is a plain cashier.
					if (operatorParams.statusOperator == 1) {
						globalParams.isAdmin = true;

						LOG.debug(infoMarker,"Is Admin");

					} else {
						globalParams.isAdmin = false;
						LOG.debug(infoMarker,"Is not Admin");
					}

					
					
					saveInfoToLogFile(10,
							getResources().getString(R.string.strCassir) + ": "
									+ globalParams.nameKassira);

					checkInfo.nameKassira = globalParams.nameKassira;
					checkInfo.nomerKassira = String
							.valueOf(globalParams.numKassira);

					// The login is committed before loginToProgPassed is set, so a recreation
					// after this point finds both in place.
					saveGlobalParams(1);
					saveCheckInfo(1);
					loginToProgPassed = true;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showMessage(checkInfo.nameKassira, 2);

							makeButtonsEnable();

							LOG.debug(infoMarker,"Cassir = "
											+ checkInfo.nameKassira
											+ " "
											+ globalParams.nameKassira);

							// The registration and update timers start only after a database
							// login. The admin-password, fallback and name logins do not start
							// them.
							startTimerCheckRegInfo();
							startTimerUpdates();
						}
					});

				}

			}
		}).start();

	}

	public static int saveInfoToLogFile(int logParam, String msg) {
		int countFileDeleted = 0;

		// Appends one line "<time>;<code>;<msg>;" to the current shift's log file and returns the
		// number of old log files it deleted. It returns -1 when logging is off or configuration
		// is not loaded yet, -3 when the file cannot be created and -4 on a write error.
		if (progParams == null) {
			LOG.debug(infoMarker, "saveInfoToLogFile (3) exit");
			return -1;
		} else if (progParams != null) {
			if (!progParams.containsKey("SaveLogs")) {
				LOG.debug(infoMarker, "saveInfoToLogFile (2) exit");
				return -1;
			} else if (progParams.get("SaveLogs").equals("0")) {
				LOG.debug(infoMarker, "saveInfoToLogFile (1) exit");
				return -1;
			}
		}
		final String CONST_LOG_FILE_EXT = ".log";

		File sdDirToLog = FileHelper.getDirSdPath(FileHelper.DirLog);

		String logFileName = DateHelper.getDateStringOnType(4) + "_";

		// TermId is put by readConfiguration together with SaveLogs, and the SaveLogs check above
		// returns -1 before that, so the key is present here.
		if (!progParams.get("TermId").isEmpty()) {
			logFileName += progParams.get("TermId") + "_";
		}

		// Codes 500 to 599 go to a separate network-diagnostic file for the same shift.
		if (logParam >= 500 && logParam <= 599) {
			logFileName += "netdiag_";
		}

		logFileName += String.valueOf(globalParams.smenaNum);

		logFileName += CONST_LOG_FILE_EXT;

		// With TermId 40000128 and shift 4, the new name is "<date>_40000128_4.log" and the search
		// name is "40000128_4.log"; netdiag codes give "<date>_40000128_netdiag_4.log" and
		// "40000128_netdiag_4.log".
		String fileNameForSearch = progParams.get("TermId").toLowerCase() + "_" + String.valueOf(globalParams.smenaNum) + CONST_LOG_FILE_EXT;

		if (logParam >= 500 && logParam <= 599) {
			fileNameForSearch = progParams.get("TermId").toLowerCase() + "_netdiag_" + String.valueOf(globalParams.smenaNum) + CONST_LOG_FILE_EXT;
		}

		File logFile = new File(sdDirToLog, logFileName);

		// When no file exists under today's name, an existing .log whose name contains the search
		// name is reused, oldest first. A shift that spans a date change therefore keeps writing
		// to the file it started in; a new file is created only when none matches.
		if (!logFile.exists()) {
			// проверим файлы на создание нового

			File[] logFileLst = sdDirToLog.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(CONST_LOG_FILE_EXT);
				}
			});
			if (logFileLst.length > 0) {
				// oldest files first
				Arrays.sort(logFileLst, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						if (((File) lhs).lastModified() < ((File) rhs).lastModified())
							return -1;
						else if (((File) lhs).lastModified() > ((File) rhs).lastModified())
							return 1;
						return 0;
					}
				});

				for (int idx = 0; idx < logFileLst.length; idx++) {
					if (logFileLst[idx].isFile()) {

						if (logFileLst[idx].getName().toLowerCase().contains(fileNameForSearch)) {
							logFileName = logFileLst[idx].getName();
							break;
						}
					}
				}

				// keep only the 31 newest log files
				if (logFileLst.length > 31) {
					// Files are sorted oldest first, so with 35 log files the first 35 - 31 = 4
					// are deleted, keeping the 31 newest.
					for (int idx = 0; idx < logFileLst.length - 31; idx++) {
						if (logFileLst[idx].isFile()) {
							try {
								logFileLst[idx].delete();
								countFileDeleted++;
							} catch (Exception e) {
								LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							}
						}
					}
				}
			}
			logFile = new File(sdDirToLog, logFileName);
		}
		try {
			if (!logFile.exists())
				logFile.createNewFile();
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return -3;
		}

		// Each call opens the file in append mode, writes one line and closes it again.
		String logString = DateHelper.getDateStringOnType(0);

		try {
			BufferedWriter writeLogFile = new BufferedWriter(new FileWriter(logFile, true));
			logString += ";";
			logString += String.valueOf(logParam);
			logString += ";";
			logString += msg;
			logString += ";";
			writeLogFile.write(logString);
			writeLogFile.newLine();
			writeLogFile.close();
			return countFileDeleted;
		} catch (IOException e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return -4;
		}

	}

	private boolean renameKkmLog() {
		// Moves the KKM driver log into the log folder under the name exportLogs type 1 looks for:
		// date, the model's name part, shift number minus one, ".log". ModelKkm 0 and 4 need
		// nothing and return true. Unknown models leave the folders null and return false, which
		// makes exportLogs stop.
		String choiceFile = DateHelper.getDateStringOnType(4);
		int modelKKM = getModelKkm();
		String srcFname = "";
		File srcDir = null;
		File dstDir = null;
		switch (modelKKM) {
			case 0:
			case 4:
				return true;
			case 1:
				choiceFile += "_shtrih54_" + String.valueOf(globalParams.smenaNum - 1);
				srcFname = "armCassaShtrih.log";
				break;
			case 2:
				choiceFile += "_atol_" + String.valueOf(globalParams.smenaNum - 1);
				srcFname = "AtolLog.txt";
				break;
			case 3:
				choiceFile += "_zebra_" + String.valueOf(globalParams.smenaNum - 1);
				srcFname = "IxdatixLog.txt";
				break;
			default:
				choiceFile += String.valueOf(globalParams.smenaNum - 1);
				break;
		}

		choiceFile += ".log";
		switch (modelKKM) {
			case 0:
				break;
			case 1:
				srcDir = FileHelper.getDirSdPath(FileHelper.DirShtrihDriver);
				dstDir = FileHelper.getDirSdPath(FileHelper.DirLog);
				break;
			case 2:
				srcDir = FileHelper.getDirSdPath(FileHelper.DirLog);
				dstDir = FileHelper.getDirSdPath(FileHelper.DirLog);
				break;
			case 3:
				srcDir = FileHelper.getDirSdPath(FileHelper.DirLog);
				dstDir = FileHelper.getDirSdPath(FileHelper.DirLog);
				break;
			default:
				break;
		}
		if (srcDir == null || dstDir == null)
			return false;

		String suffMask = "";
		switch (modelKKM) {
			case 0:
			case 4:
				break;
			case 1:
				suffMask = "_shtrih54_";
				break;
			case 2:
				suffMask = "_atol_";
				break;
			case 3:
				suffMask = "_zebra_";
				break;
			default:
				break;
		}
		String logName = suffMask;

		// Before the move, older logs of the same model are pruned through
		// UtilHelper.deleteFilesOnMaskSortOnDate with 5 and the model's name part; a positive
		// deleted count is logged.
		int delCount = UtilHelper.deleteFilesOnMaskSortOnDate(dstDir, 5, logName);
		if (delCount > 0) {
			saveInfoToLogFile(115, "num kkm log deleted = " + String.valueOf(delCount));
		}

		File srcFile = new File(srcDir, srcFname);
		File dstFile = new File(dstDir, choiceFile);
		long sizeFile;
		boolean ret = false;

		if (srcFile.exists()) {

			if (dstFile.exists()) {
				try {
					dstFile.delete();
				} catch (Exception e) {
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					LOG.debug(infoMarker, "err delete " + dstFile.getPath());
				}
			}

			sizeFile = UtilHelper.getFileOrFolderSize(srcFile);

			// A log over MAX_LOG_KKM_FILE_SIZE * 1024 = 102400000, in the units
			// getFileOrFolderSize returns, is deleted instead of kept, and ret stays false.
			if (sizeFile > MAX_LOG_KKM_FILE_SIZE * 1024) {
				try {
					srcFile.delete();
					saveInfoToLogFile(114, "kkm log deleted. File size = " + String.valueOf(sizeFile));
				} catch (Exception e) {
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					LOG.debug(infoMarker, "err delete " + srcFile.getPath());
				}
			} else {// keep log
				// Model 1's log is copied, so the driver's file stays in place; the other models'
				// logs are renamed, which moves them.
				if (modelKKM == 1) {

					try {
						FileHelper.copyFileUsingStream(srcFile, dstFile);
						ret = true;
						LOG.debug(infoMarker, "log copy shtrih is in " + dstFile.getPath());
					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						LOG.debug(infoMarker, "err copy log file shtrih " + dstFile.getPath());
					}
				} else {
					try {
						ret = srcFile.renameTo(dstFile);
						if (ret)
							LOG.debug(infoMarker, "rzv copy spr is in " + dstFile.getPath());
					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						LOG.debug(infoMarker, "err rename " + dstFile.getPath());
					}
				}
			}
		} else
			LOG.debug(infoMarker, "kkm log file not exists");

		return ret;
	}

	private boolean expLogForLastSmena(int curSmena) {

		// Shows a spinner and starts exportLogs for one log type. exportLogs returns true once its
		// upload thread is running, and that thread dismisses the spinner and posts the next step.
		// On false the spinner is closed here and the chain continues with message 14 (CRM files)
		// for types 0 to 2, or 10 for type 3. The method always returns true.
		progressDialog = new MyProgressDialog(this, R.style.CustomAlertDialogStyle);

		TextView titleText = new TextView(this);
		titleText.setText(getResources().getString(R.string.msgLogExport));
		titleText.setBackgroundColor(getResources().getColor(R.color.dark_blue));
		titleText.setPadding(10, 10, 10, 15);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
		titleText.setTextSize(20);

		progressDialog.setCustomTitle(titleText);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		String importMsg = getResources().getString(R.string.msgLogsWait);
		SpannableString messageText = new SpannableString(importMsg);

		messageText.setSpan(new RelativeSizeSpan(2f), 0, messageText.length(), 0);
		messageText.setSpan(new ForegroundColorSpan(Color.CYAN), 0, messageText.length(), 0);

		progressDialog.setMessage(messageText);
		progressDialog.setCancelable(false);

		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setCanceledOnTouchOutside(false);

		// Cancel asks for confirmation. Yes only closes the spinner; the upload thread keeps
		// running and still posts the next step.
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(FullScrMain.this, android.R.style.Theme_Holo_Dialog);

				TextView titleText = new TextView(FullScrMain.this);
				titleText.setText(getResources().getString(R.string.msgLogsStopExp));
				titleText.setBackgroundColor(getResources().getColor(R.color.dark_gray));
				titleText.setPadding(10, 10, 10, 10);
				titleText.setGravity(Gravity.CENTER);
				titleText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				titleText.setTextSize(20);
				builder.setCustomTitle(titleText);
				builder.setCancelable(false);

				builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {

						progressDialog.dismiss();
						paramDialogInterface.cancel();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						progressDialog.show();
						paramDialogInterface.cancel();
					}
				});

				if (!isOnPauseSignaled)
					currentDialog = builder.show();
			}
		});

		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
						UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE), progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getHeight(),
								progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getWidth()));
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
			}
		});

		LOG.debug(infoMarker, "before show progress dialog ");
		if (!isOnPauseSignaled) {
			LOG.debug(infoMarker, "progress dialog show");
			progressDialog.show();
		}
		if (exportLogs(curSmena))
			LOG.debug(infoMarker, "exportLogs = true");
		else {
			LOG.debug(infoMarker, "exportLogs = false");
			progressDialog.dismiss();
			if (curSmena < 3)
				mHandler.sendEmptyMessage(14);
			else
				mHandler.sendEmptyMessage(10);
		}
		return true;
	}

	public boolean exportLogs(final int typeLog) {
		// Uploads the files of one type to the SMB folder in PathToLogs: 0 the application log, 1
		// the KKM log, 2 the network-diagnostic log, all for the shift before the current one, and
		// 3 all CRM files. Checks on the calling thread return false; otherwise the upload runs on
		// a worker thread, and true means it was started.
		File dir=null;
		switch(typeLog) {
		case 0: dir = FileHelper.getDirSdPath(FileHelper.DirLog);
        	break;
		case 1: dir = FileHelper.getDirSdPath(FileHelper.DirLog);
	        break;
		case 2: dir = FileHelper.getDirSdPath(FileHelper.DirLog);
	        break;
		case 3: dir = FileHelper.getDirSdPath(FileHelper.DirRegCRM);
	        break;
		}
        // A missing folder is reported and created, and this export is skipped.
        if(!dir.exists()) {
        	if(typeLog==3)
				showMessage(getResources().getString(R.string.msgCrmFilesDirNotExist), 5);
        	else 
				showMessage(getResources().getString(R.string.msgLogFilesDirNotExist), 5);
        	try {
        		dir.mkdirs();
        	} catch (Exception e) {
        		LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
        	}
        	return false;
        }
        // For the KKM log, renameKkmLog first moves the driver's file into the log folder; if that
        // fails, nothing is exported.
        if(typeLog==1) {
        	if(!renameKkmLog()) {
        		LOG.debug(infoMarker,"renameLogProblem");
        		return false;
        	}
		}
        final File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
        		String suffFile = ".log";
            	switch(typeLog) {
            	case 0: suffFile = ".log";
					break;
            	case 1: suffFile = ".log";
					break;
            	case 2: suffFile = ".log";
					break;
            	case 3: suffFile = ".crm";
	        		break;
	        	}
            	return name.toLowerCase().endsWith(suffFile);
            }
        });
        if(files.length<1) {
			showMessage(getResources().getString(R.string.msgNothingToExpLogs), 5);
        	return false;
        }
        String strPathTo = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "PathToLogs", "192.168.0.44/Obmen/Logs");
        if((strPathTo==null)||(strPathTo.isEmpty())) {
			showMessage(getResources().getString(R.string.strPathToLogsNotDef), 5);
	    	return false;
        }
	    new Thread(new Runnable(){
	        public void run(){
	        	int err=0;
	            String strPath0 = StringHelper.checkForLastDelimiter(progParams.get("PathToLogs"));
	            String strPath = "smb://" + strPath0; 
	            // name part that selects the files to export for this log type
	            String strFileName1 = "";
	            // The selection name picks files by substring. Type 0 with shift 5 gives
	            // "40000128_4.log", which the application log "<date>_40000128_4.log" contains.
	            // Type 1 gives the model's name part plus "4.log". Type 3's "_crm_" selects each
	            // file named by getCrmFileName.
	            switch(typeLog) {
	            case 0: String strTermLogName = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "TermId", "40000128").toLowerCase() + "_";
	            		String strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strTermLogName + strNumSmena + ".log"; 
						break;
	            case 1: int modelKkm = getModelKkm();
	            		String strType ="_"; 
	            		switch(modelKkm) {
	            		case 1: strType = strType + "shtrih54_";
	            			break;
	            		case 2: strType = strType + "atol_";
	        			break;
		        		case 3: strType = strType + "zebra_";
	        			break;
	            		}
	            		strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strType + strNumSmena + ".log"; 
						break;
	            case 2: String strTermId = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "TermId", "40000128").toLowerCase() + "_";
	    				// strTermId already ends in "_", so this gives, for example,
	    				// "40000128_netdiag_4.log", as saveInfoToLogFile names it.
	    				String strTypeDiag = strTermId + "netdiag_";
	            		strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strTypeDiag + strNumSmena + ".log"; 
						break;
	            case 3: strFileName1 = "_crm_"; 
		    				break;
		    	}
	    		ArrayList<String> exportedFn = new ArrayList<String>();
	    		exportedFn.add(strFileName1);
	            // Each local file whose lowercased name contains the selection name is sent. Each
	            // failure raises err and moves on to the next file.
	            for(int i=0; i<files.length; i++) {
	        		if(files[i].getName().toLowerCase().contains(strFileName1)) {
        	            String strPath1 = strPath + files[i].getName();
        				Config.setProperty("jcifs.encoding", "UTF-8");
        				SmbFile file = null;
	        			try {
		        			NtlmPasswordAuthentication auth = null;
	        				// Same credential rule as readFromSamba: anonymous when both are
	        				// empty, user only when the password is empty, otherwise
	        				// "login:password".
	        				String user = progParams.get("LogsLogin")+":"+progParams.get("LogsPwd");
	        				if(user.equals(":")) {
	        					auth = new NtlmPasswordAuthentication (null, null, null);
	        				} else {
		        				if(progParams.get("LogsPwd").isEmpty()) {
		        					auth = new NtlmPasswordAuthentication (null, progParams.get("LogsLogin"), null);
		        				} else
		        					auth = new NtlmPasswordAuthentication (user);
	        				}
	        				SmbFile smbFld = new SmbFile(strPath,auth);
	        				if(!smbFld.exists()) {
	    	        			try {
	            					smbFld.mkdirs();
	    	        				LOG.debug(infoMarker,"mkdirs url: " + smbFld.getName());
	    	        			} catch (Exception e) {
	    	        				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
	    	        				err++;
	    	        			}
	        				}
	        				// Share access 0 is jcifs's FILE_NO_SHARE, so the remote file is
	        				// opened exclusively.
	        				file = new SmbFile(strPath1, auth , 0);
	        				LOG.debug(infoMarker,"url: " + strPath1);
	        			} catch (Exception e) {
	        				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
	        				err++;
	        			}
	        			if(file==null) {
	        				LOG.debug(infoMarker,"file = null: ");
			   				err++;
			   				continue;
	        			}
        				try {
        					if(file.exists()) {
        						// An existing remote file is replaced only when its lowercased
        						// name equals an entry in exportedFn, which holds just the
        						// selection name; any other existing remote file is left as it is
        						// and that local file is skipped.
        						if(exportedFn.contains(file.getName().toLowerCase())) {
		        					try {
		        						file.delete();
				        				LOG.debug(infoMarker,"deleted file: " + file.getName());		        				
		        					} catch (Exception e) {
		        						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
		        						LOG.debug(infoMarker,"err deleting file: " + file.getName());		        				
		        						err++;
		        					}
		        				} else {
		        					continue;
		        				}
        					}
        				} catch (Exception e) {
        					LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
        					err++;
        					continue;
        				}
    					try {
        					file.createNewFile(); 
	        				LOG.debug(infoMarker,"CreateNewFileSmb");		        				
    					} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
    						LOG.debug(infoMarker,"CreateNewFileSmb exception");		        				
							err++;
    						continue;		        				
    					}
    					try {
        					if(!file.exists()) {
        						LOG.debug(infoMarker,"Smb File not exist");
        						err++;
        						continue;
        					} else { // File Exist
        						LOG.debug(infoMarker,"FileSmb Created");		        				
        					}
    					} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
    						continue;
    					}
    					try {
        					if(file.isFile()) {
        						LOG.debug(infoMarker,"SmbFile is file");		        				
        						
        						if(!file.canWrite()) {
        							LOG.debug(infoMarker,"not can write");
        					        err++;		        				
        							continue;
        						}
    					        LOG.debug(infoMarker,"SmbFile can write to file");
    					        BufferedReader inputStream = null;
        						SmbFileOutputStream sos = new SmbFileOutputStream(file);
								LOG.debug(infoMarker,"reading input log file");
								try {
									inputStream = new BufferedReader(new FileReader(files[i]));
						            String l;
									int ll = 0;
									while((l = inputStream.readLine()) != null) {
										sos.write(l.getBytes("UTF-8"));
										sos.write("\n".getBytes());
										if(++ll>10000) {
											sos.write("Max limit. End log.\n".getBytes());
											break;
										}
								    }
								} catch (FileNotFoundException fnf) {
									LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(fnf));		        				
									err++;
								} catch (IOException e1) {
									LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e1));
									err++;
								} finally {
									if (inputStream != null) 
										inputStream.close();
								}
								LOG.debug(infoMarker,"closing output log file");
    							sos.flush();
    							sos.close();
    						}
        				} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));		        				
    						err++;
        				}
	        		}
	            }
	            exportedFn.clear();
	            if(err>0) {
	            	LOG.debug(infoMarker,"exportLogs problem. typeLog = " + String.valueOf(typeLog));
	                runOnUiThread(new Runnable() {
				        public void run() {
				            if(typeLog==3)
				    			showMessage(getResources().getString(R.string.msgCrmTransErr), 5);
				            else
				    			showMessage(getResources().getString(R.string.msgLogsTransErr), 5);
				        }
				    });
	            } else {
	            	LOG.debug(infoMarker,"exportLogs good. typeLog = " + String.valueOf(typeLog));
	                runOnUiThread(new Runnable() {
				        public void run() {
				            if(typeLog==3)
				    			showMessage(getResources().getString(R.string.msgCrmTransferred), 2);
				            else
				    			showMessage(getResources().getString(R.string.msgLogsTransferred), 2);
				        }
				    });
	            }
				if (progressDialog!=null) {
					LOG.debug(infoMarker,"progressDialog dismiss (1)");
					progressDialog.dismiss();
				}
				// Next step: after the application log, message 11 if ExpKkmLog is on, else 12 if
				// ExpNetDiagLog is on, else 14. After the KKM log, 12 when both are on, else 14.
				// After the network log, 14. After CRM files, 0, the password prompt.
				switch(typeLog) {
				case 0:
					if(!UtilHelper.getBoolValueOnKeyWithMapCheck(kkmParams, "ExpKkmLog", false)) {
				    	if(UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "ExpNetDiagLog", false)) {
				    		mHandler.sendEmptyMessage(12);
				    	} else {
							mHandler.sendEmptyMessage(14);
				    	}
					} else {
						mHandler.sendEmptyMessage(11);
					}
					break;
				case 1:
			    	if(UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "ExpNetDiagLog", false)
			    			&& UtilHelper.getBoolValueOnKeyWithMapCheck(kkmParams, "ExpKkmLog", false)) {
			    		mHandler.sendEmptyMessage(12);
	        		} else {
						mHandler.sendEmptyMessage(14);
	        		}
					break;
				case 2:
					mHandler.sendEmptyMessage(14);
					break;
				case 3:
					mHandler.sendEmptyMessage(0);
					break;
				}
	        }
	    }).start() ;
    	return true;
	} // exportLogs
	
    public static void doRestart(Context context) {
        // Relaunches the app: its launch intent is scheduled through AlarmManager, then the
        // process ends. On success nothing after System.exit runs.
        try {
            if (context != null) {
                LOG.debug(infoMarker,"restart application requested!");
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            context.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // A fixed request code with FLAG_CANCEL_CURRENT, so a relaunch scheduled
                        // earlier is replaced rather than added.
                        int mPendingIntentId = 25454232;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(context, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);
                        // RTC fires at wall-clock time 100 ms from now. System.exit(0) then ends
                        // the process, and the alarm starts the launch activity again.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                mPendingIntent);
                        System.exit(0);
                    } else {
                        LOG.debug(infoMarker,"Was not able to restart application, mStartActivity null");
                    }
                } else {
                    LOG.debug(infoMarker,"Was not able to restart application, PM null");
                }
            } else {
                LOG.debug(infoMarker,"Was not able to restart application, Context null");
            }
        }
        catch (Exception ex) {
            LOG.debug(infoMarker,"Was not able to restart application");
        }
	}
    /**
     * Запрашиваем файл из интернет в папку SD FileHelper.getDirSdPath(FileHelper.DirTemp)
     *
     * @param numSpr : 0 - md5 (checkSum), 1 - справочник товара, 2 - кассиры, 3 - отделы, 4 - группы денег, 5 - Keywords
     */
    private boolean getFileFromWww(final int numSpr) {
        // This is an asynchronous event. Do not allow downloads of the other files while this event is working.
        if (downloadIdImp > 0) {
            LOG.debug(infoMarker, "getFileFromWww downloadIdImp > 0 numSpr=" + String.valueOf(numSpr));
            return false;
        }
        // Queues an HTTP download of one import file into the temp folder. It returns true once
        // the request is queued and the receiver registered. It returns false when the slot is
        // busy, the old file cannot be checked, ImpPathFromWww is empty or the system download
        // provider is disabled. True says nothing about whether the download will succeed.
        startWorkLogicAfterImport = 0;
        File sdPath = FileHelper.getDirSdPath(FileHelper.DirTemp);
        LOG.debug(infoMarker, "getFileFromWww sdPath = " + sdPath.getAbsolutePath());
        String fileName = "";
        switch (numSpr) {
            case 0: // checkSum file
                // The file is saved locally as "MD5SUM.dat", which readFromSamba(0) reads, but
                // requested as lowercase "md5sum.dat" in the URL. Directories keep the same name
                // locally and in the URL, with ".csv".
                fileName = "md5sum".toUpperCase() + ".dat";
                break;
            case 1: // справочник товара
                fileName = "sprTov";
                break;
            case 2: // кассиры
                fileName = "sprCassir";
                break;
            case 3: // отделы
                fileName = "sprOtdel";
                break;
            case 4: // группы денег
                fileName = "sprGroups";
                break;
            case 5: // KeyWords
                fileName = "sprKeywords";
                break;
        } // switch
        if (numSpr > 0 && numSpr <= 5)
            fileName += ".csv";
        File file = new File(sdPath, fileName);
        try {
            if (file.exists()) {
                LOG.debug(infoMarker, "getFileFromWww File exist");
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                LOG.debug(infoMarker, "getFileFromWww File deleted");
            }
        } catch (Exception e) {
            LOG.debug(infoMarker, "getFileFromWww check for file exists exception. file = " + file.getAbsolutePath());
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return false;
        }
        String destination = file.getAbsolutePath();
        LOG.debug(infoMarker, "getFileFromWww destination = " + destination);
        uri = Uri.parse("file://" + destination);
        String progPathWww = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPathFromWww",
                "https://files.example/download/spr/");
        if (progPathWww.isEmpty()) {
            LOG.debug(infoMarker, "getFileFromWww url = null");
            return false;
        }
        String url;
        if (numSpr == 0) {
            url = progPathWww + fileName.toLowerCase();
        } else {
            url = progPathWww + fileName;
        }
        LOG.debug(infoMarker, "getFileFromWww url = " + url);
        PackageManager pm = getPackageManager();
        // The system download provider package must be enabled, or enqueue cannot run; the user is
        // told on the main thread.
        int setting = pm.getApplicationEnabledSetting("com.android.providers.downloads");
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessage(getResources().getString(R.string.msgDownloadManDisabled), 1);
                }
            });
            LOG.debug(infoMarker, "checkForNewVersion DownloadManager disabled");
            return false;
        }
        Uri objUrl = Uri.parse(url);
        managerImp = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(objUrl);
        request.setDestinationUri(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(getString(R.string.app_name));
        request.setDescription(getResources().getString(R.string.msgUpdLoading));

        downloadIdImp = managerImp.enqueue(request);
        // Polls the download every 200 ms. It stops on failure, on success, on an interrupt, or
        // when the query finds no row. The filter reads downloadIdImp each time, so once the
        // receiver resets it to 0 the next query finds nothing and the loop ends. Only a failed
        // goods download is shown to the user, and that path also frees the slot.
        new Thread(new Runnable() {
            public void run() {
                LOG.debug(infoMarker, "getFileFromWww import Thread ");
                boolean dwn = true;
                DownloadManager.Query q;
                while (dwn) {
                    try { Thread.sleep(200); } catch (InterruptedException ie) { break; } // опрос статуса не чаще 5 раз в секунду
                    q = new DownloadManager.Query();
                    q.setFilterById(downloadIdImp);
                    Cursor cursor = managerImp.query(q);
                    int statusIndex, status, reasonIndex, reason;
                    String URL_path = "", strMsg = "";
                    if (cursor.moveToFirst()) {
                        try {
                            // The progress columns are read but not used; an error reading the
                            // columns ends the poll.
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            cursor.close();
                            dwn = false;
                            break;
                        }
                        try {
                            status = cursor.getInt(statusIndex);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            dwn = false;
                            break;
                        }
                        try {
                            reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            cursor.close();
                            dwn = false;
                            break;
                        }
                        reason = cursor.getInt(reasonIndex);
                        if (status == DownloadManager.STATUS_FAILED) {
                            strMsg = "STATUS_FAILED ";
                            final String sr = Ping.getReasonTextOnFailed(reason);
                            if (!sr.isEmpty())
                                strMsg += sr;
                            dwn = false;
                        }
                        if (status == DownloadManager.STATUS_RUNNING) {
                            strMsg = "STATUS_RUNNING";
                        }
                        if (status == DownloadManager.STATUS_PENDING) {
                            strMsg = "STATUS_PENDING";
                        }
                        if (status == DownloadManager.STATUS_PAUSED) {
                            strMsg = "STATUS_PAUSED";
                            final String sr = Ping.getReasonTextOnPaused(reason);
                            if (!sr.isEmpty())
                                strMsg += sr;
                        }
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String uri_download = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (uri_download != null) {
                                Uri pathToFile = Uri.parse(uri_download);
                                File fl = new File(pathToFile.getPath());
                                URL_path = fl.getAbsolutePath();
                            }
                            if (!URL_path.isEmpty()) {
                                LOG.debug(infoMarker, "getFileFromWww Путь к файлу = " + URL_path);
                            }
                            dwn = false;
                        }
                        if (numSpr == 1) {
                            final String msg = strMsg;
                            final int status1 = status;
                            final int reason1 = reason;
                            FullScrMain.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!msg.isEmpty() && !msg.contains("PENDING")) {
                                        msg.contains("WAITING_TO_RETRY");
                                    }
                                    if (status1 == DownloadManager.STATUS_FAILED) {
                                        msgToShow = getResources().getString(R.string.msgStatus) + Ping.checkStatus(status1, reason1);
                                        showMessage(msgToShow, 3);
                                        downloadIdImp = 0;
                                    }
                                }
                            });
                        }
                        cursor.close();
                    } else {
                        cursor.close();
                        dwn = false;
                    }
                }
            }
        }).start();
        // Runs on the main thread when any download finishes. Only this slot's id is handled. The
        // receiver unregisters itself and frees the slot before processing, so a follow-up import
        // started below can queue its own download. readFromSamba and the imports below therefore
        // run on the main thread.
        onCompleteImp = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                LOG.debug(infoMarker, "getFileFromWww onReceive onCompleteImp");
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (referenceId == downloadIdImp) {
                    LOG.debug(infoMarker, "getFileFromWww ref If == downloadIdImp");
                    try {
                        unregisterReceiver(this);
                        onCompleteImp = null;
                    } catch (Exception e) {
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    }
                    downloadIdImp = 0;
                    // The md5sum file continues with the directory chosen in showSprSpisok. Goods
                    // is only copied into the working folder. Cashiers, departments, groups and
                    // keywords are also loaded into the database when the copy succeeds.
                    switch (numSpr) {
                        case 0:
                            if (readFromSamba(numSpr)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showMessage(getResources().getString(R.string.strImpMd5Good), 2);
                                    }
                                });
                                switch (typeFileToImport) {
                                    case 0:  // file md5sum
                                        break;
                                    case 1: // справочник товара
                                        LOG.debug(infoMarker, "getFileFromWww ready to import sprTov");
                                        makeImportSprTov();
                                        break;
                                    case 2: // кассиры
                                        makeImportSprCassir();
                                        break;
                                    case 3: // отделы
                                        makeImportSprOtdel();
                                        break;
                                    case 4: // группы
                                        makeImportSprGroups();
                                        break;
                                    case 5: //KeyWords
                                        makeImportSprKeyWords();
                                        break;
                                } // switch
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showMessage(getResources().getString(R.string.strImpMd5Pr), 5);
                                    }
                                });
                            }
                            break;
                        case 1: // справочник товара
                            getSprFromSamba(numSpr, R.string.strImpSprGood, R.string.strImpSprTPr);
                            break;
                        case 2: // кассиры
                            if (getSprFromSamba(numSpr, R.string.strImpSprCassGood, R.string.strImpSprCassPr))
                                showWaitProgressDialogImp(2);
                            break;
                        case 3: // отделы
                            if (getSprFromSamba(numSpr, R.string.strImpSprOtdGood, R.string.strImpSprOtdPr))
                                showWaitProgressDialogImp(3);
                            break;
                        case 4: // группы денег
                            if (getSprFromSamba(numSpr, R.string.strImpSprGrGood, R.string.strImpSprGrPr))
                                showWaitProgressDialogImp(4);
                            break;
                        case 5: // KeywordList
                            if (getSprFromSamba(numSpr, R.string.strImpSprKWGood, R.string.strImpSprKWPr))
                                showWaitProgressDialogImp(5);
                            break;
                    } // switch
                } // if (referenceId == downloadIdImp)
            } // public void onReceive
        }; // onCompleteImp
        LOG.debug(infoMarker, "getFileFromWww register receiver ");
        try {
            registerReceiver(onCompleteImp, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "getFileFromWww err register receiver ");
        }
        return true;
    }

    /**
     * Читаем данные из папки Samba
     *
     * @param numSpr : 0 - md5 (checkSum), 1 - справочник товара, 2 - кассиры, 3 - отделы, 4 - группы денег, 5 - Keywords
     */
    private boolean getSprFromSamba(final int numSpr, final int strGoodNum, final int strProblemNum) {
        // Runs readFromSamba and reports the given success or problem string on the main thread;
        // it returns readFromSamba's result.
        if (readFromSamba(numSpr)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessage(getResources().getString(strGoodNum), 2);
                }
            });
            return true;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                showMessage(getResources().getString(strProblemNum), 5);
            }
        });
        return false;
    }
 
 
 private void checkForNewVersion(int typeOfUpdate) // типы 0 - файл обновления данных, 1 - apk программы, 2 - настройки почты, 3 - файл регистрации
 {
  // Queues a download into the temp folder: 0 the update description, 1 the APK, 2 mail settings,
  // 3 the registration answer. It returns at once if a stop flag is set or the update slot is
  // busy. A polling thread records the outcome in needToInstall and needToCheckRegFile, and the
  // completion receiver continues the chain for that type.
  if (needToStopUpdate || needToStopUpdateMail || needToStopReg) return;
  if (downloadId > 0)
  {
   LOG.debug(infoMarker,"checkForNewVersion downloadId > 0");	
   return;
  }
	  
  File sdPath = FileHelper.getDirSdPath(FileHelper.DirTemp);
  LOG.debug(infoMarker,"checkForNewVersion sdPath = " + sdPath.getAbsolutePath());
  
  String version = "";
  
  switch (typeOfUpdate)
  {
   case  0: 
    version = "newdata.upd";
    break;
    
   case  1: 	
    version = "ArmCassa_MSCo_release.apk";
    break;

   case  2: 	
    version = "mail.dat";
    break;

   case  3: 	
    // The registration answer is named by shortRegCode, and "0.reg" is used while no registration
    // code exists.
    if (regInfo.regCode.isEmpty())
     version = "0" + ".reg";
    else
     version = regInfo.shortRegCode + ".reg";
    break;

   default: break;
  }

  File sdFile = new File(sdPath, version);

  try
  {
   if (sdFile.exists()) 
   {
    LOG.debug(infoMarker,"checkForNewVersion File exist");
    sdFile.delete();
    LOG.debug(infoMarker,"checkForNewVersion File deleted");
   }
  }
  catch (Exception e)
  {
   LOG.debug(infoMarker,"checkForNewVersion check for file exists exeption. file = " + sdFile.getAbsolutePath());
   LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
   return;
  }

  // куда сохраним скачанный файл
  
  String destination = sdFile.getAbsolutePath(); // путь к файлу
  LOG.debug(infoMarker,"checkForNewVersion destination = " + destination);
  
  uri = Uri.parse("file://" + destination);
  
  // Type 3 reads its base URL from the RegFilesPath setting in mSettings; the others use
  // UpdatesPath from progParams. The file name is appended, so the base must end with a slash, for
  // example "<UpdatesPath>newdata.upd".
  String url;
  
  // 1.1 формируем URL 
  
  if (typeOfUpdate == 3 )
   url = mSettings.getString("RegFilesPath", "http://updates.example/download/regFiles/"); 
  else
  {
   if (progParams.containsKey("UpdatesPath"))
    url = progParams.get("UpdatesPath");
   else
    url = "http://updates.example/download/armCassa/";
  }
  	
  if (url.isEmpty())
  {
   LOG.debug(infoMarker,"checkForNewVersion url = null");
   return;
  }

  url = url + version;
  LOG.debug(infoMarker,"checkForNewVersion url = " + url);
  
  // 1.0 прверка Достпен ли менеджер загрузок (Download Manager)
  PackageManager pm = getPackageManager();   
  int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
  switch (state) 
  {
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: 
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER: 
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED: 
     runOnUiThread(new Runnable()
     {
      @Override
      public void run()
      {
       showMessage(getResources().getString(R.string.msgDownloadManDisabled), 1);
      }
     });
  	 LOG.debug(infoMarker,"checkForNewVersion DownloadManager disabled");
  	 return;
  	
  	default:
  	 break;
  }
  
  // 1.2 создаем закачку
  Uri download_uri = Uri.parse(url);
  
  // 1.3 Сообщаем что будем качать файл
  
  manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
  DownloadManager.Request request = new DownloadManager.Request(download_uri);
  request.setDestinationUri(uri);	//здесь мы будем писать файл
  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);		// разрешены загрузки
  request.setAllowedOverRoaming(false); 
  request.setTitle(getString(R.string.app_name));
  request.setDescription(getResources().getString(R.string.msgUpdLoading));
  
  // From here the update slot is busy until the receiver resets downloadId.
  downloadId = manager.enqueue(request);  // сохраним id загрузки
  
  // 1.4 а здесь уточним статус и получим путь к файлу или ошибку закачки
  
  final int updType = typeOfUpdate;
  final long updDownloadId = downloadId; // поток опрашивает свою загрузку: приёмник обнуляет downloadId
  
  new Thread(new Runnable()
  { 
   @Override
   public void run() 
   {
    // The stop flags are checked before each status query, so pressing a menu button ends this
    // poll within about 200 ms.
    boolean runFlag = true;

    LOG.debug(infoMarker,"checkForNewVersion checkUpdate Thread ");
    
    final int tp = updType;
    String strMsg = "";
    String strLocalUri = "";
    
    while (runFlag)
    {
     try { Thread.sleep(200); } catch (InterruptedException ie) { break; } // опрос статуса не чаще 5 раз в секунду
     DownloadManager.Query query = new DownloadManager.Query();
     query.setFilterById(updDownloadId);
     Cursor c = manager.query(query); 
     
     if (needToStopUpdate || needToStopReg || needToStopUpdateMail)	// загрузку надо прервать
     {
      LOG.debug(infoMarker,"checkForNewVersion needToStop update = true. thread stop.");
      c.close();
      runFlag = false;
     }
     else if (c.moveToFirst())
     {
      int stIndex;
      
      try
      {
       c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
       c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
       stIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;
       c.close();
       continue;
      }
       
      final int status;
           
      try
      {
       status = c.getInt(stIndex);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;
       continue;
      }
      
      int reasonIndex;
             
      try
      {
       reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;	
       c.close();
       continue;
      }
      
      final int reason = c.getInt(reasonIndex);
        
      strMsg = "";
      String strReason;
                   
      if(status==DownloadManager.STATUS_PENDING) 
      {
       strMsg = "STATUS_PENDING";
      }
       
      if(status==DownloadManager.STATUS_RUNNING) 
      {
       strMsg = "STATUS_RUNNING";
      }
       
      if(status==DownloadManager.STATUS_PAUSED) 
      {                	 
       strMsg = "STATUS_PAUSED";
       strReason = Ping.getReasonTextOnPaused(reason);
       if (!strReason.isEmpty())
        strMsg = "STATUS_PAUSED" + strReason;	
      }
       
      // A failed download clears needToInstall, so a result left from an earlier APK download
      // cannot start an install.
      if(status==DownloadManager.STATUS_FAILED) 
      {
       needToInstall = false;
       runFlag = false;
       strMsg = "STATUS_FAILED ";
       strReason = Ping.getReasonTextOnFailed(reason);
       if (!strReason.isEmpty())
        strMsg = "STATUS_FAILED " + strReason;
      }
                   
      if(status==DownloadManager.STATUS_SUCCESSFUL) 
      {
       runFlag = false;
       strLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
       
       if (strLocalUri==null)
        strLocalUri = "";
       else
        strLocalUri = new File(Uri.parse(strLocalUri).getPath()).getAbsolutePath();
        
       if (!strLocalUri.isEmpty())
       {
        LOG.debug(infoMarker,"checkForNewVersion Путь к файлу = " + strLocalUri);
     	   
        // After a successful download, only the APK allows installation, and only the registration
        // file asks for validation.
        switch (tp)
        {
         case 0: 
          needToInstall = false;
          break;
     	   
         case 1:
          // скачанную программу можно устанавливать
          needToInstall = true;
          break;
     	   
         case 2:
          needToInstall = false;
          break;
          
         case 3:
          // скачанный файл регистрации надо проверить
          needToInstall = false;	
          needToCheckRegFile = true;
          break;
        }              
       }
       else
        needToInstall = false;
      } // SUCCESSFUL
     	  
      // Only the APK download shows a failure to the user.
      if (tp == 1 )
      {
       final String finalStrMsg = strMsg; 
       runOnUiThread(new Runnable()
       {
        @Override
        public void run()
        {
         if (!finalStrMsg.isEmpty() && !finalStrMsg.contains("PENDING"))
          LOG.debug(infoMarker,"status = " + finalStrMsg);
     		                          
         if (status == DownloadManager.STATUS_FAILED)
         {
          msgToShow = getResources().getString(R.string.msgStatus) + Ping.checkStatus(status, reason);
          showMessage(msgToShow, 3);
         }                      
        }
       });
      }
   
      c.close();                 	  
     } //if(c.moveToFirst())
     else
     {
      runFlag = false;
      c.close();
     }
     
    } // while(runFlag)
            
   }// void run()

  }).start(); // Thread checkUpdate 
  
  // Runs on the main thread when a download finishes, and acts only on this slot's id. It
  // unregisters itself and frees the slot before continuing, because the follow-up steps queue new
  // downloads in the same slot.
  onComplete = new BroadcastReceiver() 
  {
   @Override
   public void onReceive(Context ctxt, Intent intent) 
   {
    LOG.debug(infoMarker,"checkForNewVersion onReceive onComplete");
   	
    // get the refid from the download manager
    long ref_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
         
    if(ref_id == downloadId)
    {
     LOG.debug(infoMarker,"checkForNewVersion ref If == downloadId ");
    	
     try	
     {
      unregisterReceiver(this);
      onComplete = null;
     }
     catch (Exception e)
     {
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
     }
         
     downloadId = 0;
         
     switch (typeOfUpdate)
     {
      case 0 : analizeForNewVer(); 
               break;
                
      // The one-second delay leaves the 200 ms poll time to see the successful status and set
      // needToInstall before it is read.
      case 1 : new CountDownTimer(1000, 1000) 
               {
                public void onTick(long millisUntilFinished) 
                {
                }
                public void onFinish()
                {
                 LOG.debug(infoMarker,"checkForNewVersion needToInstall in receiver = " + String.valueOf(needToInstall));
                 
                 if (needToInstall)
                 {
                  mHandler.sendEmptyMessage(3);
                  // needToStopUpdate is set after the install question is posted, so no further
                  // update downloads start.
                  needToStopUpdate = true;
                 }
                 else
                  showMessage(getResources().getString(R.string.msgUpdateErr), 5);
                }
               }.start();
               break;
                 
      case 2 : updateEMailparams(); 
               break;

      // A successful registration download is validated at once; otherwise the mail-settings timer
      // starts.
      case 3 : if (needToCheckRegFile)
               {
        	    updateRegParams();
               }
               else
               {
        	    startTimerMailParams();	
               }
               break;
                
      default: break;
     }
         
    }
   }    
  };
  
  // 1.5 регистрируем получение бродкаста
  
  // register receiver so we can get download complete announcement 
  LOG.debug(infoMarker,"checkForNewVersion register receiver ");
  try
  {	
   registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
   LOG.debug(infoMarker,"checkForNewVersion err register receiver ");
  }
    
 }
 
 private void updateEMailparams()
 {
  // Reads mail.dat from the temp folder as key=value lines and copies from, to, smtp and port into
  // progParams and mSettings. A file with fewer than 4 lines changes nothing, lines without "=" or
  // with nothing after it are skipped, and the file is deleted afterwards.
  LOG.debug(infoMarker,"updateEMailParams");
  File sdPath = FileHelper.getDirSdPath(FileHelper.DirTemp);
        
  List<String> mailConfStrings = new ArrayList<String>();
  String strTemp;

  File dirs = new File(sdPath, "mail.dat");

  try
  {
   if (!dirs.exists())
   {
    LOG.debug(infoMarker,"mail info file not found");
    saveInfoToLogFile(77,"mail info file not found");
   }
   else
   { 
    BufferedReader br = new BufferedReader(new FileReader(dirs));
    try 
    {
     while ((strTemp = br.readLine()) != null) 
     {
      mailConfStrings.add(strTemp);
     }
        	
    }
    catch (Exception e)
    {
     LOG.debug(infoMarker,"updateEMailparams Read eMail error");
     LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
    }
    finally
    {
     br.close();
    }
   }	
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
   LOG.debug(infoMarker,"err reading mail info file");
   saveInfoToLogFile(78,"err reading mail info file");
  }

  if ( (mailConfStrings.size() < 4) )
  {
   saveInfoToLogFile(79,"mail info file not full data");
  }
  else
  {
   SharedPreferences.Editor editor = mSettings.edit();
    
   int s = mailConfStrings.size();
    
   for ( int i = 0; i < s; i++)
   {
    strTemp = mailConfStrings.get(i);
    if (strTemp.isEmpty())
     continue;
    		
    // For "port=25", indxEq is 4 and the length 7 is greater than 5, so the value "25" is stored;
    // "port=" alone is skipped.
    int indxEq = strTemp.indexOf("=");
    if (indxEq <= 0)
     continue;
    
    if ( strTemp.substring(0, indxEq).equals("from") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {
      progParams.put("EMailFrom",strTemp.substring(indxEq+1));
      editor.putString("EMailFrom", strTemp.substring(indxEq+1));
     }
    }
    	    
    if ( strTemp.substring(0, indxEq).equals("to") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {  
      progParams.put("EMailTo",strTemp.substring(indxEq+1));
      editor.putString("EMailTo", strTemp.substring(indxEq+1));
     }
    }

    if ( strTemp.substring(0, indxEq).equals("smtp") )
    {	
     if ( strTemp.length() > indxEq+1 )
     { 
      progParams.put("EMailSmtp",strTemp.substring(indxEq+1));
      editor.putString("EMailSmtp", strTemp.substring(indxEq+1));
     }
    }
   
    if ( strTemp.substring(0, indxEq).equals("port") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {  
      progParams.put("EMailPort", strTemp.substring(indxEq+1));
      editor.putString("EMailPort", strTemp.substring(indxEq+1));
     }
    }
   	   
   }// for 
    
   try
   {
    editor.apply();
   }
   catch (Exception e)
   {
    showMessage(e.getMessage(), 1);	
   }
    
  }// else (fullData)  
   
  // The file is deleted whether or not it was used, so a stale copy is not read again.
  mailConfStrings.clear();

  try
  {
   if (dirs.exists())
    dirs.delete();
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
  }
 
 }

    private void updateRegParams() {

        // Validates the downloaded registration answer and stores the result. At least 15 lines
        // are required. The key=value lines update the contact fields, and otvetCode is held in
        // memory until checked.
        LOG.debug(infoMarker, "updateRegParams");

        File dirPath = FileHelper.getDirSdPath(FileHelper.DirTemp);
        List<String> list = new ArrayList<String>();

        String nameFileRegOpisanieNew = regInfo.shortRegCode + ".reg";
        File sdFile = new File(dirPath, nameFileRegOpisanieNew);

        BufferedReader in = null;
        try {
            //читаем содержимое
            FileReader fr = null;
            if (!sdFile.exists()) {
                LOG.debug(infoMarker, "reg info file not found");
                FullScrMain.saveInfoToLogFile(80, "reg info file not found! path=" + sdFile.getAbsolutePath());
            } else {
                fr = new FileReader(sdFile);
                in = new BufferedReader(fr);
                String str;
                try {
                    while ((str = in.readLine()) != null) {
                        list.add(str);
                    }
                } catch (Exception ef) {
                    LOG.debug(infoMarker, "updateRegParams read reg_info error");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "err reading mail info file");
            FullScrMain.saveInfoToLogFile(78, "err reading mail info file");
        }
        int reg = 0;
        // Fewer than 15 lines changes nothing except deleting the file.
        if (list.size() < 15) {
            FullScrMain.saveInfoToLogFile(81, "reg info file not full data");
        } else {
            String otvetCode = "";
            String dateReg = "";
            String typeLic = "";
            SharedPreferences.Editor editor = mSetRegInfo.edit();

            for (int i = 0; i < list.size(); i++) {

                String needStr = list.get(i);

                if (needStr.isEmpty()) {
                    continue;
                }

                int p = needStr.indexOf("=");
                if (p <= 0) {
                    continue;
                }//if

                if (needStr.substring(0, p).equals("nameOrg")) {
                    if (needStr.length() > p + 1) {
                        regInfo.nameOrg = needStr.substring(p + 1);
                        editor.putString("nameOrg", regInfo.nameOrg);
                    }
                }//if

                if (needStr.substring(0, p).equals("tel")) {
                    if (needStr.length() > p + 1) {
                        regInfo.tel = needStr.substring(p + 1);
                        editor.putString("tel", regInfo.tel);
                    }
                }//if

                if (needStr.substring(0, p).equals("email")) {
                    if (needStr.length() > p + 1) {
                        regInfo.email = needStr.substring(p + 1);
                        editor.putString("email", regInfo.email);
                    }
                }//if

                if (needStr.substring(0, p).equals("address")) {
                    if (needStr.length() > p + 1) {
                        regInfo.address = needStr.substring(p + 1);
                        editor.putString("address", regInfo.address);
                    }
                }//if

                if (needStr.substring(0, p).equals("otvLitso")) {
                    if (needStr.length() > p + 1) {
                        regInfo.otvLitso = needStr.substring(p + 1);
                        editor.putString("otvLitso", regInfo.otvLitso);
                    }
                }//if

                // otvetCode is not written to the editor here; the final result decides what is
                // saved.
                if (needStr.substring(0, p).equals("otvetCode")) {
                    if (needStr.length() > p + 1) {
                        regInfo.otvetCode = needStr.substring(p + 1);
                    }
                }//if

            }
            if (regInfo.otvetCode.isEmpty()) {
                regInfo.otvetCode = "";
                regInfo.dateEndReg = "";
                reg = 0;
            } else {
                // The answer must be 55 characters long. Once decoded, from index 29 on it must
                // equal the first 26 characters of the decoded regCode, its first 10 characters
                // must equal encodeStrVsn(shortRegCode), character 14 must be "3" and characters
                // 15 and 16 must be "28". These are the typePlatform and codeProgram values
                // getRegCode stores.
                if (regInfo.otvetCode.length() == 55) {
                    otvetCode = RegInfoClass.decodeStr(regInfo.otvetCode);
                    LOG.debug(infoMarker, "reg info otvet = " + otvetCode);
                    String regCodeDecoded = RegInfoClass.decodeStr(regInfo.regCode);
                    if (otvetCode.substring(29).equals(regCodeDecoded.substring(0, 26))) {
                        LOG.debug(infoMarker, "reg info otvet = substring regCode");
                        if (otvetCode.substring(0, 10).equals(RegInfoClass.encodeStrVsn(regInfo.shortRegCode))) {
                            LOG.debug(infoMarker, "reg info otvet = Vsn shortRegCode");
                            if (otvetCode.substring(14, 15).equals("3")) {
                                LOG.debug(infoMarker, "reg info otvet = platform");
                                if (otvetCode.substring(15, 17).equals("28")) {
                                    LOG.debug(infoMarker, "reg info otvet = prog");
                                    reg = 1;
                                } else {
                                    LOG.debug(infoMarker, "reg info otvet not = prog " + otvetCode.substring(15, 17) + " otvet = " + otvetCode);
                                }

                            } else {
                                LOG.debug(infoMarker, "reg info otvet not = platform " + otvetCode.substring(14, 15) + " otvet = " + otvetCode);
                            }

                        } else {
                            LOG.debug(infoMarker, "reg info otvet not = Vsn shortRegCode");
                        }
                    } else {
                        LOG.debug(infoMarker, "reg info otvet substring regCode " + otvetCode.substring(29) + " not = " + regCodeDecoded.substring(0, 26));
                    }

                } else {
                    LOG.debug(infoMarker, "reg info otvet len not 55" + regInfo.otvetCode);
                    otvetCode = "";
                }
            }

            //если все ок - получили правильный код
            if ((reg == 1) && !otvetCode.isEmpty()) {

                //определяем и сохраняем дату
                dateReg = otvetCode.substring(17, 23);
                LOG.debug(infoMarker, "reg dateReg = " + dateReg);
                // Characters 17 to 22 hold the date as ddMMyy. "190107" becomes "19.01.2007".
                String newDateReg = dateReg.substring(0, 2) + "." + dateReg.substring(2, 4) + ".20" + dateReg.substring(4);
                Date currDate;
                SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
                currDate = new Date();
                try {
                    currDate = format1.parse(newDateReg);
                } catch (ParseException ee) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ee));
                }

                regInfo.dateReg = format1.format(currDate);
                LOG.debug(infoMarker, "reg dateReg new = " + regInfo.dateReg);
                //продолжительность на дату в днях
                dateReg = otvetCode.substring(10, 14);
                LOG.debug(noteMarker, "reg dateEndReg days = " + dateReg);
                // Characters 10 to 13 hold the term in days; 364 is used if they are not a number.
                int days = 364;
                try {
                    days = Integer.valueOf(dateReg);
                } catch (Exception e) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    LOG.debug(noteMarker, "reg dateReg days exception");
                }
                LOG.debug(infoMarker, "reg dateReg days = " + String.valueOf(days));

                // The end date is the registration date plus that many days, via
                // UtilHelper.addDays.
                Date newCurrDate = UtilHelper.addDays(currDate, days);
                regInfo.dateEndReg = format1.format(newCurrDate);
                LOG.debug(infoMarker, "reg dateEndReg new = " + regInfo.dateEndReg);

                //тип
                typeLic = otvetCode.substring(28, 29);
                LOG.debug(infoMarker, "reg typeLic = " + typeLic);
                int b = 0;
                try {
                    b = Integer.valueOf(typeLic);
                } catch (Exception e) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    b = 0;
                }
                // The license type is character 28; only 0 to 3 are stored, and any other value
                // leaves the stored type unchanged.
                if (b >= 0 && b <= 3) {
                    regInfo.typeLicense = b;
                    LOG.debug(infoMarker, "reg typeLic = " + typeLic);
                    editor.putInt("typeLicense", regInfo.typeLicense);
                }


                regInfo.bRegConfirmed = true;

                editor.putString("dateReg", regInfo.dateReg);
            } else {

                regInfo.otvetCode = "";
                regInfo.dateEndReg = "";
                regInfo.bRegConfirmed = false;
            }
            //пишем все в Preferences
            editor.putBoolean("bRegConfirmed", regInfo.bRegConfirmed);
            editor.putString("otvetCode", regInfo.otvetCode);
            editor.putString("dateEndReg", regInfo.dateEndReg);
            regInfo.emailConfirmSend = false;
            editor.putBoolean("emailConfirmSend", regInfo.emailConfirmSend);

            try {
                editor.apply();
            } catch (Exception e) {
                this.showMessage(e.getMessage(), 1);
            }
            if (regInfo.bRegConfirmed)
                this.showMessage(getResources().getString(R.string.strRegConfirmed), 2);

            //через некоторое время выполняем обновление интервейса
            CountDownTimer mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
                @Override
                public void onFinish() {
                    mHandler.sendEmptyMessage(9);
                }
                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
            mCountDownTimer.start();
        }

        //очищаем список
        list.clear();

        //удаляем файл
        try {
            // The answer file is deleted in every case.
            if (sdFile.exists()) {
                sdFile.delete();
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
    }                           //адрес файла
    /**
     * Запрос на установку обновления
     *
     */
    private void  showVoprosUpdate(){

        // Текст в сообщении
        AlertDialog.Builder builder = new AlertDialog.Builder(FullScrMain.this, R.style.CustomAlertDialogStyle);
        // Asks whether to install the downloaded APK. Yes hands the file to the package installer
        // and closes this screen; No only shows a message. Rotation is locked while the question
        // is up.
        builder.setIcon(R.drawable.ic_launcher);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgQuestion));
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.CYAN);
        title.setTextSize(20);
        builder.setCustomTitle(title);

        LinearLayout  linearLayout = new LinearLayout( this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

        TextView tV = new TextView(this);
        tV.setTextAppearance(this, R.style.shadoweffectWhite);
        tV.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tV.setText(getResources().getString(R.string.msgUpdProg));
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Text size is 3 mm in pixels: at 320 dpi, 320 * 3 * 10 / 254 = 37 px in integer
        // arithmetic.
        tV.setTextSize(TypedValue.COMPLEX_UNIT_PX,(metrics.densityDpi*3*10/254));
        tV.setGravity(Gravity.CENTER);
        linearLayout.addView(tV);
        builder.setView(linearLayout);

        // "Ok" (да)
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //обработка нажатия ОК
                LOG.debug(infoMarker, "needToInstall = " + String.valueOf(needToInstall));

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = FileHelper.getFullPathToUpdateFile();
                    Uri apkURI = FileProvider.getUriForFile(
                            FullScrMain.this,
                            getApplicationContext()
                                    .getPackageName() + ".provider", file);
                    LOG.debug(noteMarker, "begin to install apk file. Path = " + file.getAbsolutePath());
                    i.setDataAndType(apkURI, "application/vnd.android.package-archive");
                } else {
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                LOG.debug(noteMarker, "begin to install apk file.");
                DeviceHelper.enableOrientSensor(FullScrMain.this);
                startActivity(i);
                // This screen closes once the installer has been started.
                FullScrMain.this.finish();
            }
        });

        // "Cancel" (нет)
        builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                FullScrMain.this.showMessage(getResources().getString(R.string.msgActionCanceled),3);
                DeviceHelper.enableOrientSensor(FullScrMain.this);
            }
        });

        if (!isOnPauseSignaled) {
            currentDialog = builder.show();
            DeviceHelper.disableOrientSensor(this);
        }

    }

    /**
     * Анализируем файл update
     *
     */
    private void analizeForNewVer() {

        // A newer allowed version continues with the APK download (message 5). Otherwise message 7
        // fetches the registration answer. needToStopUpdate is cleared first so checkForNewVersion
        // does not refuse the next download.
        if (analizeForNewVersion(this)){

            needToStopUpdate = false;

            String strVs = this.getResources().getString(R.string.msgCurVer)+" "+FullScrMain.versionDostKObn;
            if (!FullScrMain.versionDostKObn.isEmpty()) {
                showMessage(strVs,3);
            }

            mHandler.sendEmptyMessage(5);

        }else {
            needToStopUpdate = false;
            mHandler.sendEmptyMessage(7);
        }
    }


    public static boolean analizeForNewVersion(Context context) {

        String destination;
        File dirPath = FileHelper.getDirSdPath(FileHelper.DirTemp);
        LOG.debug(infoMarker, "analiseForNewVersion");
        String nameFile = "newdata.upd";
        File sdFile = new File(dirPath, nameFile);

        BufferedReader in;
        boolean needToUpdate = false;

        if (!sdFile.exists()) {
            LOG.debug(infoMarker, "analiseForNewVersion sdFile not exists! path = " + sdFile.getAbsolutePath());
            return false;
        }
        //обнуляем версию
        versionDostKObn = "";
        destination = sdFile.getAbsolutePath();
        LOG.debug(infoMarker,"analizeForNewVersion destination = " + destination);

        in = null;
        List<String> list = new ArrayList<String>();
        try {
            //читаем содержимое файла
            FileReader fr = new FileReader(sdFile);
            in = new BufferedReader(fr);
            String str;
            while ((str = in.readLine()) != null) {
                list.add(str);
            }
        } catch (FileNotFoundException e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        } catch (IOException e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        } finally {
            try {
                if (in != null){
                    in.close();
                }
            } catch (Exception e) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        //первая строка - код версии, вторая - название версии, четвертая - уровень обновления
        if (list.size() > 1) {
            int numVersUpd = -1;
            String snumVersUpd = list.get(0);
            FullScrMain.versionDostKObn = list.get(1);
            try {
                numVersUpd = Integer.valueOf(snumVersUpd);
            } catch (Exception ef) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
            }
            int updLevel =0;
            String strLevel = "";
            // A file without a fourth line has level 0, which each device level of 0 or more
            // accepts.
            if (list.size()>3) {
                strLevel = list.get(3);
            } else {
                LOG.debug(noteMarker, "analizeForNewVersion upd file no level upd info!");
            }
            int tLevelSrv = 0;

            if (strLevel.isEmpty()) {
                strLevel = "0";
            }
            try {
                tLevelSrv = Integer.valueOf(strLevel);
            } catch (Exception ef) {
                LOG.debug(infoMarker, "analizeForNewVersion str to int updLevel exception");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
            }
            updLevel = tLevelSrv;

            int appVerCode = UtilHelper.getVersionCodeOfDevice(context.getApplicationContext());
            int progUstLevel = getCurrentUpdateLevel();

            if (appVerCode>0 && numVersUpd>0) {
                if (numVersUpd>appVerCode) {
                    if (updLevel <= progUstLevel) {
                        list.clear();
                        needToUpdate = true;
                        LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = " + String.valueOf(needToUpdate));
                    } else {
                        LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. level Srv = " + String.valueOf(updLevel) + " level prog = " + String.valueOf(progUstLevel));
                    }
                } else {
                    LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. level Srv = " + String.valueOf(updLevel) + " level prog = " + String.valueOf(progUstLevel));
                }
            }else {
                LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. unknown ver number");
            }
            list.clear();
        }

        return needToUpdate;
    }

    public static int getCurrentUpdateLevel() {
        // The device level is LevelUstObn from dopParams. A random value from 0 to 5 is used only
        // when the key is absent; readDopParams supplies "3" as its default.
        int testVersionLevel = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.dopParams, "LevelUstObn", UtilHelper.getRandomValueInMinMax(0,5));

        LOG.debug(infoMarker,"level obn on device is "+String.valueOf(testVersionLevel));
        return testVersionLevel;
    }
    private void startTimerUpdates() {
        // After about 31 s, message 4 starts the update check. Each call creates a new Timer,
        // whose background thread runs the task once per second.
        time_Upd_after_begin = 0;

        taskUpdates = new TimerTask() {
            public void run() {
                time_Upd_after_begin = time_Upd_after_begin+1000;
                if (needToStopUpdate) {
                    cancel();
                }
                if (time_Upd_after_begin > MAX_UPDATE_DELAY) {
                    mHandler.sendEmptyMessage(4);
                    cancel();
                }
            }
        };

        Timer timer = new Timer();

        timer.scheduleAtFixedRate(taskUpdates, 1000, 1000);

    }   // сигнальный флаг - нужно оборвать цикл обновления почт.парам.

    private void  startTimerCheckRegInfo() {
        // After about 41 s, message 8 sends the first registration report if it was never sent.
        // Otherwise message 9 requests confirmation once registration is confirmed but the
        // confirmation not yet sent. Then the task cancels itself.
        LOG.debug(infoMarker, "startTimerCheckRegInfo");
        time_Reg_after_begin = 0;
        taskRegInfo = (TimerTask) new TimerTask() {
            @Override
            public void run() {
                time_Reg_after_begin += 1000;
                if (needToStopReg) {
                    cancel();
                }
                if (time_Reg_after_begin > MAX_REG_DELAY) {
                    if (!regInfo.emailSend) {
                        LOG.debug(infoMarker, "startTimerCheckRegInfo reg Info отправка http send2");
                        // посылаем регистрационную информацию разово
                        mHandler.sendEmptyMessage(8);
                    } else if (!regInfo.emailConfirmSend && regInfo.bRegConfirmed) {
                        // посылаем регистрационную информацию и запрашиваем подтверждение
                        LOG.debug(infoMarker, "startTimerCheckRegInfo reg Info отправка http confirm");
                        mHandler.sendEmptyMessage(9);
                    }
                    cancel();
                }
            }
        };
        new Timer().scheduleAtFixedRate(taskRegInfo, 1000, 1000);
    }

    private void  startTimerMailParams() {
        // After about 61 s, message 6 downloads the mail settings; it is started when no
        // registration answer was validated.
        time_Mail_after_begin = 0;
        taskMail = (TimerTask) new TimerTask() {
            @Override
            public void run() {
                time_Mail_after_begin += 1000;
                if (needToStopUpdateMail) {
                    cancel();
                }
                // по истечении времени ожидания - запрос обновления почтовых параметров
                if (time_Mail_after_begin > MAX_MAIL_DELAY) {
                    mHandler.sendEmptyMessage(6);
                    cancel();
                }
            }
        };
        new Timer().scheduleAtFixedRate(taskMail, 1000, 1000);
    }

    // подготовить строку - уникальный код для регистрации (по параметрам девайса)
    public static String getRegCode(Context contextView) {
        // Builds the device's registration code: Android id, telephony device id, and the Wi-Fi
        // and Bluetooth MACs without colons, concatenated, fitted to 55 characters and encoded. It
        // also creates shortRegCode and stores every field with commit. A missing MAC is replaced
        // by a fixed all-zero-style address, and each value is lowercased.
        SimpleDateFormat sdf;
        String report = "";

        // получим физический идентификатор девайса
        regInfo.manufacturer = DeviceHelper.getManufacturerName();
        regInfo.device = DeviceHelper.getModelName();

        // получим bluetooth mac
        BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    // свой локальный BT (не получить чужой MAC)
        if (bluetoothAdapter != null) {
            // getString может, при Android 6.0 возвратить null. на разных устройствах разное поведение
            try {
                // A null setting becomes the text "null" through the concatenation, which the next
                // check catches before falling back to the adapter's own address.
                regInfo.btMac = Settings.Secure.getString(contextView.getContentResolver(), "bluetooth_address") + "";
            } catch (Exception e){
                regInfo.btMac = "02:00:00:00:00:00";
            }
            if (regInfo.btMac.equals("null")) {
                regInfo.btMac = bluetoothAdapter.getAddress();
            }
        }
        if (regInfo.btMac == null  ||  regInfo.btMac.isEmpty()) {
            regInfo.btMac = "02:00:00:00:00:00";
        }
        regInfo.btMac = regInfo.btMac.toLowerCase();
        LOG.debug(infoMarker, "BT mac = " + regInfo.btMac);

        // получим идентификатор телефона
        TelephonyManager tm = (TelephonyManager) contextView.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice;
        tmDevice = "";
        // The device id is read only when READ_PHONE_STATE is granted; a null id becomes "null"
        // through the concatenation below.
        if (ActivityCompat.checkSelfPermission((Activity) contextView, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) {
            tmDevice = tm.getDeviceId();
        }
        tmDevice += "";
        LOG.debug(infoMarker, "tmDevice = " + tmDevice);

        String androidId;
        androidId = Settings.Secure.getString(contextView.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId += "";
        LOG.debug(infoMarker, "android_id = " + androidId);

        // получаем wifi mac  (для 6+ Android - через Ping.getMacAddress)
        if (Build.VERSION.SDK_INT > 22) {
            regInfo.wifiMac = Ping.getMacAddress() + "";
        } else {
            WifiManager wifi = (WifiManager) contextView.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            regInfo.wifiMac = wifiInfo.getMacAddress();
        }
        if (regInfo.wifiMac == null  ||  regInfo.wifiMac.isEmpty()) {
            regInfo.wifiMac = "02:00:00:00:00:00";
        }
        //noinspection ConstantConditions
        regInfo.wifiMac = regInfo.wifiMac.toLowerCase();
        LOG.debug(infoMarker, "wifi mac = " + regInfo.wifiMac);

        // составляем строку кода регистрации
        report = androidId + tmDevice

                + StringHelper.getStrClearFromSimv(regInfo.wifiMac, ":")
                + StringHelper.getStrClearFromSimv(regInfo.btMac, ":");

        int regInfoExpectedLength = 55;     // длина строки reg info, достаточная для шифрования

        // приводим длину строки регистрационнного кода к нужному значению, путем дополнения
		if (report.length() != regInfoExpectedLength) {
			// A short string is padded with j * i + i where j = i + 4: i = 1 adds "6", i = 2 adds
			// "14", i = 3 adds "24". Each step may add more than one character, so the result can
			// overshoot and is then cut to 55. A 50-character input gets "6", "14", "24", "36",
			// "50" (10 more) and is cut back to 55.
			if (report.length() < regInfoExpectedLength) {
				int i;
				int j;
				int missing = regInfoExpectedLength - report.length();
				for (i = 1; i <= missing; i++) {
					j = i + 4;
					report += String.valueOf(j*i + i);
				}
			}
			// лишнее обрезаем
			if (report.length() > regInfoExpectedLength) {
				report = report.substring(0, regInfoExpectedLength);
			}
		}

        // закодированный код регистрации
        String regCodeCoded;
        regCodeCoded = RegInfoClass.encodeStr(report);
        regInfo.regCode = regCodeCoded;
        // готовим ответ
        regInfo.otvetCode = "";

        LOG.debug(infoMarker, "regCode = " + regInfo.regCode);
        LOG.debug(infoMarker, "regCode length = " + regInfo.regCode.length());

        // получим короткий код регистрации
        sdf = new SimpleDateFormat("SSSddHHMMssyymm");
        // shortRegCode comes from the current time with the pattern "SSSddHHMMssyymm":
        // milliseconds, day, hour, month, seconds, year and minutes, in that order.
        regInfo.shortRegCode = sdf.format(new Date());
        LOG.debug(noteMarker, "shortRegCode = " + regInfo.shortRegCode);

        regInfo.bRegConfirmed = false;
        regInfo.emailSend = false;
        regInfo.emailConfirmSend = false;

        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putString("manufacturer", regInfo.manufacturer);
        // If encoding gave an empty string, the unencoded string is kept after the device name in
        // the stored "device" field.
        if (regCodeCoded.isEmpty()) {
            ed.putString("device", regInfo.device + "::" + report);
        } else {
            ed.putString("device", regInfo.device);
        }
        ed.putString("btMac", regInfo.btMac);
        ed.putString("wifiMac", regInfo.wifiMac);
        ed.putString("regCode", regInfo.regCode);
        ed.putString("otvetCode", regInfo.otvetCode);
        ed.putString("shortRegCode", regInfo.shortRegCode);
        sdf = new SimpleDateFormat("dd.MM.yyyy");
        regInfo.dateReg = sdf.format(new Date());
        ed.putString("dateReg", regInfo.dateReg);
        ed.putString("nameProg", regInfo.nameProg);
        ed.putBoolean("emailSend", regInfo.emailSend);
        ed.putBoolean("emailConfirmSend", regInfo.emailConfirmSend);
        ed.putBoolean("bRegConfirmed", regInfo.bRegConfirmed);

        // код для определения типа платформы
        int nTypePlatform = 3;  // платформа Android
        // typePlatform 3 and codeProgram 28 are the values updateRegParams and checkRegInfo expect
        // at characters 14 and 15 to 16 of the decoded answer.
        ed.putInt("typePlatform", nTypePlatform);
        int nCodeProgram = 28;  // код программы
        ed.putInt("codeProgram", nCodeProgram); // код программы

        try {
            // commit writes before returning, so the new code is on disk before the caller logs it
            // or sends it.
            ed.commit();
            LOG.debug(infoMarker, "SaveRegInfo good");
        } catch (Exception ex) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            saveInfoToLogFile(75, "init regInfo params save error!");
            LOG.debug(infoMarker, "SaveRegInfoErr");
        }

        return regCodeCoded;
    }

    private void showSprCassirEdit() {
	    Intent intent;
	    intent = new Intent(this, ViewSprCassir.class);
        startActivity(intent);
    }

    // попытка отправки регинфо по http в следующем потоке
    private void sendRegInfoViaHttp(final int mode) {
        // The HTTP calls run on a new thread because network access on the main thread throws
        // NetworkOnMainThreadException.
        new Thread(new Runnable() {
            public void run() {
                FullScrMain.this.postData(mode);
            }
        }).start();
    }

    // попытка отправки регинфо по http
    private void postData(int mode) {
        // Posts registration data to the registration server: mode 1 is the first report, mode 2 a
        // confirmation request. It does nothing for license types 0 and 1 or when phone or e-mail
        // is empty. A response containing either success word records the send, so the
        // registration timer does not repeat it.
        LOG.debug(infoMarker, "postData mode = " + String.valueOf(mode));

        if (regInfo.typeLicense == 0 || regInfo.typeLicense == 1) {
            LOG.debug(infoMarker,"demo version or type not def. no need postData");
            return;
        }
        if (regInfo.tel.isEmpty() || (regInfo.email.isEmpty())) {
            LOG.debug(infoMarker, "tel or email not def. no need postData");
            return;
        }
        String versionName = UtilHelper.getVersionNameOfDevice(getApplicationContext());
        String resultPage = "";
        Uri.Builder builder;
        String postData = "";
        String sendPage = "";
        // The post base and the preliminary GET base both come from RegServerPath, but with
        // different defaults when the setting is missing.
        String baseURL = mSettings.getString("RegServerPath", "http://www.regserver.example/");
        // post
        HashMap<String, String> postDataParams;
        // ----------------------------------------------------------
        // mode - 1 - для отчета по итогам первичной регистрации
        //        2 - для запроса подтверждения регистрации
        // ----------------------------------------------------------
        String filename = "141________.htm";
        String baseURL141 = mSettings.getString("RegServerPath", "http://regserver.example/");
        String fullURL141 = baseURL141 + filename;
        try {
            // The preliminary GET's response is only logged; resultPage is overwritten by the POST
            // below.
            resultPage = WebService.sendGet(fullURL141);
        } catch (Exception e) {
            LOG.debug(infoMarker, "err msg = " + e.getMessage());
        }
        LOG.debug(infoMarker, "responseGet = " + resultPage);

        postDataParams = new HashMap<String, String>();
        // Mode 1 asks the server to e-mail the report. Mode 2 asks for an e-mail only when
        // registration is not yet confirmed, and sends a different message in that case.
        if (mode == 1) {
            sendPage = baseURL + "?act=send2";
            postDataParams.put("nameOrg", regInfo.nameOrg);
            postDataParams.put("needemail", "yes");
            postDataParams.put("message", getResources().getString(R.string.msgSendAuto));
        } else if (mode == 2) {
            sendPage = baseURL + "?act=send5";
            postDataParams.put("nameOrg", "ExampleOrg");
            if (regInfo.bRegConfirmed) {
                postDataParams.put("needemail", "no");
                postDataParams.put("message", getResources().getString(R.string.msgEmailConfirm));
            } else {
                postDataParams.put("needemail", "yes");
                postDataParams.put("message", getResources().getString(R.string.msgOtvCodeNotCorrect));
            }
            postDataParams.put("regConfirm", "yes");
        }
        postDataParams.put("tel", regInfo.tel);
        postDataParams.put("email", regInfo.email);
        postDataParams.put("shortRegCode", regInfo.shortRegCode);
        postDataParams.put("regCode", regInfo.regCode);
        postDataParams.put("otvetCode", regInfo.otvetCode);
        postDataParams.put("address", regInfo.address);
        postDataParams.put("otvLitso", regInfo.otvLitso);
        postDataParams.put("dateReg", regInfo.dateReg);
        postDataParams.put("dateEndReg", regInfo.dateEndReg);
        switch(regInfo.typeLicense) {
            case 0:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strNotDefined));
                break;
            case 1:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTDemo));
                break;
            case 2:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTOsn));
                break;
            case 3:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTProf));
                break;
            default:
                postDataParams.put("typeLicense", "0 : " + getResources().getString(R.string.strNotDefined));
                break;
        }
        postDataParams.put("btMac", regInfo.btMac);
        postDataParams.put("wifiMac", regInfo.wifiMac);
        postDataParams.put("device", regInfo.device);
        postDataParams.put("manufacturer", regInfo.manufacturer);
        postDataParams.put("nameProg", getResources().getText(R.string.app_name).toString());
        postDataParams.put("nameVer", versionName);
        postDataParams.put("codeProgram", String.valueOf(regInfo.codeProgram));
        postDataParams.put("typePlatform", String.valueOf(regInfo.typePlatform));

        builder = new Uri.Builder();
        // Parameters come from a HashMap, so their order in the encoded query is not fixed.
        for (String key: postDataParams.keySet())
        {
            builder.appendQueryParameter(key, postDataParams.get(key));
        }
        postData = builder.build().getEncodedQuery();
        LOG.debug(infoMarker, "postData = " + postData);
        try {
            resultPage = WebService.sendPost(sendPage, postData);
        } catch (Exception e) {
            LOG.debug(infoMarker, "err msg = " + e.getMessage());
        }
        // An empty response means nothing was delivered and nothing is recorded, so the timer will
        // try again after the next login.
        LOG.debug(infoMarker, "responsePost = " + resultPage);

        // определение - дошло ли
        if (!resultPage.isEmpty()) {
            // посылка дошла
            if (resultPage.contains("Good_send_regInfo") || resultPage.contains("reg_confirm_good")) {
                if (mode == 1) {
                    // посылка регистрационной информации прошла удачно
                    eMailSendGood();
                } else {
                    eMailConfirmSendGood();
                }
            }
        } else {
            // не дошла посылка регистрационной информации
            LOG.debug(infoMarker, "post response empty mode = " + String.valueOf(mode));
        }
        postDataParams.clear();
    }

    // подтверждение регистрационной информации отослано успешно
    public void eMailConfirmSendGood() {
        // Records that the confirmation request reached the server, so the registration timer
        // stops sending message 9. The in-memory flag is set only after apply returns.
        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putBoolean("emailConfirmSend", true);
        try {
            ed.apply();
            regInfo.emailConfirmSend = true;
            saveInfoToLogFile(92, "regInfo confirmation send good");
            LOG.debug(infoMarker, "regInfo confirmation send good");
        } catch (Exception ex){
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        }
    }

    // регистрационная информация отослана успешно
    public static void eMailSendGood() {
        // Records that the first report reached the server, so the registration timer stops
        // sending message 8.
        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putBoolean("emailSend", true);
        try {
            ed.apply();
            regInfo.emailSend = true;
            saveInfoToLogFile(83, "regInfo params send via http");
            LOG.debug(infoMarker, "SaveRegInfo good emailSend");
        } catch (Exception ex) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            saveInfoToLogFile(75, "regInfo params save error!");
            LOG.debug(infoMarker, "SaveRegInfoErr");
        }
    }

    // проверка регистрационной информации, и определение готовности к работе
    public static boolean checkRegInfo() {

        // Returns whether the program may work with a KKM: the stored answer is decoded and
        // checked as in updateRegParams. Today must be after the registration date and before that
        // date plus the term, and the stored license type must equal the decoded one. Any failure
        // gives false, unless ModelKkm is 0, which always gives true.
        boolean result = true;
        String decStr = "";

        if (!regInfo.otvetCode.isEmpty()) {
            result = true;
            if (regInfo.otvetCode.length() == 55) {
                result = true;
                decStr = RegInfoClass.decodeStr(regInfo.otvetCode);
                LOG.debug(infoMarker, "reg info otvet = " + decStr);
                String regCodeDec = RegInfoClass.decodeStr(regInfo.regCode);
                // проверка подстроки 26 символов regCode (в decStr с 29 позиции)
                if (decStr.substring(29).equals(regCodeDec.substring(0, 26))) {
                    LOG.debug(infoMarker, "reg info otvet = substring regCode");
                    // И shortRegCode
                    if (decStr.substring(0, 10).equals(RegInfoClass.encodeStrVsn(regInfo.shortRegCode))) {
                        LOG.debug(infoMarker, "reg info otvet = Vsn shortRegCode");
                        // 15-я позиция - тип платформы = 3 - Android
                        if (decStr.substring(14, 15).equals("3")) {
                            LOG.debug(infoMarker, "reg info otvet = platform");
                            // 16,17 позиции - код программы = 28
                            if (decStr.substring(15, 17).equals("28")) {
                                LOG.debug(infoMarker, "reg info otvet = prog");
                                result = true;
                            } else {
                                result = false;
                                LOG.debug(infoMarker, "reg info otvet not = prog " + decStr.substring(15, 17) + " otvet = " + decStr);
                            }
                        } else {
                            result = false;
                            LOG.debug(infoMarker, "reg info otvet not = platform " + decStr.substring(14, 15) + " otvet = " + decStr);
                        }
                    } else {
                        result = false;
                        LOG.debug(infoMarker, "reg info otvet not = Vsn shortRegCode");
                    }
                } else {
                    result = false;
                    LOG.debug(infoMarker, "reg info otvet substring regCode "
                            + decStr.substring(29) + " not = " + regCodeDec.substring(0, 26));
                }
            } else {
                result = false;
                LOG.debug(infoMarker, "reg info otvet len not 55" + regInfo.otvetCode);
            }
        } else {
            // With no answer code, devices whose model and manufacturer names contain certain
            // substrings count as registered; all three flags are set in memory only and the
            // method returns true.
            LOG.debug(noteMarker, "otvetCode is empty!");
            // нет регистрации - но некоторые устройства признаются зарегистрированными
            if (regInfo.device.toLowerCase().contains("dolphin")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (isZebra54)");
                return true;
            }

            // T8 --------------------------------------------------------
            if (regInfo.device.toLowerCase().contains("t8")
                    && regInfo.manufacturer.toLowerCase().contains("mig")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (is MIG T8)");
                return true;
            }

            // TC75 ------------------------------------------------------
            if (regInfo.device.toLowerCase().contains("tc75")
                    && regInfo.manufacturer.toLowerCase().contains("zebra")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (is Zebra Symbol TC75)");
                return true;
            }
            result = false;
        }

        boolean otvetGood;
        if (result && !decStr.isEmpty()) {
            String dateRegStr = decStr.substring(17, 23);
            LOG.debug(infoMarker, "reg dateReg = " + dateRegStr);
            // dateRegStr  190107
            String dateForm = dateRegStr.substring(0,2) + "." + dateRegStr.substring(2,4)
                    + ".20" + dateRegStr.substring(4);

            // дата регистрации (в виде даты)
            Date dDateReg;
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // инициализация для подавления ошибки
            dDateReg = new Date();
            try {
                dDateReg = sdf.parse(dateForm);
            } catch (ParseException ex) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            }

            Date nowDate = new Date();
            // проверка текущей даты (она должна быть больше даты регистрации)
            if (nowDate.after(dDateReg)) {
                otvetGood = true;

                // сколько дней
                String daysStr = decStr.substring(10, 14);
                // Characters 10 to 13 are the term in days; 0 is used when they are not a number,
                // which makes the end date equal the registration date and fails the check.
                LOG.debug(infoMarker, "reg dateEndReg days = " + daysStr);

                int days;
                try {
                    days = Integer.valueOf(daysStr);
                } catch (Exception ex) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                    days = 0;
                    LOG.debug(infoMarker, "reg dateReg days exception");
                }

                LOG.debug(infoMarker, "reg dateReg days = " + String.valueOf(days));

                // эта дата (текущая) не должна превышать дату Окончания действия регистрации
                Date endRegDate = UtilHelper.addDays(dDateReg, days);
                if (nowDate.before(endRegDate)) {
                    // проверка типа лицензии
                    String typeLicStr = decStr.substring(28, 29);
                    LOG.debug(infoMarker, "reg typeLic = " + typeLicStr);

                    int typeLic;
                    try {
                        typeLic = Integer.valueOf(typeLicStr);
                    } catch (Exception ex) {
                        typeLic = 0;
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                    }
                    // The license type decoded from character 28 must equal the one stored by
                    // updateRegParams.
                    if (regInfo.typeLicense == typeLic) {
                        // лицензия регистрации, и тип согласуются
                        result = true;
                        LOG.debug(infoMarker, "reg good typeLic = " + typeLicStr);
                    } else {
                        otvetGood = false;
                    }
                } else {
                    otvetGood = false;
                    LOG.debug(infoMarker, "reg dateEndReg bad = " + regInfo.dateEndReg);
                }
            } else {
                otvetGood = false;
                LOG.debug(infoMarker, "reg dateReg bad = " + regInfo.dateReg);
            }
            if (otvetGood) {
                result = true;
                LOG.debug(infoMarker, "reg check good");
            } else {
                result = false;
            }
        } else {
            LOG.debug(infoMarker, "checkRegInfo otvet bad or empty");
        }

        if (!result) {
            // без ККМ работа разрешена и без регистрации
            if (getModelKkm() == 0) {
                result = true;
                LOG.debug(infoMarker, "check reginfo good (No KKM)");
            }
        }

        return result;
    }

	private boolean impSprCassirToBase()	//import spr kassirs
	{

		// Marks all operators inactive, imports the cashier file, and deletes rows through
		// deleteOperatorOnParam with mode 4 and "0". It then warns when the logged-in cashier's
		// number is no longer found. An import count of 0 returns false before any deletion.
		DbTOperators.setAllOperatorsNotActive(getApplicationContext());
		
		//import get data to operators temp database
		if (DbTOperators.importOperators(getApplicationContext()) == 0) {
			return false;
		}else
		{
			//now del temp operator data from db
			DbTOperators.deleteOperatorOnParam(getApplicationContext(), new OperatorsClass(), 
												4, "0");
			
			//check that the current cassir from setts is present
			if( null == DbTOperators.getOperatorParams(getApplicationContext(), 
														1, 
														String.valueOf(globalParams.numKassira)))
			{
				showMessage(getResources().getString(R.string.msgAttCassirNotFound), 1);
			}
			return true;
		}
	}

	private boolean impSprKeyWordsToBase()		//import spr other
	{
		// True when at least one keyword was imported.
		return DbTKeyWords.importKeyWords(getApplicationContext()) > 0;
	}

	private boolean impSprPodrToBase()			//import spr division
	{
		// True when at least one department was imported.
		return DbTPodr.importPodr(getApplicationContext()) > 0;
	}

	private boolean impSprGroupsToBase()		//import spr pos groups
	{
		// True when at least one group was imported.
		return DbTGroups.importGroups(getApplicationContext()) > 0;
	}


	private void showWaitProgressDialogImp( final int typeFileToImport)
	{
		// Loads an already copied directory file (2 cashiers, 3 departments, 4 groups, 5 keywords)
		// into the database on a worker thread, with a spinner. Any other number, goods included,
		// shows no message. Cancel asks for confirmation; Yes sets isOnBreakSignaled, which the
		// thread checks only after the database call returns.
		isOnBreakSignaled = false;
		
	    progressDialog = new MyProgressDialog(this, R.style.CustomAlertDialogStyle); 

	    TextView progTitle = new TextView(this);
	    progTitle.setText(getResources().getString(R.string.msgDbOper));
	    progTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
	    progTitle.setPadding(10, 10, 10, 15);
	    progTitle.setGravity(android.view.Gravity.CENTER);
	    progTitle.setTextColor(Color.WHITE);
	    progTitle.setTextSize(20);
	    progressDialog.setCustomTitle(progTitle);

	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	    String strWaitingMessage = getResources().getString(R.string.msgDbWait);
	    SpannableString ssbuilder = new SpannableString(strWaitingMessage); 
	    ssbuilder.setSpan(new RelativeSizeSpan(2.0f), 0, ssbuilder.length(),0); 
	    ssbuilder.setSpan(new ForegroundColorSpan(Color.CYAN), 0, ssbuilder.length(), 0);
	    
	    progressDialog.setMessage(ssbuilder);  
	    progressDialog.setCancelable(false);
	    progressDialog.setIcon(R.drawable.ic_launcher);
	    progressDialog.setCanceledOnTouchOutside(false);
	    
	    progressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE,  getResources().getString(R.string.butOtmenaCh), 
		   	    	new DialogInterface.OnClickListener() {
		   	        public void onClick(DialogInterface dialog, int which) {
		   	    		String otm_message = getResources().getString(R.string.msgDbStop);
			   	 		AlertDialog.Builder builder;
			   	 		builder = new AlertDialog.Builder(FullScrMain.this,android.R.style.Theme_Holo_Dialog);

			   	 	    TextView otm_title = new TextView(FullScrMain.this);
			   	 		otm_title.setText(otm_message);
			   	 		otm_title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
			   	 		otm_title.setPadding(10, 10, 10, 10);
			   	 		otm_title.setGravity(android.view.Gravity.CENTER);
			   	 		otm_title.setTextColor(Color.WHITE);
			   	 		otm_title.setTextSize(20);
			   	 	    builder.setCustomTitle(otm_title);
		   	    		
			   	 	    builder.setCancelable(false);
			   	 	    
			   	 		builder.setPositiveButton(getResources().getString(R.string.msgYes), 
			   	 				new DialogInterface.OnClickListener() {
			   	 		    public void onClick(DialogInterface dialog, int which) {
			   	
			   	 		    	saveInfoToLogFile(104, "Otmena pressed on imp cassir db get data");
			   	 		    	
			   	 		    	// A confirmed cancel also appends a cancel entry to the log file
			   	 		    	// and closes both dialogs.
			   	 		    	FullScrMain.isOnBreakSignaled = true;
			   	 		    	
			   	 		    	if (progressDialog != null)
			   	 		    		progressDialog.dismiss();
			   	 		    	if (currentDialog != null)
			   	 		    		currentDialog.cancel();
			   	 		    }
			   	      	});

			   	 		builder.setNegativeButton(getResources().getString(R.string.msgNo), 
			   	 				new DialogInterface.OnClickListener() {
			   	 		    public void onClick(DialogInterface dialog, int which) {
			   	 		    	//reShowProgress if application is not on pause
			   	 		    	
			   	 		    	if (!isOnPauseSignaled)
			   	 		    		progressDialog.show();
			   	 		    	
			   	 		    	if (currentDialog != null)
			   	 		    		currentDialog.cancel();
			   	 		    }
			   	      	}); 			
			   	 		
			   	 		if (!isOnPauseSignaled)
			   	 			currentDialog = builder.show();
		   		    }
		   	      });
	  
	    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() { 
	      @Override 
	      public void onShow(DialogInterface dialog) { 
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
						UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE), 
								progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getHeight(), 
								progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getWidth()) * 0.8F);
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
	      } 
	    }); 

	    LOG.debug(infoMarker, "before show progress dialog ");

    	if (!isOnPauseSignaled)
    		progressDialog.show();

	    Thread backgroundThread = new Thread(new Runnable() {
	    	
	    	  public void run() {
	    						
			    	String errorMessage = "";
			    	// 5 marks a failed import and 2 a successful one.
			    	int typeMessage = 5;
			    	
			    	switch( typeFileToImport)
				    {
				    case 2:
				    	if (!impSprCassirToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprCassPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprCassGood);
				    	}
	
				    	break;

				  	case 5:
				  		if (!impSprKeyWordsToBase())
				  		{
				    		errorMessage = getResources().getString(R.string.strImpSprKWPr);
				  		}else
				  		{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprKWGood);
				  		}
				  		break;

				  	case 3:
				  		if (!impSprPodrToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprOtdPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprOtdGood);
				    	}
				  		break;

				  	case 4:
				  		if (!impSprGroupsToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprGrPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprGrGood);
				    	}
				  		break;

				    default:
				    		break;
				    }	//switch( typeFileToImport)
			    	
			    	// A cancel replaces whatever result message was chosen, and keeps that
			    	// result's message type.
			    	if (isOnBreakSignaled)
			    	{
			    		errorMessage = getResources().getString(R.string.msgImpCanceledByUser);
			    	}
			    	
			    	if (!errorMessage.isEmpty())
			    	{
			  		  final String finStr = errorMessage;
			  		  final int finColor = typeMessage;
					  runOnUiThread( new Runnable() {
			              @Override
			              public void run() {
			            	  showMessage( finStr, finColor);
			              }
					  });	    		
			    	}	    	
			    	
			            	if( progressDialog != null )
			            		progressDialog.dismiss();
			  		}
	      }); //end of runnable   
	    
	    backgroundThread.start();
	}
	

	private static void saveAllParamsToFile( final Context cont)
	{
		// Runs only when the flag file settings.pls exists in the exchange folder. All settings
		// are written to settings_of_armCassa.txt on a worker thread, and the flag is deleted
		// after a successful write, so one dump happens per flag.
		File dir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
		final File sdFileFlag = new File(dir, 	"settings.pls"); 
		
		if ( !sdFileFlag.exists() )
		{
			LOG.debug(infoMarker, "saveAllParamsToFile settings.pls not exists");
			return;
		}

		final File sdFile = new File(dir, 	"settings_of_armCassa.txt"); 
		
		Thread backgroundThread = new Thread(new Runnable() {
	    	  public void run() {
			
				if (SharedPrefsHelper.saveAllSettingsToFile(sdFile, cont))
				{
					LOG.debug(infoMarker, "saveAllParamsToFile saveAllSettingsToFile good");
					if ( sdFileFlag.exists() )
					{
						try {
							//file exists. delete it
							sdFileFlag.delete();
							LOG.debug(infoMarker, "saveAllParamsToFile settings.pls delete good");
						} catch (Exception e) {
							LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							LOG.debug(infoMarker, "saveAllParamsToFile delete file flag exception");
						}					
					}
					
				}		
	    	  }
		});

		backgroundThread.start();
		
	}

	private void checkForSettingsFromFile()
	{
		// Applies settings_to_import.txt from the temp folder to the preferences and deletes it
		// after a successful update, so each file is applied once; a failed update leaves it in
		// place for the next start.
		File dir = FileHelper.getDirSdPath(FileHelper.DirTemp);
		File updateSettingsFile = new File(dir, 	"settings_to_import.txt"); 
		
		if ( !updateSettingsFile.exists() )
		{
			LOG.debug(infoMarker, "checkForSettingsFromFile updateSettingsFile not exists");
			return;
		}

		if (SharedPrefsHelper.updateSettingsOnFile(updateSettingsFile, getApplicationContext()))
		{
			LOG.debug(infoMarker, "checkForSettingsFromFile updateSettingsOnFile good");
			try {
				//file exists. delete it
				updateSettingsFile.delete();
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				LOG.debug(infoMarker, "checkForSettingsFromFile delete file exception");
			}
		}
		
	}

	private String getFioFromFile()
	{
		// Returns the first line of fio.txt in the exchange folder, passed through getFioOnString,
		// or an empty string when the file cannot be read or is empty.
		final String noName = "";
		
		List<String> versionInfo = new ArrayList<String>();
		
		File dir;
		try {
			dir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
			
			if (!FileHelper.getStringListFromFile(new File(dir, "fio.txt"), versionInfo))
			{
				LOG.debug(infoMarker, "getFioFromFile getStringListFromFile err");
				return noName;
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			LOG.debug(infoMarker, "create getFioFromFile exception");
		}
		
		LOG.debug(infoMarker, "getFioFromFile getStringListFromFile good");
		
		return (versionInfo.size() > 0) ? UtilHelper.getFioOnString(versionInfo.get(0)) : noName;
	}
	
	private void saveFioInfo( final String fioInfo )
	{
		// Writes the name as the only line of fio.txt; showPassZapros reads it back to prefill the
		// next name login.
		List<String> fioData = new ArrayList<String>();
		
		fioData.add( fioInfo );
		
		File dir;
		
		try {
			dir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
			
			if (!FileHelper.saveStringListToFile(new File(dir, "fio.txt"), fioData, true, false))
			{
				LOG.debug(infoMarker, "saveFioInfo saveStringListToFile err");
			}else
			{
				LOG.debug(infoMarker, "saveFioInfo saveStringListToFile good");
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

			LOG.debug(infoMarker, "create saveFioInfo exception");
		}	
	}

	private void saveVersionInfo()
	{
		// Writes the installed version code and version name as two lines of armCassa.ver in the
		// exchange folder; failures are only logged.
		List<String> versionInfo = new ArrayList<String>();
		
		versionInfo.add(String.valueOf(UtilHelper.getVersionCodeOfDevice(getApplicationContext())));
		versionInfo.add(UtilHelper.getVersionNameOfDevice(getApplicationContext()));
		
		File dir;
		
		try {
			dir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
			
			if (!FileHelper.saveStringListToFile(new File(dir, "armCassa.ver"), versionInfo, true, false))
			{
				LOG.debug(infoMarker, "saveVersionInfo saveStringListToFile err");
			}else
			{
				LOG.debug(infoMarker, "saveVersionInfo saveStringListToFile good");
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

			LOG.debug(infoMarker, "create verInfo exception");
		}
	}

	private void expLogKkmForLastSmena()
	{
		// Starts the KKM log export one second later on the main thread, after the previous export
		// has closed its dialog.
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send kkm log started");

				if (!expLogForLastSmena(1))
				{
					LOG.debug(infoMarker, "kkm log export err");
				}
			}
		}.start();

	}

	private void expLogNetDiagForLastSmena()
	{
		// Starts the network-diagnostic log export one second later on the main thread.
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send net diag log started");

				if (!expLogForLastSmena(2))
				{
					LOG.debug(infoMarker, "net diag log export err");
				}
			}
		}.start();

	}

	private void expCrmForLastSmena()
	{
		// Starts the CRM file export one second later; its upload thread ends the chain with the
		// password prompt.
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send crm file started");

				if (!expLogForLastSmena(3))
				{
					LOG.debug(infoMarker, "crm file export err");
				}
			}
		}.start();

	}

	private void prepareCrashThread()
	{
		// Installs CustomExceptionHandler as the process-wide handler for uncaught exceptions,
		// with the crash folder, the report address from CrashReportsUrl, and version and device
		// strings. The instanceof check keeps a recreated activity from wrapping a second handler.
		String fullTempCrashPath = FileHelper.getDirSdPath( 
				9).getAbsolutePath();
		
		LOG.debug(infoMarker, "path to crashes = " + fullTempCrashPath);
		
		String BUGLOG_TARGET_URL = mSettings.getString("CrashReportsUrl", "http://crashreports.example/?act=send6");

		String allDevInfo = getResources().getString(R.string.msgCurVer) + ": " + 
								UtilHelper.getVersionNameOfDevice(getApplicationContext());
		
		allDevInfo += " Android v: "; 
		allDevInfo += String.valueOf(android.os.Build.VERSION.SDK_INT) ;
		
		String devInfo = "";
		devInfo += Build.MANUFACTURER;
		devInfo += " ";
		devInfo += Build.MODEL;
		
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)
			return;
		
		Thread.setDefaultUncaughtExceptionHandler( new CustomExceptionHandler(
				fullTempCrashPath, BUGLOG_TARGET_URL, 
				 allDevInfo, devInfo));
	}

	public static int getModelKkm()
	{
		// ModelKkm from progParams, 0 when missing. 0 is the no-KKM case that checkRegInfo allows
		// without registration and that renameKkmLog skips.
		return UtilHelper.getIntValueOnKeyWithMapCheck( progParams, 
				"ModelKkm", 0);
	}
	
	public static String getCrmFileName()
	{
		// Builds the CRM file name: date type 3, "_crm_", TermId and "_", the shift number,
		// ".crm". With TermId 40000128 and shift 5 that is "<date>_crm_40000128_5.crm", which
		// exportLogs type 3 selects by "_crm_".
		String fileName = DateHelper.getDateStringOnType( 3) + "_crm_";
		
		if( (progParams != null) && 
				!progParams.get( "TermId").isEmpty())
		{
			fileName += progParams.get( "TermId") + "_";
		}
		
		fileName += String.valueOf( globalParams.smenaNum);
		
		return fileName + ".crm";
	}	
	
	public void onClick(View v) {
		// Only logs the clicked view's id.
		int id = v.getId();

		LOG.debug(infoMarker, "v.getId = " + String.valueOf( id));
		
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		// Only logs focus changes.
		int id = v.getId();

		if (hasFocus)
			LOG.debug(infoMarker, "onFocusChange in focus v.getId = " + String.valueOf( id));
		else
			LOG.debug(infoMarker, "onFocusChange no focus v.getId = " + String.valueOf( id));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu show, though nothing is added to it.
		return true;
	}
}
