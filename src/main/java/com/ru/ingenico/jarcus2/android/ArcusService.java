/*
 * Runs an ArcusServer inside an Android service and connects it to the rest of the app through
 * broadcasts limited to this package. onStartCommand builds and starts the server with port,
 * dialog and timeout settings from the start intent, passing the service itself as the
 * TransactionFlowListener. Each listener callback then becomes a broadcast whose action and extras
 * carry the event and its data. Dialog answers travel back the other way: the receiver registered
 * in onCreate turns RESULT_* broadcasts into set...Result calls on the server. Bound clients reach
 * transaction start and cancel, and the trace, debug and standby switches, through the binder.
 */
package com.ru.ingenico.jarcus2.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ru.ingenico.jarcus2.ArcusServer;
import com.ru.ingenico.jarcus2.I344Instruction;
import com.ru.ingenico.jarcus2.InputMode;
import com.ru.ingenico.jarcus2.ResponseCode;
import com.ru.ingenico.jarcus2.TransactionFlowListener;
import com.ru.ingenico.jarcus2.UserAuth;
import com.ru.ingenico.jarcus2.exception.OperationNotAvailableException;
import com.ru.ingenico.jarcus2.exception.TerminalNotConnectedException;

import java.util.ArrayList;
import java.util.List;

public class ArcusService extends Service implements TransactionFlowListener {
	/**
	 * Outgoing broadcast actions. Every send below also calls setPackage(getPackageName()), so
	 * only components of this app receive them.
	 */
	public static final String ACTION_BEGIN_TRANSACTION = "jarcus2.android.action.BEGIN_TRANSACTION";
	public static final String ACTION_END_TRANSACTION = "jarcus2.android.action.END_TRANSACTION";
	public static final String ACTION_STANDBY = "jarcus2.android.action.STANDBY";
	public static final String ACTION_TRACE = "jarcus2.android.action.TRACE";
	public static final String ACTION_PRINT = "jarcus2.android.action.PRINT";
	public static final String ACTION_PRINT_LINE = "jarcus2.android.action.PRINT_LINE";
	public static final String ACTION_STATUS = "jarcus2.android.action.STATUS";
	public static final String ACTION_STORERC = "jarcus2.android.action.STORERC";
	public static final String ACTION_MENU = "jarcus2.android.action.MENU";
	public static final String ACTION_MENU_YESNO = "jarcus2.android.action.MENU_YESNO";
	public static final String ACTION_MENU_CONFIRM_CANCEL = "jarcus2.android.action.MENU_CONFIRM_CANCEL";
	public static final String ACTION_DATA_INPUT = "jarcus2.android.action.DATA_INPUT";
	public static final String ACTION_MENU_WARNING = "jarcus2.android.action.MENU_WARNING";
	public static final String ACTION_I344 = "jarcus2.android.action.I344";
	public static final String ACTION_BARCODE = "jarcus2.android.action.BARCODE";
	
	/**
	 * Extra keys. EXTRA_PORT, EXTRA_DIALOGS_ENABLED and EXTRA_DIALOG_TIMEOUT are read from the
	 * start intent, and EXTRA_DIALOG_TIMEOUT is also written into dialog broadcasts. The result
	 * keys at the end are read from incoming answers, and the rest are written into outgoing
	 * events.
	 */
	public static final String EXTRA_PORT = "extra_port";
	public static final String EXTRA_DIALOGS_ENABLED= "extra_dialogs_enabled";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
	public static final String EXTRA_TRACE = "trace";
	public static final String EXTRA_STATUS_DATA = "status_data";
	public static final String EXTRA_PRINT_DATA = "print_data";
	public static final String EXTRA_DIALOG_TITLE = "dialog_title";
	public static final String EXTRA_DIALOG_DESCRIPTION = "dialog_description";
	public static final String EXTRA_MENU_ITEMS = "menu_items";
	public static final String EXTRA_DIALOG_TIMEOUT = "dialog_timeout";
	public static final String EXTRA_INPUT_INITIAL_TEXT = "initial_text";
	public static final String EXTRA_INPUT_MASK = "input_mask";
	public static final String EXTRA_INPUT_MAX_KEYS = "max_keys";
	public static final String EXTRA_INPUT_MODE = "input_mode";
	public static final String EXTRA_INPUT_RESULT_CODE = "input_result_code";
	public static final String EXTRA_INPUT_RESULT_VALUE = "input_result_value";
	public static final String EXTRA_CONFIRM_OPERATION_AMOUNT = "confirm_amount";
	public static final String EXTRA_CONFIRM_OPERATION_NAME = "confirm_op_name";
	public static final String EXTRA_CONFIRM_OPERATION_PAN = "confirm_pan";
	public static final String EXTRA_CONFIRM_OPERATION_CARD_EXPIRY = "confirm_card_expiry";	
	public static final String EXTRA_I344_COMMAND = "i344_cmd";
	public static final String EXTRA_I344_INPUT_CHAR = "i344_input_char";
	public static final String EXTRA_BARCODE = "barcode";
	public static final String EXTRA_MENU_SELECTED_INDEX = "menu_selected_index";
	public static final String EXTRA_YESNO_RESULT = "yesno_result";
	
