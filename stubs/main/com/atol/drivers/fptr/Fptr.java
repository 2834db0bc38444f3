// Stand-in for the ATOL fiscal printer driver v8 (com.atol.drivers.fptr.Fptr): drives the simulated register kkmsim.FiscalRegister; only the members kkm/Atol calls.
package com.atol.drivers.fptr;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kkmsim.FiscalRegister;

/**
 * Keeps driver-style properties set by the put_ calls and, before each action, only checks that
 * the driver is created and enabled and that the simulated register answers at the configured
 * MACAddress; it then calls that register and maps its error to a negative driver code, so no real
 * Bluetooth link is opened.
 */
public class Fptr implements IFptr {

    // Коды результата драйвера (отрицательные — ошибка)
    private static final int E_NOT_INIT = -1;
    private static final int E_NO_ANSWER = -3;
    private static final int E_BAD_PARAM = -6;
    private static final int E_NOT_ENABLED = -11;
    private static final int E_PASSWORD = -3822;
    private static final int E_MODE = -3828;
    private static final int E_SHIFT_OPEN = -3900;
    private static final int E_CLOSE_SUM = -3915;
    private static final int E_WRONG_STATE = -3937;
    private static final int E_SHIFT_24H = -3861;
    private static final int E_CASH_SHORT = -3920;
    private static final int E_NO_PAPER = -3808;
    private static final int E_DOC_NOT_FOUND = -3942;

    /** Тип отчёта «документ из ФН по номеру» (номер документа — DocNumber). */
    public static final int REPORT_FN_DOC_BY_NUMBER = 43;

    private boolean created;
    private final Map<String, String> pending = new HashMap<String, String>();
    private final Map<String, String> settings = new HashMap<String, String>();
    private boolean enabled;

    private int resultCode;
    private String badParam;

    private String userPassword = "";
    private int mode;
    private int modeSet;
    private int registerNumber;
    private String caption = "";
    private int reportType;
    private int docNumber;
    private double summ;
    private int checkType = 1;
    private int taxNumber;
    private String name = "";
    private double price;
    private double quantity;
    private int department;
    private double positionSum;
    private int typeClose;
    private int propNumber;
    private String propValue = "";
    private boolean sessionOpened;
    private int session;
    private int count;
    private Date date;

    private FiscalRegister reg() {
        return FiscalRegister.get();
    }

    private int ok() {
        resultCode = 0;
        badParam = null;
        return 0;
    }

    private int fail(int code) {
        resultCode = code;
        return code;
    }

    private int badParam(String what) {
        badParam = what;
        return fail(E_BAD_PARAM);
    }

    /** Перевод ошибки регистратора в код драйвера. */
    private int result(int simErr) {
        switch (simErr) {
            case FiscalRegister.OK: return ok();
            case FiscalRegister.ERR_SHIFT_OPEN: return fail(E_SHIFT_OPEN);
            case FiscalRegister.ERR_SHIFT_EXPIRED: return fail(E_SHIFT_24H);
            case FiscalRegister.ERR_PAYMENT_SHORT: return fail(E_CLOSE_SUM);
            case FiscalRegister.ERR_CASH_SHORT: return fail(E_CASH_SHORT);
            case FiscalRegister.ERR_NO_PAPER: return fail(E_NO_PAPER);
            case FiscalRegister.ERR_DOC_NOT_FOUND: return fail(E_DOC_NOT_FOUND);
            case FiscalRegister.ERR_BAD_PARAM: return badParam("value");
            case FiscalRegister.ERR_NOT_CONNECTED: return fail(E_NO_ANSWER);
            default: return fail(E_WRONG_STATE);
        }
    }

    /** Проверка перед обменом с устройством. */
    private int link() {
        if (!created) return fail(E_NOT_INIT);
        if (!enabled) return fail(E_NOT_ENABLED);
        if (!reg().answersAt(settings.get("MACAddress"))) return fail(E_NO_ANSWER);
        return ok();
    }

    private static long kop(double rub) {
        return Math.round(rub * 100);
    }

