package ru.quametix.armcassa.progclass;

/**
 * Check and command type codes, numbered from 1; no code is 0. Each value equals the id in its
 * trailing comment, so renumbering one breaks that match.
 */
public class XteCheckTypes {
    public static final int SALE = 1; // <SALE id=\"1\" name=\"Продажа\"/>
    public static final int RETURN = 2; // <RETURN id=\"2\" name=\"Возврат\"/>
    public static final int XREPORT = 3; // <XREPORT id=\"3\" name=\"X-отчет\"/>
    public static final int ZREPORT = 4; // <ZREPORT id=\"4\" name=\"Z-отчет\"/>
    public static final int PRIHORDER = 5; // <PRIHORDER id=\"5\" name=\"Приходный кассовый ордер\"/>
    public static final int RASHORDER = 6; // <RASHORDER id=\"6\" name=\"Расходный кассовый ордер\"/>
    public static final int DETINFOREPORTS = 7; // <DETINFOREPORTS id=\"7\" name=\"Состояние расчетов\"/>
    public static final int XOTDELREPORTS = 8; // <XOTDELREPORTS id=\"8\" name=\"X-отчет по отделам\"/>
    public static final int OPENDRAWER = 9; // <OPENDRAWER id=\"9\" name=\"Открыть ящик\"/>
    public static final int TEXTDOC = 10; // <TEXTDOC id=\"10\" name=\"Печать текстового документа\"/>
    public static final int PODKLDOC = 11; // <PODKLDOC id=\"11\" name=\"Подкладной документ\"/>
    public static final int REPKASSIR = 12; // <REPKASSIR id=\"12\" name=\"Отчет по кассирам\"/>
    public static final int CLOSEPROG = 13; // <CLOSEPROG id=\"13\" name=\"Выход из программы\"/>
    public static final int POWEROFF = 14; // <POWEROFF id=\"14\" name=\"Выключить компьютер кассы\"/>
    public static final int GETDATETIME = 15; // <GETDATETIME id=\"15\" name=\"Дата/время ККМ\"/>
    public static final int SETDATETIME = 16; // <SETDATETIME id=\"16\" name=\"Корректировка даты/времени ККМ\"/>
    public static final int PRINTTOVCHDECODED = 17; // <PRINTTOVCHDECODED id=\"17\" name=\"Расшифровка товара\"/>
    public static final int GETDATETIMESMENA = 18; // <GETDATETIMESMENA id=\"18\" name=\"Дата/время смены\"/>
    public static final int AUTOOTMENA = 19; // <AUTOOTMENA id=\"19\" name=\"Отмена последней операции\"/>
    /**
     * Numbers 20, 22 and 23 are only reserved, holding their place so the later codes keep their
     * values.
     */
    public static final int REZERV20 = 20; // резерв
    public static final int KKMINFO = 21; // <KKMINFO id=\"21\" name=\"Информация о ККМ\"/>
    public static final int REZERV22 = 22; // резерв
    public static final int REZERV23 = 23; // резерв
    public static final int SHOWMSG = 24; // <SHOWMSG id=\"24\" name=\"Выдать сообщение\"/>
    public static final int TRAYSHOW = 25; // <TRAYSHOW id=\"25\" name=\"Показать  в трее\"/>
    public static final int TRAYHIDE = 26; // <TRAYHIDE id=\"26\" name=\"Скрыть в трее\"/>
    public static final int POVTORETX = 27; // <POVTORETX id=\"27\" name=\"Повторный ЕТХ\"/>
    public static final int PRINTOTLZREP = 28; // <PRINTOTLZREP id=\"28\" name=\"Напечатать отчет по товарам\"/>
    public static final int OPWORKACTION = 29; // <OPWORKACTION id=\"29\" name=\"Действие с окном\"/>
    public static final int TYPE30 = 30; // <TYPE30 id=\"30\" name=\"тип30\"/>
    public static final int TYPE31 = 31; // <TYPE31 id=\"31\" name=\"Безналичная, ЕТХ + отчет по банковскому терминалу\"/>
    /**
     * From here on the comments give the code name and a description instead of an id, but values
     * still rise by one from the previous code.
     */
    public static final int BEZNALSHOWREPORTS = 32;  // "BEZNALSHOWREPORTS", "ПЕРЕДАЕТ ВХОДНУЮ КОМАНДУ ВНЕШНЕМУ ОБРАБОТЧИКУ + ПОКАЗЫВАЕТ ОТЧЕТЫ ПО ТЕРМИНАЛАМ"
    public static final int BEZNALAVAROTMENA = 33;// "BEZNALAVAROTMENA", "ПЕРЕДАЕТ КОМАНДУ ВНЕШНЕМУ ТЕРМИНАЛУ БАНКОВСКОМУ - БАНКОВСКАЯ АВАРОТМЕНА"
    public static final int BEZNALOTMENAINRETURN = 34;// "BEZNALOTMENAINRETURN", "ПЕРЕДАЕТ КОМАНДУ ВНЕШНЕМУ ТЕРМИНАЛУ БАНКОВСКОМУ - БАНКОВСКАЯ ОТМЕНА В ВОЗВРАТЕ"
    public static final int REPSOSTRASCH = 35;// "REPSOSTRASCH",  отчет о состоянии расчетов  "Получает статус смены и количество не переданных фискальных документов в ОФД".
    public static final int ZAPRKOLNEPDOC = 36;// "ZAPRKOLNEPDOC", Комманда запроса количества непередынных документов.
    public static final int CORRCHPRIHOD = 37;  // "CORRCHPRIHOD", Коррекция прихода.
    public static final int CORRCHRASHOD = 38;  // "CORRCHRASHOD", Коррекция расхода.
    public static final int ZAPRCHFNBYNUM = 39; // "ZAPRCHFNBYNUM", Запрос фискального документа по номеру.
    public static final int ZAPRDATEFIRSTNEPDOC = 40; // "ZAPRDATEFIRSTNEPDOC", Запрос даты первого непереданного документа.
    public static final int ZAPRSTATUS24HOUR = 41; // "ZAPRSTATUS24HOUR", Запрос состояния расчетов (последнюю операцию) 24 часа
    public static final int PRINTOFDDIAGNOSTIC = 42; // "PRINTOFDDIAGNOSTIC", " Печать диагностики соединения с ОФД
    public static final int REPSOSTSCHKKT = 43; // "REPSOSTSCHKKT", " Запрос состояния ККТ.
    public static final int FIOCASSIRCHANGE = 44; // "FIOCASSIRCHANGE", " Изменение ФИО кассира в ККТ.
    public static final int REPSUMSMENA = 45; // "REPSUMSMENA", " Запрос суммы последней смены.
    public static final int SETKKMPARAMS = 46; // "SETKKMPARAMS",
    public static final int OTKRSMPRIN = 47; // "OTKRSMPRIN", Открыть смену.
    public static final int KKMDISCONNECT = 48;  // "KKMDISCONNECT",  Отключить ККМ.
    public static final int KKMCONNECT = 49; // "KKMCONNECT",  Подключить ККМ.
    public static final int KKMCONNECTPARAMS = 50; // "KKMCONNECTPARAMS",  Показать ККМ и её свойства.
    public static final int KKMSHOWDRVPROP = 51; // "KKMSHOWDRVPROP",  Показать драйвер ККМ и его свойства.
    public static final int STOPSERVICESRVCH = 52; // "STOPSERVICESRVCH",  Остановка службы сервис чеков.
    public static final int REPORTS_FROM_SRV_CHEKOV = 53; // "REPORTS_FROM_SRV_CHEKOV",  Отчеты из сервис чеков
    /**
     * Highest code in use; the next free number is 55.
     */
    public static final int KKMDISCONNECT_NO_OTVET = 54;  // "KKMDISCONNECT_NO_OTVET"
}
