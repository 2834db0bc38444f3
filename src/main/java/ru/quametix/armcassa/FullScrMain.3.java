package ru.quametix.armcassa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.CheckInfoClass;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.RegInfoClass;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Holds the cash desk state in static fields, so every instance of this screen and every caller
 * shares one copy of the parameters, registration data and current check.
 */
public class FullScrMain extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {

	public static GlobalParamsClass globalParams;
	public static RegInfoClass regInfo;
	public static CheckInfoClass checkInfo;
	public static SharedPreferences mSetRegInfo;
	public static SharedPreferences mSetGlobalParams;
	public static SharedPreferences mSetCheckInfo;
	/**
	 * Created when the class loads, so infoMarkerText must already hold its value at that point.
	 */
	private static Marker infoMarker = MarkerFactory.getMarker(FullScrMain.infoMarkerText);
	/**
	 * Starts as null, so it must be assigned before any read or layout method below runs, since
	 * they all log through it.
	 */
	private static Logger LOG = null;


	/**
	 * Loads the persisted counters into globalParams. globalParams and mSetGlobalParams must be
	 * assigned first. Counters without a stored value restart at 1, while the good and error check
	 * tallies restart at 0.
	 */
	public static void readGlobalParams() {
		if (mSetGlobalParams.contains("smenaNum")) {
			globalParams.smenaNum = mSetGlobalParams.getInt("smenaNum", 1);
		} else
			globalParams.smenaNum = 1;
		if (mSetGlobalParams.contains("numCheck")) {
			globalParams.numCheck = mSetGlobalParams.getInt("numCheck", 1);
			// The value is logged only when it was actually stored. A first run with no saved
			// number logs nothing.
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
        // Stored as a long, so whatever writes this key must use putLong. SharedPreferences throws
        // ClassCastException when the stored type differs from the getter.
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

	/**
	 * Restores the check in progress. mContext is needed only to get the default cashier name when
	 * none is stored.
	 */
	public static void readCheckInfo(Context mContext) {

		// The type fields are kept as strings and parsed here. A stored non-numeric value makes
		// Integer.valueOf throw NumberFormatException and aborts the whole restore.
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
		// The default is true, unlike the other flags, so a missing key counts as the copy already
		// printed.
		checkInfo.bCopyCheckPrinted = SharedPrefsHelper
				.getBoolValueFromSettings(mSetCheckInfo, "bCopyCheckPrinted", true);
		checkInfo.sumAvans = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumAvans", "0");
		checkInfo.sumKredit = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumKredit", "0");
		checkInfo.sumVstrPredst = SharedPrefsHelper
				.getStringValueFromSettings(mSetCheckInfo, "sumVstrPredst", "0");
	}

	/**
	 * Loads the registration data into regInfo. Any key that is absent becomes an empty string, 0
	 * or false, so a fresh install reads as unregistered.
	 */
	public static void readRegInfo() {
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

	/**
	 * Opens the settings screen. Its result comes back with request code 30, which the result
	 * handler must match.
	 */
	private void displaySharedPreferences() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 30);
	}

	/**
	 * A duration of 0 shows a short system toast. Any other value is passed to
	 * UtilHelper.displayToast. Either way the text is also logged.
	 */
	private void showMessage(String message, int duration) {
        if (duration == 0)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        else
		    UtilHelper.displayToast(getApplicationContext(), message, duration, 0);
        LOG.debug(infoMarker, message);
	}

	/**
	 * Sizes the five menu buttons to fill the screen height. There are four-millimetre strips for
	 * the info bar, fixed millimetre gaps, and side margins that depend on orientation.
	 * Millimetres become pixels as dpi * mm * 10 / 254, since 25.4 mm is one inch. At 320 dpi the
	 * 4 mm strip is 320 * 40 / 254 = 50 px.
	 */
	private void makeButtonsNotEnable() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int width;
		int height;

		width = outMetrics.widthPixels;
		height = outMetrics.heightPixels;

		// высота информационной полосы: 4 мм в пикселях
		int infoFrameHeight = (int) (outMetrics.densityDpi * 4.0 * 10.0 / 254.0);

		TypedValue tv = new TypedValue();

		// Stays 0 when the theme defines no actionBarSize, so the buttons then start at the top of
		// the screen.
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
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
			LOG.debug(infoMarker, String.valueOf(actionBarHeight));
		}

