/*
 * Runs one QR-based cashless operation (payment, reversal, refund or day close) against a payment
 * server and returns the outcome to the calling activity through setResult extras. Startup is a
 * chain of Handler messages: build the static security lib and connection, activate the terminal
 * if no private key is stored, fetch terminal settings and the server invoice counter, then check
 * whether the last saved invoice was already paid. Each server callback posts the next step to
 * mHandler, so the steps run one after another on the main thread. State is shared through
 * instance fields and the "armcassa_ralmedex_params" preferences, which hold the invoice counter,
 * last check parameters, operation type and allowed-payment flags. Field values are reloaded from
 * preferences at several points (onResume, button presses, queued steps), so anything written to a
 * field must also be saved to preferences to survive.
 */
package ru.quametix.armcassa.ralmedex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ralmedex.java.lib.connection.BaseResponse;
import com.ralmedex.java.lib.connection.ResponseHandler;
import com.ralmedex.java.lib.connection.RalmedexConnection;
import com.ralmedex.java.lib.connection.requestPos.ActivationRequest;
import com.ralmedex.java.lib.connection.requestPos.InvoiceCancelRequest;
import com.ralmedex.java.lib.connection.requestPos.InvoiceGetRequest;
import com.ralmedex.java.lib.connection.requestPos.PaymentOfflineRequest;
import com.ralmedex.java.lib.connection.requestPos.PaymentOnlineRequest;
import com.ralmedex.java.lib.connection.requestPos.RefundRequest;
import com.ralmedex.java.lib.connection.requestPos.ReversalRequest;
import com.ralmedex.java.lib.connection.requestPos.SettingsRequest;
import com.ralmedex.java.lib.connection.requestPos.ZReportRequest;
import com.ralmedex.java.lib.connection.response.ResponseError;
import com.ralmedex.java.lib.connection.response.ResponseInternetError;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;
import com.ralmedex.java.lib.connection.responsePos.Allowed;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessActivation;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessInvoiceGet;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessPaymentOffline;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessPaymentOnline;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessSettings;
import com.ralmedex.java.lib.connection.responsePos.ResponseSuccessZReport;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.R;
import ru.quametix.armcassa.ScanFromCamera;
import ru.quametix.armcassa.progclass.PayInfoClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.DialogsHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LoadingDialog;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * оплата с терминала с помощью qr по системе Ralmedex.
 */
public class RalmedexBeznal extends Activity {

	//константы для обращения к параметрам чека в Activity
	public final String STR_BEZNAL_REZULT = "STR_BEZNAL_REZULT";
	/**
	 * Extra key for the printable receipt text; on the error path it is set to an empty string.
	 */
	public final String STR_BEZNAL_CHECK = "STR_BEZNAL_CHECK";
	/**
	 * Extra key for the payment info string; only setRezultAndClose writes it, so error results do
	 * not carry it.
	 */
	private final String STR_PAY_INFO = "STR_PAY_INFO";
	/**
	 * Result code put under STR_BEZNAL_REZULT on success; the caller tells success from failure by
	 * this extra, because failures can also come back with RESULT_OK.
	 */
	private final int OPLATA_MBK_GOOD_OTVET_CODE = 1000;

	/**
	 * Result code put under STR_BEZNAL_REZULT by setErrOplataOtvet for every failure or user exit.
	 */
	private final int ERR_OPLATA_BEZNAL = 1175;
	//код запроса сканирования QR
	private final int REQUEST_SCAN_CAMERA = 24;
	/**
	 * Preferences holding the server URL, private key, terminal number, activation code, allowed
	 * flags, invoice counter and last check parameters; most helper getters and savers below read
	 * or write this file.
	 */
	private SharedPreferences mSetSandyInfo;
	/**
	 * Separate preferences read once by loadScanParams to configure the camera scanner.
	 */
	private SharedPreferences mSetScanParams;

	/**
	 * Stays null until the settings request succeeds; makeOnlineOplata and makeOfflineOplata
	 * return without doing anything while it is null.
	 */
	private ResponseSuccessSettings responseSuccessSettings = null;
	//приватный ключ - из апи
	String privateKey = "";
	//номер терминала, установленный из программы
	String terminalNumber = "";
	//код активации, установленный из программы
	String activationCode = "";
	//флаг разрешения оплаты онлайн
	boolean onlineAllowed = false;
	//флаг разрешения оплаты офлайн
	boolean offlineAllowed = false;
	//флаг разрешения оплаты возратом
	boolean refundAllowed = false;
	//флаг разрешения оплаты анулированием (ревёрсом)
	boolean reversalAllowed = false;
	//переменная для правильного закрытия приложения после вопроса об этом - нажали 3 раза Close
	int countClose = 0;
	//нормальное количество символов для отображения строк
	final int defNumSimv = 32;

	//число символов в строке чека
	int numSimv;
	//код типа операции (1 - оплата, 2 - анулирование (reversal)
	//3 - возврат (refund)
	//4 - закрытие дня
	int typeOperation;
	//признак, что любая операция запущена
	private boolean operStarted = false;
	//признак, что Activity приостановлена)
	private boolean isOnPauseSignaled = false;
	//ссылка на открытый в данный момент диалог
	AlertDialog currentDialog = null;
	//число копеек в оплату банка
	int sumKOplate;
	//программный номер чека
	int numChekaProg;
	//номер чека на терминале (для возврата)
	int termNumCheka;
	//номер смены программный
	int numShift;
	//текущий номер документа (invoice) Сэнди
	long numCheka;

	/**
	 * String values keyed by scanner option name, filled by loadScanParams and read with defaults
	 * by prepareOfflineOplata.
	 */
	private Map<String, String> scanParams = new HashMap<String, String>();

	/**
	 * Receipt text staged by a success callback before it posts MSG_RALMEDEX_SET_RESULT_To_SALE;
	 * the handler reads this field and payInfoToSale on the main thread.
	 */
	String checkToPrintToSale = "";
	/**
	 * Payment info staged together with checkToPrintToSale; reversal and day close leave it empty,
	 * so the caller then receives an empty STR_PAY_INFO.
	 */
	String payInfoToSale = "";

	/**
	 * Created once in onCreate; shown around server requests and dismissed in onPause and
	 * dismissLoadingDialog.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Sets up fields, the message handler and the layout, then starts the initialization chain by
	 * posting MSG_RALMEDEX_INIT_MANAGER as the last step, after mHandler exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ralmedex_beznal);
		LOG.debug(noteMarker, "getLogger RalmedexBeznal OK");
		//получаем настройки к Сэнди
		mSetSandyInfo = getSharedPreferences("armcassa_ralmedex_params", Activity.MODE_PRIVATE);
		//настройки сканера камеры
		mSetScanParams = getSharedPreferences("armcassa_scan_params", Activity.MODE_PRIVATE);
		// Must run before the type is saved and before initLayout, because both read typeOperation
		// that this call fills from the intent.
		initParamsFromIntent(getIntent());
		//сохраняем тип операции в настройках
		SharedPrefsHelper.saveIntValToPrefs(mSetSandyInfo, "ralmedex_last_type_operation", typeOperation, 1);
		// The QR image stays hidden until the QrCode task produces a bitmap for an online payment.
		ImageView ivQR = (ImageView) findViewById(R.id.imageViewQr);
		ivQR.setVisibility(View.INVISIBLE);
		loadingDialog = new LoadingDialog(this);

		// The no-argument Handler binds to the thread running onCreate, the main thread, so every
		// step posted from network callbacks runs on the UI thread; the handler is stored in a
		// static field.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_RALMEDEX_INIT_MANAGER:
						initApi();
						break;
					case MSG_RALMEDEX_INIT_PARAMS:
						initTerminalParams();
						break;
					case MSG_GETTING_TERMINAL_SETTINGS:
						getTerminalSettings();
						break;
					case MSG_RALMEDEX_GET_TERMINAL_PARAMS:
						getTerminalParamsFromPrefs();
						break;
					case MSG_RALMEDEX_FINISH:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_FINISH");
						finish();
						break;
					// The invoice counter was already incremented by the 409 branch of
					// makeOnlineOplata, so this resets buttons and the QR view, then builds a
					// fresh QR for the new numCheka.
					case MSG_RALMEDEX_GENERATE_NEW_QR_CODE:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_GENERATE_NEW_QR_CODE");
						makeOplataDoFinally();
						prepareOplata(String.valueOf(numCheka));
						break;
					case MSG_RALMEDEX_SET_ERR_OPLATA:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_SET_ERR_OPLATA");
						setErrOplataOtvet(1);
						break;
					// Hands the staged receipt and payment info to the caller and schedules
					// finish.
					case MSG_RALMEDEX_SET_RESULT_To_SALE:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_SET_RESULT_To_SALE");
						setRezultAndClose(checkToPrintToSale, payInfoToSale);
						break;
					// Posted by makeCancel on a 409; queries the current numCheka, passing
					// numShift both as program shift and bank shift.
					case MSG_RALMEDEX_CHECK_ALREADY_PAID:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_CHECK_ALREADY_PAID");
						checkAlreadyPaid(numCheka, numShift, numChekaProg, numShift);
						break;
					case MSG_RALMEDEX_SET_QR_INVISIBLE:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_SET_QR_INVISIBLE");
						makeOplataDoFinally();
						break;
					case MSG_RALMEDEX_ENABLE_SALE_FOR_POVTOR:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_ENABLE_SALE_FOR_POVTOR");
						enableSaleForPovtor();
						break;
					// typeOperation is reloaded from preferences because checkAlreadyPaidDoFinally
					// saved the new type there; relabeling without the reload could use a stale
					// field value.
					case MSG_RALMEDEX_SET_TEXT_REFUND:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_SET_TEXT_REFUND");
						typeOperation = getTypeOperFromPrefs();
						setTextRefund();
						break;
					// Same reload as the refund case, then the return button gets the reversal
					// label.
					case MSG_RALMEDEX_SET_TEXT_REVERSE:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_SET_TEXT_REVERSE");
						typeOperation = getTypeOperFromPrefs();
						setTextReverse();
						break;
					case MSG_RALMEDEX_OPLATA_DO_FINALLY:
						LOG.debug(infoMarker, "in MSG_RALMEDEX_OPLATA_DO_FINALLY");
						makeOplataDoFinally();
						break;
				}
			}
		};
		//инициализация видимости и доступности элементов формы
		initLayout();
		//load shared preferences for scanner (camera)
		if (savedInstanceState == null) {
			loadScanParams();
		}
		//инициализация api Сэнди
		mHandler.sendEmptyMessage(MSG_RALMEDEX_INIT_MANAGER);
	}

	/**
	 * Each resume reloads the allowed flags, operation type and invoice counter from preferences,
	 * so values saved while the scanner activity was on top are picked up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Cleared first so dialogs and the loading dialog may be shown again.
		isOnPauseSignaled = false;
		getTerminalParamsFromPrefs();
	}

	protected void onPause() {
		super.onPause();
		LOG.debug(infoMarker, "onPause");
		// Persists the current check parameters so a recreated activity can compare them in
		// getTerminalSettings and detect that this invoice was already used.
		saveCheckParamsToPrefs(numCheka, numChekaProg, numShift, typeOperation);
		//сигнализируем о том, что Activity on pause и не дадим возможность показа диалогов и других интерактивных сообщений
		isOnPauseSignaled = true;
		// Open dialogs are dismissed so none stays attached to a paused window; showLoadingDialog
		// and showVoprosExit skip showing while the pause flag is set.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}

	//обработчик нажатия кнопки назад
	@Override
	public void onBackPressed() {
		// The back key follows the same rules as the Close button: it is blocked while an
		// operation runs and exits with a cancel result otherwise.
		makeObrabotkaClose();
	}

	/**
	 * Only a refund (type 3) relabels the return button here; a reversal label is set later by
	 * MSG_RALMEDEX_SET_TEXT_REVERSE.
	 */
	private void initLayout() {

		if (typeOperation == 3) {
			setTextRefund();
		}

		// Client instruction lines start hidden and appear only while a QR code is on screen.
		setMsgToClientVisibility(false);
		setTextSizeOnButtons();
	}

	/**
	 * Both setTextRefund and setTextReverse change the same button, so whichever runs last decides
	 * its label.
	 */
	private void setTextRefund() {
		Button butReturnS = (Button) findViewById(R.id.butReturnSOnline);
		String strReturn = getResources().getString(R.string.refundQr);
		butReturnS.setText(strReturn);
	}

