// Stand-in for the Shtrih-M JavaPOS driver wrapper com.shtrih.fiscalprinter.ShtrihFiscalPrinter: no JavaPOS service behind it, it works the simulated register kkmsim.FiscalRegister; only the members kkm/Shtrih54 calls.
package com.shtrih.fiscalprinter;

import com.shtrih.fiscalprinter.command.BeginNonFiscalDocument;
import com.shtrih.fiscalprinter.command.CloseNonFiscal;
import com.shtrih.fiscalprinter.command.DeviceMetrics;
import com.shtrih.fiscalprinter.command.FSCommunicationStatus;
import com.shtrih.fiscalprinter.command.FSDateTime;
import com.shtrih.fiscalprinter.command.FSDocType;
import com.shtrih.fiscalprinter.command.FSDocumentInfo;
import com.shtrih.fiscalprinter.command.FSReadDayParameters;
import com.shtrih.fiscalprinter.command.FSStatusInfo;
import com.shtrih.fiscalprinter.command.LongPrinterStatus;
import com.shtrih.fiscalprinter.command.PrinterCommand;
import com.shtrih.fiscalprinter.command.PrinterDate;
import com.shtrih.fiscalprinter.command.PrinterMode;
import com.shtrih.fiscalprinter.command.PrinterTime;
import com.shtrih.fiscalprinter.command.ShortPrinterStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jpos.FiscalPrinterControl113;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import kkmsim.FiscalRegister;

public class ShtrihFiscalPrinter {

    // Пароли по умолчанию: оператор 1, системный администратор 30
    private static final int USR_PASSWORD = 1;
    private static final int SYS_PASSWORD = 30;

    // Тип открытого документа ФН
    private static final int FS_NONE = 0;
    private static final int FS_DAY_OPEN = 2;
    private static final int FS_RECEIPT = 4;
    private static final int FS_DAY_CLOSE = 8;
    private static final int FS_CORRECTION = 0x14;

    // Типы чека JavaPOS
    private static final int RT_CASH_IN = 1;
    private static final int RT_CASH_OUT = 2;
    private static final int RT_SALES = 4;
    private static final int RT_REFUND = 7;

    /**
     * The control passed to the constructor is stored but never called. Every method here works
     * the simulated register instead of passing the call on to the JavaPOS control, as the
     * driver's wrapper does.
     */
    private final FiscalPrinterControl113 control;

    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed;
    private boolean enabled;
    private String portName;

    private String cashierName = "";
    private int fsDocument = FS_NONE;
    private final Map<Integer, String> pendingTags = new LinkedHashMap<Integer, String>();
    private final Map<Integer, Integer> parameters = new HashMap<Integer, Integer>();
    private int department = 1;
    private int receiptType = RT_SALES;
    private boolean cashReceipt;
    private long cashAmount;

    public ShtrihFiscalPrinter(FiscalPrinterControl113 control) {
        this.control = control;
    }

    private FiscalRegister reg() {
        return FiscalRegister.get();
    }

    // ---- ошибки ----

    /** Код ошибки ФР по ошибке регистратора (код расширенной ошибки JavaPOS = 300 + код ФР). */
    private static int printerError(int simErr) {
        switch (simErr) {
            case FiscalRegister.ERR_SHIFT_OPEN: return 0x16;      // смена открыта
            case FiscalRegister.ERR_SHIFT_CLOSED: return 0x61;    // смена закрыта
            case FiscalRegister.ERR_SHIFT_EXPIRED: return 0x4E;   // смена превысила 24 часа
            case FiscalRegister.ERR_DOC_OPEN: return 0x4A;        // открыт чек
            case FiscalRegister.ERR_NO_DOC: return 0x4B;          // чек не открыт
            case FiscalRegister.ERR_PAYMENT_SHORT: return 0x45;   // оплата меньше итога
            case FiscalRegister.ERR_CASH_SHORT: return 0x46;      // не хватает наличности
            case FiscalRegister.ERR_NO_PAPER: return 0x6B;        // нет чековой ленты
            case FiscalRegister.ERR_DOC_NOT_FOUND: return 0x56;   // нет документа
            default: return 0x33;                                 // некорректные параметры
        }
    }

