/*
 * Lets the user view, edit, add or delete one operator record, picking the mode from the int extra
 * "sSelectedCassir". A value above zero loads that record into the form and enables Save and
 * Delete; zero or a missing value leaves the form empty and enables only Add. Save goes straight
 * to updateSprCassir, while Add and Delete first pass through a Yes/No dialog that calls
 * addOrDelCassir. Each successful change returns RESULT_OK with CODE_OPERATOR and ACTION_OPERATOR
 * extras and finishes. isOnPauseSignaled and currentDialog are shared between the lifecycle
 * methods and the dialog code, so no dialog opens while paused and an open one is dismissed on
 * pause.
 */
package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.dataModule.DbTOperators;
import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class ViewSelectedCassir extends AppCompatActivity {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Static, so it is created once when the class loads and shared by every instance of this
     * activity.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.ViewSelectedCassir");
    /**
     * True from onPause until onResume; showDialogAddDelCassir reads it and builds but does not
     * show the dialog while it is true.
     */
    private boolean isOnPauseSignaled = false;
    /**
     * Holds the last dialog shown so that onPause can dismiss it; it is not set back to null
     * afterwards.
     */
    AlertDialog currentDialog = null;

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_selected_cassir);
        LOG.debug(noteMarker, "getLogger ViewSelectedCassir OK");
        Button btnCancelSelCassir = (Button) findViewById(R.id.butCancelSelCassir);
        btnCancelSelCassir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Result code 0 equals Activity.RESULT_CANCELED, and no extras are attached, so
                // the caller sees that nothing changed.
                setResult(0);
                finish();
            }
        });

        Button btnUpdateSelCassir = (Button) findViewById(R.id.butSaveSelCassir);
        btnUpdateSelCassir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateSprCassir();
            }
        });
        Button btnDelCassir = (Button) findViewById(R.id.butDelCassir);
        btnDelCassir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 2 - delete
                showDialogAddDelCassir(2);
            }
        });
        Button btnAddCassir = (Button) findViewById(R.id.butAddCassir);
        btnAddCassir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 1 - add
                showDialogAddDelCassir(1);
            }
        });

        // Example: sSelectedCassir = 7 fills the form with operator 7 and disables Add; a missing
        // extra reads as 0, giving an empty form where only Add can be pressed.
        Intent intRes = getIntent();
        int selectedCassirint = intRes.getIntExtra("sSelectedCassir", 0);
        if(selectedCassirint > 0) {
            addInfoToForm();
            btnAddCassir.setEnabled(false);
        } else {
            btnAddCassir.setEnabled(true);
            btnUpdateSelCassir.setEnabled(false);
            btnDelCassir.setEnabled(false);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before the dismiss so that a dialog request arriving while paused is not shown.
        isOnPauseSignaled = true;
        if (currentDialog != null) {
            // Dismissing here stops the dialog window from outliving the paused activity.
            currentDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnPauseSignaled = false;
    }

    /**
     * Reads the operator code from the intent again rather than from a field, builds an
     * OperatorsClass from the form, validates it and writes it with
     * DbTOperators.updateOperatorParams; it does nothing when the code is 0 or below.
     */
    private void updateSprCassir() {
        Intent intRes = getIntent();
        int selectedCassirint = intRes.getIntExtra("sSelectedCassir", 0);
        OperatorsClass operatorInfo = new OperatorsClass();
        if(selectedCassirint > 0) {
            operatorInfo.codeOperator = selectedCassirint;

            EditText edText = (EditText) findViewById(R.id.edTextNameCassir);
            operatorInfo.nameOperator = edText.getText().toString();

            edText = (EditText) findViewById(R.id.edTextPwdCassir);
            operatorInfo.passwordOp = edText.getText().toString();

            // Every check below runs even after one fails, so the user can get several toasts at
            // once; the flag only decides whether the write happens.
            boolean errOccured = false;

            CheckBox cBox = (CheckBox) findViewById(R.id.cBoxStatusOperator);
            if(cBox.isChecked()) {
                operatorInfo.statusOperator = 1;
            } else {
                operatorInfo.statusOperator = 0;
            }
            // The empty check runs on the raw text, before truncation, so a name made only of
            // spaces counts as not empty.
            if(operatorInfo.nameOperator.isEmpty()){
                showMessage(getResources().getString(R.string.msgNameCassirEmpty), 5);
                errOccured = true;
            }
            // Example: a 60-character name is stored as its first 50 characters.
            if(operatorInfo.nameOperator.length() > 50) {
                operatorInfo.nameOperator = operatorInfo.nameOperator.substring(0, 50);
            }
            if(operatorInfo.passwordOp.isEmpty()){
                showMessage(getResources().getString(R.string.msgPwdCassirEmpty), 5);
                errOccured = true;
            }
            // Passwords are cut to 50 characters before the duplicate check, so the check sees the
            // value that would be stored.
            if(operatorInfo.passwordOp.length() > 50) {
                operatorInfo.passwordOp = operatorInfo.passwordOp.substring(0, 50);
            }
            // The edited operator's own code is passed together with the password; a positive
            // answer blocks the save.
            if(DbTOperators.checkPwdExists(getApplicationContext(), operatorInfo.passwordOp, selectedCassirint)) {
                showMessage(getResources().getString(R.string.msgPwdExists), 1);
                errOccured = true;
            }
            if(!errOccured) {
                long newRowId = 0;
                newRowId = DbTOperators.updateOperatorParams(getApplicationContext(), operatorInfo);
                // Only a positive return counts as success; otherwise an error toast appears and
                // the form stays open with the user's input.
                if ((newRowId > 0)) {
                    Intent intent = new Intent();
                    try {
                        // The code is put as a String, so the caller must read it with
                        // getStringExtra, not getIntExtra.
                        intent.putExtra("CODE_OPERATOR", String.valueOf(selectedCassirint));
                        intent.putExtra("ACTION_OPERATOR", "UPDATE");
                        setResult(Activity.RESULT_OK, intent);
                    } catch (Exception exi) {
                        exi.printStackTrace();
                    }
                    finish();
                } else {
                    showMessage(getResources().getString(R.string.msgUpdateErr), 1);
                }
            }
        }
    }

    /**
     * Shows the operator number label, then fills name, password and status from
     * DbTOperators.getOperatorParams; a null result leaves the fields empty and shows the
     * not-found toast.
     */
    private void addInfoToForm() {
        Intent intRes = getIntent();
        int selectedCassirint = intRes.getIntExtra("sSelectedCassir", 0);
        TextView textView = (TextView) findViewById(R.id.tViewCassirNum);
        textView.setText(getResources().getString(R.string.strCassirNum) + " : " + String.valueOf(selectedCassirint));
        OperatorsClass curOperator = new OperatorsClass();
        curOperator = DbTOperators.getOperatorParams(getApplicationContext(), 1, String.valueOf(selectedCassirint));
        if (curOperator != null) {
            EditText edText = (EditText) findViewById(R.id.edTextNameCassir);
            edText.setText(curOperator.nameOperator);
            edText = (EditText) findViewById(R.id.edTextPwdCassir);
            edText.setText(curOperator.passwordOp);
            CheckBox cBox = (CheckBox) findViewById(R.id.cBoxStatusOperator);
            // Only status 1 ticks the box, and any other stored value leaves it clear, matching
            // updateSprCassir, which writes back only 1 or 0.
            if (curOperator.statusOperator == 1) {
                cBox.setChecked(true);
            } else {
                cBox.setChecked(false);
            }
        } else {
            showMessage(getResources().getString(R.string.msgRecordNotFound), 5);
        }
    }

    // messageColor 0 shows a plain toast, other values a colored one
    private void showMessage(String message, int messageColor){
        if(messageColor == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, messageColor, Toast.LENGTH_SHORT);
        }
        // Every message is logged, whichever kind of toast is shown.
        LOG.debug(infoMarker, "message = " + message);
    }

    /**
     * Builds a Yes/No dialog with a styled title and a centred message chosen by actionCode; Yes
     * runs addOrDelCassir with the same code, and No only shows a cancelled toast.
     */
    private void showDialogAddDelCassir(final int actionCode){
        String sMessage = "";
        // A code other than 1 or 2 leaves the message text empty, but the dialog is still built.
        switch (actionCode) {
            case 2:
                sMessage = getResources().getString(R.string.msgDelCassir);
                break;
            case 1:
                sMessage = getResources().getString(R.string.msgAddCassir);
                break;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ViewSelectedCassir.this, R.style.CustomAlertDialogStyle);
        alertDialog.setIcon(R.drawable.ic_launcher);
        TextView myMsg = new TextView(ViewSelectedCassir.this);
        myMsg.setText(getResources().getString(R.string.msgQuestion));
        myMsg.setBackgroundColor(Color.DKGRAY);
        myMsg.setPadding(10, 10, 10, 10);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextColor(Color.CYAN);
        myMsg.setTextSize(20);
        alertDialog.setCustomTitle(myMsg);
        LinearLayout linMess = new LinearLayout(ViewSelectedCassir.this);
        linMess.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParam.setMargins(3,3,3,3);
        linMess.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        TextView myText = new TextView (ViewSelectedCassir .this);
        myText.setTextAppearance(ViewSelectedCassir .this, R.style.shadoweffectWhite);
        myText.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        myText.setText(sMessage);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dispMetrics = new DisplayMetrics();
        display.getMetrics(dispMetrics);
        // The size is in raw pixels and uses integer arithmetic, for example densityDpi 480 gives
        // 480 * 30 / 254 = 56 px.
        myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((dispMetrics.densityDpi * 3 * 10 / 254)));
        myText.setGravity(Gravity.CENTER);
        linMess.addView(myText);
        alertDialog.setView(linMess);
        alertDialog.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addOrDelCassir(actionCode);
            }});
        alertDialog.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                showMessage(getResources().getString(R.string.msgActionCanceled), 3);
            }});
        // While paused, the request is dropped without any message and currentDialog keeps its
        // previous value.
        if(!isOnPauseSignaled) {
            currentDialog = alertDialog.show();
        }
    }

    // actionCode: 1 - add, 2 - delete
    private void addOrDelCassir(int actionCode) {
        long newRowId = 0;
        OperatorsClass newOperator = new OperatorsClass();
        // Delete path: the code comes from the intent, and a code of 0 or below does nothing at
        // all, with no message.
        if (actionCode == 2) {
            Intent intRes = getIntent();
            newOperator.codeOperator = intRes.getIntExtra("sSelectedCassir", 0);
            if(newOperator.codeOperator > 0) {
                newRowId = DbTOperators.deleteOperatorOnParam(getApplicationContext(), newOperator, 1, "");
                // A positive count means the row was removed; on success the result carries
                // ACTION_OPERATOR "DELETE" and the activity closes.
                if ((newRowId > 0)) {
                    Intent intent = new Intent();
                    try {
                        intent.putExtra("CODE_OPERATOR", String.valueOf(newOperator.codeOperator));
                        intent.putExtra("ACTION_OPERATOR", "DELETE");
                        setResult(Activity.RESULT_OK, intent);
                    } catch (Exception exi) {
                        exi.printStackTrace();
                    }
                    finish();
                } else {
                    showMessage(getResources().getString(R.string.msgDelRecordErr), 1);
                }
            }
        } else if (actionCode == 1) {
            EditText edText = (EditText) findViewById(R.id.edTextNameCassir);
            newOperator.nameOperator = edText.getText().toString();

            edText = (EditText) findViewById(R.id.edTextPwdCassir);
            newOperator.passwordOp = edText.getText().toString();
            CheckBox cBox = (CheckBox) findViewById(R.id.cBoxStatusOperator);
            if(cBox.isChecked()) {
                newOperator.statusOperator = 1;
            } else {
                newOperator.statusOperator = 0;
            }
            if(newOperator.nameOperator.isEmpty()){
                showMessage(getResources().getString(R.string.msgNameCassirEmpty), 5);
                return;
            }
            if(newOperator.nameOperator.length() > 50) {
                newOperator.nameOperator = newOperator.nameOperator.substring(0, 50);
            }
            if(newOperator.passwordOp.isEmpty()){
                showMessage(getResources().getString(R.string.msgPwdCassirEmpty), 5);
                return;
            }
            // The add path cuts passwords to 25 characters before the duplicate check.
            if(newOperator.passwordOp.length() > 25) {
                newOperator.passwordOp = newOperator.passwordOp.substring(0, 25);
            }
            // 0 is passed as the code because the new operator has no code yet.
            if(DbTOperators.checkPwdExists(getApplicationContext(), newOperator.passwordOp, 0)) {
                showMessage(getResources().getString(R.string.msgPwdExists), 1);
                return;
            }
            // The new code is the current maximum plus one, for example a maximum of 12 gives 13.
            newOperator.codeOperator = DbTOperators.getMaxCodeOperator(getApplicationContext()) + 1;
            newRowId = DbTOperators.addOperator(getApplicationContext(), newOperator);
            // On success the new code and "ADD" are returned; on failure the form stays open for
            // another try.
            if (newRowId > 0) {
                Intent intent = new Intent();
                try {
                    intent.putExtra("CODE_OPERATOR", String.valueOf(newOperator.codeOperator));
                    intent.putExtra("ACTION_OPERATOR", "ADD");
                    setResult(Activity.RESULT_OK, intent);
                } catch (Exception exi) {
                    exi.printStackTrace();
                }
                finish();
            } else {
                showMessage(getResources().getString(R.string.msgAddRecordErr), 1);
            }
        }
    }
}
