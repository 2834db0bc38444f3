/*
 * Drives a fiscal receipt printer through the ShtrihFiscalPrinter wrapper of the JavaPOS
 * FiscalPrinter, as one shared instance. connectKkm configures the port and then opens, claims and
 * enables the device on a background thread, and isShtrih54CheckConnection turns the device state
 * and the recorded error code into the connected flag. printCheck takes a list of lines whose
 * first line is a header split by "$@$", opens a shift when needed and dispatches on the command
 * type to methods that send items, payments and fiscal-storage tags. Each method returns an
 * integer code, 0 for success and -125 for an operator cancel, and leaves shift, document and sum
 * results in fields read through the getters.
 */
package ru.quametix.armcassa.kkm;

import android.content.Context;

import com.shtrih.fiscalprinter.FontNumber;
import com.shtrih.fiscalprinter.GCNGenerator;
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter;
import com.shtrih.fiscalprinter.TLVItem;
import com.shtrih.fiscalprinter.TLVItems;
import com.shtrih.fiscalprinter.TLVParser;
import com.shtrih.fiscalprinter.TLVTag;
import com.shtrih.fiscalprinter.TLVWriter;
import com.shtrih.fiscalprinter.command.BeginNonFiscalDocument;
import com.shtrih.fiscalprinter.command.CloseNonFiscal;
import com.shtrih.fiscalprinter.command.DeviceMetrics;
import com.shtrih.fiscalprinter.command.FSDateTime;
import com.shtrih.fiscalprinter.command.FSDocumentInfo;
import com.shtrih.fiscalprinter.command.FSReadDayParameters;
import com.shtrih.fiscalprinter.command.FSStatusInfo;
import com.shtrih.fiscalprinter.command.LongPrinterStatus;
import com.shtrih.fiscalprinter.command.PrinterDate;
import com.shtrih.fiscalprinter.command.PrinterTime;
import com.shtrih.fiscalprinter.command.ShortPrinterStatus;
import com.shtrih.util.Hex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jpos.FiscalPrinter;
import jpos.JposConst;
import jpos.JposException;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.CheckSostav;
import ru.quametix.armcassa.progclass.FfdAgentClass;
import ru.quametix.armcassa.progclass.GoodCodeData;
import ru.quametix.armcassa.progclass.MetricsKkmClass;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteFormatLine1AddClass;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Singleton: the private constructor and INSTANCE make every caller share one printer handle and
 * one set of status fields, so calls from different threads read and change the same state.
 */
public class Shtrih54 {

    /**
     * These flags are volatile because they cross threads: the connect thread clears isConnecting,
     * and the setters below can raise needAutoOtmena or timeOutDetected while the print loops poll
     * them.
     */
    private volatile boolean Shtrih54Connected, Shtrih54DisConnected, needToBreakSignaled, needAutoOtmena;
    private volatile boolean isConnecting, isDisConnecting, timeOutDetected;

    /**
     * numSimvStr is the printable line width in characters, used to split and pad every text line.
     * connectKkm sets it from the device model. printerErrCode holds the code of the last failed
     * connect step, with 0 meaning none. sumChKkmInKop is the total, in kopecks, of the last
     * receipt whose document number was confirmed.
     */
    private int numSimvStr,printerState, printerErrCode, cassaShiftNum, cassaChNum, sumChKkmInKop;

    /**
     * Filled only by the commands that query unsent documents, types 36 and 40 in printCheck.
     * Callers read them through the getters after printCheck returns 0.
     */
    private int fz54docnumber;
    private String fz54dateFirstDoc;

    /**
     * When true, printDocInfo prints a framed shift and receipt number line at the top of each
     * sale or return receipt.
     */
    private boolean needToPrintDocInfo;
    //kkm info
    private String serialNumKkm, modelNameKkm,dtOfOpenShift;
    /**
     * subModel is 0, 1 or 2, set from the device model in connectKkm. It chooses the battery table
     * addresses (0 and 1), the marking tags (1), and non-fiscal wrapping of text documents
     * together with skipping the service-version read (2). A model outside the known three leaves
     * the previous value in place.
     */
    private int subModel;
    /**
     * Percent computed by getBatteryInfo from the minimum, current and maximum voltages. It keeps
     * its last value when a read fails.
     */
    private double battPercent;
    private String dtOfKkm;
    private String errKkmDescription;

    //контекст приложения
    private Context appContext;

    /**
     * Created lazily by connectToKkmDrv and dropped by disconnectKkm after a failed connect.
     * connectToKkmDrv must have run before connectKkm, because the connect thread calls this
     * object directly.
     */
    private ShtrihFiscalPrinter printer = null;

    //конструктор закрываем. он соответствует singleton паттерну
    private Shtrih54() {
        // LOG is static but assigned here. INSTANCE is declared after the marker fields, so class
        // initialization has already built noteMarker when this constructor runs; declaring
        // INSTANCE above them would hand the logger a null marker.
        LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa","1MB","r.m.a.Shtrih54");
        LOG.debug(noteMarker, "getLogger Shtrih54 OK");
        Shtrih54Connected = false;
        Shtrih54DisConnected=false;
        needToBreakSignaled = false;
        needAutoOtmena = false;
        isConnecting = false;
        isDisConnecting=false;
        timeOutDetected=false;
        // Default width of 48 characters, used until connectKkm reads the device metrics.
        numSimvStr = 48;
        printerState= 0;
        printerErrCode = 0;
        cassaShiftNum = 0;
        // Starts at 1 and is later replaced by the fiscal document number of the last verified
        // receipt. printZReport sets it to 0.
        cassaChNum = 1;
        sumChKkmInKop = 0;

        fz54docnumber = 0;
        fz54dateFirstDoc = "";

        needToPrintDocInfo=false;

        serialNumKkm = "";
        modelNameKkm = "";
        dtOfOpenShift = "";
        subModel=0;
        battPercent=0;
        dtOfKkm="";
        errKkmDescription="";
        isConfigured = false;
    }
    /**
     * infoMarker tags step-by-step debug lines and noteMarker tags stack traces, so the two kinds
     * can be filtered apart in the log.
     */
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG;

    private static final Shtrih54 INSTANCE = new Shtrih54();

    /**
     * Remember the address JposConfig was last written for, so reconnecting to the same address
     * skips reconfiguration. Both stay unchanged when configurePrinter fails.
     */
    private boolean isConfigured = false;
    private String configuredAddress = "";
    public static Shtrih54 getInstance() {
        return INSTANCE;
    }

    public boolean get_Shtrih54Connected(){  return Shtrih54Connected; }
    public int get_Shtrih54ErrCode(){return printerErrCode; }
    public int get_Shtrih54ShiftNumber() { return cassaShiftNum; }
    public int get_Shtrih54CheckNumber(){ return cassaChNum; }
    public int get_Shtrih54SumChKkmInKop(){ return sumChKkmInKop; }

    public int get_Shtrih54fz54docnumber(){ return fz54docnumber; }
    public String get_Shtrih54fz54dateFirstDoc(){ return fz54dateFirstDoc; }

    public String get_modelNameKkm(){ return modelNameKkm; }
    public String get_serialNumKkm() { return serialNumKkm; }
    public boolean get_Shtrih54DisConnected(){  return Shtrih54DisConnected; }
    public boolean get_isConnecting(){  return isConnecting; }
    public boolean get_isDisConnecting(){ return isDisConnecting; }

    public void set_needToBreakSignaled(boolean param) { needToBreakSignaled = param; }
    public void set_needAutoOtmena(boolean param) { needAutoOtmena = param; }

    public void set_needToPrintDocInfo(boolean param) { needToPrintDocInfo = param; }


    /**
     * printCheck clears this flag at the start. If it turns true during the item loop of a sale,
     * the open document is cancelled and -125 is returned. If it is true once the receipt has
     * closed, the receipt stays printed and 530 is returned.
     */
    public void set_TimeOutDetected(boolean param) {
        timeOutDetected = param;
        if (timeOutDetected) { LOG.debug(infoMarker, "timeOutDetected = true"); }
        else { LOG.debug(infoMarker, "timeOutDetected = false");  }
    }

    public String get_dtOfOpenShift() { return dtOfOpenShift; }

    public double get_BatteryLevelInPercent(){  return battPercent; }
    public String get_dtOfKkm(){  return dtOfKkm; }
    public String get_errKkmDescription(){  return errKkmDescription; }
    public void set_errKkmDescription(String errStr){ errKkmDescription = errStr; }


    /**
     * Builds the wrapper once and reuses it on later calls. Returns false only when construction
     * throws. The service-version read is only logged, and the method returns true even when that
     * read fails.
     */
    public boolean connectToKkmDrv(){
        String mDeviceServiceVersion = "";

        try {

            if (printer == null) {
                LOG.debug(infoMarker, "driverSh54 == null");
                printer = new ShtrihFiscalPrinter(new FiscalPrinter());
            } else {
                LOG.debug(infoMarker, "driverSh54 == not null");
            }
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"connectToKkmDrv getInstance fail");
            return false;
        }
        if (printer != null) { LOG.debug(infoMarker, "--- GetInstance good ---"); }
        else {  LOG.debug(infoMarker, "--- ShtrihFiscalPrinter == null ---"); }