	/**
	 * Actions the dialog side sends back; these four are the only ones the receiver's filter
	 * admits.
	 */
	public static final String RESULT_MENU = "jarcus2.android.action.RESULT_MENU";
	public static final String RESULT_MENU_YESNO = "jarcus2.android.action.RESULT_YES_NO";
	public static final String RESULT_DATA_INPUT = "jarcus2.android.action.RESULT_DATA_INPUT";
	public static final String RESULT_I344_INPUT = "jarcus2.android.action.RESULT_I344_INPUT";
	
	/**
	 * Returned from onBind, so a client bound in the same process can call the public methods of
	 * the service directly.
	 */
	public class ArcusServiceBinder extends Binder {
		public ArcusService getService() {
			return ArcusService.this;
		}
	}
	
	/**
	 * Stays null until the first start command, which is why the public methods check it before
	 * use. Replaced whenever onStartCommand creates a new server.
	 */
	private ArcusServer arcusServer;
	/**
	 * traceLog sends trace text to logcat and traceProvider rebroadcasts it; only trace() reads
	 * them.
	 */
	private boolean traceLog = false;
	private boolean traceProvider = false;
	/**
	 * debug and standbyEnabled are also kept here, so a server created later in onStartCommand
	 * starts with the current values.
	 */
	private boolean debug = false;
	private boolean standbyEnabled = true;
	
	private final ArcusServiceBinder serviceBinder = new ArcusServiceBinder();
	/**
	 * A single instance, so onDestroy unregisters the same object that onCreate registered.
	 */
	private final DialogResultReceiver dialogResultReceiver = new DialogResultReceiver();
	
