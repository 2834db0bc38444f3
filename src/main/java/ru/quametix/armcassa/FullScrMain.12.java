package ru.quametix.armcassa;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.RegInfoClass;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;
import ru.quametix.armcassa.util.WebService;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    private static Marker infoMarker = MarkerFactory.getMarker(FullScrMain.infoMarkerText);    // маркер в лог
    private static Marker noteMarker = MarkerFactory.getMarker(FullScrMain.noteMarkerText);    // маркер в лог

    private static Logger LOG = null;

    public static SharedPreferences mSetRegInfo;  // информация для регистрации

    public static RegInfoClass regInfo = null;  // объект класса, содержащего инфу для регистрации

    private TimerTask taskRegInfo = null;
    private TimerTask taskMail = null;

    private static Handler mHandler;

    private int time_Reg_after_begin = 0;   // время с запуска отсчета обновления регистрации
    private int time_Mail_after_begin = 0;  // время с запуска отсчета обновления почтовых параметров

    private int MAX_REG_DELAY = 40000;      // время на попытку разово послать регистрационную инфу
    private int MAX_MAIL_DELAY = 60000;     // время на попытку разово получить настройку почтовых параметров

    private boolean needToStopReg = false;          // сигнальный флаг - нужно оборвать цикл обновления регин-ии
    private boolean needToStopUpdateMail = false;   // сигнальный флаг - нужно оборвать цикл обновления почт.парам.

    private void  startTimerCheckRegInfo() {
        LOG.debug(infoMarker, "startTimerCheckRegInfo");
        time_Reg_after_begin = 0;
        taskRegInfo = (TimerTask) new TimerTask() {
            @Override
            public void run() {
                time_Reg_after_begin += 1000;
                if (needToStopReg) {
                    cancel();
                }
                if (time_Reg_after_begin > MAX_REG_DELAY) {
                    if (!regInfo.emailSend) {
                        LOG.debug(infoMarker, "startTimerCheckRegInfo reg Info отправка http send2");
                        // посылаем регистрационную информацию разово
                        mHandler.sendEmptyMessage(8);
                    } else if (!regInfo.emailConfirmSend && regInfo.bRegConfirmed) {
                        // посылаем регистрационную информацию и запрашиваем подтверждение
                        LOG.debug(infoMarker, "startTimerCheckRegInfo reg Info отправка http confirm");
                        mHandler.sendEmptyMessage(9);
                    }
                    cancel();
                }
            }
        };
        new Timer().scheduleAtFixedRate(taskRegInfo, 1000, 1000);
    }

    private void  startTimerMailParams() {
        time_Mail_after_begin = 0;
        taskMail = (TimerTask) new TimerTask() {
            @Override
            public void run() {
                time_Mail_after_begin += 1000;
                if (needToStopUpdateMail) {
                    cancel();
                }
                // по истечении времени ожидания - запрос обновления почтовых параметров
                if (time_Mail_after_begin > MAX_MAIL_DELAY) {
                    mHandler.sendEmptyMessage(6);
                    cancel();
                }
            }
        };
        new Timer().scheduleAtFixedRate(taskMail, 1000, 1000);
    }

    // подготовить строку - уникальный код для регистрации (по параметрам девайса)
    public static String getRegCode(Context contextView) {
        SimpleDateFormat sdf;
        String report = "";

        // получим физический идентификатор девайса
        regInfo.manufacturer = DeviceHelper.getManufacturerName();
        regInfo.device = DeviceHelper.getModelName();

        // получим bluetooth mac
        BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    // свой локальный BT (не получить чужой MAC)
        if (bluetoothAdapter != null) {
            // getString может, при Android 6.0 возвратить null. на разных устройствах разное поведение
            try {
                regInfo.btMac = Settings.Secure.getString(contextView.getContentResolver(), "bluetooth_address") + "";
            } catch (Exception e){
                regInfo.btMac = "02:00:00:00:00:00";
            }
            if (regInfo.btMac.equals("null")) {
                regInfo.btMac = bluetoothAdapter.getAddress();
            }
        }
        if (regInfo.btMac == null  ||  regInfo.btMac.isEmpty()) {
            regInfo.btMac = "02:00:00:00:00:00";
        }
        regInfo.btMac = regInfo.btMac.toLowerCase();
        LOG.debug(infoMarker, "BT mac = " + regInfo.btMac);

        // получим идентификатор телефона
        TelephonyManager tm = (TelephonyManager) contextView.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice;
        tmDevice = "";
        if (ActivityCompat.checkSelfPermission((Activity) contextView, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) {
            tmDevice = tm.getDeviceId();
        }
        tmDevice += "";
        LOG.debug(infoMarker, "tmDevice = " + tmDevice);

        String androidId;
        androidId = Settings.Secure.getString(contextView.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId += "";
        LOG.debug(infoMarker, "android_id = " + androidId);

        // получаем wifi mac  (для 6+ Android - через Ping.getMacAddress)
        if (Build.VERSION.SDK_INT > 22) {
            regInfo.wifiMac = Ping.getMacAddress() + "";
        } else {
            WifiManager wifi = (WifiManager) contextView.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            regInfo.wifiMac = wifiInfo.getMacAddress();
        }
        if (regInfo.wifiMac == null  ||  regInfo.wifiMac.isEmpty()) {
            regInfo.wifiMac = "02:00:00:00:00:00";
        }
        //noinspection ConstantConditions
        regInfo.wifiMac = regInfo.wifiMac.toLowerCase();
        LOG.debug(infoMarker, "wifi mac = " + regInfo.wifiMac);

        // составляем строку кода регистрации
        report = androidId + tmDevice

                + StringHelper.getStrClearFromSimv(regInfo.wifiMac, ":")
                + StringHelper.getStrClearFromSimv(regInfo.btMac, ":");

        int regInfoExpectedLength = 55;     // длина строки reg info, достаточная для шифрования

        // приводим длину строки регистрационнного кода к нужному значению, путем дополнения
		if (report.length() != regInfoExpectedLength) {
			if (report.length() < regInfoExpectedLength) {
				int i;
				int j;
				for (i = 1; i <= regInfoExpectedLength - report.length(); i++) {
					j = i + 4;
					report += String.valueOf(j*i + i);
				}
			}
			// лишнее обрезаем
			if (report.length() > regInfoExpectedLength) {
				report = report.substring(0, regInfoExpectedLength);
			}
		}

        // закодированный код регистрации
        String regCodeCoded;
        regCodeCoded = RegInfoClass.encodeStr(report);
        regInfo.regCode = regCodeCoded;
        // готовим ответ
        regInfo.otvetCode = "";

        LOG.debug(infoMarker, "regCode = " + regInfo.regCode);
        LOG.debug(infoMarker, "regCode length = " + regInfo.regCode.length());

        // получим короткий код регистрации
        sdf = new SimpleDateFormat("SSSddHHMMssyymm");
        regInfo.shortRegCode = sdf.format(new Date());
        LOG.debug(noteMarker, "shortRegCode = " + regInfo.shortRegCode);

        regInfo.bRegConfirmed = false;
        regInfo.emailSend = false;
        regInfo.emailConfirmSend = false;

        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putString("manufacturer", regInfo.manufacturer);
        if (regCodeCoded.isEmpty()) {
            ed.putString("device", regInfo.device + "::" + report);
        } else {
            ed.putString("device", regInfo.device);
        }
        ed.putString("btMac", regInfo.btMac);
        ed.putString("wifiMac", regInfo.wifiMac);
        ed.putString("regCode", regInfo.regCode);
        ed.putString("otvetCode", regInfo.otvetCode);
        ed.putString("shortRegCode", regInfo.shortRegCode);
        sdf = new SimpleDateFormat("dd.MM.yyyy");
        regInfo.dateReg = sdf.format(new Date());
        ed.putString("dateReg", regInfo.dateReg);
        ed.putString("nameProg", regInfo.nameProg);
        ed.putBoolean("emailSend", regInfo.emailSend);
        ed.putBoolean("emailConfirmSend", regInfo.emailConfirmSend);
        ed.putBoolean("bRegConfirmed", regInfo.bRegConfirmed);

        // код для определения типа платформы
        int nTypePlatform = 3;  // платформа Android
        ed.putInt("typePlatform", nTypePlatform);
        int nCodeProgram = 28;  // код программы
        ed.putInt("codeProgram", nCodeProgram); // код программы

        try {
            ed.commit();
            LOG.debug(infoMarker, "SaveRegInfo good");
        } catch (Exception ex) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            saveInfoToLogFile(75, "init regInfo params save error!");
            LOG.debug(infoMarker, "SaveRegInfoErr");
        }

        return regCodeCoded;
    }

    private void showSprCassirEdit() {
	    Intent intent;
	    intent = new Intent(this, ViewSprCassir.class);
        startActivity(intent);
    }

    // попытка отправки регинфо по http в следующем потоке
    private void sendRegInfoViaHttp(final int mode) {
        new Thread(new Runnable() {
            public void run() {
                FullScrMain.this.postData(mode);
            }
        }).start();
    }

    // попытка отправки регинфо по http
    private void postData(int mode) {
        LOG.debug(infoMarker, "postData mode = " + String.valueOf(mode));

        if (regInfo.typeLicense == 0 || regInfo.typeLicense == 1) {
            LOG.debug(infoMarker,"demo version or type not def. no need postData");
            return;
        }
        if (regInfo.tel.isEmpty() || (regInfo.email.isEmpty())) {
            LOG.debug(infoMarker, "tel or email not def. no need postData");
            return;
        }
        String versionName = UtilHelper.getVersionNameOfDevice(getApplicationContext());
        String resultPage = "";
        Uri.Builder builder;
        String postData = "";
        String sendPage = "";
        String baseURL = "http://www.regserver.example/";
        // post
        HashMap<String, String> postDataParams;
        // ----------------------------------------------------------
        // mode - 1 - для отчета по итогам первичной регистрации
        //        2 - для запроса подтверждения регистрации
        // ----------------------------------------------------------
        String filename = "141________.htm";
        String baseURL141 = "http://regserver.example/";
        String fullURL141 = baseURL141 + filename;
        try {
            resultPage = WebService.sendGet(fullURL141);
        } catch (Exception e) {
            LOG.debug(infoMarker, "err msg = " + e.getMessage());
        }
        LOG.debug(infoMarker, "responseGet = " + resultPage);

        postDataParams = new HashMap<String, String>();
        if (mode == 1) {
            sendPage = baseURL + "?act=send2";
            postDataParams.put("nameOrg", regInfo.nameOrg);
            postDataParams.put("needemail", "yes");
            postDataParams.put("message", getResources().getString(R.string.msgSendAuto));
        } else if (mode == 2) {
            sendPage = baseURL + "?act=send5";
            postDataParams.put("nameOrg", "ExampleOrg");
            if (regInfo.bRegConfirmed) {
                postDataParams.put("needemail", "no");
                postDataParams.put("message", getResources().getString(R.string.msgEmailConfirm));
            } else {
                postDataParams.put("needemail", "yes");
                postDataParams.put("message", getResources().getString(R.string.msgOtvCodeNotCorrect));
            }
            postDataParams.put("regConfirm", "yes");
        }
        postDataParams.put("tel", regInfo.tel);
        postDataParams.put("email", regInfo.email);
        postDataParams.put("shortRegCode", regInfo.shortRegCode);
        postDataParams.put("regCode", regInfo.regCode);
        postDataParams.put("otvetCode", regInfo.otvetCode);
        postDataParams.put("address", regInfo.address);
        postDataParams.put("otvLitso", regInfo.otvLitso);
        postDataParams.put("dateReg", regInfo.dateReg);
        postDataParams.put("dateEndReg", regInfo.dateEndReg);
        switch(regInfo.typeLicense) {
            case 0:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strNotDefined));
                break;
            case 1:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTDemo));
                break;
            case 2:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTOsn));
                break;
            case 3:
                postDataParams.put("typeLicense", String.valueOf(regInfo.typeLicense) + " : " + getResources().getString(R.string.strRegLTProf));
                break;
            default:
                postDataParams.put("typeLicense", "0 : " + getResources().getString(R.string.strNotDefined));
                break;
        }
        postDataParams.put("btMac", regInfo.btMac);
        postDataParams.put("wifiMac", regInfo.wifiMac);
        postDataParams.put("device", regInfo.device);
        postDataParams.put("manufacturer", regInfo.manufacturer);
        postDataParams.put("nameProg", getResources().getText(R.string.app_name).toString());
        postDataParams.put("nameVer", versionName);
        postDataParams.put("codeProgram", String.valueOf(regInfo.codeProgram));
        postDataParams.put("typePlatform", String.valueOf(regInfo.typePlatform));

        builder = new Uri.Builder();
        for (String key: postDataParams.keySet())
        {
            builder.appendQueryParameter(key, postDataParams.get(key));
        }
        postData = builder.build().getEncodedQuery();
        LOG.debug(infoMarker, "postData = " + postData);
        try {
            resultPage = WebService.sendPost(sendPage, postData);
        } catch (Exception e) {
            LOG.debug(infoMarker, "err msg = " + e.getMessage());
        }
        LOG.debug(infoMarker, "responsePost = " + resultPage);

        // определение - дошло ли
        if (!resultPage.isEmpty()) {
            // посылка дошла
            if (resultPage.contains("Good_send_regInfo") || resultPage.contains("reg_confirm_good")) {
                if (mode == 1) {
                    // посылка регистрационной информации прошла удачно
                    eMailSendGood();
                } else {
                    eMailConfirmSendGood();
                }
            }
        } else {
            // не дошла посылка регистрационной информации
            LOG.debug(infoMarker, "post response empty mode = " + String.valueOf(mode));
        }
        postDataParams.clear();
    }

    // подтверждение регистрационной информации отослано успешно
    public void eMailConfirmSendGood() {
        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putBoolean("emailConfirmSend", true);
        try {
            ed.apply();
            regInfo.emailConfirmSend = true;
            saveInfoToLogFile(92, "regInfo confirmation send good");
            LOG.debug(infoMarker, "regInfo confirmation send good");
        } catch (Exception ex){
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        }
    }

    // регистрационная информация отослана успешно
    public static void eMailSendGood() {
        SharedPreferences.Editor ed = mSetRegInfo.edit();
        ed.putBoolean("emailSend", true);
        try {
            ed.apply();
            regInfo.emailSend = true;
            saveInfoToLogFile(83, "regInfo params send via http");
            LOG.debug(infoMarker, "SaveRegInfo good emailSend");
        } catch (Exception ex) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            saveInfoToLogFile(75, "regInfo params save error!");
            LOG.debug(infoMarker, "SaveRegInfoErr");
        }
    }

    // проверка регистрационной информации, и определение готовности к работе
    public static boolean checkRegInfo() {

        boolean result = true;
        String decStr = "";

        if (!regInfo.otvetCode.isEmpty()) {
            result = true;
            if (regInfo.otvetCode.length() == 55) {
                result = true;
                decStr = RegInfoClass.decodeStr(regInfo.otvetCode);
                LOG.debug(infoMarker, "reg info otvet = " + decStr);
                String regCodeDec = RegInfoClass.decodeStr(regInfo.regCode);
                // проверка подстроки 26 символов regCode (в decStr с 29 позиции)
                if (decStr.substring(29).equals(regCodeDec.substring(0, 26))) {
                    LOG.debug(infoMarker, "reg info otvet = substring regCode");
                    // И shortRegCode
                    if (decStr.substring(0, 10).equals(RegInfoClass.encodeStrVsn(regInfo.shortRegCode))) {
                        LOG.debug(infoMarker, "reg info otvet = Vsn shortRegCode");
                        // 15-я позиция - тип платформы = 3 - Android
                        if (decStr.substring(14, 15).equals("3")) {
                            LOG.debug(infoMarker, "reg info otvet = platform");
                            // 16,17 позиции - код программы = 28
                            if (decStr.substring(15, 17).equals("28")) {
                                LOG.debug(infoMarker, "reg info otvet = prog");
                                result = true;
                            } else {
                                result = false;
                                LOG.debug(infoMarker, "reg info otvet not = prog " + decStr.substring(15, 17) + " otvet = " + decStr);
                            }
                        } else {
                            result = false;
                            LOG.debug(infoMarker, "reg info otvet not = platform " + decStr.substring(14, 15) + " otvet = " + decStr);
                        }
                    } else {
                        result = false;
                        LOG.debug(infoMarker, "reg info otvet not = Vsn shortRegCode");
                    }
                } else {
                    result = false;
                    LOG.debug(infoMarker, "reg info otvet substring regCode "
                            + decStr.substring(29) + " not = " + regCodeDec.substring(0, 26));
                }
            } else {
                result = false;
                LOG.debug(infoMarker, "reg info otvet len not 55" + regInfo.otvetCode);
            }
        } else {
            LOG.debug(noteMarker, "otvetCode is empty!");
            // нет регистрации - но некоторые устройства признаются зарегистрированными
            if (regInfo.device.toLowerCase().contains("dolphin")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (isZebra54)");
                return true;
            }

            // T8 --------------------------------------------------------
            if (regInfo.device.toLowerCase().contains("t8")
                    && regInfo.manufacturer.toLowerCase().contains("mig")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (is MIG T8)");
                return true;
            }

            // TC75 ------------------------------------------------------
            if (regInfo.device.toLowerCase().contains("tc75")
                    && regInfo.manufacturer.toLowerCase().contains("zebra")) {
                regInfo.bRegConfirmed = true;
                regInfo.emailSend = true;
                regInfo.emailConfirmSend = true;
                LOG.debug(noteMarker, "check reginfo good (is Zebra Symbol TC75)");
                return true;
            }
            result = false;
        }

        boolean otvetGood;
        if (result && !decStr.isEmpty()) {
            String dateRegStr = decStr.substring(17, 23);
            LOG.debug(infoMarker, "reg dateReg = " + dateRegStr);
            // dateRegStr  190107
            String dateForm = dateRegStr.substring(0,2) + "." + dateRegStr.substring(2,4)
                    + ".20" + dateRegStr.substring(4);

            // дата регистрации (в виде даты)
            Date dDateReg;
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // инициализация для подавления ошибки
            dDateReg = new Date();
            try {
                dDateReg = sdf.parse(dateForm);
            } catch (ParseException ex) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            }

            Date nowDate = new Date();
            // проверка текущей даты (она должна быть больше даты регистрации)
            if (nowDate.after(dDateReg)) {
                otvetGood = true;

                // сколько дней
                String daysStr = decStr.substring(10, 14);
                LOG.debug(infoMarker, "reg dateEndReg days = " + daysStr);

                int days;
                try {
                    days = Integer.valueOf(daysStr);
                } catch (Exception ex) {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                    days = 0;
                    LOG.debug(infoMarker, "reg dateReg days exception");
                }

                LOG.debug(infoMarker, "reg dateReg days = " + String.valueOf(days));

                // эта дата (текущая) не должна превышать дату Окончания действия регистрации
                Date endRegDate = UtilHelper.addDays(dDateReg, days);
                if (nowDate.before(endRegDate)) {
                    // проверка типа лицензии
                    String typeLicStr = decStr.substring(28, 29);
                    LOG.debug(infoMarker, "reg typeLic = " + typeLicStr);

                    int typeLic;
                    try {
                        typeLic = Integer.valueOf(typeLicStr);
                    } catch (Exception ex) {
                        typeLic = 0;
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                    }
                    if (regInfo.typeLicense == typeLic) {
                        // лицензия регистрации, и тип согласуются
                        result = true;
                        LOG.debug(infoMarker, "reg good typeLic = " + typeLicStr);
                    } else {
                        otvetGood = false;
                    }
                } else {
                    otvetGood = false;
                    LOG.debug(infoMarker, "reg dateEndReg bad = " + regInfo.dateEndReg);
                }
            } else {
                otvetGood = false;
                LOG.debug(infoMarker, "reg dateReg bad = " + regInfo.dateReg);
            }
            if (otvetGood) {
                result = true;
                LOG.debug(infoMarker, "reg check good");
            } else {
                result = false;
            }
        } else {
            LOG.debug(infoMarker, "checkRegInfo otvet bad or empty");
        }

        if (!result) {
            // без ККМ работа разрешена и без регистрации
            if (getModelKkm() == 0) {
                result = true;
                LOG.debug(infoMarker, "check reginfo good (No KKM)");
            }
        }

        return result;
    }

}