        // Devices with subModel 2 skip the service-version query. Before the first connect
        // subModel is 0, so the query always runs then.
        if (subModel!=2) {

            try {
                mDeviceServiceVersion = String.valueOf(printer.getDeviceServiceVersion());
            } catch (JposException jPE) {
                setLogJPosErrInfo(jPE,"connectToKkmDrv getDeviceServiceVersion");
            } catch (Exception ex) {
                setLogErrInfo(ex,"connectToKkmDrv getDeviceServiceVersion");
            }
        }
        LOG.debug(infoMarker, "driver ver = "+mDeviceServiceVersion);
        return true;
    }


    /**
     * Writes the port settings for the logical name "ShtrihFptr", the same name printer.open uses,
     * so the two strings must match. An address containing "localhost" gets portType 2 with no
     * port class; any other address, such as a Bluetooth MAC, gets portType 3 and the Bluetooth
     * port class. The byte timeout of 3000 applies to both.
     */
    private boolean configurePrinter(String deviceAddress){
        LOG.debug(infoMarker, "configurePrinter. device MAC: "+deviceAddress);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("portName", deviceAddress);
        if(deviceAddress.contains("localhost"))
            properties.put("portType", "2");
        else {
            properties.put("portType", "3");
            properties.put("portClass", "com.shtrih.fiscalprinter.port.BluetoothPort");
        }
        properties.put("protocolType", "1");
        properties.put("fastConnect", "0");
        properties.put("capScocUpdateFirmware", "0");
        properties.put("byteTimeout", "3000");

        try {
            JposConfig.configure("ShtrihFptr",appContext,properties);
        } catch (Exception e) {
            setLogErrInfo(e,"configurePrinter");
            return false;
        }
        // Only a successful configure marks the address as configured, so a failed attempt is
        // retried on the next connectKkm.
        isConfigured = true;
        configuredAddress = deviceAddress;
        return true;
    }

    //подключение к печати
    public boolean connectKkm(final String deviceAddress){

        // Returns true as soon as the worker thread starts, so the return value says nothing about
        // the device. The outcome arrives later in isConnecting and printerErrCode, and callers
        // poll isShtrih54CheckConnection. The error code is reset first so a failure from an
        // earlier attempt does not leak into this one.
        printerErrCode = 0;
        isConnecting = true;
        // The worker runs configure (if needed), close, open, claim, enable, then the metrics and
        // info reads. Each failing step stores its own printerErrCode and clears isConnecting
        // before returning, so a poller never waits on a thread that has already stopped.
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.debug(infoMarker, "init connect to device on MAC: "+deviceAddress);
                    // Reconfigures only when the address changed or nothing was configured yet,
                    // for example after switching to another Bluetooth device.
                    if (!isConfigured || !deviceAddress.equals(configuredAddress)){
                        if (!configurePrinter(deviceAddress)) { isConnecting = false; return; }
                    }
                    // Closes a session left open by an earlier connect, so open() always starts
                    // from the closed state. A failure here is only logged and open is still
                    // tried.
                    if (printer.getState() != JposConst.JPOS_S_CLOSED) {
                        LOG.debug(infoMarker, "printer need to close");
                        try {
                            printer.close();
                            LOG.debug(infoMarker, "printer close good");
                        } catch (JposException jPE) {
                            setLogJPosErrInfo(jPE,"connect close");
                        } catch (Exception ex) {
                            setLogErrInfo(ex,"connect close");
                        }
                    }

                    try {
                        printer.open("ShtrihFptr");
                        LOG.debug(infoMarker, "printer open good");
                    } catch (JposException jPE) {
                        setLogJPosErrInfo(jPE,"connect open");
                        printerErrCode = 577;
                        isConnecting = false;
                        return;
                    } catch (Exception ex) {
                        setLogErrInfo(ex,"connect open");
                        printerErrCode = 577;
                        isConnecting = false;
                        return;
                    }

                    // A device that is already claimed is treated as an error (594) rather than
                    // reused. A failed claim within the 5000 ms timeout gives 593 for a
                    // JposException and 578 for any other exception.
                    try {
                        boolean claimed = printer.getClaimed();
                        if (!claimed) {
                            printer.claim(5000);
                            LOG.debug(infoMarker, "printer claim good");
                        } else {
                            LOG.debug(infoMarker, "--- printer already claimed !!! ---");
                            printerErrCode = 594;
                            isConnecting = false;
                            return;
                        }
                    } catch (JposException jPE) {
                        setLogJPosErrInfo(jPE,"connect claim");
                        printerErrCode = 593;
                        isConnecting = false;
                        return;
                    } catch (Exception ex) {
                        setLogErrInfo(ex,"connect claim");
                        printerErrCode = 578;
                        isConnecting = false;
                        return;
                    }

                    try {
                        printer.setDeviceEnabled(true);
                        LOG.debug(infoMarker, "printer device enabled good");
                    } catch (JposException jPE) {
                        setLogJPosErrInfo(jPE,"connect setdeviceEnabled");
                        printerErrCode = 579;
                        isConnecting = false;
                        return;
                    } catch (Exception ex) {
                        setLogErrInfo(ex,"connect setdeviceEnabled");
                        printerErrCode = 579;
                        isConnecting = false;
                        return;
                    }
                    // isConnecting is cleared once the device is enabled, before the metrics and
                    // device info below are read, so a status check can already run while these
                    // reads are in progress.
                    isConnecting = false;

                    try {
                        DeviceMetrics deviceMetrics = printer.readDeviceMetrics();
                        // Maps the reported model to a line width and subModel: 45 gives 32
                        // characters and subModel 2, 19 gives 48 and 0, 152 gives 32 and 1, and
                        // any other model gives 40 characters with subModel unchanged.
                        switch (deviceMetrics.getModel()) {
                            case 45:
                                numSimvStr = 32;
                                subModel = 2;
                                break;

                            case 19:
                                numSimvStr = 48;
                                subModel = 0;
                                break;

                            case 152:
                                numSimvStr = 32;
                                subModel = 1;
                                break;

                            default:
                                numSimvStr = 40;
                                break;
                        }
                    }

                    catch (JposException jPE) {
                        setLogJPosErrInfo(jPE,"connect readDeviceMetrics");
                        printerErrCode = 580;
                        isConnecting = false;
                        return;
                    }
                    catch (Exception ex){
                        setLogErrInfo(ex,"connect readDeviceMetrics");
                        printerErrCode = 580;
                        isConnecting = false;
                        return;
                    }

                    // Each of these helpers returns an empty string when its read fails, so a
                    // missing model name, serial number or clock never aborts the connection.
                    modelNameKkm = getModelNameFromKkm(printer);
                    serialNumKkm = getSerialNumFromKkm(printer);
                    dtOfKkm = getDateTimeInKkm(printer);

                    // Only subModels 0 and 1 have voltage table addresses in getBatteryInfo, so
                    // the battery is not read for other devices.
                    if (subModel==0 || subModel==1){
                        getBatteryInfo();
                    }
                } catch (Exception e) {
                    setLogErrInfo(e, "connect fail");
                    printerErrCode = 582;
                    isConnecting = false;
                    return;
                }
                // Reached only when every step succeeded. Shtrih54Connected is not set here;
                // isShtrih54CheckConnection sets it on its next poll.
                Shtrih54DisConnected = false;
            }});
        connectThread.start();
        return true;
    }
    public void set_Context(Context context) { this.appContext=context; }

    public void disconnectKkm() {
        // Runs synchronously on the caller's thread. Disable, release and close are each guarded
        // on their own, so a failure in one step is logged and the next step is still attempted.
        needToBreakSignaled=true;
        try {
            if(printer != null) {
                LOG.debug(infoMarker, "begin disconnect");
                try {
                    if (printer.getDeviceEnabled()) {
                        printer.setDeviceEnabled(false);
                        LOG.debug(infoMarker, "--- disconnectKkm setDeviceEnabled = false ---");
                    } else {
                        LOG.debug(infoMarker, "--- disconnectKkm kkm not enabled. no need to set false ---");
                    }
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE, "disconnectKkm setdeviceEnabled=false");
                } catch (Exception ex) {
                    setLogErrInfo(ex, "disconnectKkm setdeviceEnabled=false");
                }

                try {
                    LOG.debug(infoMarker, "disconnectKkm try to release");
                    if (printer.getClaimed()) {
                        printer.release();
                        LOG.debug(infoMarker, "disconnectKkm release good");
                    } else {
                        LOG.debug(infoMarker, "--- disconnectKkm kkm not claimed. no need to release ---");
                    }
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE, "disconnectKkm release");
                } catch (Exception ex) {
                    setLogErrInfo(ex, "disconnectKkm release");
                }

                try {
                    if (printer.getState() != JposConst.JPOS_S_CLOSED) {
                        printer.close();
                        LOG.debug(infoMarker, "disconnectKkm close good");
                    } else {
                        LOG.debug(infoMarker, "disconnectKkm close. printer already JPOS_S_CLOSED");
                    }
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE, "disconnectKkm close()");
                } catch (Exception ex) {
                    setLogErrInfo(ex, "disconnectKkm close()");
                }
                LOG.debug(infoMarker, "disconnect good");
            } else {
                LOG.debug(infoMarker, "strih54 = null no Disconnect available");
            }
        } catch (Exception ex) {
            setLogErrInfo(ex,"Disconnect");
        }

        // The wrapper is dropped only when the last connect recorded an error, so connectToKkmDrv
        // builds a fresh one next time. After a clean session the same object is kept and reused.
        if (printerErrCode >0) {
            printer=null;
            LOG.debug(infoMarker, "DisconnectKkm printer = null now!!!");
        }
        Shtrih54Connected = false;
        Shtrih54DisConnected = true;
    }


    /**
     * Always returns true; the real answer is left in Shtrih54Connected. It becomes true only when
     * the state is JPOS_S_IDLE, the connect thread has finished and printerErrCode is 0. When
     * printer is null the flags are left untouched.
     */
    public boolean isShtrih54CheckConnection() {
        if (printer != null) {
            try {
                printerState = printer.getState();
                LOG.debug(infoMarker, "Shtrih54 isShtrih54CheckConnection printerState = " + String.valueOf(printerState));
                if (printerState != JposConst.JPOS_S_IDLE) {
                    saveLogPrinterState(printerState);
                    Shtrih54Connected = false;
                } else {
                    if (!isConnecting) {
                        if (printerErrCode == 0) {
                            LOG.debug(infoMarker, "--- Connect good---");
                            Shtrih54Connected = true;
                            Shtrih54DisConnected = false;
                            isDisConnecting=false;

                        } else {
                            Shtrih54Connected = false;
                            LOG.debug(infoMarker, "--- isShtrih54CheckConnection: isConnecting = false, printerErrCode > 0 !!! = " +String.valueOf(printerErrCode));
                        }
                    } else {
                        Shtrih54Connected = false;
                        LOG.debug(infoMarker, "--- connecting progress active! waiting for stop connecting in isShtrih54CheckConnection---");
                    }
                }
            } catch (Exception ex) {
                setLogErrInfo(ex,"isShtrih54CheckConnection");
                Shtrih54Connected = false;
            }
        } else {
            LOG.debug(infoMarker, "Shtrih = null in isConnected");
        }

        return true;
    }


    /**
     * Entry point for every command. CheckNew.get(0) is a header of the form "<head>$@$<extra
     * fields>", and the following lines are items or text. The steps run in order: connection
     * checks, device state, clock, battery (subModel 0), long status for the INN, shift and paper,
     * a fiscal-storage check that cancels a leftover document and resets, header parsing, the
     * shift check or open, and dispatch. A command such as 39 may overwrite CheckNew.
     */
    public int printCheck(ArrayList<String> CheckNew) {
        String strLine;
        LOG.debug(infoMarker, "PrintCheck 1");
        // Clears the cancel and timeout flags, so a request left over from the previous document
        // cannot abort this one.
        needAutoOtmena = false;
        timeOutDetected=false;
        // Code 5 is returned before the printer is touched whenever the last poll did not report a
        // connection.
        if (!Shtrih54Connected) {
            LOG.debug(infoMarker, "Check Shtrih54 Connected");
            return 5;
        }

        if (printer == null) {
            LOG.debug(infoMarker, "driverZ54 == null");
            Shtrih54Connected = false;
            return 5;
        }
        try {
            printerState = printer.getState();
            LOG.debug(infoMarker, "Shtrih54 isShtrih54CheckConnection printerState  = " + String.valueOf(printerState));
            saveLogPrinterState(printerState);
        } catch (Exception ex) {
            setLogErrInfo(ex,"printCheck getState");
            Shtrih54Connected = false;
            return 576;
        }

        dtOfKkm = getDateTimeInKkm(printer);

        // Only subModel 0 refreshes the battery on every print, while connectKkm reads it for
        // subModels 0 and 1.
        if (subModel==0) { getBatteryInfo(); }

        LOG.debug(infoMarker, "get status");
        String innOrg;
        LongPrinterStatus prnState;
        boolean bDayOpened = false;
        try {
            prnState = printer.readLongPrinterStatus();
            innOrg = prnState.getFiscalIDText();
            // A 10-character organisation INN is padded with two spaces to 12 characters, so
            // "1234567890" becomes "1234567890  ". The padded value is what printSaleOrReturn
            // compares against the supplier INN of the items.
            if (!innOrg.isEmpty()) {
                LOG.debug(infoMarker, "inn = " + innOrg);
                if (innOrg.length() == 10) {
                    innOrg += "  ";
                    LOG.debug(infoMarker, "inn added with 2 spaces and # for visibility = " + innOrg + "#");
                }
            } else {
                LOG.debug(infoMarker, "innOrg is empty!");
            }


            cassaShiftNum = prnState.getCurrentShiftNumber();
            LOG.debug(infoMarker, "shift number (1) = " + String.valueOf(cassaShiftNum));
            LOG.debug(infoMarker, "shift number (1) = " + cassaShiftNum);

            try {

                // The clock from the long status overwrites the value read a moment earlier
                // through getDateTimeInKkm. A failure here is only logged, and the earlier value
                // stays.
                PrinterDate prnDate = prnState.getDate();
                PrinterTime prnTime = prnState.getTime();

                dtOfKkm = DateHelper.getDTOnDateParams(prnDate.getDay(), prnDate.getMonth(), prnDate.getYear(), prnTime.getHour(), prnTime.getMin(), prnTime.getSec(), ".", ":");
                LOG.debug(infoMarker, "updateDateFromKkm dt=" + dtOfKkm);
            } catch (Exception ex) {
                setLogErrInfo(ex,"printCheck prnDate prnTime (1)");
            }

            if (prnState.getPrinterMode().isDayOpened()) {
                LOG.debug(infoMarker, "status = day opened");
                bDayOpened = true;
            } else {
                LOG.debug(infoMarker, "status = day not opened");
            }


            //Подрежим 1 или 2 - нет бумаги
            if (prnState.getSubmode() == 1 || prnState.getSubmode() == 2) {
                int curErr = 107;
                int retErr = getErrorCode(curErr);
                LOG.debug(infoMarker, "NoPaper err = " + String.valueOf(curErr));
                return retErr;
            }
        } catch (Exception ex) {
            setLogErrInfo(ex,"printCheck readLongPrinterStatus");
            return 517;
        }


        try {

            FSStatusInfo status = printer.fsReadStatus();
            // The next document number is computed only for the log; the sale and correction
            // methods read the counter again themselves.
            int numDoc = (int) status.getDocNumber() + 1;
            LOG.debug(infoMarker, "doc number = " + String.valueOf(numDoc));

            // A non-zero document type means the fiscal storage still holds an unfinished
            // document. It is cancelled, the printer is reset and the status is read again.
            // Without a pending document only the reset is done. A reset failure gives 502 in both
            // branches, and a failed cancel lands in the outer catch and gives 575.
            int currentDocType = status.getDocType().getValue();
            if (currentDocType != 0) {
                LOG.debug(infoMarker, "Trying to cancel doc !!!");
                printer.fsCancelDocument();
                LOG.debug(infoMarker, "Trying to reset printer");
                try {
                    printer.resetPrinter();
                    LOG.debug(infoMarker, "reset printer good");
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printCheck resetPrinter (1)");
                    return 502;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printCheck resetPrinter (1)");
                    return 502;
                }
                LOG.debug(infoMarker, "Trying to get readLongPrinterStatus");
                try {
                    prnState = printer.readLongPrinterStatus();
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printCheck readLongPrinterStatus");
                    return 517;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printCheck readLongPrinterStatus");
                    return 517;
                }
            } else {
                LOG.debug(infoMarker, "reset printer");
                try {
                    printer.resetPrinter();
                    LOG.debug(infoMarker, "reset printer good");
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printCheck resetPrinter (2)");
                    return 502;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printCheck resetPrinter (2)");
                    return 502;
                }
            }
        } catch (Exception ex) {
            setLogErrInfo(ex,"printCheck fsReadStatus");
            return 575;
        }



        int itCurErr = 0;
        int sepIdx = 0;
//разделитель
        if (CheckNew.size() <= 0) { strLine = ""; } else { strLine = CheckNew.get(0); }
        if (strLine.isEmpty()) {
            itCurErr = ErrorsClass.CheckBufferMainLineEmpty;
            return itCurErr;
        }

        // sepIdx stays 0 both when "$@$" is missing and when it starts the line, as in "$@$abc".
        // Both cases skip this block and end with CheckBufferPust.
        if (strLine.contains("$@$")) {  sepIdx = strLine.indexOf("$@$"); }
        if (sepIdx >0) {
            // The head is everything before the separator and the extra fields start three
            // characters after it, skipping "$@$" itself.
            strLine = CheckNew.get(0).substring(0, sepIdx);
            String strAdd = CheckNew.get(0).substring(sepIdx + 3);
            XteFormatClass headXtePars = getXteInfo(strLine);
            if (headXtePars == null) { return ErrorsClass.UnknownTypeCh; }
            //chParams - заголовок по XTE и доп. поля
            MetricsKkmClass chParams = getChParamsFromXteHead(headXtePars, getXteAddInfo(strAdd));
            LOG.debug(infoMarker, "In Shtrih54 after new Full = " + headXtePars.p1TypeCheck);

            // Cashier numbers are folded into 1..255 by getNumCassira before use.
            chParams.numCassira = getNumCassira(chParams.numCassira);
            LOG.debug(infoMarker, "dRubSkidka = " +String.format(Locale.getDefault(), "%.2f", chParams.skRubNaCheck));
            //Имя кассира не длиннее 64 символов
            String nameCassira = (chParams.nameCassira.length() <= 64) ? chParams.nameCassira : chParams.nameCassira.substring(0, 64);


            // Second opinion on the shift from the driver. A failed read leaves bDayOpened2 false,
            // and that then counts as a closed shift below.
            boolean bDayOpened2 = false;
            try {
                bDayOpened2 = printer.getDayOpened();
                LOG.debug(infoMarker, "bDayOpened2 = " + String.valueOf(bDayOpened));
            } catch (JposException jPE) {
                setLogJPosErrInfo(jPE,"printCheck getDayOpened");
            } catch (Exception ex) {
                setLogErrInfo(ex,"printCheck getDayOpened");
            }

            // The two readings only ever downgrade the shift to closed: when the long status says
            // open and the driver says closed, closed wins. The reverse disagreement keeps the
            // long-status value.
            if (bDayOpened && !bDayOpened2) {
                LOG.debug(noteMarker, "bDayOpened set to false!");
                bDayOpened = false;
            }

            try {
                // With the shift closed, the X report (3), the Z report (4) and type 41 return 53
                // without opening a shift. Every other type goes through openShift, which opens a
                // shift only for 1, 2, 5, 6, 37 and 38. The status is then read again, and
                // dtOfOpenShift takes the device clock even when openShift skipped opening for the
                // type.
                if (!bDayOpened) {
                    if (chParams.typeCheka == 3 ||
                            chParams.typeCheka == 4 ||
                            chParams.typeCheka == 41) {
                        return 53;
                    } else {
                        itCurErr = openShift(printer, chParams, nameCassira);
                        if (itCurErr != 0) return itCurErr;
                        try {
                            prnState = printer.readLongPrinterStatus();
                        } catch (JposException jPE) {
                            setLogJPosErrInfo(jPE,"printCheck readLongPrinterStatus");
                            return 517;
                        } catch (Exception ex) {
                            setLogErrInfo(ex,"printCheck readLongPrinterStatus");
                            return 517;
                        }

                        cassaShiftNum = prnState.getCurrentShiftNumber();
                        try {

                            PrinterDate prnDate = prnState.getDate();
                            PrinterTime prnTime = prnState.getTime();

                            dtOfOpenShift = DateHelper.getDTOnDateParams(prnDate.getDay(), prnDate.getMonth(), prnDate.getYear(), prnTime.getHour(), prnTime.getMin(), prnTime.getSec(), ".", ":");
                            LOG.debug(infoMarker, "smena good opened. dt=" + dtOfOpenShift);
                        } catch (Exception ex) {
                            setLogErrInfo(ex,"printCheck prnDate prnTime");
                        }
                    }
                } else {
                    //Day already open
                    cassaShiftNum = prnState.getCurrentShiftNumber();
                    // An empty result or the all-zero "00.00.00 00:00:00" means the opening date
                    // could not be read, and the 24-hour check is skipped instead of blocking the
                    // sale.
                    String strDT = getStrSmenaOpen();
                    if(!strDT.isEmpty() && !strDT.equals("00.00.00 00:00:00")) {
                        LOG.debug(infoMarker, "Smena opened in "+strDT);
                        //Проверяем не слишком ли долго открыта смена
                        boolean isOver24 = DateHelper.checkSmenaOver24(strDT);
                        // With a shift open longer than 24 hours, only the X report (3), the Z
                        // report (4) and text documents (10) may run; every other type returns 10,
                        // so the operator has to close the shift first.
                        if (isOver24) {
                            if (chParams.typeCheka != 3 &&
                                    chParams.typeCheka != 4 &&
                                    chParams.typeCheka != 10) {
                                LOG.debug(infoMarker, "SmenaOver24Hour");
                                return 10;
                            }
                        } else {
                            LOG.debug(infoMarker, "DayAlreadyOpened");
                        }
                    } else {
                        LOG.debug(infoMarker, "strDT bad info. Ignoring.");
                    }
                }
            } catch (Exception ex) {
                setLogErrInfo(ex,"printCheck openDay");
                itCurErr = 501;
                return itCurErr;
            }
            LOG.debug(infoMarker, "shift number = " + String.valueOf(cassaShiftNum));

            // Types 1..51 are dispatched. A type inside that range with no case, such as 41 with
            // the shift open, returns 0 without doing anything. A type outside the range returns
            // UnknownTypeCh.
            if (chParams.typeCheka > 0 && chParams.typeCheka <= 51) {

                timeOutDetected=false;

                switch (chParams.typeCheka) {

                    //чеки
                    case 1:
                    case 2:
                        itCurErr = printSaleOrReturn(printer, CheckNew, chParams, nameCassira, innOrg);
                        break;

                    //отчеты
                    case 8:
                    case 12:
                    case 35:
                        itCurErr = printReportsKkm(printer, chParams.typeCheka);
                        break;

                    case 3:
                        itCurErr = printXReport(printer);
                        break;

                    case 4:
                        itCurErr = printZReport(printer, nameCassira, chParams.innCassira);
                        break;

                    case 5:
                    case 6:
                        itCurErr = printPrihOrRashOrder(printer, chParams.typeCheka, chParams.sumOplata);
                        break;

                    case 10:
                        // Type 10 passes the header field p18PriznakAutoOtm as the marker
                        // argument; printTextDoc cancels when that value equals "AutoOtmena".
                        itCurErr = printTextDoc(printer, CheckNew, headXtePars.p18PriznakAutoOtm);
                        break;

                        //чек корректировки
                    case 37:
                    case 38:
                        itCurErr = printChCorrection(printer,CheckNew, chParams );
                        break;

                    case 39:
                        // Type 39 treats the header's receipt number as a fiscal document number
                        // and reprints that document from the fiscal storage.
                        itCurErr = getChFnByDocNum(printer, CheckNew,chParams.numCheka);
                        break;

                    case 36:
                        itCurErr = getNepDoc(printer);
                        break;

                    case 40:
                        itCurErr = getDateFirstNepDoc(printer);
                        break;

                    case 16:
                        // Type 16 sets the device clock from the digits of header field p12.
                        itCurErr = setDateTimeToKkm(printer,headXtePars);
                        break;

                    default:
                        itCurErr = 0;
                        break;
                }

                return itCurErr;
            } else {
                itCurErr = ErrorsClass.UnknownTypeCh;
                return itCurErr;
            }
        }
        LOG.debug(infoMarker, "$@$ not found");
        itCurErr=ErrorsClass.CheckBufferPust;
        return itCurErr;
    }

    private int getChFnByDocNum(ShtrihFiscalPrinter printer, ArrayList<String> CheckNew, int docNum){
        // Reads the TLV of one fiscal document, renders it into lines and replaces the caller's
        // CheckNew with a text document that printTextDoc prints. The caller's original lines are
        // lost. It returns 596 for document number 0, 597 when the read or the render throws, 598
        // when the rendered text is empty, and otherwise the code from printTextDoc.
        LOG.debug(infoMarker, "запрос из ФН по номеру ФД #ФД = "+String.valueOf(docNum));
        if (docNum==0) return 596;
        String returnDocStr="";
        try{
            byte[] rawTlv = printer.fsReadDocumentTLV(docNum).getTLV();
            returnDocStr=renderTLV(rawTlv);
        } catch (Exception ex) {
            setLogErrInfo(ex,"getChFnByDocNum Document TLV reading failed");
            return 597;
        }
        if (returnDocStr.isEmpty()) return 598;
        LOG.debug(infoMarker, "doc from fn good str="+returnDocStr);
        String[] arrStr = returnDocStr.split("\n");
        if (arrStr.length==0) return 598;
        CheckNew.clear();
        // printTextDoc starts printing at index 1, so index 0 only holds a placeholder header.
        CheckNew.add("10;");
        CheckNew.add(UtilHelper.makeStrOnSimvolSimmetric("*","Копия чека из ФН по номеру ФД","*",numSimvStr));
        CheckNew.add(" ");
        CheckNew.add(UtilHelper.makeStrOnSimvolSimmetric(" ","Фискальный документ №"+String.valueOf(docNum),
                " ",numSimvStr));
        CheckNew.add(" ");

        // Empty rendered lines are dropped, so the copy contains only tag lines.
        for (int i=0;i<arrStr.length;i++){
            if (!arrStr[i].isEmpty()) CheckNew.add(arrStr[i]);
        }
        CheckNew.add(" ");
        CheckNew.add(UtilHelper.makeStrOnSimvolSimmetric("*","Документ окончен","*",numSimvStr));
        // Adds trailing lines so the end of the copy feeds past the tear-off edge.
        UtilHelper.addStrokiToCheck(CheckNew, 4);
        return printTextDoc(printer, CheckNew, "");
    }

    private int printXReport(ShtrihFiscalPrinter printer){
        // Resets first so a half-finished state does not block the report. A reset failure gives
        // 502 and a report failure gives 16.
        LOG.debug(infoMarker, "PrintCheck X-Rep");
        try {
            printer.resetPrinter();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printXReport resetPrinter");
            return 502;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printXReport resetPrinter");
            return 502;
        }

        try{
            printer.printXReport();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printXReport");
            return 16;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printXReport");
            return 16;
        }
        return 0;
    }

    private int printZReport(ShtrihFiscalPrinter printer,String nameCassira,String inn){
        int itCurErr;
        // The order matters to the device: cashier name, then start of day close, then the cashier
        // INN tag, then the Z report. An invalid INN only fails through writeInnCassirToKkm with
        // 570; every other step fails with 17. On success the local receipt counters are cleared
        // for the next shift.
        LOG.debug(infoMarker, "Closing shift");
        try {
            printer.writeCashierName(nameCassira);
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printZReport (1) writeCashierName");
            return 17;
        } catch (Exception exception) {
            setLogErrInfo(exception,"printZReport (1) writeCashierName");
            return 17;
        }

        try {
            printer.fsStartDayClose();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printZReport (2) fsStartDayClose");
            return 17;
        } catch (Exception exception) {
            setLogErrInfo(exception,"printZReport (2) fsStartDayClose");
            return 17;
        }

        try {
            itCurErr = writeInnCassirToKkm(printer, inn);
            if (itCurErr != 0) return itCurErr;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printZReport (3)");
            return 17;
        }

        try {
            printer.printZReport();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printZReport (4)");
            return 17;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printZReport (4)");
            return 17;
        }
        cassaChNum = 0;
        sumChKkmInKop = 0;
        return 0;
    }

    private int printPrihOrRashOrder(ShtrihFiscalPrinter printer,int typeCheka,double chSumOplata){
        // The amount is converted to kopecks, so 150.25 becomes 15025. Type 5 selects receipt type
        // 1 and type 6 selects receipt type 2. The whole amount is booked as one cash line and
        // paid with payment type "0". Any failure returns 22 for type 6 and 21 for type 5.
        int sumOplataInKop = (int) UtilHelper.rRoundTo(chSumOplata * 100, 0);
        LOG.debug(infoMarker, "Sum kop = "+String.valueOf(sumOplataInKop));
        try {
            switch (typeCheka){
                case 5:
                    printer.setFiscalReceiptType(1);
                    break;

                case 6:
                    printer.setFiscalReceiptType(2);
                    break;
            }
            printer.beginFiscalReceipt(false);
            printer.printRecCash(sumOplataInKop);
            printer.printRecTotal(sumOplataInKop, sumOplataInKop, "0");
            printer.endFiscalReceipt(false);
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printPrihOrRashOrder");
            return (typeCheka == 6) ? 22 : 21;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printPrihOrRashOrder");
            return (typeCheka == 6) ? 22 : 21;
        }
        return 0;
    }

    private int printReportsKkm(ShtrihFiscalPrinter printer,int typeCheka){
        // Types 8 and 12 are accepted and do nothing, returning 0. Type 35 prints the settlement
        // state report and returns 512 when that fails.
        switch (typeCheka) {
            case 8:
            case 12:
                break;
            case 35:
                LOG.debug(infoMarker, "PrintCheck RepSostRasch");
                LOG.debug(infoMarker, "fsPrintCalcReport");
                try {
                    printer.fsPrintCalcReport();
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printReportsKkm fsPrintCalcReport");
                    return  512;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printReportsKkm fsPrintCalcReport");
                    return  512;
                }
                break;
        }
        return 0;
    }

    private int printChCorrection(ShtrihFiscalPrinter printer, ArrayList<String> CheckNew, MetricsKkmClass chParams) {

        // The document counter is read before the correction, so the receipt can be verified
        // afterwards by checking that it grew by exactly one.
        long numChKkm=0;
        try {
            FSStatusInfo status = printer.fsReadStatus();
            numChKkm=status.getDocNumber();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printChCorrection fsReadStatus");
            return 539;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printChCorrection fsReadStatus");
            return 539;
        }

        int lastNumCh = (int)numChKkm;
        LOG.debug(infoMarker, "Korr lastNumCh = "+String.valueOf(lastNumCh));

        try {
            printer.fsStartCorrectionReceipt();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printChCorrection fsStartCorrectionReceipt");
            return 560;
        } catch (Exception exception) {
            setLogErrInfo(exception,"printChCorrection fsStartCorrectionReceipt");
            return 560;
        }

        // The correction sequence is start, INN, tags 1177, 1178 and 1179, then one
        // fsPrintCorrectionReceipt3 call with all sums in kopecks. An error from the INN step
        // returns its code and leaves the started correction unprinted.
        int itCurErr = writeInnCassirToKkm(printer,chParams.innCassira);
        if (itCurErr != 0) return itCurErr;


        int correctionTypeRek;
        long correctionBaseDate;
        String typeCorrectionDescr;

        // The base date defaults to the current time in seconds since the epoch. Only
        // typeCorrection 1 with a non-empty dateCorrection replaces it with the parsed date. Tag
        // 1178 is written as a 4-byte value.
        correctionBaseDate = System.currentTimeMillis() / 1000L;

        if (chParams.typeCorrection ==1) {
            LOG.debug(infoMarker, "Korr dateCorrection = "+chParams.dateCorrection);
            correctionBaseDate = (!chParams.dateCorrection.isEmpty()) ? DateHelper.getCorrectionBaseDate(chParams.dateCorrection) : correctionBaseDate;
            correctionTypeRek=1;
            typeCorrectionDescr = "Коррекция по предписанию";
        } else {
            correctionTypeRek=0;
            typeCorrectionDescr = "Самостоятельно";
        }
        LOG.debug(infoMarker, "Korr type = "+String.valueOf(correctionTypeRek));

        try {
            printer.fsWriteTag(1177,typeCorrectionDescr);
            LOG.debug(infoMarker, "Korr 1177 write good corrDescr = "+typeCorrectionDescr);
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printChCorrection fsWriteTag 1177 "+typeCorrectionDescr);
            return 561;
        }

        try {
            printer.fsWriteTag(1178,correctionBaseDate, 4);
            LOG.debug(infoMarker, "Korr 1178 write good correctionBaseDate = "+String.valueOf(correctionBaseDate));
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printChCorrection fsWriteTag 1178 "+String.valueOf(correctionBaseDate));
            return 562;
        }

        // Tag 1179 is written only when a document number was supplied, with the fixed prefix text
        // before it.
        if (!chParams.numDocCorrection.isEmpty()) {
            try {
                printer.fsWriteTag(1179,
                        "Номер предписания " + chParams.numDocCorrection);
                LOG.debug(infoMarker, "Korr 1179 write good chParams.numDocCorrection = " + chParams.numDocCorrection);
            } catch (Exception ex) {
                setLogErrInfo(ex,"printChCorrection fsWriteTag 1179 "+chParams.numDocCorrection);
                return 563;
            }
        }

        //payment type
        int paymentTypeKkm;
        // Type 37 is sent with payment type 1; every other type that reaches here, in practice 38,
        // is sent with 2.
        if (chParams.typeCheka == 37) {
            LOG.debug(infoMarker, "Korr payment type = prihod = " + String.valueOf(1));
            paymentTypeKkm = 1;
        } else {
            paymentTypeKkm = 2;
        }

        LOG.debug(infoMarker, "Korr payment type = " + String.valueOf(paymentTypeKkm));

        // The header sums in rubles become kopecks. Item lines below may replace the cash and card
        // values.
        long sumNalKop = getSumLongOnDouble(chParams.sumNal);
        long sumBezNalKop = getSumLongOnDouble(chParams.sumBeznal);
        long sumAvansKop = getSumLongOnDouble(chParams.sumAvans);
        long sumKreditKop = getSumLongOnDouble(chParams.sumKredit);
        long sumVstrPredKop = getSumLongOnDouble(chParams.sumVstrPredst);

        long sumTax20Kop = 0;
        long sumTax10Kop = 0;
        long sumTax0Kop = 0;
        long sumTax110Kop = 0;
        long sumTax120Kop = 0;
        long sumTax18Kop = 0;


        //tovar
        String strTovarr;
        // Index 0 is the header and is skipped. Empty lines are skipped as well.
        for (int i = 1; i < CheckNew.size(); i++) {
            LOG.debug(infoMarker, "PrintCheck korr_1");
            strTovarr = CheckNew.get(i);
            if (!strTovarr.isEmpty()) {
                XteTovarClass curTovar = getTovarInfoFromXteLine(strTovarr);
                if (curTovar == null) {
                    LOG.debug(infoMarker, "Korr iNg < 0 tovar, not ng info. make continue");
                } else {
                    LOG.debug(infoMarker, "PrintCheck korr_2");

                    // p9CodeNG must be an integer string. A line with anything else is logged and
                    // skipped.
                    int iNg;
                    try {
                        iNg = Integer.valueOf(curTovar.p9CodeNG);
                    } catch (NumberFormatException ex) {
                        setLogErrInfo(ex,"printChCorrection convert code ng. p9CodeNG = "+curTovar.p9CodeNG);
                        continue;
                    }

                    // Negative codes carry payment sums rather than taxes: -1 replaces the cash
                    // sum and -2 replaces the card sum with the line's p10RealPriceS, which
                    // defaults to 0 when it cannot be parsed. A line with code -1 and "250.50"
                    // gives sumNalKop 25050. Other negative codes are ignored.
                    if (iNg < 0){

                        if (iNg == -1){
                            chParams.sumNal = UtilHelper.getDoubleValueOnStringWithDef(curTovar.p10RealPriceS, 0, "ch corr sum nal");
                            sumNalKop = getSumLongOnDouble(chParams.sumNal);
                        }

                        if (iNg==-2){
                            chParams.sumBeznal = UtilHelper.getDoubleValueOnStringWithDef(curTovar.p10RealPriceS, 0, "ch corr sum bezNal");
                            sumBezNalKop = getSumLongOnDouble(chParams.sumBeznal);
                        }

                    } else {

                        // The tax sum defaults to 0 when p24 does not parse. Each code overwrites
                        // rather than adds, so two lines with code 1 of 10.00 and 5.00 leave
                        // sumTax10Kop at 500. Codes 5 and 6 share one slot, and codes above 6 are
                        // ignored.
                        double sumTax = 0.0;
                            try {
                                sumTax = Double.valueOf(curTovar.p24SumOfTaxValue);
                                LOG.debug(infoMarker, "Korr sumNalog = " + String.format(Locale.getDefault(), "%.2f", sumTax));

                            } catch (Exception ex) {
                                setLogErrInfo(ex,"printChCorrection convert sum of tax value. p24sumOfTaxValue = "+curTovar.p24SumOfTaxValue);
                            }
                            long sumOfTaxValueInKop = (long) UtilHelper.rRoundTo(sumTax * 100, 0);
                            LOG.debug(infoMarker, "Korr sumOfTax = " + String.valueOf(sumOfTaxValueInKop));


                            switch (iNg) {
                                case 0: {
                                    sumTax0Kop = sumOfTaxValueInKop;
                                    break;
                                }
                                case 1: {
                                    sumTax10Kop = sumOfTaxValueInKop;
                                    break;
                                }

                                case 2: {
                                    sumTax20Kop = sumOfTaxValueInKop;
                                    break;
                                }


                                case 3: {
                                    sumTax110Kop = sumOfTaxValueInKop;
                                    break;
                                }
                                case 4: {
                                    sumTax120Kop = sumOfTaxValueInKop;
                                    break;
                                }
                                case 5:
                                case 6: {
                                    sumTax18Kop = sumOfTaxValueInKop;
                                    break;
                                }
                            }
                        }

                    }

                }
        }
        int taxType = 1;


        // The total is the sum of the five payment amounts only; tax sums are not part of it. For
        // example, 25050 cash plus 1000 card gives 26050.
        long sumKorrItog = sumNalKop + sumBezNalKop + sumAvansKop + sumKreditKop + sumVstrPredKop;
        LOG.debug(infoMarker, "Korr sumKorrItog = "+String.valueOf(sumKorrItog));

        LOG.debug(infoMarker, "Korr ready to  fsPrintCorrectionReceipt3");

        // The driver call takes a reserved array; three empty slots are passed.
        Object[] reserved = new Object[3];
        try {
            printer.fsPrintCorrectionReceipt3(correctionTypeRek, paymentTypeKkm, sumKorrItog, sumNalKop, sumBezNalKop, sumAvansKop, sumKreditKop, sumVstrPredKop,
                    sumTax20Kop, sumTax10Kop,
                    sumTax0Kop, sumTax18Kop, sumTax120Kop, sumTax110Kop, taxType, reserved);
        }
        catch (Exception ex) {
            LOG.debug(infoMarker,"Korr fsPrintCorrectionReceipt3 exception");
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
            return 613;
        }

        long numChKkm2;

        try {
            FSStatusInfo status = printer.fsReadStatus();
            numChKkm2=status.getDocNumber();
        } catch (Exception ex) {
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
            return 539;
        }

        int lastNumChAfter = (int) numChKkm2;

        // The receipt counts as printed only when the counter advanced by exactly one. It then
        // stores the new number and the total, cut to an int. Otherwise it returns 540, even
        // though the device may have printed something.
        if ((lastNumCh+1) == lastNumChAfter) {
            cassaChNum = lastNumChAfter;
            sumChKkmInKop = (int) sumKorrItog;
            LOG.debug(infoMarker, "lastNumChAfter = " + String.valueOf(cassaChNum));
            LOG.debug(infoMarker, "lastSumChAfter = " + String.valueOf(sumChKkmInKop));
            return 0;
        } else {
            LOG.debug(infoMarker, "numCh Not + 1! numChKkmNew = " + String.valueOf(lastNumChAfter));
            return  540;
        }


    }

    private int getNepDoc(ShtrihFiscalPrinter printer){
        //Получить кол-во неотправленных документов
        fz54docnumber=0;
        try {
            fz54docnumber = printer.fsReadCommStatus().getUnsentDocumentsCount();
        }
        catch (Exception ex) {
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
            return 615;
        }
        return 0;
    }

    private int getDateFirstNepDoc(ShtrihFiscalPrinter printer){
        //Получить дату первого неотправленного документа

        fz54dateFirstDoc = "нет информации";
        try {
            FSDateTime dt = printer.fsReadCommStatus().getFirstUnsentDocumentDateTime();
            if (dt.getYear()>2000) {
                fz54dateFirstDoc = DateHelper.getDTOnDateParams(dt.getDay(), dt.getMonth(), dt.getYear(), dt.getHours(), dt.getMinutes(), 0, ".", ":");
            }
            else {
                fz54dateFirstDoc = "все документы отправлены";
            }
        }
        catch (Exception ex) {
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
            return 616;
        }
        return 0;
    }

    private String renderTLV(byte[] data)
            throws Exception {
        // Renders the whole tree and trims the final newline, so the caller can split the result
        // on "\n" without getting an empty last element.
        StringBuilder sb = new StringBuilder();
        renderTLV(sb, "", data);
        return sb.toString().trim();
    }

    private void renderTLV(StringBuilder sb, String tab, byte[] data) throws Exception
    {
        // Each item becomes a line "id,name:value", for example "1020,<name>:<text>". A nested
        // structure prints "id,name:" and then its children, indented by two more spaces per
        // level. Tag 1077 shows the number from toFP followed by the raw bytes in hex in
        // parentheses.
        TLVParser parser = new TLVParser();
        parser.parse(data);
        TLVItems printTLVItems = parser.getItems();

        for(int i = 0; i < printTLVItems.size(); i++) {
            TLVItem item = printTLVItems.get(i);
            if(item.getTag().getType() == TLVTag.TLVType.itSTLV)
            {
                String printName = item.getTag().getPrintName();

                sb.append(tab);
                sb.append(item.getTag().getId());
                sb.append(",");
                sb.append(printName);
                sb.append(":");
                sb.append("\n");

                renderTLV(sb, tab + "  ", item.getData());
            }
            else {
                String printName = item.getTag().getPrintName();
                String value = item.getText();
                if(item.getTag().getId() == 1077) {
                    value = toFP(item.getData()) + "(" + Hex.toHex2(item.getData())
                            + ")";
                }
                sb.append(tab);
                sb.append(item.getTag().getId());
                sb.append(",");
                sb.append(printName);
                sb.append(":");
                sb.append(value);
                sb.append("\n");
            }
        }
    }

    private long toFP(byte[] data){
        // Reads the bytes from index 2 onward as one big-endian unsigned number, skipping the
        // first two bytes. The bytes [a, b, 0x01, 0x02] give 0x0102, which is 258. More than eight
        // bytes after index 2 shift the high bits out.
        long result = 0;
        for(int i = 2; i < data.length; i++) {
            result = (result << 8) | ((int)data[i] & 0xFF);
        }
        return result;
    }

    private int getErrorCode(int curErr){
        // Maps 107 to 6 and adds 1000 to every other code, so 5 becomes 1005. printCheck passes
        // only 107.
        LOG.debug(infoMarker, "errCode="+String.valueOf(curErr));
        switch (curErr){
            case 107:curErr = 6;
                break;
            default: curErr +=1000;
        }
        return curErr;
    }

    private long getSumLongOnDouble(double dChSum){
        // Multiplies by 100 and rounds with rRoundTo at 0 digits before the cast, so a sum in
        // rubles becomes kopecks.
        return (long)UtilHelper.rRoundTo(dChSum*100,0);
    }
    private XteTovarClass getTovarInfoFromXteLine(String strTovLine){
        // Always returns a new object, parsed from one item line, with its agent fields prepared
        // for the tag writers.
        XteTovarClass retTovar = new XteTovarClass();
        retTovar.getTovarXteParams(strTovLine);
        retTovar.prepareAgentInfo();
        return retTovar;
    }
    private CheckSostav getTovParamsFromXte(XteTovarClass tovarXteParams){
        CheckSostav retSostav = new CheckSostav();
        retSostav.getTovarParamsFromXte(tovarXteParams);
        return  retSostav;
    }

    private int getTovPodr(int nOtdelTov){
        // Departments above 16 are folded with modulo 16, and 0 becomes 1. Departments up to 16
        // all become 1. For example, 20 gives 4, 32 gives 0 and then 1, and 5 gives 1.
        int retPodr;
        if (nOtdelTov > 16) {
            retPodr = nOtdelTov %16;
        } else {
            retPodr = 1;
        }
        if (retPodr==0) retPodr+=1;
        return retPodr;
    }

    private int getNumCassira(int asNumCassira){
        // Numbers above 255 are folded with modulo 255, and 0 becomes 1. For example, 300 gives
        // 45, 510 gives 0 and then 1, and 1..255 pass through unchanged.
        int rasNumCassira = asNumCassira;
        if (asNumCassira > 255) {
            rasNumCassira = asNumCassira % 255;
        }
        if (rasNumCassira == 0) {rasNumCassira = 1;}
        LOG.debug(infoMarker, "num cassira = " +String.valueOf(rasNumCassira));
        return rasNumCassira;
    }

    private int printTextDoc(ShtrihFiscalPrinter printer, ArrayList<String> chCheck, String innPost) {

        int itCurErr = 0;
        if (chCheck.size() < 2) {
            LOG.debug(infoMarker, "type 10 report no lines");
            return ErrorsClass.BufferRepPust;
        }

        try {
            printer.resetPrinter();
        } catch (JposException jPE) {
            LOG.debug(infoMarker, "printTextDoc exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(jPE));
            updateErrInfo(jPE);

        } catch (Exception ex) {
            LOG.debug(infoMarker, "printTextDoc exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        }


        //для subModel 2 открываем нефискальный документ
        if (subModel==2) {
            BeginNonFiscalDocument cmdBeginNF = new BeginNonFiscalDocument();
            try {
                cmdBeginNF.setPassword(printer.getUsrPassword());
                printer.executeCommand(cmdBeginNF);
            } catch (JposException jPE) {
                setLogJPosErrInfo(jPE,"printTextDoc executeCommand cmdClose on setPassword (1)");
            } catch (Exception ex) {
                setLogErrInfo(ex,"printTextDoc executeCommand cmdClose on setPassword (1)");
            }
        }

        for (int i = 1; i < chCheck.size(); i++) {
            // Checked before every line, so a cancel raised while printing takes effect at the
            // next line, and lines already printed stay on paper. The cancel banner is followed by
            // blank lines; a banner failure returns 68 instead of -125.
            if (innPost.equals("AutoOtmena") || needAutoOtmena) {
                LOG.debug(infoMarker, "AutoOtmena");
                try {
                    printer.printText(StringHelper.makeStringOnSimvol("*", numSimvStr));
                    printer.printText(UtilHelper.makeStrOnSimvolSimmetric("!","Отмена печати оператором","!",numSimvStr));
                    printer.printText(StringHelper.makeStringOnSimvol("*", numSimvStr));

                    printer.printText(" ");
                    printer.printText(" ");
                    printer.printText(" ");
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printTextDoc type 10 printText");
                    itCurErr = 68;
                    break;
                }
                itCurErr = -125;
                break;
            }
            itCurErr = printLineOnPrinter(printer, chCheck.get(i), numSimvStr, 10);
            if (itCurErr != 0) break;
        }

        // The non-fiscal document is closed even after an error or a cancel, so the device does
        // not stay in non-fiscal mode.
        if (subModel==2) {
            CloseNonFiscal cmd = new CloseNonFiscal();
            try {
                cmd.setPassword(printer.getUsrPassword());
                printer.executeCommand(cmd);
            } catch (JposException jPE) {
                setLogJPosErrInfo(jPE,"printTextDoc executeCommand cmdClose on setPassword");
            } catch (Exception ex) {
                setLogErrInfo(ex,"printTextDoc executeCommand cmdClose on setPassword (2)");
            }
        }
        return itCurErr;
    }

    private int printLineOnPrinter(ShtrihFiscalPrinter printer, String strChLine, int nSimvStr, int fiscalTypeCheka) {
        //если длина строки больше надо разбить
        int retErr=0;
        if (strChLine.isEmpty()) return retErr;
        if (strChLine.length() > nSimvStr) {
            LOG.debug(infoMarker, "strChLine = "+strChLine);
            //делим строку на части по nSimvStr символов
            List<String> newNameArr = new ArrayList<>();
            UtilHelper.addStrokiByNumSimvStr(newNameArr,strChLine,nSimvStr);
            for (int j = 0; j < newNameArr.size(); j++) {
                retErr = printOneLine(printer, newNameArr.get(j),fiscalTypeCheka);
                if (retErr != 0) return retErr;
            }
        } else {
            //если все ок, отсылаем
            retErr = printOneLine(printer, strChLine,fiscalTypeCheka);
            if (retErr != 0) return retErr;
        }
        return retErr;
    }

    private int printOneLine(ShtrihFiscalPrinter printer, String strChLine, int fiscalTypeCheka){
        // Type 10 text goes through printText with font 1; every other line goes through
        // printNormal on station 2. Any exception becomes 68 and is not rethrown.
        int retErr = 0;
        try {
            if (fiscalTypeCheka == 10) {
                printer.printText(strChLine, new FontNumber(1), 7);
            } else {
                printer.printNormal(2, strChLine);
            }
        } catch (JposException jPE) {
            LOG.debug(infoMarker, "type 10 strChLine=" + strChLine);
            setLogJPosErrInfo(jPE,"printOneLine");
            retErr = 68;
        } catch (Exception ex) {
            LOG.debug(infoMarker, "type 10 strChLine=" + strChLine);
            setLogErrInfo(ex,"printOneLine");
            retErr = 68;
        }
        return retErr;
    }

    private XteFormatClass getXteInfo(String strHead){
        XteFormatClass retXte = new XteFormatClass();
        retXte.getXteParams(strHead);
        return retXte;
    }

    private XteFormatLine1AddClass getXteAddInfo(String strHeadAdd){
        XteFormatLine1AddClass retXteAdd = new XteFormatLine1AddClass();
        LOG.debug(infoMarker, "XteFormatLine1AddClass strHeadAddLine="+strHeadAdd);
        retXteAdd.getXteLine1AddParams(strHeadAdd);
        return retXteAdd;
    }

    /**
     * Combines the parsed head and the extra fields into one parameter object; the dispatch and
     * all the print methods read from it.
     */
    private MetricsKkmClass getChParamsFromXteHead(XteFormatClass xteFull,XteFormatLine1AddClass xteAdd){
        MetricsKkmClass retChParams = new MetricsKkmClass();
        retChParams.getCheckMetricsOnXteHead(xteFull,xteAdd);
        return retChParams;
    }

    private void saveLogPrinterState(int nPrinterState){
        // Only logs the JavaPOS name of the state value, and a message for unknown values; it
        // changes no fields.
        switch (nPrinterState){
            case JposConst.JPOSERR:
                LOG.debug(infoMarker, "printerState = JPOSERR");
                break;
            case JposConst.JPOSERREXT:
                LOG.debug(infoMarker, "printerState = JPOSERREXT");
                break;
            case JposConst.JPOS_E_CLAIMED:
                LOG.debug(infoMarker, "printerState = JPOS_E_CLAIMED");
                break;
            case JposConst.JPOS_E_CLOSED:
                LOG.debug(infoMarker, "printerState = JPOS_E_CLOSED");
                break;
            case JposConst.JPOS_E_DISABLED:
                LOG.debug(infoMarker, "printerState = JPOS_E_DISABLED");
                break;
            case JposConst.JPOS_E_NOSERVICE:
                LOG.debug(infoMarker, "printerState = JPOS_E_NOSERVICE");
                break;
            case JposConst.JPOS_S_BUSY:
                LOG.debug(infoMarker, "printerState = JPOS_S_BUSY");
                break;
            case JposConst.JPOS_S_CLOSED:
                LOG.debug(infoMarker, "printerState = JPOS_S_CLOSED");
                break;
            case JposConst.JPOS_S_ERROR:
                LOG.debug(infoMarker, "printerState = JPOS_S_ERROR");
                break;
            case JposConst.JPOS_S_IDLE:
                LOG.debug(infoMarker, "printerState = JPOS_S_IDLE");
                break;
            case JposConst.JPOS_SUCCESS:
                LOG.debug(infoMarker, "printerState = JPOS_SUCCESS");
                break;
            default:
                LOG.debug(infoMarker, "--- waiting for good printer state---");
        }
    }

    private FfdAgentClass getAgentInfoFromTovar(XteTovarClass curTovar){
        FfdAgentClass agentInfo = new FfdAgentClass();
        agentInfo.getAgentInfoFromTovar(curTovar);
        return agentInfo;
    }

    private byte[] buildAgentDataTLV(XteTovarClass curTovar,int priznakAgenta)
    {
        TLVWriter writer = new TLVWriter();
        boolean needToSend = false;
        if (!curTovar.p29_1044_PayingAgentOperation.isEmpty()) { needToSend = true; }
        if (!curTovar.p30_1073_PayingAgentPhone.isEmpty()) { needToSend = true; }
        if (!curTovar.p31_1074_ReceivePaymentsOperatorPhone.isEmpty()) { needToSend = true; }
        if (!curTovar.p32_1075_MoneyTransferOperatorPhone.isEmpty()) { needToSend = true; }
        if (!curTovar.p33_1026_MoneyTransferOperatorName.isEmpty()) { needToSend = true; }
        if (!curTovar.p34_1005_MoneyTransferOperatorAddress.isEmpty()) { needToSend = true; }
        if (!curTovar.p35_1016_MoneyTransferOperatorINN.isEmpty()) { needToSend = true; }

        if (needToSend) {

            writer.add(1044, curTovar.p29_1044_PayingAgentOperation);
            LOG.debug(infoMarker, "buildAgentDataTLV p29_1044_PayingAgentOperation = "+curTovar.p29_1044_PayingAgentOperation);
            writer.add(1073, curTovar.p30_1073_PayingAgentPhone);
            LOG.debug(infoMarker, "buildAgentDataTLV p30_1073_PayingAgentPhone = "+curTovar.p30_1073_PayingAgentPhone);
            writer.add(1074, curTovar.p31_1074_ReceivePaymentsOperatorPhone);
            LOG.debug(infoMarker, "buildAgentDataTLV p31_1074_ReceivePaymentsOperatorPhone = "+curTovar.p31_1074_ReceivePaymentsOperatorPhone);
            writer.add(1075, curTovar.p32_1075_MoneyTransferOperatorPhone);
            LOG.debug(infoMarker, "buildAgentDataTLV p32_1075_MoneyTransferOperatorPhone = "+curTovar.p32_1075_MoneyTransferOperatorPhone);
            writer.add(1026, curTovar.p33_1026_MoneyTransferOperatorName);
            LOG.debug(infoMarker, "buildAgentDataTLV p33_1026_MoneyTransferOperatorName = "+curTovar.p33_1026_MoneyTransferOperatorName);
            writer.add(1005, curTovar.p34_1005_MoneyTransferOperatorAddress);
            LOG.debug(infoMarker, "buildAgentDataTLV p34_1005_MoneyTransferOperatorAddress = "+curTovar.p34_1005_MoneyTransferOperatorAddress);

            if (priznakAgenta==1 || priznakAgenta==2) {
                writer.add(1016, curTovar.p35_1016_MoneyTransferOperatorINN);
                LOG.debug(infoMarker, "buildAgentDataTLV p35_1016_MoneyTransferOperatorINN + # = "+curTovar.p35_1016_MoneyTransferOperatorINN+"#");
            } else {
                LOG.debug(infoMarker, "buildAgentDataTLV not need to write. priznakAgenta"+
                        "PoPrRasch no bank agent or subAgent. p35_1016_MoneyTransferOperatorINN + # = "+curTovar.p35_1016_MoneyTransferOperatorINN+"#");
            }

        }
        return writer.getBytes();
    }

    private int writeAgentInfoToKkm(ShtrihFiscalPrinter printer,int priznakAgentaPoPrRasch,FfdAgentClass curAgent){
        // Writes receipt-level agent tags. Tag 1057 is written as one byte first, then each
        // non-empty field of curAgent. Each tag has its own error code, from 612 for 1044 down to
        // 605 for 1171, so the failing field can be told from the code alone.
        LOG.debug(infoMarker, "writeAgentInfoToKkm");

        try {
            printer.fsWriteTag(1057,(long)priznakAgentaPoPrRasch, 1);
            LOG.debug(infoMarker, "writeAgentInfoToKkm 1057 good");
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1057 "+String.valueOf(priznakAgentaPoPrRasch));
            return 536;
        }

        if (curAgent != null) {
            LOG.debug(infoMarker, "writeAgentInfoToKkm agentInfo not null");
            if (!curAgent.ffd_1044_PayingAgentOperation.isEmpty()) {
                try {
                    printer.fsWriteTag(1044,curAgent.ffd_1044_PayingAgentOperation);
                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1044 "+curAgent.ffd_1044_PayingAgentOperation);
                    return 612;
                }
            }
            if (!curAgent.ffd_1073_PayingAgentPhone.isEmpty()) {
                try {
                    printer.fsWriteTag(1073,curAgent.ffd_1073_PayingAgentPhone);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1073 "+curAgent.ffd_1073_PayingAgentPhone);
                    return 611;
                }
            }
            if (!curAgent.ffd_1074_ReceivePaymentsOperatorPhone.isEmpty()) {
                try {
                    printer.fsWriteTag(1074,curAgent.ffd_1074_ReceivePaymentsOperatorPhone);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1074 "+curAgent.ffd_1074_ReceivePaymentsOperatorPhone);
                    return 610;
                }
            }
            if (!curAgent.ffd_1075_MoneyTransferOperatorPhone.isEmpty()) {
                try {
                    printer.fsWriteTag(1075,curAgent.ffd_1075_MoneyTransferOperatorPhone);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1075 "+curAgent.ffd_1075_MoneyTransferOperatorPhone);
                    return 609;
                }
            }
            if (!curAgent.ffd_1026_MoneyTransferOperatorName.isEmpty()) {
                try {
                    printer.fsWriteTag(1026,curAgent.ffd_1026_MoneyTransferOperatorName);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1026 "+curAgent.ffd_1026_MoneyTransferOperatorName);
                    return 608;
                }
            }
            if (!curAgent.ffd_1005_MoneyTransferOperatorAddress.isEmpty()) {
                try {
                    printer.fsWriteTag(1005,curAgent.ffd_1005_MoneyTransferOperatorAddress);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1005 "+curAgent.ffd_1005_MoneyTransferOperatorAddress);
                    return 607;
                }
            }

            if (!curAgent.ffd_1016_MoneyTransferOperatorINN.isEmpty()) {
                try {
                    printer.fsWriteTag(1016,curAgent.ffd_1016_MoneyTransferOperatorINN);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1016 "+curAgent.ffd_1016_MoneyTransferOperatorINN);
                    return 606;
                }
            }

            if (!curAgent.ffd_1171_TelPostav.isEmpty()) {
                try {
                    printer.fsWriteTag(1171,curAgent.ffd_1171_TelPostav);

                }
                catch (Exception ex) {
                    setLogErrInfo(ex,"writeAgentInfoToKkm fsWriteTag 1171 "+curAgent.ffd_1171_TelPostav);
                    return 605;
                }
            }
        } else {
            LOG.debug(infoMarker, "writeAgentInfoToKkm agentInfo = null");
        }
        return 0;
    }

    /**
     * These are item-level tags: 1222 as one byte, then the 1223 structure when it is not empty.
     * They must come before or after printRecItem according to isOperationsFirst.
     */
    private int writeAgentPoPredmRasch(ShtrihFiscalPrinter printer,int priznakAgentaPoPrRasch,XteTovarClass curTovar){
        LOG.debug(infoMarker, "writeAgentPoPredmRasch");
        // Tag 1222 is written even when the agent structure turns out empty and is skipped below.
        try {
            printer.fsWriteOperationTag(1222,(long)priznakAgentaPoPrRasch, 1);
            LOG.debug(infoMarker, "iPrAgentaPoPrRasch 1222 write good");
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"writeAgentPoPredmRasch fsWriteOperationTag 1222");
            return 599;
        }

        try {
            byte[] agentData = buildAgentDataTLV(curTovar,priznakAgentaPoPrRasch);
            if (agentData==null || agentData.length == 0) {
                LOG.debug(infoMarker, "agentData length = 0!");
            } else {
                printer.fsWriteOperationTag(1223,agentData);
                LOG.debug(infoMarker, "agentData write good");
            }
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"writeAgentPoPredmRasch fsWriteOperationTag 1223");
            return 600;
        }
        return 0;
    }

    private int writePostPoPredmRasch(ShtrihFiscalPrinter printer,XteTovarClass curTovar){

        LOG.debug(infoMarker, "writePostPoPredmRasch");

        if (!curTovar.p25InnPostav1226.isEmpty()) {
            String inn1226 = curTovar.p25InnPostav1226;
            if (inn1226.length()==10) {inn1226= StringHelper.addEndingProbel(inn1226,12);}
            try {
                printer.fsWriteOperationTag(1226,inn1226);
                LOG.debug(infoMarker, "writePostPoPredmRasch 1226 write good. inn1226 + # added ="+inn1226+"#");
            }
            catch (Exception ex) {
                setLogErrInfo(ex,"writePostPoPredmRasch fsWriteOperationTag 1226");
                return 601;
            }
        }

        if (!curTovar.p26NaimPostav1225.isEmpty() || !curTovar.p27TelPostav1171.isEmpty()){
            try {

                byte[] purveyorData = buildPurveyorDataTLV(curTovar);
                if (purveyorData.length > 0) {
                    printer.fsWriteOperationTag(1224,purveyorData);
                }
                LOG.debug(infoMarker, "purveyorData write good");
            } catch (Exception ex) {
                LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
                return 602;
            }
        }

        return 0;
    }

    private byte[] buildPurveyorDataTLV(XteTovarClass curTovar)
    {
        TLVWriter writer = new TLVWriter();
        writer.add(1225, curTovar.p26NaimPostav1225);
        LOG.debug(infoMarker, "buildPurveyorDataTLV p26NaimPostav1225 = "+curTovar.p26NaimPostav1225);
        writer.add(1171, curTovar.p27TelPostav1171);
        LOG.debug(infoMarker, "buildPurveyorDataTLV p27TelPostav1171 = "+curTovar.p27TelPostav1171);
        return writer.getBytes();
    }

    private int openShift(ShtrihFiscalPrinter printer, MetricsKkmClass chParamsFull, String nameCassira) {
        // Opens a shift only for sale, return, cash in and out, and correction types (1, 2, 5, 6,
        // 37, 38); any other type returns 0 without touching the device. The order is cashier
        // name, start of day open, cashier INN, open fiscal day, then a reread of the shift number
        // into cassaShiftNum.
        int itCurErr;
        LOG.debug(infoMarker, "DayNotOpened");
        if (!(chParamsFull.typeCheka == 1 ||
                chParamsFull.typeCheka == 2 ||
                chParamsFull.typeCheka == 5 ||
                chParamsFull.typeCheka == 6 ||
                chParamsFull.typeCheka == 37 ||
                chParamsFull.typeCheka == 38)) {
            return 0;
        }
        try {
            printer.writeCashierName(nameCassira);
            LOG.debug(infoMarker, "CassirNum = " + String.valueOf(chParamsFull.numCassira));
            LOG.debug(infoMarker, "CassirName = " + nameCassira);

        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"openShift writeCashierName");
            return 569;
        } catch (Exception ex) {
            setLogErrInfo(ex,"openShift writeCashierName");
            return 569;
        }


        try {
            printer.fsStartDayOpen();
            LOG.debug(infoMarker, "openShift fsStartDayOpen good");
        } catch (JposException jPE) {
            int nError = jPE.getErrorCode();
            int nExtError = jPE.getErrorCodeExtended();
            //ошибка 184 (114/484) не прерывает открытие смены
            if (nError!=114 || nExtError!=484) {
                setLogJPosErrInfo(jPE,"openShift fsStartDayOpen");
                return 627;
            } else {
                LOG.debug(infoMarker, "fsStartDayOpen err 184. process normally");
            }
        } catch (Exception exception) {
            setLogErrInfo(exception,"openShift fsStartDayOpen");
            return 500;
        }


        itCurErr = writeInnCassirToKkm(printer, chParamsFull.innCassira);
        if (itCurErr != 0) return itCurErr;

        try {
            printer.openFiscalDay();
            LOG.debug(infoMarker, "openShift openFiscalDay good");
            LOG.debug(infoMarker, "CassirNum = " + String.valueOf(chParamsFull.numCassira));
            LOG.debug(infoMarker, "CassirName = " + nameCassira);
        } catch (JposException jPE) {
            int nError = jPE.getErrorCode();
            int nExtError = jPE.getErrorCodeExtended();
            //ошибка 184 (114/484) не прерывает открытие смены
            if (nError==114 && nExtError==484) {
                LOG.debug(infoMarker, "openFiscalDay err 184. process normally");
            } else {
                setLogJPosErrInfo(jPE,"openShift openFiscalDay");
                return 500;
            }
        } catch (Exception e) {
            setLogErrInfo(e,"openShift openFiscalDay");
            return 500;
        }
        try {
            cassaShiftNum = printer.readLongPrinterStatus().getCurrentShiftNumber();
            LOG.debug(infoMarker, "shift number = " + String.valueOf(cassaShiftNum));
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"openShift readLongPrinterStatus");
            return 567;
        } catch (Exception ex) {
            setLogErrInfo(ex,"openShift readLongPrinterStatus");
            return 567;
        }
        return 0;
    }

    private int writeInnCassirToKkm(ShtrihFiscalPrinter printer, String innCassir){
        // Writes tag 1203 only for a 12-character INN. An empty INN, or any other length such as a
        // 10-digit one, is skipped silently and 0 is returned. Only a failed write gives 570.
        try {
            if (!innCassir.isEmpty()) {
                if (innCassir.length() == 12) {
                    printer.fsWriteTag(1203, innCassir);
                    LOG.debug(infoMarker, "INN Cassir = " + innCassir);
                }
            }
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printSaleOrReturn writeInnCassirToKkm");
            return 570;
        }
        return 0;
    }

    private int printSaleOrReturn(ShtrihFiscalPrinter printer,ArrayList<String> chCheck,
                                  MetricsKkmClass chParamsFull,String nameCassira,String innPost){

        int itCurErr;
        // получаем базовый номер чека
        long numChKkm;
        int lastNumCh;
        //проверки условий продажи
        LOG.debug(infoMarker, "PrintCheck Sale or Return");

        // A receipt needs at least one line after the header.
        if (chCheck.size() < 2) {

            itCurErr = ErrorsClass.BufferTovPust;
            return itCurErr;
        }

        try {
            FSStatusInfo status = printer.fsReadStatus();
            numChKkm=status.getDocNumber();
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printSaleOrReturn fsReadStatus");
            return 539;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printSaleOrReturn fsReadStatus");
            return 539;
        }

        lastNumCh = (int)numChKkm;

       // печать номера смены и чека
        itCurErr=printDocInfo(printer, chParamsFull);
        if (itCurErr != 0) return itCurErr;

        LOG.debug(infoMarker, "lastNumCh = "+String.valueOf(lastNumCh));

        // получаем сумму чека
        long curSumChInKop = (long)UtilHelper.rRoundTo(chParamsFull.itogCheka*100,0);
        LOG.debug(infoMarker, "curSumChInKop = " +String.valueOf(curSumChInKop));

        try {
            printer.writeCashierName(nameCassira);
            LOG.debug(infoMarker, "CassirNum = " + String.valueOf(chParamsFull.numCassira));
            LOG.debug(infoMarker, "CassirName = " + nameCassira);

        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printSaleOrReturn writeCashierName");
            return 569;
        } catch (Exception ex) {
            setLogErrInfo(ex,"printSaleOrReturn writeCashierName");
            return 569;
        }


        itCurErr = writeInnCassirToKkm(printer, chParamsFull.innCassira);
        if (itCurErr != 0) return itCurErr;

        try {
            // Type 1 selects receipt type 4 and type 2 selects receipt type 7; only these two
            // types reach this method.
            switch (chParamsFull.typeCheka) {
                case 1:
                    printer.setFiscalReceiptType(4);
                    break;

                case 2:
                    printer.setFiscalReceiptType(7);
                    break;
            }
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE, "printSaleOrReturn setFiscalReceiptType");
            return 527;
        }     catch (Exception ex) {
            setLogErrInfo(ex, "printSaleOrReturn setFiscalReceiptType");
            return 527;
        }


        LOG.debug(infoMarker, "xteHead.p30SnoTaxType = " + String.valueOf(chParamsFull.snoTaxType));
        try {
            // The tax system parameter is the header value plus one, so snoTaxType 0 is sent as 1.
            printer.setParameter(16, chParamsFull.snoTaxType +1);
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printSaleOrReturn SMFPTR_DIO_PARAM_TAX_SYSTEM");
            return 568;
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printSaleOrReturn SMFPTR_DIO_PARAM_TAX_SYSTEM");
            return 568;
        }

        try {
            printer.beginFiscalReceipt(false);

        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"printSaleOrReturn beginFiscalReceipt");
            return 503;
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printSaleOrReturn beginFiscalReceipt");
            return 503;
        }

