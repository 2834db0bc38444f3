// Stand-in for the check-server app ru.quametix.serverch (SrvChService) in local-folder mode: watches the exchange folder, takes each *.xte request, runs it through the simulated register kkmsim.FiscalRegister and writes the reply file that ServerCh reads.
package kkmsim;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Request: the XTE list joined by LF, line 0 "head$@$add-line" (fields split by ';'), then the
 * item lines. Reply, 15 lines: 0 code, 2 check (FD) number, 3 sum in kopecks, 6 shift opening,
 * 7 shift number, 8 unsent count, 9 first unsent date, 10 serial, 11 model, 12 battery %,
 * 13 register date and time, 14 error text. Codes are the app's own (0 ok, 53 shift closed, ...).
 */
public class ServChResponder {

    private static final String DT = "dd.MM.yyyy HH:mm:ss";

    private final File folder;
    private final Charset requestCharset;
    private final Charset replyCharset;
    private final String replyName;   // null: the request's name
    private final String replyExt;
    private volatile boolean running;
    private Thread thread;
    private String lastError = "";   // text of the last request's error, line 14 of the reply

    public ServChResponder(File folder, Charset requestCharset, Charset replyCharset, String replyName, String replyExt) {
        this.folder = folder;
        this.requestCharset = requestCharset;
        this.replyCharset = replyCharset;
        this.replyName = replyName;
        this.replyExt = replyExt;
    }

    /** Configured like the app's ServerCh settings (PathToServCh, code pages, reply name and extension). */
    public static ServChResponder fromSettings(Map<String, String> p) {
        File dir = new File(Environment.getExternalStorageDirectory(), value(p, "PathToServCh", "ArmCassaObmen/Obmen"));
        String name = "1".equals(p.get("OtvetNameOnInp")) ? null : value(p, "ServChOtvName", "a100_d");
        return new ServChResponder(dir, charset(p.get("ExpServChCodePage")), charset(p.get("ServChOtvCodePage")),
                name, value(p, "ServChOtvExt", ".err"));
    }

    private static String value(Map<String, String> p, String key, String def) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    private static Charset charset(String codePage) {
        if ("1".equals(codePage)) return Charset.forName("windows-1251");
        if ("2".equals(codePage)) return Charset.forName("Cp866");
        return Charset.forName("UTF-8");
    }

