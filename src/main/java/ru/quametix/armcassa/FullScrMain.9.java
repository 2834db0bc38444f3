package ru.quametix.armcassa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = null;
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static int startWorkLogicAfterImport = 0;
    private static String msgToShow = "";
    private static DownloadManager managerImp;
    private static long downloadIdImp = 0;
    private int typeFileToImport = 0;
    private Uri uri;
    public static Map<String, String> progParams;
    private BroadcastReceiver onCompleteImp;
    /**
     * Запрашиваем файл из интернет в папку SD FileHelper.getDirSdPath(4)
     *
     * @param numSpr : 0 - md5 (checkSum), 1 - справочник товара, 2 - кассиры, 3 - отделы, 4 - группы денег, 5 - Keywords
     */
    private boolean getFileFromWww(final int numSpr) {
        // This is an asynchronous event. Do not allow downloads of the other files while this event is working.
        if (downloadIdImp > 0) {
            // A non-zero id means an earlier request is still in flight. The id is cleared only by
            // the completion receiver, or by the failure branch of the polling thread when numSpr
            // is 1.
            LOG.debug(infoMarker, "getFileFromWww downloadIdImp > 0 numSpr=" + String.valueOf(numSpr));
            return false;
        }
        startWorkLogicAfterImport = 0;
        File sdPath = FileHelper.getDirSdPath(4);
        LOG.debug(infoMarker, "getFileFromWww sdPath = " + sdPath.getAbsolutePath());
        String fileName = "";
        switch (numSpr) {
            case 0: // checkSum file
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
        // Only list numbers 1 to 5 get the ".csv" extension. The checksum name already carries
        // ".dat".
        if (numSpr > 0 && numSpr <= 5)
            fileName += ".csv";
        File file = new File(sdPath, fileName);
        try {
            // The old copy is deleted first, so the file read later can only come from this
            // download.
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
        // The built-in base address is used only when the key is absent from progParams. A
        // configured empty value stops the request.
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
        // This checks whether the system downloads provider is disabled. If it is, the user is
        // told and nothing is enqueued.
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
        // Wi-Fi and mobile data are both allowed, but roaming is not.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(getString(R.string.app_name));
        request.setDescription(getResources().getString(R.string.msgUpdLoading));

        // The returned id is kept in a static field so that the polling thread, the completion
        // receiver and the guard above all refer to the same download.
        downloadIdImp = managerImp.enqueue(request);
        // The thread keeps querying the status by id. It stops when the download fails or
        // succeeds, when a column cannot be read, or when the query returns no row.
        new Thread(new Runnable() {
            public void run() {
                LOG.debug(infoMarker, "getFileFromWww import Thread ");
                boolean dwn = true;
                DownloadManager.Query q;
                while (dwn) {
                    q = new DownloadManager.Query();
                    q.setFilterById(downloadIdImp);
                    Cursor cursor = managerImp.query(q);
                    int statusIndex, status, reasonIndex, reason;
                    String URL_path = "", strMsg = "";
                    if (cursor.moveToFirst()) {
                        try {
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        } catch (Exception e) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            cursor.close();
                            dwn = false;
                            // Here break leaves the whole polling loop, not only the current row.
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
                        // Status is passed to the UI only for the goods list (numSpr 1). Only this
                        // path clears the guard when the download fails.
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
                                        if (!msgToShow.isEmpty()) {
                                            if (!msgToShow.equals(getResources().getString(R.string.msgStatus) + Ping.checkStatus(status1, reason1)))
                                                showMessage(msgToShow, 3);
                                            else {
                                                msgToShow = getResources().getString(R.string.msgStatus) + Ping.checkStatus(status1, reason1);
                                                showMessage(msgToShow, 3);
                                            }
                                        }
                                        // This runs on the UI thread, so the guard is cleared
                                        // after the poll loop has already stopped.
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
        // A new receiver is built on every call and captures numSpr. Its completion handling
        // therefore matches the list that was requested.
        onCompleteImp = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                LOG.debug(infoMarker, "getFileFromWww onReceive onCompleteImp");
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast fires for every finished download on the device, so ids from other
                // requests are ignored.
                if (referenceId == downloadIdImp) {
                    LOG.debug(infoMarker, "getFileFromWww ref If == downloadIdImp");
                    try {
                        // The receiver removes itself so that one download is handled only once.
                        unregisterReceiver(this);
                        onCompleteImp = null;
                    } catch (Exception e) {
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    }
                    // The guard is cleared before the follow-up import runs, so that a new
                    // download can be requested from that work.
                    downloadIdImp = 0;
                    switch (numSpr) {
                        case 0:
                            if (readFromSamba(numSpr)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showMessage(getResources().getString(R.string.strImpMd5Good), 2);
                                    }
                                });
                                // After the checksum file is read, typeFileToImport selects which
                                // list to import next. A value of 0 means the checksum alone was
                                // wanted.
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
                            // Unlike lists 2 to 5, the goods list opens no wait dialog after it is
                            // read.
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
            // If registration fails, the error is only logged and the method still returns true.
            // In that case nothing reacts to the completion broadcast.
            registerReceiver(onCompleteImp, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "getFileFromWww err register receiver ");
        }
        // A true result means the request was enqueued, not that the file has arrived.
        return true;
    }

    /**
     * Читаем данные из папки Samba
     *
     * @param numSpr : 0 - md5 (checkSum), 1 - справочник товара, 2 - кассиры, 3 - отделы, 4 - группы денег, 5 - Keywords
     */
    private boolean getSprFromSamba(final int numSpr, final int strGoodNum, final int strProblemNum) {
        // Code 2 shows the success text and code 5 shows the problem text. The boolean result lets
        // the caller decide whether to open the wait dialog.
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
}
