/*
 * Drives an ATOL fiscal register over Bluetooth through the vendor's IFptr driver, held in one
 * process-wide instance, and turns lists of text lines from the cash desk into driver calls.
 * connectToKkmDrv builds and configures the driver, connectKkm enables it in the background and
 * reports through AtolConnected and isConnecting, and disconnectAtol tears it down; the three
 * share fptrDriver and the lock on the instance. printCheck is the entry point for every document:
 * it parses the header line, opens a shift when the type needs one and dispatches on the check
 * type to sale/return, report, cash order, text, correction and query routines. Each routine
 * returns 0 on success or an application error code, with driver failures translated by
 * checkError. The outcome of the last check or query stays in fields that callers read through the
 * get_ methods.
 */
package ru.quametix.armcassa.kkm;

import android.content.Context;
import android.os.AsyncTask;

import com.atol.drivers.fptr.Fptr;
import com.atol.drivers.fptr.IFptr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.CheckSostav;
import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.progclass.FfdAgentClass;
import ru.quametix.armcassa.progclass.MetricsKkmClass;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteFormatLine1AddClass;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Callers obtain the single instance through getInstance; appContext has to be assigned before
 * connectToKkmDrv, because the driver is created with it.
 */
public class Atol
{

    /**
     * Marker for routine progress messages; stack traces and other error output use noteMarker
     * instead.
     */
    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    /**
     * Assigned in the private constructor rather than at declaration, so all logging depends on
     * INSTANCE having been built, which the static initializer does when the class loads.
     */
    private static Logger LOG = null;

    /**
     * Newest-first text of connection progress messages, kept by logAdd and reachable from the
     * package. Its initializer runs before INSTANCE is created, so it does not undo the
     * constructor's reset.
     */
    static String logForSave = "";

    // created after the markers and the logger field so the constructor can use them
    private static final Atol INSTANCE = new Atol();

    /**
     * Android context handed to Fptr.create in connectToKkmDrv; nothing in this class assigns it,
     * so the caller must set it first.
     */
    public Context appContext = null;

    /**
     * Driver handle: null until connectToKkmDrv succeeds, and null again after a failed creation
     * or disconnectAtol. Once printCheck has seen it non-null, the helpers it calls use it without
     * checking again.
     */
    private IFptr fptrDriver = null;
    /**
     * Set true only by connectKkm's progress handler after the device was enabled; printCheck
     * returns 5 at once while it is false.
     */
    public boolean AtolConnected = false;

    /**
     * Characters per printed line. It starts at 32 and printCheck refreshes it from
     * get_CharLineLength before each dispatch; every truncation, wrap and padding of printed text
     * is sized by it.
     */
    private int numSimvStr = 32;

    /**
     * Document number read by getSkvNumDoc. Sale and correction checks read it right after
     * OpenCheck and again after CloseCheck, and count the check as printed only if it rose by
     * exactly one.
     */
    private int fZ54docNumberBegin = 0;

    /**
     * Raised by disconnectAtol when the device is not yet connected; connectKkm clears it on
     * start, skips enabling when it is set and refuses to report success while it is set.
     */
    public boolean needToBreakSignaled = false;
    /**
     * When true, a sale or return is cancelled after its current item and a type-10 text document
     * prints a cancellation block. printCheck clears it at the start of every call, so it only has
     * an effect if set while that call is running.
     */
    private boolean needAutoOtmena = false;

    /**
     * cassaShiftNum, cassaChNum and sumChKkmInKop describe the last successful sale, return or
     * correction check: shift number, device document number and total in kopecks. They are read
     * through the get_Atol54 methods, and a Z-report zeroes the last two.
     */
    private int cassaShiftNum = 0;
    private int cassaChNum = 0;
    private int sumChKkmInKop = 0;
    /**
     * Tested together with needAutoOtmena after each sale item; printCheck resets it to false at
     * the start and again before dispatch.
     */
    private boolean timeOutDetected = false;

    /**
     * True from the moment the background task starts enabling the device until a status message
     * arrives; since connectKkm returns immediately, callers can poll it to know the attempt is
     * still running.
     */
    public boolean isConnecting = false;

    private int lastFiscChNumber = 0;

    /**
     * fz54docnumber and fz54dateFirstDoc hold the answers of the type-36 and type-40 queries
     * (getNepDoc and getDateFirstNepDoc); callers read them through their getters after printCheck
     * returns 0.
     */
    private int fz54docnumber = 0;
    private String fz54dateFirstDoc = "";

    /**
     * When true, printDocInfo prints a shift/check banner at the start of each sale or return; set
     * through set_needToPrintDocInfo.
     */
    private boolean needToPrintDocInfo = false;
    private String serialNumKkm = "";
    private String modelNameKkm = "";
    private String dtOfKkm = "";

    private class DriverException extends Exception
    {

        public DriverException (String message)
        {
            super(message);
        }

    }

    /**
     * Runs exactly once, from the INSTANCE initializer. It configures a logback logger that writes
     * into the application's log directory on external storage, then sets every state field to its
     * idle value.
     */
    private Atol ()
    {
        String logPath = FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath());
        LOG = LogbackConfig.configure(logPath, "armCassa", "1MB", "r.m.a.Atol");
        LOG.debug(noteMarker, "getLogger Atol OK");

        logForSave = "";
        AtolConnected = false;
        numSimvStr = 32;

        fZ54docNumberBegin = 0;

        needToBreakSignaled = false;
        needAutoOtmena = false;

        cassaShiftNum = 0;
        cassaChNum = 0;
        sumChKkmInKop = 0;
        timeOutDetected = false;
        isConnecting = false;
        lastFiscChNumber = 0;
        fz54docnumber = 0;
        fz54dateFirstDoc = "";

