/*
 * A public, mutable holder of 17 numeric fields, 16 doubles and one int, all starting at zero. It
 * has no methods, so every total and derived value is computed and written by the code that holds
 * an instance.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class MetricsClass
{
	private static String      infoMarkerText      = "Info";
	private static String      noteMarkerText      = "NOTE!";

	private static Marker      infoMarker          = MarkerFactory.getMarker(infoMarkerText);
	private static Marker      noteMarker          = MarkerFactory.getMarker(noteMarkerText);

	private static Logger      LOG                 = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.MetricsClass");

	/**
	 * The amounts are doubles, so totals built by repeated addition can differ by small fractions
	 * from exact decimal results.
	 */
	public double sumTov                 = 0.0;
	public double sumSkTovPr             = 0.0;
	public double sumSkTovRub            = 0.0;
	/**
	 * numPos is the only int field. quantPos beside it is a double and can hold fractional values.
	 */
	public int    numPos                 = 0;
	public double quantPos               = 0.0;
	public double skPrNaCheck            = 0.0;
	public double sumSkPr                = 0.0;
	public double skRubNaCheck           = 0.0;
	public double sumSkTotal             = 0.0;
	public double sumKOplate             = 0.0;
	public double sdacha                 = 0.0;
	public double realSkidkaSertif       = 0.0;
	public double sumBeznal              = 0.0;
	public double sumBoomCard            = 0.0;

	public double sumNeed3Dis            = 0.0;
	public double skPr3Dis               = 0.0;
	public double curSumBeznal           = 0.0;

}
