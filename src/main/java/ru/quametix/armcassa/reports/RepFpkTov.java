package ru.quametix.armcassa.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.CheckSostav;
import ru.quametix.armcassa.progclass.FpkSaleReportClass;
import ru.quametix.armcassa.progclass.FpkSaleReportFormatClass;
import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

//класс для обновления отчета по продажам мод ФПК в файле формата CSV
public class RepFpkTov {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa","1MB", "r.m.a.RepFpkTov");

    public RepFpkTov() {
    }

    /**
     * Merges the check's items into per-PLU totals read from fpk_rep_tov.csv and rewrites the
     * file. Returns 0 when done, 1296 if the lines can't be read, 1294 if the old file can't be
     * renamed to the backup, and 1295 if the write fails.
     */
    public int updateFpkReportOnCurCheckParams(ArrayList<CheckSostav> arrTowarOnCheck, int typeCheck, int typeOplata) {
        List<String> repLinesIn = new ArrayList<String>();
        List<String> repListOut = new ArrayList<String>();
        ArrayList<FpkSaleReportClass> arrFpk = new ArrayList<>();//для хранения parameters для формирования строки отчета


        //проверяем что файл отчета есть в базовой папке проекта на SD
        File pathImport = FileHelper.getDirSdPath(FileHelper.DirFPK);
        final File sdFileIn = new File(pathImport, "fpk_rep_tov.csv");
        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams sdFile path = " +  sdFileIn.getAbsolutePath());

        if(!FileHelper.getStringListFromFile(sdFileIn, repLinesIn))  return ErrorsClass.ReadFileErr;   //can't get fpk report lines list

        //update arrFpk with data in repLinesIn that contains ';'
        String resLine;
        for(int i=0; i<repLinesIn.size(); i++) {
            FpkSaleReportFormatClass lineParams = new FpkSaleReportFormatClass();
            resLine = repLinesIn.get(i);
            // Blank lines and lines without ';' are treated as headers and skipped.
            if(!resLine.isEmpty() && resLine.contains(";")) {
                lineParams.getParamsFromStrLine(resLine);
                FpkSaleReportClass tsrc = new FpkSaleReportClass();
                tsrc.updateFpkParamsOnStr(lineParams);
                // Rows whose parsed plu is not positive are dropped here, so they are missing from
                // the rewritten file.
                if(tsrc.plu >0) arrFpk.add(tsrc);
            }//иначе это заголовок файла и нижеследующие действия выполнять не надо
        }

        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams arrFpk size = " +  String.valueOf(arrFpk.size()));


        for(int i=0; i<arrTowarOnCheck.size(); i++) {
            CheckSostav tov = arrTowarOnCheck.get(i);
            if(arrFpk.size() != 0) {
                // This is a linear search by PLU. A matching entry is updated and the search
                // stops. An entry is appended only after the comparison with the last element
                // fails. Entries appended earlier in the same check can then match later items
                // with the same PLU.
                for(int c=0; c<arrFpk.size(); c++) {
                    FpkSaleReportClass tsrc = arrFpk.get(c);
                    if(tsrc.plu == tov.pluTov) {
                        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams plu = pluTov = " +  String.valueOf(tsrc.plu) +
                                " typeCheck = " + String.valueOf(typeCheck) +
                                " typeOplata = " + String.valueOf(typeOplata));
                        updateArrFpk(typeCheck, typeOplata, tsrc, tov.kolvoTov, tov.realPriceSTov, tov.groupTov);
                        arrFpk.set(c, tsrc);
                        break;
                    } else {
                        if(c == (arrFpk.size()-1)) {//if this is compare with last item in list of fpk get from report
                            LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams add last tov plu = " +  String.valueOf(tov.pluTov) +
                                    " typeCheck = " + String.valueOf(typeCheck) +
                                    " typeOplata = " + String.valueOf(typeOplata));
                            addItemToArrReport(arrFpk, typeCheck, typeOplata, tov.pluTov, tov.kolvoTov, tov.realPriceSTov, tov.groupTov);
                            break;
                        }
                    }
                }
            } else {
                //this event only for first time if report not created or empty yet
                LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams arrFpk.size() == 0 plu = " +  String.valueOf(tov.pluTov) +
                        " typeCheck = " + String.valueOf(typeCheck) +
                        " typeOplata = " + String.valueOf(typeOplata));
                // This runs only for the first item of an empty report. After it adds an entry,
                // the list is non-empty, so later items use the search above.
                addItemToArrReport(arrFpk, typeCheck, typeOplata, tov.pluTov, tov.kolvoTov, tov.realPriceSTov, tov.groupTov);
            }
        }
        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams arrFpk size after add = " +  String.valueOf(arrFpk.size()));
        //повторный перебор данных в FpkSaleReportFormatClass
        FpkSaleReportFormatClass paramOut;
        FpkSaleReportClass saleRepIS;
        for(int i=0; i<arrFpk.size(); i++) {
            saleRepIS = arrFpk.get(i);
            paramOut = new FpkSaleReportFormatClass();
            paramOut.p1Plu = String.valueOf(saleRepIS.plu);
            // Locale.US forces a '.' decimal separator whatever the device locale, so 12.5 is
            // written as "12.50".
            paramOut.p2SummaNal = String.format(Locale.US,"%.2f", saleRepIS.summaNal);  //param=2
            paramOut.p3KolPrNal = String.valueOf(saleRepIS.kolPrNal);  //param=3
            paramOut.p4SummaBeznal = String.format(Locale.US,"%.2f", saleRepIS.summaBeznal);  //param=4
            paramOut.p5KolPrBezNal = String.valueOf(saleRepIS.kolPrBezNal);   //param=5
            paramOut.p6GroupTov = saleRepIS.groupTov;
            repListOut.add(paramOut.getRepLineFromAllParams());
        }

        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams repListOut size = " +  String.valueOf(repListOut.size()));

        // The backup sits next to the report as fpk_rep_tov.csv.rzv.
        final File sdFileOtkat = new File(pathImport, sdFileIn.getName() + ".rzv");//otkat/rezerv file

        //write updated fpk report to SD
        boolean booMake = true;  //save success
        // The current file is moved to the .rzv backup before writing. If the report does not
        // exist yet, booMake stays true and the write goes ahead.
        if (sdFileIn.exists()) {//make change name to otkat-rezerv file
            booMake = sdFileIn.renameTo(sdFileOtkat);
        }
        if(!booMake) {
            LOG.error(infoMarker,"updateFpkReportOnCurCheckParams rename file problem path = " +  sdFileOtkat.getAbsolutePath());
            return ErrorsClass.RenameFileErr;
        }
        booMake = FileHelper.saveStringListToFile(sdFileIn, repListOut, true, false);
        if (!booMake) {
            // On a failed write, the backup is renamed back so the previous report is kept.
            if (sdFileOtkat.exists()) {//restore otkat-rezerv file
                if (!sdFileOtkat.renameTo(sdFileIn)) {
                    LOG.error(infoMarker, "updateFpkReportOnCurCheckParams rename otkat file problem path = " + sdFileOtkat.getAbsolutePath());
                    return ErrorsClass.OtkatFileFromRzvErr;
                }
            }
            return ErrorsClass.OtkatFileFromRzvErr;
        }
        LOG.debug(infoMarker,"updateFpkReportOnCurCheckParams saveStringListToFile good");

        return 0;
    }

    /**
     * Applies this item's quantity and sum to a new entry for pluTov and appends it to the list.
     */
    private void addItemToArrReport(ArrayList<FpkSaleReportClass> arrFpkIn, int typeCheck, int typeOplata, int pluTov, double kolvo, double realPriceSTov, String groupTov) {
        FpkSaleReportClass tsrc = new FpkSaleReportClass();
        tsrc.plu = pluTov;
        updateArrFpk(typeCheck, typeOplata, tsrc, kolvo, realPriceSTov, groupTov);
        arrFpkIn.add(tsrc);
    }

    /**
     * typeOplata 1 is cash and any other value is noncash; typeCheck 1 adds and any other value
     * subtracts. The quantity is cast to int, which truncates toward zero: 3 + 0.5 is stored as 3,
     * and 3 - 0.5 as 2. The line sum is rounded to 2 places before it is added, and groupTov
     * always takes the latest item's group.
     */
    private void updateArrFpk(int typeCheck, int typeOplata, FpkSaleReportClass tsrc, double kolvo, double realPriceSTov, String groupTov) {
        tsrc.groupTov = groupTov;
        Integer iToRound = 2;
        if(typeOplata == 1) {//cash
            if(typeCheck == 1) {//positive check. increase summaNal and kolPrNal
                tsrc.kolPrNal = (int)(tsrc.kolPrNal + kolvo);
                tsrc.summaNal += UtilHelper.rRoundTo(kolvo * realPriceSTov, iToRound);
            } else {//negative check. decrease summaNal and kolPrNal
                tsrc.kolPrNal = (int)(tsrc.kolPrNal - kolvo);
                tsrc.summaNal -= UtilHelper.rRoundTo(kolvo * realPriceSTov, iToRound);
            }
        } else {  //noncash
            if(typeCheck == 1) { //positive check. increase summaBeznal and kolPrBezNal
                tsrc.kolPrBezNal = (int)(tsrc.kolPrBezNal + kolvo);
                tsrc.summaBeznal += UtilHelper.rRoundTo(kolvo * realPriceSTov, iToRound);
            } else {//negative check. decrease summaBeznal and kolPrBezNal
                tsrc.kolPrBezNal = (int)(tsrc.kolPrBezNal - kolvo);
                tsrc.summaBeznal -= UtilHelper.rRoundTo(kolvo * realPriceSTov, iToRound);
            }
        }
    }
}
