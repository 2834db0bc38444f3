/*
 * Runs one card payment on the screen and turns what the payment terminal reports into the calling
 * screen's result. On each onStart an ArcusMessagesReceiver is registered for the terminal's
 * broadcasts; its handler fills the shared receipt, response codes and finished flag, and hands
 * terminal dialogs to fragments in one container. Ending the transaction calls onBackPressed,
 * which maps those fields to STR_BEZNAL_REZULT and STR_BEZNAL_CHECK and finishes. A Timer in the
 * receiver finishes with a timeout result if broadcasts stop arriving. The receipt, flag and codes
 * survive recreation through onSaveInstanceState and onCreate.
 */
package ru.quametix.armcassa;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ru.ingenico.jarcus2.ResponseCode;
import com.ru.ingenico.jarcus2.TeliumSWType;
import com.ru.ingenico.jarcus2.android.ui.DataInputMenuFragment;
import com.ru.ingenico.jarcus2.android.ui.I344Fragment;
import com.ru.ingenico.jarcus2.android.ui.MenuFragment;
import com.ru.ingenico.jarcus2.android.ui.OnDialogResultListener;
import com.ru.ingenico.jarcus2.android.ui.WarningFragment;
import com.ru.ingenico.jarcus2.android.ui.YesNoMenuFragment;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;
import ru.ixrovo.jarcus2.misc.RcRes;

public class ArmCassa_TransactionActivity extends ArmCassaBase implements OnDialogResultListener {

    /**
     * Receives the terminal broadcasts and watches for silence. Every broadcast refreshes the
     * activity's lastReceive, which the polling task reads.
     */
    class ArcusMessagesReceiver extends BroadcastReceiver {
        /**
         * Silence allowed before the first broadcast arrives: 20000 ms.
         */
        private long            shortTimeout = 20000L;   //20 секунд
        /**
         * Silence allowed once any broadcast has arrived: 120000 ms.
         */
        private long            longTimeout = 120000L;  //2 минуты
        /**
         * Starts at the short limit; onReceive switches it to the long one for the rest of this
         * receiver's life.
         */
        private long            timeout = shortTimeout;
        private long            lastTimeReceive = Calendar.getInstance().getTimeInMillis();
        /**
         * The actions listed in the constructor are the only ones onReceive can be handed.
         */
        private final IntentFilter iFilter = new IntentFilter();
        /**
         * Polls the silence; onStart and onDestroy cancel it together with the receiver.
         */
        private final Timer     tim = new Timer();

        public ArcusMessagesReceiver() {
            iFilter.addAction("jarcus2.android.action.I344");
            iFilter.addAction("jarcus2.android.action.PRINT");
            iFilter.addAction("jarcus2.android.action.STATUS");
            iFilter.addAction("jarcus2.android.action.BEGIN_TRANSACTION");
            iFilter.addAction("jarcus2.android.action.END_TRANSACTION");
            iFilter.addAction("jarcus2.android.action.STORERC");
            iFilter.addAction("jarcus2.android.action.MENU");
            iFilter.addAction("jarcus2.android.action.MENU_YESNO");
            iFilter.addAction("jarcus2.android.action.DATA_INPUT");
            iFilter.addAction("jarcus2.android.action.MENU_WARNING");

            // Restarts the activity-wide silence clock, so each new receiver gets a full 20 s
            // window even if an older one ran before.
            resetTimeLastReceive();
            // Checks once a second from now on, on the Timer's own thread. Example: no broadcast
            // for 20 s after registration makes now - lastReceive reach 20000, and returnResult
            // finishes with a timeout.
            tim.schedule(new TimerTask() {
                             @Override
                             public void run() {
                                 Calendar    cl = Calendar.getInstance();
                                 long        now = cl.getTimeInMillis();
                                 if ((now - ArmCassa_TransactionActivity.this.lastReceive) >= timeout)
                                     returnResult();
                             }
                         }
                    , 0L, 1000L);
        }
        private void resetLastReceive(){
            this.lastTimeReceive = Calendar.getInstance().getTimeInMillis();
        }
        public IntentFilter getIntentFilter() { return this.iFilter; }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast restarts the clock and lengthens the limit. Example: the last message at
            // t=30 s means a timeout only at t=150 s, not t=50 s.
            if(intent == null) return;