    public void start() {
        folder.mkdirs();
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    File[] requests = folder.listFiles();
                    if (requests != null) {
                        for (File f : requests) {
                            if (f.getName().endsWith(".xte") && f.length() > 0) {
                                try {
                                    Thread.sleep(100); // the app writes the request in one go; let it finish
                                    serve(f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ServChResponder");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void serve(File request) throws IOException {
        List<String> lines = new ArrayList<String>(Files.readAllLines(request.toPath(), requestCharset));
        request.delete();
        String base = request.getName().substring(0, request.getName().length() - ".xte".length());
        int code = run(lines);
        File reply = new File(folder, (replyName == null ? base : replyName) + replyExt);
        File tmp = new File(folder, reply.getName() + ".tmp");
        Writer w = new OutputStreamWriter(new FileOutputStream(tmp), replyCharset);
        try {
            for (String s : reply(code)) {
                w.write(s);
                w.write("\n");
            }
        } finally {
            w.close();
        }
        tmp.renameTo(reply);
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static double num(String s) {
        try {
            return s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long kop(double rub) {
        return Math.round(rub * 100);
    }

    /** Runs one request on the register and returns the reply code. */
    private int run(List<String> lines) {
        if (lines.isEmpty() || !lines.get(0).contains("$@$")) return 1144;
        String[] h = lines.get(0).substring(0, lines.get(0).indexOf("$@$")).split(";");
        int type = (int) num(field(h, 0));
        int payType = (int) num(field(h, 1));
        String cashier = field(h, 6);
        FiscalRegister r = FiscalRegister.get();
        int e;
        switch (type) {
            case 1:
            case 2: {
                e = openShiftIfClosed(r, cashier);
                if (e == FiscalRegister.OK) e = r.beginReceipt(type == 1 ? FiscalRegister.OP_SALE : FiscalRegister.OP_SALE_RETURN);
                for (int i = 1; i < lines.size() && e == FiscalRegister.OK; i++) {
                    if (lines.get(i).isEmpty()) continue;
                    String[] t = lines.get(i).split(";");
                    double real = num(field(t, 9));
                    e = r.addItem(field(t, 0), num(field(t, 1)), kop(real > 0 ? real : num(field(t, 2))),
                            (int) num(field(t, 3)), (int) num(field(t, 8)));
                }
                if (e == FiscalRegister.OK) {
                    long total = r.getOpenTotal();
                    if (payType == 2) {
                        e = r.addPayment(1, total);
                    } else if (payType == 5) {
                        e = r.addPayment(0, kop(num(field(h, 15))));
                        if (e == FiscalRegister.OK) e = r.addPayment(1, kop(num(field(h, 13))));
                    } else {
                        e = r.addPayment(0, Math.max(total, kop(num(field(h, 4)))));
                    }
                }
                if (e == FiscalRegister.OK) e = r.closeDocument();
                if (e != FiscalRegister.OK && r.getOpenDocument() != null) r.cancelDocument();
                break;
            }
            case 3:
                e = r.isShiftOpen() ? r.xReport() : FiscalRegister.ERR_SHIFT_CLOSED;
                break;
            case 4:
                e = r.closeShift(cashier);
                break;
            case 5:
            case 6:
                e = openShiftIfClosed(r, cashier);
                if (e == FiscalRegister.OK) {
                    long sum = kop(num(field(h, 4)));
                    e = type == 5 ? r.cashIn(sum) : r.cashOut(sum);
                }
                break;
            case 10:
                e = r.beginText();
                for (int i = 1; i < lines.size() && e == FiscalRegister.OK; i++) e = r.addText(lines.get(i));
                if (e == FiscalRegister.OK) e = r.closeDocument();
                break;
            default:
                lastError = "Команда не поддерживается";
                return 47;
        }
        lastError = errorText(e);
        return appCode(e);
    }

    private static int openShiftIfClosed(FiscalRegister r, String cashier) {
        return r.isShiftOpen() ? FiscalRegister.OK : r.openShift(cashier);
    }

    private static int appCode(int e) {
        switch (e) {
            case FiscalRegister.OK: return 0;
            case FiscalRegister.ERR_SHIFT_CLOSED: return 53;
            case FiscalRegister.ERR_SHIFT_OPEN: return 105;
            case FiscalRegister.ERR_SHIFT_EXPIRED: return 10;
            case FiscalRegister.ERR_DOC_OPEN: return 31;
            case FiscalRegister.ERR_NO_DOC: return 100;
            case FiscalRegister.ERR_PAYMENT_SHORT: return 56;
            case FiscalRegister.ERR_CASH_SHORT: return 41;
            case FiscalRegister.ERR_NO_PAPER: return 6;
            case FiscalRegister.ERR_DOC_NOT_FOUND: return 106;
            case FiscalRegister.ERR_NOT_CONNECTED: return 5;
            default: return 95;
        }
    }

    private static String errorText(int e) {
        switch (e) {
            case FiscalRegister.OK: return "";
            case FiscalRegister.ERR_SHIFT_CLOSED: return "Смена не открыта";
            case FiscalRegister.ERR_SHIFT_OPEN: return "Смена уже открыта";
            case FiscalRegister.ERR_SHIFT_EXPIRED: return "Смена превысила 24 часа";
            case FiscalRegister.ERR_DOC_OPEN: return "Документ уже открыт";
            case FiscalRegister.ERR_NO_DOC: return "Нет открытого документа";
            case FiscalRegister.ERR_PAYMENT_SHORT: return "Оплата меньше итога чека";
            case FiscalRegister.ERR_CASH_SHORT: return "Недостаточно наличных в кассе";
            case FiscalRegister.ERR_NO_PAPER: return "Нет бумаги";
            case FiscalRegister.ERR_DOC_NOT_FOUND: return "Документ не найден в ФН";
            case FiscalRegister.ERR_NOT_CONNECTED: return "Нет связи с ККТ";
            default: return "Неверный параметр";
        }
    }

    private List<String> reply(int code) {
        FiscalRegister r = FiscalRegister.get();
        SimpleDateFormat df = new SimpleDateFormat(DT, Locale.US);
        FiscalRegister.Doc last = r.lastDocument();
        Date opened = r.isShiftOpen() ? r.getShiftOpenedAt() : null;
        Date firstUnsent = r.getFirstUnsent();
        double percent = Math.max(0, Math.min(100, (r.batteryVolts - 6.0) / (8.4 - 6.0) * 100));
        List<String> out = new ArrayList<String>();
        out.add(String.valueOf(code));
        out.add("");
        out.add(String.valueOf(r.getFdNumber()));
        out.add(String.valueOf(last == null ? 0 : last.sumKop));
        out.add("");
        out.add("");
        out.add(opened == null ? "" : df.format(opened));
        out.add(String.valueOf(r.getShiftNumber()));
        out.add(String.valueOf(r.getUnsentCount()));
        out.add(firstUnsent == null ? "" : df.format(firstUnsent));
        out.add(r.serial);
        out.add(r.modelName);
        out.add(String.format(Locale.US, "%.0f", percent));
        out.add(df.format(r.now()));
        out.add(lastError);
        return out;
    }
}