    @Override
    public void create(Context context) {
        created = true;
        enabled = false;
    }

    @Override
    public void destroy() {
        created = false;
        enabled = false;
    }

    @Override
    public int put_DeviceSingleSetting(String name, int value) {
        return put_DeviceSingleSetting(name, String.valueOf(value));
    }

    @Override
    public int put_DeviceSingleSetting(String name, String value) {
        if (!created) return fail(E_NOT_INIT);
        pending.put(name, value);
        return ok();
    }

    @Override
    public int ApplySingleSettings() {
        if (!created) return fail(E_NOT_INIT);
        settings.putAll(pending);
        return ok();
    }

    @Override
    public int put_DeviceEnabled(boolean enable) {
        if (!created) return fail(E_NOT_INIT);
        if (!enable) {
            enabled = false;
            return ok();
        }
        if (!"BLUETOOTH".equals(settings.get("Port")) || settings.get("MACAddress") == null) return badParam("Port");
        if (!reg().answersAt(settings.get("MACAddress"))) return fail(E_NO_ANSWER);
        enabled = true;
        return ok();
    }

    @Override
    public int GetStatus() {
        return link();
    }

    @Override
    public int get_ResultCode() {
        return resultCode;
    }

    @Override
    public String get_ResultDescription() {
        switch (resultCode) {
            case 0: return "Ошибок нет";
            case E_NOT_INIT: return "Драйвер не инициализирован";
            case E_NO_ANSWER: return "Нет связи";
            case E_BAD_PARAM: return "Неверный параметр";
            case E_NOT_ENABLED: return "Устройство не включено";
            case E_PASSWORD: return "Неверный пароль";
            case E_MODE: return "Режим не поддерживается";
            case E_SHIFT_OPEN: return "Смена открыта";
            case E_CLOSE_SUM: return "Оплата меньше итога чека";
            case E_SHIFT_24H: return "Смена превысила 24 часа";
            case E_CASH_SHORT: return "Недостаточно наличных";
            case E_NO_PAPER: return "Нет бумаги";
            case E_DOC_NOT_FOUND: return "Документ не найден";
            default: return "Неверное состояние ККТ";
        }
    }

    @Override
    public String get_BadParamDescription() {
        return badParam;
    }