	private class DialogResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(RESULT_MENU)) {
				try {					
					// A missing extra arrives as -1. If the server throws
					// TerminalNotConnectedException, the trace is printed and the answer is
					// dropped.
					arcusServer.setMenuDialogResult(intent.getIntExtra(EXTRA_MENU_SELECTED_INDEX, -1));
				} catch (TerminalNotConnectedException e) {
					e.printStackTrace();
				}
			} else if (action.equals(RESULT_MENU_YESNO)) {
				try {
					arcusServer.setYesNoDialogResult(intent.getIntExtra(EXTRA_YESNO_RESULT, -1));
				} catch (TerminalNotConnectedException e) {
					e.printStackTrace();
				}
			} else if (action.equals(RESULT_DATA_INPUT)) {
				try {
					// When the extras are absent, the result code defaults to -1 and the text
					// value to null.
					arcusServer.setDataInputResult(intent.getIntExtra(EXTRA_INPUT_RESULT_CODE, -1),
							intent.getStringExtra(EXTRA_INPUT_RESULT_VALUE));
				} catch (TerminalNotConnectedException e) {			
					e.printStackTrace();
				}
			} else if (action.equals(RESULT_I344_INPUT)) {
				try {
					// getByteExtra reads the key only if it was put as a byte; an int extra under
					// the same key yields the default instead.
					arcusServer.setI344InputResult(intent.getByteExtra(EXTRA_I344_INPUT_CHAR, (byte) 59));
				} catch (TerminalNotConnectedException e) {
					e.printStackTrace();
				}
			}		
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The filter lists exactly the four RESULT_* actions, so other broadcasts never reach
		// onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction(RESULT_MENU);
		filter.addAction(RESULT_MENU_YESNO);
		filter.addAction(RESULT_DATA_INPUT);
		filter.addAction(RESULT_I344_INPUT);
		// The results come only from this app's own dialogs: other apps can't send them in.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(dialogResultReceiver, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(dialogResultReceiver, filter, getPackageName() + ".permission.DYNAMIC_RECEIVER_NOT_EXPORTED", null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();
		
		// These defaults (port 9301, timeout 120 * 1000 = 120000 ms) apply when the intent is
		// null, as on a sticky restart, or has no extras.
		int port = 9301;
		boolean dialogs = false;
		long timeout = 120 * 1000;
		
		if (extras != null) {
			port = extras.getInt(EXTRA_PORT, 9301);
			// Without the key, getBoolean yields false, so dialogs stay off unless the start
			// intent asks for them.
			dialogs = extras.getBoolean(EXTRA_DIALOGS_ENABLED);
			timeout = extras.getLong(EXTRA_DIALOG_TIMEOUT, 120 * 1000);
		}
		
		// A repeated start request while the server is running keeps that server and ignores the
		// new settings. For example, a second startService with another port returns here and the
		// old port stays. The first request, or one arriving after the server has stopped, builds
		// a fresh server.
		if (startId >= 2 && arcusServer != null && arcusServer.isRunning()) return START_STICKY;
		
		// The service is passed as the listener, so server events arrive in the overridden
		// callbacks below. All settings are applied before start() is called.
		arcusServer = new ArcusServer(port, this);
        arcusServer.setDialogsEnabled(dialogs);
        arcusServer.setDialogsTimeout(timeout);
        arcusServer.setStandbyEnabled(standbyEnabled);
        arcusServer.enableDebug(debug);
        arcusServer.start();
        
		// START_STICKY lets the system recreate the service after killing it; that restart
		// delivers a null intent, which the defaults above handle.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}



	@Override
	public void onDestroy() {
		// Interrupts the server, then removes the receiver registered in onCreate. Unregistering a
		// receiver that was never registered throws, so these two lifecycle methods must stay
		// paired.
		if (arcusServer != null) arcusServer.interrupt();
		unregisterReceiver(dialogResultReceiver);
	}

	@Override
	public void transactionStarted() {
		Intent intent = new Intent();
		intent.setAction(ACTION_BEGIN_TRANSACTION);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void transactionFinished(UserAuth auth) {
		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.setAction(ACTION_END_TRANSACTION);		
		sendBroadcast(intent);
	}

	@Override
	public void onStandbyRequested() {
		// When standby is off, the request is dropped here; setStandbyEnabled also switches it off
		// on the server.
		if (standbyEnabled) {
			Intent intent = new Intent();
			intent.setPackage(getPackageName());
			intent.setAction(ACTION_STANDBY);		
			sendBroadcast(intent);
		}		
	}

	@Override
	public void printReceipt(String receipt) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PRINT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_PRINT_DATA, receipt);
		sendBroadcast(intent);		
	}
	
	@Override
	public void printLine(String aString) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PRINT_LINE);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_PRINT_DATA, aString);
		sendBroadcast(intent);
	}

	@Override
	public void trace(String trace) {
		// The two switches are independent: either, both or neither output may happen for one
		// trace line.
		if (traceLog) {
			Log.i("TRACE: ", trace);
		}
		if (traceProvider) {
			Intent intent = new Intent();
			intent.setAction(ACTION_TRACE);
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_TRACE, trace);
			sendBroadcast(intent);
		}		
	}

	@Override
	public void status(String status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_STATUS_DATA, status);
		sendBroadcast(intent);
	}

	@Override
	public void storeRespCode(ResponseCode responseCode) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STORERC);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
		sendBroadcast(intent);
	}

	@Override
	public void showMenu(String menuTitle, String[] menuItems, long timeout) {
		Intent intent = new Intent();
		intent.setAction(ACTION_MENU);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_TITLE, menuTitle);
		// Stored as a String array extra; the receiving side must read it with the array getter.
		intent.putExtra(EXTRA_MENU_ITEMS, menuItems);
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, timeout);
		sendBroadcast(intent);		
	}

	@Override
	public void showYesNoMenu(String menuTitle, long timeout) {
		Intent intent = new Intent();
		intent.setAction(ACTION_MENU_YESNO);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_DESCRIPTION, menuTitle);
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, timeout);
		sendBroadcast(intent);
	}

	@Override
	public void showWarning(String warning, long timeout) {
		Intent intent = new Intent();
		intent.setAction(ACTION_MENU_WARNING);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_DESCRIPTION, warning);
		// The warning broadcast always carries a fixed 5 * 1000 = 5000 ms timeout; the timeout
		// argument is not forwarded.
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, 5 * 1000L);
		sendBroadcast(intent);		
	}

	@Override
	public void showDataEntry(String inputExpression, String initialValue,
			int mask, int maxKeys, InputMode mode, long timeout) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DATA_INPUT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_TITLE, inputExpression);
		intent.putExtra(EXTRA_INPUT_INITIAL_TEXT, initialValue);
		intent.putExtra(EXTRA_INPUT_MASK, mask);
		intent.putExtra(EXTRA_INPUT_MAX_KEYS, maxKeys);
		intent.putExtra(EXTRA_INPUT_MODE, mode);
		// Timeouts below 100 are replaced with 120000 ms. For example, 0 or 50 becomes 120000,
		// while 100 and above pass through unchanged.
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, timeout < 100? 120L * 1000: timeout);
		sendBroadcast(intent);
	}

	@Override
	public void showOperationConfirmation(String amount, String opName,
			String pan, String cardExpiry, long timeout) {
		Intent intent = new Intent();
		// Reuses ACTION_MENU_YESNO. It differs from showYesNoMenu's broadcast only by carrying the
		// EXTRA_CONFIRM_OPERATION_* extras instead of EXTRA_DIALOG_DESCRIPTION.
		intent.setAction(ACTION_MENU_YESNO);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, timeout);
		intent.putExtra(EXTRA_CONFIRM_OPERATION_AMOUNT, amount);
		intent.putExtra(EXTRA_CONFIRM_OPERATION_NAME, opName);
		intent.putExtra(EXTRA_CONFIRM_OPERATION_PAN, pan);
		intent.putExtra(EXTRA_CONFIRM_OPERATION_CARD_EXPIRY, cardExpiry);
		sendBroadcast(intent);
	}

	@Override
	public void showI344Dialog(List<I344Instruction> instructions, long timeout) {
		Intent intent = new Intent();
		intent.setAction(ACTION_I344);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIALOG_TIMEOUT, timeout);
		// The list is copied into an ArrayList because putExtra accepts a Serializable, which
		// ArrayList is and the List interface is not; the instructions themselves must serialize
		// too.
		intent.putExtra(EXTRA_I344_COMMAND, new ArrayList<I344Instruction>(instructions));
		sendBroadcast(intent);
	}

	@Override
	public void barcodeReceived(String barcode) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BARCODE);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_BARCODE, barcode);
		sendBroadcast(intent);
	}
	
	public void startTransaction(UserAuth auth)
	throws TerminalNotConnectedException, OperationNotAvailableException {
		// Before any start command there is no server, so callers get
		// TerminalNotConnectedException rather than a NullPointerException; other failures come
		// from the server.
		if (arcusServer == null) throw new TerminalNotConnectedException();
		arcusServer.startTransaction(auth);
	}

	public void onTerminalDisconnected() {
		if (arcusServer != null) {
			// The server is told of the disconnect, then interrupted. The reference is kept, so
			// later queries still go to this server until the next start replaces it.
			arcusServer.onTerminalDisconnected();
			arcusServer.interrupt(); 	
		} 
	}
	
	public boolean isTerminalConnected() {
		// With no server yet, this reports not connected instead of asking the server.
		if (arcusServer == null) return false;
		return arcusServer.isTerminalConnected();
	}	

	public void enableTraceLog(boolean enable) {
		this.traceLog = enable;
	}
	
	public void enableTraceProvider(boolean enable) {
		this.traceProvider = enable;
	}
	
	public boolean isTraceLogEnabled() {
		return traceLog;
	}
	
	public boolean isTraceProviderEnabled() {
		return traceProvider;
	}
	
	public void enableDebug(boolean enable) {
		this.debug = enable;
		// The flag is stored first so a server created later picks it up, then applied to the
		// current server if there is one.
		if (arcusServer != null) arcusServer.enableDebug(this.debug);
	}
	
	public boolean isDebugEnabled() {
		return debug;
	}
	
	public void interruptTransaction() {
		// Cancels only when a server exists, is running and reports a transaction in progress;
		// otherwise the call does nothing.
		if (arcusServer != null && arcusServer.isRunning() && arcusServer.isTransactionInProgress())
			arcusServer.cancelTransaction();
	}
	
	public boolean isStandbyEnabled() {
		return standbyEnabled;
	}
	
	public void setStandbyEnabled(boolean standbyEnabled) {
		this.standbyEnabled = standbyEnabled;
		// As with debug, the field covers future servers and the call updates the live one;
		// onStandbyRequested also checks the field.
		if (arcusServer != null) arcusServer.setStandbyEnabled(standbyEnabled);
	}
}
