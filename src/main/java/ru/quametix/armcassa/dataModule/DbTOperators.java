/*
 * Reads and changes rows of the operators table in the system database: lookup by one column, a
 * password clash check, update, bulk deactivation, delete, maximum code, insert and import. Each
 * method assigns a new SysDbHelper to the shared static mSysDbHelper, opens a writable database,
 * runs one statement, closes any cursor and then the database, and sets the field back to null
 * before returning. Failures are logged and turned into fallback results (null, 0 or a boolean)
 * instead of being thrown. The logger and markers are created once, when the class loads.
 */
package ru.quametix.armcassa.dataModule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class DbTOperators {
    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DbTOperators");

    private static SysDbHelper mSysDbHelper;

    /**
     * Builds SELECT * FROM operators WHERE (column=value) LIMIT 1 with the column chosen by
     * typeFind: 1 codeOperator, 2 nameOperator, 3 passwordOp, 4 isActive, 5 innOperator. Returns
     * an OperatorsClass filled from the first matching row, or null when the database does not
     * open, no row matches or the query throws. With any other typeFind nothing goes between the
     * brackets, rawQuery throws on the empty condition and the result is null.
     */
    public static OperatorsClass getOperatorParams( Context context, int typeFind, String wher ) {
        OperatorsClass oc = null;
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return oc;
        }
        oc = new OperatorsClass();
        String query = DbHelper.S_SELECT_ALL_FROM_PR + "operators" + DbHelper.S_PR_WHERE_SK;
        String[] queryArgs = null;
        switch ( typeFind ) {
            case 1: // Oc.codeOperator = pParam;
                int codeOperator = 0;
                // A wher that is not an integer is logged and leaves codeOperator at 0, so the
                // search still runs as codeOperator=0. For wher "12" the query becomes SELECT *
                // FROM operators WHERE (codeOperator=12) LIMIT 1.
                try {
                    codeOperator = Integer.valueOf( wher );
                } catch ( Exception e ) {
                    LOG.debug(infoMarker, "getOperatorParams select exception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }
                // The parsed int is written into the SQL text itself rather than bound, so
                // queryArgs stays null for this case.
                query = query + "codeOperator" + DbHelper.S_RAVNO + String.valueOf( codeOperator );
                break;
            case 2: // Oc.nameOperator = pParam;
                // Text values go through the ? placeholder and queryArgs, so the value itself
                // never becomes part of the SQL text.
                query = query + "nameOperator" + DbHelper.S_RAVNO + "?";
                queryArgs = new String[] { wher };
                break;
            case 3: // Oc.passwordOp = pParam;
                query = query + "passwordOp" + DbHelper.S_RAVNO + "?";
                queryArgs = new String[] { wher };
                break;
            case 4: // Oc.isActive = Integer.valueOf(pParam);
                query = query + "isActive" + DbHelper.S_RAVNO + "?";
                queryArgs = new String[] { wher };
                break;
            case 5: // Oc.innOp = pParam;
                query = query + "innOperator" + DbHelper.S_RAVNO + "?";
                queryArgs = new String[] { wher };
                break;
        }
        // LIMIT 1 means only the first match is read even when several operators share the value.
        query = query + DbHelper.S_SK_LIMIT_1;
        LOG.debug(infoMarker, "getOperatorParams query = " + query);
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery( query, queryArgs );
            if ( mCursor.getCount() > 0 ) {
                mCursor.moveToFirst();
                // Columns are read by name, and several map to differently named fields: codeProg
                // to idProg, codeSotr to idSotr, innOperator to innOp, statusOpr to
                // statusOperator.
                oc.idOperator = mCursor.getInt( mCursor.getColumnIndex( "_id" ) );
                oc.codeOperator = mCursor.getInt( mCursor.getColumnIndex( "codeOperator" ) );
                oc.idProg = mCursor.getInt( mCursor.getColumnIndex( "codeProg" ) );
                oc.idSotr = mCursor.getInt( mCursor.getColumnIndex( "codeSotr" ) );
                oc.nameOperator = mCursor.getString( mCursor.getColumnIndex( "nameOperator" ) );
                oc.loginOp = mCursor.getString( mCursor.getColumnIndex( "loginOp" ) );
                oc.passwordOp = mCursor.getString( mCursor.getColumnIndex( "passwordOp" ) );
                oc.innOp = mCursor.getString( mCursor.getColumnIndex( "innOperator" ) );
                oc.statusOperator = mCursor.getInt( mCursor.getColumnIndex( "statusOpr" ) );
                oc.isActive = mCursor.getInt(mCursor.getColumnIndex( "isActive" ) );
            } else {
                // No match gives null rather than the empty object made above, so callers test for
                // null to tell found from not found.
                oc = null;
            }
        } catch ( Exception e ) {
            oc = null;
            LOG.debug(infoMarker, "getOperatorParams exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        // The cursor is closed after the try, so it is released both after a read and after an
        // exception; the database is closed last.
        if ( mCursor != null) {
            try {
                mCursor.close();
            } catch ( Exception e ) {
                LOG.debug(infoMarker, "SysDb close cursor error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "SysDb close error");
        }
        mSysDbHelper = null;
        return oc;
    }

    /**
     * Returns true when some operator row has passwordOp equal to pPwd. A positive codeOperator
     * leaves that operator's own row out: for code 5 the query is SELECT _id FROM operators WHERE
     * (passwordOp=?) AND NOT (codeOperator=5). Zero or a negative code checks every row.
     */
    public static boolean checkPwdExists ( Context context, String pPwd, int codeOperator ) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            // A database that does not open answers true, the same as a password already in use.
            return true;
        }
        String sql = DbHelper.S_SELECT_PR + "_id" + DbHelper.S_PR_FROM_PR + "operators" + DbHelper.S_PR_WHERE_SK +
                "passwordOp" + DbHelper.S_RAVNO + "?" + ")";
        if ( codeOperator > 0 ) {
            sql = sql + DbHelper.S_PR_AND_NOT_PR_SK + "codeOperator" + DbHelper.S_RAVNO + String.valueOf( codeOperator ) + ")";
        }
        LOG.debug(infoMarker, "checkPwdExists query = " + sql);
        Cursor mCursor = null;
        boolean retVal = false;
        try {
            mCursor = db.rawQuery( sql, new String[] { pPwd } );
            if ( mCursor.getCount() > 0 ) {
                retVal = true;
            } else {
                retVal =false;
            }
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "checkPwdExists exception (1)");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        if ( mCursor != null) {
            try {
                mCursor.close();
            } catch ( Exception e ) {
                LOG.debug(infoMarker, "checkPwdExists SysDb close cursor error");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "dbSysDb close error");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * Writes nameOperator, passwordOp and statusOpr to every row whose codeOperator equals
     * oc.codeOperator and returns the number of rows changed; other columns, such as isActive and
     * innOperator, keep their values. It returns 0 when no row matches, the database does not open
     * or the update throws.
     */
    public static int updateOperatorParams( Context context, OperatorsClass oc ) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 0;
        }
        int retVal = 0;
        ContentValues values = new ContentValues();
        values.put( "nameOperator", oc.nameOperator );
        values.put( "passwordOp", oc.passwordOp );
        values.put( "statusOpr", oc.statusOperator );
        try {
            retVal = db.update( "operators", values,
                    "codeOperator" + DbHelper.S_RAVNO + " ?",
                    new String[]{Integer.toString(oc.codeOperator)} );
            LOG.debug(infoMarker, "SysDb updateOperators rowsUpdated = " + String.valueOf( retVal ) );
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "SysDb updateOperators exception");
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "updateOperatorParams SysDb close error");
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * With a null where clause the update applies to every row, so afterwards each operator has
     * isActive 0; the count of updated rows is returned.
     */
    public static int setAllOperatorsNotActive(Context context ) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "setAllOperatorsNotActive SysDb connect error");
            return 0;
        }
        int retVal = 0;
        ContentValues values = new ContentValues();
        values.put( "isActive", Integer.valueOf( 0 ) );
        try {
            retVal = db.update( "operators", values, null, null );
            LOG.debug(infoMarker, "setAllOperatorsNotActive SysDb rowsUpdated = " + String.valueOf( retVal ) );
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "setAllOperatorsNotActive SysDb update error");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "setAllOperatorsNotActive SysDb close exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * typeFind picks the condition: 1 deletes by oc.codeOperator and ignores wher, and 2 to 4
     * delete rows whose nameOperator, passwordOp or isActive equals wher. Any other value deletes
     * nothing and returns 0. All matching rows are removed, not just one, and their count is
     * returned.
     */
    public static int deleteOperatorOnParam( Context context, OperatorsClass oc, int typeFind, String wher ) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "deleteOperatorOnParam SysDb connect error");
            return 0;
        }
        int retVal = 0;
        try {
            switch ( typeFind ) {
                case 1: // Oc.codeOperator = pParam;
                    retVal = db.delete( "operators",
                            "codeOperator" + DbHelper.S_RAVNO + " ?",
                            new String[] { Integer.toString(oc.codeOperator) } );
                    break;
                case 2: // Oc.nameOperator = pParam;
                    retVal = db.delete( "operators",
                            "nameOperator" + DbHelper.S_RAVNO + " ?",
                            new String[] { wher } );
                    break;
                case 3: // Oc.passwordOp = pParam;
                    retVal = db.delete( "operators",
                            "passwordOp" + DbHelper.S_RAVNO + " ?",
                            new String[] { wher } );
                    break;
                case 4: // Oc.isActive = Integer.valueOf(pParam);
                    retVal = db.delete( "operators",
                            "isActive" + DbHelper.S_RAVNO + " ?",
                            new String[] { wher } );
                    break;
            }
            LOG.debug(infoMarker, "deleteOperatorOnParam SysDb delete rowsUpdated = " + String.valueOf( retVal ) );
            // oc is read here for every typeFind, so with a null oc cases 2 to 4 have already
            // deleted and keep their count when the exception is caught.
            LOG.debug(infoMarker, "deleteOperatorOnParam SysDb delete codeOperator = " + String.valueOf( oc.codeOperator ) );
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "deleteOperatorOnParam SysDb delete error");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "deleteOperatorOnParam SysDb close error");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * Runs SELECT MAX (codeOperator) AS MaxValue FROM operators and reads the result through the
     * alias in S_MAX_VALUE; with codes 3, 7 and 12 stored it returns 12. It returns 0 when the
     * database does not open or the query throws.
     */
    public static int getMaxCodeOperator(Context context) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 0;
        }
        int retVal = 0;
        String query = DbHelper.S_SEL_MAX_PR_SK + "codeOperator" +
                DbHelper.S_SK_AS_MAX_VAL_PR_FROM_PR + "operators";
        LOG.debug(infoMarker, "getMaxCodeOp query = " + query);
        Cursor c = null;
        try {
            c = db.rawQuery(query,null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                retVal = c.getInt( c.getColumnIndex( DbHelper.S_MAX_VALUE ) );
            }
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "getMaxCodeOperator exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        if ( c != null) {
            try {
                c.close();
            } catch ( Exception e ) {
                LOG.debug(infoMarker, "getMaxCodeOperator close cursor exception");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "getMaxCodeOperator SysDb close exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * Inserts one operator row and returns the row id from SQLiteDatabase.insert, which is -1 when
     * the insert fails without throwing; 0 comes back when the database does not open or insert
     * throws. codeProg is always stored as 28, codeSotr copies codeOperator and loginOp is built
     * from the code, so operator 7 gets login cassir7. oc.idOperator is not written.
     */
    public static long addOperator(Context context, OperatorsClass oc) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 0;
        }
        long retVal = 0;
        ContentValues values = new ContentValues();
        values.put( "codeOperator", oc.codeOperator );
        values.put( "codeProg", 28 );
        values.put( "codeSotr", oc.codeOperator );
        values.put( "nameOperator", oc.nameOperator );
        values.put( "loginOp", "cassir" + String.valueOf( oc.codeOperator ) );
        values.put( "passwordOp", oc.passwordOp );
        values.put( "innOperator", oc.innOp );
        values.put( "statusOpr", oc.statusOperator );
        values.put( "isActive", oc.isActive );
        try {
            retVal = db.insert("operators", null, values);
            LOG.debug(infoMarker, "addOperator SysDb newRowId = " + String.valueOf(retVal));
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "addOperator SysDb insert error");
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "addOperator SysDb close exception");
        }
        mSysDbHelper = null;
        return retVal;
    }

    /**
     * Passes the open database to SysDbHelper.fillDataTable for the operators table and returns
     * its int result, closing the database afterwards; unlike the groups, keywords and podr
     * imports, the connection is opened and closed here.
     */
    public static int importOperators(Context context) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 0;
        }
        int retVal = mSysDbHelper.fillDataTable( db, "operators", true );
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "addOperator SysDb close exception");
        }
        mSysDbHelper = null;
        return retVal;
    }
}
