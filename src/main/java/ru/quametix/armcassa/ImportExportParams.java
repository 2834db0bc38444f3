package ru.quametix.armcassa;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class ImportExportParams extends AppCompatActivity {
    static private String  infoMarkerText = "Info";
    static private String  noteMarkerText = "NOTE!";
    static final private Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    static private final Marker noteMarker = MarkerFactory.getMarker(noteMarkerText); // Маркер на заметку
    /**
     * Built once when the class loads. Its log folder is the one FileHelper.getDirSdPath(FileHelper.DirLog)
     * resolves to, normalised by checkForLastDelimiterPath.
     */
    static final private Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),  // сначала путь к папке ARMCASSA
            "armCassa",  "1MB", "r.m.a.ImportExportParams");

    private SharedPreferences mSettings;   // ссылка на настройки для экрана

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export_params);
        LOG.debug(noteMarker, "getLogger ImportExportParams OK");
        // Values are saved to and read back from this same private preferences file, so the name
        // must not change.
        mSettings = getSharedPreferences("armcassa_settings", MODE_PRIVATE);  // Запоминаем ссылку на настройки для экрана
        init_layout();
        loadSettings();
        FullScrMain.saveInfoToLogFile(117, "dop param settings opened!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker, "ImportExportParams: OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug(infoMarker, "ImportExportParams: OnResume");
    }

    private void init_layout() {
        Button butSave = (Button) findViewById(R.id.butSaveImpExpParams);
        Button butCancel = (Button) findViewById(R.id.butCancelImpExpParams);
        int buttonWidth = DeviceHelper.getButtonWidthForScreen(this,2,2);  // определяем ширину кнопок
        int btnHeight = DeviceHelper.getPixelHeightFromMm(this, 12);
        butSave.getLayoutParams().width = buttonWidth;    // устанавливаем ширину
        butCancel.getLayoutParams().width = buttonWidth;  // button у нас одинаковые
        // Below Jelly Bean the buttons keep the width set above, but the font size comes from the
        // layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            UtilHelper.setOptimizedSizeOfTextRetInt(butSave, btnHeight, buttonWidth);   // устанавливаем размер шрифта кнопки оптимально по ширине, новый способ, без таблиц
            UtilHelper.setOptimizedSizeOfTextRetInt(butCancel, btnHeight, buttonWidth);
        }
    }

    // Нажатие на кнопку
    public void btnParamsButton(View v) {  // нажатие на кнопку
        switch (v.getId()) {
            case R.id.butCancelImpExpParams:
                finish();
                break;
            case R.id.butSaveImpExpParams:
                // progParams is refreshed only after commit() succeeds, because
                // updateMapSettingsProgParams reads from mSettings. If commit fails, the map keeps
                // its old values and the screen stays open.
                if(saveSettings()){  // Если сохранили настройки - запоминаем в глобальные
                    FullScrMain.saveInfoToLogFile(185, "imp exp. settings saved");
                    updateMapSettingsProgParams();   // обновляем словарь настроек
                    finish();                        // в случае успешного сохранения заканчиваем экран
                }
                break;
        }
    }

    // записываем в map settings параметры импорта из sharedpref
    private void updateMapSettingsProgParams() {
        // в случае если в настройках ничего нет то сразу туда заносим данные - по идее это делать не надо, но на всякий случай
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams,  "ImportSposob", "2"            );
        // These defaults are used when a key is missing from preferences. They mirror the defaults
        // in loadSettings, so a fresh install shows the same values the map holds.
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpPathLocalFolder", "/storage/sdcard1/Download/Acme/");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpPathFromWww", "https://downloads.example/download/spr/");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpFormat", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpCodePage", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "PathToImpFiles", "192.168.0.44/Obmen/Import");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpLogin", "");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "ImpPwd", "");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, FullScrMain.progParams, "UseHashImp", "0");
    }

