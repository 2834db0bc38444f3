/*
 * Holds the constants the program shares: names of preference stores and the keys saved in them,
 * default setting values, folder and file names, colour strings, and the numeric codes for
 * messages, devices, reports, discounts and payment kinds. It also has four static lookups that
 * turn stored numeric codes into Russian display labels. Nothing here keeps state or needs setup,
 * and every field is a static final literal, so Java copies its value into any class that uses it
 * at compile time. The key strings and codes must match values already saved, so renaming or
 * renumbering one changes how existing data is read back.
 */
package ru.quametix.armcassa.progclass;

public class SettingsClass {
    /**
     * A bare file name with no folder part, so where the database file ends up depends on the code
     * that opens it.
     */
    public static final String DATABASE_NAME = "sysdb.db";

    /**
     * Each APP_PREF constant names a separate preferences store. The tag keys below are saved
     * inside these stores, so one key under two different store names gives two independent
     * values.
     */
    public static final String APP_PREFERENCES = "armcassa_settings"; //настройки программы
    public static final String APP_PREF_REGINFO = "armcassa_reginfo"; //информация о регистрации
    public static final String APP_PREF_SELECTED_INFO = "armcassa_selected_info"; //данные выбранной записи из БД
    public static final String APP_PREF_KKMPARAMS = "armcassa_kkm_params"; //параметры кассы
    public static final String APP_PREF_RETURN_INFO = "armcassa_return_info"; //данные для возврата
    public static final String APP_PREF_CHECK_INFO = "armcassa_check_info"; //данные для последнего чека
    public static final String APP_PREF_GL_PARAMS = "armcassa_gl_params"; //глобальные параметры
    public static final String APP_PREF_SCAN_PARAMS = "armcassa_scan_params"; //параметры сканирования
    public static final String APP_PREF_ETK_PARAMS = "armcassa_etk_params"; //параметры этикефонов
    public static final String APP_PREF_METRICS = "armcassa_metrics"; //параметры коэффициентов основного окна
    public static final String APP_PREF_RALMEDEX_PARAMS = "armcassa_ralmedex_params"; //параметры сенди
    public static final String APP_PREF_AZUR_PARAMS = "armcassa_azur_params"; //параметры азура
    public static final String APP_PREF_DOP_PARAMS = "armcassa_dop_params"; //сохраняемые параметры других функций

    //SETTINGS TAG
    final public static String IpAddrToPing = "IpAddrToPing";
    /**
     * Each setting tag's text equals its field name, so a key found in saved settings or an
     * exported settings file can be traced back to its constant. Changing the text leaves values
     * saved under the old key unread.
     */
    final public static String IpNeedToPing = "IpNeedToPing";
    final public static String WwwNeedToPing = "WwwNeedToPing";
    final public static String WwwAddrToPing = "WwwAddrToPing";
    final public static String WwwPortToPing = "WwwPortToPing";
    final public static String UseHashImp = "UseHashImp";
    final public static String ImportSposob = "ImportSposob";
    final public static String ImpPathLocalFolder = "ImpPathLocalFolder";
    final public static String ImpPathFromWww = "ImpPathFromWww";
    final public static String ImpFormat = "ImpFormat";
    final public static String ImpCodePage = "ImpCodePage";
    final public static String ImpLogin = "ImpLogin";
    final public static String ImpPwd = "ImpPwd";
    final public static String PathToServCh  = "PathToServCh";
    final public static String ServChLogin = "ServChLogin";
    final public static String ServChPwd = "ServChPwd";
    final public static String ServChLocalFolder = "ServChLocalFolder";
    final public static String UseServCh = "UseServCh";
    final public static String ServChOtvName = "ServChOtvName";
    final public static String ServChOtvExt = "ServChOtvExt";
    final public static String ServChOtvCodePage = "ServChOtvCodePage";
    final public static String ServChSumInfoResponse = "ServChSumInfoResponse";
    final public static String ExpServChCodePage = "ExpServChCodePage";
    final public static String PathToImpFiles = "PathToImpFiles";
    final public static String PathToLogs = "PathToLogs";
    final public static String LogsLogin = "LogsLogin";
    final public static String LogsPwd = "LogsPwd";
    final public static String SaveLogs = "SaveLogs";
    final public static String ExpLogs = "ExpLogs";
    final public static String MagNum = "MagNum";
    final public static String CassaNum = "CassaNum";
    final public static String NameOrg = "NameOrg";
    final public static String NameTovRubli = "NameTovRubli";
    final public static String SkNoPrNaPr = "SkNoPrNaPr";
    final public static String RubOkr = "RubOkr";
    final public static String KkmRealName = "KkmRealName";
    final public static String MaxSmSave = "MaxSmSave";
    final public static String LevelUstObn = "LevelUstObn";
    final public static String FpkRepSaleEnabled = "FpkRepSaleEnabled";
    final public static String ShowVedPrRep = "ShowVedPrRep";
    final public static String ErrKkmCode = "ErrKkmCode";
    final public static String ErrKkmDescription = "ErrKkmDescription";
    final public static String ScanFlash = "ScanFlash";
    final public static String ScanTolerance = "ScanTolerance";
    final public static String ScanAutoFocus = "ScanAutoFocus";
    final public static String ScanDynamicFocus = "ScanDynamicFocus";
    final public static String EtkEnabled = "EtkEnabled";
    final public static String EtkPluTov = "EtkPluTov";
    final public static String EtkNameTov = "EtkNameTov";
    final public static String RalmedexAllowed = "RalmedexAllowed";
    final public static String RalmedexNumCheka = "RalmedexNumCheka";
    final public static String RalmedexNumShift = "RalmedexNumShift";
    final public static String RalmedexTermNumCheka = "RalmedexTermNumCheka";
    final public static String RalmedexNumSimv = "RalmedexNumSimv";
    final public static String RalmedexSumKOplate = "RalmedexSumKOplate";
    final public static String RalmedexTypeOperation = "RalmedexTypeOperation";
    final public static String AzurNumCheka = "AzurNumCheka";
    final public static String AzurNumShift = "AzurNumShift";
    final public static String AzurNumSimv = "AzurNumSimv";
    final public static String AzurNumErn = "AzurNumErn";
    final public static String AzurSumKOplate = "AzurSumKOplate";
    final public static String AzurTypeOperation = "AzurTypeOperation";
    final public static String TermType = "TermType";
    final public static String TermId = "TermId";
    final public static String ModelKkm = "ModelKkm";
    final public static String DefPodrNum = "DefPodrNum";
    final public static String DefEtkCodeNg = "DefEtkCodeNg";
    final public static String DefEtkPriznakAg = "DefEtkPriznakAg";
    final public static String OrientScrDis = "OrientScrDis";
    final public static String MaxTovLimit = "MaxTovLimit";
    final public static String DefCodeNgSaleRubli = "DefCodeNgSaleRubli";
    final public static String ZakrSmBnDisabled = "ZakrSmBnDisabled";
    final public static String Zebra_BT_Addr = "Zebra_BT_Addr";
    final public static String PrintDocInfo = "PrintDocInfo";
    final public static String LoginOnFio = "LoginOnFio";
    final public static String OtvetNameOnInp = "OtvetNameOnInp";
    final public static String OtdelAllowed = "OtdelAllowed";

