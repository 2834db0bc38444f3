/*
 * Runs one card-terminal operation (payment, void, refund or day closing), chosen by the caller's
 * intent, and returns the outcome as an activity result. initParamsFromIntent fills the amount,
 * receipt, shift and ERN fields. prepareOplata turns them into a JSON request, wraps it as a hex
 * command, and hands both to a ConnectTask built with a loopback address, the shared Handler and
 * the armcassa_azur_params preferences. The task reports progress through the Handler's numeric
 * message codes. On message 3, analizeResponse reads the reply stored under azur_json_str:
 * response code "001" yields a receipt text and a payment-info string returned with RESULT_OK, and
 * every other outcome returns code 1175 with RESULT_CANCELED. Both paths end with message 0, which
 * finishes the activity.
 */
package ru.quametix.armcassa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.progclass.AzurBeznalParamsClass;
import ru.quametix.armcassa.progclass.PayInfoClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LoadingDialog;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class AzurBeznal extends AppCompatActivity {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";

    /**
     * Extra keys under which the result code and the receipt text are put into the activity's own
     * intent before setResult. Both are set on success and on failure, with an empty receipt on
     * failure.
     */
    public final String STR_BEZNAL_REZULT = "STR_BEZNAL_REZULT";
    public final String STR_BEZNAL_CHECK = "STR_BEZNAL_CHECK";
    /**
     * Key for the payment-info string, which is only put into the result on the success path in
     * setRezultAndClose.
     */
    private final String STR_PAY_INFO = "STR_PAY_INFO";

    /**
     * Result code returned under STR_BEZNAL_REZULT when the terminal's reply carries response_code
     * "001".
     */
    private final int OPLATA_MBK_GOOD_OTVET_CODE = 1000;
    /**
     * Result code returned under STR_BEZNAL_REZULT for every cancellation, rejected operation,
     * empty reply or reply that cannot be parsed as JSON.
     */
    private final int ERR_OPLATA_BEZNAL = 1175;

    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Static, so the logger is configured once when the class is loaded, in the directory given by
     * FileHelper.getDirSdPath(FileHelper.DirLog).
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa", "1MB", "r.m.a.AzurBeznal");
    private LoadingDialog loadingDialog;
    int sumKOplate; // сумма в копейках для оплаты
    /**
     * Number sent as "ern" in the request. For payment and day closing it is derived from azur.cfg
     * or preferences; for void and refund it comes from the intent extra AzurNumErn.
     */
    int numErn;
    /**
     * Set to 0 in initParamsFromIntent and otherwise only copied into preferences by
     * saveCheckParamsToPrefs.
     */
    long numCheka;
    /**
     * Caller's receipt number (extra AzurNumCheka, default 1). It is printed as "по чеку №" on the
     * receipt and stored as progNumCheka in the pay info.
     */
    int numChekaProg;
    /**
     * Shift number from extra AzurNumShift (default 1). It fills both shift fields of the pay info
     * and the shift line of the receipt.
     */
    int numShift;
    /**
     * Preferences file armcassa_azur_params, also passed to ConnectTask. It holds the last
     * operation type, check numbers, AzurNumErn, the terminal id and the reply JSON under
     * azur_json_str.
     */
    private SharedPreferences mSetAzurInfo;
    /**
     * Operation code: 1 payment, 2 void, 3 refund, 4 day closing, matching the buttons and receipt
     * titles used below. It is set from the intent in onCreate and then reloaded from preferences
     * in onResume.
     */
    int typeOperation;

    /**
     * Receipt line width in characters, used for the star rules and the centred lines of
     * generateCheckStr.
     */
    int numSimv;
    String terminalId;
    /**
     * Loopback address and port handed to every ConnectTask created in prepareOplata.
     */
    private String socket_addr = "127.0.0.1";
    private int tcpPort = 43888;
    final int defNumSimv = 32;

    /**
     * Task of the most recent request; prepareOplata replaces it with a new one on each call.
     */
    ConnectTask curTask = null;
    /**
     * Static and replaced in every onCreate. Each ConnectTask receives the instance current at its
     * creation, while the delayed posts in this class go to whichever instance the field holds at
     * that moment.
     */
    private static Handler mHandler;

    /**
     * Order matters here: the preferences must be opened before initParamsFromIntent, which may
     * read AzurNumErn from them, and mHandler must exist before anything posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug(noteMarker, "getLogger AzurBeznal OK");
        setContentView(R.layout.activity_azur_beznal);

        mSetAzurInfo = getSharedPreferences("armcassa_azur_params", Context.MODE_PRIVATE);

        initParamsFromIntent(getIntent());
        // Stores the intent's operation type so that onResume, which reloads typeOperation from
        // preferences, sees the same value.
        SharedPrefsHelper.saveIntValToPrefs(mSetAzurInfo, "azur_last_type_operation", typeOperation, 1);

        loadingDialog = new LoadingDialog(this);
        // Code 4 (task error) only closes the dialog and leaves the screen open for the close
        // button. Code 3 analyses the stored reply, codes 6, 1 and 2 are only logged, 7 reports
        // failure to the caller, 8 starts the operation and 0 finishes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 4:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_TASK_ERROR");
                        loadingDialog.dismiss();
                        break;
                    case 3:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_TASK_END_GOOD");
                        loadingDialog.dismiss();
                        // typeOperation is read when the message is delivered, so the value used
                        // is the one reloaded in onResume or last set by the intent.
                        analizeResponse(typeOperation);
                        break;
                    case 6:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_TASK_DATA_SEND");
                        break;
                    case 1:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_CONNECTING");
                        break;
                    case 2:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_SENDING");
                        break;
                    case 7:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_RETURN_ERR_TO_SALE");
                        setErrOplataOtvet(0);
                        break;
                    case 8:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_OPLATA");
                        prepareOplata(typeOperation);
                        break;
                    case 0:
                        LOG.debug(noteMarker, "mHandler MSG_AZUR_FINISH");
                        finish();
                        break;
                }
            }
        };

        initLayout();

        // Only a fresh start posts message 8. After recreation from saved state nothing is sent
        // automatically, so a request already made is not started again; the 50 ms delayed post
        // runs after onCreate has returned.
        if (savedInstanceState == null) {
            loadAzurParams();
            // every operation except day closing starts automatically
            if (typeOperation != 4)
                mHandler.sendEmptyMessageDelayed(8, 50);
        }
    }

    /**
     * Saves the check fields and closes the loading dialog; curTask is left running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker,"onPause");
        saveCheckParamsToPrefs(numCheka, numChekaProg, numShift, typeOperation);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Reloads terminalId and typeOperation from preferences. typeOperation was written in onCreate
     * and again by prepareOplata and onPause, so it matches the last operation used here.
     */
    @Override
    public void onResume() {
        super.onResume();
        getParamsFromPrefs();
    }

    public void loadAzurParams() {

    }

    public void  getParamsFromPrefs() {
        terminalId  = getTermIdFromPrefs();
        typeOperation = getTypeOperFromPrefs();
    }


    /**
     * Defaults to an empty terminal id when none is stored.
     */
    private String getTermIdFromPrefs() {
        return SharedPrefsHelper.getStringValueFromSettings(mSetAzurInfo, "azur_terminal_id", "");
    }

    /**
     * Defaults to operation 1 (payment) when no type is stored.
     */
    private int getTypeOperFromPrefs() {
        return SharedPrefsHelper.getIntValueFromSettings(mSetAzurInfo, "azur_last_type_operation", 1);
    }

    /**
     * Click handler for the five buttons. Each operation button runs only when it matches
     * typeOperation, so a screen opened for a payment cannot start a refund; a mismatch shows the
     * strActionProhibited toast instead.
     */
    public void btnOperationsAzur(View view) {
        switch(view.getId()) {
            case R.id.butAzurOplata:
                if (typeOperation == 1)
                    prepareOplata(typeOperation);
                else
                    showMessage(getResources().getString(R.string.strActionProhibited), 1);
                break;
            case R.id.butAzurVoid:
                if (typeOperation == 2)
                    prepareOplata(typeOperation);
                else
                    showMessage(getResources().getString(R.string.strActionProhibited), 1);
                break;
            case R.id.butAzurRefund:
                if (typeOperation == 3)
                    prepareOplata(typeOperation);
                else
                    showMessage(getResources().getString(R.string.strActionProhibited), 1);
                break;
            case R.id.butAzurCloseDay:
                if (typeOperation == 4)
                    prepareOplata(typeOperation);
                else
                    showMessage(getResources().getString(R.string.strActionProhibited), 1);
                break;
            // Close reports a cancellation and finishes at once; message 0 posted by
            // setErrOplataOtvet later calls finish again on the same activity.
            case R.id.butAzurClose:

                setErrOplataOtvet(0);
                this.finish();
                break;
        }
    }

    /**
     * Puts ERR_OPLATA_BEZNAL and an empty receipt into the intent. It sets RESULT_OK only when
     * flag is 1; every call here passes 0, giving RESULT_CANCELED. It then finishes 50 ms later
     * through message 0.
     */
    private void setErrOplataOtvet(int flag) {
        Intent intent = getIntent();
        int errCode =  ERR_OPLATA_BEZNAL;
        intent.putExtra(STR_BEZNAL_REZULT, errCode);
        intent.putExtra(STR_BEZNAL_CHECK, "");

        if (flag == 1 )
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);
        mHandler.sendEmptyMessageDelayed(0, 50);
    }

    /**
     * Type 0 shows a plain short Toast; any other type goes to UtilHelper.displayToast, which
     * every call in this class uses with type 1.
     */
    private void showMessage(String textMsg, int toastType) {
        if (toastType == 0) {
            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context, textMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
        else
            UtilHelper.displayToast(getApplicationContext(), textMsg, toastType, 0);
    }

    /**
     * Resets every request field before reading extras. A null intent or a missing extra therefore
     * leaves amount 0, receipt 1, shift 1, operation 1 (payment), numCheka 0 and 32-character
     * lines.
     */
    public void initParamsFromIntent(Intent intent ) {
        sumKOplate = 0;
        numErn = 0;
        numChekaProg = 1;
        numShift = 1;
        typeOperation = 1;
        numSimv = defNumSimv;
        numCheka = 0;
        if (intent == null) {
            LOG.debug(infoMarker,"initParamsFromIntent intent=null" );
            return;
        }

        if (intent.hasExtra("AzurSumKOplate")) {
            sumKOplate = intent.getIntExtra("AzurSumKOplate", 0);
        }
        if (intent.hasExtra("AzurNumCheka")) {
            numChekaProg = intent.getIntExtra("AzurNumCheka", 0);
        }
        if (intent.hasExtra("AzurNumShift")) {
            numShift = intent.getIntExtra("AzurNumShift", 0 );
        }
        if (intent.hasExtra("AzurTypeOperation")) {
            typeOperation = intent.getIntExtra("AzurTypeOperation", 0 );
        }
        if (intent.hasExtra("AzurNumSimv")) // кол-во символов в строке печата чека
            numSimv = intent.getIntExtra("AzurNumSimv", 32 );

        // Payment and day closing take the ERN from azur.cfg, else from AzurNumErn in preferences,
        // else 0. Payment adds one and day closing reuses the value: azur.cfg holding "ern=17"
        // gives 18 for a payment and 17 for day closing. Void and refund take AzurNumErn from the
        // intent and stay 0 if it is absent.
        if ((typeOperation != 2) && (typeOperation != 3)) {
            numErn = getErnInfo();
            if (numErn == 0)
                numErn = SharedPrefsHelper.getIntValueFromSettings(mSetAzurInfo, "AzurNumErn", 0);
            if (typeOperation != 4)
                numErn++;
            LOG.debug(infoMarker, "prepareOplata numErn + 1=" + numErn);
        }
        else
        if (intent.hasExtra("AzurNumErn")) {
            numErn = intent.getIntExtra("AzurNumErn", 0 );
            LOG.debug(infoMarker, "prepareOplata numErn=" + numErn);
        }
        LOG.debug(infoMarker, "onCreate sumKOplate=" + sumKOplate);
        LOG.debug(infoMarker, "onCreate numErn=" + numErn);
        LOG.debug(infoMarker, "onCreate numCheka=" + numCheka);
        LOG.debug(infoMarker, "onCreate numChekaProg=" + numChekaProg);
        LOG.debug(infoMarker, "onCreate numShift=" + numShift);
        LOG.debug(infoMarker, "onCreate typeOperation=" + typeOperation);
    }

    public void initLayout() {
        setMsgToClientVisibility(true);
        setTextSizeOnButtons();
    }

    /**
     * Applies the same sizing rule to all five operation buttons of the layout.
     */
    private void setTextSizeOnButtons() {
        View tview = findViewById(R.id.butAzurOplata);
        setTextSizeToButton(tview);
        tview = findViewById(R.id.butAzurVoid);
        setTextSizeToButton(tview);
        tview = findViewById(R.id.butAzurRefund);
        setTextSizeToButton(tview);
        tview = findViewById(R.id.butAzurCloseDay);
        setTextSizeToButton(tview);
        tview = findViewById(R.id.butAzurClose);
        setTextSizeToButton(tview);
    }

    /**
     * Sizes the text only on API 16 or later and for a non-null view; otherwise the size from the
     * layout stays.
     */
    private void setTextSizeToButton(View tview){
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean isGoodSDKversion = true;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) { // 16
            if (tview == null)
                isGoodSDKversion = false;
        }
        else
            isGoodSDKversion = false;

        if (isGoodSDKversion) {
            // Target box: a width from DeviceHelper for this screen and a height equal to 12 mm
            // converted to pixels.
            int displayWidth = DeviceHelper.getButtonWidthForScreen(this,1,2.0f);
            int displayHeight = DeviceHelper.getPixelHeightFromMm(this, 12.0f); // 12mm size

            Button but = (Button)tview;
            String butText = but.getText().toString();

            if (!butText.isEmpty()) {
                String[] subStr = butText.split(" ");
                // Labels with fewer than three space-separated words and under 18 characters use
                // setOptimizedSizeOfTextOfBtn; longer ones use setOptimizedSizeOfTextRetInt. For
                // example "Возврат" (one word, 7 characters) takes the first branch, and empty
                // labels are skipped.
                if ((subStr.length < 3) && (butText.length() < 18))
                    UtilHelper.setOptimizedSizeOfTextOfBtn(but,displayWidth, displayHeight);
                else
                    UtilHelper.setOptimizedSizeOfTextRetInt(but,displayWidth, displayHeight);
            }
        }
    }

    private void setMsgToClientVisibility(boolean flag) {
        View msg = findViewById(R.id.tViewMsgToClientAzurBeznal1);
        setVisibilityToTextView(flag, msg);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike GONE. The view must not be null,
     * because there is no check here.
     */
    private void setVisibilityToTextView(boolean flag, View tview) {
        if (flag)
            tview.setVisibility(View.VISIBLE);
        else
            tview.setVisibility(View.INVISIBLE);
    }

    /**
     * Saves the check fields and the ERN before the request goes out. It then builds the JSON,
     * highlights and enables only the current operation's button, shows the loading dialog and
     * starts a ConnectTask with both the hex command and the plain JSON text.
     */
    private void prepareOplata(int typeOper) {
        saveCheckParamsToPrefs(numCheka, numChekaProg, numShift, typeOper);

        LOG.debug(infoMarker,"prepareOplata numErn=" + numErn);
        SharedPrefsHelper.saveIntValToPrefs(mSetAzurInfo,"AzurNumErn", numErn,0 );

        JSONObject js  = new JSONObject();

        try {
            js.put("ttk_version", 1);
            // message_id comes from the typeOperation field while the switch below uses typeOper;
            // every call in this class passes typeOperation, so both agree.
            js.put("message_id", AzurBeznalParamsClass.getOperNameOnType(typeOperation));
            js.put("ecr", "1");
            js.put("ern", numErn);
        }
        catch (Exception e) {
            LOG.debug(infoMarker,"prepareOplata main params jSON putexception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

        }

        // Payment and refund add transaction_amount in kopecks, day closing adds srv_subfunction
        // "2", and void sends only the common fields, including the ern from the intent.
        switch (typeOper)  {
            case 1:
                setColorToBtn((Button)findViewById(R.id.butAzurOplata)
                        , getResources().getColor(R.color.malin_ach));
                // Disabling the other three buttons leaves only the running operation clickable
                // for a repeat attempt.
                setEnabledToButton((Button)findViewById(R.id.butAzurOplata), true);
                setEnabledToButton((Button)findViewById(R.id.butAzurVoid), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurRefund), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurCloseDay), false);
                try {
                    js.put("transaction_amount", sumKOplate);
                }
                catch (Exception e) {
                    LOG.debug(infoMarker,"prepareOplata transaction_amount jSON putexception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
                break;
            case 3:
                setColorToBtn((Button)findViewById(R.id.butAzurRefund)
                        , getResources().getColor(R.color.malin_ach));
                setEnabledToButton((Button)findViewById(R.id.butAzurOplata), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurVoid), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurRefund), true);
                setEnabledToButton((Button)findViewById(R.id.butAzurCloseDay), false);
                try {
                    js.put("transaction_amount", sumKOplate);
                }
                catch (Exception e) {
                    LOG.debug(infoMarker,"prepareOplata transaction_amount jSON putexception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
                break;
            case 4:
                setColorToBtn((Button)findViewById(R.id.butAzurCloseDay)
                        , getResources().getColor(R.color.malin_ach));
                setEnabledToButton((Button)findViewById(R.id.butAzurOplata), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurVoid), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurRefund), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurCloseDay), true);
                try {
                    js.put("srv_subfunction", "2");
                }
                catch (Exception e) {
                    LOG.debug(infoMarker,"prepareOplata srv_subfunction jSON putexception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
                break;
            case 2:
                setColorToBtn((Button)findViewById(R.id.butAzurVoid)
                        , getResources().getColor(R.color.malin_ach));
                setEnabledToButton((Button)findViewById(R.id.butAzurOplata), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurVoid), true);
                setEnabledToButton((Button)findViewById(R.id.butAzurRefund), false);
                setEnabledToButton((Button)findViewById(R.id.butAzurCloseDay), false);
                break;
        }

        // The dialog is closed again on message 3 or 4 from the task, or in onPause.
        loadingDialog.show();
        LOG.debug(infoMarker,"prepareOplata jSON string=" + js.toString());
        String hexstr = constructCommand(js);

        // Passes empty strings for azur_json_str, the key analizeResponse reads after message 3.
        // If the entry stays empty, analizeResponse takes its empty-reply branch and reports
        // failure.
        SharedPrefsHelper.saveStrValToPrefs(mSetAzurInfo,"azur_json_str",""  ,""  ,0);
        try {
            curTask = new ConnectTask(mHandler,hexstr, socket_addr, tcpPort, mSetAzurInfo);
            curTask.execute(js.toString());

        } catch (Exception e) {
            LOG.debug(infoMarker,"prepareOplata exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

        }
    }

    /**
     * Writes all four values through one editor and saves them with apply(), which writes to disk
     * asynchronously. An exception in either step is logged and not rethrown.
     */
    private void saveCheckParamsToPrefs(long numCh, int numChProg, int numShiftI, int typeOper) {
        LOG.debug(infoMarker, "saveCheckParamsToPrefs numCheka = " +
                String.valueOf(numCh) +
                " numChProg=" + numChProg +
                " numShift=" + numShiftI
        );
        SharedPreferences.Editor ed = mSetAzurInfo.edit();
        try {
            ed.putLong("azur_last_num_check", numCh);
            ed.putInt("azur_last_num_prog_check", numChProg);
            ed.putInt("azur_last_num_shift", numShiftI);
            ed.putInt("azur_last_type_operation", typeOper);
        } catch (Exception e) {
            LOG.debug(infoMarker, "saveCheckParamsToPrefs exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            ed.apply();
        } catch (Exception e) {
            LOG.debug(infoMarker, "saveCheckParamsToPrefs apply");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
    }

    /**
     * The button must not be null; unlike setColorToBtn there is no check.
     */
    private void setEnabledToButton(Button but, boolean val) {
        but.setEnabled(val);
    }

    private void setColorToBtn(Button but, int color) {
        if (but != null)
            but.setTextColor(color);
    }

    /**
     * Frames the request as the fixed header, an 8-digit lowercase hex byte count and the
     * hex-encoded JSON. getBytes() uses the platform default charset, and halving the hex length
     * gives the byte count. For example, a 45-byte JSON gives 90 hex characters, bodylen 45 and
     * hexbody "0000002d".
     */
    private String constructCommand(JSONObject js) {
        String command = "";

        String body = UtilHelper.bytesToHex(js.toString().getBytes());
        LOG.debug(infoMarker,"constructCommand body=" + body);
        int bodylen = (body.length()) / 2;
        LOG.debug(infoMarker,"constructCommand body length=" + bodylen);

        String paramsName = "00044A534F4E"; // 0004 + "JSON" in hex
        String hexbody = String.format("%08x", bodylen);
        LOG.debug(infoMarker,"constructCommand hexbody length=" + hexbody);

        command = paramsName + hexbody + body;

        return command;
    }

    /**
     * Reads the reply that ConnectTask stored in the shared preferences. An empty entry or text
     * that is not JSON returns ERR_OPLATA_BEZNAL through setErrOplataOtvet(0).
     */
    private void analizeResponse(int typeOper) {
        String str = SharedPrefsHelper.getStringValueFromSettings(mSetAzurInfo,"azur_json_str", "");

        if (! str.isEmpty()) {
            LOG.debug(infoMarker, "analizeResponse json =" + jsonWithMaskedPan(str));
            JSONObject js = null;
            try {
                js = new JSONObject(str);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse json decode");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            if (js == null) {
                LOG.debug(infoMarker, "analizeResponse js == null");
                setErrOplataOtvet(0);
                return;
            }
            int ern;
            ern = 0;
            // Each field is read on its own and falls back to 0 or an empty string when missing or
            // of the wrong type, so one absent field does not stop the others from being read.
            try {
                ern = js.getInt("ern");
                LOG.debug(infoMarker, "analizeResponse ern=" + ern);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse ern decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            long rrnCode;
            rrnCode = 0;
            try {
                rrnCode = js.getLong("rrn");
                LOG.debug(infoMarker, "analizeResponse rrn=" + rrnCode);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse rrn decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            int trans_amount;
            trans_amount = 0;
            try {
                trans_amount = js.getInt("transaction_amount");
                LOG.debug(infoMarker, "analizeResponse trans_amount=" + trans_amount);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse trans_amount decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            int invoiceNum;
            invoiceNum = 0;
            try {
                invoiceNum = js.getInt("invoice_number");
                LOG.debug(infoMarker, "analizeResponse invoice_number=" + invoiceNum);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse invoice_number decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }

            String msg_id = "";
            try {
                msg_id = js.getString("message_id");
                LOG.debug(infoMarker, "analizeResponse msg_id=" + msg_id);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse msg_id decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            String operName = "";
            // Maps the reply's message_id back to an operation name, which heads the bank info
            // line of the receipt.
            operName = AzurBeznalParamsClass.getOperNameOnStrCode(msg_id);

            String resp_code = "";
            try {
                resp_code = js.getString("response_code");
                LOG.debug(infoMarker, "analizeResponse resp_code=" + resp_code);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse resp_code decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }

            String auth_id = "";
            try {
                auth_id = js.getString("authorization_id");
                LOG.debug(infoMarker, "analizeResponse auth_id=" + auth_id);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse auth_id decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            String term_id = "";
            try {
                term_id = js.getString("terminal_id");
                LOG.debug(infoMarker, "analizeResponse term_id=" + term_id);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse term_id decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            String pan = "";
            try {
                pan = js.getString("pan");
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse pan decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
            // only the last four digits of the card number are kept
            if (pan.length() > 4) {
                pan = pan.substring(pan.length() - 4);
            }
            LOG.debug(infoMarker, "analizeResponse pan=" + pan);
            String issuerName = "";
            try {
                issuerName = js.getString("issuer_name");
                LOG.debug(infoMarker, "analizeResponse pan=" + pan);
            } catch (Exception e) {
                LOG.debug(infoMarker, "analizeResponse resp_code decode error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }

            // Bank info line, for example the operation name followed by the issuer name, or just
            // the name and a space when issuer_name is absent.
            String txt = operName + " " + issuerName;
            // The reply's ern replaces AzurNumErn in preferences. Only payments also write it to
            // azur.cfg, which initParamsFromIntent reads first when the next payment starts.
            SharedPrefsHelper.saveIntValToPrefs(mSetAzurInfo, "AzurNumErn", ern, 0);
            if (typeOper == 1)
                saveErnInfo(ern);
            // "001" is the only approved code. Any other code shows its mapped error text and
            // posts message 7 after 100 ms, which returns ERR_OPLATA_BEZNAL with RESULT_CANCELED.
            if (resp_code.equals("001")) {
                String dateStr = DateHelper.getDateStringOnType(0);
                // The argument order maps reply fields: card tail to numCard, invoice_number to
                // numCheka1C, ern to numBankCheka, and the request's numShift to shiftNum, with an
                // empty error text.
                setGoodResultToSale(pan, auth_id,String.valueOf(rrnCode),String.valueOf(invoiceNum), trans_amount, txt, numShift, dateStr, ern,"", term_id);
            } else {
                showMessage(AzurBeznalParamsClass.getErrNameOnStrCode(resp_code), 1);
                mHandler.sendEmptyMessageDelayed(7,100);
            }
        }
        else {
            LOG.debug(infoMarker, "analizeResponse json str is empty!");
            setErrOplataOtvet(0);
        }
    }

    /**
     * Returns the reply for logging with the card number cut to its last four digits: a pan of
     * "1234567890123456" is logged as "****3456". Shorter values are left as they are, and
     * unparsable text gives an empty string.
     */
    private String jsonWithMaskedPan(String str) {
        try {
            JSONObject copy = new JSONObject(str);
            if (copy.has("pan")) {
                String p = copy.optString("pan");
                copy.put("pan", p.length() > 4 ? "****" + p.substring(p.length() - 4) : p);
            }
            return copy.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Collects the approved transaction into a PayInfoClass, serialises it with
     * getPayInfoStrFromAllParams, builds the receipt text and hands both to setRezultAndClose.
     */
    private void setGoodResultToSale(String numCard, String authCode, String rrnCode, String numCheka1C, int summOplInKop, String bankInfo, int shiftNum, String dateBankChek, int numBankCheka, String txt_error_message, String terminal_number) {
        PayInfoClass pic = new PayInfoClass();

        pic.numCard = numCard;
        pic.authCode = authCode;
        pic.rrnCode = rrnCode;
        pic.numBankCh = numCheka1C;
        pic.dateBankCh = dateBankChek;
        pic.iSummInKop = summOplInKop;
        pic.namePay = bankInfo;
        pic.statusDoc = 5;
        pic.transCode = numBankCheka;
        pic.tOplata = 6;
        // bankShift and progShift both end up holding numShift, since the caller passes numShift
        // as shiftNum.
        pic.bankShift = shiftNum;
        pic.progShift = numShift;
        pic.progNumCheka = numChekaProg;
        String payinfo = pic.getPayInfoStrFromAllParams();

        // The receipt prints the ern as the ERN document number and invoice_number as the bank
        // receipt number.
        String faxPrintStr = generateCheckStr(typeOperation, dateBankChek, authCode, rrnCode, String.valueOf(shiftNum), String.valueOf(numBankCheka), numCheka1C, txt_error_message, summOplInKop, bankInfo, terminal_number, numCard);
        LOG.debug(infoMarker, "payinfo = " + payinfo);
        setRezultAndClose(faxPrintStr,payinfo);
    }

    /**
     * Returns the success code, the receipt with two extra trailing newlines and the pay info; the
     * activity finishes 5 ms later through message 0.
     */
    private void setRezultAndClose(String faxPrintStr, String payinfo) {
        Intent intent = getIntent();
        intent.putExtra(STR_BEZNAL_REZULT, OPLATA_MBK_GOOD_OTVET_CODE);
        intent.putExtra(STR_BEZNAL_CHECK, faxPrintStr + "\n\n");
        intent.putExtra(STR_PAY_INFO, payinfo);
        LOG.debug(infoMarker,"setRezultAndClose set RESULT_OK");
        setResult(RESULT_OK, intent);
        mHandler.sendEmptyMessageDelayed(0, 5);

    }


    /**
     * Builds the plain-text receipt: star rules of numSimv width around a centred title and
     * labelled lines for date, terminal, shift, card tail, authorisation code, RRN, ERN, bank
     * receipt number, bank info and sum.
     */
    private String generateCheckStr(int azurOperType, String dateBankChek, String authCode, String rrnNum, String numShiftStr, String numBankChValStr, String numCheka1C, String txt_error_message, long summOplInKop, String bankInfo, String nameTerminal, String pan) {
        String tmp_str = "";

        tmp_str  = tmp_str + UtilHelper.makeStrOnSimvol("*",numSimv);
        String EOLN = "\n";
        tmp_str  = tmp_str + EOLN;

        // The title depends on azurOperType; an unknown type leaves the line after the first rule
        // empty.
        switch (azurOperType) {
            case 1:
                tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(">","Оплата безналичными AZUR","<",numSimv);

                break;
            case 3:
                tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(">","Операция возврат по закрытой смене","<",numSimv);
                break;
            case 4:
                tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(">","Закрытие дня со сверкой итогов","<",numSimv);
                break;
            case 2:
                tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(">","Операция отмены в текущей смене","<",numSimv);
                break;
        }
        // This test reads the typeOperation field, not azurOperType. Day closing prints no receipt
        // number or approval line.
        if (typeOperation != 4) {
            tmp_str  = tmp_str + EOLN;
            tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(" ","по чеку №" + numChekaProg," ",numSimv);
            tmp_str  = tmp_str + EOLN;
            tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(" ","ОДОБРЕНО"," ",numSimv);
            tmp_str  = tmp_str + EOLN;
        }
        tmp_str  = tmp_str + UtilHelper.makeStrOnSimvolSimmetric(" ","Дата: " + dateBankChek ," ",numSimv);
        tmp_str  = tmp_str + EOLN;
        tmp_str  = tmp_str + "№ терминала: " + nameTerminal + EOLN;
        // String.valueOf of an int is never empty, so when called from setGoodResultToSale the
        // shift line is always printed.
        if (numShiftStr.isEmpty() == false)
            tmp_str = tmp_str + "№ смены (сессии): " + numShiftStr + EOLN;
        // pan already holds at most the last four digits, so the stars stand in for the rest of
        // the number.
        tmp_str = tmp_str + "№ карты: ****" + pan + EOLN;

        tmp_str = tmp_str + "Код авторизации: " + authCode + EOLN;
        tmp_str = tmp_str + "Код ссылки (RRN): " + rrnNum + EOLN;
        tmp_str = tmp_str + "№ документа (ERN): " + numBankChValStr + EOLN;
        tmp_str = tmp_str + "№ чека банка: " + numCheka1C + EOLN;
        // setGoodResultToSale passes an empty text, so this line is left out of those receipts.
        if (txt_error_message.isEmpty() == false)
            tmp_str = tmp_str + "Транзакция: " + txt_error_message + EOLN;
        tmp_str = tmp_str + bankInfo + EOLN;
        // Converts kopecks to a two-decimal amount with the default locale's separator: 12345
        // becomes "123.45", or "123,45" under a Russian locale.
        tmp_str = tmp_str + "Сумма: " + String.format(Locale.getDefault(),"%.2f", summOplInKop / 100.0) + EOLN;

        tmp_str  = tmp_str + UtilHelper.makeStrOnSimvol("*",numSimv);
        tmp_str  = tmp_str + EOLN;

        return tmp_str;
    }

    /**
     * Writes the single line "ern=N" to azur.cfg in the FileHelper.DirTSIexchange directory. A
     * failed write or an exception is only logged, so AzurNumErn in preferences, saved just before
     * this call, remains the fallback.
     */
    private void saveErnInfo(int ern) {
        List<String> ernList = new ArrayList<String>();

        ernList.add("ern=" + String.valueOf(ern));

        try {
            File infoDir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
            File fileRep = new File(infoDir, "azur.cfg");
            if (FileHelper.saveStringListToFile(fileRep, ernList, true, false) == false) {
                LOG.debug(infoMarker, "saveErnInfo saveStringListToFile err");
            }
            else
                LOG.debug(infoMarker, "saveErnInfo saveStringListToFile good");
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker,"create azur.cfg exception");
        }
    }

    /**
     * Parses the first line of azur.cfg by dropping its first four characters, so "ern=17" gives
     * "17" and then 17. A missing file, an empty list, a line without "ern=" or a non-numeric tail
     * all return 0, which makes initParamsFromIntent fall back to preferences.
     */
    private int getErnInfo() {
        List<String> ernList = new ArrayList<String>();
        String ernStr = "";
        int numErn = 0;

        try {
            File infoDir = FileHelper.getDirSdPath(FileHelper.DirTSIexchange);
            File fileErn = new File(infoDir, "azur.cfg");
            if (FileHelper.getStringListFromFile(fileErn, ernList) == false)
                LOG.debug(infoMarker,"getErnInfo getStringListFromFile error" );
            else {
                LOG.debug(infoMarker, "getErnInfo getStringListFromFile good");
                if (ernList.size() > 0) {
                    ernStr = ernList.get(0);
                    LOG.debug(infoMarker, "getErnInfo ern = " + ernStr);
                    if (ernStr.contains("ern=")) {
                        String strCode = ernStr.substring(4);
                        try {
                            numErn = Integer.valueOf(strCode);
                            LOG.debug(infoMarker, "getErnInfo numErn = " + numErn);
                        } catch (Exception e) {
                            LOG.debug(infoMarker, "getErnInfo numErn exception");
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                        }
                    }
                }
                else
                    LOG.debug(infoMarker,"getErnInfo repList is empty" );

            }
        }
        catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker,"getErnInfo azur.cfg exception");
        }
        return numErn;
    }
}