	private void setTextReverse() {
		Button butReturnS = (Button) findViewById(R.id.butReturnSOnline);
		String strReturn = getResources().getString(R.string.msgVQrFullOplata);
		butReturnS.setText(strReturn);
	}

	/**
	 * Fits text to each operation button; the day-close button is sized only for non-payment types
	 * and hidden for payments.
	 */
	@SuppressWarnings("deprecation")
	private void setTextSizeOnButtons() {
		View view;
		//кнопка оплаты онлайн
		view = (View) findViewById(R.id.butOplataOnline);
		setTextSizeToButton(view);

		//кнопка оплаты оффлайн
		view = (View) findViewById(R.id.butOplataOffline);
		setTextSizeToButton(view);

		//кнопка Close
		view = (View) findViewById(R.id.butCloseRalmedex);
		setTextSizeToButton(view);

		//кнопка возврата
		view = (View) findViewById(R.id.butReturnSOnline);
		setTextSizeToButton(view);

		//для оплаты кнопка закрытия дня не нужна - убираем
		if (typeOperation != 1) {
			// For types other than payment, the day-close button stays visible and gets its text
			// fitted like the others.
			view = (View) findViewById(R.id.butCloseDayRalmedex);
			setTextSizeToButton(view);
		} else {
			// For a payment the day-close button is made INVISIBLE, which keeps its space in the
			// layout.
			view = (View) findViewById(R.id.butCloseDayRalmedex);
			setButtonVisibility(view, false);
		}
	}

	/**
	 * Runs only on API 16 and later; on older devices the buttons keep their layout text size.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setTextSizeToButton(View view) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (view == null) return;

			// Target box: width from the screen helper with factors 1 and 2.0, height equal to 12
			// mm converted to pixels.
			int widthReturnWRalmedex = DeviceHelper.getButtonWidthForScreen(this, 1, 2.0f);
			int heightReturnWRalmedex = DeviceHelper.getPixelHeightFromMm(this, 12.0f);

			Button button = (Button) view;
			String strButton = button.getText().toString();
			// An empty label is left untouched.
			if (!strButton.isEmpty()) {
				String[] words = strButton.split(" ");//массив слов выражения
				// Short labels take one sizing helper, long ones the other. Example: "Close" has 1
				// word and 5 characters, so it takes the first; a four-word label takes the second
				// even if under 18 characters.
				if (words.length < 3 && strButton.length() < 18) {
					UtilHelper.setOptimizedSizeOfTextOfBtn(button, widthReturnWRalmedex, heightReturnWRalmedex);
				} else {
					UtilHelper.setOptimizedSizeOfTextRetInt(button, widthReturnWRalmedex, heightReturnWRalmedex);
				}
			}
		}
	}

	/**
	 * A null view is ignored; hiding uses INVISIBLE, not GONE, so the layout does not shift.
	 */
	private void setButtonVisibility(View view, boolean visible) {
		if (view == null) return;
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The three client instruction text views are shown or hidden together.
	 */
	private void setMsgToClientVisibility(boolean visible) {
		View view;
		view = (View) findViewById(R.id.tViewMsgToClientForQr1);
		setVisibilityToTextView(visible, view);
		view = (View) findViewById(R.id.tViewMsgToClientForQr2);
		setVisibilityToTextView(visible, view);
		view = (View) findViewById(R.id.tViewMsgToClientForQr3);
		setVisibilityToTextView(visible, view);
	}

	/**
	 * Expects a non-null view; callers pass views looked up by id from this layout.
	 */
	private void setVisibilityToTextView(boolean visible, View view) {
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * заполнение параметров из пришедшего Intent
	 *
	 * @param paramIntent - полученный intent
	 */
	private void initParamsFromIntent(Intent paramIntent) {
		// Defaults used when the intent is null or lacks an extra: a payment (type 1), program
		// check and shift 1, sum and terminal check 0.
		sumKOplate = 0;
		termNumCheka = 0;
		numChekaProg = 1;
		numShift = 1;
		typeOperation = 1;
		numSimv = defNumSimv;
		// numCheka is not taken from the intent; it comes later from preferences or the server
		// settings.
		numCheka = 0;

		// With a null intent all defaults above stay in effect.
		if (paramIntent == null) {
			LOG.debug(infoMarker, "initParamsFromIntent intent=null");
			return;
		}

		// Each field is overwritten only when its extra is present, so a missing extra keeps the
		// default set above.
		if (paramIntent.hasExtra("RalmedexSumKOplate")) {
			sumKOplate = paramIntent.getIntExtra("RalmedexSumKOplate", 0);
		}
		if (paramIntent.hasExtra("RalmedexTermNumCheka")) {
			termNumCheka = paramIntent.getIntExtra("RalmedexTermNumCheka", 0);
		}
		if (paramIntent.hasExtra("RalmedexNumCheka")) {
			numChekaProg = paramIntent.getIntExtra("RalmedexNumCheka", 0);
		}
		if (paramIntent.hasExtra("RalmedexNumShift")) {
			numShift = paramIntent.getIntExtra("RalmedexNumShift", 0);
		}
		if (paramIntent.hasExtra("RalmedexTypeOperation")) {
			typeOperation = paramIntent.getIntExtra("RalmedexTypeOperation", 0);
		}
		if (paramIntent.hasExtra("RalmedexNumSimv")) {
			// Receipt line width in characters; generateCheckStr and the day-close receipt pad
			// their lines to this width.
			numSimv = paramIntent.getIntExtra("RalmedexNumSimv", defNumSimv);
		}
		LOG.debug(infoMarker, "onCreate sumKOplate=" + sumKOplate);
		LOG.debug(infoMarker, "onCreate termNumCheka=" + termNumCheka);
		// numCheka is still 0 at this point because it was reset above and is not read from the
		// intent.
		LOG.debug(infoMarker, "onCreate numCheka=" + numCheka);
		LOG.debug(infoMarker, "onCreate numChekaProg=" + numChekaProg);
		LOG.debug(infoMarker, "onCreate numShift=" + numShift);
		LOG.debug(infoMarker, "onCreate typeOperation=" + typeOperation);
	}

	/**
	 * инициализация параметров терминала активации
	 * заполняем privateKey, terminalNumber и activationCode из настроек;
	 * при пустом приватном ключе выполняется активация
	 */
	private void initTerminalParams() {
		// All three values are re-read from preferences on each pass, so a key saved by activation
		// or cleared after a 401 takes effect here.
		terminalNumber = getTermNumberFromPrefs();
		activationCode = getActivationCodeFromPrefs();
		privateKey = getPrivateKeyFromPrefs();
		//если приватный ключ пуст, все-таки попробуем активировать прибор по номеру терминала и коду активации
		if (privateKey.isEmpty()) {
			//на всякий случай делаем деактивирование
			LOG.debug(infoMarker, "initTerminalParams deactivating terminal");
			// Security settings in the library are cleared before activation, so activation starts
			// from an empty state.
			lib.deleteSecuritySettings();
			LOG.debug(infoMarker, "initTerminalParams privateKey is empty. need to activate");
			LOG.debug(infoMarker, "initTerminalParams activationCode from prefs is set: " + !activationCode.isEmpty());
			LOG.debug(infoMarker, "initTerminalParams activationCode from prefs = " + terminalNumber);
			// Asynchronous; its callbacks post MSG_RALMEDEX_INIT_PARAMS again, re-entering this
			// method with the key re-read from preferences.
			activateTerminal(terminalNumber, activationCode);
		} else {
			LOG.debug(infoMarker, "setKey good. terminalNumber and private key set good");
			// With a stored key, startup continues straight to fetching terminal settings after 50
			// ms.
			mHandler.sendEmptyMessageDelayed(MSG_GETTING_TERMINAL_SETTINGS, 50);
		}
	}

	/**
	 * Click handler for the operation buttons; the current invoice number is refreshed from
	 * preferences first, since callbacks may have saved a newer counter than the field holds.
	 */
	public void btnOperationsQR(View view) {
		LOG.debug(infoMarker, "btnOperationsQR numCheka before=" + numCheka);
		numCheka = getNumChekaFromPrefs();
		LOG.debug(infoMarker, "btnOperationsQR numCheka after=" + numCheka);
		switch (view.getId()) {
			case R.id.butCloseRalmedex:
				makeObrabotkaClose();
				break;
			//Онлайн-оплата
			case R.id.butOplataOnline:
				// Online payment is allowed only in payment mode and only when the server settings
				// allowed it.
				if (typeOperation != 1) {
					showMessage(getResources().getString(R.string.strActionProhibited), 1);
					return;
				}
				if (!onlineAllowed) {
					showMessage(getResources().getString(R.string.oplataOnline) + " " +
							getResources().getString(R.string.msgTermZapret), 1);
					return;
				}
				// The QR text is built from the invoice number just read from preferences.
				prepareOplata(String.valueOf(numCheka));
				break;

			//Оффлайн-оплата
			case R.id.butOplataOffline:
				if (typeOperation != 1) {
					showMessage(getResources().getString(R.string.strActionProhibited), 1);
					return;
				}
				// Offline payment needs both payment mode and the offline flag from the saved
				// settings.
				if (!offlineAllowed) {
					showMessage(getResources().getString(R.string.oplataOffline) + " " +
							getResources().getString(R.string.msgTermZapret), 1);
					return;
				}
				prepareOfflineOplata();
				break;
			//закрытие дня
			case R.id.butCloseDayRalmedex:
				//закрытие доступно только для режима закрытия дня
				if (typeOperation != 4) {
					showMessage(getResources().getString(R.string.strActionProhibited), 1);
					return;
				}
				// numShift is an int widened to long for the session number.
				makeCloseDay(numShift);
				break;

			//возврат (анулирование или возврат)
			case R.id.butReturnSOnline:
				LOG.debug(infoMarker, "btnOperationsQR typeOperation=" + typeOperation);
				getTypeOperFromPrefs();
				LOG.debug(infoMarker, "btnOperationsQR after getTypeOperFromPrefs typeOperation=" + typeOperation);
				// Only reversal (2) and refund (3) may use the return button.
				if (typeOperation != 2 && typeOperation != 3) {
					showMessage(getResources().getString(R.string.strActionProhibited), 1);
					return;
				}
				// A zero terminal check number means there is no original check to return against;
				// after the message, the close handling runs and, with no operation in progress,
				// finishes with a cancel result.
				if (termNumCheka == 0) {
					showMessage(getResources().getString(R.string.msgTermNumChZero), 1);
					makeObrabotkaClose();
					return;
				}
				// Type 2 sends a reversal and type 3 a refund; both take the invoice, sum,
				// terminal check number and shift.
				if (typeOperation == 2) {
					makeReversal(numCheka, sumKOplate, termNumCheka, numShift);
				} else {
					makeRefund(numCheka, sumKOplate, termNumCheka, numShift);
				}
				break;
		}
	}

	//обработка кнопки Close
	private void makeObrabotkaClose() {
		// While an operation runs, Close presses are counted: presses 1 and 2 show a wait message,
		// and from the third on (countClose > 2) the exit question is shown. countClose is only
		// ever incremented, so every later press shows the dialog.
		if (operStarted) {
			//если 3 раза уже нажата close во время исполнения операции,
			//то вывод диалога - вы точно хотите выйти из операции
			countClose++;
			if (countClose > 2) {
				showVoprosExit();
			//показ сообщения - "подождите завершения операции"
			} else {
				showMessage(getResources().getString(R.string.operActiveWait), 5);
			}
		} else {
			// With nothing running the activity exits with an error result and RESULT_CANCELED;
			// finish() here closes it at once, ahead of the finish queued by setErrOplataOtvet.
			setErrOplataOtvet(0);
			finish();
		}
	}

	/**
	 * Builds the static security lib and connection on the first run and then moves on to terminal
	 * activation or settings by posting MSG_RALMEDEX_INIT_PARAMS.
	 */
	private void initApi() {
		String strUrlRalmedexServer = SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_server_url", "");
		LOG.debug(infoMarker, "in initApi");
		// lib and ralmedexConnection are static and outlive the activity. Once built, they are
		// reused, and so is the server URL read at that first build.
		if (lib != null) {
			// The objects already exist, so only the next startup step is queued.
			LOG.debug(infoMarker, "initApi init globalApi not null");
			//посылаем сообщение на активацию терминала
			mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 100);
			return;
		//GlobalApi = null
		} else {
			// Key, terminal number and activation code are read before choosing how to construct
			// the security lib.
			privateKey = getPrivateKeyFromPrefs();
			if (!privateKey.isEmpty()) {
				LOG.debug(infoMarker, "initApi privateKey from prefs is set");
			}
			terminalNumber = getTermNumberFromPrefs();
			activationCode = getActivationCodeFromPrefs();
			LOG.debug(infoMarker, "terminalNumber from prefs = " + terminalNumber);
			try {
				// Without a stored key the lib is built from the context alone; with a key it also
				// gets the key and terminal number.
				if (privateKey.isEmpty()) {
					LOG.debug(infoMarker, "private key is empty");
					lib = new SimpleSecurityLib(getApplicationContext());
				} else {
					LOG.debug(infoMarker, "private key is is in prog");
					lib = new SimpleSecurityLib(getApplicationContext(), privateKey, terminalNumber);
				}
				// The connection uses the server URL from preferences, which defaults to an empty
				// string.
				ralmedexConnection = new RalmedexConnection(strUrlRalmedexServer, lib);
				LOG.debug(infoMarker, "initApi init good");
				LOG.debug(infoMarker, "serverUrl="+strUrlRalmedexServer);
				//инициализация прошла нормально
				showMessage(getResources().getString(R.string.ralmedexInitGood), 2);
			} catch (Exception e) {
				//произошла ошибка инициализации
				showMessage(getResources().getString(R.string.ralmedexInitBad) + " : " + e.getMessage(), 1);
				LOG.debug(infoMarker, "initApi init exception msg: " + e.getMessage());
				// On failure both static references are cleared so the next onCreate builds them
				// again, and an error result with RESULT_OK is scheduled.
				lib = null;
				ralmedexConnection = null;
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				return;
			}
			//посылаем сообщение на активацию терминала
			mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 100);
		}
	}

