package ru.quametix.armcassa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ru.ingenico.jarcus2.UserAuth;
import com.ru.ingenico.jarcus2.android.ArcusServiceNotStartedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.UtilHelper;
import ru.ixrovo.jarcus2.Cashbox;

public class ArcusBeznal extends ArmCassaBase {
    /**
     * Result code read from the transaction activity's STR_BEZNAL_REZULT extra and passed back to
     * the caller after a successful purchase; any other code on a RESULT_OK reply goes down the
     * refusal or diagnostic path in onActivityResult.
     */
    public static final int OPLATA_MBK_GOOD_OTVET_CODE = 1000;
    /**
     * Request code for ArmCassa_TransactionActivity; onActivityResult ignores replies that carry
     * any other request code.
     */
    private static final int REQUEST_BEZNAL_ARCUS_TR = 20;
    private static final int ERR_FILE_BEZNAL = 1176;
    private static final int GOOD_OTMENA_BEZNAL_OPLATA = 1177;
    private static final int ERR_CLOSE_DAY_BEZNAL = 1178;
    private static final int ERR_LAST_BEZNAL_DOC = 1179;
    /**
     * Code the transaction activity reports with RESULT_CANCELED; it is the one case forwarded to
     * the caller under RESULT_CANCELED instead of RESULT_OK.
     */
    public static final int ERR_TIMEOUT_BEZNAL = 1001;
    public static final int ERR_NON_CORRECT_BEZNAL_SUM = 1174;
    /**
     * Generic failure code put in STR_BEZNAL_REZULT on back press, the close button, an empty last
     * receipt, a missing reply intent, refusal texts and every exit through
     * closeActivityOnErrOplataBeznal.
     */
    public static final int ERR_OPLATA_BEZNAL = 1175;
    /**
     * Threshold in milliseconds for ping tasks: a task does its ping once its counter passes this
     * value, and startTimerTaskPing seeds the counter with it so the first tick already passes.
     */
    private final static int TIMEOUT_PING_SEARCH = 15000; //15 seconds
    public static final String STR_BEZNAL_CHECK = "STR_BEZNAL_CHECK";  // intent extra key
    public static final String STR_BEZNAL_REZULT = "STR_BEZNAL_REZULT";  // intent extra key
    private static final String STR_PAY_INFO = "STR_PAY_INFO";  // intent extra key
    /**
     * Limit for startTimerSearchTerminal: the check at 15000 ms is no longer below it, so the
     * timeout branch fires on the fifteenth one-second tick.
     */
    static final long TIMEOUT_TERMINAL_SEARCH = 15000;  // 15 seconds
    /**
     * Created on the UI thread in onCreate, so Timer threads and the helper thread send it message
     * codes instead of touching views. It is static, so each new instance of this activity
     * replaces it.
     */
    private static Handler mHandler;
    /**
     * Code returned together with the last receipt text when cashbox.getLastReceipt yields a
     * non-empty string.
     */
    public static final int LAST_DOC_MBK_GOOD_OTVET_CODE = 1003;
    private static String infoMarkerText="Info";
    private static String noteMarkerText="NOTE!";

