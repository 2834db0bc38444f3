// Stand-in for the Ralmedex payment server (POS terminal API and wallet API): JSON over HTTP POST and WebSocket on one loopback port.
package ralmedexsim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Keeps terminals (secret, bound EC key, allowed operations), their invoices and sessions, and
 * wallets (phone, PIN, EC key, balance). Every request except activation and wallet
 * register/restore must carry an ECDSA P-256 (SHA-256) signature of its exact body made with the
 * key bound to its Subject. An online payment is held until the buyer pays it through the control
 * request "stub/buyer/pay" {"QR":"SDY(terminal)N(invoice)","Wallet":"(phone)"}, is
 * cancelled, or the hold time runs out. Errors answer with Errno and Reply.
 */
public class RalmedexServer implements AutoCloseable {

    static final int ERR_BAD_REQUEST = 400;
    static final int ERR_DEACTIVATED = 401;
    static final int ERR_BAD_TOKEN = 403;
    static final int ERR_NOT_FOUND = 404;
    static final int ERR_TIMEOUT = 408;
    static final int ERR_ALREADY_EXISTS = 409;
    static final int ERR_AMOUNT = 422;
    static final int ERR_ACTIVATED_ALREADY = 301;
    static final int ERR_CANCELED = 609;
    static final int ERR_NOT_ENOUGH_BALANCE = 709;
    static final int ERR_WALLET_EXISTS = 804;
    static final int ERR_WRONG_PIN = 805;

    static class Terminal {
        final String number;
        final String secret;
        PublicKey key;
        String keyText;
        boolean online = true, offline = true, reversal = true, refund = true, withdrawal = false;
        final Map<Long, Invoice> invoices = new LinkedHashMap<>();
        final Set<Long> closedSessions = new HashSet<>();
        long lastSession = 0;

        Terminal(String number, String secret) {
            this.number = number;
            this.secret = secret;
        }
    }

    static class Invoice {
        long number;
        String type;            // online, offline, reversal, refund
        long amount;
        long session;
        String status;          // pending, paid, canceled, declined
        String transaction;
        String date;
        long reference;
        long reversed;
        long refunded;
        Wallet wallet;
    }

    static class Wallet {
        final String phone;
        String pin;
        PublicKey key;
        String keyText;
        String subject;
        long balance;

        Wallet(String phone, long balance) {
            this.phone = phone;
            this.balance = balance;
        }
    }

    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final long holdMillis = 120_000;
    private long transactions = 0;
    private ServerSocket serverSocket;

    // ---------------------------------------------------------------- configuration

    public RalmedexServer terminal(String number, String secret) {
        terminals.put(number, new Terminal(number, secret));
        return this;
    }

    /** A wallet account the bank holds for this phone; its app registers it later. */
    public RalmedexServer wallet(String phone, long balance) {
        wallets.put(phone, new Wallet(phone, balance));
        return this;
    }

    /** An earlier paid payment of the terminal (type "online" or "offline"). */
    public synchronized RalmedexServer paidInvoice(String terminal, long number, long amount, long session, String type, String walletPhone) {
        Invoice inv = new Invoice();
        inv.number = number;
        inv.type = type;
        inv.amount = amount;
        inv.session = session;
        inv.status = "paid";
        inv.transaction = nextTransaction();
        inv.date = now();
        inv.wallet = wallets.get(walletPhone);
        Terminal t = terminals.get(terminal);
        t.invoices.put(number, inv);
        t.lastSession = Math.max(t.lastSession, session);
        return this;
    }

    public synchronized RalmedexServer closedSession(String terminal, long session) {
        terminals.get(terminal).closedSessions.add(session);
        return this;
    }

    /** The terminal was activated earlier with this key (Base64 of its X.509 encoding). */
    public synchronized RalmedexServer activated(String terminal, String keyBase64) {
        Terminal t = terminals.get(terminal);
        t.keyText = keyBase64;
        t.key = parseKey(keyBase64);
        return this;
    }

    // ---------------------------------------------------------------- state for the host

    public synchronized long balance(String phone) {
        return wallets.get(phone).balance;
    }

    /** "pending", "paid", "canceled", "declined" or null when the terminal has no such invoice. */
    public synchronized String invoiceStatus(String terminal, long number) {
        Invoice inv = terminals.get(terminal).invoices.get(number);
        return inv == null ? null : inv.status;
    }

