// Stand-in for the fiscal cash register itself (KKM + fiscal storage), the device behind the ATOL, Shtrih-M and Moebius drivers and the check server; the driver stand-ins keep their state here.
package kkmsim;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FiscalRegister {

    // Коды ошибок регистратора (каждый драйвер переводит их в свои)
    public static final int OK = 0;
    public static final int ERR_SHIFT_CLOSED = 1;      // смена закрыта
    public static final int ERR_SHIFT_OPEN = 2;        // смена уже открыта
    public static final int ERR_SHIFT_EXPIRED = 3;     // смена превысила 24 часа
    public static final int ERR_DOC_OPEN = 4;          // документ уже открыт
    public static final int ERR_NO_DOC = 5;            // нет открытого документа
    public static final int ERR_PAYMENT_SHORT = 6;     // оплата меньше итога
    public static final int ERR_CASH_SHORT = 7;        // в ящике мало наличных
    public static final int ERR_NO_PAPER = 8;          // нет бумаги
    public static final int ERR_DOC_NOT_FOUND = 9;     // нет документа с таким номером в ФН
    public static final int ERR_BAD_PARAM = 10;        // неверный параметр
    public static final int ERR_NOT_CONNECTED = 11;    // нет связи

    // Типы документов ФН
    public static final int DOC_SHIFT_OPEN = 2;
    public static final int DOC_RECEIPT = 3;
    public static final int DOC_SHIFT_CLOSE = 5;
    public static final int DOC_CALC_REPORT = 21;
    public static final int DOC_CORRECTION = 31;
    public static final int DOC_CASH = 100;            // внесение/выплата (документ кассы, не фискальный: без номера ФД)
    public static final int DOC_TEXT = 101;            // нефискальный документ (в ФН не попадает)

    // Признак расчёта (1054)
    public static final int OP_SALE = 1;
    public static final int OP_SALE_RETURN = 2;
    public static final int OP_EXPENSE = 3;
    public static final int OP_EXPENSE_RETURN = 4;
    public static final int OP_CASH_IN = 5;
    public static final int OP_CASH_OUT = 6;

    public static final long SHIFT_LIMIT_MS = 24L * 3600 * 1000;

    public static class Item {
        public String name;
        public double qty;
        public long priceKop;
        public long sumKop;
        public int dept;
        public int tax;
        public final Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
    }

    public static class Doc {
        public int kind;           // DOC_*
        public int opType;         // OP_*
        public int number;         // номер ФД (0 пока открыт и у внесения/выплаты)
        public Date date;
        public int shift;
        public final List<Item> items = new ArrayList<Item>();
        public long cashKop;
        public long cardKop;
        public long sumKop;        // итог
        public long changeKop;
        public final Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
        public final List<String> lines = new ArrayList<String>();

        public long total() {
            if (kind == DOC_CORRECTION && items.isEmpty() && number == 0) return cashKop + cardKop;
            if (kind != DOC_RECEIPT && kind != DOC_CORRECTION) return sumKop;
            if (number != 0) return sumKop;
            long t = 0;
            for (Item i : items) t += i.sumKop;
            return t;
        }
    }

    private static FiscalRegister instance;

    public static synchronized FiscalRegister get() {
        if (instance == null) instance = new FiscalRegister();
        return instance;
    }

    /** Новый (чистый) регистратор, например для каждого теста. */
    public static synchronized FiscalRegister reset() {
        instance = new FiscalRegister();
        return instance;
    }

    // Паспорт
    public String modelName = "SIM-F";
    public String serial = "0012345678901234";
    public String inn = "7701234567";
    public String rnm = "0000000001012345";
    public int modelCode = 19;          // номер модели, как его отдаёт драйвер
    public double batteryVolts = 7.9;
    public boolean paperPresent = true;
    public boolean powered = true;      // устройство включено и на связи
    public String address = null;       // адрес устройства (MAC или host:port); null — отвечает по любому

    /**
     * The clock is only an offset added to the host's system time, so setClock moves it but it
     * keeps running with the host clock; a real register keeps time on its own clock.
     */
    private long clockShiftMs = 0;

    // Смена
    private boolean shiftOpen;
    private int shiftNumber;
    private Date shiftOpenedAt;
    private int receiptCount;

    // ФН
    private int fdNumber;
    private final List<Doc> archive = new ArrayList<Doc>();
    private int unsentCount;
    private Date firstUnsent;

    private Doc open;
    private long cashInDrawerKop;
    private final List<String> printed = new ArrayList<String>();
    private int failNext;

    /** Отвечает ли устройство по этому адресу. */
    public synchronized boolean answersAt(String addr) {
        return powered && (address == null || address.equalsIgnoreCase(addr));
    }

    // ---- часы ----
    public synchronized Date now() {
        return new Date(System.currentTimeMillis() + clockShiftMs);
    }

    public synchronized void setClock(Date d) {
        clockShiftMs = d.getTime() - System.currentTimeMillis();
    }

    /** Ошибка, которую вернёт следующая операция. */
    public synchronized void failNext(int code) {
        failNext = code;
    }

    private int pre() {
        if (failNext != 0) {
            int e = failNext;
            failNext = 0;
            return e;
        }
        if (!powered) return ERR_NOT_CONNECTED;
        if (!paperPresent) return ERR_NO_PAPER;
        return OK;
    }

    private int preFiscal() {
        int e = pre();
        if (e != OK) return e;
        if (!shiftOpen) return ERR_SHIFT_CLOSED;
        if (isShiftExpired()) return ERR_SHIFT_EXPIRED;
        return OK;
    }

    /** Документ в архив; номер ФД и очередь в ОФД — только фискальным (внесение/выплата не фискальные). */
    private Doc register(Doc d) {
        d.date = now();
        d.shift = shiftNumber;
        archive.add(d);
        if (d.kind != DOC_CASH) {
            d.number = ++fdNumber;
            if (unsentCount == 0) firstUnsent = d.date;
            unsentCount++;
        }
        return d;
    }

    /**
     * Printing in this stub only appends the text to an in-memory list, which getPrinted returns
     * as a copy. Nothing reaches paper, and running out of paper is only the paperPresent flag.
     */
    private void print(String s) {
        printed.add(s);
    }

    // ---- смена ----
    public synchronized int openShift(String cashier) {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        if (shiftOpen) return ERR_SHIFT_OPEN;
        shiftNumber++;
        shiftOpen = true;
        shiftOpenedAt = now();
        receiptCount = 0;
        Doc d = new Doc();
        d.kind = DOC_SHIFT_OPEN;
        if (cashier != null) d.tags.put(1021, cashier);
        register(d);
        print("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ " + shiftNumber + " ФД " + d.number);
        return OK;
    }

    public synchronized int closeShift(String cashier) {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        if (!shiftOpen) return ERR_SHIFT_CLOSED;
        Doc d = new Doc();
        d.kind = DOC_SHIFT_CLOSE;
        if (cashier != null) d.tags.put(1021, cashier);
        register(d);
        shiftOpen = false;
        receiptCount = 0;
        print("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ " + shiftNumber + " ФД " + d.number);
        return OK;
    }

    public synchronized int xReport() {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        print("X-ОТЧЕТ СМЕНА " + shiftNumber + " ЧЕКОВ " + receiptCount + " НАЛ " + cashInDrawerKop);
        return OK;
    }

    public synchronized int calcReport() {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        Doc d = new Doc();
        d.kind = DOC_CALC_REPORT;
        register(d);
        print("ОТЧЕТ О СОСТОЯНИИ РАСЧЕТОВ НЕПЕРЕДАННЫХ " + unsentCount + " ФД " + d.number);
        return OK;
    }

    // ---- чек ----
    /** Открыть чек; opType OP_SALE..OP_EXPENSE_RETURN. */
    public synchronized int beginReceipt(int opType) {
        int e = preFiscal();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        if (opType < OP_SALE || opType > OP_EXPENSE_RETURN) return ERR_BAD_PARAM;
        open = new Doc();
        open.kind = DOC_RECEIPT;
        open.opType = opType;
        return OK;
    }

    /** Открыть чек коррекции; opType OP_SALE..OP_EXPENSE_RETURN. */
    public synchronized int beginCorrection(int opType) {
        int e = beginReceipt(opType);
        if (e == OK) open.kind = DOC_CORRECTION;
        return e;
    }

    /** Открыть нефискальный (текстовый) документ. */
    public synchronized int beginText() {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        open = new Doc();
        open.kind = DOC_TEXT;
        return OK;
    }

    public synchronized int addItem(String name, double qty, long priceKop, int dept, int tax) {
        return addItem(name, qty, priceKop, -1, dept, tax);
    }

    /** Позиция чека; sumKop &lt; 0 — сумма считается как цена * количество. */
    public synchronized int addItem(String name, double qty, long priceKop, long sumKop, int dept, int tax) {
        int e = pre();
        if (e != OK) return e;
        if (open == null || (open.kind != DOC_RECEIPT && open.kind != DOC_CORRECTION)) return ERR_NO_DOC;
        if (qty <= 0 || priceKop < 0) return ERR_BAD_PARAM;
        Item i = new Item();
        i.name = name;
        i.qty = qty;
        i.priceKop = priceKop;
        i.sumKop = sumKop >= 0 ? sumKop : Math.round(qty * priceKop);
        i.dept = dept;
        i.tax = tax;
        open.items.add(i);
        open.lines.add(name + " " + qty + " x " + priceKop + " = " + i.sumKop);
        return OK;
    }

    /** Оплата: type 0 — наличные, иначе безналичные. */
    public synchronized int addPayment(int type, long kop) {
        int e = pre();
        if (e != OK) return e;
        if (open == null || (open.kind != DOC_RECEIPT && open.kind != DOC_CORRECTION)) return ERR_NO_DOC;
        if (kop < 0) return ERR_BAD_PARAM;
        if (type == 0) open.cashKop += kop;
        else open.cardKop += kop;
        return OK;
    }

    public synchronized int addTag(int tag, String value) {
        if (open == null) return ERR_NO_DOC;
        open.tags.put(tag, value);
        return OK;
    }

    /** Реквизит последней позиции открытого чека (1222, 1223, 1224, 1226). */
    public synchronized int addItemTag(int tag, String value) {
        if (open == null || open.items.isEmpty()) return ERR_NO_DOC;
        open.items.get(open.items.size() - 1).tags.put(tag, value);
        return OK;
    }

    public synchronized int addText(String line) {
        int e = pre();
        if (e != OK) return e;
        if (open != null) open.lines.add(line);
        else print(line);
        return OK;
    }

    /** Закрыть открытый документ. Чек закрывается, только если оплачено не меньше итога. */
    public synchronized int closeDocument() {
        int e = pre();
        if (e != OK) return e;
        if (open == null) return ERR_NO_DOC;
        Doc d = open;
        if (d.kind == DOC_TEXT) {
            printed.addAll(d.lines);
            open = null;
            return OK;
        }
        long total = d.total();
        if (d.cashKop + d.cardKop < total) return ERR_PAYMENT_SHORT;
        long cashPart = total - Math.min(d.cardKop, total);
        d.changeKop = d.cashKop - cashPart;
        boolean income = d.opType == OP_SALE || d.opType == OP_EXPENSE_RETURN;
        if (!income && cashPart > cashInDrawerKop) return ERR_CASH_SHORT;
        cashInDrawerKop += income ? cashPart : -cashPart;
        d.sumKop = total;
        register(d);
        if (d.kind == DOC_RECEIPT) receiptCount++;
        open = null;
        printed.addAll(d.lines);
        print((d.kind == DOC_CORRECTION ? "ЧЕК КОРРЕКЦИИ " : "ИТОГ ") + total + " ФД " + d.number);
        return OK;
    }

    public synchronized int cancelDocument() {
        if (open == null) return ERR_NO_DOC;
        open = null;
        print("ЧЕК АННУЛИРОВАН");
        return OK;
    }

    // ---- деньги ----
    public synchronized int cashIn(long kop) {
        return cash(OP_CASH_IN, kop);
    }

    public synchronized int cashOut(long kop) {
        return cash(OP_CASH_OUT, kop);
    }

    private int cash(int op, long kop) {
        int e = preFiscal();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        if (kop <= 0) return ERR_BAD_PARAM;
        if (op == OP_CASH_OUT && kop > cashInDrawerKop) return ERR_CASH_SHORT;
        cashInDrawerKop += op == OP_CASH_IN ? kop : -kop;
        Doc d = new Doc();
        d.kind = DOC_CASH;
        d.opType = op;
        d.sumKop = kop;
        d.cashKop = kop;
        register(d);
        print((op == OP_CASH_IN ? "ВНЕСЕНИЕ " : "ВЫПЛАТА ") + kop);
        return OK;
    }

    /** Чек коррекции одной операцией: суммы без позиций. */
    public synchronized int correction(int opType, long cashKop, long cardKop, Map<Integer, String> tags) {
        if (cashKop < 0 || cardKop < 0) return ERR_BAD_PARAM;
        int e = beginCorrection(opType);
        if (e != OK) return e;
        open.cashKop = cashKop;
        open.cardKop = cardKop;
        if (tags != null) open.tags.putAll(tags);
        e = closeDocument();
        if (e != OK) open = null;
        return e;
    }

    /** Печать копии документа из ФН. */
    public synchronized int printCopy(int number) {
        int e = pre();
        if (e != OK) return e;
        if (open != null) return ERR_DOC_OPEN;
        Doc d = findDocument(number);
        if (d == null) return ERR_DOC_NOT_FOUND;
        print("КОПИЯ ФД " + d.number + " ТИП " + d.kind + " СУММА " + d.sumKop);
        return OK;
    }

    /** Обмен с ОФД: все документы переданы. */
    public synchronized void sendToOfd() {
        unsentCount = 0;
        firstUnsent = null;
    }

    // ---- состояние ----
    public synchronized Doc findDocument(int number) {
        for (Doc d : archive) if (d.number == number && d.kind != DOC_TEXT && d.kind != DOC_CASH) return d;
        return null;
    }

    public synchronized Doc lastDocument() {
        return archive.isEmpty() ? null : archive.get(archive.size() - 1);
    }

    public synchronized boolean isShiftOpen() {
        return shiftOpen;
    }

    public synchronized boolean isShiftExpired() {
        return shiftOpen && now().getTime() - shiftOpenedAt.getTime() > SHIFT_LIMIT_MS;
    }

    public synchronized int getShiftNumber() {
        return shiftNumber;
    }

    public synchronized Date getShiftOpenedAt() {
        return shiftOpenedAt;
    }

    public synchronized int getReceiptCount() {
        return receiptCount;
    }

    public synchronized int getFdNumber() {
        return fdNumber;
    }

    public synchronized Doc getOpenDocument() {
        return open;
    }

    public synchronized long getOpenTotal() {
        return open == null ? 0 : open.total();
    }

    public synchronized long getCashInDrawer() {
        return cashInDrawerKop;
    }

    public synchronized int getUnsentCount() {
        return unsentCount;
    }

    public synchronized Date getFirstUnsent() {
        return firstUnsent;
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<String>(printed);
    }

    /** Календарь текущего времени регистратора. */
    public synchronized Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        return c;
    }
}
