/*
 * Wraps a card payment terminal for an Android app and also keeps the app's log, receipt and
 * response-code folders on external storage. One process-wide instance holds the preferences, the
 * receipt storage and the two listeners, which must be fetched by getServicesInstance before any
 * service, connection or transaction call. Static helpers build a UserAuth request in a shared
 * static field, and the caller reads it back through getUserAuth and passes it to
 * startTransaction. startLog stops earlier logcat capture, then rotates the folders: old day
 * folders are zipped, expired entries are deleted, and three new logcat processes write into
 * today's folder.
 */
package ru.ixrovo.jarcus2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;
import com.ru.ingenico.jarcus2.TeliumSWType;
import com.ru.ingenico.jarcus2.UserAuth;
import com.ru.ingenico.jarcus2.android.ArcusServiceNotStartedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.ixrovo.jarcus2.listeners.ArcusListener;
import ru.ixrovo.jarcus2.listeners.PclListener;
import ru.ixrovo.jarcus2.misc.Prefs;
import ru.ixrovo.jarcus2.misc.RcRes;
import ru.ixrovo.jarcus2.misc.Storage;

public class Cashbox {
    public static final String VERSION = "Cashbox 7 v.3.3.1";


    private static final String SEPARATOR = File.separator;
    private static final String RCPT_FOLDER_NAME = "up_ppReceipts";
    /**
     * Computed once when the class loads, from the external storage root. commonLogStaff builds
     * per-package receipt and response-code folders under it, and the Storage instances are
     * created with it.
     */
    private static final String RCPT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + SEPARATOR + RCPT_FOLDER_NAME;
    private static final String LOGS_FOLDER_NAME = "up_ppLogs";
    private static final String LOGS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + SEPARATOR + LOGS_FOLDER_NAME;
    /**
     * The same pattern names each day's log folder and lets zipOldFolders recognise today's
     * folder, so both uses must keep one format or today's live folder would be zipped and
     * deleted.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss.SSS", Locale.ENGLISH);
    /**
     * Set only by startLog. It is used in the log and receipt folder paths and as the tag in the
     * third logcat filter, and it stays empty until startLog is called.
     */
    private static String packageName = "";
    
    /**
     * These prefixes are only handed out through the static getters below; getIngenicoDeviceMac
     * matches paired devices by name, not by these values.
     */
    private static final String INGENICO_MAC1 = "54:7F:54";
    private static final String INGENICO_MAC2 = "00:7F:54";
    private static final String INGENICO_MAC3 = "00:03:81";
    private static final String INGENICO_MAC4 = "F8:43:60";
    private static final String INGENICO_MAC5 = "54:E1:40";
    
    public static final String RCPT_TRANSFER = "rcpt_transfer";

    private String deviceName = "";
    private String deviceMac = "";
    /**
     * Prefs keeps the port, the last connected MAC and the dialog settings. storage1 is the
     * receipt Storage, so the two fields must not be mixed up.
     */
    private Prefs storage;

    private PclUtilities pclUtils;
    private Storage storage1;
    private PclListener pclListener;
    private ArcusListener arcusListener;
    private Context appContext;
    /**
     * The single instance that getInstance creates on its first call and keeps for the life of the
     * process.
     */
    private static Cashbox cashbox;

    private static final String up_ops= "up_ops.cfg";

    public static final int OPERATION_PURCHASE = 1;
    public static final int OPERATION_PAYMENT = 10;
    public static final int OPERATION_CANCEL = 4;
    public static final int OPERATION_CLOSE_DAY = 211;
    public static final int OPERATION_LOAD_PARAMS = 212;
    public static final int OPERATION_LOAD_TMS = 302;


  //------------------------- КОНСТРУКТОРЫ И ЭКЗЕМПЛЯРЫ --------------------------------------
    private Cashbox(Activity activity, Context context, String pinPadName, int portNumber) {

Log.i("Cashbox", "-------------------------");
        appContext = context;
        // deviceName starts empty, so any non-empty pinPadName is stored. getIngenicoDeviceMac
        // later uses it as a prefix for Bluetooth device names.
        if(!deviceName.equals(pinPadName)){
            setDeviceName(pinPadName);
        }
        storage = new Prefs(activity);
        // The port is kept only in Prefs. getServicesInstance and initArcusServices read it back
        // from there, so it must be saved before either runs.
        storage.setPclPort(portNumber);

        storage1 = Storage.getInstance(RCPT_PATH, context.getPackageName());

Log.i("Cashbox", "PinPadName: " + pinPadName);
Log.i("Cashbox", "PinPadPort: " + portNumber);
    }