// Загружаем сохраненные настройки из map
    private void loadSettings() {
        int impSposob;
        int format, codePage;                // формат и кодировка файла по умаолчанию
        RadioGroup rg;

        // Must run before the form is filled: every field below is read from progParams, not
        // directly from preferences.
        updateMapSettingsProgParams();       // обновляем словарь настроек

        // группа радио способ получения файлов
        impSposob = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, "ImportSposob", 2);
        rg = (RadioGroup) findViewById(R.id.rGroupSposobImporta);
        // A stored value outside 0..2 checks nothing, so the group keeps whatever the layout
        // checked.
        switch (impSposob) {
            case 0:
                rg.check(R.id.rButImpLocalFolder);
                break;
            case 1:
                rg.check(R.id.rButImpWww);
                break;
            case 2:
                rg.check(R.id.rButImpSmb);
                break;
        }

        // кусочки путей
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.progParams, R.id.eSetTextImpPathLocalFolder,"ImpPathLocalFolder", "/storage/sdcard1/Download/Acme/");
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.progParams, R.id.eSetTextImpPathFromWww,"ImpPathFromWww", "https://downloads.example/download/spr/");
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.progParams, R.id.eSetTextPathToImpFiles,"PathToImpFiles", "192.168.0.44/Obmen/Import");

        // String ip, login/pwd
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.progParams, R.id.eSetTextImpLogin,"ImpLogin", "");
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.progParams, R.id.eSetTextImpPwd,"ImpPwd", "");

        // группа формат по умолчанию
        format = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, "ImpFormat", 0);
        rg = (RadioGroup) findViewById(R.id.rGroupImpTovFormat);
        // Numbers 0..2 must match the reverse mapping in saveSettings. Changing one side alone
        // swaps the formats.
        switch (format) {
            case 0: rg.check(R.id.rButImpFormatNotDefined); break;             // по умолчанию формат не задан
            case 1: rg.check(R.id.rButImpFormatMSCoSst14); break;
            case 2: rg.check(R.id.rButImpFormatMSCoSst20); break;
        }

        // группа кодировка файла по умолчанию
        codePage = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, "ImpCodePage", 0);
        rg = (RadioGroup) findViewById(R.id.rGroupImpCodePage);
        // 0 = UTF-8, 1 = Windows-1251, 2 = CP866, the same codes saveSettings writes.
        switch (codePage) {
            case 0: rg.check(R.id.rButImpUtf8); break;             // по умолчанию UTF-8
            case 1: rg.check(R.id.rButImpWin1251); break;
            case 2: rg.check(R.id.rButImpCp866); break;
        }

        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.progParams,R.id.cBoxUseHashImp, "UseHashImp", true);
    }

// точка выхода и точка сохранения
    private boolean saveSettings() {
        SharedPreferences.Editor editor = mSettings.edit();
        // способ импорта
        RadioGroup rg = (RadioGroup)findViewById(R.id.rGroupSposobImporta);
        // Codes 0 local folder, 1 web, 2 network share, matching the switch in loadSettings. Any
        // other checked id, including none, is saved as 2.
        String strValue = "2";  // по умолчанию через сеть
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rButImpLocalFolder: strValue = "0"; break;
            case R.id.rButImpWww        : strValue = "1"; break;
            default                     : strValue = "2"; break;
        }
        editor.putString("ImportSposob", strValue);

        // кусочки путей
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "ImpPathLocalFolder", R.id.eSetTextImpPathLocalFolder, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "ImpPathFromWww", R.id.eSetTextImpPathFromWww, "https://downloads.example/download/spr/");
        // формат файлов импорта по умолчанию
        rg = (RadioGroup)findViewById(R.id.rGroupImpTovFormat);
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rButImpFormatMSCoSst14: strValue = "1"; break;
            case R.id.rButImpFormatMSCoSst20: strValue = "2"; break;
            // If no button is checked, "0" is stored, and it reloads as "format not defined".
            default                         : strValue = "0"; break;
        }
        editor.putString("ImpFormat", strValue);
        // кодировка файлов импорта по умолчанию
        rg = (RadioGroup)findViewById(R.id.rGroupImpCodePage);
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rButImpCp866 : strValue = "2"; break;
            case R.id.rButImpWin1251: strValue = "1"; break;
            // The order of cases does not matter. Only the id-to-code pairs must stay in step with
            // loadSettings.
            default                 : strValue = "0"; break;
        }
        editor.putString("ImpCodePage", strValue);
        // String ip, login/pwd
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "PathToImpFiles", R.id.eSetTextPathToImpFiles, "192.168.0.44/Obmen/Import");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "ImpLogin", R.id.eSetTextImpLogin, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "ImpPwd", R.id.eSetTextImpPwd, "");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "UseHashImp", R.id.cBoxUseHashImp, "0");

        // Пробуем сохранить все введенные настройки
        if ( editor.commit() )  // commit() - возвращает true, если настройки сохранены, иначе false
        {
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        } else {
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
            return false;
        }
    }

    // service func
    private void showMessage(String text, int flag) {  // flag= 0 без fcolor, 1/2/3 - это тип для display toast
        // 0 gives a plain short toast. Any other value is handed to displayToast, which here gets
        // 2 after a save and 1 on failure.
        if (flag == 0)
        {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), text, flag, Toast.LENGTH_SHORT);
        }
        LOG.debug(infoMarker, "message = " + text);
    }
}
