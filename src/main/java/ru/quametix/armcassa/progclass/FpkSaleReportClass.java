/*
 * Holds one row of numbers in typed form: PLU, two double amounts, two int counts and a group
 * string. updateFpkParamsOnStr fills it from a FpkSaleReportFormatClass whose fields are all
 * strings, so that holder has to be filled first, for example by its getParamsFromStrLine. Each
 * field is converted separately, so one bad value does not stop the others from being set.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class FpkSaleReportClass
{
	private static String             infoMarkerText   = "Info";
	private static String             noteMarkerText   = "NOTE!";

	private static Marker             infoMarker       = MarkerFactory.getMarker(infoMarkerText);
	private static Marker             noteMarker       = MarkerFactory.getMarker(noteMarkerText);

	private static Logger             LOG                = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.FpkSaleReportClass");

	public int    plu               = 0;
	public double summaNal          = 0.0;
	public int    kolPrNal          = 0;
	public double summaBeznal       = 0.0;
	public int    kolPrBezNal       = 0;
	public String groupTov          = "";

	/**
	 * Each numeric field goes through UtilHelper with 0 or 0.0 as the default argument and a label
	 * naming the method and the field.
	 */
	public void updateFpkParamsOnStr(FpkSaleReportFormatClass fsrfc)
	{
		plu                = UtilHelper.getIntValueOnStringWithDef(fsrfc.p1Plu,0,"updateFpkParamsOnStr plu");             
    	summaNal           = UtilHelper.getDoubleValueOnStringWithDef(fsrfc.p2SummaNal,0.0,"updateFpkParamsOnStr summaNal");          
    	kolPrNal           = UtilHelper.getIntValueOnStringWithDef(fsrfc.p3KolPrNal,0,"updateFpkParamsOnStr kolPrNal");          
    	summaBeznal        = UtilHelper.getDoubleValueOnStringWithDef(fsrfc.p4SummaBeznal,0.0,"updateFpkParamsOnStr summaBeznal");       
    	kolPrBezNal        = UtilHelper.getIntValueOnStringWithDef(fsrfc.p5KolPrBezNal,0,"updateFpkParamsOnStr kolPrBeznal");      
    	// groupTov takes the same String reference without any conversion, so it keeps whatever
    	// text the source holds, including an empty string.
    	groupTov           = fsrfc.p6GroupTov;
	}

}
