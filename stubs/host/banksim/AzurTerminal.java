// Stand-in for the Azur card terminal (TTK JSON protocol over TCP) that AzurBeznal reaches on 127.0.0.1:43888.
// A TCP server: each connection carries one request frame (00 04 "JSON", 4-byte big-endian length, UTF-8 JSON)
// and gets one framed JSON reply computed from it. It keeps a journal by ERN, its own RRN and invoice counters
// and the card balance: a payment (PUR) is approved while the balance covers it and its ERN is new, a void
// (VOI) or refund (REF) when the ERN is in the journal and not voided, no more than the paid amount;
// close day (SRV, subfunction 2) reports and clears the open batch.
package banksim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AzurTerminal {

    public static final int PORT = 43888;

    private static final class Entry {
        final long amount; final String pan; boolean voided; long refunded;
        Entry(long amount, String pan) { this.amount = amount; this.pan = pan; }
    }

    private final String terminalId;
    private final String pan;
    private long balance;
    private final Map<Integer, Entry> journal = new LinkedHashMap<>();
    private int lastErn;
    private int rrn = 100000;
    private int invoice;
    private long batchSum;      // net amount since the last close day
    private final ServerSocket server;
    private volatile JSONObject lastRequest;

    public AzurTerminal(String terminalId, String pan, long balance) throws IOException {
        this.terminalId = terminalId;
        this.pan = pan;
        this.balance = balance;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(this::serve, "azur-terminal");
        t.setDaemon(true);
        t.start();
    }

    /** A payment made earlier on this terminal, in its journal under this ERN. */
    public synchronized void recordPayment(int ern, long amount) {
        journal.put(ern, new Entry(amount, pan));
        lastErn = Math.max(lastErn, ern);
        batchSum += amount;
    }

    public JSONObject lastRequest() { return lastRequest; }

    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[10];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head, 6, 4).getInt()];
                in.readFully(body);
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                lastRequest = req;
                byte[] reply = answer(req).toString().getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(10 + reply.length);
                frame.put(new byte[]{0x00, 0x04, 'J', 'S', 'O', 'N'}).putInt(reply.length).put(reply);
                OutputStream out = s.getOutputStream();
                out.write(frame.array());
                out.flush();
            } catch (Exception e) {
                // connection dropped or server closed
            }
        }
    }

    private synchronized JSONObject answer(JSONObject req) throws Exception {
        String op = req.optString("message_id");
        int ern = req.optInt("ern");
        long amount = req.optLong("transaction_amount");
        JSONObject r = new JSONObject();
        r.put("message_id", op);
        r.put("ecr", req.optString("ecr"));
        r.put("ern", ern);
        r.put("terminal_id", terminalId);
        String code;
        Entry e = journal.get(ern);
        if (op.equals("PUR")) {
            if (ern <= lastErn) code = "B4";
            else if (amount <= 0 || amount > balance) code = "051";
            else {
                balance -= amount;
                batchSum += amount;
                journal.put(ern, new Entry(amount, pan));
                lastErn = ern;
                code = "001";
            }
        } else if (op.equals("VOI")) {
            if (e == null || e.voided || e.refunded > 0) code = "NF";
            else {
                e.voided = true;
                balance += e.amount;
                batchSum -= e.amount;
                amount = e.amount;
                code = "001";
            }
        } else if (op.equals("REF")) {
            if (e == null || e.voided || amount <= 0 || e.refunded + amount > e.amount) code = "NF";
            else {
                e.refunded += amount;
                balance += amount;
                batchSum -= amount;
                code = "001";
            }
        } else if (op.equals("SRV") && "2".equals(req.optString("srv_subfunction"))) {
            r.put("transaction_amount", batchSum);
            batchSum = 0;
            code = "001";
        } else {
            code = "UN";
        }
        r.put("response_code", code);
        if (code.equals("001")) {
            r.put("rrn", ++rrn);
            r.put("invoice_number", ++invoice);
            if (!op.equals("SRV")) {
                r.put("transaction_amount", amount);
                r.put("authorization_id", String.format("%06d", (rrn * 31L + amount) % 1000000));
                r.put("pan", e != null ? e.pan : pan);
                r.put("issuer_name", "МИР");
            }
        }
        return r;
    }
}