            resetTimeLastReceive();
            timeout = longTimeout;
            Bundle extras = intent.getExtras(); String action = intent.getAction();
            if (action.equals("jarcus2.android.action.STATUS")) {
                // The status text is shown upper-cased.
                ArmCassa_TransactionActivity.this.statusView.setText(""+extras.getString("status_data").toUpperCase());
            } else if (action.equals("jarcus2.android.action.PRINT")) {
                // Each PRINT replaces the receipt kept so far; a missing print_data leaves it
                // null, which the checks below and onBackPressed treat as no receipt.
                ArmCassa_TransactionActivity.this.receipt = extras.getString("print_data");
                if(ArmCassa_TransactionActivity.this.receipt == null)
                    ArmCassa_TransactionActivity.LOG.debug(noteMarker,"Receipt is not received");
            } else if (action.equals("jarcus2.android.action.BEGIN_TRANSACTION")) {
                // Only a non-empty receipt is saved.
                if(ArmCassa_TransactionActivity.this.receipt == null) return;
                if(!(ArmCassa_TransactionActivity.this.receipt.length()>0)) return;
                ArmCassa_TransactionActivity.this.cashbox.saveReceipt(ArmCassa_TransactionActivity.this.receipt);
            } else if (action.equals("jarcus2.android.action.END_TRANSACTION")) {
                ArmCassa_TransactionActivity.this.statusView.setText(R.string.transaction_finished);
                ArmCassa_TransactionActivity.this.setProgressBarIndeterminateVisibility(false);
                if (ArmCassa_TransactionActivity.this.receipt != null
                        && ArmCassa_TransactionActivity.this.receipt.length() > 0)
                    ArmCassa_TransactionActivity.this.cashbox.saveReceipt(ArmCassa_TransactionActivity.this.receipt);
                // The flag must be set before onBackPressed below: with it still false, that call
                // only shows the in-progress message and the activity stays open.
                ArmCassa_TransactionActivity.this.transactionFinished = true;
                ArmCassa_TransactionActivity.LOG.debug(infoMarker,"transaction is finished");
                if(ArmCassa_TransactionActivity.this.scrollPrinter != null)
                    ArmCassa_TransactionActivity.this.scrollPrinter.setVisibility(View.VISIBLE);
                ArmCassa_TransactionActivity.this.arcusDialogView.setVisibility(View.GONE);
                // вернуть результат
                ArmCassa_TransactionActivity.this.onBackPressed();
            } else if (action.equals("jarcus2.android.action.STORERC")) {
                // The extra is cast to ResponseCode; both codes are mapped through RcRes.find.
                // Without a code both become RcRes.find(-1), the same value onSaveInstanceState
                // writes for a null code.
                Object rc = extras.get("response_code");
                if (rc != null) {
                    LOG.debug(infoMarker,"ResponseCode != null");
                    ResponseCode responseCode = (ResponseCode) rc;
                    ArmCassa_TransactionActivity.this.mainRespCode = RcRes.find(responseCode
                            .cashregisterResponseCode());
                    ArmCassa_TransactionActivity.this.originalRespCode = RcRes.find(responseCode
                            .originalResponseCode());
                } else {
                    LOG.debug(infoMarker,"ResponseCode = null");
                    ArmCassa_TransactionActivity.this.mainRespCode = RcRes.find(-1);
                    ArmCassa_TransactionActivity.this.originalRespCode = RcRes.find(-1);
                }
                if(ArmCassa_TransactionActivity.this.originalRespCode != null)
                    LOG.debug(infoMarker, "STORERC originalRespCode = " + String.valueOf(ArmCassa_TransactionActivity.this.originalRespCode.getCode()));
                // The codes are saved even when no receipt has come; the receipt is saved after
                // them if it is not null, even if it is empty.
                ArmCassa_TransactionActivity.this.cashbox.saveResponseCodes(
                        ArmCassa_TransactionActivity.this.mainRespCode, ArmCassa_TransactionActivity.this.originalRespCode);
                if(ArmCassa_TransactionActivity.this.receipt == null) return;
                ArmCassa_TransactionActivity.this.cashbox.saveReceipt(ArmCassa_TransactionActivity.this.receipt);
            } else if (action.equals("jarcus2.android.action.I344")) {
                // Needs activeFragment to be an I344Fragment, which onStart sets for UNIPAY
                // terminals and onCreate can restore.
                ArmCassa_TransactionActivity.this.arcusDialogView.setVisibility(View.VISIBLE);
                // Pass the command on to the active I344Fragment.
                ArmCassa_TransactionActivity.this.updateI344Fragment(extras);
                if(ArmCassa_TransactionActivity.this.scrollPrinter == null) return;
                ArmCassa_TransactionActivity.this.scrollPrinter.setVisibility(View.GONE);
            } else {
                // Диалог терминала (меню, да/нет, ввод, предупреждение): фрагмент сам отправляет ответ
                Fragment dialog = action.endsWith("MENU") ? new MenuFragment() : action.endsWith("YESNO") ? new YesNoMenuFragment()
                        : action.endsWith("DATA_INPUT") ? new DataInputMenuFragment() : new WarningFragment();
                // The fragment reads the broadcast's extras as its arguments and replaces whatever
                // the dialog container holds.
                dialog.setArguments(extras);
                ArmCassa_TransactionActivity.this.arcusDialogView.setVisibility(View.VISIBLE);
                ArmCassa_TransactionActivity.this.replaceArcusDialogFragment(dialog);
            }
        }
    }

    // Диалог закрыт: вернуть экран пин-пада (UNIPAY) или скрыть область диалога
    private void onDialogClosed() {
        // A non-null activeFragment means a UNIPAY session, so a new I344Fragment goes back into
        // the container and becomes the one updateI344Fragment uses.
        if (this.activeFragment != null) replaceArcusDialogFragment(this.activeFragment = new I344Fragment());
        else this.arcusDialogView.setVisibility(View.GONE);
    }
    /**
     * Every dialog outcome, whatever its value, ends the same way: the dialog area goes back to
     * its idle state.
     */
    @Override public void onMenuSelected(int selectedIndex) { onDialogClosed(); }
    @Override public void onMenuDismissed() { onDialogClosed(); }
    @Override public void onYesResult() { onDialogClosed(); }
    @Override public void onNoResult() { onDialogClosed(); }
    @Override public void onDataInputSubmit() { onDialogClosed(); }
    @Override public void onDataInputCancel() { onDialogClosed(); }
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    /**
     * The markers tag the log lines; Info marks normal progress and NOTE! marks unusual cases and
     * errors.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    static private org.slf4j.Logger        LOG;
    static {
        // Logging is set up once when the class loads, writing to the log directory on external
        // storage, so every instance and the receiver share the logger.
        LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(
                FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
                "armCassa", "1MB", "r.m.a.ArmCassa_TransactionActivity");
    }
    /**
     * Bundle keys for the two response codes; a null code is stored as -1.
     */
    private static final String SAVED_MAIN_CODE = "saved_main_code";
    private static final String SAVED_ORIG_CODE = "saved_orig_code";
    private TextView statusView;

    private TextView printerView;

    private FrameLayout arcusDialogView;
    /**
     * Either the I344Fragment kept for UNIPAY terminals or the fragment found in the container
     * after recreation; it stays null otherwise, and then onDialogClosed only hides the dialog
     * area.
     */
    private Fragment            activeFragment;

    /**
     * Holds the receipt view; it is hidden while the terminal shows its own screens and shown
     * again when the transaction ends.
     */
    private ScrollView scrollPrinter;
    private ArcusMessagesReceiver   receiver;
    /**
     * Receipt text from the last PRINT broadcast; it is saved with the transaction and searched in
     * onBackPressed.
     */
    private String                  receipt;
    private RcRes                   mainRespCode;
    private RcRes                   originalRespCode;
    /**
     * Decides in onBackPressed whether leaving returns a result or is refused.
     */
    private boolean                 transactionFinished;

    private  int                    transactionErrorCode = 1;
    /**
     * Time of the last terminal broadcast in ms, shared with the receiver's timer thread.
     */
    private long lastReceive = Calendar.getInstance().getTimeInMillis();
    private void resetTimeLastReceive(){
        this.lastReceive = Calendar.getInstance().getTimeInMillis();
    }
    /**
     * Must run after setContentView, since every view is looked up in the inflated layout. The
     * asset font is applied to the status line only.
     */
    private void initLayout()
    {
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/RussianRail G Regular.ttf");
        this.statusView = (TextView) findViewById(R.id.trans_flow_status);
        this.printerView = (TextView) findViewById(R.id.printer_view);
        this.scrollPrinter = (ScrollView)findViewById(R.id.scroll_printer);
        this.arcusDialogView = (FrameLayout) findViewById(R.id.arcus_dialog_fragment);
        this.statusView.setTypeface(typeface);
    }

    /**
     * Swaps whatever the dialog container holds for the given fragment. commit() only schedules
     * the change, and calling it after the state has been saved throws IllegalStateException.
     */
    private void replaceArcusDialogFragment(final Fragment fragment) {
        FragmentTransaction fTr = getFragmentManager().beginTransaction();
        fTr.replace(R.id.arcus_dialog_fragment, fragment);
        fTr.commit();
    }

    // Applies the received command to the active I344Fragment.
    private void updateI344Fragment(Bundle extras) {
        // Throws ClassCastException if activeFragment holds another fragment type, and
        // NullPointerException if it is null.
        I344Fragment tmpFragment = (I344Fragment)this.activeFragment;
        tmpFragment.applyCommand(extras);
    }

    @Override
    public void onBackPressed() {
        // Any result is built only after END_TRANSACTION; before that, leaving is refused with a
        // message.
        if(this.transactionFinished) {
            showMessage(getResources().getString(R.string.transaction_finished), 2);
            Intent intent = getIntent();
            if(this.originalRespCode != null) {
                LOG.debug(infoMarker, "originalRespCode = " + String.valueOf(this.originalRespCode.getCode()));
                if (this.originalRespCode.isGood()) {
                    LOG.debug(infoMarker, "originalRespCode = good");
                    if (this.receipt != null) {
                        if (!this.receipt.isEmpty()) {
                            // The receipt is searched case-insensitively for any of four resource
                            // texts; one match makes the payment good. Example: a good code with a
                            // receipt holding the strTermNoTr text still returns
                            // OPLATA_MBK_GOOD_OTVET_CODE.
                            if (this.receipt.toLowerCase().indexOf(getResources().getString(R.string.strBeznalGood).toLowerCase()) >= 0 ||
                                    this.receipt.toLowerCase().indexOf(getResources().getString(R.string.strTermDayCl).toLowerCase()) >= 0 ||
                                    this.receipt.toLowerCase().indexOf(getResources().getString(R.string.strTermDayCl2).toLowerCase()) >= 0 ||
                                    this.receipt.toLowerCase().indexOf(getResources().getString(R.string.strTermNoTr).toLowerCase()) >= 0)
                            {  //ответ найден!
                                intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.OPLATA_MBK_GOOD_OTVET_CODE);
                                intent.putExtra("STR_BEZNAL_CHECK", this.receipt);
                            } else {
                                LOG.debug(noteMarker, "originalRespCode good, but receipt string not in def strings!");
                                intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_OPLATA_BEZNAL);
                                intent.putExtra("STR_BEZNAL_CHECK", this.receipt);
                            }
                        } else {
                            LOG.debug(infoMarker, "originalRespCode good, but receipt == empty");
                            intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_OPLATA_BEZNAL);
                            intent.putExtra("STR_BEZNAL_CHECK", "");
                        }
                    }
                    else
                    {
                        LOG.debug(infoMarker, "originalRespCode good, but receipt == null");
                        intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_OPLATA_BEZNAL);
                        intent.putExtra("STR_BEZNAL_CHECK", "");
                    }
                }
                else {
                    // A bad code always returns ERR_OPLATA_BEZNAL; the receipt goes along if
                    // present, so the caller can still show it.
                    LOG.debug(noteMarker, "originalRespCode = BAD" );
                    intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_OPLATA_BEZNAL);
                    if (this.receipt != null) {
                        if (!this.receipt.isEmpty()) {
                            LOG.debug(noteMarker, "originalRespCode = BAD receipt not empty");
                            intent.putExtra("STR_BEZNAL_CHECK", this.receipt);
                        } else {
                            LOG.debug(noteMarker, "originalRespCode = BAD receipt is empty");
                            intent.putExtra("STR_BEZNAL_CHECK", "");
                        }
                    }
                    else
                    {
                        LOG.debug(noteMarker, "originalRespCode = BAD receipt == null");
                        intent.putExtra("STR_BEZNAL_CHECK", "");
                    }
                }
            }
            else
            {
                LOG.debug(noteMarker, "originalRespCode == null");
                intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_OPLATA_BEZNAL);
                intent.putExtra("STR_BEZNAL_CHECK", "");
            }
            // Every outcome here ends with RESULT_OK; success or failure is read from
            // STR_BEZNAL_REZULT, while only returnResult uses RESULT_CANCELED.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showMessage(getResources().getString(R.string.transaction_in_progress), 3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_cassa__transaction);
        LOG.debug(noteMarker,"getLogger ArmCassa_TransactionActivity OK");
        // Disable orientation sensor.
        DeviceHelper.disableOrientSensor(this);
        // Initialize the layout.
        initLayout();
        // A fresh start begins unfinished with the progress spinner on; a recreated activity takes
        // its state from the Bundle instead.
        if (savedInstanceState == null)
        {
            this.transactionFinished = false;
            setProgressBarIndeterminateVisibility(true);
        }
        else
        {
            this.receipt = savedInstanceState.getString("saved_state_receipt");
            this.transactionFinished = savedInstanceState.getBoolean("saved_state_transaction_status");

            // Codes come back through RcRes.find, so a -1 saved for a null code comes back as
            // RcRes.find(-1), not as null.
            this.mainRespCode = RcRes.find(savedInstanceState.getInt(SAVED_MAIN_CODE));
            this.originalRespCode = RcRes.find(savedInstanceState.getInt(SAVED_ORIG_CODE));
            this.printerView.setText(this.receipt);
            // The fragment manager has already put the container's fragment back, so finding one
            // there means a terminal screen was open and it is shown again in place of the
            // receipt.
            this.activeFragment = getFragmentManager().findFragmentById(R.id.arcus_dialog_fragment);
            if(this.activeFragment != null){
                this.scrollPrinter.setVisibility(View.GONE);
                this.arcusDialogView.setVisibility(View.VISIBLE);
            }
            if(this.transactionFinished) {
                setProgressBarIndeterminateVisibility(false);
                this.statusView.setText(R.string.transaction_finished);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Failures here, such as a receiver that was never created, are only logged, so the
        // activity is destroyed in any case.
        try {
            this.receiver.tim.cancel();
            unregisterReceiver(this.receiver);
        } catch (Exception exc) {
            LOG.debug(infoMarker,"onDestroy unregisterReceiver exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(exc));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);   //разрешить поворот экрана
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button leads to the same result handling as Back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The receipt is stored as a Serializable but read back in onCreate with getString, which
        // works because the value is a String.
        outState.putSerializable("saved_state_receipt", this.receipt);
        outState.putBoolean("saved_state_transaction_status", this.transactionFinished);

        outState.putInt(SAVED_MAIN_CODE, this.mainRespCode == null ? -1 : this.mainRespCode.getCode());
        outState.putInt(SAVED_ORIG_CODE, this.originalRespCode == null ? -1 : this.originalRespCode.getCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A receiver left from an earlier start has its timer stopped and is unregistered first,
        // so only one receiver and one timer run at a time.
        if (this.receiver != null) {
            this.receiver.tim.cancel();
            try {
                unregisterReceiver(this.receiver);
            } catch (Exception exc) {
                LOG.debug(infoMarker,"onStart unregisterReceiver exception");
                LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(exc));
            }
        }
        // A new receiver starts a new silence window at the 20 s limit.
        this.receiver = new ArcusMessagesReceiver();
        try {
            // The terminal's messages come only from this app's ArcusService: other apps can't send them in.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(this.receiver, this.receiver.getIntentFilter(), RECEIVER_NOT_EXPORTED);
            else registerReceiver(this.receiver, this.receiver.getIntentFilter(), getPackageName() + ".permission.DYNAMIC_RECEIVER_NOT_EXPORTED", null);
        } catch (Exception exc) {
            LOG.debug(infoMarker,"onStart registerReceiver exception");
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(exc));
        }
        // Only UNIPAY terminals get the I344Fragment, and a new one replaces the container's
        // content on every start.
        if (this.cashbox.getSwType() == TeliumSWType.UNIPAY) {
            this.activeFragment = new I344Fragment();
            // Replace the dialog fragment.
            this.replaceArcusDialogFragment(this.activeFragment);
        }
    }
    /**
     * Called from the timer thread after the silence limit; it returns ERR_TIMEOUT_BEZNAL with an
     * empty receipt as RESULT_CANCELED and finishes.
     */
    private void returnResult(){
        Intent intent = getIntent();
        intent.putExtra("STR_BEZNAL_REZULT", ArcusBeznal.ERR_TIMEOUT_BEZNAL);
        intent.putExtra("STR_BEZNAL_CHECK", "");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void showMessage(String mesStr, int messLong){
        // Only Toast.LENGTH_SHORT uses a plain Toast; every other value, such as the 2 and 3 used
        // in onBackPressed, goes to UtilHelper.displayToast with 0 as the last argument.
        if(messLong == Toast.LENGTH_SHORT)
            Toast.makeText(getApplicationContext(), mesStr, messLong).show();
        else
            UtilHelper.displayToast(getApplicationContext(), mesStr, messLong,
                                    0);
    }
}