    /**
     * Shared by every operation builder. Each builder replaces it with a new object, so only the
     * most recent request is kept.
     */
    private static UserAuth userAuth;

    /**
     * An instance method that returns the static request, so it returns whatever the last
     * generateOp or operation call built, whichever thread made it.
     */
    public UserAuth getUserAuth() {
        return userAuth;
    }

    /**
     * The first call's arguments create the instance. Later calls return that same object and
     * their activity, context, name and port are ignored, so a new pin pad name has to go through
     * setDeviceName instead.
     */
    public static Cashbox getInstance(Activity activity, Context context, String pinPadName, int portNumber) {
        if (cashbox == null) {
            synchronized (Cashbox.class) {
                if (cashbox == null) {
                    cashbox = new Cashbox(activity, context, pinPadName, portNumber);
                }
            }
        }
        return cashbox;
    }



    /**
     * Рекурсивно удаляет директорию со всеми поддиректориями и файлами
     * @param file директория или файл для удаления
     */
    private static void deleteFolder(File file) {
        // Если это директория, удаляем все, что в ней находится
        if (file.isDirectory()) {
            // Children are removed first because File.delete only removes a directory once it is
            // empty; the recursion leaves the parent empty by the time its own delete runs.
            for (File child : file.listFiles()) {
                deleteFolder(child);
            }
        }

        // Удаляем этот файл или пустую директорию
        file.delete();
    }



