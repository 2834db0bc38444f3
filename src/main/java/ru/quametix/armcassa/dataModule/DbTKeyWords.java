/*
 * Reloads the keywords table by passing its name to SysDbHelper.reloadTable on a helper built from
 * the given context, and returns that call's int result unchanged. The logger and markers are set
 * up once, when the class first loads.
 */
package ru.quametix.armcassa.dataModule;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class DbTKeyWords {
    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DbTKeyWords");

    private static SysDbHelper mSysDbHelper;

    // перезагрузка таблицы keywords из нового файла справочника (SysDbHelper.reloadTable)
    public static int importKeyWords(Context context) {
        // A new SysDbHelper is made on every call and is not stored in mSysDbHelper.
        return new SysDbHelper( context ).reloadTable( "keywords" );
    }

}
