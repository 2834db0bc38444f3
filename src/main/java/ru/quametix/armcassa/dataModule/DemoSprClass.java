/*
 * Writes five demo reference files (cashiers, goods, groups, keywords, departments) as
 * semicolon-separated text lines into the directory given by FileHelper.DirSprVal, and can delete
 * such a file by name. createDemoSpr checks each file by name, calls its builder only when the
 * file is missing, and shows a success or error toast. Each builder fills a list with a header row
 * and data rows and passes it, with its own numeric code, to createDemoSprFile. That writer
 * returns the positive code on success and the negated code on failure or when the file already
 * exists, so callers only test the sign.
 */
package ru.quametix.armcassa.dataModule;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.R;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * методы для формирования файлов со справочниками используемыми для
 * демонстрации функций присутствуют здесь
 */

public class DemoSprClass {
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);// добавляемый в строку лога маркер
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);// добавляемый в строку лога маркер
    /**
     * Static logger set up once when the class is loaded, with its output directory taken from
     * FileHelper.DirLog; all methods here share it.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa", "1MB", "r.m.a.DemoSprClass");

    //создание файла сдемонстрационным содержимым для справочника Касси
    public static int createDemoSprCassir() {

        // The code is returned unchanged on success and negated on failure, so this method returns
        // 1 or -1.
        int sprCode = 1; //код создаваемого справочника

        List<String> listDemoItems = new ArrayList<>();
        listDemoItems.clear();
        // The header row names the four columns; each data row holds four values, each ending in a
        // semicolon.
        listDemoItems.add("numCassira;nameCassir;passCassir;statusOperator");
        listDemoItems.add("1;Администратор;111;1;");
        listDemoItems.add("2;Кассир №2;222;0;");

        // The result replaces sprCode, so the log line below runs only when writing succeeded and
        // the value is still 1.
        sprCode = createDemoSprFile("sprCassir", listDemoItems, sprCode);
        if (sprCode == 1) LOG.debug(infoMarker, "createDemoSpr sprCassir created");

        return sprCode;
    }

    public static int createDemoSprTov() {

        int sprCode = 2; //код создаваемого справочника

        List<String> listDemoItems = new ArrayList<>();
        listDemoItems.clear();
        // The header names only the first five columns and leaves the rest blank, but it has the
        // same 14 semicolons as each data row below.
        listDemoItems.add("numNakl;dateNakl;Podr;CodePst;NamePst;;;;;;;;;;");
        listDemoItems.add("1;4607010245610;Ручка - красная, белая, синяя;Ручка - красная, белая, синяя;50.00;999;шт;0;1;100.00;0;;102;0;");
        listDemoItems.add("104;4603179000442;брелок кубик рубика;брелок кубик рубика;450.00;999;шт;1;1;10.00;2;;100;0;");
        listDemoItems.add("2302;4049500812450;магнит САПСАНЧИК, 70х50 мм;магнит САПСАНЧИК, 70х50 мм;80.00;999;шт;1;1;10.00;2;;100;0;");
        listDemoItems.add("9046;733905615108;шапка БЕЛЫЙ МИШКА;шапка БЕЛЫЙ МИШКА;1100.00;999;шт;1;2;10.00;2;;100;0;");

        sprCode = createDemoSprFile("sprTov", listDemoItems, sprCode);
        if (sprCode == 2) LOG.debug(infoMarker, "createDemoSpr sprTov created");

        return sprCode;
    }

    public static int createDemoSprGroups() {

        int sprCode = 3; //код создаваемого справочника

        List<String> listDemoItems = new ArrayList<>();
        listDemoItems.clear();
        // codeParent refers to another row's codeGroup, with an empty parent for the root row 1;
        // for example 10401 to 10403 sit under 104, which sits under 1.
        listDemoItems.add("codeGroup;codeParent;nameGroup;");
        listDemoItems.add("1;;Все;");
        listDemoItems.add("100;1;Наборы;");
        listDemoItems.add("101;1;Ручки;");
        listDemoItems.add("102;1;Модельки;");
        listDemoItems.add("103;1;Часы;");
        listDemoItems.add("104;1;Товары для телефонов;");
        listDemoItems.add("10401;104;Чехлы;");
        listDemoItems.add("10402;104;Аккумуляторы");
        listDemoItems.add("10403;104;Зарядные устройства;");
        listDemoItems.add("105;1;Услуги;");

        sprCode = createDemoSprFile("sprGroups", listDemoItems, sprCode);
        if (sprCode == 3) LOG.debug(infoMarker, "createDemoSpr sprGroups created");

        return sprCode;
    }

    //создание файла с демонстрационным содержимым для справочника КлючСлов
    public static int createDemoSprKeyWords() {

        int sprCode = 4; //код создаваемого справочника

        List<String> listDemoItems = new ArrayList<>();
        listDemoItems.clear();
        // sostavKeys holds several text fragments separated by '@'; for example row 1 has the two
        // fragments "набор" and "карта".
        listDemoItems.add("codeKeyWord;nameKeyWord;sostavKeys;");
        listDemoItems.add("1;Наборы и карты;набор@карта;");
        listDemoItems.add("2;Игрушки;зверюш@плюш;");
        listDemoItems.add("3;Журналы и газеты;журнал@газета@;");
        listDemoItems.add("4;Аксессуары для телефонов;зарядное@стекло@чехол;");
        listDemoItems.add("5;Напитки;вода@сок @нектар;");
        listDemoItems.add("6;Услуги;услуг;");

        sprCode = createDemoSprFile("sprKeywords", listDemoItems, sprCode);
        if (sprCode == 4) {
            LOG.debug(infoMarker, "createDemoSpr keyWords created good");
        }
        return sprCode;
    }

    //создание файла с демонстрационным содержимым для справочника Подразделений
    public static int createDemoSprPodr() {

        int sprCode = 5; //код создаваемого справочника
        List<String> listDemoItems = new ArrayList<>();
        listDemoItems.clear();
        // In every demo row cassaPodrNum equals codePodr, from 1 to 9.
        listDemoItems.add("codePodr;namePodr;cassaPodrNum;shortNamePodr;");
        listDemoItems.add("1;Товары;1;Товары;");
        listDemoItems.add("2;Услуги;2;Услуги;");
        listDemoItems.add("3;Продажа комиссионного товара;3;Комиссия;");
        listDemoItems.add("4;Продажа по Договорам;4;Договоры;");
        listDemoItems.add("5;Торговые сборы;5;Сборы;");
        listDemoItems.add("6;Хозяйственные товары;6;Хоз. товары;");
        listDemoItems.add("7;Парфюмерная продукция;7;Парфюмерия;");
        listDemoItems.add("8;Гастрономия;8;Гастроном;");
        listDemoItems.add("9;Канцелярские товары;9;Канц.товары;");

        // The file is named "sprOtdel", the same name that createDemoSpr checks before calling
        // this method.
        sprCode = createDemoSprFile("sprOtdel", listDemoItems, sprCode);
        if (sprCode == 5) {
            LOG.debug(infoMarker, "createDemoSpr sprOtdel created good");
        }
        return sprCode;
    }

    //общая функция для создания файлов со справочниками демонстрационного содержимого
    public static int createDemoSpr(Context context) {
        LOG.debug(infoMarker, "createDemoSpr");
        // If all five files already exist, no builder runs and the method returns this 0.
        int sprCode = 0;

        //----------- создание демонстрационного файла для справочника касс
        if (!FileHelper.checkSprFileExists("sprCassir")) {
            sprCode = createDemoSprCassir();
            if (sprCode > 0) {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprCassirCreated), 2, 0);
            } else {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprCassErr), 5, 0);
            }
        }

        //----------- создание демонстрационного файла для справочника Товаров
        if (!FileHelper.checkSprFileExists("sprTov")) {
            sprCode = createDemoSprTov();
            if (sprCode > 0) {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprTovCreated), 2, 0);
            } else {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprTovErr), 5, 0);
            }
        }

        //----------- создание демонстрационного файла для справочника Групп наборов
        if (!FileHelper.checkSprFileExists("sprGroups")) {
            sprCode = createDemoSprGroups();
            if (sprCode > 0) {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprGrCreated), 2, 0);
            } else {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprGrErr), 5, 0);
            }
        }

        //----------- создание демонстрационного файла для справочника КлючСлов
        if (!FileHelper.checkSprFileExists("sprKeywords")) {
            sprCode = createDemoSprKeyWords();
            if (sprCode > 0) {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprKWCreated), 2, 0);
            } else {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprKWErr), 5, 0);
            }
        }

        //----------- создание демонстрационного файла для справочника Подразделений
        if (!FileHelper.checkSprFileExists("sprOtdel")) {
            sprCode = createDemoSprPodr();
            if (sprCode > 0) {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprPodrCreated), 2, 0);
            } else {
                UtilHelper.displayToast(context, context.getResources().getString(R.string.msgDemoSprPodrErr), 5, 0);
            }
        }
        // Only the code of the last builder that ran is returned, because each block overwrites
        // sprCode. For example, if only sprTov and sprOtdel were missing and both were written,
        // the result is 5 and says nothing about sprTov.
        return sprCode;
    }

    /** функция создания файла spr со списком строк
     *   используется для формирования файлов с демо-справочниками
     */
    private static int createDemoSprFile(String fileName, List<String> listItems, int sprCode) {

        // The default result is negative: code 3 gives -3, which is returned when the file already
        // exists or writing fails.
        int result = sprCode * (-1);
        String s;
        BufferedWriter bw = null;

        File dirPDA = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        File fileSpr = new File(dirPDA, fileName);

        // An existing file is left untouched and the negative result is kept, so a caller that
        // expected to create it sees a failure code.
        if (!fileSpr.exists()) { // если такой файл уже есть - пустого создавать не нужно
            try {
                // The false flag truncates rather than appends; this is only reached when the file
                // is absent.
                bw = new BufferedWriter(new FileWriter(fileSpr, false));
                try {
                    // Each item is written in list order and followed by the platform line
                    // separator, so the header becomes the first line.
                    for (int i = 0; i < listItems.size(); i++) {
                        s = listItems.get(i);
                        bw.write(s);
                        bw.newLine();
                    }
                    // Success is recorded only after every line has been written, so an exception
                    // partway through leaves the result negative.
                    result = sprCode;
                    LOG.debug(infoMarker, "createDemoSpr created sprCode = " + String.valueOf(result));
                } catch (IOException e) {
                    LOG.debug(infoMarker, "createDemoSpr keywords exception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } catch (Exception ex) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                LOG.debug(infoMarker, "createDemoSprFile exception ");
            } finally {
                try {
                    // bw stays null when the FileWriter cannot be opened, so close is guarded. A
                    // close failure is logged and makes the result negative again.
                    if (bw != null) bw.close();
                } catch (Exception e2) {
                    // close also flushes the buffer, so if it fails the lines may never reach the
                    // file and the result is reset to negative.
                    result = sprCode * (-1);
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e2));
                    LOG.debug(infoMarker, "createDemoSprFile exception ");
                }
            }
        }
        return result;
    }

    //функция удаления файла справочника по его имени
    public static boolean delSprOnName(String nameFile) {

        File dirPDA = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        File fileSpr = new File(dirPDA, nameFile);

        // A missing file returns true without calling the delete helper; otherwise the result of
        // FileHelper.delFileWithCheckExist is returned.
        if (fileSpr.exists()) {
            return FileHelper.delFileWithCheckExist(fileSpr);
        } else {
            //  если файла нет - это не ошибка
            return true;
        }
    }


}