    /**
     * Zips file or directory at a path into a zip file
     * @param readPath - path to file or directory which needs to be zipped
     * @param writePath - path to zip file which needs to be created
     * @return true if all is ok or false askew */
    private static boolean zipAtPath(String readPath, String writePath) {

        // Any exception while opening, reading or writing turns the result into false.
        // zipOldFolders then keeps the source folder instead of deleting it.
        boolean success = true;
        File in = new File(readPath);
        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(writePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (!in.isDirectory()) {
                byte data[] = new byte[2048];
                FileInputStream fi = new FileInputStream(readPath);
                origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry;
                StringBuilder subFolders = new StringBuilder(readPath);
                // Keeps the text from the last separator onward, so the entry name still starts
                // with it: "/a/b/file.log" becomes "/file.log".
                subFolders.delete(0, subFolders.lastIndexOf(SEPARATOR));
                entry = new ZipEntry(subFolders.toString());
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } else {
                // Cutting the parent path plus its separator keeps the folder's own name inside
                // the archive. Zipping "/x/logs/day" stores "/x/logs/day/a.log" as "day/a.log".
                zipSubFolder(out, in, in.getParent().length() + 1);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Zips a subfolder
     * @param out ZipOutputStream out
     * @param folder current folder needs to be zipped
     * @param basePathLength the number of characters which needs to be deleted from path. It is needed to avoid recursing file path in zip file.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        int BUFFER_SIZE = 2048;

        // The same basePathLength is passed down the recursion, so nested files keep their full
        // path below the zipped folder's parent: "day/sub/b.log", not "sub/b.log".
        File[] fileList = folder.listFiles();
        BufferedInputStream origin;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER_SIZE];
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }



    /**
     * Zip all folders in a folder except folder with the today date
     * @param folderPath - parent folder from which folders will be zipped
     * @param date - will be used to get the today date
     * @return true if folders were zipped and deleted successfully */
    private static boolean zipOldFolders(String folderPath, Date date) {
        boolean success = true;
        // The separator is added so the zip and source paths below can be formed by plain
        // concatenation; the listing call strips it off again.
        folderPath += SEPARATOR;
        String currentFolderName = dateFormat.format(date);
        File[] files = new File(folderPath.substring(0, folderPath.length() - 1)).listFiles();

        if (files != null && files.length != 0) {
            for (File file : files) {
                String zipFolderName = file.getName();
                // Only directories are zipped, so zips left by earlier runs are skipped. Today's
                // folder is spared because logs are still being written into it.
                if (file.isDirectory() && !zipFolderName.equals(currentFolderName)) {
                    // Each folder X becomes the sibling file "X.zip" in the same parent folder.
                    boolean successZipping = zipAtPath(folderPath + zipFolderName, folderPath + zipFolderName + ".zip");
                    // The result is true only if every folder zipped. A folder is deleted only
                    // after its own zip succeeded, so a failure leaves that folder in place.
                    success &= successZipping;
                    if (successZipping) {
                        deleteFolder(file);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Удаляет папки, которые содержат данные больше 10ти дней назад
     * @param folderPath - путь к папке в кот. лежат эти папки
     * @param date - нужна чтобы получить дату по текущему времени
     */
    private static void clearOldLogs(String folderPath, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar rolls over months and years, so a date ten days after the turn of the year
        // gives a cutoff in the previous December at the same time of day.
        cal.add(Calendar.DAY_OF_YEAR, -10);
        long oldestTimestamp = cal.getTimeInMillis();

        File[] files = new File(folderPath).listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                // Folders and zip files are both judged by modification time. A zip made today
                // survives ten days from now, whatever day its logs come from.
                if (file.lastModified() < oldestTimestamp) {
                    deleteFolder(file);
                }
            }
        }
    }

    /**
     * если с момента модификации файла прошло больше 45ти дней - удаляем файл
     * @param folderPath - путь к папке, в кот. лежат чеки или коды ответов
     * @param date - нужна чтобы получить дату по текущему времени
     */
    private static void clearOldReceiptsAndCodes(String folderPath, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The same rule as clearOldLogs with a 45-day window. It is run separately on the receipt
        // and response-code folders.
        cal.add(Calendar.DAY_OF_YEAR, -45);
        long oldestTimestamp = cal.getTimeInMillis();

        File[] files = new File(folderPath).listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                // Each entry is passed to deleteFolder, so whole subfolders are removed as well as
                // plain files.
                if (file.lastModified() < oldestTimestamp) {
                    deleteFolder(file);
                }
            }
        }
    }



    //--> Для логов
    private static Process cashboxLogProcess;
    /**
     * Kept in static fields so that endLog can later destroy the child processes that
     * startLogProcesses started.
     */
    private static Process sysoutLogProcess;
    private static Process logcatLogProcess;

    /**
     * Запускает и сохраняет процессы обрабатывающие логи
     * @param fullPath - путь + название для файла
     */
    private static void startLogProcesses(String fullPath) {
        // fullPath ends with a dash, so the files become "<prefix>cashbox.log",
        // "<prefix>sysout.log" and "<prefix>logcat.log" in today's folder.
        StringBuilder sb = new StringBuilder();
        sb.append(fullPath).append("cashbox").append(".log");
        String fileCashbox = sb.toString();
        sb = new StringBuilder();
        sb.append(fullPath).append("sysout").append(".log");
        String fileSysout = sb.toString();
        sb = new StringBuilder();
        sb.append(fullPath).append("logcat").append(".log");
        String fileLogcat = sb.toString();

        try {
            // The "*:S" part silences every other tag, so the first file gets only the Cashbox tag
            // at debug and above, and the second only System.out at info and above.
            String clCashbox = "logcat -v time -f " + fileCashbox + " Cashbox:D *:S";
            String clSysout = "logcat -v time -f " + fileSysout + " System.out:I *:S";
            // This filter names packageName as the tag at debug level and, unlike the two above,
            // adds no "*:S" rule.
            String clLogcat = "logcat -v time -f " + fileLogcat + " " + packageName + ":D";
            // The processes start in order. If an exec throws, the ones already started keep
            // running and the later fields stay null, because endLog cleared them.
            cashboxLogProcess = Runtime.getRuntime().exec(clCashbox);
            sysoutLogProcess = Runtime.getRuntime().exec(clSysout);
            logcatLogProcess = Runtime.getRuntime().exec(clLogcat);
        } catch (IOException e) {
            Log.d("Cashbox", "Error starting log processes");
            e.printStackTrace();
        }
    }

    /**
     * Останавливает текущие процессы логов, создает папки для логов, чеков и кодов ответов,
     * архивирует старые папки логов и удаляет устаревшие логи, чеки и коды ответов.
     * @param postfix - необязательный постфикс для имен файлов логов
     * @return префикс пути для файлов логов. Формат: .../дата/время-постфикс-
     */
    private static String commonLogStaff(String postfix) {
        // Stopping the old logcat processes first keeps them from writing into folders that are
        // about to be zipped and deleted.
        endLog();

        //создаем папки с названиями даты и времени для логов, чеков и телег
        Date currentDate = new Date(System.currentTimeMillis());
        String currentDateFolderName = dateFormat.format(currentDate);
        String currentDateTime = timeFormat.format(currentDate);

        // Logs are grouped per package, then per day: LOGS_PATH/<package>/<yyyy-MM-dd>/.
        String path = LOGS_PATH + SEPARATOR + packageName;
        String currentDateFolderPath = path + SEPARATOR + currentDateFolderName + SEPARATOR;
        // Create logs folder
        File logsFolder = new File(currentDateFolderPath);
        // Creating today's folder first ensures the log files have a place to go. zipOldFolders
        // skips it by name.
        logsFolder.mkdirs();

        // Zip logs
        boolean success = zipOldFolders(path, currentDate);
        // Zipping runs before clearOldLogs, so a leftover day folder is first turned into a fresh
        // zip. The ten-day limit then counts from when that zip was made.
        if (success) {
            Log.d("Cashbox", "Folders were zipped and deleted");
        } else {
            Log.d("Cashbox", "Error occurred during folders zipping");
        }

        // Удаляем очень старые логи
        clearOldLogs(path, currentDate);

        // Receipts and response codes sit under RCPT_PATH/<package>/, in "resp_rcpt" and
        // "resp_code". Both are created if missing and then pruned of entries older than 45 days.
        path = RCPT_PATH + SEPARATOR + packageName + SEPARATOR;
        String receiptsPath = path + "resp_rcpt";
        String responseCodesPath = path + "resp_code";
        // Create directories for receipts and codes 
        File receiptsFolder = new File(receiptsPath);
        receiptsFolder.mkdirs();
        File responseCodesFolder = new File(responseCodesPath);
        responseCodesFolder.mkdirs();
        // Delete old receipts and codes
        clearOldReceiptsAndCodes(receiptsPath, currentDate);
        clearOldReceiptsAndCodes(responseCodesPath, currentDate);
        
        StringBuilder sb = new StringBuilder();
        sb.append(currentDateFolderPath).append(currentDateTime).append("-");
        String fullPath = sb.toString();
        
        if(postfix != null){
            sb.append(postfix).append("-");
            fullPath = sb.toString();
        }
        return fullPath;
    }
    
    /**
     * packageName must be set before commonLogStaff runs, because both the folder paths and the
     * logcat filter read it.
     */
    public static void startLog(String packageName) {
        Cashbox.packageName = packageName;
        String fullPath = commonLogStaff(null);
        startLogProcesses(fullPath);
    }
    
    /**
     * Same as startLog(packageName) but marks this session's file names with the postfix.
     */
    public static void startLog(String packageName, String postfix){
        Cashbox.packageName = packageName;
        String fullPath = commonLogStaff(postfix);
        startLogProcesses(fullPath);
    }
    

    /**
     * Each process is destroyed and its field cleared, so a second call, or a call before any
     * startLog, does nothing.
     */
    public static void endLog(){
        if (cashboxLogProcess != null){
            cashboxLogProcess.destroy();
            cashboxLogProcess = null;
        }
        
        if (sysoutLogProcess != null){
            sysoutLogProcess.destroy();
            sysoutLogProcess = null;
        }
        
        if (logcatLogProcess != null){
            logcatLogProcess.destroy();
            logcatLogProcess = null;
        }
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceMac() {
        return this.deviceMac;
    }

    /**
     * Must run before the init, release, stop, connection-state, disconnect and transaction
     * methods; each of them dereferences these listener fields without a null check.
     */
    public void getServicesInstance() {
        pclListener = PclListener.getInstance(appContext, storage.getPclPort());
        arcusListener = ArcusListener.getInstance(appContext);
Log.i("Cashbox", "PclArcusListenerInstances");
    }

    public void initPclServices(){
        pclListener.initService();
Log.i("Cashbox", "PclListenerInit");
    }

    public void initArcusServices(){
        // Port, dialog flag and dialog timeout all come from Prefs, so changes saved there apply
        // the next time this is called.
        arcusListener.initService(storage.getPclPort(), storage.isDialogsEnabled(), storage.getDialogsTimeout());
Log.i("Cashbox", "ArcusListenerInit");
    }


    /**
     * Created only once. The file name given here is the same one storeAddress writes the chosen
     * MAC into.
     */
    public void initPclUtils(){
        if (pclUtils == null){
            pclUtils = new PclUtilities(appContext,
                    appContext.getPackageName(),
                    "pairing_mac.txt");
Log.i("Cashbox", "new PclUtilities");
        }
    }

    public void connection(){
        String pinPadMac = getIngenicoDeviceMac();
Log.i("Cashbox", "PinPadMac: " + pinPadMac);
        // Nothing happens when no paired device name starts with deviceName. The stored MAC and
        // pairing file then keep their previous values.
        if(pinPadMac != null) {
            connection(pinPadMac);
        }
    }


    /**
     * Saves the MAC to Prefs, which getLastConnectedMac reads, and to the field, then writes it to
     * the pairing file through activateCompanion.
     */
    public void connection(String mac){
        storage.setLastConnectedDeviceMac(mac);
        setDeviceMac(mac);
        activateCompanion(mac);
Log.i("Cashbox", "PinPad connect");
    }

    private void activateCompanion(String mac) {
        storeAddress(mac);
    }

    private void storeAddress(String mac) {
        try {
            // The app opens a package context for its own package and writes the private file
            // "pairing_mac.txt"; MODE_PRIVATE replaces any earlier MAC. Failures are only logged,
            // so the caller is not told.
            FileOutputStream outStream = appContext.createPackageContext(appContext.getPackageName(), 0)
                    .openFileOutput("pairing_mac.txt", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(outStream);
            writer.write(mac);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.i("Cashbox", "IOException : " + e);
        }
    }

    public void releaseServices(){
        pclListener.releaseService();
        arcusListener.releaseService();
Log.i("Cashbox", "PclArcusListenersRelease");
    }


    public void stopServices(){
        arcusListener.stopService();
        pclListener.stopService();
Log.i("Cashbox", "PclArcusListenersStop");
    }

    public String getLastConnectedMac() {
        return storage.getLastConnectedMac();
    }

    public String getIngenicoDeviceMac(){
        String deviceMac = null;
        BluetoothDevice ingDevice = null;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bt : pairedDevices) {
                // Only bonded devices are checked, by name prefix, and the first match in the
                // set's order wins. With an empty deviceName, any device that has a name matches.
                if(bt.getName() != null && bt.getName().startsWith(deviceName)) {
                    ingDevice = bt;
                    break;
                }
            }
        }
        if(ingDevice != null) {
            deviceMac = ingDevice.getAddress();
        }
        return deviceMac;
    }

    /**
     * Reports what the Arcus listener holds; it needs getServicesInstance first.
     */
    public boolean getArcusConnection() {
        return arcusListener.isTerminalConnected();
    }

    //проверка устройств, что ингеники
    public static String getIngenicoMac1(){
        return INGENICO_MAC1;
    }

    public static String getIngenicoMac2(){
        return INGENICO_MAC2;
    }
    public static String getIngenicoMac3(){
        return INGENICO_MAC3;
    }
    public static String getIngenicoMac4(){
        return INGENICO_MAC4;
    }
    public static String getIngenicoMac5(){
        return INGENICO_MAC5;
    }

    /**
     * Forwards a Bluetooth disconnect to the Arcus listener, which needs getServicesInstance
     * first.
     */
    public void onBTDisconnected() {
        arcusListener.onTerminalDisconnected();
    }




    /**
     * The deprecated builders fill the shared userAuth the same way as the generateOp methods
     * below, but return it and let exceptions reach the caller.
     */
    @Deprecated
    public static UserAuth operationPurchase(String terminalID, String amount) {

Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPurchase_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
        userAuth = new UserAuth();
        // An empty terminalID leaves the UserAuth default. A null one throws here, after userAuth
        // was already replaced.
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }
        // The operation code and amount are always set here, and the currency field always gets
        // "643".
        userAuth.operType = OPERATION_PURCHASE;
        userAuth.setAmount(amount);
        userAuth.currency = "643";
Log.i("Cashbox", "OperationPurchase_after");
Log.i("Cashbox", "AM: " + userAuth.getAmount());
        return userAuth;
    }

    @Deprecated
    public static UserAuth operationPayment(String terminalID, String amount, String field1, String field2, String field3) {

Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPayment_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
Log.i("Cashbox", "F1: " + field1);
Log.i("Cashbox", "F2: " + field2);
Log.i("Cashbox", "F3: " + field3);
        userAuth = new UserAuth();
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }
        userAuth.operType = OPERATION_PAYMENT;
        userAuth.setAmount(amount);
        userAuth.currency = "643";

        if(field1.length() != 0) {
            userAuth.setPaymentField1(field1);
        }

        if(field2.length() != 0) {
            userAuth.setPaymentField2(field2);
        }

        if(field3.length() != 0) {
            userAuth.setPaymentField3(field3);
        }
Log.i("Cashbox", "OperationPayment_after");
Log.i("Cashbox", "TID: " + userAuth.terminalID);
Log.i("Cashbox", "AM: " + userAuth.getAmount());
Log.i("Cashbox", "F1: " + userAuth.getPaymentField1());
Log.i("Cashbox", "F2: " + userAuth.getPaymentField2());
Log.i("Cashbox", "F3: " + userAuth.getPaymentField3());
        return userAuth;
    }