//****Товары*****/////////////////////////////////////////////////////
        LOG.debug(infoMarker, "PrintCheck 4");
        // Each helper reads the device metrics again. A failed read makes both false, so items are
        // then sent before their tags.
        boolean isCashCoreKkm = isCashCore(printer);
        boolean isMobileKkm = isMobile(printer);
        boolean isOperationsFirst = isCashCoreKkm || isMobileKkm;
        if (isOperationsFirst) LOG.debug(infoMarker, "we need operation tags first!!");

        // чековая строка
        String strTovarr;
        int iSumTotal = 0;
        int newPriznakAgenta;
        FfdAgentClass agentInfo = null;

        for (int i = 1; i < chCheck.size(); i++) {
            LOG.debug(infoMarker, "PrintCheck 4_1");

            strTovarr = chCheck.get(i);
            if (!strTovarr.isEmpty()) {
                XteTovarClass curTovar = getTovarInfoFromXteLine(strTovarr);
                if (curTovar == null) {
                    continue;
                }
                CheckSostav tovRasch = getTovParamsFromXte(curTovar);
                if (tovRasch == null) {
                    continue;
                }

                // A dotted line separates the items on paper.
                itCurErr = printLineOnPrinter(printer, UtilHelper.makeStrOnSimvol(".", numSimvStr), numSimvStr, 0);
                if (itCurErr != 0) return itCurErr;

                LOG.debug(infoMarker, "PrintCheck 4_2");
                LOG.debug(infoMarker, "TovKolvo = " + curTovar.p2TovKolvo);
                LOG.debug(infoMarker, "price = " + String.valueOf(tovRasch.priceTov));
                LOG.debug(infoMarker, "realPriceS = " + String.valueOf(tovRasch.realPriceSTov));
                LOG.debug(infoMarker, "TovPodr = " + String.valueOf(tovRasch.otdelTov));
                LOG.debug(infoMarker, "tovName = " + tovRasch.nameTov);
                LOG.debug(infoMarker, "cassaNameTov = " + tovRasch.cassaNameTov);

                LOG.debug(infoMarker, "PrintCheck 4_4");
                int curNG4Kkm;
                curNG4Kkm=getNGKkmOnCodeNG(tovRasch.codeNGTov);
                LOG.debug(infoMarker, "Real price = " + String.valueOf(tovRasch.realPriceSTov));

                // Amounts are integers for the driver. A price of 99.90 and a quantity of 2.5 give
                // iSumItem 24975 kopecks, iQuant 2500 (thousandths) and iUnitPrice 9990.
                int iSumItem = (int) UtilHelper.rRoundTo(tovRasch.realPriceSTov * tovRasch.kolvoTov * 100, 0);
                int iQuant = (int) UtilHelper.rRoundTo(tovRasch.kolvoTov * 1000, 0);
                int iUnitPrice = (int) UtilHelper.rRoundTo(tovRasch.realPriceSTov * 100, 0);
                LOG.debug(infoMarker, "iSumItem = " + String.valueOf(iSumItem));
                LOG.debug(infoMarker, "iQuant = " + String.valueOf(iQuant));
                LOG.debug(infoMarker, "iUnitPrice = " + String.valueOf(iUnitPrice));

                // The per-unit discount is the list price minus the real price. The line total,
                // rounded to 2 digits, accumulates in sumSkTotal: 100.00 and 90.00 at quantity 2
                // add 20.00.
                double dSkidka = tovRasch.priceTov - tovRasch.realPriceSTov;
                // суммируем скидку на товар
                chParamsFull.sumSkTotal = chParamsFull.sumSkTotal + UtilHelper.rRoundTo(dSkidka * tovRasch.kolvoTov, 2);

                String curNameTov = tovRasch.nameTov;
                String curCassaNameTov =  tovRasch.cassaNameTov;

                LOG.debug(infoMarker, "printSaleCheck nameTov = "+curNameTov);
                LOG.debug(infoMarker, "printSaleCheck cassaNameTov = "+curCassaNameTov);

                //наименование товара совпадает с кассовым
                if (tovRasch.nameTov.equals(tovRasch.cassaNameTov)) {
                    LOG.debug(infoMarker, "tovarName set to empty");
                }

                // Devices that do not need tags first get the item here, so the marking and agent
                // tags below attach after it.
                if (!isOperationsFirst) {
                    itCurErr = sendOperationV2(printer, tovRasch, iSumItem, iQuant, curNG4Kkm, iUnitPrice);
                    if (itCurErr != 0) return itCurErr;
                }

                //ИНФО ПО МАРКИРОВАНИЮ
                if (subModel == 1) {

                    if (!tovRasch.edIzm.isEmpty()) {
                        try {
                            printer.fsWriteOperationTag(1197, tovRasch.edIzm);
                            LOG.debug(infoMarker, "edIzm set good = " + tovRasch.edIzm);
                        } catch (Exception ex) {
                            setLogErrInfo(ex,"printSaleOrReturn fsWriteOperationTag edIzm");
                        }
                    }

                    if (!tovRasch.markCode.isEmpty()) {
                        // A failure here, including a markCode shorter than 21 characters, is
                        // only logged, and the item stays on the receipt without the tag.
                        try {
                            GoodCodeData goodCode = getGoodCodeDataFromTovar(tovRasch.markCode);
                            byte[] ktn = generateKTN(goodCode);
                            printer.fsWriteOperationTag(1162, ktn);
                            LOG.debug(infoMarker, "markCode write good = " +tovRasch.markCode);
                        } catch (Exception ex) {
                            setLogErrInfo(ex,"printSaleOrReturn setItemCode edIzm");
                        }
                    }
                }

                //ТЕГ 1057 - agent info Клиент, проверяем, а вдруг по предмету расчета агент указан, тогда обработка другая
                newPriznakAgenta = FfdAgentClass.getAgentCode(tovRasch.priznakAgenta);
                LOG.debug(infoMarker, "priznakAgentaPoPrRasch = " + String.valueOf(newPriznakAgenta));

                if (!tovRasch.ffd_1016_MoneyTransferOperatorINN.isEmpty() || !tovRasch.innPostav1226.isEmpty()) {
                    if (agentInfo == null) {
                        agentInfo = getAgentInfoFromTovar(curTovar);
                    }
                }

                // Item agent tags are sent only for a positive agent code. Supplier tags follow
                // only when the item has a supplier INN, name or phone.
                if (newPriznakAgenta > 0) {
                    itCurErr = writeAgentPoPredmRasch(printer, newPriznakAgenta, curTovar);
                    if (itCurErr != 0) return itCurErr;

                    if (curTovar.p27TelPostav1171.isEmpty() && curTovar.p26NaimPostav1225.isEmpty() && curTovar.p25InnPostav1226.isEmpty()) {
                        LOG.debug(infoMarker, "writePostPoPredmRasch empty params");
                    } else {
                        LOG.debug(infoMarker, "writePostPoPredmRasch params ready to send");
                        LOG.debug(infoMarker, "writePostPoPredmRasch xteTovar.p25InnPostav1226 = " + curTovar.p25InnPostav1226);
                        LOG.debug(infoMarker, "writePostPoPredmRasch xteTovar.p26NaimPostav1225 = " + curTovar.p26NaimPostav1225);
                        LOG.debug(infoMarker, "writePostPoPredmRasch xteTovar.p27TelPostav1171 = " + curTovar.p27TelPostav1171);
                        itCurErr = writePostPoPredmRasch(printer, curTovar);
                        if (itCurErr != 0) return itCurErr;
                    }
                }

                // On CashCore or Mobile devices (isOperationsFirst), printRecItem is sent after the
                // marking and agent operation tags of the item. On other devices it was already
                // sent before them at the top of the loop. Failing to read the device metrics
                // counts as neither, so the item goes first.
                if (isOperationsFirst) {
                    itCurErr = sendOperationV2(printer, tovRasch, iSumItem, iQuant, curNG4Kkm, iUnitPrice);
                    if (itCurErr != 0) return itCurErr;
                }

                // iSumTotal is the running receipt total in kopecks. The payment amounts and the
                // final verification both use it.
                long curSumItem = (long) iSumItem;
                iSumTotal += (int) curSumItem;
                LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));



                //сумма по товарам без скидки
                chParamsFull.sumTov = chParamsFull.sumTov + UtilHelper.rRoundTo(tovRasch.priceTov * tovRasch.kolvoTov, 2);
                LOG.debug(infoMarker, "sumTov = " +String.valueOf(chParamsFull.sumTov));

                itCurErr = printSkidkaTovInfo(printer, tovRasch, iQuant);
                if (itCurErr != 0) return itCurErr;

                // Checked after each item. On cancel or timeout, a document still open in the
                // fiscal storage is cancelled and -125 is returned, so items already sent are
                // dropped. A failure while cancelling gives 508.
                if (timeOutDetected || needAutoOtmena) {
                    LOG.debug(infoMarker,"AutoOtmena or timeout");
                    try {
                        FSStatusInfo status = printer.fsReadStatus();
                        if (status.getDocType().getValue() != 0) {
                            printer.fsCancelDocument();
                        }
                        return -125;
                    } catch (Exception ex) {
                        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                        return 508;
                    }
                }

            }

        }