    /**
     * The number inside each Etk_ key name matches one DEF_ default further down, for example
     * Etk_1016_MoneyTransferOperatorINN and DEF_1016_MoneyTransferOperatorINN, so a key and its
     * default are paired by that shared number.
     */
    final public static String Etk_1005_MoneyTransferOperatorAddress = "Etk_1005_MoneyTransferOperatorAddress";
    final public static String Etk_1016_MoneyTransferOperatorINN = "Etk_1016_MoneyTransferOperatorINN";
    final public static String Etk_1026_MoneyTransferOperatorName = "Etk_1026_MoneyTransferOperatorName";
    final public static String Etk_1044_PayingAgentOp = "Etk_1044_PayingAgentOp";
    final public static String Etk_1073_PayingAgentPhone = "Etk_1073_PayingAgentPhone";
    final public static String Etk_1074_ReceivePaymentsOperatorPhone = "Etk_1074_ReceivePaymentsOperatorPhone";
    final public static String Etk_1075_MoneyTransferOperatorPhone = "Etk_1075_MoneyTransferOperatorPhone";
    final public static String Etk_1171_TelPostav = "Etk_1171_TelPostav";
    final public static String Etk_1225_NaimPostav = "Etk_1225_NaimPostav";
    final public static String Etk_1226_InnPostav = "Etk_1226_InnPostav";

    final public static String UpdatesPath = "UpdatesPath";
    final public static String EMailSmtp = "EMailSmtp";
    final public static String EMailPort = "EMailPort";
    final public static String EMailFrom = "EMailFrom";
    final public static String EMailTo = "EMailTo";

    //defValues
    final public static String DEF_AZUR_CFG_NAME = "azur.cfg";

    /**
     * Default text for the Etk_ keys above, one constant for each key, matched by the number in
     * the name.
     */
    final public static String DEF_1005_MoneyTransferOperatorAddress = "190000, г. Санкт-Петербург, Большая Морская ул., 29";
    final public static String DEF_1016_MoneyTransferOperatorINN = "7702070139";
    final public static String DEF_1026_MoneyTransferOperatorName = "БАНК ВТБ (ПАО)";
    final public static String DEF_1044_PayingAgentOp = "Опер. платежного агента";
    final public static String DEF_1073_PayingAgentPhone = "+71234567891";
    final public static String DEF_1074_ReceivePaymentsOperatorPhone = "";
    final public static String DEF_1075_MoneyTransferOperatorPhone = "+74957397799";
    final public static String DEF_1171_TelPostav = "+74951234567";
    final public static String DEF_1225_NaimPostav = "Наименование поставщика";
    final public static String DEF_1226_InnPostav = "";