    /** Base64 of the key bound to the terminal at activation, or null. */
    public synchronized String terminalKey(String terminal) {
        return terminals.get(terminal).keyText;
    }

    // ---------------------------------------------------------------- network

    /**
     * Runs the server alone: arguments "terminal:(number):(activation code)" and
     * "wallet:(phone):(balance in kopecks)"; prints its URL for ralmedex_server_url or test.Test.
     */
    public static void main(String[] args) throws Exception {
        RalmedexServer server = new RalmedexServer();
        for (String a : args) {
            String[] p = a.split(":");
            if (p[0].equals("terminal")) server.terminal(p[1], p[2]);
            else if (p[0].equals("wallet")) server.wallet(p[1], Long.parseLong(p[2]));
        }
        System.out.println(server.start().getUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    public RalmedexServer start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "ralmedex-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "ralmedex-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                serveWebSocket(in, out, headers.get("sec-websocket-key"));
                return;
            }
            if (!requestLine.startsWith("POST ")) {
                writeHttp(out, "405 Method Not Allowed", new byte[0]);
                return;
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = readFully(in, length);
            JSONObject answer = handle(body, headers.get("x-signature"));
            writeHttp(out, "200 OK", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // connection dropped by the client
        }
    }

    private static void writeHttp(OutputStream out, String status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void serveWebSocket(InputStream in, OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            int opcode = b0 & 0x0F;
            long len = b1 & 0x7F;
            if (len == 126) len = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
            else if (len == 127) len = new BigInteger(1, readFully(in, 8)).longValue();
            byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
            byte[] payload = readFully(in, (int) len);
            if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            if (opcode == 0x8) {
                writeFrame(out, 0x8, payload);
                return;
            } else if (opcode == 0x9) {
                writeFrame(out, 0xA, payload);
            } else if (opcode == 0x1 || opcode == 0x2) {
                JSONObject signed = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                byte[] data = signed.getString("data").getBytes(StandardCharsets.UTF_8);
                JSONObject answer = handle(data, signed.optString("signature", ""));
                writeFrame(out, 0x1, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xFF);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
        }
        out.write(payload);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c < 0 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("unexpected end of stream");
            off += r;
        }
        return buf;
    }

    // ---------------------------------------------------------------- requests

    /** Answers one request; the body bytes are the signed bytes. */
    JSONObject handle(byte[] body, String signature) {
        JSONObject req;
        try {
            req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(new JSONObject(), ERR_BAD_REQUEST, "Malformed JSON");
        }
        String name = req.optString("Request", "");
        try {
            switch (name) {
                case "pos/service/activate":
                    return activate(req, body, signature);
                case "wallet/register":
                    return register(req, body, signature);
                case "wallet/restore":
                    return restore(req, body, signature);
                case "stub/buyer/pay":
                    return buyerPays(req);
                default:
                    return posRequest(name, req, body, signature);
            }
        } catch (Exception e) {
            return error(req, ERR_BAD_REQUEST, "Bad request: " + e.getMessage());
        }
    }

    private JSONObject activate(JSONObject req, byte[] body, String signature) throws Exception {
        synchronized (this) {
            Terminal t = terminals.get(req.optString("Subject"));
            if (t == null || !t.secret.equals(req.optString("Secret"))) {
                return error(req, ERR_DEACTIVATED, "Unknown terminal or wrong activation code");
            }
            String keyText = req.optString("Key", "");
            PublicKey key = parseKey(keyText);
            if (key == null || !verify(key, body, signature)) {
                return error(req, ERR_DEACTIVATED, "Signature check failed");
            }
            if (keyText.equals(t.keyText)) {
                return error(req, ERR_ACTIVATED_ALREADY, "Terminal already activated");
            }
            t.key = key;
            t.keyText = keyText;
            return ok(req);
        }
    }

    private JSONObject register(JSONObject req, byte[] body, String signature) throws Exception {
        synchronized (this) {
            String keyText = req.optString("Key", "");
            PublicKey key = parseKey(keyText);
            if (key == null || !verify(key, body, signature)) {
                return error(req, ERR_DEACTIVATED, "Signature check failed");
            }
            String phone = req.optString("Phone", "");
            Wallet w = wallets.get(phone);
            if (w != null && w.key != null) {
                return error(req, ERR_WALLET_EXISTS, "Wallet already registered");
            }
            if (w == null) {
                w = new Wallet(phone, 0);
                wallets.put(phone, w);
            }
            w.pin = req.optString("Pin");
            bindWallet(w, key, keyText, req.optString("Subject"));
            return ok(req);
        }
    }

    private JSONObject restore(JSONObject req, byte[] body, String signature) throws Exception {
        synchronized (this) {
            String keyText = req.optString("Key", "");
            PublicKey key = parseKey(keyText);
            if (key == null || !verify(key, body, signature)) {
                return error(req, ERR_DEACTIVATED, "Signature check failed");
            }
            Wallet w = wallets.get(req.optString("Phone", ""));
            if (w == null || w.key == null) {
                return error(req, ERR_NOT_FOUND, "Wallet not found");
            }
            if (!w.pin.equals(req.optString("Pin"))) {
                return error(req, ERR_WRONG_PIN, "Wrong PIN");
            }
            bindWallet(w, key, keyText, req.optString("Subject"));
            return ok(req);
        }
    }

    private static void bindWallet(Wallet w, PublicKey key, String keyText, String subject) {
        w.key = key;
        w.keyText = keyText;
        w.subject = subject;
    }

    private JSONObject posRequest(String name, JSONObject req, byte[] body, String signature) throws Exception {
        Terminal t;
        synchronized (this) {
            t = terminals.get(req.optString("Subject"));
            if (t == null || t.key == null || !verify(t.key, body, signature)) {
                return error(req, ERR_DEACTIVATED, "Terminal not activated or signature check failed");
            }
        }
        switch (name) {
            case "pos/service/settings":
                return settings(t, req);
            case "pos/invoice/get":
                return invoiceGet(t, req);
            case "pos/payment/online":
                return paymentOnline(t, req);
            case "pos/payment/offline":
                return paymentOffline(t, req);
            case "pos/invoice/cancel":
                return invoiceCancel(t, req);
            case "pos/payment/reversal":
                return giveBack(t, req, "reversal");
            case "pos/payment/refund":
                return giveBack(t, req, "refund");
            case "pos/invoice/session":
                return closeSession(t, req);
            default:
                return error(req, ERR_BAD_REQUEST, "Unknown request " + name);
        }
    }

    private synchronized JSONObject settings(Terminal t, JSONObject req) throws Exception {
        JSONObject r = ok(req);
        JSONObject allowed = new JSONObject();
        allowed.put("Online", t.online);
        allowed.put("Offline", t.offline);
        allowed.put("Reversal", t.reversal);
        allowed.put("Refund", t.refund);
        allowed.put("Withdrawal", t.withdrawal);
        r.put("Allowed", allowed);
        long last = 0;
        for (Long n : t.invoices.keySet()) last = Math.max(last, n);
        r.put("Invoice", last);
        r.put("Session", t.lastSession);
        r.put("QR", "SDY" + t.number);
        r.put("Static", false);
        JSONObject currency = new JSONObject();
        currency.put("Code", 643);
        currency.put("Brief", "RUB");
        currency.put("Fractional", 2);
        r.put("Currency", currency);
        r.put("Limits", new JSONObject());
        r.put("Description", new JSONObject());
        return r;
    }

    private synchronized JSONObject invoiceGet(Terminal t, JSONObject req) throws Exception {
        Invoice inv = t.invoices.get(req.optLong("Invoice"));
        if (inv == null) {
            return error(req, ERR_NOT_FOUND, "Invoice not found");
        }
        JSONObject r = ok(req);
        putInvoice(t, inv, r);
        boolean payment = inv.type.equals("online") || inv.type.equals("offline");
        long left = payment && inv.status.equals("paid") ? inv.amount - inv.reversed - inv.refunded : 0;
        boolean closed = t.closedSessions.contains(inv.session);
        r.put("Paid", inv.status.equals("paid"));
        r.put("Currency", 643);
        r.put("Cancelable", inv.status.equals("pending"));
        r.put("Canceled", inv.status.equals("canceled"));
        r.put("Reversible", closed ? 0 : left);
        r.put("Refundable", closed ? left : 0);
        r.put("Reversed", inv.reversed);
        r.put("Refunded", inv.refunded);
        if (inv.reference != 0) r.put("Reference", inv.reference);
        return r;
    }

    private JSONObject paymentOnline(Terminal t, JSONObject req) throws Exception {
        Invoice inv;
        synchronized (this) {
            long number = req.optLong("Invoice");
            if (t.invoices.containsKey(number)) {
                return error(req, ERR_ALREADY_EXISTS, "Invoice already exists");
            }
            inv = newInvoice(t, number, "online", req.optLong("Amount"), req.optLong("Session"));
            inv.status = "pending";
            long until = System.currentTimeMillis() + holdMillis;
            while (inv.status.equals("pending")) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    inv.status = "canceled";
                    return error(req, ERR_TIMEOUT, "Payment was not confirmed in time");
                }
                wait(left);
            }
            if (inv.status.equals("canceled")) {
                return error(req, ERR_CANCELED, "Invoice canceled by terminal");
            }
            if (inv.status.equals("declined")) {
                return error(req, ERR_NOT_ENOUGH_BALANCE, "Not enough balance");
            }
            JSONObject r = ok(req);
            putInvoice(t, inv, r);
            return r;
        }
    }

    private synchronized JSONObject buyerPays(JSONObject req) throws Exception {
        String qr = req.optString("QR", "");
        int n = qr.lastIndexOf('N');
        Terminal t = qr.startsWith("SDY") && n > 3 ? terminals.get(qr.substring(3, n)) : null;
        Invoice inv = t == null ? null : t.invoices.get(Long.parseLong(qr.substring(n + 1)));
        if (inv == null || !inv.status.equals("pending")) {
            return error(req, ERR_NOT_FOUND, "No payment waiting for this QR code");
        }
        Wallet w = wallets.get(req.optString("Wallet"));
        if (w == null) {
            return error(req, ERR_NOT_FOUND, "Wallet not found");
        }
        if (w.balance < inv.amount) {
            inv.status = "declined";
            notifyAll();
            return error(req, ERR_NOT_ENOUGH_BALANCE, "Not enough balance");
        }
        pay(inv, w);
        notifyAll();
        JSONObject r = ok(req);
        putInvoice(t, inv, r);
        return r;
    }

    private synchronized JSONObject paymentOffline(Terminal t, JSONObject req) throws Exception {
        long number = req.optLong("Invoice");
        if (t.invoices.containsKey(number)) {
            return error(req, ERR_ALREADY_EXISTS, "Invoice already exists");
        }
        long amount = req.optLong("Amount");
        String token = req.optString("Token", "");
        Wallet w = walletOfToken(token, amount);
        if (w == null) {
            return error(req, ERR_BAD_TOKEN, "Payment code is not valid");
        }
        if (w.balance < amount) {
            return error(req, ERR_NOT_ENOUGH_BALANCE, "Not enough balance");
        }
        Invoice inv = newInvoice(t, number, "offline", amount, req.optLong("Session"));
        pay(inv, w);
        JSONObject r = ok(req);
        putInvoice(t, inv, r);
        return r;
    }

    /**
     * Token = hex of the wallet id (its phone) + two hex digits of the amount's low byte + eight
     * TOTP digits (HMAC-SHA1 keyed with the Base64 text of the wallet key, one-minute steps).
     */
    private Wallet walletOfToken(String token, long amount) throws Exception {
        Wallet w;
        String totp;
        try {
            totp = token.substring(token.length() - 8);
            int amountByte = Integer.parseInt(token.substring(token.length() - 10, token.length() - 8), 16);
            byte[] id = new BigInteger(token.substring(0, token.length() - 10), 16).toByteArray();
            w = wallets.get(new String(id, StandardCharsets.UTF_8));
            if (w == null || w.key == null || amountByte != (amount & 0xFF)) return null;
        } catch (RuntimeException e) {
            return null;
        }
        long step = System.currentTimeMillis() / 60000;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(w.keyText, s).equals(totp)) return w;
        }
        return null;
    }

    private static String totp(String keyText, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keyText.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
        byte[] msg = new byte[8];
        for (int i = 7; i >= 0; i--, step >>= 8) msg[i] = (byte) step;
        byte[] hash = mac.doFinal(msg);
        int off = hash[hash.length - 1] & 0xF;
        long v = ((hash[off] & 0x7FL) << 24) | ((hash[off + 1] & 0xFFL) << 16) | ((hash[off + 2] & 0xFFL) << 8) | (hash[off + 3] & 0xFFL);
        return String.format(Locale.ROOT, "%08d", v % 100000000L);
    }

    private synchronized JSONObject invoiceCancel(Terminal t, JSONObject req) throws Exception {
        Invoice inv = t.invoices.get(req.optLong("Invoice"));
        if (inv == null) {
            return error(req, ERR_NOT_FOUND, "Invoice not found");
        }
        if (inv.status.equals("paid")) {
            return error(req, ERR_ALREADY_EXISTS, "Invoice already paid");
        }
        inv.status = "canceled";
        notifyAll();
        return ok(req);
    }

    private synchronized JSONObject giveBack(Terminal t, JSONObject req, String kind) throws Exception {
        long number = req.optLong("Invoice");
        Invoice orig = t.invoices.get(req.optLong("Reference"));
        long amount = req.optLong("Amount");
        if (orig == null || !orig.status.equals("paid") || !(orig.type.equals("online") || orig.type.equals("offline"))) {
            return error(req, ERR_NOT_FOUND, "Paid invoice " + req.optLong("Reference") + " not found");
        }
        boolean closed = t.closedSessions.contains(orig.session);
        if (kind.equals("reversal") == closed) {
            return error(req, ERR_BAD_REQUEST, kind.equals("reversal") ? "Session closed: refund only" : "Session open: reversal only");
        }
        if (amount <= 0 || amount > orig.amount - orig.reversed - orig.refunded) {
            return error(req, ERR_AMOUNT, "Amount exceeds the rest of the payment");
        }
        if (t.invoices.containsKey(number)) {
            return error(req, ERR_ALREADY_EXISTS, "Invoice already exists");
        }
        Invoice inv = newInvoice(t, number, kind, amount, req.optLong("Session"));
        inv.reference = orig.number;
        inv.status = "paid";
        inv.transaction = nextTransaction();
        inv.date = now();
        inv.wallet = orig.wallet;
        if (kind.equals("reversal")) orig.reversed += amount;
        else orig.refunded += amount;
        if (orig.wallet != null) orig.wallet.balance += amount;
        JSONObject r = ok(req);
        putInvoice(t, inv, r);
        return r;
    }

    private synchronized JSONObject closeSession(Terminal t, JSONObject req) throws Exception {
        long session = req.optLong("Session");
        long amount = 0;
        int count = 0;
        for (Invoice inv : t.invoices.values()) {
            if (inv.session != session || !inv.status.equals("paid")) continue;
            count++;
            amount += inv.type.equals("online") || inv.type.equals("offline") ? inv.amount : -inv.amount;
        }
        t.closedSessions.add(session);
        JSONObject r = ok(req);
        r.put("Session", session);
        r.put("Invoices", count);
        r.put("Amount", amount);
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private Invoice newInvoice(Terminal t, long number, String type, long amount, long session) {
        Invoice inv = new Invoice();
        inv.number = number;
        inv.type = type;
        inv.amount = amount;
        inv.session = session;
        t.invoices.put(number, inv);
        t.lastSession = Math.max(t.lastSession, session);
        return inv;
    }

    private void pay(Invoice inv, Wallet w) {
        w.balance -= inv.amount;
        inv.wallet = w;
        inv.status = "paid";
        inv.transaction = nextTransaction();
        inv.date = now();
    }

    private static void putInvoice(Terminal t, Invoice inv, JSONObject r) throws Exception {
        r.put("Invoice", inv.number);
        r.put("Amount", inv.amount);
        r.put("Session", inv.session);
        r.put("Type", inv.type);
        if (inv.date != null) r.put("Date", inv.date);
        if (inv.transaction != null) r.put("Transaction", inv.transaction);
        r.put("Description", "Терминал " + t.number);
    }

    private String nextTransaction() {
        return String.format(Locale.ROOT, "TR%08d", ++transactions);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static PublicKey parseKey(String keyText) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyText)));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean verify(PublicKey key, byte[] body, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(body);
            return s.verify(Base64.getDecoder().decode(signature == null ? "" : signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject ok(JSONObject req) {
        return envelope(req, 0, "");
    }

    private static JSONObject error(JSONObject req, int errno, String text) {
        return envelope(req, errno, text);
    }

    private static JSONObject envelope(JSONObject req, int errno, String text) {
        JSONObject r = new JSONObject();
        try {
            r.put("ID", req.optLong("ID"));
            r.put("Reply", req.optString("Request", ""));
            r.put("Errno", errno);
            r.put("Error", text);
            r.put("Subject", req.optString("Subject", ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }
}
