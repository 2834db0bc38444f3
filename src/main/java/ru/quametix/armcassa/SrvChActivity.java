/*
 * Edits the ServCh exchange settings. onCreate sizes the two buttons, fills the form from the
 * static map FullScrMain.dopParams, and sends both buttons to one click handler. Save reads every
 * widget, tidies a few values, writes them all as strings to the private preferences file
 * "armcassa_dop_params", and closes the screen only if the commit succeeds. Cancel closes without
 * writing. The form is read from the in-memory map but written to the preferences file, so loading
 * and saving use different stores.
 */
package ru.quametix.armcassa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class SrvChActivity extends AppCompatActivity {

    /**
     * Preferences file that saveSettings writes to. It is assigned in onCreate before the
     * listeners are attached, so a button click always finds it set.
     */
    private SharedPreferences mSettings;
    /**
     * Log tag that showMessage uses for every message it shows.
     */
    private String nameLogClass = "MSCo-ArmCassa-SrvParams";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srv_ch);

        mSettings = getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE);

        Button bSaveDopParamsSrvCh = (Button)findViewById(R.id.butSaveDopParamsSrvCh);
        final Button bCancelDopParamsSrvCh = (Button)findViewById(R.id.butCancelDopParamsSrvCh);

        // Save and Cancel share one listener body. btnSrvChParamsButton tells them apart by the
        // clicked view's id.
        bSaveDopParamsSrvCh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSrvChParamsButton(v);
            }
        });

        bCancelDopParamsSrvCh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSrvChParamsButton(v);
            }
        });

        init_layout();

        loadDopSettings();

        // Records in the app log file that the screen was opened, with code 117.
        FullScrMain.saveInfoToLogFile(117, "dop param settings opened (SrvChParams)!");
    }

    /**
     * Sets both buttons to the same width, half of the screen's shorter side after three 2 mm
     * gaps. It then fits their text to a target height of 12 mm. Millimetres become pixels as mm *
     * dpi * 10 / 254, since an inch is 25.4 mm. Multiplying before the integer division keeps the
     * precision.
     */
    private void init_layout() {
        Button bSaveDopParamsSrvCh = (Button)findViewById(R.id.butSaveDopParamsSrvCh);
        final Button bCancelDopParamsSrvCh = (Button)findViewById(R.id.butCancelDopParamsSrvCh);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int scrwidth = metrics.widthPixels;
        int scrheight = metrics.heightPixels;
        boolean orientation = (scrwidth > scrheight); // true-landscape; false-portrate
        int textKoefH = 12;

        int originXdpi = metrics.densityDpi;

        // Example at 320 dpi: 12 * 320 * 10 / 254 = 38400 / 254 = 151 px after integer division.
        int fontGAH = (textKoefH * originXdpi * 10) / 254;
        int sdvigFrameLeftRigth = (2 * originXdpi * 10) / 254; // 2 мм
        int dlina_b;
        // The shorter side is always used, so the width is the same in both orientations. Example
        // in portrait, 720 px wide at 320 dpi: the gap is 6400 / 254 = 25 px, so the width is (720
        // - 75) / 2 = 322 px.
        if(orientation)
        {
            dlina_b = (scrheight-sdvigFrameLeftRigth * 3) / 2;
        } else {
            dlina_b = (scrwidth-sdvigFrameLeftRigth * 3) / 2;
        }
        bSaveDopParamsSrvCh.getLayoutParams().width = dlina_b;
        bCancelDopParamsSrvCh.getLayoutParams().width = dlina_b;

        // Text fitting runs only on API 16 and up. On older devices the buttons keep the text size
        // from the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            UtilHelper.setOptimizedSizeOfTextRetInt(bSaveDopParamsSrvCh, fontGAH, dlina_b);
            UtilHelper.setOptimizedSizeOfTextRetInt(bCancelDopParamsSrvCh, fontGAH, dlina_b);
        }
    }

    /**
     * Copies every widget into the preferences editor and then commits once. It returns the commit
     * result, and the caller uses that to decide whether to close the screen. A toast reports
     * success or failure either way.
     */
    private boolean saveSettings() {

        boolean useServChBool;
        boolean localServChFolder;
        boolean otvetOnInputBool;
        boolean sumInfoResponseBool;
        String servChPath;
        String servChOtvName;
        String servChOtvetExt;
        String servChLogin;
        String servChPwd;
        int exportCodePage = 0;
        int respodCodePage = 0;

        SharedPreferences.Editor editor = mSettings.edit();

        CheckBox cUseServCh = (CheckBox) findViewById(R.id.cBoxUseServCh);
        useServChBool = cUseServCh.isChecked();
        // Each flag is stored as a string. loadDopSettings treats only the value "1" as checked.
        String bVal = UtilHelper.getBoolStringValue(useServChBool);
        editor.putString("UseServCh", bVal);

        CheckBox lFolderBox = (CheckBox) findViewById(R.id.cBoxServChLocalFolder);
        localServChFolder = lFolderBox.isChecked();
        bVal = UtilHelper.getBoolStringValue(localServChFolder);
        editor.putString("ServChLocalFolder", bVal);

        CheckBox otvOnInputBox = (CheckBox) findViewById(R.id.cBoxOtvetNameOnInp);
        otvetOnInputBool = otvOnInputBox.isChecked();
        bVal = UtilHelper.getBoolStringValue(otvetOnInputBool);
        editor.putString("OtvetNameOnInp", bVal);

        CheckBox infoResponseSumChBox = (CheckBox) findViewById(R.id.cBoxServChSumInfoResponse);
        sumInfoResponseBool = infoResponseSumChBox.isChecked();
        bVal = UtilHelper.getBoolStringValue(sumInfoResponseBool);
        editor.putString("ServChSumInfoResponse", bVal);

        EditText ePathToServChObmen = (EditText)findViewById(R.id.eSetTextPathToServChObmen);
        servChPath = ePathToServChObmen.getText().toString();
        editor.putString("PathToServCh", servChPath);

        EditText nameOtvServCh = (EditText)findViewById(R.id.eSetTextServChOtvName);
        servChOtvName = nameOtvServCh.getText().toString();
        editor.putString("ServChOtvName", servChOtvName);

        EditText otvetExtServCh = (EditText)findViewById(R.id.eSetTextServChOtvExt);
        servChOtvetExt = otvetExtServCh.getText().toString();
        // Normalises the extension. Empty text becomes ".err", the same default loadDopSettings
        // shows. Text with no dot anywhere gets one in front, so "txt" becomes ".txt". Any dot
        // anywhere leaves the text as it is, so "a.b" is kept.
        if(servChOtvetExt.isEmpty())
            servChOtvetExt = ".err";
        if(!servChOtvetExt.contains("."))
            servChOtvetExt = "." + servChOtvetExt;
        editor.putString("ServChOtvExt", servChOtvetExt);

        EditText loginServChET = (EditText)findViewById(R.id.eSetTextServChLogin);
        servChLogin = loginServChET.getText().toString();
        // Login and password both go through StringHelper.delLastProbel before they are stored.
        servChLogin = StringHelper.delLastProbel(servChLogin);
        editor.putString("ServChLogin", servChLogin);

        EditText pwdServChET = (EditText)findViewById(R.id.eSetTextServChPwd);
        servChPwd = pwdServChET.getText().toString();
        servChPwd = StringHelper.delLastProbel(servChPwd);
        editor.putString("ServChPwd", servChPwd);

        RadioGroup rGExpServChCP = (RadioGroup) findViewById(R.id.rGroupExpServChCodePage);
        int exportServChCodePage = rGExpServChCP.getCheckedRadioButtonId();
        // Turns the checked radio button into a code: 2 for the Cp866 button, 1 for Win1251 and 0
        // for anything else. The 0 case covers the UTF-8 button and also -1, when no button is
        // checked. loadDopSettings maps these same three codes back to buttons.
        switch (exportServChCodePage) {
            case R.id.rButExpServChCp866:
                exportCodePage = 2;
                break;
            case R.id.rButExpServChWin1251:
                exportCodePage = 1;
                break;
            default:
                exportCodePage = 0;
        }

        // The code page is stored as a decimal string, because loadDopSettings reads it back with
        // Integer.valueOf.
        editor.putString("ExpServChCodePage", String.valueOf(exportCodePage));

        RadioGroup rGOtvServChCP = (RadioGroup) findViewById(R.id.rGroupServChOtvCodePage);
        int responseServChCodePage = rGOtvServChCP.getCheckedRadioButtonId();
        switch (responseServChCodePage) {
            case R.id.rButServChOtvCp866:
                respodCodePage = 2;
                break;
            case R.id.rButServChOtvWin1251:
                respodCodePage = 1;
                break;
            default:
                respodCodePage = 0;
        }

        editor.putString("ServChOtvCodePage", String.valueOf(respodCodePage));

        // commit() writes synchronously and returns whether it worked. That is why the result can
        // decide, right here, whether the screen should close.
        if (editor.commit())
        {
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        }
        else
        {
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
            return false;
        }
    }

    /**
     * A msgType of 0 shows a plain short toast. Any other value is passed on to
     * UtilHelper.displayToast. Every message is also sent to the debug log under nameLogClass.
     */
    private void showMessage(String message, int msgType)
    {
        if (msgType == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, msgType, Toast.LENGTH_SHORT);
        }
        Log.d(nameLogClass, message);
    }

    /**
     * Shared click handler. Cancel finishes at once without saving. Save finishes only when
     * saveSettings returns true.
     */
    private void btnSrvChParamsButton(View view) {
        switch (view.getId ()) {
            case R.id.butCancelDopParamsSrvCh:
                finish();
                break;
            case R.id.butSaveDopParamsSrvCh:
                // If the commit fails, the screen stays open with the entered values, so the user
                // can try again.
                if (saveSettings()) {
                    FullScrMain.saveInfoToLogFile(118, "dop. settings saved (SrvChParams)");
                    finish();
                }
                break;
        }
    }

    /**
     * Fills the form from FullScrMain.dopParams. A missing key leaves a checkbox unchecked and
     * puts a built-in default in a text field. The two code-page groups default to code 0, the
     * UTF-8 button.
     */
    private void loadDopSettings() {
        boolean useServCh = false;
        boolean servChLocalFolder;
        boolean otvetOnInput;
        boolean sumInfoResponse;
        String servChPath;
        String servChOtvName;
        String servChOtvExt;
        String servChLogin;
        String servChOtvPwd;
        int exportCodePage = 0;
        int otvCodePage = 0;

        CheckBox useServChBox = (CheckBox) findViewById(R.id.cBoxUseServCh);
        if (FullScrMain.dopParams.containsKey("UseServCh")) {
            // Only the exact string "1" checks the box. Any other stored value unchecks it.
            useServCh = FullScrMain.dopParams.get("UseServCh").equals("1");
            if (useServCh) useServChBox.setChecked(true);
            else useServChBox.setChecked(false);
        } else
            useServChBox.setChecked(false);

        CheckBox localServChBox = (CheckBox) findViewById(R.id.cBoxServChLocalFolder);
        if (FullScrMain.dopParams.containsKey("ServChLocalFolder")) {
            servChLocalFolder = FullScrMain.dopParams.get("ServChLocalFolder").equals("1");
            if (servChLocalFolder) localServChBox.setChecked(true);
            else localServChBox.setChecked(false);
        } else
            localServChBox.setChecked(false);

        CheckBox otvNameBox = (CheckBox) findViewById(R.id.cBoxOtvetNameOnInp);
        if (FullScrMain.dopParams.containsKey("OtvetNameOnInp")) {
            otvetOnInput = FullScrMain.dopParams.get("OtvetNameOnInp").equals("1");
            if (otvetOnInput) otvNameBox.setChecked(true);
            else otvNameBox.setChecked(false);
        } else
            otvNameBox.setChecked(false);

        CheckBox sumInfoServChBox = (CheckBox) findViewById(R.id.cBoxServChSumInfoResponse);
        if (FullScrMain.dopParams.containsKey("ServChSumInfoResponse")) {
            sumInfoResponse = FullScrMain.dopParams.get("ServChSumInfoResponse").equals("1");
            if (sumInfoResponse) sumInfoServChBox.setChecked(true);
            else sumInfoServChBox.setChecked(false);
        } else
            sumInfoServChBox.setChecked(false);

        EditText pathToServCh = (EditText) findViewById(R.id.eSetTextPathToServChObmen);
        if (FullScrMain.dopParams.containsKey("PathToServCh"))
            servChPath = FullScrMain.dopParams.get("PathToServCh");
        else
            servChPath = "192.168.0.44/Obmen/ServCh";
        pathToServCh.setText(servChPath);

        EditText etnameServCh = (EditText) findViewById(R.id.eSetTextServChOtvName);
        if (FullScrMain.dopParams.containsKey("ServChOtvName")) {
            servChOtvName = FullScrMain.dopParams.get("ServChOtvName");
        } else
            servChOtvName = "otvet.txt";
        etnameServCh.setText(servChOtvName);

        EditText etExtSer = (EditText) findViewById(R.id.eSetTextServChOtvExt);
        if (FullScrMain.dopParams.containsKey("ServChOtvExt")) {
            servChOtvExt = FullScrMain.dopParams.get("ServChOtvExt");
        } else
            servChOtvExt = ".err";
        etExtSer.setText(servChOtvExt);

        EditText etServChLogin = (EditText) findViewById(R.id.eSetTextServChLogin);
        if (FullScrMain.dopParams.containsKey("ServChLogin")) {
            servChLogin = FullScrMain.dopParams.get("ServChLogin");
        } else
            servChLogin = "";
        etServChLogin.setText(servChLogin);

        EditText etServChPwd = (EditText) findViewById(R.id.eSetTextServChPwd);
        if (FullScrMain.dopParams.containsKey("ServChPwd")) {
            servChOtvPwd = FullScrMain.dopParams.get("ServChPwd");
        } else
            servChOtvPwd = "";
        etServChPwd.setText(servChOtvPwd);

        RadioGroup expCodePageRG = (RadioGroup) findViewById(R.id.rGroupExpServChCodePage);

        // Integer.valueOf needs a decimal string here. A stored value outside 0..2 matches no
        // case, so the group keeps whatever selection the layout starts with.
        if (FullScrMain.dopParams.containsKey("ExpServChCodePage"))
            exportCodePage = Integer.valueOf(FullScrMain.dopParams.get("ExpServChCodePage"));
        switch (exportCodePage) {
            case 0:
                expCodePageRG.check(R.id.rButExpServChUtf8);
                break;
            case 1:
                expCodePageRG.check(R.id.rButExpServChWin1251);
                break;
            case 2:
                expCodePageRG.check(R.id.rButExpServChCp866);
                break;
        }

        RadioGroup otvCodePageRG = (RadioGroup) findViewById(R.id.rGroupServChOtvCodePage);
        // Same decoding as the export code page, using the response group's three buttons.
        if (FullScrMain.dopParams.containsKey("ServChOtvCodePage"))
            otvCodePage = Integer.valueOf(FullScrMain.dopParams.get("ServChOtvCodePage"));
        switch (otvCodePage) {
            case 0:
                otvCodePageRG.check(R.id.rButServChOtvUtf8);
                break;
            case 1:
                otvCodePageRG.check(R.id.rButServChOtvWin1251);
                break;
            case 2:
                otvCodePageRG.check(R.id.rButServChOtvCp866);
                break;
        }
    }
}
