/*
 * Drives a cash register through the MoebiusFE driver from one shared instance: it creates the
 * driver, registers connection callbacks that keep status flags current, and turns a list of text
 * lines into driver calls. printCheck is the entry point for printing. It reads device state,
 * splits the first line at "$@$" into a header and an extra line, opens a shift when the document
 * type needs one, and then dispatches on typeCheka to sale or return, reports, cash orders, text
 * documents or fiscal-storage queries. Each routine returns an int: 0 for a finished or skipped
 * document, -125 for a cancelled one, and anything else as an error code, with driver error bytes
 * converted by GetErrorCode. The last receipt number and total pass back and forth through
 * GlobalParamsClass. Call set_Context, then connectToKkmDrv, then connectZebra, and only then
 * printCheck.
 */
package ru.quametix.armcassa.kkm;

import android.content.Context;

import com.ixdatix.DateTimeFE;
import com.ixdatix.FSLastDoc;
import com.ixdatix.KKMInfoStateData;
import com.ixdatix.MbsChannel;
import com.ixdatix.MoebiusFE;
import com.ixdatix.PaymentSt;
import com.ixdatix.ResultAsArray;
import com.ixdatix.ResultAsString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.CheckSostav;
import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.progclass.FfdAgentClass;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.MetricsKkmClass;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteFormatLine1AddClass;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Only one instance exists, reached through getInstance, so every field below is shared by all
 * callers. No method here is synchronized.
 */
public class Zebra54 {

	private static String infoMarkerText = "Info";
	private static String noteMarkerText = "NOTE!";
	/**
	 * Log records use infoMarker for progress messages and noteMarker for stack traces.
	 */
	private static  Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static  Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
	/**
	 * LOG is declared before INSTANCE, so this null initializer runs first and the constructor,
	 * called from INSTANCE's initializer, then sets the real logger. If INSTANCE were declared
	 * above this line, class setup would reset LOG to null after the constructor had run.
	 */
	private static Logger LOG = null;

	private static final Zebra54 INSTANCE = new Zebra54();

	/**
	 * Set through set_Context before connectToKkmDrv, which passes it to the MoebiusFE
	 * constructor.
	 */
	private Context appContext;
	/**
	 * Null until connectToKkmDrv creates it; the same object is then reused. printCheck treats a
	 * null driver as no connection and returns 5.
	 */
	private MoebiusFE moebius;
	/**
	 * Set true only by isZebra54CheckConnection when the driver reports state 100. It is cleared
	 * by a failed check, by disconnectZebra, and by printCheck when the driver is null.
	 */
	private boolean Zebra54Connected;
	/**
	 * Set true only by disconnectZebra. It is cleared by connectZebra and by a successful
	 * connection check.
	 */
	private boolean Zebra54DisConnected;

	/**
	 * Width of a receipt line in characters. printLineOnPrinter wraps longer text, and separator
	 * lines and centred lines are built to this width.
	 */
	private final int numSimvStr = 44;
	/**
	 * Width used to centre the four header lines in changeZebraHeader.
	 */
	private final int numSimvStrForClishe = 39;
	private int fZ54docNumberBegin = 0;
	
	/**
	 * Set to true by disconnectZebra; inside this class it is read only through its getter.
	 */
	private boolean needToBreakSignaled;
	/**
	 * printCheck resets this flag at its start, so only a request made while a receipt or text
	 * document is printing takes effect. It is checked after each receipt item and before each
	 * text line.
	 */
	private boolean needAutoOtmena;
	/**
	 * isConnecting and isDisConnecting follow the driver's MbsChannel callbacks: each start
	 * callback sets its own flag, and the finish callbacks clear both.
	 */
	private boolean isConnecting;
	private boolean isDisConnecting;

	/**
	 * Cleared at the start of printCheck and again just before dispatch. Setting it through
	 * set_TimeOutDetected while items are being added cancels the receipt after the current item.
	 */
	private boolean timeOutDetected;

	/**
	 * Message log kept newest first and bounded by logAdd.
	 */
	private String logForSave;

	/**
	 * Last value returned by moebius.isConnected(); 100 is the only value treated as connected.
	 */
	private int moebiusState;
	private String btAddr;

	/**
	 * Taken from the device state's NumShift on every printCheck call that reaches dispatch.
	 */
	private int cassaShiftNum;
	/**
	 * cassaChNum and sumChKkmInKop are copied from GlobalParamsClass by keepChNumAndSum after a
	 * sale, a return or a Z report.
	 */
	private int cassaChNum;
	private int sumChKkmInKop;
	/**
	 * Filled by getNepDoc (document type 36).
	 */
	private int fz54docnumber;
	/**
	 * Filled by getDateFirstNepDoc (document type 40).
	 */
	private String fz54dateFirstDoc;

	/**
	 * When true, printDocInfo prints a shift and receipt number line right after a sale or return
	 * is opened.
	 */
	private boolean needToPrintDocInfo;

	/**
	 * Digits only, taken from the device state's FubNum during printCheck.
	 */
	private String serialNumKkm;
	private String modelNameKkm;

	/**
	 * Set only when this class opens a shift itself in printCheck.
	 */
	private String dtOfOpenShift;
	private String dtOfKkm;

