/*
 * Keeps a local SQLite file, sysdb.db, with six reference tables (operators, tovary, stdoc,
 * groups, keywords, podr). The tables are built and then filled from semicolon-separated files in
 * the directory FileHelper.getDirSdPath(FileHelper.DirSprVal). Creating and refilling share one
 * path: fillDataTable picks the source file by table name and hands each data line to
 * addRecordToTable. addRecordToTable calls that table's getValuesFrom parser, then either updates
 * the matching row or inserts a new one. reloadTable wraps this path in a mark-and-sweep that
 * deletes rows missing from the new file. Most errors are logged and swallowed, so callers see a
 * failure only as a smaller row count.
 */
package ru.quametix.armcassa.dataModule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.FullScrMain;
import ru.quametix.armcassa.progclass.StDocClass;
import ru.quametix.armcassa.progclass.TovarInBaseClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade the first time a database is opened
 * through it. It picks one by comparing the version stored in the file with DATABASE_VERSION, and
 * it runs these callbacks inside its own transaction.
 */
public class SysDbHelper extends SQLiteOpenHelper {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    /**
     * Every log message carries one of two SLF4J markers: infoMarker for progress and context
     * lines, noteMarker for stack traces logged at error level.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Built once, when the class loads, by LogbackConfig. Its arguments are the log directory path
     * (passed through FileHelper.checkForLastDelimiterPath), the base name armCassa, the size
     * argument "1MB" and a logger name ending in this class's simple name.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa",
            "1MB", "r.m.a." + SysDbHelper.class.getSimpleName());
    /**
     * A stored version below this value runs onUpgrade, which has steps only for 1 to 2 and for 2
     * to 3; a higher value would step through the loop with no change. A stored version above this
     * value runs onDowngrade, which rebuilds every table.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Only createStDocTable sets this to true, so it becomes true whenever the stdoc table is
     * built or rebuilt; nothing in this class reads it or clears it.
     */
    public static boolean needToUpdateStatusStDoc = false;
    /**
     * Kept only so that onCreate can pass it to DemoSprClass.createDemoSpr.
     */
    private Context mContext;

    public SysDbHelper(Context context) {
        // The database name and version are fixed. The constructor itself does not open the file,
        // so the create and upgrade callbacks run on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, "sysdb.db", null, DATABASE_VERSION);
        LOG.debug(infoMarker, "SysDb constructor called. dbVersion = " + String.valueOf(DATABASE_VERSION));
        mContext = context;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Plain pass-through to the superclass, with no logic added.
        SQLiteDatabase ret = super.getReadableDatabase();
        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.debug(infoMarker, "SysDb onCreate() called");
        // Runs before any table is created or filled, so whatever DemoSprClass.createDemoSpr does
        // is finished before fillDataTable looks for the reference files.
        DemoSprClass.createDemoSpr(mContext);
        // Each create method makes its table and indexes and then fills the table with replaceOld
        // false. Tables are therefore filled in this order: operators, tovary, stdoc, groups,
        // keywords, podr. tovary and stdoc both read the same sprTov file, so each usable line of
        // it can give one goods row and one stock row.
        createOperatorsTable(db);
        createTovaryTable(db);
        createStDocTable(db);
        createGroupsTable(db);
        createKeyWordsTable(db);
        createPodrTable(db);
    }

    /**
     * CREATE TABLE and CREATE INDEX each sit in their own try. A failure in one, such as a table
     * that already exists, is logged and skipped, and the next step and the fill still run.
     */
    private void createOperatorsTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE operators (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codeOperator INTEGER NOT NULL DEFAULT 0, "
                    +"codeProg INTEGER NOT NULL DEFAULT 0, "
                    +"codeSotr INTEGER NOT NULL DEFAULT 0, "
                    +"nameOperator TEXT NOT NULL, "
                    +"loginOp TEXT NOT NULL, "
                    +"passwordOp TEXT NOT NULL, "
                    +"innOperator TEXT NOT NULL, "
                    +"statusOpr INTEGER NOT NULL DEFAULT 0, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "operators table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate operators exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // Because this index is unique, a second file line with the same operator code fails
            // to insert during a fresh fill. During a reload, the same code instead updates the
            // row already stored.
            db.execSQL("CREATE UNIQUE INDEX idx_code_operator ON operators(codeOperator)");
            LOG.debug(infoMarker, "operators index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index operators exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

        }
        // replaceOld is false because the table was just created and holds no rows to update, so
        // every accepted line goes straight to an insert.
        fillDataTable(db, "operators", false);
    }

