/*
 * Shows a screen where the user views and edits registration details kept in shared preferences
 * through FullScrMain, saves them, and sends them out by two channels. Sending starts in
 * sendRegInfo, which saves the form without prompts, builds a plain-text mail body, writes every
 * stored preference to an attachment file and fills postDataParams. An AsyncTask then mails the
 * body over SMTP and, whatever the mail result, hands off to a worker thread that posts the same
 * parameters to a web server. Background work reports back only through mHandler, whose numbered
 * messages show toasts, parse delayed server messages and close the activity after a delay.
 * isOnPauseSignaled keeps new dialogs from opening while the activity is paused.
 */
package ru.quametix.armcassa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.MailSenderClass;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.UtilHelper;
import ru.quametix.armcassa.util.WebService;

//Регистрация при первичной установке и последующем редактировании
public class RegInfo  extends AppCompatActivity {
    /**
     * Markers passed with each log call in this class.
     */
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Logger writing into the log directory on external storage, with the rolling size limit given
     * as text.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.RegInfo");
    /**
     * Fields shared by the send steps: sendRegInfo fills title and text, saveRegInfoToFile sets
     * attach, and the mail task sets from and where just before calling sendMail.
     */
    String title = "";
    String text = "";
    String from = "";
    String where = "";
    String attach = "";
    /**
     * Set in onPause and cleared in onResume; the mail task and the regeneration question check it
     * so that no dialog is opened on a paused activity.
     */
    private boolean isOnPauseSignaled = false;
    Context mainContext; // делаем глобальный контекст своей главной форме - активити

    /**
     * Progress dialog for the SMTP task; it is shown in onPreExecute only when not paused, so it
     * can stay null.
     */
    ProgressDialog WaitingDialog;
    /**
     * Progress dialog for the HTTP step; it is created in sendRegInfoViaHttp on the main thread
     * and dismissed by handler message 0 sent from the worker thread.
     */
    ProgressDialog WaitingDialogHttp;
    /**
     * Filled by sendRegInfo, extended with "needemail" by the mail task, then read by postData on
     * a worker thread; it is cleared at the start of each send.
     */
    HashMap<String, String> postDataParams;  // HashMap для отправки постом
    /**
     * Static, so both outlive a single activity instance. fullDelayedMsg holds the delimited block
     * cut out of a server reply; showDelayedMessage consumes it one item at a time into
     * curDelayedMsg, which handler message 7 then shows.
     */
    private static String curDelayedMsg = "";//текущее отложенное сообщение от сервра сайта
    private static String fullDelayedMsg = "";//старое полное отложенное сообщение от сервра сайта


    /**
     * Created in onCreate on the main thread, so its messages are handled there; postData uses it
     * from a worker thread to reach the UI.
     */
    Handler mHandler;
    /**
     * Holds the regeneration question dialog so that onPause and handler message 5 can dismiss it;
     * it stays null until that dialog is first shown.
     */
    AlertDialog currentDialog = null;

