package ru.quametix.armcassa.dataModule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class DbTKeyWords {
    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(3).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DbTKeyWords");

    private static SysDbHelper mSysDbHelper;

    // перезагрузка таблицы keywords из нового файла справочника, как при импорте кассиров:
    // все записи помечаются неактивными, файл загружается с заменой, неактивные удаляются
    public static int importKeyWords(Context context) {
        mSysDbHelper = new SysDbHelper( context );
        SQLiteDatabase db = mSysDbHelper.getWritableDatabase();
        if ( db == null ) {
            LOG.debug(infoMarker, "importKeyWords SysDb connect error");
            return 0;
        }
        int retVal = 0;
        ContentValues values = new ContentValues();
        values.put( "isActive", Integer.valueOf( 0 ) );
        try {
            db.update( "keywords", values, null, null );
            retVal = mSysDbHelper.fillDataTable( db, "keywords", true );
            if ( retVal > 0 ) {
                int delCount = db.delete( "keywords", "isActive" + DbHelper.S_RAVNO + " ?", new String[] { "0" } );
                LOG.debug(infoMarker, "importKeyWords rows deleted = " + String.valueOf( delCount ) );
            }
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "importKeyWords SysDb exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        try {
            db.close();
        } catch ( Exception e ) {
            LOG.debug(infoMarker, "importKeyWords SysDb close exception");
        }
        mSysDbHelper = null;
        return retVal;
    }

}