		// определим ориентацию дисплея
		int widthButton; // боковой отступ кнопок в пикселях
		// Integer math with the multiplication done before the division keeps the fraction until
		// the final step. At 320 dpi the side margin is 15 * 320 * 10 / 254 = 188 px in landscape
		// and 5 * 320 * 10 / 254 = 62 px in portrait.
		if (UtilHelper.isLandscapeMode(this))
			widthButton = 15 * outMetrics.densityDpi * 10 / 254;
		else
			widthButton = 5 * outMetrics.densityDpi * 10 / 254;

		int divider;

		if (UtilHelper.isLandscapeMode(this)) {
			divider = 2;
		} else {
			divider = 4;
		}

		// 5 кнопок и 6 промежутков по divider мм
		int heightButton = (height - actionBarHeight - infoFrameHeight
				- (int) (divider * outMetrics.densityDpi * 10 / 254.0) * 6) / 5;

		// The spacing is recomputed from the truncated button height, so the rounding remainder
		// goes into the gaps. Example in portrait at 320 dpi with a 1920 px height, a 112 px
		// action bar and a 50 px strip: one gap is 50 px. The button height is (1920 - 112 - 50 -
		// 300) / 5 = 291, and the spacing is (1920 - 112 - 50 - 1455) / 6 = 50.
		int spaceLinesBetweenButton = (height - actionBarHeight - infoFrameHeight
				- heightButton * 5) / 6;

		int topMargin;
		int bottomMargin;
		// Each gap is split between the bottom margin of one button and the top margin of the
		// next. With the 50 px spacing from the example, both margins are 25 px.
		topMargin = (int) (spaceLinesBetweenButton / 2);
		bottomMargin = (int) topMargin;

		int leftMargin; // левая граница кнопок
		int rightMargin; // правая граница кнопок
		leftMargin = (int) (widthButton);
		rightMargin = (int) (widthButton);

		// установим параметры для каждой кнопки
		setButtonParams(R.id.btn_RasOper, width - leftMargin - rightMargin,
				heightButton, leftMargin,
				actionBarHeight + infoFrameHeight / 2 + spaceLinesBetweenButton, leftMargin,
				bottomMargin);

		// The middle buttons use only the half-gap margins. The first button's top also carries
		// the action bar, half of the strip and a full gap, which adds up to 187 px in the
		// example.
		setButtonParams(R.id.btn_Sprav, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin, bottomMargin);

		setButtonParams(R.id.btn_ViewCh, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,bottomMargin);

		setButtonParams(R.id.btn_Nastr, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,bottomMargin);

		// The last button carries a full gap plus half of the strip below it, which mirrors the
		// first. In the example the total used is 1917 of 1920 px.
		setButtonParams(R.id.btn_Exit, width - leftMargin - rightMargin,
				heightButton, leftMargin, topMargin, leftMargin,
				spaceLinesBetweenButton + infoFrameHeight / 2);

	}

	/**
	 * ResId must name a Button in the current content view, otherwise findViewById returns null.
	 * The margins take effect only when the parent is a LinearLayout.
	 */
	private void setButtonParams(int ResId, int Width, int Height,
			int LeftMargin, int TopMargin, int RightMargin, int BottomMargin) {
		Button tmpBtn = findViewById(ResId);

		LinearLayout.LayoutParams parms =  new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(LeftMargin, TopMargin,RightMargin,  BottomMargin);
		tmpBtn.setLayoutParams(parms);
		// getLayoutParams returns the params object just set, so these exact sizes replace
		// WRAP_CONTENT at the next layout pass.
		tmpBtn.getLayoutParams().height = Height;
		tmpBtn.getLayoutParams().width = Width;
		tmpBtn.setEnabled(true);
	}
}
