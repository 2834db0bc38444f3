/*
 * Shows the details of one sales check from a saved shift file, using the shift and check numbers
 * passed in the launching Intent. onCreate wires the close button and the title, then calls
 * addInfoToViewCheck, which reads ArmCassaObmen/shift_<shift>.csv from external storage line by
 * line. The first "$1" header line whose check number matches is turned into text rows of a
 * ListView. The "$2" and "$3" lines directly after it are each inflated into a row of a vertical
 * LinearLayout with alternating background colours. Reading stops at the first line of any other
 * kind after that block; parse errors are shown as toasts through showMessage.
 */
package ru.quametix.armcassa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.progclass.CsfType15LineType1;
import ru.quametix.armcassa.progclass.CsfType15LineType2;
import ru.quametix.armcassa.progclass.SettingsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Activity with no state kept between calls: everything shown is rebuilt from the Intent extras
 * and the shift file each time onCreate runs.
 */
public class ViewSelectedCheck extends AppCompatActivity {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    /**
     * Markers attached to the debug log entries; infoMarker tags the bank authorisation and shift
     * values logged while payment rows are built.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Logger built once when the class loads, from the log directory path (trailing delimiter
     * checked by FileHelper), a base name, a "1MB" argument and this class's logger name.
     */
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(
                    FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa", "1MB",
            "r.m.a.ViewSelectedCheck");


