package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.MyProgressDialog;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	AlertDialog currentDialog = null;
	private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
	private static Logger LOG = null;
	public static GlobalParamsClass globalParams;
	public static Map<String, String> progParams;

	private static Handler mHandler;

	private MyProgressDialog progressDialog;
	/**
	 * The value is in kilobytes and is multiplied by 1024 at the check, giving 102,400,000 bytes.
	 */
	private long MAX_LOG_KKM_FILE_SIZE = 100 * 1000;
	private boolean isOnPauseSignaled = false;

	/**
	 * Writes one line "date;code;msg;" to this shift's log file. Returns -1 when SaveLogs is
	 * missing, "0", or progParams is null; -3 if the file cannot be created; -4 on a write error;
	 * otherwise the number of old log files deleted. progParams must hold TermId.
	 */
	public static int saveInfoToLogFile(int logParam, String msg) {
		int coutnFileDeleted = 0;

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

		File sdDirToLog = FileHelper.getDirSdPath(3);

		String logFileName = DateHelper.getDateStringOnType(4) + "_";

		if (!progParams.get("TermId").isEmpty()) {
			logFileName += progParams.get("TermId") + "_";
		}

		// Codes 500 to 599 go to a separate netdiag file for the same shift.
		if (logParam >= 500 && logParam <= 599) {
			logFileName += "netdiag_";
		}

		logFileName += String.valueOf(globalParams.smenaNum);

		logFileName += CONST_LOG_FILE_EXT;

		// The search name drops the date prefix, so a file for the same terminal and shift from an
		// earlier date is found and appended to. For example, TermId "T1" and shift 7 give
		// "t1_7.log". The match is case-insensitive and by substring.
		String fileNameForSearch = progParams.get("TermId").toLowerCase() + "_" + String.valueOf(globalParams.smenaNum) + CONST_LOG_FILE_EXT;

		if (logParam >= 500 && logParam <= 599) {
			fileNameForSearch = progParams.get("TermId").toLowerCase() + "_netdiag_" + String.valueOf(globalParams.smenaNum) + CONST_LOG_FILE_EXT;
		}

		File logFile = new File(sdDirToLog, logFileName);

		if (!logFile.exists()) {
			// проверим файлы на создание нового

			File[] logFileLst = sdDirToLog.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(CONST_LOG_FILE_EXT);
				}
			});
			// Files are sorted oldest first, so if several match the search name, the oldest one
			// is reused.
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
					for (int idx = 0; idx < logFileLst.length - 31; idx++) {
						if (logFileLst[idx].isFile()) {
							try {
								logFileLst[idx].delete();
								coutnFileDeleted++;
							} catch (Exception e) {
								LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							}
						}
					}
				}
			}
			// This is either the dated name built above or the name of the matched older file.
			logFile = new File(sdDirToLog, logFileName);
		}
		try {
			if (!logFile.exists())
				logFile.createNewFile();
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return -3;
		}

		String logString = DateHelper.getDateStringOnType(0);

		try {
			// The file is opened in append mode, so earlier records are kept.
			BufferedWriter writeLogFile = new BufferedWriter(new FileWriter(logFile, true));
			logString += ";";
			logString += String.valueOf(logParam);
			logString += ";";
			logString += msg;
			logString += ";";
			writeLogFile.write(logString);
			writeLogFile.newLine();
			writeLogFile.close();
			return coutnFileDeleted;
		} catch (IOException e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return -4;
		}

	}

	/**
	 * Moves the cash-register driver log of the previous shift (smenaNum - 1) into the log
	 * directory under a dated name. Models 0 and 4 need nothing and return true. Unknown models
	 * return false because no directories are set. Otherwise it returns true only if the copy or
	 * rename succeeded.
	 */
	private boolean renameKkmLog() {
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
				srcDir = FileHelper.getDirSdPath(1);
				dstDir = FileHelper.getDirSdPath(3);
				break;
			case 2:
				srcDir = FileHelper.getDirSdPath(3);
				dstDir = FileHelper.getDirSdPath(3);
				break;
			case 3:
				srcDir = FileHelper.getDirSdPath(3);
				dstDir = FileHelper.getDirSdPath(3);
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

		int delCount = UtilHelper.deleteFilesOnMaskSortOnDate(dstDir, 5, logName);
		if (delCount > 0) {
			saveInfoToLogFile(115, "num kkm log deleted = " + String.valueOf(delCount));
		}

		File srcFile = new File(srcDir, srcFname);
		File dstFile = new File(dstDir, choiceFile);
		long sizeFile;
		boolean ret = false;

		if (srcFile.exists()) {

			// Any old destination of the same name is removed first, so the copy or rename writes
			// a fresh file.
			if (dstFile.exists()) {
				try {
					dstFile.delete();
				} catch (Exception e) {
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					LOG.debug(infoMarker, "err delete " + dstFile.getPath());
				}
			}

			sizeFile = UtilHelper.getFileOrFolderSize(srcFile);

			// An oversized driver log is deleted instead of kept, and the method returns false.
			if (sizeFile > MAX_LOG_KKM_FILE_SIZE * 1024) {
				try {
					srcFile.delete();
					saveInfoToLogFile(114, "kkm log deleted. File size = " + String.valueOf(sizeFile));
				} catch (Exception e) {
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					LOG.debug(infoMarker, "err delete " + srcFile.getPath());
				}
			} else {// keep log
				// The Shtrih log lives in a different directory and is copied, leaving the source
				// in place. The other models rename within one directory, which moves the file.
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

	/**
	 * Shows a modal spinner and then runs exportLogs on the calling thread. On failure it sends
	 * message 14 when curSmena < 3, otherwise 10. Always returns true.
	 */
	private boolean expLogForLastSmena(int curSmena) {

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

		// Cancel only asks for confirmation. "Yes" dismisses the spinner, and "No" shows it again.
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

				// No dialog is shown once the activity has signalled pause. The last shown dialog
				// is kept in currentDialog.
				if (!isOnPauseSignaled)
					currentDialog = builder.show();
			}
		});

		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The button exists only once the dialog is shown, so its text is sized to fit
				// here.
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
			if (curSmena < 3)
				mHandler.sendEmptyMessage(14);
			else
				mHandler.sendEmptyMessage(10);
		}
		return true;
	}
}
