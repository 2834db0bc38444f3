package ru.quametix.armcassa.dataModule;

import android.provider.BaseColumns;

/**
 * Column names, lengths and index names for the app's SQLite tables. In every entry L_NUMCOLUMNS
 * equals one for _ID plus the number of C_ constants, so adding or removing a column means
 * updating it too.
 */
public final class SysDbContract {
    //интерфейс описания колонок для таблицы подразделений
    public static final class PodrEntry implements BaseColumns{
        public static final String T_NAME = "podr";//наименование таблицы
        //Наименования колонок
        public static final String _IDPODR = _ID;//уникальный код подразделения
        public static final String C_CODEPODR = "codePodr";//код подразделения
        public static final String C_NAMEPODR = "namePodr";//наименование подразделения
        public static final String C_SHORTNAMEPODR = "shortNamePodr";//краткое наименование подразделения
        public static final String C_CASSAPODRNUM = "cassaPodrNum";//номер подразделения для кассы
        /**
         * Every table uses the same "isActive" name, so a query joining two of these tables has to
         * qualify it with T_NAME.
         */
        public static final String C_ISACTIVE = "isActive";//статус активности подразделения
        //Длины колонок
        public static final int L_NUMCOLUMNS = 6;//Количество колонок
        public static final int L_NAMEPODR = 50;//Длина строки наименования подразделения
        public static final int L_SHORTNAMEPODR = 15;//Длина строки краткого наименования подразделения
        //Идентификатор индекса
        public static final String S_INDEX_CODE_PODR = "idx_code_podr";//Индекс по коду подразделения
    }

    //интерфейс описания колонок для таблицы операторов
    public static final class OperatorsEntry implements BaseColumns{
        public static final String T_NAME = "operators";//наименование таблицы
        //Наименования колонок
        public static final String _IDOPERATOR = _ID;//уникальный код оператора
        public static final String C_CODEOPERATOR = "codeOperator";//код оператора
        public static final String C_NAMEOPERATOR = "nameOperator";//наименование оператора
        public static final String C_INNOPERATOR = "innOperator";//ИНН оператора
        public static final String C_LOGINOP = "loginOp";//логин оператора
        public static final String C_PASSWORDOP = "passwordOp";//пароль оператора
        public static final String C_CODESOTR = "codeSotr";//код сотрудника
        public static final String C_CODEPROG = "codeProg";
        public static final String C_STATUSOPERATOR = "statusOpr";//статус оператора
        public static final String C_ISACTIVE = "isActive";//статус активности оператора
        //Длины колонок
        public static final int L_NUMCOLUMNS = 10;//Количество колонок
        public static final int L_NAMEOPERATOR = 50;//маскимальная длина наименования оператора
        public static final int L_INNOPERATOR = 12;//маскимальная длина инн
        public static final int L_LOGINOP = 25;//маскимальная длина логина
        public static final int L_PASSWORDOP = 25;//маскимальная длина пароля
        //Идентификаторы индексов
        public static final String S_INDEX_CODE_OP = "idx_code_operator";//Индекс по коду оператора
    }

    //Дополнительный интерфейс-структура для описания типов поиска оператора по параметрам
    public static final class TypeSelectOperators{
        public static final int BY_CODEOPERATOR = 0x0001;//Значение поиск по коду оператора
        public static final int BY_NAMEOPERATOR = 0x0002;//Значение поиск по имени оператора
        public static final int BY_PASSWORDOP = 0x0003;//Значение поиск по паролю оператора
        public static final int BY_ISACTIVE = 0x0004;//Значение поиск по активности оператора
    }

