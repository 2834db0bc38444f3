/*
 * Lets the user edit and store the payment-service settings: an enabled flag, server URL, terminal
 * number and activation code, plus a way to erase the stored private key. onCreate opens the
 * private preferences file "armcassa_ralmedex_params", attaches the listeners and sizes the
 * buttons. It then calls loadRalmedexSettings, which copies the preferences into the
 * ralmedexParams map and fills the form from that map. Save writes the form back through a
 * preferences editor and closes the screen only if the commit succeeds. Cancel closes without
 * writing, and tapping the key label only changes its text, so the key is erased at save time.
 */
package ru.quametix.armcassa.ralmedex;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.R;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.FormHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class RalmedexParams extends AppCompatActivity {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Static, so the logger is configured once when the class loads, writing to the log directory
     * under the SD path. The two markers tag debug lines as info or note.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa", "1MB", "r.m.a.RalmedexParams");

    /**
     * Snapshot of stored values, keyed by preference name. loadParamsToMapArray refills it from
     * mSettings, and it is read only while filling the form, so saved edits reach it only on the
     * next load.
     */
    private Map<String, String> ralmedexParams = new HashMap<>();
    /**
     * Assigned in onCreate before any load or save; both saveSettings and loadParamsToMapArray
     * need it set.
     */
    private SharedPreferences mSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ralmedex_params);

        LOG.debug(noteMarker, "getLogger RalmedexParams OK");

        //init setting file
        mSettings = getSharedPreferences("armcassa_ralmedex_params", MODE_PRIVATE);

        //button listeners
        Button buBtn = (Button) findViewById(R.id.butSaveRalmedexParams);
        // Save and cancel share one listener type, and btnRalmedexParamsButton tells them apart by
        // view id.
        setClickListenerToBtn(buBtn);
        buBtn = (Button) findViewById(R.id.butCancelRalmedexParams);
        setClickListenerToBtn(buBtn);
        TextView tvPrKey = (TextView) findViewById(R.id.tViewRalmedexPrKey);
        // The key label acts as a button: a tap only swaps its text to the "deleted" string, and
        // saveSettings decides from that text whether to erase the key.
        tvPrKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tViewOnClick(view);
            }
        });

        init_layout();

        // Runs after setContentView and the listener setup, because it looks up the same views by
        // id to fill them.
        loadRalmedexSettings();
        FullScrMain.saveInfoToLogFile(189, "etk param settings opened!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug(infoMarker, "RalmedexParams: OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        LOG.debug(infoMarker, "RalmedexParams: OnResume");
    }

    private void setClickListenerToBtn(Button buBtn) {
        buBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btnRalmedexParamsButton(view);
            }
        });
    }

    private void init_layout() {
        //установка ширины кнопок
        Button butSaveRalmedexParams = (Button) findViewById(R.id.butSaveRalmedexParams);
        Button butCancelRalmedexParams = (Button) findViewById(R.id.butCancelRalmedexParams);

        // Both buttons get the same width, computed once for this screen; the text height is 12 mm
        // converted to pixels.
        int screenButSize = DeviceHelper.getButtonWidthForScreen(this, 2, 2); //what size of screen want to use for buttons?
        int textButSize = DeviceHelper.getPixelHeightFromMm(this, 12); //what size of buttons text in mm?

        butSaveRalmedexParams.getLayoutParams().width = screenButSize;
        butCancelRalmedexParams.getLayoutParams().width = screenButSize;
        // Text is fitted to the button width only on API 16 and above; on older versions the
        // buttons keep the text size from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//with Buttons
            UtilHelper.setOptimizedSizeOfTextRetInt(butSaveRalmedexParams, textButSize, screenButSize);
            UtilHelper.setOptimizedSizeOfTextRetInt(butCancelRalmedexParams, textButSize, screenButSize);
        }
    }

    //============================== save block ===============================
    private boolean saveSettings() {
        // Keys and defaults here must match loadParamsToMapArray and loadRalmedexSettings; the
        // default server URL is repeated in all three places.
        SharedPreferences.Editor sEditor = mSettings.edit();
        SharedPrefsHelper.setBoolStringValToEditor(this, sEditor, "RalmedexAllowed", R.id.cBoxRalmedexEnabled, "0");
        SharedPrefsHelper.setStrValToEditorFromInput(this, sEditor, "ralmedex_server_url", R.id.eSetTextRalmedexUrl, "https://pilot.ralmedex.land/");
        SharedPrefsHelper.setStrValToEditorFromInput(this, sEditor, "ralmedex_terminal_number", R.id.eSetTextRalmedexTermId, "");
        SharedPrefsHelper.setStrValToEditorFromInput(this, sEditor, "ralmedex_activation_code", R.id.eSetTextRalmedexActivCode, "");

        TextView tView = (TextView) findViewById(R.id.tViewRalmedexPrKey);
        String labStr = tView.getText().toString();
        // The stored key is erased only when the label shows the "deleted" text; otherwise
        // ralmedex_private_key is left untouched. Loading an empty key also shows that text, so
        // saving then writes "" again.
        if(labStr.equals(getResources().getString(R.string.ralmedexPrKeyDeleted))) {
            sEditor.putString("ralmedex_private_key", ""); //if user want erase prev key.
        }

        // commit() writes synchronously, so its result decides the message. On failure, the form
        // stays open, because btnRalmedexParamsButton closes it only when saveSettings returns true.
        if (sEditor.commit()) { //commit success (saved)
            showMessage(getResources().getString(R.string.msgSettingsSaved), 2);
            return true;
        } else {//commit failed.  param not saved
            showMessage(getResources().getString(R.string.msgSettSaveProblem), 1);
            return false;
        }
    }

    /**
     * Level 0 shows a plain short toast; any other level goes to UtilHelper.displayToast with that
     * level. saveSettings uses 2 for success and 1 for failure, and every message is also logged.
     */
    private void showMessage(String message, int level) {
        if (level == 0) { //just inform, no need stop on
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, level, 0);
        }
        LOG.debug(infoMarker, "message = " + message);
    }

    //============================== start block ================================
    private void btnRalmedexParamsButton(View viewIn) {
        // Any id other than the two buttons falls through the switch with no action.
        int bId = viewIn.getId();
        switch (bId) {
            case R.id.butCancelRalmedexParams:
                FullScrMain.saveInfoToLogFile(213,"Ralmedex settings otmena pressed");
                finish();
                break;
            case R.id.butSaveRalmedexParams:
                // The screen stays open when saving fails, so the user can retry or cancel.
                if(saveSettings()) {
                    FullScrMain.saveInfoToLogFile(212,"Ralmedex settings saved");
                    finish();
                }
                break;
        }
    }

    private void tViewOnClick(View view) {
        //mark private key as deleted
        int bId = view.getId();
        switch (bId) {
            case R.id.tViewRalmedexPrKey:
                // The lookup by the clicked view's own id returns that same label, and the null
                // check only guards the lookup.
                TextView tView = (TextView) findViewById(view.getId());
                if(tView != null) {
                    tView.setText(getResources().getText(R.string.ralmedexPrKeyDeleted));
                }
                break;
        }
    }

    /**
     * Fills the form from the map, never from mSettings directly, so loadParamsToMapArray must run
     * first; the defaults passed here mirror those used when saving. The key itself is never
     * shown: the label only tells whether a stored key exists.
     */
    private void loadRalmedexSettings() {
        loadParamsToMapArray();
        FormHelper.setBoolValueWithMapCheck (this, ralmedexParams, R.id.cBoxRalmedexEnabled, "RalmedexAllowed", false);
        FormHelper.setInputTextWithMapCheck (this, ralmedexParams, R.id.eSetTextRalmedexUrl, "ralmedex_server_url", "https://pilot.ralmedex.land/");
        FormHelper.setInputTextWithMapCheck (this, ralmedexParams, R.id.eSetTextRalmedexTermId, "ralmedex_terminal_number", "");
        FormHelper.setInputTextWithMapCheck (this, ralmedexParams, R.id.eSetTextRalmedexActivCode, "ralmedex_activation_code", "");
        TextView tView = (TextView) findViewById(R.id.tViewRalmedexPrKey);
        if(tView != null) {
            String curVal = UtilHelper.getStringValueOnKeyWithMapCheck (ralmedexParams, "ralmedex_private_key", "") ;
            // A missing or empty key shows the "deleted" text; any non-empty key shows the normal
            // label.
            if (curVal.isEmpty()) {
                tView.setText(getResources().getText(R.string.ralmedexPrKeyDeleted));
            } else {
                tView.setText(getResources().getText(R.string.ralmedexPrKey));
            }
        }
    }

    private void loadParamsToMapArray() {
        // Cleared first so the map holds exactly what this load read.
        if (ralmedexParams.size() != 0) ralmedexParams.clear();
        //fill ralmedexParams values from pref if found
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, ralmedexParams, "RalmedexAllowed", "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, ralmedexParams, "ralmedex_server_url", "https://pilot.ralmedex.land/");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, ralmedexParams, "ralmedex_terminal_number", "");
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, ralmedexParams, "ralmedex_activation_code", "");
        // Read only so the label can test it for emptiness; the form has no field that writes a
        // key value.
        SharedPrefsHelper.setStringValueToMapFromSettings(mSettings, ralmedexParams, "ralmedex_private_key", "");
    }
}
