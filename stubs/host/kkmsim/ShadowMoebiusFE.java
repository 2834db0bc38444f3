// Stand-in for libMoebiusNGAndroid.so, the native core behind com.ixdatix.MoebiusFE (Zebra EZ-320F with the Moebius fiscal engine): a Robolectric shadow of the MoebiusFE natives that Zebra54 reaches, answering from the simulated register kkmsim.FiscalRegister.
package kkmsim;

import com.ixdatix.DateTimeFE;
import com.ixdatix.MoebiusFE;
import com.ixdatix.PaymentSt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each MoebiusFE object gets one shadow: its link state, the header (cliché), the item tags
 * waiting for the next item and the data of the last answer (_getLastResponseData). Results are
 * device status bytes: 0 ok, otherwise the codes Zebra54.GetErrorCode translates.
 */
@Implements(MoebiusFE.class)
public class ShadowMoebiusFE {

    private static final Charset CP866 = Charset.forName("Cp866");
    private static final AtomicLong handles = new AtomicLong();

    // Коды устройства (байт результата)
    private static final byte RC_OK = 0;
    private static final byte RC_NO_LINK = -4;          // нет связи с ККМ
    private static final byte RC_EXPIRED = 11;          // смена более 24 часов
    private static final byte RC_SHIFT_CLOSED = 20;     // смена не открыта
    private static final byte RC_BAD_PARAM = 26;        // недопустимый параметр документа
    private static final byte RC_SUM_MISMATCH = 31;     // итог не совпадает с суммой позиций
    private static final byte RC_NO_PAPER = 49;         // нет бумаги
    private static final byte RC_SHIFT_OPEN = 70;       // смена уже открыта
    private static final byte RC_DOC_OPEN = 71;         // документ уже открыт
    private static final byte RC_NO_DOC = 72;           // нет открытого документа
    private static final byte RC_PAY_SHORT = 73;        // оплата меньше итога
    private static final byte RC_CASH_SHORT = 74;       // мало наличных в ящике
    private static final byte RC_DOC_NOT_FOUND = 75;    // нет документа в ФН

    @RealObject
    private MoebiusFE realFe;

    private boolean linked;
    private String header = "";
    private byte[] lastResponse = new byte[0];
    private final List<Object[]> itemTags = new ArrayList<Object[]>();

    private static FiscalRegister reg() {
        return FiscalRegister.get();
    }

    private static byte rc(int simErr) {
        switch (simErr) {
            case FiscalRegister.OK: return RC_OK;
            case FiscalRegister.ERR_SHIFT_CLOSED: return RC_SHIFT_CLOSED;
            case FiscalRegister.ERR_SHIFT_OPEN: return RC_SHIFT_OPEN;
            case FiscalRegister.ERR_SHIFT_EXPIRED: return RC_EXPIRED;
            case FiscalRegister.ERR_DOC_OPEN: return RC_DOC_OPEN;
            case FiscalRegister.ERR_NO_DOC: return RC_NO_DOC;
            case FiscalRegister.ERR_PAYMENT_SHORT: return RC_PAY_SHORT;
            case FiscalRegister.ERR_CASH_SHORT: return RC_CASH_SHORT;
            case FiscalRegister.ERR_NO_PAPER: return RC_NO_PAPER;
            case FiscalRegister.ERR_DOC_NOT_FOUND: return RC_DOC_NOT_FOUND;
            case FiscalRegister.ERR_NOT_CONNECTED: return RC_NO_LINK;
            default: return RC_BAD_PARAM;
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, CP866).replace("\r", "").replace("\n", "");
    }

    @Implementation
    protected long createObject() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void destroyObject(long the) {
    }

    /** Связь с устройством установлена: модель готова (m_ModelProgress = 100). */
    @Implementation
    protected boolean _init(long the, String name) {
        if (!reg().answersAt(name)) {
            return false;
        }
        linked = true;
        AtomicInteger progress = ReflectionHelpers.getField(realFe, "m_ModelProgress");
        progress.set(100);
        return true;
    }

    @Implementation
    protected byte _disconnect(long the) {
        linked = false;
        return RC_OK;
    }

    @Implementation
    protected void _bluetoothdown(long the) {
        linked = false;
    }

    @Implementation
    protected void _unexpecteddisconnect(long the, int fParameter) {
        if (fParameter != 0) {
            linked = false;
        }
    }

    @Implementation
    protected byte[] _getLastResponseData(long the) {
        return lastResponse;
    }

