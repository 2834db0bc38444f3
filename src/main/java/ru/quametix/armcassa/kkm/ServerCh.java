/*
 * Exchanges check data with an external check service through files, either in a folder on
 * external storage or on an SMB share, depending on the ServChLocalFolder setting. printCheck
 * writes the given lines as <nameCsf>.xte, then posts Handler message 0; the Handler runs
 * startTimerWaitOtvet, whose Timer task polls checkOtvetExists until a final code arrives, the
 * wait expires, or a break or timeout flag is raised. Callers read the outcome from
 * get_iRezultOtvet, where -123 means still pending, and read shift, check and device details from
 * the other getters. The single instance's fields are shared by the caller's thread, the SMB
 * writer thread, the Handler's thread and the Timer thread without locking. Settings come from
 * FullScrMain.dopParams, and the current name from FullScrMain.checkInfo.nameCsf.
 */
package ru.quametix.armcassa.kkm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Singleton that exchanges checks with the ru.quametix.serverch service through a folder, on local
 * external storage or an SMB share. It writes the check as <nameCsf>.xte, then polls for a
 * response file and publishes the code through get_iRezultOtvet.
 */
public class ServerCh 
{
	private static String infoMarkerText = "Info";
	private static Handler mHandler;
	private static String noteMarkerText = "NOTE!";
	/**
	 * Routine steps are logged under the Info marker and errors or notable events under NOTE!.
	 */
	private static Marker infoMarker = MarkerFactory.getMarker (infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker (noteMarkerText);
	/**
	 * Assigned by the private constructor, which runs during class initialization, so every
	 * instance method can rely on it being non-null.
	 */
	private static Logger LOG = null;

	/**
	 * Created eagerly; the first touch of the class runs the constructor, which also builds the
	 * Handler.
	 */
	private static final ServerCh INSTANCE = new ServerCh();
	private Context appContext;

	/**
	 * Only the repeated-check path of printCheck stores this list, so Handler message 1 can write
	 * it again after the wait expires.
	 */
	ArrayList<String> curCheckForPovtor;   // to save for povtor on time out
	private boolean ServChConnected = false;
	private boolean ServChDisConnected = false;
	/**
	 * Raised by disconnectKkm or set_needToBreakSignaled; a writer that reaches its checkpoint
	 * then stops with -125, and a polling tick stops with 623.
	 */
	private boolean needToBreakSignaled = false;
	private boolean isConnecting = false;
	private boolean isDisConnecting = false;
	/**
	 * Handled like needToBreakSignaled, but a polling tick ends with 624 instead.
	 */
	private boolean timeOutDetected = false;


	/**
	 * Each timer tick adds MILLIS_PER_SECOND to time_after_begin, while ticks fire every
	 * SECONDS_INTERVAL seconds after a 1 s delay. Example: the limit of 120000 is first reached on
	 * tick 120, at about 1 + 119 × 2 = 239 s of real time.
	 */
	private final int MILLIS_PER_SECOND = 1000;
	private final int SECONDS_INTERVAL = 2;

		private final int SECONDS_MAX_WAIT =   120;

	/**
	 * -123 means pending. The writers store setup failure codes here, and the timer stores the
	 * code read from the response.
	 */
	private int iRezultOtvet = -123;
	/**
	 * checkOtvetExists sets this false on entry and true on each exit. A tick polls only while it
	 * is true.
	 */
	private boolean checkOtvetFinished = false;
	/**
	 * The fields from here down are filled from the local response by checkOtvetExists, using the
	 * line positions shown there. A shorter response leaves the later fields at their previous
	 * values.
	 */
	private  int cassaShiftNum;
	private int cassaChNum;
	private int sumChKkmInKop;
	private int fz54docnumber;
	private String fz54dateFirstDoc;
	private String serialNumKkm;
	private String modelNameKkm;
	private String dtOfOpenShift;
	private double battPercent;
	private String dtOfKkm;
	private String errKkmDescription;

	private ServerCh() {
		// Logging is configured once, for the whole instance, before any other setup.
		LOG = LogbackConfig.configure (
				FileHelper.checkForLastDelimiterPath (FileHelper.getDirSdPath (3).getAbsolutePath ()), "armCassa",
				"1MB", "r.m.a.ServerCh");
		LOG.debug (noteMarker, "getLogger ServerCh OK");
		this.cassaShiftNum = 0;
		this.cassaChNum = 1;
		this.sumChKkmInKop = 0;
		this.fz54docnumber = 0;
		this.fz54dateFirstDoc = "";
		this.serialNumKkm = "";
		this.modelNameKkm = "";
		this.dtOfOpenShift = "";
		this.battPercent = 0.0;
		this.dtOfKkm = "";
		this.errKkmDescription = "";

		// Handler() with no Looper argument binds to the Looper of the constructing thread, so
		// getInstance must first be called on a thread that has one. Timer and writer threads
		// reach startTimerWaitOtvet and printThreadLocalCheck only through this Handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 0 starts polling for a response. Message 1 writes the repeated check
				// again after the repeat wait ends.
				switch (msg.what) {
					case 0:
						startTimerWaitOtvet ();
						break;
					case 1:
						printThreadLocalCheck (curCheckForPovtor);
						break;
				}
			}
		};
	}

	/**
	 * Counts milliseconds in steps of 1000 per tick, not real elapsed time. startTimerWaitOtvet
	 * resets it each time it starts.
	 */
	private long time_after_begin = 0;
	/**
	 * This field has the same name as the povtorDetected() method. printCheck sets it from the
	 * method's result, and the timer clears it when it triggers the rewrite.
	 */
	private boolean povtorDetected = false;

	public static ServerCh getInstance(){
		return INSTANCE;	
	}

	public boolean get_ServChConnected() {
		return this.ServChConnected;
	}

	public boolean get_ServChDisConnected() {
		return this.ServChDisConnected;
	}

	public boolean get_isConnecting() {
		return this.isConnecting;
	}

	public boolean get_isDisConnecting() {
		return this.isDisConnecting;
	}

	public int get_iRezultOtvet() {
		return this.iRezultOtvet;
	}
	
	/**
	 * printCheck and both writers reset this flag to false when they start, so it only has an
	 * effect when raised while a check is being written or awaited.
	 */
	public void set_needToBreakSignaled(boolean needToBreakSignaled){
	    this.needToBreakSignaled = needToBreakSignaled;
	}
	
	/**
	 * Like the break flag, this is cleared when a new check starts. Setting it true makes the next
	 * polling tick finish with 624.
	 */
	public void set_TimeOutDetected(boolean timeOutDetected){
	    this.timeOutDetected =  timeOutDetected; 
	    if (this.timeOutDetected) {
			LOG.debug (infoMarker, "timeOutDetected = true");
		} else {
			LOG.debug (infoMarker, "timeOutDetected = false");
		}
	}
	
	public int get_ShiftNumber(){
		return this.cassaShiftNum; 
	}
	public int get_CheckNumber(){
		return this.cassaChNum;
	}
	public int get_SumChKkmInKop(){
		return this.sumChKkmInKop; 
	}
	public int get_fz54docnumber(){
		return this.fz54docnumber;
	}
	public String get_dateFirstDoc(){
		return this.fz54dateFirstDoc;
	}
	public String get_modelNameKkm() {
		return this.modelNameKkm;
	}
	public String get_serialNumKkm() {
		return this.serialNumKkm;
	}

	public String get_dtOfOpenShift() {
		return this.dtOfOpenShift;
	}
	public double get_BatteryLevelInPercent() {
		return this.battPercent;
	}
	public String get_dtOfKkm() {
		return this.dtOfKkm;
	}

	public String get_errKkmDescription() {
		return this.errKkmDescription;
	}
	public void set_errKkmDescription(String errKkmDescription) {
		this.errKkmDescription = errKkmDescription;
	}



	/**
	 * Always returns true. The local branch needs set_Context to have been called first, because
	 * it uses appContext to start the service and to check Wi-Fi.
	 */
	public boolean connectKkm(){
		LOG.debug (infoMarker, "connect kkm");
		if (!isLocalFolder ()) {
			// These jcifs and system properties are set on every connect, before any SmbFile is
			// created by printThreadCheck or checkOtvetExists.
			Config.setProperty ("jcifs.encoding", "UTF-8");
			Config.setProperty ("jcifs.smb.client.dfs.disabled", "true");
			System.setProperty ("jcifs.smb.client.snd_buf_size", "60416");
			System.setProperty ("jcifs.netbios.client.writeSize", "65535 ");
			LOG.debug (infoMarker, "smb params ok. SrvCh connectec");
			// When DeviceHelper.checkWifi returns 2, Wi-Fi is switched on, because the SMB share
			// is reached over the network.
			if (DeviceHelper.checkWifi (this.appContext) == 2) {
				DeviceHelper.makeWiFiEnableOrDisable (this.appContext, true);
			}
		} else {
			LOG.debug (infoMarker, "starting ServChService");
			// Creates armCassa.bin in the exchange folder. disconnectKkm deletes it.
			setArmCassaActive ();
			// ActivityManager.getRunningServices no longer lists other apps' services from API 26,
			// so the running check and the explicit start are done only below that level.
			if (isPreAndroidO ()) {

				if (!isMyServiceRunning ()) {
					Intent intent = new Intent ();
					intent.putExtra("cmd", 1);
					// Started by explicit component name in the ru.quametix.serverch package, with
					// extra cmd=1.
					intent.setComponent (new ComponentName ("ru.quametix.serverch", "ru.quametix.serverch.SrvChService"));
					ComponentName cn  = this.appContext.startService (intent);
					if (cn != null) {
						LOG.debug (infoMarker, "started service " + cn.getClassName ());
					}
				} else {
					LOG.debug (infoMarker, "service SrvChService already started");
				}
			} else {
				LOG.debug (infoMarker, "in android > O. can not check if service is running");
			}
		}
		return true;
	}

	/**
	 * Scans every running service and matches the service's class name exactly. The first match
	 * returns true.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) this.appContext.getSystemService (Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE)) {
			String sName = service.service.getClassName ();
			if (sName.equals("ru.quametix.serverch.SrvChService")) {
				LOG.info (infoMarker, "isMyServiceRunning = true name = " + sName);
				return true;
			} else {
				LOG.info (infoMarker, "isMyServiceRunning name = " + sName);
			}
		}
		LOG.info (infoMarker, "isMyServiceRunning = false");
		return false;
	}

	private  boolean isPreAndroidO(){
		int sdkInt = Build.VERSION.SDK_INT;
		// android O is api 26
		if (sdkInt <= 25) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only checks the argument: null or empty gives false, anything else gives true. No connection
	 * is opened.
	 */
	public boolean connectKkmByAddr(String addr){
		if (addr == null) return false;
		if (addr.isEmpty()) return false;


		LOG.debug (infoMarker, "connect kkm on address");


		return true;
	}

	public void set_Context(Context ctx) {
		this.appContext = ctx;
	}

	/**
	 * Raising the break flag makes a pending wait end with 623 on its next tick. The marker file
	 * is then removed from the local exchange folder, in either mode.
	 */
	public void disconnectKkm(){
		needToBreakSignaled = true;
		ServChConnected = false;
		ServChDisConnected = true;
		setArmCassaNotActive();
	}

	/**
	 * Checks nothing: it marks the state connected, clears both in-progress flags and returns
	 * true.
	 */
	public boolean isServChCheckConnection() {
		LOG.debug (infoMarker, "--- Connect good---");
		ServChConnected = true;
		ServChDisConnected = false;
		isConnecting = false;
		isDisConnecting = false;
		return true;
	}



	/**
	 * SMB variant. It resets the flags and the result on the caller's thread, then does all share
	 * I/O on a new thread and returns at once. Each failing step stores its own code and ends the
	 * thread. Only a completed write schedules polling.
	 */
	private void printThreadCheck(ArrayList<String> curCheck) {
		needToBreakSignaled = false;
		timeOutDetected = false;
		this.iRezultOtvet = -123;
		Thread SubFolderSearch = new Thread(new Runnable() {
 			public void run() {
				SmbFile smbDir, smb, smbErrOtvet;
				String urlDir, urlCaptionXte, urlErrOtvet, pathToSrvCh;
 				BufferedOutputStream outputStream = null;
 				boolean writeFailed = true;
 				String codePageStr = "";

				// Concatenating with "" turns a missing key into the text "null". So 541 is set
				// only when the value is present and empty.
				pathToSrvCh = "" + FullScrMain.dopParams.get ("PathToServCh");

				if (pathToSrvCh.isEmpty ()) {
					iRezultOtvet = 541;
					return;
				}
				timeOutDetected = false;
				// The directory URL is built from the raw path. The request and response URLs are
				// built from the path after FileHelper.checkForLastDelimiterPath.
				urlDir = "smb://" + pathToSrvCh;
				String smbDir1 = FileHelper.checkForLastDelimiterPath (pathToSrvCh);
				NtlmPasswordAuthentication auth = getNtlmAuth ();

				String xteFileName = FullScrMain.checkInfo.nameCsf;  //name of csf of received check from kkm card in kkm
				xteFileName = xteFileName + ".xte";
				urlCaptionXte = "smb://" + smbDir1 + xteFileName;

 				// On SMB the response is always <nameCsf>.otv. getOtvetFileName is not used here.
 				urlErrOtvet = getSmbErrOtvetFileName (smbDir1);
				LOG.debug (infoMarker, "smb url = " + urlCaptionXte);
				LOG.debug (infoMarker, "smb urlErr = " + urlErrOtvet);
				try
				{
					smbDir = new SmbFile(urlDir, auth);
					if (!smbDir.exists()) {
						try
						{
							smbDir.mkdirs();
							LOG.debug (infoMarker, "mkdirs url: " + smbDir.getName ());
						}
						catch(Exception e) {
							LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
							iRezultOtvet = 547;
							return;
						}
					}
					else {
						LOG.debug (infoMarker, "smbDir exists");
					}

					// Any old response is deleted before the new request is written, so the poller
					// cannot take a previous answer as the result of this check.
					smbErrOtvet = new SmbFile(urlErrOtvet, auth, 0);
					try {
						if (smbErrOtvet.exists())
						{
							try {
								smbErrOtvet.delete();
								LOG.debug (infoMarker, "deleted file: " + smbErrOtvet.getName ());
							} catch (Exception e) {
								LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
								LOG.debug (infoMarker, "err deleting file: " + smbErrOtvet.getName ());
								iRezultOtvet = 554;
								return;
							}
						} else {
							LOG.debug (infoMarker, "smb file otvet not exists");
						}
					} catch (Exception e) {
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						iRezultOtvet = 555;
						return;
					}

					smb = new SmbFile(urlCaptionXte, auth, 0);
					LOG.debug (infoMarker, "url: " + urlCaptionXte);
 				} catch (Exception e) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
 				    iRezultOtvet = 549;
					return;
				}
				// This is the only cancel checkpoint before writing. A break or timeout raised
				// after this point is handled only by the polling timer.
				if (!needToBreakSignaled && !timeOutDetected) {
					LOG.debug (infoMarker, "smb file not null");
				} else {
					LOG.debug (infoMarker, "AutoOtmena or timeout");
					iRezultOtvet = -125;
					return;
				}

				boolean exists = false;

				try
				{
					// Any old request file is removed, so the service sees a freshly created file.
					exists = smb.exists();
					if (exists)
					{
						try {
							smb.delete();
							LOG.debug (infoMarker, "deleted file: " + smb.getName ());
						} catch (Exception e) {
							LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
							LOG.debug (infoMarker, "err deleting file: " + smb.getName ());
							iRezultOtvet = 542;
							return;
						}
					} else {
						LOG.debug (infoMarker, "smb file not exists to del");
					}
				} catch (Exception e) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
					iRezultOtvet = 543;
					return;
				}

				try
				{
					smb.createNewFile();
					LOG.debug (infoMarker, "CreateNewFileSmb");
				} catch (Exception e){
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
					LOG.debug (infoMarker, "CreateNewFileSmb exception");
					iRezultOtvet = 544;
					return;
				}

				try
				{
					if (smb.exists())
					{
						LOG.debug (infoMarker, "FileSmb Created");
					} else {
						LOG.debug (infoMarker, "Smb File not exist");
						iRezultOtvet = 545;
						return;
					}

					try
					{
						// If the path is not a regular file, the thread returns without setting a
						// code. iRezultOtvet then stays -123 and no polling is scheduled.
						if (smb.isFile())
						{
							LOG.debug (infoMarker, "SmbFile is file");
						} else {
							return;
						}


						if (smb.canWrite())
						{
							LOG.debug (infoMarker, "SmbFile can write to file");
						} else {
							LOG.debug (infoMarker, "not can write");
							iRezultOtvet = 546;
							return;
						}

						outputStream = new BufferedOutputStream(new SmbFileOutputStream(smb));
						LOG.debug (infoMarker, "reading input log file");
						try {
							LOG.debug (infoMarker, "curCheckSize = " + String.valueOf (curCheck.size ()));

							final String  ENCODING_UTF_8      = "UTF-8";
							final String  ENCODING_WINDOWS_CP1251      = "windows-1251";
							final String  ENCODING_CP866      = "Cp866";
							// ExpServChCodePage selects the charset: 0 for UTF-8, 1 for
							// windows-1251 and 2 for Cp866. Any other number, or text that does
							// not parse, falls back to UTF-8. Example: "1" writes each line in
							// windows-1251.
							if (FullScrMain.dopParams.containsKey ("ExpServChCodePage"))
							{
								codePageStr = codePageStr + FullScrMain.dopParams.get ("ExpServChCodePage");
							}
							if (codePageStr.isEmpty ()) codePageStr = "0";

							int codePageInt =0;
							try {
								codePageInt = Integer.valueOf (codePageStr);
							} catch (Exception e) {
								LOG.debug (infoMarker, "exception convert charset name");
								codePageInt = 0;
							}

							String charsetName = ENCODING_UTF_8;
							switch (codePageInt){
								case 0:
									charsetName = ENCODING_UTF_8;
									break;
								case 1:
									charsetName = ENCODING_WINDOWS_CP1251;
									break;
								case 2:
									charsetName = ENCODING_CP866;
									break;
							}

							// Each line is followed by a single "\n", so the file gets no carriage
							// returns.
							for (int i = 0; i < curCheck.size (); i++) {
								outputStream.write (curCheck.get (i).getBytes(charsetName));
								outputStream.write("\n".getBytes());
							}

							LOG.debug (infoMarker, "write to file end");
							// On success, checkOtvetFinished is set so the first tick polls.
							// Handler message 0 starts the timer 500 ms later, on the Handler's
							// thread.
							iRezultOtvet  = -123;
							checkOtvetFinished = true;
							if (mHandler != null){
								LOG.debug (infoMarker, "smb mHandler not null");
								mHandler.sendEmptyMessageDelayed (0, 500);
							}
							writeFailed = false;
						}catch (FileNotFoundException fileNotFound) {
							LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (fileNotFound));
						}
						catch (IOException e) {
							LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						}
						finally {
							LOG.debug (infoMarker, "smb finally end xte file");
						}
					}catch (Exception e){
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						iRezultOtvet = 551;
						return;
					}
					// Closing also happens after a failed write. In that case no poll was
					// scheduled, so 550 is the final code.
					try {
						LOG.debug (infoMarker, "closing output log file");
						outputStream.flush();
						outputStream.close ();
						if (writeFailed) {
							iRezultOtvet = 550;
 						}

					}catch (Exception e){
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						iRezultOtvet = 551;
 						return;
					}

				} catch (Exception e) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
					iRezultOtvet = 552;
					return;
				}
			}
		});


		SubFolderSearch.start();
	}

	/**
	 * Local variant. It runs synchronously on the calling thread: printCheck's thread for a new
	 * check, or the Handler's thread for a repeat. The error codes and the order of steps mirror
	 * printThreadCheck.
	 */
	private void printThreadLocalCheck(ArrayList<String> curCheck) {

		// Here a missing key defaults to "", so both a missing and an empty PathToServCh give 541.
		// getLocalPathToSrvChObmen, used below, would otherwise fall back to a default folder.
		String sPathToSrvCh = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "PathToServCh", "");
		if (sPathToSrvCh.isEmpty ()) {
			this.iRezultOtvet = 541;
			return;
		}
		this.iRezultOtvet = -123;
		timeOutDetected = false;
		needToBreakSignaled = false;
		// These two fields are cleared so that values from an earlier response are not reported if
		// the new response is too short to refill them.
		dtOfKkm = "";
		dtOfOpenShift = "";

		String xteFN =  FullScrMain.checkInfo.nameCsf + ".xte";
		// The response name comes from getOtvetFileName. Example: "123.xte" with default settings
		// gives "123.err".
		String xteFileNameOtvet = getOtvetFileName (xteFN);
		LOG.debug (infoMarker, "local url otvet = " + xteFileNameOtvet);

		// Only a MEDIA_MOUNTED state counts as writable. A read-only or absent card gives 626
		// before any file is touched.
		if (!isExternalStorageWritable ()) {
			LOG.error (noteMarker,"printThreadLocalCheck external storage is not writable");
			iRezultOtvet = 626;
			return;
		}
		LOG.debug (infoMarker, "printThreadLocalCheck external storage is writable");

		File pathToSrvChObmen;

		File to = null;

		try {
			pathToSrvChObmen = getPathToSrvChObmen ();
			if (pathToSrvChObmen == null)
			{
				LOG.debug (infoMarker, "local smbDir = null: ");
				iRezultOtvet = 548;
				return;
			}
			LOG.debug (infoMarker, "smbDir = " + pathToSrvChObmen.getAbsolutePath ());

			// The old response is deleted first, so polling cannot pick up a response to an
			// earlier check.
			File otvetFile = new File (pathToSrvChObmen, xteFileNameOtvet);
			try {
				if (otvetFile.exists())
				{
					try {
						otvetFile.delete();
						LOG.debug (infoMarker, "deleted file: " + otvetFile.getName ());
					} catch (Exception e) {
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						LOG.debug (infoMarker, "err deleting file: " + otvetFile.getName ());
						iRezultOtvet = 554;
						return;
					}
				} else {
					LOG.debug (infoMarker, "local file otvet not exists");
				}
			} catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				iRezultOtvet = 555;
				return;
			}

			to = new File (pathToSrvChObmen, xteFN);
			LOG.debug (infoMarker, "xteName file : " + to.getAbsolutePath ());
		} catch (Exception e) {
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			iRezultOtvet = 549;
			return;
		}
		// This is the cancel checkpoint before the request file is recreated. It mirrors the SMB
		// variant.
		if (needToBreakSignaled || timeOutDetected) {
			LOG.debug (infoMarker, "AutoOtmena or timeout");
			iRezultOtvet = -125;
			return;
		}
		LOG.debug (infoMarker, "smb file not null");

		boolean exists = false;

		try
		{
			exists = to.exists();
			if (exists)
			{
				try {
					to.delete();
					LOG.debug (infoMarker, "deleted file: " + to.getName ());
				} catch (Exception e) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
					LOG.debug (infoMarker, "err deleting file: " + to.getName ());
					this.iRezultOtvet = 542;
					return;
				}
			} else {
				LOG.debug (infoMarker, "smb file not exists to del");
			}
		} catch (Exception e) {
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			iRezultOtvet = 543;
			return;
		}

		try
		{
			to.createNewFile();
			LOG.debug (infoMarker, "local File created. path = " + to.getName ());
			// After creating the file, the method pauses 50 ms before checking that it exists.
			TimeUnit.MILLISECONDS.sleep (50);
		} catch (Exception e){
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			LOG.debug (infoMarker, "createNewFile exception");
			this.iRezultOtvet = 544;
			return;
		}

		try
		{
			if (to.exists())
			{
				LOG.debug (infoMarker, "Local File exists");
			} else {
				LOG.debug (infoMarker, "Local file for srvch not exist");
				iRezultOtvet = 545;
				return;
			}

			BufferedOutputStream outputStream0 = null;
			boolean writeFailed = true;
			try
			{
				if (to.isFile())
				{
					LOG.debug (infoMarker, "local file is file");
				} else {
					return;
				}


				if (to.canWrite())
				{
					LOG.debug (infoMarker, "local file can write to file");
				} else {
					LOG.debug (infoMarker, "can not write to file");
					iRezultOtvet = 546;
					return;
				}

				// FileOutputStream truncates the freshly created file and writes from its start.
				outputStream0 = new BufferedOutputStream(new FileOutputStream(to));
				LOG.debug (infoMarker, "reading input log file");
				try {
					LOG.debug (infoMarker, "curCheckSize = " + String.valueOf (curCheck.size ()));

					final String  ENCODING_UTF_8      = "UTF-8";
					final String  ENCODING_WINDOWS_CP1251      = "windows-1251";
					final String  ENCODING_CP866      = "Cp866";

					// A missing ExpServChCodePage defaults to "0", which means UTF-8.
					String strCodePage = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ExpServChCodePage", "0");

					int codePageInt =0;
					try {
						codePageInt = Integer.valueOf (strCodePage);
					} catch (Exception e) {
						LOG.debug (infoMarker, "exception convert charset name");
						codePageInt = 0;
					}

					String charsetName = ENCODING_UTF_8;
					switch (codePageInt){
						case 0:
							charsetName = ENCODING_UTF_8;
							break;
						case 1:
							charsetName = ENCODING_WINDOWS_CP1251;
							break;
						case 2:
							charsetName = ENCODING_CP866;
							break;
					}

					for (int i = 0; i < curCheck.size (); i++) {
						outputStream0.write (curCheck.get (i).getBytes (charsetName));
						outputStream0.write ("\n".getBytes ());
					}

					LOG.debug (infoMarker, "write to file end");
					// Same success path as the SMB variant. The timer starts 500 ms later through
					// Handler message 0.
					iRezultOtvet  = -123;
					checkOtvetFinished = true;
					if (mHandler != null){
						LOG.debug (infoMarker, "local mHandler not null");
						mHandler.sendEmptyMessageDelayed (0, 500);
					}
					writeFailed = false;
				}catch (FileNotFoundException fileNotFound) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (fileNotFound));
				}
				catch (IOException e) {
					LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				}
				finally {
					LOG.debug (infoMarker, "local file finally end xte file");
				}

			}catch (Exception e){
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				iRezultOtvet = 551;
				return;
			}
			try {
				LOG.debug (infoMarker, "closing output xte file");
				outputStream0.flush();
				outputStream0.close ();
				// writeFailed stays true when an IOException interrupted the loop. The code is
				// then 550 and no poll was scheduled.
				if (writeFailed) {
					iRezultOtvet = 550;
				}

			}catch (Exception e){
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				iRezultOtvet = 551;
				return;
			}

		} catch (Exception e) {
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			iRezultOtvet = 552;
			return;
		}

	}







	/**
	 * Always returns -123. The real outcome shows up later in get_iRezultOtvet. There are three
	 * paths: a local repeated check (name starting with "r") only restarts the wait on the
	 * previous request; a new local check is written synchronously; an SMB check is written on a
	 * background thread.
	 */
	public int printCheck(ArrayList<String> curCheckForPovtor) {

		LOG.debug (infoMarker, "in printCheck");
		this.iRezultOtvet = -123;
		if (isLocalFolder ()) {
			// This call also strips the leading "r" from nameCsf, so every file name below uses
			// the stripped name. Calling it a second time for the same check would see a name that
			// no longer starts with "r".
			boolean detectRepeatable = povtorDetected ();
			if (detectRepeatable) {
				// With no Handler, the repeat path only logs, and the result stays at -123.
				if (mHandler != null) {
					LOG.debug (infoMarker, "printCheck start search otvet povtor");
					this.curCheckForPovtor = curCheckForPovtor;
					povtorDetected = true;
					this.iRezultOtvet = -123;
					timeOutDetected = false;
					needToBreakSignaled = false;
					// startTimerWaitOtvet sees povtorDetected set, so it goes straight to the
					// expiry branch, which writes the stored list again.
					mHandler.sendEmptyMessageDelayed (0, 500);
				} else {
					LOG.debug (infoMarker, "printCheck povtor mHandler==null");
				}
			} else {
				povtorDetected = false;
				printThreadLocalCheck (curCheckForPovtor);

			}
		} else {
			povtorDetected = false;
			printThreadCheck (curCheckForPovtor);
		}
		return -123;
	}


	/**
	 * Builds credentials from ServChLogin and ServChPwd in three cases. Anonymous is used when the
	 * joined "login:password" text is exactly ":". A login alone is used with a null password when
	 * ServChPwd is empty or missing. Otherwise both values are used with an empty domain. Example:
	 * login "user" with no password gives (null, "user", null).
	 */
	private NtlmPasswordAuthentication getNtlmAuth(){
		NtlmPasswordAuthentication auth;
		String smbLogin = "" + FullScrMain.dopParams.get ("ServChLogin");
		String smbPwd = "";

		String smbLoginInfo = smbLogin + ":";

		smbLoginInfo = smbLoginInfo + FullScrMain.dopParams.get ("ServChPwd");
		LOG.debug (infoMarker, "smb loginInfo = " + smbLogin + ":***");

		if (smbLoginInfo.equals(":")) {
			auth = new NtlmPasswordAuthentication(null,null,null);
		}else{
			String sPwdToConnect = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChPwd", "");
			if (sPwdToConnect.isEmpty ()) {
				sPwdToConnect = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChLogin", "");
				auth = new NtlmPasswordAuthentication (null, sPwdToConnect, null);
			} else {
				smbLogin = "" + FullScrMain.dopParams.get ("ServChLogin");
				smbPwd = "" + FullScrMain.dopParams.get ("ServChPwd");
				LOG.debug (infoMarker, "smb login = " + smbLogin);
				auth = new NtlmPasswordAuthentication ("", smbLogin, smbPwd);
			}

	}

		return auth;

	}

	/**
	 * Runs on the Timer thread once per polling tick. It returns 557 while no response exists, and
	 * the timer treats that as "keep waiting". Any other return is handled by the switch in
	 * startTimerWaitOtvet.
	 */
	private int checkOtvetExists(){

		int rezultOtvet = -123;
		this.checkOtvetFinished = false;

		if (isLocalFolder ()) {
			File pathToSrvChObmen = getPathToSrvChObmen ();

			String xteFN = FullScrMain.checkInfo.nameCsf + ".xte";
			String xteFileNameOtvet = getOtvetFileName (xteFN);
			LOG.debug (infoMarker, "local url otvet = " + xteFileNameOtvet);
			File otvetFile;
			try {
				otvetFile = new File(pathToSrvChObmen, xteFileNameOtvet);
			}catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				rezultOtvet = 555;
				this.checkOtvetFinished = true;
				return  rezultOtvet;
			}

			try {
				if (otvetFile.exists()) {
					LOG.debug (infoMarker, "checkOtvetExists file otvet found = " +  otvetFile.getAbsolutePath());
					// The method waits 500 ms after seeing the file, then reads it with the
					// charset chosen by getOtvCodePage.
					TimeUnit.MILLISECONDS.sleep (500);
					StringBuilder sb = new StringBuilder ();
					try {
						sb = FileHelper.readFileContentFromLocalFile (otvetFile, sb, getOtvCodePage ());
						String otvetFileContent  = sb.toString ();
						String[] parts = otvetFileContent.split ("\n");
						if (parts.length > 0) {
							String otvetStrCodeChar = parts [0];
							String resultOtvetStrInt;
							try {
								resultOtvetStrInt = otvetStrCodeChar;
								rezultOtvet = Integer.valueOf (resultOtvetStrInt);
								LOG.debug (infoMarker, "otvet from srv ch = " + resultOtvetStrInt);
							} catch (Exception e) {
								LOG.debug (infoMarker, "smb otvet parts[0] str to int exception");
								rezultOtvet = 559;
							}
							// The positions are fixed: 2 is the check number, 3 sumChKkmInKop, 6
							// dtOfOpenShift, 7 the shift number, 8 fz54docnumber, 9
							// fz54dateFirstDoc, 10 the serial number and 11 the model name.
							// Example: a one-line response "0" gives code 0 and leaves all these
							// fields unchanged.
							if (parts.length >= 12) {
								this.cassaChNum = UtilHelper.getIntValueOnString (parts [2]);
								this.sumChKkmInKop = UtilHelper.getIntValueOnString (parts [3]);
								this.dtOfOpenShift = parts [6];
								this.cassaShiftNum = UtilHelper.getIntValueOnString (parts [7]);

								this.fz54docnumber = UtilHelper.getIntValueOnString (parts [8]);
								this.fz54dateFirstDoc = parts [9];

								this.serialNumKkm = parts [10];
								this.modelNameKkm = parts [11];
								LOG.debug (infoMarker, "otvet cassaChNum = " + String.valueOf (this.cassaChNum));
								LOG.debug (infoMarker, "otvet sumChKkmInKop = " + String.valueOf (this.sumChKkmInKop));
								LOG.debug (infoMarker, "otvet dtOfOpenShift = " + this.dtOfOpenShift);
								LOG.debug (infoMarker, "otvet cassaShiftNum = " + String.valueOf (this.cassaShiftNum));
								LOG.debug (infoMarker, "otvet fz54docnumber = " + String.valueOf (this.fz54docnumber));
								LOG.debug (infoMarker, "otvet fz54dateFirstDoc = " + this.fz54dateFirstDoc);
								LOG.debug (infoMarker, "otvet serialNumKkm = " + this.serialNumKkm);
								LOG.debug (infoMarker, "otvet modelNameKkm = " + this.modelNameKkm);
							}
							// Each further field needs one more line: 13 lines for the battery
							// level, 14 for dtOfKkm, 15 for errKkmDescription. An empty battery
							// line keeps the previous level.
							if (parts.length >= 13) {
								String strBatPerc = parts [12];

								LOG.debug (infoMarker, "otvet batteryLevel = " + strBatPerc);
								if (strBatPerc.isEmpty()==false) {
									double dNumb = UtilHelper.getDoubleValueOnStringWithDef (strBatPerc,0,"getPercentOfBattLevel value");
									this.battPercent = dNumb;
								}
							}

							if (parts.length >= 14) {
								this.dtOfKkm = parts [13];
								LOG.debug (infoMarker, "dt of server ch kkm = " + this.dtOfKkm);
							}

							if (parts.length >= 15) {
								this.errKkmDescription = parts [14];
								LOG.debug (infoMarker, "errKkmDescription = " + this.errKkmDescription);
							}
						} else {
							LOG.debug (infoMarker, "local otvet parts length = 0");
							rezultOtvet = 622;
						}
					} catch (Exception e) {
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						LOG.debug (infoMarker, "err reading file: " + otvetFile.getName ());
						rezultOtvet = 556;
						this.checkOtvetFinished = true;
						return  rezultOtvet;
					}

					// The response is deleted after reading, so the next check cannot reread it. A
					// failed delete is only logged and the code is still returned.
					try{
						otvetFile.delete();
						LOG.debug (infoMarker, "file otvet deleted: " + otvetFile.getName ());
					}catch (Exception e) {
						LOG.debug (infoMarker, "err deleting file: " + otvetFile.getName ());
					}
					LOG.debug (noteMarker, "checkOtvetExists returning otvet: " + String.valueOf (rezultOtvet));
					this.checkOtvetFinished = true;
					return rezultOtvet;

				} else {
					//otvet file is not exist yet
					LOG.error (noteMarker, "checkOtvetExists not exists. waiting...");
					this.checkOtvetFinished = true;
					rezultOtvet = 557;
				}
			} catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				rezultOtvet = 555;
				this.checkOtvetFinished = true;
				return  rezultOtvet;

			}

		}else{  //smb
			String sMenuString = FullScrMain.dopParams.get ("PathToServCh");
			String smbBaseFolder = "";
			smbBaseFolder = smbBaseFolder + sMenuString;
			smbBaseFolder = FileHelper.checkForLastDelimiterPath (smbBaseFolder);
			NtlmPasswordAuthentication auth = getNtlmAuth ();

			String smbErrOtvetFileName = getSmbErrOtvetFileName (smbBaseFolder);

			LOG.debug (infoMarker, "smb urlErrOtvet = " + smbErrOtvetFileName);

			try {
				SmbFile smbFileErrOnt = new SmbFile(smbErrOtvetFileName, auth, 0);
				if (smbFileErrOnt.exists()) {
					StringBuilder sb = new StringBuilder ();
					try {
						sb = FileHelper.readFileContent (smbFileErrOnt, sb, getOtvCodePage ());
						String otvetFileContent  = sb.toString ();
						String[] parts = otvetFileContent.split ("\n");
						if (parts.length > 0) {
							String otvetStrCodeChar = parts [0];
							String resultOtvetStrInt;
							try {
								resultOtvetStrInt = otvetStrCodeChar;
								rezultOtvet = Integer.valueOf (resultOtvetStrInt);
							} catch (Exception e) {
								LOG.debug (infoMarker, "smb otvet parts[0] str to int exception");
								rezultOtvet = 559;
							}
						} else {
							// An empty split result here yields -123, which the timer treats as
							// "keep polling".
							LOG.debug (infoMarker, "smb otvet parts length = 0");
							rezultOtvet = -123;
						}
					} catch (Exception e) {
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						LOG.debug (infoMarker, "err reading file: " + smbFileErrOnt.getName ());
						rezultOtvet = 556;
						this.checkOtvetFinished = true;
						return  rezultOtvet;
					}

					try{
						smbFileErrOnt.delete();
						LOG.debug (infoMarker, "file otvet deleted: " + smbFileErrOnt.getName ());
					}catch (Exception e) {
						LOG.debug (infoMarker, "err deleting file: " + smbFileErrOnt.getName ());
					}

				} else {
					//otvet file is not exist yet
					rezultOtvet = 557;
				}
			} catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				rezultOtvet = 555;
				this.checkOtvetFinished = true;
				return  rezultOtvet;

			}


		}
		this.checkOtvetFinished = true;
		LOG.debug (infoMarker, "smb otvet = " + String.valueOf (rezultOtvet));
		return rezultOtvet;
	}

	/**
	 * Charset of the response from ServChOtvCodePage: "0" UTF-8, "1" cp1251, "2" cp866.
	 */
	private String getOtvCodePage() {
		return UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChOtvCodePage", "0");
	}

	private String getSmbErrOtvetFileName(String smbBaseFolder){
		String xteFileNameOtvet = "smb://" + smbBaseFolder;
		String xteName = FullScrMain.checkInfo.nameCsf;
		xteFileNameOtvet = xteFileNameOtvet + xteName;
		xteFileNameOtvet = xteFileNameOtvet + ".otv";
		return  xteFileNameOtvet;
	}


	/**
	 * Local response name. Example: "123.xte" with OtvetNameOnInp true and ServChOtvExt ".err"
	 * gives "123.err". With OtvetNameOnInp false and no ServChOtvName the base is "a100_d". The
	 * extension is appended as is, so it must carry its dot; an empty or missing one gives ".err".
	 */
	private String getOtvetFileName(String xteNameOtv){
		String xteName = "";
		boolean boolValue = UtilHelper.getBoolValueOnKeyWithMapCheck (FullScrMain.dopParams, "OtvetNameOnInp", true);
		if (boolValue == true) {
			xteName = FileHelper.getFileNameWithoutExtension (xteNameOtv);
		} else {
			xteName = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChOtvName", "");
			if (xteName.isEmpty()) {
				xteName = "a100_d";
			}
		}
		LOG.debug (infoMarker, "getOtvetFileName def xteNameOtvet = " + xteName);
		String  otvExtension = UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChOtvExt", "");
		if (otvExtension.isEmpty()) {
			xteName = xteName + ".err";
		} else {
			xteName = xteName + otvExtension;
		}
		return  xteName;
	}

	/**
	 * A non-zero code is shifted by 5000, for example 7 becomes 5007. Zero passes through
	 * unchanged.
	 */
	private int GetErrorCode(int errCode) {
		LOG.debug (infoMarker, "errCode=" + String.valueOf (errCode));
		if (errCode == 0) {
			return 0;
		} else {
			return errCode+5000;
		}
	}

	/**
	 * True only when ServChLocalFolder is present and equals "1". A missing key or any other
	 * value, such as "0" or "true", selects SMB mode.
	 */
	private boolean isLocalFolder(){
		if (FullScrMain.dopParams.containsKey ("ServChLocalFolder")) {
			if (UtilHelper.getStringValueOnKeyWithMapCheck (FullScrMain.dopParams, "ServChLocalFolder", "1").equals ("1")) {
				LOG.debug (infoMarker, "isLocalFolder true");
				return true;
			}
		}
		LOG.debug (infoMarker, "isLocalFolder false");
		return false;
	}

	/**
	 * The same PathToServCh setting is a share path in SMB mode and a folder relative to external
	 * storage in local mode. When it is missing or empty, the default below is used.
	 */
	private String getLocalPathToSrvChObmen() {
		String localExchangePath = "";
		if (FullScrMain.dopParams.containsKey ("PathToServCh")) {
			localExchangePath = FullScrMain.dopParams.get ("PathToServCh");
		} else {
			localExchangePath = "";
		}

		if (localExchangePath.isEmpty ()) {
			localExchangePath = localExchangePath + getDefPathToSrvChObmen ();
		}
		return localExchangePath;
	}

	private String getDefPathToSrvChObmen() {
		return "ArmCassaObmen/Obmen";
	}

	/**
	 * Example: external storage "/storage/emulated/0" with the default path gives
	 * "/storage/emulated/0/ArmCassaObmen/Obmen". The File is returned even if mkdirs failed, so a
	 * failure only shows later, when files are created inside it.
	 */
	private File getPathToSrvChObmen() {

		File extStorageDirectory = new File(Environment.getExternalStorageDirectory
				().getAbsolutePath() + "/" + getLocalPathToSrvChObmen ());

		boolean sdCardRemovable = false;
		boolean sdCardEmulated = false;
		sdCardRemovable = Environment.isExternalStorageRemovable ();
		sdCardEmulated = Environment.isExternalStorageEmulated ();

		if (sdCardRemovable) {
			LOG.debug (infoMarker, "getPathToSrvChObmen sdCard is removable.");
		}
		if (sdCardEmulated) {
			LOG.debug (infoMarker, "getPathToSrvChObmen sdCard is emulated.");
		}
		LOG.debug (infoMarker, "getPathToSrvChObmen path = " + extStorageDirectory.getAbsolutePath ());
  		if(!extStorageDirectory.exists ())  {
			LOG.debug (infoMarker, "getPathToSrvChObmen not exists path = " + extStorageDirectory.getAbsolutePath ());
			try {
				extStorageDirectory.mkdirs();
				LOG.debug (infoMarker, "getPathToSrvChObmen mkdirs good");
			}catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				LOG.debug (infoMarker, "getPathToSrvChObmen exception");
			}
		}

		return extStorageDirectory;
	}

	private boolean isExternalStorageWritable() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes the armCassa.bin marker that setArmCassaActive creates. Every failure is logged and
	 * ignored.
	 */
	private void setArmCassaNotActive () {
		try {
			File pathToSrvChObmen = getPathToSrvChObmen ();
			if (pathToSrvChObmen == null)
			{
				LOG.debug (infoMarker, "local smbDir = null: ");
				return;
			}
			LOG.debug (infoMarker, "smbDir = " + pathToSrvChObmen.getAbsolutePath ());

			File onFile = new File(pathToSrvChObmen, "armCassa.bin");
			try {
				if (onFile.exists())
				{
					try {
						onFile.delete();
						LOG.debug (infoMarker, "setArmCassaNotActive deleted file: " + onFile.getName ());
					} catch (Exception e) {
						LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
						LOG.debug (infoMarker, "err deleting file: " + onFile.getName ());
						return;
					}
				} else {
					LOG.debug (infoMarker, "setArmCassaNotActive local file not exists");
				}
			} catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				return;
			}

		} catch (Exception e) {
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			return;
		}

	}

	/**
	 * Writes armCassa.bin containing the single line "ok" into the exchange folder, only when the
	 * file is not already there.
	 */
	private void setArmCassaActive () {
		try {
			File pathToSrvChObmen = getPathToSrvChObmen ();
			if (pathToSrvChObmen == null)
			{
				LOG.debug (infoMarker, "local smbDir = null: ");
				return;
			}
			LOG.debug (infoMarker, "smbDir = " + pathToSrvChObmen.getAbsolutePath ());

			File onFile = new File(pathToSrvChObmen, "armCassa.bin");
			try {
				if (!onFile.exists())
				{
					List<String> onFileValue = new ArrayList<>();
					onFileValue.add("ok");
					FileHelper.saveStringListToFile(onFile, onFileValue, false, false);
					LOG.debug (infoMarker, "setArmCassaActive local file created");
				} else {
					LOG.debug (infoMarker, "setArmCassaActive local file already exists");
				}
			} catch (Exception e) {
				LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
				return;
			}

		} catch (Exception e) {
			LOG.error (noteMarker, UtilHelper.exceptionStacktraceToString (e));
			return;
		}


	}


	/**
	 * Runs on the Handler's thread after message 0. Each call creates a new Timer whose task
	 * cancels itself on a final code, on a break or timeout, or on expiry. Earlier timers are not
	 * cancelled here.
	 */
	private void startTimerWaitOtvet () {
		// Setting this first makes the first tick call checkOtvetExists instead of waiting.
		this.checkOtvetFinished = true;
		LOG.debug (infoMarker, "startTimerWaitOtvet starting");
		if (povtorDetected) {
			// start just below the max wait so the povtor check reaches the reprint branch quickly
			time_after_begin = SECONDS_MAX_WAIT * 1000 - 15;
			LOG.debug (infoMarker, "startTimerWaitOtvet for povtor set time_after_begin = " + String.valueOf (time_after_begin));
		} else {
			time_after_begin = 0;
			LOG.debug (infoMarker, "startTimerWaitOtvet set time_after_begin = 0");
		}
		TimerTask seconds = new TimerTask() {
			public void run() {
				time_after_begin = time_after_begin + MILLIS_PER_SECOND;
				if (time_after_begin < SECONDS_MAX_WAIT * 1000) {
					if (!needToBreakSignaled && !timeOutDetected) {
						if (checkOtvetFinished) {
							int rezultOtvet = checkOtvetExists ();
							LOG.debug (infoMarker, "startTimerWaitOtvet  rezultOtvet = " + String.valueOf (rezultOtvet));
							LOG.debug (infoMarker, "startTimerWaitOtvet iCount = " + String.valueOf (time_after_begin/1000));

							switch (rezultOtvet) {
								// 0 and 595 end the wait. 595 also clears dtOfKkm and the battery
								// level. 557 and -123 keep polling. Any other code ends the wait
								// and becomes the result.
								case 0: {
									LOG.debug (infoMarker, "waitOtvet cancel NoProblem:" + String.valueOf (rezultOtvet));
									iRezultOtvet = rezultOtvet;
									LOG.debug (infoMarker, "startTimerWaitOtvet  NoProblem  rezultOtvet = " + String.valueOf (iRezultOtvet));
									cancel ();
									break;
								}
								case 595: {
									dtOfKkm = "";
									battPercent = 0.0;
									LOG.debug (infoMarker, "waitOtvet cancel ErrPrnInConnect:" + String.valueOf (iRezultOtvet));
									iRezultOtvet = rezultOtvet;
									LOG.debug (infoMarker, "startTimerWaitOtvet  ErrPrnInConnect  rezultOtvet = " + String.valueOf (iRezultOtvet));
									cancel ();
									break;
								}
								case 557: {
									LOG.debug (infoMarker, "waitOtvet cancel XteFileOtvetNotExist:" + String.valueOf (iRezultOtvet));
									break;
								}
								case -123: {
									LOG.debug (infoMarker, "waitOtvet cancel -123:" + String.valueOf (iRezultOtvet));
									break;
								}
								default: {
									LOG.debug (infoMarker, "waitOtvet cancel timer on otvet:" + String.valueOf (iRezultOtvet));
									iRezultOtvet = rezultOtvet;
									LOG.debug (infoMarker, "startTimerWaitOtvet  default  rezultOtvet = " + String.valueOf (iRezultOtvet));
									cancel ();
									break;
								}
							}
							// While polling continues (557, -123) the pending -123 is kept, so a
							// caller reading get_iRezultOtvet sees only final codes.
							if (rezultOtvet != 557) {
								iRezultOtvet = rezultOtvet;
							}
							LOG.debug (infoMarker, "startTimerWaitOtvet  iRezultOtvet = rezultOtvet = " + String.valueOf (iRezultOtvet));
						} else {
							LOG.debug (infoMarker, "waiting otvet. pause for searching file");
							// Reached only when a poll is still flagged as unfinished. A result
							// already at 623 or 624 stops the task.
							switch (iRezultOtvet) {
								case 623:
								case 624: {
									LOG.debug (infoMarker, "wait otvet NeedToBreakOtvet or TimeOutInOtvet detected");
									cancel ();
									break;
								}
								default: {
									break;
								}
							}


						}

					} else {

						// Both flags are checked. If both are raised, the result ends as 624,
						// because the timeout branch runs second.
						if (needToBreakSignaled) {
							LOG.debug (infoMarker, "break in check otvet");
							iRezultOtvet = 623;
							cancel ();
						}
						if (timeOutDetected) {
							LOG.debug (infoMarker, "timeout in check otvet");
							iRezultOtvet = 624;
							cancel ();
						}
					}
				} else {
					LOG.debug(infoMarker, "task disconnect finished = " + String.valueOf(time_after_begin/1000));
					LOG.debug (infoMarker, "waiting otvet max timer = SECONDS_MAX_WAIT");

					// On the repeat path, the flag is cleared and Handler message 1 is sent 200 ms
					// later. printThreadLocalCheck then rewrites the stored list and schedules a
					// normal wait, which starts again from 0.
					if (povtorDetected == true) {
						povtorDetected = false;
						LOG.debug (noteMarker, "waiting otvet povtorDetected set false. print again");
						if (!FullScrMain.checkInfo.nameCsf.isEmpty ()) {
							LOG.debug (noteMarker, "waiting otvet povtorDetected xte name = " + FullScrMain.checkInfo.nameCsf);
							mHandler.sendEmptyMessageDelayed (1, 200);
							cancel ();
							return;
						}
					}
					// 558 is set when the full wait passes with no final code, or when a repeat
					// has an empty name.
					iRezultOtvet = 558;
					cancel();   //cancel timer
				}

			}
		};
		Timer waitTimer = new Timer();
		// The first run is after 1000 ms, then runs repeat every 2000 ms on the Timer's own
		// thread.
		waitTimer.scheduleAtFixedRate(seconds, 1000L, MILLIS_PER_SECOND * SECONDS_INTERVAL);
	}




	// a csf name starting with "r" marks a repeated check; the prefix is stripped
	private boolean povtorDetected() {
		// Example: "r123" becomes "123" and returns true. An empty name or "123" returns false and
		// leaves nameCsf unchanged.
		String xteName = FullScrMain.checkInfo.nameCsf;
		if (xteName.isEmpty()) return  false;
		if (xteName.substring(0, "r".length ()).equals("r") == false) {
			LOG.debug (infoMarker, "in povtorDetected nameCsf not starts with r xteName = " + xteName);
			return false;
		}
		LOG.debug (noteMarker, "in povtorDetected nameCsf starts with r xteName = " + xteName);
		FullScrMain.checkInfo.nameCsf  = xteName.substring ("r".length ());
		LOG.debug (infoMarker, "povtorDetected local url otvet nameCsf = " +FullScrMain.checkInfo.nameCsf);
		return true;
	}


}
