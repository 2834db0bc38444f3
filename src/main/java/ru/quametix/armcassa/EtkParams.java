/*
 * Edits a set of Etk parameters kept in a private SharedPreferences file and writes them back when
 * the user saves. onCreate fills two spinners, sizes the buttons, then copies stored values or
 * hard-coded defaults into a HashMap and from there into the checkbox, spinners and text inputs.
 * The two spinner positions are held in int fields that the selection listener updates and that
 * are saved as decimal strings. The other fields are read straight from their views at save time.
 * Save commits and closes the screen only on success, while cancel closes it without writing
 * anything.
 */
package ru.quametix.armcassa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class EtkParams extends AppCompatActivity {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    /**
     * Markers are created once per class load and tag debug lines as routine (Info) or notable
     * (NOTE!).
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Resolved at class load, so the log directory path is fixed before any instance exists; the
     * helper call is applied to the absolute path of the log directory.
     */
    private static String logDirPrefix = FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath());
    /**
     * Shared by every instance of this screen; the file name, size string and logger name are
     * passed to LogbackConfig.configure.
     */
    private static Logger LOG = LogbackConfig.configure(logDirPrefix, "armCassa", "1MB", "r.m.a.EtkParams");

    /**
     * Opened in onCreate on the private file "armcassa_etk_params"; both loading and saving go
     * through this one handle.
     */
    private SharedPreferences mSettings;
    /**
     * Staging map between preferences and views: loadParamsToMapArray fills it, and
     * loadEtkSettings and the two spinner-selection methods read from it. Saving does not use it.
     */
    private Map<String, String> etkParams = new HashMap<String, String>();

    /**
     * Position in the SpinEtkCodeNG spinner, in the range 0 to 5 for its six entries; it is stored
     * as a string under DefEtkCodeNg.
     */
    private int codeNgSaleSelected;
    /**
     * Position in the SpinPrAgentaEtk spinner, in the range 0 to 7 for its eight entries; it is
     * stored as a string under DefEtkPriznakAg.
     */
    private int prASelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etk_params);
        LOG.debug(noteMarker, "getLogger EtkParams OK");

        mSettings = this.getSharedPreferences("armcassa_etk_params", Context.MODE_PRIVATE);

        // ##################################################
        // Активируем кнопки
        Button butSaveEtkParams = (Button) findViewById(R.id.butSaveEtkParams);
        // Both buttons share one handler, which branches on the clicked view's id.
        Button butCancelEtkParams = (Button) findViewById(R.id.butCancelEtkParams);

        butSaveEtkParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEtkParamsButton(v);
            }
        });
        butCancelEtkParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEtkParamsButton(v);
            }
        });

        // Spinners must get their adapters before loadEtkSettings, because setSelection on an
        // empty spinner has no entry to select.
        addSpinnerVatGroups();
        addSpinnerPrAgenta();

        init_layout();

        // Runs last so stored values overwrite the zeros that the spinner setup methods put into
        // the selection fields.
        loadEtkSettings();

        // 189 is the open event code; the same call uses 190 for save and 191 for cancel in
        // btnEtkParamsButton.
        FullScrMain.saveInfoToLogFile(189, "etk param settings opened!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker, "EtkParams: OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug(infoMarker, "EtkParams: OnResume");
    }

    /**
     * Builds the six-entry list for SpinEtkCodeNG and tags its listener with type 1, so selections
     * land in codeNgSaleSelected.
     */
    private void addSpinnerVatGroups() {
        // Reset here and then overwritten by setSpinCodeNGSaleSelection during loading.
        codeNgSaleSelected = 0;
        int type = 1;
        List<String> widgetList = new ArrayList<String>();

        widgetList.add(getResources().getString(R.string.strNds0));
        widgetList.add(getResources().getString(R.string.strNds1));
        widgetList.add(getResources().getString(R.string.strNds2));
        widgetList.add(getResources().getString(R.string.strNds3));
        widgetList.add(getResources().getString(R.string.strNds4));
        widgetList.add(getResources().getString(R.string.strNds5));

        final Spinner spinnerData = (Spinner) findViewById(R.id.SpinEtkCodeNG);

        // The list order defines the stored value: picking the third entry saves "2".
        setSpinnerParams(type, spinnerData, getResources().getString(R.string.strCodeNgSaleSelect), widgetList);
    }

    /**
     * Shared by both spinners; type tells the listener which field to update, 1 for
     * codeNgSaleSelected and 5 for prASelected. Any other value only logs.
     */
    private void setSpinnerParams(final int type, Spinner spinnerData, String promptStr, List<String> widgetList) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_spinner, widgetList);
        adapter.setDropDownViewResource(R.layout.list_item_spinner_dropdown);

        spinnerData.setAdapter(adapter);

        // заголовок
        spinnerData.setPrompt(promptStr);

        // The listener also fires for programmatic selections, so the field ends up matching
        // whatever position the spinner finally shows.
        spinnerData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                switch (type) {
                    case 1:
                        codeNgSaleSelected = selectedItemPosition;
                        break;
                    case 5:
                        prASelected = selectedItemPosition;
                        break;
                    default:
                        LOG.debug(infoMarker, "onItemSelected type = " + String.valueOf(type));
                        break;
                }

                LOG.debug(infoMarker, "onItemSelected selected = " + String.valueOf(selectedItemPosition));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Sizes both buttons to the same width from DeviceHelper, using a divisor of 2 and a factor of
     * 2.0.
     */
    private void init_layout() {

        Button butSaveEtkParams = (Button) findViewById(R.id.butSaveEtkParams);
        Button butCancelEtkParams = (Button) findViewById(R.id.butCancelEtkParams);

        float frac = 2.0F;
        int divi = 2;
        int butWidth = DeviceHelper.getButtonWidthForScreen(this, divi, frac);
        // Height is derived from 12.0f through getPixelHeightFromMm and is used only to fit the
        // button text, not to set the button's height.
        int butHeight = DeviceHelper.getPixelHeightFromMm(this, 12.0f);
        butSaveEtkParams.getLayoutParams().width = butWidth;
        butCancelEtkParams.getLayoutParams().width = butWidth;
        // Text fitting runs only on API 16 and above; older devices keep the layout's text size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            //code for jelly bean and above
        {
            UtilHelper.setOptimizedSizeOfTextRetInt(butSaveEtkParams, butHeight, butWidth);
            UtilHelper.setOptimizedSizeOfTextRetInt(butCancelEtkParams, butHeight, butWidth);


        }

    }

    /**
     * Key names and fallback strings here must match loadParamsToMapArray and loadEtkSettings, or
     * saved values would be read under a different key or shown with different defaults.
     */
    private boolean saveSettings() { //Save All etkParams

        SharedPreferences.Editor toEdit = mSettings.edit();

        // The checkbox state is written as a string through the helper, given "1" as its argument,
        // which matches the "1" default used when loading.
        SharedPrefsHelper.setBoolStringValToEditor(this, toEdit, "EtkEnabled", R.id.cBoxEtkEnabled, "1");

        // Spinner positions come from the fields, not the views, so they reflect the last listener
        // call or load.
        toEdit.putString("DefEtkCodeNg", String.valueOf(codeNgSaleSelected));
        toEdit.putString("DefEtkPriznakAg", String.valueOf(prASelected));

        // Each text input is written under its key; the last argument is the fallback string
        // handed to the helper.
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "EtkNameTov", R.id.eSetTextEtkNameTov,getResources().getString(R.string.strEtkSaleTov));
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "EtkPluTov", R.id.eSetTextEtkPluTov,"5000");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1044_PayingAgentOp", R.id.eSetTextEtk_1044_PayingAgentOp,"Опер. платежного агента");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1073_PayingAgentPhone", R.id.eSetTextEtk_1073_PayingAgentPhone,"+71234567891");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1074_ReceivePaymentsOperatorPhone", R.id.eSetTextEtk_1074_ReceivePaymentsOperatorPhone,"");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1026_MoneyTransferOperatorName", R.id.eSetTextEtk_1026_MoneyTransferOperatorName, "БАНК ВТБ (ПАО)");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1016_MoneyTransferOperatorINN", R.id.eSetTextEtk_1016_MoneyTransferOperatorINN,"7702070139");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1075_MoneyTransferOperatorPhone", R.id.eSetTextEtk_1075_MoneyTransferOperatorPhone,"+74957397799");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1005_MoneyTransferOperatorAddress", R.id.eSetTextEtk_1005_MoneyTransferOperatorAddress,"190000, г. Санкт-Петербург, Большая Морская ул., 29");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1225_NaimPostav", R.id.eSetTextEtk_1225_NaimPostav,"Наименование поставщика");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1226_InnPostav", R.id.eSetTextEtk_1226_InnPostav, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, toEdit, "Etk_1171_TelPostav", R.id.eSetTextEtk_1171_TelPostav, "+74951234567");

        // commit() writes synchronously and reports success, which lets the caller decide whether
        // to close the screen.
        if (toEdit.commit()) {
            // Message type 2 is used for success and type 1 for failure; both go to
            // UtilHelper.displayToast.
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        } else {
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
            return false;
        }

    }

    /**
     * t equal to 0 shows a plain short Toast; any other value is passed through as the display
     * type to UtilHelper.displayToast.
     */
    private void showMessage(String message, int t) {
        if (t == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, t, Toast.LENGTH_SHORT);
        }

        LOG.debug(infoMarker, "message = " + message);
    }

    /**
     * Dispatches on view id because both buttons share this handler.
     */
    private void btnEtkParamsButton(View view) {

        switch (view.getId()) {
            case R.id.butSaveEtkParams:
                // A failed commit leaves the screen open with the user's edits so they can try
                // again.
                if (saveSettings()) {
                    FullScrMain.saveInfoToLogFile(190, "etk settings saved");
                    finish();
                }
                break;
            // Cancel finishes without touching mSettings, so edits made on this screen are
            // dropped.
            case R.id.butCancelEtkParams:
                FullScrMain.saveInfoToLogFile(191, "etk settings otmena pressed");
                finish();
                break;
        }

    }

    /**
     * Fills etkParams from preferences, then pushes each value into its view, with the same
     * fallback strings as a guard if a key is absent.
     */
    private void loadEtkSettings() {
        loadParamsToMapArray();

        FormHelper.setBoolValueWithMapCheck(this, etkParams, R.id.cBoxEtkEnabled, "EtkEnabled", true);

        setSpinCodeNGSaleSelection();
        setSpinPrAgentaSelection();

        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtkNameTov, "EtkNameTov", getResources().getString(R.string.strEtkSaleTov));
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtkPluTov, "EtkPluTov", "5000");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1044_PayingAgentOp, "Etk_1044_PayingAgentOp", "Опер. платежного агента");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1073_PayingAgentPhone, "Etk_1073_PayingAgentPhone", "+71234567891");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1074_ReceivePaymentsOperatorPhone, "Etk_1074_ReceivePaymentsOperatorPhone", "");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1026_MoneyTransferOperatorName, "Etk_1026_MoneyTransferOperatorName", "БАНК ВТБ (ПАО)");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1016_MoneyTransferOperatorINN, "Etk_1016_MoneyTransferOperatorINN", "7702070139");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1075_MoneyTransferOperatorPhone, "Etk_1075_MoneyTransferOperatorPhone", "+74957397799");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1005_MoneyTransferOperatorAddress, "Etk_1005_MoneyTransferOperatorAddress", "190000, г. Санкт-Петербург, Большая Морская ул., 29");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1225_NaimPostav, "Etk_1225_NaimPostav", "Наименование поставщика");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1226_InnPostav, "Etk_1226_InnPostav", "");
        FormHelper.setInputTextWithMapCheck(this, etkParams, R.id.eSetTextEtk_1171_TelPostav, "Etk_1171_TelPostav", "+74951234567");

    }

    /**
     * Clearing first keeps a repeat load from mixing old entries with new ones.
     */
    private void loadParamsToMapArray() {
        if (etkParams.size() > 0) etkParams.clear();

        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "EtkEnabled", "1");
        // Defaults differ between the two spinners: position 0 for DefEtkCodeNg and position 1 for
        // DefEtkPriznakAg.
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "DefEtkCodeNg", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "DefEtkPriznakAg", "1");

        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "EtkNameTov", getResources().getString(R.string.strEtkSaleTov));
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "EtkPluTov", "5000");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1044_PayingAgentOp", "Опер. платежного агента");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1073_PayingAgentPhone", "+71234567891");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1074_ReceivePaymentsOperatorPhone", "");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1026_MoneyTransferOperatorName", "БАНК ВТБ (ПАО)");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1016_MoneyTransferOperatorINN", "7702070139");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1075_MoneyTransferOperatorPhone", "+74957397799");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1005_MoneyTransferOperatorAddress", "190000, г. Санкт-Петербург, Большая Морская ул., 29");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1225_NaimPostav", "Наименование поставщика");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1226_InnPostav", "");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, etkParams, "Etk_1171_TelPostav", "+74951234567");
    }

    /**
     * Parses the stored string into a position, for example "3" selects the fourth entry. Falls
     * back to 0 when the key is missing or setSelection throws.
     */
    private void setSpinCodeNGSaleSelection() {

        final Spinner spinnerData = (Spinner) findViewById(R.id.SpinEtkCodeNG);
        if (etkParams.containsKey("DefEtkCodeNg")) {
            // The value read here is also what saveSettings writes back if the user never touches
            // this spinner.
            codeNgSaleSelected = UtilHelper.getIntValueOnString(etkParams.get("DefEtkCodeNg"));
            try {
                spinnerData.setSelection(codeNgSaleSelected);
            } catch (Exception e) {
                codeNgSaleSelected = 0;
                spinnerData.setSelection(codeNgSaleSelected);
            }
        } else {
            codeNgSaleSelected = 0;
            spinnerData.setSelection(codeNgSaleSelected);
        }

    }

    /**
     * Same pattern as setSpinCodeNGSaleSelection, but the fallback here is position 1, matching
     * the "1" default in loadParamsToMapArray.
     */
    private void setSpinPrAgentaSelection() {

        final Spinner spinnerData = (Spinner) findViewById(R.id.SpinPrAgentaEtk);
        if (etkParams.containsKey("DefEtkPriznakAg")) {
            prASelected = UtilHelper.getIntValueOnString(etkParams.get("DefEtkPriznakAg"));
            try {
                spinnerData.setSelection(prASelected);
            } catch (Exception e) {
                prASelected = 1;
                spinnerData.setSelection(prASelected);
            }
        } else {
            prASelected = 1;
            spinnerData.setSelection(prASelected);
        }

    }

    /**
     * Builds the eight-entry list for SpinPrAgentaEtk and tags its listener with type 5; the
     * stored value is the list index, 0 to 7.
     */
    private void addSpinnerPrAgenta() {
        // Reset to 0 here, but loading then replaces it with the stored value or with 1.
        prASelected=0;
        int type = 5;
        List<String> widgetList = new ArrayList<String>();

        widgetList.add(getResources().getString(R.string.strPr0NotAgent));
        widgetList.add(getResources().getString(R.string.strPr1BankAgent));
        widgetList.add(getResources().getString(R.string.strPr2BankSubAgent));
        widgetList.add(getResources().getString(R.string.strPr4PlatAgent));
        widgetList.add(getResources().getString(R.string.strPr8PlatSubAgent));
        widgetList.add(getResources().getString(R.string.strPr16PovAgent));
        widgetList.add(getResources().getString(R.string.strPr32ComissAgent));
        widgetList.add(getResources().getString(R.string.strPr64InoyAgent));


        final Spinner spinnerData = (Spinner) findViewById(R.id.SpinPrAgentaEtk);

        setSpinnerParams(type, spinnerData, getResources().getString(R.string.strSelPrAgenta), widgetList);
    }

}
