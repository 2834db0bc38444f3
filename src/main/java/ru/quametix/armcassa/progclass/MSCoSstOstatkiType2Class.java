/*
 * Parses one ';'-separated line of 22 positional fields into the string fields p1Plu through
 * p22IsXy. It copies each part that is present by position, logs an error below 22 parts and a
 * debug note above 22, then resets positions 13 to 21 that the line did not reach. The field
 * initializers hold defaults for a fresh object. That includes p1 to p13, which a short line
 * leaves untouched.
 */
package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

public class MSCoSstOstatkiType2Class
{
	private static String             infoMarkerText        = "Info";
	private static String             noteMarkerText        = "NOTE!";

	private static Marker             infoMarker            = MarkerFactory.getMarker(infoMarkerText);
	private static Marker             noteMarker            = MarkerFactory.getMarker(noteMarkerText);

	private static Logger             LOG                   = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.MSCoSstOstatkiType2Class");

	/**
	 * Initial values: p11Ostatok starts at "999", p20GroupTov and p22IsXy start at "1", and the
	 * other numeric-looking fields start at "0". Only the trailing nine fields are restored by the
	 * parser later.
	 */
	public String p1Plu           = "0";
	public String p2NameTovar     = "";
	public String p3Barcode       = "";
	public String p4CodePst       = "0";
	public String p5NamePst       = "";
	public String p6PriceZ        = "0";
	public String p7PriceS        = "0";
	public String p8OstatokPp     = "0";
	public String p9KolvoPp       = "0";
	public String p10DatePp       = "";
	public String p11Ostatok      = "999";
	public String p12Artikul      = "";
	public String p13SrokGodn     = "";
	public String p14MinOst       = "0";
	public String p15NumNaklPp    = "";
	public String p16CodeNgSale   = "0";
	public String p17Otdel        = "";
	public String p18MaxPrSk      = "";
	public String p19CodeBigBase  = "";
	public String p20GroupTov     = "1";
	public String p21MestoHr      = "";
	public String p22IsXy         = "1";

	// в метод передается строка параметров с разделителем ";"
	public void getMSCoSstOstatkiParams(String strLine)
	{
		// split without a limit drops trailing empty strings, so "5;Name;;;" counts as two parts
		// and positions 2 to 21 are treated as absent. A null strLine throws NullPointerException.
		String parts[]    = strLine.split(";");
		int    partslen   = parts.length;
		// The part count is logged at debug level on every call, before the range checks, which
		// helps trace short or long lines.
		LOG.debug(noteMarker,"getMSCoSstOstatkiParams parts.length = " + String.valueOf(partslen));
		if(partslen < 22) 
		{
			LOG.error(noteMarker,"getMSCoSstOstatkiParams parts.length < " + String.valueOf(22) + " len = " + String.valueOf(partslen));
		}
		// Parts past index 21 fall into the default branch and are dropped.
		for(int i = 0; i < partslen; i++)
		{
			switch(i)
			{
			case 0:
				p1Plu          = parts[0];
				break;
			case 1:
				p2NameTovar    = parts[1];
				break;
			case 2:
				p3Barcode      = parts[2];
				break;
			case 3:
				p4CodePst      = parts[3];
				break;
			case 4:
				p5NamePst      = parts[4];
				break;
			case 5:
				p6PriceZ       = parts[5];
				break;
			case 6:
				p7PriceS       = parts[6];
				break;
			case 7:
				p8OstatokPp    = parts[7];
				break;
			case 8:
				p9KolvoPp      = parts[8];
				break;
			case 9:
				p10DatePp      = parts[9];
				break;
			case 10:
				p11Ostatok     = parts[10];
				break;
			case 11:
				p12Artikul     = parts[11];
				break;
			case 12:
				p13SrokGodn    = parts[12];
				break;
			case 13:
				p14MinOst      = parts[13];
				break;
			case 14:
				p15NumNaklPp   = parts[14];
				break;
			case 15:
				p16CodeNgSale  = parts[15];
				break;
			case 16:
				p17Otdel       = parts[16];
				break;
			case 17:
				p18MaxPrSk     = parts[17];
				break;
			case 18:
				p19CodeBigBase = parts[18];
				break;
			case 19:
				p20GroupTov    = parts[19];
				break;
			case 20:
				p21MestoHr     = parts[20];
				break;
			case 21:
				p22IsXy        = parts[21];
				break;
			default:
				break;
			}
		}
		if(partslen > 22) 
		{
			LOG.debug(noteMarker,"getMSCoSstOstatkiParams parts.length > normal! len = " + String.valueOf(partslen));
		}
		// недостающим полям присваиваются значения по умолчанию
		for(int i = partslen; i < 22; i++)
		{
			// These defaults match the field initializers, so a reused object whose last line was
			// longer is reset for positions 13 to 21. Positions 0 to 12 get no reset. Example: a
			// 15-part line sets p16CodeNgSale "0", p20GroupTov "1" and p22IsXy "1", and clears
			// p17Otdel, p18MaxPrSk, p19CodeBigBase and p21MestoHr.
			switch(i)
			{
			case 13:
				p14MinOst          = "0";
				break;
			case 14:
				p15NumNaklPp       = "";
				break;
			case 15:
				p16CodeNgSale      = "0";
				break;
			case 16:
				p17Otdel           = "";
				break;
			case 17:
				p18MaxPrSk         = "";
				break;
			case 18:
				p19CodeBigBase     = "";
				break;
			case 19:
				p20GroupTov        = "1";
				break;
			case 20:
				p21MestoHr         = "";
				break;
			case 21:
				p22IsXy            = "1";
				break;
			default:
				break;
			}
		}
	}

}
