package ru.quametix.armcassa.progclass;

import android.content.Context;

import ru.quametix.armcassa.R;

/**
 * Holds the numeric KKM status codes and the lookup that turns a code into a message. Zero means
 * no error and the only negative values are OtmenaDetected and DriverKkmErr. The rest fall into
 * ranges: below 110, 500 through 627, and 1144 upward. Values are not declared in numeric order
 * and the low range has gaps, so check the whole list before choosing a new number.
 */
public class ErrorsClass {
    /**
     * OtmenaDetected and DriverKkmErr are the only negative codes, so the sign alone separates
     * them from every other code. Both have their own case and never fall to the "ErrKkm: "
     * default.
     */
    public static final int OtmenaDetected = -125;          // Обнаружена отмена!
    public static final int DriverKkmErr = -124;            // Сбой драйвера ККМ!
    /**
     * Zero is the only success code. Its text comes from resources rather than a literal, and with
     * a null context it is described as an empty string.
     */
    public static final int NoProblem = 0;
    public static final int DriverExceptionRegistered = 1;  // Обнаружено исключение в драйвере
    public static final int CloseCheckErr = 20;             // Ошибка закрытия чека
    public static final int RegistrSaleErr = 19;            // Ошибка регистрации продажи    
    public static final int ReturnErr = 24;                 // Ошибка возврата товара
    public static final int NoMoneyToReturn = 25;           // В кассе недостаточно денег для возврата
    public static final int NoMoneyToRetOrCancel = 26;      // В кассе недостаточно денег для возврата или отмены
    public static final int NoMoneyInKkm = 23;              // В кассе недостаточно денег для выполнения операции
    public static final int CashIncomeErr = 21;             // Ошибка внесения наличных
    public static final int CashOutcomeErr = 22;            // Ошибка снятия наличных
    public static final int PrDiscountErr = 27;             // Ошибка скидки по проценту
    public static final int UnknownTypeOplata = 28;         // Неизвестный тип оплаты
    public static final int ErrorConvertStr = 18;           // Ошибка преобразования данных
    public static final int ZapretTypeOplata1 = 29;         // Тип оплаты 1 (безнал) запрещен в настройках кассы
    public static final int PrintNumCardErr = 30;           // Ошибка печати номера карты
    public static final int CheckAlreadyOpened = 31;        // Чек уже открыт.
    public static final int CancelCheckProblem = 32;        // Ошибка отмены чека.
    public static final int FatalKKMError = 33;             // Неустранимая ошибка ККМ 
    public static final int NonFatalEKLZorFPError = 34;     // Нефатальная ошибка ЭКЛЗ или ФП
    public static final int PortNotActive = 35;             // Ошибка ККМ. Порт недоступен или занят.
    public static final int SincTimeError = 36;             // Ошибка синхронизации времени (разница больше 5 мин).
    public static final int TimeLowError = 37;              // Время последнего документа меньше нового времени более чем на один час.
    public static final int PrinterNotReady = 38;           // Принтер ККМ не готов!
    public static final int NoInitErr = 39;                 // ККМ не готова!
    /**
     * No case handles 40, so its description is "ErrKkm: 40".
     */
    public static final int NoConcreteError = 40;
    public static final int NotEnoughMoneyToPay = 41;       // Недостаточно денег для выплаты
    public static final int NalControlErr = 42;             // Ошибка контроля наличности
    public static final int BlokirovkaOnPassNi = 43;        // Неправильно введен пароль налогового инспектора. Блокировка!
    public static final int PodtvDate = 44;                 // Ожидание подтверждения ввода даты!
    public static final int DateLow = 45;                   // Текущая дата меньше даты последней записи в ФП!
    public static final int CutterErr = 46;                 // Ошибка отрезчика!
    public static final int NotSupportedInThisKkm = 47;     // Эта команда не поддерживается для этой версии ПО ККМ!
    public static final int TovDiscountErr = 48;            // Ошибка скидки по товару!
    public static final int DiscountRubErr = 49;            // Ошибка рублевой скидки по чеку!
    /**
     * No case handles 50, so its description is "ErrKkm: 50".
     */
    public static final int DeviceNotDisabled = 50;         // Устройство не выключено.
    public static final int NeedToUnloadPD = 51;            // Подкладной документ напечатан! ККМ находится в режиме выброса бумаги...
    public static final int NeedToLoadPD = 52;              // ККМ находится в режиме ожидания бумаги для подкладного документа...
    public static final int SmenaNotOpened = 53;            // Смена в ККМ не открыта
    public static final int ShowDisplayErr = 54;            // Ошибка дисплея покупателя
    /**
     * No case handles 55, so its description is "ErrKkm: 55".
     */
    public static final int tryToPrintElse = 55;
    public static final int SumOplataNotEnough = 56;        // Сумма оплаты меньше суммы чека!
    public static final int SumChekaNotEqualKKM = 57;       // Сумма чека в кассе не совпадает с суммой чека в программе!
    public static final int NotSupportedInCurMode = 58;     // Выполнение этой команды невозможно в текущем режиме работы ККМ!
    public static final int CheckBufferOverflow = 59;       // Буфер чека переполнен! Уменьшите количество позиций в чеке! 
    public static final int SmenaBufferOverflow = 60;       // Переполнение накопления в смене! Произведите закрытие смены!
    public static final int PovtorGashErr = 61;             // Нет продаж в кассе! Повторное гашение невозможно!
    public static final int DataBlockErr = 62;              // Попытка ввода даты меньшей чем дата последней смены в ФП! ККМ заблокирована!
    public static final int DataNeedConfirm = 63;           // ККМ заблокирована! Требуется подтверждение ввода даты!
    public static final int DataSendError = 64;             // Ошибка при передаче данных!
    public static final int ProtocolError = 65;             // Ошибка протокола обмена данными. Недопустимый формат данных!
    public static final int KassirInfoErr = 66;             // Не установлен кассир или неверная информация о пароле кассира!
    public static final int NotValidValueErr = 67;          // Передано недопустимое значение!
    public static final int PrinterErr = 68;                // Ошибка принтера!
    public static final int PrinterBusyErr = 69;            // Принтер занят!
    public static final int PwdNotValidErr = 70;            // Пароль указан неверно!
    public static final int NumKassaNotValidErr = 71;       // Указан недопустимый номер кассы!
    public static final int EKLZSostErr = 72;               // Неверное состояние ЭКЛЗ!
    public static final int EKLZFatalErr = 73;              // Неисправимая ошибка ЭКЛЗ!
    public static final int EKLZKriptPrErr = 74;            // Авария крипто-процессора ЭКЛЗ!
    public static final int EKLZTimeResursErr = 75;         // Исчерпан временной ресурс ЭКЛЗ!
    public static final int EKLZOverFlowErr = 76;           // ЭКЛЗ переполнено!
    public static final int EKLZDateTimeErr = 77;           // В ЭКЛЗ переданы неверная дата или время!
    public static final int EKLZDateTimeCompareErr = 78;    // Дата и/или время в ККМ меньше чем в ЭКЛЗ!
    public static final int EKLZOtsutstvuetErr = 79;        // ЭКЛЗ отсутствует!
    public static final int EKLZItogiErr = 80;              // Итоги чека ККМ и ЭКЛЗ не совпадают!
    public static final int DateTimeNotSetErr = 81;         // ККМ находится в режиме ввода даты или времени!
    public static final int NeedToCancelCheck = 82;         // Несоответствие сумм регистров. Необходима отмена чека!
    public static final int TimerErr = 83;                  // Ошибка таймера ККМ!
    public static final int SboyDateErr = 84;               // Сбой даты ККМ!
    public static final int SboyTimeErr = 85;               // Сбой времени ККМ!
    public static final int SboyFlashMemoryErr = 86;        // Сбой флэш-памяти ККМ!
    public static final int NotEnoughZapisInFPErr = 87;     // Нет свободных записей в ФП ККМ!
    public static final int SboyOzuErr = 88;                // Сбой ОЗУ ККМ!
    public static final int FPReadErr = 89;                 // Ошибка чтения ФП ККМ!
    public static final int FPWriteErr = 90;                // Ошибка записи в ФП ККМ!
    public static final int PerepolnNeobnItogaErr = 91;     // Ошибка переполнения необнуляемого итога ККМ!
    public static final int FPErr = 92;                     // Ошибка фискальной памяти ККМ!
    public static final int RashNomerSmenErr = 93;          // Расхождение номеров смен ККМ!
    public static final int RashItogiSmenErr = 94;          // Расхождение итогов смен ККМ!
    public static final int NotValidParamDoc = 95;          // Недопустимое значение параметра документа!
    public static final int NeedTehnObnul = 96;             // ККМ находится в режиме разрешения технологического обнуления!
    public static final int Prostoy24 = 97;                 // Более суток с момента открытия смены!
    public static final int TimeOutErr = 98;                // Превышено время передачи данных в ККМ!
    /**
     * Codes 99, 100 and 102 through 108 have no case in GetErrorKKMDescription. Each is shown as
     * "ErrKkm: " plus its number, for example "ErrKkm: 104" for BlokirovkaFn30Dney.
     */
    public static final int SmAlreadyClosed = 99;           // Смена уже закрыта!
    public static final int NotCorrectOperation = 100;      // Некорректная операция!
    public static final int NotValidCmdOrFormat = 101;      // Неизвестная команда или некорректный формат запроса!
    public static final int BeznalSumPrevSumCh = 102;
    public static final int PerepolnNakSmena = 103;         // Переполнение накоплений по смене!
    public static final int BlokirovkaFn30Dney = 104;
    /**
     * 106 is declared before 105; line order does not follow numeric order here.
     */
    public static final int NoDataInFnPoNum = 106;
    public static final int SmAlreadyOpened = 105;
    public static final int RequiredTagNoInfo = 107;
    public static final int ShowPropertiesErr = 108;
    public static final int TimeSetErrLowTime = 109;        // Текущее время в ККМ больше, чем пытаемся установить!
    /**
     * Values 500 through 627 are all taken with no gaps, so a new code in this range has to start
     * at 628.
     */
    public static final int OpenSmenaErr = 500;             // Ошибка открытия смены ККМ!
    public static final int CheckSmenaIsOpenErr = 501;      // Ошибка проверки открытия смены ККМ!
    public static final int ResetPrinterErr = 502;          // Ошибка сброса принтера ККМ!
    public static final int BeginFiscalRecErr = 503;        // Ошибка открытия фискального документа ККМ!
    public static final int RecItemErr = 504;               // Ошибка регистрации продажи!
    public static final int RecItemRefundErr = 505;         // Ошибка регистрации возврата!
    public static final int SubTotalErr = 506;              // Ошибка промежуточного итога!
    public static final int RecTotalErr = 507;              // Ошибка итога чека!
    public static final int RecVoidErr = 508;               // Ошибка отмены чека!
    public static final int EndFiscalRecErr = 509;          // Ошибка закрытия чека!
    public static final int GetDateErr = 510;               // Ошибка запроса даты чека