    @Deprecated
    public static UserAuth operationPaymentWithID(String terminalID, String amount, String paymentId, String field1, String field2, String field3) {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPaymentID_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM:" + amount);
Log.i("Cashbox", "ID:" + paymentId);
Log.i("Cashbox", "F1:" + field1);
Log.i("Cashbox", "F2:" + field2);
Log.i("Cashbox", "F3:" + field3);
        userAuth = new UserAuth();
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }

        userAuth.operType = OPERATION_PAYMENT;
        userAuth.setAmount(amount);
        userAuth.currency = "643";
        userAuth.setPaymentId(paymentId);

        if(field1.length() != 0) {
            userAuth.setPaymentField1(field1);
        }

        if(field2.length() != 0) {
            userAuth.setPaymentField2(field2);
        }

        if(field3.length() != 0) {
            userAuth.setPaymentField3(field3);
        }
Log.i("Cashbox", "OperationPaymentID_after");
Log.i("Cashbox", "TID: " + userAuth.terminalID);
Log.i("Cashbox", "AM:" + userAuth.getAmount());
Log.i("Cashbox", "ID:" + userAuth.getPaymentId());
Log.i("Cashbox", "F1:" + userAuth.getPaymentField1());
Log.i("Cashbox", "F2:" + userAuth.getPaymentField2());
Log.i("Cashbox", "F3:" + userAuth.getPaymentField3());
        return userAuth;
    }

    @Deprecated
    public static UserAuth operationCloseDay(String terminalID){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCloseDay");
Log.i("Cashbox", "TID: " + terminalID);
        userAuth = new UserAuth();
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }
        userAuth.operType = OPERATION_CLOSE_DAY;
        return userAuth;
    }
    @Deprecated
    public static UserAuth operationCloseDay(){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCloseDay");
        userAuth = new UserAuth();
        userAuth.operType = OPERATION_CLOSE_DAY;
        return userAuth;
    }

    @Deprecated
    public static UserAuth operationLoadParams(String terminalID){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadParams");
Log.i("Cashbox", "TID: " + terminalID);
        userAuth = new UserAuth();
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }
        userAuth.operType = OPERATION_LOAD_PARAMS;
        return userAuth;
    }
    @Deprecated
    public static UserAuth operationLoadParams(){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadParams");
        userAuth = new UserAuth();
        userAuth.operType = OPERATION_LOAD_PARAMS;
        return userAuth;
    }

    //Отмена операции
    @Deprecated
    public static UserAuth operationCancel(String terminalID, String amount, String receiptNum, String last4Digits){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCancel_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
Log.i("Cashbox", "CH: " + receiptNum);
Log.i("Cashbox", "4D: " + last4Digits);
        userAuth = new UserAuth();
        if(!terminalID.isEmpty()){
            userAuth.terminalID = terminalID;
        }
        userAuth.operType = OPERATION_CANCEL;

        // For a cancel, amount and currency are set only when an amount is given. With ("", "",
        // "15", "") the request carries only the type and receipt number 15.
        if(amount != null && !amount.isEmpty()) {
            userAuth.setAmount(amount);
            userAuth.currency = "643";
        }

        if(receiptNum != null && !receiptNum.isEmpty()) {
            // A non-numeric receipt number such as "15a" throws NumberFormatException out of this
            // deprecated method.
            userAuth.receiptNumber = Integer.parseInt(receiptNum);
        }

        if(last4Digits != null && !last4Digits.isEmpty()) {
            userAuth.setPanLast4Digits(last4Digits);
        }
Log.i("Cashbox", "OperationCancel_after");
Log.i("Cashbox", "AM: " + userAuth.getAmount());
Log.i("Cashbox", "CH: " + userAuth.receiptNumber);
Log.i("Cashbox", "4D: " + userAuth.getPanLast4Digits());
        return userAuth;
    }

    @Deprecated
    public static UserAuth operationLoadTms(){
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadTms");
        userAuth = new UserAuth();
        userAuth.operType = OPERATION_LOAD_TMS;
        return userAuth;
    }




    /**
     * The generateOp methods store the request in the static userAuth and report success as a
     * boolean. The caller then reads it with getUserAuth and passes it to startTransaction.
     */
    public static boolean generateOpPurchase(String terminalID, String amount) {
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPurchase_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
            // The new object is stored before any field is set. When false is returned,
            // getUserAuth gives back this partly filled request, not the previous one.
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }
            userAuth.operType = OPERATION_PURCHASE;
            userAuth.setAmount(amount);
            userAuth.currency = "643";