    /**
     * Subtype 0x20: registration data as text, INN in 15 characters, RNM in 21, then the date of
     * the last document. Otherwise the 30-byte state: State (bit 0 = shift open), date and time
     * (command 0x40: the shift opening; else the clock), serial[16], shift number, last FD number.
     */
    @Implementation
    protected byte _kkmGetKKMInfo(long the, Object arg, byte command, byte subtype) {
        if (!linked) return RC_NO_LINK;
        FiscalRegister r = reg();
        if (subtype == 0x20) {
            FiscalRegister.Doc last = r.lastDocument();
            Date d = last == null ? r.now() : last.date;
            String s = String.format(Locale.US, "%-15s%-21s%s", r.inn, r.rnm,
                    new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(d));
            lastResponse = s.getBytes(Charset.forName("US-ASCII"));
            return RC_OK;
        }
        ByteBuffer b = ByteBuffer.allocate(30).order(ByteOrder.nativeOrder());
        boolean open = r.isShiftOpen();
        b.put((byte) (open ? 1 : 0));
        Date when = command == 0x40 ? (open ? r.getShiftOpenedAt() : null) : r.now();
        if (when == null) {
            b.putShort((short) 0).put(new byte[5]);
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(when);
            b.putShort((short) c.get(Calendar.YEAR));
            b.put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH));
            b.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND));
        }
        byte[] serial = new byte[16];
        byte[] s = r.serial.getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(s, 0, serial, 0, Math.min(16, s.length));
        b.put(serial);
        b.putShort((short) r.getShiftNumber());
        b.putInt(r.getFdNumber());
        lastResponse = b.array();
        return RC_OK;
    }

    @Implementation
    protected byte _kkmResetCheck(long the) {
        if (!linked) return RC_NO_LINK;
        itemTags.clear();
        if (reg().getOpenDocument() != null) {
            return rc(reg().cancelDocument());
        }
        return RC_OK;
    }

    @Implementation
    protected byte _kkmChangeHeader(long the, String newHeader) {
        if (!linked) return RC_NO_LINK;
        header = newHeader;
        return RC_OK;
    }

    @Implementation
    protected byte _kkmOpenShift(long the, DateTimeFE date, byte casherId, String casherName) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().openShift(casherName));
    }

    @Implementation
    protected byte _kkmCloseShift(long the, DateTimeFE date, byte casherId) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().closeShift(null));
    }

    /** 0x40: X report; 0: report on the state of settlements. */
    @Implementation
    protected byte _kkmGetShiftData(long the, byte casherId) {
        if (!linked) return RC_NO_LINK;
        if (casherId == 0x40) return rc(reg().xReport());
        if (casherId == 0) return rc(reg().calcReport());
        return RC_BAD_PARAM;
    }

    /** Last FN document: number i32, type, operation, amount in kopecks i64. */
    @Implementation
    protected byte _kkmGetFSLastDoc(long the) {
        if (!linked) return RC_NO_LINK;
        FiscalRegister.Doc d = reg().findDocument(reg().getFdNumber());
        ByteBuffer b = ByteBuffer.allocate(14).order(ByteOrder.nativeOrder());
        b.putInt(d == null ? 0 : d.number);
        b.put((byte) (d == null ? 0 : d.kind));
        b.put((byte) (d == null ? 0 : d.opType));
        b.putLong(d == null ? 0 : d.sumKop);
        lastResponse = b.array();
        return RC_OK;
    }

    /** Type 4, OFD exchange state: 33 bytes, unsent count at 22–23, first unsent YY MM DD HH mm at 28–32. */
    @Implementation
    protected byte _kkmGetDopInfoNew(long the, byte type) {
        if (!linked) return RC_NO_LINK;
        if (type != 4) return RC_BAD_PARAM;
        FiscalRegister r = reg();
        byte[] data = new byte[33];
        int unsent = r.getUnsentCount();
        data[22] = (byte) unsent;
        data[23] = (byte) (unsent >> 8);
        Date first = r.getFirstUnsent();
        if (first != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(first);
            data[28] = (byte) (c.get(Calendar.YEAR) - 2000);
            data[29] = (byte) (c.get(Calendar.MONTH) + 1);
            data[30] = (byte) c.get(Calendar.DAY_OF_MONTH);
            data[31] = (byte) c.get(Calendar.HOUR_OF_DAY);
            data[32] = (byte) c.get(Calendar.MINUTE);
        }
        lastResponse = data;
        return RC_OK;
    }

    @Implementation
    protected byte _kkmPrintArchDoc(long the, int nNum, byte bMode) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().printCopy(nNum));
    }

    /** fiscalized 1: sale, -2: return. The header lines go at the top of the receipt. */
    @Implementation
    protected byte _mbs_head(long the, byte fiscalized, byte chapter, String headText) {
        if (!linked) return RC_NO_LINK;
        int op;
        if (fiscalized == 1) op = FiscalRegister.OP_SALE;
        else if (fiscalized == -2) op = FiscalRegister.OP_SALE_RETURN;
        else return RC_BAD_PARAM;
        int e = reg().beginReceipt(op);
        if (e != FiscalRegister.OK) return rc(e);
        for (String line : header.split("\r")) {
            if (!line.trim().isEmpty()) reg().addText(line.trim());
        }
        return RC_OK;
    }

    @Implementation
    protected byte _kkmSetEMail(long the, String lpszEMail) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().addTag(1008, lpszEMail));
    }

    /**
     * As Zebra54 calls it: name, barcode, department, line sum, quantity (thousandths when
     * weighed), unit price, tax group, weighed flag. The item tags given before it go with it.
     */
    @Implementation
    protected byte _mbs_RecItem(long the, String artgroup, String barcode, String artikul, int qty, int price, int tax,
                                int ipType, boolean advice, String priceString) {
        if (!linked) return RC_NO_LINK;
        double quantity = advice ? price / 1000.0 : price;
        int dept;
        try {
            dept = Integer.parseInt(artikul.trim());
        } catch (NumberFormatException e) {
            return RC_BAD_PARAM;
        }
        int e = reg().addItem(artgroup, quantity, tax, dept, ipType);
        if (e != FiscalRegister.OK) return rc(e);
        for (Object[] t : itemTags) {
            reg().addItemTag((Integer) t[0], (String) t[1]);
        }
        itemTags.clear();
        return RC_OK;
    }

    @Implementation
    protected byte _kkmAddLocTag(long the, short tag, byte[] str) {
        if (!linked) return RC_NO_LINK;
        if (reg().getOpenDocument() == null) return RC_NO_DOC;
        itemTags.add(new Object[] {(int) tag, tagValue(tag, str)});
        return RC_OK;
    }

    @Implementation
    protected byte _kkmAddTag(long the, short tag, byte[] str) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().addTag(tag, tagValue(tag, str)));
    }

    /** Byte tags as a number, structures as "tag=value;...", text from CP866. */
    private static String tagValue(int tag, byte[] v) {
        if (tag == 1057 || tag == 1222) {
            return String.valueOf(v[0] & 0xff);
        }
        if (tag == 1223 || tag == 1224) {
            StringBuilder sb = new StringBuilder();
            ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 4) {
                int t = b.getShort() & 0xffff;
                byte[] val = new byte[b.getShort() & 0xffff];
                b.get(val);
                sb.append(t).append('=').append(new String(val, CP866)).append(';');
            }
            return sb.toString();
        }
        return new String(v, CP866);
    }

    /**
     * As Zebra54 calls it: total, change, cash given, payments (cashless sums), received
     * payments, separator line, check number, cash desk number. The total must match the items.
     */
    @Implementation
    protected byte _mbs_tot(long the, int totalSum, int totalSrdSum, int discAmt, PaymentSt[] sums, PaymentSt[] recvsums,
                            String additionalName, int cardsum, int rounding) {
        if (!linked) return RC_NO_LINK;
        FiscalRegister r = reg();
        if (r.getOpenDocument() == null) return RC_NO_DOC;
        if (r.getOpenTotal() != totalSum) return RC_SUM_MISMATCH;
        long card = 0;
        for (PaymentSt p : sums) {
            if (p != null) card += p.Sum;
        }
        int e = r.addPayment(0, discAmt);
        if (e == FiscalRegister.OK && card > 0) e = r.addPayment(1, card);
        if (e == FiscalRegister.OK) e = r.closeDocument();
        return rc(e);
    }

    /** As Zebra54 calls it: sum, check number, cash desk number, operation 1 cash in / 2 cash out, ... */
    @Implementation
    protected byte _mbs_put(long the, int sum, int paymentType, int code, byte ktr, boolean fControl, boolean fZeroing,
                            String art_group, String bar_code, byte controlpercent, boolean isGoods, boolean isConntrolPos) {
        if (!linked) return RC_NO_LINK;
        if (ktr == 1) return rc(reg().cashIn(sum));
        if (ktr == 2) return rc(reg().cashOut(sum));
        return RC_BAD_PARAM;
    }

    @Implementation
    protected byte _prn_tpm_write(long the, int nPrn, byte[] strBuffer) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().addText(text(strBuffer)));
    }

    @Implementation
    protected byte _sendBlock(long the, byte[] block) {
        if (!linked) return RC_NO_LINK;
        return rc(reg().addText(text(block)));
    }
}
