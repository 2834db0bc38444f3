package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.RegInfoClass;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener,
        View.OnFocusChangeListener {
    static private Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    static private Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = null;

    public static Map<String, String> dopParams;

    public static SharedPreferences mSetRegInfo;
    public static RegInfoClass regInfo;
    private static boolean needToInstall;
    public static String versionDostKObn = "";

    private static Handler mHandler;

    AlertDialog currentDialog = null;

    private boolean isOnPauseSignaled = false;

    private void updateRegParams() {

        LOG.debug(infoMarker, "updateRegParams");

        File dirPath = FileHelper.getDirSdPath(4);
        List<String> list = new ArrayList<String>();

        String nameFileRegOpisanieNew = regInfo.shortRegCode + ".reg";
        File sdFile = new File(dirPath, nameFileRegOpisanieNew);

        BufferedReader in = null;
        try {
            //читаем содержимое
            FileReader fr = null;
            if (!sdFile.exists()) {
                LOG.debug(infoMarker, "reg info file not found");
                FullScrMain.saveInfoToLogFile(80, "reg info file not found! path=" + sdFile.getAbsolutePath());
            } else {
                fr = new FileReader(sdFile);
                in = new BufferedReader(fr);
                String str;
                try {
                    while ((str = in.readLine()) != null) {
                        list.add(str);
                    }
                } catch (Exception ef) {
                    LOG.debug(infoMarker, "updateRegParams read reg_info error");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "err reading mail info file");
            FullScrMain.saveInfoToLogFile(78, "err reading mail info file");
        }
        int reg = 0;
        if (list.size() < 15) {
            FullScrMain.saveInfoToLogFile(81, "reg info file not full data");
        } else {
            String otvetCode = "";
            String dateReg = "";
            String typeLic = "";
            SharedPreferences.Editor editor = mSetRegInfo.edit();

            for (int i = 0; i < list.size(); i++) {

                String needStr = list.get(i);

                if (needStr.isEmpty()) {
                    continue;
                }

                int p = needStr.indexOf("=");
                if (p <= 0) {
                    continue;
                }//if

                if (needStr.substring(0, p).equals("nameOrg")) {
                    if (needStr.length() > p + 1) {
                        regInfo.nameOrg = needStr.substring(p + 1);
                        editor.putString("nameOrg", regInfo.nameOrg);
                    }
                }//if

                if (needStr.substring(0, p).equals("tel")) {
                    if (needStr.length() > p + 1) {
                        regInfo.tel = needStr.substring(p + 1);
                        editor.putString("tel", regInfo.tel);
                    }
                }//if

                if (needStr.substring(0, p).equals("email")) {
                    if (needStr.length() > p + 1) {
                        regInfo.email = needStr.substring(p + 1);
                        editor.putString("email", regInfo.email);
                    }
                }//if

                if (needStr.substring(0, p).equals("address")) {
                    if (needStr.length() > p + 1) {
                        regInfo.address = needStr.substring(p + 1);
                        editor.putString("address", regInfo.address);
                    }
                }//if

                if (needStr.substring(0, p).equals("otvLitso")) {
                    if (needStr.length() > p + 1) {
                        regInfo.otvLitso = needStr.substring(p + 1);
                        editor.putString("otvLitso", regInfo.otvLitso);
                    }
                }//if

                if (needStr.substring(0, p).equals("otvetCode")) {
                    if (needStr.length() > p + 1) {
                        regInfo.otvetCode = needStr.substring(p + 1);
                    }
                }//if

            }
            if (regInfo.otvetCode.isEmpty()) {
                regInfo.otvetCode = "";
                regInfo.dateEndReg = "";
                reg = 0;
            } else {
                if (regInfo.otvetCode.length() == 55) {
                    otvetCode = RegInfoClass.decodeStr(regInfo.otvetCode);
                    LOG.debug(infoMarker, "reg info otvet = " + otvetCode);
                    String regCodeDecoded = RegInfoClass.decodeStr(regInfo.regCode);
                    if (otvetCode.substring(29).equals(regCodeDecoded.substring(0, 26))) {
                        LOG.debug(infoMarker, "reg info otvet = substring regCode");
                        if (otvetCode.substring(0, 10).equals(RegInfoClass.encodeStrVsn(regInfo.shortRegCode))) {
                            LOG.debug(infoMarker, "reg info otvet = Vsn shortRegCode");
                            if (otvetCode.substring(14, 15).equals("3")) {
                                LOG.debug(infoMarker, "reg info otvet = platform");
                                if (otvetCode.substring(15, 17).equals("28")) {
                                    LOG.debug(infoMarker, "reg info otvet = prog");
                                    reg = 1;
                                } else {
                                    LOG.debug(infoMarker, "reg info otvet not = prog " + otvetCode.substring(15, 17) + " otvet = " + otvetCode);
                                }

                            } else {
                                LOG.debug(infoMarker, "reg info otvet not = platform " + otvetCode.substring(14, 15) + " otvet = " + otvetCode);
                            }

                        } else {
                            LOG.debug(infoMarker, "reg info otvet not = Vsn shortRegCode");
                        }
                    } else {
                        LOG.debug(infoMarker, "reg info otvet substring regCode " + otvetCode.substring(29) + " not = " + regCodeDecoded.substring(0, 26));
                    }

                } else {
                    LOG.debug(infoMarker, "reg info otvet len not 55" + regInfo.otvetCode);
                    otvetCode = "";
                }
            }

            //если все ок - получили правильный код
            if ((reg == 1) && !otvetCode.isEmpty()) {

                //определяем и сохраняем дату
                dateReg = otvetCode.substring(17, 23);
                LOG.debug(infoMarker, "reg dateReg = " + dateReg);
                String newDateReg = dateReg.substring(0, 2) + "." + dateReg.substring(2, 4) + ".20" + dateReg.substring(4);
                Date currDate;
                SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
                currDate = new Date();
                try {
                    currDate = format1.parse(newDateReg);
                } catch (ParseException ee) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ee));
                }

                regInfo.dateReg = format1.format(currDate);
                LOG.debug(infoMarker, "reg dateReg new = " + regInfo.dateReg);
                //продолжительность на дату в днях
                dateReg = otvetCode.substring(10, 14);
                LOG.debug(noteMarker, "reg dateEndReg days = " + dateReg);
                int days = 364;
                try {
                    days = Integer.valueOf(dateReg);
                } catch (Exception e) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    LOG.debug(noteMarker, "reg dateReg days exception");
                }
                LOG.debug(infoMarker, "reg dateReg days = " + String.valueOf(days));

                Date newCurrDate = UtilHelper.addDays(currDate, days);
                regInfo.dateEndReg = format1.format(newCurrDate);
                LOG.debug(infoMarker, "reg dateEndReg new = " + regInfo.dateEndReg);

                //тип
                typeLic = otvetCode.substring(28, 29);
                LOG.debug(infoMarker, "reg typeLic = " + typeLic);
                int b = 0;
                try {
                    b = Integer.valueOf(typeLic);
                } catch (Exception e) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    b = 0;
                }
                if (b >= 0 && b <= 3) {
                    regInfo.typeLicense = b;
                    LOG.debug(infoMarker, "reg typeLic = " + typeLic);
                    editor.putInt("typeLicense", regInfo.typeLicense);
                }


                regInfo.bRegConfirmed = true;

                editor.putString("dateReg", regInfo.dateReg);
            } else {

                regInfo.otvetCode = "";
                regInfo.dateEndReg = "";
                regInfo.bRegConfirmed = false;
            }
            //пишем все в Preferences
            editor.putBoolean("bRegConfirmed", regInfo.bRegConfirmed);
            editor.putString("otvetCode", regInfo.otvetCode);
            editor.putString("dateEndReg", regInfo.dateEndReg);
            regInfo.emailConfirmSend = false;
            editor.putBoolean("emailConfirmSend", regInfo.emailConfirmSend);

            try {
                editor.apply();
            } catch (Exception e) {
                this.showMessage(e.getMessage(), 1);
            }
            if (regInfo.bRegConfirmed)
                this.showMessage(getResources().getString(R.string.strRegConfirmed), 2);

            //через некоторое время выполняем обновление интервейса
            CountDownTimer mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
                @Override
                public void onFinish() {
                    mHandler.sendEmptyMessage(9);
                }
                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
            mCountDownTimer.start();
        }

        //очищаем список
        list.clear();

        //удаляем файл
        try {
            if (sdFile.exists()) {
                sdFile.delete();
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
    }

    private Uri uri;                           //адрес файла
    /**
     * Запрос на установку обновления
     *
     */
    private void  showVoprosUpdate(){

        // Текст в сообщении
        AlertDialog.Builder builder = new AlertDialog.Builder(FullScrMain.this, R.style.CustomAlertDialogStyle);
        builder.setIcon(R.drawable.ic_launcher);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.msgQuestion));
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.CYAN);
        title.setTextSize(20);
        builder.setCustomTitle(title);

        LinearLayout  linearLayout = new LinearLayout( this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

        TextView tV = new TextView(this);
        tV.setTextAppearance(this, R.style.shadoweffectWhite);
        tV.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tV.setText(getResources().getString(R.string.msgUpdProg));
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        tV.setTextSize(TypedValue.COMPLEX_UNIT_PX,(metrics.densityDpi*3*10/254));
        tV.setGravity(Gravity.CENTER);
        linearLayout.addView(tV);
        builder.setView(linearLayout);

        // "Ok" (да)
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //обработка нажатия ОК
                LOG.debug(infoMarker, "needToInstall = " + String.valueOf(needToInstall));

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = FileHelper.getFullPathToUpdateFile();
                    Uri apkURI = FileProvider.getUriForFile(
                            FullScrMain.this,
                            getApplicationContext()
                                    .getPackageName() + ".provider", file);
                    LOG.debug(noteMarker, "begin to install apk file. Path = " + file.getAbsolutePath());
                    i.setDataAndType(apkURI, "application/vnd.android.package-archive");
                } else {
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                LOG.debug(noteMarker, "begin to install apk file.");
                DeviceHelper.enableOrientSensor(FullScrMain.this);
                startActivity(i);
                FullScrMain.this.finish();
            }
        });

        // "Cancel" (нет)
        builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                FullScrMain.this.showMessage(getResources().getString(R.string.msgActionCanceled),3);
                DeviceHelper.enableOrientSensor(FullScrMain.this);
            }
        });

        if (!isOnPauseSignaled) {
            currentDialog = builder.show();
            DeviceHelper.disableOrientSensor(this);
        }

    }

    private boolean  needToStopUpdate = false;
    private TimerTask taskUpdates = null;

    /**
     * Анализируем файл update
     *
     */
    private void analizeForNewVer() {

        if (analizeForNewVersion(this)){

            needToStopUpdate = false;

            String strVs = this.getResources().getString(R.string.msgCurVer)+" "+FullScrMain.versionDostKObn;
            if (!FullScrMain.versionDostKObn.isEmpty()) {
                showMessage(strVs,3);
            }

            mHandler.sendEmptyMessage(5);

        }else {
            needToStopUpdate = false;
            mHandler.sendEmptyMessage(7);
        }
    }


    public static boolean analizeForNewVersion(Context context) {

        String destination;
        File dirPath = FileHelper.getDirSdPath(4);
        LOG.debug(infoMarker, "analiseForNewVersion");
        String nameFile = "newdata.upd";
        File sdFile = new File(dirPath, nameFile);

        BufferedReader in;
        boolean needToUpdate = false;

        if (!sdFile.exists()) {
            LOG.debug(infoMarker, "analiseForNewVersion sdFile not exists! path = " + sdFile.getAbsolutePath());
            return false;
        }
        //обнуляем версию
        versionDostKObn = "";
        destination = sdFile.getAbsolutePath();
        LOG.debug(infoMarker,"analizeForNewVersion destination = " + destination);

        in = null;
        List<String> list = new ArrayList<String>();
        try {
            //читаем содержимое файла
            FileReader fr = new FileReader(sdFile);
            in = new BufferedReader(fr);
            String str;
            while ((str = in.readLine()) != null) {
                list.add(str);
            }
        } catch (FileNotFoundException e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        } catch (IOException e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        } finally {
            try {
                if (in != null){
                    in.close();
                }
            } catch (Exception e) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        //первая строка - код версии, вторая - название версии, четвертая - уровень обновления
        if (list.size() > 1) {
            int numVersUpd = -1;
            String snumVersUpd = list.get(0);
            FullScrMain.versionDostKObn = list.get(1);
            try {
                numVersUpd = Integer.valueOf(snumVersUpd);
            } catch (Exception ef) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
            }
            int updLevel =0;
            String strLevel = "";
            if (list.size()>3) {
                strLevel = list.get(3);
            } else {
                LOG.debug(noteMarker, "analizeForNewVersion upd file no level upd info!");
            }
            int tLevelSrv = 0;

            if (strLevel.isEmpty()) {
                strLevel = "0";
            }
            try {
                tLevelSrv = Integer.valueOf(strLevel);
            } catch (Exception ef) {
                LOG.debug(infoMarker, "analizeForNewVersion str to int updLevel exception");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ef));
            }
            updLevel = tLevelSrv;

            int appVerCode = UtilHelper.getVersionCodeOfDevice(context.getApplicationContext());
            int progUstLevel = getCurrentUpdateLevel();

            if (appVerCode>0 && numVersUpd>0) {
                if (numVersUpd>appVerCode) {
                    if (updLevel <= progUstLevel) {
                        list.clear();
                        needToUpdate = true;
                        LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = " + String.valueOf(needToUpdate));
                    } else {
                        LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. level Srv = " + String.valueOf(updLevel) + " level prog = " + String.valueOf(progUstLevel));
                    }
                } else {
                    LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. level Srv = " + String.valueOf(updLevel) + " level prog = " + String.valueOf(progUstLevel));
                }
            }else {
                LOG.debug(infoMarker, "analizeForNewVersion needToUpdate = false. unknown ver number");
            }
            list.clear();
        }

        return needToUpdate;
    }

    public static int getCurrentUpdateLevel() {
        int testVersionLevel = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.dopParams, "LevelUstObn", UtilHelper.getRandomValueInMinMax(0,5));

        LOG.debug(infoMarker,"level obn on device is "+String.valueOf(testVersionLevel));
        return testVersionLevel;
    }

    private int time_Upd_after_begin = 0;
    private int MAX_UPDATE_DELAY = 30*1000;
    private void startTimerUpdates() {
        time_Upd_after_begin = 0;

        taskUpdates = new TimerTask() {
            public void run() {
                time_Upd_after_begin = time_Upd_after_begin+1000;
                if (needToStopUpdate) {
                    cancel();
                }
                if (time_Upd_after_begin > MAX_UPDATE_DELAY) {
                    mHandler.sendEmptyMessage(4);
                    cancel();
                }
            }
        };

        Timer timer = new Timer();

        timer.scheduleAtFixedRate(taskUpdates, 1000, 1000);

    }





}
