package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.UtilHelper;

/*
 *     Основная главная программа 
 */
public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    public static Map<String, String> progParams;
    public static Map<String, String> dopParams;

    public static GlobalParamsClass globalParams;

    private boolean needToStopUpdate = false;
    private boolean needToStopReg = false;
    private boolean needToStopUpdateMail = false;
    private int typeFileToImport = 0;
    private boolean isOnPauseSignaled = false;

    private static Handler mHandler;

    private static Logger LOG = null;

    AlertDialog currentDialog = null;
    private int dialogPassZaprosShowing = 0;

    private void makeButtonsEnable() {
        // Text size is the first button's height divided by 2 in landscape or 3 in portrait. A 150
        // px button in portrait gives 50 px text, and 47.5 px for btn_RasOper. Before layout
        // getHeight() returns 0, so every size would be 0.
        int divisor = UtilHelper.isLandscapeMode(this) ? 2 : 3;

        // All five buttons are sized from btn_RasOper's height, so the menu buttons are expected
        // to be equally tall.
        float h = (float) ((Button) findViewById(R.id.btn_RasOper)).getHeight() / divisor;
        setButtonMainMenuParams(R.id.btn_RasOper, "#e8ae06", h * 0.95f);
        setButtonMainMenuParams(R.id.btn_Sprav, "#ffff1326", h);
        setButtonMainMenuParams(R.id.btn_ViewCh, "#3bff8b", h);
        setButtonMainMenuParams(R.id.btn_Nastr, "#ff0a7b", h);
        setButtonMainMenuParams(R.id.btn_Exit, "#ffffff", h);
    }

    /**
     * Enables the button and sets its colour and its text size in raw pixels. Color.parseColor
     * accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on any other form.
     */
    private void setButtonMainMenuParams(int btnId, String textColor, float textSize) {
        Button button = (Button) findViewById(btnId);
        button.setEnabled(true);
        button.setTextColor(Color.parseColor(textColor));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug(infoMarker, "_request_ = " + String.valueOf(requestCode) + ", result: " + String.valueOf(resultCode));

        // вернулись со страницы продаж
        switch (requestCode) {
            // Request code 5 is the one used by startSaleActivity.
            case 5:
                switch (resultCode) {
                    // -1 is RESULT_OK. A normal return from the sale screen is only logged.
                    case -1:
                        LOG.debug(infoMarker, "after Sale rezult OK");
                        break;

                    case 106:
                        // Message 0 is sent only when ExpLogs is "1" and expLogForLastSmena(0)
                        // returns false. Any other ExpLogs value sends nothing.
                        if (progParams.get("ExpLogs").equals("1") && !expLogForLastSmena(0))
                            mHandler.sendEmptyMessage(0);

                        break;
                    case 107:
                        // через 2 секунды - пометка о перезапуске, ещё через 2 - сам перезапуск
                        new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {

                                    // The flag is set and saved before the second timer starts, so
                                    // it is persisted before message 1 can be sent.
                                    globalParams.needToRestartApp = true;
                                    saveGlobalParams(1);
                                    LOG.debug(infoMarker, "needToRestartApp (4) = " + globalParams.needToRestartApp);

                                new CountDownTimer(2000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        // Ticks come about once a second. Only a tick with between
                                        // 1000 and 2000 ms left shows the message, so it is not
                                        // repeated on the last second.
                                        if (millisUntilFinished >= 1000 && millisUntilFinished < 2000) {
                                            showMessage(getResources().getString(R.string.msgProgIsRestarting), 2);
                                            LOG.debug(infoMarker, "program is restarting");
                                        }
                                    }

                                    public void onFinish() {
                                        // The log entry is written before message 1 is sent.
                                        saveInfoToLogFile(63, "program is restarting");
                                        mHandler.sendEmptyMessage(1);
                                    }
                                }.start();

                            }
                        }.start();


                        break;

                    case 108:
                        // Unlike 106, result 108 sends message 0 with no condition.
                        mHandler.sendEmptyMessage(0);
                        break;
                }

                break;
        }

        // This switch is separate from the one above, so a request code is checked against both.
        switch (requestCode) {
            case 30: {
                switch (resultCode) {
                    case RESULT_OK:
                        // Only the extra value 130 redraws the form. Any other value, including a
                        // missing extra (default 0), does nothing.
                        switch (data.getIntExtra("STR_RESULT_SETTINGS", 0)) {

                            case 130:
                                // нужно перерисовать форму, может быть изменена ориентация экрана
                                readConfiguration();

                                // Order matters: the configuration is reread before the
                                // orientation is applied, and the buttons are resized after that.
                                checkForOrientation();
                                makeButtonsEnable();

                                break;
                        }
                        break;
                    // On cancel the configuration and orientation are reapplied, but the buttons
                    // are not re-enabled or resized.
                    case RESULT_CANCELED:
                        readConfiguration();
                        checkForOrientation();
                        break;
                } // switch result
            }
            break;
        } // switch requestCode

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so Back never closes the activity directly. It only
        // asks first: Yes finishes, No goes to showPassZapros().
        int style = android.R.style.Theme_Holo_Dialog;

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, style);
        builderSingle.setIcon(R.drawable.ic_launcher);

        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgQuestion));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);
        builderSingle.setMessage(getResources().getString(R.string.msgOnExitProg));

        builderSingle.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        });
        builderSingle.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPassZapros();
            } // onClick
        });
        // The counter is reset each time the exit question is built, even if the dialog is then
        // not shown.
        dialogPassZaprosShowing = 0;
        // No dialog is shown while the activity is marked as paused. currentDialog then keeps its
        // previous value.
        if (!isOnPauseSignaled)
            currentDialog = builderSingle.show();

    } // onBackPressed


    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private void stopTimers() {
        // Остановим таймеры
        needToStopUpdate = true;
        // Only flags are set here. Nothing is cancelled directly, so the timers must check these
        // flags themselves.
        needToStopUpdateMail = true;
        needToStopReg = true;
    }


    /**
     * Timers are flagged to stop before the sale screen opens. Its result comes back under request
     * code 5.
     */
    private void startSaleActivity() {
        stopTimers();
        startActivityForResult(new Intent(this, Sale.class), 5);
    }


    // Обработка кнопок главного меню
    public void btnButton(View v) {
        // что у нас нажато?
        switch (v.getId()) {

            case R.id.btn_RasOper:
                // The sale screen opens only if checkAndRequestPermissions() returns true.
                // Otherwise a message is shown and nothing starts.
                if (!checkAndRequestPermissions()) {
                    showMessage(getResources().getString(R.string.msgPermProblem), 1);
                    break;
                }

                startSaleActivity();

                break;

            case R.id.btn_Sprav:
                stopTimers();

                showSpisokSprActions();
                break;

            case R.id.btn_ViewCh:
                stopTimers();
                // надо отобразить список открытых смен
                startActivity(new Intent(this, ViewSmenaList.class));

                break;

            case R.id.btn_Nastr:
                stopTimers();
                // Settings are shown only to an admin. Timers are flagged to stop either way.
                if (globalParams.isAdmin)
                    displaySharedPreferences();
                else
                    showMessage(getResources().getString(R.string.msgAllowAdminOnly), 3);
                break;

            case R.id.btn_Exit:
                stopTimers();
                // The exit is logged first. finish() runs about one second later, from the timer's
                // onFinish.
                saveInfoToLogFile(2, getResources().getString(R.string.logPrExit));

                new CountDownTimer(1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        new Intent(FullScrMain.this, Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                    }
                }.start();

                break;
        } // swith

    } // btnButton

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private void showSprSpisok() {
        // покажем список справочников для импорта

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgWorkWSprTov));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        // The order of these entries must match the case positions 0–4 below and the
        // typeFileToImport values 1–5.
        final String[] args = new String[]{getResources().getString(R.string.selImpSprTov),
                getResources().getString(R.string.selImpSprCassir),
                getResources().getString(R.string.selImpSprOtdel),
                getResources().getString(R.string.selImpSprGroups),
                getResources().getString(R.string.selImpSprKW)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);
        // Reset every time the list is shown, so a value from an earlier choice does not carry
        // over.
        typeFileToImport = 0;

        // One listener serves both the list items and the positive button. A tapped item arrives
        // as which >= 0 and only marks the choice. Only BUTTON_POSITIVE (-1) runs an import.
        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // получение и выполнение файла происходит в потоке

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        // With nothing checked the position is -1, which matches no case. The
                        // orientation sensor is already re-enabled, and no import starts.
                        switch (lw.getCheckedItemPosition()) {
                            // прочитаем справочник Товаров
                            case 0:
                                // typeFileToImport is the position plus 1. makeImportSprHash takes
                                // no argument, so this field is the only record of which directory
                                // was chosen.
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 1;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprTov();
                                }
                                break;

                            // прочитаем справочник Кассиров
                            case 1:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 2;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprCassir();
                                }
                                break;

                            // прочитаем справочник Отделов
                            case 2:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 3;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprOtdel();
                                }
                                break;

                            // прочитаем справочник Групп
                            case 3:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 4;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprGroups();
                                }
                                break;

                            // прочитаем справочник Ключевых слов
                            case 4:
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false)) {
                                    typeFileToImport = 5;
                                    makeImportSprHash();
                                } else {
                                    makeImportSprKeyWords();
                                }
                                break;
                        } // switch position

                        break;
                } // switch which

            } // onClick
        };


        // -1 means no item is preselected.
        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        // The orientation sensor is disabled only when the dialog is actually shown. The Choose
        // and Cancel handlers enable it again.
        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSprSpisok

    private void showSpisokSprActions() {
        // покажем список действий со справочниками

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.msgWorkWSprTov));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        final String[] args = new String[]{
                getResources().getString(R.string.selSprImp),
                getResources().getString(R.string.selSprView)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);

        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        switch (lw.getCheckedItemPosition()) {
                            // импорт справочников с файла
                            case 0:
                                // With LoginOnFio set in dopParams, anyone may import. Otherwise
                                // importing is limited to an admin.
                                if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false))
                                    showSprSpisok(); // тогда просто сразу - импорт
                                else if (globalParams.isAdmin) // иначе - только от админа
                                    showSprSpisok();
                                else
                                    showMessage(getResources().getString(R.string.msgAllowAdminOnly), 3);
                                break;
                            // просмотр справочника с БД
                            case 1:
                                showSprEdit();
                                break;
                        } // switch position
                        break;
                } // switch which
            } // onClick
        };


        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSpisokSprActions

    private void showSprEdit() {
        // покажем список справочников для просмотра

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.selSprView));
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        builderSingle.setCustomTitle(textView);

        final String[] args = new String[]{
                getResources().getString(R.string.selSprTov),
                getResources().getString(R.string.selSprCassir)};
        final ArrayAdapter<String> arrayListOfSql = new ArrayAdapter<>(this, R.layout.list_item_1, args);

        final android.content.DialogInterface.OnClickListener onClick = new android.content
                .DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        DeviceHelper.enableOrientSensor(FullScrMain.this);

                        // Position 0, the product directory, only reports that it is not
                        // supported. Only the cashier directory opens an editor.
                        switch (lw.getCheckedItemPosition()) {
                            // просмотр справочника товаров с БД
                            case 0:
                                showMessage(getResources().getString(R.string.msgCurNotSupported), 3);

                                break;
                            case 1:
                                showSprCassirEdit();
                                break;
                        } // switch position
                        break;
                } // switch which
            } // onClick
        };


        builderSingle.setSingleChoiceItems(arrayListOfSql, -1, onClick);

        builderSingle.setPositiveButton(R.string.strChoose, onClick).setNegativeButton(
                R.string.str_btnCancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getResources().getString(R.string.str_btnCancel), 3);

                        DeviceHelper.enableOrientSensor(FullScrMain.this);
                    }
                });

        if (!isOnPauseSignaled) {
            currentDialog = builderSingle.show();
            DeviceHelper.disableOrientSensor(this);
        }

    } // showSprEdit

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    private boolean makeImportSprTov() {
        // Directory numbers 1–5 match the list positions 0–4 in showSprSpisok. Each message sets
        // arg1 to 2 and a "names" array of resource keys.
        return makeImportSpr(1, 2, new String[]{"sprTov", "impOk"}, new String[]{"impPrTov"});
    }

    private boolean makeImportSprCassir() {
        return makeImportSpr(2, 2, new String[]{"sprCassir", "impOk"}, new String[]{"impPrCassir"});
    }

    private boolean makeImportSprOtdel() {
        return makeImportSpr(3, 2, new String[]{"sprOtdel", "impOk"}, new String[]{"impPrOtdel"});
    }

    private boolean makeImportSprGroups() {
        return makeImportSpr(4, 2, new String[]{"sprGroups", "impOk"}, new String[]{"impPrGroups"});
    }

    private boolean makeImportSprKeyWords() {
        return makeImportSpr(5, 2, new String[]{"sprKeywords", "impOk"}, new String[]{"impPrKW"});
    }

    /**
     * Returns true as soon as the thread starts. The import result arrives only through
     * handler_fetch_profiles.
     */
    private boolean makeImportSpr(final int numSpr, final int numArgs, final String[] okNames, final String[] problemNames) {

        // получение и выполнение файла происходит в потоке, чтобы пользователь мог уходить с этой страницы

        Thread thread = new Thread(new Runnable() {

                                       @Override
                                       public void run() {
                                           // Each run sends at most one message. An exception
                                           // sends none.
                                           Message m = Message.obtain();
                                           m.arg1 = numArgs;

                                           Bundle b = new Bundle();

                                           // ImportSposob defaults to 2. Any value other than 1
                                           // reads via readFromSamba.
                                           int sposobImport = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2);

                                           try {
                                               if (sposobImport == 1) {
                                                   LOG.debug(infoMarker, "makeImportSpr numSpr=" + String.valueOf(numSpr));

                                                   // при успехе сообщение здесь не отправляется
                                                   if (!getFileFromWww(numSpr)) {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               } else {
                                                   if (readFromSamba(numSpr)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);

                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               }
                                           } catch (Exception ex) {
                                               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                                           }
                                       }
                                   }
        );

        thread.start();

        return true;
    }

    /**
     * Hash import: both sources are called with directory number 0. Unlike makeImportSpr, a www
     * success here does send the okNames message.
     */
    private boolean makeImportSprHash() {

        // получение и выполнение файла происходит в потоке, чтобы пользователь мог уходить с этой страницы

        Thread thread = new Thread(new Runnable() {

                                       @Override
                                       public void run() {
                                           Message m = Message.obtain();
                                           // arg1 is 2, matching the numArgs used for the
                                           // individual directory imports.
                                           m.arg1 = 2;

                                           String[] okNames = new String[]{"md5sum", "impOk"};
                                           String[] problemNames = new String[]{"impPrMd5"};

                                           Bundle b = new Bundle();

                                           // As in makeImportSpr, any ImportSposob value other
                                           // than 1 reads via readFromSamba.
                                           int sposobImport = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2);

                                           try {
                                               if (sposobImport == 1) {
                                                   LOG.debug(infoMarker, "makeImportSprHash sposobImport=www");

                                                   if (getFileFromWww(0)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               } else {
                                                   if (readFromSamba(0)) {
                                                       b.putStringArray("names", okNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);

                                                   } else {
                                                       b.putStringArray("names", problemNames);

                                                       m.setData(b);
                                                       handler_fetch_profiles.sendMessage(m);
                                                   }
                                               }
                                           } catch (Exception ex) {
                                               LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                                           }
                                       }
                                   }
        );

        thread.start();

        return true;
    }

}