Log.i("Cashbox", "OperationPurchase_after");
Log.i("Cashbox", "AM: " + userAuth.getAmount());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each payment field is set only when it is non-empty. A null field throws, which the catch
     * turns into false.
     */
    public static boolean generateOpPayment(String terminalID, String amount,
                                     String field1, String field2, String field3) {
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPayment_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
Log.i("Cashbox", "F1: " + field1);
Log.i("Cashbox", "F2: " + field2);
Log.i("Cashbox", "F3: " + field3);
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }
            userAuth.operType = OPERATION_PAYMENT;
            userAuth.setAmount(amount);
            userAuth.currency = "643";

            // An empty field1 leaves the UserAuth default, so ("1", "100", "", "x", "") sets only
            // field 2.
            if(field1.length() != 0) {
                userAuth.setPaymentField1(field1);
            }

            if(field2.length() != 0) {
                userAuth.setPaymentField2(field2);
            }

            if(field3.length() != 0) {
                userAuth.setPaymentField3(field3);
            }
Log.i("Cashbox", "OperationPayment_after");
Log.i("Cashbox", "TID: " + userAuth.terminalID);
Log.i("Cashbox", "AM: " + userAuth.getAmount());
Log.i("Cashbox", "F1: " + userAuth.getPaymentField1());
Log.i("Cashbox", "F2: " + userAuth.getPaymentField2());
Log.i("Cashbox", "F3: " + userAuth.getPaymentField3());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like generateOpPayment, but it also sets the payment id without checking it, so an empty id
     * is passed on as is.
     */
    public static boolean generateOpPaymentWithID(String terminalID, String amount,
                                           String paymentId, String field1, String field2, String field3) {
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationPaymentID_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM:" + amount);
Log.i("Cashbox", "ID:" + paymentId);
Log.i("Cashbox", "F1:" + field1);
Log.i("Cashbox", "F2:" + field2);
Log.i("Cashbox", "F3:" + field3);
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }

            userAuth.operType = OPERATION_PAYMENT;
            userAuth.setAmount(amount);
            userAuth.currency = "643";
            userAuth.setPaymentId(paymentId);


            if (field1.length() != 0) {
                userAuth.setPaymentField1(field1);
            }

            if (field2.length() != 0) {
                userAuth.setPaymentField2(field2);
            }

            if (field3.length() != 0) {
                userAuth.setPaymentField3(field3);
            }