//итог
        LOG.debug(infoMarker, "PrintCheck 6");
        //выводим разделительную строку

        itCurErr = printLineOnPrinter(printer,UtilHelper.makeStrOnSimvol("*", numSimvStr), numSimvStr, 0);
        // A line of asterisks marks the end of the items before the totals.
        if (itCurErr != 0) return itCurErr;

        itCurErr=printSkidkaOnCheckInfo(printer, chParamsFull);
        if (itCurErr != 0) return itCurErr;

        LOG.debug(infoMarker, "before priznak agenta");
        // The receipt-level agent code comes from the header. It is zeroed when the organisation
        // INN, padded as in printCheck, equals the supplier INN of the collected agent info.
        newPriznakAgenta = FfdAgentClass.getAgentCode(chParamsFull.priznakAgenta1057);

        if (agentInfo != null && !innPost.isEmpty()) {
            if (!agentInfo.ffd_1226_InnPostav.isEmpty()) {
                if (innPost.equals(agentInfo.ffd_1226_InnPostav)) {
                    LOG.debug(infoMarker, "priznakAg1057 set 0 (innOrg=inn1226)");
                    newPriznakAgenta = 0;
                }
            }
        }

        // Tag 1057 and the agent fields are written only when the code is positive and some item
        // provided agent data.
        if (newPriznakAgenta > 0 && agentInfo != null) {
            LOG.debug(infoMarker, "priznakAg1057 = " + String.valueOf(newPriznakAgenta));
            itCurErr = writeAgentInfoToKkm(printer, newPriznakAgenta, agentInfo);
            if (itCurErr != 0) return itCurErr;
        }

        // Tags 1085 and 1086 are written only when set, and a failure in either returns 612.
        if (!chParamsFull.dopRekNaim1085.isEmpty()) {
            try {
                printer.fsWriteTag(1085, chParamsFull.dopRekNaim1085);
                LOG.debug(infoMarker, "fsWriteTag 1085 good = " + chParamsFull.dopRekNaim1085);
            }
            catch (Exception ex) {
                setLogErrInfo(ex,"printSaleCheck fsWriteTag 1085 "+chParamsFull.dopRekNaim1085);
                return 612;
            }
        }

        if (!chParamsFull.dopRekZnach1086.isEmpty()) {
            try {
                printer.fsWriteTag(1086,chParamsFull.dopRekZnach1086);
                LOG.debug(infoMarker, "fsWriteTag 1086 good = " + chParamsFull.dopRekZnach1086);
            }
            catch (Exception ex) {
                setLogErrInfo(ex,"printSaleCheck fsWriteTag 1086 "+chParamsFull.dopRekZnach1086);
                return 612;
            }
        }

        LOG.debug(infoMarker, "Close Check");
        LOG.debug(infoMarker, "typeOplata = "+String.valueOf(chParamsFull.typeOplata));

        // Payment rules: cash (1) raises a short payment to the total, so 20000 against 24975
        // becomes 24975; card (2) always equals the total; combined (5) requires cash plus card to
        // cover the total, else 56. Any other payment type sends no total at all.
        int iSumOplata = (int) UtilHelper.rRoundTo(chParamsFull.sumOplata*100,0);
        LOG.debug(infoMarker, "iSumOplata = "+String.valueOf(iSumOplata));


        if (chParamsFull.typeOplata == 1) {
            if (iSumOplata < iSumTotal) {
                LOG.debug(infoMarker, "iSumOplata < iSumTotal. iSumOplata=" +String.valueOf(iSumOplata)+" < "+String.valueOf(iSumTotal));
                iSumOplata = iSumTotal;
            }
        }
        if (chParamsFull.typeOplata == 2) {

            iSumOplata = iSumTotal;
            LOG.debug(infoMarker, "iSumOplata=iSumTotal = " + String.valueOf(iSumTotal));
        }

        LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));
        // Builds the card line: the number is cut to 20 characters. A 16-character number starting
        // 9643 gets "ЕТК: "; a 16-character number without '*' gets "SDY: ", while one with '*'
        // keeps "Карта №". Other lengths above 4 get "SDY: ". Exactly "****" clears both, other
        // 4-character values become "****1234"-style, and an empty number gives the label " ".
        String strKartNum = chParamsFull.numCreditCard;
        String strKoment = "Карта №";
        if (!strKartNum.isEmpty()) {
            if (strKartNum.length() > 20) { strKartNum = strKartNum.substring(0, 20); }

            if (strKartNum.length() == 16) {
                if (strKartNum.substring(0,4).equals("9643")) {
                    strKoment = "ЕТК: ";
                } else {
                    if (!strKartNum.contains("*")) {
                        strKoment = "SDY: ";
                    }
                }
            } else {
                if (strKartNum.length()>4) {
                    strKoment = "SDY: ";
                } else {
                    if (strKartNum.equals("****")){
                        strKoment = "";
                        strKartNum = "";
                    }
                    if (strKartNum.length() == 4) {
                        strKartNum = "****" + strKartNum;

                    }
                }
            }

        } else {
            strKoment = " ";
        }

        // The label is capped at 7 characters; the default "Карта №" is exactly 7 and passes
        // unchanged.
        if (strKoment.length()>7) { strKoment=strKoment.substring(0,7); }

        switch (chParamsFull.typeOplata) {

            case 1:
                LOG.debug(infoMarker, "typeOplata = нал " + String.valueOf(iSumOplata));
                try {
                    printer.printRecTotal(iSumTotal,iSumOplata,"0");
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printSaleOrReturn printRecTotal nal");
                    return 513;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printSaleOrReturn printRecTotal nal");
                    return 513;
                }
                break;

            case 2:
                try {
                    // The card line is printed before the total. A JposException here is only
                    // logged, and the payment still goes through.
                    printer.printRecMessage(strKoment+" "+strKartNum);
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printSaleOrReturn printRecMessage beznal oplata");
                }
                try {
                    printer.printRecTotal(iSumTotal,iSumOplata,"1");

                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printSaleOrReturn printRecTotal beznal");
                    return 514;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printSaleOrReturn printRecTotal beznal");
                    return 514;
                }
                break;
            case 5:
                int iSumBezNal = (int) UtilHelper.rRoundTo(chParamsFull.sumBeznal*100,0);
                int iSumNal = (int) UtilHelper.rRoundTo(chParamsFull.sumNal*100,0);
                if (iSumBezNal + iSumNal < iSumTotal) {
                    return 56;
                }
                try {
                    printer.printRecMessage(strKoment+" "+strKartNum);
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printSaleOrReturn printRecMessage (2) komb oplata");
                }
                try {
                    // Combined payment books the card part with "1" and then the cash part with
                    // "0", both against the same iSumTotal.
                    printer.printRecTotal(iSumTotal,iSumBezNal,"1");
                    printer.printRecTotal(iSumTotal,iSumNal,"0");
                } catch (JposException jPE) {
                    setLogJPosErrInfo(jPE,"printSaleOrReturn printRecTotal komb oplata");
                    return 514;
                } catch (Exception ex) {
                    setLogErrInfo(ex,"printSaleOrReturn printRecTotal komb oplata");
                    return 515;
                }
                break;
        }

        LOG.debug(infoMarker, "printSaleCheck after oplata");

        // The customer contact (1008) is written after payment and before the receipt closes; a
        // failure returns 532.
        String strEmailOrPhone = chParamsFull.eMailOrTel;
        if (!strEmailOrPhone.isEmpty()) {
            LOG.debug(infoMarker, "emailOrTel = " +strEmailOrPhone);
            try {
                printer.fsWriteTag(1008,strEmailOrPhone);
            }
            catch (Exception ex) {
                LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
                return 532;
            }
        }

        LOG.debug(infoMarker, "before close check");
        try {
            // A failed close stores the driver's message through updateErrInfo for
            // get_errKkmDescription and returns 20.
            printer.endFiscalReceipt(false);
        } catch (JposException jPE) {
            LOG.debug(infoMarker, "printSaleOrReturn endFiscalReceipt exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(jPE));
            updateErrInfo(jPE);
            return (20);
        } catch (Exception ex) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            return (20);
        }

