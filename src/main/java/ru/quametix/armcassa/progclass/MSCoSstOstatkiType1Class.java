/*
 * Parses one ';'-separated line of 14 positional fields into the string fields p1Plu through
 * p14TovarOrGr. getMSCoSstOstatkiParams copies every part that is present by position. It logs an
 * error when fewer than 14 parts are found and a debug note when there are more. It then gives
 * default values to the positions the line did not reach. All values stay strings, and no number
 * is parsed here.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class MSCoSstOstatkiType1Class
{
	private static String             infoMarkerText        = "Info";
	private static String             noteMarkerText        = "NOTE!";

	private static Marker             infoMarker            = MarkerFactory.getMarker(infoMarkerText);
	private static Marker             noteMarker            = MarkerFactory.getMarker(noteMarkerText);

	private static Logger             LOG                   = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.MSCoSstOstatkiType1Class");

	public String p1Plu           = "";
	public String p2Barcode       = "";
	public String p3NameTovar     = "";
	public String p4NameForCassa  = "";
	public String p5PriceSale     = "";
	public String p6Ostatok       = "";
	public String p7EdIzm         = "";
	public String p8IsXy          = "";
	public String p9Otdel         = "";
	public String p10MaxPrSkidki  = "";
	public String p11CodeNgSale   = "";
	public String p12Articul      = "";
	public String p13CodeGroup    = "";
	public String p14TovarOrGr    = "";

	// в метод передается строка параметров с разделителем ";"
	public void getMSCoSstOstatkiParams(String strLine)
	{
		// split without a limit drops trailing empty strings, so "1;2;;;" yields two parts and
		// positions 2 onward count as missing. An empty line gives one empty part, and a null
		// strLine throws NullPointerException.
		String parts[]    = strLine.split(";");
		int    partslen   = parts.length;
		if(partslen < 14) 
		{
			LOG.error(noteMarker,"getMSCoSstOstatkiParams parts.length < " + String.valueOf(14) + " len = " + String.valueOf(partslen));
		}
		// Parts past index 13 fall into the default branch and are ignored.
		for(int i = 0; i < partslen; i++)
		{
			switch(i)
			{
			case 0:
				p1Plu          = parts[0];
				break;
			case 1:
				p2Barcode      = parts[1];
				break;
			case 2:
				p3NameTovar    = parts[2];
				break;
			case 3:
				p4NameForCassa = parts[3];
				break;
			case 4:
				p5PriceSale    = parts[4];
				break;
			case 5:
				p6Ostatok      = parts[5];
				break;
			case 6:
				p7EdIzm        = parts[6];
				break;
			case 7:
				p8IsXy         = parts[7];
				break;
			case 8:
				p9Otdel        = parts[8];
				break;
			case 9:
				p10MaxPrSkidki = parts[9];
				break;
			case 10:
				p11CodeNgSale  = parts[10];
				break;
			case 11:
				p12Articul     = parts[11];
				break;
			case 12:
				p13CodeGroup   = parts[12];
				break;
			case 13:
				p14TovarOrGr   = parts[13];
				break;
			default:
				break;
			}
		}
		if(partslen > 14) 
		{
			LOG.debug(noteMarker,"getMSCoSstOstatkiParams parts.length > normal! len = " + String.valueOf(partslen));
		}
		// This is logged before defaults are applied, so on a short line p11CodeNgSale shows its
		// value from before the defaults.
		LOG.debug(noteMarker,"getMSCoSstOstatkiParams " + p3NameTovar + " codeNg = " + p11CodeNgSale);
		// недостающим полям присваиваются значения по умолчанию
		for(int i = partslen; i < 14; i++)
		{
			// Only positions 5 to 13 get defaults. With fewer than five parts, p1Plu to
			// p5PriceSale keep their earlier values: empty strings on a fresh object, or the
			// previous call's values on a reused one. Example: a 7-part line sets p8IsXy "0",
			// p11CodeNgSale "0", p13CodeGroup "1" and p14TovarOrGr "0", and clears p9Otdel,
			// p10MaxPrSkidki and p12Articul.
			switch(i)
			{
			case 5:
				p6Ostatok          = "999";
				break;
			case 6:
				p7EdIzm            = "шт.";
				break;
			case 7:
				p8IsXy             = "0";
				break;
			case 8:
				p9Otdel            = "";
				break;
			case 9:
				p10MaxPrSkidki     = "";
				break;
			case 10:
				p11CodeNgSale      = "0";
				break;
			case 11:
				p12Articul         = "";
				break;
			case 12:
				p13CodeGroup       = "1";
				break;
			case 13:
				p14TovarOrGr       = "0";
				break;
			default:
				break;
			}
		}
	}

}