    private static String describe(int simErr) {
        switch (simErr) {
            case FiscalRegister.ERR_SHIFT_OPEN: return "Смена открыта - операция невозможна";
            case FiscalRegister.ERR_SHIFT_CLOSED: return "Смена закрыта - операция невозможна";
            case FiscalRegister.ERR_SHIFT_EXPIRED: return "Смена превысила 24 часа";
            case FiscalRegister.ERR_DOC_OPEN: return "Открыт чек - операция невозможна";
            case FiscalRegister.ERR_NO_DOC: return "Чек закрыт - операция невозможна";
            case FiscalRegister.ERR_PAYMENT_SHORT: return "Сумма оплат меньше итога чека";
            case FiscalRegister.ERR_CASH_SHORT: return "Не хватает наличности в кассе";
            case FiscalRegister.ERR_NO_PAPER: return "Нет чековой ленты";
            case FiscalRegister.ERR_DOC_NOT_FOUND: return "Документ не найден";
            case FiscalRegister.ERR_NOT_CONNECTED: return "Нет связи";
            default: return "Некорректные параметры";
        }
    }

    private static void check(int simErr) throws JposException {
        if (simErr == FiscalRegister.OK) return;
        if (simErr == FiscalRegister.ERR_NOT_CONNECTED) throw new JposException(JposConst.JPOS_E_OFFLINE, describe(simErr));
        throw new JposException(JposConst.JPOS_E_EXTENDED, 300 + printerError(simErr), describe(simErr));
    }