    //интерфейс описания колонок для таблицы товаров
    public static final class TovaryEntry implements BaseColumns{
        public static final String T_NAME = "tovary";//наименование таблицы
        //Наименования колонок
        public static final String _IDCMD = _ID;
        public static final String C_NUMLABEL = "numLabel";
        /**
         * Same column name as StDocEntry.C_CODEPLU, so it has to be qualified with the table name
         * when both tables are joined.
         */
        public static final String C_CODEPLU = "codePlu";//код товара
        public static final String C_NAMETOV = "nameTov";//наименование товара
        public static final String C_BCDTOV = "bcdTov";//код в формате ШК
        public static final String C_CODESTRANA = "codeStrana";//код страны-производителя
        public static final String C_CODEPROIZV = "codeProizv";//код производителя
        public static final String C_TORGNATS = "torgNats";
        public static final String C_EDIZM = "edIzm";//единица измерения
        public static final String C_MINREST = "minRest";//остаток минимальный
        public static final String C_SROKGFLAG = "srokGFlag";
        public static final String C_NUMBRAND = "numBrand";//код бренда
        public static final String C_NUMVESOV = "numVesov";//код весов
        public static final String C_VESYFLAG = "vesyFlag";
        public static final String C_CODENG = "codeNG";
        public static final String C_KREPOSTALK = "krepostAlk";//крепость для алкоголя
        public static final String C_VOLUMEBOTTLE = "volumeBottle";//объем бутылки
        public static final String C_GROUPTOV = "groupTov";
        public static final String C_WFLAG = "wFlag";
        public static final String C_ISPRIZNAKI = "isPriznaki";
        public static final String C_PRSPISANIE = "prSpisanie";
        public static final String C_ISRESTRICTED = "isRestricted";
        public static final String C_HTMLINFO = "htmlInfo";
        public static final String C_CASPLU = "casPlu";
        public static final String C_ISACTIVE = "isActive";
        public static final String C_CODEPOSHRAN = "codePosHran";
        public static final String C_INPRICEFLAG = "inPriceFlag";
        public static final String C_PREISKCODECMD = "preiskCodeCmd";
        public static final String C_DELTASROKG = "deltaSrokG";
        public static final String C_MAXCMDPRSKIDKI = "maxCmdPrSkidki";//максимальная %% скидка в чеке
        public static final String C_TEKPRSKIDKI = "tekPrSkidki";//текущая %% скидка по товару
        public static final String C_LASTPRICEZ = "lastPriceZ";
        public static final String C_LASTPST = "lastPst";
        public static final String C_LASTPRICES = "lastPriceS";
        public static final String C_CODESTATE1C = "code_state_1c";
        public static final String C_CASSANAMETOV = "cassaNameTov";//наименование товара для печати на чеке
        public static final String C_CODENGSALE = "codeNGSale";
        public static final String C_CODEANALOGGR = "codeAnalogGr";
        //Длины колонок
        public final int L_NUMCOLUMNS = 38;//Количество колонок
        public static final int L_NAMETOV = 128;//Длина строки наименования товара
        /**
         * The receipt name is capped at 40 against 128 for the full name, so a full name longer
         * than 40 does not fit here as is.
         */
        public static final int L_CASSANAMETOV = 40;//Длина строки наименования товара для кассы
        public static final int L_BCDTOV = 13;//Длина строки ШК
        public static final int L_PREISKCODECMD = 20;
        /**
         * Same length as GroupsEntry.L_CODEGROUP and L_CODEPARENT.
         */
        public static final int L_GROUPTOV = 13;//Длина строки с группой товара
        public static final int L_EDIZM = 5;//Длина строки с единицей измерения
        //Идентификаторы индексов
        public static final String S_INDEX_CODE_PLU = "idx_code_plu";//Индекс по коду товара
        public static final String S_INDEX_NAMETOV = "idx_nametov";//Индекс по наименованию товара
    }

    //интерфейс описания колонок для таблицы групп
    public static final class GroupsEntry implements BaseColumns{
        public static final String T_NAME = "groups";//наименование таблицы
        //Наименования колонок
        public static final String _IDGROUP = _ID;//уникальный код группы
        public static final String C_CODEGROUP = "codeGroup";//код группы
        public static final String C_NAMEGROUP = "nameGroup";//наименование группы
        public static final String C_CODEPARENT = "codeParent";//код группы-владельца
        public static final String C_ISACTIVE = "isActive";//активность группы
        //Длины колонок
        public static final int L_NUMCOLUMNS = 5;//Количество колонок
        public static final int L_NAMEGROUP = 100;//Длина строки наименования группы
        public static final int L_CODEGROUP = 13;//Длина строки кода группы
        /**
         * Equal to L_CODEGROUP, since this column holds another group's code.
         */
        public static final int L_CODEPARENT = 13;//Длина строки кода группы-владельца
        //Идентификатор индекса
        public static final String S_INDEX_CODE_GROUP = "idx_code_group";//Индекс по коду группы
    }