    /**
     * These defaults are numbers kept as strings, so a reader must convert them before doing
     * arithmetic: "50" parses to 50 and "100" to 100. Text that does not parse fails at that
     * conversion step, not here.
     */
    final public static String DEF_TermId = "40000128";
    final public static String DEF_MaxSmSave = "50";
    final public static String DEF_MaxTovLimit = "100";

    public static final int MSCO_PLATFORM_CODE = 3;
    public static final int MSCO_PROGRAM_CODE = 28;

    final public static String LOGS = "Logs";
    /**
     * FILE_REG is a complete file name, while FILE_EXT_REG_INFO starts with a dot and is only a
     * suffix, so a base name "x" plus it gives "x.reg".
     */
    final public static String FILE_REG = "reg.dat"; //файл регистрации
    final public static String FILE_EXT_REG_INFO = ".reg";
    final public static String FILENAME_MAIL_INFO = "mail.dat"; //хранение данных об отправке почты

    final public static String FPK_REPORT_TOV_NAME = "fpk_rep_tov.csv"; //имя файла для сохранения отчета по товару

    //для проверки есть ли интернет
    final public static String DEF_IP_ADDR_TO_PING = "203.0.113.30";
    final public static String DEF_WWW_ADDR_TO_PING = "http://vendor.example";
    /**
     * Port defaults are text, "80" here and "30000" further down, so they need converting before
     * they can be used as a number.
     */
    final public static String DEF_WWW_PORT_TO_PING = "80";
    final public static String DEF_IpAddrToPing = "203.0.113.30";
    final public static String DEF_WwwAddrToPing = "http://203.0.113.124";
    final public static String DEF_WwwPortToPing = "30000";

    /**
     * The exchange paths are written as a host followed by folders joined with '/', with no scheme
     * and no leading slashes. DEF_strImpLocalPath starts with '/' and ends with '/', so a file
     * name can be appended to it directly.
     */
    final public static String DEF_PathToImpFiles = "192.168.0.44/Obmen/Import";
    final public static String DEF_strImpLocalPath = "/storage/sdcard1/Download/MSCo/";
    final public static String DEF_WwwImportFolder = "https://downloads.example/download/armCassa/spr/";
    /**
     * A suffix with a leading dot, appended to a reference file base name: "sprTov" becomes
     * "sprTov.csv".
     */
    final public static String DEF_sprExtForImpSpr = ".csv";

    final public static String DEF_PATH_SRV_CH = "ServCh";
    final public static String DEF_PATH_SRV_CH_LOCAL = "Obmen";
    final public static String DEF_PATH_OBMEN_SRV_CH = "192.168.0.44/Obmen/ServCh";
    /**
     * Base name and suffix kept apart so they can be combined: DEF_OTVET_XTE_NAME plus
     * DEF_OTVET_XTE_EXTENSION gives "a100_d.err". DEF_FILE_XTE_EXTENSION is a second suffix of the
     * same form.
     */
    final public static String DEF_OTVET_XTE_NAME = "a100_d";
    final public static String DEF_OTVET_XTE_EXTENSION = ".err";
    final public static String DEF_FILE_XTE_EXTENSION = ".xte";
    final public static String DEF_PATH_TO_TSI_OBMEN = "TSI_obmen";
    final public static String DEF_PATH_TO_XTE_DEBUG = "XteDebug";

    /**
     * Both download bases end in '/', so a file name can be added straight on: WWW_UPDATES_PATH
     * followed by FILENAME_UPDATE_ARM_CASSA forms the full address of the update package.
     */
    final public static String WWW_UPDATES_PATH = "http://vendor.example/download/armCassa/";
    final public static String WWW_REG_FILES_PATH = "http://vendor.example/download/regFiles/";
    final public static String DEF_EMailSmtp = "smtp.gmail.com";
    /**
     * The mail port default is text, like the ping ports, so it is converted wherever a numeric
     * port is needed.
     */
    final public static String DEF_EMailPort = "465";
    final public static String DEF_EMailFrom = "sender@mail.example";
    final public static String DEF_EMailTo = "support@vendor.example";

    /**
     * Colours are hex strings in two forms. Six digits give #RRGGBB; eight digits give #AARRGGBB,
     * with alpha first. Color_Red3 "#FFF90B1B" therefore has alpha FF (fully opaque) and RGB
     * F90B1B.
     */
    final public static String Color_Red = "#ff3333";
    final public static String Color_Red2 = "#ff0066";
    final public static String Color_Red3 = "#FFF90B1B";
    final public static String Color_BrightBlue = "#0000ff";
    final public static String Color_Green = "#1aff1a";
    final public static String Color_White = "#ffffff";
    final public static String Color_Black = "#000000";
    final public static String Color_Yellow = "#ffff80";
    final public static String Color_Blue = "#FF1045F2";
    final public static String Color_RedLeaps = "#FFCC0000";
    final public static String Color_Malin = "#FFE722D7";
    final public static String Color_Orange = "#FFF1AA05";