    private void checkOpened() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_CLOSED, "Устройство закрыто");
    }

    /** Обмен с устройством возможен только после setDeviceEnabled(true). */
    private void checkEnabled() throws JposException {
        checkOpened();
        if (!claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Устройство не захвачено");
        if (!enabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Устройство отключено");
        if (!reg().answersAt(portName)) throw new JposException(JposConst.JPOS_E_OFFLINE, "Нет связи с ККТ");
    }

    private void checkPassword(int password) throws JposException {
        if (password != USR_PASSWORD && password != SYS_PASSWORD) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, 300 + 0x4F, "Неверный пароль");
        }
    }

    private static FSDateTime fsDateTime(java.util.Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new FSDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    // ---- жизненный цикл JavaPOS ----

    public int getDeviceServiceVersion() throws JposException {
        checkOpened();
        // This is a fixed number, not the version reported by a loaded JavaPOS service.
        return 1013000;
    }

    public int getState() {
        return state;
    }

    /** Логическое имя ищется в реестре JavaPOS (jpos.xml); адрес устройства — свойство portName. */
    public void open(String logicalDeviceName) throws JposException {
        if (state != JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Устройство уже открыто");
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        if (!registry.hasJposEntry(logicalDeviceName)) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "Нет записи " + logicalDeviceName + " в jpos.xml");
        }
        JposEntry entry = registry.getJposEntry(logicalDeviceName);
        Object port = entry.getPropertyValue("portName");
        portName = port == null ? "" : port.toString();
        state = JposConst.JPOS_S_IDLE;
    }

    public void close() throws JposException {
        checkOpened();
        enabled = false;
        claimed = false;
        state = JposConst.JPOS_S_CLOSED;
    }

    public boolean getClaimed() throws JposException {
        checkOpened();
        return claimed;
    }

    public void claim(int timeout) throws JposException {
        checkOpened();
        // The timeout is ignored. Once the device is opened, the claim succeeds at once and never
        // waits or fails because another holder has it.
        claimed = true;
    }

    public void release() throws JposException {
        checkOpened();
        enabled = false;
        claimed = false;
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        checkOpened();
        if (!claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Устройство не захвачено");
        if (deviceEnabled && !reg().answersAt(portName)) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "ККТ не найдена: " + portName);
        }
        enabled = deviceEnabled;
    }

    public boolean getDeviceEnabled() throws JposException {
        checkOpened();
        return enabled;
    }

    // ---- состояние ----

    public DeviceMetrics readDeviceMetrics() throws JposException {
        checkEnabled();
        // The metrics carry only the simulated model code, with no other device data.
        return new DeviceMetrics(reg().modelCode);
    }

    public LongPrinterStatus readLongPrinterStatus() throws JposException {
        checkEnabled();
        FiscalRegister r = reg();
        Calendar c = r.calendar();
        return new LongPrinterStatus(r.inn, r.getShiftNumber(),
                new PrinterDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)),
                new PrinterTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)),
                new PrinterMode(r.isShiftOpen()), r.paperPresent ? 0 : 1);
    }

    public ShortPrinterStatus readShortPrinterStatus() throws JposException {
        checkEnabled();
        // The short status holds only the simulated battery voltage.
        return new ShortPrinterStatus(reg().batteryVolts);
    }

    /** Таблицы питания: 11/1/2 — минимум, 11/1/5 — текущее, 11/1/7 — максимум; 10/1/3 и 10/1/4 — минимум и максимум Nano. */
    public String readTable(int table, int row, int field) throws JposException {
        checkEnabled();
        // Only these five power fields answer, and all but the current voltage are fixed text. Any
        // other table, row or field fails with extended code 300 + 0x5D instead of returning the
        // device's table contents.
        if (row == 1 && table == 11 && field == 2) return "6.0";
        if (row == 1 && table == 11 && field == 5) return String.format(Locale.US, "%.2f", reg().batteryVolts);
        if (row == 1 && table == 11 && field == 7) return "8.4";
        if (row == 1 && table == 10 && field == 3) return "6.0";
        if (row == 1 && table == 10 && field == 4) return "8.4";
        throw new JposException(JposConst.JPOS_E_EXTENDED, 300 + 0x5D, "Нет такого поля таблицы");
    }

    public boolean getDayOpened() throws JposException {
        checkEnabled();
        return reg().isShiftOpen();
    }

    public void getDate(String[] date) throws JposException {
        checkEnabled();
        date[0] = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(reg().now());
    }

    /** Дата и время: ddMMyyyyHHmm или ddMMyyyyHHmmss. */
    public void setDate(String date) throws JposException {
        checkEnabled();
        String fmt = date.length() == 14 ? "ddMMyyyyHHmmss" : "ddMMyyyyHHmm";
        if (date.length() != 12 && date.length() != 14) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неверная дата: " + date);
        if (reg().getOpenDocument() != null) check(FiscalRegister.ERR_DOC_OPEN);
        if (reg().isShiftOpen()) check(FiscalRegister.ERR_SHIFT_OPEN);
        SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
        f.setLenient(false);
        try {
            reg().setClock(f.parse(date));
        } catch (ParseException e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неверная дата: " + date);
        }
    }

    public String readSerial() throws JposException {
        checkEnabled();
        return reg().serial;
    }

    public String getPhysicalDeviceName() throws JposException {
        checkOpened();
        return reg().modelName;
    }

    public int getUsrPassword() {
        return USR_PASSWORD;
    }

    public int getSysPassword() {
        return SYS_PASSWORD;
    }

    public void resetPrinter() throws JposException {
        checkEnabled();
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d != null) reg().cancelDocument();
        cashReceipt = false;
        cashAmount = 0;
        parameters.clear();
    }

    // ---- ФН ----

    public FSStatusInfo fsReadStatus() throws JposException {
        checkEnabled();
        FiscalRegister.Doc d = reg().getOpenDocument();
        int docType = fsDocument;
        if (d != null && d.kind == FiscalRegister.DOC_RECEIPT) docType = FS_RECEIPT;
        if (d != null && d.kind == FiscalRegister.DOC_CORRECTION) docType = FS_CORRECTION;
        return new FSStatusInfo(reg().getFdNumber(), new FSDocType(docType));
    }

    public void fsCancelDocument() throws JposException {
        checkEnabled();
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d != null && d.kind != FiscalRegister.DOC_TEXT) reg().cancelDocument();
        fsDocument = FS_NONE;
        pendingTags.clear();
    }

    public FSCommunicationStatus fsReadCommStatus() throws JposException {
        checkEnabled();
        FiscalRegister r = reg();
        // When nothing is unsent, the first-unsent date is the fixed value 2000-01-01 00:00 rather
        // than anything read from a fiscal storage.
        FSDateTime first = r.getFirstUnsent() == null ? new FSDateTime(2000, 1, 1, 0, 0) : fsDateTime(r.getFirstUnsent());
        return new FSCommunicationStatus(r.getUnsentCount(), first);
    }

    public void fsReadDayParameters(FSReadDayParameters params) throws JposException {
        checkEnabled();
        checkPassword(params.getPassword());
        params.setResult(reg().isShiftOpen() ? 1 : 0, reg().getReceiptCount());
    }

    public FSDocumentInfo fsFindDocument(long number) throws Exception {
        checkEnabled();
        FiscalRegister.Doc d = reg().findDocument((int) number);
        if (d == null) check(FiscalRegister.ERR_DOC_NOT_FOUND);
        return new FSDocumentInfo(d.kind, fsDateTime(d.date));
    }

    /** Документ из ФН в TLV: номер, дата (местное время), смена, сумма, оплаты, позиции, реквизиты. */
    public DocumentTLV fsReadDocumentTLV(int number) throws Exception {
        checkEnabled();
        FiscalRegister.Doc d = reg().findDocument(number);
        if (d == null) check(FiscalRegister.ERR_DOC_NOT_FOUND);
        TLVWriter w = new TLVWriter();
        w.add(1040, le(d.number, 4));
        long local = (d.date.getTime() + TimeZone.getDefault().getOffset(d.date.getTime())) / 1000L;
        w.add(1012, le(local, 4));
        w.add(1038, le(d.shift, 4));
        if (d.kind == FiscalRegister.DOC_RECEIPT || d.kind == FiscalRegister.DOC_CORRECTION) {
            w.add(1054, le(d.opType, 1));
            for (FiscalRegister.Item i : d.items) {
                TLVWriter item = new TLVWriter();
                item.add(1030, i.name);
                item.add(1079, vln(i.priceKop));
                item.add(1023, fvln(i.qty));
                item.add(1043, vln(i.sumKop));
                w.add(1059, item.getBytes());
            }
            w.add(1020, vln(d.sumKop));
            w.add(1031, vln(d.cashKop - d.changeKop));
            w.add(1081, vln(d.cardKop));
        }
        for (Map.Entry<Integer, String> t : d.tags.entrySet()) {
            if (TLVTag.find(t.getKey()).getType() == TLVTag.TLVType.itString) w.add(t.getKey(), t.getValue());
        }
        return new DocumentTLV(w.getBytes());
    }

    private static byte[] le(long v, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static byte[] vln(long v) {
        int len = 1;
        while (len < 8 && (v >> (8 * len)) != 0) len++;
        return le(v, len);
    }

    private static byte[] fvln(double q) {
        int point = 0;
        while (point < 3 && Math.abs(q * Math.pow(10, point) - Math.round(q * Math.pow(10, point))) > 1e-9) point++;
        byte[] n = vln(Math.round(q * Math.pow(10, point)));
        byte[] r = new byte[n.length + 1];
        r[0] = (byte) point;
        System.arraycopy(n, 0, r, 1, n.length);
        return r;
    }

    /** Реквизит документа: в открытый документ или в документ, который откроется следующим. */
    private void writeTag(int tag, String value) throws JposException {
        checkEnabled();
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d != null && d.kind != FiscalRegister.DOC_TEXT) check(reg().addTag(tag, value));
        else pendingTags.put(tag, value);
    }

    private void flushTags() {
        for (Map.Entry<Integer, String> t : pendingTags.entrySet()) reg().addTag(t.getKey(), t.getValue());
        pendingTags.clear();
    }

    public void fsWriteTag(int tag, String value) throws Exception {
        writeTag(tag, value);
    }

    public void fsWriteTag(int tag, long value, int size) throws Exception {
        // The size argument is ignored. The number is stored as decimal text rather than encoded
        // into size bytes.
        writeTag(tag, String.valueOf(value));
    }

    /** Реквизит предмета расчёта: только в открытом чеке. */
    private void writeOperationTag(int tag, String value) throws JposException {
        checkEnabled();
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d == null || d.kind != FiscalRegister.DOC_RECEIPT) check(FiscalRegister.ERR_NO_DOC);
        check(reg().addTag(tag, value));
    }

    public void fsWriteOperationTag(int tag, String value) throws Exception {
        writeOperationTag(tag, value);
    }

    public void fsWriteOperationTag(int tag, byte[] value) throws Exception {
        writeOperationTag(tag, com.shtrih.util.Hex.toHex2(value));
    }

    public void fsWriteOperationTag(int tag, long value, int size) throws Exception {
        // The size argument is ignored here too, and the value is written as decimal text.
        writeOperationTag(tag, String.valueOf(value));
    }

    // ---- смена и отчёты ----

    public void writeCashierName(String name) throws JposException {
        checkEnabled();
        cashierName = name == null ? "" : name;
    }

    public void fsStartDayOpen() throws JposException {
        checkEnabled();
        if (reg().isShiftOpen()) check(FiscalRegister.ERR_SHIFT_OPEN);
        fsDocument = FS_DAY_OPEN;
    }

    public void openFiscalDay() throws JposException {
        checkEnabled();
        check(reg().openShift(cashierName));
        reg().lastDocument().tags.putAll(pendingTags);
        pendingTags.clear();
        fsDocument = FS_NONE;
    }

    public void fsStartDayClose() throws JposException {
        checkEnabled();
        if (!reg().isShiftOpen()) check(FiscalRegister.ERR_SHIFT_CLOSED);
        fsDocument = FS_DAY_CLOSE;
    }

    public void printZReport() throws JposException {
        checkEnabled();
        check(reg().closeShift(cashierName));
        reg().lastDocument().tags.putAll(pendingTags);
        pendingTags.clear();
        fsDocument = FS_NONE;
    }

    public void printXReport() throws JposException {
        checkEnabled();
        check(reg().xReport());
    }

    public void fsPrintCalcReport() throws JposException {
        checkEnabled();
        check(reg().calcReport());
    }

    // ---- чек ----

    public void setFiscalReceiptType(int type) throws JposException {
        checkEnabled();
        if (type != RT_CASH_IN && type != RT_CASH_OUT && type != RT_SALES && type != RT_REFUND) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Тип чека не поддерживается: " + type);
        }
        receiptType = type;
    }

    public void setParameter(int id, int value) throws JposException {
        checkOpened();
        parameters.put(id, value);
    }

    public void setDepartment(int department) throws JposException {
        if (department < 1 || department > 16) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неверный отдел: " + department);
        this.department = department;
    }

    public void beginFiscalReceipt(boolean printHeader) throws JposException {
        checkEnabled();
        // The printHeader flag has no effect. Cash-in and cash-out receipts are only collected in
        // fields here until endFiscalReceipt.
        if (receiptType == RT_CASH_IN || receiptType == RT_CASH_OUT) {
            if (reg().getOpenDocument() != null || cashReceipt) check(FiscalRegister.ERR_DOC_OPEN);
            cashReceipt = true;
            cashAmount = 0;
            return;
        }
        check(reg().beginReceipt(receiptType == RT_REFUND ? FiscalRegister.OP_SALE_RETURN : FiscalRegister.OP_SALE));
        fsDocument = FS_NONE;
        flushTags();
    }

    /** Позиция: количество в тысячных, цена в копейках; сумма позиции — параметр 17, если задан. */
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName)
            throws JposException {
        checkEnabled();
        double qty = quantity / 1000.0;
        Integer total = parameters.remove(17);
        long sum = total != null ? total : (price > 0 ? price : Math.round(qty * unitPrice));
        check(reg().addItem(description, qty, unitPrice, sum, department, vatInfo));
    }

    public void printRecCash(long amount) throws JposException {
        checkEnabled();
        if (!cashReceipt) check(FiscalRegister.ERR_NO_DOC);
        cashAmount += amount;
    }

    /** Оплата: описание "0" — наличные, иное — безналичные. */
    public void printRecTotal(long total, long payment, String description) throws JposException {
        checkEnabled();
        if (cashReceipt) {
            if (payment != cashAmount || total != cashAmount) check(FiscalRegister.ERR_BAD_PARAM);
            return;
        }
        check(reg().addPayment("0".equals(description) ? 0 : 1, payment));
    }

    public void printRecMessage(String message) throws JposException {
        checkEnabled();
        check(reg().addText(message));
    }

    public void endFiscalReceipt(boolean printHeader) throws JposException {
        checkEnabled();
        if (cashReceipt) {
            int e = receiptType == RT_CASH_IN ? reg().cashIn(cashAmount) : reg().cashOut(cashAmount);
            cashReceipt = false;
            if (e == FiscalRegister.OK) {
                reg().lastDocument().tags.putAll(pendingTags);
                pendingTags.clear();
            }
            check(e);
            return;
        }
        check(reg().closeDocument());
    }

    public void printNormal(int station, String data) throws JposException {
        checkEnabled();
        // The station argument is ignored, and the text always goes to the register's open
        // document.
        check(reg().addText(data));
    }

    public void printText(String text) throws JposException {
        checkEnabled();
        check(reg().addText(text));
    }

    public void printText(String text, FontNumber font, int lineSpacing) throws JposException {
        checkEnabled();
        // The font and line spacing are ignored. The text is added just as the one-argument form
        // adds it.
        check(reg().addText(text));
    }

    public void executeCommand(PrinterCommand command) throws JposException {
        checkEnabled();
        checkPassword(command.getPassword());
        // Only these two command classes are carried out. Any other PrinterCommand fails with
        // JPOS_E_ILLEGAL instead of being sent to the device.
        if (command instanceof BeginNonFiscalDocument) {
            check(reg().beginText());
        } else if (command instanceof CloseNonFiscal) {
            FiscalRegister.Doc d = reg().getOpenDocument();
            if (d == null || d.kind != FiscalRegister.DOC_TEXT) check(FiscalRegister.ERR_NO_DOC);
            check(reg().closeDocument());
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Команда не поддерживается");
        }
    }

    // ---- коррекция ----

    public void fsStartCorrectionReceipt() throws JposException {
        checkEnabled();
        if (reg().getOpenDocument() != null) check(FiscalRegister.ERR_DOC_OPEN);
        if (!reg().isShiftOpen()) check(FiscalRegister.ERR_SHIFT_CLOSED);
        fsDocument = FS_CORRECTION;
    }

    /**
     * Чек коррекции: тип коррекции (1173), признак расчёта (1 приход, 2 возврат прихода, 3 расход,
     * 4 возврат расхода), итог и суммы по видам оплаты в копейках, суммы налогов, система налогообложения.
     */
    public void fsPrintCorrectionReceipt3(int correctionType, int paymentType, long total, long cash, long electronic,
                                          long advance, long credit, long other, long tax20, long tax10, long tax0,
                                          long taxNone, long tax120, long tax110, int taxSystem, Object[] reserved)
            throws JposException {
        checkEnabled();
        if (fsDocument != FS_CORRECTION) check(FiscalRegister.ERR_NO_DOC);
        // Only the cash and non-cash totals and the correction type reach the register. The tax
        // sums, tax system and reserved arguments are ignored, and advance, credit and other
        // payments are folded into the non-cash amount.
        long nonCash = electronic + advance + credit + other;
        if (total != cash + nonCash) check(FiscalRegister.ERR_BAD_PARAM);
        Map<Integer, String> tags = new LinkedHashMap<Integer, String>(pendingTags);
        tags.put(1173, String.valueOf(correctionType));
        if (cashierName.length() > 0) tags.put(1021, cashierName);
        check(reg().correction(paymentType, cash, nonCash, tags));
        pendingTags.clear();
        fsDocument = FS_NONE;
    }
}