    private void createKeyWordsTable(SQLiteDatabase db) {
        try {
            // codeKeyWord is the key that reloads match on. isActive is the flag that reloadTable
            // clears and that the parser sets back to 1.
            db.execSQL("CREATE TABLE keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codeKeyWord INTEGER NOT NULL DEFAULT 0, "
                    +"nameKeyWord TEXT NOT NULL, "
                    +"sostavKeys TEXT NOT NULL, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "keyWords table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate keyWords exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // A unique index, so duplicate keyword codes in the file are counted once on a fresh
            // fill; the later duplicates fail to insert and are not counted.
            db.execSQL("CREATE UNIQUE INDEX idx_code_keyword ON keywords(codeKeyWord)");
            LOG.debug(infoMarker, "keywords index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index keywords exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        fillDataTable(db, "keywords", false);
    }

    private void createGroupsTable(SQLiteDatabase db) {
        try {
            // codeGroup and codeParent are TEXT, so group codes are stored and matched as strings,
            // not numbers. For example, "01" and "1" are different groups.
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codeGroup TEXT NOT NULL, "
                    +"codeParent TEXT NOT NULL, "
                    +"nameGroup TEXT NOT NULL, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "groups table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate groups exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // The uniqueness is on the text value of codeGroup; codeParent is not indexed.
            db.execSQL("CREATE UNIQUE INDEX idx_code_group ON groups(codeGroup)");
            LOG.debug(infoMarker, "groups index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index groups exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        fillDataTable(db, "groups", false);
    }

    private void createPodrTable(SQLiteDatabase db) {
        try {
            // cassaPodrNum and shortNamePodr are never empty after parsing, because
            // getValuesFromPodr falls back to the podr code for either of them.
            db.execSQL("CREATE TABLE podr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codePodr INTEGER NOT NULL DEFAULT 0, "
                    +"namePodr TEXT NOT NULL, "
                    +"cassaPodrNum INTEGER NOT NULL DEFAULT 0, "
                    +"shortNamePodr TEXT NOT NULL, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "podr table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate podr exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // A unique index on codePodr, so a repeated code in sprOtdel fails to insert on a
            // fresh fill.
            db.execSQL("CREATE UNIQUE INDEX idx_code_podr ON podr(codePodr)");
            LOG.debug(infoMarker, "podr index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index podr exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        fillDataTable(db, "podr", false);
    }

    private void createTovaryTable(SQLiteDatabase db) {
        try {
            // Only some columns are ever taken from the file; the rest receive whatever values a
            // new TovarInBaseClass object starts with, or the DEFAULT shown here.
            db.execSQL("CREATE TABLE tovary (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codePlu INTEGER NOT NULL DEFAULT 0, "
                    +"nameTov TEXT NOT NULL, "
                    +"cassaNameTov TEXT NOT NULL, "
                    +"bcdTov TEXT NOT NULL, "
                    +"groupTov TEXT NOT NULL, "
                    +"edIzm TEXT NOT NULL, "
                    +"preiskCodeCmd TEXT NOT NULL, "
                    +"lastPst INTEGER NOT NULL DEFAULT 0, "
                    +"codeStrana INTEGER NOT NULL DEFAULT 0, "
                    +"codeProizv INTEGER NOT NULL DEFAULT 0, "
                    +"codeAnalogGr INTEGER NOT NULL DEFAULT 0, "
                    +"torgNats REAL NOT NULL DEFAULT 0.0, "
                    +"lastPriceZ REAL NOT NULL DEFAULT 0.0, "
                    +"lastPriceS REAL NOT NULL DEFAULT 0.0, "
                    +"inPriceFlag INTEGER NOT NULL DEFAULT 0, "
                    +"wFlag INTEGER NOT NULL DEFAULT 0, "
                    +"srokGFlag INTEGER NOT NULL DEFAULT 0, "
                    +"vesyFlag INTEGER NOT NULL DEFAULT 0, "
                    +"isRestricted INTEGER NOT NULL DEFAULT 0, "
                    +"htmlInfo INTEGER NOT NULL DEFAULT 0, "
                    +"isPriznaki INTEGER NOT NULL DEFAULT 0, "
                    +"codeNG INTEGER NOT NULL DEFAULT 0, "
                    +"codeNGSale INTEGER NOT NULL DEFAULT 0, "
                    +"codePosHran INTEGER NOT NULL DEFAULT 0, "
                    +"numVesov INTEGER NOT NULL DEFAULT 0, "
                    +"casPlu INTEGER NOT NULL DEFAULT 0, "
                    +"maxCmdPrSkidki REAL NOT NULL DEFAULT 0.0, "
                    +"tekPrSkidki REAL NOT NULL DEFAULT 0.0, "
                    +"deltaSrokG REAL NOT NULL DEFAULT 0.0, "
                    +"minRest REAL NOT NULL DEFAULT 0.0, "
                    +"prSpisanie REAL NOT NULL DEFAULT 0.0, "
                    +"numLabel INTEGER NOT NULL DEFAULT 0, "
                    +"numBrand INTEGER NOT NULL DEFAULT 0, "
                    +"volumeBottle REAL NOT NULL DEFAULT 0.0, "
                    +"krepostAlk REAL NOT NULL DEFAULT 0.0, "
                    +"code_state_1c INTEGER NOT NULL DEFAULT 0, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "tovary table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate tovary exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // A unique index on codePlu. Because of it, tovary holds one row per PLU, while stdoc,
            // filled from the same file, may hold several.
            db.execSQL("CREATE UNIQUE INDEX idx_code_plu ON tovary(codePlu)");
            LOG.debug(infoMarker, "tovary plu index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index tovary plu exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // A plain, non-unique index on the goods name; it has no effect on loading.
            db.execSQL("CREATE INDEX idx_nametov ON tovary(nameTov)");
            LOG.debug(infoMarker, "tovary nametov index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index tovary nametov exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        fillDataTable(db, "tovary", false);
    }

    private void createStDocTable(SQLiteDatabase db) {
        try {
            // Holds one stock row per accepted sprTov line. The fill inserts rows with a fixed
            // status and today's date as the arrival date, and derives the sums from price times
            // remaining quantity.
            db.execSQL("CREATE TABLE stdoc (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +"codeHead INTEGER NOT NULL DEFAULT 0, "
                    +"codePlu INTEGER NOT NULL DEFAULT 0, "
                    +"priceIzg REAL NOT NULL DEFAULT 0.0, "
                    +"priceZak REAL NOT NULL DEFAULT 0.0, "
                    +"priceSale REAL NOT NULL DEFAULT 0.0, "
                    +"sumIzg REAL NOT NULL DEFAULT 0.0, "
                    +"sumZak REAL NOT NULL DEFAULT 0.0, "
                    +"sumSale REAL NOT NULL DEFAULT 0.0, "
                    +"kolDoc REAL NOT NULL DEFAULT 0.0, "
                    +"kolPrihod REAL NOT NULL DEFAULT 0.0, "
                    +"kolOstatok REAL NOT NULL DEFAULT 0.0, "
                    +"podrNum INTEGER NOT NULL DEFAULT 0, "
                    +"statusStDoc INTEGER NOT NULL DEFAULT 0, "
                    +"dopPole1 TEXT NOT NULL, "
                    +"srokG TEXT NOT NULL, "
                    +"shemaSkidki INTEGER NOT NULL DEFAULT 0, "
                    +"maxPrSkidki REAL NOT NULL DEFAULT 0.0, "
                    +"datePrih TEXT NOT NULL, "
                    +"codePst INTEGER NOT NULL DEFAULT 0, "
                    +"realBcd TEXT NOT NULL, "
                    +"sumNdsZ REAL NOT NULL DEFAULT 0.0, "
                    +"sumNdsS REAL NOT NULL DEFAULT 0.0, "
                    +"typeRNds INTEGER NOT NULL DEFAULT 0, "
                    +"bigBaseCode TEXT NOT NULL, "
                    +"partyConnect INTEGER NOT NULL DEFAULT 0, "
                    +"shemaRestr INTEGER NOT NULL DEFAULT 0, "
                    +"posInNakl INTEGER NOT NULL DEFAULT 0, "
                    +"isActive INTEGER NOT NULL DEFAULT 0);");
            LOG.debug(infoMarker, "stDoc table created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate stDoc exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // Not unique, so repeated PLUs in sprTov each become their own stdoc row on a fresh
            // fill.
            db.execSQL("CREATE INDEX idx_std_code_plu ON stdoc(codePlu)");
            LOG.debug(infoMarker, "stdoc plu index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index stdoc plu exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // A plain index on the sale price; it has no effect on loading.
            db.execSQL("CREATE INDEX idx_price_sale ON stdoc(priceSale)");
            LOG.debug(infoMarker, "stdoc pricesale index created");
        } catch (Exception e) {
            LOG.debug(infoMarker, "onCreate index stdoc pricesale exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        fillDataTable(db, "stdoc", false);
        // Set after the fill, whether or not the fill added any rows.
        needToUpdateStatusStDoc = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.debug(infoMarker, "SysDb onUpgrade called");
        try {
            // Steps one version at a time. For example, with old 1 and new 3, case 1 runs,
            // oldVersion becomes 2, case 2 runs, then the loop ends at 3.
            while (oldVersion < newVersion) {
                // The from_x_to_y text is used only in the log line below.
                String sql = String.format("from_%d_to_%d", oldVersion, oldVersion + 1);
                LOG.debug(infoMarker, "migrating db " + sql);
                switch (oldVersion) {
                    case 1: //если текущая версия базы 1
                        LOG.debug(infoMarker, "drop all indexes");
                        // Indexes are dropped before their tables, and IF EXISTS keeps a missing
                        // index or table from raising an error.
                        db.execSQL("DROP INDEX IF EXISTS idx_code_operator");
                        db.execSQL("DROP INDEX IF EXISTS idx_code_plu");
                        db.execSQL("DROP INDEX IF EXISTS idx_nametov");
                        db.execSQL("DROP INDEX IF EXISTS idx_std_code_plu");
                        db.execSQL("DROP INDEX IF EXISTS idx_price_sale");
                        db.execSQL("DROP INDEX IF EXISTS idx_code_group");
                        db.execSQL("DROP INDEX IF EXISTS idx_code_keyword");
                        db.execSQL("DROP INDEX IF EXISTS idx_code_podr");
                        LOG.debug(infoMarker, "drop all tables");
                        db.execSQL("DROP TABLE IF EXISTS operators");
                        db.execSQL("DROP TABLE IF EXISTS tovary");
                        db.execSQL("DROP TABLE IF EXISTS stdoc");
                        db.execSQL("DROP TABLE IF EXISTS groups");
                        db.execSQL("DROP TABLE IF EXISTS keywords");
                        db.execSQL("DROP TABLE IF EXISTS podr");
                        LOG.debug(infoMarker, "drop all tables and indexes good");
                        // Rebuilds the current schema and refills every table. When the target is
                        // 3, the loop still goes on to case 2, so keywords and podr may be rebuilt
                        // a second time.
                        onCreate(db);
                        break;
                    case 2: //если текущая версия базы 2
                        // The keywords table is dropped and rebuilt only when
                        // DemoSprClass.createDemoSprKeyWords returns a positive count. With zero
                        // or less, the existing table and its rows stay as they are. Dropping a
                        // table in SQLite also drops its indexes, so createKeyWordsTable can
                        // create idx_code_keyword again.
                        DemoSprClass.delSprOnName("sprKeywords");
                        if(DemoSprClass.createDemoSprKeyWords() > 0) {
                            db.execSQL("DROP TABLE IF EXISTS keywords");
                            LOG.debug(infoMarker, "drop keyWords table and indexes good");
                            createKeyWordsTable(db);
                        }
                        DemoSprClass.delSprOnName("sprOtdel");
                        // The same rule for podr: it is rebuilt from sprOtdel only when
                        // DemoSprClass.createDemoSprPodr returns a positive count.
                        if(DemoSprClass.createDemoSprPodr() > 0) {
                            db.execSQL("DROP TABLE IF EXISTS podr");
                            LOG.debug(infoMarker, "drop podr table and indexes good");
                            createPodrTable(db);
                        }
                        try {
                            db.beginTransaction();
                            try {
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                LOG.debug(infoMarker, "onUpgrade alter table exception");
                                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            }
                        } catch (Exception e) {
                            LOG.debug(infoMarker, "onUpgrade transaction exception");
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                        } finally {
                            db.endTransaction();
                        }
                        break;
                }
                // oldVersion rises after each step, including steps that have no case, so the loop
                // always ends at newVersion unless an exception escapes.
                oldVersion++;
            }
        } catch (Exception e) {
            // Any exception from a step lands here and ends the loop, so later steps are skipped
            // and onUpgrade returns normally.
            LOG.debug(noteMarker, "Exception running upgrade sql script ",e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int old, int current) {
        // Runs when the stored version is higher than DATABASE_VERSION. There is no try here, so a
        // failing statement propagates to whoever opened the database. On success, every table is
        // rebuilt and refilled by onCreate.
        LOG.debug(infoMarker, "SysDb onDownGrade called");
        db.execSQL("DROP INDEX IF EXISTS idx_code_operator");
        db.execSQL("DROP INDEX IF EXISTS idx_code_plu");
        db.execSQL("DROP INDEX IF EXISTS idx_nametov");
        db.execSQL("DROP INDEX IF EXISTS idx_std_code_plu");
        db.execSQL("DROP INDEX IF EXISTS idx_price_sale");
        db.execSQL("DROP INDEX IF EXISTS idx_code_group");
        db.execSQL("DROP INDEX IF EXISTS idx_code_keyword");
        db.execSQL("DROP INDEX IF EXISTS idx_code_podr");
        db.execSQL("DROP TABLE IF EXISTS operators");
        db.execSQL("DROP TABLE IF EXISTS tovary");
        db.execSQL("DROP TABLE IF EXISTS stdoc");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS keywords");
        db.execSQL("DROP TABLE IF EXISTS podr");
        onCreate(db);
    }

    // перезагрузка таблицы из нового файла справочника, как при импорте кассиров:
    // все записи помечаются неактивными, файл загружается с заменой, неактивные удаляются
    public int reloadTable(String tableName) {
        // Because this goes through getWritableDatabase, a call may first trigger onCreate or
        // onUpgrade before the reload starts.
        SQLiteDatabase db = getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "reloadTable " + tableName + " SysDb connect error");
            return 0;
        }
        int retVal = 0;
        ContentValues values = new ContentValues();
        // The update with no where clause marks every row inactive. Each parser puts isActive 1 in
        // the row it builds, so rows found again in the file are switched back on by
        // fillDataTable.
        values.put( "isActive", Integer.valueOf( 0 ) );
        try {
            db.update( tableName, values, null, null );
            retVal = fillDataTable( db, tableName, true );
            // Deletes only after a positive count; rows still inactive were not in the file.
            // Example: stored codes 1, 2, 3 and file codes 2, 3, 4 give two updates and one
            // insert, count 3, then code 1 is deleted.
            if ( retVal > 0 ) {
                int delCount = db.delete( tableName, "isActive" + DbHelper.S_RAVNO + " ?", new String[] { "0" } );
                LOG.debug(infoMarker, "reloadTable " + tableName + " rows deleted = " + String.valueOf( delCount ) );
            } else {
                // With a zero count (no file, or no usable line), all rows are made active again,
                // so a missing file never empties the table.
                values.put( "isActive", Integer.valueOf( 1 ) );
                db.update( tableName, values, null, null );
            }
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "reloadTable " + tableName + " SysDb exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            // The handle is closed even when the reload failed. retVal still reports the rows
            // counted before any error.
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "reloadTable " + tableName + " SysDb close exception");
        }
        return retVal;
    }

    /**
     * Returns rows inserted plus rows updated. The caller supplies the database, which lets
     * onCreate and onUpgrade fill tables inside the helper's open transaction.
     */
    public int fillDataTable(SQLiteDatabase db, String tableName, boolean replaceOld) {
        if(db == null) {
            LOG.debug(infoMarker, "fillDataGroups db is null!!");
            return 0;
        }
        LOG.debug(infoMarker, "fillDataTable table = "+tableName);
        int counter = 0;
        // Every table's file is looked up in this one directory.
        File pathForLoad = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        int tableId = -1;
        // A name outside the six tables leaves tableId at -1 and fileName empty.
        switch (tableName) {
            case "operators":
                tableId = 0;
                break;
            case "tovary":
                tableId = 1;
                break;
            case "stdoc":
                tableId = 2;
                break;
            case "groups":
                tableId = 3;
                break;
            case "keywords":
                tableId = 4;
                break;
            case "podr":
                tableId = 5;
                break;
        }
        String fileName = "";
        // tovary and stdoc both map to sprTov. The stock parser reads columns that the goods
        // parser ignores, such as the remaining quantity.
        switch (tableId) {
            case 0:
                fileName = "sprCassir";
                break;
            case 5:
                fileName = "sprOtdel";
                break;
            case 3:
                fileName = "sprGroups";
                break;
            case 4:
                fileName = "sprKeywords";
                break;
            case 1:
            case 2:
                fileName = "sprTov";
                break;
        }
        // Each table is loaded from a fixed-name file in the directory returned by
        // getDirSdPath(FileHelper.DirSprVal). A missing file is not an error; the table just stays empty.
        File sdFile = new File(pathForLoad, fileName);
        if(!sdFile.exists()) {
            LOG.debug(infoMarker, "File not exists. path = " + sdFile.getAbsolutePath());
            return 0;
        }
        try {
            // The reader is closed in the inner finally. The outer catch covers failures to open
            // the file and failures of close itself.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(sdFile));
            String stringLine;
            int n = 0;
            try {
                while ((stringLine = bufferedReader.readLine()) != null) {
                    n++;
                    // первая строка файла пропускается
                    if (n == 1) continue;
                    // A blank line is skipped without calling a parser.
                    if(stringLine.isEmpty()) continue;
                    stringLine = StringHelper.checkForLastSimvol(stringLine, ";");
                    // addRecordToTable returns a positive row id for an insert, the negated number
                    // of updated rows for an update, and 0 for a rejected or failed line. For
                    // example, results 17, 18, -1 and 0 give counter 3.
                    long rowId = addRecordToTable(db, tableName, stringLine, replaceOld);
                    if(rowId > 0) {
                        counter++;
                    } else if(rowId < 0) {
                        counter += rowId * -1;
                    }
                }
                LOG.debug(infoMarker,"fillDataTable added or updated rows = " + String.valueOf(counter));
            } catch (Exception e) {
                LOG.debug(infoMarker, "fillDataTable Read error. table = "+tableName);
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            } finally {
                bufferedReader.close();
            }
        } catch (Exception e) {
            LOG.debug(infoMarker, "fillDataTable Read exception. table = "+tableName);
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        return counter;
    }

    // возвращает id вставленной строки или отрицательное число обновленных строк
    private long addRecordToTable(SQLiteDatabase db, String tableName, String line, boolean update) {
        // rowsUpdated stays 0 unless an update actually matches, and that 0 decides below whether
        // an insert follows.
        long rowId = 0;
        int rowsUpdated = 0;
        int tableId = -1;
        switch (tableName) {
            case "operators":
                tableId = 0;
                break;
            case "tovary":
                tableId = 1;
                break;
            case "stdoc":
                tableId = 2;
                break;
            case "groups":
                tableId = 3;
                break;
            case "keywords":
                tableId = 4;
                break;
            case "podr":
                tableId = 5;
                break;
        }
        ContentValues cv = null;
        // Picks the parser for the table. Each parser returns null for a line it rejects.
        switch (tableId) {
            case 0:
                cv = getValuesFromOperators(line);
                break;
            case 1:
                cv = getValuesFromTovary(line);
                break;
            case 3:
                cv = getValuesFromGroups(line);
                break;
            case 4:
                cv = getValuesFromKeyWords(line);
                break;
            case 5:
                cv = getValuesFromPodr(line);
                break;
            case 2:
                cv = getValuesFromStDoc(line);
                break;
        }
        // A rejected line returns 0, so it neither counts nor changes the table.
        if(cv == null) return 0;
        if(update) {
            try {
                // The table name is mapped again to the same id used for the parser choice.
                tableId = -1;
                switch (tableName) {
                    case "operators":
                        tableId = 0;
                        break;
                    case "tovary":
                        tableId = 1;
                        break;
                    case "stdoc":
                        tableId = 2;
                        break;
                    case "groups":
                        tableId = 3;
                        break;
                    case "keywords":
                        tableId = 4;
                        break;
                    case "podr":
                        tableId = 5;
                        break;
                }
                // Each table is matched on its own code column, taken from the values just parsed.
                // groups is matched on its text codeGroup; the others are converted to text with
                // Integer.toString.
                switch (tableId) {
                    case 0:
                        rowsUpdated = db.update("operators", cv, "codeOperator= ?",
                                new String[]{Integer.toString(cv.getAsInteger("codeOperator"))});
                        break;
                    case 1:
                        rowsUpdated = db.update("tovary", cv, "codePlu= ?",
                                new String[]{Integer.toString(cv.getAsInteger("codePlu"))});
                        break;
                    case 3:
                        rowsUpdated = db.update("groups", cv, "codeGroup= ?",
                                new String[]{cv.getAsString("codeGroup")});
                        break;
                    case 4:
                        rowsUpdated = db.update("keywords", cv, "codeKeyWord= ?",
                                new String[]{Integer.toString(cv.getAsInteger("codeKeyWord"))});
                        break;
                    case 5:
                        rowsUpdated = db.update("podr", cv, "codePodr= ?",
                                new String[]{Integer.toString(cv.getAsInteger("codePodr"))});
                        break;
                    case 2:
                        rowsUpdated = db.update("stdoc", cv, "_id= ?",
                                new String[]{Integer.toString(cv.getAsInteger("_id"))});
                        break;
                }
                LOG.debug(infoMarker, "addRecordToTable rowsUpdated = "+String.valueOf(rowsUpdated) + " table = "+tableName);
                // Stored negated so that fillDataTable can tell an update count apart from an
                // insert's row id.
                rowId = rowsUpdated*(-1);
            } catch (Exception e) {
                // If the update throws, rowsUpdated stays 0 and the line goes on to an insert.
                LOG.debug(infoMarker, "importOperators SysDb update error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        // Inserts when not replacing, or when no stored row had the key. For example, a new code
        // in a reload file updates 0 rows and is inserted.
        if(!update || rowsUpdated==0) {
            try {
                // SQLiteDatabase.insert returns -1 on failure, such as a clash on a unique index,
                // instead of throwing.
                rowId = db.insert(tableName, null, cv);
            } catch (Exception e) {
                LOG.debug(infoMarker, "addRecordToTable insert error. table = "+tableName);
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
           // A failed insert returns 0, so fillDataTable does not count it.
           if(rowId == -1) {
               LOG.debug(infoMarker, "addRecordToTable Add error. table = "+tableName);
               return 0;
           }
        }
        return rowId;
    }

    /**
     * Expects code;name;password;status with an optional fifth field for innOperator. For example,
     * 12;Cashier;abc;1;7701 gives codeOperator 12, statusOpr 1 and innOperator 7701.
     */
    ContentValues getValuesFromOperators(String stringLine) {
        String codeOpr = "";
        int jobPlace = 0;
        String innOperator = "";
        String password = "";
        String nameOperator = "";
        String nameCassir = "";
        String statusOperator = "";
        // String.split drops trailing empty fields, so a line ending in empty fields can end up
        // with fewer than 4 parts and be rejected.
        String[] values = stringLine.split(";");
        if(values.length < 4) return null;
        codeOpr = values[0];
        nameOperator = values[1];
        password = values[2];
        statusOperator = values[3];
        if(values.length >= 5) {
            innOperator = values[4];
        }
        // Code, password and name must be non-empty; innOperator may be missing or empty.
        if(codeOpr.isEmpty()) return null;
        if(password.isEmpty()) return null;
        if(nameOperator.isEmpty()) return null;
        // Any status other than exactly "1" becomes "0", including "2", " 1" and an empty field.
        if(statusOperator.equals("1")) {
            statusOperator = "1";
        } else {
            statusOperator = "0";
        }
        // Names are cut to 50 characters, passwords to 25 and innOperator to 12; longer text is
        // silently truncated.
        if(nameOperator.length() > 50) nameOperator = nameOperator.substring(0, 50);
        if(password.length() > 25) password = password.substring(0, 25);
        // jobPlace is always 0 here, so every operator gets the same loginOp, cassir0.
        nameCassir = "cassir" + String.valueOf(jobPlace);
        if(nameCassir.length() > 25) nameCassir = nameCassir.substring(0, 25);
        if(innOperator.length() > 12) innOperator = innOperator.substring(0, 12);
        int codeCassir = 0;
        try {
            // A non-numeric code is logged and leaves codeCassir at 0, which rejects the line just
            // like an explicit code 0.
            codeCassir = Integer.valueOf(codeOpr);
        } catch (Exception e) {
            LOG.debug(infoMarker, "addRecordToTable str to int exception operators");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        if(codeCassir == 0) return null;
        ContentValues cvValues = new ContentValues();
        cvValues.put("codeOperator", codeCassir);
        // codeProg is always 28, and codeSotr copies the operator code.
        cvValues.put("codeProg", 28);
        cvValues.put("codeSotr", codeCassir);
        cvValues.put("nameOperator", nameOperator);
        cvValues.put("loginOp", nameCassir);
        cvValues.put("passwordOp", password);
        cvValues.put("innOperator", innOperator);
        // statusOpr is put as the text "1" or "0"; the INTEGER column's affinity stores it as a
        // number.
        cvValues.put("statusOpr", statusOperator);
        // isActive 1 is what lets reloadTable keep this row after its sweep.
        cvValues.put("isActive", 1);
        return cvValues;
    }

    /**
     * Expects codeGroup;codeParent;nameGroup. codeGroup and nameGroup must be non-empty, while an
     * empty codeParent is accepted and stored as empty text.
     */
    ContentValues getValuesFromGroups(String stringLine) {
        String[] values = stringLine.split(";");
        if(values.length < 3) return null;
        String codeGroup = values[0];
        String codeParent = values[1];
        String nameGroup = values[2];
        if(codeGroup.isEmpty()) return null;
        if(nameGroup.isEmpty()) return null;
        ContentValues cvValues = new ContentValues();
        cvValues.put("codeGroup", codeGroup);
        cvValues.put("codeParent", codeParent);
        cvValues.put("nameGroup", nameGroup);
        cvValues.put("isActive", 1);
        return cvValues;
    }

    /**
     * Expects code;name;keys, and all three must be non-empty. The code is put as text; the
     * INTEGER column's affinity stores numeric text as a number.
     */
    ContentValues getValuesFromKeyWords(String stringLine) {
        String[] values = stringLine.split(";");
        if(values.length < 3) return null;
        String codeKeyWord = values[0];
        String nameKeyWord = values[1];
        String contKeyWord = values[2];
        if(codeKeyWord.isEmpty()) return null;
        if(nameKeyWord.isEmpty()) return null;
        if(contKeyWord.isEmpty()) return null;
        ContentValues cvValues = new ContentValues();
        cvValues.put("codeKeyWord", codeKeyWord);
        cvValues.put("nameKeyWord", nameKeyWord);
        cvValues.put("sostavKeys", contKeyWord);
        cvValues.put("isActive", 1);
        return cvValues;
    }

    ContentValues getValuesFromPodr(String stringLine) {
        String[] values = stringLine.split(";");
        // The rejected line is logged in full to help find it in sprOtdel.
        if (values.length < 4) {
            LOG.debug(infoMarker, "numParams not equal to format numParams = " + String.valueOf(values.length));
            LOG.debug(infoMarker, "bad line = " + stringLine);
            return null;
        }
        String id = values[0];
        String name = values[1];
        String cassaNum = values[2];
        String shortName = values[3];
        if(id.isEmpty()) return null;
        if(name.isEmpty()) return null;
        // An empty cash register number or short name falls back to the podr code. For example,
        // 3;Shop;;S gives cassaPodrNum "3". String.split drops trailing empty fields, so an empty
        // last field shortens the line instead.
        if(cassaNum.isEmpty()) cassaNum = id;
        if(shortName.isEmpty()) shortName = id;
        ContentValues cvValues = new ContentValues();
        cvValues.put("codePodr", id);
        cvValues.put("namePodr", name);
        cvValues.put("cassaPodrNum", cassaNum);
        cvValues.put("shortNamePodr", shortName);
        cvValues.put("isActive", 1);
        return cvValues;
    }

    /**
     * Format 1 accepts 14 to 19 fields and format 2 at least 20. Any other format fails because
     * iNumParams stays 0. For example, 16 fields pass for format 1 but fail for format 2.
     */
    private boolean formatIsGood(int numParams, int impFormat) {
        int iNumParams = 0;
        switch(impFormat) {
            case 1:
                iNumParams = 14;
                if(numParams < iNumParams || numParams > 19) {
                    LOG.debug(infoMarker, "numParams not equal to format iNumParams = " + String.valueOf(iNumParams) + " str parts length = " + String.valueOf(numParams));
                    return false;
                }
                break;
            case 2:
                iNumParams = 20;
                if(numParams < iNumParams) {
                    LOG.debug(infoMarker, "numParams not equal to format iNumParams = " + String.valueOf(iNumParams) + " str parts length = " + String.valueOf(numParams));
                    return false;
                }
                break;
        }
        // Reached by formats other than 1 and 2, which never set iNumParams.
        if(iNumParams == 0) return false;
        return true;
    }

    ContentValues getValuesFromTovary(String stringLine) {
        // ImpFormat comes from the shared program parameters. A missing or non-numeric value
        // throws here, and the exception ends the read loop in fillDataTable.
        int impFormat = Integer.valueOf(FullScrMain.progParams.get("ImpFormat"));
        // Format 0 rejects every goods line, so the goods table is left empty.
        if (impFormat == 0) return null;
        String[] values = stringLine.split(";");
        // The field-count check guarantees that every column index used below exists: up to 12 for
        // format 1 and up to 19 for format 2.
        if (!formatIsGood(values.length, impFormat)) return null;
        // A line is never loaded without a PLU code in the first field.
        if(values[0].isEmpty()) return null; //не загружаем без кода ПЛУ
        TovarInBaseClass tibc = new TovarInBaseClass();
        if(impFormat == 1) {    //формат загрузки 1
            try {
                tibc.idCmd = Integer.valueOf(values[0]);
            } catch (Exception e) {
                LOG.debug(infoMarker, "getValuesFromTovaryForTovary strToInt exception in codePlu");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                tibc.idCmd = 0;
            }
            if(tibc.idCmd == 0) return null;
            // Format 1 columns: 0 PLU, 1 barcode, 2 full name, 3 name for the cash register, 4
            // sale price, 6 unit, 7 weight flag, 9 max discount, 10 tax code, 11 price-list code,
            // 12 group.
            tibc.bcdTov = values[1];
            tibc.nameTov = values[2];
            tibc.cassaNameTov = values[3];
            if(!values[4].isEmpty()) {
                try {
                    // Prices pass through UtilHelper.makeDelimiterTochka before Float.valueOf. An
                    // unparsable price is logged and stored as 0.
                    tibc.lastPriceS = Float.valueOf(UtilHelper.makeDelimiterTochka(values[4]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in lastPriceS");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    tibc.lastPriceS = 0;
                }
            } else {
                tibc.lastPriceS = 0;
            }
            // Format 1 has a single price, so the purchase price copies the sale price.
            tibc.lastPriceZ = tibc.lastPriceS;
            // An empty unit field keeps the unit that the new TovarInBaseClass object starts with.
            if(!values[6].isEmpty())
                tibc.edIzm = values[6];
            if(!values[7].isEmpty()) {
                // Only the exact text "1" sets the weight flag; any other value clears it.
                if (values[7].equals("1")) {
                    tibc.wFlag=1;
                } else {
                    tibc.wFlag=0;
                }
            } else {
                tibc.wFlag=0;
            }
            if(!values[9].isEmpty()) {
                try {
                    tibc.maxCmdPrSkidki = Float.valueOf(UtilHelper.makeDelimiterTochka(values[9]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in maxCmdPrSkidki");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    tibc.maxCmdPrSkidki = 0;
                }
            } else {
                tibc.maxCmdPrSkidki = 0;
            }
            if(!values[10].isEmpty()) {
                try {
                    tibc.codeNGSale = Integer.valueOf(values[10]);
                } catch (Exception e) {
                    tibc.codeNGSale = 0;
                    LOG.debug(infoMarker, "getValuesFromTovary strToInt exception in codeNGSale");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } else {
                tibc.codeNGSale = 0;
            }
            // codeNG always equals codeNGSale after parsing, in both formats.
            tibc.codeNG = tibc.codeNGSale;
            if(!values[11].isEmpty()) {
                tibc.preiskCodeCmd = values[11];
            } else {
                tibc.preiskCodeCmd = "";
            }
            if(!values[12].isEmpty()) {
                tibc.groupTov = values[12];
            } else {
                // An empty group field puts the item in group "1"; format 2 does the same.
                tibc.groupTov = "1";
            }
        }
        if(impFormat == 2) {    //формат загрузки 2
            try {
                tibc.idCmd = Integer.valueOf(values[0]);
            } catch (Exception e) {
                LOG.debug(infoMarker, "getValuesFromTovary format = 2 strToInt exception in codePlu");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                tibc.idCmd = 0;
            }
            if(tibc.idCmd == 0) return null;
            // Format 2 columns: 0 PLU, 1 name, used for both names, 2 barcode, 5 purchase price, 6
            // sale price, 13 minimum stock, 15 tax code, 17 max discount, 19 group.
            tibc.nameTov = values[1];
            tibc.cassaNameTov = values[1];
            tibc.bcdTov = values[2];
            if(!values[5].isEmpty()) {
                try {
                    tibc.lastPriceZ = Float.valueOf(UtilHelper.makeDelimiterTochka(values[5]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in lastPriceZ");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    tibc.lastPriceZ = 0;
                }
            } else {
                tibc.lastPriceZ = 0;
            }
            if(!values[6].isEmpty()) {
                try {
                    tibc.lastPriceS = Float.valueOf(UtilHelper.makeDelimiterTochka(values[6]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in lastPriceS");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    tibc.lastPriceS = 0;
                }
            } else {
                tibc.lastPriceS = 0;
            }
            if(!values[13].isEmpty()) {
                try {
                    tibc.minRest = Float.valueOf(UtilHelper.makeDelimiterTochka(values[13]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in minRest");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    tibc.minRest = 0;
                }
            } else {
                tibc.minRest = 0;
            }
            if(!values[15].isEmpty()) {
                try {
                    tibc.codeNGSale = Integer.valueOf(values[15]);
                } catch (Exception e) {
                    tibc.codeNGSale = 0;
                    LOG.debug(infoMarker, "getValuesFromTovary strToInt exception in codeNGSale");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } else {
                tibc.codeNGSale = 0;
            }
            tibc.codeNG = tibc.codeNGSale;
            if(!values[17].isEmpty()) {
                try {
                    // When this parse fails, maxCmdPrSkidki keeps its starting value instead of
                    // being reset to 0 as the other fields are.
                    tibc.maxCmdPrSkidki = Float.valueOf(UtilHelper.makeDelimiterTochka(values[17]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromTovary strToFloat exception in maxCmdPrSkidki");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } else {
                tibc.maxCmdPrSkidki = 0;
            }
            if(!values[19].isEmpty()) {
                tibc.groupTov = values[19];
            } else {
                tibc.groupTov = "1";
            }
        }
        // Country, maker and markup are reset to 0 for both formats, whatever the object started
        // with.
        tibc.isActive = 1;
        tibc.idStrana = 0;
        tibc.idProizv = 0;
        tibc.torgNats = 0;
        if(tibc.edIzm.isEmpty()) tibc.edIzm = "";
        // Every column of the tovary table gets a value, so the NOT NULL TEXT columns without
        // defaults are always filled.
        ContentValues cvValues = new ContentValues();
        cvValues.put("codePlu", tibc.idCmd);
        cvValues.put("nameTov", tibc.nameTov);
        cvValues.put("cassaNameTov", tibc.cassaNameTov);
        cvValues.put("bcdTov", tibc.bcdTov);
        cvValues.put("groupTov", tibc.groupTov);
        cvValues.put("edIzm", tibc.edIzm);
        cvValues.put("preiskCodeCmd", tibc.preiskCodeCmd);
        cvValues.put("lastPst", tibc.lastPst);
        cvValues.put("codeStrana", tibc.idStrana);
        cvValues.put("codeProizv", tibc.idProizv);
        cvValues.put("codeAnalogGr", tibc.idAnalogGr);
        cvValues.put("torgNats", tibc.torgNats);
        cvValues.put("lastPriceZ", tibc.lastPriceZ);
        cvValues.put("lastPriceS", tibc.lastPriceS);
        cvValues.put("inPriceFlag", tibc.inPriceFlag);
        cvValues.put("wFlag", tibc.wFlag);
        cvValues.put("srokGFlag", tibc.srokGFlag);
        cvValues.put("vesyFlag", tibc.vesyFlag);
        cvValues.put("isRestricted", tibc.isRestricted);
        cvValues.put("htmlInfo", tibc.htmlInfo);
        cvValues.put("isPriznaki", tibc.isPriznaki);
        cvValues.put("codeNG", tibc.codeNG);
        cvValues.put("codeNGSale", tibc.codeNGSale);
        cvValues.put("codePosHran", tibc.idCodePosHran);
        cvValues.put("numVesov", tibc.numVesov);
        cvValues.put("casPlu", tibc.casPlu);
        cvValues.put("maxCmdPrSkidki", tibc.maxCmdPrSkidki);
        cvValues.put("tekPrSkidki", tibc.tekPrSkidki);
        cvValues.put("deltaSrokG", tibc.deltaSrokG);
        cvValues.put("minRest", tibc.minRest);
        cvValues.put("prSpisanie", tibc.prSpisanie);
        cvValues.put("numLabel", tibc.numLabel);
        cvValues.put("numBrand", tibc.numBrand);
        cvValues.put("volumeBottle", tibc.volumeBottle);
        cvValues.put("krepostAlk", tibc.krepostAlk);
        cvValues.put("code_state_1c", tibc.code_state_1c);
        cvValues.put("isActive", tibc.isActive);
        return cvValues;
    }

    private ContentValues getValuesFromStDoc(String stringLine) {
        // Same ImpFormat and field-count rules as getValuesFromTovary, applied to the same sprTov
        // line.
        int impFormat = Integer.valueOf(FullScrMain.progParams.get("ImpFormat"));
        if (impFormat == 0) return null;
        String[] values = stringLine.split(";");
        if(!formatIsGood(values.length, impFormat)) return null;
        if(values[0].isEmpty()) return null;
        StDocClass sdc = new StDocClass();
        if(impFormat == 1) {    //формат загрузки 1 StDoc
            try {
                sdc.codePlu = Integer.valueOf(values[0]);
            } catch (Exception e) {
                LOG.debug(infoMarker, "getValuesFromForStDoc strToInt exception in codePlu");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                sdc.codePlu = 0;
            }
            if(sdc.codePlu == 0) return null;
            // Format 1 stock columns: 0 PLU, 1 barcode, 4 sale price, 5 remaining quantity, 8 podr
            // number, 11 extra field.
            sdc.realBcd = values[1];
            if(!values[4].isEmpty()) {
                try {
                    sdc.priceSale = Float.valueOf(UtilHelper.makeDelimiterTochka(values[4]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc strToFloat exception in lastPriceS");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.priceSale = 0;
                }
            } else {
                sdc.priceSale = 0;
            }
            // With one price in format 1, the purchase price copies the sale price.
            sdc.priceZak = sdc.priceSale;
            if(!values[5].isEmpty()) {
                try {
                    sdc.kolOstatok = Float.valueOf(UtilHelper.makeDelimiterTochka(values[5]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc strToFloat exception in kolOstatok");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.kolOstatok = 0;
                }
            } else {
                sdc.kolOstatok = 0;
            }
            // Format 1 has one quantity, so the document, arrival and remaining quantities are all
            // set to it.
            sdc.kolDoc = sdc.kolOstatok;
            sdc.kolPrihod = sdc.kolOstatok;
            if(!values[8].isEmpty()) {
                try {
                    sdc.podrNum = Integer.valueOf(values[8]);
                } catch (Exception e) {
                    // A podr number that does not parse becomes 1.
                    sdc.podrNum = 1;
                    LOG.debug(infoMarker, "getValuesFromStDoc strToInt exception in podrNum");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } else {
                try {
                    // An empty podr field takes DefPodrNum. If that parameter is missing, "" +
                    // null gives the text null, which fails to parse, so podrNum becomes 1.
                    sdc.podrNum = Integer.valueOf("" + FullScrMain.progParams.get("DefPodrNum"));
                } catch (Exception e) {
                    sdc.podrNum = 1;
                    LOG.debug(infoMarker, "getValuesFromStDoc strToInt exception in podrNum");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            }
            sdc.dopPole1 = values[11];
        }
        if(impFormat == 2) {    //формат загрузки 2 StDoc
            try {
                sdc.codePlu = Integer.valueOf(values[0]);
            } catch (Exception e) {
                LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToInt exception in codePlu");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                sdc.codePlu = 0;
            }
            if(sdc.codePlu == 0) return null;
            // Format 2 stock columns: 0 PLU, 2 barcode, 3 supplier code, 5 purchase price, 6 sale
            // price, 7 remaining quantity, 8 arrival quantity, 11 extra field, 12 expiry date, 16
            // podr number.
            sdc.realBcd = values[2];
            if(!values[3].isEmpty()) {
                try {
                    sdc.codePst = Integer.valueOf(values[3]);
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToInt exception in codePst");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.codePst = 0;
                }
            } else {
                sdc.codePst = 0;
            }
            if(!values[5].isEmpty()) {
                try {
                    sdc.priceZak = Float.valueOf(UtilHelper.makeDelimiterTochka(values[5]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToFloat exception in priceZ");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.priceZak = 0;
                }
            } else {
                sdc.priceZak = 0;
            }
            if(!values[6].isEmpty()) {
                try {
                    sdc.priceSale = Float.valueOf(UtilHelper.makeDelimiterTochka(values[6]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToFloat exception in priceS");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.priceSale = 0;
                }
            } else {
                sdc.priceSale = 0;
            }
            if(!values[7].isEmpty()) {
                try {
                    sdc.kolOstatok = Float.valueOf(UtilHelper.makeDelimiterTochka(values[7]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToFloat exception in kolOstatok");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.kolOstatok = 0;
                }
            } else {
                sdc.kolOstatok = 0;
            }
            if(!values[8].isEmpty()) {
                try {
                    sdc.kolPrihod = Float.valueOf(UtilHelper.makeDelimiterTochka(values[8]));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "getValuesFromStDoc format = 2 strToFloat exception in kolPrihod");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    sdc.kolPrihod = 0;
                }
            } else {
                sdc.kolPrihod = 0;
            }
            sdc.dopPole1 = values[11];
            if(!values[12].isEmpty()) {
                // The expiry date is converted by DateHelper.convertDateStrToSqlStr only when
                // present. Otherwise srokG keeps the value the new StDocClass object starts with.
                sdc.srokG = DateHelper.convertDateStrToSqlStr(values[12]);
            }
            if(!values[16].isEmpty()) {
                try {
                    sdc.podrNum = Integer.valueOf(values[16]);
                } catch (Exception e) {
                    sdc.podrNum = 1;
                    LOG.debug(infoMarker, "getValuesFromTovary format = 2 strToInt exception in podrNum");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            } else {
                try {
                    sdc.podrNum = Integer.valueOf("" + FullScrMain.progParams.get("DefPodrNum"));
                } catch (Exception e) {
                    sdc.podrNum = 1;
                    LOG.debug(infoMarker, "getValuesFromTovary format = 2 strToInt exception in podrNum");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
            }
        }
        // The document quantity follows the arrival quantity. In format 1 both already equal the
        // remaining quantity.
        sdc.kolDoc = sdc.kolPrihod;
        // Every sum uses the remaining quantity, not the arrival quantity. For example, sale price
        // 12.5 with 4 remaining gives sumSale 50.0. priceIzg is never read from the file, so
        // sumIzg uses its starting value.
        sdc.sumIzg = sdc.priceIzg * sdc.kolOstatok;
        sdc.sumZak = sdc.priceZak * sdc.kolOstatok;
        sdc.sumSale = sdc.priceSale * sdc.kolOstatok;
        // Each loaded stock row gets the fixed status 15 and an arrival date from
        // DateHelper.getDateStringOnType(1).
        sdc.statusStDoc = 15;
        sdc.datePrih = DateHelper.getDateStringOnType(1);
        sdc.isActive = 1;
        // _id is not put, so SQLite assigns a new row id on each insert.
        ContentValues cvValues = new ContentValues();
        cvValues.put("codeHead", sdc.codeHead);
        cvValues.put("codePlu", sdc.codePlu);
        cvValues.put("priceIzg", sdc.priceIzg);
        cvValues.put("priceZak", sdc.priceZak);
        cvValues.put("priceSale", sdc.priceSale);
        cvValues.put("sumIzg", sdc.sumIzg);
        cvValues.put("sumZak", sdc.sumZak);
        cvValues.put("sumSale", sdc.sumSale);
        cvValues.put("kolDoc", sdc.kolDoc);
        cvValues.put("kolPrihod", sdc.kolPrihod);
        cvValues.put("kolOstatok", sdc.kolOstatok);
        cvValues.put("podrNum", sdc.podrNum);
        cvValues.put("statusStDoc", sdc.statusStDoc);
        cvValues.put("dopPole1", sdc.dopPole1);
        cvValues.put("srokG", sdc.srokG);
        cvValues.put("shemaSkidki", sdc.shemaSkidki);
        cvValues.put("maxPrSkidki", sdc.maxPrSkidki);
        cvValues.put("datePrih", sdc.datePrih);
        cvValues.put("codePst", sdc.codePst);
        cvValues.put("realBcd", sdc.realBcd);
        cvValues.put("sumNdsZ", sdc.sumNdsZ);
        cvValues.put("sumNdsS", sdc.sumNdsS);
        cvValues.put("typeRNds", sdc.typeRNds);
        cvValues.put("bigBaseCode", sdc.bigBaseCode);
        cvValues.put("partyConnect", sdc.partyConnect);
        cvValues.put("shemaRestr", sdc.shemaRestr);
        cvValues.put("posInNakl", sdc.posInNakl);
        cvValues.put("isActive", sdc.isActive);
        return cvValues;
    }

}