    /**
     * A fixed marker string that callers compare against. Changing its text breaks any such
     * comparison on both sides.
     */
    final public static String STR_IMP_OK = "impOk";

    /**
     * Folder names with no separators, so callers join them onto a parent path. DIR_SD_LOGS and
     * LOGS both hold "Logs".
     */
    final public static String DIR_SD = "ArmCassaObmen";
    final public static String DIR_SD_CRASHES = "Crash";
    final public static String DIR_SD_TEMP = "Temp";
    final public static String DIR_SD_FPK = "FPK";
    final public static String DIR_SD_CRM = "CRM";
    final public static String DIR_SD_LOGS = "Logs";
    final public static String DIR_SD_REG = "Reg";

    /**
     * Key names for saved sale-selection state. The first one's text, "SALE_OTBOR_STR_saveStrTov",
     * differs from its field name, so searching saved data by field name will not find it.
     */
    final public static String SALE_OTBOR_saveStrTov = "SALE_OTBOR_STR_saveStrTov";
    final public static String SALE_OTBOR_saveCameraEtkBcd = "SALE_OTBOR_saveCameraEtkBcd";
    final public static String SALE_OTBOR_saveCameraBcd = "SALE_OTBOR_saveCameraBcd";

    /**
     * The version-info file name and the package file name used when checking for and fetching
     * updates from the download base above.
     */
    final public static String FILENAME_VER_ARM_CASSA = "newdata.upd";
    final public static String FILENAME_UPDATE_ARM_CASSA = "ArmCassa_MSCo_release.apk";

    //файлы справочников и их резервные копии
    final public static String FILENAME_SPR_TOV = "sprTov";
    /**
     * Each reference file name is paired with a backup name formed by adding ".rzv": "sprTov"
     * becomes "sprTov.rzv", and "md5sum" becomes "md5sum.rzv".
     */
    final public static String FILENAME_SPR_TOV_RZV = "sprTov.rzv";
    final public static String FILENAME_SPR_CASSIR = "sprCassir";
    final public static String FILENAME_SPR_CASSIR_RZV = "sprCassir.rzv";
    final public static String FILENAME_SPR_GROUPS = "sprGroups";
    final public static String FILENAME_SPR_GROUPS_RZV = "sprGroups.rzv";
    final public static String FILENAME_SPR_KEYWORDS = "sprKeywords";
    final public static String FILENAME_SPR_KEYWORDS_RZV = "sprKeywords.rzv";
    final public static String FILENAME_SPR_OTDEL = "sprOtdel";
    final public static String FILENAME_SPR_OTDEL_RZV = "sprOtdel.rzv";
    final public static String FILENAME_SPR_MD5 = "md5sum";
    final public static String FILENAME_SPR_MD5_RZV = "md5sum.rzv";

    /**
     * Message codes 0 through 33, each used once within this set. The MSG_RALMEDEX_ and MSG_AZUR_
     * sets below reuse the same small numbers, so a code means something only to the receiver that
     * handles its own set. Code 5 means MSG_initSaleKkmDelayed here but
     * MSG_RALMEDEX_GENERATE_NEW_QR_CODE in the next set.
     */
    final public static int MSG_progressDialogDismiss = 0;
    final public static int MSG_makeBtOff = 1;
    final public static int MSG_makeBtOn = 2;
    final public static int MSG_startTimerCheckKkm = 3;
    final public static int MSG_initSaleKkm = 4;
    final public static int MSG_initSaleKkmDelayed = 5;
    final public static int MSG_showMsgTimerTimedOut = 6;
    final public static int MSG_dsplay_color_on_prom_itog = 7;
    final public static int MSG_makeOplata = 8;
    final public static int MSG_showMsgOtkrSm = 9;
    final public static int MSG_getOfdDataType2 = 10;
    final public static int MSG_showDialogOfdData = 11;
    final public static int MSG_checkKkmConnection = 12;
    final public static int MSG_showMsgDisconnecting = 13;
    final public static int MSG_recreateOffTimer = 14;
    final public static int MSG_closeSale = 15;
    final public static int MSG_startKkmTimer = 16;
    final public static int MSG_closeSaleOnZRep = 17;
    final public static int MSG_startTimerNetDiag = 18;
    final public static int MSG_startTimerKkmDisconnectAfterWait = 19;
    final public static int MSG_showProgressDisconnectKkm = 20;
    final public static int MSG_showColorOnButtonCassa = 21;
    final public static int MSG_makeDisconnectKkmAfterWait = 22;
    final public static int MSG_startTimerKkmDag = 23;
    final public static int MSG_showColorOnButtonCassa_0 = 24;
    final public static int MSG_closeSaleOnCassir = 25;
    final public static int MSG_startZakrSmTimer = 26;
    final public static int MSG_disableOrientSensor = 27;
    final public static int MSG_printCheck = 28;
    final public static int MSG_makeOplataAfterBn = 29;
    final public static int MSG_showMsgErrKkmCode = 30;
    final public static int MSG_makeProverkaOver24 = 31;
    final public static int MSG_getDtOfKkm = 32;
    final public static int MSG_readInputBcdStr = 33;