//проверка

        long numChKkm2;
        try {
            FSStatusInfo status = printer.fsReadStatus();
            numChKkm2=status.getDocNumber();
        } catch (Exception ex) {
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
            return 539;
        }

        int lastNumChAfter = (int) numChKkm2;
        // A timeout noticed after the close returns 530 even though the receipt printed. It
        // returns before the counters below are updated.
        if (timeOutDetected) {
            LOG.debug(infoMarker, "timeOutDetected! Check printed successfully! return err = TimeOutPrintCh");
            itCurErr = 530;
            return itCurErr;
        }

        // Same verification as for corrections: success only when the document counter advanced by
        // exactly one. Then the number and iSumTotal are stored for the getters; otherwise 540.
        if ((lastNumCh+1) == lastNumChAfter) {
            cassaChNum = lastNumChAfter;
            sumChKkmInKop = iSumTotal;
            LOG.debug(infoMarker, "lastNumChAfter = " + String.valueOf(cassaChNum));
            LOG.debug(infoMarker, "lastSumChAfter = " + String.valueOf(sumChKkmInKop));

            itCurErr = 0;
            return itCurErr;
        } else {
            LOG.debug(infoMarker, "numCh Not + 1! numChKkmNew = " + String.valueOf(lastNumChAfter));
            return 540;
        }
    }

    private int printSkidkaOnCheckInfo(ShtrihFiscalPrinter printer, MetricsKkmClass chParamsFull){
        // Values of 0.009 or less count as no discount. The header percent is capped at the real
        // percent: sumSkTotal 15.00 of sumTov 200.00 gives 7.50, so a header of 10 prints "7.50%",
        // and skPrNaCheck keeps the capped value. The closing asterisk line appears only if a
        // discount line was printed.
        boolean skLines = false;
        int itCurErr;
        if (chParamsFull.skPrNaCheck > 0.009) {
            LOG.debug(infoMarker, "printLine dPrSkidki = "+String.format(Locale.getDefault(), "%.2f", chParamsFull.skPrNaCheck));
            double dRealPrSk = UtilHelper.rRoundTo(chParamsFull.sumSkTotal*100/chParamsFull.sumTov, 2);
            if ( chParamsFull.skPrNaCheck > dRealPrSk) {
                LOG.debug(infoMarker, "dPrSkidki > dRealPrSk = "+String.format(Locale.getDefault(), "%.2f", dRealPrSk));
                chParamsFull.skPrNaCheck = dRealPrSk;
            }
            String str1 = "Скидка % на чек:";
            String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", chParamsFull.skPrNaCheck)) +"%";
            String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);
            skLines = true;
            itCurErr = printLineOnPrinter(printer, fullStr, numSimvStr, 0);
            if (itCurErr != 0) return itCurErr;
        }

        if (chParamsFull.skRubNaCheck > 0.009) {
            LOG.debug(infoMarker, "printLine dRubSkidka = "+String.format(Locale.getDefault(), "%.2f", chParamsFull.skRubNaCheck));
            String str1 = "Скидка суммовая на чек: ";
            String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", chParamsFull.skRubNaCheck));
            String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);
            skLines = true;
            itCurErr = printLineOnPrinter(printer, fullStr, numSimvStr, 0);
            if (itCurErr != 0) return itCurErr;
        }

        if (chParamsFull.sumSkTotal > 0.009) {
            String str1 = "Общая сумма скидки: ";
            String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", chParamsFull.sumSkTotal));
            String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);
            skLines = true;
            itCurErr = printLineOnPrinter(printer, fullStr, numSimvStr, 0);
            if (itCurErr != 0) return itCurErr;
        }
        if (skLines) {
            itCurErr = printLineOnPrinter(printer,UtilHelper.makeStrOnSimvol("*",numSimvStr),numSimvStr,0);
            if (itCurErr != 0) return itCurErr;
        }
        return  0;
    }

    private int printSkidkaTovInfo(ShtrihFiscalPrinter printer, CheckSostav tovRasch,  int iQuant){


        int itCurErr;
        // For the percent line, the real percent from prices is capped at the declared
        // skidkaPrTov. For the ruble line, the declared sum is capped at the real per-unit
        // difference. The price line lists the unit discount, plus the total when the quantity is
        // not exactly 1 (iQuant 1000). When it is wider than the paper it is split into separate
        // lines.
        double dSkidkaOnPos = tovRasch.priceTov - tovRasch.realPriceSTov;
        //для печати скидок количество знаков после запятой равно 2 (по рублям) и по процентам 2
        if (tovRasch.skidkaPrTov > 0.009) {
            LOG.debug(infoMarker, "printLine skidkaPrTov = "+String.format(Locale.getDefault(), "%.2f", tovRasch.skidkaPrTov));
            double curPrSk = 0;
            if (tovRasch.priceTov > 0) {
                curPrSk = UtilHelper.rRoundTo(dSkidkaOnPos * 100 / tovRasch.priceTov, 2);
            }
            if (curPrSk > tovRasch.skidkaPrTov) {
                curPrSk = tovRasch.skidkaPrTov;
                LOG.debug(infoMarker, "printLine curPrSk > curTovar.skidkaPrTov = "+String.format(Locale.getDefault(), "%.2f", curPrSk));
            }

            String str1 = "Скидка на товар :";
            String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", curPrSk)) +"%";

            String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);

            itCurErr = printLineOnPrinter(printer, fullStr, numSimvStr, 0);
            if (itCurErr != 0) return itCurErr;
        }

        if (tovRasch.skidkaRubTov > 0.009) {
            LOG.debug(infoMarker, "printLine skidkaRubTov = "+String.format(Locale.getDefault(), "%.2f", tovRasch.skidkaRubTov));
            double curSkidkaTov = tovRasch.skidkaRubTov;
            if ( curSkidkaTov > dSkidkaOnPos) {
                LOG.debug(infoMarker, "printLine skidkaRubTov > dSkidkaOnPos = "+String.format(Locale.getDefault(), "%.2f", dSkidkaOnPos));
                curSkidkaTov = dSkidkaOnPos;
            }
            String str1 = "Скидка на товар: ";
            String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", curSkidkaTov));

            String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);

            itCurErr = printLineOnPrinter(printer, fullStr, numSimvStr, 0);
            if (itCurErr != 0) return itCurErr;
        }
        //Выводим скидки, если они есть

        if (dSkidkaOnPos  > 0.009) {
            // Line total of the discount: a unit discount of 10.00 at quantity 2 gives 20.00.
            double dTovSk = UtilHelper.rRoundTo(tovRasch.kolvoTov*dSkidkaOnPos,2);
            String strTovSkidka = "Цена: "+ UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", tovRasch.priceTov));
            if (iQuant != 1000) {
                strTovSkidka += " Ск. за ед.: " +UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dSkidkaOnPos, 2)));
                strTovSkidka += " Скидка: " +UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", dTovSk));
            } else {
                strTovSkidka += " Скидка за ед.: " +UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dSkidkaOnPos, 2)));
            }
            if (strTovSkidka.length() > numSimvStr) {
                String str1 = "Цена: ";
                String str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", tovRasch.priceTov));

                String fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);

                strTovSkidka=fullStr;

                itCurErr = printLineOnPrinter(printer, strTovSkidka, numSimvStr, 0);
                if (itCurErr != 0) return itCurErr;

                str1 = "Скидка за ед.: ";
                str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dSkidkaOnPos, 2)));

                fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);

                strTovSkidka=fullStr;

                itCurErr = printLineOnPrinter(printer, strTovSkidka, numSimvStr, 0);
                if (itCurErr != 0) return itCurErr;
                if (iQuant != 1000) {
                    str1 = "Скидка всего: ";
                    str2 = UtilHelper.makeDelimiterTochka(String.format(Locale.US, "%.2f", dTovSk));

                    fullStr = StringHelper.makeFullStrOnProbelAndLeftRight(str1, str2, numSimvStr);

                    strTovSkidka=fullStr;

                    itCurErr = printLineOnPrinter(printer, strTovSkidka, numSimvStr, 0);
                    if (itCurErr != 0) return itCurErr;
                }
            } else {
                itCurErr = printLineOnPrinter(printer, strTovSkidka, numSimvStr, 0);
                if (itCurErr != 0) return itCurErr;
            }
        }
        return 0;

    }

    private int printDocInfo(ShtrihFiscalPrinter printer, MetricsKkmClass chParamsFull){
        // Prints only when needToPrintDocInfo is set. Shift and receipt numbers from the header
        // are each included only when positive, and both zero prints nothing. Shift 5 and receipt
        // 12 give "Смена № 5 Чек № 12" framed by '>' and '<'.
        int itCurErr;
        if (needToPrintDocInfo){
            String strNumSmenaCheck = "";
            if (chParamsFull.numSmena >0 ) { strNumSmenaCheck = "Смена № " + String.valueOf(chParamsFull.numSmena)+" ";}
            if (chParamsFull.numCheka >0 ) { strNumSmenaCheck = strNumSmenaCheck + "Чек № " + String.valueOf(chParamsFull.numCheka); }
            if (!strNumSmenaCheck.isEmpty()) {
                try {
                    itCurErr=printOneLine(printer,UtilHelper.makeStrOnSimvolSimmetric(">",strNumSmenaCheck,"<",numSimvStr),0);
                }
                catch (Exception e) {
                    setLogErrInfo(e,"printDocInfo");
                    itCurErr = 68;
                }
                if(itCurErr != 0) return itCurErr;
            }
        }
        return 0;
    }

    private byte[] generateKTN(GoodCodeData gcData) throws Exception {
        // Chooses the generator by stampType "02", "03" or "05". Any other value throws
        // UnsupportedOperationException, which printSaleOrReturn logs. getGoodCodeDataFromTovar
        // always sets "05".
        byte[] resultKTN;
        if (gcData.stampType.equals("02") == true)
            resultKTN = GCNGenerator.generate02(gcData.GTIN, gcData.kizStamp);
        else if (gcData.stampType.equals("03") == true)
            resultKTN = GCNGenerator.generate03(gcData.GTIN, gcData.kizStamp);
        else if (gcData.stampType.equals("05") ==true){
            resultKTN = GCNGenerator.generate05(gcData.GTIN, gcData.kizStamp);
        } else {
            throw new UnsupportedOperationException("Unknown GoodCodeData.StampType " + gcData.stampType);
        }
        return resultKTN;
    }