	/**
	 * operStarted is set even while paused, so Close presses are still treated as interrupting an
	 * operation; only the dialog display is skipped.
	 */
	private void showLoadingDialog() {
		operStarted = true;
		if (!isOnPauseSignaled) {
			loadingDialog.show();
		}
	}

	// активация терминала по номеру терминала и коду активации
	private void activateTerminal(final String posNumber, String activationCode) {
		// Sends an activation request with the terminal number, activation code and the device's
		// ANDROID_ID; the outcome decides whether startup continues to settings or ends with an
		// error.
		LOG.debug(infoMarker, "in activateTerminal");
		LOG.debug(infoMarker, "activateTerminal pos=" + posNumber);
		// The secure Android ID identifies this device to the server.
		final String deviceIdentifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		LOG.debug(infoMarker, "activateTerminal: begin operation");
		showLoadingDialog();
		ActivationRequest activationRequest = new ActivationRequest(posNumber, activationCode, deviceIdentifier);
		ralmedexConnection.sendRequest(activationRequest, new ResponseHandler<ResponseSuccessActivation>() {
			@Override
			public void handleResponseSuccess(ResponseSuccessActivation responseSuccessActivation) {
				LOG.debug(infoMarker, "activateTerminal Activation success");
				// On success the lib persists its security settings before the key is re-read from
				// preferences.
				lib.saveSettings();
				LOG.debug(infoMarker, "activateTerminal activate good");
				privateKey = getPrivateKeyFromPrefs();
				LOG.debug(infoMarker, "activateTerminal private key received");
				showMessage(getResources().getString(R.string.termActivated), 2);
				//посылаем сообщение на инициализацию параметров терминала
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 100);
				LOG.debug(infoMarker, "activateTerminal: doFinally");
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError();
				//error
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "activateTerminal activate err: " + String.valueOf(errNo) + " msg: " + msg);
					showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
					//терминал уже активирован
					if (errNo == 301) {
						privateKey = "ActivationGood";
						savePrivateKeyInPrefs(privateKey);
						LOG.debug(infoMarker, "activateTerminal activate : Terminal already activated");
						//посылаем сообщение на инициализацию параметров терминала
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 100);
						dismissLoadingDialog();
						return;
					}
					// Any other activation error is reported as not activated and startup stops;
					// no next step is queued.
					showMessage(getResources().getString(R.string.termNotActivated), 1);

					//deactivated
					if (errNo == 401) {
						privateKey = "";
						//сохраняем пустой приватный ключ
						savePrivateKeyInPrefs(privateKey);
						showMessage(getResources().getString(R.string.requestQrActivation), 1);
						LOG.debug(infoMarker, "activateTerminal activate : Terminal ERR_DEACTIVATED");
					}

				//InternetErr
				} else if (response instanceof ResponseInternetError) {
					// Network failures end the activity with an error result through
					// makeObrabotkaNoInternet.
					makeObrabotkaNoInternet(response.getErrNo(), msg);
				}
				dismissLoadingDialog();
			}
		});
	}

	//обработки события Интернет неактивен
	private void makeObrabotkaNoInternet(int errNo, String msg) {
		LOG.debug(infoMarker, "makeObrabotkaNoInternet onApi err: " + String.valueOf(errNo) + " msg: " + msg);
		showMessage(getResources().getString(R.string.msgInternetErr), 1);
		if (errNo != 0) {
			showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
		}
		mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 50);
	}

	/**
	 * operStarted is cleared at once on the calling thread; the dismissal itself runs on the UI
	 * thread because network callbacks may run elsewhere.
	 */
	private void dismissLoadingDialog() {
		operStarted = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Called when the saved invoice is unusable or belongs to another sale; it advances the stored
	 * counter by one and then reloads all terminal parameters.
	 */
	private void addNumChAndContinueWork() {
		LOG.debug(infoMarker, "addNumChAndContinueWork numCheka (1)=" + numCheka);
		// Next invoice is the saved value plus one. Example: prefs hold 41, so 42 is saved and
		// used. The queued MSG_RALMEDEX_GET_TERMINAL_PARAMS then reloads all fields from prefs.
		numCheka = getNumChekaFromPrefs();
		numCheka++;
		LOG.debug(infoMarker, "addNumChAndContinueWork numCheka (2)=" + numCheka);
		saveNumChekaToPrefs(numCheka);
		//продолжение работы - получаем параметры терминала из настроек
		mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_GET_TERMINAL_PARAMS, 50);
	}

	//Получаем настройки терминала с сервера
	//при удачном ответе присваивается значение глобальной переменной numCheka счётчика чеков
	private void getTerminalSettings() {
		// Without a security lib there is no connection to use, so the request is skipped.
		if (lib == null) {
			LOG.debug(infoMarker, "getTerminalSettings lib=null");
			return;
		}
		LOG.debug(infoMarker, "in getTerminalSettings");
		// Marks an operation as running, so Close is blocked until a callback dismisses the
		// dialog.
		showLoadingDialog();
		SettingsRequest settingsRequest = new SettingsRequest();
		ralmedexConnection.sendRequest(settingsRequest, new ResponseHandler<ResponseSuccessSettings>() {
			@Override
			public void handleResponseSuccess(ResponseSuccessSettings successSettings) {
				// Keeping the settings object unlocks makeOnlineOplata and makeOfflineOplata.
				responseSuccessSettings = successSettings;
				LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess");
				showMessage(getResources().getString(R.string.termSettingsGood), 2);
				// The allowed flags are saved to preferences; the fields used by the buttons
				// change only when getTerminalParamsFromPrefs runs.
				Allowed allowedSet = responseSuccessSettings.getAllowed();
				if (saveAllowedParamsToPrefs(allowedSet.getOnline(),
						allowedSet.getOffline(),
						allowedSet.getRefund(),
						allowedSet.getReversal())) {
					LOG.debug(infoMarker, "getTerminalSettings getAppSettings saveAllowedParamsToPrefs OK");
				} else {
					LOG.debug(infoMarker, "getTerminalSettings getAppSettings saveAllowedParamsToPrefs ERROR");
				}
				// получаем номер счетчика чеков из настроек приложения
				numCheka = responseSuccessSettings.getInvoice();
				saveNumChekaToPrefs(numCheka);
				dismissLoadingDialog();

				// The last check parameters saved by saveCheckParamsToPrefs; 0 in any of them
				// means nothing usable was saved.
				long lastNumCheka = SharedPrefsHelper.getLongValueFromSettings(mSetSandyInfo,
						"ralmedex_last_num_check", 0);
				int lastNumProgCheka = SharedPrefsHelper.getIntValueFromSettings(mSetSandyInfo,
						"ralmedex_last_num_prog_check", 0);
				int lastNumShift = SharedPrefsHelper.getIntValueFromSettings(mSetSandyInfo,
						"ralmedex_last_num_shift", 0);

				if (lastNumCheka > 0 && lastNumProgCheka > 0 && lastNumShift > 0) {

					// A mismatch means the saved invoice was for a different sale. Example: saved
					// shift 5, program check 12, invoice 100; the caller now passes program check
					// 13, so a payment moves to invoice 101 through addNumChAndContinueWork.
					if (lastNumShift != numShift || lastNumCheka != numCheka || lastNumProgCheka != numChekaProg) {
						//1 - если возврат
						if (typeOperation == 2 || typeOperation == 3) {
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (3) start checkAlreadyPaid for return");
							checkAlreadyPaid(termNumCheka, numShift, numChekaProg, numShift);
							//2 - если оплата, то + 1 к счетчику
						} else {
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (4) new numCheka=" + numCheka);
							addNumChAndContinueWork();
						}
					//чек наш и вернулся с параметрами
					} else {
						if (typeOperation == 2 || typeOperation == 3) {
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (1) start checkAlreadyPaid for return");
							checkAlreadyPaid(termNumCheka, numShift, numChekaProg, numShift);
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (1) after start checkAlreadyPaid for return");
						} else {
							// Same sale returned: a payment queries the server-reported invoice to
							// see whether it was already paid.
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (2) new numCheka=" + numCheka);
							checkAlreadyPaid(numCheka, numShift, numChekaProg, numShift);
						}
					}
				} else {
					//сохранённых параметров последнего чека нет
					if (typeOperation == 2 || typeOperation == 3) {
						LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (3) start checkAlreadyPaid for return");
						checkAlreadyPaid(termNumCheka, numShift, numChekaProg, numShift);
						//2 - если оплата, то + 1 к счетчику
					} else {
						LOG.debug(infoMarker, "getTerminalSettings getAppSettings onSuccess (4) new numCheka=" + numCheka);
						addNumChAndContinueWork();
					}
				}
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				// Appending an empty string turns a null error text into "null" instead of failing
				// in string operations.
				String msg = response.getError() + "";
				//ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "getTerminalSettings onApi err: " + String.valueOf(errNo) + " msg: " + msg);
					showMessage(getResources().getString(R.string.termSettingsBad), 1);
					showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg,
							5);
					LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					// 401 on settings clears the saved key and re-runs MSG_RALMEDEX_INIT_PARAMS,
					// which then sees an empty key and activates the terminal again.
					if (errNo == 401) {
						showMessage(getResources().getString(R.string.termActivateProcess), 3);
						savePrivateKeyInPrefs("");
						//еще раз посылаем сообщение на активацию терминала
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 50);
					}
					// Error 609 advances the counter by one and re-runs the init step, which
					// requests the settings again.
					if (errNo == 609) {
						//увеличиваем счетчик терминальных чеков на 1
						numCheka++;
						LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError new numCheka=" + numCheka);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_INIT_PARAMS, 50);
					}
					// Error branches end the running state; only 401 and 609 queue a further step.
					dismissLoadingDialog();
				//InternetErr
				} else if (response instanceof ResponseInternetError) {
					makeObrabotkaNoInternet(response.getErrNo(), msg);
					dismissLoadingDialog();
				}
			}
		});
	}

	/**
	 * Builds the QR text from the stored terminal number and the invoice. Example: terminal "77"
	 * and invoice 42 give SDY77N42. The QR is then rendered on a background task, which starts the
	 * online payment request.
	 */
	private void prepareOplata(String numChekaStr) {
		//входная QR-строка
		String strQR = "SDY" + getTermNumberFromPrefs() + "N" + numChekaStr;
		LOG.debug(infoMarker, "prepareOplata: qrStr=" + strQR);

		// Both payment buttons are disabled so a second press cannot start another QR while one is
		// shown.
		Button button = (Button) findViewById(R.id.butOplataOnline);
		setColorToBtn(button, getResources().getColor(R.color.malin_ach));
		setEnabledToButton(button, false);

		button = (Button) findViewById(R.id.butOplataOffline);
		setEnabledToButton(button, false);

		// Check parameters are saved before the request, so a restart can find this invoice and
		// check it with checkAlreadyPaid.
		saveCheckParamsToPrefs(numCheka, numChekaProg, numShift, typeOperation);

		if (loadingDialog != null) {
			loadingDialog.show();
		}

		// Encoding runs in an AsyncTask; the payment request starts only in onPostExecute after
		// the image is set.
		new QrCode().execute(strQR);
	}

	/**
	 * Reuses the incoming intent as the result, adds the success code, the receipt with two
	 * trailing newlines and the payment info, and schedules finish after 100 ms.
	 */
	private void setRezultAndClose(String strCheck, String payInfo) {
		LOG.debug(infoMarker, "setRezultAndClose");
		Intent lastIntent = getIntent();
		lastIntent.putExtra(STR_BEZNAL_REZULT, OPLATA_MBK_GOOD_OTVET_CODE);
		lastIntent.putExtra(STR_BEZNAL_CHECK, strCheck + "\n\n");
		lastIntent.putExtra(STR_PAY_INFO, payInfo);
		setResult(RESULT_OK, lastIntent);
		LOG.debug(infoMarker, "setRezultAndClose RESULT_OK");
		mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_FINISH, 100);
	}

	//вызов онлайн оплаты
	private void makeOnlineOplata(long numCheka, long sumKOplate, long idSmeni) {
		LOG.debug(infoMarker, "makeOnlineOplata");
		// Without loaded settings the request is not sent and the QR stays on screen.
		if (responseSuccessSettings == null) {
			LOG.debug(infoMarker, "makeOnlineOplata responseSuccessSettings == null");
			return;
		}
		PaymentOnlineRequest paymentOnlineRequest = new PaymentOnlineRequest(numCheka, sumKOplate, idSmeni);
		LOG.debug(infoMarker, "makeOnlineOplata: onInvoke numCheka=" + numCheka);
		// Only operStarted is set, without the loading dialog, so the customer can see the QR
		// while Close presses are counted.
		operStarted = true;

		ralmedexConnection.sendRequest(paymentOnlineRequest, new ResponseHandler<ResponseSuccessPaymentOnline>() {
			@Override
			public void handleResponseSuccess(ResponseSuccessPaymentOnline responseSuccess) {
				LOG.debug(infoMarker, "makeOnlineOplata paymentOnlineRequest success");
				showMessage(getResources().getString(R.string.termRalmedexOplataGood), 2);
				LOG.debug(infoMarker, "makeOnlineOplata good. sum=" + responseSuccess.getAmount());
				LOG.debug(infoMarker, "makeOnlineOplata good. date=" + responseSuccess.getDate());
				LOG.debug(infoMarker, "makeOnlineOplata good. description=" + responseSuccess.getDescription());
				LOG.debug(infoMarker, "makeOnlineOplata good. transaction=" + responseSuccess.getTransaction());
				LOG.debug(infoMarker, "makeOnlineOplata good. numCheka=" + responseSuccess.getInvoice());
				// Payment info uses status 5, the server session as bank shift, and the caller's
				// shift and program check number.
				String payInfo = RalmedexBeznal.this.getPayInfo(responseSuccess.getTransaction(), String.valueOf(responseSuccess.getInvoice()),
						DateHelper.getDateTimeStrOnDecodedString(responseSuccess.getDate(), ".", ":", 3), (int) responseSuccess.getAmount(),
						responseSuccess.getDescription(), 5, (int) responseSuccess.getSession(), numShift, numChekaProg);
				// Receipt kind 0 gives the online payment header.
				String strCheck = generateCheckStr(0, responseSuccess.getDate(), String.valueOf(idSmeni),
						String.valueOf(responseSuccess.getInvoice()), responseSuccess.getTransaction(), responseSuccess.getAmount(), responseSuccess.getDescription());

				LOG.debug(infoMarker, "payinfo = " + payInfo);
				payInfoToSale = payInfo;
				checkToPrintToSale = strCheck;
				// Delays order the steps: hide the QR at 100 ms, then return the result at 150 ms.
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_QR_INVISIBLE, 100);
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_RESULT_To_SALE, 150);
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError() + "";
				//ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "makeOnlineOplata paymentOnline onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					LOG.debug(infoMarker, "resultCode = RESULT_CANCELED");
					// 409 means the invoice number is already used. The counter moves up and a new
					// QR code is built for it; MSG_RALMEDEX_GENERATE_NEW_QR_CODE resets the buttons
					// and calls prepareOplata with the new numCheka.
					if (errNo == 409) {
						RalmedexBeznal.this.numCheka++;
						LOG.debug(infoMarker, "makeOnlineOplata: onApiError new numCheka=" + RalmedexBeznal.this.numCheka);
						showMessage(getResources().getString(R.string.strPovtor), 3);
						//Генерируем новый QR-код
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_GENERATE_NEW_QR_CODE, 100);
					} else {
						// Other errors restore the buttons at 50 ms and end with an error result
						// at 150 ms.
						showMessage(getResources().getString(R.string.termRalmedexOplataBad), 1);
						showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_OPLATA_DO_FINALLY, 50);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 150);
					}
					//InternetErr
				} else if (response instanceof ResponseInternetError) {
					//обработки события Интернет неактивен
					makeObrabotkaNoInternet(response.getErrNo(), msg);
					// Network failure uses the same 50/150 ms order after the network message.
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_OPLATA_DO_FINALLY, 50);
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 150);
				}
			}
		});
	}

	/**
	 * Restores the screen after an online attempt: hides the QR and client text, re-enables the
	 * payment buttons, clears operStarted and closes an open exit question.
	 */
	private void makeOplataDoFinally() {
		LOG.debug(infoMarker, "makeOnlineOplata: doFinally");
		ImageView ivQR = (ImageView) findViewById(R.id.imageViewQr);
		ivQR.setVisibility(View.INVISIBLE);
		setMsgToClientVisibility(false);
		Button button = (Button) findViewById(R.id.butOplataOnline);
		setColorToBtn(button, getResources().getColor(R.color.white));
		setEnabledToButton(button, true);
		button = (Button) findViewById(R.id.butOplataOffline);
		setEnabledToButton(button, true);
		operStarted = false;
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}

	/**
	 * Builds the receipt text. The typeOperation parameter shadows the field and is a receipt
	 * kind: 0 online, 1 offline, 2 reversal, 3 refund; any other value adds no header. Lines are
	 * centered to numSimv characters.
	 */
	private String generateCheckStr(int typeOperation, String dataCheka, String numShift, String numCh, String numBankCh, long summa, String prinadlezhnost) {
		String strTitleCh = "";
		String strFromESC;

		// Top border: numSimv asterisks, 32 by default.
		strTitleCh = UtilHelper.makeStrOnSimvol("*", numSimv) + "\n";
		switch (typeOperation) {
			case 0: {
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(">", "Онлайн оплата", "<", numSimv);
				break;
			}

			case 1: {
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(">", "Оффлайн оплата", "<", numSimv);
				break;
			}

			case 2: {
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(">", "Операция отмены в текущей смене", "<",  numSimv);
				break;
			}

			case 3: {
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(">", "Возврат по номеру чека и смены", "<", numSimv);
				break;
			}
		}
		strTitleCh = strTitleCh + "\n";
		// The program check number comes from the field, not from a parameter.
		strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "по чеку №" + numChekaProg, " ", numSimv);
		strTitleCh = strTitleCh + "\n";
		strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "ОДОБРЕНО", " ", numSimv);
		strTitleCh = strTitleCh + "\n";
		strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "Дата: " + dataCheka, " ", numSimv);
		strTitleCh = strTitleCh + "\n";
		// An empty shift string omits the shift line, as the offline receipt does.
		if (!numShift.isEmpty()) {
			strTitleCh = strTitleCh + "№ смены (сессии): " + numShift + "\n";
		}
		strTitleCh = strTitleCh + "Документ (UID): " + numCh + "\n";
		// An empty transaction omits the TrID line, as reversal and refund receipts do.
		if (!numBankCh.isEmpty()) {
			strTitleCh = strTitleCh + "Транзакция (TrID): " + numBankCh + "\n";
		}
		strTitleCh = strTitleCh + prinadlezhnost + "\n";

		// Kopecks are shown as currency with two decimals. Example: 12345 gives "123.45", or
		// "123,45" in locales with a decimal comma.
		strFromESC = String.format(Locale.getDefault(), "%.2f", summa / 100.0);
		strTitleCh = strTitleCh + "Сумма: " + strFromESC + "\n";
		strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvol("*", numSimv);
		strTitleCh = strTitleCh + "\n";

		return strTitleCh;
	}

	/**
	 * Устанавливает результат ошибки оплаты и закрывает Activity.
	 *
	 * @param statusResult 1 - RESULT_OK, иначе RESULT_CANCELED
	 */
	private void setErrOplataOtvet(int statusResult) {
		// The extra always carries the error code; statusResult only picks RESULT_OK (1) or
		// RESULT_CANCELED (any other value), and the receipt is set to an empty string.
		LOG.debug(infoMarker, "in setErrOplataOtvet");
		Intent lastIntent = getIntent();
		lastIntent.putExtra(STR_BEZNAL_REZULT, ERR_OPLATA_BEZNAL);
		lastIntent.putExtra(STR_BEZNAL_CHECK, "");

		if (statusResult == 1) {
			setResult(RESULT_OK, lastIntent);
		} else {
			setResult(RESULT_CANCELED, lastIntent);
		}
		//если открыт диалог - обязательно его закрываем
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		LOG.debug(infoMarker, "setRezultAndClose before finish");
		// Finish is queued 50 ms later instead of called directly, so messages already in the
		// queue run first.
		mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_FINISH, 50);
	}

	/**
	 * Оплата оффлайн по отсканированному QR-коду
	 *
	 * @param numCheka номер документа (invoice)
	 * @param sumOplata      сумма в копейках
	 * @param numSmeni      номер смены
	 * @param qrCode отсканированный QR-код
	 */
	private void makeOfflineOplata(long numCheka, long sumOplata, int numSmeni, String qrCode) {
		// Sends the customer's scanned QR with the invoice, sum and shift; on success the receipt
		// and payment info are returned to the caller.
		LOG.debug(infoMarker, "makeOfflineOplata invoice= " + String.valueOf(numCheka) + " amount = " + String.valueOf(sumOplata) + " qr=" + qrCode);
		if (responseSuccessSettings == null) {
			LOG.debug(infoMarker, "makeOfflineOplata responseSuccessSettings == null");
			return;
		}
		// The loading dialog marks the operation as running, which blocks Close until a callback
		// dismisses it.
		showLoadingDialog();

		// Argument order differs from the method's parameters: the QR code comes before the shift.
		PaymentOfflineRequest paymentOfflineRequest = new PaymentOfflineRequest(numCheka, sumOplata, qrCode, numSmeni);

		ralmedexConnection.sendRequest(paymentOfflineRequest, new ResponseHandler<ResponseSuccessPaymentOffline>() {

			@Override
			public void handleResponseSuccess(ResponseSuccessPaymentOffline responseSuccessPaymentOffline) {
				LOG.debug(infoMarker, "makeOfflineOplata paymentOfflineRequest success");
				showMessage(getResources().getString(R.string.termRalmedexOplataGood), 2);
				LOG.debug(infoMarker, "makeOfflineOplata good. sum=" + responseSuccessPaymentOffline.getAmount());
				LOG.debug(infoMarker, "makeOfflineOplata good. date=" + responseSuccessPaymentOffline.getDate());
				LOG.debug(infoMarker, "makeOfflineOplata good. description=" + responseSuccessPaymentOffline.getDescription());
				LOG.debug(infoMarker, "makeOfflineOplata good. transaction=" + responseSuccessPaymentOffline.getTransaction());
				LOG.debug(infoMarker, "makeOfflineOplata good. numCheka=" + responseSuccessPaymentOffline.getInvoice());
				// Payment info takes the sum from the field sumKOplate with bank shift 0, while
				// the receipt below uses the amount from the response.
				String payInfo = RalmedexBeznal.this.getPayInfo(responseSuccessPaymentOffline.getTransaction(), String.valueOf(responseSuccessPaymentOffline.getInvoice()),
						DateHelper.getDateTimeStrOnDecodedString(responseSuccessPaymentOffline.getDate(), ".", ":", 3), (int) sumKOplate,
						responseSuccessPaymentOffline.getDescription(), 5, 0, numShift, numChekaProg);
				// Receipt kind 1 (offline) with an empty shift, so the shift line is omitted.
				String strCheck = generateCheckStr(1, responseSuccessPaymentOffline.getDate(), "",
						String.valueOf(responseSuccessPaymentOffline.getInvoice()), responseSuccessPaymentOffline.getTransaction(),
						responseSuccessPaymentOffline.getAmount(), responseSuccessPaymentOffline.getDescription());

				LOG.debug(infoMarker, "payinfo = " + payInfo);
				payInfoToSale = payInfo;
				checkToPrintToSale = strCheck;
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_RESULT_To_SALE, 50);
			}

			@Override
			public void handleOnExecuted(BaseResponse baseResponse) {
				String msg = baseResponse.getError() + "";
				//если ошибка
				if (baseResponse instanceof ResponseError) {
					int errNo = baseResponse.getErrNo();
					LOG.debug(infoMarker, "activateTerminal activate err: " + String.valueOf(errNo) + " msg: " + msg);
					showMessage(getResources().getString(R.string.termRalmedexOplataBad), 1);
					showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
					LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					//дублирование чека - надо обработать
					if (errNo == 409) {
						RalmedexBeznal.this.numCheka++;
						LOG.debug(infoMarker, "makeOfflineOplata: onApiError new numCheka=" + RalmedexBeznal.this.numCheka);
						saveNumChekaToPrefs(RalmedexBeznal.this.numCheka);
						dismissLoadingDialog();
						showMessage(getResources().getString(R.string.strPovtor), 3);
						//разрешаем оплату для повторного нажатия
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_ENABLE_SALE_FOR_POVTOR, 50);
						return;
					} else {
						// Any other error ends with an error result after 100 ms.
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
					}
					//InternetErr
				} else if (baseResponse instanceof ResponseInternetError) {
					//обработка события Интернет не активен
					makeObrabotkaNoInternet(baseResponse.getErrNo(), msg);
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				}
				// Reached on every path except 409, which dismissed the dialog itself.
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * - Operations API
	 * Завершение смены, в а-ля Z-отчёт (выполняем без лишней проверки)
	 *
	 * @param numSmeni  Номер смены
	 */
	private void makeCloseDay(long numSmeni) {
		// Sends the Z report for the given session; instead of the loading dialog the day-close
		// button is disabled and recolored until the callback.
		if (lib == null) {
			LOG.debug(infoMarker, "makeCloseDay lib=null");
			return;
		}
		Button buttonClose = (Button) findViewById(R.id.butCloseDayRalmedex);
		setColorToBtn(buttonClose, getResources().getColor(R.color.malin_ach));
		setEnabledToButton(buttonClose, false);
		ZReportRequest zReportRequest = new ZReportRequest();
		zReportRequest.setSession(numSmeni);

		ralmedexConnection.sendRequest(zReportRequest, new ResponseHandler<ResponseSuccessZReport>() {
			@Override
			public void handleResponseSuccess(ResponseSuccessZReport responseSuccessZReport) {
				LOG.debug(infoMarker, "makeCloseDay: onSuccess");
				// The report amount is in kopecks and is shown with two decimals, e.g. 250000 as
				// 2500.00.
				int iSumz = responseSuccessZReport.getAmount();
				String zReport = String.format(Locale.getDefault(), "%.2f", iSumz / 100.0);
				showMessage(getResources().getString(R.string.termRalmedexZRep) + " : " + zReport, 2);
				String strTitleCh = UtilHelper.makeStrOnSimvol("*", numSimv) + "\n";
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(">", "Закрытие смены №" + responseSuccessZReport.getSession(), "<", numSimv);
				strTitleCh = strTitleCh + "\n";
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "УСПЕШНО", " ", numSimv);
				strTitleCh = strTitleCh + "\n";
				// The date printed is the device's current date, not a date from the server.
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "Дата: " + DateHelper.getDateStringOnType(0), " ", numSimv);
				strTitleCh = strTitleCh + "\n";
				strTitleCh = strTitleCh + "Документов: " + responseSuccessZReport.getInvoices() + "\n";
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvolSimmetric(" ", "Сумма ИТОГО", " ", numSimv);
				strTitleCh = strTitleCh + "\n";
				// The "online" total prints the same report amount shown in the message above.
				strTitleCh = strTitleCh + "по операциям онлайн: " + String.format(Locale.getDefault(), "%.2f", (responseSuccessZReport.getAmount()) / 100.0);
				strTitleCh = strTitleCh + "\n";
				strTitleCh = strTitleCh + UtilHelper.makeStrOnSimvol("*", numSimv);
				strTitleCh = strTitleCh + "\n";

				// No payment info for a day close; only the report text goes back to the caller.
				payInfoToSale = "";
				checkToPrintToSale = strTitleCh;
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_RESULT_To_SALE, 50);
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError() + "";
				//ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "makeCloseDay err: " + String.valueOf(errNo) + " msg: " + msg);
					showMessage(getResources().getString(R.string.ralmedexCloseDayBad), 1);
					showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);

					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				//InternetErr
				} else if (response instanceof ResponseInternetError) {
					makeObrabotkaNoInternet(response.getErrNo(), msg);
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				}
				// Errors restore the day-close button alongside the queued error result.
				dismissLoadingDialog();
				operStarted = false;
				Button buttonClose = (Button) findViewById(R.id.butCloseDayRalmedex);
				setColorToBtn(buttonClose, getResources().getColor(R.color.white));
				setEnabledToButton(buttonClose, true);
			}
		});
	}

	/**
	 * - Operations API
	 * Делаем запрос на отмену документа invoice по чеку
	 *
	 * @param numCheka UID документа
	 */
	private void makeCancel(final long numCheka) {
		// Asks the server to cancel an invoice, used when the user confirms leaving a running
		// payment.
		if (lib == null) {
			LOG.debug(infoMarker, "makeCancel api=null");
			return;
		}
		LOG.debug(infoMarker, "makeCancel try to operate");
		showLoadingDialog();
		// Built from the parameter, which is final so the callback can use it.
		final InvoiceCancelRequest invoiceCancelRequest = new InvoiceCancelRequest(numCheka);
		ralmedexConnection.sendRequest(invoiceCancelRequest, new ResponseHandler<ResponseSuccess>() {
			@Override
			public void handleResponseSuccess(ResponseSuccess responseSuccess) {
				// The success path shows a message and logs the cancel; it queues no result or
				// finish step.
				LOG.debug(infoMarker, "invoiceCancelRequest success");
				showMessage(getResources().getString(R.string.msgActionCanceled) + " " + getResources().getString(R.string.strCheckNo) + numCheka, 2);
				long sumKop = sumKOplate;
				String dataCheka = DateHelper.getDateStringOnType(0);
				LOG.debug(infoMarker, "makeCancel good. sum=" + sumKop);
				LOG.debug(infoMarker, "makeCancel good. date=" + dataCheka);
				LOG.debug(infoMarker, "makeCancel good. description=" + "Отмена операции");
				LOG.debug(infoMarker, "makeCancel good. transaction=" + "0");
				LOG.debug(infoMarker, "makeCancel good. numCheka=" + invoiceCancelRequest.getInvoice());
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError() + "";
				//ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "activateTerminal activate err: " + String.valueOf(errNo) + " msg: " + msg);
					// Error 409 queries the payment state of the field numCheka through
					// MSG_RALMEDEX_CHECK_ALREADY_PAID; the return skips the dismissal and the
					// error result.
					if (errNo == 409) {
						LOG.debug(infoMarker, "makeCancel  handleOnExecuted ERR_ALREADY_EXISTS numCheka=" + RalmedexBeznal.this.numCheka);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_CHECK_ALREADY_PAID, 50);
						return;
					} else {
						showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
						LOG.debug(infoMarker, "makeCancel cancel onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					}
					//InternetErr
				} else if (response instanceof ResponseInternetError) {
					makeObrabotkaNoInternet(response.getErrNo(), msg);
				}
				// Other outcomes close the dialog and end with an error result after 100 ms.
				dismissLoadingDialog();
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
			}
		});
	}

	/**
	 * - Operations API
	 * Отмена операции (reversal)
	 *
	 * @param numCheckTerminal номер документа (invoice)
	 * @param sumCheck  сумма чека
	 * @param numTermCard номер исходного чека на терминале (reference)
	 * @param numShift  номер смены
	 */
	private void makeReversal(long numCheckTerminal, long sumCheck, long numTermCard, long numShift) {
		// Reverses the original terminal check for the given sum; the second request argument is
		// passed as null.
		if (lib == null) {
			LOG.debug(infoMarker, "makeReversal lib=null");
			return;
		}
		LOG.debug(infoMarker, "makeReversal invoice=" + numCheckTerminal + " amount=" + sumCheck + " reference=" + numTermCard + " session=" + numShift);
		showLoadingDialog();
		ReversalRequest requestRefund = new ReversalRequest(numCheckTerminal, null, sumCheck, numTermCard, numShift);

		ralmedexConnection.sendRequest(requestRefund, new ResponseHandler<ResponseSuccess>() {
			@Override
			public void handleResponseSuccess(ResponseSuccess success) {
				LOG.debug(infoMarker, "makeReversal: onSuccess good");
				showMessage(getResources().getString(R.string.msgVQrFullOplata) +
						" " + getResources().getString(R.string.strCheckNo) + numCheckTerminal, 2);

				long sumKop = sumKOplate;
				String dataCheka = DateHelper.getDateStringOnType(0);
				LOG.debug(infoMarker, "makeReversal good. sum=" + sumKop);
				LOG.debug(infoMarker, "makeReversal good. date=" + dataCheka);
				LOG.debug(infoMarker, "makeReversal good. description=" + "Отмена операции");
				LOG.debug(infoMarker, "makeReversal good. transaction=" + "0");
				LOG.debug(infoMarker, "makeReversal good. numCheka=" + numCheckTerminal);
				// Payment info uses status 7 with the field shift as both bank and program shift;
				// it is only logged, as payInfoToSale is cleared below.
				String payInfo = RalmedexBeznal.this.getPayInfo("", String.valueOf(numCheckTerminal),
						dataCheka, (int) sumKop, "Отмена операции", 7, (int) RalmedexBeznal.this.numShift, (int) RalmedexBeznal.this.numShift, (int) RalmedexBeznal.this.numChekaProg);
				// Receipt kind 2 with an empty transaction, so the TrID line is omitted.
				String strCheck = generateCheckStr(2, dataCheka, String.valueOf(RalmedexBeznal.this.numShift), String.valueOf(numCheckTerminal), "",
						sumKop, "Отмена операции");
				LOG.debug(infoMarker, payInfo);
				payInfoToSale = "";
				checkToPrintToSale = strCheck;
				mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_RESULT_To_SALE, 50);
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError() + "";
				//если ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					showMessage(getResources().getString(R.string.termRalmedexReversalBad), 1);
					LOG.debug(infoMarker, "makeReversal onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					//дублирование чека - надо обработать
					if (errNo == 409) {
						numCheka++;
						LOG.debug(infoMarker, "makeReversal: onApiError new numCheka=" + numCheka);
						saveNumChekaToPrefs(numCheka);
						showMessage(getResources().getString(R.string.strPovtorReturn), 3);
						dismissLoadingDialog();
						return;
					} else {
						// Other reversal errors end with an error result after 100 ms.
						showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
					}
					//InternetErr
				} else if (response instanceof ResponseInternetError) {
					makeObrabotkaNoInternet(response.getErrNo(), msg);
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				}
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * - Operations API
	 * Возврат (refund)
	 *
	 * @param numCheckTerminal номер документа (invoice)
	 * @param sumCheck  сумма чека
	 * @param numTermCard номер исходного чека на терминале (reference)
	 * @param numShift  номер смены
	 */
	private void makeRefund(final long numCheckTerminal, long sumCheck, final long numTermCard, long numShift) {
		// Refunds against the original terminal check; unlike reversal, success calls
		// setRezultAndClose directly, so the payment info is returned.
		if (lib == null) {
			LOG.debug(infoMarker, "makeRefund api=null");
			return;
		}
		LOG.debug(infoMarker, "makeRefund invoice=" + numCheckTerminal + " amount=" + sumCheck + " reference=" + numTermCard + " session=" + numShift);

		showLoadingDialog();

		// The second argument is null, as in the reversal request.
		RefundRequest refundRequest = new RefundRequest( numCheckTerminal, null, sumCheck, numTermCard, numShift);
		ralmedexConnection.sendRequest(refundRequest, new ResponseHandler<ResponseSuccess>() {
			@Override
			public void handleResponseSuccess(ResponseSuccess success) {
				LOG.debug(infoMarker, "makeRefund: onSuccess good");
				showMessage(getResources().getString(R.string.refundQr) +
						" " + getResources().getString(R.string.strCheckNo) + numCheckTerminal, 2);

				long sumKop = sumKOplate;
				String dataCheka = DateHelper.getDateStringOnType(0);
				LOG.debug(infoMarker, "makeRefund good. sum=" + sumKop);
				LOG.debug(infoMarker, "makeRefund good. date=" + dataCheka);
				LOG.debug(infoMarker, "makeRefund good. description=" + "Отмена операции");
				LOG.debug(infoMarker, "makeRefund good. transaction=" + "0");
				LOG.debug(infoMarker, "makeRefund good. numCheka=" + numCheckTerminal);

				// Status 7 and the field shift as both bank and program shift, as for a reversal.
				String payInfo = getPayInfo("", String.valueOf(numCheckTerminal),
						dataCheka, (int) sumKop, "Отмена операции", 7, RalmedexBeznal.this.numShift, RalmedexBeznal.this.numShift, numChekaProg);
				String strCheck = generateCheckStr(3, dataCheka, String.valueOf(RalmedexBeznal.this.numShift), String.valueOf(numCheckTerminal), "",
						sumKop, "Отмена операции");

				LOG.debug(infoMarker, payInfo);
				setRezultAndClose(strCheck, payInfo);
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				String msg = response.getError() + "";
				//если ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					showMessage(getResources().getString(R.string.termRalmedexRefundBad), 1);
					LOG.debug(infoMarker, "makeRefundl onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					//дублирование чека - надо обработать
					if (errNo == 409) {
						numCheka++;
						LOG.debug(infoMarker, "makeRefund: onApiError new numCheka=" + RalmedexBeznal.this.numCheka);
						saveNumChekaToPrefs(RalmedexBeznal.this.numCheka);
						showMessage(getResources().getString(R.string.strPovtorRefund), 3);
						dismissLoadingDialog();
						return;
					} else {
						showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo) + " : " + msg, 5);
						mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
					}
					//InternetErr
				} else if (response instanceof ResponseInternetError) {
					makeObrabotkaNoInternet(response.getErrNo(), msg);
					mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
				}
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * Empty string when no key is stored; an empty key sends startup through activation.
	 */
	private String getPrivateKeyFromPrefs() {
		return  SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_private_key", "");
	}

	private String getTermNumberFromPrefs() {
		return SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_terminal_number", "");
	}

	private String getActivationCodeFromPrefs() {
		return SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_activation_code", "");
	}

	/**
	 * Allowed flags are stored as strings; a missing key yields "0", read as false.
	 */
	private boolean getOnlineAllowedFromPrefs() {
		return UtilHelper.getBoolValueOnStringWithDef(SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_online_allowed", "0"), false);
	}

	private boolean getOfflineAllowedFromPrefs() {
		return UtilHelper.getBoolValueOnStringWithDef(SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_offline_allowed", "0"), false);
	}

	private boolean getRefundAllowedFromPrefs() {
		return UtilHelper.getBoolValueOnStringWithDef(SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_refund_allowed", "0"), false);
	}

	private boolean getReversalAllowedFromPrefs() {
		return UtilHelper.getBoolValueOnStringWithDef(SharedPrefsHelper.getStringValueFromSettings(mSetSandyInfo,
				"ralmedex_reversal_allowed", "0"), false);
	}

	//получение из файла настроек значения типа операции
	private int getTypeOperFromPrefs() {
		// Defaults to 1 (payment) when no type was saved.
		return SharedPrefsHelper.getIntValueFromSettings(mSetSandyInfo,
				"ralmedex_last_type_operation", 1);
	}

	//получение текущего номера чека из настроек
	private long getNumChekaFromPrefs() {
		// If no counter is stored, the current field value is returned, so the field is left
		// unchanged.
		return SharedPrefsHelper.getLongValueFromSettings(mSetSandyInfo,
				"ralmedex_num_check_current", numCheka);
	}

	//сохранить приватный ключ в настройках приложения
	private boolean savePrivateKeyInPrefs(String key) {
		// Returns the helper's save result; callers here ignore it.
		LOG.debug(infoMarker, "savePrivateKeyInPrefs for save privateKey");
		return SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo,
				"ralmedex_private_key", key, "", 1);
	}

	/**
	 * Each of the four flags is written even if an earlier write fails; true only when all four
	 * succeeded.
	 */
	private boolean saveAllowedParamsToPrefs(boolean isAllowedOnline, boolean isAllowedOffline,
	                                         boolean isAllowedRefund, boolean isAllowedReversal) {
		LOG.debug(infoMarker, "saveAllowedParamsToPrefs");

		boolean resOnline = SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo,
				"ralmedex_online_allowed", UtilHelper.getBoolStringValue(isAllowedOnline), "0", 1);
		boolean resOffline = SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo,
				"ralmedex_offline_allowed", UtilHelper.getBoolStringValue(isAllowedOffline), "0", 1);
		boolean resRefund = SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo,
				"ralmedex_refund_allowed", UtilHelper.getBoolStringValue(isAllowedRefund), "0", 1);
		boolean resReversal = SharedPrefsHelper.saveStrValToPrefs(mSetSandyInfo,
				"ralmedex_reversal_allowed", UtilHelper.getBoolStringValue(isAllowedReversal), "0", 1);
		return resOnline && resOffline && resRefund && resReversal;
	}

	/**
	 * Copies saved flags, type and counter into the fields; runs on resume and after the counter
	 * is advanced.
	 */
	private void getTerminalParamsFromPrefs() {
		onlineAllowed = getOnlineAllowedFromPrefs();
		offlineAllowed = getOfflineAllowedFromPrefs();
		refundAllowed = getRefundAllowedFromPrefs();
		reversalAllowed = getReversalAllowedFromPrefs();
		typeOperation = getTypeOperFromPrefs();
		numCheka = getNumChekaFromPrefs();
	}

	/**
	 * Format 0 calls Toast directly and so must run on the UI thread; other formats go through
	 * runOnUiThread, so callbacks may use them from any thread.
	 */
	private void showMessage(final String msg, final int showFormat) {
		LOG.debug(infoMarker, "msg=" + msg);
		if (showFormat == 0) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					UtilHelper.displayToast(getApplicationContext(), msg, showFormat, Toast.LENGTH_SHORT);
				}
			});
		}
	}

	/**
	 * Encodes text as a square QR bitmap sized to the screen: 500 px by default, or 75% of the
	 * screen width on screens under 500 px wide.
	 */
	private Bitmap textToImageEncode(String text) throws WriterException {
		BitMatrix matrix;
		int realWidth = DeviceHelper.getScreenWidthInPixels(this);
		LOG.debug(infoMarker, "textToImageEncode realWidth = " + realWidth);
		// The ratio only feeds the log line below.
		double koefficient_ratio = 500.0/realWidth;
		LOG.debug(infoMarker, "textToImageEncode ratio for 500 = " + String.format(Locale.getDefault(), "%.2f", koefficient_ratio));
		//значение по умолчанию
		int scale_width_real = 500;
		//если разрешение меньше 500 пикселей - уменьшаем в 0.75 раз
		if (realWidth < 500) {
			// Example: a 480 px wide screen gives 480 × 0.75 = 360 px.
			scale_width_real = (int)UtilHelper.rRoundTo(realWidth * 0.75, 0);
		}
		// An IllegalArgumentException from the encoder returns null; a WriterException is thrown
		// to the caller, and the QrCode task catches it.
		try {
			matrix = new MultiFormatWriter().encode(
					text,
					BarcodeFormat.QR_CODE,
					scale_width_real, scale_width_real, null);
		} catch (IllegalArgumentException illegalargumentexception) {
			return null;
		}
		int bitMatrixWidth = matrix.getWidth();
		int bitMatrixHeight = matrix.getHeight();
		// One ARGB value per module, black for set bits and white otherwise, row by row.
		int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
		for (int y = 0; y < bitMatrixHeight; y++) {
			int offset = y * bitMatrixWidth;
			for (int x = 0; x < bitMatrixWidth; x++) {
				pixels[offset + x] = matrix.get(x, y) ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white);
			}
		}
		// ARGB_4444 keeps the bitmap small; the QR only needs black and white.
		Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
		bitmap.setPixels(pixels, 0, scale_width_real, 0, 0, bitMatrixWidth, bitMatrixHeight);
		return bitmap;
	}

	/**
	 * Encodes the QR text off the UI thread, then shows the image and starts the online payment
	 * request.
	 */
	class QrCode extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Looked up when the task is constructed, which happens on the UI thread in prepareOplata.
		 */
		Button btnClose = (Button) findViewById(R.id.butCloseRalmedex);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LOG.debug(infoMarker, "QrCode AsyncTask onPreExecute");
			// The Close button is hidden while encoding runs and shown again in onPostExecute.
			btnClose.setVisibility(View.INVISIBLE);
		}
		@Override
		protected Bitmap doInBackground(String... strings) {
			LOG.debug(infoMarker, "QrCode AsyncTask doInBackground");
			Bitmap bitmap = null;
			try {
				// Any exception is logged and leaves a null bitmap.
				bitmap = textToImageEncode(strings[0]);
			} catch (Exception e) {
				LOG.debug(infoMarker, "QrCode AsyncTask TextToImageEncode exception");
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			LOG.debug(infoMarker, "QrCode AsyncTask onPostExecute");
			btnClose.setVisibility(View.VISIBLE);
			ImageView ivQR = (ImageView) findViewById(R.id.imageViewQr);

			try {
				ivQR.setImageBitmap(bitmap);
			} catch (Exception e) {
				LOG.debug(infoMarker, "QrCode setImageBitmap exception");
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			}

			// Only with a bitmap is the QR shown and the payment request sent; a null bitmap sends
			// no request.
			if (bitmap != null) {
				ivQR.setVisibility(View.VISIBLE);
				setMsgToClientVisibility(true);
				makeOnlineOplata(numCheka, sumKOplate, numShift);
			}
			// Closes the dialog opened in prepareOplata, whether or not encoding succeeded.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Sets the text color of a non-null button; the parameter takes any color value.
	 */
	private void setColorToBtn(Button button, int colorWhite) {
		if (button != null) {
			button.setTextColor(colorWhite);
		}
	}

	/**
	 * Expects a non-null button from this layout.
	 */
	private void setEnabledToButton(Button button, boolean enabled) {
		button.setEnabled(enabled);
	}

	/**
	 * Оплата оффлайн - запуск сканирования QR-кода
	 */
	private void prepareOfflineOplata() {
		// Colors the offline button and disables both payment buttons, then opens a scanner; the
		// scanned code returns in onActivityResult.
		Button button = (Button) findViewById(R.id.butOplataOffline);
		setColorToBtn(button, getResources().getColor(R.color.malin_ach));

		button = (Button) findViewById(R.id.butOplataOnline);
		setEnabledToButton(button, false);
		button = (Button) findViewById(R.id.butOplataOffline);
		setEnabledToButton(button, false);

		LOG.debug(infoMarker, "showScanCamera");
		// Devices whose model name contains "dolphin 70e" use ReadCodeFromScanner instead of the
		// camera scanner.
		if (DeviceHelper.getModelName().toLowerCase().contains("dolphin 70e")) {
			Intent intent = new Intent(this, ReadCodeFromScanner.class);
			// Mode 3 is sent to the scanner, and onActivityResult accepts a result only if it
			// returns "3" in the same extra.
			intent.putExtra("ScanFromCamera_Is_QR_Ralmedex", 3);
			startActivityForResult(intent, REQUEST_SCAN_CAMERA);
		} else {
			Intent intent = new Intent(this, ScanFromCamera.class);
			// Scanner options come from the map with defaults: autofocus on, flash off, dynamic
			// focus off, aspect tolerance 0.6.
			intent.putExtra("ScanFromCamera_NEED_AUTOFOCUS", UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, "ScanAutoFocus", true));
			intent.putExtra("ScanFromCamera_NEED_FLASH", UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, "ScanFlash", false));
			intent.putExtra("ScanFromCamera_NEED_DynamicFocus", UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, "ScanDynamicFocus", false));
			intent.putExtra("ScanFromCamera_Aspect_tolerance", UtilHelper.getFloatValueOnKeyWithMapCheck(scanParams, "ScanTolerance", 0.6f));
			intent.putExtra("ScanFromCamera_Is_QR_Ralmedex", 3);
			startActivityForResult(intent, REQUEST_SCAN_CAMERA);
		}
	}

	/**
	 * Clears and refills the scan option map from the scanner preferences, storing the string
	 * defaults below for missing keys.
	 */
	private void loadScanParams() {
		if (scanParams.size() > 0) {
			scanParams.clear();
		}
		SharedPrefsHelper.setStringValueToMapFromSettings(mSetScanParams, scanParams, "ScanAutoFocus", "1");
		SharedPrefsHelper.setStringValueToMapFromSettings(mSetScanParams, scanParams, "ScanFlash", "0");
		SharedPrefsHelper.setStringValueToMapFromSettings(mSetScanParams, scanParams, "ScanDynamicFocus", "0");
		SharedPrefsHelper.setStringValueToMapFromSettings(mSetScanParams, scanParams, "ScanTolerance", "0.6");
	}

	/**
	 * Handles only the scan request: a valid Ralmedex-mode result starts the offline payment, and
	 * a cancel re-enables the payment buttons.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent paramIntent) {
		//Здесь проверяем тип запроса
		//если пришел запрос на сканирование камерой
		LOG.debug(infoMarker, "onActivityResult _request_ = " + requestCode + ", result: " + resultCode);
		if (requestCode == REQUEST_SCAN_CAMERA) {
			//если результат Ок
			if (resultCode == RESULT_OK) {
				LOG.debug(infoMarker, "REQUEST_SCAN_CAMERA RESULT_OK");
				//получаем все Экстра из paramIntent и присваиваем их переменным
				if (paramIntent == null) {
					LOG.debug(infoMarker, "paramIntent==null");
					showMessage(getResources().getString(R.string.ralmedexQrCodeErr), 5);
					return;
				}
				if (paramIntent.hasExtra("ScanFromCamera_Result")) {
					String strGetQ = paramIntent.getStringExtra("ScanFromCamera_Result");
					LOG.debug(infoMarker, "onActivityResult otvet QR = " + strGetQ);
					String strIsRalmedex = paramIntent.getStringExtra("ScanFromCamera_Is_QR_Ralmedex");
					// Both the mode and the code must be present and non-empty, and the mode must
					// equal "3". Example: mode "3" with code "abc" proceeds; mode "1" shows the
					// error.
					if (strIsRalmedex == null || strGetQ == null) {
						showMessage(getResources().getString(R.string.ralmedexQrCodeErr), 5);
						LOG.debug(infoMarker, "onActivityResult mode Ralmedex not found or qr is empty");
					} else {
						if (strIsRalmedex.isEmpty() || strGetQ.isEmpty() || !strIsRalmedex.equals(String.valueOf(3))) {
							showMessage(getResources().getString(R.string.ralmedexQrCodeErr), 5);
							LOG.debug(infoMarker, "onActivityResult mode Ralmedex not found or qr is empty");
						} else {
							// Check parameters are saved before the request, as for online
							// payment, so a restart can detect this invoice.
							saveCheckParamsToPrefs(numCheka, numChekaProg, numShift, typeOperation);
							makeOfflineOplata(numCheka, sumKOplate, numShift, strGetQ);
						}
					}
				}
				//если результат отмена
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling the scan shows the error message and re-enables both payment buttons.
				LOG.debug(infoMarker, "REQUEST_SCAN_CAMERA RESULT_CANCELED");
				showMessage(getResources().getString(R.string.ralmedexQrCodeErr), 5);
				enableSaleForPovtor();
			}
		}
	}

	/**
	 * Only the offline button's color is restored, since prepareOfflineOplata recolored only that
	 * button.
	 */
	private void enableSaleForPovtor() {
		Button button = (Button) findViewById(R.id.butOplataOffline);
		setColorToBtn(button, getResources().getColor(R.color.white));

		button = (Button) findViewById(R.id.butOplataOnline);
		setEnabledToButton(button, true);
		button = (Button) findViewById(R.id.butOplataOffline);
		setEnabledToButton(button, true);
	}

	//сохранение данных для активного чека
	private void saveCheckParamsToPrefs(long numCheka, int numChekProg, int numShift, int typeOperation) {
		LOG.debug(infoMarker, "saveCheckParamsToPrefs numCheka = " + String.valueOf(numCheka) + " numChProg=" +
				numChekProg + " numShift=" + numShift);
		// The invoice is written both as the last check and as the current counter.
		SharedPreferences.Editor editor = mSetSandyInfo.edit();
		try {
			editor.putLong("ralmedex_last_num_check", numCheka);
			editor.putLong("ralmedex_num_check_current", numCheka);
			editor.putInt("ralmedex_last_num_prog_check", numChekProg);
			editor.putInt("ralmedex_last_num_shift", numShift);
			editor.putInt("ralmedex_last_type_operation", typeOperation);
		} catch(Exception e) {
			LOG.debug(infoMarker, "saveCheckParamsToPrefs exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
		try {
			// commit writes synchronously, so the values are on disk before the next step reads
			// them.
			editor.commit();
		} catch(Exception e) {
			LOG.debug(infoMarker, "saveCheckParamsToPrefs apply");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
	}

	//сохраняем тип операции в настройках приложения (нужно для правильного определения)
	private void saveTypeOperationToPrefs(int typeOperation) {
		// Called from checkAlreadyPaidDoFinally so queued steps that reload the type from
		// preferences see the value just set.
		LOG.debug(infoMarker, "saveTypeOperationToPrefs typeOperation=" + typeOperation);
		SharedPreferences.Editor editor = mSetSandyInfo.edit();
		try {
			editor.putInt("ralmedex_last_type_operation", typeOperation);
		} catch (Exception e) {
			LOG.debug(infoMarker, "saveTypeOperationToPrefs exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
		try {
			editor.commit();
		} catch (Exception e) {
			LOG.debug(infoMarker, "saveTypeOperationToPrefs commit");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
	}

	//сохраняем текущий номер чека (документа Сэнди)
	private void saveNumChekaToPrefs(long numCheka) {
		// Stores only the current counter; the last-check keys are left unchanged.
		LOG.debug(infoMarker, "saveNumChekaToPrefs numCheka=" + numCheka);
		SharedPreferences.Editor editor = mSetSandyInfo.edit();
		try {
			editor.putLong("ralmedex_num_check_current", numCheka);
		} catch (Exception e) {
			LOG.debug(infoMarker, "saveNumChekaToPrefs exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
		try {
			editor.commit();
		} catch (Exception e) {
			LOG.debug(infoMarker, "saveTypeOperationToPrefs commit");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		}
	}

	//получение строки информации об оплате
	private String getPayInfo(String numCard, String numBankCh, String dateBankCh, int iSummInKop, String namePay,
							  int statusDoc, int bankShift, int progShift, int progNumCheka) {
		// Fills a pay info object and serializes it; auth code and RRN are empty, transCode is 0
		// and tOplata is 5; callers pass statusDoc 5 for payments and 7 for reversal or refund.
		PayInfoClass pic = new PayInfoClass();
		pic.numCard = numCard;
		pic.authCode = "";
		pic.rrnCode = "";
		pic.numBankCh = numBankCh;
		pic.dateBankCh = dateBankCh;
		pic.iSummInKop = iSummInKop;
		pic.namePay = namePay;
		pic.statusDoc = statusDoc;
		pic.transCode = 0;
		pic.tOplata = 5;
		pic.bankShift = bankShift;
		pic.progShift = progShift;
		pic.progNumCheka = progNumCheka;
		return pic.getPayInfoStrFromAllParams();
	}

	/**
	 * Метод для проверки существующей оплаты в системе
	 * если что-то не нравится в отличии от терминала - показываем сообщение и присваиваем numCheka +=1
	 */
	private void checkAlreadyPaid(final long numCh, final int progShift, final int progNumCh, final int bankShift) {
		// Queries the server state of invoice numCh and decides whether to return an existing
		// payment, switch to refund or reversal, advance the counter or end with an error.
		if (lib == null) {
			LOG.debug(infoMarker, "checkAlreadyPaid lib=null");
			return;
		}
		LOG.debug(infoMarker, "in checkAlreadyPaid numCh=" + String.valueOf(numCh));
		showLoadingDialog();
		// The request is keyed only by the invoice number; the shift and program check number are
		// used for the returned payment info.
		InvoiceGetRequest invoiceGetRequest = new InvoiceGetRequest(numCh);
		LOG.debug(infoMarker, "in checkAlreadyPaid invoiceGetRequest start sendRequest numCh=" + String.valueOf(numCh));
		ralmedexConnection.sendRequest(invoiceGetRequest, new ResponseHandler<ResponseSuccessInvoiceGet>() {
			@Override
			public void handleResponseSuccess(ResponseSuccessInvoiceGet response) {
				LOG.debug(infoMarker, "checkAlreadyPaid invoiceGetRequest success");
				showMessage(getResources().getString(R.string.zaprChParamsQrGood), 3);
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh sum=" + response.getAmount());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh date=" + response.getDate());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh description=" + response.getDescription());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh transaction=" + response.getTransaction());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh numCheka=" + response.getInvoice());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh isCancelable=" + response.isCancelable());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh Reversible=" + response.getReversible());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh Refundable=" + response.getRefundable());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh Refunded=" + response.getRefunded());
				LOG.debug(infoMarker, "checkAlreadyPaid lastCh Reversed=" + response.getReversed());

				// paid=true
				if (response.getPaid()) {
					LOG.debug(infoMarker, "checkAlreadyPaid lastCh paid = true");
					if (typeOperation == 1) {
						// A paid invoice with a different sum belongs to another sale: the counter
						// is advanced and the note stays visible in the third client line.
						if (response.getAmount() != RalmedexBeznal.this.sumKOplate) {
							LOG.debug(infoMarker, "checkAlreadyPaid type Sale sumKOplate not equal paid check with num " + response.getInvoice());
							String strShowToUser = getResources().getString(R.string.msgRalmedexAtt) + " #UID: " + response.getInvoice()
									+ " ";
							strShowToUser = strShowToUser + getResources().getString(R.string.strItogoSum) +
									String.format(Locale.getDefault(), "%.2f", response.getAmount() / 100.0);
							showMessage(strShowToUser, 1);

							addNumChAndContinueWork();

							TextView textView = (TextView) findViewById(R.id.tViewMsgToClientForQr3);
							textView.setText(strShowToUser);
							setVisibilityToTextView(true, findViewById(R.id.tViewMsgToClientForQr3));
							checkAlreadyPaidDoFinally();
							return;
						} else {
							    // Same sum means this sale was already paid, so the result is
							    // built from the server's data without charging again.
							    String payInfo = getPayInfo(response.getTransaction(), String.valueOf(response.getInvoice()),
							    	DateHelper.getDateTimeStrOnDecodedString(response.getDate(), ".", ":", 3),
							    	(int) response.getAmount(), response.getDescription(), 5,
							    	bankShift, progShift, progNumCh);
						    String cType = response.getType();
						    int typeCh = 0;
						    // The server type decides the receipt header: "offline" gives kind 1,
						    // anything else kind 0.
						    if (cType.equals("offline")) {
							    typeCh = 1;
						    }
						    String strCheck = RalmedexBeznal.this.generateCheckStr(typeCh, response.getDate(),
								    String.valueOf(bankShift), String.valueOf(response.getInvoice()), response.getTransaction(),
								    response.getAmount(), response.getDescription());
						    LOG.debug(RalmedexBeznal.infoMarker, "payInfo=" + payInfo);
						    showMessage(getResources().getString(R.string.chAlreadyPaid), 2);
						    payInfoToSale = payInfo;
						    checkToPrintToSale = strCheck;
						    mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_RESULT_To_SALE, 50);
						}
					}
					if (typeOperation == 2 || typeOperation == 3) {
						// Remaining amount that can still be returned. Example: paid 10000,
						// refunded 3000, reversed 0 leaves 7000; a requested 8000 ends with an
						// error.
						long sumToRefundAlready = response.getAmount() - response.getRefunded() - response.getReversed();
						if (RalmedexBeznal.this.sumKOplate > sumToRefundAlready) {
							checkAlreadyPaidDoFinally();
							showMessage(getResources().getString(R.string.msgRalmedexRevOrRef), 1);
							mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
							return;
						}
						//если чек можно только возвратить
						if (response.getRefundable() > 0) {
							if (response.getRefundable() >= RalmedexBeznal.this.sumKOplate) {
								//делаем автоматически тип операции = возврат (если сумма меньше или равна возможной для возврата)
								typeOperation = 3;
								LOG.debug(infoMarker, "checkAlreadyPaid type is refund now sum cheka=" + String.valueOf(RalmedexBeznal.this.sumKOplate) +
										" possible to refund=" + response.getRefundable());
								LOG.debug(infoMarker, "checkAlreadyPaid typeOperation=" + String.valueOf(typeOperation));
								// The save must come before addNumChAndContinueWork and
								// MSG_RALMEDEX_SET_TEXT_REFUND: both queued steps reload
								// typeOperation from prefs, and without the save they would
								// restore the old type.
								checkAlreadyPaidDoFinally();
								//добавляем + 1 к номеру чека и продолжаем работу
								addNumChAndContinueWork();
								mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_TEXT_REFUND, 100);
								return;
							} else {
								// Refundable but less than requested: the message shows the check
								// total and the refundable remainder, then ends with an error.
								LOG.debug(infoMarker, "checkAlreadyPaid sum to refund not enough! sum cheka=" + String.valueOf(RalmedexBeznal.this.sumKOplate) +
										" possible to refund=" + response.getRefundable());
								checkAlreadyPaidDoFinally();
								String refundSum = getResources().getString(R.string.msgRalmedexReversal) + " #UID: " + response.getInvoice()
										+ " ";
								refundSum = refundSum + getResources().getString(R.string.strItogoSum) +
										String.format(Locale.getDefault(), "%.2f", response.getAmount() / 100.0);
								refundSum = refundSum + " " + getResources().getString(R.string.msgRalmedexRefundOst) + ": ";
								refundSum = refundSum +
										String.format(Locale.getDefault(), "%.2f", response.getRefundable() / 100.0);
								showMessage(refundSum, 1);
								mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
								return;
							}
							//проверяем, можно ли отменить чек
						} else if (response.getReversible() > 0) {
							// When only reversal is possible and it covers the sum, the type
							// switches to 2, is saved, and the button is relabeled.
							if (response.getReversible() >= RalmedexBeznal.this.sumKOplate) {
								typeOperation = 2;
								LOG.debug(infoMarker, "checkAlreadyPaid type is reverse now sum cheka=" + String.valueOf(RalmedexBeznal.this.sumKOplate) +
										" possible to reverse=" + response.getReversible());
								LOG.debug(infoMarker, "checkAlreadyPaid typeOperation=" + String.valueOf(typeOperation));
								checkAlreadyPaidDoFinally();
								//добавляем + 1 к номеру чека и продолжаем работу
								addNumChAndContinueWork();
								mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_TEXT_REVERSE, 100);
								return;
							} else {
								LOG.debug(infoMarker, "checkAlreadyPaid sum to reverse not enough! sum cheka=" + String.valueOf(RalmedexBeznal.this.sumKOplate) +
										" possible to reverse=" + response.getReversible());
								checkAlreadyPaidDoFinally();
								String reverseSum = getResources().getString(R.string.msgRalmedexReversal) + " #UID: " + response.getInvoice()
										+ " ";
								reverseSum = reverseSum + getResources().getString(R.string.strItogoSum) +
										String.format(Locale.getDefault(), "%.2f", response.getAmount() / 100.0) + " ";
								reverseSum = reverseSum + " " + getResources().getString(R.string.msgRalmedexRevOst) + ": ";
								reverseSum = reverseSum +
										String.format(Locale.getDefault(), "%.2f", response.getReversible() / 100.0);
								showMessage(reverseSum, 1);
								mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
								return;
							}
						} else {
							// Neither refundable nor reversible: the activity ends with an error.
							showMessage(getResources().getString(R.string.msgRalmedexRevOrRef), 1);
							mHandler.sendEmptyMessageDelayed(MSG_RALMEDEX_SET_ERR_OPLATA, 100);
						}
					}
				}
				//paid = false - платеж не проходил
				else {
					// An unpaid invoice also moves the counter to the next number.
					LOG.debug(infoMarker, "checkAlreadyPaid lastCh paid = false");
					LOG.debug(infoMarker, "checkAlreadyPaid new numCheka=" + numCheka);
					//добавляем новое значение чека
					addNumChAndContinueWork();
				}
			}

			@Override
			public void handleOnExecuted(BaseResponse response) {
				LOG.debug(infoMarker, "checkAlreadyPaid handleOnExecuted");
				String msg = response.getError() + "";
				//если ошибка
				if (response instanceof ResponseError) {
					int errNo = response.getErrNo();
					LOG.debug(infoMarker, "checkAlreadyPaid onApi err: " + String.valueOf(errNo) + " msg: " + msg);
					showMessage(getResources().getString(R.string.strError) + ": " + String.valueOf(errNo)
							+ " : " + msg, 5);
					LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					// Codes 609 and 709 are only logged; any other code also shows a message.
					// Every ResponseError then advances the counter and continues.
					if (errNo == 609 || errNo == 709) {
						if (errNo == 609) {
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError ERR_INVOICE_CANCELED_BY_TERMINAL new numCheka=" + numCheka);
						}
						if (errNo == 709) {
							LOG.debug(infoMarker, "getTerminalSettings getAppSettings onApiError ERR_OPERATION_NOT_AUTHORIZED_BY_ISSUER new numCheka=" +
									numCheka);
						}
					} else {
						String strInfo = getResources().getString(R.string.strCheckInfo) + " с UID: "+ numCh + " " + getResources().getString(R.string.strError) + ": "
								+  String.valueOf(errNo) + " : ";
						showMessage(strInfo + msg, 3);
					}
					LOG.debug(infoMarker, "checkAlreadyPaid cancel onApiError: " + String.valueOf(errNo) + " msg: " + msg);
					addNumChAndContinueWork();
					//InternetErr
				} else if (response instanceof ResponseInternetError) {
					//обработки события Интернет не активен
					makeObrabotkaNoInternet(response.getErrNo(), msg);
				}

				// Runs for every error response, closing the dialog and saving the current type.
				checkAlreadyPaidDoFinally();
			}
		});
	}

	/**
	 * Ends a check step by closing the loading dialog and saving typeOperation, which later steps
	 * read from preferences.
	 */
	private void checkAlreadyPaidDoFinally() {
		LOG.debug(infoMarker, "checkAlreadyPaid doFinally");
		dismissLoadingDialog();
		LOG.debug(infoMarker, "checkAlreadyPaid typeOperation=" + typeOperation);
		saveTypeOperationToPrefs(typeOperation);
	}

	//диалог вопроса - выйти ли из операции (для оплаты выполняется Cancel по этому чеку)
	private void showVoprosExit() {
		// A non-cancelable yes/no dialog: for a payment, Yes cancels the invoice on the server;
		// for other types it ends with an error result.
		AlertDialog.Builder builder = new AlertDialog.Builder(RalmedexBeznal.this, R.style.CustomAlertDialogStyle);
		builder.setCancelable(false);
		String titleQuest = getResources().getString(R.string.msgQuestion);

		setTextOnTitleDialog(builder, titleQuest, 3.0f);
		LinearLayout linLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linLayoutParam.setMargins(3, 3, 3, 3);
		DialogsHelper.setDialogLinearLayoutParams(linLayout, getResources().getColor(R.color.medium2_gray));
		String strShowMsg = getResources().getString(R.string.msgOnExitRalmedex);
		addObrTextToDialogWithStyle(linLayout, strShowMsg, 3.0f,
				R.style.shadoweffectRedText, 25, 25);

		builder.setView(linLayout);
		//ответ - Да
		builder.setPositiveButton(getResources().getString(R.string.msgYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only a payment sends a cancel request; other types exit at once with the
						// error code and RESULT_OK.
						if (typeOperation == 1) {
							//вызвать Cancel
							makeCancel(numCheka);
						} else {
							setErrOplataOtvet(1);
						}
					}
				}
		);
		//ответ - Нет
		builder.setNegativeButton(getResources().getString(R.string.msgNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						showMessage(getResources().getString(R.string.msgActionCanceled), 3);
						// No restores the orientation sensor that was disabled when the dialog
						// opened; the operation keeps running.
						DeviceHelper.enableOrientSensor(RalmedexBeznal.this);
					}
				}
		);
		// The dialog is not shown while paused; when shown it is kept in currentDialog so onPause
		// and later steps can dismiss it.
		if (!isOnPauseSignaled) {
			currentDialog = builder.show();
			DeviceHelper.disableOrientSensor(this);
		}
	}

	/**
	 * Adds a styled, centered text view filling the dialog layout; the font size is given in
	 * millimetres and converted to pixels.
	 */
	private void addObrTextToDialogWithStyle(LinearLayout linLayout, String textShow, float fontSizeInMm,
	                                         int styleId, int marginTop, int marginBtm) {
		TextView textView = new TextView(this);
		DialogsHelper.setTextOnDialogParamsWithStyle(this, textView, styleId, textShow,
				getResources().getColor(R.color.medium2_gray),
				DeviceHelper.getPixelHeightFromMm(this, fontSizeInMm), Gravity.CENTER);
		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linParams.topMargin = marginTop;
		linParams.bottomMargin = marginBtm;
		//добавляем текст на LinLayout
		linLayout.addView(textView, linParams);
	}

	//заголовок диалога с параметрами по умолчанию
	private void setTextOnTitleDialog(AlertDialog.Builder builder, String titleText, float fontSizeInMm) {
		// Default title: centered, text color -1, dark blue background and 10 px padding on each
		// side.
		setTextOnTitleDialogWithParams(builder, titleText, fontSizeInMm, Gravity.CENTER, -1,
				getResources().getColor(R.color.dark_blue), 10, 10, 10, 10);
	}

	private void setTextOnTitleDialogWithParams(AlertDialog.Builder builder, String titleText, float fontSizeInMm,
	                                            int gravity, int textColor, int backColor,
	                                            int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		// The custom title view replaces the builder's standard title.
		TextView textView = new TextView(this);
		DialogsHelper.setTitleDialogParams(textView, titleText, backColor, paddingLeft, paddingTop, paddingRight,
				paddingBottom, gravity, textColor, DeviceHelper.getPixelHeightFromMm(this, fontSizeInMm));
		builder.setCustomTitle(textView);
	}

	/**
	 * Handler для отложенного выполнения действий
	 */
	private static Handler mHandler;
	//init Ralmedex api
	private final static int MSG_RALMEDEX_INIT_MANAGER = 0;
	//init terminal params (activation)
	private final static int MSG_RALMEDEX_INIT_PARAMS = 1;
	// get terminal settings from server
	private final static int MSG_GETTING_TERMINAL_SETTINGS = 2;
	// read terminal params from prefs
	private final static int MSG_RALMEDEX_GET_TERMINAL_PARAMS = 3;
	//finishing
	private final static int MSG_RALMEDEX_FINISH = 4;
	//make new QR-code
	private final static int MSG_RALMEDEX_GENERATE_NEW_QR_CODE = 5;
	//set error on procedure
	private final static int MSG_RALMEDEX_SET_ERR_OPLATA = 6;
	//SET Result_OK and closing
	private final static int MSG_RALMEDEX_SET_RESULT_To_SALE = 7;
	//make check if the payment is processed
	private final static int MSG_RALMEDEX_CHECK_ALREADY_PAID = 8;
	//set qr-code invisible
	private final static int MSG_RALMEDEX_SET_QR_INVISIBLE = 9;
	//set sale button enabled when went by repeat
	private final static int MSG_RALMEDEX_ENABLE_SALE_FOR_POVTOR = 10;
	//set refund text in button when refund allowed
	private final static int MSG_RALMEDEX_SET_TEXT_REFUND = 11;
	//set reverse text in button when reverse allowed
	private final static int MSG_RALMEDEX_SET_TEXT_REVERSE = 12;
	//set buttons enabled (do finally) for repeat after error on payment
	private final static int MSG_RALMEDEX_OPLATA_DO_FINALLY = 13;

	//маркеры и логгер
	private static String infoMarkerText = "Info";
	private static String noteMarkerText = "NOTE!";
	private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
	/**
	 * Logger built when the class loads: logs go to the log directory on storage with file name
	 * "armCassa" and a 1MB size setting.
	 */
	private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
			"armCassa", "1MB", "r.m.a.Ralmedex");

	/**
	 * Static, so it outlives the activity; initApi sets or clears it together with lib, so a
	 * non-null lib means a connection was built.
	 */
	private static RalmedexConnection ralmedexConnection;
	/**
	 * The request methods test this field before sending; it is null until initApi succeeds and is
	 * cleared when construction fails.
	 */
	private static SimpleSecurityLib lib;
}