    //интерфейс описания колонок для таблицы ключевых слов
    public static final class KeyWordsEntry implements BaseColumns{
        public static final String T_NAME = "keywords";//наименование таблицы
        //Наименования колонок
        public static final String _IDKEYW = _ID;//уникальный код ключевого слова
        public static final String C_CODEKEYWORD = "codeKeyWord";//код ключевого слова
        public static final String C_NAMEKEYWORD = "nameKeyWord";//наименование  ключевого слова
        public static final String C_SOSTAVKEYS = "sostavKeys";//слова состава ключевого слова
        public static final String C_ISACTIVE = "isActive";//активность ключевого слова
        //Длины колонок
        public static final int L_NUMCOLUMNS = 5;//Количество колонок
        public static final int L_NAMEKEYWORD = 50;//Длина строки ключевого слова
        public static final int L_SOSTAVKEYS = 100;//Длина строки с составом ключевого слова
        //Идентификатор индекса
        public static final String S_INDEX_CODE_KEYWORD = "idx_code_keyword";//Индекс по коду ключевого слова
    }


    //интерфейс описания колонок для таблицы прайс-листа
    public static final class StDocEntry implements BaseColumns{
        public static final String T_NAME = "stdoc";//наименование таблицы
        //Наименования колонок
        public static final String _IDCODE = _ID;
        public static final String C_CODEHEAD = "codeHead";//уникальный код головы
        /**
         * Same column name as TovaryEntry.C_CODEPLU.
         */
        public static final String C_CODEPLU = "codePlu";//код ПЛУ
        public static final String C_BIGBASECODE = "bigBaseCode";
        public static final String C_REALBCD = "realBcd";//реальный ШК
        public static final String C_PODRNUM = "podrNum";
        public static final String C_DATEPRIH = "datePrih";//Дата прихода
        public static final String C_POSINNAKL = "posInNakl";//номер строки в накладной
        public static final String C_KOLPRIHOD = "kolPrihod";//приходящее количество
        public static final String C_KOLOSTATOK = "kolOstatok";//остаток на дату
        public static final String C_SHEMARESTR = "shemaRestr";//схема ограничений
        public static final String C_SROKG = "srokG";//срок годности
        public static final String C_PRICEIZG = "priceIzg";//цена изготовителя
        public static final String C_PRICEZAK = "priceZak";//цена закупки
        public static final String C_PRICESALE = "priceSale";//цена продажи
        public static final String C_SUMZAK = "sumZak";//сумма закупки
        public static final String C_SUMSALE = "sumSale";//сумма продажи
        public static final String C_SUMNDSZ = "sumNdsZ";//сумма ндс к закупке
        public static final String C_SUMNDSS = "sumNdsS";//сумма ндс к продаже
        public static final String C_SUMIZG = "sumIzg";
        public static final String C_TYPERNDS = "typeRNds";
        public static final String C_MAXPRSKIDKI = "maxPrSkidki";//максимальная %% скидка
        public static final String C_SHEMASKIDKI = "shemaSkidki";//схема % скидки
        public static final String C_PARTYCONNECT = "partyConnect";//Номер партии
        public static final String C_CODEPST = "codePst";
        public static final String C_KOLDOC = "kolDoc";
        public static final String C_STATUSSTDOC = "statusStDoc";
        public static final String C_DOPPOLE1 = "dopPole1";
        public static final String C_ISACTIVE = "isActive";
        //Длины колонок
        public static final int L_NUMCOLUMNS = 29;//Количество колонок
        public static final int L_BIGBASECODE = 20;//Длина строки big_base_code товара
        public static final int L_DATEPRIH = 19;//Длина строки даты прихода
        public static final int L_DOPPOLE1 = 25;//Длина строки доп поля
        //Идентификаторы индексов
        public static final String S_INDEX_STD_CODE_PLU = "idx_std_code_plu";//Индекс по коду товара
        public static final String S_INDEX_PRICE_SALE = "idx_price_sale";//Индекс по цене товара
    }
}