    // выставим свойства формы при ее создании
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_info);


        // The activity itself serves as the context for the toast raised from the mail task's
        // background thread.
        mainContext = this;
        attach = "";

        // Message codes: 0 hides the HTTP wait dialog, 1 and 4 show failure toasts, 3 shows a
        // success toast, and 2 closes the activity after one second. 6 waits two seconds and then
        // posts 5, which dismisses currentDialog and closes. 7 shows curDelayedMsg and 8 starts
        // showDelayedMessage. Codes with no case are ignored.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if(WaitingDialogHttp.isShowing()) {
                            WaitingDialogHttp.dismiss();
                        }
                        break;
                    case 1: //ошибка отправки
                        showMessage(getResources().getString(R.string.msgMailNotSend),1);
                        break;
                    case 2: //задержка обработки
                        // CountDownTimer used only as a one-shot delay: onTick is empty and
                        // finish() runs in onFinish about one second later, after the toasts
                        // posted just before it.
                        new CountDownTimer(1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                finish();
                            }
                        }.start();
                        break;
                    case 3: //хорошая отправка
                        showMessage(getResources().getString(R.string.msgReginfoSend),2);
                        break;
                    case 4: //отправить позже
                        showMessage(getResources().getString(R.string.msgReginfoNotSend),1);
                        break;
                    case 5: //завершение обрабоки с заданными параметрами
                        if(currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }
                        finish();
                        break;
                    case 6: //задержка обработки
                        // Two-second delay before closing after a new registration code is
                        // requested; the close goes through message 5 so the question dialog is
                        // dismissed first.
                        new CountDownTimer(2000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                mHandler.sendEmptyMessage(5); //завершение обрабоки с заданными параметрами
                            }
                        }.start();
                        break;
                    case 7: //текущая отложенная задержка
                        // Maps the three known fixed server texts to localized strings; any other
                        // text is shown exactly as the server sent it.
                        if(curDelayedMsg.equals("regCode is empty!") ) {
                            curDelayedMsg = getResources().getString(R.string.msgAttRegRegCodeEmpty);
                        }
                        if(curDelayedMsg.equals("email is empty!") ) {
                            curDelayedMsg = getResources().getString(R.string.msgAttRegEMailEmpty);
                        }
                        if(curDelayedMsg.equals("tel is empty!") ) {
                            curDelayedMsg = getResources().getString(R.string.msgAttRegTelEmpty);
                        }
                        showMessage(curDelayedMsg, 5);                        break;
                    case 8: //запустить обработку отложенных ошибок
                        showDelayedMessage();
                        break;
                }

            }
        };


        // The variable is reused for both buttons; this first one is the cancel button, which
        // closes without saving.
        Button butSaveRegInfo = (Button) findViewById (R.id.butRegOtmena);
        butSaveRegInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Save writes the form in interactive mode and closes right away, so the confirmation
        // toast appears as the screen goes.
        butSaveRegInfo = (Button) findViewById (R.id.butRegSave);
        butSaveRegInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRegInfo(true); //сохранение рег. инфы с взаимодействием с юзером
                finish();
            }
        });

        //готовим параметры к отправке сразу же, как только нарисовали
        postDataParams = new HashMap<>(); //поместим все поля в массив и отправим
        // Sending goes through sendRegInfo, which starts both the mail step and the HTTP step.
        Button butSendRegInfo = (Button) findViewById (R.id.butSendRegInfo);
        butSendRegInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRegInfo();
            }
        });

        // Tapping the registration-code title asks whether to generate a new code.
        TextView textView = (TextView)findViewById(R.id.tViewRegCodeTitle);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVoprosGenNewReg();
            }
        });

        // Tapping the privacy-policy label opens its web page.
        textView = (TextView)findViewById(R.id.tViewPolConfid);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPolConf();
            }
        });

        // Fills the form from stored values once the listeners are set; it also warns when no
        // registration code exists yet.
        loadRegInfo(); //загрузка регистрационной информации из настроек
    } //onCreate

    @Override
    protected void onPause() {
        super.onPause();
        // On pause every open dialog is dismissed, and the flag blocks new ones until onResume
        // clears it.
        LOG.debug(infoMarker,"RegInfo: OnPause");
        isOnPauseSignaled = true;
        if(currentDialog != null)
        currentDialog.dismiss();
        if(WaitingDialogHttp != null) {
            WaitingDialogHttp.dismiss();
        }
        if(WaitingDialog != null) {
            WaitingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug(infoMarker,"RegInfo: OnResume");

        // Lets the mail task and the question dialog show their dialogs again.
        isOnPauseSignaled = false;
    }


    //получение пароля письма
    private String getMailPwd() {
        // Builds the SMTP password from the current date: the two-digit year, then a fixed middle
        // part, then a half-year suffix. In September 9 is greater than iPered (6), so "07_12" is
        // appended; in June 6 is not greater, so "01_06" is used.
        int iPered = 6;
        int MonthNum = 0;
        String strPwdMail = ""; //пароль для рассылки
        String strYear = "";
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yy");
        strYear = sdf.format(new Date());
        strPwdMail = strYear + "MAIL_PWD_PART";

        sdf = new SimpleDateFormat("MM"); //пока ищем полугодие
        try {
            // If the month cannot be parsed, MonthNum stays 0, which counts as the first half
            // year.
            MonthNum = Integer.valueOf(sdf.format(new Date()));
        } catch (Exception e) {
            showMessage(e.getMessage(),5);
        }

        if (MonthNum <= iPered) { //1 полугодие
            strPwdMail = strPwdMail + "01_06";
        } else {
            strPwdMail = strPwdMail + "07_12";
        }

        return strPwdMail;
    }



    //загрузка регистрационной информации из настроек
    private void loadRegInfo() {
        // Reloads FullScrMain.regInfo from preferences and copies each field into the form. An
        // empty program name is replaced by the app name, in memory only.
        FullScrMain.readRegInfo();
        if(FullScrMain.regInfo.nameProg.isEmpty()) {
            FullScrMain.regInfo.nameProg = getResources().getString(R.string.app_name);
        }

        CheckBox cb = (CheckBox)findViewById(R.id.cBoxRegConfirmed);
        // The checkbox mirrors the confirmed flag; when it is ticked, saveRegInfo writes no form
        // fields.
        if(FullScrMain.regInfo.bRegConfirmed) {
            cb.setChecked(true);
        }
        else {
            cb.setChecked(false);
        }

        RadioGroup rg = (RadioGroup)findViewById(R.id.RgRegLicType);
        // A typeLicense outside 0..3 leaves the radio group as the layout sets it.
        switch (FullScrMain.regInfo.typeLicense) {
            case 1:
                rg.check(R.id.rButRegLTDemo); //0-не определена 1-демо 2-основная 3-проф
                break;
            case 2:
                rg.check(R.id.rButRegLTOsn); //0-не определена 1-демо 2-основная 3-проф
                break;
            case 3:
                rg.check(R.id.rButRegLTProf); //0-не определена 1-демо 2-основная 3-проф
                break;
            case 0:
                rg.check(R.id.rButRegNotDef); //0-не определена 1-демо 2-основная 3-проф
                break;
        }

        if(!FullScrMain.regInfo.nameOrg.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegNameOrg);
            editText.setText(FullScrMain.regInfo.nameOrg);
        }
        else {
            EditText editText = (EditText) findViewById(R.id.eTextRegNameOrg);
            editText.setText("");
        }

        if(!FullScrMain.regInfo.email.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegEmail);
            editText.setText(FullScrMain.regInfo.email);
        }
        else {
            EditText editText = (EditText) findViewById(R.id.eTextRegEmail);
            editText.setText("");
        }

        if(!FullScrMain.regInfo.address.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegAddres);
            editText.setText(FullScrMain.regInfo.address);
        }
        else{
            EditText editText = (EditText) findViewById(R.id.eTextRegAddres);
            editText.setText("");
        }

        if(!FullScrMain.regInfo.otvLitso.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegOtvLitso);
            editText.setText(FullScrMain.regInfo.otvLitso);
        }
        else {
            EditText editText = (EditText) findViewById(R.id.eTextRegOtvLitso);
            editText.setText("");
        }

        if(!FullScrMain.regInfo.tel.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegTel);
            editText.setText(FullScrMain.regInfo.tel);
        }
        else {
            EditText editText = (EditText) findViewById(R.id.eTextRegTel);
            editText.setText("");
        }

        // With no stored registration date, today's date in dd.MM.yyyy is shown; a later
        // non-interactive save stores this displayed text.
        if(!FullScrMain.regInfo.dateReg.isEmpty()) {
            TextView tView = (TextView) findViewById(R.id.tViewDateLicDate);
            tView.setText(FullScrMain.regInfo.dateReg);
        }
        else {
            TextView tView = (TextView) findViewById(R.id.tViewDateLicDate);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            tView.setText(sdf.format(new Date()));
        }

        if(!FullScrMain.regInfo.dateEndReg.isEmpty()) {
            TextView tView = (TextView) findViewById(R.id.tViewDateLicEndDate);
            tView.setText(FullScrMain.regInfo.dateEndReg);
        }
        else {
            TextView tView = (TextView) findViewById(R.id.tViewDateLicEndDate);
            tView.setText("");
        }

        // No else branch here: an empty short code leaves the layout's own text in place.
        if(!FullScrMain.regInfo.shortRegCode.isEmpty()) {
            TextView tView = (TextView) findViewById(R.id.tViewRegCode);
            tView.setText(FullScrMain.regInfo.shortRegCode);
        }

        if(!FullScrMain.regInfo.otvetCode.isEmpty()) {
            TextView tView = (TextView) findViewById(R.id.tViewOtvCode);
            // Only the first 15 characters of the answer code are shown; a 20-character code
            // displays characters 0 to 14.
            if(FullScrMain.regInfo.otvetCode.length() > 15) {
                tView.setText(FullScrMain.regInfo.otvetCode.substring(0, 15));
            }
            else  {
                tView.setText(FullScrMain.regInfo.otvetCode);
            }

        }
        else {
            TextView tView = (TextView) findViewById(R.id.tViewOtvCode);
            tView.setText("");
        }

        // The full registration code, not the short one, decides whether the empty-info warning
        // appears.
        if(FullScrMain.regInfo.regCode.isEmpty()) {
            showMessage(getResources().getString(R.string.msgAttRegInfoEmpty),1);
        }
    }

    //сохранение рег. инфы
    private void saveRegInfo(boolean bInteractive) {
        // Writes the form to FullScrMain.mSetRegInfo unless the confirmed box is ticked, then
        // always rereads regInfo so that callers such as sendRegInfo see the stored values.
        // bInteractive controls both the toasts and whether the registration date is reset to
        // today.
        FullScrMain.saveInfoToLogFile(82,"regInfo send button pressed");
        SharedPreferences.Editor e = FullScrMain.mSetRegInfo.edit();
        CheckBox cb = (CheckBox)findViewById(R.id.cBoxRegConfirmed);
        if (!cb.isChecked()) {
            EditText editText = (EditText) findViewById(R.id.eTextRegNameOrg);
            e.putString("nameOrg", editText.getText().toString());

            editText = (EditText) findViewById(R.id.eTextRegOtvLitso);
            e.putString("otvLitso", editText.getText().toString());

            editText = (EditText) findViewById(R.id.eTextRegEmail);
            e.putString("email", editText.getText().toString());

            editText = (EditText) findViewById(R.id.eTextRegAddres);
            e.putString("address", editText.getText().toString());

            editText = (EditText) findViewById(R.id.eTextRegTel);
            e.putString("tel", editText.getText().toString());

            int nPosLic = 0;
            // If no button is checked the id is -1, no case matches, and nPosLic stays 0.
            int selId = ((RadioGroup) findViewById(R.id.RgRegLicType)).getCheckedRadioButtonId();
            switch (selId) {
                case R.id.rButRegLTDemo:
                    nPosLic = 1;
                    break;
                case R.id.rButRegLTOsn:
                    nPosLic = 2;
                    break;
                case R.id.rButRegLTProf:
                    nPosLic = 3;
                    break;
                case R.id.rButRegNotDef:  //0-не определена 1-демо 2-основная 3-проф
                    nPosLic = 0;
                    break;
            }


            e.putInt("typeLicense", nPosLic); //0-не определена 1-демо 2-основная 3-проф

            // The editor keeps the last value put for a key, so in non-interactive mode the
            // displayed date overwrites today's date; only the Save button stamps today's date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            e.putString("dateReg", sdf.format(new Date()));
            if(!bInteractive) {//значит пришли из функции полной подготовки
                TextView tView = (TextView) findViewById(R.id.tViewDateLicDate);
                e.putString("dateReg", tView.getText().toString()); //не меняем дату рег
            }

            try {
                // commit writes synchronously; its boolean result is not checked, so only a thrown
                // exception reaches the error branch.
                e.commit();
                FullScrMain.saveInfoToLogFile(74,"regInfo params saved");
                if (bInteractive) showMessage(getResources().getString(R.string.msgReginfoSaved),3);
                LOG.debug(infoMarker, "SaveRegInfo good");
            } catch (Exception err) {
                err.printStackTrace();
                FullScrMain.saveInfoToLogFile(75,"regInfo params save error!");
                LOG.debug(infoMarker, "SaveRegInfoErr");
            }
        }
        else {
            // With a confirmed registration nothing is written; only the interactive path tells
            // the user.
            if (bInteractive) showMessage(getResources().getString(R.string.msgRegSaveMsg),3);
        }
        //читаем обратно параметры пользователя и версию программы
        FullScrMain.readRegInfo();
    }

    //отправка регистрационной информации разработчику
    private void sendRegInfo() {
        //сперва сохраним рег инфу
        saveRegInfo(false);

        // Saves the form silently, then builds the mail body from regInfo as reread by
        // saveRegInfo. Empty e-mail, contact, address and phone values are replaced by fixed
        // placeholder text. RegTypePost collects the "N: name" license label that is posted to the
        // server.
        String RegTypePost = "";

        String versionName = "?";
        try {
            // If the package lookup fails, the version is sent as "?".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        FullScrMain.regInfo.nameVer = versionName;

        title = getResources().getString(R.string.regInfo);
        text = getResources().getString(R.string.strNameOrg) + ": " + FullScrMain.regInfo.nameOrg;

        text += "\r\n";
        text += "*************************************************" + "\r\n";
        String strEmail = "";
        if(!FullScrMain.regInfo.email.isEmpty()) {
            strEmail = getResources().getString(R.string.strRegEmail) + ": " + FullScrMain.regInfo.email;
        }
        else {
            strEmail = getResources().getString(R.string.strRegEmail) + ": unknown@mail.ru";
        }
        text += strEmail + "\r\n";

        text += "*************************************************" + "\r\n";
        String strFIO = "";
        if(!FullScrMain.regInfo.otvLitso.isEmpty()) {
            strFIO = getResources().getString(R.string.strRegContact) + ": " + FullScrMain.regInfo.otvLitso;
        }
        else {
            strFIO = getResources().getString(R.string.strRegContact) + ": Пользователь";
        }
        text += strFIO + "\r\n";


        String strAdres = "";
        if(!FullScrMain.regInfo.address.isEmpty()) {
            strAdres = getResources().getString(R.string.strRegAdres) + ": " + FullScrMain.regInfo.address;
        }
        else {
            strAdres = getResources().getString(R.string.strRegAdres) + ": неизвестный адрес";
        }
        text += strAdres + "\r\n";

        String strTel = "";
        if(!FullScrMain.regInfo.tel.isEmpty()) {
            strTel = getResources().getString(R.string.strRegTel) + ": " + FullScrMain.regInfo.tel;
        }
        else {
            strTel = getResources().getString(R.string.strRegTel) + ": не указан";
        }
        text += strTel + "\r\n";

        // For typeLicense 2 the mail line is the license-type label, then ": 2 : " and the
        // main-license name, while RegTypePost becomes "2: " plus that name. Values outside 0..3
        // keep "?" in the mail and leave RegTypePost empty.
        String strLicType = "?";
        RadioGroup rg = (RadioGroup)findViewById(R.id.RgRegLicType);
        switch (FullScrMain.regInfo.typeLicense) {
            case 1:
                strLicType = getResources().getString(R.string.strRegLicType) + ": " + "1 : " + getResources().getString(R.string.strRegLTDemo);
                RegTypePost = "1" + ": " + getResources().getString(R.string.strRegLTDemo);
                break;
            case 2:
                strLicType = getResources().getString(R.string.strRegLicType) + ": " + "2 : " + getResources().getString(R.string.strRegLTOsn);
                RegTypePost = "2" + ": " + getResources().getString(R.string.strRegLTOsn);
                break;
            case 3:
                strLicType = getResources().getString(R.string.strRegLicType) + ": " + "3 : " + getResources().getString(R.string.strRegLTProf);
                RegTypePost = "3" + ": " + getResources().getString(R.string.strRegLTProf);
                break;
            case 0:
                strLicType = getResources().getString(R.string.strRegLicType) + ": " + "0 : " + getResources().getString(R.string.strNotDefined);
                RegTypePost = "0" + ": "+getResources().getString(R.string.strNotDefined);
                break;
        }
        text += strLicType + "\r\n";
        text += "*************************************************" + "\r\n";

        text += getResources().getString(R.string.titleShortRegCode) + ": " + FullScrMain.regInfo.shortRegCode +"\r\n";
        text += "*************************************************" + "\r\n";

        text += getResources().getString(R.string.titleRegCode) + ": " + FullScrMain.regInfo.regCode +"\r\n";
        text += "*************************************************" + "\r\n";

        text += getResources().getString(R.string.titleOtvCode) + ": " + FullScrMain.regInfo.otvetCode +"\r\n";
        text += "*************************************************" + "\r\n";

        text += getResources().getString(R.string.strRegDateLic) + ": " + FullScrMain.regInfo.dateReg + "\r\n";
        text += getResources().getString(R.string.strRegDateLicEnd) + ": " + FullScrMain.regInfo.dateEndReg + "\r\n";
        text += getResources().getString(R.string.strManuf) + ": " + FullScrMain.regInfo.manufacturer +"\r\n";
        text += getResources().getString(R.string.strModel) + ": " + FullScrMain.regInfo.device +"\r\n";
        text += getResources().getString(R.string.strWFMac) + ": " + FullScrMain.regInfo.wifiMac +"\r\n";
        text += getResources().getString(R.string.strBTMac) + ": " + FullScrMain.regInfo.btMac +"\r\n";
        text += getResources().getString(R.string.msgNameProg) + ": " + getResources().getString(R.string.app_name) +"\r\n";
        text += getResources().getString(R.string.msgCurVer) + ": " + FullScrMain.regInfo.nameVer +"\r\n";
        text += getResources().getString(R.string.strCodeProgram) + ": " + String.valueOf(FullScrMain.regInfo.codeProgram) +"\r\n";
        text += getResources().getString(R.string.strRegPlatform) + ": " + String.valueOf(FullScrMain.regInfo.typePlatform) +"\r\n";
        text += getResources().getString(R.string.str_Message) + ": " + getResources().getString(R.string.msgSendByUser) +"\r\n";


        //сохранение письма в файл
        if(!saveRegInfoToFile()) {
            // Without the attachment file nothing is sent and the parameters are not rebuilt.
            showMessage(getResources().getString(R.string.msgRegSaveErr),1);
            return;
        }

        //готовим параметры
        postDataParams.clear();
        // The parameters are rebuilt from regInfo on each send. typePlatform and codeProgram are
        // posted as the literals 3 and 28, and nameProg as the app name, while the mail text takes
        // those values from regInfo.
        postDataParams.put("nameOrg", FullScrMain.regInfo.nameOrg);
        postDataParams.put("tel", FullScrMain.regInfo.tel);
        postDataParams.put("email", FullScrMain.regInfo.email);
        postDataParams.put("shortRegCode", FullScrMain.regInfo.shortRegCode);
        postDataParams.put("regCode", FullScrMain.regInfo.regCode);
        postDataParams.put("otvetCode", FullScrMain.regInfo.otvetCode);
        postDataParams.put("address", FullScrMain.regInfo.address);
        postDataParams.put("otvLitso", FullScrMain.regInfo.otvLitso);
        postDataParams.put("dateReg", FullScrMain.regInfo.dateReg);
        postDataParams.put("dateEndReg", FullScrMain.regInfo.dateEndReg);
        postDataParams.put("typeLicense",  RegTypePost);
        postDataParams.put("btMac", FullScrMain.regInfo.btMac);
        postDataParams.put("wifiMac", FullScrMain.regInfo.wifiMac);
        postDataParams.put("device", FullScrMain.regInfo.device);
        postDataParams.put("manufacturer", FullScrMain.regInfo.manufacturer);
        postDataParams.put("nameProg", getResources().getText(R.string.app_name).toString());
        postDataParams.put("typePlatform", String.valueOf(3));
        postDataParams.put("codeProgram", String.valueOf(28));
        postDataParams.put("nameVer", FullScrMain.regInfo.nameVer);
        postDataParams.put("message", getResources().getString(R.string.msgSendByUser));

        // A 100 ms CountDownTimer with an empty onTick acts as a short delay; the mail task is
        // started from its onFinish on the main thread, which AsyncTask.execute requires.
        new CountDownTimer(100, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                new sender_mail_async().execute();
            }
        }.start();

    }

    //сохранение письма RegInfo в файл
    private boolean saveRegInfoToFile() {
        // Dumps every entry stored in mSetRegInfo into reg.dat in the registration directory, one
        // "key=value" line each, replacing any older file. attach is set to the path before
        // writing, so it holds the path even when writing fails and false is returned.
        Map<String,?> keys = FullScrMain.mSetRegInfo.getAll();
        File dirSd = FileHelper.getDirSdPath(FileHelper.DirCassaReg);
        File fDst = new File(dirSd,"reg.dat");
        attach = fDst.getAbsolutePath();


            try{
                if(fDst.exists()) {
                    try {
                        fDst.delete();
                    } catch (Exception err) {
                        err.printStackTrace();
                        showMessage(getResources().getString(R.string.msgRegDelErr),1);
                        return false;
                    }

                }
                // FileWriter creates or truncates the file; a failure to open or write goes to the
                // outer catch, which shows the exception text and returns false.
                BufferedWriter bw = new BufferedWriter(new FileWriter(fDst));

                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    String key = entry.getKey();
                    String keyValue = entry.getValue().toString();
                    bw.write(key +"="+keyValue);
                    bw.newLine();
                }
                bw.close();
                return true;
            }catch (Exception err) {
                showMessage(err.getMessage(),5);
                return false;
            }
    }

    //показываем инфу о работе почтового клиента по отправке писем
    //отправка почты разработчику по SMTP
    private class sender_mail_async extends AsyncTask<Object, String, Boolean> {
        /**
         * Mail step of the send path: the background method sends title, text and the attachment
         * by SMTP. onPostExecute records the outcome in postDataParams and then starts the HTTP
         * step, so the HTTP post runs whether or not the mail went out.
         */
        @Override
        protected void onPreExecute() {
            if(!isOnPauseSignaled) {
                WaitingDialog = ProgressDialog.show(RegInfo.this,
                        getResources().getString(R.string.msgSendData),
                        getResources().getString(R.string.msgSendingEMail), true);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // WaitingDialog may be null if the task began while paused.
            if(null != WaitingDialog) {
                WaitingDialog.dismiss();
            }
            if(result) {
                showMessage(getResources().getString(R.string.msgReginfoSend),2);
                // "needemail" is "no" after a sent mail and "yes" after a failure, so the posted
                // data carries the mail result.
                postDataParams.put("needemail", "no");
                FullScrMain.saveInfoToLogFile(83,"mail with regInfo good!");
            }
            else {
                postDataParams.put("needemail", "yes");
                FullScrMain.saveInfoToLogFile(95,"mail with regInfo error!");
            }
            sendRegInfoViaHttp(); //отправка через сервер сайта в отдельном потоке
        }

        @Override
        protected Boolean doInBackground(Object... arg0) {

            try {
                MailSenderClass mailSender = null;

                // SMTP host and port come from FullScrMain.progParams; they are joined into an
                // http URL only so that Ping can probe the host, and the ping reply is only
                // logged.
                String fullAddr = "http://" + FullScrMain.progParams.get("EMailSmtp") + ":" + FullScrMain.progParams.get("EMailPort");
                LOG.debug(infoMarker,"fullAddr = " + fullAddr);


                String Response = null;
                try {
                    URL url = new URL(fullAddr);
                    Response = Ping.ping(url,RegInfo.this);
                    LOG.debug(infoMarker,"ping = " + Response);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                String user_name = FullScrMain.progParams.get("EMailFrom");

                from = FullScrMain.progParams.get("EMailFrom");
                where = FullScrMain.progParams.get("EMailTo");

                // The password is rebuilt from the current date on every send; see getMailPwd.
                String user_pwd = getMailPwd();
                mailSender = new MailSenderClass(user_name, user_pwd);

                boolean bSend = mailSender.sendMail(title, text, from, where, attach);
                // A false result from sendMail returns false with no toast. Any exception shows a
                // toast through runOnUiThread, because this method runs on a background thread.
                if (!bSend) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    return false;
                }

            } catch (Exception ex1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mainContext, getResources().getString(R.string.msgErrSendMailEx), Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }

            return true;
        }
    }


    //отправка регистрационной информации разработчику через сервер сайта
    private void sendRegInfoViaHttp() {
        // Shows the HTTP wait dialog on the main thread, then runs postData on a new thread
        // because it does network I/O; results come back through mHandler.
        WaitingDialogHttp = ProgressDialog.show(RegInfo.this,
                getResources().getString(R.string.msgSendData),
                getResources().getString(R.string.msgSendingEMail), true);
        new Thread(new Runnable() {
            public void run() {
                {
                    postData();
                }
            }
        }).start();
    }

    private void postData() {
        // First sends a GET to a page under RegServerPath and keeps its reply, then posts all
        // postDataParams, URL-encoded as a query string, to RegServerPath with act=send2. An empty
        // reply gives messages 0 and 4, and one containing "Good_send_regInfo" gives 0, 3 and 2.
        // Any other reply gives 0, 4 and 2, plus 8 when a delimited block is found.
        SharedPreferences settings = getSharedPreferences("armcassa_settings", MODE_PRIVATE);
        String url = settings.getString("RegServerPath", "http://vendor.example/") + "141________.htm";
        String responseGet = "";
        try {
            responseGet = WebService.sendGet(url);
        } catch (Exception e) {
            LOG.debug(infoMarker,"err msg = "+e.getMessage());
        }
        LOG.debug(infoMarker,"responseGet = "+responseGet);


        String postDataURL = settings.getString("RegServerPath", "http://www.vendor.example/") + "?act=send2";

        Uri.Builder builder = new Uri.Builder();
        for(Map.Entry<String,String> entry : postDataParams.entrySet()){
            builder.appendQueryParameter(entry.getKey(), entry.getValue());

        }

        String postData = builder.build().getEncodedQuery();
        LOG.debug(infoMarker,"postData = " + postData);

        // If the POST throws, the GET reply is used in its place, so a reachable page still leads
        // to the non-empty branches.
        String responsePost = responseGet; //при ошибке отправки остается ответ на GET
        try {
            responsePost = WebService.sendPost(postDataURL,postData);
        } catch (Exception e) {
            LOG.debug(infoMarker,"err msg = "+e.getMessage());
        }

        LOG.debug(infoMarker,"responsePost = "+responsePost);
        // An empty reply skips message 2, so the activity stays open after the failure toast.
        if(responsePost.isEmpty()) {
            mHandler.sendEmptyMessage(0); //убрать ожидание
            mHandler.sendEmptyMessage(4); //письмо послать позже
            FullScrMain.saveInfoToLogFile(93,"err regInfo send request!");
            LOG.debug(infoMarker,"err regInfo send request");
        }
        else {
            mHandler.sendEmptyMessage(0); //убрать ожидание
            if (responsePost.contains("Good_send_regInfo")) { //плохие пакеты не катят
                LOG.debug(infoMarker,"Good_send_regInfo");

                FullScrMain.saveInfoToLogFile(91,"regInfo send request good!");
                // eMailSendGood goes through runOnUiThread because this method runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        FullScrMain.eMailSendGood();

                    }
                });

                mHandler.sendEmptyMessage(3);
            }
            else { //не хорошее сообщение, разбираем отложенные сообщения сервера
                LOG.debug(infoMarker,"not good send request");
                // The block runs from the first "#@#" to the end of the last one. A reply with
                // only one delimiter gives iEndPost equal to iStartPos, and nothing is queued. For
                // "x#@#email is empty!#@#y", strOtvet is "#@#email is empty!#@#".
                int iStartPos = responsePost.indexOf("#@#");
                String strOtvet = "";
                if(iStartPos >= 0) { //нашли начало отложенного сообщения
                    int iEndPost = responsePost.lastIndexOf("#@#");
                    if(iEndPost > iStartPos) {
                        strOtvet = responsePost.substring(iStartPos,iEndPost+3);
                        LOG.debug(infoMarker,"strOtvet=" +strOtvet);
                        //запускаем функцию разбора отложенных сообщений
                        fullDelayedMsg = strOtvet;

                        mHandler.sendEmptyMessage(8); //запустить обработку отложенных ошибок
                    }
                }

                mHandler.sendEmptyMessage(4); //письмо послать позже
            }
            //запускаем задержку всякий раз, даже если были отложенные ошибки
            mHandler.sendEmptyMessage(2); //типа запустить задержку
        }


    }

    //универсальный метод показа Toast-сообщения
    private void showMessage(String Message, int Type) {
        // Type 0 shows a short standard toast; any other type goes to UtilHelper.displayToast with
        // that type. Every message is also logged.
        if(Type == 0) { //обычный ток тост
            Toast.makeText(getApplicationContext(),Message, Toast.LENGTH_SHORT).show();
        }
        else {
            UtilHelper.displayToast(getApplicationContext(), Message, Type, 0);
        }

        LOG.debug(infoMarker, Message);
    }

    //отладка видимого ответного сообщения с сервра сайта
    private void showDelayedMessage() {
        //сработает 4 раза с шагом 2 сек - потом таймер остановится сам
        new CountDownTimer(8000, 2000) {
            // Ticks at about 0, 2, 4 and 6 seconds. Each tick takes the first item longer than
            // three characters, cuts it and its leading delimiter off fullDelayedMsg, and posts
            // message 7 to show it. For "#@#email is empty!#@#tel is empty!#@#", the first tick
            // cuts 15+3 characters, shows "email is empty!" and keeps "#@#tel is empty!#@#". The
            // second shows "tel is empty!" and keeps "#@#", and later ticks find no item.
            public void onTick(long millisUntilFinished) {
                if(fullDelayedMsg.isEmpty()) {
                    // An empty queue stops the timer early; onFinish is not called after cancel.
                    cancel();
                }
                else {
                    String[] mas = fullDelayedMsg.split("#@#");

                    if (mas.length > 0) {
                            for (String item : mas) {
                                if (!item.isEmpty() && item.length() > 3) {
                                    curDelayedMsg = item;
                                    LOG.debug(infoMarker, "curDelayedMsg=" + curDelayedMsg);
                                    try {
                                        //убираем текущее сообщение из поступившего полного. длина текущего, плюс длина разделителя
                                        fullDelayedMsg = fullDelayedMsg.substring(curDelayedMsg.length() + 3);
                                    } catch (Exception e) {
                                        // If the cut runs past the end, the queue is emptied and
                                        // nothing is shown on this tick.
                                        fullDelayedMsg = "";
                                        return;
                                    }
                                    //отобразим текущее отложенное сообщение
                                    mHandler.sendEmptyMessage(7); //текущая отложенная задержка
                                    return;
                                }

                            }
                    }

                }
            }
            public void onFinish() {
                // Clears whatever is left after the last tick, so no old block carries over to the
                // next send.
                fullDelayedMsg = "";
            }
        }.start();
    }

    //диалог подтверждения генерации нового регистрационного кода
    private void showVoprosGenNewReg() {
        // Asks, in a non-cancelable dialog with a dark custom title, whether to generate a new
        // registration code.
        AlertDialog.Builder builder = new AlertDialog.Builder(RegInfo.this,R.style.StyledDialog);
        String strMessage;

        TextView title = new TextView(RegInfo.this);
        title.setText(getResources().getString(R.string.msgQuestion));
        title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        builder.setCustomTitle(title);

        builder.setCancelable(false);
        strMessage=  getResources().getString(R.string.msgGenNewReg);
        builder.setMessage(strMessage);
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, final int which)
            {

                // FullScrMain.getRegCode creates the new code; message 6 then closes this screen
                // about two seconds later through message 5.
                FullScrMain.getRegCode(RegInfo.this); //генерация нового кода
                mHandler.sendEmptyMessage(6); //задержка выполнения с завершением формы

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, final int which)
            {
                showMessage(getResources().getString(R.string.msgActionCanceled),4);
            }
        });

        // While paused the dialog is never shown, so currentDialog keeps its previous value.
        if(!isOnPauseSignaled) {
            currentDialog = builder.show();
        }
    }


    //запуск страницы с положение Политики Конфиденциальности
    private void showPolConf() {
        // Opens the privacy-policy page in whatever app handles ACTION_VIEW for the link.
        String link = "http://www.vendor.example/223________.htm";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }


}
