// Stand-in for the Ingenico card terminal (iSMP/iCMP, UNIPAY software speaking Arcus) at the far end of the
// PCL Bluetooth bridge. Plugged into PclService.pairedTerminal, it connects to the app's Arcus port
// (127.0.0.1:port) each time the bridge is set up, dropping its old link, and drives each transaction
// lock-step as the terminal does: start frame in, then BEGINTR, GETTAGS, [purchase: pin-pad screen (I344)
// with the amount and "insert card"], [MENU], [purchase: PIN screen taking the keys of the app's pin-pad
// mirror: OK goes on, cancel aborts], SETTAGS, STORERC, PRINT lines, ENDTR, each waiting for the app's
// reply; when idle it can go to standby (OOBSESSION START, STANDBY, END).
// It keeps a card (PAN and balance), a batch of approved operations with receipt numbers, and decides by
// its own rule: a purchase is approved while the card balance covers it, a cancel when the receipt is in
// the open batch with the same card and no more than its amount, close day totals and clears the batch.
package banksim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

public class ArcusTerminal implements IntConsumer {

    private static final Charset CP1251 = Charset.forName("CP1251");
    private static final String ESC = "\u001b";
    /** Time the customer needs to present the card / the terminal to reach its host. */
    private static final long PROCESSING_MS = 1500;
    /** I344 (pin-pad screen) commands as the app's jarcus2 I344 reads them, and the keys its mirror sends. */
    private static final int I344_START = 0xFB, I344_CLEAR_SCREEN = 4, I344_PRINT_LINE = 8, I344_INPUT = 10;
    private static final int KEY_OK = ':', KEY_CANCEL = ';';

    private static final class Entry {
        final int receipt; final long amount; final String pan; boolean cancelled;
        Entry(int receipt, long amount, String pan) { this.receipt = receipt; this.amount = amount; this.pan = pan; }
    }

    private final String pan;
    private long balance;
    private final Map<Integer, Entry> batch = new LinkedHashMap<>();
    private int lastReceipt;
    private int batchNo = 1;
    private String[] menu;
    private volatile Socket socket;
    private volatile int menuAnswer = Integer.MIN_VALUE;
    private volatile boolean standbyDue;

    /** @param pan card number in the reader (16 digits), @param balance kopecks available on it */
    public ArcusTerminal(String pan, long balance) {
        this.pan = pan;
        this.balance = balance;
    }

    /** The next transaction shows this menu (title, items) on the cash register and waits for the choice. */
    public synchronized void promptMenu(String title, String... items) {
        String[] m = new String[items.length + 1];
        m[0] = title;
        System.arraycopy(items, 0, m, 1, items.length);
        menu = m;
    }

    /** The idle terminal goes to sleep; it tells the cash register so in an out-of-Arcus session. */
    public void standby() { standbyDue = true; }

    public int menuAnswer() { return menuAnswer; }
    public synchronized long balance() { return balance; }