    /**
     * Markers attached to debug lines (infoMarker) and to logged stack traces (noteMarker).
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Logger configured through LogbackConfig with the path of FileHelper's log directory, a name
     * prefix, a 1MB size argument and the logger name.
     */
    private static Logger LOG =LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),"armCassa",
                            "1MB","r.m.a.ArcusBeznal");
    private static final int MILLIS_PER_SECOND = 1000;
    /**
     * progressDialog shows the terminal search and progressDialogNetErr shows the network
     * diagnostic. Both are dismissed in onPause and by handler messages 0 and 2 respectively.
     */
    private ProgressDialog progressDialog, progressDialogNetErr;
    /**
     * Millisecond counter for ping tasks. It is an instance field, so tasks started together
     * (modes 1, 2 and 3) each add 1000 per tick to the same value. Whichever task pushes it past
     * TIMEOUT_PING_SEARCH does its ping and resets it.
     */
    private long time_after_begin = 0L;
    /**
     * When true, each running ping task cancels itself on its next tick. It is set false just
     * before new tasks start, and true again when the screen closes, a result arrives or a
     * diagnostic ends.
     */
    private boolean needToBreakPing = false;
    /**
     * Ensures only the first successful ping after startTimerTaskPing is logged as OK; it is
     * shared by all ping tasks and reset on each start.
     */
    private boolean isFirstRun = true;
    /**
     * Set by the parameter-load button; an empty RESULT_OK reply text then closes the screen
     * instead of leaving it open.
     */
    private boolean isLoadParamsPressed = false;

    /**
     * UserAuth of the last started operation. After a good purchase, onActivityResult reads pan,
     * authCode, rrn, receiptNumber, date, time and amount from it.
     */
    private UserAuth myUserAuth = null;
    /**
     * Milliseconds counted by startTimerSearchTerminal; reset to 0 each time that method starts.
     */
    private long time_after_begin_search = 0L;
    /**
     * True between onPause and onResume; every dialog show in this class is skipped while it is
     * set.
     */
    private boolean isOnPauseSignaled = false;
    /**
     * Last AlertDialog shown from a builder here. It is dismissed in onPause and cancelled by
     * button handlers, and it still holds the previous dialog if a show was skipped while paused.
     */
    AlertDialog currentDialog = null;
    /**
     * Diagnostic outcome: -1 WiFi off, -2 gateway ping failed, -3 both pings failed, 0 WiFi only,
     * 1 gateway ok, 2 both ok, 3 gateway ok but second ping failed. 999 means no result yet.
     */
    private int pingGW = 999;
    /**
     * Reloads the layout and reruns initLayout so button sizes are recomputed from the new width
     * and height, switching between the landscape and portrait ratios.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_arcus_beznal);
         initLayout();
     }

    /**
     * Replaces the default back action without calling super. It stops ping tasks and finishes
     * with RESULT_OK carrying ERR_OPLATA_BEZNAL and an empty check, so the caller gets a result on
     * back as well.
     */
    @Override
    public void onBackPressed() {
        needToBreakPing = true;
        FullScrMain.saveInfoToLogFile(76,"Beznal back pressed - close beznal window");
        Intent resIntent = new Intent();
        resIntent.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
        resIntent.putExtra(STR_BEZNAL_CHECK, "");
        setResult(RESULT_OK, resIntent);
        finish();
    }


    /**
     * Builds the screen, pairs cashbox.startLog here with cashbox.endLog in onDestroy, creates
     * mHandler, forces the soft keyboard open, and after a one-second countdown opens the
     * terminal-search dialog.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arcus_beznal);

        initLayout();
        stopServicesOnDestroy = true;
        cashbox.startLog(getPackageName());

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 0 closes the search spinner, 1 shows the search timeout, 2 closes
                // the diagnostic spinner and shows pingGW's result, 3 starts the network
                // diagnostic, and 4 and 5 run the WiFi off and on steps.
                switch (msg.what) {
                    case 0:
                        // The null check covers message 0 arriving before showProgressConnect has
                        // created the dialog.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                    case 1:
                        showMessage(getResources().getString(R.string.msgTerm_timeout_search),1);
                        break;
                    case 2:
                        if (progressDialogNetErr != null)
                            progressDialogNetErr.dismiss();
                        // The diagnostic task sends this code once it has stored its outcome in
                        // pingGW, so the result dialog reads a final value.
                        showDialogNetDiagRezult();
                        break;
                    case  3:
                        showDialogOnNetErr();
                        break;
                    case 4:
                        // Mode 0 toggles WiFi and waits; mode 1, sent later by waitForOperation,
                        // only switches it back on.
                        makeStartStopWiFi(0);
                        break;
                    case 5:
                        makeStartStopWiFi(1);
                        break;
                }
            }
        };

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

         // A single one-second countdown with an empty onTick delays showProgressConnect until one
         // second after creation.
         new CountDownTimer(MILLIS_PER_SECOND, MILLIS_PER_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LOG.debug(infoMarker,"onCreate waitTimer finish");
            showProgressConnect();
            }
        }.start();



    }

    /**
     * Dismisses every dialog this screen may be showing and raises isOnPauseSignaled, so later
     * show calls from timers or callbacks are skipped until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnPauseSignaled=true;
       if(currentDialog!=null) {
           currentDialog.dismiss();
       }
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
        if (progressDialogNetErr!=null) {
            progressDialogNetErr.dismiss();
        }

        FullScrMain.saveInfoToLogFile(87,"onPause event in beznal payment!");
    }


    /**
     * Clears the pause flag only; dialogs dismissed in onPause are not shown again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        isOnPauseSignaled=false;
    }

    /**
     * Closes the log opened in onCreate; an exception from endLog is logged and swallowed so
     * destruction completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            cashbox.endLog();
        }catch (Exception e){
            LOG.debug(infoMarker,"onDestroy endLog exception");
            LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
        }
    }

    /**
     * Sizes six stacked buttons to fill the screen: a border strip of 4 mm split between top and
     * bottom, seven equal gaps and six equal button heights, with side margins of 4 mm in portrait
     * or 10 mm in landscape. Text size is the button height divided by a ratio, one larger for
     * labels over 30 characters. Example at 800x1280 and 320 dpi: border 50, gap 37, height
     * (1280-50-37*7)/6 = 161, width 800-2*50 = 700, text 161/3.3 ≈ 48.8 px.
     */
    private void initLayout() {
        Display display = getWindowManager().getDefaultDisplay();

        // get display dimensions in pixels and DPI
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        boolean isRotationHorizonLayout= width>height;
        int marginSizeInMi=4; //in millimetres
        // Converts millimetres to pixels as mm*dpi*10/254, since 25.4 mm make an inch: 4 mm at 320
        // dpi gives 12800/254 = 50 px. It runs before the landscape branch, so the top and bottom
        // border stays 4 mm in both orientations.
        int globBorder=marginSizeInMi*outMetrics.densityDpi*10/254; //top and bottom border in pixels
        double gapBetweenButsMm; //gap between buttons in millimetres
        float relationButtonTextHeight;
        if(isRotationHorizonLayout) {
            gapBetweenButsMm=0.5;
            marginSizeInMi=10; //in millimetres, for left and right margin of layout
            relationButtonTextHeight=2.3f; //for example button height = 72 px, text size = 72 px/2.3 = 31px
        }else {
            gapBetweenButsMm=3;
            relationButtonTextHeight=3.3f;
        }

        // Reads marginSizeInMi after the branch, so it is 10 mm in landscape and 4 mm in portrait;
        // at 320 dpi that is 125 or 50 px per side.
        int sideBorder=marginSizeInMi*outMetrics.densityDpi*10/254; //left and right border in pixels
        double dDiv=outMetrics.densityDpi;
        // The gap in pixels is truncated before being multiplied by 7. Landscape at 1280x800 and
        // 320 dpi: gap (int)6.29 = 6, so the buttons are (800-50-42)/6 = 118 px.
        int buttonHeightPx=(height-globBorder)-((int) (dDiv*gapBetweenButsMm*10/254))*7;
        buttonHeightPx=buttonHeightPx/6;
        int buttonWidthPx=width-sideBorder*2; //to view border from each side same size
        // Recomputes the gap from the height left after integer division, so the rounding
        // remainder is spread over the seven gaps; in the 800x1280 example (1230-966)/7 = 37.
        int verticalBetweenButPx=((height-globBorder)-buttonHeightPx*6)/7;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
          // The first button takes a full gap plus half the border on top and half a gap below.
          // Each middle button has half a gap above and below, so two neighbours together make one
          // full gap.
          lp.setMargins(sideBorder, verticalBetweenButPx+(globBorder/2), sideBorder, verticalBetweenButPx/2); //left,top,right,bottom
        Button btnMainBut = (Button) findViewById(R.id.butOplataMBK);
        btnMainBut.setLayoutParams(lp);
        btnMainBut.getLayoutParams().height = buttonHeightPx;
        btnMainBut.getLayoutParams().width = buttonWidthPx;

        btnMainBut.setTextColor(Color.parseColor("#e8ae06"));
        String strOplata=btnMainBut.getText().toString();
        int textlength = strOplata.length();
        // Labels longer than 30 characters get a divisor larger by 1: a 161 px button then gets
        // 161/4.3 ≈ 37 px text instead of 48.8 px.
        if(textlength>30)
            btnMainBut.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));
        else
            btnMainBut.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));
         btnMainBut.setEnabled(true);

        // This one LayoutParams object is set on the four middle buttons, so a height or width
        // written through any of them lands on the same object; these four must keep identical
        // sizes.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(sideBorder, verticalBetweenButPx/2, sideBorder, verticalBetweenButPx/2); //left,top,right,bottom
        Button btnDownloadParamsMBK = (Button) findViewById(R.id.butReturnMBK);
        btnDownloadParamsMBK.setLayoutParams(lp);
        btnDownloadParamsMBK.getLayoutParams().height = buttonHeightPx;
        btnDownloadParamsMBK.getLayoutParams().width = buttonWidthPx;
        btnDownloadParamsMBK.setTextColor(Color.parseColor("#ffff1326"));
        String strText=btnDownloadParamsMBK.getText().toString();
         textlength = strText.length();
        if(textlength>30)
            btnDownloadParamsMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));

        else
            btnDownloadParamsMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));

        btnDownloadParamsMBK.setEnabled(true);

         //btnCloseDayMBK
        Button btnCloseDayMBK = (Button) findViewById(R.id.butCloseDayMBK);
        btnCloseDayMBK.setLayoutParams(lp);
        btnCloseDayMBK.getLayoutParams().height = buttonHeightPx;
        btnCloseDayMBK.getLayoutParams().width = buttonWidthPx;
        btnCloseDayMBK.setTextColor(Color.parseColor("#ffffff"));
        String strCloseDay=btnCloseDayMBK.getText().toString();
        textlength = strCloseDay.length();
        if(textlength>30)
            btnCloseDayMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));

        else
            btnCloseDayMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));
         btnCloseDayMBK.setEnabled(true);

        Button btnTermLoadParams = (Button) findViewById(R.id.butTermLoadParams);
        btnTermLoadParams.setLayoutParams(lp);
        btnTermLoadParams.getLayoutParams().height = buttonHeightPx;
        btnTermLoadParams.getLayoutParams().width = buttonWidthPx;
        btnTermLoadParams.setTextColor(Color.parseColor("#3bff8b"));
        String strLoadParams=btnTermLoadParams.getText().toString();
         textlength = strLoadParams.length();
        if(textlength>30)
            btnTermLoadParams.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));

        else
            btnTermLoadParams.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));
         btnTermLoadParams.setEnabled(true);
         //btnPrintLastDocMBK
        Button btnPrintLastDocMBK = (Button) findViewById(R.id.butPrintLastDocMBK);
        btnPrintLastDocMBK.setLayoutParams(lp);
        btnPrintLastDocMBK.getLayoutParams().height = buttonHeightPx;
        btnPrintLastDocMBK.getLayoutParams().width = buttonWidthPx;
        btnPrintLastDocMBK.setTextColor(Color.parseColor("#3bff8b"));
        String strPrintLastDoc=btnPrintLastDocMBK.getText().toString();
        textlength = strPrintLastDoc.length();
        if(textlength>30)
            btnPrintLastDocMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));

        else
            btnPrintLastDocMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));
         btnPrintLastDocMBK.setEnabled(true);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The last button mirrors the first: half a gap on top, and a full gap plus half the
        // border below.
        lp.setMargins(sideBorder, verticalBetweenButPx/2, sideBorder, verticalBetweenButPx+(globBorder/2)); //left,top,right,bottom
        Button butCloseMBK = (Button) findViewById(R.id.butCloseMBK);
         butCloseMBK.setLayoutParams(lp);
         butCloseMBK.getLayoutParams().height = buttonHeightPx;
        butCloseMBK.getLayoutParams().width = buttonWidthPx;
        butCloseMBK.setTextColor(Color.parseColor("#ffffff"));
        String strClose=butCloseMBK.getText().toString();
         textlength = strClose.length();
        if(textlength>30)
            butCloseMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight+1)));

        else
            butCloseMBK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeightPx/(relationButtonTextHeight)));

        butCloseMBK.setEnabled(true);
       }

    /**
     * Runs an operation built by cashbox. If cashbox.getArcusConnection() is false, it only shows
     * and logs a not-connected message. Otherwise it opens ArmCassa_TransactionActivity for
     * result, keeps the UserAuth for onActivityResult and then calls cashbox.startTransaction with
     * it.
     */
    private void onTransactionInitiated(final UserAuth userAuth) {
         if (!(cashbox.getArcusConnection())) {
             showMessage(getResources().getString(R.string.terminal_not_connected), 1);
             FullScrMain.saveInfoToLogFile(48,"Terminal not connected");
         } else {
             LOG.debug(infoMarker,"onTransactionInitiated StartTrActivity");
             FullScrMain.saveInfoToLogFile(49,"Terminal connected good");
             // The transaction activity is opened before startTransaction, and its reply returns
             // to onActivityResult under REQUEST_BEZNAL_ARCUS_TR.
             startTransactionActivity();
             myUserAuth = new UserAuth();
             myUserAuth=userAuth;
             try {
                 cashbox.startTransaction(userAuth);
             } catch (ArcusServiceNotStartedException e) {
                 // A failure to start is logged but not rethrown; the transaction activity opened
                 // above stays open.
                 e.printStackTrace();
                 LOG.debug(infoMarker,"onTransactionInitiated exception");
                 LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
             }
         }
    }


    private void startTransactionActivity() {
         Intent intent = new Intent(this, ArmCassa_TransactionActivity.class);
         startActivityForResult(intent, REQUEST_BEZNAL_ARCUS_TR);
    }

    /**
     * Flag 0 shows a short platform Toast; any other value is passed as the third argument of
     * UtilHelper.displayToast (this class uses 1, 2, 3 and 5).
     */
    private void showMessage(String message, int flag) {
         if (flag == 0) {
             Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
         } else {
             UtilHelper.displayToast(getApplicationContext(), message,  flag,0);

         }
    }
 /**
  * Click handler for all six buttons, dispatching on the view id. Each terminal operation first
  * requires a non-empty TermId in progParams and checks the sumToPayBeznal extra: payment and
  * refund need an amount, while close-day, parameter load and last receipt are refused while one
  * is present. Payment also requires check type 1, and refund check type 2.
  */
 public void btnOperationsMBK(View v){
      switch (v.getId()) {
                case R.id.butCloseMBK:
                   actionOnClose();
                    break;
                case R.id.butPrintLastDocMBK: {
                    // Set before the amount check, so this button stops ping tasks even when the
                    // action is then refused.
                    needToBreakPing=true;
                    String sumToPayBeznal= getIntent().getStringExtra("sumToPayBeznal");
                    // A non-empty amount means a payment is pending, so reading the last receipt
                    // is refused; only the first space-separated token is logged.
                    if(!sumToPayBeznal.isEmpty()) {
                        String[] splittedText = sumToPayBeznal.split(" ");
                         LOG.debug(infoMarker,splittedText[0]);
                        showMessage(getResources().getString(R.string.strActionProhibited), 1);
                        return;
                    }
                    FullScrMain.saveInfoToLogFile(37,"Beznal last doc pressed");
                    String strLastDoc="";
                    try {
                         // An exception here leaves strLastDoc empty, which leads to the failure
                         // result below.
                         strLastDoc = strLastDoc + cashbox.getLastReceipt(this.getPackageName());
                    }catch (Exception e){
                        LOG.debug(infoMarker,"btnOperationsMBK butPrintLastDocMBK exception");
                        LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
                    }
                    // The screen finishes in both branches. A non-empty receipt returns
                    // LAST_DOC_MBK_GOOD_OTVET_CODE with the text plus a newline; an empty one
                    // returns ERR_OPLATA_BEZNAL.
                    if(!strLastDoc.isEmpty()) {
                        Intent resIntent = new Intent();
                        resIntent.putExtra(STR_BEZNAL_REZULT, LAST_DOC_MBK_GOOD_OTVET_CODE);
                        resIntent.putExtra(STR_BEZNAL_CHECK, strLastDoc + "\n");
                        setResult(RESULT_OK, resIntent);
                        needToBreakPing=true;
                        finish();
                    }else{
                        FullScrMain.saveInfoToLogFile(65,"Beznal last doc isEmpty");
                              Intent resIntent = new Intent();
                        resIntent.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                        resIntent.putExtra(STR_BEZNAL_CHECK, "");
                        setResult(RESULT_OK, resIntent);
                       needToBreakPing=true;
                        finish();
                    }
                    break;
                }
                case R.id.butReturnMBK: //user pressed ReturnMBK
                    if (FullScrMain.checkInfo.typeCheck != 2) { // 2 - return check
                         showMessage(getResources().getString(R.string.strActionProhibited), 1);
                        return;
                    }
                    //testing for TermId Presence
                     if (!(FullScrMain.progParams.get("TermId").isEmpty())) {
                        LOG.debug(infoMarker,"btnReturnMBK");
                        final Intent in = getIntent();
                        String sumToPayBeznal= in.getStringExtra("sumToPayBeznal");
                         // The amount is the first space-separated token of sumToPayBeznal;
                         // without one, the refund is refused.
                         if(!sumToPayBeznal.isEmpty()) {
                             String[] splittedText = sumToPayBeznal.split(" ");
                             LOG.debug(infoMarker,splittedText[0]);
                             // paramsToRetBeznal must hold at least two space-separated tokens,
                             // since [1] is read. Tokens [0] and [1] are passed to operationCancel
                             // after the amount.
                             String strshlNumAnd4Digits=in.getStringExtra("paramsToRetBeznal");
                             String[] splittedTextRet = strshlNumAnd4Digits.split(" ");
                             LOG.debug(infoMarker,"NumCh="+splittedTextRet[0]+" : 4Digits="+splittedTextRet[1]);
                             FullScrMain.saveInfoToLogFile(34,"Beznal vozvrat pressed");
                             needToBreakPing = false;
                             // Starts the gateway, IP and web-address ping tasks at 1, 2 and 3
                             // seconds, so the log shows network state while the terminal works.
                             // They stop once needToBreakPing turns true.
                             startTimerTaskPing(1);
                             startTimerTaskPing(2);
                             startTimerTaskPing(3);

                             // The amount token goes through UtilHelper.makeDelimiterTochka before
                             // reaching operationCancel; the resulting UserAuth is handed to
                             // onTransactionInitiated.
                             onTransactionInitiated(cashbox.operationCancel(FullScrMain.progParams.get("TermId"), UtilHelper.makeDelimiterTochka(splittedText[0]),  splittedTextRet[0],splittedTextRet[1]));
                          }else {
                             showMessage(getResources().getString(R.string.strActionProhibited), 1);
                         }
                         } else {
                         showMessage(getResources().getString(R.string.msgTermIdNotDef), 3);
                     }
                    break;

                case R.id.butCloseDayMBK:
                     //testing for TermId Presence
                     if (!(FullScrMain.progParams.get("TermId").isEmpty())) {
                        String sumToPayBeznal= getIntent().getStringExtra("sumToPayBeznal");
                         // Closing the day is refused while a payment amount is pending.
                         if(!sumToPayBeznal.isEmpty()) {
                             String[] splittedText = sumToPayBeznal.split(" ");
                             LOG.debug(infoMarker,splittedText[0]);
                             showMessage(getResources().getString(R.string.strActionProhibited), 1);
                             return;
                         }
                         FullScrMain.saveInfoToLogFile(36,"Beznal close day pressed");
                         // Same three ping tasks as for payment and refund; the parameter-load
                         // branch starts none.
                         needToBreakPing = false;
                           startTimerTaskPing(1);
                         startTimerTaskPing(2);
                         startTimerTaskPing(3);

                         onTransactionInitiated(cashbox.operationCloseDay(FullScrMain.progParams.get("TermId")));
                     } else {
                         showMessage(getResources().getString(R.string.msgTermIdNotDef), 3);
                     }
                    break;
                case R.id.butTermLoadParams:
                //testing for TermId Presence
                if (!(FullScrMain.progParams.get("TermId").isEmpty())) {
                    String sumToPayBeznal= getIntent().getStringExtra("sumToPayBeznal");
                    if(!sumToPayBeznal.isEmpty()) {
                        String[] splittedText = sumToPayBeznal.split(" ");
                        LOG.debug(infoMarker,splittedText[0]);
                        showMessage(getResources().getString(R.string.strActionProhibited), 1);
                        return;
                    }
                    FullScrMain.saveInfoToLogFile(35,"Beznal load params pressed");
                    // Marks a parameter load so that an empty RESULT_OK reply text closes the
                    // screen in onActivityResult.
                    isLoadParamsPressed=true;
                       onTransactionInitiated(cashbox.operationLoadParams(FullScrMain.progParams.get("TermId")));
                } else {
                    showMessage(getResources().getString(R.string.msgTermIdNotDef), 3);
                }
                break;
                case R.id.butOplataMBK:
                LOG.debug(infoMarker,"btnOplataMBK");
                if (FullScrMain.checkInfo.typeCheck != 1) { // 1 - purchase check
                    showMessage(getResources().getString(R.string.strActionProhibited), 1);
                    return;
                }
                // The empty-string prefix turns the progParams value into a String before the
                // emptiness check.
                String termId=""+FullScrMain.progParams.get("TermId");
                    //testing for TermId Presence
                if (!termId.isEmpty()) {
                                       final Intent in = getIntent();
                    String sumToPayBeznal= in.getStringExtra("sumToPayBeznal");
                    if(!sumToPayBeznal.isEmpty()) {
                        String[] splittedText = sumToPayBeznal.split(" ");
                        LOG.debug(infoMarker,splittedText[0]);
                        FullScrMain.saveInfoToLogFile(33,"Beznal oplata pressed");
                        needToBreakPing = false;
                        startTimerTaskPing(1);
                        startTimerTaskPing(2);
                        startTimerTaskPing(3);
                        // Only the purchase call is wrapped: an exception while building or
                        // starting it is logged, and the screen closes through actionOnClose with
                        // ERR_OPLATA_BEZNAL.
                        try {
                       onTransactionInitiated(cashbox.operationPurchase(FullScrMain.progParams.get("TermId"),UtilHelper.makeDelimiterTochka(splittedText[0])));
                        }catch (Exception e){
                            LOG.debug(infoMarker,"onTransactionInitiated operationPurchase exception");
                            LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
                            actionOnClose();
                        }
                    } else {
                        showMessage(getResources().getString(R.string.strActionProhibited), 1);
                    }
                 } else {
                    showMessage(getResources().getString(R.string.msgTermIdNotDef), 3);
                }
                    break;
            }
 }

    /**
     * Shared close path for the close button and a failed purchase start: stops ping tasks and
     * returns ERR_OPLATA_BEZNAL with an empty check under RESULT_OK.
     */
    private void actionOnClose(){
        needToBreakPing = true;
        FullScrMain.saveInfoToLogFile(38,"Beznal close beznal window pressed");
        Intent resIntent = new Intent();
        resIntent.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
        resIntent.putExtra(STR_BEZNAL_CHECK, "");
        setResult(RESULT_OK, resIntent);
        finish();
    }

    /**
     * Schedules a one-second Timer task for one ping mode. Mode 1 pings the WiFi gateway, mode 2
     * the IpAddrToPing host when IpNeedToPing is "1", mode 3 the WwwAddrToPing URL when
     * WwwNeedToPing is "1", and mode 4 runs one diagnostic that stores its outcome in pingGW and
     * sends message 2. Modes 1 to 3 repeat until needToBreakPing is set or their setting or WiFi
     * check cancels them.
     */
    private void startTimerTaskPing(final int mode) {
        LOG.debug(infoMarker,"taskPing mode = "+String.valueOf(mode));
        // Seeding the counter at the threshold makes the first tick reach 16000 and ping at once.
        // For a lone task, the next ping after the reset to 0 needs 16 more ticks (1000, 2000, ...
        // 16000).
        time_after_begin=TIMEOUT_PING_SEARCH;
        isFirstRun=true;
        TimerTask task = new TimerTask() {
            public void run() {
                    time_after_begin = time_after_begin + 1000;
                // cancel() only stops later runs; the rest of this run still executes, including a
                // due ping.
                if (needToBreakPing) {
                    cancel();
                }
                if (time_after_begin > TIMEOUT_PING_SEARCH) {
                    time_after_begin = 0;
                    if(mode==1) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // With WiFi off there is no gateway to ping, so this logs once and cancels
                        // the task.
                        if (wifiManager!=null && wifiManager.isWifiEnabled()) {
                            if (isFirstRun) FullScrMain.saveInfoToLogFile(50,"WiFi ok");
                             String gatewayToPing="";
                            // The gateway address comes from the DHCP info as an int, converted to
                            // text by Ping.intToIp.
                            gatewayToPing = Ping.intToIp(wifiManager.getDhcpInfo().gateway);
                            int intPingRes=pingGateway(gatewayToPing);
                             // pingGateway returns 1 for success. A success is logged only on the
                             // first round, while every failed round is logged.
                             if(intPingRes==1) {
                                  if (isFirstRun)
                                      FullScrMain.saveInfoToLogFile(52, "ping GW "+gatewayToPing+" = OK");
                             }else{
                                FullScrMain.saveInfoToLogFile(53,"ping GW "+gatewayToPing+" waitFor error ");
                            }
                            isFirstRun=false;
                        } else {
                            FullScrMain.saveInfoToLogFile(51,"WiFi not enabled ");
                            cancel();
                        }
                    }
                    if(mode==2) {
                        // IpNeedToPing must be exactly "1"; an empty or other value cancels this
                        // task. An empty IpAddrToPing falls back to a fixed default address.
                        String needToPing=""+FullScrMain.progParams.get("IpNeedToPing");
                        if(!needToPing.isEmpty()) {
                        if (needToPing.equals("1")) {
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager!=null && wifiManager.isWifiEnabled()) {
                                if (isFirstRun) FullScrMain.saveInfoToLogFile(50,"WiFi ok");
                                String ipAddrToPing=""+FullScrMain.progParams.get("IpAddrToPing");
                                if(ipAddrToPing.isEmpty()) ipAddrToPing="203.0.113.30";
                                int intPingRes=pingGateway(ipAddrToPing);
                                if(intPingRes==1) {
                                    if (isFirstRun)
                                        FullScrMain.saveInfoToLogFile(52, "ping ip "+ipAddrToPing+" = OK");
                                }else{
                                    FullScrMain.saveInfoToLogFile(53,"ping ip "+ipAddrToPing+" waitFor error");
                                }
                                isFirstRun=false;
                            } else {
                                FullScrMain.saveInfoToLogFile(51,"WiFi not enabled ");
                                cancel();
                            }
                        }else{
                            cancel();
                        }
                        }else{
                            cancel();
                        }

                    }
                    if(mode==3) {
                            // The port defaults to 80 when WwwPortToPing is empty: an address A
                            // with port 8080 gives A:8080, and with no port gives A:80. An empty
                            // address is replaced by a fixed default URL.
                            String sAddr = ""+FullScrMain.progParams.get("WwwAddrToPing");
                            String sPort = ""+FullScrMain.progParams.get("WwwPortToPing");
                            String needToPing=""+FullScrMain.progParams.get("WwwNeedToPing");
                        LOG.debug(infoMarker,"taskPing mode3 needToPing = "+needToPing);
                        LOG.debug(infoMarker,"taskPing mode3 sAddr = "+sAddr);
                        LOG.debug(infoMarker,"taskPing mode3 sPort = "+sPort);

                            if(!needToPing.isEmpty()) {
                                if (needToPing.equals("1")) {
                                    if(sAddr.isEmpty()) sAddr="http://www.vendor.example";
                                    String sFullAddr="";
                                    if (!sPort.isEmpty()) {
                                        sFullAddr = sAddr + ":" + sPort;
                                    }else{
                                        sFullAddr = sAddr + ":80";
                                        }
                                    LOG.debug(infoMarker,"taskPing mode3 sFullAddr = "+sFullAddr);
                                     String strPing="";
                                    // getPingParams returns the text from Ping.ping, written to
                                    // the log only when non-empty; a malformed URL yields an empty
                                    // string and nothing is logged.
                                    strPing=getPingParams(sFullAddr);
                                    if(!strPing.isEmpty()){
                                        FullScrMain.saveInfoToLogFile(50,strPing);
                                    }
                                   }else{
                                    cancel();
                                }
                            }else{
                                cancel();
                            }
                        LOG.debug(infoMarker,"taskPing mode = "+String.valueOf(mode)+" running");
                    }
                    if(mode==4) //GW ping and if need after 2
                    {
                        // Runs once. Whatever the outcome, needToBreakPing is then set, the task
                        // cancels and message 2 shows the result dialog, so the dialog appears
                        // even when WiFi is off.
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager!=null && wifiManager.isWifiEnabled()) {
                            if (isFirstRun) FullScrMain.saveInfoToLogFile(50,"WiFi ok");
                            String gatewayToPing="";
                            gatewayToPing = ""+Ping.intToIp(wifiManager.getDhcpInfo().gateway);
                            int intPingRes=pingGateway(gatewayToPing);
                            if(intPingRes==1) {
                                if (isFirstRun)
                                    FullScrMain.saveInfoToLogFile(52, "ping GW "+gatewayToPing+" = OK");
                                pingGW = 1;
                            }else{
                                pingGW = -2;
                                FullScrMain.saveInfoToLogFile(53,"ping ip error"+String.valueOf(intPingRes));
                            }

                            // An empty IpNeedToPing sets pingGW to 0 even after a failed gateway
                            // ping. A non-empty value other than "1" leaves the gateway result (1
                            // or -2) unchanged.
                            String needToPing=""+FullScrMain.progParams.get("IpNeedToPing");
                            if(!needToPing.isEmpty()) {
                                if (needToPing.equals("1")) {
                                    String ipAddrToPing=""+FullScrMain.progParams.get("IpAddrToPing");
                                    if(ipAddrToPing.isEmpty()) ipAddrToPing="203.0.113.30";
                                    intPingRes=pingGateway(ipAddrToPing);
                                    if(intPingRes==1) {
                                        if (isFirstRun)
                                            FullScrMain.saveInfoToLogFile(52, "ping ip "+ipAddrToPing+" = OK");
                                        // The second ping keeps the gateway result: 2 only after a
                                        // gateway success, and a gateway failure stays -2.
                                        if (pingGW == 1) pingGW = 2;
                                    }else{
                                        // 3 after a gateway success, -3 after a gateway failure.
                                        pingGW = (pingGW == 1) ? 3 : -3;

                                        FullScrMain.saveInfoToLogFile(53,"ping ip "+ipAddrToPing+" error = "+String.valueOf(intPingRes));
                                    }
                               }

                            }else{
                                   pingGW = 0;
                             }
                            isFirstRun=false;
                        } else {
                            FullScrMain.saveInfoToLogFile(51,"WiFi not enabled ");
                            pingGW = -1;
                            cancel();
                        }
                        // Setting the shared flag also makes any ping tasks still running from the
                        // operation cancel on their next tick.
                        needToBreakPing=true;

                               cancel();
                        LOG.debug(infoMarker,"cancel task diagnostic ping");


                        // This task runs on the Timer's thread, so the dialog work is handed to
                        // mHandler on the UI thread.
                        mHandler.sendEmptyMessage(2);
                    }
                }
            }
        };
            // определяем таймер
            Timer timer;
            // Start delays of 1, 2 and 3 seconds stagger modes 1 to 3 when they are started
            // together; mode 4 starts after 1 second. Any other mode schedules nothing.
            switch(mode)
            {
                case 1:
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task, 1000, 1000);
                    break;
                 case 2:
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task, 2000, 1000);
                    break;
                case 3:
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task, 3000, 1000);
                    break;
                case 4:
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task, 1000, 1000);
             }
     }

    /**
     * Returns a fixed notice for an empty address, the text of Ping.ping for a parsable URL, or an
     * empty string when URL parsing fails.
     */
    private String getPingParams(String address){
        if(address.isEmpty()) return "ip not defined in settings!";

        String tmp="";
            try {
                URL url = new URL(address);
                tmp =Ping.ping(url, this);
            } catch (MalformedURLException e) {
                LOG.debug(infoMarker,"getPingParams MalformedURLException exception");
                LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
            }
        return tmp;
     }


    /**
     * Maps the text from Ping.pingGateway to a status: -2 for an empty address, -1 for an empty
     * reply, and 1 for any reply containing a colon (the part after the first colon is logged).
     * Otherwise it returns the reply parsed as an integer, or -1 if it does not parse. Callers
     * treat only 1 as success, so a reply "1" without a colon also counts, while "0" does not.
     */
    private int pingGateway(String address){
       if(address.isEmpty())  return -2;
        String strPing="";
        int intPing = -1;

        strPing=Ping.pingGateway(address);
        if(!strPing.isEmpty()) {
            if (strPing.contains(":")) {
                strPing=strPing.substring(strPing.indexOf(":") + 1);
                FullScrMain.saveInfoToLogFile(54, strPing);
                LOG.debug(infoMarker,"pingGateway strPing = "+strPing);
                return 1;
            }
        }else{
            return intPing;
        }

        try{
        	intPing =Integer.valueOf(strPing) ;
        }
        catch(Exception e){
            LOG.debug(infoMarker,"pingGateway str to int exception");
            LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
        }
        return intPing;
    }

   /**
    * Handles only REQUEST_BEZNAL_ARCUS_TR replies and turns them into this screen's own result.
    * RESULT_OK with code 1000 returns the check and STR_PAY_INFO. RESULT_OK with any other code
    * looks for the "отказ" marker, and RESULT_CANCELED returns ERR_TIMEOUT_BEZNAL or
    * ERR_OPLATA_BEZNAL. Any other result code is ignored, and the screen stays open.
    */
   @Override
  public void onActivityResult(int requestCode, int resultCode, Intent paramIntent){
       LOG.debug(infoMarker,"request="+String.valueOf(requestCode)+" result="+String.valueOf(resultCode));
           if(requestCode==REQUEST_BEZNAL_ARCUS_TR){
               String strBeznalCheck="";
               int intErrCode=0;
                   switch (resultCode) {
                                   case RESULT_OK:
                                       needToBreakPing = true;
                                       LOG.debug(infoMarker,"resultCode = RESULT_OK");
                                       // Path is built only for the debug line that follows.
                                       String Path=getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + "*.txt";
                                         LOG.debug(infoMarker,"Path="+Path);
                                            if(paramIntent!=null) {
                                                LOG.debug(infoMarker,"RES_OK paramIntent Not null");
                                                int codeOtvet = paramIntent.getIntExtra(STR_BEZNAL_REZULT, 0);
                                               if (codeOtvet == OPLATA_MBK_GOOD_OTVET_CODE) {

                                                       strBeznalCheck = paramIntent.getStringExtra(STR_BEZNAL_CHECK);
                                                       LOG.debug(infoMarker,strBeznalCheck);
                                                      if(!strBeznalCheck.isEmpty()) {
                                                           // The result is returned in the intent that started
                                                           // this screen, so its incoming extras such as
                                                           // sumToPayBeznal go back with it.
                                                           final Intent in = getIntent();
                                                           in.putExtra(STR_BEZNAL_REZULT, OPLATA_MBK_GOOD_OTVET_CODE);
                                                           LOG.debug(infoMarker,"rrn="+myUserAuth.rrn+" auth="+myUserAuth.authCode);
                                                            in.putExtra(STR_BEZNAL_CHECK, strBeznalCheck + "\n");
                                                            // STR_PAY_INFO is six ';'-terminated fields: last
                                                            // four PAN characters, auth code cut to 6
                                                            // characters, RRN cut to 10, receipt number, date
                                                            // and time, and amount. Example: a pan ending 4321,
                                                            // authCode 1234567 and receiptNumber 5 give
                                                            // "4321;123456;<rrn>;5;<date time>;<amount>;". An
                                                            // empty source field leaves a bare ';'.
                                                            String strPayInfo="";
                                                            String strPan=myUserAuth.pan;
                                                            // A PAN shorter than 4 characters is dropped,
                                                            // leaving an empty first field.
                                                            if(!strPan.isEmpty() && strPan.length()>=4){
                                                                 strPayInfo=strPayInfo+strPan.substring(strPan.length()-4)+";";
                                                            }else{
                                                                  strPayInfo=strPayInfo+";";
                                                            }
                                                            String strAuth=myUserAuth.authCode;
                                                            if(!strAuth.isEmpty()){
                                                                if(strAuth.length()>6) strPayInfo=strPayInfo+strAuth.substring(0,6)+";";
                                                                else  strPayInfo=strPayInfo+strAuth+";";
                                                            }else{
                                                                strPayInfo=strPayInfo+";";
                                                            }
                                                           String strRRN=myUserAuth.rrn;
                                                           if(!strRRN.isEmpty()){
                                                               if(strRRN.length()>10) strPayInfo=strPayInfo+strRRN.substring(0,10)+";";
                                                               else  strPayInfo=strPayInfo+strRRN+";";
                                                           }else{
                                                               strPayInfo=strPayInfo+";";
                                                           }
                                                           String intRecptNom;
                                                           try{
                                                               // If the conversion throws, the field falls back to
                                                               // "0".
                                                               intRecptNom=String.valueOf(myUserAuth.receiptNumber) ;
                                                           }catch (Exception e){
                                                               intRecptNom="0";
                                                               LOG.debug(infoMarker,"RESULT_OK int to str exception");
                                                               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                                                           }
                                                           if(!intRecptNom.isEmpty()){
                                                               strPayInfo=strPayInfo+intRecptNom+";";
                                                           }else{
                                                               strPayInfo=strPayInfo+";";
                                                           }
                                                           String strDate=myUserAuth.date;
                                                           if(!strDate.isEmpty()){
                                                               // The first four date characters are rearranged as
                                                               // characters 3-4, a dot, characters 1-2, a dot and
                                                               // the current year, so "1231" becomes "31.12." plus
                                                               // the year. A six-character time HHMMSS becomes
                                                               // HH:MM:SS; any other or empty time is replaced by
                                                               // the current clock time.
                                                               if(strDate.length()>=4) {
                                                                   String strRealDate=strDate.substring(0,4);
                                                                   Date date = new Date();
                                                                   SimpleDateFormat ft = new SimpleDateFormat ("yyyy");
                                                                   strDate=strRealDate.substring(2)+"."+strRealDate.substring(0,2)+"."+ft.format(date);
                                                                          String strTime=myUserAuth.time;
                                                                   if(!strTime.isEmpty()){
                                                                       if(strTime.length()==6) {
                                                                           strDate=strDate + " " +strTime.substring(0,2)+":"+strTime.substring(2,4)+":"+strTime.substring(4)+";";
                                                                       }else{
                                                                           SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                                                           String formatDateString = sdf.format(new Date());
                                                                           strDate=strDate + " " +formatDateString+";";
                                                                       };
                                                                    }else{
                                                                       SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                                                       String formatDateString = sdf.format(new Date());
                                                                       strDate=strDate + " " +formatDateString+";";
                                                                   }

                                                               }else{
                                                                   // A non-empty date shorter than four characters is
                                                                   // kept as it is, with no time part added.
                                                                   strDate=strDate+";";
                                                               }

                                                                strPayInfo=strPayInfo+strDate;
                                                           }else{
                                                               // With no date from the terminal, the field becomes
                                                               // the current date and time in dd.MM.yyyy HH:mm:ss.
                                                               SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                                                                 String formatDateString = sdf.format(new Date());
                                                               strPayInfo=strPayInfo+formatDateString+";";
                                                           }
                                                           String strAmount=myUserAuth.getAmount();
                                                           if(!strAmount.isEmpty()){
                                                              // The amount passes through
                                                              // UtilHelper.delLeadingZero with argument 1 before
                                                              // it is stored.
                                                              strPayInfo=strPayInfo+UtilHelper.delLeadingZero(strAmount,1)+";";
                                                           }else{
                                                               strPayInfo=strPayInfo+";";
                                                           }
                                                           LOG.debug(infoMarker,strPayInfo);
                                                            in.putExtra(STR_PAY_INFO,strPayInfo);
                                                           setResult(RESULT_OK, in);
                                                           finish();
                                                       }else{
                                                          // Code 1000 with an empty check still reports
                                                          // success to the caller, but without STR_PAY_INFO.
                                                          FullScrMain.saveInfoToLogFile(68,"RESULT_OK GOOD_OTVET_CODE Str beznal check isEmpty");
                                                          final Intent in = getIntent();
                                                          in.putExtra(STR_BEZNAL_REZULT, OPLATA_MBK_GOOD_OTVET_CODE);
                                                          in.putExtra(STR_BEZNAL_CHECK, "");
                                                          setResult(RESULT_OK, in);
                                                          finish();
                                                      }
                                               }else {
                                                   LOG.debug(infoMarker,"resultCode = RESULT_OK + ! STR_BEZNAL_REZULT=OPLATA_MBK_GOOD_OTVET_CODE");
                                                    strBeznalCheck=paramIntent.getStringExtra(STR_BEZNAL_CHECK);
                                                    if(!strBeznalCheck.isEmpty()) {
                                                        // Lower-casing makes the "отказ" search
                                                        // case-insensitive; the log keeps the text from the
                                                        // marker onward.
                                                        if (strBeznalCheck.toLowerCase().indexOf("отказ") >= 0) {
                                                            FullScrMain.saveInfoToLogFile(44,"RESULT_OK Otkaz = "+strBeznalCheck.substring(strBeznalCheck.toLowerCase().indexOf("отказ")));
                                                            // A refusal text that also contains "898" and the
                                                            // case-sensitive "MAC" offers a parameter load
                                                            // through showDialogOnMacErr instead of closing the
                                                            // screen. Posting queues the dialog on the UI
                                                            // thread.
                                                            if (strBeznalCheck.toLowerCase().indexOf("898") >= 0 && strBeznalCheck.indexOf("MAC")>=0) {
                                                               mHandler.post(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       showDialogOnMacErr();
                                                                   }
                                                               });
                                                            } else {
                                                                final Intent in = getIntent();
                                                                in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                                                                in.putExtra(STR_BEZNAL_CHECK, strBeznalCheck + "\n");
                                                                setResult(RESULT_OK, in);
                                                                finish();
                                                            }
                                                        }else {
                                                            FullScrMain.saveInfoToLogFile(45,"RESULT_OK Otkaz not found ");
                                                             // Text without the marker starts the network
                                                             // diagnostic through message 3; the screen stays
                                                             // open until the diagnostic dialogs close it.
                                                             mHandler.sendEmptyMessage(3);
                                                        }
                                                    }else {
                                                         // An empty text closes the screen only after a
                                                         // parameter load; otherwise the screen stays open
                                                         // with no result set.
                                                         FullScrMain.saveInfoToLogFile(47,"RESULT_OK Str beznal check isEmpty");
                                                         if(isLoadParamsPressed){
                                                             final Intent in = getIntent();
                                                             in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                                                             in.putExtra(STR_BEZNAL_CHECK, "");
                                                             setResult(RESULT_OK, in);
                                                             finish();
                                                         }
                                                     }
                                            }
                                           }else{
                                                LOG.debug(infoMarker,"resultCode = RESULT_OK + paramIntent=null");
                                                FullScrMain.saveInfoToLogFile(46,"RESULT_OK paramIntent==null");
                                                final Intent in = getIntent();
                                                in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                                                in.putExtra(STR_BEZNAL_CHECK,"");
                                                setResult(RESULT_OK, in);
                                                finish();
                                            }
                                       break;

                                    // Cancelled replies: an ERR_TIMEOUT_BEZNAL code is forwarded
                                    // under RESULT_CANCELED. Every other cancelled reply is
                                    // returned under RESULT_OK as ERR_OPLATA_BEZNAL, with the text
                                    // plus a newline when present.
                                    case RESULT_CANCELED:  needToBreakPing = true;
                                     LOG.debug(infoMarker,"resultCode = RESULT_CANCELED");
                                      final Intent in = getIntent();
                                     Path=getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + "*.txt";
                                     LOG.debug(infoMarker,"Path="+Path);
                                         if(paramIntent!=null) {
                                             LOG.debug(infoMarker,"paramIntent Not null");
                                         intErrCode=paramIntent.getIntExtra(STR_BEZNAL_REZULT, 0);
                                         if(intErrCode>0){
                                        if(intErrCode==ERR_TIMEOUT_BEZNAL) {
                                            needToBreakPing = true;
                                            in.putExtra(STR_BEZNAL_REZULT, ERR_TIMEOUT_BEZNAL);
                                            in.putExtra(STR_BEZNAL_CHECK, "");
                                            setResult(RESULT_CANCELED, in);
                                            FullScrMain.saveInfoToLogFile(39,"ERR_TIMEOUT_BEZNAL");
                                            finish();
                                            return;
                                        }
                                         }
                                         // Reached for codes 0 or below and any positive code
                                         // other than ERR_TIMEOUT_BEZNAL; the text decides only
                                         // the log line and the check extra.
                                         strBeznalCheck=paramIntent.getStringExtra(STR_BEZNAL_CHECK);
                                         in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                                        if (strBeznalCheck.isEmpty())  {
                                            FullScrMain.saveInfoToLogFile(41,"RESULT_CANCELED Str beznal check isEmpty");
                                            in.putExtra(STR_BEZNAL_CHECK,"");
                                        } else  {
                                            if (strBeznalCheck.toLowerCase().indexOf("отказ") >= 0) {
                                                FullScrMain.saveInfoToLogFile(42, "RESULT_CANCELED Otkaz = " + strBeznalCheck.substring(strBeznalCheck.toLowerCase().indexOf("отказ")));
                                            }else {
                                                FullScrMain.saveInfoToLogFile(43, "RESULT_CANCELED Otkaz not found ");
                                            }
                                                 in.putExtra(STR_BEZNAL_CHECK, strBeznalCheck + "\n");
                                             }
                                         needToBreakPing = true;
                                         setResult(RESULT_OK, in);
                                         finish();
                                        }else{
                                        FullScrMain.saveInfoToLogFile(40,"RESULT_CANCELED paramIntent==null");
                                        in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
                                        in.putExtra(STR_BEZNAL_CHECK, "");
                                        setResult(RESULT_OK, in);
                                        finish();
                                        }
                                         break;
                                        default:
                                        }

                       }
        }

    /**
     * Asks whether to load terminal parameters. Yes starts operationLoadParams for the configured
     * TermId through onTransactionInitiated, so a fresh reply returns to onActivityResult; No
     * shows a cancel notice and closes with ERR_OPLATA_BEZNAL. The dialog is not cancellable, so
     * one of the two buttons has to be pressed.
     */
    private void showDialogOnMacErr(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);

            TextView title = new TextView(this);
            title.setText(getResources().getString(R.string.msgQuestion));
            title.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);

            builder.setCustomTitle(title);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(3, 3, 3, 3);
            layout.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
            TextView tv = new TextView(this);
            String strMes=getResources().getString(R.string.msgQLoadParams);
            tv.setTextAppearance(this,R.style.shadoweffectWhite);
            tv.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
            tv.setText(strMes);

            Display display = getWindowManager().getDefaultDisplay();
            // get display dimensions in pixels and DPI
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Text size of 2.8 mm in pixels, computed as dpi*28*10/2540; 320 dpi gives 89600/2540
            // = 35 px.
            int textSize=outMetrics.densityDpi*28*10/2540;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize));
            tv.setGravity(Gravity.CENTER);
            layout.addView(tv);
            builder.setView(layout);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FullScrMain.saveInfoToLogFile(67,"Beznal load params pressed after Otkaz = MAC 898");
                     // isLoadParamsPressed is not set on this path, so an empty reply text to this
                     // load leaves the screen open.
                     onTransactionInitiated(cashbox.operationLoadParams(FullScrMain.progParams.get("TermId")));
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMessage(getResources().getString(R.string.msgActionCanceled),3);
                    FullScrMain.saveInfoToLogFile(66,"pressed No on question Load TermParams");
                       closeActivityOnErrOplataBeznal();
                }
            });

            if (!isOnPauseSignaled) {
                currentDialog = builder.show();
            }

      }

    /**
     * Common failure exit for the dialog paths: stops ping tasks and returns ERR_OPLATA_BEZNAL
     * with an empty check under RESULT_OK in the launching intent.
     */
    private void closeActivityOnErrOplataBeznal(){
        needToBreakPing=true;
        final Intent in = getIntent();
        in.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
        in.putExtra(STR_BEZNAL_CHECK,"");
        setResult(RESULT_OK, in);
        finish();
    }

    /**
     * Shows a non-cancellable spinner while mode 4 runs the one-shot network diagnostic. pingGW is
     * reset to 999 and needToBreakPing cleared before the task starts, so the task begins with no
     * result and is not stopped at once. Message 2 from the task then dismisses this spinner and
     * shows the result.
     */
    private void showDialogOnNetErr() {
        progressDialogNetErr = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.str_Message));
        title.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        title.setPadding(10, 10, 10, 15);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        progressDialogNetErr.setCustomTitle(title);

        progressDialogNetErr.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        String str_message = getResources().getString(R.string.msgBeznalErr);

        SpannableString spanTitle = new SpannableString(str_message);
        spanTitle.setSpan(new RelativeSizeSpan(2f), 0, spanTitle.length(), 0);
        spanTitle.setSpan(new ForegroundColorSpan(Color.CYAN),  0, spanTitle.length(), 0);

        progressDialogNetErr.setMessage(spanTitle);
        progressDialogNetErr.setCancelable(false);
        progressDialogNetErr.setIcon(R.drawable.ic_launcher);
        progressDialogNetErr.setCanceledOnTouchOutside(false);
        // Pressing a dialog button closes the spinner, so this button opens a Yes/No confirmation:
        // Yes closes the screen with ERR_OPLATA_BEZNAL, and No shows the spinner again.
        progressDialogNetErr.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Builder builder = new Builder(ArcusBeznal.this, android.R.style.Theme_Holo_Dialog);


                TextView title = new TextView(ArcusBeznal.this);
                title.setText(getResources().getString( R.string.msgStopNetDiag));
                title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);

                builder.setCustomTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.msgYes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FullScrMain.saveInfoToLogFile(108,"Otmena pressed net diagnostic after beznal payment err!");
                        progressDialogNetErr.dismiss();
                        // currentDialog holds the confirmation shown below when it was not
                        // suppressed by a pause.
                        currentDialog.cancel();
                        showMessage(getResources().getString(R.string.msgActionCanceled),3);
                        closeActivityOnErrOplataBeznal();
                        finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.msgNo), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!isOnPauseSignaled) {
                            // The spinner was closed by the button press, so it is shown again
                            // here, unless the screen is paused.
                            progressDialogNetErr.show();
                        }
                        if (currentDialog != null)
                            currentDialog.cancel();
                    }
                });
                if (!isOnPauseSignaled) {
                    currentDialog = builder.show();
                }
            }
        });

        // Dialog buttons exist only once the dialog is shown, so the cancel button is sized and
        // coloured in the OnShowListener.
        progressDialogNetErr.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilHelper.setOptimizedSizeOfTextRetInt(progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE), progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE).getHeight(), progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE).getWidth()));
                progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
                progressDialogNetErr.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
        });

        LOG.debug(infoMarker,"before show progress Net Diag dialog ");
        if (!isOnPauseSignaled) {
            progressDialogNetErr.show();
        }

      pingGW = 999;
        FullScrMain.saveInfoToLogFile(107,"Net Diag started after beznal err");
        needToBreakPing = false;
        LOG.debug(infoMarker,"startTimerTaskPing pingGW=999");
        startTimerTaskPing(4);
    }

    /**
     * Shows the terminal-search spinner, starts the one-second search timer, and from a new thread
     * sends message 0 at once if termConnected is already 0. Its cancel button opens a Yes/No
     * confirmation: Yes closes only the spinner and leaves the screen open, and No shows the
     * spinner again.
     */
    private void showProgressConnect() {
        progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgTermSearch));
        title.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        title.setPadding(10, 10, 10, 15);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        progressDialog.setCustomTitle(title);

        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

        String str_message = getResources().getString(R.string.msgWaitTerm);

        SpannableString spannable = new SpannableString(str_message);
        spannable.setSpan(new RelativeSizeSpan(2f), 0, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(Color.CYAN), 0, spannable.length(), 0);

        progressDialog.setMessage(spannable);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Builder builder = new Builder(ArcusBeznal.this, android.R.style.Theme_Holo_Dialog);


                TextView title = new TextView(ArcusBeznal.this);
                title.setText(getResources().getString(R.string.msgStopTermSearch));
                title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                builder.setCustomTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.msgYes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FullScrMain.saveInfoToLogFile(86,"Otmena pressed terminal searching!");
                        // Only the dialogs close here; the search timer keeps running until it
                        // hits one of its own end conditions.
                        progressDialog.dismiss();
                        currentDialog.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.msgNo), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!isOnPauseSignaled) {
                            progressDialog.show();
                             }
                        if (currentDialog != null) currentDialog.cancel();
                    }
                });
                if (!isOnPauseSignaled) {
                    currentDialog = builder.show();
                 }
            }
        });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
               progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(progressDialog.BUTTON_NEGATIVE), progressDialog.getButton(progressDialog.BUTTON_NEGATIVE).getHeight(), progressDialog.getButton(progressDialog.BUTTON_NEGATIVE).getWidth()));
                progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
                progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
        });

        LOG.debug(infoMarker,"showProgressConnect before show progress dialog ");
        if (!isOnPauseSignaled) {
            progressDialog.show();
        }
        startTimerSearchTerminal();
        // The immediate check lets an already connected terminal close the spinner without waiting
        // for the first timer tick.
        new Thread(new Runnable() {
            public void run() {
                if(termConnected==0)
                   mHandler.sendEmptyMessage(0);
                }
            }).start();
    }

    /**
     * Checks termConnected every second from a new Timer. A value of 0 is logged as found and any
     * value above 1 as not found; both close the spinner through message 0, while 1 keeps the
     * timer waiting. At 15000 ms the task sends 1 and then 0, so the timeout notice appears and
     * the spinner closes.
     */
    private void startTimerSearchTerminal() {
         time_after_begin_search = 0;
        TimerTask task = new TimerTask() {

            public void run() {
                time_after_begin_search+=1000;
                if (time_after_begin_search < TIMEOUT_TERMINAL_SEARCH) {
                    if (termConnected == 0) {
                        FullScrMain.saveInfoToLogFile(88, "terminal found in "+String.valueOf(time_after_begin_search)+" ms");
                         mHandler.sendEmptyMessage(0);
                        cancel();
                    }else
                    if (termConnected > 1){
                        FullScrMain.saveInfoToLogFile(90, "terminal not found state = " + String.valueOf(termConnected) +" time "+String.valueOf(time_after_begin_search)+" ms");
                        mHandler.sendEmptyMessage(0);
                        cancel();
                     }
                 }else {
                    FullScrMain.saveInfoToLogFile(89, "timeout. terminal not found in "+String.valueOf(time_after_begin_search)+" ms");
                    mHandler.sendEmptyMessage(1);
                    mHandler.sendEmptyMessage(0);
                     cancel();
                }
            }
        };
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, 1000, 1000);
    }

    /**
     * Builds the diagnostic text from string resources according to pingGW, one line per check
     * (WiFi, first ping, second ping). Values below -3 are first treated as -2, while 999 and
     * other values outside the switch leave the text empty.
     */
    private void showDialogNetDiagRezult() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgResDiagChech));
        title.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        builder.setCustomTitle(title); //строка заголовка

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        layout.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        TextView tv = new TextView(this);
        layout.addView(tv);
        String strMessage="";
        if(pingGW<-3) pingGW=-2;
        switch(pingGW)
        {
            case -1:
                strMessage=getResources().getString(R.string.msgWiFiIsOff);
                break;
            case -2:
            case -3:
                strMessage=getResources().getString(R.string.msgWiFiOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingShlNotOk);
                if(pingGW==-3) strMessage=strMessage+"\n"+getResources().getString(R.string.msgPingBankNotOk);
                break;
             case 0: //IpNeedToPing not set
                strMessage = getResources().getString(R.string.msgWiFiOk);
                 break;
            case 1:
                strMessage=getResources().getString(R.string.msgWiFiOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingShlOk);
                break;
            case 2:
                strMessage=getResources().getString(R.string.msgWiFiOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingShlOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingBankOk);
                break;
            case 3:
                strMessage=getResources().getString(R.string.msgWiFiOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingShlOk)+"\n";
                strMessage=strMessage+getResources().getString(R.string.msgPingBankNotOk);
                break;
            default:
                break;
        }
        tv.setTextAppearance(this,R.style.shadoweffectWhite);
        tv.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tv.setText(strMessage);

        Display display = getWindowManager().getDefaultDisplay();
        // get display dimensions in pixels and DPI
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Same 2.8 mm text size as the other dialogs: 35 px at 320 dpi.
        int textSize=outMetrics.densityDpi*28*10/2540;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize));
        tv.setGravity(Gravity.CENTER);

        builder.setView(layout);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setCancelable(false);
              builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                     FullScrMain.saveInfoToLogFile(109,"Pressed OK after net diag");
                    // currentDialog is this result dialog here, because it is assigned when the
                    // dialog is shown below.
                    currentDialog.cancel();

                // Only failures (-1, -2, -3, 3) go on to offer a WiFi restart. For 0, 1 and 2 the
                // dialog just closes and the window stays open.
                switch (pingGW){
                    case -1:
                        showDialogWiFiOnOff();
                        break;
                    case -2:
                        showDialogWiFiOnOff();
                        break;
                    case -3:
                    case 3:
                        showDialogWiFiOnOff();
                        break;
                    default:
                        break;
                }

            }
        });

        if (!isOnPauseSignaled) {
            currentDialog = builder.show();
        }
   }

    /**
     * Asks whether to restart WiFi. Yes stops ping tasks and sends message 4, which runs
     * makeStartStopWiFi(0). No shows a cancel notice and closes the screen with ERR_OPLATA_BEZNAL.
     */
    private void showDialogWiFiOnOff() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgQuestion));
        title.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        builder.setCustomTitle(title); //строка заголовка

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        layout.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        TextView tv = new TextView(this);
        String strMes=getResources().getString(R.string.msgWiFiReset);
        tv.setTextAppearance(this,R.style.shadoweffectWhite);
        tv.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tv.setText(strMes);

        Display display = getWindowManager().getDefaultDisplay();
        // get display dimensions in pixels and DPI
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int textSize=outMetrics.densityDpi*28*10/2540;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize));
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);
        builder.setView(layout);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setCancelable(false);
               builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FullScrMain.saveInfoToLogFile(110,"Pressed OK to restart WiFi");
                    currentDialog.cancel();
                    needToBreakPing = true;
                    mHandler.sendEmptyMessage(4);
                }
            });

        builder.setNegativeButton(getResources().getString(R.string.msgNo), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMessage(getResources().getString(R.string.msgActionCanceled),3);
                    FullScrMain.saveInfoToLogFile(111,"pressed No on question Restart WiFi");
                      closeActivityOnErrOplataBeznal();
                }
            });

         if (!isOnPauseSignaled) {
           currentDialog = builder.show();
         }
    }

    /**
     * One step of the WiFi restart. Mode 0 turns WiFi off when it is on, or on when it is off, and
     * then waits 4 seconds. Mode 1 only turns WiFi on when it is off; with WiFi already on it does
     * nothing, so no close follows.
     */
    private void makeStartStopWiFi(int mode) {

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
         if(wifiManager.isWifiEnabled()){
          if(mode==0) {
              showMessage(getResources().getString(R.string.msgWiFiOffNow), 3);
              wifiManager.setWifiEnabled(false);
              waitForOperation(4,mode);
          }
         }else{
              if(mode==0||mode==1){
                 showMessage(getResources().getString(R.string.msgWiFiOnNow), 3);
                 wifiManager.setWifiEnabled(true);
                 waitForOperation(4,mode);
              }

            }
    }

    /**
     * After nSecond seconds, checks the WiFi state for the given mode. In mode 0, WiFi now off
     * sends message 5 to start the switch-on step, while WiFi on shows only a notice and the
     * screen stays open. Mode 1 reports the state and then closes with ERR_OPLATA_BEZNAL. Full
     * cycle starting with WiFi on: off, wait 4 s, message 5, on, wait 4 s, close.
     */
    private void waitForOperation(final int nSecond, final int mode) {

        final WifiManager finalWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        new CountDownTimer(nSecond*MILLIS_PER_SECOND, MILLIS_PER_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the wait notice only on ticks with more than 1 and fewer than 3 seconds
                // left, skipping the first and last ticks.
                if(millisUntilFinished>MILLIS_PER_SECOND&&millisUntilFinished<MILLIS_PER_SECOND*3)  showMessage(getResources().getString(R.string.msg_Wait), 5);

            }

            @Override
            public void onFinish() {

                if(mode==0) {
                    boolean enableWiFi = finalWifiManager.isWifiEnabled();
                    if (enableWiFi == false) {
                        FullScrMain.saveInfoToLogFile(112,"WiFi is disabled now");
                        showMessage(getResources().getString(R.string.msgWiFiOff), 5);
                         // Message 5 runs makeStartStopWiFi(1) on the UI thread, which switches
                         // WiFi back on and waits again in mode 1.
                         mHandler.sendEmptyMessage(5);
                   } else {
                        showMessage(getResources().getString(R.string.msgWiFiOn), 2);
                    }

                }
                 if(mode==1) {
                   if (finalWifiManager.isWifiEnabled() == true) {
                        showMessage(getResources().getString(R.string.msgWiFiOn), 2);
                        FullScrMain.saveInfoToLogFile(113,"WiFi is enabled now");
                    } else {
                         showMessage(getResources().getString(R.string.msgWiFiOff), 1);
                    }
                    // Mode 1 closes the screen whether or not WiFi came back on.
                    closeActivityOnErrOplataBeznal();
                }
            }
        }.start();
    }

 }
