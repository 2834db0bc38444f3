/*
 * Lists saved shifts from files named shift_*.csv in the FileHelper.DirSprVal directory, oldest
 * first by modification time, one inflated row per file. Each row shows the shift number taken
 * from the file name and the date, operator and sum parsed from the file's first line, with
 * fallbacks to file time or FullScrMain.globalParams. Tapping a row opens ViewCheckListOnCurSmena
 * for that shift. The static map generatedId links row view ids to shift numbers:
 * addInfoToSmenaList fills it, the click listener reads it, onDestroy clears it, and the
 * constructor replaces it.
 */
package ru.quametix.armcassa;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class ViewSmenaList extends Activity {
    private static String infoMarkerText = "Info";                                 // метка для логирования информационных сообщений
    private static String noteMarkerText = "NOTE!";                                // метка для логирования важных сообщений
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.ViewSmenaList");
    /**
     * Used only below API 17 as an id base, so the row for file index i gets id 2000 + i.
     */
    private static final int sdvigViewCountMain = 2000;                             // сдвиг id для addView
    /**
     * Static, so it is shared across instances, and each new instance replaces it with an empty
     * map in the constructor.
     */
    private static Map<Integer, String> generatedId;                                // Map для хранения номера смены по id строки списка

    public ViewSmenaList() {
        generatedId = new HashMap<Integer, String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_smena_list);
        LOG.debug(noteMarker, "getLogger ViewSmenaList OK");
        Button butClose = (Button) findViewById(R.id.butCloseVSm);
        butClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        initLayout();
        // Rows are built once in onCreate; onResume does not rebuild them, so files written later
        // appear only when the activity is opened again.
        addInfoToSmenaList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared id map so that stale ids do not survive into the next use of the
        // screen.
        if (generatedId.size() > 0) {
            generatedId.clear();
        }
    }

    /**
     * Finds the shift files, sorts them, and for each file adds one row to LinLayVertVSmena with a
     * click listener; if no file matches it only shows the no-shifts toast.
     */
    private void addInfoToSmenaList() {
        File dirSD = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        String fileName = "shift_" + String.valueOf(FullScrMain.globalParams.smenaNum);
        fileName += ".csv";
        FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matching ignores case, so "SHIFT_12.CSV" is accepted as well as "shift_12.csv".
                return name.toLowerCase().startsWith("shift_") && name.toLowerCase().endsWith(".csv");
            }
        };
        File[] arrFiles = dirSD.listFiles(fileFilter);
        // File.listFiles returns null when the directory is missing or cannot be read; that case
        // is treated like an empty directory.
        if (arrFiles == null) {
            arrFiles = new File[0];
        }
        LOG.debug(infoMarker, "files arrsize = " + String.valueOf(arrFiles.length));
        if(arrFiles.length > 0) {
            // Sorts by ascending lastModified so the oldest shift is at the top; Arrays.sort on
            // objects is stable, so equal times keep the listFiles order.
            Arrays.sort(arrFiles, new Comparator() {
                 @Override
                 public int compare(Object o1, Object o2) {
                     if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return -1;
                     } else if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return 1;
                     } else {
                        return 0;
                     }
                 }
            });
            LinearLayout linLayParent = (LinearLayout) findViewById(R.id.LinLayVertVSmena);
            LayoutInflater ltInflater = getLayoutInflater();

            View.OnClickListener listenerLayClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An id missing from the map yields null, Integer.valueOf then throws, smNum
                    // stays 0, and nothing opens; the same happens for a non-numeric shift number.
                    if (generatedId.size() > 0) {
                        int smNum = 0;
                        String strSmNum = generatedId.get(view.getId());
                        try {
                            smNum = Integer.valueOf(strSmNum);
                        } catch (Exception e) {
                            LOG.debug(infoMarker, "addInfoToSmenaList str to int shNum exception");
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            smNum = 0;
                        }
                        if (smNum > 0) {
                            LOG.debug(infoMarker, "vId = " + String.valueOf(view.getId()) +  " smNum = " + String.valueOf(smNum));
                            Intent intCheckListOnSmenas = new Intent(ViewSmenaList.this, ViewCheckListOnCurSmena.class);
                            // The shift number is sent as an int extra, unlike the String key
                            // stored in the map.
                            intCheckListOnSmenas.putExtra("sSelectedShift", smNum);
                            startActivity(intCheckListOnSmenas);
                        }
                    }
                }
            };

            // Colours alternate by file index, with even indices using ash_gray; skipped files
            // still use up an index, so two visible neighbouring rows can share a colour.
            int[] colorsLine = {getResources().getColor(R.color.ash_gray), getResources().getColor(R.color.light_gray)};
            for(int indFile = 0; indFile < arrFiles.length; indFile++) {
                if(arrFiles[indFile].isFile()) {
                    try {
                        String smenaNum;
                        String smenaDate, smenaCassir, strSmena, smenaSum;
                        String fileNameCheck = arrFiles[indFile].getName();
                        // The prefix "shift_" has 6 characters, so the number is the text between
                        // index 6 and the last dot, for example "shift_42.csv" gives "42" and
                        // "shift_.csv" gives "", which is skipped.
                        if (fileNameCheck.isEmpty() || fileNameCheck.length() <= 6) {
                            continue;
                        }
                        smenaNum = fileNameCheck.substring(6, fileNameCheck.lastIndexOf("."));
                        if (smenaNum.isEmpty()) {
                            continue;
                        }
                        BufferedReader readBuffer = null;
                        try {
                            readBuffer = new BufferedReader(new FileReader(arrFiles[indFile]));
                            // Only the first line is read, and it holds everything the row shows.
                            strSmena = readBuffer.readLine();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            strSmena = "";
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            strSmena = "";
                        } finally {
                            if (null != readBuffer) {
                                try {
                                    readBuffer.close();
                                } catch (Exception ex) {
                                    // close error
                                    showMessage(ex.getMessage());
                                }
                            }
                        }
                        // For a file with no lines, readLine gives null and isEmpty throws; the
                        // outer catch logs this and the file gets no row.
                        if (strSmena.isEmpty()) {
                            continue;
                        }

                        // The "$@$" separator must appear after index 0; if it is missing or at
                        // the very start, the else branch supplies the values.
                        if(strSmena.indexOf("$@$")>0) {
                            String sHeader = strSmena.substring(0, strSmena.indexOf("$@$"));
                            String sBody = strSmena.substring((strSmena.indexOf("$@$") + 3));
                            String[] arrHeader = sHeader.split(";");
                            // Header field 4 is the sum and field 6 the operator; a shorter header
                            // gives "", and the operator is cut to 20 characters.
                            smenaSum = arrHeader.length > 4 ? arrHeader[4] : "";
                            smenaCassir = arrHeader.length > 6 ? arrHeader[6] : "";
                            if (smenaCassir.length() > 20) {
                                smenaCassir = smenaCassir.substring(0,20);
                            }
                            String[] arrBody = sBody.split(";");
                            // Body field 16 is the date; if it is absent, the file's modification
                            // time is formatted as "dd.MM.yyyy HH:mm", and body field 5 replaces a
                            // missing sum.
                            smenaDate = arrBody.length > 16 ? arrBody[16] : "";
                            if (smenaDate.isEmpty()) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                smenaDate = sdf.format(new Date(arrFiles[indFile].lastModified()));
                            }
                            if (smenaSum.isEmpty() && arrBody.length > 5 ) {
                                smenaSum = arrBody[5];
                            }
                        } else {
                            // Without a separator, the current values in FullScrMain.globalParams
                            // are used, so every such file shows the same date, operator and sum.
                            smenaDate = FullScrMain.globalParams.dtFirstCheck;
                            smenaCassir = FullScrMain.globalParams.nameKassira;
                            // String.format uses the default locale, so the two-decimal text may
                            // contain a comma before it is passed to
                            // UtilHelper.makeDelimiterTochka.
                            smenaSum = UtilHelper.makeDelimiterTochka(String.format("%.2f", FullScrMain.globalParams.summDeneg));
                        }

                        // Header values are already at most 20 characters, so this 25-character
                        // cut only shortens values from globalParams.
                        if(!smenaCassir.isEmpty() && smenaCassir.length()>25) {
                            smenaCassir = smenaCassir.substring(0,25);
                        }

                        // Passing the parent with attachToRoot false gives the row layout params,
                        // so getLayoutParams below is not null, and the row is attached later by
                        // addView.
                        final View myView = ltInflater.inflate(R.layout.item_sm_list, linLayParent, false);
                        TextView myTextView = (TextView) myView.findViewById(R.id.textViewSmNum);
                        myTextView.setBackgroundColor(colorsLine[indFile % 2]);
                        myTextView.setTextColor(getResources().getColor(R.color.vishn_ach));
                        myTextView.setText(getResources().getString(R.string.strShift) + " " + smenaNum);
                        myTextView = (TextView) myView.findViewById(R.id.textViewDateSm);
                        myTextView.setText(smenaDate);
                        myTextView.setBackgroundColor(colorsLine[indFile % 2]);
                        myTextView.setTextColor(getResources().getColor(R.color.brown_ach));
                        myTextView = (TextView) myView.findViewById(R.id.textViewCassir);
                        myTextView.setBackgroundColor(colorsLine[indFile % 2]);
                        myTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                        myTextView.setText(smenaCassir);
                        myTextView = (TextView) myView.findViewById(R.id.textViewSumSm);
                        myTextView.setBackgroundColor(colorsLine[indFile % 2]);
                        myTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                        myTextView.setText(smenaSum);
                        myView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                        myView.setBackgroundColor(colorsLine[indFile % 2]);
                        // View.generateViewId exists from API 17 and avoids clashes with other
                        // ids; older devices fall back to index + 2000.
                        if (Build.VERSION.SDK_INT >= 17) {
                            myView.setId(View.generateViewId());
                        } else {
                            myView.setId((indFile + sdvigViewCountMain));
                        }
                        // The map key is the row id and the value is the shift number text, which
                        // the click listener parses.
                        generatedId.put(myView.getId(), smenaNum);

                        myView.setOnClickListener(listenerLayClick);

                        linLayParent.addView(myView);
                    } catch (Exception e) {
                        LOG.debug(infoMarker, "addInfoToSmenaList exception");
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    }
                }
            }
        } else {
            // Reached only when no file in the directory matches the shift_*.csv pattern.
            showMessage(getResources().getString(R.string.msgNoSmToShow));
        }
    }

    private void initLayout() {
    }

    /**
     * Always a short plain toast using the application context, and the message is also logged.
     */
    private void showMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        LOG.debug(infoMarker, "MESSAGE: " + message);
    }
}