Log.i("Cashbox", "OperationPaymentID_after");
Log.i("Cashbox", "TID: " + userAuth.terminalID);
Log.i("Cashbox", "AM:" + userAuth.getAmount());
Log.i("Cashbox", "ID:" + userAuth.getPaymentId());
Log.i("Cashbox", "F1:" + userAuth.getPaymentField1());
Log.i("Cashbox", "F2:" + userAuth.getPaymentField2());
Log.i("Cashbox", "F3:" + userAuth.getPaymentField3());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the operation type, plus a non-empty terminalID, is set; no amount or currency.
     */
    public static boolean generateOpCloseDay(String terminalID){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCloseDay");
Log.i("Cashbox", "TID: " + terminalID);
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }
            userAuth.operType = OPERATION_CLOSE_DAY;
            return true;
        } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
    }

    public static boolean generateOpCloseDay(){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCloseDay");
            userAuth = new UserAuth();
            userAuth.operType = OPERATION_CLOSE_DAY;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean generateOpLoadParams(String terminalID){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadParams");
Log.i("Cashbox", "TID: " + terminalID);
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }
            userAuth.operType = OPERATION_LOAD_PARAMS;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean generateOpLoadParams(){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadParams");
            userAuth = new UserAuth();
            userAuth.operType = OPERATION_LOAD_PARAMS;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean generateOpCancel(String terminalID, String amount, String receiptNum, String last4Digits){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationCancel_before");
Log.i("Cashbox", "TID: " + terminalID);
Log.i("Cashbox", "AM: " + amount);
Log.i("Cashbox", "CH: " + receiptNum);
Log.i("Cashbox", "4D: " + last4Digits);
            userAuth = new UserAuth();
            if(!terminalID.isEmpty()){
                userAuth.terminalID = terminalID;
            }
            userAuth.operType = OPERATION_CANCEL;

            if(amount != null && !amount.isEmpty()) {
                userAuth.setAmount(amount);
                userAuth.currency = "643";
            }

            if(receiptNum != null && !receiptNum.isEmpty()) {
                // The receipt number must be a decimal integer. "15" sets 15, while "15a" throws,
                // the catch returns false and userAuth keeps the partly filled cancel.
                userAuth.receiptNumber = Integer.parseInt(receiptNum);
            }

            if(last4Digits != null && !last4Digits.isEmpty()) {
                userAuth.setPanLast4Digits(last4Digits);
            }
Log.i("Cashbox", "OperationCancel_after");
Log.i("Cashbox", "AM: " + userAuth.getAmount());
Log.i("Cashbox", "CH: " + userAuth.receiptNumber);
Log.i("Cashbox", "4D: " + userAuth.getPanLast4Digits());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets only the operation type; there is no terminalID variant.
     */
    public static boolean generateOpLoadTms(){
        try {
Log.i("Cashbox", "-------------------------");
Log.i("Cashbox", "OperationLoadTms");
            userAuth = new UserAuth();
            userAuth.operType = OPERATION_LOAD_TMS;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
//-------------------------------- ОПЕРАЦИИ -----------------------------------------------------------------

    public void startTransaction(UserAuth userAuth) throws ArcusServiceNotStartedException {
        // Usually given getUserAuth() after a generateOp call has returned true.
        // getServicesInstance must have run first.
        arcusListener.startTransaction(userAuth);
    }

    /**
     * Delegates to the Arcus listener, which needs getServicesInstance first.
     */
    public void interruptTransaction() {
        arcusListener.interruptTransaction();
    }

//-------------------------- ПОЛУЧЕНИЕ ИНФОРМАЦИИ ОТ ТЕРМИНАЛА ----------------------------------------------------------

    public void saveReceipt(String rcptData) {
        // Writes through the receipt Storage created in the constructor from RCPT_PATH and the
        // context's package name.
        storage1.saveReceipt(rcptData);
Log.i("Cashbox", "Receipt is saved");
    }

    public String getLastReceipt(){
        return storage1.getLastReceiptAsString();
    }

    /**
     * Reads from the same receipt Storage that saveReceipt writes to.
     */
    public File[] getAllReceipts(){
        return storage1.getAllReceipts();
    }

    public String getReceiptContent(File selectedReceipt){
        return storage1.getReceiptContent(selectedReceipt);
    }

    public TeliumSWType getSwType() {
        return storage.getSwType();
    }

    public long getDialogsTimeout() {
        return storage.getDialogsTimeout();
    }

    /**
     * Both result sets go to the receipt Storage, not to Prefs.
     */
    public void saveResponseCodes(RcRes rcptCodes, RcRes respCodes) {
        storage1.saveResponseCodes(rcptCodes, respCodes);
Log.i("Cashbox", "Response codes are saved");
    }

    public RcptResult checkCode(RcRes rcRes) {
        RcptResult rcptResult = RcptResult.UNKNOWN;
        // A null result maps to UNKNOWN; otherwise isGood decides between GOOD and BAD.
        if(rcRes == null) {
            rcptResult = RcptResult.UNKNOWN;
        } else {
            if(rcRes.isGood()) {
                rcptResult = RcptResult.GOOD;
            } else {
                rcptResult = RcptResult.BAD;
            }
        }
        return rcptResult;
    }

    /**
     * Static, so the last receipt of any package can be read without creating the singleton; it
     * asks Storage.getInstance for RCPT_PATH and the given package.
     */
    public static String getLastReceipt(String appPkgName) {
        Storage storage = Storage.getInstance(RCPT_PATH, appPkgName);
        return storage.getLastReceiptAsString();
    }

}