    /**
     * A separate message set numbered 0 through 13 with no gaps, for the RALMEDEX flow.
     */
    final public static int MSG_RALMEDEX_INIT_API = 0;
    final public static int MSG_RALMEDEX_INIT_TERM_PARAMS = 1;
    final public static int MSG_RALMEDEX_GET_TERM_SETTINGS = 2;
    final public static int MSG_RALMEDEX_GET_TERM_PARAMS_FROM_PREFS = 3;
    final public static int MSG_RALMEDEX_FINISH = 4;
    final public static int MSG_RALMEDEX_GENERATE_NEW_QR_CODE = 5;
    final public static int MSG_RALMEDEX_SET_ERR_OPLATA = 6;
    final public static int MSG_RALMEDEX_SET_RESULT_TO_SALE = 7;
    final public static int MSG_RALMEDEX_CHECK_ALREADY_PAID = 8;
    final public static int MSG_RALMEDEX_SET_QR_INVISIBLE = 9;
    final public static int MSG_RALMEDEX_ENABLE_SALE_FOR_POVTOR = 10;
    final public static int MSG_RALMEDEX_SET_TEXT_REFUND = 11;
    final public static int MSG_RALMEDEX_SET_TEXT_REVERSE = 12;
    final public static int MSG_RALMEDEX_OPLATA_DO_FINALLY = 13;

    /**
     * The values do not follow declaration order: MSG_AZUR_RETURN_ERR_TO_SALE is 7 and is declared
     * before MSG_AZUR_TASK_DATA_SEND, which is 6. Match these codes by name, never by their
     * position in the list.
     */
    final public static int MSG_AZUR_FINISH = 0;
    final public static int MSG_AZUR_CONNECTING = 1;
    final public static int MSG_AZUR_SENDING = 2;
    final public static int MSG_AZUR_TASK_END_GOOD = 3;
    final public static int MSG_AZUR_TASK_ERROR = 4;
    final public static int MSG_AZUR_RETURN_ERR_TO_SALE = 7;
    final public static int MSG_AZUR_TASK_DATA_SEND = 6;
    final public static int MSG_AZUR_OPERATION = 8;

    /**
     * Limits as doubles: discounts from 0 to 99999.99 as a sum or from 0 to 100 as a percent, and
     * ETK amounts from 100 to 50000. Comparing cents as doubles can round, so callers comparing at
     * the edges (for example exactly 99999.99) depend on how they round.
     */
    final public static double DEF_SK_MIN_SUM = 0;
    final public static double DEF_SK_MAX_SUM = 99999.99;
    final public static double DEF_SK_MIN_PERCENT = 0;
    final public static double DEF_SK_MAX_PERCENT = 100.00;
    final public static double DEF_ETK_MAX_SUM = 50000.00;
    final public static double DEF_ETK_MIN_SUM = 100.00;

    /**
     * Toast colour selectors numbered 1 to 5 and written in hex; 0 is not one of them.
     */
    public static final int TOAST_RED = 0x00000001;
    public static final int TOAST_GREEN = 0x00000002;
    public static final int TOAST_BLUE = 0x00000003;
    public static final int TOAST_YELLOW = 0x00000004;
    public static final int TOAST_ORANGE = 0x00000005;

    /**
     * A preference key and its default value, kept side by side: the key text
     * "ralmedex_server_url" is what gets saved, and RALMEDEX_DEF_SERVER_URL is the fallback
     * address.
     */
    public static final String RALMEDEX_SERVER_URL = "ralmedex_server_url";//url сервера сенди
    public static final String RALMEDEX_DEF_SERVER_URL = "https://pilot.ralmedex.land/";

    public static final String RALMEDEX_ACTIVATION_CODE = "ralmedex_activation_code";
    public static final String RALMEDEX_PRIVATE_KEY = "ralmedex_private_key";

    /**
     * Keys for counters and the last operation, kept between runs. RALMEDEX_LAST_TYPE_OPERATION
     * holds one of the RALMEDEX_OPER_ codes, so its saved number is read with that table.
     */
    public static final String RALMEDEX_TERMINAL_NUMBER = "ralmedex_terminal_number"; //номер терминала
    public static final String RALMEDEX_LAST_NUM_CHECK = "ralmedex_last_num_check"; //номер последнего чека по сенди
    public static final String RALMEDEX_LAST_NUM_SHIFT = "ralmedex_last_num_shift";//номер последней открытой смены
    public static final String RALMEDEX_LAST_NUM_PROG_CHECK = "ralmedex_last_num_prog_check";//номер последнего чека на устройстве;
    public static final String RALMEDEX_LAST_TYPE_OPERATION = "ralmedex_last_type_operation";
    public static final String RALMEDEX_NUM_CHECK_CURRENT = "ralmedex_num_check_current";//номер текущего чека


