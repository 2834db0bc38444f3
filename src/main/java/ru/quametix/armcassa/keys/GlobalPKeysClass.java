package ru.quametix.armcassa.keys;

// ключи для bundle GlobalP
// статические переменные
public class GlobalPKeysClass
{
   /**
    * Values equal field names and are final static, so they are copied into callers. Change a
    * value only together with recompiling its users.
    */
   public static final String transNumber = "transNumber";
   public static final String numCheck = "numCheck";                    // номер чека
   public static final String reportNum = "reportNum";
   /**
    * Same string as CheckInfoKeysClass.nameKassira, so the two must not share one bundle or one
    * value replaces the other.
    */
   public static final String nameKassira = "nameKassira";
   public static final String pwdKassira = "pwdKassira";
   public static final String summNal = "summNal";
   public static final String summBeznal = "summBeznal";
   public static final String summTov = "summTov";
   public static final String summDeneg = "summDeneg";
   public static final String numGoodChNal = "numGoodChNal";   // счетчик чеков для перевода в отпускной (сколько подряд нормальных чеков напечаталось)
   public static final String numGoodChKomb = "numGoodChKomb"; // счетчик чеков для перевода в отпускной (сколько подряд комбинированых чеков напечаталось)
   public static final String numGoodChBezNal = "numGoodChBezNal"; // счетчик чеков для перевода в отпускной (сколько подряд безналичных чеков напечаталось)
   public static final String isAdmin = "isAdmin";                              // флаг запуска программы как Администратор
   public static final String cassaShiftNum = "cassaShiftNum";
   public static final String iCashHeadNum = "iCashHeadNum";
   public static final String needToRestartApp = "needToRestartApp";    // нужно ли перезапустить приложение
   public static final String isBeznalAuthDone = "isBeznalAuthDone";    // авторизован ли диалог CreditCard
   public static final String isBeznalNotAuth = "isBeznalNotAuth";      // прошел ли успешно авторизацию безнала (произведена ли без запроса авторизации)
   public static final String checkIsPrinting = "checkIsPrinting";      // находимся ли между началом и концом печати чека?
   public static final String numErrChCount = "numErrChCount";          // найдены ли ошибки при распечтке чеков
   public static final String sumChKkmInKop = "sumChKkmInKop";          // сумма по чекам ККМ на кассе
   public static final String transNumCashDoc = "transNumCashDoc";      // порядковый номер начиная с 1 - в смене
   public static final String smenaNum = "smenaNum";                    // порядковый номер смены
   public static final String dtFirstCheck = "dtFirstCheck";            // дата 1-го чека смены
   public static final String dtLastCheck = "dtLastCheck";              // дата последнего чека смены
   public static final String cassaChNum = "cassaChNum";                // числиться ли касса в чеке
   /**
    * This key and fdNumFromFn hold a document number from different requests. They are stored
    * apart and need not match.
    */
   public static final String fZ54docnumberOnStatus = "fZ54docnumberOnStatus";  // номер последнего ФД (из запроса статуса 54 фз)
   /**
    * An empty value cannot go through Integer.parseInt, which throws NumberFormatException on it,
    * so check for empty first.
    */
   public static final String fdNumFromFn = "fdNumFromFn";              // номер ФД из последнего ответа на запрос к ФН (или пустая строка)
   public static final String numKassira = "numKassira";                // номер кассира, заданный админом или null
}