    /** The PCL bridge is set up: drop the old link, connect to the app's port (retrying until its server listens) and serve. */
    @Override
    public void accept(int port) {
        close();
        Thread t = new Thread(() -> {
            Socket s = null;
            long end = System.currentTimeMillis() + 60000;
            while (s == null && System.currentTimeMillis() < end) {
                try {
                    s = new Socket("127.0.0.1", port);
                } catch (IOException e) {
                    sleep(200);
                }
            }
            socket = s;
            try {
                serve(s);
            } catch (IOException e) {
                // link closed
            }
        }, "arcus-terminal");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            if (standbyDue) {
                standbyDue = false;
                for (String c : new String[]{"START", "STANDBY", "END"}) send(in, out, "OOBSESSION:" + c, null);
            }
            byte[] frame;
            socket.setSoTimeout(100);
            try {
                frame = readFrame(in);
            } catch (SocketTimeoutException idle) {
                continue;
            } finally {
                socket.setSoTimeout(0);
            }
            String[] start = new String(frame, CP1251).split(ESC, -1);
            sleep(PROCESSING_MS);
            transaction(start, in, out);
        }
    }

    private void transaction(String[] start, DataInputStream in, OutputStream out) throws IOException {
        String op = start[0] + "/" + start[1];
        String last4 = start.length > 5 && start[5].startsWith("D") ? start[5].substring(1) : "";
        send(in, out, "BEGINTR:", null);
        Map<String, byte[]> tags = parseTlv(send(in, out, "GETTAGS:", null));
        long amount = tags.containsKey("9F02") ? Long.parseLong(hex(tags.get("9F02"))) : 0;
        byte[] rn = tags.get("1F06");
        int origReceipt = rn == null ? -1 : (rn[0] & 0xff) | (rn[1] & 0xff) << 8;
        String tid = tags.containsKey("9F1C") ? new String(tags.get("9F1C"), CP1251).trim() : "";
        boolean purchase = op.equals("0/128") || op.equals("1/1");
        if (purchase) {
            screen(in, out, false, "ОПЛАТА", money(amount) + " RUB", "ВСТАВЬТЕ КАРТУ");
            sleep(PROCESSING_MS);
        }

        List<String> slip = new ArrayList<>();
        slip.add("ТЕРМИНАЛ: " + tid);
        slip.add(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
        String choice = null;
        String[] m;
        synchronized (this) { m = menu; menu = null; }
        if (m != null) {
            StringBuilder cmd = new StringBuilder(m[0]);
            for (int i = 1; i < m.length; i++) cmd.append(ESC).append(m[i]);
            menuAnswer = Integer.parseInt(new String(send(in, out, "MENU:", cmd.toString().getBytes(CP1251)), CP1251).trim());
            choice = menuAnswer >= 0 && menuAnswer < m.length - 1 ? m[menuAnswer + 1] : null;
        }
        boolean aborted = m != null && choice == null || purchase && !pin(in, out, money(amount) + " RUB");

        int code;
        long tagAmount = amount;
        boolean card = true;
        String cardPan = pan;
        int receipt = 0;
        synchronized (this) {
            if (aborted) {
                code = 16;
                slip.add("ОПЕРАЦИЯ ПРЕРВАНА");
            } else if (purchase) {
                slip.add("ОПЛАТА");
                if (amount > 0 && amount <= balance) {
                    balance -= amount;
                    receipt = ++lastReceipt;
                    batch.put(receipt, new Entry(receipt, amount, pan));
                    code = 0;
                } else {
                    code = 51;
                    slip.add("НЕДОСТАТОЧНО СРЕДСТВ");
                }
            } else if (op.equals("0/225") || op.equals("1/5")) {               // cancel by receipt number
                slip.add("ОТМЕНА ЧЕКА " + origReceipt);
                Entry e = batch.get(origReceipt);
                if (e != null && !e.cancelled && amount > 0 && amount <= e.amount
                        && (last4.isEmpty() || e.pan.endsWith(last4))) {
                    e.cancelled = true;
                    balance += amount;
                    receipt = ++lastReceipt;
                    cardPan = e.pan;
                    code = 0;
                } else {
                    code = 12;
                    slip.add("ОПЕРАЦИЯ НЕ НАЙДЕНА");
                }
            } else if (op.equals("0/162")) {                                   // close day
                card = false;
                slip.add("СВЕРКА ИТОГОВ, ПАКЕТ " + batchNo);
                long sum = 0;
                int n = 0;
                for (Entry e : batch.values()) {
                    if (!e.cancelled) { sum += e.amount; n++; }
                }
                slip.add("ОПЛАТ: " + n + " НА СУММУ " + money(sum));
                slip.add(batch.isEmpty() ? "НЕТ ОПЕРАЦИЙ" : "ИТОГИ СОВПАЛИ");
                batch.clear();
                batchNo++;
                tagAmount = sum;
                code = 0;
            } else if (op.equals("0/167")) {                                   // load parameters
                card = false;
                slip.add("ЗАГРУЗКА ПАРАМЕТРОВ");
                code = 0;
            } else {
                code = 40;
                slip.add("ОПЕРАЦИЯ НЕ ПОДДЕРЖИВАЕТСЯ");
            }
        }
        if (choice != null) slip.add("СЧЕТ: " + choice);
        if (card) {
            slip.add("КАРТА: ************" + cardPan.substring(cardPan.length() - 4));
            slip.add("СУММА: " + money(amount) + " RUB");
        }
        String auth = String.format(Locale.ROOT, "%06d", (receipt * 7919L + amount) % 1000000);
        String rrn = String.format(Locale.ROOT, "%06d%06d", batchNo, receipt);
        if (code == 0) {
            slip.add("ЧЕК: " + String.format(Locale.ROOT, "%04d", receipt));
            slip.add("КОД АВТОРИЗАЦИИ: " + auth);
            slip.add("RRN: " + rrn);
            slip.add("ОДОБРЕНО");
        } else {
            slip.add("ОТКАЗ");
        }

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        Date now = new Date();
        tlv(t, "5A", bcd(card ? cardPan : "0000000000000000"));
        tlv(t, "1F09", bcd(new SimpleDateFormat("MMddyy", Locale.ROOT).format(now)));
        tlv(t, "1F08", bcd(new SimpleDateFormat("HHmmss", Locale.ROOT).format(now)));
        if (code == 0) {
            tlv(t, "89", auth.getBytes(CP1251));
            tlv(t, "1F03", rrn.getBytes(CP1251));
            tlv(t, "1F06", new byte[]{(byte) receipt, (byte) (receipt >> 8)});
        }
        // The amount is the terminal's own only when the cash register sent none (close day totals).
        if (amount == 0) tlv(t, "9F02", bcd(String.format(Locale.ROOT, "%012d", tagAmount)));
        send(in, out, "SETTAGS:", t.toByteArray());
        send(in, out, "STORERC:" + String.format(Locale.ROOT, "%02d", code), null);
        for (String line : slip) send(in, out, "PRINT:" + line, null);
        send(in, out, "ENDTR", null);
    }

    /** One pin-pad screen (I344): cleared, then the lines from the top; with input it returns the key pressed. */
    private byte[] screen(DataInputStream in, OutputStream out, boolean input, String... lines) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(I344_START);
        c.write(I344_CLEAR_SCREEN);
        for (int i = 0; i < lines.length; i++) {
            c.write(I344_START);
            c.write(I344_PRINT_LINE);
            c.write('0' + i);
            c.write(String.format("%-16.16s", lines[i]).getBytes(CP1251), 0, 16);
        }
        if (input) {
            c.write(I344_START);
            c.write(I344_INPUT);
        }
        return send(in, out, "I344:", c.toByteArray());
    }

    /** Asks for the PIN and takes the keys until OK (true) or cancel (false); digits show as '*'. */
    private boolean pin(DataInputStream in, OutputStream out, String amount) throws IOException {
        StringBuilder stars = new StringBuilder();
        while (true) {
            byte[] r = screen(in, out, true, amount, "ВВЕДИТЕ ПИН", stars.toString());
            int key = r[r.length - 1];
            if (key == KEY_OK || key == KEY_CANCEL) return key == KEY_OK;
            if (key >= '0' && key <= '9') stars.append('*');
        }
    }

    /** One framed command in one write; returns the app's framed reply. */
    private byte[] send(DataInputStream in, OutputStream out, String cmd, byte[] data) throws IOException {
        byte[] c = cmd.getBytes(CP1251);
        int len = c.length + (data == null ? 0 : data.length);
        byte[] frame = new byte[len + 3];
        frame[0] = 0x01;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        System.arraycopy(c, 0, frame, 3, c.length);
        if (data != null) System.arraycopy(data, 0, frame, 3 + c.length, data.length);
        out.write(frame);
        out.flush();
        return readFrame(in);
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        if (in.readUnsignedByte() != 0x01) throw new IOException("bad frame");
        byte[] p = new byte[in.readUnsignedShort()];
        in.readFully(p);
        return p;
    }

    private static Map<String, byte[]> parseTlv(byte[] b) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        int i = 0;
        while (i + 1 < b.length) {
            int tl = (b[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hex(java.util.Arrays.copyOfRange(b, i, i + tl));
            int len = b[i + tl] & 0xff;
            m.put(tag, java.util.Arrays.copyOfRange(b, i + tl + 1, i + tl + 1 + len));
            i += tl + 1 + len;
        }
        return m;
    }

    private static void tlv(ByteArrayOutputStream out, String tag, byte[] v) {
        byte[] t = bcd(tag);
        out.write(t, 0, t.length);
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    private static byte[] bcd(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    private static String money(long kop) {
        return String.format(Locale.ROOT, "%d.%02d", kop / 100, kop % 100);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