    /**
     * Operation codes start at 1, and the last operation type is saved under RalmedexTypeOperation.
     * Changing these numbers changes how a saved value is read back.
     */
    public static final int RALMEDEX_OPER_SALE = 1;
    public static final int RALMEDEX_OPER_REVERSAL = 2;
    public static final int RALMEDEX_OPER_REFUND = 3;
    public static final int RALMEDEX_OPER_ZREPORT = 4;

    /**
     * Camera scan modes 0 to 3. CAMERA_TYPE_QR_RALMEDEX lines up in name with the
     * ScanFromCamera_Is_QR_Ralmedex key further down.
     */
    public static final int CAMERA_TYPE_BCD = 0;
    public static final int CAMERA_TYPE_ETK_ADD = 1;
    public static final int CAMERA_TYPE_ETK_Oplata = 2;
    public static final int CAMERA_TYPE_QR_RALMEDEX = 3;

    /**
     * Keys for four separate permission flags. Each is read on its own, so enabling online use
     * does not enable refund or reversal.
     */
    public static final String RALMEDEX_ONLINE_ALLOWED = "ralmedex_online_allowed";
    public static final String RALMEDEX_OFFLINE_ALLOWED = "ralmedex_offline_allowed";
    public static final String RALMEDEX_REFUND_ALLOWED = "ralmedex_refund_allowed";
    public static final String RALMEDEX_REVERSAL_ALLOWED = "ralmedex_reversal_allowed";

    /**
     * The AZUR keys repeat the RALMEDEX pattern of last program check, last shift, last operation
     * type and last check. They add a JSON string key and a terminal id key, and have no
     * current-check key.
     */
    public static final String AZUR_JSON_STR = "azur_json_str";
    public static final String AZUR_TERMINAL_ID = "azur_terminal_id";
    public static final String AZUR_LAST_NUM_PROG_CHECK = "azur_last_num_prog_check";//номер последнего чека на устройстве;
    public static final String AZUR_LAST_NUM_SHIFT = "azur_last_num_shift";
    public static final String AZUR_LAST_TYPE_OPERATION = "azur_last_type_operation";
    public static final String AZUR_LAST_NUM_CHECK = "azur_last_num_check";

    /**
     * Discount kinds run from 1 to 5 with no 0, so a stored 0 matches none of them.
     */
    public static final int SKIDKA_PR_CHECK = 1;
    public static final int SKIDKA_SUM_CHECK = 2;
    public static final int SKIDKA_PR_TOVAR = 3;
    public static final int SKIDKA_SUM_TOVAR = 4;
    public static final int SKIDKA_DIS_CARD = 5;

    /**
     * Report kinds run from 0 to 6 with no gaps. REPORT_VEDOM_SALE takes 0, so an unset int field
     * would read as this report.
     */
    public static final int REPORT_VEDOM_SALE = 0;
    public static final int REPORT_BEZNAL = 1;
    public static final int REPORT_NAL = 2;
    public static final int REPORT_PO_TOVARAM = 3;
    public static final int REPORT_PO_OTMENAM = 4;
    public static final int REPORT_ETK_OPLATA = 5;
    public static final int REPORT_ETK_ADD_BALANCE = 6;


    /**
     * The default allowed-departments text mixes a hyphenated span with single values separated by
     * semicolons. It stays a string, so reading it takes parsing.
     */
    public static final String DEF_strOtdelAllowed = "1-10;12;15";
    /**
     * Default for the EtkPluTov setting, kept as text like the other numeric defaults.
     */
    public static final String DEF_strEtkPluTov = "5000";

    /**
     * Ways of adding goods to a sale: 0 for a free price, then -1 down to -6 for the other
     * sources. Each value is used once, and none is positive.
     */
    public static final int ADD_TOV_SVOB_PRICE = 0;
    public static final int ADD_TOV_ORDERS = -1;
    public static final int ADD_TOV_AFTER_SPR = -2;
    public static final int ADD_TOV_ON_PRICE = -3;
    public static final int ADD_TOV_RUBLI_FORM = -4;
    public static final int ADD_TOV_ETK_POPOLN = -5;
    public static final int ADD_TOV_BARCODE = -6;

    /**
     * An int default, unlike most of the defaults above, which are strings.
     */
    public static final int DEF_LEN_STR_KKM = 32;

    //типы оборудования
    final public static int MODEL_NO_KKM = 0;
    /**
     * Device models numbered 0 to 4. MODEL_NO_KKM is 0, so a model value that was never set reads
     * as no device.
     */
    final public static int MODEL_SHTRIH = 1;
    final public static int MODEL_ATOL = 2;
    final public static int MODEL_ZEBRA = 3;
    final public static int MODEL_SERVER_CH = 4;

