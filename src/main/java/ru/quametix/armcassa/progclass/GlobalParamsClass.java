package ru.quametix.armcassa.progclass;

/**
 * Mutable public state with no synchronization. Shift, check, report and cashier numbers start at
 * 1, and sums and counters start at 0.
 */
public class GlobalParamsClass
{
	public int     smenaNum                   = 1     ; // номер смены 1
	public int     numCheck                   = 1     ; // номер чека 1
	public int     reportNum                  = 1     ; // номер отчета 1
	public int     numKassira                 = 1     ; // номер кассира 1
	public String  nameKassira                = ""    ; // Имя кассира 1
	public String  pwdKassira                 = ""    ; // пароль кассира 1
	public double  summNal                    = 0.0   ; // сумма наличных средств 1
	public double  summDeneg                  = 0.0   ; // сумма внесенных-выданных денег 1
	public double  summTov                    = 0.0   ; // Сумма проданных товаров 1
	public int     transNumCashDoc            = 0     ; // номер перехода по кассовым документам
	public int     iCashHeadNum               = 0     ; // номер шапки кассовых документов
	public int     transNumber                = 0     ; // номер перехода 1
	public String  dtFirstCheck               = ""    ; // время первого чека 1
	public String  dtLastCheck                = ""    ; // время последнего чека 1
	public boolean isAdmin                    = false ; // true - администратор
	/**
	 * These are two separate flags for non-cash payment, and nothing here keeps them consistent
	 * with each other.
	 */
	public boolean isBeznalNotAuth            = false ; // идет транзакция по оплате по безналу
	public boolean isBeznalAuthDone           = false ; // авторизация по безналу выполнена успешно - можно оплатить
	public boolean showInSale                 = true  ; // надо показывать на локальном РМ или СП
	public boolean needToRestartApp           = false ; // надо перезапустить программу
	public double  summBeznal                 = 0.0   ; // суммы безналичные
	public int     numGoodChNal               = 0     ; // количество проведенных чеков на полную сумму наличными
	public int     numGoodChBezNal            = 0     ; // количество проведенных чеков на полную сумму безналичными
	public int     numGoodChKomb              = 0     ; // количество проведенных чеков комбинированных	
	public int     numErrChCount              = 0     ; // количество проведенных чеков, которые сфискалировались с ошибкой	
	public int     fZ54docnumberOnStatus      = 0     ; // номер документа ФЗ54 из статуса объекта
	public int     cassaShiftNum              = 0     ; // накопитель номеров смен в кассе
	public int     cassaChNum                 = 0     ; // накопитель количества чеков в кассе
	/**
	 * Whole kopecks in a long, unlike the double ruble sums above, e.g. 123.45 is stored as 12345.
	 */
	public long    sumChKkmInKop              = 0     ; // накопитель суммы фискализированных чеков ККМ в копейках
	public boolean checkIsPrinting            = false ; // идет фискализация чека
	public int     fdNumFromFn                = 0     ; // номер фд из кассы
}