//дата время открытия смены

    private String getStrSmenaOpen() {
        // Finds when the current shift opened. The document counter minus the receipts in the
        // shift gives the number of the shift-open document: counter 150 with 12 receipts looks up
        // document 138. The date is returned only when that document's type is 2, with seconds set
        // to 0. A closed shift, another type or any exception gives "". It uses the printer field,
        // not a parameter.
        String strDtOpen = "";
        FSDocumentInfo doc;
        long numOpenDoc;
        long numDocKkm;
        FSDateTime dt;

        try {
            FSStatusInfo status = printer.fsReadStatus();
            numDocKkm = status.getDocNumber();
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"getStrSmenaOpen currentDocumentNumber");
            return strDtOpen;
        } catch (Exception ex) {
            setLogErrInfo(ex,"getStrSmenaOpen currentDocumentNumber");
            return strDtOpen;
        }

        FSReadDayParameters params = new FSReadDayParameters();
        try {
            params.setSysPassword(printer.getSysPassword());
            printer.fsReadDayParameters(params);
            if (params.getDayStatus() == 0) {
                LOG.debug(infoMarker, "shift is closed in check over 24");
                return strDtOpen;
            }


            numOpenDoc = numDocKkm - params.getReceiptNumber();
            doc = printer.fsFindDocument(numOpenDoc);
            if (doc.getDocumentType() != 2) {
                LOG.debug(infoMarker, "shift open doc in check over 24 not found!");
                return strDtOpen;
            } else {
                dt = doc.getDateTime();
            }

            strDtOpen = DateHelper.getDTOnDateParams(dt.getDay(),dt.getMonth(),dt.getYear(),dt.getHours(),dt.getMinutes(),0,".",":");

            return strDtOpen;

        } catch (Exception ex) {
            setLogErrInfo(ex,"getStrSmenaOpen dayParameters");
            return "";
        }

    }


    private GoodCodeData getGoodCodeDataFromTovar(String tovKTN){
        // The marking code needs at least 21 characters. Characters 0..13 are the GTIN, parsed as
        // a long and 0 when not numeric; characters 14..20 are the seven-character stamp.
        GoodCodeData retData = new GoodCodeData();
        retData.stampType="05";

        retData.kizStamp=tovKTN.substring(14,21);
        String strGtin=tovKTN.substring(0,14);
        try {
            retData.GTIN=Long.valueOf(strGtin);
        }
        catch (Exception ex){
            retData.GTIN=0;
            setLogErrInfo(ex,"getGoodCodeDataFromTovar string to long gtin");
        }

        LOG.debug(infoMarker, "getGoodCodeDataFromTovar gtin="+strGtin+" stamp="+retData.kizStamp);
        return retData;
    }

    private boolean isShtrihNano(ShtrihFiscalPrinter printer){
        // Reads the device metrics on each call and returns false when the read fails.
        DeviceMetrics devMet = null;
        try {
            devMet = printer.readDeviceMetrics();
        }
        catch (Exception ex){
            setLogErrInfo(ex,"isShtrihNano");
        }
        if (devMet!=null) {
            return devMet.isShtrihNano();
        } else {
            //вернем false если не прочитали
            return false;
        }
    }

    private boolean isMobile(ShtrihFiscalPrinter printer){
        // Same pattern as isShtrihNano. A failed metrics read returns false, so printSaleOrReturn
        // then sends items before their tags.
        DeviceMetrics devMet = null;
        try {
            devMet = printer.readDeviceMetrics();
        }
        catch (Exception ex){
            setLogErrInfo(ex,"isMobile");
        }
        if (devMet!=null) {
            return devMet.isShtrihMobile();
        } else {
            //вернем false если не прочитали
            return false;
        }
    }

    private boolean isCashCore(ShtrihFiscalPrinter printer){
        // Same pattern as isMobile, but logs a failed read at error level under infoMarker as
        // well.
        DeviceMetrics devMet = null;
        try {
            devMet = printer.readDeviceMetrics();
        }
        catch (Exception ex){
            LOG.error(infoMarker,"isCashCore exception");
            LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(ex));
        }
        if (devMet!=null) {
            return devMet.isCashCore();
        } else {
            //вернем false если не прочитали
            return false;
        }
    }

    private int sendOperationV2(ShtrihFiscalPrinter printer,CheckSostav curTovar,int sumItem,int amountOfMeasure,int tax,int price){
        // Sets the item parameters first, because printRecItem applies them to the item it prints:
        // payment method (18), subject (19), department from getTovPodr, and total amount (17).
        // The name is cut to 128 characters. Codes: 571 to 574 for the parameters, 504 for the
        // item.
        String guiCode = curTovar.cassaNameTov;
        if (curTovar.cassaNameTov.length() > 128){
            guiCode = curTovar.cassaNameTov.substring(0,128);
        }


        try {
            printer.setParameter(18, curTovar.sposobRasch);
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_PAYMENT_TYPE");
            return 571;
        } catch (Exception ex) {
            setLogErrInfo(ex,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_PAYMENT_TYPE");
            return 571;
        }

        try {
            printer.setParameter(19, curTovar.predmRasch);
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_SUBJECT_TYPE");
            return 572;
        } catch (Exception ex) {
            setLogErrInfo(ex,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_SUBJECT_TYPE");
            return 572;
        }

        try {
            printer.setDepartment(getTovPodr(curTovar.otdelTov));
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"sendOperationV2 setDepartment");
            return 573;
        } catch (Exception ex) {
            setLogErrInfo(ex,"sendOperationV2 setDepartment");
            return 573;
        }
        try {
            printer.setParameter(17, sumItem);
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_TOTAL_AMOUNT");
            return 574;
        } catch (Exception ex) {
            setLogErrInfo(ex,"sendOperationV2 SMFPTR_DIO_PARAM_ITEM_TOTAL_AMOUNT");
            return 574;
        }

        //печатаем товар
        LOG.debug(infoMarker, "kkm cassaNameTov = "+guiCode);

        try {
            // The price argument is 0 and the unit price carries the value, so the total comes
            // from parameter 17 and the unit price. tax is the driver tax number from
            // getNGKkmOnCodeNG.
            printer.printRecItem(guiCode, 0L, amountOfMeasure, tax, (long) price, "");
        } catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"sendOperationV2 printRecItem");
            return 504;
        } catch (Exception ex) {
            setLogErrInfo(ex,"sendOperationV2 printRecItem");
            return 504;
        }

        return 0;
    }


