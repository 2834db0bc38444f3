/*
 * Sets up static logging only. When the class first loads, its static initialisers build two SLF4J
 * markers and a logger through LogbackConfig.configure. The log directory comes from the SD-card
 * log folder and is given a trailing delimiter.
 */
package ru.quametix.armcassa;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.dataModule.SysDbHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

/**
 * Only static logging setup. The log directory from FileHelper.getDirSdPath(FileHelper.DirLog) is resolved once,
 * when the class first loads.
 */
public class SysDbFunctions {
    private static SysDbHelper mSysDbHelper;

    /**
     * Static initialisers run in textual order, so these name strings must stay above the markers
     * built from them.
     */
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * The directory path goes through checkForLastDelimiterPath before it is passed on. The
     * remaining arguments are passed to LogbackConfig.configure as given.
     */
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa", "1MB", "r.m.a.SysDbFunctions");

}
