package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class FpkSaleReportFormatClass
{
	private static String             infoMarkerText   = "Info";
	private static String             noteMarkerText   = "NOTE!";

	private static Marker             infoMarker       = MarkerFactory.getMarker(infoMarkerText);
	private static Marker             noteMarker       = MarkerFactory.getMarker(noteMarkerText);

	private static Logger             LOG                = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.FpkSaleReportFormatClass");

	public String p1Plu               = "";
	public String p2SummaNal          = "";
	public String p3KolPrNal          = "";
	public String p4SummaBeznal       = "";
	public String p5KolPrBezNal       = "";
	public String p6GroupTov          = "";

	// возвращает строку всех параметров, каждый завершается разделителем ";"
	public String getRepLineFromAllParams()
	{
		String result = "";
		String resVal = "";
		// The case order fixes the field order and must match getParamsFromStrLine.
		int kolTovPar = 6;
		for(int i = 0; i < kolTovPar; i++)
		{
			switch(i)
			{
			case 0:
				resVal = p1Plu;
				break;
			case 1:
				resVal = p2SummaNal;
				break;
			case 2:
				resVal = p3KolPrNal;
				break;
			case 3:
				resVal = p4SummaBeznal;
				break;
			case 4:
				resVal = p5KolPrBezNal;
				break;
			case 5:
				resVal = p6GroupTov;
				break;
			default:
				resVal = "";
				break;
			}
			// The last field also gets ";", e.g. "5;100.0;2;0.0;0;A;". The reader ignores the
			// empty piece after it, so the line reads back as six fields. A value containing ";" shifts
			// every later field.
			resVal = resVal + ";";
			result = result + resVal;
		}
		return result;
	}

	// в метод передается строка параметров с разделителем ";"
	public void getParamsFromStrLine(String strLine)
	{
		// strLine must not be null. split keeps trailing empty strings, e.g. "5;;;;;" gives six
		// parts.
		String parts[]    = strLine.split(";", -1);
		int    partslen   = parts.length;
		int kolTovPar = 6;
		// A short line is only logged. Fields with no matching part keep their previous values.
		if(partslen < kolTovPar) 
		{
			LOG.error(noteMarker,"getParamsFromStrLine parts.length < " + String.valueOf(kolTovPar) + " len = " + String.valueOf(partslen) + " str = " + strLine);
		}
		// Parts past the sixth are ignored.
		for(int i = 0; i < partslen; i++)
		{
			switch(i)
			{
			case 0:
				p1Plu                 = parts[0];
				break;
			case 1:
				p2SummaNal            = parts[1];
				break;
			case 2:
				p3KolPrNal            = parts[2];
				break;
			case 3:
				p4SummaBeznal         = parts[3];
				break;
			case 4:
				p5KolPrBezNal         = parts[4];
				break;
			case 5:
				p6GroupTov            = parts[5];
				break;
			default:
				break;
			}
		}
		if(partslen > kolTovPar + 1 || (partslen == kolTovPar + 1 && !parts[kolTovPar].isEmpty())) 
		{
			LOG.debug(noteMarker,"getXteParams parts.length > normal! len = " + String.valueOf(partslen));
		}
	}

}