    // Ошибки связанные с драйвером ККМ
    public static final int ErrGetParamFromKkm = 511;       // Ошибка чтения параметра из ККМ!
    public static final int ErrReportFromKkm = 512;        // Ошибка снятия отчёта из ККМ!
    public static final int ErrOplataNalKkm = 513;          // Ошибка внесения информации об оплате НАЛ на ККМ!
    public static final int ErrOplataBezNalKkm = 514;       // Ошибка внесения информации об оплате БЕЗНАЛ на ККМ!
    public static final int ErrOplataKombKkm = 515;         // Ошибка внесения информации о комбинированной оплате на ККМ!
    public static final int ErrChangeHeader = 516;          // Ошибка изменения заголовка на ККМ!
    public static final int ErrKkmNotReady = 517;           // Ккм не готова!
    public static final int ErrKkmFn = 518;                 // Ошибка фискального накопителя
   public static final int ErrOfdDoc = 519;                // Ошибка передачи данных в ОФД. Есть непереданные документы!
    public static final int ErrWriteToKkm = 520;            // Ошибка передачи данных в ККМ!
    public static final int ErrPortNotReady = 521;          // Ошибка открытия канала связи с ККМ!
    public static final int ErrDriverNotReady = 522;        // Ошибка открытия связи с драйвером ККМ!
    public static final int ErrRespDriver = 523;            // Ошибка ответа от ККМ!
    public static final int ErrkkmOff = 524;                // Нет связи с кассой. Ккм выключена или недоступна!
    public static final int ErrkkmOffLine = 525;            // Нет связи с кассой. Ккм недоступна!
    public static final int ErrkkmParam = 526;              // Ошибка в параметрах обмена с Ккм!
    public static final int ErrGetKkmChParams = 527;        // Ошибка получения информации о параметрах чека из Ккм!

    public static final int FirstNumChKkmNotZero = 528;     // Номер чека в Ккм более нуля! Возможно, не закрыта смена в кассе!
    public static final int SumChKkmNotEqual = 529;         // Внимание! Сумма чека в Ккм не совпадает с данными программы! Проверьте сумму последнего чека и повторите печать!
    public static final int TimeOutPrintCh = 530;           // Превышено время печати чека в ККМ!
    public static final int TimeOutObmenkkm = 531;          // Превышено время обмена данными с ККМ!

    public static final int EMailOrTelErr = 532;            // Ошибка записи в ККМ адреса почты или телефона!
    public static final int SenderEMailErr = 533;           // Ошибка записи в ККМ адреса почты отправителя!
    public static final int AdresRaschErr = 534;            // Ошибка записи в ККМ адреса расчётов!
    public static final int MestoRaschErr = 535;            // Ошибка записи в ККМ места расчётов!
    public static final int PriznakAgentaErr = 536;         // Ошибка записи в ККМ признака агента!
    public static final int TelPostavschErr = 537;          // Ошибка записи в ККМ телефона поставщика!
    public static final int TypeDostChErr = 538;            // Ошибка записи в ККМ типа доставки чека!
    public static final int DocNumberErr = 539;             // Ошибка получения номера чека в ККМ!
    public static final int DocNumberPlus1Err = 540;        // Ошибка регистрации чека в ККМ (номер не +1)!

