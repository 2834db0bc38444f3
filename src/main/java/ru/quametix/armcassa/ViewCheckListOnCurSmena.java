/*
 * Lists the receipts of one shift, read from the CSV file shift_N.csv in the ArmCassaObmen folder
 * on external storage. N is the "sSelectedShift" intent extra. Each line starting with "$1"
 * becomes a clickable row with alternating background colours. Each row gets a view id, and the
 * static map generatedId links that id to the receipt number in field 3. A click looks up the id
 * in that map and opens ViewSelectedCheck with the shift number and the receipt number.
 */
package ru.quametix.armcassa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.quametix.armcassa.progclass.SettingsClass;

public class ViewCheckListOnCurSmena extends AppCompatActivity {

    /**
     * Fallback id base before API 17: row index plus this offset, so row 0 gets 2100 and row 1
     * gets 2101.
     */
    private static final int sdvigViewCountMain=2100;
    /**
     * Static map from row view id to the receipt-number text. The constructor replaces it with an
     * empty map each time the activity is created.
     */
    private static Map<Integer, String> generatedId;

    public ViewCheckListOnCurSmena() {
        generatedId = new HashMap<Integer, String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_check_list_on_cur_smena);

        TextView tVSelSmNum = (TextView) findViewById(R.id.textViewSelSmNum);
        final int sSelSmena = getIntent().getIntExtra("sSelectedShift", 0);
        tVSelSmNum.setText(getResources().getString(R.string.title_activity_view_check_list) + " \u2116 "
                + String.valueOf(sSelSmena));

        Button bCloseSelSm = (Button) findViewById(R.id.butCloseSelSm);

