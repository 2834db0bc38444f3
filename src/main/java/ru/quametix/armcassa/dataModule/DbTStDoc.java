/*
 * Changes the statusStDoc value of rows in the stdoc table in one bulk update. STATUS_OK and
 * STATUS_IMP_ADD give names to two statusStDoc values that callers can pass as the old and new
 * status. As in the operators class, the method assigns a new SysDbHelper to the static field,
 * opens a writable database, runs the update, closes the database and clears the field. Failures
 * are logged, not thrown, and show up as a result of 0.
 */
package ru.quametix.armcassa.dataModule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class DbTStDoc {

    public static final int STATUS_OK = 0;
    public static final int STATUS_IMP_ADD = 15;

    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DbTStDoc");

    private static SysDbHelper mSysDbHelper;

    /**
     * Every row whose statusStDoc equals oldStatus gets newStatus. For oldStatus STATUS_IMP_ADD
     * and newStatus STATUS_OK the effect is statusStDoc = 0 wherever it was 15. Returns the number
     * of rows changed, or 0 when none match, the database does not open or the update throws.
     */
    public static int updateStDocStatusStDoc(Context context, int oldStatus, int newStatus) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 0;
        }
        int retVal = 0;
        ContentValues values = new ContentValues();
        values.put( "statusStDoc", newStatus );
        try {
            retVal = db.update( "stdoc", values,
                    "statusStDoc" + DbHelper.S_RAVNO + " ?",
                    new String[]{Integer.toString(oldStatus)} );
            LOG.debug(infoMarker, "updateStDocStatusStDoc SysDb update statusStDoc rowsUpdated = " + String.valueOf( retVal ) );
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "updateStDocStatusStDoc SysDb update statusStDoc exception");
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "updateStDocStatusStDoc SysDb close error");
        }
        mSysDbHelper = null;
        return retVal;
    }

}