    // Ошибки обмена с сервером чеков
    public static final int PathSrvChNotDef = 541;          // Путь к обмену файлами для сервера чеков не определён!
    public static final int XteFileDelErr = 542;            // Ошибка удаления файла для сервера чеков!
    public static final int XteDirOpenErr = 543;            // Ошибка доступа к каталогу обмена сервера чеков!
    public static final int XteCreateFileErr = 544;         // Ошибка создания файла для сервера чеков!
    public static final int XteCheckFileErr = 545;          // Файл для сервера чеков не создан!
    public static final int XteCanWriteFileErr = 546;       // Ошибка записи в файл сервера чеков!
    public static final int XteCreateDirErr = 547;          // Ошибка создания каталога обмена с сервером чеков!
    public static final int XteDostupDirErr = 548;          // Ошибка доступа к каталогу обмена с сервером чеков!
    public static final int XteDostupOrPwdErr = 549;        // Ошибка доступа или некорректные учётные данные при обращении к серверу чеков!
    public static final int XteWriteErr = 550;              // Ошибка записи в файл для сервера чеков!
    public static final int XteWriteFileErr = 551;          // Ошибка сохранения файла для сервера чеков!
    public static final int XteWriteExcErr = 552;           // Исключение при сохранении файла для сервера чеков!
    public static final int XteCreateFileProblem = 553;     // Исключение при создании файла для сервера чеков!
    public static final int XteFileDelOtvetErr = 554;       // Ошибка удаления файла ответа от сервера чеков!
    public static final int XteFileExcOtvetErr = 555;       // Исключение при удалении файла ответа от сервера чеков!
    public static final int XteReadFileOtvetErr = 556;      // Ошибка при чтении ответа от сервера чеков!
    public static final int XteFileOtvetNotExist = 557;     // Файл ответа от сервера чеков не существует!
    public static final int XteTimeOutOtvetErr = 558;       // Превышено время ожидания ответа от сервера чеков!
    public static final int XteOtvetErrCovert = 559;        // Ошибка преобразования данных в ответе от сервера чеков!

    public static final int ErrChKorrOpen = 560;            // Ошибка открытия чека коррекции!
    public static final int ErrWriteTagChKorrDescr = 561;   // Ошибка записи реквизита описания чека коррекции!
    public static final int ErrWriteTagDateKorr = 562;      // Ошибка записи реквизита даты чека коррекции!
    public static final int ErrWriteTagNumDocKorr = 563;    // Ошибка записи реквизита номера документа чека коррекции!
    public static final int ErrGetCorrTypeChKorr = 564;     // Ошибка получения реквизита типа коррекции для чека коррекции!
    public static final int ErrGetPayTypeChKorr = 565;      // Ошибка получения реквизита типа чека для чека коррекции!
    public static final int ErrGetTaxTypeChKorr = 566;      // Ошибка получения реквизита типа СНО для чека коррекции!
    /**
     * Has no text of its own. It shares a case with ErrGetStatus and keeps the method's starting
     * text, "Ошибка запроса статуса ККМ!".
     */
    public static final int ErrGetLongStatus = 567;
    public static final int ErrSetSnoType = 568;            // Ошибка установки типа СНО для чека!
    public static final int ErrSetFioCassir = 569;          // Ошибка записи реквизита ФИО кассира!
    public static final int ErrSetInnCassir = 570;          // Ошибка записи реквизита ИНН кассира!
    public static final int ErrSetSposobRasch = 571;        // Ошибка записи реквизита способ расчёта!
    public static final int ErrSetPredmRasch = 572;         // Ошибка записи реквизита предмета расчёта!
    public static final int ErrSetPodr = 573;               // Ошибка записи реквизита отдел у товара!
    public static final int ErrSetAllPrice = 574;           // Ошибка записи суммы позиции у товара!
    /**
     * Like ErrGetLongStatus, this code shows the starting status text. ErrGetState (576) right
     * below has its own message.
     */
    public static final int ErrGetStatus = 575;
    public static final int ErrGetState = 576;              // Ошибка запроса статуса 2 ККМ!
    public static final int ErrOpenInConnect = 577;         // Ошибка открытия устройства!
    public static final int ErrClaimInConnect = 578;        // Ошибка захвата устройства!
    public static final int ErrDevEnInConnect = 579;        // Ошибка включения активности устройства!
    public static final int ErrMetricsInConnect = 580;      // Ошибка получения характеристик устройства!
    public static final int ErrRdStatusInConnect = 581;     // Ошибка запроса статуса при соединении с устройством!
    public static final int ErrConnectFail = 582;           // Неустранимое исключение при соединении с устройством!
    public static final int XteReadErr = 583;               // Ошибка чтения xte-файла!
    public static final int XteRead2Err = 584;              // Сбой при чтении xte-файла!

    /**
     * The low codes declared here are 2, 5, 6, 7, 10, 16 and 17. No constant in this class uses 3,
     * 4, 8, 9 or 11 through 15, so those values fall to the "ErrKkm: N" default.
     */
    public static final int ZReportProblem = 17;            // Ошибка снятия Z-отчета
    public static final int XReportProblem = 16;            // Ошибка снятия Х-отчета
    public static final int NoKassaConnect = 5;             // Нет связи с кассой
    public static final int NoPaper = 6;                    // Закончилась чековая лента. Заправьте новый ролик
    public static final int NoControlPaper = 7;             // Закончилась контрольная лента. Заправьте новый ролик
    public static final int SmenaOver24Hour = 10;           // Смена более 24 часов. Необходимо сделать закрытие смены
    public static final int NoDeviceEnabled = 2;
    