    /**
     * Order matters: the layout must be set before any findViewById call, and the title is set
     * before the file is read, so it shows even if the file is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_selected_check);
        Button closeSelctd = (Button) findViewById(R.id.butCloseSelCh);

        // The close button only finishes this activity, returning to whatever started it.
        closeSelctd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewSelectedCheck.this.finish();
            }
        });

        Intent intent = getIntent();
        // A missing extra gives check 0, so the title reads number 0 and the file scan below looks
        // for a header whose check number is "0".
        int selectedCheck = intent.getIntExtra("sSelectedCheck", 0);
        TextView textViewCh = (TextView) findViewById(R.id.textViewSelCheck);
        // Title is the resource text, a space, the numero sign and the check number, e.g. check 42
        // gives "<title> № 42".
        String strSelected = getResources().getString(R.string.title_activity_view_sel_check) +
                " \u2116 " + String.valueOf(selectedCheck);
        textViewCh.setText(strSelected);

        // initLayout has an empty body, so addInfoToViewCheck does all the filling.
        initLayout();
        addInfoToViewCheck();
    }

    /**
     * Finds the selected check in the shift CSV and fills both views. Header fields go into the
     * ListView as "label: value" strings; item and payment lines become inflated rows in
     * LinLayVertViewCheck. Both shift and check numbers are read again from the Intent here.
     */
    private void addInfoToViewCheck() {
        File smFile;
        //создаем подкаталоги для размещения загружаемых в программу файлов
        final File directory = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath() + "/ArmCassaObmen");
        // Creates the exchange directory when absent; a freshly created directory has no shift
        // file, so the method ends in the "no shift" toast below.
        if (!directory.exists()) {
            try {
                directory.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, so the file looked up is shift_0.csv.
        int selectedShift = intent.getIntExtra("sSelectedShift", 0);
        int selectedCheck = intent.getIntExtra("sSelectedCheck", 0);

        // Shift 12 gives the name "shift_12.csv" inside the exchange directory.
        String shiftFileName = "shift_" + String.valueOf(selectedShift);

        shiftFileName = shiftFileName + ".csv";
        smFile = new File(directory, shiftFileName);

        // Without the file nothing is parsed and only the msgNoSmToShow toast appears.
        if (smFile.exists()) {
            LinearLayout LinLayVertViewCheck = (LinearLayout) findViewById(R.id.LinLayVertViewCheck);
            LayoutInflater inflater = getLayoutInflater();
            //массив цветов для раскрашивания строк в поочередно
            int[] colorArray = {getResources().getColor(R.color.ash_gray),
                    getResources().getColor(R.color.light_gray)};

            String line;

            // Stays true while scanning for the check; it turns false only after the selected
            // check's item block has ended on a line of another type, which stops the outer loop.
            boolean header = true;
            // Row counter for item and payment rows, starting at -1 so that the first row is 0;
            // its parity picks colorArray[0] or colorArray[1], so rows alternate between ash gray
            // and light gray.
            int iSvod = -1;

            BufferedReader bReader = null;
            try {
                // The reader is closed in the finally block on every path, including early breaks
                // and exceptions.
                bReader = new BufferedReader(new FileReader(smFile));
                // readLine runs before header is tested, so once header is false one more line is
                // read and dropped before the loop exits; a null line ends the scan normally.
                while ((line = bReader.readLine()) != null && header) {
                    // Blank lines are skipped without any parsing.
                    if (!line.isEmpty()) {
                        // A one-character line makes substring(0, 2) throw; the catch at the end
                        // logs the stack trace and the scan goes on with the next line.
                        try {
                            // по шаблонам строк в соответсвии с массивами
                            if (line.substring(0, 2).equals("$1")) {
                                CsfType15LineType1 csfLine1 = new CsfType15LineType1();
                                // Splits the "$1" line into the fields read below; all fields used
                                // afterwards are tested with isEmpty, so they are expected to be
                                // non-null strings after this call.
                                csfLine1.getCsfLine1Params(line);

                                // Header lines without a check number are skipped.
                                if (csfLine1.p4NumCheka.isEmpty()) {
                                    continue;
                                }
                                if (!csfLine1.p4NumCheka.isEmpty()) {
                                    // Check numbers are compared as text, so "042" does not match
                                    // check 42.
                                    if (csfLine1.p4NumCheka.equals(String.valueOf(selectedCheck))) {
                                        ListView lvCheckInfo = (ListView) findViewById(R.id.LViewCheckInfo);
                                        //создаем обработчик массивового списка
                                        List<String> list = new ArrayList<>();
                                        // The adapter wraps the list object itself, so strings
                                        // added to the list later appear once notifyDataSetChanged
                                        // is called at the end.
                                        ArrayAdapter<String> adapterCh = new ArrayAdapter<String>(this, R.layout.list_item_check, list);
                                        lvCheckInfo.setAdapter(adapterCh);

                                        // Date and goods total are always added, even when empty,
                                        // and always as the first two rows.
                                        String cheka = getResources().getString(R.string.strDateCh) + ": "
                                                + csfLine1.p5DateCheka;
                                        list.add(cheka);
                                        cheka = getResources().getString(R.string.strTovSum) + ": "
                                                + csfLine1.p6SumCheka;
                                        list.add(cheka);

                                        // A non-numeric type code throws NumberFormatException;
                                        // the message is toasted and only the check type row is
                                        // left out.
                                        try {
                                            cheka = getResources().getString(R.string.strCheckType) + ": "
                                                    + SettingsClass.getTypeChNameOnNum(Integer.valueOf(csfLine1.p8TypeCheka));
                                            list.add(cheka);
                                        } catch (Exception e) {
                                            showMessage(e.getMessage());
                                        }

                                        // Cashier row reads "<label> <id>: <name>".
                                        cheka = getResources().getString(R.string.strCassir) + " "
                                                + csfLine1.p9IdNumCassira + ": ";
                                        list.add(cheka + csfLine1.p35NameKassir);
                                        // Status is looked up by number only when present; a bad
                                        // number is handled the same way as the check type.
                                        if (!csfLine1.p22StatusCheka.isEmpty()) {
                                            try {
                                                cheka = getResources().getString(R.string.strStatus) + ": "
                                                        + SettingsClass.getStatusChNameOnNum(Integer.valueOf(csfLine1.p22StatusCheka));
                                                list.add(cheka);
                                            } catch (Exception e) {
                                                showMessage(e.getMessage());
                                            }
                                        }

                                        // Credit and discount card rows appear only when the file
                                        // has a number for them.
                                        if (!csfLine1.p10NumKCard.isEmpty()) {
                                            cheka = getResources().getString(R.string.strNumCreditCard) + ": "
                                                    + csfLine1.p10NumKCard;
                                            list.add(cheka);
                                        }
                                        if (!csfLine1.p11NumDCard.isEmpty()) {
                                            cheka = getResources().getString(R.string.strNumDisCard) + ": "
                                                    + csfLine1.p11NumDCard;
                                            list.add(cheka);
                                        }
                                        //выбыраем тип оплаты
                                        if (!csfLine1.p12TypeOplata.isEmpty()) {
                                            // The code is converted with 1 given as the fallback
                                            // value. The row always shows the raw code followed by
                                            // a name: 1 cash, 2 the non-cash title, 5 combined
                                            // payment; any other code gets only the raw code and a
                                            // trailing space.
                                            int tipOplat = UtilHelper.getIntValueOnStringWithDef(csfLine1.p12TypeOplata, 1,
                                                    "csfLine1.p12TypeOplata");
                                            cheka = getResources().getString(R.string.strTypeOplata) + ": "
                                                    + csfLine1.p12TypeOplata + " ";
                                            switch (tipOplat) {
                                                case 1: {
                                                    cheka = cheka + getResources().getString(R.string.strTypeOplataCash);
                                                    break;
                                                }
                                                case 2: {
                                                    cheka = cheka + getResources().getString(R.string.title_activity_arcus_beznal);
                                                    break;
                                                }
                                                case 5: {
                                                    cheka = cheka + getResources().getString(R.string.kombPayment);
                                                    break;
                                                }
                                            }
                                            list.add(cheka);
                                        }

                                        // Position count and quantity rows appear only when
                                        // present.
                                        if (!csfLine1.p16NumPos.isEmpty()) {
                                            cheka = getResources().getString(R.string.strNPos) + " "
                                                    + csfLine1.p16NumPos;
                                            list.add(cheka);
                                        }
                                        if (!csfLine1.p17QuantPos.isEmpty()) {
                                            // A quantity of "3.000" is cut to "3"; "2.500" is
                                            // shown as it is, and a value beginning with ".000"
                                            // stays whole because the index must be above 0.
                                            int indexQuantPos = csfLine1.p17QuantPos.indexOf(".000");
                                            if (indexQuantPos > 0) {
                                                cheka = getResources().getString(R.string.strQPos) + " "
                                                        + csfLine1.p17QuantPos.substring(0, csfLine1.p17QuantPos.indexOf(".000"));
                                            } else {
                                                cheka = getResources().getString(R.string.strQPos) + " "
                                                        + csfLine1.p17QuantPos;
                                            }
                                            list.add(cheka);
                                        }
                                        // Change is listed only when non-empty and not zero in
                                        // either decimal notation, "0.00" or "0,00".
                                        if ((!csfLine1.p19Sdacha.isEmpty()) && (!csfLine1.p19Sdacha.equals("0.00"))
                                                && (!csfLine1.p19Sdacha.equals("0,00"))) {
                                            cheka = getResources().getString(R.string.strSdacha) + " "
                                                    + csfLine1.p19Sdacha;
                                            list.add(cheka);
                                        }
                                        // The non-cash sum uses the same zero test as change.
                                        if ((!csfLine1.p28SumBeznal.isEmpty()) && (!csfLine1.p28SumBeznal.equals("0.00"))
                                                && (!csfLine1.p28SumBeznal.equals("0,00"))) {
                                            cheka = getResources().getString(R.string.strSumBeznal) + ": "
                                                    + csfLine1.p28SumBeznal;
                                            list.add(cheka);
                                        }
                                        // The register model and number is added as a bare row
                                        // with no label.
                                        if (!csfLine1.p34ModelAndNumKkm.isEmpty()) {
                                            list.add(csfLine1.p34ModelAndNumKkm);
                                        }

                                        // Refreshes the ListView once, after all header rows have
                                        // been added.
                                        adapterCh.notifyDataSetChanged();
                                    } else {
                                        // A header for another check is skipped, so its "$2"/"$3"
                                        // lines are met in the outer loop and skipped there as
                                        // non-"$1" lines.
                                        continue;
                                    }
                                }

                                // строки товаров ($2) и оплат ($3) до первой строки другого типа
                                while (true) {
                                    try {
                                        // This inner loop shares the reader with the outer one, so
                                        // each line it consumes is never seen by the outer loop.
                                        line = bReader.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        // "$2" lines are goods or payment summary lines; "$3"
                                        // lines are payment details. Both share one row layout and
                                        // one parser.
                                        boolean svodLine = line.startsWith("$2");
                                        if (svodLine || line.startsWith("$3")) {
                                            // Incremented before use, so the first row gets index
                                            // 0 and the colour order is the same for every check.
                                            iSvod++;
                                            CsfType15LineType2 csfLine2 = new CsfType15LineType2();
                                            csfLine2.getCsfLine2Params(line);

                                            // Inflated with the container as parent but not
                                            // attached, which gives the view LinearLayout layout
                                            // params used below; it is added after its texts are
                                            // set.
                                            View vi = inflater.inflate(R.layout.item_tov_ch_list, LinLayVertViewCheck, false);
                                            // Name is set first for every row type; later branches
                                            // may overwrite the same view.
                                            if (!csfLine2.p12CassaNameTov.isEmpty()) {
                                                setParamsToTextItem(vi, R.id.textViewCassaNameTov, colorArray, iSvod,
                                                        csfLine2.p12CassaNameTov);
                                            }

                                            // For "$2" lines the status field chooses the layout.
                                            // A non-numeric status is toasted and treated as 0, so
                                            // the line is drawn as a goods row.
                                            if (svodLine && !csfLine2.p20StatusDoc.isEmpty()) {
                                                int typeOplataSumm;
                                                try {
                                                    typeOplataSumm = Integer.valueOf(csfLine2.p20StatusDoc);
                                                } catch (Exception e) {
                                                    showMessage(e.getMessage());
                                                    typeOplataSumm = 0;
                                                }
                                                // Status 5 or 7 reuses the goods columns for bank
                                                // data: bank check number, certificate number,
                                                // barcode field, authorisation code, the subdivision
                                                // field and the payment date in the sum column.
                                                if (typeOplataSumm == 5 || typeOplataSumm == 7) {
                                                    setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                            getResources().getString(R.string.strNumBankCh) + ": "
                                                                    + csfLine2.p17NumBankCh);
                                                    setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                            csfLine2.p24SertNum);
                                                    setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                            csfLine2.p22RealBcd);
                                                    setParamsToTextItem(vi, R.id.textViewPriceSale, colorArray, iSvod,
                                                            csfLine2.p23BigBaseCode);
                                                    LOG.debug(infoMarker, "auth csfLine2.p23BigBaseCode=" +csfLine2.p23BigBaseCode);
                                                    setParamsToTextItem(vi, R.id.textViewKolvo, colorArray, iSvod,
                                                            csfLine2.p5IdPodr);
                                                    LOG.debug(infoMarker, "session csfLine2.textViewKolvo=" +csfLine2.p5IdPodr);
                                                    setParamsToTextItem(vi, R.id.textViewSumSaleTov, colorArray, iSvod,
                                                            csfLine2.p27DateOpl);
                                                }

                                                // Status 0 is a goods line and status 10 a removed
                                                // one; other statuses such as 3 leave only the name
                                                // set.
                                                if (typeOplataSumm == 0 || typeOplataSumm == 10) {
                                                    // A removed line replaces the name cell with a
                                                    // deleted label in front of the name.
                                                    if (typeOplataSumm == 10) {
                                                        setParamsToTextItem(vi, R.id.textViewCassaNameTov, colorArray, iSvod,
                                                                "Удалено: " + csfLine2.p12CassaNameTov);
                                                    }
                                                    if (!csfLine2.p7IdPlu.isEmpty()) {
                                                        setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                                getResources().getString(R.string.butPlu) + ": "
                                                                        + csfLine2.p7IdPlu);
                                                    }
                                                    if (!csfLine2.p5IdPodr.isEmpty()) {
                                                        setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                                getResources().getString(R.string.strPodr) + ": "
                                                                        + csfLine2.p5IdPodr);
                                                    }
                                                    // An empty barcode is written as "" so the cell
                                                    // still gets the row colour and text colour.
                                                    if (!csfLine2.p22RealBcd.isEmpty()) {
                                                        setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                csfLine2.p22RealBcd);
                                                    } else {
                                                        setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                "");
                                                    }

                                                    // The price cell shows the real sale price, but only
                                                    // when the p9PriceSale field is non-empty.
                                                    if (!csfLine2.p9PriceSale.isEmpty()) {
                                                        setParamsToTextItem(vi, R.id.textViewPriceSale, colorArray, iSvod,
                                                                csfLine2.p21RealPriceS);
                                                    }
                                                    if (!csfLine2.p8Kolvo.isEmpty()) {
                                                        // The same ".000" trimming as the header quantity,
                                                        // e.g. "2.000" becomes "2". The sum cell is then
                                                        // filled from the real price and the untrimmed
                                                        // quantity string.
                                                        int indexKolvo = csfLine2.p8Kolvo.indexOf(".000");
                                                        if (indexKolvo > 0) {
                                                            setParamsToTextItem(vi, R.id.textViewKolvo, colorArray, iSvod,
                                                                    csfLine2.p8Kolvo.substring(0, csfLine2.p8Kolvo.indexOf(".000")));
                                                        } else {
                                                            setParamsToTextItem(vi, R.id.textViewKolvo, colorArray, iSvod,
                                                                    csfLine2.p8Kolvo);
                                                        }
                                                    }
                                                    //установка суммы по строке
                                                    setParamsToTextItem(vi, R.id.textViewSumSaleTov, colorArray, iSvod,
                                                            UtilHelper.getStrItemRealSum(csfLine2.p21RealPriceS, csfLine2.p8Kolvo));
                                                }
                                            }

                                            // For "$3" lines only status 5 adds detail; with any
                                            // other status, including a parse failure, only the
                                            // name is shown.
                                            if (!svodLine && !csfLine2.p20StatusDoc.isEmpty()) {
                                                int typeOplataSumm;
                                                try {
                                                    typeOplataSumm = Integer.valueOf(csfLine2.p20StatusDoc);
                                                } catch (Exception e) {
                                                    showMessage(e.getMessage());
                                                    typeOplataSumm = 0;
                                                }

                                                if (typeOplataSumm == 5) {
                                                    // The p26TOplata text picks the labels: "2" bank
                                                    // check, certificate and RRN; "5" UID, TrID and a
                                                    // plain barcode field; "6" adds a card label and
                                                    // also rewrites the name as "ERN: <code>, <name>";
                                                    // anything else uses "##" and card labels.
                                                    switch (csfLine2.p26TOplata) {
                                                        case ("2"): {
                                                            setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                                    getResources().getString(R.string.strNumBankCh) + ": "
                                                                            + csfLine2.p17NumBankCh);
                                                            setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                                    csfLine2.p24SertNum);
                                                            setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                    "RRN: " + csfLine2.p22RealBcd);
                                                            break;
                                                        }
                                                        case ("5"): {
                                                            setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                                    "UID: " + csfLine2.p17NumBankCh);
                                                            setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                                    "TrID: " + csfLine2.p24SertNum);
                                                            setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                    csfLine2.p22RealBcd);
                                                            break;
                                                        }
                                                        case ("6"): {
                                                            setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                                    getResources().getString(R.string.strNumBankCh) + ": "
                                                                            + csfLine2.p17NumBankCh);
                                                            setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                                    "Карта: " + csfLine2.p24SertNum);
                                                            setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                    "RRN: " + csfLine2.p22RealBcd);
                                                            setParamsToTextItem(vi, R.id.textViewCassaNameTov, colorArray, iSvod,
                                                                    "ERN: " + csfLine2.p25TransCode + ", " + csfLine2.p12CassaNameTov);
                                                            break;
                                                        }
                                                        default: {
                                                            setParamsToTextItem(vi, R.id.textViewIdPlu, colorArray, iSvod,
                                                                    "##: " + csfLine2.p17NumBankCh);
                                                            setParamsToTextItem(vi, R.id.textViewIdPodr, colorArray, iSvod,
                                                                    "Карта: " + csfLine2.p24SertNum);
                                                            setParamsToTextItem(vi, R.id.textViewRealBcd, colorArray, iSvod,
                                                                    csfLine2.p22RealBcd);
                                                            break;
                                                        }
                                                    }

                                                    // Columns shared by every status 5 payment detail:
                                                    // authorisation code, shift number and payment date.
                                                    setParamsToTextItem(vi, R.id.textViewPriceSale, colorArray, iSvod,
                                                            "Auth: " + csfLine2.p23BigBaseCode);
                                                    LOG.debug(infoMarker, "auth csfLine2.p23BigBaseCode=" +csfLine2.p23BigBaseCode);
                                                    // A shift field of exactly "0" clears the cell; any
                                                    // other value, an empty one included, is shown with
                                                    // the shift label.
                                                    if (csfLine2.p5IdPodr.equals("0")) {
                                                        setParamsToTextItem(vi, R.id.textViewKolvo, colorArray, iSvod,
                                                                "");
                                                    } else {
                                                        setParamsToTextItem(vi, R.id.textViewKolvo, colorArray, iSvod,
                                                                "Смена: " + csfLine2.p5IdPodr);
                                                    }
                                                    LOG.debug(infoMarker, "session csfLine2.textViewKolvo=" +csfLine2.p5IdPodr);
                                                    setParamsToTextItem(vi, R.id.textViewSumSaleTov, colorArray, iSvod,
                                                            csfLine2.p27DateOpl);
                                                }
                                            }

                                            // Forces each row to the container's full width
                                            // regardless of the width in the row layout.
                                            vi.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

                                            //чередование фона строк в списке
                                            vi.setBackgroundColor(colorArray[iSvod % 2]);
                                            // Rows are appended in file order below any earlier
                                            // ones.
                                            LinLayVertViewCheck.addView(vi);
                                        } else {
                                            // The first line that is neither "$2" nor "$3" ends
                                            // the check's block; clearing header makes the outer
                                            // loop stop after its next read.
                                            header = false;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        // An error on one item line is toasted and ends the item
                                        // block, but header stays true, so the outer scan keeps
                                        // looking for another matching "$1" line.
                                        showMessage(e.getMessage());
                                        break;
                                    }
                                }
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            // Errors from one header line are only printed, and the scan continues
                            // with the next line.
                            e.printStackTrace();
                        }
                    } else {
                        continue;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Close errors are only printed; the views filled so far stay as they are.
                if (bReader != null) {
                    try {
                        bReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // Shown when the shift file for the requested shift does not exist.
            showMessage(getResources().getString(R.string.msgNoSmToShow));
        }

    }

    /**
     * Looks up the TextView by id inside the given row, so the id must exist in item_tov_ch_list.
     * The cell background uses the same parity rule as the row, and text is always dark blue.
     * Calling it twice for one id keeps only the last value.
     */
    private void setParamsToTextItem(View view, int idRes, int[] colorArray, int iSvod, String value){
        TextView textView1 = (TextView) view.findViewById(idRes);
        //устанавливаем значения
        textView1.setBackgroundColor(colorArray[iSvod % 2]);
        textView1.setTextColor(getResources().getColor(R.color.dark_blue));
        textView1.setText(value);
    }
    /**
     * Shows the text as a short toast on the application context and writes it to the debug log
     * under the tag "MESSAGE:".
     */
    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
        Log.d("MESSAGE:", message);
    }

    private void initLayout(){

    }
}