//SHORTPRINTERSTATUS
    private void getBatteryInfo(){
        // Reads the short status, whose voltage is only logged, then the minimum, current and
        // maximum voltage strings from device tables chosen by subModel. Other subModels keep
        // "0.0" for all three. Any exception leaves battPercent at its previous value.
        ShortPrinterStatus shortState;
        try {
            shortState = printer.readShortPrinterStatus();
            LOG.debug(infoMarker, "Shtrih54 ShortPrinterStatus OK");

            double batteryLvl = shortState.getBatteryVoltage();
            LOG.debug(infoMarker, "batteryLvl = " + UtilHelper.makeDelimiterTochka(String.format(Locale.getDefault(), "%.2f", batteryLvl)));
            String minVolt="0.0";
            String curVolt="0.0";
            String maxVolt="0.0";

            switch (subModel) {
                case 0:
                    minVolt = printer.readTable(11, 1, 2);
                    curVolt = printer.readTable(11, 1, 5);
                    maxVolt = printer.readTable(11, 1, 7);
                    break;

                case 1:
                    minVolt = printer.readTable(10, 1, 3);
                    curVolt = printer.readTable(11, 1, 5);
                    maxVolt = printer.readTable(10, 1, 4);
                    break;

            }
            LOG.debug(infoMarker, "batteryLvl minBattValue = " + minVolt);
            LOG.debug(infoMarker, "batteryLvl maxBattValue = " + maxVolt);
            LOG.debug(infoMarker, "batteryLvl curBattValue = " + curVolt);
            // The percent comes from where the current voltage lies between the minimum and
            // maximum, computed by getPercentOfMiddleValue.
            battPercent = UtilHelper.getPercentOfMiddleValue(minVolt, curVolt, maxVolt);
            LOG.debug(infoMarker, "batteryLvl percent = " +  UtilHelper.makeDelimiterTochka(String.format(Locale.getDefault(), "%.2f", battPercent)));
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"printCheck ShortPrinterStatus");
        }
    }


    private String getDateTimeInKkm(ShtrihFiscalPrinter printer) {
        // The driver fills the single array slot with its date string, which is then reformatted
        // with '.' and ':' separators. Any failure returns "", so callers may store an empty clock
        // value.
        String retStrDT = "";
        try {
            String sMetrics[] = { "" };
            printer.getDate(sMetrics);
            LOG.debug(infoMarker, "dt of kkm = "+sMetrics[0]);
            retStrDT = DateHelper.getDateTimeStrOnDecodedString(sMetrics[0],".",":",1);
            LOG.debug(infoMarker, "dt of kkm = "+sMetrics[0]);
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"getDateTimeInKkm");
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"getDateTimeInKkm");
        }
        return retStrDT;
    }

    private String getSerialNumFromKkm(ShtrihFiscalPrinter printer){
        // Returns "" when the serial cannot be read. connectKkm stores the result in serialNumKkm.
        String retStrSerialNum="";
        try {
            retStrSerialNum = printer.readSerial();
            LOG.debug(infoMarker, "serialNumKkm = " + serialNumKkm);
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"readSerial");

        }
        catch (Exception ex) {
            setLogErrInfo(ex,"readSerial");
        }
        return retStrSerialNum;
    }

    private String getModelNameFromKkm(ShtrihFiscalPrinter printer){
        // Returns "" when the name cannot be read. connectKkm stores the result in modelNameKkm.
        String retStrModelName="";
        try {
            retStrModelName = printer.getPhysicalDeviceName();
            LOG.debug(infoMarker, "modelNameKkm = " + modelNameKkm);
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"getPhysicalDeviceName");

        }
        catch (Exception ex) {
            setLogErrInfo(ex,"getPhysicalDeviceName");
        }
        return retStrModelName;
    }

    private int setDateTimeToKkm(ShtrihFiscalPrinter printer,XteFormatClass headXte){
        // Keeps only the digits of header field p12, dropping separators such as '.', ':' and
        // spaces, and passes them to setDate. Any failure returns 625.
        String strDT = StringHelper.removeNonDigitsFromStr(headXte.p12NameDisCard);
        try {
            printer.setDate(strDT);
            LOG.debug(infoMarker, "setDateTimeToKkm good = "+headXte.p12NameDisCard + " encoded to "+strDT);
            return 0;
        }
        catch (JposException jPE) {
            setLogJPosErrInfo(jPE,"setDateTimeToKkm");
            return 625;
        }
        catch (Exception ex) {
            setLogErrInfo(ex,"setDateTimeToKkm");
            return 625;
        }
    }

    private void updateErrInfo(JposException exception) {

        int retErr = exception.getErrorCode();
        LOG.debug(infoMarker, "updateErrInfo errCode = "+retErr);
        int retErr2=exception.getErrorCodeExtended();
        LOG.debug(infoMarker, "updateErrInfo errCodeExtended = "+retErr2);
        LOG.debug(infoMarker, "updateErrInfo realKkmErrCode = "+String.valueOf(retErr2 - 300));
        String sDescription = exception.getMessage();
        LOG.debug(infoMarker, "updateErrInfo err description = "+sDescription);
        errKkmDescription = sDescription;
    }

    private void setLogErrInfo(Exception jPE,String descr){
        // Logs only. Unlike setLogJPosErrInfo, it does not change errKkmDescription.
        LOG.debug(infoMarker, "--- "+descr+" exception ---");
        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(jPE));
    }

    private void setLogJPosErrInfo(JposException jPE,String descr){
        // Logs and also refreshes errKkmDescription, so the last JposException message is what
        // get_errKkmDescription returns.
        LOG.debug(infoMarker, "--- "+descr+" exception ---");
        LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(jPE));
        updateErrInfo(jPE);
    }

    private int getNGKkmOnCodeNG(int curNG4Data){
        // Translates the item's tax code into the tax number passed to printRecItem: 0 to 3, 1 to
        // 2, 2 to 1, 3 to 6, 4 to 5, 5 to 4, -1 stays -1, and any other code becomes 0.
        int curNG4Kkm;
        switch (curNG4Data) {
            case 0:
                curNG4Kkm = 3;
                break;
            case 1:
                curNG4Kkm = 2;
                break;
            case 2:
                curNG4Kkm = 1;
                break;
            case 3:
                curNG4Kkm = 6;
                break;
            case 4:
                curNG4Kkm = 5;
                break;
            case 5:
                curNG4Kkm = 4;
                break;
            case -1:
                curNG4Kkm = -1;
                break;
            default:
                curNG4Kkm = 0;
        }
        return curNG4Kkm;
    }

    private int getTaxType(int curTaxType){
        // Negative values become -1, values above 5 become 0, and 0..5 pass through unchanged.
        if (curTaxType < 0) return -1;
        if (curTaxType > 5) {   return 0;  }
        return curTaxType;
    }

}