        needToPrintDocInfo = false;
        serialNumKkm = "";
        modelNameKkm = "";
        dtOfKkm = "";
    }

    /**
     * Returns the instance created eagerly when the class loads, so no lazy creation or locking is
     * involved.
     */
    public static Atol getInstance ()
    {
        return INSTANCE;
    }



    /**
     * Requests that the document being printed be abandoned. printCheck resets this flag at its
     * own start, so it must be set after printCheck has begun to take effect.
     */
    public void set_needAutoOtmena(boolean flag)
    {
        needAutoOtmena = flag;
    }

    public void set_needToPrintDocInfo(boolean flag)
    {
        needToPrintDocInfo = flag;
    }

    public int get_Atol54ShiftNumber() { return cassaShiftNum; }

    public int get_Atol54CheckNumber(){ return cassaChNum; }

    public int get_Atol54SumChKkmInKop() { return sumChKkmInKop;  }

    public int get_Atol54fz54docnumber(){return fz54docnumber;}

    public String get_Atol54fz54dateFirstDoc(){return fz54dateFirstDoc;}

    public String get_serialNumKkm()
    {
        return serialNumKkm;
    }
    public String get_modelNameKkm()
    {
        return modelNameKkm;
    }
    public String get_dtOfKkm()
    {
        return dtOfKkm;
    }


    /**
     * Creates a fresh driver for the device at btAddress and stages its connection settings, but
     * does not connect; connectKkm must follow. It overwrites fptrDriver, and only disconnectAtol
     * destroys a driver. Returns false, with fptrDriver null, if creation or any setting throws.
     */
    public boolean connectToKkmDrv(String btAddress)
    {
        boolean result = false;
        // инициализация драйвера пристройки
        try
        {
            // Создание экземпляра драйвера
            LOG.debug(infoMarker, "fptrDriver == null");

            // create needs appContext; should it or any later step throw, the catch nulls
            // fptrDriver so connectKkm reports a problem instead of touching a half-built driver.
            fptrDriver = new Fptr();
            fptrDriver.create(appContext);

            // The settings only take effect when ApplySingleSettings runs; the password "30" is
            // the same one printCheck and its helpers use for register reads and reports.
            fptrDriver.put_DeviceSingleSetting("Model", 78);
            fptrDriver.put_DeviceSingleSetting("Port", "BLUETOOTH");
            fptrDriver.put_DeviceSingleSetting("MACAddress", btAddress);
            fptrDriver.put_DeviceSingleSetting("ConnectionType", 1);
            fptrDriver.put_DeviceSingleSetting("AutoEnableBluetooth", 1);
            fptrDriver.put_DeviceSingleSetting("UserPassword", "30");

            fptrDriver.ApplySingleSettings();

            LOG.debug(infoMarker, "atolDriver == not null");
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fptrDriver = null;
            result = false;
            LOG.debug(infoMarker, "--- GetInstance fail ---");
        }
        if (result)
            LOG.debug(infoMarker, "--- GetInstance good ---");
        return result;
    }

    /**
     * Enables the device on a background AsyncTask and returns true immediately, whatever happens.
     * The outcome arrives later in onProgressUpdate, which runs on the UI thread and sets
     * AtolConnected and isConnecting, so callers poll those fields. As AsyncTask requires, it must
     * be called on the UI thread, and after connectToKkmDrv, otherwise the task reports
     * AtolProblem.
     */
    public boolean connectKkm ()
    {
        // Cleared before the task starts so a break left over from an earlier disconnect does not
        // stop this attempt; a disconnect during the attempt raises it again.
        needToBreakSignaled = false;
        new AsyncTask<Void, String, Void>()
        {

            @Override
            protected void onPreExecute ()
            {
                return;
            }

            @Override
            protected Void doInBackground (Void... params)
            {

                try
                {

                    publishProgress("Установка соединения...");
                    // Holding the instance lock while enabling means disconnectAtol, which takes
                    // the same lock, waits until put_DeviceEnabled returns instead of destroying
                    // the driver under it.
                    synchronized (Atol.this)
                    {
                    if ((fptrDriver != null) && !needToBreakSignaled)
                    {

                        isConnecting = true;

                        // On failure checkError logs the driver's description; its mapped code is
                        // dropped here, because only the AtolProblem word reaches the UI side.
                        if (fptrDriver.put_DeviceEnabled(true) < 0)
                        {
                            checkError();
                            publishProgress("AtolProblem");
                        }
                        else
                        {
                            publishProgress("AtolOK");
                        }
                    }
                    else
                    {
                        publishProgress("AtolProblem");
                    }
                    }

                }
                catch (Exception e)
                {
                    publishProgress("AtolProblem");
                }

                // A disconnect that arrived meanwhile marks the task cancelled, so AsyncTask calls
                // onCancelled rather than onPostExecute.
                if (needToBreakSignaled)
                    cancel(true);

                return null;
            }

            @Override
            protected void onProgressUpdate (String... values)
            {

                // Every message is appended to logForSave, but only the two status words change
                // connection state; the first "Установка соединения..." message is only logged.
                if ((values == null) || (values.length == 0))
                {
                    return;
                }

                logAdd(values[0]);
                if (values[0].equals("AtolOK"))
                {
                    // Even after a successful enable the device counts as connected only if no
                    // disconnect was requested in between, so a disconnect racing the connect
                    // leaves AtolConnected false.
                    AtolConnected = !needToBreakSignaled;
                    isConnecting = false;
                }
                if (values[0].equals("AtolProblem"))
                {
                    AtolConnected = false;
                    isConnecting = false;
                }
            }

            @Override
            protected void onPostExecute (Void result)
            {
            }
        }.execute();
        return true;
    }

    /**
     * Shuts the device down and drops the driver. When connected it disables the device before
     * destroying it; otherwise it raises needToBreakSignaled so a pending connectKkm task reports
     * failure, then destroys. It takes the same lock as the connect task's enabling step.
     */
    public void disconnectAtol ()
    {
        try
        {
            synchronized (this)
            {
            if (fptrDriver != null)
            {
                if (AtolConnected)
                {
                    fptrDriver.put_DeviceEnabled(false);
                    fptrDriver.destroy();
                }
                else
                {
                    needToBreakSignaled = true;
                    fptrDriver.destroy();
                }
                AtolConnected = false;
                fptrDriver = null;
            }
            }
            LOG.debug(infoMarker, "Disconnect good");
        }
        catch (Exception e)
        {
            // After an exception the device is treated as disconnected even though fptrDriver is
            // not cleared here, so printCheck returns 5 until a new connection succeeds.
            e.printStackTrace();
            AtolConnected = false;
            LOG.debug(infoMarker, "Disconnect exception");
        }
    }

    /**
     * Prints one document described by elmList: element 0 is a header of two parts joined by
     * "$@$", and later elements are item or text lines for the types that use them. It first makes
     * sure the device answers and no check is left open, parses the header into MetricsKkmClass,
     * opens a shift for the types that need one, reads the line width and calls the routine for
     * chMetrics.typeCheka. Returns 0, 5 when not connected, an ErrorsClass code for bad input, a
     * mapped driver code, or the routine's result.
     */
    public int printCheck (ArrayList<String> elmList)
    {

        LOG.debug(infoMarker, "PrintCheck 1");
        // Both cancellation triggers are reset per document, so a request left from the previous
        // document cannot cancel this one.
        needAutoOtmena = false;
        timeOutDetected = false;

        if (!AtolConnected)
        {
            LOG.debug(infoMarker, "Atol not Connected");
            return 5;
        }
        if (fptrDriver == null)
        {
            LOG.debug(infoMarker, "fptrDriver == null");
            AtolConnected = false;
            return 5;
        }

        try
        {
            // A status failure with result code -11 is handled by enabling the device once more;
            // any other failure, or a failed re-enable, returns the mapped error straight away.
            if (fptrDriver.GetStatus() < 0)
            {
                if (fptrDriver.get_ResultCode() == -11)
                {
                    if (fptrDriver.put_DeviceEnabled(true) < 0)
                    {
                        return checkError();
                    }
                }
                else
                    return checkError();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 5;
        }

        try
        {
            // A non-zero check state means a check is still open on the device, and it is
            // cancelled so the new document starts with none open. An exception at this step is
            // only printed and the method carries on.
            if (fptrDriver.get_CheckState() != 0)
            {
                if (fptrDriver.CancelCheck() < 0)
                {
                    return checkError();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        MetricsKkmClass chMetrics;
        int sepIdx;
        String firstLine = "";
        // An empty list and an empty header line both end in CheckBufferMainLineEmpty.
        if (elmList.size() > 0)
        {
            firstLine = elmList.get(0);
        }
        if (firstLine.isEmpty())
        {
            return ErrorsClass.CheckBufferMainLineEmpty;
        }
        sepIdx = 0;
        // The separator must follow at least one character: a header without "$@$" and one that
        // starts with it both leave sepIdx at 0 and return CheckBufferPust. For "H1;H2$@$A1",
        // sepIdx is 5, the head is "H1;H2" and the additional part starts at index 8 with "A1".
        if (firstLine.contains("$@$"))
        {
            sepIdx = firstLine.indexOf("$@$");
        }
        if (sepIdx <= 0)
        {
            LOG.debug(infoMarker, "$@$ not found");
            return ErrorsClass.CheckBufferPust;
        }
        int addLineStart = sepIdx + 3;

        String xteLine1 = firstLine.substring(0, sepIdx);
        String xteLine1Add = firstLine.substring(addLineStart);

        int printError = 0;

        XteFormatClass xteInfo = getXteInfo(xteLine1);
        if (xteInfo == null)
        {
            return ErrorsClass.UnknownTypeCh;
        }

        // The two header parts are parsed separately and merged into one MetricsKkmClass, which
        // carries every value the print routines read: type, numCassira, sums, typeOplata,
        // discounts and agent data.
        XteFormatLine1AddClass xteInfoAdd = getXteAddInfo(xteLine1Add);
        chMetrics = getChParamsFromXteHead(xteInfo, xteInfoAdd);
        LOG.debug(infoMarker, "In Shtrih54 after new Full = " + String.valueOf(xteInfo.p1TypeCheck));

        // The normalised numCassira is written back because the routines use it as the operator
        // password for registration commands.
        int numCass = getNumCassira(chMetrics.numCassira);
        chMetrics.numCassira = numCass;
        String dRubSk = String.format(Locale.getDefault(), "%.2f", chMetrics.skRubNaCheck);

        LOG.debug(infoMarker, "dRubSkidka = " + dRubSk);

        String nameCass;
        // nameCassira is cut to 64 characters before being handed to printSaleOrReturn and
        // printZReport.
        if (chMetrics.nameCassira.length() <= 64)
        {
            nameCass = chMetrics.nameCassira;
        }
        else
        {
            nameCass = chMetrics.nameCassira.substring(0, 64);
        }

        // Register 18 is read with the service password to get get_SessionOpened. The password is
        // put before put_RegisterNumber and GetRegister; the same three-step order recurs wherever
        // a register is read.
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_RegisterNumber(18) < 0)
        {
            return checkError();
        }
        if (fptrDriver.GetRegister() < 0)
        {
            return checkError();
        }

        boolean bSmenaOpened = fptrDriver.get_SessionOpened();
        // Only types 1, 2, 5, 6, 37 and 38 (the sale/return, cash order and correction routines)
        // open a shift automatically; reports and queries run in whatever shift state the device
        // is in.
        if (!bSmenaOpened)
        {
            if (chMetrics.typeCheka == 1 ||
                chMetrics.typeCheka == 2 ||
                chMetrics.typeCheka == 5 ||
                chMetrics.typeCheka == 6 ||
                chMetrics.typeCheka == 37 ||
                chMetrics.typeCheka == 38)
            {

                // The shift is opened in mode 1 under the numCassira password with the caption
                // "Смена № " plus numSmena, e.g. "Смена № 12". A failing SetMode is logged through
                // checkError and the opening still proceeds.
                if (fptrDriver.put_UserPassword(String.valueOf(chMetrics.numCassira)) < 0)
                {
                    return checkError();
                }
                if (fptrDriver.put_Mode(1) < 0)
                {
                    return checkError();
                }
                if (fptrDriver.SetMode() < 0)
                {
                    checkError();
                }
                String smenaStr = "Смена № ";
                smenaStr = smenaStr + String.valueOf(chMetrics.numSmena);
                if (fptrDriver.put_Caption(smenaStr) < 0)
                {
                    return checkError();
                }
                if (fptrDriver.OpenSession() < 0)
                {
                    return checkError();
                }
            }
        }

        // The type is range-checked only after any shift opening. A type from 1 to 51 without a
        // case below leaves printError at 0, so printCheck returns 0 for it without printing.
        if ((chMetrics.typeCheka <= 0) || (chMetrics.typeCheka > 51))
        {
            return ErrorsClass.UnknownTypeCh;
        }

        timeOutDetected = false;

        // The width is fetched on every document so all later truncation and padding match the
        // printer in use; a failure to read it returns 511.
        try
        {
            numSimvStr = fptrDriver.get_CharLineLength();
        }
        catch (Exception e)
        {
            return 511;
        }

        // Pairs of types share a routine that branches on typeCheka itself: 1/2 sale or return,
        // 5/6 CashIncome or CashOutcome, 37/38 correction, while 8, 12 and 35 select different
        // report types in printReportsKkm.
        switch (chMetrics.typeCheka)
        {
            case 1:
                printError = printSaleOrReturn(fptrDriver, elmList, chMetrics, nameCass);
                break;
            case 2:
                printError = printSaleOrReturn(fptrDriver, elmList, chMetrics, nameCass);
                break;
            case 3:
                printError = printXReport(fptrDriver);
                break;
            case 4:
                printError = printZReport(fptrDriver, nameCass, chMetrics.innCassira);
                break;
            case 5:
                printError = printPrihOrRashOrder(fptrDriver, chMetrics);
                break;
            case 6:
                printError = printPrihOrRashOrder(fptrDriver, chMetrics);
                break;
            case 8:
                printError = printReportsKkm(fptrDriver, chMetrics.typeCheka);
                break;
            case 10:
                printError = printTextDoc(fptrDriver, elmList, xteInfo.p18PriznakAutoOtm );
                break;
            case 12:
                printError = printReportsKkm(fptrDriver, chMetrics.typeCheka);
                break;
            case 35:
                printError = printReportsKkm(fptrDriver, chMetrics.typeCheka);
                break;
            case 36:
                printError = getNepDoc(fptrDriver);
                break;
            case 37:
                printError = printChCorrection(fptrDriver, chMetrics);
                break;
            case 38:
                printError = printChCorrection(fptrDriver, chMetrics);
                break;
            case 39:
                printError = getChFnByDocNum(fptrDriver, chMetrics.numCheka);
                break;
            case 40:
                printError = getDateFirstNepDoc(fptrDriver);
                break;
        }
        return printError;
    }


    /**
     * Prints the numSmena and numCheka of the document as a banner line, followed by a blank line,
     * only when needToPrintDocInfo is set and at least one of the two numbers is positive. Returns
     * 0 when nothing needs printing, printText's code on a failed line, or 68 on an exception.
     */
    private int printDocInfo(IFptr fptrDriver, MetricsKkmClass chMetrics)
    {

        if (needToPrintDocInfo == false)
        {
            return 0;
        }
        String strChLine = "";
        if (chMetrics.numSmena > 0)
        {
            // With numSmena 3 and numCheka 17 the text becomes "Смена № 3 Чек № 17"; with only the
            // check number, "Чек № 17".
            strChLine = "Смена № " + String.valueOf(chMetrics.numSmena) + " ";
        }
        if (chMetrics.numCheka > 0)
        {
            strChLine = strChLine + "Чек № " + String.valueOf(chMetrics.numCheka);
        }
        if (strChLine.isEmpty())
        {
            return 0;
        }
        try
        {
            String delim = ">";
            // The text is framed with ">" and "<" by makeStrOnSimvolSimmetric for the current line
            // width, and printed in wrap mode 1 so printText does not cut it to numSimvStr.
            strChLine = UtilHelper.makeStrOnSimvolSimmetric(delim, strChLine, "<", numSimvStr);
            int errNum = printText(fptrDriver, strChLine, 0, 1);
            if (errNum != 0)
            {
                LOG.debug(infoMarker, "resError = " + String.valueOf(errNum));
                return errNum;
            }

            errNum = printText(fptrDriver, " ", 0, 1);
            if (errNum != 0)
            {
                LOG.debug(infoMarker, "resError = " + String.valueOf(errNum));
                return errNum;
            }

        }
        catch (Exception e)
        {
            LOG.debug(infoMarker, "printDocInfo exception = " + strChLine);
            String strForLog = UtilHelper.exceptionStacktraceToString(e);
            LOG.error(noteMarker, strForLog);
            return 68;
        }
        return 0;
    }

    private int getFiscDocNumber ()
    {
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_RegisterNumber(51) < 0)
        {
            return checkError();
        }
        if (fptrDriver.GetRegister() < 0)
        {
            return checkError();
        }
        lastFiscChNumber = fptrDriver.get_DocNumber();
        return 0;
    }

    /**
     * Reads two registers under the service password: 19 into fZ54docNumberBegin through
     * get_DocNumber, then 21 to set cassaShiftNum. Sale and correction checks call it after
     * OpenCheck and after CloseCheck and compare the two document numbers, so any other call
     * between those points would move the baseline. Returns 0 or a mapped driver error.
     */
    private int getSkvNumDoc ()
    {
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_RegisterNumber(19) < 0)
        {
            return checkError();
        }
        if (fptrDriver.GetRegister() < 0)
        {
            return checkError();
        }
        fZ54docNumberBegin = fptrDriver.get_DocNumber();
        // Register 21 holds the last closed shift; the open shift is the next one.
        if (fptrDriver.put_RegisterNumber(21) < 0)
        {
            return checkError();
        }
        if (fptrDriver.GetRegister() < 0)
        {
            return checkError();
        }
        // For a last closed shift numbered 41 this stores 42.
        cassaShiftNum = fptrDriver.get_Session() + 1;
        return 0;
    }

    /**
     * Parses the part of the header before "$@$" into a new XteFormatClass; printCheck later reads
     * p1TypeCheck and p18PriznakAutoOtm from it.
     */
    private XteFormatClass getXteInfo (String xteLine1)
    {
        XteFormatClass xteFormat = new XteFormatClass();
        xteFormat.getXteParams(xteLine1);
        return xteFormat;
    }

    /**
     * Parses the part of the header after "$@$"; getChParamsFromXteHead merges its values with the
     * head.
     */
    private XteFormatLine1AddClass getXteAddInfo (String xteLine1Add)
    {
        XteFormatLine1AddClass xteFormatAdd = new XteFormatLine1AddClass();
        xteFormatAdd.getXteLine1AddParams(xteLine1Add);
        return xteFormatAdd;
    }

    private MetricsKkmClass getChParamsFromXteHead (XteFormatClass xteInfo, XteFormatLine1AddClass xteInfoAdd)
    {
        MetricsKkmClass chMetr = new MetricsKkmClass();
        chMetr.getCheckMetricsOnXteHead(xteInfo, xteInfoAdd);
        return chMetr;
    }

    /**
     * Folds a number into the range used as operator password: values from 1 to 255 pass
     * unchanged, larger values are taken modulo 255 and 0 becomes 1. So 300 gives 45, 255 stays
     * 255, and 510 gives 0 and then 1.
     */
    private int getNumCassira (int inNumCass)
    {
        int numCass = inNumCass;
        if (inNumCass > 255)
        {
            numCass = inNumCass % 255;
        }
        if (numCass == 0)
        {
            numCass = 1;
        }
        LOG.debug(infoMarker, "num cassira = " + String.valueOf(numCass));
        return numCass;
    }


    /**
     * Reads the driver's last result code, logs the driver's description when it is negative, and
     * translates known codes into the application's error numbers. Unmapped codes come back
     * unchanged, negative ones included, so callers may receive either kind. Since it reads
     * get_ResultCode, it has to run right after the failing driver call, before another call
     * changes that code.
     */
    private int checkError ()
    {
        int err;

        err = fptrDriver.get_ResultCode();
        if (err < 0)
        {
            String descr = null;
            try
            {
                descr = fptrDriver.get_ResultDescription();
                LOG.debug(infoMarker, "err description = " + descr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            String str = null;
            // Only for -6 is the bad-parameter description fetched as well; both descriptions are
            // read inside try blocks, so logging them cannot turn the error into an exception.
            if (err == -6)
            {
                try
                {
                    str = fptrDriver.get_BadParamDescription();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (str != null)
            {
                LOG.debug(infoMarker, "err = " + String.valueOf(err) + " errDesc = " + str);
            }
            else
            {
                LOG.debug(infoMarker, "err = " + String.valueOf(err));
            }
        }

        // The mapping is many-to-one for -16 and -3, which both become 35; a non-negative code
        // passes through, so 0 comes back as 0.
        if (err == -1)
            return 5;   // 5 - Драйвер ККМ не инициализирован. Необходимо вызвать соответствующую функцию.
        if (err == -16)
            return 35;   // 35 - ККМ не отвечает.
        if (err == -3)
            return 35;   // 35 - ККМ не отвечает.
        if (err == -3800)
            return 23;   // 23 - Неверная длина пароля.
        if (err == -3807)
            return 6;   // 6 - неправильный код доступа оператора
        if (err == -3810)
            return 26;   // 26 - Неизвестный режим ККМ
        if (err == -3818)
            return 29;   // 29 - Общий заводской номер не задан
        if (err == -3822)
            return 10;   // 10 - Неверный пароль
        if (err == -3828)
            return 61;   // 61 - попытка обратиться к режиму, кот. не поддерживается
        if (err == -3835)
            return 41;   // 41 - Зафиксированы корректировки даты и времени. Перезапустите ККМ по питанию.
        if (err == -3872)
            return 42;   // 42 - Время сеанса сервера исчерпано. БТ или WiFi отключены автоматически.
        if (err == -3892)
            return 62;   // 62 - срок сертификата истек,сертификат в ближайшем будущем начнет действовать – задан запрет на регистрацию чека
        if (err == -3893)
            return 63;   // 63 - сертификат не получен – задан запрет на регистрацию чека
        if (err == -3900)
            return 25;   // 25 - смена открыта
        if (err == -3905)
            return 101;   // 101 - Неизвестный тип оплаты
        if (err == -3909)
            return 38;   // 38 - Попытка сложить слишком большое число
        if (err == -3912)
            return 72;   // 72 - сумма всех скидок/надбавок в чеке не должна быть меньше 0
        if (err == -3913)
            return 73;   // 73 - сумма, выплачиваемая и налом и штучкой, больше суммы, на которую пробили товар
        if (err == -3914)
            return 74;   // 74 - отрицательный итог чека после скидок/наценок
        if (err == -3915)
            return 75;   // 75 - попытка закрыть чек, когда итог чека меньше зафискированного значения
        if (err == -3916)
            return 76;   // 76 - произошло переполнение ЭКЛЗ (вышел ресурс)
        if (err == -3917)
            return 77;   // 77 - требуется выполнение общего гашения
        if (err == -3922)
            return 78;   // 78 - при закрытии чека (по общему итогу) произошло исчерпание ресурса КСЧ
        if (err == -3930)
            return 59;   // 59 - Необходимо перключить ККТ на другой Регистрационный номер
        if (err == -3935)
            return 79;   // 79 - Отключите контрольную ленту
        if (err == -3936)
            return 80;   // 80 - Действие заблокировано
        if (err == -3937)
            return 81;   // 81 - Невозможно выполнить в ЭТОМ режиме

        return err;
    }


    /**
     * Prepends str so the newest message comes first. A history longer than 8192 characters is
     * first cut to its first 4096, which are its newest entries, so the buffer stays bounded.
     */
    private void logAdd (String str)
    {
        String tmpStr = logForSave;
        if (tmpStr.length() > 8192)
        {
            tmpStr = tmpStr.substring(0, 4096);
        }
        logForSave = str + "\n" + tmpStr;
        LOG.debug(infoMarker, "progress value = " + str);
    }

    /**
     * Prints the X-report under the service password: put_Mode(2) and SetMode first, then report
     * type 2 and Report. An exception from Report stores its message in ErrorsClass.ErrDescription
     * and returns 16.
     */
    private int printXReport (IFptr fptrDriver)
    {
        LOG.debug(infoMarker, "PrintCheck X-Rep");
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(2) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }

        if (fptrDriver.put_ReportType(2) < 0)
        {
            return checkError();
        }

        try
        {
            if (fptrDriver.Report() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            ErrorsClass.ErrDescription = e.getMessage();
            return 16;
        }
        return 0;
    }

    /**
     * Same sequence as printXReport, but in mode 3 with report type 1. After success the stored
     * check number and kopeck total are zeroed, so the getters no longer report a check of the
     * closed shift. An exception returns 17 with its message in ErrDescription.
     */
    private int printZReport (IFptr fptrDriver, String nameCassira, String innCassira)
    {
        LOG.debug(infoMarker, "Closing shift");
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(3) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }

        if (fptrDriver.put_ReportType(1) < 0)
        {
            return checkError();
        }

        try
        {
            if (fptrDriver.Report() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            ErrorsClass.ErrDescription = e.getMessage();
            return 17;
        }

        cassaChNum = 0;
        sumChKkmInKop = 0;
        return 0;
    }

    /**
     * Registers CashIncome for type 5 or CashOutcome for type 6 with chMetrics.sumOplata, in mode
     * 1 under the numCassira password, after printing a blank line. Any other type sets the sum
     * and returns 0 without an operation. Exceptions while setting the sum or running the
     * operation return 21.
     */
    private int printPrihOrRashOrder (IFptr fptrDriver, MetricsKkmClass chMetrics)
    {

        if (fptrDriver.put_UserPassword(String.valueOf(chMetrics.numCassira)) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(1) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            checkError();
        }

        int resError = printOneLine(fptrDriver, " ");
        if (resError != 0)
        {
            return resError;
        }
        try
        {
            if (fptrDriver.put_Summ(chMetrics.sumOplata) < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            return 21;
        }
        try
        {
            if (chMetrics.typeCheka == 5)
            {
                if (fptrDriver.CashIncome() < 0)
                {
                    return checkError();
                }
            }
            else
            {
                if (chMetrics.typeCheka == 6)
                {
                    if (fptrDriver.CashOutcome() < 0)
                    {
                        return checkError();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOG.debug(infoMarker, "printPrihOrRashOrder exception");
            String strForLog = UtilHelper.exceptionStacktraceToString(e);
            LOG.error(noteMarker, strForLog);
            return 21;
        }
        return 0;
    }

    /**
     * Prints a device report in mode 2 under the service password; check type 12 selects report
     * type 8, type 8 selects 7 and type 35 selects 42. An exception from Report returns 512.
     */
    private int printReportsKkm (IFptr fptrDriver, int typeCheka)
    {
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(2) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }

        if (typeCheka == 12)
        {
            if (fptrDriver.put_ReportType(8) < 0)
            {
                return checkError();
            }
        }
        else if (typeCheka == 8)
        {
            if (fptrDriver.put_ReportType(7) < 0)
            {
                return checkError();
            }
        }
        else if (typeCheka == 35)
        {
            if (fptrDriver.put_ReportType(42) < 0)
            {
                return checkError();
            }
        }

        try
        {
            if (fptrDriver.Report() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            return 512;
        }

        return 0;
    }


    /**
     * Prints a sale (type 1, Registration) or a return (type 2, Return). Steps: optional banner,
     * mode 1 under the numCassira password, NewDocument, check type, OpenCheck and a first
     * document-number read; per item a dotted rule, agent tags, the position and its discount
     * lines; then a starred rule, check-level discount lines, payment, eMailOrTel and agent tags,
     * CloseCheck and a second document-number read. Success needs the number to rise by exactly
     * one, otherwise 540.
     */
    private int printSaleOrReturn (IFptr fptrDriver, ArrayList<String> elmList, MetricsKkmClass chMetrics, String nameCassira)
    {

        // At least one line besides the header is required.
        if (elmList.size() < 2)
        {
            return ErrorsClass.BufferTovPust;
        }

        XteTovarClass tovarPos;
        CheckSostav curTovar;

        int resError = 0;

        resError = printDocInfo(fptrDriver, chMetrics);
        if (resError != 0)
        {
            return resError;
        }

        if (fptrDriver.put_UserPassword(String.valueOf(chMetrics.numCassira)) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(1) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }
        if (fptrDriver.NewDocument() < 0)
        {
            return checkError();
        }
        boolean flagPrint = true;
        // typeOfdPrint 1 sends put_PrintCheck(false); any other value sends true.
        if (chMetrics.typeOfdPrint == 1)
        {
            flagPrint = false;
        }
        if (fptrDriver.put_PrintCheck(flagPrint) < 0)
        {
            return checkError();
        }

        // The check type is 1 for a sale and 2 for a return; it is sent again with every item
        // before the register read.
        int iTaxType = 1;
        if (chMetrics.typeCheka == 1)
        {
            iTaxType = 1;
        }
        else if (chMetrics.typeCheka == 2)
        {
            iTaxType = 2;
        }
        else if (chMetrics.typeCheka == 37)
        {
            iTaxType = 7;
        }
        else if (chMetrics.typeCheka == 38)
        {
            iTaxType = 8;

        }
        if (fptrDriver.put_CheckType(iTaxType) < 0)
        {
            return checkError();
        }
        // An exception from OpenCheck is logged with its stack trace and returns 503.
        try
        {
            if (fptrDriver.OpenCheck() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 503;
        }

        // The document number read right after opening is the baseline for the exactly-one-higher
        // test after CloseCheck.
        resError = getSkvNumDoc();
        if (resError != 0)
        {
            return resError;
        }

        LOG.debug(infoMarker, "PrintCheck 4");

        double realPriceS;
        int iSumItem;
        double dDiff;
        int iSumTotal = 0;
        int iQuant;
        int iUnitPrice;
        int ngKkm;

        FfdAgentClass agentInfo = null;

        // Index 0 is the header, so items start at 1; empty lines are skipped.
        for (int i = 1; i < elmList.size(); i++)
        {

            LOG.debug(infoMarker, "PrintCheck 4_1");
            String strTek = elmList.get(i);
            if (strTek.isEmpty())
            {
                continue;
            }

            tovarPos = getTovarInfoFromXteLine(strTek);
            if (tovarPos == null)
            {
                continue;
            }
            curTovar = getTovParamsFromXte(tovarPos);
            if (curTovar == null)
            {
                continue;
            }

            // Every item begins with a rule of dots the full line width, e.g. 32 dots on a
            // 32-column printer.
            int iStrLength = numSimvStr;
            String strCurCh = ".";
            String resStrBallance = UtilHelper.makeStrOnSimvol(strCurCh, iStrLength);

            resError = printLineOnPrinter(fptrDriver, resStrBallance, numSimvStr);
            if (resError != 0)
            {
                return resError;
            }

            LOG.debug(infoMarker, "PrintCheck 4_2");
            LOG.debug(infoMarker, "TovKolvo = " + tovarPos.p2TovKolvo);
            LOG.debug(infoMarker, "price = " + String.valueOf(curTovar.priceTov));
            LOG.debug(infoMarker, "realPriceS = " + String.valueOf(curTovar.realPriceSTov));
            LOG.debug(infoMarker, "TovPodr = " + String.valueOf(curTovar.otdelTov));

            LOG.debug(infoMarker, "PrintCheck 4_4");

            // codeNGTov is converted to the number for put_TaxNumber, e.g. 3 becomes 5 and 5
            // becomes 4.
            ngKkm = getNGKkmOnCodeNG(curTovar.codeNGTov);

            realPriceS = curTovar.realPriceSTov;
            LOG.debug(infoMarker, "Real price = " + String.valueOf(realPriceS));

            // Money in kopecks and quantity in thousandths: realPriceSTov 12.34 with kolvoTov 1.5
            // gives iSumItem 1851 and iQuant 1500. iSumItem builds iSumTotal, which mixed payment
            // is checked against and which is stored after closing; iQuant decides how the
            // discount line is worded.
            iSumItem = (int)UtilHelper.rRoundTo(realPriceS * curTovar.kolvoTov * 100, 0);
            iQuant = (int)UtilHelper.rRoundTo(curTovar.kolvoTov * 1000, 0);
            iUnitPrice = (int)UtilHelper.rRoundTo(realPriceS * 100, 0);

            LOG.debug(infoMarker, "iSumItem = " + String.valueOf(iSumItem));
            LOG.debug(infoMarker, "iQuant = " + String.valueOf(iQuant));
            LOG.debug(infoMarker, "iUnitPrice = " + String.valueOf(iUnitPrice));
            // The per-unit gap between priceTov and realPriceSTov, times the quantity, adds to the
            // check's discount total: 100.00 against 90.00 with quantity 2 adds 20.00 to
            // sumSkTotal, which printSkidkaOnCheckInfo prints and uses to cap the check percent.
            dDiff = curTovar.priceTov - curTovar.realPriceSTov;
            chMetrics.sumSkTotal = chMetrics.sumSkTotal + UtilHelper.rRoundTo(dDiff * curTovar.kolvoTov, 2);

            int priznakAgentaPoPrRasch = FfdAgentClass.getAgentCode(curTovar.priznakAgenta);
            LOG.debug(infoMarker, "priznakAgentaPoPrRasch = " + String.valueOf(priznakAgentaPoPrRasch));

            // agentInfo is rebuilt for every item with either INN field filled, so after the loop
            // it holds the last such item's data; writeAgentInfoToKkm uses it after payment.
            if ((!curTovar.ffd_1016_MoneyTransferOperatorINN.isEmpty()) ||
                (!curTovar.innPostav1226.isEmpty()))
            {
                agentInfo = getAgentInfoFromTovar(tovarPos);
            }

            // The item's agent code is written as tag 1222 before the position is registered.
            if (priznakAgentaPoPrRasch > 0)
            {
                resError = writeAgentPoPredmRasch(fptrDriver, priznakAgentaPoPrRasch, tovarPos);
                if (resError != 0)
                {
                    return resError;
                }
            }

            // writePostPoPredmRasch is entered when any of the three p25/p26/p27 fields is
            // present, and it writes only p25InnPostav1226.
            if ((!tovarPos.p27TelPostav1171.isEmpty()) ||
                (!tovarPos.p26NaimPostav1225.isEmpty()) ||
                (!tovarPos.p25InnPostav1226.isEmpty()))
            {
                resError = writePostPoPredmRasch(fptrDriver, tovarPos);
                if (resError != 0)
                {
                    return resError;
                }
            }

            // Register 31 is read with the check type and tax number set; password, register
            // number and those parameters all have to be put before GetRegister.
            if (fptrDriver.put_UserPassword(String.valueOf(chMetrics.numCassira)) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_RegisterNumber(31) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_CheckType(iTaxType) < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_TaxNumber(ngKkm) < 0)
            {
                return checkError();
            }

            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }

            // Names longer than 128 characters are cut before put_Name.
            String strName = curTovar.nameTov;
            if (curTovar.nameTov.length() > 128)
            {
                strName = curTovar.nameTov.substring(0, 128);
            }
            LOG.debug(infoMarker, "kkm tov name = " + strName);
            if (fptrDriver.put_Name(strName) < 0)
            {
                return checkError();
            }
            // The device receives realPriceSTov as price, the quantity, the department and a
            // position sum rounded to two decimals, e.g. 12.34 × 1.5 = 18.51.
            if (fptrDriver.put_Price(curTovar.realPriceSTov) < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_Quantity(curTovar.kolvoTov) < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_Department(curTovar.otdelTov) < 0)
            {
                return checkError();
            }
            double dSumPosition = UtilHelper.rRoundTo(curTovar.realPriceSTov * curTovar.kolvoTov, 2);
            if (fptrDriver.put_PositionSum(dSumPosition) < 0)
            {
                return checkError();
            }

            // Text wrapping for the position is set last, from the item's p15/p16 fields, just
            // before the position is registered.
            resError = setPerenosParams(fptrDriver, tovarPos);
            if (resError != 0)
            {
                return resError;
            }

            // Only types 1 and 2 register a position here: Registration for a sale, Return for a
            // return.
            if (chMetrics.typeCheka == 1)
            {
                if (fptrDriver.Registration() < 0)
                {
                    return checkError();
                }
            }
            else if (chMetrics.typeCheka == 2)
            {
                if (fptrDriver.Return() < 0)
                {
                    return checkError();
                }
            }

            iSumTotal = iSumTotal + iSumItem;

            LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));

            // sumTov collects position sums at priceTov: 100.00 × 2 adds 200.00. It is the base
            // for the check percent in printSkidkaOnCheckInfo.
            double dSumTovPos = UtilHelper.rRoundTo(curTovar.priceTov * curTovar.kolvoTov, 2);
            chMetrics.sumTov = chMetrics.sumTov + dSumTovPos;

            LOG.debug(infoMarker, "sumTov = " + String.valueOf(chMetrics.sumTov));

            // Discount lines for the item are printed after its position is registered.
            resError = printSkidkaTovInfo(fptrDriver, curTovar, iQuant);
            if (resError != 0)
            {
                return resError;
            }

            // Cancellation is tested only after a whole item, so no item is left half-sent; the
            // open check is cancelled on the device and -125 returned, or 508 if cancelling
            // throws.
            if ((timeOutDetected == true) || (needAutoOtmena == true))
            {
                LOG.debug(infoMarker, "AutoOtmena");
                try
                {
                    fptrDriver.CancelCheck();
                    return -125;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    ErrorsClass.ErrDescription = e.getMessage();
                    return 508;
                }
            }
        }

        LOG.debug(infoMarker, "PrintCheck 6");

        String strCurCh = "*";
        String resStrBallance = UtilHelper.makeStrOnSimvol(strCurCh, numSimvStr);

        // A starred rule ends the item block before the check-level discount summary.
        resError = printLineOnPrinter(fptrDriver, resStrBallance, numSimvStr);
        if (resError != 0)
        {
            return resError;
        }

        resError = printSkidkaOnCheckInfo(fptrDriver, chMetrics);
        if (resError != 0)
        {
            return resError;
        }

        LOG.debug(infoMarker, "Close Check");

        LOG.debug(infoMarker, "typeOplata = " + String.valueOf(chMetrics.typeOplata));

        int iSumOplata = (int)UtilHelper.rRoundTo(chMetrics.sumOplata * 100, 0);

        LOG.debug(infoMarker, "iSumOplata = " + String.valueOf(iSumOplata));

        if ((chMetrics.typeOplata == 1) && (iSumOplata < iSumTotal))
        {
            LOG.debug(infoMarker, "iSumOplata < iSumTotal. iSumOplata=" + String.valueOf(iSumOplata) + " < " + String.valueOf(iSumTotal));
            iSumOplata = iSumTotal;
        }
        if (chMetrics.typeOplata == 2)
        {
            iSumOplata = iSumTotal;
            LOG.debug(infoMarker, "iSumOplata=iSumTotal = " + String.valueOf(iSumTotal));
        }

        LOG.debug(infoMarker, "iSumTotal = " + String.valueOf(iSumTotal));

        // Label for the card line: "Карта №" by default, "ЕТК: " when the card number has exactly
        // 16 characters after being cut to 20, and one space when there is no card number. The
        // 7-character cap leaves all three as they are, since "Карта №" is exactly 7 long.
        String nameOplata = "Карта №";
        String numCreditCard = chMetrics.numCreditCard;
        if (!numCreditCard.isEmpty())
        {
            if (numCreditCard.length() > 20)
            {
                numCreditCard = numCreditCard.substring(0, 20);
            }
            if (numCreditCard.length() == 16)
                nameOplata = "ЕТК: ";
        }
        else
        {
            nameOplata = " ";
        }
        if (!nameOplata.isEmpty() && nameOplata.length() > 7)
        {
            nameOplata = nameOplata.substring(0, 7);
        }

        // typeOplata 1: register 20 is read for the check sum, and the larger of that sum and
        // chMetrics.sumOplata is paid with TypeClose 0. With a check sum of 150.00, a sumOplata of
        // 200.00 is paid as 200.00, while 100.00 is raised to 150.00.
        if (chMetrics.typeOplata == 1)
        {
            LOG.debug(infoMarker, "typeOplata = нал " + String.valueOf(iSumOplata));

            if (fptrDriver.put_UserPassword("30") < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_RegisterNumber(20) < 0)
            {
                return checkError();
            }
            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }
            double sumCheck = fptrDriver.get_Summ();
            if (!(chMetrics.sumOplata < sumCheck)) sumCheck = chMetrics.sumOplata;
            if (fptrDriver.put_Summ(sumCheck) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_TypeClose(0) < 0)
            {
                return checkError();
            }
            if (fptrDriver.Payment() < 0)
            {
                return checkError();
            }
        }
        else if (chMetrics.typeOplata == 2)
        {
            // typeOplata 2: the card label and number are printed first, then the same register-20
            // read and larger-of rule as for typeOplata 1, paid with TypeClose 1.
            String strCur = nameOplata + " " + numCreditCard;
            try
            {
                resError = printOneLine(fptrDriver, strCur);
            }
            catch (Exception e)
            {
                return 68;
            }
            if (resError != 0)
            {
                return resError;
            }

            if (fptrDriver.put_UserPassword("30") < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_RegisterNumber(20) < 0)
            {
                return checkError();
            }
            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }
            double sumCheck = fptrDriver.get_Summ();
            double sumOplata = chMetrics.sumOplata;
            if (!(sumOplata < sumCheck)) sumCheck = sumOplata;
            if (fptrDriver.put_Summ(sumCheck) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_TypeClose(1) < 0)
            {
                return checkError();
            }
            if (fptrDriver.Payment() < 0)
            {
                return checkError();
            }
        }
        else if (chMetrics.typeOplata == 5)
        {
            // typeOplata 5: sumBeznal and sumNal together must cover iSumTotal in kopecks,
            // otherwise 56 is returned before anything is paid. Items totalling 1000.00 against
            // 600.00 plus 300.00 give 90000 < 100000 and return 56.
            int sumNal = (int)UtilHelper.rRoundTo(chMetrics.sumBeznal * 100, 0) + (int)UtilHelper.rRoundTo(chMetrics.sumNal * 100, 0);

            if (sumNal < iSumTotal)
            {
                return 56;
            }
            // The card line and the TypeClose 1 payment happen only for a sumBeznal above 0.001,
            // which ignores rounding noise; that payment always comes before the TypeClose 0 one.
            if (chMetrics.sumBeznal > 0.001)
            {
                String strCur = nameOplata + " " + numCreditCard;
                try
                {
                    resError = printOneLine(fptrDriver, strCur);
                }
                catch (Exception e)
                {
                    return 68;
                }
                if (resError != 0)
                {
                    return resError;
                }
            }

            if (fptrDriver.put_UserPassword("30") < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_RegisterNumber(20) < 0)
            {
                return checkError();
            }
            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }
            double sumCheck = fptrDriver.get_Summ();

            if (chMetrics.sumBeznal > 0.001)
            {
                if (fptrDriver.put_Summ(chMetrics.sumBeznal) < 0)
                {
                    return checkError();
                }

                if (fptrDriver.put_TypeClose(1) < 0)
                {
                    return checkError();
                }
                if (fptrDriver.Payment() < 0)
                {
                    return checkError();
                }
            }
            // A shortfall against the register sum is only logged; payment carries on.
            if((chMetrics.sumBeznal + chMetrics.sumNal) < sumCheck)
            {
                LOG.error(noteMarker,"Not enough sum to pay check! sumCheck = " + String.valueOf(sumCheck));
            }

            // The TypeClose 0 amount is the larger of sumNal and the remainder the device reports
            // after the first payment: remainder 50.00 with sumNal 70.00 pays 70.00, with sumNal
            // 30.00 it pays 50.00. Nothing is paid when that amount is 0.001 or less.
            double sumNalGotov = fptrDriver.get_Remainder();
            if (!(chMetrics.sumNal < sumNalGotov)) sumNalGotov = chMetrics.sumNal;
            if ( sumNalGotov > 0.001)
            {
                if (fptrDriver.put_Summ(sumNalGotov) < 0)
                {
                    return checkError();
                }

                if (fptrDriver.put_TypeClose(0) < 0)
                {
                    return checkError();
                }
                if (fptrDriver.Payment() < 0)
                {
                    return checkError();
                }
            }
        }

        LOG.debug(infoMarker, "printSaleCheck after oplata");

        // A non-empty eMailOrTel is written as tag 1008, string type 5, after payment and before
        // closing.
        if (!chMetrics.eMailOrTel.isEmpty())
        {
            LOG.debug(infoMarker, "emailOrTel = " + chMetrics.eMailOrTel);
            resError = writeTag(fptrDriver, 1008, 5, chMetrics.eMailOrTel);
            if (resError != 0)
            {
                return resError;
            }
        }

        LOG.debug(infoMarker, "before priznak agenta");
        // A positive check-level agent code writes tag 1057 followed by the agent details gathered
        // from the items.
        int iPrAgentaPoPrRasch = FfdAgentClass.getAgentCode(chMetrics.priznakAgenta1057);
        if (iPrAgentaPoPrRasch > 0)
        {
            LOG.debug(infoMarker, "priznakAg1057 = " + String.valueOf(iPrAgentaPoPrRasch));
            resError = writeAgentInfoToKkm(fptrDriver, iPrAgentaPoPrRasch, agentInfo);
            if (resError != 0)
            {
                return resError;
            }
        }

        LOG.debug(infoMarker, "before close check");

        if (fptrDriver.CloseCheck() < 0)
        {
            return checkError();
        }

        // The document number is read again after closing: from, say, 1041 to 1042 the check
        // counts as printed and its number and kopeck total are saved for the getters; any other
        // change returns 540, and an exception while reading returns 539.
        int numChKkmOld = fZ54docNumberBegin;
        try
        {
            resError = getSkvNumDoc();
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 539;
        }
        if (resError != 0)
        {
            return resError;
        }
        int numChKkmNew = fZ54docNumberBegin;
        if (numChKkmNew == (numChKkmOld + 1))
        {
            cassaChNum = numChKkmNew;

            sumChKkmInKop = iSumTotal;
            LOG.debug(infoMarker, "lastNumChAfter = " + String.valueOf(cassaChNum));
            LOG.debug(infoMarker, "lastSumChAfter = " + String.valueOf(sumChKkmInKop));
            return 0;
        }
        LOG.debug(infoMarker, "numCh Not + 1! numChKkmNew = " + String.valueOf(numChKkmNew));
        return 540;
    }

    /**
     * Parses one item line and calls prepareAgentInfo on it before returning, so agent fields can
     * be read straight from the result.
     */
    private XteTovarClass getTovarInfoFromXteLine (String strTek)
    {
        XteTovarClass xteLine;
        xteLine = new XteTovarClass();
        xteLine.getTovarXteParams(strTek);
        xteLine.prepareAgentInfo();
        return xteLine;
    }

    /**
     * Builds the CheckSostav whose prices, quantity, codeNGTov, department, name and discount
     * fields printSaleOrReturn uses.
     */
    private CheckSostav getTovParamsFromXte (XteTovarClass tovarPos)
    {
        CheckSostav curTov = new CheckSostav();
        curTov.getTovarParamsFromXte(tovarPos);
        return curTov;
    }

    private int getTovPodr (int inTovPodr)
    {
        int tovPodr = 1;
        if (inTovPodr > 16)
        {
            tovPodr = inTovPodr % 16;
        }
        if (tovPodr == 0)
        {
            tovPodr = tovPodr + 1;
        }
        return tovPodr;
    }

    /**
     * Builds an FfdAgentClass from the item's fields for writeAgentInfoToKkm.
     */
    private FfdAgentClass getAgentInfoFromTovar (XteTovarClass tovarPos)
    {
        FfdAgentClass agentInfo = new FfdAgentClass();
        agentInfo.getAgentInfoFromTovar(tovarPos);
        return agentInfo;
    }

    /**
     * Prints text that may exceed iLenStr: longer text is split by
     * UtilHelper.addStrokiByNumSimvStr and each piece printed as its own line, stopping at the
     * first failure; shorter text goes out as one line. An empty string prints nothing and returns
     * 0, unlike printText, which would print a space.
     */
    private int printLineOnPrinter (IFptr fptrDriver, String strChLine, int iLenStr)
    {
        if (strChLine.isEmpty())
        {
            return 0;
        }
        int resError = 0;
        if (strChLine.length() > iLenStr)
        {
            LOG.debug(infoMarker, "strChLine = " + strChLine);
            List<String> strArrayChLine = new ArrayList<String>();
            UtilHelper.addStrokiByNumSimvStr(strArrayChLine, strChLine, iLenStr);
            for (int i = 0; i < strArrayChLine.size(); i++)
            {
                strChLine = strArrayChLine.get(i);
                resError = printOneLine(fptrDriver, strChLine);
                if (resError != 0)
                {
                    return resError;
                }
            }
        }
        else
        {
            resError = printOneLine(fptrDriver, strChLine);
            if (resError != 0)
            {
                return resError;
            }
        }
        return 0;
    }

    /**
     * Alignment 0 and wrap mode 0, so printText cuts anything beyond numSimvStr.
     */
    private int printOneLine (IFptr fptrDriver, String inLineStr)
    {
        return printText(fptrDriver, inLineStr, 0, 0);
    }


    /**
     * Prints a type-10 free-text document, one element per line after the header, each split to
     * the line width. If p18PriznakAutoOtm equals "AutoOtmena" or needAutoOtmena is set, it prints
     * a cancellation block instead and returns -125; with the header value set this happens on the
     * first line, so none of the text is printed. At least one text line is required.
     */
    private int printTextDoc (IFptr fptrDriver, ArrayList<String> elmList,  String strAutoOtmene)
    {

        if (elmList.size() < 2)
        {
            LOG.debug(infoMarker, "type 10 report no lines");
            return ErrorsClass.BufferRepPust;
        }

        for (int i = 1; i < elmList.size(); i++)
        {
            if((strAutoOtmene.equals("AutoOtmena")) || (needAutoOtmena == true))
            {
                LOG.debug(infoMarker, "AutoOtmena");
                try
                {
                    int errNum = -125;
                    // The block is a star rule, the notice "Отмена печати оператором" framed with
                    // "!" to the line width, another star rule and three blank lines.
                    for (int j = 1; j <= 6; j++)
                    {
                        String strPrint = "";
                        switch(j)
                        {
                            case 1: {
                                strPrint = StringHelper.makeStringOnSimvol("*", numSimvStr);
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                            }
                                break;
                            case 2: {
                                strPrint = "Отмена печати оператором";
                                strPrint = UtilHelper.makeStrOnSimvolSimmetric("!", strPrint, "!", numSimvStr);
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                            }
                                break;
                            case 3: {
                                strPrint = StringHelper.makeStringOnSimvol("*", numSimvStr);
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                            }
                                break;
                            case 4: {
                                strPrint = " ";
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                            }
                                break;
                            case 5: {
                                strPrint = " ";
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                            }
                                break;
                            case 6: {
                                strPrint = " ";
                                errNum = printText(fptrDriver, strPrint, 0, 0);
                           }
                                break;
                        }
                        // On a failed line the result of checkError is returned rather than
                        // printText's own code.
                        if (errNum != 0)
                        {
                            return checkError();
                        }
                    }

                    return -125;
                }
                catch (Exception e)
                {
                    String strForLog = UtilHelper.exceptionStacktraceToString(e);
                    LOG.error(noteMarker, strForLog);
                    LOG.debug(infoMarker, "exception from type 10 sendBlock");
                    return 68;
                }
            }
            else
            {
                String strPrLn = elmList.get(i);
                int resPrintError = printLineOnPrinter(fptrDriver, strPrLn, numSimvStr);
                if (resPrintError != 0)
                {
                    return resPrintError;
                }
            }
        }
        return 0;
    }

    /**
     * Sends one line: Caption, TextWrap and Alignment are put first, then PrintString prints with
     * them. With intWrap 0 text longer than numSimvStr is cut, so 40 characters become 32 on a
     * 32-column printer; other wrap values send the text whole. An empty string becomes one space
     * so a blank line is still printed.
     */
    private int printText (IFptr fptrDriver, String lineStr, int iAliName, int intWrap)
    {
        LOG.debug(infoMarker, "printText = " + lineStr);
        if (!lineStr.isEmpty())
        {
            if (intWrap == 0)
            {
                if (lineStr.length() > numSimvStr)
                {
                    lineStr = lineStr.substring(0, numSimvStr);
                }
            }
        }
        else
        {
            lineStr = " ";
        }
        if (fptrDriver.put_Caption(lineStr) < 0)
        {
            return checkError();
        }

        if (fptrDriver.put_TextWrap(intWrap) < 0)
        {
            return checkError();
        }

        if (fptrDriver.put_Alignment(iAliName) < 0)
        {
            return checkError();
        }

        if (fptrDriver.PrintString() < 0)
        {
            return checkError();
        }
        return 0;
    }

    /**
     * Writes the item's agent code as tag 1222 with property type 2, in the
     * number-type-value-write order used by writeTag. An exception returns 599.
     */
    private int writeAgentPoPredmRasch (IFptr fptrDriver, int iPrAgentaPoPrRasch, XteTovarClass tovarPos)
    {
        LOG.debug(infoMarker, "writeAgentPoPredmRasch");
        try
        {
            if (fptrDriver.put_FiscalPropertyNumber(1222) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_FiscalPropertyType(2) < 0)
            {
                return checkError();
            }

            if (fptrDriver.put_FiscalPropertyValue(String.valueOf(iPrAgentaPoPrRasch)) < 0)
            {
                return checkError();
            }

            if (fptrDriver.WriteFiscalProperty() < 0)
            {
                return checkError();
            }
            LOG.debug(infoMarker, "iPrAgentaPoPrRasch 1222 write good");
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 599;
        }

        return 0;
    }

    /**
     * Writes tag 1226 as a string (type 5) with p25InnPostav1226 when that field is non-empty;
     * otherwise it returns 0 without calling the driver. An exception returns 601.
     */
    private int writePostPoPredmRasch (IFptr fptrDriver, XteTovarClass tovarPos)
    {

        LOG.debug(infoMarker, "writePostPoPredmRasch");
        if (!tovarPos.p25InnPostav1226.isEmpty())
        {

            try
            {
                if (fptrDriver.put_FiscalPropertyNumber(1226) < 0)
                {
                    return checkError();
                }

                if (fptrDriver.put_FiscalPropertyType(5) < 0)
                {
                    return checkError();
                }

                if (fptrDriver.put_FiscalPropertyValue(tovarPos.p25InnPostav1226) < 0)
                {
                    return checkError();
                }

                if (fptrDriver.WriteFiscalProperty() < 0)
                {
                    return checkError();
                }
                LOG.debug(infoMarker, "writePostPoPredmRasch 1226 write good");
            }
            catch (Exception e)
            {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                return 601;
            }
        }

        return 0;

    }

    /**
     * Chooses the TextWrap mode for the next position from p15NeedPerenos and p16NeedPerenosWords:
     * "1" and "1" give 1, "1" and any other non-empty value give 2, and every other combination,
     * including empty fields, gives 0. Each double negation has the same result as the plain
     * isEmpty or equals test.
     */
    private int setPerenosParams (IFptr fptrDriver, XteTovarClass tovarPos)
    {

        if (!tovarPos.p15NeedPerenos.isEmpty() != false)
        {
            if (tovarPos.p15NeedPerenos.equals("1") != false)
            {
                if (!tovarPos.p16NeedPerenosWords.isEmpty() != false)
                {
                    if (tovarPos.p16NeedPerenosWords.equals("1") != false)
                    {
                        if (fptrDriver.put_TextWrap(1) < 0)
                        {
                            return checkError();
                        }
                    }
                    else if (fptrDriver.put_TextWrap(2) < 0)
                    {
                        return checkError();
                    }
                }
                else
                {
                    if (fptrDriver.put_TextWrap(0) < 0)
                    {
                        return checkError();
                    }
                }
            }
            else
            {
                if (fptrDriver.put_TextWrap(0) < 0)
                {
                    return checkError();
                }
            }
        }
        else
        {
            if (fptrDriver.put_TextWrap(0) < 0)
            {
                return checkError();
            }
        }

        return 0;

    }

    /**
     * Prints up to three discount lines for one item, each skipped when its amount is 0.009 or
     * less: the percent discount, the ruble discount, and priceTov with the per-unit and total
     * discount. Amounts are formatted with Locale.US before makeDelimiterTochka runs; the default
     * locale is used only in log text.
     */
    private int printSkidkaTovInfo (IFptr fptrDriver, CheckSostav curTovar, int iQuant)
    {
        double dDiffOnTovar = curTovar.priceTov - curTovar.realPriceSTov;

        if (curTovar.skidkaPrTov > 0.009)
        {
            String dSk = String.format(Locale.getDefault(), "%.2f", curTovar.skidkaPrTov);

            LOG.debug(infoMarker, "printLine skidkaPrTov = " + dSk);

            // The percent shown is the smaller of skidkaPrTov and the percent actually given:
            // priceTov 200.00 against realPriceSTov 180.00 gives 10.00, so a skidkaPrTov of 5
            // prints 5.00%. A zero priceTov leaves the computed percent at 0.
            double curPrSk = 0;
            if (curTovar.priceTov > 0)
            {
                curPrSk = UtilHelper.rRoundTo((dDiffOnTovar * 100) / curTovar.priceTov, 2);
            }
            if (curPrSk > curTovar.skidkaPrTov)
            {
                curPrSk = curTovar.skidkaPrTov;
                String curS = String.format(Locale.getDefault(), "%.2f", curTovar.skidkaPrTov);
                LOG.debug(infoMarker, "printLine curPrSk > curTovar.skidkaPrTov = " + curS);
            }

            String strPercent = "Скидка на товар :";
            String strVCh = String.format(Locale.US, "%.2f", curPrSk);
            strVCh = UtilHelper.makeDelimiterTochka(strVCh) + "%";
            strPercent = StringHelper.makeFullStrOnProbelAndLeftRight(strPercent, strVCh, numSimvStr);
            int errNum = printLineOnPrinter(fptrDriver, strPercent, numSimvStr);
            if (errNum != 0)
            {
                return errNum;
            }
        }

        if (curTovar.skidkaRubTov > 0.009)
        {
            String dSk = String.format(Locale.getDefault(), "%.2f", curTovar.skidkaRubTov);

            LOG.debug(infoMarker, "printLine skidkaRubTov = " + dSk);

            // The ruble amount shown is likewise capped by the real per-unit gap: skidkaRubTov
            // 30.00 against a gap of 20.00 prints 20.00.
            double curPrSk = curTovar.skidkaRubTov;
            if (curTovar.skidkaRubTov > dDiffOnTovar)
            {
                curPrSk = dDiffOnTovar;

                String curS = String.format(Locale.getDefault(), "%.2f", dDiffOnTovar);


                LOG.debug(infoMarker, "printLine skidkaRubTov > dSkidkaOnPos = " + curS);
            }

            String strPercent = "Скидка на товар: ";
            String strVCh = String.format(Locale.US, "%.2f", curPrSk);
            strVCh = UtilHelper.makeDelimiterTochka(strVCh);
            strPercent = StringHelper.makeFullStrOnProbelAndLeftRight(strPercent, strVCh, numSimvStr);
            int errNum = printLineOnPrinter(fptrDriver, strPercent, numSimvStr);
            if (errNum != 0)
            {
                return errNum;
            }
        }

        if (dDiffOnTovar > 0.009)
        {
            double dSkidkaOnPos = UtilHelper.rRoundTo(curTovar.kolvoTov * dDiffOnTovar, 2);
            String strPos = "Цена: ";
            String curS = String.format(Locale.US, "%.2f", curTovar.priceTov);
            curS = UtilHelper.makeDelimiterTochka(curS);
            strPos = strPos + curS;

            // iQuant 1000 means a quantity of exactly 1.000, where the per-unit discount is the
            // whole discount and no total is added.
            if (iQuant != 1000)
            {
                strPos = strPos + " Ск. за ед.: ";
                curS = String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dDiffOnTovar, 2));
                curS = UtilHelper.makeDelimiterTochka(curS);
                strPos = strPos + curS + " Скидка: ";
                curS = String.format(Locale.US, "%.2f", dSkidkaOnPos);
                curS = UtilHelper.makeDelimiterTochka(curS);
                strPos = strPos + curS;
            }
            else
            {
                strPos = strPos + " Скидка за ед.: ";
                curS = String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dDiffOnTovar, 2));
                curS = UtilHelper.makeDelimiterTochka(curS);
                strPos = strPos + curS;
            }

            // The labels "Цена: ", " Ск. за ед.: " and " Скидка: " already take 28 characters, so
            // on a 32-column line the multi-unit form almost always exceeds the width and is
            // rebuilt as two or three lines, each laid out with makeFullStrOnProbelAndLeftRight.
            if (strPos.length() > numSimvStr)
            {
                strPos = "Цена: ";
                curS = String.format(Locale.US, "%.2f", curTovar.priceTov);
                curS = UtilHelper.makeDelimiterTochka(curS);
                strPos = StringHelper.makeFullStrOnProbelAndLeftRight(strPos, curS, numSimvStr);
                int errNum = printLineOnPrinter(fptrDriver, strPos, numSimvStr);
                if (errNum != 0)
                {
                    return errNum;
                }

                strPos = "Скидка за ед.: ";
                curS = String.format(Locale.US, "%.2f", UtilHelper.rRoundTo(dDiffOnTovar, 2));
                curS = UtilHelper.makeDelimiterTochka(curS);
                strPos = StringHelper.makeFullStrOnProbelAndLeftRight(strPos, curS, numSimvStr);
                errNum = printLineOnPrinter(fptrDriver, strPos, numSimvStr);
                if (errNum != 0)
                {
                    return errNum;
                }

                if (iQuant != 1000)
                {
                    strPos = "Скидка всего: ";
                    curS = String.format(Locale.US, "%.2f", dSkidkaOnPos);
                    curS = UtilHelper.makeDelimiterTochka(curS);
                    strPos = StringHelper.makeFullStrOnProbelAndLeftRight(strPos, curS, numSimvStr);
                    errNum = printLineOnPrinter(fptrDriver, strPos, numSimvStr);
                    if (errNum != 0)
                    {
                        return errNum;
                    }
                }
            }
            else
            {
                int errNum = printLineOnPrinter(fptrDriver, strPos, numSimvStr);
                if (errNum != 0)
                {
                    return errNum;
                }
            }
        }


        return 0;

    }

    /**
     * Prints the check-level discount summary after the items: percent, ruble and total lines,
     * each only above 0.009, followed by a star rule if any was printed. It depends on sumSkTotal
     * and sumTov accumulated by printSaleOrReturn.
     */
    private int printSkidkaOnCheckInfo (IFptr fptrDriver, MetricsKkmClass chMetrics)
    {
        int resError = 0;
        boolean needPrintStr = false;
        if (chMetrics.skPrNaCheck > 0.009)
        {
            String dSk = String.format(Locale.getDefault(), "%.2f", chMetrics.skPrNaCheck);

            LOG.debug(infoMarker, "printLine dPrSkidki = " + dSk);

            // The stated check percent is lowered to what the items really received: sumTov
            // 1000.00 with sumSkTotal 50.00 gives 5.00, so a stated 7 prints as 5.00%. The lowered
            // value is written back into chMetrics.
            double dRealPrSk = UtilHelper.rRoundTo((chMetrics.sumSkTotal * 100) / chMetrics.sumTov, 2);
            if (chMetrics.skPrNaCheck > dRealPrSk)
            {
                String curSdRealPrSk = String.format(Locale.getDefault(), "%.2f", dRealPrSk);
                LOG.debug(infoMarker, "dPrSkidki > dRealPrSk = " + curSdRealPrSk);
                chMetrics.skPrNaCheck = dRealPrSk;
            }
            String strPercent = "Скидка % на чек:";
            String strVCh = String.format(Locale.US, "%.2f", chMetrics.skPrNaCheck);
            strVCh = UtilHelper.makeDelimiterTochka(strVCh) + "%";
            strPercent = StringHelper.makeFullStrOnProbelAndLeftRight(strPercent, strVCh, numSimvStr);

            resError = printLineOnPrinter(fptrDriver, strPercent, numSimvStr);
            if (resError != 0)
            {
                return resError;
            }
            needPrintStr = true;
        }

        if (chMetrics.skRubNaCheck > 0.009)
        {
            String dRubSk = String.format(Locale.getDefault(), "%.2f", chMetrics.skRubNaCheck);

            LOG.debug(infoMarker, "printLine dRubSkidka = " + dRubSk);

            String strPercent = "Скидка суммовая на чек: ";
            String strVCh = String.format(Locale.US, "%.2f", chMetrics.skRubNaCheck);
            strVCh = UtilHelper.makeDelimiterTochka(strVCh);
            strPercent = StringHelper.makeFullStrOnProbelAndLeftRight(strPercent, strVCh, numSimvStr);

            resError = printLineOnPrinter(fptrDriver, strPercent, numSimvStr);
            if (resError != 0)
            {
                return resError;
            }
            needPrintStr = true;
        }

        if (chMetrics.sumSkTotal > 0.009)
        {
            String strSumAll = "Общая сумма скидки: ";
            String strVCh = String.format(Locale.US, "%.2f", chMetrics.sumSkTotal);
            strVCh = UtilHelper.makeDelimiterTochka(strVCh);
            strSumAll = StringHelper.makeFullStrOnProbelAndLeftRight(strSumAll, strVCh, numSimvStr);

            resError = printLineOnPrinter(fptrDriver, strSumAll, numSimvStr);
            if (resError != 0)
            {
                return resError;
            }
            needPrintStr = true;
        }

        if (needPrintStr == true)
        {
            String strCurCh = "*";
            String resStrBallance = UtilHelper.makeStrOnSimvol(strCurCh, numSimvStr);

            resError = printLineOnPrinter(fptrDriver, resStrBallance, numSimvStr);
            if (resError != 0)
            {
                return resError;
            }
        }

        return 0;

    }

    /**
     * Writes tag 1057 with the agent code as property type 1, then, when agentInfo is present,
     * each non-empty agent field as a string tag in the order shown; a null agentInfo writes 1057
     * only. Every tag has its own error number, 536 for 1057 and 603 to 612 for the rest, returned
     * both when writeTag reports failure and when it throws, so the driver's own code is not
     * passed on.
     */
    private int writeAgentInfoToKkm (IFptr fptrDriver, int iPrAgentaPoPrRasch, FfdAgentClass agentInfo)
    {

        LOG.debug(infoMarker, "writeAgentInfoToKkm");

        try
        {
            if (writeTag(fptrDriver, 1057, 1, String.valueOf(iPrAgentaPoPrRasch)) != 0) return 536;
            LOG.debug(infoMarker, "writeAgentInfoToKkm 1057 good");
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 536;
        }
        if (agentInfo != null)
        {
            LOG.debug(infoMarker, "writeAgentInfoToKkm agentInfo not null");

            if (!agentInfo.ffd_1044_PayingAgentOperation.isEmpty())
            {

                try
                {
                    if (writeTag(fptrDriver, 1044, 5, agentInfo.ffd_1044_PayingAgentOperation) != 0) return 612;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 612;
                }
            }

            if (!agentInfo.ffd_1073_PayingAgentPhone.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1073, 5, agentInfo.ffd_1073_PayingAgentPhone) != 0) return 611;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 611;
                }
            }

            if (!agentInfo.ffd_1074_ReceivePaymentsOperatorPhone.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1074, 5, agentInfo.ffd_1074_ReceivePaymentsOperatorPhone) != 0) return 610;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 610;
                }
            }

            if (!agentInfo.ffd_1075_MoneyTransferOperatorPhone.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1075, 5, agentInfo.ffd_1075_MoneyTransferOperatorPhone) != 0) return 609;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 609;
                }
            }

            if (!agentInfo.ffd_1026_MoneyTransferOperatorName.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1026, 5, agentInfo.ffd_1026_MoneyTransferOperatorName) != 0) return 608;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 608;
                }
            }

            if (!agentInfo.ffd_1005_MoneyTransferOperatorAddress.isEmpty())
            {

                try
                {
                    if (writeTag(fptrDriver, 1005, 5, agentInfo.ffd_1005_MoneyTransferOperatorAddress) != 0) return 607;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 607;
                }
            }
            if (!agentInfo.ffd_1016_MoneyTransferOperatorINN.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1016, 5, agentInfo.ffd_1016_MoneyTransferOperatorINN) != 0) return 606;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 606;
                }
            }
            if (!agentInfo.ffd_1226_InnPostav.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1226, 5, agentInfo.ffd_1226_InnPostav) != 0) return 603;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 603;
                }
            }
            if (!agentInfo.ffd_1225_NaimPostav.isEmpty())
            {
                try
                {
                    if (writeTag(fptrDriver, 1225, 5, agentInfo.ffd_1225_NaimPostav) != 0) return 604;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 604;
                }
            }
            if (!agentInfo.ffd_1171_TelPostav.isEmpty())
            {

                try
                {
                    if (writeTag(fptrDriver, 1171, 5, agentInfo.ffd_1171_TelPostav) != 0) return 605;
                }
                catch (Exception e)
                {
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    return 605;
                }
            }
        }
        else
        {
            LOG.debug(infoMarker, "writeAgentInfoToKkm agentInfo = null");
        }
        return 0;

    }

    /**
     * Writes one fiscal tag: number, property type, value, then WriteFiscalProperty. tagType 0 to
     * 5 goes to put_FiscalPropertyType unchanged; any other value skips that call, leaving the
     * type from the previous write. Callers here use type 1 for 1057 and 1173, 4 for 1178 and 5
     * for text tags. Driver failures return the mapped code, exceptions 617.
     */
    private int writeTag (IFptr fptrDriver, int tagNum, int tagType, String tagVal)
    {
        LOG.debug(infoMarker, "writeAgentPoPredmRasch");
        try
        {
            if (fptrDriver.put_FiscalPropertyNumber(tagNum) < 0)
            {
                return checkError();
            }

            switch (tagType)
            {
                case 0:
                    if (fptrDriver.put_FiscalPropertyType(0) < 0)
                    {
                        return checkError();
                    }
                    break;
                case 1:
                    if (fptrDriver.put_FiscalPropertyType(1) < 0)
                    {
                        return checkError();
                    }
                    break;
                case 2:
                    if (fptrDriver.put_FiscalPropertyType(2) < 0)
                    {
                        return checkError();
                    }
                    break;
                case 3:
                    if (fptrDriver.put_FiscalPropertyType(3) < 0)
                    {
                        return checkError();
                    }
                    break;
                case 4:
                    if (fptrDriver.put_FiscalPropertyType(4) < 0)
                    {
                        return checkError();
                    }
                    break;
                case 5:
                    if (fptrDriver.put_FiscalPropertyType(5) < 0)
                    {
                        return checkError();
                    }
                    break;
            }

            if (fptrDriver.put_FiscalPropertyValue(tagVal) < 0)
            {
                return checkError();
            }

            if (fptrDriver.WriteFiscalProperty() < 0)
            {
                return checkError();
            }
            LOG.debug(infoMarker, "writeTag good. tag = " + String.valueOf(tagNum));
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 617;
        }

        return 0;

    }

    /**
     * Reads register 44 and stores its get_Count value in fz54docnumber for
     * get_Atol54fz54docnumber. The field is zeroed first, so any failure leaves 0; an exception
     * returns 615.
     */
    private int getNepDoc (IFptr fptrDriver)
    {
        fz54docnumber = 0;
        try
        {
            if (fptrDriver.put_UserPassword("30") < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_RegisterNumber(44) < 0)
            {
                return checkError();
            }
            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }
            fz54docnumber = fptrDriver.get_Count();
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 615;
        }
        return 0;

    }

    /**
     * Reads register 45 and formats its date and time with DateHelper types 2 and 6 into
     * fz54dateFirstDoc. The field starts as "нет информации" and keeps that text if any step
     * fails; a timestamp containing "1999" is replaced by "все документы отправлены". Register
     * errors return mapped codes or 616, formatting errors 511.
     */
    private int getDateFirstNepDoc (IFptr fptrDriver)
    {
        String timeStampDate;
        String timeStampTime;

        fz54dateFirstDoc = "нет информации";
        try
        {
            if (fptrDriver.put_UserPassword("30") < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_RegisterNumber(45) < 0)
            {
                return checkError();
            }
            if (fptrDriver.GetRegister() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 616;
        }
        try
        {
            timeStampDate = DateHelper.getDateStringOnTypeAndDate(2, fptrDriver.get_Date());
        }
        catch (Exception e)
        {
            return 511;
        }
        try
        {
            timeStampDate = timeStampDate + " ";
            timeStampTime = DateHelper.getDateStringOnTypeAndDate(6, fptrDriver.get_Time());
        }
        catch (Exception e)
        {
            return 511;
        }
        try
        {
            timeStampTime = timeStampDate + timeStampTime;
            if (timeStampTime.contains("1999"))
            {
                fz54dateFirstDoc = "все документы отправлены";
            }
            else
                fz54dateFirstDoc = timeStampTime;

        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 616;
        }
        return 0;

    }

    /**
     * A document number of 0 is rejected with 596 before the device is touched; an exception from
     * Report returns 597.
     */
    private int getChFnByDocNum (IFptr fptrDriver, int docFnNum)
    {
        LOG.debug(infoMarker, "запрос из ФН по номеру ФД #ФД = " + String.valueOf(docFnNum));
        if (docFnNum == 0)
        {
            return 596;
        }
        // Копия документа печатается отчётом из ФН по номеру ФД в режиме отчётов без гашения.
        if (fptrDriver.put_UserPassword("30") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(2) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_DocNumber(docFnNum) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_ReportType(Fptr.REPORT_FN_DOC_BY_NUMBER) < 0)
        {
            return checkError();
        }
        try
        {
            if (fptrDriver.Report() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 597;
        }
        return 0;

    }

    /**
     * Maps codeNG values to the number for put_TaxNumber: 0 to 1, 1 to 2, 2 to 3, 3 to 5, 4 to 6
     * and 5 to 4; any other value gives 0.
     */
    private int getNGKkmOnCodeNG (int codeNG)
    {
        int ngKkm = 0;
        if (codeNG == 0)
            ngKkm = 1;
        else if (codeNG == 1)
            ngKkm = 2;
        else if (codeNG == 2)
            ngKkm = 3;
        else if (codeNG == 3)
            ngKkm = 5;
        else if (codeNG == 4)
            ngKkm = 6;
        else if (codeNG == 5)
            ngKkm = 4;
        return ngKkm;
    }

    private int getTaxType (int iNG)
    {
        int taxType = iNG;
        if (iNG < 0)
            taxType = -1;
        if (iNG > 5)
            taxType = 0;
        return taxType;
    }

    /**
     * Чек коррекции: тип 37 - CheckType 7, 38 - CheckType 8, как в printSaleOrReturn. Основание
     * коррекции пишется тегами 1173, 1177-1179, одна позиция на всю сумму, затем оплата безналом
     * и наличными. Номер документа после CloseCheck должен вырасти ровно на 1.
     */
    private int printChCorrection (IFptr fptrDriver, MetricsKkmClass chMetrics)
    {
        LOG.debug(infoMarker, "printChCorrection type = " + String.valueOf(chMetrics.typeCheka));

        // sumBeznal, sumAvans, sumKredit and sumVstrPredst are paid together as one TypeClose 1
        // payment, sumNal separately. With sumNal 100.00, sumBeznal 50.00 and sumAvans 25.00,
        // iSumNal is 10000, iSumBeznal 7500 and the single position is 175.00.
        int iSumNal = (int)UtilHelper.rRoundTo(chMetrics.sumNal * 100, 0);
        int iSumBeznal = (int)UtilHelper.rRoundTo((chMetrics.sumBeznal + chMetrics.sumAvans + chMetrics.sumKredit + chMetrics.sumVstrPredst) * 100, 0);
        int iSumTotal = iSumNal + iSumBeznal;
        LOG.debug(infoMarker, "Korr sumKorrItog = " + String.valueOf(iSumTotal));

        if (fptrDriver.put_UserPassword(String.valueOf(chMetrics.numCassira)) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Mode(1) < 0)
        {
            return checkError();
        }
        if (fptrDriver.SetMode() < 0)
        {
            return checkError();
        }
        if (fptrDriver.NewDocument() < 0)
        {
            return checkError();
        }
        int iCheckType = (chMetrics.typeCheka == 37) ? 7 : 8;
        if (fptrDriver.put_CheckType(iCheckType) < 0)
        {
            return checkError();
        }
        try
        {
            if (fptrDriver.OpenCheck() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 560;
        }

        // As in printSaleOrReturn, the number read after OpenCheck is the baseline for the test
        // after CloseCheck.
        int resError = getSkvNumDoc();
        if (resError != 0)
        {
            return resError;
        }

        // Тип коррекции 1 - по предписанию (с датой из заголовка), иначе самостоятельно на текущую дату.
        long correctionBaseDate = System.currentTimeMillis() / 1000L;
        // Tag 1178 carries Unix seconds: the current time by default, or the value
        // DateHelper.getCorrectionBaseDate derives from dateCorrection when typeCorrection is 1
        // and a date is present.
        int correctionTypeRek = 0;
        String typeCorrectionDescr = "Самостоятельно";
        if (chMetrics.typeCorrection == 1)
        {
            correctionTypeRek = 1;
            typeCorrectionDescr = "Коррекция по предписанию";
            if (!chMetrics.dateCorrection.isEmpty())
            {
                correctionBaseDate = DateHelper.getCorrectionBaseDate(chMetrics.dateCorrection);
            }
        }
        // A failure writing 1173 returns writeTag's own code, while failures on 1177, 1178 and
        // 1179 are reported as 561, 562 and 563.
        resError = writeTag(fptrDriver, 1173, 1, String.valueOf(correctionTypeRek));
        if (resError != 0)
        {
            return resError;
        }
        resError = writeTag(fptrDriver, 1177, 5, typeCorrectionDescr);
        if (resError != 0)
        {
            return 561;
        }
        resError = writeTag(fptrDriver, 1178, 4, String.valueOf(correctionBaseDate));
        if (resError != 0)
        {
            return 562;
        }
        // Tag 1179 is written only when numDocCorrection is non-empty, as "Номер предписания "
        // followed by that number.
        if (!chMetrics.numDocCorrection.isEmpty())
        {
            resError = writeTag(fptrDriver, 1179, 5, "Номер предписания " + chMetrics.numDocCorrection);
            if (resError != 0)
            {
                return 563;
            }
        }

        // One position named "Коррекция" with quantity 1, price and sum equal to the whole total,
        // and tax number getNGKkmOnCodeNG(5), which is 4.
        if (fptrDriver.put_Name("Коррекция") < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Price(iSumTotal / 100.0) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_Quantity(1) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_PositionSum(iSumTotal / 100.0) < 0)
        {
            return checkError();
        }
        if (fptrDriver.put_TaxNumber(getNGKkmOnCodeNG(5)) < 0)
        {
            return checkError();
        }
        if (fptrDriver.Registration() < 0)
        {
            return checkError();
        }

        // Безнал первым (TypeClose 1), затем наличные (TypeClose 0), как при смешанной оплате.
        if (iSumBeznal > 0)
        {
            if (fptrDriver.put_Summ(iSumBeznal / 100.0) < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_TypeClose(1) < 0)
            {
                return checkError();
            }
            if (fptrDriver.Payment() < 0)
            {
                return checkError();
            }
        }
        // A zero part is skipped, so a correction with only sumNal makes a single payment.
        if (iSumNal > 0)
        {
            if (fptrDriver.put_Summ(iSumNal / 100.0) < 0)
            {
                return checkError();
            }
            if (fptrDriver.put_TypeClose(0) < 0)
            {
                return checkError();
            }
            if (fptrDriver.Payment() < 0)
            {
                return checkError();
            }
        }

        try
        {
            if (fptrDriver.CloseCheck() < 0)
            {
                return checkError();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return 613;
        }

        // If the document number went from 1041 to 1042, the number and kopeck total are saved for
        // the getters; any other change returns 540.
        int numChKkmOld = fZ54docNumberBegin;
        resError = getSkvNumDoc();
        if (resError != 0)
        {
            return resError;
        }
        if (fZ54docNumberBegin == (numChKkmOld + 1))
        {
            cassaChNum = fZ54docNumberBegin;
            sumChKkmInKop = iSumTotal;
            LOG.debug(infoMarker, "lastNumChAfter = " + String.valueOf(cassaChNum));
            return 0;
        }
        LOG.debug(infoMarker, "numCh Not + 1! numChKkmNew = " + String.valueOf(fZ54docNumberBegin));
        return 540;

    }

}