        bCloseSelSm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        init_layout();
        addInfoToSmenaList();
    }

    private void init_layout() {

    }

    private void addInfoToSmenaList() {
        // Creates the exchange folder if it is missing, so an absent folder simply ends in the
        // "nothing to show" message.
        File cassirSmDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ArmCassaObmen");
        if (!cassirSmDir.exists()) {
            try {
                cassirSmDir.mkdirs();
            } catch (Exception ep) {
                ep.printStackTrace();
            }
        }
        final int iSelectedShift = getIntent().getIntExtra("sSelectedShift", 0);
        // Example: shift 7 reads shift_7.csv. With no extra, the default 0 reads shift_0.csv.
        String currentSmFile = "shift_" + String.valueOf(iSelectedShift);
        currentSmFile = currentSmFile + ".csv";
        File csvFile= new File(cassirSmDir, currentSmFile);

        if (csvFile.exists()) {
            BufferedReader br = null;
            String line = "";
            String cvsSplitBy = ";";
            String[] cField;
            String cCheckStatus;
            LayoutInflater inflater;
            int lVid;
            int lStatus;
            int ch_sm_row = -1;
            TextView textName;

            LinearLayout wrapperVertical = (LinearLayout) findViewById(R.id.LinLayVertViewSelSmena);
            View view;

            // opens the check whose number is bound to the clicked view id
            View.OnClickListener oclBtn = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(generatedId.size()>0) {
                        int vId = v.getId();
                        int chNum = 0;
                        String tmpChNum = generatedId.get(vId);
                        try {
                            chNum = Integer.valueOf(tmpChNum);
                        } catch (Exception ex) {
                            showMessage(ex.getMessage());
                        }
                        if (chNum > 0) {
                            Log.d("AchVSmenaList", "vId = " + String.valueOf(vId) +
                                    " smNum = " + String.valueOf(iSelectedShift) +
                                    " chNum = " + String.valueOf(chNum));
                            // openCheckView
                            Intent oCheck = new Intent(ViewCheckListOnCurSmena.this, ViewSelectedCheck.class);
                            oCheck.putExtra("sSelectedShift", iSelectedShift);
                            oCheck.putExtra("sSelectedCheck", chNum);
                            startActivity(oCheck);
                        }
                    }
                }
            };

            // Two background colours. A row's index mod 2 picks one, which stripes the list.
            int[] colors = new int[2];
            colors[0] = getResources().getColor(R.color.ash_gray);
            colors[1] = getResources().getColor(R.color.light_gray);

            inflater = getLayoutInflater();
            try {
                br = new BufferedReader(new FileReader(csvFile));
                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty()) {
                        try {
                            // Only lines starting with "$1" become rows. A one-character line
                            // makes substring throw, and the outer catch skips that line.
                            if(line.substring(0,2).equals("$1")) {
                                // Starts at -1 and is raised before use, so the first receipt row
                                // uses colors[0]. The count rises before the fields are read, so a
                                // line that later fails still shifts the stripes of the rows after
                                // it.
                                ch_sm_row++;
                                // Fields used: 3 is the receipt number, 4 the date, 5 the sum, 7
                                // the type code and 21 the status code. A line with fewer than 6
                                // fields throws at field 3, 4 or 5 and is skipped before it is
                                // added.
                                cField = line.split(cvsSplitBy);
                                view = inflater.inflate(R.layout.item_ch_list, wrapperVertical, false);
                                textName = (TextView) view.findViewById(R.id.textViewChNum);
                                textName.setBackgroundColor(colors[ch_sm_row % 2]);
                                textName.setTextColor(getResources().getColor(R.color.vishn_ach));
                                if(!cField[3].isEmpty()) textName.setText(getResources().getString(R.string.strCheckNo) + " " + cField[3]);
                                textName = (TextView) view.findViewById(R.id.textViewDateCh);
                                if(!cField[4].isEmpty()) textName.setText(cField[4]);
                                textName.setBackgroundColor(colors[ch_sm_row % 2]);
                                textName.setTextColor(getResources().getColor(R.color.brown_ach));
                                textName = (TextView) view.findViewById(R.id.textViewTypeCh);
                                textName.setBackgroundColor(colors[ch_sm_row % 2]);
                                textName.setTextColor(getResources().getColor(R.color.dark_blue));
                                try {
                                    // An empty or non-numeric type field falls back to type 0. A
                                    // non-numeric one also shows the exception message.
                                    if (!cField[7].isEmpty()) lVid = Integer.valueOf(cField[7]);
                                    else
                                        lVid = 0;
                                }
                                catch (Exception ex) {
                                    lVid = 0;
                                    showMessage(ex.getMessage());
                                }
                                textName.setText(SettingsClass.getTypeChNameOnNum(lVid));
                                textName = (TextView) view.findViewById(R.id.textStatusCh);
                                textName.setBackgroundColor(colors[ch_sm_row % 2]);
                                textName.setTextColor(getResources().getColor(R.color.dark_blue));
                                try {
                                    // split drops trailing empty fields, so a line ending in empty
                                    // fields may have no index 21. The exception is caught, the
                                    // status becomes 0, and its message is shown.
                                    if (!cField[21].isEmpty()) lStatus = Integer.valueOf(cField[21]);
                                    else
                                        lStatus = 0;
                                }
                                catch (Exception ex) { lStatus = 0; showMessage(ex.getMessage());}
                                cCheckStatus = SettingsClass.getStatusChNameOnNum(lStatus);
                                textName.setText(cCheckStatus);
                                textName = (TextView) view.findViewById(R.id.textViewSumCh);
                                textName.setBackgroundColor(colors[ch_sm_row % 2]);
                                textName.setTextColor(getResources().getColor(R.color.dark_blue));
                                if(!cField[5].isEmpty()) textName.setText(cField[5]);
                                view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                                view.setBackgroundColor(colors[ch_sm_row % 2]);
                                // View.generateViewId exists from API 17. Older devices use the
                                // row index plus sdvigViewCountMain.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    view.setId(View.generateViewId());
                                } else {
                                    view.setId(ch_sm_row + sdvigViewCountMain);
                                }
                                // каждый id view связывается с номером чека
                                if(!cField[3].isEmpty()) generatedId.put(view.getId(),cField[3]);
                                view.setOnClickListener(oclBtn);
                                wrapperVertical.addView(view);
                            }
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        else
        {
            showMessage(getResources().getString(R.string.msgNoSmToShow));
        }
    }

    /**
     * Shows a short toast and writes the same text to the debug log.
     */
    private void showMessage(String message)
    {
        Toast.makeText( getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
        Log.d("MESSAGE:", message);
    }

}