    @Override
    public int get_CheckState() {
        if (link() < 0) return 0;
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d == null || d.kind == FiscalRegister.DOC_TEXT) return 0;
        return d.opType;
    }

    @Override
    public int CancelCheck() {
        if (link() < 0) return resultCode;
        return result(reg().cancelDocument());
    }

    @Override
    public int put_UserPassword(String password) {
        userPassword = password == null ? "" : password;
        return ok();
    }

    @Override
    public int put_RegisterNumber(int number) {
        registerNumber = number;
        return ok();
    }

    @Override
    public int GetRegister() {
        if (link() < 0) return resultCode;
        FiscalRegister r = reg();
        switch (registerNumber) {
            case 18:
                sessionOpened = r.isShiftOpen();
                return ok();
            case 19:
            case 51:
                docNumber = r.getFdNumber();
                return ok();
            case 20:
                summ = r.getOpenTotal() / 100.0;
                return ok();
            case 21:
                // номер последней закрытой смены
                session = r.isShiftOpen() ? r.getShiftNumber() - 1 : r.getShiftNumber();
                return ok();
            case 31:
                return ok();
            case 44:
                count = r.getUnsentCount();
                return ok();
            case 45:
                date = r.getFirstUnsent();
                if (date == null) {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(1999, Calendar.JANUARY, 1, 0, 0, 0);
                    date = c.getTime();
                }
                return ok();
            default:
                return badParam("RegisterNumber");
        }
    }

    @Override
    public boolean get_SessionOpened() {
        return sessionOpened;
    }

    @Override
    public int get_Session() {
        return session;
    }

    @Override
    public int put_Mode(int mode) {
        this.mode = mode;
        return ok();
    }

    @Override
    public int SetMode() {
        if (link() < 0) return resultCode;
        int pwd;
        try {
            pwd = Integer.parseInt(userPassword);
        } catch (NumberFormatException e) {
            return fail(E_PASSWORD);
        }
        if (pwd < 1 || pwd > 30) return fail(E_PASSWORD);
        if (mode < 0 || mode > 6) return badParam("Mode");
        // Отчёты с гашением — только администраторы (29, 30)
        if (mode == 3 && pwd < 29) return fail(E_PASSWORD);
        if (reg().getOpenDocument() != null && mode != 1) return fail(E_WRONG_STATE);
        modeSet = mode;
        return ok();
    }

    @Override
    public int put_Caption(String caption) {
        this.caption = caption == null ? "" : caption;
        return ok();
    }

    @Override
    public int OpenSession() {
        if (link() < 0) return resultCode;
        if (modeSet != 1) return fail(E_MODE);
        int e = reg().openShift(null);
        if (e == FiscalRegister.OK) reg().addText(caption);
        return result(e);
    }

    @Override
    public int get_CharLineLength() {
        // Fixed at 32 in this stub, whereas the real driver reports the line width of the
        // connected device.
        return 32;
    }

    @Override
    public int get_DocNumber() {
        return docNumber;
    }

    @Override
    public int put_DocNumber(int number) {
        docNumber = number;
        return ok();
    }

    @Override
    public int put_ReportType(int type) {
        reportType = type;
        return ok();
    }

    @Override
    public int Report() {
        if (link() < 0) return resultCode;
        FiscalRegister r = reg();
        if (reportType == 1) {
            if (modeSet != 3) return fail(E_MODE);
            return result(r.closeShift(null));
        }
        if (modeSet != 2) return fail(E_MODE);
        switch (reportType) {
            case 2:
                return result(r.xReport());
            case 7:
                return result(r.addText("ОТЧЕТ ПО СЕКЦИЯМ СМЕНА " + r.getShiftNumber()));
            case 8:
                return result(r.addText("ОТЧЕТ ПО КАССИРАМ СМЕНА " + r.getShiftNumber()));
            case 42:
                return result(r.calcReport());
            case REPORT_FN_DOC_BY_NUMBER:
                return result(r.printCopy(docNumber));
            default:
                return badParam("ReportType");
        }
    }

    @Override
    public int put_Summ(double summ) {
        if (summ < 0) return badParam("Summ");
        this.summ = summ;
        return ok();
    }

    @Override
    public double get_Summ() {
        return summ;
    }

    @Override
    public int CashIncome() {
        if (link() < 0) return resultCode;
        if (modeSet != 1) return fail(E_MODE);
        return result(reg().cashIn(kop(summ)));
    }

    @Override
    public int CashOutcome() {
        if (link() < 0) return resultCode;
        if (modeSet != 1) return fail(E_MODE);
        return result(reg().cashOut(kop(summ)));
    }

    @Override
    public int NewDocument() {
        if (link() < 0) return resultCode;
        checkType = 1;
        name = "";
        price = 0;
        quantity = 0;
        positionSum = 0;
        department = 0;
        return ok();
    }

    @Override
    public int put_PrintCheck(boolean print) {
        // The flag is ignored in this stub, so a closed receipt is treated the same either way,
        // unlike the real driver, where it controls whether the receipt is printed.
        return ok();
    }

    @Override
    public int put_CheckType(int type) {
        checkType = type;
        return ok();
    }

    /** Тип чека драйвера: 1 приход, 2 возврат прихода, 4 расход, 5 возврат расхода, 7..10 коррекции тех же операций. */
    @Override
    public int OpenCheck() {
        if (link() < 0) return resultCode;
        if (modeSet != 1) return fail(E_MODE);
        switch (checkType) {
            case 1: return result(reg().beginReceipt(FiscalRegister.OP_SALE));
            case 2: return result(reg().beginReceipt(FiscalRegister.OP_SALE_RETURN));
            case 4: return result(reg().beginReceipt(FiscalRegister.OP_EXPENSE));
            case 5: return result(reg().beginReceipt(FiscalRegister.OP_EXPENSE_RETURN));
            case 7: return result(reg().beginCorrection(FiscalRegister.OP_SALE));
            case 8: return result(reg().beginCorrection(FiscalRegister.OP_SALE_RETURN));
            case 9: return result(reg().beginCorrection(FiscalRegister.OP_EXPENSE));
            case 10: return result(reg().beginCorrection(FiscalRegister.OP_EXPENSE_RETURN));
            default: return badParam("CheckType");
        }
    }

    @Override
    public int put_TaxNumber(int number) {
        if (number < 0 || number > 6) return badParam("TaxNumber");
        taxNumber = number;
        return ok();
    }

    @Override
    public int put_Name(String name) {
        this.name = name == null ? "" : name;
        return ok();
    }

    @Override
    public int put_Price(double price) {
        this.price = price;
        return ok();
    }

    @Override
    public int put_Quantity(double quantity) {
        this.quantity = quantity;
        return ok();
    }

    @Override
    public int put_Department(int department) {
        this.department = department;
        return ok();
    }

    @Override
    public int put_PositionSum(double sum) {
        positionSum = sum;
        return ok();
    }

    private int register(boolean isReturn) {
        if (link() < 0) return resultCode;
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d == null) return fail(E_WRONG_STATE);
        // Return() — только в чеке возврата, Registration() — в остальных
        if (isReturn != (d.kind == FiscalRegister.DOC_RECEIPT && d.opType == FiscalRegister.OP_SALE_RETURN)) return fail(E_WRONG_STATE);
        return result(reg().addItem(name, quantity, kop(price), kop(positionSum), department, taxNumber));
    }

    @Override
    public int Registration() {
        return register(false);
    }

    @Override
    public int Return() {
        return register(true);
    }

    @Override
    public int put_TypeClose(int type) {
        if (type < 0 || type > 9) return badParam("TypeClose");
        typeClose = type;
        return ok();
    }

    @Override
    public int Payment() {
        if (link() < 0) return resultCode;
        return result(reg().addPayment(typeClose, kop(summ)));
    }

    @Override
    public double get_Remainder() {
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d == null) return 0;
        long rest = d.total() - d.cashKop - d.cardKop;
        return rest > 0 ? rest / 100.0 : 0;
    }

    @Override
    public int CloseCheck() {
        if (link() < 0) return resultCode;
        FiscalRegister.Doc d = reg().getOpenDocument();
        if (d == null || d.kind == FiscalRegister.DOC_TEXT) return fail(E_WRONG_STATE);
        return result(reg().closeDocument());
    }

    @Override
    public int put_TextWrap(int wrap) {
        // Ignored in this stub, so PrintString passes caption on unwrapped, unlike the real
        // driver, which wraps or cuts text according to this setting.
        return ok();
    }

    @Override
    public int put_Alignment(int alignment) {
        // Ignored in this stub, so no alignment is applied to printed text, unlike the real
        // driver.
        return ok();
    }

    @Override
    public int PrintString() {
        if (link() < 0) return resultCode;
        return result(reg().addText(caption));
    }

    @Override
    public int put_FiscalPropertyNumber(int number) {
        propNumber = number;
        return ok();
    }

    @Override
    public int put_FiscalPropertyType(int type) {
        // The type is ignored in this stub, so WriteFiscalProperty always passes the value on as a
        // string, whereas the real driver uses this type to encode the tag value.
        return ok();
    }

    @Override
    public int put_FiscalPropertyValue(String value) {
        propValue = value == null ? "" : value;
        return ok();
    }

    @Override
    public int WriteFiscalProperty() {
        if (link() < 0) return resultCode;
        return result(reg().addTag(propNumber, propValue));
    }

    @Override
    public int get_Count() {
        return count;
    }

    @Override
    public Date get_Date() {
        return date;
    }

    @Override
    public Date get_Time() {
        // Returns the same Date as get_Date in this stub, set only by GetRegister with register
        // 45, whereas the real driver keeps date and time as separate properties.
        return date;
    }
}
