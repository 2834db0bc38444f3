package ru.quametix.armcassa.progclass;

/**
 * One document line as plain public fields, each commented with the column it mirrors. Numbers
 * default to 0 and texts to empty until loaded.
 */
public class StDocClass {
    public int idStDoc = 0; //         integer not null primary key autoincrement,          -- автоматически - idStdc ++
    public int codeHead = 0; //        integer,   -- код шапки накладной, сотрудника, должника
    public int codePlu = 0; //         integer,
    public float priceIzg = 0; //      real,      --  цена изготовления
    public float priceZak = 0; //      real,      --  цена закупки
    public float priceSale = 0; //     real,      --  цена продажи
    public float sumIzg = 0; //        real,    --  сумма изготовления
    public float sumZak = 0; //        real,    --  сумма закупки
    public float sumSale = 0; //       real,    --  сумма продажи
    public float kolDoc = 0; //        real,    --  количество в накладной, по всем партиям вкупе
    public float kolPrihod = 0; //     real,    --  приход
    public float kolOstatok = 0; //    real,    --  остаток
    public int podrNum = 0; //         integer, --  номер подразделения
    public int statusStDoc = 0; //     integer, --  0,1-текущие документы 0-продажи 1-приходы
    //2-архивные документы 0-продажи 1-приходы
    public String dopPole1 = ""; //    text not null,
    public String srokG = ""; //       text,               --      дата именно для этой партии
    /**
     * maxPrSkidki is read against this scheme: 0 allows no discount, 1 is entered in roubles, 2 in
     * percent.
     */
    public int shemaSkidki = 0; //     integer, --  лимитки на размер скидки =0 нет скидки = 1 ввод рублями = 2 ввод %
    public float maxPrSkidki = 0; //   real,    --  --  предельно допустимая величина скидки
    public String datePrih = ""; //    text,               --     для контроля приходов- задвоений например
    public int codePst = 0; //         integer,
    public String realBcd = ""; //     text,               --  реальный баркод для продажи
    public float sumNdsZ = 0; //       real,          -- сумма НДС для закупки
    public float sumNdsS = 0; //       real,          -- сумма НДС для продажи
    /**
     * Valid values run 0 to 6 per the listing below; 0 means no rate set.
     */
    public int typeRNds = 0; //        integer,       -- тип ставки НДС - 0 не задан ставка 1 - Без НДС,
    // 2- НДС по ставке 0% 3-ндс чек 10%, 4-ндс чек 18%  5-ндс расч. 10%
    // 6-ндс расч 18%
    public String bigBaseCode = ""; //    bigInt,             -- дополнительно, если > int по коду
    public int partyConnect = 0; //    integer, --   привязка партии к плу
    public int shemaRestr = 0;
    public int posInNakl = 0; //       позиция в накладной (в позициях); для синхронизации
    public int isActive = 0; //        integer not null default 0
}