    /**
     * Sub-model numbers start again at 0 for each model, so a sub-model value only means something
     * together with its model: 0 is SUB_MODEL_SHTRIH_MOBILE under MODEL_SHTRIH but
     * SUB_MODEL_ATOL_11 under MODEL_ATOL.
     */
    final public static int SUB_MODEL_SHTRIH_MOBILE = 0;
    final public static int SUB_MODEL_SHTRIH_NANO = 1;
    final public static int SUB_MODEL_SHTRIH_AZUR = 2;

    final public static int SUB_MODEL_ATOL_11 = 0;
    final public static int SUB_MODEL_ATOL_15 = 1;

    /**
     * Sub-models for MODEL_SERVER_CH, numbered 0 to 4. They again overlap in value with the other
     * sub-model groups.
     */
    final public static int SUB_MODEL_SERVCH_SHTRIH_57MM = 0;
    final public static int SUB_MODEL_SERVCH_SHTRIH_80MM = 1;
    final public static int SUB_MODEL_SERVCH_ATOL_57MM = 2;
    final public static int SUB_MODEL_SERVCH_ATOL_80MM = 3;
    final public static int SUB_MODEL_SERVCH_SHTRIH_AZUR = 4;

    //типы запрашиваемых данных ККМ
    public static final int KKM_getDocNumber = 1;
    public static final int KKM_getDateFirstDoc = 2;
    public static final int KKM_setPrintDocInfo = 3;
    public static final int KKM_getSerialNumKkm = 4;
    public static final int KKM_getModelKkm = 5;
    public static final int KKM_getCheckConnection = 6;
    public static final int KKM_getDtOfOpenShift = 7;
    public static final int KKM_getDtOfKkm = 8;
    public static final int KKM_getErrKkmDescription = 9;
    public static final int KKM_setErrKkmDescription = 10;

    /**
     * Keys whose text equals their names, used to pass goods-selection state under the SPRTOV and
     * APP_SPRTOV names.
     */
    public static final String SPRTOV_TYPE_OTBOR_EXTRA = "SPRTOV_TYPE_OTBOR_EXTRA";
    public static final String SPRTOV_TOV_OTDEL = "SPRTOV_TOV_OTDEL";
    public static final String SPRTOV_TOV_PRICE = "SPRTOV_TOV_PRICE";
    public static final String APP_SPRTOV_TYPE_OTBOR = "APP_SPRTOV_TYPE_OTBOR";
    public static final String APP_SPRTOV_TOV_OTDEL = "APP_SPRTOV_TOV_OTDEL";
    public static final String APP_SPRTOV_STRING_OTBOR = "APP_SPRTOV_STRING_OTBOR";

    /**
     * The same text that getTypeCassirOnNum returns for 1, so the default admin name and the
     * administrator type label read alike.
     */
    public static final String DefFioForAdmin = "Администратор";
    public static final String DEF_CODE_FOR_FULL_SMENA = "15";

    public static final String ExpNetDiagLog = "ExpNetDiagLog"; //тянуть лог сетевой диагностики

    //дополнительные файлы по сервер чеку
    public static final String FILENAME_DEF_SRV_CH = "otvet.txt";

    public static final String STR_ACTION_CASSIR = "ACTION_OPERATOR";
    public static final String STR_RESULT_CASSIR = "CODE_OPERATOR";
    public static final String LOGIN_PREFIX = "cassir";

    /**
     * Non-cash payment kinds 0 to 4. Codes 3 and 4 carry the RALMEDEX and AZUR names used by the
     * key and message groups above.
     */
    public static final int BEZNAL_TERMINAL = 0;
    public static final int BEZNAL_NO_AUTH = 1;
    public static final int BEZNAL_ETK_CARD = 2;
    public static final int BEZNAL_RALMEDEX = 3;
    public static final int BEZNAL_AZUR = 4;

    /**
     * Reference-file format numbers 1 and 2. No format uses 0.
     */
    public static final int FORMAT_SPR_TOV_MSCO_TYPE1 = 1;
    public static final int FORMAT_SPR_TOV_MSCO_TYPE2 = 2;

    public static final String Etk4DigPriznak = "9643";

    /**
     * Settings exchange uses three separate files: one written on export, one read on import, and
     * a flag file named settings.pls.
     */
    public static final String DEF_SETTINGS_EXPORT_FILE = "settings_of_armCassa.txt"; //настройки приложения -- текстовой файл для экспорта
    public static final String DEF_SETTINGS_IMPORT_FILE = "settings_to_import.txt"; //настройки приложения -- текстовой файл для импорта
    public static final String DEF_SETTINGS_NEED_EXPORT_FILE = "settings.pls"; //флаг необходимости экспорта настроек
    public static final String DEF_PathToLogs = "192.168.0.44/Obmen/Logs";
    /**
     * Base names with no extension, so callers add their own suffix. The general log and the
     * device-exchange log use different bases.
     */
    public static final String LOGS_FILENAME = "armCassa";
    public static final String SHTRIH_LOG_NAME = "armCassaShtrih"; //файл логов обмена со штрихом
    public static final String DEF_ProgFlag = "armCassa.bin";
    public static final String DEF_VER_INFO_NAME = "armCassa.ver";
    public static final String DEF_VER_FIO_NAME = "fio.txt";