    public static final int BtNotEnabledErr = 585;          // BT выключен и не удалось включить.
    public static final int DrvCreateErr = 586;             // Ошибка создания объекта ККМ
    public static final int BtAddrEmptyErr = 587;           // BT Адрес ККМ не определён
    /**
     * 589 is declared before 588; line order and numeric order differ here too.
     */
    public static final int InitKkmErr = 589;               // Не удалось создать объект драйвера ККМ!
    public static final int DisconnectErr = 588;            // Не удалось отсоединиться от ККМ! Превышен таймаут
    public static final int ErrConnectTimeout = 590;        // Превышено предельное время соединения с ККМ
    public static final int ErrPrintChKkm = 591;            // Сбой при печати чека. Ответ от ККМ не получен
    public static final int ErrSetParamsConnect = 592;      // Ошибка установки параметров подключения к ККМ
    public static final int ErrGetClaimed = 593;            // Ошибка проверки захвата ККМ
    public static final int ErrAlreadyClaimed = 594;        // Ошибка! ККМ уже захвачена
    public static final int ErrPrnInConnect = 595;          // Ошибка при подключении к ККМ. Выполните перезапуск
    public static final int NotCorrectFdNum = 596;          // Ошибка номера фискального документа
    public static final int ReadDocFromFnErr =597;          // Ошибка чтения документа по номеру ФД
    public static final int DocFromFnIsEmpty = 598;         // Документ из ФН по номеру ФД не содержит данных
    public static final int PrAgentaPoPrRaschErr = 599;     // Ошибка установки признака агента по предмету расчёта
    public static final int AgentDataErr = 600;             // Ошибка установки параметров агента по предмету расчёта
    public static final int PostInnDataErr = 601;           // Ошибка установки ИНН поставщика по предмету расчёта
    public static final int Post1224Err = 602;              // Ошибка установки тега 1224 по предмету расчёта
    public static final int Post1226InnErr = 603;           // Ошибка установки тега 1226 ИНН поставщика
    public static final int Post1225NaimErr = 604;          // Ошибка установки тега 1225 Наименование поставщика
    public static final int Post1171TelErr = 605;           // Ошибка установки тега 1171 Телефон поставщика
    public static final int Oper1016InnErr = 606;           // Ошибка установки тега 1016 ИНН оператора перевода
    public static final int Oper1005AddrErr = 607;          // Ошибка установки тега 1005 Адрес оператора перевода
    public static final int Oper1026NaimErr = 608;          // Ошибка установки тега 1026 Наименование оператора перевода
    public static final int Oper1075TelErr = 609;           // Ошибка установки тега 1075 Телефон оператора перевода
    public static final int Oper1074TelErr = 610;           // Ошибка установки тега 1074 Телефон оператора по приему платежей
    public static final int Oper1073TelErr = 611;           // Ошибка установки тега 1073 Телефон платежного агента
    public static final int Oper1044Err = 612;              // Ошибка установки тега 1044 Операция платежного агента
    public static final int ChCorrectionErr = 613;          // Ошибка при записи чека коррекции в ККМ!
    public static final int NotDefinedTypeDocErr = 614;     // Не определён тип документа!
    public static final int OfdGetNepDocErr = 615;          // Ошибка запроса кол-ва непереданных в ОФД документов
    public static final int OfdGetDateDocErr = 616;         // Ошибка запроса даты 1-го непереданного в ОФД документа
    public static final int TagWriteErr = 617;              // Ошибка записи тега документа в ККМ!
    public static final int NotAcceptableParamDoc = 618;    // Недопустимый параметр документа!
    public static final int StructTovPosErr = 619;          // Ошибка записи структуры товарной позиции!
    public static final int CheckPovtorDetected = 620;     // Обнаружен повтор печати чека!
    /**
     * This is a success message carried by a non-zero code. It is not equal to NoProblem, so code
     * that tests only for zero treats it like any other error code.
     */
    public static final int DisconnectGoodState = 621;      // Отсоединение от ККМ успешно завершено!
    public static final int XteFileOtvetNoData = 622;       // Файл ответа не содержит данных!
    public static final int NeedToBreakOtvet = 623;         // Обнаружено прерывание процесса при печати чека!
    public static final int TimeOutInOtvet = 624;           // Обнаружен таймаут при печати чека!
    public static final int ErrSetDateTime = 625;           // Ошибка установки даты и времени в ККМ!
    public static final int ExtStorageNotWritable = 626;    // Ошибка записи на внешнее устройство!
    public static final int OpenSmenaFNErr = 627;           // Ошибка открытия смены в ФН ККМ!

    /**
     * A separate range starting at 1144. No constant uses 1146 through 1290, and any such value
     * falls to the numeric default text.
     */
    public static final int CheckBufferPust = 1144;         // Буфер чека пуст!
    public static final int CheckBufferMainLineEmpty = 1145; // Первая строка файла xte не содержит данных!
    public static final int UnknownTypeCh = 1291;           // Неизвестный тип чека!
    public static final int BufferTovPust = 1292;           // Буфер товаров пуст!
    public static final int BufferRepPust = 1293;           // Буфер отчёта пуст!
    /**
     * These three have no case in the lookup. They are described as "ErrKkm: 1294", "ErrKkm: 1295"
     * and "ErrKkm: 1296".
     */
    public static final int RenameFileErr = 1294;
    public static final int OtkatFileFromRzvErr = 1295;
    public static final int ReadFileErr = 1296;

    /**
     * Text from the most recent GetErrorKKMDescription call, shared by all callers. It stays empty
     * until the first lookup, and because it is public and not final, any code can also overwrite
     * it.
     */
    public static String ErrDescription = "";

    /**
     * Static, so the whole class shares one Context, and each new instance replaces it.
     * GetErrorKKMDescription takes its own context parameter and does not read this field.
     */
    private static Context context = null;
    /**
     * Constructing an instance only sets the shared context; every other member is static and
     * works without an instance.
     */
    public ErrorsClass(Context cont) {
        context = cont;
    }

