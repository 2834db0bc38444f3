package ru.quametix.armcassa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Дополнительные параметры: ключи armcassa_dop_params, которые читает FullScrMain.readDopParams
 * и не правит ни один другой экран. Показывает FullScrMain.dopParams (SettingsActivity читает их
 * перед открытием), сохраняет в armcassa_dop_params.
 */
public class DopParams extends AppCompatActivity {

    private SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dop_params);

        mSettings = getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDopParamsButton(v);
            }
        };
        ((Button) findViewById(R.id.butSaveDopParams)).setOnClickListener(listener);
        ((Button) findViewById(R.id.butCancelDopParams)).setOnClickListener(listener);

        loadDopSettings();
    }

    private void btnDopParamsButton(View view) {
        switch (view.getId()) {
            case R.id.butSaveDopParams:
                if (saveSettings()) {
                    finish();
                }
                break;
            case R.id.butCancelDopParams:
                finish();
                break;
        }
    }

    // умолчания те же, что в FullScrMain.readDopParams
    private void loadDopSettings() {
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxLoginOnFio, "LoginOnFio", false);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxOrientScrDis, "OrientScrDis", true);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxPrintDocInfo, "PrintDocInfo", true);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxRubOkr, "RubOkr", false);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxSkNoPrNaPr, "SkNoPrNaPr", false);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxFpkRepSaleEnabled, "FpkRepSaleEnabled", true);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxShowVedPrRep, "ShowVedPrRep", true);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.dopParams, R.id.cBoxZakrSmBnDisabled, "ZakrSmBnDisabled", false);
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.dopParams, R.id.eSetTextLevelUstObn, "LevelUstObn", "3");
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.dopParams, R.id.eSetTextOtdelAllowed, "OtdelAllowed", "1-10;12;15");
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.dopParams, R.id.eSetTextNameTovRubli, "NameTovRubli", getResources().getString(R.string.strSaleTov));
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.dopParams, R.id.eSetTextDefCodeNgSaleRubli, "DefCodeNgSaleRubli", "2");
    }

    private boolean saveSettings() {
        SharedPreferences.Editor editor = mSettings.edit();
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "LoginOnFio", R.id.cBoxLoginOnFio, "0");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "OrientScrDis", R.id.cBoxOrientScrDis, "1");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "PrintDocInfo", R.id.cBoxPrintDocInfo, "1");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "RubOkr", R.id.cBoxRubOkr, "0");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "SkNoPrNaPr", R.id.cBoxSkNoPrNaPr, "0");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "FpkRepSaleEnabled", R.id.cBoxFpkRepSaleEnabled, "1");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "ShowVedPrRep", R.id.cBoxShowVedPrRep, "1");
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "ZakrSmBnDisabled", R.id.cBoxZakrSmBnDisabled, "0");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "LevelUstObn", R.id.eSetTextLevelUstObn, "3");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "OtdelAllowed", R.id.eSetTextOtdelAllowed, "1-10;12;15");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "NameTovRubli", R.id.eSetTextNameTovRubli, getResources().getString(R.string.strSaleTov));
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "DefCodeNgSaleRubli", R.id.eSetTextDefCodeNgSaleRubli, "2");

        if (editor.commit()) {
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        }
        showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
        return false;
    }

    private void showMessage(String message, int msgType) {
        if (msgType == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, msgType, Toast.LENGTH_SHORT);
        }
    }
}