	/**
	 * Private, so getInstance is the only way to get the object. The constructor runs once, during
	 * class initialization.
	 */
	private Zebra54() {
		// construct object
		LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),"armCassa","1MB","r.m.a.Zebra54");
		LOG.debug(noteMarker, "getLogger Zebra54 OK");

		Zebra54Connected = false;
		Zebra54DisConnected = false;

		logForSave = "";

		moebiusState = 0;
		btAddr = "";

		cassaShiftNum = 0;
		// Starts at 1, unlike the other counters. keepChNumAndSum overwrites it after the first
		// sale, return or Z report.
		cassaChNum = 1;
		sumChKkmInKop = 0;
		fz54docnumber = 0;
		fz54dateFirstDoc = "";

		needToPrintDocInfo = false;

		serialNumKkm = "";
		modelNameKkm = "";

		dtOfOpenShift = "";
		dtOfKkm = "";
	}

	public static Zebra54 getInstance() {
		return INSTANCE;
	}

	public boolean get_Zebra54Connected() {
		return Zebra54Connected;
	}

	public boolean get_Zebra54DisConnected() {
		return Zebra54DisConnected;
	}

	public boolean get_isConnecting() { return isConnecting; }

	public void set_isConnecting(boolean _isConnecting) { isConnecting = _isConnecting; }

	public boolean get_isDisConnecting() { return isDisConnecting; }

	public boolean get_needToBreakSignaled() { return needToBreakSignaled; }

	public void set_needToBreakSignaled(boolean _needToBreakSignaled) { needToBreakSignaled = _needToBreakSignaled; }

	public void set_needAutoOtmena(boolean _needAutoOtmena) {
		needAutoOtmena = _needAutoOtmena;
	}

	public void set_needToPrintDocInfo(boolean _needToPrintDocInfo) {
		needToPrintDocInfo = _needToPrintDocInfo;
	}

	/**
	 * Shift number from the last printCheck call that got past the shift checks; it keeps its old
	 * value when printCheck returned earlier.
	 */
	public int get_Zebra54ShiftNumber() { return cassaShiftNum;	}

	public int get_Zebra54CheckNumber() {
		return cassaChNum;
	}

	public int get_Zebra54SumChKkmInKop() { return sumChKkmInKop;	}

	public int get_Zebra54fz54docnumber() { return fz54docnumber;	}
	public String get_Zebra54fz54dateFirstDoc() { return fz54dateFirstDoc;	}

	public String get_serialNumKkm() { return serialNumKkm;	}
	public String get_modelNameKkm() { return modelNameKkm;	}

	public int get_MoebiusState() { return moebiusState;	}

	/**
	 * The receipt item loop in printSaleOrReturn reads this flag after each item. printCheck
	 * clears it, so it has effect only when set during printing.
	 */
	public void set_TimeOutDetected(boolean _timeOutDetected) {
		timeOutDetected = _timeOutDetected;
		if (timeOutDetected) {
			LOG.debug(infoMarker, "timeOutDetected = true");
		} else {
			LOG.debug(infoMarker, "timeOutDetected = false");
		}
	}

	public String get_dtOfOpenShift() { return dtOfOpenShift; }

	public String get_dtOfKkm() { return dtOfKkm; }

	/**
	 * Must be called before connectToKkmDrv; a driver created without it gets a null context.
	 */
	public void set_Context(Context ctx) {
		appContext = ctx;
	}

	/**
	 * The request is passed on only when a driver exists and a connection has been confirmed;
	 * otherwise nothing happens.
	 */
	public void setUnexpectedDisconnect() {
		if (moebius != null) {
			if (Zebra54Connected) {
				moebius.setUnexpectedDisconnect();
				LOG.debug(infoMarker, "Make state setUnexpectedDisconnect");
			}
		}
	}

	/**
	 * Creates the driver on the first call and sets its log directories, debug mode and callback
	 * on every call. It returns false only when the MoebiusFE constructor throws IOException. It
	 * returns true in every other case, including when callback registration throws or the version
	 * query fails.
	 */
	public boolean connectToKkmDrv(boolean isDebug) throws Exception {
		// The path is used only in the log message below.
		File path = FileHelper.getDirSdPath(FileHelper.DirLog);
		try {
			if (moebius == null) {
				LOG.debug(infoMarker, "driverZ54 == null");
				// Later calls reuse this object, so the connection and callback stay with one
				// driver.
				moebius = new MoebiusFE(appContext);
			} else {
				LOG.debug(infoMarker, "driverZ54 == not null");
			}
		} catch (IOException ioException) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ioException));
			LOG.debug(infoMarker, "--- GetInstance fail ---");
			return false;
		}

		if (moebius != null) {
			LOG.debug(infoMarker, "--- GetInstance good ---");

			// The driver writes its own logs under these directory names; isDebug controls how
			// much it writes.
			moebius.setLogRootDir("ArmCassaObmen");
			moebius.setLogSubDir("Logs");
			moebius.setDebug(isDebug);
			LOG.debug(infoMarker, "Path to Zebra54Logs =" + path.getAbsolutePath());

			try {
				// The callbacks keep isConnecting and isDisConnecting in step with the driver's
				// connect and disconnect phases. A finished connect also refreshes the connected
				// state.
				moebius.setMbsChannelCallback(new MbsChannel() {
					@Override
					public void onMbsConnectStart(int connectionId) {
						LOG.debug(infoMarker, "callBack ConnectStart");
						isConnecting = true;
						isDisConnecting = false;
					}

					@Override
					public void onMbsConnectFinish(int connectionId) {
						LOG.debug(infoMarker, "callBack ConnectFinish");
						isConnecting = false;
						isDisConnecting = false;
						// The connection result is only known at this point, because connectZebra
						// returns before the link is up. This refresh sets Zebra54Connected and
						// moebiusState.
						isZebra54CheckConnection();
					}

					@Override
					public void onMbsDisconnectStart(int connectionId) {
						LOG.debug(infoMarker, "callBack DisConnectStart");
						isConnecting = false;
						isDisConnecting = true;
					}

					@Override
					public void onMbsDisconnectFinish(int connectionId) {
						LOG.debug(infoMarker, "callBack DisConnectFinish");
						isConnecting = false;
						isDisConnecting = false;
					}
				});
			}
			catch (Exception el) {
				el.printStackTrace();
			}
		} else {
			LOG.debug(infoMarker, "--- MoebiusFE == null ---");
		}

		// print information param
		try {
			// Used only for logging; a failure here does not change the result.
			String drvVer = moebius.getVersion();
			LOG.debug(infoMarker, "driver ver = " + drvVer);
		} catch (Exception e) {
			LOG.debug(infoMarker, "moebius.getVersion() exception");
		}

		return true;
	}
    
	/**
	 * The state flags are set to disconnected even when the driver call throws, so callers see the
	 * same state either way.
	 */
	public void disconnectZebra() {
		// Set before the driver call, so the signal is already visible while the disconnect is in
		// progress.
		needToBreakSignaled = true;
		try {
			if (moebius != null) {
				LOG.debug(infoMarker, "begin Disconnect");
				moebius.disconnect();
				LOG.debug(infoMarker, "Disconnect good");
			} else {
				LOG.debug(infoMarker, "moebius = null no Disconnect available");
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			LOG.debug(infoMarker, "Disconnect exception");
		}

		Zebra54Connected = false;
		Zebra54DisConnected = true;
	}
	
	/**
	 * Needs connectToKkmDrv first, because moebius is used without a null check. It only starts
	 * the connection: true means the address was accepted and the asynchronous search began, not
	 * that the device is connected. The outcome arrives through the MbsChannel callbacks.
	 */
	public boolean connectZebra(String btAddrIn) throws Exception {
		try {
			LOG.debug(infoMarker,"init connect to device on MAC: "+btAddrIn);
			// Stored before the driver call, so it holds the requested address even when
			// initFromAddress fails.
			btAddr = btAddrIn;
			moebius.initFromAddress(btAddrIn);

		} catch (IOException ioException) {
				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ioException));
				LOG.debug(infoMarker, "--- Connect fail ---");
				return false;
		}
		try {
			// An interrupted search is only logged; the method still returns true.
			moebius.getAllDevicesAsync();
		} catch (InterruptedException e) {
			LOG.debug(infoMarker, "Connect getAllDevicesAsync exception ---");
		}

		Zebra54DisConnected = false;
		return true;
	}

	/**
	 * Asks the driver for its connection state and updates Zebra54Connected and moebiusState. It
	 * returns true on every path, so callers read the outcome from those fields. With no driver,
	 * nothing changes.
	 */
	public boolean isZebra54CheckConnection() {
		if (moebius != null) {
			try {
				moebiusState = moebius.isConnected();
				LOG.debug(infoMarker, "Zebra state connect after = " + String.valueOf(moebiusState));
				// Any value other than 100, or an exception, counts as not connected. Only state
				// 100 also clears the disconnect flags.
				if (moebiusState != 100) {
					LOG.debug(infoMarker, "--- no Zebra connect---");
					Zebra54Connected = false;
				} else {
					LOG.debug(infoMarker, "--- Connect good---");
					Zebra54Connected = true;
					Zebra54DisConnected = false;
					isDisConnecting = false;
				}
			} catch (Exception e) {
				LOG.debug(infoMarker, "isConnected exception");
				Zebra54Connected = false;
			}
		} else {
			LOG.debug(infoMarker, "moebius = null in isConnected");
		}
		return true;
	}
     
	/**
	 * Builds the newest-first log in logForSave. When the old text is longer than 8192 characters,
	 * it is cut to its first 4096, the newest part, before the new line goes in front. For
	 * example, a 9000-character log plus a 10-character message becomes 4096 + 11 = 4107
	 * characters.
	 */
	private void logAdd(String msg) {
    	String newStr;
    	String text = logForSave;
    	newStr = msg + "\n";
    	
    	if (text.length() > 8192) {
    		text = text.substring(0, 8192 / 2);
    	}
    	
    	logForSave = newStr + text;
		LOG.debug(infoMarker, "progress value = " + msg);
	}

	/**
	 * Checks the connection and device, parses the header line and sends the request to one
	 * routine chosen by typeCheka. Returns before dispatch: 5 for no connection or a driver
	 * exception while reading state, a mapped code for a driver error, CheckBufferPust for an
	 * empty list or a header with no "$@$" after its first character, CheckBufferMainLineEmpty for
	 * an empty first line, 10 for a shift older than 24 hours, 53 for a report with a closed
	 * shift, and UnknownTypeCh for a type outside 1 to 51.
	 */
	public int printCheck(ArrayList<String> arrCheckStr, Map<String, String> kkmParams, GlobalParamsClass globalParams) {
		// returns 0 on success, otherwise an error code
		LOG.debug(infoMarker, "PrintCheck 1");

		// Both cancel flags are cleared here, so a request left over from an earlier document
		// never cancels this one.
		needAutoOtmena = false;
		timeOutDetected = false;

		byte err = 0;

		if (moebius == null) {
			LOG.debug(infoMarker, "driverZ54 == null");
			Zebra54Connected = false;
		}
		if (Zebra54Connected) {
			MetricsKkmClass metricsKkmCh;
			metricsKkmCh = null;
			LOG.debug(infoMarker, "kkmGetKKMInfoState");
			KKMInfoStateData stateDataKKM = new KKMInfoStateData();
			try {
				// Flag 0 fills stateDataKKM. Its State bit 0 decides the shift branch below, and
				// its NumShift and FubNum are stored before dispatch.
				err = moebius.kkmGetKKMInfoState((byte) 0, stateDataKKM);
				if (err != 0) {
					int errCode = GetErrorCode(err);
					LOG.debug(infoMarker, "kkmGetKKMInfoState err=" + String.valueOf(err));
					return errCode;
				}
			} catch (Exception e) {
				return 5;
			}

			ResultAsString stringResult = new ResultAsString();
			try {
				// Registration data is read here only for the organisation's INN.
				err = moebius.kkmGetKKMInfoReg(stringResult);
				if (err != 0) {
					int errCode = GetErrorCode(err);
					LOG.debug(infoMarker, "kkmGetKKMInfoReg err=" + String.valueOf(err));
					return errCode;
				}
			} catch (Exception e) {
				return 5;
			}

			// Only digits are kept. An empty result is logged and the document still prints.
			String innOrg = StringHelper.removeNonDigitsFromStr(stringResult.getINN());
			if (!innOrg.isEmpty()) {
				LOG.debug(infoMarker, "inn = " + innOrg);
				if (innOrg.length() == 10) {
					// A 10-digit INN gets two trailing spaces to reach 12 characters; for example
					// "1234567890" becomes "1234567890  ". innOrg goes on to printSaleOrReturn,
					// which compares it with the receipt-level supplier INN.
					innOrg = innOrg + "  ";
					LOG.debug(infoMarker, "inn added with 2 spaces and # for visibility = " + innOrg + "#");
				}
			} else {
				LOG.debug(infoMarker, "innOrg is empty!");
			}


			if (arrCheckStr.size() == 0) {
				LOG.debug(infoMarker, "size = 0");
				return ErrorsClass.CheckBufferPust; // пустой массив строк на печать
			}

			try {
				// The reset runs before any document is started. A driver error returns its mapped
				// code, and an exception returns 502.
				err = moebius.kkmResetCheck();
				if (err != 0) {
					int errCode = GetErrorCode(err);
					LOG.debug(infoMarker, "kkmResetCheck err=" + String.valueOf(err));
					return errCode;
				}
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				return 502;
			}

			if (arrCheckStr.size() == 0) {
				LOG.debug(infoMarker, "size = 0");
				return ErrorsClass.CheckBufferPust; // пустой массив строк на печать
			}

			String strForXE = "";
			if (arrCheckStr.size() > 0) {
				strForXE = arrCheckStr.get(0);
			} else {
				return ErrorsClass.CheckBufferMainLineEmpty;
			}

			if (strForXE.isEmpty()) {
				return ErrorsClass.CheckBufferMainLineEmpty;
			}

			// The separator must come after at least one character. For "HEAD$@$ADD", the header
			// is "HEAD" and the extra line is "ADD". A separator at index 0 leaves sepIdx at 0 and
			// is treated as missing.
			int sepIdx = 0;
			if (strForXE.contains("$@$")) {
				sepIdx = strForXE.indexOf("$@$");
			}

			if (sepIdx > 0) {
				String strCheckXTE = strForXE.substring(0, sepIdx);
				String strCheckAddLine1 = strForXE.substring(sepIdx + 3);
				XteFormatClass xteInfo = getXteInfo(strCheckXTE);

				if (xteInfo == null) {
					return ErrorsClass.UnknownTypeCh;
				} else {
					// The receipt parameters are built from the header and the extra line
					// together. Every case below reads them.
					metricsKkmCh = getChParamsFromXteHead(xteInfo, getXteAddInfo(strCheckAddLine1));

					// The cashier number is brought into the range 1 to 255 before it is passed to
					// kkmOpenShift and the cash orders.
					metricsKkmCh.numCassira = getNumCassira(metricsKkmCh.numCassira);

					LOG.debug(infoMarker, "dRubSkidka = " + String.format(Locale.getDefault(), "%.2f", metricsKkmCh.skRubNaCheck));
					String NameCassira;

					// The cashier name is cut to 24 characters before kkmOpenShift receives it;
					// printSaleOrReturn gets the same shortened name.
					if (metricsKkmCh.nameCassira.length() <= 24) {
						NameCassira = metricsKkmCh.nameCassira;
					} else {
						NameCassira = metricsKkmCh.nameCassira.substring(0, 24);
					}

					// lowest state bit set: shift is already open
					byte chEx = (byte) (stateDataKKM.State & 1);

					// The shift is open. A second state read with a different flag gives the
					// shift's opening date and time for the 24-hour check.
					if (chEx != 0) {
						LOG.debug(infoMarker, "kkmGetKKMInfoState for 24 hour");
						KKMInfoStateData stateDataKKMAllFuncAvailable = new KKMInfoStateData();
						try {
							err = moebius.kkmGetKKMInfoState((byte) 0b01000000, stateDataKKMAllFuncAvailable);
							if (err != 0) {
								int errCode = GetErrorCode(err);
								LOG.debug(infoMarker, "kkmGetKKMInfoState err=" + String.valueOf(err));
								return errCode;
							}
						} catch (Exception e) {
							return 5;
						}

						try {
							short year = stateDataKKMAllFuncAvailable.Year;
							byte month = stateDataKKMAllFuncAvailable.Month;
							byte day = stateDataKKMAllFuncAvailable.Day;
							byte hour = stateDataKKMAllFuncAvailable.Hour;
							byte min = stateDataKKMAllFuncAvailable.Min;
							int sec = 0;

							// Seconds are always 0, because only minutes come from the device.
							String strDT = DateHelper.getDTOnDateParams(day, month, year, hour, min, sec, ".", ":");

							// An all-zero date or the INN 8888888888 skips the 24-hour check, and
							// the document is printed anyway.
							if ((strDT.equals("00.00.00 00:00:00")) || (innOrg.trim().equals("8888888888"))) {
								LOG.debug(infoMarker, "strDT or inn bad info. Ignoring.");
							} else {
								LOG.debug(infoMarker, "Smena opened in " + strDT);

								boolean resSmenaOver24h = DateHelper.checkSmenaOver24(strDT);

								// When the shift is older than 24 hours, only types 3 (X report),
								// 4 (Z report) and 10 (text document) are allowed; any other type
								// returns 10.
								if (resSmenaOver24h) {
									if ((metricsKkmCh.typeCheka != 3) && (metricsKkmCh.typeCheka != 4) && (metricsKkmCh.typeCheka != 10)) {
										LOG.debug(infoMarker, "SmenaOver24Hour");
										return 10;
									}
								} else {
									LOG.debug(infoMarker, "DayAlreadyOpened");
								}
							}
						} catch (Exception e) {
							LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
							return 501;
						}
					} else {
						try {
							// The shift is closed: types 3, 4 and 41 need an open shift and return
							// 53.
							if ((metricsKkmCh.typeCheka == 3) || (metricsKkmCh.typeCheka == 4) || (metricsKkmCh.typeCheka == 41)) {
								return 53;
							}

							LOG.debug(infoMarker, "DayNotOpened");

							// Only these types open a shift: sales, returns, cash orders and
							// correction receipts. Any other type goes to dispatch with the shift
							// still closed.
							if ((metricsKkmCh.typeCheka == 1) || (metricsKkmCh.typeCheka == 2) || (metricsKkmCh.typeCheka == 5) || (metricsKkmCh.typeCheka == 6) || (metricsKkmCh.typeCheka == 37) || (metricsKkmCh.typeCheka == 38)) {
								LOG.debug(infoMarker, "ChangeHeader");

								// The header is written before the shift is opened. If that fails,
								// the method returns before any shift is opened.
								int resChangeHeader = changeZebraHeader(kkmParams);
								if (resChangeHeader != 0) {
									LOG.debug(infoMarker, "kkmChangeHeader errCode=" + String.valueOf(resChangeHeader));
									return resChangeHeader;
								}
								LOG.debug(infoMarker, "ChangeHeader good");

								try {
									// The shift is opened with the current date and time, the
									// normalised cashier number as a byte, and the shortened name.
									// An exception returns 500.
									err = moebius.kkmOpenShift(new DateTimeFE(), (byte) (metricsKkmCh.numCassira), NameCassira);
									if (err != 0) {
										int errCode = GetErrorCode(err);
										LOG.debug(infoMarker, "kkmOpenShift err=" + String.valueOf(err));
										return errCode;
									}
									LOG.debug(infoMarker, "CassirNum = " + String.valueOf( metricsKkmCh.numCassira));
									LOG.debug(infoMarker, "CassirName = " + NameCassira);
									dtOfOpenShift = DateHelper.getDateStringOnType(0);
								} catch (Exception e) {
									LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
									return 500;
								}

								try {
									// The state is read again so that NumShift, stored just below,
									// belongs to the shift that was just opened rather than the
									// earlier reading.
									err = moebius.kkmGetKKMInfoState((byte) 0, stateDataKKM);
									LOG.debug(infoMarker, "kkmGetKKMInfoState in open shift good");

									if (err != 0) {
										int errCode = GetErrorCode(err);
										LOG.debug(infoMarker, "kkmGetKKMInfoState err=" + String.valueOf(err));
										return errCode;
									}
								} catch (Exception e) {
									return 5;
								}
							}
						} catch (Exception e) {
							LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
							return 501;
						}
					}

					cassaShiftNum = stateDataKKM.NumShift;
					LOG.debug(infoMarker, "shift number = " + String.valueOf(cassaShiftNum));

					// FubNum is turned into text with the platform's default charset and only its
					// digits are kept.
					serialNumKkm = StringHelper.removeNonDigitsFromStr(new String(stateDataKKM.FubNum));
					LOG.debug(infoMarker, "zebra serial number = " + serialNumKkm);

					// A type inside 1 to 51 with no case below, for example 7 or 9, leaves the
					// switch and returns 0 with nothing printed.
					if ((metricsKkmCh.typeCheka >  0) && (metricsKkmCh.typeCheka <= 51)) {
						timeOutDetected = false;
						switch (metricsKkmCh.typeCheka) {
							case 1:
								// Sales and returns go through keepChNumAndSum, so the getters
								// report the receipt number and total that printSaleOrReturn
								// stored in globalParams.
								return keepChNumAndSum(printSaleOrReturn(moebius, arrCheckStr, metricsKkmCh, NameCassira, globalParams, innOrg), globalParams);

							case 2:
								return keepChNumAndSum(printSaleOrReturn(moebius, arrCheckStr, metricsKkmCh, NameCassira, globalParams, innOrg), globalParams);

							case 3: //xReport
								// The X report does not touch the stored counters.
								return printXReport(moebius);

							case 4:
								// A successful Z report sets the counters in globalParams to zero,
								// and keepChNumAndSum copies those zeros into this object.
								return keepChNumAndSum(printZReport(moebius, NameCassira, metricsKkmCh.innCassira, globalParams), globalParams);

							case 5:
								return printPrihOrRashOrder(moebius, 5, metricsKkmCh);

							case 6:
								return printPrihOrRashOrder(moebius, 6, metricsKkmCh);

							case 8:
								return printReportsKkm(moebius, 8);

							case 10:
								// The text document is cancelled only when the header field equals
								// "AutoOtmena" or needAutoOtmena is set during printing.
								return printTextDoc(moebius, arrCheckStr, xteInfo.p18PriznakAutoOtm);

							case 12:
								return printReportsKkm(moebius, 12);
							case 35:
								return printReportsKkm(moebius, 35);

							case 36:
								return getNepDoc(moebius);

							case 37:
								return printChCorrection(moebius, arrCheckStr, metricsKkmCh);

							case 38:
								return printChCorrection(moebius, arrCheckStr, metricsKkmCh);

							case 39:
								return getChFnByDocNum(moebius, metricsKkmCh.numCheka);

							case 40:
								return getDateFirstNepDoc(moebius);
							case 46:
								return setStructTovPos(moebius);
							default:
								break;
						}
					} else {
						return ErrorsClass.UnknownTypeCh; // bad type check
					}
					return 0;
				}
			} else {
				LOG.debug(infoMarker, "$@$ not found");
				return ErrorsClass.CheckBufferPust;
			}
		} else {
			LOG.debug(infoMarker, "Check Zebra54 Connected");
			return 5;
		}
	}

	/**
	 * The check number and sum are kept in globalParams; the getters give the same values back.
	 */
	private int keepChNumAndSum(int rez, GlobalParamsClass globalParams) {
		cassaChNum = globalParams.cassaChNum;
		// The long sum is narrowed to int; amounts are in hundredths, the same unit as the receipt
		// total.
		sumChKkmInKop = (int) globalParams.sumChKkmInKop;
		return rez;
	}

	/**
	 * Turns a driver error byte into an application code. 0 stays 0, and each listed byte has its
	 * own code; several bytes share one code, for example -1 and 36 both give 101, and 32, 52 and
	 * 59 give 531. Any other byte gives 1000 plus the byte, so -7 gives 993 and 100 gives 1100.
	 * Since a byte is signed, these fallback codes lie between 872 and 1127.
	 */
	private int GetErrorCode(byte errMbs) {
		LOG.debug(infoMarker, "errCode = " + String.valueOf(errMbs));
		if (errMbs == 0) {
			return 0;
		} else {
			if (errMbs == -15) {
				return 39;
			}
			else if (errMbs == -14) {
				return 520;
			}
			else if (errMbs == -13) {
				return 98;
			}
			else if (errMbs == -12) {
				return 521;
			}
			else if (errMbs == -11) {
				return 98;
			}
			else if (errMbs == -6) {
				return 35;
			}
			else if (errMbs == -5) {
				return 523;
			}
			else if (errMbs == -4) {
				return 524;
			}
			else if (errMbs == -3) {
				return 525;
			}
			else if (errMbs == -2) {
				return 95;
			}
			else if (errMbs == -1) {
				LOG.debug(infoMarker, "err = -1");
				return 101;
			}
			else if (errMbs == 8) {
				return 614;
			}
			else if (errMbs == 11) {
				return 97;
			}
			else if (errMbs == 20) {
				return 53;
			}
			else if (errMbs == 26) {
				return 618;
			}
			else if (errMbs == 27) {
				return 95;
			}
			else if (errMbs == 31) {
				return 82;
			}
			else if (errMbs == 32) {
				return 531;
			}
			else if (errMbs == 36) {
				return 101;
			}
			else if (errMbs == 49) {
				return 6;
			}
			else if (errMbs == 50) {
				return 517;
			}
			else if (errMbs == 52) {
				return 531;
			}
			else if (errMbs == 59) {
				return 531;
			}
			else if (errMbs == 61) {
				return 38;
			}
			else if (errMbs == 64) {
				return 36;
			}
			else if (errMbs == 65) {
				return 519;
			}
		}
		return 1000 + errMbs;
	}

	// This method concatenates two bytes arrays.
	private byte[] concatArrays(byte[] a, byte[] b) {
		// Returns a new array holding a's bytes followed by b's. Neither input is changed.
		int aLen = a.length;
		int bLen = b.length;
		byte[] c= new byte[aLen+bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	/**
	 * Encodes the text as Cp1251, converts it to CP866 through UtilHelper, and adds CR LF, so each
	 * call sends one whole printer line. Java's getBytes replaces characters that Cp1251 cannot
	 * represent.
	 */
	private byte[] addRN(String inStr) throws UnsupportedEncodingException {
		byte[] strCp866, r_n, newstr;
		strCp866 = UtilHelper.cp1251_to_cp866(inStr.getBytes("Cp1251"));
		r_n = new byte[] {'\r', '\n'};
		newstr = concatArrays(strCp866,r_n);
		return newstr;
	}

	/**
	 * Same encoding as addRN but without a line end; tag values are built with it.
	 */
	private byte[] add866(String inStr) throws UnsupportedEncodingException {
		byte[] strCp866;
		strCp866 = UtilHelper.cp1251_to_cp866(inStr.getBytes("Cp1251"));
		return strCp866;
	}

	/**
	 * Sends the four header lines in a single kkmChangeHeader call. It returns 0 on success, a
	 * mapped code on a driver error, and 516 on an exception.
	 */
	private int changeZebraHeader(Map<String, String> kkmParams) {
		int errCodeLocal = 0;
		String valStr = "";
		int sizeOfMap = kkmParams.size();
		byte errByte;

		String zmKlisheStr1 = "Компания \"Пример\"";
		String zmKlisheStr2 = "Региональный офис";
		String zmKlisheStr3 = "Отдел продаж";
		String zmKlisheStr4 = "";

		// An empty map keeps the built-in default texts. Otherwise each line comes from UtilHelper
		// with the same texts as fallbacks.
		if (sizeOfMap > 0) {
			zmKlisheStr1 = UtilHelper.getStringValueOnKeyWithMapCheck(kkmParams, "KlisheStr1", "Компания \"Пример\"");
			LOG.debug(infoMarker, "Clishe header 1 = " + zmKlisheStr1);

			zmKlisheStr2 = UtilHelper.getStringValueOnKeyWithMapCheck(kkmParams, "KlisheStr2", "Региональный офис");

			zmKlisheStr3 = UtilHelper.getStringValueOnKeyWithMapCheck(kkmParams, "KlisheStr3", "Отдел продаж");

			zmKlisheStr4 = UtilHelper.getStringValueOnKeyWithMapCheck(kkmParams, "KlisheStr4", "");
		}

		String fstrokStr = "";

		String strTovarStringHeader = "";

		// Each non-empty line is upper-cased, centred in 39 characters and ended with "\r". An
		// empty line becomes a bare "\r", so the device always receives four lines and a blank one
		// clears its slot.
		if (!zmKlisheStr1.isEmpty()) {
			valStr = UtilHelper.makeStrOnSimvolSimmetric(" ", zmKlisheStr1.toUpperCase(), " ",numSimvStrForClishe);
			fstrokStr = valStr + "\r";
		} else {
			fstrokStr = "\r";
		}


		if (!zmKlisheStr2.isEmpty()) {
			valStr = UtilHelper.makeStrOnSimvolSimmetric(" ",zmKlisheStr2.toUpperCase(), " ",numSimvStrForClishe);
			strTovarStringHeader = valStr + "\r";
		} else {
			strTovarStringHeader = "\r";
		}

		fstrokStr += strTovarStringHeader;

		if (!zmKlisheStr3.isEmpty()) {
			valStr = UtilHelper.makeStrOnSimvolSimmetric(" ",zmKlisheStr3.toUpperCase(), " ",numSimvStrForClishe);
			strTovarStringHeader = valStr + "\r";
		} else {
			strTovarStringHeader = "\r";
		}

		fstrokStr += strTovarStringHeader;

		if (!zmKlisheStr4.isEmpty()) {
			valStr = UtilHelper.makeStrOnSimvolSimmetric(" ",zmKlisheStr4.toUpperCase(), " ",numSimvStrForClishe);
			strTovarStringHeader = valStr + "\r";
		} else {
			strTovarStringHeader = "\r";
		}
		fstrokStr += strTovarStringHeader;

		try {
			errByte = moebius.kkmChangeHeader(fstrokStr);
			if (errByte != 0) {
				errCodeLocal = GetErrorCode(errByte);
				return errCodeLocal;
			}
			LOG.debug(infoMarker, "Clishe header = good");
		} catch (Exception e) {
			LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
			errCodeLocal = 516;
		}
		return errCodeLocal;
	}

	private XteFormatClass getXteInfo(String strCheckXTE) {
		XteFormatClass xteInfo = new XteFormatClass();
		xteInfo.getXteParams(strCheckXTE);
		return xteInfo;
	}

	private XteFormatLine1AddClass getXteAddInfo(String strCheckAddLine1) {
		XteFormatLine1AddClass xteAddInfo = new XteFormatLine1AddClass();
		xteAddInfo.getXteLine1AddParams(strCheckAddLine1);
		return xteAddInfo;
	}

	private MetricsKkmClass getChParamsFromXteHead(XteFormatClass xteInfo, XteFormatLine1AddClass xteAddInfo) {
		MetricsKkmClass metricsKkmCh = new MetricsKkmClass();
		metricsKkmCh.getCheckMetricsOnXteHead(xteInfo, xteAddInfo);
		return  metricsKkmCh;
	}

	/**
	 * Folds a department number into a range. For example, 20 gives 4 and 32 gives 0, which
	 * becomes 1; any value up to 16, including 5, gives 1.
	 */
	private int getTovPodr(int otdel) {
		int tovPodr = 1;

		if (otdel > 16) {
			tovPodr = otdel % 16;
		}
		if (tovPodr == 0) {
			tovPodr += 1;
		}

		return tovPodr;
	}

	/**
	 * Brings the cashier number into 1 to 255. For example, 300 gives 300 % 255 = 45; 255 stays
	 * 255; 510 gives 0, which becomes 1; 0 becomes 1.
	 */
	private int getNumCassira(int numCassiraLocal) {
		int numCassira = numCassiraLocal;
		if (numCassira > 255) {
			numCassira = numCassira % 255;
		}

		if (numCassira == 0) {
			numCassira = 1;
		}
		LOG.debug(infoMarker, "num cassira = " + String.valueOf(numCassira));
		return numCassira;
	}

	/**
	 * The line is parsed first and agent data is prepared after, so the agent fields are ready
	 * when the agent tags are written.
	 */
	private XteTovarClass getTovarInfoFromXteLine(String lineTovar) {
		XteTovarClass xteTovarInfo = new XteTovarClass();
		xteTovarInfo.getTovarXteParams(lineTovar);
		xteTovarInfo.prepareAgentInfo();
		return xteTovarInfo;
	}

	private CheckSostav getTovParamsFromXte(XteTovarClass xteTovarInfo) {
		CheckSostav currentTovar = new CheckSostav();
		currentTovar.getTovarParamsFromXte(xteTovarInfo);
		return currentTovar;
	}

	/**
	 * Called at most once per receipt, for the first item that carries an agent or supplier INN.
	 */
	private FfdAgentClass getAgentInfoFromTovar(XteTovarClass xteTovarInfo) {
		FfdAgentClass ffdAgentInfo = new FfdAgentClass();
		ffdAgentInfo.getAgentInfoFromTovar(xteTovarInfo);
		return ffdAgentInfo;
	}

	/**
	 * Prints the discount lines under a registered item. It stops at the first print error and
	 * returns that error, and returns 0 when nothing was printed or all lines printed.
	 */
	private int printSkidkaTovInfo(MoebiusFE moebius, CheckSostav currentTovar, int iQuant) {
		int errPrintSkidTov = 0;
		int errPrintTemp = 0;
		String strChLine = "";
		// Per-unit discount: the list price minus the price actually charged. For example, 100.00
		// - 85.00 = 15.00.
		double dSkidkaOnPos = currentTovar.priceTov - currentTovar.realPriceSTov;
		// Values of 0.009 or less count as zero throughout, so rounding leftovers below one
		// hundredth print nothing.
		if (currentTovar.skidkaPrTov > 0.009) // Скидка в процентах
		{
			LOG.debug(infoMarker, "printLine skidkaPrTov = " + String.format(Locale.getDefault(), "%.2f", currentTovar.skidkaPrTov));
			double curDPrSkidka = 0;
			if (currentTovar.priceTov > 0) {
				// The percentage actually given is derived from the prices. For example, 15.00 off
				// 100.00 gives 15.00 %, and with a stated 10 % the lower value, 10.00 %, is
				// printed.
				curDPrSkidka = UtilHelper.rRoundTo((100 * dSkidkaOnPos) / currentTovar.priceTov, 2);
			}

			if (curDPrSkidka > currentTovar.skidkaPrTov) {
				curDPrSkidka = currentTovar.skidkaPrTov;
				LOG.debug(infoMarker, "printLine curPrSk > curTovar.skidkaPrTov = " + String.format(Locale.getDefault(), "%.2f", curDPrSkidka));
			}

			String strNameVal = "Скидка на товар :";
			String strValueVal = String.format(Locale.US, "%.2f", curDPrSkidka);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);
			strValueVal = strValueVal + "%";


			strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
			errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			errPrintSkidTov = errPrintTemp;
			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}

		if (currentTovar.skidkaRubTov > 0.009)
		{
			LOG.debug(infoMarker, "printLine skidkaRubTov = " + String.format(Locale.getDefault(), "%.2f", currentTovar.skidkaRubTov));
			double dRealSk = currentTovar.skidkaRubTov;
			// The printed amount off is capped at the per-unit discount, so a stated 20.00 against
			// an actual 15.00 prints 15.00.
			if ((currentTovar.skidkaRubTov > dSkidkaOnPos)) {
				dRealSk = dSkidkaOnPos;
				LOG.debug(infoMarker, "printLine skidkaRubTov > dSkidkaOnPos = " + String.format(Locale.getDefault(), "%.2f", dRealSk));
			}

			String strNameVal = "Скидка на товар: ";
			String strValueVal = String.format(Locale.US, "%.2f", dRealSk);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
			errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			errPrintSkidTov = errPrintTemp;

			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}

		if (dSkidkaOnPos > 0.009) {

			// Total discount for the item: quantity times the per-unit discount, rounded to 2
			// places. For example, 3 × 20.00 = 60.00.
			double dSkidkaSumm = currentTovar.kolvoTov * dSkidkaOnPos;
			dSkidkaSumm = UtilHelper.rRoundTo(dSkidkaSumm, 2);

			String strOnePosition = "";
			String strNameVal = "Цена: ";
			String strValueVal = String.format(Locale.US, "%.2f", currentTovar.priceTov);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strOnePosition += strNameVal + strValueVal;

			// The total discount is printed only when the quantity differs from one. For example,
			// quantity 3 at 20.00 per unit adds "Скидка: 60.00".
			if (iQuant != (currentTovar.isXY ? 1000 : 1)) {
				// The shorter label leaves room on the line for the total discount that follows
				// when the quantity is not one.
				strNameVal = " Ск. за ед.: ";
			} else {
				strNameVal = " Скидка за ед.: ";
			}
			strValueVal = String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dSkidkaOnPos, 2));
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strOnePosition += strNameVal + strValueVal;

			if (iQuant != (currentTovar.isXY ? 1000 : 1)) {
				strNameVal = " Скидка: ";
				strValueVal = String.format(Locale.US, "%.2f", dSkidkaSumm);
				strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

				strOnePosition += strNameVal + strValueVal;
			}

			// too long for one line: print price and discounts on separate lines
			if (strOnePosition.length() > numSimvStr) {
				strNameVal = "Цена: ";
				strValueVal = String.format(Locale.US, "%.2f", currentTovar.priceTov);
				strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);
				strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
				errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
				errPrintSkidTov = errPrintTemp;
				if (errPrintTemp != 0) {
					return errPrintTemp;
				}

				// In the multi-line form every value gets its own line with the label on the left
				// and the value on the right.
				strNameVal = "Скидка за ед.: ";
				strValueVal = String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dSkidkaOnPos, 2));
				strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

				strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
				errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
				errPrintSkidTov = errPrintTemp;
				if (errPrintTemp != 0) {
					return errPrintTemp;
				}

				if (iQuant != (currentTovar.isXY ? 1000 : 1)) {
					strNameVal = "Скидка всего: ";
					strValueVal = String.format(Locale.US, "%.2f", dSkidkaSumm);
					strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

					strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
					errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
					errPrintSkidTov = errPrintTemp;
					if (errPrintTemp != 0) {
						return errPrintTemp;
					}
				}
			} else {
				strChLine = strOnePosition;
				errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
				errPrintSkidTov = errPrintTemp;
				if (errPrintTemp != 0) {
					return errPrintTemp;
				}
			}

		}
		return errPrintSkidTov;
	}

	/**
	 * Prints text at most numSimvStr characters wide. Empty text prints nothing and returns 0.
	 * Longer text is split by UtilHelper and sent piece by piece, and the first failed piece ends
	 * the call with its code.
	 */
	private int printLineOnPrinter(MoebiusFE moebius, String strChLine, int numSimvStr, boolean TPMOn) {
		int errPrintPos = 0;

		if (!strChLine.isEmpty()) {
			if (strChLine.length() > numSimvStr) {
				LOG.debug(infoMarker, "strChLine = " + strChLine);

				List<String> arrLine = new ArrayList<>();

				UtilHelper.addStrokiByNumSimvStr(arrLine, strChLine, numSimvStr);

				int z = 0;
				for (z = 0; z < arrLine.size(); z++) {
					int errPrintTemp = printOneLine(moebius, arrLine.get(z), TPMOn);
					errPrintPos = errPrintTemp;
					if (errPrintTemp != 0) {
						return errPrintTemp;
					}
				}
			} else {
				int errPrintTemp = printOneLine(moebius, strChLine, TPMOn);
				errPrintPos = errPrintTemp;
				if (errPrintTemp != 0) {
					return errPrintTemp;
				}
			}
		}

		return errPrintPos;
	}

	/**
	 * With TPMOn, the line goes through prn_tpm_write on channel 8; otherwise it goes through
	 * sendBlock. Both get the CP866 text with CR LF. A driver error returns its mapped code, and
	 * any exception, including an encoding failure, returns 68.
	 */
	private int printOneLine(MoebiusFE moebius, String oneLine, boolean TPMOn) {
		int errPrintPos;
		byte errCode;
		try {
			if (TPMOn) {
				errCode = moebius.prn_tpm_write(8, addRN(oneLine));
			} else {
				errCode = moebius.sendBlock(addRN(oneLine));
			}


			errPrintPos = 0;
			if (errCode != 0) {
				errPrintPos = GetErrorCode(errCode);
				LOG.debug(infoMarker, "type 10 err=" + String.valueOf(errCode) + " errCode=" + String.valueOf(errPrintPos));
				return errPrintPos;
			}
		}
		catch (Exception e) {
			errPrintPos = 68;
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			LOG.debug(infoMarker, "type 10 strChLine=" + oneLine);
			return errPrintPos;
		}
		return errPrintPos;
	}

	/**
	 * Prints the receipt-wide discount lines: percentage, fixed amount and overall discount, then
	 * a row of asterisks when at least one of them was printed. It must run after the item loop,
	 * because sumSkTotal and sumTov are totalled there.
	 */
	private int printSkidkaOnCheckInfo(MoebiusFE moebius, MetricsKkmClass metricsKkmCh) {
		int errPrintSkidCh = 0;
		int errPrintTemp = 0;
		String strNameVal;
		String strValueVal;
		String strChLine;
		double dPrSkidki = 0;
		boolean otStrochkiZvezdochek = false;

		if (metricsKkmCh.skPrNaCheck > 0.009) {
			LOG.debug(infoMarker, "printLine dPrSkidki = " + String.format(Locale.getDefault(), "%.2f", metricsKkmCh.skPrNaCheck));
			dPrSkidki = metricsKkmCh.skPrNaCheck;
			// The actual discount percentage for the whole receipt. For example, 10.00 off items
			// worth 200.00 gives 5.00 %, so a stated 7 % prints as 5.00 %.
			double dRealPrSk = (metricsKkmCh.sumSkTotal * 100) / metricsKkmCh.sumTov;
			dRealPrSk = UtilHelper.rRoundTo(dRealPrSk, 2);

			if (dPrSkidki > dRealPrSk) {
				LOG.debug(infoMarker, "dPrSkidki > dRealPrSk = " + String.format(Locale.getDefault(), "%.2f", dRealPrSk));
				dPrSkidki = dRealPrSk;
				// The capped value is written back into the receipt parameters as well as printed.
				metricsKkmCh.skPrNaCheck = dRealPrSk;
			}

			strNameVal = "Скидка % на чек:";
			strValueVal = String.format(Locale.US, "%.2f", dPrSkidki);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal + "%", numSimvStr);
			otStrochkiZvezdochek = true;
			errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			errPrintSkidCh = errPrintTemp;
			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}

		if (metricsKkmCh.skRubNaCheck > 0.009) {
			LOG.debug(infoMarker, "printLine dRubSkidka = " + String.format(Locale.getDefault(), "%.2f", metricsKkmCh.skRubNaCheck));
			strNameVal = "Скидка суммовая на чек: ";
			strValueVal = String.format(Locale.US, "%.2f", metricsKkmCh.skRubNaCheck);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
			otStrochkiZvezdochek = true;
			errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			errPrintSkidCh = errPrintTemp;
			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}

		if (metricsKkmCh.sumSkTotal > 0.009) {
			strNameVal = "Общая сумма скидки: ";
			strValueVal = String.format(Locale.US, "%.2f", metricsKkmCh.sumSkTotal);
			strValueVal = UtilHelper.makeDelimiterTochka(strValueVal);

			strChLine = StringHelper.makeFullStrOnProbelAndLeftRight(strNameVal, strValueVal, numSimvStr);
			otStrochkiZvezdochek = true;
			errPrintTemp = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			errPrintSkidCh = errPrintTemp;
			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}

		// The closing row of asterisks appears only when at least one discount line was printed.
		if (otStrochkiZvezdochek) {
			errPrintTemp = printLineOnPrinter(moebius, UtilHelper.makeStrOnSimvol("*", numSimvStr), numSimvStr, true);
			errPrintSkidCh = errPrintTemp;
			if (errPrintTemp != 0) {
				return errPrintTemp;
			}
		}
		return errPrintSkidCh;
	}

	/**
	 * Registers a sale (type 1) or a return (type 2). It reads the device's last document to avoid
	 * printing the same receipt twice, opens the receipt, adds each item with its tags and
	 * discount lines, prints receipt-level discounts and agent tags, and then closes with the
	 * payment. Before returning it stores the resulting number and total in globalParams.
	 */
	private int printSaleOrReturn(MoebiusFE moebius, ArrayList<String> arrCheckStr, MetricsKkmClass metricsKkmCh, String NameCassira, GlobalParamsClass globalParams, String innOrg) {
		LOG.debug(infoMarker, "PrintCheck Sale or Return");
		int errPrintSale = 0;
		byte errCode;
		// The first line is the header, so at least one item line is needed. With fewer lines it
		// returns BufferTovPust and nothing is sent to the device.
		if (arrCheckStr.size() < 2) {
			errPrintSale = ErrorsClass.BufferTovPust;
		} else {
			int i;
			int j;
			int iCheckType = 0;

			PaymentSt[] payment;
			PaymentSt[] curRecivePayment;

			// Each of the 16 slots gets an object; only payment[0] is filled, for card and mixed
			// payments.
			payment = new PaymentSt[16];
			curRecivePayment = new PaymentSt[16];

			for (j = 0; j < 16; j++) {
				payment[j] = new PaymentSt();
				curRecivePayment[j] = new PaymentSt();
			}

			FSLastDoc fsLastDoc = new FSLastDoc();

			// This routine is reached only with typeCheka 1 or 2. A sale opens as type 1 and a
			// return as type -2.
			if (metricsKkmCh.typeCheka == 1) {
				iCheckType = 1;

				fsLastDoc.DocType = 3;
				fsLastDoc.OpType = 1; // продажа

			} else if (metricsKkmCh.typeCheka == 2) {
				iCheckType = -2;
				fsLastDoc.DocType = 3;
				fsLastDoc.OpType = 2; // возврат

			}

			LOG.debug(infoMarker, "iCheckType = " + String.valueOf(iCheckType));
			LOG.debug(infoMarker, "DocType = " + String.valueOf(fsLastDoc.DocType));
			LOG.debug(infoMarker, "OpType = " + String.valueOf(fsLastDoc.OpType));

			try {
				// DocType and OpType are set before the call, and DocNum and DAmt are read after
				// it. An exception returns 527.
				errCode = moebius.kkmGetFSLastDoc(fsLastDoc); // DocNum - номер последнего документа, DAmt - его сумма
				if (errCode != 0) {
					int errCode2 = GetErrorCode(errCode);
					LOG.debug(infoMarker, "kkmGetFSLastDoc err=" + String.valueOf(errCode));
					return errCode2;
				}
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				return 527;
			}


			long lastNumCh = fsLastDoc.DocNum;
			long lastSumCh = fsLastDoc.DAmt;
			LOG.debug(infoMarker, "lastNumCh = " + String.valueOf(lastNumCh));
			LOG.debug(infoMarker, "lastSumCh = " + String.valueOf(lastSumCh));
			LOG.debug(infoMarker, "progNumCh = " + String.valueOf(globalParams.cassaChNum));
			LOG.debug(infoMarker, "progSumCh = " + String.valueOf(globalParams.sumChKkmInKop));

			// The receipt total in hundredths, rounded; for example, 150.50 gives 15050. It is
			// compared with the device's last sum to detect a receipt that was already printed.
			long curSumChInKop = (int) UtilHelper.rRoundTo(metricsKkmCh.itogCheka * 100, 0);

			LOG.debug(infoMarker, "curSumChInKop = " + String.valueOf(curSumChInKop));

			// First receipt since the counters were reset (cassaChNum 0 and no goods total). If
			// the device's last document already has this receipt's total, it is treated as
			// already printed and 0 is returned without printing. A nonzero last sum with a
			// different total is refused with 528, unless the directory from getDirSdPath(FileHelper.DirServCheque)
			// exists.
			if (globalParams.cassaChNum == 0 && (globalParams.summTov < 0.001)) {
				//проверка на первый чек
				if (lastSumCh != 0) {
					if (curSumChInKop == lastSumCh) {
						globalParams.cassaChNum = (int) lastNumCh;
						globalParams.sumChKkmInKop = lastSumCh;
						LOG.debug(infoMarker, "Check with num and sum already exists (1)!" + String.valueOf(globalParams.sumChKkmInKop));
						FullScrMain.saveInfoToLogFile(128,"Check with num and sum already exists! Return OK. Sum = " + String.valueOf(globalParams.sumChKkmInKop));
						return 0;
					} else {
						LOG.debug(infoMarker, "first check in prog. Sum in kkm not zero! Cassa ch num=" + String.valueOf(lastNumCh));
						File ServiceChPath = FileHelper.getDirSdPath(FileHelper.DirServCheque);
						if (!ServiceChPath.exists() || !ServiceChPath.isDirectory()) {
							LOG.debug(infoMarker, "ServCh dir not exists. return FirstNumChKkmNotZero error");
							return 528;
						} else {
							LOG.debug(infoMarker, "ServCh dir exists. no check for FirstNumChKkmNotZero");
						}
					}
				}
			} else {
				// The program and the device agree on the last receipt number. If the sums differ,
				// the device's sum is stored and 529 is returned before anything is printed.
				if ((globalParams.cassaChNum == lastNumCh) && (globalParams.cassaChNum > 0)) {

					if (globalParams.sumChKkmInKop != lastSumCh) {
						globalParams.sumChKkmInKop = lastSumCh;
						LOG.debug(infoMarker, "sum check not equal to sum in prog!: " + String.valueOf(globalParams.sumChKkmInKop));
						return 529;
					} else {
						LOG.debug(infoMarker, "num and sum check equal to prog!: " + String.valueOf(globalParams.sumChKkmInKop));
					}
				}

				// The device is one receipt ahead of the program. If its last total equals this
				// receipt's total, the receipt is taken as already printed: the device's number
				// and sum are stored and 0 is returned. For example, program 41, device 42 with
				// 15050 each. Otherwise printing goes on.
				if (((globalParams.cassaChNum + 1) == lastNumCh) && (globalParams.cassaChNum > 0)) {

					LOG.debug(infoMarker, "Num cheka kkm = prog num cheka + 1! Cassa ch num=" + String.valueOf(lastNumCh));

					if (curSumChInKop == lastSumCh) {
						globalParams.cassaChNum = (int) lastNumCh;
						globalParams.sumChKkmInKop = lastSumCh;
						LOG.debug(infoMarker, "Check with num and sum already exists (2)!" + String.valueOf(globalParams.sumChKkmInKop));
						FullScrMain.saveInfoToLogFile(128,"Check with num +1 and sum already exists! Return OK. Sum = " + String.valueOf(globalParams.sumChKkmInKop));
						return 0;
					}
				}
			}

			byte TypeCheck = (byte) iCheckType;

			try {
				// Opens the receipt with the signed type. A driver error returns its mapped code,
				// and an exception returns 503.
				errCode = moebius.mbs_head(TypeCheck, (byte) 1, "0");
				if (errCode != 0) {
					int errCode3 = GetErrorCode(errCode);
					LOG.debug(infoMarker, "kkmMbsHead err=" + String.valueOf(errCode));

					return errCode3;
				}
			} catch (Exception e) {
				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
				return 503;
			}


			int errPrintDocInfo;
			// The optional number line is printed right after the receipt is opened, above the
			// first item.
			errPrintDocInfo = printDocInfo(moebius, metricsKkmCh);
			if (errPrintDocInfo != 0) {
				return errPrintDocInfo;
			}

			// The e-mail or phone is sent only when given. A driver error returns its mapped code,
			// and an exception returns 503.
			if (!metricsKkmCh.eMailOrTel.isEmpty()) {
				LOG.debug(infoMarker, "emailOrTel = " + metricsKkmCh.eMailOrTel);
				try {
					errCode = moebius.kkmSetEMail(metricsKkmCh.eMailOrTel);
					if (errCode != 0) {
						int errCode3 = GetErrorCode(errCode);
						LOG.debug(infoMarker, "kkmMbsHead err=" + String.valueOf(errCode));

						return errCode3;
					}
				} catch (Exception e) {
					LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
					return 503;
				}
			}

			CheckSostav curTovar = null;

			int iNg;
			int iSumTotal = 0;
			LOG.debug(infoMarker, "PrintCheck 4");


			FfdAgentClass checkAgentInfo = null;
			// Index 0 is the header, so items start at 1. Empty lines are skipped without printing
			// anything.
			for (i = 1; i < arrCheckStr.size(); i++) {
				LOG.debug(infoMarker, "PrintCheck 4_1");
				String lineTovar = arrCheckStr.get(i);
				if (!lineTovar.isEmpty()) {
					XteTovarClass xteTovarInfo = getTovarInfoFromXteLine(lineTovar);

					if (xteTovarInfo != null) {

						curTovar = getTovParamsFromXte(xteTovarInfo);

						if (curTovar != null) {
							// A row of dots separates each item from the one before.
							String strChLine = UtilHelper.makeStrOnSimvol(".", numSimvStr);
							int errPrintPos;
							errPrintPos = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
							if (errPrintPos != 0) {
								return errPrintPos;
							}

							LOG.debug(infoMarker, "PrintCheck 4_2");
							LOG.debug(infoMarker, "TovKolvo = " + xteTovarInfo.p2TovKolvo);
							LOG.debug(infoMarker, "price = " + String.valueOf(curTovar.priceTov));
							LOG.debug(infoMarker, "realPriceS = " + String.valueOf(curTovar.realPriceSTov));

							LOG.debug(infoMarker, "TovPodr = " + String.valueOf(curTovar.otdelTov));
							LOG.debug(infoMarker, "PrintCheck 4_4");

							// The tax group code from the line is turned into the device's group
							// number; an unknown code becomes 0.
							iNg = getNGKkmOnCodeNG(curTovar.codeNGTov);


							LOG.debug(infoMarker, "Real price = " + String.valueOf(curTovar.realPriceSTov));
							// All amounts go to the device in hundredths. For example, 3 pieces at
							// 12.50 give iSumItem 3750, iQuant 3 and iUnitPrice 1250.
							int iSumItem = (int) UtilHelper.rRoundTo(curTovar.realPriceSTov * curTovar.kolvoTov * 100, 0);

							int iQuant;
							// A weighed item goes in thousandths, e.g. 0.4 kg gives 400.
							if (curTovar.isXY) {
								iQuant = (int) UtilHelper.rRoundTo(curTovar.kolvoTov * 1000, 0);
								LOG.debug(infoMarker, "isXy = true");
							} else {
								iQuant = (int) UtilHelper.rRoundTo(curTovar.kolvoTov, 0);
							}
							int iUnitPrice = (int) UtilHelper.rRoundTo(curTovar.realPriceSTov * 100, 0);
							LOG.debug(infoMarker, "iSumItem = " + String.valueOf(iSumItem));
							LOG.debug(infoMarker, "iQuant = " + String.valueOf(iQuant));
							LOG.debug(infoMarker, "iUnitPrice = " + String.valueOf(iUnitPrice));

							double dSkidkaOnPos = curTovar.priceTov - curTovar.realPriceSTov;
							// Each item adds its discount to sumSkTotal, which
							// printSkidkaOnCheckInfo reads after the loop.
							metricsKkmCh.sumSkTotal += UtilHelper.rRoundTo((dSkidkaOnPos * curTovar.kolvoTov), 2);

							int priznakAgentaPoPredm;

							priznakAgentaPoPredm = FfdAgentClass.getAgentCode(curTovar.priznakAgenta);
							LOG.debug(infoMarker, "priznakAgentaPoPrRasch = " + String.valueOf(priznakAgentaPoPredm));

							// Receipt-level agent data is taken from the first item that carries a
							// money-transfer operator INN or a supplier INN; later items do not
							// replace it.
							if ((!curTovar.ffd_1016_MoneyTransferOperatorINN.isEmpty() ||
								!curTovar.innPostav1226.isEmpty()) &&
								(checkAgentInfo == null)) {
								checkAgentInfo = getAgentInfoFromTovar(xteTovarInfo);
							}


							// Item-level agent and supplier tags are written before mbs_RecItem,
							// so they belong to this item. The first tag error stops the receipt
							// with that code.
							if (priznakAgentaPoPredm > 0) {
								int errAgentPos = 0;
								errAgentPos = writeAgentPoPredmRasch(moebius, priznakAgentaPoPredm, xteTovarInfo);

								if (errAgentPos != 0) {
									return errAgentPos;
								}

								if (!xteTovarInfo.p25InnPostav1226.isEmpty() ||
										!xteTovarInfo.p27TelPostav1171.isEmpty() ||
										!xteTovarInfo.p26NaimPostav1225.isEmpty()) {

									errAgentPos = writePostPoPredmRasch(moebius, priznakAgentaPoPredm, xteTovarInfo);

									if (errAgentPos != 0) {
										return errAgentPos;
									}

								}

							}

							String pName = curTovar.cassaNameTov;
							// The item name is cut to 128 characters before it is sent.
							if (curTovar.cassaNameTov.length() > 128) {
								pName = pName.substring(0, 128);
							}

							LOG.debug(infoMarker, "kkm tov name = " + curTovar.nameTov);
							LOG.debug(infoMarker, "cassa nameTov = " + curTovar.cassaNameTov);
							LOG.debug(infoMarker, "bcdTov = " + curTovar.bcdTov);


							LOG.debug(infoMarker, "otdel = " + String.valueOf(curTovar.otdelTov));
							LOG.debug(infoMarker, "iSumItem = " + String.valueOf(iSumItem));
							LOG.debug(infoMarker, "iQuant = " + String.valueOf(iQuant));
							LOG.debug(infoMarker, "iUnitPrice = " + String.valueOf(iUnitPrice));
							LOG.debug(infoMarker, "iNg = " + String.valueOf(iNg));

							String curBCD = curTovar.bcdTov;
							// An empty barcode is sent as a single space.
							if (curBCD.isEmpty()) {
								curBCD = " ";
							}

							try {
								// Registers the item; an exception returns 504.
								errCode = moebius.mbs_RecItem(pName,
										curBCD,
										String.valueOf(curTovar.otdelTov),
										iSumItem,
										iQuant,
										iUnitPrice,
										iNg,
										curTovar.isXY,
										"");

								if (errCode != 0) {
									int errCode3 = GetErrorCode(errCode);
									LOG.debug(infoMarker, "kkmMbsRecItem err=" + String.valueOf(errCode));

									return errCode3;
								}
							} catch (Exception e) {
								LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
								return 504;
							}


							// The total is the sum of the rounded item amounts in hundredths. The
							// payment amounts below are checked against it, not against the header
							// total.
							iSumTotal += iSumItem;
							LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));


							// sumTov holds the items at list price. It is the base for the real
							// discount percentage on the receipt.
							metricsKkmCh.sumTov += UtilHelper.rRoundTo((curTovar.priceTov * curTovar.kolvoTov), 2);

							LOG.debug(infoMarker, "sumTov = " + String.valueOf(metricsKkmCh.sumTov));


							// Discount lines are printed after the item is registered, so they
							// appear under it.
							errPrintPos = printSkidkaTovInfo(moebius, curTovar, iQuant);
							if (errPrintPos != 0) {
								return errPrintPos;
							}

							// Cancellation is checked after every item. When the reset succeeds
							// the result is -125; a reset error returns its mapped code, and a
							// reset exception returns 508.
							if (timeOutDetected || needAutoOtmena) {
								LOG.debug(infoMarker, "AutoOtmena or timeout");
								try {
									errCode = moebius.kkmResetCheck();
									if (errCode != 0) {
										int errCode3 = GetErrorCode(errCode);
										LOG.debug(infoMarker, "AutoOtmena, kkmResetCheck err=" + String.valueOf(errCode));

										return errCode3;
									}
									return -125;
								} catch (Exception e) {
									LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
									return 508;
								}
							}
						}
					}
				}
			}
			LOG.debug(infoMarker, "PrintCheck 6");

			// A row of asterisks separates the items from the receipt totals.
			String strChLine = UtilHelper.makeStrOnSimvol("*", numSimvStr);
			int errPrintPos = printLineOnPrinter(moebius, strChLine, numSimvStr, true);
			if (errPrintPos != 0) {
				return errPrintPos;
			}

			errPrintPos = printSkidkaOnCheckInfo(moebius, metricsKkmCh);
			if (errPrintPos != 0) {
				return errPrintPos;
			}

			int priznakAgentaPoCheku;
			// The receipt-level agent type is set to 0 when the organisation's INN equals the
			// supplier INN from the first agent item. Then no receipt-level agent or supplier tags
			// are written.
			priznakAgentaPoCheku = FfdAgentClass.getAgentCode(metricsKkmCh.priznakAgenta1057);
			if (checkAgentInfo != null) {
				if (!innOrg.isEmpty()) {
					if (!checkAgentInfo.ffd_1226_InnPostav.isEmpty()) {
						if (innOrg.equals(checkAgentInfo.ffd_1226_InnPostav)) {
							LOG.debug(infoMarker, "priznakAg1057 set 0 (innOrg=inn1226)");
							priznakAgentaPoCheku = 0;
						}
					}
				}
			}

			if (priznakAgentaPoCheku > 0 && checkAgentInfo != null) {
				LOG.debug(infoMarker, "priznakAg1057 = " + String.valueOf(priznakAgentaPoCheku));
				LOG.debug(infoMarker, "writeAgentInfoToKkm ready");
				errPrintPos = writeAgentInfoToKkm(moebius, priznakAgentaPoCheku, checkAgentInfo);

				if (errPrintPos != 0) {
					return errPrintPos;
				}
				if (!checkAgentInfo.ffd_1226_InnPostav.isEmpty() || !checkAgentInfo.ffd_1225_NaimPostav.isEmpty() || !checkAgentInfo.ffd_1171_TelPostav.isEmpty()) {
					LOG.debug(infoMarker, "writePostToKkm ready = " + String.valueOf(priznakAgentaPoCheku));
					errPrintPos = writePostToKkm(moebius, priznakAgentaPoCheku, checkAgentInfo);
					if (errPrintPos != 0) {
						return errPrintPos;
					}
				}
			}

			int iSumOplata = 0;

			LOG.debug(infoMarker, "Close Check");

			LOG.debug(infoMarker, "typeOplata = " + String.valueOf(metricsKkmCh.typeOplata));


			// The amount paid, in hundredths, from the receipt parameters.
			iSumOplata = (int) UtilHelper.rRoundTo(metricsKkmCh.sumOplata * 100, 0);


			LOG.debug(infoMarker, "iSumOplata = " + String.valueOf(iSumOplata));


			if (metricsKkmCh.typeOplata == 1) {

				// In a cash payment, an amount below the total is raised to the total, so the
				// change is never negative.
				if (iSumOplata < iSumTotal) {
					LOG.debug(infoMarker, "iSumOplata < iSumTotal. iSumOplata=" + String.valueOf(iSumOplata) + " < " + String.valueOf(iSumTotal));
					iSumOplata = iSumTotal;
				}

			}

			// A card payment always covers the total exactly.
			if (metricsKkmCh.typeOplata == 2) {
				LOG.debug(infoMarker, "iSumOplata=iSumTotal = " + String.valueOf(iSumTotal));
				iSumOplata = iSumTotal;
			}

			LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));

			String numCreditCard = metricsKkmCh.numCreditCard;
			String strNameForPosOp = "";

			// The card number is cut to 21 characters. A 16-character number gets one label and
			// any other length gets the other; without a card number the label is a single space.
			if (!numCreditCard.isEmpty()) {
				if (numCreditCard.length() > 21) {
					numCreditCard = numCreditCard.substring(0, 21);
				}

				if (numCreditCard.length() == 16) {
					strNameForPosOp = "ЕТК: ";
				} else {
					strNameForPosOp = "Карта №";
				}
			} else {
				strNameForPosOp = " ";
			}

			// Labels longer than 9 characters are cut to 9.
			if (strNameForPosOp.length() > 9) {
				strNameForPosOp = strNameForPosOp.substring(0, 9);
			}

			// Payment types other than 1, 2 and 5 cancel the open receipt and return 47.
			switch (metricsKkmCh.typeOplata) {
				case 1:
					LOG.debug(infoMarker, "typeOplata = нал " + String.valueOf(iSumOplata));

					// Change is the amount paid minus the total. For example, 20000 paid against
					// 15050 gives 4950.
					int iSumPolucheno = iSumOplata;
					int iSum0 = iSumOplata - iSumTotal;

					try {
						errCode = moebius.mbs_tot(iSumTotal, iSum0, iSumPolucheno, payment, curRecivePayment, StringHelper.makeStringOnSimvol(".", numSimvStr), metricsKkmCh.numCheka, metricsKkmCh.numCassa);

						if (errCode != 0) {
							LOG.debug(infoMarker, "kkmMbsTot err=" + String.valueOf(errCode));
							// Driver code 63 on closing is treated as success. The number after the
							// one read before printing (lastNumCh + 1) and this receipt's total are
							// stored, and 0 is returned.
							if (errCode == 63) {
								globalParams.cassaChNum = (int) lastNumCh + 1;
								globalParams.sumChKkmInKop = iSumTotal;
								LOG.debug(infoMarker, "state 135 (1) kkmMbsTot err=" + String.valueOf(errCode));
								FullScrMain.saveInfoToLogFile(135, "Otvet kkm = 63 Return OK. Sum = " + String.valueOf(globalParams.sumChKkmInKop) + " Num Ch = " + String.valueOf(globalParams.cassaChNum));
								return 0;
							} else {
								return GetErrorCode(errCode);
							}
						}

					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						return 513;
					}
					break;
				case 2:
					// The card payment goes in slot 0 with the full total; cash paid and change
					// are both 0.
					payment[0].Name = strNameForPosOp;
					payment[0].Num = numCreditCard;
					payment[0].Sum = iSumTotal;
					try {
						errCode = moebius.mbs_tot(iSumTotal, 0, 0, payment, curRecivePayment, StringHelper.makeStringOnSimvol(".", numSimvStr), metricsKkmCh.numCheka, metricsKkmCh.numCassa);


						if (errCode != 0) {
							LOG.debug(infoMarker, "kkmMbsTot err (2)=" + String.valueOf(errCode));
							// Driver code 63 is handled as in the cash case: it counts as success
							// and stores lastNumCh + 1 with this total.
							if (errCode == 63) {
								globalParams.cassaChNum = (int) lastNumCh + 1;
								globalParams.sumChKkmInKop = iSumTotal;
								LOG.debug(infoMarker, "state 135 (2) kkmMbsTot err=" + String.valueOf(errCode));
								FullScrMain.saveInfoToLogFile(135, "Otvet kkm = 63 Return OK. Sum = " + String.valueOf(globalParams.sumChKkmInKop) + " Num Ch = " + String.valueOf(globalParams.cassaChNum));
								return 0;
							} else {
								return GetErrorCode(errCode);
							}
						}
					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						return 514;
					}
					break;
				case 5:
					// The card and cash parts of a mixed payment, in hundredths.
					int iSumBeznal = (int) UtilHelper.rRoundTo(metricsKkmCh.sumBeznal * 100, 0);
					int iNal = (int) UtilHelper.rRoundTo(metricsKkmCh.sumNal * 100, 0);


					int iSumAllPay = iSumBeznal + iNal;

					// Mixed payment that is short of the total returns 56. Otherwise the paid
					// amount minus the total is passed as change, and a negative value is clamped
					// to 0. For example, 54000 against 30000 + 30000 gives change 6000.
					if (iSumAllPay < iSumTotal) {
						return 56;
					} else {
						int iSum = iSumAllPay - iSumTotal;

						if (iSum < 0) {
							iSum = 0;
						}

						payment[0].Name = strNameForPosOp;
						payment[0].Num = numCreditCard;
						// The card part goes in slot 0. The cash part is passed separately as the
						// amount paid in cash.
						payment[0].Sum = iSumBeznal;

						try {
							errCode = moebius.mbs_tot(iSumTotal, iSum, iNal, payment, curRecivePayment, StringHelper.makeStringOnSimvol(".", numSimvStr), metricsKkmCh.numCheka, metricsKkmCh.numCassa);
							if (errCode != 0) {
								LOG.debug(infoMarker, "kkmMbsTot err (3)=" + String.valueOf(errCode));
								if (errCode == 63) {
									globalParams.cassaChNum = (int) lastNumCh + 1;
									globalParams.sumChKkmInKop = iSumTotal;
									LOG.debug(infoMarker, "state 135 (5) kkmMbsTot err=" + String.valueOf(errCode));
									FullScrMain.saveInfoToLogFile(135, "Otvet kkm = 63 Return OK. Sum = " + String.valueOf(globalParams.sumChKkmInKop) + " Num Ch = " + String.valueOf(globalParams.cassaChNum));
									return 0;
								} else {
									return GetErrorCode(errCode);
								}
							}

						} catch (Exception e) {
							LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							return 514;
						}
					}
					break;
				default:
					LOG.debug(infoMarker, "typeOplata not supported = " + String.valueOf(metricsKkmCh.typeOplata));
					try {
						// The result of the reset is ignored; an unsupported payment type returns
						// 47 either way.
						moebius.kkmResetCheck();
					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					}
					return 47;
			}


			try {
				// After a successful close the device's last document is read again, so
				// globalParams holds the number and sum the device actually recorded.
				errCode = moebius.kkmGetFSLastDoc(fsLastDoc);
				if (errCode != 0) {
					int errCode2 = GetErrorCode(errCode);
					LOG.debug(infoMarker, "kkmGetFSLastDoc err=" + String.valueOf(errCode));
					return errCode2;
				}
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				return 527;
			}

			globalParams.cassaChNum = fsLastDoc.DocNum;

			globalParams.sumChKkmInKop = fsLastDoc.DAmt;
			LOG.debug(infoMarker, "lastNumChAfter = " + String.valueOf(globalParams.cassaChNum));
			LOG.debug(infoMarker, "lastSumChAfter = " + String.valueOf(globalParams.sumChKkmInKop));

		}

		return errPrintSale;
	}
	
	/**
	 * Requests shift data with flag 64. A driver error returns its mapped code, and an exception
	 * returns 16.
	 */
	private int printXReport(MoebiusFE moebius) {
		LOG.debug(infoMarker, "PrintCheck X-Rep");
		try {
			byte errCode = moebius.kkmGetShiftData((byte) 64);
			if (errCode != 0) {
				return GetErrorCode(errCode);
			}
		} catch (Exception e) {
			LOG.debug(infoMarker, "printXReport exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 16;
		}
		return 0;
	}	

	/**
	 * Closes the shift. On success, and on driver codes 63 and 20, which also count as success,
	 * the receipt counters in globalParams are set to zero. Any other driver error returns its
	 * mapped code, and an exception returns 17.
	 */
	private int printZReport(MoebiusFE moebius, String nameCassira, String innCassiraInput, GlobalParamsClass globalParams) {
		LOG.debug(infoMarker, "Closing shift");
		int errPrintZRep = 0;
		try {
			byte errCode = moebius.kkmCloseShift(new DateTimeFE(), (byte) -64);
			if (errCode != 0) {
				LOG.debug(infoMarker, "kkmCloseShift err=" + String.valueOf(errCode));

				// Codes 63 and 20 each write a different state number to the log file, so the two
				// cases can be told apart.
				if (errCode == 63) {
					globalParams.cassaChNum = 0;
					globalParams.sumChKkmInKop = 0;
					LOG.debug(infoMarker, "state 63 kkmCloseShift err=" + String.valueOf(errCode));

					FullScrMain.saveInfoToLogFile(135, "Otvet kkm = 63 Return OK and close shift");
					return 0;
				}
				if (errCode == 20) {
					globalParams.cassaChNum = 0;
					globalParams.sumChKkmInKop = 0;
					LOG.debug(infoMarker, "state 20 kkmCloseShift err=" + String.valueOf(errCode));

					FullScrMain.saveInfoToLogFile(150,"Otvet kkm = 20 Return OK and close shift");
					return 0;
				}
			}

			if (errCode != 0) {
				int errCodeToUser = GetErrorCode(errCode);
				LOG.debug(infoMarker, "err = " + String.valueOf(errCode) + " errCode = " + String.valueOf(errCodeToUser));
				return errCodeToUser;
			} else {
				LOG.debug(infoMarker, "Closing shift err = 0");
			}
		} catch (Exception e) {
			LOG.debug(infoMarker, "printZReport exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 17;
		}

		// With the counters at zero, the next sale can take the first-receipt branch of
		// printSaleOrReturn.
		globalParams.cassaChNum = 0;
		globalParams.sumChKkmInKop = 0;
		return errPrintZRep;
	}

	/**
	 * Records cash paid in (type 5, operation 1) or cash paid out (type 6, operation 2) through
	 * mbs_put. A driver error returns its mapped code, and an exception returns 21.
	 */
	private int printPrihOrRashOrder(MoebiusFE moebius, int iTypePrOrder, MetricsKkmClass metricsKkmCh) {
		int errPrintPrihOrder = 0;

		int opType = 1;
		if (iTypePrOrder == 5) {
			opType = 1; // приход
		} else if (iTypePrOrder == 6) {
			opType = 2; // расход
		}
		
		// The amount in hundredths; for example, 500.25 gives 50025.
		int sumKop = (int) UtilHelper.rRoundTo(metricsKkmCh.sumOplata * 100, 0);
		
		LOG.debug(infoMarker, "Sum kop = " + String.valueOf(sumKop));
		
		// The cashier number is already in 1 to 255 from printCheck. The byte cast turns values
		// above 127 into negative bytes.
		byte iPrOrderCashirNum = (byte) metricsKkmCh.numCassira;

		try {
			byte errCode = moebius.mbs_put(sumKop, metricsKkmCh.numCheka, metricsKkmCh.numCassa,
					(byte) opType, false, false,
					"", "", iPrOrderCashirNum, false, true);

			if (errCode != 0) {
				errPrintPrihOrder = GetErrorCode(errCode);
				return errPrintPrihOrder;
			}
		} catch (Exception e) {
			LOG.debug(infoMarker, "printPrihOrRashOrder exception");
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			errPrintPrihOrder = 21;
		}
		return errPrintPrihOrder;
	}

    private int printReportsKkm(MoebiusFE moebius, int iRepTypeCod) {
		int errPrintRep = 0;
		// only type 35 prints a report; 8 and 12 do nothing
		if (iRepTypeCod == 35) {
			LOG.debug(infoMarker, "PrintCheck RepSostRasch");
			LOG.debug(infoMarker, "fsPrintCalcReport");
			try {
				// Requests shift data with flag 0. A driver error gives its mapped code, and an
				// exception gives 512.
				byte err2 = moebius.kkmGetShiftData((byte)0);
				if (err2 != 0) {
					int errCode2 = GetErrorCode(err2);
					errPrintRep = errCode2;
				}
			} catch (Exception e) {
				LOG.debug(infoMarker, "printReportsKkm exception");
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				errPrintRep = 512;
			}
		}
    	
    	return errPrintRep;
	}
	
    /**
     * Prints the lines after the header as plain text through sendBlock. It returns BufferRepPust
     * when there is no text line, the first print error when one occurs, -125 when cancelled, and
     * 0 otherwise.
     */
    private int printTextDoc(MoebiusFE moebius, ArrayList<String> arrCheckStr, String autoOtmena) {

		int errPrintTextDoc = 0;
		if (arrCheckStr.size() < 2) {
			LOG.debug(infoMarker, "type 10 report no lines");
			errPrintTextDoc = ErrorsClass.BufferRepPust;
		} else {
			int i;

			for (i = 1; i < arrCheckStr.size(); i++) {
				// Cancellation is checked before every line. A cancelled document ends with a row
				// of asterisks, a centred cancel notice, another row and three blank lines, and
				// the remaining lines are not printed.
				if ((autoOtmena.equals("AutoOtmena")) || (needAutoOtmena)) {
					LOG.debug(infoMarker, "AutoOtmena");
					try {
						String strSimv = StringHelper.makeStringOnSimvol("*", numSimvStr);

						moebius.sendBlock(addRN(strSimv));
						strSimv = UtilHelper.makeStrOnSimvolSimmetric("!", "Отмена печати оператором", "!", numSimvStr);
						moebius.sendBlock(addRN(strSimv));
						strSimv = StringHelper.makeStringOnSimvol("*", numSimvStr);
						moebius.sendBlock(addRN(strSimv));

						String strAws = " ";
						moebius.sendBlock(addRN(strAws));
						moebius.sendBlock(addRN(strAws));
						moebius.sendBlock(addRN(strAws));

					} catch (Exception e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						errPrintTextDoc = 68;
						LOG.debug(infoMarker, "exception from type 10 sendBlock");
						return errPrintTextDoc;
					}
					// The result is -125 only when the whole cancel footer was sent; an exception
					// while sending it returns 68.
					errPrintTextDoc = -125;
					break;
				}

				String lineOnPrinting = arrCheckStr.get(i);
				// With TPMOn false, the text goes through sendBlock instead of prn_tpm_write.
				errPrintTextDoc = printLineOnPrinter(moebius, lineOnPrinting, numSimvStr, false);
				if (errPrintTextDoc != 0) {
					return errPrintTextDoc;
				}

			}
		}
		return errPrintTextDoc;
	}

	/**
	 * Reads extra device information with code 4 and, when the reply is 33 bytes long, takes a
	 * document number from it. A reply of another length leaves 0 and still returns 0; an
	 * exception returns 615.
	 */
	private int getNepDoc(MoebiusFE moebius){

		ResultAsArray lResResAsArray = new ResultAsArray();
		// Reset first, so a failed or short reply never leaves the previous number in place.
		fz54docnumber = 0;
		try {
			moebius.kkmGetKKMDopInfoNew((byte)4, lResResAsArray);
			byte[] bRes = lResResAsArray.getData();
			LOG.debug(infoMarker, "Длина bRes = " + String.valueOf(bRes.length));

			if (bRes.length == 33) {

				byte numHi = bRes[23];
				byte numLo = bRes[22];

				LOG.debug(infoMarker, "bRes numHi = " + String.valueOf(numHi));
				LOG.debug(infoMarker, "bRes numLo = " + String.valueOf(numLo));

				int numHiInt = numHi & 0xFF;
				int NumLoInt = numLo & 0xFF;

				// Little-endian 16-bit value with byte 22 low and byte 23 high. For example, 0x2C
				// and 0x01 give 1 × 256 + 44 = 300. The & 0xFF stops byte values over 127 from
				// turning negative.
				int docNum = numHiInt * 256 + NumLoInt;

				fz54docnumber = docNum;
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 615;
		}

		return  0;
	}

	/**
	 * Reads the same 33-byte reply as getNepDoc and takes a date and time from bytes 28 to 32, in
	 * the order year, month, day, hour, minute. A reply of another length leaves the "no
	 * information" text, and an exception returns 616.
	 */
	private int getDateFirstNepDoc(MoebiusFE moebius){

		ResultAsArray lResResAsArray = new ResultAsArray();
		fz54dateFirstDoc = "нет информации";
		try {
			moebius.kkmGetKKMDopInfoNew((byte)4, lResResAsArray);
			byte[] bRes = lResResAsArray.getData();
			LOG.debug(infoMarker, "Длина bRes = " + String.valueOf(bRes.length));
			if (bRes.length == 33) {

				byte numGG = bRes[28];
				byte numMM = bRes[29];
				byte numDD = bRes[30];
				byte numHH = bRes[31];
				byte nummm = bRes[32];

				LOG.debug(infoMarker, "bRes numGG = " + String.valueOf(numGG));
				LOG.debug(infoMarker, "bRes numMM = " + String.valueOf(numMM));
				LOG.debug(infoMarker, "bRes numDD = " + String.valueOf(numDD));
				LOG.debug(infoMarker, "bRes numHH = " + String.valueOf(numHH));
				LOG.debug(infoMarker, "bRes nummm = " + String.valueOf(nummm));

				// A year byte below 19 stores the fixed all-sent message instead of a date.
				if (numGG < 19) {
					fz54dateFirstDoc = "все документы отправлены";
				} else {
					// The year byte is offset by 2000 before the date string is built, and seconds
					// are always 0.
					String strProtokolDT = DateHelper.getDTOnDateParams(numDD, numMM, (numGG + 2000), numHH, nummm, 0, ".", ":");
					fz54dateFirstDoc = strProtokolDT;
				}
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 616;
		}

		return  0;
	}

	/**
	 * Asks the device to print an archived document by its number. Number 0 returns 596 without
	 * calling the driver, and an exception returns 597.
	 */
	private int getChFnByDocNum(MoebiusFE moebius, int docNum) {
		LOG.debug(infoMarker, "запрос из ФН по номеру ФД #ФД = " + String.valueOf(docNum));
		if (docNum == 0) {
			return 596;
		} else {
			try {
				byte errByte = moebius.kkmPrintArchDoc(docNum, (byte)1);

				if (errByte != 0) {
					return GetErrorCode(errByte);
				}
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				LOG.debug(infoMarker, "getChFnByDocNum exception");
				return 597;
			}
		}
		return 0;
	}

	/**
	 * Correction receipts (types 37 and 38) end with 47. The one exception is a negative tax
	 * system code, which returns 566 first.
	 */
	private int printChCorrection(MoebiusFE moebius, ArrayList<String> arrCheckStr, MetricsKkmClass metricsKkmCh) {
		int numChKkmNew = 0;
		LOG.debug(infoMarker, "Korr lastNumCh = " + String.valueOf(numChKkmNew));
		long lTimeCur = System.currentTimeMillis() / 1000;

		if ((metricsKkmCh.typeCorrection == 1) && !metricsKkmCh.dateCorrection.isEmpty()) {
			DateHelper.dateToUnixTimeConvert(metricsKkmCh.dateCorrection);
		}

		int SreOfApplicatKKTs = metricsKkmCh.typeCheka;

		// getTaxType turns a negative code into -1, which returns 566, and a code above 5 into 0.
		int SystemOfTax = getTaxType(metricsKkmCh.snoTaxType);

		if (SystemOfTax < 0) {
			return 566;
		}

		long CorNal = getSumLongOnDouble(metricsKkmCh.sumNal);
		long CorBeznal = getSumLongOnDouble(metricsKkmCh.sumBeznal);
		long CorAvans = getSumLongOnDouble(metricsKkmCh.sumAvans);
		long CorKredit = getSumLongOnDouble(metricsKkmCh.sumKredit);
		long CorVstrPredst = getSumLongOnDouble(metricsKkmCh.sumVstrPredst);

		for (int i = 1; i < arrCheckStr.size(); i ++) {
			LOG.debug(infoMarker, "PrintCheck korr_1");
			String lineTovar = arrCheckStr.get(i);
			if (!lineTovar.isEmpty()) {
				XteTovarClass xteTovarInfo = getTovarInfoFromXteLine(lineTovar);

				if (xteTovarInfo != null) {
					LOG.debug(infoMarker, "PrintCheck korr_2");
					int ng;
					try {
						// Lines whose tax group code is not a number are logged and skipped.
						ng = Integer.valueOf(xteTovarInfo.p9CodeNG);
					} catch (NumberFormatException e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						continue;
					}

					double dSumOfTaxValue = 0;

					try {
						// A tax amount that cannot be parsed is logged and stays 0.
						dSumOfTaxValue =  Double.valueOf(xteTovarInfo.p24SumOfTaxValue);
					} catch (Exception e) {
						LOG.debug(infoMarker, "err convert sum of tax value. p24sumOfTaxValue = " + xteTovarInfo.p24SumOfTaxValue);
						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
					}

					long taxSum = (long) UtilHelper.rRoundTo(dSumOfTaxValue * 100, 0);
				}
			}
		}

		// MoebiusFE has no call for a correction receipt, so nothing is sent.
		LOG.debug(infoMarker, "correction check is not supported by MoebiusFE");
		return 47; // NotSupportedInThisKkm
	}

	/**
	 * Converts an amount to hundredths with rounding; for example, 19.99 gives 1999.
	 */
	private long getSumLongOnDouble(double inMoney) {
		return (long) UtilHelper.rRoundTo(inMoney * 100, 0);
	}

	/**
	 * Prints one centred line between ">" and "<" when needToPrintDocInfo is set. A shift or
	 * receipt number of 0 is left out, and when both are 0 nothing is printed and 0 is returned.
	 */
	private int printDocInfo(MoebiusFE moebius, MetricsKkmClass metricsKkmCh) {
		int errPosPrDocInf = 0;
		if (needToPrintDocInfo) {
			String strLine = "";
			if (metricsKkmCh.numSmena > 0) {
				strLine = "Смена № " + String.valueOf(metricsKkmCh.numSmena) + " ";
			}
			if (metricsKkmCh.numCheka > 0) {
				strLine = strLine + "Чек № " + String.valueOf(metricsKkmCh.numCheka);
			}
			if (!strLine.isEmpty()) {
				try {
					String strForPrint = UtilHelper.makeStrOnSimvolSimmetric(">", strLine, "<", numSimvStr);
					// printOneLine catches its own exceptions and returns 68 or a mapped code, so
					// that result is passed straight through.
					errPosPrDocInf = printOneLine(moebius, strForPrint, true);
				} catch (Exception e) {
					LOG.debug(infoMarker, "printDocInfo exception = " + strLine);
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					errPosPrDocInf = 68;
				}
			}
		}
		return errPosPrDocInf;
	}

	/**
	 * Receipt-level tags: 1057 as one byte, then each non-empty agent field. Each tag has its own
	 * return code, as in Shtrih54.
	 */
	private int writeAgentInfoToKkm(MoebiusFE moebius, int priznakAgentaCheka, FfdAgentClass checkAgentInfo) {
		LOG.debug(infoMarker, "writeAgentInfoToKkm");
		// A failed 1057 tag returns 536 before any other tag is sent.
		int err = addTagToKkm(moebius, false, 1057, new byte[] {(byte) priznakAgentaCheka}, 536);
		if (err != 0) return err;
		if (checkAgentInfo == null) {
			LOG.debug(infoMarker, "writeAgentInfoToKkm agentInfo = null");
			return 0;
		}
		// Each tag is sent only after the previous one succeeded, so the first failure's code is
		// returned and the rest are skipped. Empty fields send nothing and count as success.
		err = addStrTagToKkm(moebius, false, 1044, checkAgentInfo.ffd_1044_PayingAgentOperation, 612);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1073, checkAgentInfo.ffd_1073_PayingAgentPhone, 611);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1074, checkAgentInfo.ffd_1074_ReceivePaymentsOperatorPhone, 610);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1075, checkAgentInfo.ffd_1075_MoneyTransferOperatorPhone, 609);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1026, checkAgentInfo.ffd_1026_MoneyTransferOperatorName, 608);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1005, checkAgentInfo.ffd_1005_MoneyTransferOperatorAddress, 607);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1016, checkAgentInfo.ffd_1016_MoneyTransferOperatorINN, 606);
		return err;
	}

	/**
	 * Item-level tags for the next mbs_RecItem: 1222 as one byte, then the 1223 structure when any
	 * agent field is set (1016 only for agent codes 1 and 2), as in Shtrih54.
	 */
	private int writeAgentPoPredmRasch(MoebiusFE moebius, int priznakAgentaPoPrRasch, XteTovarClass xteTovarInfo) {
		LOG.debug(infoMarker, "writeAgentPoPredmRasch");
		int err = addTagToKkm(moebius, true, 1222, new byte[] {(byte) priznakAgentaPoPrRasch}, 599);
		if (err != 0) return err;
		try {
			ByteArrayOutputStream agentData = new ByteArrayOutputStream();
			agentData.write(tlv(1044, xteTovarInfo.p29_1044_PayingAgentOperation));
			agentData.write(tlv(1073, xteTovarInfo.p30_1073_PayingAgentPhone));
			agentData.write(tlv(1074, xteTovarInfo.p31_1074_ReceivePaymentsOperatorPhone));
			agentData.write(tlv(1075, xteTovarInfo.p32_1075_MoneyTransferOperatorPhone));
			agentData.write(tlv(1026, xteTovarInfo.p33_1026_MoneyTransferOperatorName));
			agentData.write(tlv(1005, xteTovarInfo.p34_1005_MoneyTransferOperatorAddress));
			// The INN tag 1016 joins the structure only for agent codes 1 and 2.
			if (priznakAgentaPoPrRasch == 1 || priznakAgentaPoPrRasch == 2) {
				agentData.write(tlv(1016, xteTovarInfo.p35_1016_MoneyTransferOperatorINN));
			}
			// When every field is empty, only tag 1222 goes to the device and the result is 0.
			if (agentData.size() == 0) {
				LOG.debug(infoMarker, "agentData length = 0!");
				return 0;
			}
			return addTagToKkm(moebius, true, 1223, agentData.toByteArray(), 600);
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 600;
		}
	}

	/**
	 * Item-level supplier tags for the next mbs_RecItem: 1226 (a 10-character INN padded to 12),
	 * then the 1224 structure of 1225 and 1171 when either is set, as in Shtrih54.
	 */
	private int writePostPoPredmRasch(MoebiusFE moebius, int priznakAgentaPoPrRasch, XteTovarClass xteTovarInfo) {
		LOG.debug(infoMarker, "writePostPoPredmRasch");
		String inn1226 = xteTovarInfo.p25InnPostav1226;
		// A 10-character INN gets trailing spaces to 12 characters, so "1234567890" becomes
		// "1234567890  ". Other lengths are sent unchanged.
		if (inn1226.length() == 10) {
			inn1226 = StringHelper.addEndingProbel(inn1226, 12);
		}
		int err = addStrTagToKkm(moebius, true, 1226, inn1226, 601);
		if (err != 0) return err;
		try {
			// The structure holds whichever of the name and phone records are non-empty; when both
			// are empty, only 1226 is sent.
			byte[] purveyorData = concatArrays(tlv(1225, xteTovarInfo.p26NaimPostav1225), tlv(1171, xteTovarInfo.p27TelPostav1171));
			if (purveyorData.length == 0) {
				return 0;
			}
			return addTagToKkm(moebius, true, 1224, purveyorData, 602);
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return 602;
		}
	}

	/**
	 * Receipt-level supplier tags 1226, 1225 and 1171, each only when set.
	 */
	private int writePostToKkm(MoebiusFE moebius, int priznakAgentaCheka, FfdAgentClass checkAgentInfo) {
		LOG.debug(infoMarker, "writePostToKkm");
		String inn1226 = checkAgentInfo.ffd_1226_InnPostav;
		// The same padding as for the item-level INN: 10 characters become 12.
		if (inn1226.length() == 10) {
			inn1226 = StringHelper.addEndingProbel(inn1226, 12);
		}
		int err = addStrTagToKkm(moebius, false, 1226, inn1226, 603);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1225, checkAgentInfo.ffd_1225_NaimPostav, 604);
		if (err == 0) err = addStrTagToKkm(moebius, false, 1171, checkAgentInfo.ffd_1171_TelPostav, 605);
		return err;
	}

	/**
	 * One TLV record: tag and length as little-endian 16-bit values, then the CP866 text. An empty
	 * value gives no record.
	 */
	private byte[] tlv(int tag, String value) throws UnsupportedEncodingException {
		if (value.isEmpty()) {
			return new byte[0];
		}
		byte[] data = add866(value);
		byte[] head = new byte[] {(byte) tag, (byte) (tag >> 8), (byte) data.length, (byte) (data.length >> 8)};
		return concatArrays(head, data);
	}

	/**
	 * An empty value sends nothing and returns 0. An encoding failure returns the tag's own error
	 * code.
	 */
	private int addStrTagToKkm(MoebiusFE moebius, boolean local, int tag, String value, int errCode) {
		if (value.isEmpty()) {
			return 0;
		}
		try {
			return addTagToKkm(moebius, local, tag, add866(value), errCode);
		} catch (UnsupportedEncodingException e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return errCode;
		}
	}

	/**
	 * local: tag of the next item (kkmAddLocTag), otherwise of the receipt (kkmAddTag). A driver
	 * error or exception gives errCode.
	 */
	private int addTagToKkm(MoebiusFE moebius, boolean local, int tag, byte[] value, int errCode) {
		try {
			byte errByte = local ? moebius.kkmAddLocTag((short) tag, value) : moebius.kkmAddTag((short) tag, value);
			if (errByte != 0) {
				LOG.debug(infoMarker, "tag " + String.valueOf(tag) + " err=" + String.valueOf(errByte));
				return errCode;
			}
			LOG.debug(infoMarker, "tag " + String.valueOf(tag) + " write good");
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return errCode;
		}
		return 0;
	}

	/**
	 * Type 46 makes no driver call and always returns 0.
	 */
	private int setStructTovPos(MoebiusFE moebius) {
		LOG.debug(infoMarker, "setStructTovPos");
		return 0;
	}

	// maps the tax group code from the XTE line to the KKM tax group
	private int getNGKkmOnCodeNG(int indNalEDF) {
		// Codes 0 to 5 each map to one group, for example 1 to 2 and 2 to 1. Any other code gives
		// 0.
		switch (indNalEDF) {
			case 0:
				return 5;

			case 1:
				return 2;

			case 2:
				return 1;

			case 3:
				return 4;

			case 4:
				return 3;

			case 5:
				return 6;

			default: return 0;
		}
	}

	/**
	 * Keeps 0 to 5 as they are, turns any negative code into -1 and any code above 5 into 0. For
	 * example, 7 gives 0 and -3 gives -1.
	 */
	private int getTaxType(int nEDManystNalog){
		if (nEDManystNalog < 0) {
			nEDManystNalog = -1;
		} else {
			if (nEDManystNalog > 5) {
				nEDManystNalog = 0;
			}
		}

		return  nEDManystNalog;
	}
}