    /**
     * Maps a numeric code to a user-facing message, stores it in ErrDescription and returns it. It
     * never returns null. The context argument is read only for NoProblem; for every other code it
     * may be null. The result never depends on the static context field.
     */
    public static String GetErrorKKMDescription(Context context, int ErrNum) {
        // This starting text survives only for ErrGetStatus and ErrGetLongStatus, whose shared
        // case breaks without assigning. Every other known code sets its own text, and the default
        // branch overwrites this for any value without a case, so unknown codes never show the
        // status message.
        String Descr = "Ошибка запроса статуса ККМ!";
        // Every case label must be a compile-time constant, which the static final int fields with
        // literal values provide; giving one a computed value stops this switch from compiling.
        // Two labels with the same value are also a compile error, so a new code added here must
        // not reuse an existing number.
        switch (ErrNum)
        {
            // Case order does not matter because every case ends in break, except the
            // ErrGetStatus/ErrGetLongStatus pair below. The user sees the texts here, not the
            // comments on the constants, and some differ from those comments.
            case ErrorsClass.OtmenaDetected:                Descr = "Обнаружена отмена!"; break;
            case ErrorsClass.DriverKkmErr:                  Descr = "Сбой драйвера ККМ!"; break;
            case ErrorsClass.DriverExceptionRegistered:     Descr = "Обнаружено исключение в драйвере"; break;
            // NoInitErr and ErrKkmNotReady give almost the same text, differing only in letter
            // case, so the message alone cannot tell these two codes apart.
            case ErrorsClass.NoInitErr:                     Descr = "ККМ не готова!"; break;
            case ErrorsClass.InitKkmErr:                    Descr = "Не удалось создать объект драйвера ККМ!"; break;
            case ErrorsClass.DrvCreateErr:                  Descr = "Ошибка при создании объекта ККМ!"; break;
            case ErrorsClass.BtAddrEmptyErr:                Descr = "Bluetooth адрес ККМ не определён!"; break;
            case ErrorsClass.BtNotEnabledErr:               Descr = "Bluetooth выключен и не удалось включить!"; break;
            case ErrorsClass.DisconnectErr:                 Descr = "Не удалось отсоединиться от ККМ! Превышен таймаут!"; break;
            // A success message also comes back through this lookup, so getting a description does
            // not by itself mean an operation failed.
            case ErrorsClass.DisconnectGoodState:           Descr = "Отсоединение от ККМ успешно завершено!"; break;
            case ErrorsClass.ErrSetParamsConnect:           Descr = "Ошибка установки параметров подключения к ККМ!"; break;
            case ErrorsClass.ErrAlreadyClaimed:             Descr = "Ошибка! ККМ уже захвачена!"; break;
            case ErrorsClass.ErrGetClaimed:                 Descr = "Ошибка проверки захвата ККМ!"; break;
            case ErrorsClass.ErrConnectTimeout:             Descr = "Превышено предельное время соединения с ККМ!"; break;
            case ErrorsClass.TimeOutObmenkkm:               Descr = "Превышено время обмена данными с ККМ!"; break;
            case ErrorsClass.XteFileOtvetNoData:            Descr = "Файл ответа не содержит данных!"; break;
            case ErrorsClass.SenderEMailErr:                Descr = "Ошибка записи в ККМ адреса почты отправителя!"; break;
            case ErrorsClass.EMailOrTelErr:                 Descr = "Ошибка записи в ККМ адреса почты или телефона!"; break;
            case ErrorsClass.AdresRaschErr:                 Descr = "Ошибка записи в ККМ адреса расчётов!"; break;
            case ErrorsClass.MestoRaschErr:                 Descr = "Ошибка записи в ККМ места расчётов!"; break;
            case ErrorsClass.PriznakAgentaErr:              Descr = "Ошибка записи в ККМ признака агента!"; break;
            case ErrorsClass.TelPostavschErr:               Descr = "Ошибка записи в ККМ телефона поставщика!"; break;
            case ErrorsClass.TypeDostChErr:                 Descr = "Ошибка записи в ККМ типа доставки чека!"; break;
            case ErrorsClass.DocNumberErr:                  Descr = "Ошибка получения номера чека в ККМ!"; break;
            case ErrorsClass.DocNumberPlus1Err:             Descr = "Ошибка регистрации чека в ККМ (номер не +1)!"; break;
            case ErrorsClass.NotCorrectFdNum:               Descr = "Ошибка номера фискального документа!"; break;
            case ErrorsClass.ReadDocFromFnErr:              Descr = "Ошибка чтения документа по номеру ФД!"; break;
            case ErrorsClass.DocFromFnIsEmpty:              Descr = "Документ из ФН по номеру ФД не содержит данных!"; break;
            case ErrorsClass.PrAgentaPoPrRaschErr:          Descr = "Ошибка установки признака агента по предмету расчёта!"; break;
            case ErrorsClass.AgentDataErr:                  Descr = "Ошибка установки параметров агента по предмету расчёта!"; break;
            case ErrorsClass.PostInnDataErr:                Descr = "Ошибка установки ИНН поставщика по предмету расчёта!"; break;
            case ErrorsClass.Post1224Err:                   Descr = "Ошибка установки тега 1224 по предмету расчёта!"; break;
            case ErrorsClass.Post1226InnErr:                Descr = "Ошибка установки тега 1226 ИНН поставщика!"; break;
            case ErrorsClass.Post1225NaimErr:               Descr = "Ошибка установки тега 1225 Наименование поставщика!"; break;
            case ErrorsClass.Post1171TelErr:                Descr = "Ошибка установки тега 1171 Телефон поставщика!"; break;
            case ErrorsClass.Oper1016InnErr:                Descr = "Ошибка установки тега 1016 ИНН оператора перевода!"; break;
            case ErrorsClass.Oper1005AddrErr:               Descr = "Ошибка установки тега 1005 Адрес оператора перевода!"; break;
            case ErrorsClass.Oper1026NaimErr:               Descr = "Ошибка установки тега 1026 Наименование оператора перевода!"; break;
            case ErrorsClass.Oper1075TelErr:                Descr = "Ошибка установки тега 1075 Телефон оператора перевода!"; break;
            case ErrorsClass.Oper1074TelErr:                Descr = "Ошибка установки тега 1074 Телефон оператора по приему платежей!"; break;
            case ErrorsClass.Oper1073TelErr:                Descr = "Ошибка установки тега 1073 Телефон платежного агента!"; break;
            case ErrorsClass.Oper1044Err:                   Descr = "Ошибка установки тега 1044 Операция платежного агента!"; break;
            case ErrorsClass.ChCorrectionErr:               Descr = "Ошибка при записи чека коррекции в ККМ!"; break;
            case ErrorsClass.NotDefinedTypeDocErr:          Descr = "Не определён тип документа!"; break;
            case ErrorsClass.OfdGetNepDocErr:               Descr = "Ошибка запроса кол-ва непереданных в ОФД документов!"; break;
            case ErrorsClass.OfdGetDateDocErr:              Descr = "Ошибка запроса даты 1-го непереданного в ОФД документа!"; break;
            case ErrorsClass.TagWriteErr:                   Descr = "Ошибка записи тека документа в ККМ!"; break;
            case ErrorsClass.NotAcceptableParamDoc:         Descr = "Недопустимый параметр документа!"; break;
            case ErrorsClass.StructTovPosErr:               Descr = "Ошибка записи структуры товарной позиции!"; break;
            case ErrorsClass.CheckPovtorDetected:           Descr = "Обнаружен повтор печати чека!"; break;
            case ErrorsClass.ErrPrnInConnect:               Descr = "Ошибка при подключении к ККМ. Выполните перезапуск!"; break;
            case ErrorsClass.ErrPrintChKkm:                 Descr = "Сбой при печати чека. Ответ от ККМ не получен!"; break;
            case ErrorsClass.ErrSetDateTime:                Descr = "Ошибка установки даты и времени в ККМ!"; break;
            case ErrorsClass.OpenSmenaErr:                  Descr = "Ошибка открытия смены ККМ!"; break;
            case ErrorsClass.OpenSmenaFNErr:                Descr = "Ошибка открытия смены в ФН ККМ!"; break;
            case ErrorsClass.CheckSmenaIsOpenErr:           Descr = "Ошибка проверки открытия смены ККМ!"; break;
            case ErrorsClass.ResetPrinterErr:               Descr = "Ошибка сброса принтера ККМ!"; break;
            case ErrorsClass.BeginFiscalRecErr:             Descr = "Ошибка открытия фискального документа ККМ!"; break;
            case ErrorsClass.RecItemErr:                    Descr = "Ошибка регистрации продажи!"; break;
            case ErrorsClass.RecItemRefundErr:              Descr = "Ошибка регистрации возврата!"; break;
            case ErrorsClass.SubTotalErr:                   Descr = "Ошибка промежуточного итога!"; break;
            case ErrorsClass.RecTotalErr:                   Descr = "Ошибка итога чека!"; break;
            case ErrorsClass.RecVoidErr:                    Descr = "Ошибка отмены чека!"; break;
            case ErrorsClass.EndFiscalRecErr:               Descr = "Ошибка закрытия чека!"; break;
            case ErrorsClass.GetDateErr:                    Descr = "Ошибка запроса даты чека!"; break;
            case ErrorsClass.ErrGetParamFromKkm:            Descr = "Ошибка чтения параметра из ККМ!"; break;
            case ErrorsClass.ErrReportFromKkm:              Descr = "Ошибка снятия отчёта из ККМ!"; break;
            case ErrorsClass.ErrOplataNalKkm:               Descr = "Ошибка внесения информации об оплате НАЛ на ККМ!"; break;
            case ErrorsClass.ErrOplataBezNalKkm:            Descr = "Ошибка внесения информации об оплате БЕЗНАЛ на ККМ!"; break;
            case ErrorsClass.ErrOplataKombKkm:              Descr = "Ошибка внесения информации о комбинированной оплате на ККМ!"; break;
            case ErrorsClass.ErrChangeHeader:               Descr = "Ошибка изменения заголовка на ККМ!"; break;
            case ErrorsClass.ErrKkmNotReady:                Descr = "Ккм не готова!"; break;
            case ErrorsClass.ErrKkmFn:                      Descr = "Ошибка фискального накопителя"; break;
            case ErrorsClass.ErrOfdDoc:                     Descr = "Ошибка передачи данных в ОФД. Есть непереданные документы!"; break;
            case ErrorsClass.ErrWriteToKkm:                 Descr = "Ошибка передачи данных в ККМ!"; break;
            case ErrorsClass.ErrPortNotReady:               Descr = "Ошибка открытия канала связи с ККМ!"; break;
            case ErrorsClass.ErrDriverNotReady:             Descr = "Ошибка открытия связи с драйвером ККМ!"; break;
            case ErrorsClass.ErrRespDriver:                 Descr = "Ошибка ответа от ККМ!"; break;
            case ErrorsClass.ErrkkmOff:                     Descr = "Нет связи с кассой. Ккм выключена или недоступна!"; break;
            case ErrorsClass.ErrkkmOffLine:                 Descr = "Нет связи с кассой. Ккм недоступна!"; break;
            case ErrorsClass.ErrkkmParam:                   Descr = "Ошибка в параметрах обмена с Ккм!"; break;
            case ErrorsClass.ErrGetKkmChParams:             Descr = "Ошибка получения информации о параметрах чека из Ккм!"; break;
            case ErrorsClass.FirstNumChKkmNotZero:          Descr = "Номер чека в Ккм более нуля! Возможно, не закрыта смена в кассе!"; break;
            case ErrorsClass.SumChKkmNotEqual:              Descr = "Внимание! Сумма чека в Ккм не совпадает с данными программы! Проверьте сумму последнего чека и повторите печать!"; break;
            case ErrorsClass.TimeOutPrintCh:                Descr = "Превышено время печати чека в ККМ!"; break;
            case ErrorsClass.NotValidCmdOrFormat:           Descr = "Неизвестная команда или некорректный формат запроса!"; break;
            case ErrorsClass.TimeSetErrLowTime:             Descr = "Ошибка установки времени в кассе! Текущее время в ККМ больше, чем пытаемся установить!"; break;

            // The five-minute and one-hour limits in these texts are not checked anywhere in this
            // class; they are only part of the message.
            case ErrorsClass.SincTimeError:                 Descr = "Ошибка синхронизации времени (разница больше 5 мин)"; break;
            case ErrorsClass.TimeLowError:                  Descr = "Время последнего документа меньше нового времени более чем на один час."; break;
            case ErrorsClass.FatalKKMError:                 Descr = "Неустранимая ошибка ККМ!"; break;
            case ErrorsClass.NoKassaConnect:                Descr = "Нет связи с кассой. Проверьте питание и исправность ККМ"; break;
            // The 24 hours here is message text only; no duration is measured in this class.
            case ErrorsClass.SmenaOver24Hour:               Descr = "Смена более 24 часов. Необходимо сделать закрытие смены"; break;
            case ErrorsClass.NoPaper:                       Descr = "Закончилась чековая лента. Заправьте новый ролик"; break;
            case ErrorsClass.NoControlPaper:                Descr = "Закончилась контрольная лента. Заправьте новый ролик"; break;
            // Here context is the method parameter, which hides the static field set by the
            // constructor, so that field is never read. With a null argument the method returns an
            // empty string at once. This is the only code that can give "", and the only path that
            // does not update ErrDescription.
            case ErrorsClass.NoProblem:         if (context == null)
                                                    return "";
                                                try {
                                                    // This is the only text taken from Android
                                                    // resources, so it follows the app's resources while
                                                    // every other text is a fixed Russian literal.
                                                    // getString throws Resources.NotFoundException if
                                                    // the id cannot be resolved. The catch below turns
                                                    // that, or any other exception, into the literal
                                                    // "Ошибок нет" after printing the stack trace.
                                                    Descr = context.getResources().getString(R.string.strNoKkmErrors);
                                                } catch (Exception e) {e.printStackTrace(); Descr = "Ошибок нет";}
                // Reached only with a non-null context; Descr then holds either the resource text
                // or the literal fallback.
                break;
            case ErrorsClass.XReportProblem:                Descr = "Ошибка снятия Х-отчета"; break;
            case ErrorsClass.ZReportProblem:                Descr = "Ошибка снятия Z-отчета"; break;
            case ErrorsClass.ErrorConvertStr:               Descr = "Ошибка преобразования данных"; break;
            case ErrorsClass.RegistrSaleErr:                Descr = "Ошибка регистрации продажи"; break;
            case ErrorsClass.CloseCheckErr:                 Descr = "Ошибка закрытия чека"; break;
            case ErrorsClass.CashIncomeErr:                 Descr = "Ошибка внесения наличных"; break;
            case ErrorsClass.CashOutcomeErr:                Descr = "Ошибка снятия наличных"; break;
            case ErrorsClass.NoMoneyInKkm:                  Descr = "Недостаточно денег в кассе для выполнения операции."; break;
            case ErrorsClass.ReturnErr:                     Descr = "Ошибка возврата товара"; break;
            case ErrorsClass.NoMoneyToReturn:               Descr = "В кассе недостаточно денег для возврата"; break;
            case ErrorsClass.NoMoneyToRetOrCancel:          Descr = "В кассе недостаточно денег для возврата или отмены"; break;
            case ErrorsClass.PrDiscountErr:                 Descr = "Ошибка скидки по проценту"; break;
            case ErrorsClass.UnknownTypeOplata:             Descr = "Неизвестный тип оплаты"; break;
            case ErrorsClass.ZapretTypeOplata1:             Descr = "Тип оплаты 1 (безнал) запрещен в настройках кассы"; break;
            case ErrorsClass.PrintNumCardErr:               Descr = "Ошибка печати номера карты"; break;
            case ErrorsClass.CheckAlreadyOpened:            Descr = "Чек уже открыт."; break;
            case ErrorsClass.CancelCheckProblem:            Descr = "Ошибка отмены чека."; break;
            case ErrorsClass.PortNotActive:                 Descr = "Ошибка ККМ. Порт недоступен или занят."; break;
            case ErrorsClass.NonFatalEKLZorFPError:         Descr = "Нефатальная ошибка ЭКЛЗ или ФП"; break;
            case ErrorsClass.PrinterNotReady:               Descr = "Принтер ККМ не готов!"; break;
            // Code 2 is shown as a missing cash driver rather than as a device fault.
            case ErrorsClass.NoDeviceEnabled:               Descr = "Нет установленного драйвера кассы."; break;
            case ErrorsClass.NeedToBreakOtvet:              Descr = "Обнаружено прерывание процесса при печати чека!"; break;
            case ErrorsClass.TimeOutInOtvet:                Descr = "Обнаружен таймаут при печати чека!"; break;
            case ErrorsClass.ExtStorageNotWritable:         Descr = "Ошибка записи на внешнее устройство!"; break;
            case ErrorsClass.PathSrvChNotDef:               Descr = "Путь к обмену файлами для сервера чеков не определён!"; break;
            case ErrorsClass.XteFileDelErr:                 Descr = "Ошибка удаления файла для сервера чеков!"; break;
            case ErrorsClass.XteDirOpenErr:                 Descr = "Ошибка доступа к каталогу обмена сервера чеков!"; break;
            case ErrorsClass.XteCreateFileErr:              Descr = "Ошибка создания файла для сервера чеков!"; break;
            case ErrorsClass.XteCheckFileErr:               Descr = "Файл для сервера чеков не создан!"; break;
            case ErrorsClass.XteCanWriteFileErr:            Descr = "Ошибка записи в файл сервера чеков!"; break;
            case ErrorsClass.XteCreateDirErr:               Descr = "Ошибка создания каталога обмена с сервером чеков!"; break;
            case ErrorsClass.XteDostupDirErr:               Descr = "Ошибка доступа к каталогу обмена с сервером чеков!"; break;
            case ErrorsClass.XteDostupOrPwdErr:             Descr = "Ошибка доступа или некорректные учётные данные при обращении к серверу чеков!"; break;
            case ErrorsClass.XteWriteErr:                   Descr = "Ошибка записи в файл для сервера чеков!"; break;
            case ErrorsClass.XteWriteFileErr:               Descr = "Ошибка сохранения файла для сервера чеков!"; break;
            case ErrorsClass.XteWriteExcErr:                Descr = "Исключение при сохранении файла для сервера чеков!"; break;
            case ErrorsClass.XteCreateFileProblem:          Descr = "Исключение при создании файла для сервера чеков!"; break;
            case ErrorsClass.XteFileDelOtvetErr:            Descr = "Ошибка удаления файла ответа от сервера чеков!"; break;
            case ErrorsClass.XteFileExcOtvetErr:            Descr = "Исключение при удалении файла ответа от сервера чеков!"; break;
            case ErrorsClass.XteReadFileOtvetErr:           Descr = "Ошибка при чтении ответа от сервера чеков!"; break;
            case ErrorsClass.XteFileOtvetNotExist:          Descr = "Файл ответа от сервера чеков не существует!"; break;
            case ErrorsClass.XteTimeOutOtvetErr:            Descr = "Превышено время ожидания ответа от сервера чеков!"; break;
            case ErrorsClass.XteOtvetErrCovert:             Descr = "Ошибка преобразования данных в ответе от сервера чеков!"; break;
            case ErrorsClass.ErrSetInnCassir:               Descr = "Ошибка записи реквизита ИНН кассира!"; break;
            case ErrorsClass.ErrSetFioCassir:               Descr = "Ошибка записи реквизита ФИО кассира!"; break;
            case ErrorsClass.ErrSetSnoType:                 Descr = "Ошибка установки типа СНО для чека!"; break;
            case ErrorsClass.ErrSetPredmRasch:              Descr = "Ошибка записи реквизита предмета расчёта!"; break;
            case ErrorsClass.ErrSetSposobRasch:             Descr = "Ошибка записи реквизита способ расчёта!"; break;
            case ErrorsClass.ErrSetPodr:                    Descr = "Ошибка записи реквизита отдел у товара!"; break;
            case ErrorsClass.ErrSetAllPrice:                Descr = "Ошибка записи суммы позиции у товара!"; break;
            // Unlike ErrGetStatus and ErrGetLongStatus below, code 576 gets a distinct text.
            case ErrorsClass.ErrGetState:                   Descr = "Ошибка запроса статуса 2 ККМ!"; break;
            // Остаётся описание по умолчанию
            case ErrorsClass.ErrGetStatus:
            case ErrorsClass.ErrGetLongStatus:
                break;
            case ErrorsClass.ErrGetTaxTypeChKorr:           Descr = "Ошибка получения реквизита типа СНО для чека коррекции!"; break;
            case ErrorsClass.ErrGetPayTypeChKorr:           Descr = "Ошибка получения реквизита типа чека для чека коррекции!"; break;
            case ErrorsClass.ErrGetCorrTypeChKorr:          Descr = "Ошибка получения реквизита типа коррекции для чека коррекции!"; break;
            case ErrorsClass.ErrWriteTagChKorrDescr:        Descr = "Ошибка записи реквизита описания чека коррекции!"; break;
            case ErrorsClass.ErrWriteTagDateKorr:           Descr = "Ошибка записи реквизита даты чека коррекции!"; break;
            case ErrorsClass.ErrWriteTagNumDocKorr:         Descr = "Ошибка записи реквизита номера документа чека коррекции!"; break;
            case ErrorsClass.ErrChKorrOpen:                 Descr = "Ошибка открытия чека коррекции!"; break;
            case ErrorsClass.UnknownTypeCh:                 Descr = "Неизвестный тип чека!"; break;
            case ErrorsClass.BufferTovPust:                 Descr = "Буфер товаров пуст!"; break;
            case ErrorsClass.BufferRepPust:                 Descr = "Буфер отчёта пуст!"; break;
            case ErrorsClass.CheckBufferPust:               Descr = "Буфер чека пуст!"; break;
            case ErrorsClass.CheckBufferMainLineEmpty:      Descr = "Первая строка файла xte не содержит данных!"; break;
            case ErrorsClass.ErrOpenInConnect:              Descr = "Ошибка открытия устройства!"; break;
            case ErrorsClass.ErrClaimInConnect:             Descr = "Ошибка захвата устройства!"; break;
            case ErrorsClass.ErrDevEnInConnect:             Descr = "Ошибка включения активности устройства!"; break;
            case ErrorsClass.ErrMetricsInConnect:           Descr = "Ошибка получения характеристик устройства!"; break;
            case ErrorsClass.ErrRdStatusInConnect:          Descr = "Ошибка запроса статуса при соединении с устройством!"; break;
            case ErrorsClass.ErrConnectFail:                Descr = "Неустранимое исключение при соединении с устройством!"; break;
            case ErrorsClass.XteReadErr:                    Descr = "Ошибка чтения xte-файла!"; break;
            case ErrorsClass.XteRead2Err:                   Descr = "Сбой при чтении xte-файла!"; break;
            case ErrorsClass.FPErr:                         Descr = "Ошибка фискальной памяти ККМ!"; break;
            case ErrorsClass.FPReadErr:                     Descr = "Ошибка чтения ФП ККМ!"; break;
            case ErrorsClass.FPWriteErr:                    Descr = "Ошибка записи в ФП ККМ!"; break;
            case ErrorsClass.NotEnoughZapisInFPErr:         Descr = "Нет свободных записей в ФП ККМ!"; break;
            case ErrorsClass.PerepolnNeobnItogaErr:         Descr = "Ошибка переполнения необнуляемого итога ККМ!"; break;
            case ErrorsClass.SboyOzuErr:                    Descr = "Сбой ОЗУ ККМ!"; break;
            case ErrorsClass.SboyFlashMemoryErr:            Descr = "Сбой флэш-памяти ККМ!"; break;
            case ErrorsClass.SboyTimeErr:                   Descr = "Сбой времени ККМ!"; break;
            case ErrorsClass.SboyDateErr:                   Descr = "Сбой даты ККМ!"; break;
            case ErrorsClass.TimerErr:                      Descr = "Ошибка таймера ККМ!"; break;
            case ErrorsClass.NeedToCancelCheck:             Descr = "Несоответствие сумм регистров. Необходима отмена чека!"; break;
            case ErrorsClass.DateTimeNotSetErr:             Descr = "ККМ находится в режиме ввода даты или времени!"; break;
            case ErrorsClass.EKLZItogiErr:                  Descr = "Итоги чека ККМ и ЭКЛЗ не совпадают!"; break;
            case ErrorsClass.EKLZOtsutstvuetErr:            Descr = "ЭКЛЗ отсутствует!"; break;
            case ErrorsClass.EKLZDateTimeCompareErr:        Descr = "Дата и/или время в ККМ меньше чем в ЭКЛЗ!"; break;
            case ErrorsClass.EKLZDateTimeErr:               Descr = "В ЭКЛЗ переданы неверная дата или время!"; break;
            case ErrorsClass.EKLZOverFlowErr:               Descr = "ЭКЛЗ переполнено!"; break;
            case ErrorsClass.EKLZTimeResursErr:             Descr = "Исчерпан временной ресурс ЭКЛЗ!"; break;
            case ErrorsClass.EKLZKriptPrErr:                Descr = "Авария крипто-процессора ЭКЛЗ!"; break;
            case ErrorsClass.EKLZFatalErr:                  Descr = "Неисправимая ошибка ЭКЛЗ!"; break;
            case ErrorsClass.EKLZSostErr:                   Descr = "Неверное состояние ЭКЛЗ!"; break;
            case ErrorsClass.NumKassaNotValidErr:           Descr = "Указан недопустимый номер кассы!"; break;
            case ErrorsClass.PwdNotValidErr:                Descr = "Пароль указан неверно!"; break;
            case ErrorsClass.PrinterBusyErr:                Descr = "Принтер занят!"; break;
            case ErrorsClass.PrinterErr:                    Descr = "Ошибка принтера!"; break;
            case ErrorsClass.NotValidValueErr:              Descr = "Передано недопустимое значение!"; break;
            case ErrorsClass.KassirInfoErr:                 Descr = "Не установлен кассир или неверная информация о пароле кассира!"; break;
            case ErrorsClass.ProtocolError:                 Descr = "Ошибка протокола обмена данных. Недопустимый формат данных"; break;
            case ErrorsClass.DataSendError:                 Descr = "Ошибка при передаче данных"; break;
            case ErrorsClass.DataNeedConfirm:               Descr = "ККМ заблокирована! Требуется подтверждение ввода даты"; break;
            case ErrorsClass.DataBlockErr:                  Descr = "Попытка ввода даты меньшей чем дата последней смены в ФП! ККМ заблокирована!"; break;
            case ErrorsClass.PovtorGashErr:                 Descr = "Нет продаж в кассе! Повторное гашение невозможно!"; break;
            case ErrorsClass.SmenaBufferOverflow:           Descr = "Переполнение накопления в смене! Произведите закрытие смены!"; break;
            case ErrorsClass.CheckBufferOverflow:           Descr = "Буфер чека переполнен! Уменьшите количество позиций в чеке!"; break;
            case ErrorsClass.NotSupportedInCurMode:         Descr = "Выполнение этой команды невозможно в текущем режиме работы ККМ!"; break;
            case ErrorsClass.SumChekaNotEqualKKM:           Descr = "Сумма чека в кассе не совпадает с суммой чека в программе!"; break;
            case ErrorsClass.SumOplataNotEnough:            Descr = "Сумма оплаты меньше суммы чека!"; break;
            case ErrorsClass.NeedToUnloadPD:                Descr = "Подкладной документ напечатан! ККМ находится в режиме выброса бумаги..."; break;
            case ErrorsClass.NeedToLoadPD:                  Descr = "ККМ находится в режиме ожидания бумаги для подкладного документа..."; break;
            case ErrorsClass.SmenaNotOpened:                Descr = "Смена в ККМ не открыта"; break;
            case ErrorsClass.ShowDisplayErr:                Descr = "Ошибка дисплея покупателя"; break;
            case ErrorsClass.DiscountRubErr:                Descr = "Ошибка рублевой скидки по чеку!"; break;
            case ErrorsClass.TovDiscountErr:                Descr = "Ошибка скидки по товару!"; break;
            case ErrorsClass.NotSupportedInThisKkm:         Descr = "Эта команда не поддерживается для этой версии ПО ККМ!"; break;
            case ErrorsClass.CutterErr:                     Descr = "Ошибка отрезчика!"; break;
            case ErrorsClass.DateLow:                       Descr = "Текущая дата меньше даты последней записи в ФП!"; break;
            case ErrorsClass.PodtvDate:                     Descr = "Ожидание подтверждения ввода даты!"; break;
            case ErrorsClass.BlokirovkaOnPassNi:            Descr = "Неправильно введен пароль налогового инспектора. Блокировка!"; break;
            case ErrorsClass.NalControlErr:                 Descr = "Ошибка контроля наличности"; break;
            case ErrorsClass.NotEnoughMoneyToPay:           Descr = "Недостаточно денег для выплаты"; break;
            case ErrorsClass.RashNomerSmenErr:              Descr = "Расхождение номеров смен ККМ!"; break;
            case ErrorsClass.RashItogiSmenErr:              Descr = "Расхождение итогов смен ККМ!"; break;
            case ErrorsClass.NotValidParamDoc:              Descr = "Недопустимое значение параметра документа!"; break;
            case ErrorsClass.NeedTehnObnul:                 Descr = "ККМ находится в режиме разрешения технологического обнуления!"; break;
            case ErrorsClass.Prostoy24:                     Descr = "Более суток с момента открытия смены!"; break;
            case ErrorsClass.TimeOutErr:                    Descr = "Превышено время передачи данных в ККМ!"; break;
            // Codes with no case end up here, including several declared above. For example
            // SmAlreadyClosed (99) gives "ErrKkm: 99", RenameFileErr gives "ErrKkm: 1294", and an
            // undeclared value such as 3 gives "ErrKkm: 3". Negative values keep their sign, e.g.
            // "ErrKkm: -1".
            default:                                        Descr = "ErrKkm: " + String.valueOf(ErrNum); break;
        }
        // Every call that gets this far overwrites this shared static text, so ErrDescription
        // holds only the latest lookup from any caller. The NoProblem branch with a null context
        // returns before this line and leaves the previous text in place. Nothing here
        // synchronizes the write, so code that needs the text of its own call should use the
        // return value rather than read ErrDescription afterwards.
        ErrDescription = Descr;
        return Descr;
    }
}
