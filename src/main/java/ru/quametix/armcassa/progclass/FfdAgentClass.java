package ru.quametix.armcassa.progclass;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;

/**
 * Holds agent and supplier tag values as text. Every field starts empty, so an unset tag reads as
 * "" and not null.
 */
public class FfdAgentClass
{
	private static String             infoMarkerText      = "Info";
	private static String             noteMarkerText      = "NOTE!";

	private static Marker             infoMarker          = MarkerFactory.getMarker(infoMarkerText);
	private static Marker             noteMarker          = MarkerFactory.getMarker(noteMarkerText);

	/**
	 * Built during class initialization, so an exception from the path lookup or the logger setup
	 * makes the class fail to load.
	 */
	private static Logger             LOG                 = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.FfdAgentClass");

	public String ffd_1044_PayingAgentOperation       = ""; // тег: 1044 код операции, выполняемой платежным агентом
	public String ffd_1073_PayingAgentPhone           = ""; // тег: 1073 телефоны платежного агента
	public String ffd_1074_ReceivePaymentsOperatorPhone = ""; // тег: 1074 телефоны оператора по приему платежей
	public String ffd_1075_MoneyTransferOperatorPhone  = ""; // тег: 1075 телефоны оператора перевода

	public String ffd_1026_MoneyTransferOperatorName  = ""; // тег: 1026  наименование оператора перевода
	public String ffd_1005_MoneyTransferOperatorAddress = ""; // тег: 1005  адрес оператора перевода
	public String ffd_1016_MoneyTransferOperatorINN   = ""; // тег. 1016  ИНН оператора перевода

	public String ffd_1226_InnPostav                  = ""; // тег.1226	ИНН поставщика
	public String ffd_1225_NaimPostav                 = ""; // тег.1225	Наименование поставщика
	public String ffd_1171_TelPostav                  = ""; // тег.1171	Телефон поставщика

	/**
	 * Copies the agent fields from p29–p35 and the supplier fields from p25–p27 of xtc, so xtc
	 * must not be null. Only the supplier values are logged.
	 */
	public void getAgentInfoFromTovar(XteTovarClass xtc)
	{
	    LOG.debug(infoMarker,"getAgentInfoFromTovar");
	    ffd_1044_PayingAgentOperation         = xtc.p29_1044_PayingAgentOperation        ; // тег: 1044 код операции, выполняемой платежным агентом
	    ffd_1073_PayingAgentPhone             = xtc.p30_1073_PayingAgentPhone            ; // тег: 1073 телефоны платежного агента
	    ffd_1074_ReceivePaymentsOperatorPhone = xtc.p31_1074_ReceivePaymentsOperatorPhone; // тег: 1074 телефоны оператора по приему платежей
	    ffd_1075_MoneyTransferOperatorPhone   = xtc.p32_1075_MoneyTransferOperatorPhone  ; // тег: 1075 телефоны оператора перевода
        ffd_1026_MoneyTransferOperatorName    = xtc.p33_1026_MoneyTransferOperatorName   ; // тег: 1026  наименование оператора перевода
        ffd_1005_MoneyTransferOperatorAddress = xtc.p34_1005_MoneyTransferOperatorAddress; // тег: 1005  адрес оператора перевода
        ffd_1016_MoneyTransferOperatorINN     = xtc.p35_1016_MoneyTransferOperatorINN    ; // тег. 1016  ИНН оператора перевода

        ffd_1226_InnPostav                    = xtc.p25InnPostav1226;   // тег.1226	ИНН поставщика
        ffd_1225_NaimPostav                   = xtc.p26NaimPostav1225;  // тег.1225	Наименование поставщика
        ffd_1171_TelPostav                    = xtc.p27TelPostav1171;   // тег.1171	Телефон поставщика

	    LOG.debug(infoMarker,"getAgentInfoFromTovar ffd_1226_InnPostav = " + ffd_1226_InnPostav);
	    LOG.debug(infoMarker,"getAgentInfoFromTovar ffd_1225_NaimPostav = " + ffd_1225_NaimPostav);
	    LOG.debug(infoMarker,"getAgentInfoFromTovar ffd_1171_TelPostav = " + ffd_1171_TelPostav);
	}
	
	// код агента -> битовая маска признака агента, неизвестный код -> 0
	public static int getAgentCode(int kodAgenta)
	{
	    int res = 0x00;
	    // A code n from 1 to 7 maps to bit 1 << (n-1), e.g. 5 → 0x10 = 16. Each type gets its own
	    // bit, so results can be combined with |. Codes 0, negative or above 7 give 0.
	    switch(kodAgenta)
        {
        case 1: // банковский платежный агент
            res = 1;
            break;
        case 2: // Банковский платежный субагент
            res = 2;
            break;
        case 3: // Платежный агент
            res = 4;
            break;
        case 4: // платежный субагент
            res = 0x08;
            break;
        case 5: // Поверенный
            res = 0x10;
            break;
        case 6: // комиссионер
            res = 0x20;
            break;
        case 7: // другой агент
            res = 0x40;
            break;
        default:
            break;
        }
	    return res;
	}

}
