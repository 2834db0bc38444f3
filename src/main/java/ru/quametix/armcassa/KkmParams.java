/*
 * Lets the user edit the kkm settings: five spinner choices, a characters-per-line width, five
 * klishe text lines and three checkboxes. onCreate builds the spinners, whose submodel list
 * depends on FullScrMain.getModelKkm(), then loadKkmParams fills every control from the
 * FullScrMain.kkmParams map. Spinner choices are held in five int fields that both loadKkmParams
 * and the selection listeners write, and saveSettings reads those fields, the text inputs and the
 * checkboxes into the armcassa_kkm_params SharedPreferences. A quick double tap on the klishe
 * heading refills the klishe lines with built-in default text, and Save closes the screen only
 * after a successful commit.
 */
package ru.quametix.armcassa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class KkmParams extends AppCompatActivity {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";

    /**
     * Info marks routine trace lines; NOTE! marks the logger startup line and every logged stack
     * trace.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * The logger is configured once, when the class loads, with a file path built from
     * FileHelper.getDirSdPath(FileHelper.DirLog) and a "1MB" size argument.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.KkmParams");

    /**
     * Preferences file that saveSettings writes to; loading reads FullScrMain.kkmParams instead,
     * so values saved here appear in the form only if that map holds them.
     */
    private SharedPreferences mSetKkmParams;
    /**
     * Current list positions of the submodel, PrR, SpR, Sno and PrAgenta spinners; saveSettings
     * stores them as strings, so the saved value is a position in the lists built below, not a
     * code.
     */
    private int subModelSelected, prRSelected, spRSelected, snoSelected, prASelected;

    /**
     * One-shot 200 ms window for the klishe double tap; its only effect is setting tapped back to
     * true in onFinish.
     */
    private CountDownTimer timer;
    private GestureDetector gd;
    /**
     * True when the next onDown starts a new tap pair; false while the 200 ms window after a first
     * tap is open.
     */
    private boolean tapped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kkm_params);

        LOG.debug(noteMarker, "getLogger KkmParams OK");

        mSetKkmParams = getSharedPreferences("armcassa_kkm_params", MODE_PRIVATE);

        Button btnSave = (Button)findViewById(R.id.butSaveKkmParams);
        Button btnCancel = (Button)findViewById(R.id.butCancelKkmParams);

        btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btnClickFunc(v); } });
        btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btnClickFunc(v); } });

        // Runs once per onCreate, so each klishe label gets its number appended exactly once; a
        // second call would append it again.
        setTextToKlisheNames();

        TextView tView = (TextView)findViewById(R.id.tViewKlishe);

        // Interval equals the total time, so onTick carries no work and only onFinish matters.
        timer = new CountDownTimer(200, 200) {
            public void onTick(long millisUntilFinished) {/* no need */}
            public void onFinish() {
                tapped = true;
            }
        };
        // The listener reads gd only when a touch arrives, which is after onCreate has assigned gd
        // below, so the assignment order here works.
        tView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LOG.debug(infoMarker, "motion event signaled");
                return gd.onTouchEvent(event);
            }
        });
        // Starting at true makes the first onDown flip to false and open the timer window rather
        // than load defaults.
        tapped = true;
        gd = new GestureDetector(KkmParams.this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                LOG.debug(infoMarker, "motion onDown");
                // Toggle trace: first tap true→false starts the timer; a second tap before
                // onFinish flips false→true and loads defaults; a tap after onFinish finds true
                // again and counts as a new first tap.
                tapped = !tapped;
                if (tapped) {
                    // second tap within the timer interval loads the default klishe
                    loadKkmParams(2);
                    return true;
                }
                else {
                    timer.start();
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                LOG.debug(infoMarker, "motion onShowPress");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                LOG.debug(infoMarker, "motion onSingleTapUp");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LOG.debug(infoMarker, "motion onScroll");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LOG.debug(infoMarker, "motion long press");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                LOG.debug(infoMarker, "motion fling");
                return false;
            }
        });

        // Adapters must exist before loadKkmParams, because setSpinValue calls setSelection on
        // these spinners.
        addSpinnerSubModel();
        addSpinnerPrR();
        addSpinnerSpR();
        addSpinnerSno();
        addSpinnerPrAgenta();

        // keySet 1 fills the klishe lines from the saved map, falling back to their first default
        // text.
        loadKkmParams(1);

        TextView tView1 = (TextView)findViewById(R.id.tViewKlishe);
        tView1.requestFocus();
    }

    private void setTextToKlisheNames() {
        setTextToKlisheByResId(R.id.tViewKlishe1, 1);
        setTextToKlisheByResId(R.id.tViewKlishe2, 2);
        setTextToKlisheByResId(R.id.tViewKlishe3, 3);
        setTextToKlisheByResId(R.id.tViewKlishe4, 4);
        setTextToKlisheByResId(R.id.tViewKlishe5, 5);
    }

    private void setTextToKlisheByResId(int ResId, int klicheNum) {
        TextView tView;
        StringBuilder sbText = new StringBuilder();
        tView = (TextView)findViewById(ResId);
        sbText.append(tView.getText().toString());
        sbText.append(String.valueOf(klicheNum));
        tView.setText(sbText.toString());
    }

    /**
     * The submodel list length depends on the model: 1 entry for models 0 and 3, 3 for model 1, 2
     * for model 2, 5 for model 4; setSpinValue clamps saved indices to these same sizes.
     */
    private void addSpinnerSubModel() {
        subModelSelected = 0;
        List<String> list = new ArrayList<String>();

        // A model value outside 0–4 matches no case and leaves the spinner with an empty list.
        switch (FullScrMain.getModelKkm()) {
            case 0:
                list.add(getResources().getString(R.string.msgNo));
                break;
            case 1:
                list.add(getResources().getString(R.string.modelKkmShtrihMobileF));
                list.add(getResources().getString(R.string.modelKkmShtrihNanoF));
                list.add(getResources().getString(R.string.modelKkmShtrihAzur));
                break;
            case 2:
                list.add(getResources().getString(R.string.modelKkmAtol11F));
                list.add(getResources().getString(R.string.modelKkmAtol15F));
                break;
            case 3:
                list.add(getResources().getString(R.string.modelKkmZebra320));
                break;
            case 4:
                list.add(getResources().getString(R.string.modelKkmSh57mm));
                list.add(getResources().getString(R.string.modelKkmSh80mm));
                list.add(getResources().getString(R.string.modelKkmAtol57mm));
                list.add(getResources().getString(R.string.modelKkmAtol80mm));
                list.add(getResources().getString(R.string.modelKkmShtrihAzur));
                break;
        }
        setSpinnerParams(1, (Spinner)findViewById(R.id.spinSMKkm), getResources().getString(R.string.strSubModelSelect), list);
    }

    /**
     * The order of entries fixes the index saved as PredmRaschDef, so inserting or reordering
     * items changes the meaning of already saved values.
     */
    private void addSpinnerPrR() {
        prRSelected = 0;
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.strPrR1Tovar));
        list.add(getResources().getString(R.string.strPrR2ArtsizTovar));
        list.add(getResources().getString(R.string.strPrR3Rabota));
        list.add(getResources().getString(R.string.strPrR4Usluga));
        list.add(getResources().getString(R.string.strPrR5PriemStavok));
        list.add(getResources().getString(R.string.strPrR6VyplVyigr));
        list.add(getResources().getString(R.string.strPrR7LoterSt));
        list.add(getResources().getString(R.string.strPrR8VyplLot));
        list.add(getResources().getString(R.string.strPrR9PravaInt));
        list.add(getResources().getString(R.string.strPrR10AvansKr));
        list.add(getResources().getString(R.string.strPrR11PlAgent));
        list.add(getResources().getString(R.string.strPrR12Sostavn));
        list.add(getResources().getString(R.string.strPrR13Inoy));
        list.add(getResources().getString(R.string.strPrR14PerImPrav));
        list.add(getResources().getString(R.string.strPrR15VnerealDoh));
        list.add(getResources().getString(R.string.strPrR16StrahVzn));
        list.add(getResources().getString(R.string.strPrR17TorgSbor));
        list.add(getResources().getString(R.string.strPrR18KurortSbor));
        setSpinnerParams(2, (Spinner)findViewById(R.id.spinPrRaschKkm), getResources().getString(R.string.strSelPrR), list);
    }

    /**
     * Seven entries; index 3, the fourth entry, is the default setSpinValue uses when
     * SposobRaschDef is missing.
     */
    private void addSpinnerSpR() {
        spRSelected = 0;
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.strSpR1Predopl));
        list.add(getResources().getString(R.string.strSpR2ChPredopl));
        list.add(getResources().getString(R.string.strSpR3Avans));
        list.add(getResources().getString(R.string.strSpR4PolnOplata));
        list.add(getResources().getString(R.string.strSpR5ChOplataCredit));
        list.add(getResources().getString(R.string.strSpR6BezOplata));
        list.add(getResources().getString(R.string.strSpR7OplataCredit));
        setSpinnerParams(3, (Spinner)findViewById(R.id.spinSpRaschKkm), getResources().getString(R.string.strSelSpR), list);
    }

    private void addSpinnerSno() {
        snoSelected = 0;
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.strSno0Osn));
        list.add(getResources().getString(R.string.strSno1UsnDoh));
        list.add(getResources().getString(R.string.strSno2UsnDohMRash));
        list.add(getResources().getString(R.string.strSno3Envd));
        list.add(getResources().getString(R.string.strSno4SelHoz));
        list.add(getResources().getString(R.string.strSno5Patent));
        setSpinnerParams(4, (Spinner)findViewById(R.id.spinSnoKkm), getResources().getString(R.string.strSelSno), list);
    }

    /**
     * The saved PrAgentaKkmDef is the list position 0–7, not any number appearing in the resource
     * names.
     */
    private void addSpinnerPrAgenta() {
        prASelected = 0;
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.strPr0NotAgent));
        list.add(getResources().getString(R.string.strPr1BankAgent));
        list.add(getResources().getString(R.string.strPr2BankSubAgent));
        list.add(getResources().getString(R.string.strPr4PlatAgent));
        list.add(getResources().getString(R.string.strPr8PlatSubAgent));
        list.add(getResources().getString(R.string.strPr16PovAgent));
        list.add(getResources().getString(R.string.strPr32ComissAgent));
        list.add(getResources().getString(R.string.strPr64InoyAgent));
        setSpinnerParams(5, (Spinner)findViewById(R.id.spinPrAgentaKkm), getResources().getString(R.string.strSelPrAgenta), list);
    }

    /**
     * Binds the list to the spinner and routes its selections into the field chosen by type: 1
     * submodel, 2 PrR, 3 SpR, 4 Sno, 5 PrAgenta.
     */
    private void setSpinnerParams(final int type, Spinner spinner, final String prompt, List<String> spinList) {
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, spinList);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.list_item_spinner_dropdown);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        spinner.setPrompt(prompt);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LOG.debug(infoMarker, "onItemSelected type = " + String.valueOf(type));
                // A type outside 1–5 updates no field; the selection is only logged.
                switch (type) {
                    case 1:
                        subModelSelected = i;
                        break;
                    case 2:
                        prRSelected = i;
                        break;
                    case 3:
                        spRSelected = i;
                        break;
                    case 4:
                        snoSelected = i;
                        break;
                    case 5:
                        prASelected = i;
                        break;
                }
                LOG.debug(infoMarker, "onItemSelected selected = " + String.valueOf(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Save calls finish only when saveSettings reports a successful commit, so on failure the
     * screen stays open with the error toast shown.
     */
    private void btnClickFunc(View v) {
        switch (v.getId()) {
            case R.id.butSaveKkmParams:
                if (saveSettings()) {
                    FullScrMain.saveInfoToLogFile(106, "kkm settings saved");
                    finish();
                }
                break;
            case R.id.butCancelKkmParams:
                finish();
                break;
        }
    }

    /**
     * Does nothing when FullScrMain.kkmParams is null, leaving the spinner fields at the 0 set
     * when the lists were built and the inputs at their layout text.
     */
    private void loadKkmParams(int keySet) {
        if (FullScrMain.kkmParams == null) {
            return;
        }

        setSpinValue(1, R.id.spinSMKkm, "SubModelKkm", 0);
        setSpinValue(2, R.id.spinPrRaschKkm, "PredmRaschDef", 0);
        // 3 is the fallback position for a missing SposobRaschDef; the other spinners fall back to
        // 0.
        setSpinValue(3, R.id.spinSpRaschKkm, "SposobRaschDef", 3);
        setSpinValue(4, R.id.spinSnoKkm, "SnoKkmDef", 0);
        setSpinValue(5, R.id.spinPrAgentaKkm, "PrAgentaKkmDef", 0);
        // Width falls back to "0", which saveSettings treats as "choose by model".
        FormHelper.setInputTextWithMapCheck(this, FullScrMain.kkmParams, R.id.eSetTextNumSimvStr, "NumSimvStrKkm", "0");

        // Each klishe line gets two defaults: the first is used when the saved key is missing
        // (keySet 1), the second is always used for keySet 2.
        setInputTextOnKlishe(R.id.eSetTextKlishe1, keySet, "KlisheStr1", getResources().getString(R.string.strTradeObject), getResources().getString(R.string.strFilOaoRzd));
        setInputTextOnKlishe(R.id.eSetTextKlishe2, keySet, "KlisheStr2", getResources().getString(R.string.strShop) + " №1", getResources().getString(R.string.strSevZapDir));
        setInputTextOnKlishe(R.id.eSetTextKlishe3, keySet, "KlisheStr3", "", getResources().getString(R.string.strSpeedWay));
        setInputTextOnKlishe(R.id.eSetTextKlishe4, keySet, "KlisheStr4", "", "");
        setInputTextOnKlishe(R.id.eSetTextKlishe5, keySet, "KlisheStr5", "", "");
        // KkmDiscAfterWait is the only checkbox defaulting to checked.
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.kkmParams, R.id.cBoxKkmLog, "KkmLog", false);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.kkmParams, R.id.cBoxExpKkmLog, "ExpKkmLog", false);
        FormHelper.setBoolValueWithMapCheck(this, FullScrMain.kkmParams, R.id.cBoxKkmDiscAfterWait, "KkmDiscAfterWait", true);
    }

    /**
     * Sets both the spinner and its tracking field, so saveSettings sees the loaded value even
     * before any selection listener has run.
     */
    private void setSpinValue(int type, int viewId, String keyParam, int firstSelection) {
        Spinner spinner = (Spinner)findViewById(viewId);

        if ( FullScrMain.kkmParams.containsKey(keyParam) ) {
            // Concatenating with "" turns whatever object the map holds into text before parsing.
            String valueParam = "" + FullScrMain.kkmParams.get(keyParam);
            int firstIndex = UtilHelper.getIntValueOnString(valueParam);
            int correctIndex = firstIndex;

            // Example: a saved submodel of 3 with model 2 (two entries) becomes 1; with model 4 it
            // stays 3; model 0 or 3 forces 0.
            if (type == 1) {
                // limit the saved submodel index to the submodels of the current kkm model
                switch (FullScrMain.getModelKkm()) {
                    case 0:
                    case 3:
                        if (correctIndex > 0) { correctIndex = 0; } // ZEBRA
                        break;
                    case 2:
                        if (correctIndex > 1) { correctIndex = 1; } // ATOL
                        break;
                    case 1:
                        if (correctIndex > 2) { correctIndex = 2; } // SHTRIH
                        break;
                    case 4:
                        if (correctIndex > 4) { correctIndex = 4; }
                        break;
                }
            }
            switch (type) {
                case 1:
                    subModelSelected = correctIndex;
                    break;
                case 2:
                    prRSelected = correctIndex;
                    break;
                case 3:
                    spRSelected = correctIndex;
                    break;
                case 4:
                    snoSelected = correctIndex;
                    break;
                case 5:
                    prASelected = correctIndex;
                    break;
                default:
                    LOG.debug(infoMarker, "setSpinValue type = " + String.valueOf(type));
            }
            // If setSelection throws, the stack trace is logged and the spinner shows
            // firstSelection instead.
            try {
                spinner.setSelection(correctIndex);
            } catch (Exception ex) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                spinner.setSelection(firstSelection);
            }
        }
        else {
            // Missing key: field and spinner both take firstSelection.
            switch (type) {
                case 1:
                    subModelSelected = firstSelection;
                    break;
                case 2:
                    prRSelected = firstSelection;
                    break;
                case 3:
                    spRSelected = firstSelection;
                    break;
                case 4:
                    snoSelected = firstSelection;
                    break;
                case 5:
                    prASelected = firstSelection;
                    break;
                default:
                    LOG.debug(infoMarker, "setSpinValue type = " + String.valueOf(type));
            }
            spinner.setSelection(firstSelection);
        }
    }

    /**
     * keySet 1 loads the saved text with firstParam as fallback; any other keySet writes
     * secondParam directly, discarding the current input.
     */
    private void setInputTextOnKlishe(int eTextViewId, int keySet, String keyParamName, String firstParam, String secondParam) {
        EditText inText = (EditText)findViewById(eTextViewId);
        // keySet 1 - saved params, otherwise the default text
        if (keySet == 1) {
            FormHelper.setInputTextWithMapCheck(this, FullScrMain.kkmParams, eTextViewId, keyParamName, firstParam);
        } else {
            inText.setText(secondParam);
        }
    }

    /**
     * Writes every setting into one editor and commits once; returns true only when the commit
     * succeeds, which btnClickFunc uses to decide whether to close.
     */
    private boolean saveSettings() {

        SharedPreferences.Editor editor = mSetKkmParams.edit();

        // Indices come from the tracking fields, not from the spinner views.
        editor.putString("SubModelKkm", String.valueOf(subModelSelected));
        editor.putString("PredmRaschDef", String.valueOf(prRSelected));
        editor.putString("SposobRaschDef", String.valueOf(spRSelected));
        editor.putString("SnoKkmDef", String.valueOf(snoSelected));
        editor.putString("PrAgentaKkmDef", String.valueOf(prASelected));

        String strNumSimvStr = "";
        boolean numSimvStrOk = true;
        // Prefixing "" guarantees a non-null String for the emptiness check below.
        String strNumSimvInput = "" + ((EditText)findViewById(R.id.eSetTextNumSimvStr)).getText().toString();

        // An empty or "0" width picks a preset by model and submodel, e.g. model 4 submodel 2
        // gives "36", model 1 submodel 0 gives "48"; a model/submodel pair matching no case keeps
        // the typed text.
        if (strNumSimvInput.isEmpty() || strNumSimvInput.equals("0")) {
            switch (FullScrMain.getModelKkm()) {
                case 0:
                    strNumSimvInput = "32";
                    break;
                case 3:
                    strNumSimvInput = "44"; // ZEBRA
                    break;
                case 2:
                    if (subModelSelected == 0 || subModelSelected == 1) {  strNumSimvInput = "32"; } // ATOL
                    break;
                case 1:
                    switch (subModelSelected) {
                        case 0: strNumSimvInput = "48"; break;
                        case 1: case 2: strNumSimvInput = "32"; break;
                    }
                    break;
                case 4:
                    switch (subModelSelected) {
                        case 0: strNumSimvInput = "32"; break;
                        case 1: strNumSimvInput = "48"; break;
                        case 2: strNumSimvInput = "36"; break;
                        case 3: strNumSimvInput = "48"; break;
                        case 4: strNumSimvInput = "32"; break;
                    }
                    break;
            }

            // Marks the value as a preset, so it skips the parsing and range rules below.
            numSimvStrOk = false;
        }

        // A typed width is parsed, falling back to 32 on a parse error, then ranged: above 48 →
        // 48, 1–31 → 0, negative → 0. Examples: "40" stays 40, "20" becomes 0, "100" becomes 48.
        if (numSimvStrOk) {
            int numSimvStr = 0;
            try {
                numSimvStr = Integer.valueOf(strNumSimvInput);
            } catch (Exception ex) {
                LOG.debug(infoMarker, "numSimvStr convert from string err");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                numSimvStr = 32; // default length
            }
            if (numSimvStr > 48) { numSimvStr = 48; }
            if (numSimvStr > 0 && numSimvStr < 32) { numSimvStr = 0; }
            if (numSimvStr < 0) { numSimvStr = 0; }
            try {
                strNumSimvStr = String.valueOf(numSimvStr);
            } catch (Exception ex) {
                LOG.debug(infoMarker, "numSimvStr convert from int to string err");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                strNumSimvStr = "0";
            }
        } else {
            // Preset widths are stored as chosen, without the range rules.
            strNumSimvStr = strNumSimvInput;
        }
        editor.putString("NumSimvStrKkm", strNumSimvStr);

        // The fallback texts passed here match the first defaults loadKkmParams uses for the same
        // keys.
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "KlisheStr1", R.id.eSetTextKlishe1, getResources().getString(R.string.strTradeObject));
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "KlisheStr2", R.id.eSetTextKlishe2, getResources().getString(R.string.strShop) + " №1");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "KlisheStr3", R.id.eSetTextKlishe3, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "KlisheStr4", R.id.eSetTextKlishe4, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, editor, "KlisheStr5", R.id.eSetTextKlishe5, "");

        // Checkbox states are written as strings; the last argument is "0" for KkmLog and
        // ExpKkmLog and "1" for KkmDiscAfterWait, matching their load defaults of unchecked and
        // checked.
        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "KkmLog", R.id.cBoxKkmLog, "0");

        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "ExpKkmLog", R.id.cBoxExpKkmLog, "0");

        SharedPrefsHelper.setBoolStringValToEditor(this, editor, "KkmDiscAfterWait", R.id.cBoxKkmDiscAfterWait, "1");

        // commit returns true when the values were written, so a true result here is success
        // despite the variable name.
        boolean commitErr = editor.commit();
        if (commitErr) { showMessage(getResources().getString(R.string.msgSettingsSaved), 2); return true; }
        else { showMessage(getResources().getString(R.string.msgSettSaveProblem), 1); }
        return false;
    }

    /**
     * Level 0 shows a plain short toast; any other level goes through UtilHelper.displayToast with
     * that level (saveSettings uses 2 for success, 1 for failure). Every message is also logged.
     */
    private void showMessage(String text, int messageLevel) {
        if (messageLevel == 0) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), text, messageLevel, Toast.LENGTH_SHORT);
        }
        LOG.debug(infoMarker, text);
    }
}
