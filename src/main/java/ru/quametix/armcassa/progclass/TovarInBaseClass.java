package ru.quametix.armcassa.progclass;

/**
 * Goods record as loaded from the table. idCmd and isActive mirror columns; other numbers start at
 * 0 and texts at empty, except groupTov and inPriceFlag.
 */
public class TovarInBaseClass {
    public int idCmd = 0; //        integer not null primary key autoincrement,
    public String nameTov = "";
    public String bcdTov = "";
    public String cassaNameTov = "";
    public String groupTov = "1";
    public String edIzm = "";
    public String preiskCodeCmd = "";

    public int lastPst = 0;
    public int idStrana = 0;
    public int idProizv = 0;
    public int idAnalogGr = 0;

    public float torgNats = 0;
    public float lastPriceZ = 0;
    public float lastPriceS = 0;

    /**
     * Starts at 1, not at the 0 the comment gives for missing price data, so an object never
     * filled reads as priced below average.
     */
    public int inPriceFlag = 1; //      --1 означает цена в прайсе меньше средней цены продажи, -1 цена в прайсе больше  =0-цена в прайсе и  средняя цена одна (нет данных о цене...)
    public int wFlag = 0;
    public int srokGFlag = 0;
    public int vesyFlag = 0;
    public int isRestricted = 0;
    public int htmlInfo = 0;
    public int isPriznaki = 0;

    public int codeNG = 0; //               -- код группы непродовольственных товаров
    public int codeNGSale = 0; //           -- реальный код группы непродовольственных товаров при продаже в текущей точке продаж
    public int idCodePosHran = 0; //    integer,       --      код рубрики/позиции при хранении

    public int numVesov = 0; //             --  номер весов
    public int casPlu = 0; //                -- plu артикул товара в весах
    public float maxCmdPrSkidki = 0;
    public float tekPrSkidki = 0;
    public float deltaSrokG = 0;
    public float minRest = 0;
    public float prSpisanie = 0; //         -- процент списаний

    public int numLabel = 0;
    public int numBrand = 0;
    public float volumeBottle = 0;
    public float krepostAlk = 0;
    public int code_state_1c = 0;
    /**
     * Default 0 matches the column default.
     */
    public int isActive = 0; //         integer not null default 0
}