    final public static String SHTRIH54 = "Shtrih54";
    final public static String ZEBRA54 = "Zebra54";

    /**
     * Keys for camera-scan options and for returning the scan result. Their text equals the field
     * names.
     */
    final public static String ScanFromCamera_NEED_FLASH = "ScanFromCamera_NEED_FLASH";
    final public static String ScanFromCamera_NEED_AUTOFOCUS = "ScanFromCamera_NEED_AUTOFOCUS";
    final public static String ScanFromCamera_NEED_DynamicFocus = "ScanFromCamera_NEED_DynamicFocus";
    final public static String ScanFromCamera_Result = "ScanFromCamera_Result";
    final public static String ScanFromCamera_Aspect_tolerance = "ScanFromCamera_Aspect_tolerance";
    final public static String ScanFromCamera_Is_ETK = "ScanFromCamera_Is_ETK";
    final public static String ScanFromCamera_Is_QR_Ralmedex = "ScanFromCamera_Is_QR_Ralmedex";
    final public static String ScanFromCamera_ETK_MODE = "ScanFromCamera_ETK_MODE";

    /**
     * Turns a check status number into a Russian label. Values 50 to 57 each have their own text:
     * 52 gives "Закрыт" (closed) and 55 gives "Автоотмена" (auto-cancel). Any other value, such as
     * 0, -1 or 58, returns "Не определено" (undefined). The result is never null.
     */
    public static String getStatusChNameOnNum(int numCh) {
        // Starting with the fallback label means only a matching case replaces it; the default
        // branch just breaks.
        String retStr = "Не определено";
        switch (numCh) {
            case 50:
                retStr = "Пустой чек";
                break;
            case 51:
                retStr = "Регистрация";
                break;
            case 52:
                retStr = "Закрыт";
                break;
            case 53:
                retStr = "Отложен";
                break;
            case 54:
                retStr = "Отменен";
                break;
            case 55:
                retStr = "Автоотмена";
                break;
            case 56:
                retStr = "Отм. был отл.";
                break;
            case 57:
                retStr = "Закр. был отл.";
                break;
            default:
                break;
        }
        return retStr;
    }


    /**
     * Turns a check type number into a label for 1 to 6: 1 gives "Продажа" (sale), 2 "Возврат"
     * (return) and 4 "Закрытие смены" (shift close). Zero, negative numbers and 7 or higher return
     * the fallback "Не определено".
     */
    public static String getTypeChNameOnNum(int numCh) {
        String retStr = "Не определено";
        switch (numCh) {
            case 1:
                retStr = "Продажа";
                break;
            case 2:
                retStr = "Возврат";
                break;
            case 3:
                retStr = "Сменный итог";
                break;
            case 4:
                retStr = "Закрытие смены";
                break;
            case 5:
                retStr = "Внесение";
                break;
            case 6:
                retStr = "Снятие";
                break;
            default:
                break;
        }

        return retStr;
    }

    /**
     * Turns a cashier type number into a label: 0 gives "Оператор" (operator) and 1 gives
     * "Администратор" (administrator). Any other number, such as 2 or -1, returns the fallback
     * label.
     */
    public static String getTypeCassirOnNum(int numCassir) {
        String retStr = "Не определено";
        switch (numCassir) {
            case 0:
                retStr = "Оператор";
                break;
            case 1:
                retStr = "Администратор";
                break;
            default:
                break;
        }
        return retStr;
    }

    /**
     * Turns a document status number into a label. The numbers are not contiguous: only 0, 5, 7,
     * 8, 9, 10, 12, 15 and 16 have text. 6, 11 and 13 therefore return "Не определено", while 16
     * returns "Оплата успешно возвращена" (payment successfully returned).
     */
    public static String getStatusDocNameOnNum(int numStatus) {
        String retStr = "Не определено";
        // Each matched case only replaces the label and breaks, so no case falls through into the
        // next one's text.
        switch (numStatus) {
            case 0:
                retStr = "OK";
                break;
            case 5:
                retStr = "Оплата";
                break;
            case 7:
                retStr = "Отмена оплаты";
                break;
            case 8:
                retStr = "Подарок";
                break;
            case 9:
                retStr = "Восстановление чека при возврате";
                break;
            case 10:
                retStr = "Удалено правкой";
                break;
            case 12:
                retStr = "Добавление";
                break;
            case 15:
                retStr = "Временный";
                break;
            case 16:
                retStr = "Оплата успешно возвращена";
                break;
            default:
                break;
        }

        return retStr;
    }
}
