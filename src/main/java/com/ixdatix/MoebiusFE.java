/*
 * Talks to a device over a Bluetooth RFCOMM socket on Android and exposes many device command
 * wrappers that are backed by a native library. The native object behind m_the is created in the
 * constructor. Each public command forwards to a native method with that handle; commands that
 * return data then fetch the last response bytes from native code and decode them into result
 * holder objects. Connecting goes through init or initFromAddress, which may first wait for the
 * adapter to turn on, then find a paired device or run discovery, open the socket, start native
 * initialisation on a worker thread, and watch ACL events so that a lost link leads to disconnect.
 * WriteBytesToDevice and ReadBytesFromDevice share the socket streams under m_lockRW, and the read
 * path records whether a response arrived in several chunks, which later changes how return codes
 * are treated; ticket-keyed file tables and an optional rotating debug log on external storage sit
 * alongside.
 */
package com.ixdatix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class MoebiusFE {
    /**
     * Action and extra key for progress intents. Every send of this action in the class happens
     * only while m_Debug is true, and the extra under BROADCAST_TYPE_RESULT_CONNECTION carries one
     * of the values below, often followed by a quoted device name.
     */
    public static final String BROADCAST_ACTION_CONNECTION = "connection_broadcast";
    public static final String BROADCAST_TYPE_RESULT_CONNECTION = "bluetooth";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_START = "discovery_start";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_FOUND = "device_found";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_CANCEL = "discovery_cancel";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_STOP = "discovery_stop";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_FINISH = "discovery_finish";
    public static final String BROADCAST_RESULT_VALUE_CONNECTION_NOTFOUND = "Not found";
    public static final String BROADCAST_RESULT_VALUE_ACL_CONNECTED = "device_connected";
    public static final String BROADCAST_RESULT_VALUE_ACL_DISCONNECTED = "device_disconnected";
    /**
     * Extra key for text messages carried by INF_TO_ACTIVITY_ACTION_NOTIFY intents. disconnect
     * sends these whether or not debugging is on; every other sender checks m_Debug first.
     */
    public static final String NAME_TO_ACTIVITY_NOTIFY = "-";
    private static final byte[] m_btsStopSeq = new byte[]
            {0, 1, 0, 4, 4, 0};
    public static final String INF_TO_ACTIVITY_ACTION_NOTIFY = "to Activity - notify";

    /**
     * Handle to the native object from createObject. Every native call takes it as its first
     * argument; finalize destroys it once and then sets it to zero, so a second pass does nothing.
     */
    private long m_the;
    private MbsChannel mMbsChannel = null;
    /**
     * Upper bound in milliseconds that one ReadBytesFromDevice call waits for the first bytes. It
     * is copied from the static default when the instance is built, so a later change to
     * DefaultReadTimeOutMs only affects instances created afterwards.
     */
    private int m_ReadTimeOutMs = DefaultReadTimeOutMs;
    /**
     * Discovery receiver installed by initTail when the device is not among the paired ones. It is
     * kept so that setContext, disconnect and a repeated initTail can unregister it.
     */
    private BroadcastReceiver m_discoveryResult = null;
    /**
     * ACL connect/disconnect watcher installed by startACLDiscovery after a socket connect
     * succeeds. setContext moves it to the new context, and it unregisters itself after the first
     * matching disconnect.
     */
    private BroadcastReceiver m_discoveryListener = null;
    /**
     * Wall-clock time in milliseconds of the last successful socket write or completed read.
     */
    private final AtomicLong m_lastReadTime = new AtomicLong(new Date().getTime());
    /**
     * Starts true, turns false when a socket connect succeeds, and becomes true again on any
     * stream IO failure and at the end of disconnect.
     */
    private final AtomicBoolean m_Offline = new AtomicBoolean(true);
    /**
     * Set true only after the native _init call succeeds on the worker thread. disconnect treats
     * false as having nothing to undo and returns early.
     */
    private final AtomicBoolean m_ReadyToWork = new AtomicBoolean(false);
    /**
     * Read through isConnected(). In this class only the values 0, -1 and -2 are written directly,
     * so the connected ranges must come from elsewhere.
     */
    private final AtomicInteger m_ModelProgress = new AtomicInteger(0);	// 0==disconnected
                                                                        // 1..99==connection in progress
                                                                        // >=100==connected
                                                                        //
                                                                        // -1==Not found
                                                                        // -2==socket error

    public static int DefaultReadTimeOutMs = 100;
    /**
     * Gates the log file writes and the progress broadcasts; it is changed only through setDebug.
     */
    private boolean m_Debug = false;
    private boolean m_fAdapterReady = false;
    /**
     * Last adapter-enable receiver registered by initInternal. It is kept so that a repeated init
     * can unregister it before registering a new one, which stops two receivers from both running
     * initTail.
     */
    private BroadcastReceiver m_btStateListener = null;
    private Context m_context = null;
    /**
     * Device chosen for the connection, taken either from the bonded set or from a matching
     * discovery result; initInternal clears it at the start of each attempt.
     */
    private BluetoothDevice m_Device = null;
    /**
     * Service UUIDs reported by a bonded match. The list is cleared at each initInternal and stays
     * empty for a device found through discovery.
     */
    private ArrayList<UUID> m_Uuids = new ArrayList<>();
    /**
     * The socket and its two streams are assigned together on a successful connect and set to null
     * together by disconnect; a null socket makes both read and write return at once.
     */
    private BluetoothSocket m_clientSocket = null;
    private OutputStream m_outgoing = null;
    private InputStream m_incoming = null;
    /**
     * Serialises socket writes, socket reads and the read-timeout accessors. The read loop
     * releases it while it sleeps, so a writer can get in between polls.
     */
    private final ReentrantLock m_lockRW = new ReentrantLock();
    /**
     * Set by the discovery receiver once the device array is complete and polled by
     * getDiscoveryResult; getAllDevicesAsync clears it before each scan.
     */
    private final AtomicBoolean m_AllDevicesDone = new AtomicBoolean(false);
    private final AtomicBoolean m_Connected = new AtomicBoolean(false);
    /**
     * Snapshot of m_arrDevicesNames, made when discovery finishes; this is the array that
     * getDiscoveryResult returns.
     */
    private String[] m_arrAllDevicesResult = null;
    private ArrayList<String> m_arrDevicesNames = null;
    /**
     * Extra capacity added to the available byte count for each stream read, so a read can take
     * bytes that arrive after available() was asked.
     */
    private final int MAX_INPUT_BUFFER = 1024;
    /**
     * Poll step in milliseconds for getDiscoveryResult.
     */
    private final int SLEEPINTERVAL = 250;
    /**
     * Raw bytes of the last response, assembled by ReadBytesFromDevice. kkmGetEKLZNumber and the
     * DFP methods parse this buffer directly instead of asking native code for the last response.
     */
    private byte[] m_arrInData = null;
    /**
     * True when the last read needed more than one stream read. Many wrappers then force their
     * return code to 0 and fetch the response data anyway.
     */
    private boolean m_bMultiResult = false;	// Flag for REALLY multiresult
    /**
     * Raised only while a DFP native call runs; a finally block lowers it again even when the
     * native call throws.
     */
    private boolean m_bInputToPort = false;
    /**
     * Sixth byte of the last outgoing buffer, or 0 when the buffer has five bytes or fewer. It
     * feeds only the debug log, and ReadBytesFromDevice resets it when a read ends.
     */
    private byte m_LastCommand = 0;
    /**
     * At most this many bytes of a frame are written as hex in the debug log; longer frames get
     * "..." appended.
     */
    private final int PRNCHARLIMIT = 12;
    private static final UUID ZEBRA_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Directory names under external storage. Both the debug log and every gbl file method build
     * their paths from these two.
     */
    private String m_pathLogRootDir = "Documents";
    private String m_pathLogSubDir = "Moebius";
    private final String FILENAMELOG = "IxdatixLog";
    /**
     * Size limit for the debug log: 16 * 1024 * 1024 = 16,777,216 bytes. Above it the file is
     * renamed and a new one is started.
     */
    private int m_sizeBoundLog = 16 * 1024 * 1024;
    private File m_fileOutLog = null;
    private File m_fileFolderLog = null;
    /**
     * m_logCounter counts writes since the last size check, and a check runs when it reaches a
     * multiple of m_logQuantCounter. For example, with m_logQuantCounter at 41943, the log size is
     * examined on the 41943rd write.
     */
    private int m_logCounter = 0;
    private int m_logQuantCounter = 1;
    /**
     * Open log writer. It is null unless setDebug(true) succeeded, and outputLog does nothing
     * while it is null.
     */
    private java.io.BufferedWriter mWriterLog = null;

    final private byte RC_PTR_RESP_ERROR = -11;
    static {
        System.loadLibrary("MoebiusNGAndroid");
    }

    /**
     * Open files for the mdl methods, keyed by the ticketId that FileElem.open returned. Lookup by
     * path scans the values one by one.
     */
    private final LinkedHashMap<Long, FileElem> m_fileMap = new LinkedHashMap<>();
    /**
     * Open files for the gbl methods, keyed in the same way as m_fileMap but resolved under the
     * external storage log directories.
     */
    private final LinkedHashMap<Long, GblFileElem> m_fileGblMap = new LinkedHashMap<>();
    /**
     * Returns the ticketId of an already open entry for the same path without reopening it; a
     * closed entry is reopened on its existing FileElem. A negative ticketId means failure, and
     * nothing is added to the table. Paths are compared as exact strings, so two spellings of one
     * file become two entries.
     */
    public long mdlFileOpen(String fullPathToFile, String mode) {
        boolean fReopen = false;
        FileElem fe = null;
        for (FileElem elem : m_fileMap.values()) {
            if (fullPathToFile.equals(elem.filename)) {
                fe = elem;
                break;
            }
        }
        if (fe != null) {
            if (fe.isOpen()) {
                return fe.ticketId;
            }
            fReopen = true;
        }
        else {
            fe = new FileElem();
        }
        // fReopen tells FileElem to reuse the element. Only a new element is stored, so a reopened
        // element stays under the key it was first stored under.
        long ticketId = fe.open(fullPathToFile, mode, m_context, fReopen);
        if (ticketId >= 0 && !fReopen) {
            m_fileMap.put(ticketId, fe);
        }
        return ticketId;
    }
    /**
     * Returns false for an unknown ticketId and otherwise FileElem's result. The entry stays in
     * the table, so the same path can be reopened later.
     */
    public boolean mdlFileClose(long ticketId) {
        FileElem fe = m_fileMap.get(ticketId);
        return fe == null ? false : fe.close();
    }
    public boolean mdlFileDelete(String fullPathToFile) {
        // The path is resolved against the app's private files directory, not external storage.
        // File.delete's result is ignored, so the method reports success even when the file did
        // not exist.
        File fs = new File(m_context.getFilesDir(), fullPathToFile);
        fs.delete();
        return true;    // always successful
    }
    /**
     * Returns -1 only for an unknown ticketId and 0 otherwise; the outcome of FileElem.seek is not
     * checked.
     */
    public long mdlFileSeek(long ticketId, long pos) {
        FileElem fe = m_fileMap.get(ticketId);
        if (fe == null) {
            return -1;
        }
        fe.seek(pos);
        return 0;
    }
    /**
     * -1 stands for an unknown ticketId, so a caller cannot tell it apart from a negative value
     * that FileElem itself returns.
     */
    public long mdlFileTell(long ticketId) {
        FileElem fe = m_fileMap.get(ticketId);
        return fe == null ? -1 : fe.tell();
    }
    public long mdlFileLength(long ticketId) {
        FileElem fe = m_fileMap.get(ticketId);
        return fe == null ? -1 : fe.getFileLength();
    }
    /**
     * Allocates numberOfBytes and returns a copy trimmed to the count actually read. For example,
     * asking for 100 bytes when FileElem reads 40 returns a 40-byte array. An unknown ticketId or
     * a negative read count gives null, and a negative numberOfBytes throws
     * NegativeArraySizeException.
     */
    public byte[] mdlFileRead(long ticketId, int numberOfBytes) {
        FileElem fe = m_fileMap.get(ticketId);
        if (fe == null) {
            return null;
        }
        byte[] btsArr = new byte[numberOfBytes];
        int iSize = fe.read(btsArr);
        return iSize < 0 ? null : Arrays.copyOf(btsArr, iSize);
    }
    /**
     * Returns false for an unknown ticketId; otherwise the result comes straight from
     * FileElem.write.
     */
    public boolean mdlFileWrite(long ticketId, byte[] dataToWrite) {
        FileElem fe = m_fileMap.get(ticketId);
        if (fe == null) {
            return false;
        }
        return fe.write(dataToWrite);
    }
    /**
     * Same lookup-or-reopen scheme as mdlFileOpen, but the file lives under external storage in
     * m_pathLogRootDir/m_pathLogSubDir. Unlike the mdl variant, a reopened element is stored again
     * under the ticketId that was returned.
     */
    public long gblFileOpen(String fullPathToFile, String mode) {
        boolean fReopen = false;
        GblFileElem gblfe = null;
        for (GblFileElem elem : m_fileGblMap.values()) {
            if (fullPathToFile.equals(elem.filename)) {
                gblfe = elem;
                break;
            }
        }
        if (gblfe != null) {
            if (gblfe.isOpen()) {
                return gblfe.ticketId;
            }
            fReopen = true;
        }
        else {
            gblfe = new GblFileElem();
        }
        long ticketId = gblfe.open(m_pathLogRootDir, m_pathLogSubDir, fullPathToFile, mode, false, fReopen);
        if (ticketId >= 0) {
            m_fileGblMap.put(ticketId, gblfe);
        }
        return ticketId;
    }
    /**
     * false for an unknown ticketId; the entry remains in m_fileGblMap after closing.
     */
    public boolean gblFileClose(long ticketId) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        return gblfe == null ? false : gblfe.close();
    }
    /**
     * -1 means an unknown ticketId; otherwise 0 is returned whatever the seek did.
     */
    public long gblFileSeek(long ticketId, long pos) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        if (gblfe == null) {
            return -1;
        }
        gblfe.seek(pos);
        return 0;
    }
    public long gblFileTell(long ticketId) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        return gblfe == null ? -1 : gblfe.tell();
    }
    public long gblFileLength(long ticketId) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        return gblfe == null ? -1 : gblfe.getFileLength();
    }
    /**
     * Same trimming as mdlFileRead: the buffer of numberOfBytes is cut to the count read, and a
     * negative count gives null.
     */
    public byte[] gblFileRead(long ticketId, int numberOfBytes) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        if (gblfe == null) {
            return null;
        }
        byte[] btsArr = new byte[numberOfBytes];
        int iSize = gblfe.read(btsArr);
        return iSize < 0 ? null : Arrays.copyOf(btsArr, iSize);
    }
    /**
     * Unlike the other gbl methods, an unknown ticketId is also logged as an error.
     */
    public boolean gblFileWrite(long ticketId, byte[] dataToWrite) {
        GblFileElem gblfe = m_fileGblMap.get(ticketId);
        if (gblfe == null) {
            Log.e("<### gblFileWrite>", "GblFileElem is absent; ticket="+ticketId);
            return false;
        }
        return gblfe.write(dataToWrite);
    }
    /**
     * Returns true only if the file existed beforehand; the result of delete itself is not
     * checked.
     */
    public boolean gblFileDelete(String fullPathToFile) {
        File flhandler = new File(Environment.getExternalStorageDirectory() + "/" + m_pathLogRootDir + "/" + m_pathLogSubDir,
                fullPathToFile);
        if (flhandler.exists()) {
            flhandler.delete();
            return true;
        }
        return false;
    }

    /**
     * Creates a native object without a context. Every Bluetooth, broadcast and file-dir path
     * dereferences m_context, so an instance built this way cannot use them.
     */
    private MoebiusFE() {
        super();
        m_the = createObject();
    }
    /**
     * Rejects a null context before the native object is created. The outputLog call below writes
     * nothing, because no log writer exists until setDebug(true) has been called.
     */
    public MoebiusFE(Context activity) throws Exception {
        super();
        if (activity == null) {
            throw new Exception("Empty Activity");
        }
        m_the = createObject();
        m_context = activity;
        Log.w("<MoebiusFE>", "<Constructor>: *** A new object was created ***");
        outputLog("<Constructor>: *** A new object was created ***");
    }
    /**
     * Destroys the native object when the instance is collected; the zero check keeps
     * destroyObject from being called twice on the same handle.
     */
    protected void finalize() throws Throwable {
        try {
            if (m_the != 0L) {
                destroyObject(m_the);
                m_the = 0;
            }
        } finally {
            super.finalize();
        }
    }
    public Context getContext() {
        return m_context;
    }

    /**
     * Moves receivers from the old context to the new one. The discovery receiver is only dropped,
     * not moved, so a discovery still running on the old context no longer reaches initTail; the
     * ACL watcher is registered again on the new context.
     */
    public void setContext(Context activity) throws Exception {
        if (m_discoveryResult != null) {
            Log.w("< ~setContext~ >", "unregisterReceiver isConnected=" + isConnected());
            // IllegalArgumentException here means the receiver was not registered on this context,
            // which is expected after it unregistered itself.
            try {
                m_context.unregisterReceiver(m_discoveryResult);
            }
            catch (IllegalArgumentException ex) {
                // It is normalcy, nothing to do;
            }
            m_discoveryResult = null;
        }
        if (m_discoveryListener != null && m_context != null) {
            try {
                m_context.unregisterReceiver(m_discoveryListener);
            }
            catch (IllegalArgumentException ex) {
                // Not registered; nothing to do
            }
        }
        m_context = activity;
        // Registers the ACL watcher only when there is a new non-null context, with the same two
        // ACL actions that startACLDiscovery uses.
        if (m_discoveryListener != null && m_context != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            m_context.registerReceiver(m_discoveryListener, filter);
        }
    }
    /**
     * The callback receives onMbsConnectStart/Finish and onMbsDisconnectStart/Finish, each with
     * the isConnected value at that moment; null turns the notifications off.
     */
    public void setMbsChannelCallback(MbsChannel mbsChannel) {
        mMbsChannel = mbsChannel;
    }
    /**
     * Connects the existing m_clientSocket and takes both streams. It returns false when no socket
     * has been created or when connect or getting a stream throws.
     */
    private boolean realConnect() {
        if (m_clientSocket == null) {
            return false;
        }
        try {
            m_clientSocket.connect();
            m_outgoing = m_clientSocket.getOutputStream();
            m_incoming = m_clientSocket.getInputStream();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
    /**
     * Closes the output stream, then the input stream, then the socket. The first IOException
     * skips the rest and returns false, and none of the fields are set to null here.
     */
    private boolean realDisconnect() {
        try {
            if (m_outgoing != null) {
                m_outgoing.close();
            }
            if (m_incoming != null) {
                m_incoming.close();
            }
            if (m_clientSocket != null) {
                m_clientSocket.close();
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    private native int getNativeVersion();
    /**
     * Builds "VERSION_NAME.nativeVersion" from com.ixdatix.BuildConfig through reflection; for
     * example, "1.4" and native version 7 give "1.4.7". It returns null when the class or the
     * field cannot be found or read.
     */
    public String getVersion() {
        String svcval = null;
        Class<?> cls = null;
        String strPrgVersion;
        final String NAME_OF_CLASS_RESOURCE_VERSION_FIELD = "VERSION_NAME";
        final String NAME_OF_CLASS_RESOURCE_BUILDCONFIG = "BuildConfig";

        try {
            cls = Class.forName("com.ixdatix" + "." +
                    NAME_OF_CLASS_RESOURCE_BUILDCONFIG);
            if (cls == null) {
                return null;
            }
        } catch ( ClassNotFoundException ex) {
            return null;
        }

        Field field;
        try {
            field = cls.getField(NAME_OF_CLASS_RESOURCE_VERSION_FIELD);
            if (field == null) {
                return null;
            }
        } catch (NoSuchFieldException ex) {
            return null;
        }

        try {
            svcval = field.get(null).toString();
        } catch (IllegalAccessException ex) {
            return null;
        }

        // getNativeVersion runs only after the reflective lookup succeeds, so a missing
        // BuildConfig returns before any native call.
        strPrgVersion = svcval + "." + Integer.valueOf(getNativeVersion()).toString();
        return strPrgVersion;
    }
    /**
     * Starts a device scan without waiting; callers collect the names with getDiscoveryResult.
     * m_context must be set and, when the adapter is off, must be an Activity, because the enable
     * request below casts it for startActivityForResult.
     */
    public void getAllDevicesAsync() throws Exception {
        if (m_context == null) {
            throw new Exception("Activity absent");
        }
        // Cleared first so that a poll started for this scan cannot return the array left over
        // from an earlier one.
        m_AllDevicesDone.set(false);
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            throw new Exception("Bluetooth is not supported on this device");
        }
        // An ongoing inquiry is cancelled so that this scan starts its own, with its own
        // DISCOVERY_FINISHED event.
        if (bluetooth.isDiscovering()) {
            bluetooth.cancelDiscovery();
        }
        final BroadcastReceiver m_btstate = new BroadcastReceiver() {
            /*
                Waits until the BluetoothAdapter is turned on,
                then unregisters itself and continues with discovery.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                // Only STATE_ON moves on. TURNING_ON and every other state are ignored, so if the
                // adapter never turns on, this receiver stays registered.
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                            // Unregisters before continuing, so that a later state change cannot
                            // run the scan a second time.
                            m_context.unregisterReceiver(this);
                            try {
                                // Exceptions from the tail are swallowed; the caller then simply
                                // sees getDiscoveryResult time out and return null.
                                getAllDevicesAsyncTail(bluetooth);
                            }
                            catch (Exception ex) {
                            }
                        break;
                    default:
                }
            }
        };
        if (!bluetooth.isEnabled()) {
            // Registers for the adapter-state broadcast before asking the user to enable
            // Bluetooth, so the STATE_ON event cannot be missed.
            m_context.registerReceiver(m_btstate, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            ((Activity)m_context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            /*
             * Application will be continued in onReceive of AnonymousBroadcastReceiver.
             * getAllDevicesAsyncTail will called there;
             */
        }
        else
        {
            Log.w("< ~Async~ >", "Bluetooth enabled");
            getAllDevicesAsyncTail(bluetooth);
        }
    }
    /**
     * Each call starts a new name list, and the receiver fills it from ACTION_FOUND events. On
     * DISCOVERY_FINISHED the receiver unregisters itself, copies the list into
     * m_arrAllDevicesResult and raises m_AllDevicesDone.
     */
    private void getAllDevicesAsyncTail(BluetoothAdapter bluetooth) {
        m_arrDevicesNames = new ArrayList<>();
        final BroadcastReceiver m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    if (m_Debug) {
                        Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                        activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_CONNECTION_START);
                        m_context.sendBroadcast(activity_intent);
                    }
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Each entry is the name followed by the address in braces. A device without a
                    // name yields the text "null" before the braces, and no de-duplication is
                    // done.
                    m_arrDevicesNames.add(device.getName() + " {" + device.getAddress() + "}");
                    if (m_Debug) {
                        String strItemValue = BROADCAST_RESULT_VALUE_CONNECTION_FOUND + " device='" + device.getName() + " {"
                                + device.getAddress() + "}'";
                        Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                        activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, strItemValue);
                        m_context.sendBroadcast(activity_intent);
                        Log.i("~~~ getInternal", "ACTION_FOUND: " +
                                "device=" + device.getName());
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.w("< ~AsyncTail~ >", "ACTION_DISCOVERY_FINISHED:  Starting...");
                    if (bluetooth.isDiscovering()) {
                        bluetooth.cancelDiscovery();
                    }
                    // Unregisters on finish, so a later unrelated discovery does not append to
                    // this scan's list.
                    m_context.unregisterReceiver(this);
                    Log.w("< ~AsyncTail~ >", "ACTION_DISCOVERY_FINISHED:  unregisterReceiver");
                    int iIndex = 0;
                    // The array is copied in the order the devices were reported.
                    m_arrAllDevicesResult = new String[m_arrDevicesNames.size()];
                    for (String strName : m_arrDevicesNames) {
                        m_arrAllDevicesResult[iIndex] = strName;
                        ++iIndex;
                    }
                    // Set after the array is assigned. A poller that reads true from the
                    // AtomicBoolean is therefore guaranteed to see the completed array.
                    m_AllDevicesDone.set(true);
                    if (m_Debug) {
                        String strItemValue = BROADCAST_RESULT_VALUE_CONNECTION_FINISH;
                        Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                        activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, strItemValue);
                        m_context.sendBroadcast(activity_intent);
                        Log.i("~~~ getInternal", "ACTION_DISCOVERY_FINISHED - finish");
                    }
                }
            }
        };
        if (!bluetooth.isDiscovering()) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // Registering the BroadcastReceiver
            m_context.registerReceiver(m_receiver, filter);
            // The receiver is registered before startDiscovery, so the STARTED and first FOUND
            // events are not lost.
            bluetooth.startDiscovery();
        }
        else
        {
            int iIndex = 0;
            for (String strName : m_arrDevicesNames) {
                m_arrAllDevicesResult[iIndex] = strName;
                ++iIndex;
            }
            m_AllDevicesDone.set(true);
        }
    }
    /**
     * Blocks the caller and checks m_AllDevicesDone every 250 ms, returning the device array or
     * null on timeout. For example, 10 seconds gives 10*1000/250 = 40 sleeps. Broadcasts
     * registered without a handler arrive on the main thread, so calling this on that thread keeps
     * the receiver from running until the wait is over.
     */
    public String[] getDiscoveryResult(int iMaxTimeoutSec) throws InterruptedException {
        if (m_Debug) {
            Log.i("~~~ getDiscoveryResult", "started");
        }
        // Integer arithmetic: 1 second gives 4 polls, and 0 seconds skips the loop, leaving only
        // the single check below.
        for (int iCounter = 0; iCounter < iMaxTimeoutSec*1000 / SLEEPINTERVAL; iCounter++) {
            try {
                Thread.sleep(SLEEPINTERVAL);
                if (m_AllDevicesDone.get()) {
                    if (m_Debug) {
                        Log.i("~~~ getDiscoveryResult", "result present");
                    }
                    return m_arrAllDevicesResult;
                }
            } catch (InterruptedException ignored) {
                break;
            }
        }
        // One last check after the loop, so a result that arrived during the final sleep is still
        // returned.
        if (m_AllDevicesDone.get()) {
            if (m_Debug) {
                Log.i("~~~ getDiscoveryResult", "result present");
            }
            return m_arrAllDevicesResult;
        }
        else {
            if (m_Debug) {
                Log.i("~~~ getDiscoveryResult", "timeout");
            }
            return null;
        }
    }
    /**
     * Matches the target against each device's friendly name.
     */
    public void init(final String deviceName) throws Exception {
        initInternal(deviceName, true);
    }
    /**
     * The argument is compared with each device's address instead of its name, although the
     * parameter keeps the name deviceName.
     */
    public void initFromAddress(final String deviceName) throws Exception {
        initInternal(deviceName, false);
    }
    /**
     * Refuses to start while a connection exists or is in progress. Otherwise it tears down any
     * previous socket, resets the device state and either continues in initTail at once or waits
     * for the adapter to turn on. Unlike getAllDevicesAsync, the enable-wait receiver is kept in
     * m_btStateListener.
     */
    private void initInternal(final String deviceName, final boolean friendlyName) throws Exception {
        BroadcastReceiver m_btstate;

        // getVersion runs twice here, once for logcat and once for the file log; each run repeats
        // the reflection and the native call.
        Log.w("<### initInternal>", "Connect: MoebiusDriver v" + getVersion());
        outputLog("Connect: MoebiusDriver v" + getVersion());
        Log.w("<### initInternal>", "Try to connect: " + deviceName);
        outputLog("Try to connect: " + deviceName);

        // Uses the ranges documented on m_ModelProgress: 100 or more means already connected, and
        // 1 to 99 means an attempt is still running. In both cases the call returns without side
        // effects.
        int iPrevProgress = isConnected();
        if (iPrevProgress >= 100) {
            Log.w("<### initInternal>", "Already connected");
            outputLog("Already connected");
            return;
        }
        else if (iPrevProgress > 0 && iPrevProgress < 100) {
            Log.w("<### initInternal>", "Still running, cancel action");
            outputLog("Still running, cancel action");
            return;
        }
        // A socket that is still marked connected is torn down before a new attempt reuses the
        // same fields.
        if (m_Connected.get()) {
            disconnect();
        }
        // Checked again because disconnect may have changed the progress value.
        iPrevProgress = isConnected();
        if (iPrevProgress > 0 && iPrevProgress < 100) {
            Log.w("<### initInternal>", "Still running, cancel action 2");
            outputLog("Still running, cancel action 2");
            return;
        }
        // Notified only after all the early returns, so every start notification belongs to a real
        // attempt.
        if (mMbsChannel != null) {
            mMbsChannel.onMbsConnectStart(isConnected());
        }

        // Reset before the adapter lookup, so an exception below leaves no stale device or UUIDs
        // from the previous attempt.
        m_fAdapterReady = false;
        m_Connected.set(false);
        m_Device = null;
        m_Uuids.clear();
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            throw new Exception("Bluetooth is not supported on this device");
        }
        if (bluetooth.isDiscovering()) {
            bluetooth.cancelDiscovery();
        }
        // Unlike the receiver in getAllDevicesAsync, this one logs every state other than
        // STATE_ON, TURNING_ON included. It keeps waiting until STATE_ON arrives.
        m_btstate = new BroadcastReceiver() {
            /*
                Waits until the BluetoothAdapter is turned on,
                then unregisters itself and continues with initTail.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                String msg = null;
                if (state != BluetoothAdapter.STATE_ON) {
                    msg = "BluetoothAdapter: unexpected_state=" + state;
                    outputLog(msg);
                    Log.e("< ~initTail0~ >", msg);
                }
                else {
                    m_fAdapterReady = true;
                    // Unregisters itself before continuing, so a later STATE_ON broadcast cannot
                    // start initTail a second time.
                    m_context.unregisterReceiver(this);
                    try {
                        if (bluetooth.isDiscovering()) {
                            bluetooth.cancelDiscovery();
                        }
                        initTail(bluetooth, deviceName, friendlyName);
                    } catch (Exception ex) {
                        msg = ex.getMessage();
                        outputLog(msg);
                        Log.e("< ~initTail0~ >", msg);
                    }
                }
            }
        };
        // A receiver left from an earlier attempt that never saw STATE_ON is removed first;
        // otherwise two receivers would each run initTail on the next STATE_ON.
        if (!bluetooth.isEnabled()) {
            if (m_btStateListener != null) {
                try {
                    m_context.unregisterReceiver(m_btStateListener);
                } catch (IllegalArgumentException ignored) {
                }
            }
            m_btStateListener = m_btstate;
            // Registers before asking the user to enable Bluetooth, so the state change that
            // follows is not missed; the Activity cast requires m_context to be an Activity.
            m_context.registerReceiver(m_btstate, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            ((Activity)m_context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            // Application will be continued in onReceive of AnonymousBroadcastReceiver.
        }
        else  {
            m_fAdapterReady = true;
            initTail(bluetooth, deviceName, friendlyName);
        }
    }
    /**
     * First tries the bonded devices and, on a match, connects at once. Otherwise it registers a
     * discovery receiver that records a match, cancels discovery and connects when
     * DISCOVERY_FINISHED arrives. After a successful socket connect, both paths set the connection
     * flags, run native _init on a new thread and hand over to startACLDiscovery to watch the
     * link.
     */
    private void initTail(
            final BluetoothAdapter bluetooth,
            final String deviceName,
            final boolean friendlyName) {

        // attempts to get device from known
        Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // deviceName.equals(...) is used so that a device with no name gives false
                // instead of throwing.
                String bndDevice = friendlyName ? device.getName() : device.getAddress();
                // Comparison is exact and case-sensitive against either the name or the address,
                // depending on friendlyName.
                if (deviceName.equals(bndDevice)) {
                    m_Device = device;
                    // getUuids may return null when the device has no cached service list, in
                    // which case m_Uuids stays empty.
                    ParcelUuid[] uuids = m_Device.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                            m_Uuids.add(uuid.getUuid());
                        }
                    }
                    // The first bonded device that matches wins.
                    break;
                }
            }
        }

        if (m_Device == null) {
            // BluetoothDevice not a part of paired devices. Do discovery next.
            if (m_discoveryResult != null) {
                Log.w("< ~initTail~ >", "unregisterReceiver isConnected=" + isConnected());
                try {
                    m_context.unregisterReceiver(m_discoveryResult);
                } catch (IllegalArgumentException ex) {
                }
                m_discoveryResult = null;
            }
            m_discoveryResult = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A device name may be null; deviceName.equals(...) then gives false.
                        String bndDevice = friendlyName ? device.getName() : device.getAddress();

                        if (m_Debug) {
                            Intent reportintent = new Intent(BROADCAST_ACTION_CONNECTION);
                            reportintent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_CONNECTION_FOUND +
                                    " \"" + device.getName() + '"');
                            m_context.sendBroadcast(reportintent);
                            String strInfo = "ACTION_FOUND: " + bndDevice + " -> " + deviceName;
                            outputLog(strInfo);
                            Log.i("~~~ initTail", strInfo);
                        }

                        // A match cancels discovery. The resulting DISCOVERY_FINISHED event is
                        // what triggers the connect in the branch below.
                        if (deviceName.equals(bndDevice)) {
                            m_Device = device;
                            bluetooth.cancelDiscovery();
                            Log.w("< ~initTail~ >", "ACTION_FOUND: cancelDiscovery");
                            if (m_Debug) {
                                Intent reportintent = new Intent(BROADCAST_ACTION_CONNECTION);
                                reportintent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_CONNECTION_CANCEL +
                                        " \"" + m_Device.getName() + '"');
                                m_context.sendBroadcast(reportintent);
                                String strInfo = "CancelDisc: " + bndDevice + " -> " + deviceName;
                                outputLog(strInfo);
                                Log.i("~~~ initTail", strInfo);
                            }
                        }
                    // When discovery is finished
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        boolean unsuccessfulConnect = true;

                        // Connects only when a device was found and no socket exists yet. A socket
                        // left from another path sends control to the final else.
                        if (m_Device != null && m_clientSocket == null) {
                            Log.w("< ~initTail~ >", "ACTION_DISCOVERY_FINISHED: Starting...");
                            try {
                                // The socket comes from the device's createRfcommSocket(int)
                                // method, called through reflection with channel 1, rather than
                                // from a service-UUID lookup.
                                m_clientSocket = (BluetoothSocket)m_Device.getClass()
                                        .getMethod("createRfcommSocket", int.class)
                                        .invoke(m_Device, 1);
                                // Discovery is cancelled again right before connect(), because an
                                // inquiry still running slows an RFCOMM connect or makes it fail.
                                bluetooth.cancelDiscovery();
                                m_clientSocket.connect();
                                m_outgoing = m_clientSocket.getOutputStream();
                                m_incoming = m_clientSocket.getInputStream();
                                unsuccessfulConnect = false;
                                Log.w("< ~initTail~ >", "ACTION_DISCOVERY_FINISHED: Real CONNECT !!!");
                                outputLog("ACTION_DISCOVERY_FINISHED: Real CONNECT !!!");
                            } catch (IOException ex) {
                                // -2 marks a socket failure; the failed socket is closed below, so
                                // a retry starts with a null socket.
                                m_ModelProgress.set(-2); // connection failed
                                String strMsg = ex.getMessage();
                                outputLog(strMsg);
                                Log.e("<~~~ initTail-cr_cl1", strMsg);
                                if (m_Debug) {
                                    outputLog(strMsg);
                                    Intent notifyIntent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                                    notifyIntent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strMsg);
                                    m_context.sendBroadcast(notifyIntent);
                                }
                            } catch (Exception ex) {
                                m_ModelProgress.set(-2); // connection failed
                                String strMsg = ex.getMessage();
                                outputLog(strMsg);
                                Log.e("<~~~ initTail-cr_cl2", strMsg);
                                if (m_Debug) {
                                    outputLog(strMsg);
                                    Intent notifyIntent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                                    notifyIntent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strMsg);
                                    m_context.sendBroadcast(notifyIntent);
                                }
                            }
                            // Only a failed attempt closes the socket, and any close error is
                            // ignored because the field is cleared right after.
                            if (unsuccessfulConnect && m_clientSocket != null) {
                                try {
                                    m_clientSocket.close();
                                } catch (IOException ignored) {
                                }
                                m_clientSocket = null;
                            }
                            if (!unsuccessfulConnect) {
                                // The flags are set before the worker starts, so the stream read
                                // and write paths accept data while native _init runs.
                                m_Connected.set(true);
                                m_Offline.set(false);   // Just connected
                                // The native _init runs on its own thread because it may block,
                                // and this receiver runs on the broadcast thread. Readiness is
                                // raised only after _init succeeds, and the finish callback fires
                                // on success and on failure alike.
                                Thread thInit = new Thread(new Runnable() {
                                    public void run() {
                                        boolean result = true;
                                        try {
                                            if (!_init(m_the, deviceName)) {
                                                String strInfo = "MbsDriver not init: " + deviceName;
                                                Log.e("### initInternal", strInfo);
                                                outputLog(strInfo);
                                                result = false;
                                            }
                                            if (result && m_Debug) {
                                                String strItemValue = BROADCAST_RESULT_VALUE_CONNECTION_STOP + " connected";
                                                Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                                                activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, strItemValue);
                                                m_context.sendBroadcast(activity_intent);
                                                String strInfo = "ACTION_DISCOVERY_FINISHED: Connected!";
                                                outputLog(strInfo);
                                                Log.i("~~~ initTail", strInfo);
                                            }
                                        } catch (Exception ex) {
                                            String strInfo = "Exception on initInternal: \"" + ex.getMessage() + "\"";
                                            if (m_Debug) {
                                                outputLog(strInfo);
                                                Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                                                intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strInfo);
                                                m_context.sendBroadcast(intent);
                                            }
                                            Log.e("~~~ init", strInfo);
                                            outputLog(strInfo);
                                            result = false;
                                        }
                                        if (result) {
                                            m_ReadyToWork.set(true);
                                            Log.w("< ~initTail~ >", "Native connect: isConnected=" + isConnected());
                                        }
                                        // Always called, so every onMbsConnectStart that reaches
                                        // this point gets a matching finish carrying the resulting
                                        // progress.
                                        if (mMbsChannel != null) {
                                            mMbsChannel.onMbsConnectFinish(isConnected());
                                        }
                                    }
                                });
                                thInit.start();
                                try {
                                    // Unregisters this discovery receiver before starting ACL
                                    // tracking, which begins a new discovery of its own.
                                    m_context.unregisterReceiver(this);
                                } catch (IllegalArgumentException ignored) {
                                }
                                m_discoveryResult = null;
                                startACLDiscovery(bluetooth, deviceName, friendlyName);
                            }
                        } else if (m_Device == null) {
                            m_ModelProgress.set(-1); // Not found
                            if (m_Debug) {
                                Intent reportintent = new Intent(BROADCAST_ACTION_CONNECTION);
                                reportintent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_CONNECTION_NOTFOUND +
                                        " \"" + deviceName + '"');
                                m_context.sendBroadcast(reportintent);
                                String strInfo = deviceName + " not found";
                                Log.e("<### initTail>", strInfo);
                            }
                        } else {
                            unsuccessfulConnect = false;
                        }
                        if (m_Debug) {
                            String strInfo = "ACTION_DISCOVERY_FINISHED: Finish";
                            outputLog(strInfo);
                            Log.i("~~~ initTail", strInfo);
                        }
                        if (!unsuccessfulConnect && m_Debug) {
                            String strItemValue = BROADCAST_RESULT_VALUE_CONNECTION_FINISH;
                            Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                            activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, strItemValue);
                            m_context.sendBroadcast(activity_intent);
                        }
                    }
                }
            };
            // A running inquiry is cancelled before the receiver is registered, so the FINISHED
            // event of the old inquiry cannot be mistaken for this one's.
            if (bluetooth.isDiscovering()) {
                bluetooth.cancelDiscovery();
            }
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registering the BroadcastReceiver
            m_context.registerReceiver(m_discoveryResult, filter);
            Log.w("< ~initTail~ >", "DISCOVERY: Start !!!");
            bluetooth.startDiscovery();
        }
        else {
            Log.w("< ~initTail~ >", "Paired " + deviceName + " found");

            // A socket left by an earlier attempt is closed first. If close throws, the field
            // keeps the old socket until it is overwritten below.
            if (m_clientSocket != null) {
                // Probably there was an earlier attempt; it closes; something go wrong;
                try {
                    m_clientSocket.close();
                    m_clientSocket = null;
                } catch (IOException ignored) {

                }
            }
            boolean fInSocketError = false;
            try {
                // Same reflective channel-1 socket as in the discovery path. Any reflection or
                // invocation failure marks -2 and skips the connect.
                m_clientSocket = (BluetoothSocket) m_Device.getClass()
                        .getMethod("createRfcommSocket", int.class)
                        .invoke(m_Device, 1);
            } catch (Exception ex) {
                fInSocketError = true;
                m_clientSocket = null;
                m_ModelProgress.set(-2); // connection failed
                String strMsg = "initTail-srv2: " + ex.getMessage();
                outputLog(strMsg);
                Log.e("<~~~ initTail-srv2", strMsg);
                if (m_Debug) {
                    outputLog(strMsg);
                    Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                    intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strMsg);
                    m_context.sendBroadcast(intent);
                }
            }
            if (!fInSocketError) {
                try {
                    // Discovery is cancelled right before connect for the same reason as in the
                    // discovery branch.
                    bluetooth.cancelDiscovery();
                    m_clientSocket.connect();
                    m_outgoing = m_clientSocket.getOutputStream();
                    m_incoming = m_clientSocket.getInputStream();
                    Log.w("< ~initTail~ >", "Paired_Device: Real CONNECT !!! isConnected=" + isConnected());
                } catch (IOException ex) {
                    try {
                        // On a failed connect the socket is closed and cleared. If close itself
                        // throws, m_clientSocket is left pointing at the failed socket.
                        m_clientSocket.close();
                        m_clientSocket = null;
                    } catch (IOException ignored) {
                    }
                    fInSocketError = true;
                    m_ModelProgress.set(-2); // connection failed
                    String strMsg = "initTail-cnct: " + ex.getMessage();
                    outputLog(strMsg);
                    Log.e("< ~initTail~ >", strMsg);
                    if (m_Debug) {
                        outputLog(strMsg);
                        Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                        intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strMsg);
                        m_context.sendBroadcast(intent);
                    }
                }
            }
            if (!fInSocketError) {
                // Same hand-off as the discovery path: set the flags, start native _init on a
                // worker thread, then begin ACL tracking.
                m_Connected.set(true);
                m_Offline.set(false);   // Just connected
                Thread thInit = new Thread(new Runnable() {
                    public void run() {
                        boolean result = true;
                        Log.w("< ~initTail~ >", "ACTION_DISCOVERY_FINISHED(THREAD_NATIVE_CONNECT): Starting... isConnected=" + isConnected());
                        try {
                            if (!_init(m_the, deviceName)) {
                                String strInfo = "Paired_Device:: MbsDriver not init from native code: " + deviceName;
                                outputLog(strInfo);
                                Log.e("< ~initTail~ >", strInfo);
                                result = false;
                            }
                            if (result && m_Debug) {
                                String strItemValue = BROADCAST_RESULT_VALUE_CONNECTION_STOP + " connected";
                                Intent activity_intent = new Intent(BROADCAST_ACTION_CONNECTION);
                                activity_intent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, strItemValue);
                                m_context.sendBroadcast(activity_intent);
                                String strInfo = "Paired_Device: Connected! isConnected=" + isConnected();
                                outputLog(strInfo);
                                Log.i("~~~ initTail", strInfo);
                            }
                        } catch (Exception ex) {
                            String strInfo = "Paired_Device:: Exception on initInternal: \"" + ex.getMessage() + "\"";
                            if (m_Debug) {
                                outputLog(strInfo);
                                Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                                intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strInfo);
                                m_context.sendBroadcast(intent);
                            }
                            Log.e("~~~ init", strInfo);
                            result = false;
                        }
                        if (result) {
                            m_ReadyToWork.set(true);
                            Log.w("< ~initTail~ >", "Paired_Device:: Native connect: isConnected=" + isConnected());
                        }
                        if (mMbsChannel != null) {
                            mMbsChannel.onMbsConnectFinish(isConnected());
                        }
                    }
                });
                thInit.start();

                startACLDiscovery(bluetooth, deviceName, friendlyName);
            }
        }
    }
    /**
     * Replaces any previous ACL watcher with one for the given name or address, and then starts a
     * discovery. A matching ACL_CONNECTED event is only logged. A matching ACL_DISCONNECTED event
     * runs the teardown on a new thread and unregisters the watcher, so each connect gets a single
     * disconnect reaction.
     */
    private void startACLDiscovery(BluetoothAdapter bluetooth,
                                   final String deviceNameTmp, final boolean friendlyName) {
        if (bluetooth.isDiscovering()) {
            bluetooth.cancelDiscovery();
        }
        if (m_discoveryListener != null) {
            try {
                m_context.unregisterReceiver(m_discoveryListener);
            } catch (IllegalArgumentException ignored) {
            }
            m_discoveryListener = null;
        }
        m_discoveryListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.w("< ~ACLDisc~ >", "ACTION_ACL_CONNECTED_0: Started; device=" + device.getName());
                    // Same match rule as initTail: the name when friendlyName is set, otherwise
                    // the address.
                    if ((friendlyName && deviceNameTmp.equals(device.getName())) ||
                            (!friendlyName && deviceNameTmp.equals(device.getAddress()))) {
                        int progress = isConnected();
                        Log.w("< ~ACLDisc~ >", "ACTION_ACL_CONNECTED: Started; device=" + deviceNameTmp + " isConnected=" + progress);
                        if (m_Debug) {
                            Intent reportintent = new Intent(BROADCAST_ACTION_CONNECTION);
                            reportintent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_ACL_CONNECTED +
                                    " \"" + deviceNameTmp + '"');
                            m_context.sendBroadcast(reportintent);
                            String strInfo = BROADCAST_RESULT_VALUE_ACL_CONNECTED + ": '" + deviceNameTmp + "'";
                            outputLog(strInfo);
                            Log.i("~~~ ACLDisc", strInfo);
                        }
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if ((friendlyName && deviceNameTmp.equals(device.getName())) ||
                            (!friendlyName && deviceNameTmp.equals(device.getAddress()))) {
                        BluetoothAdapter mAdapterTmp = BluetoothAdapter.getDefaultAdapter();
                        if (mAdapterTmp != null) {
                            String strInfo = BROADCAST_RESULT_VALUE_ACL_DISCONNECTED + ": " + "DefaultAdapter state=" + mAdapterTmp.getState();
                            outputLog(strInfo);
                            Log.i("< ~ACLDisc~ >", strInfo);
                        }
                        // The teardown calls native code and closes sockets, so it runs off the
                        // broadcast thread.
                        Thread thDisconnect = new Thread(new Runnable() {
                            public void run() {
                                final int progress = isConnected();
                                // A disconnect counts as unexpected only when the progress was
                                // positive or below -2. For example, 100 gives true, while 0, -1
                                // and -2 give false, so a failed or idle link does not trigger it.
                                boolean fParameter = progress > 0 || progress < -2;
                                // Order matters: native code hears about the link loss first, then
                                // the streams and socket are closed, and only then is the
                                // unexpected-disconnect flag passed to native code.
                                bluetoothdown();
                                Log.w("< ~ACLDisc~ >", "ACTION_ACL_DISCONNECTED:  Starting; disconnect from receiver now;  device=" + deviceNameTmp + " isConnected=" + isConnected());
                                disconnect();
                                if (fParameter) {
                                    Log.w("< ~ACLDisc~ >", "ACTION_ACL_DISCONNECTED:  Unexpected disconnect;  device=" + deviceNameTmp + " isConnected=" + isConnected());
                                    unexpecteddisconnect(1);
                                    if (m_Debug) {
                                        Intent reportintent = new Intent(BROADCAST_ACTION_CONNECTION);
                                        reportintent.putExtra(BROADCAST_TYPE_RESULT_CONNECTION, BROADCAST_RESULT_VALUE_ACL_DISCONNECTED +
                                                " \"" + deviceNameTmp + '"');
                                        m_context.sendBroadcast(reportintent);
                                        String strInfo = BROADCAST_RESULT_VALUE_ACL_DISCONNECTED + ": '" + deviceNameTmp + "'";
                                        outputLog(strInfo);
                                        Log.i("~~~ ACLDisc", strInfo);
                                    }
                                }
                            }
                        });
                        thDisconnect.start();
                        // Unregisters after the first matching disconnect. Tracking resumes only
                        // after a new init installs a fresh watcher.
                        if (m_discoveryListener != null) {
                            Log.w("< ~ACLDisc~ >", "unregisterReceiver(internal) isConnected=" + isConnected());
                            try {
                                m_context.unregisterReceiver(m_discoveryListener);
                            }
                            catch (IllegalArgumentException ex) {
                                // Already unregistered
                            }

                            m_discoveryListener = null;
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registering the BroadcastReceiver
        m_context.registerReceiver(m_discoveryListener, filter);
        Log.w("< ~ACLDisc~ >", "Paired_Device:: Tracking Bluetooth state starting...");
        // Discovery is started after the receiver is registered.
        bluetooth.startDiscovery();
    }
    /**
     * Does nothing when the progress is 0 and only broadcasts a notice when native init never
     * finished. Otherwise it fires the start callback, drops both receivers, resets the progress
     * and readiness, lets native code disconnect, and then closes the streams and socket. Past the
     * early returns, the finish callback is guaranteed by the finally block.
     */
    public void disconnect() {

        // Progress 0 means there is nothing to tear down. No callbacks fire on this path, and on
        // the next one.
        if (isConnected() == 0) {
            Log.w("<### disconnect>", "Already disconnected");
            outputLog("Already disconnected");
            return;
        }
        // This path still broadcasts the notice even though debugging may be off, but it leaves
        // m_Connected and the socket as they are.
        if (!m_ReadyToWork.get()) {
            String strInfo = "<Disconnect>: Already done.";
            if (m_context != null) {
                Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strInfo);
                m_context.sendBroadcast(intent);
            }
            outputLog(strInfo);
            return;
        }

        if (mMbsChannel != null) {
            mMbsChannel.onMbsDisconnectStart(isConnected());
        }
        // Both receivers are removed before teardown, so no late discovery or ACL event can start
        // a connect or a second disconnect meanwhile.
        if (m_context != null) {
            if (m_discoveryResult != null) {
                try {
                    m_context.unregisterReceiver(m_discoveryResult);
                } catch (IllegalArgumentException ignored) {

                }
                m_discoveryResult = null;
            }
            if (m_discoveryListener != null) {
                try {
                    m_context.unregisterReceiver(m_discoveryListener);
                } catch (IllegalArgumentException ignored) {

                }
                m_discoveryListener = null;
            }
        }
        // The previous value is kept only for the log line; the progress drops to 0 before native
        // teardown starts.
        int progress = isConnected();
        m_ModelProgress.set(0);
        m_ReadyToWork.set(false);
        Log.w("<disconnect>", "isConnected=" + isConnected() + "(isConnectedPrev=" + progress
                + "); threadId=" + Thread.currentThread().getId());
        String strInfo = "<disconnect>: isConnected=" + isConnected() + "; threadId=" + Thread.currentThread().getId();
        outputLog(strInfo);

        strInfo = "<disconnect>: Start";
        if (m_context != null) {
            Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
            intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strInfo);
            m_context.sendBroadcast(intent);
        }
        outputLog(strInfo);

        String msg;
        try {
        // The inner try handles stream close failures; the outer try exists only so the finish
        // callback below always runs.
        try {
            _disconnect(m_the); // Native side disconnects first, then the streams are closed
            Log.w("<disconnect>", "Closing socket...");
            outputLog("Closing socket...");
            if (m_outgoing != null) {
                m_outgoing.close();
            }
            if (m_incoming != null) {
                m_incoming.close();
            }
            if (m_clientSocket != null) {
                m_clientSocket.close();
            }
            // The fields are cleared only when every close succeeded. An IOException skips this,
            // so the stale references stay until the next connect overwrites them.
            m_clientSocket = null;
            m_outgoing = null;
            m_incoming = null;
        } catch (IOException ex) {
            msg = ex.getMessage();
            if (m_context != null) {
                Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                m_context.sendBroadcast(intent);
            }
            outputLog(msg);
            Log.e("<~ disconnect ~>", msg);
        }
        strInfo = "<Disconnect>: Done.";
        if (m_context != null) {
            Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
            intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strInfo);
            m_context.sendBroadcast(intent);
        }
        outputLog(strInfo);
        // These run even after a close failure, so the flags always report offline and
        // disconnected when the method ends normally.
        m_Offline.set(true);
        m_Connected.set(false);
        } finally
        {
            if (mMbsChannel != null) {
                mMbsChannel.onMbsDisconnectFinish(isConnected());
            }
        }
    }
    /**
     * Runs a normal disconnect and then, when fViaReceiver is true, also passes the
     * unexpected-disconnect flag 1 to native code.
     */
    public void disconnect(boolean fViaReceiver) {
        disconnect();
        if (fViaReceiver) {
            unexpecteddisconnect(1);
        }
    }
    /**
     * Logs the flag and the current progress, then forwards the flag unchanged to native code.
     */
    public void unexpecteddisconnect(int fParameter) {
        Log.w("<unexpecteddisconnect>", "Fire: flag=" + fParameter + " isConnected=" + isConnected());
        String strInfo = "<unexpecteddisconnect>:: flag=" + fParameter + " isConnected=" + isConnected();
        outputLog(strInfo);
        _unexpecteddisconnect(m_the, fParameter);
    }
    /**
     * Logged and passed to native code; no Java state is changed here.
     */
    public void bluetoothdown() {
        Log.w("<bluetoothdown>", "Event: Bluetooth Down");
        String strInfo = "<bluetoothdown>:: Event: Bluetooth Down";
        outputLog(strInfo);
        _bluetoothdown(m_the);
    }
    /**
     * Returns the raw progress value; see the ranges documented on m_ModelProgress.
     */
    public int isConnected() {
 	return m_ModelProgress.get();
    }
    public void setUnexpectedDisconnect() {
        unexpecteddisconnect(1);
    }
    /**
     * A null date throws before the native call. The device's return code comes back unchanged.
     */
    public byte kkmOpenShift(DateTimeFE date, /* char */ byte  casherId, String casherName) throws Exception
    {
        if (date == null) {
            throw new Exception("date is null");
        }
        return  _kkmOpenShift(m_the, date, casherId, casherName);
    }
    public byte kkmCloseShift(DateTimeFE date, /* char */ byte  casherId) throws Exception
    {
        if (date == null) {
            throw new Exception("date is null");
        }
        return  _kkmCloseShift(m_the, date, casherId);
    }
    /**
     * This and the wrappers that follow forward their arguments with m_the and return the native
     * result code unchanged, with no checks on the Java side.
     */
    public byte kkmGetShiftData(/* char */ byte  casherId)
    {
    	return _kkmGetShiftData(m_the, casherId);
    }
    public byte kkmGetCommonData(/* char */ byte  dataType)
    {
        return _kkmGetCommonData(m_the, dataType);
    }
    public byte setVatValue(/* char */ int number, int value)
    {
        return _setVatValue(m_the, number, value);
    }
    /**
     * rasi is passed as an Object to native code, which is expected to fill it; it is not checked
     * for null here.
     */
    public byte getVatValue(/* char */ int number, ResultAsSingleInt rasi)
    {
        return _getVatValue(m_the, number, rasi);
    }
    public byte setVatSum(/* char */ int number, int value)
    {
        return _setVatSum(m_the, number, value);
    }
    /**
     * Unlike its byte-returning siblings, this returns the native int as it is.
     */
    public int  getVatSum(/* char */ int number, ResultAsSingleInt rasi)
    {
        return _getVatSum(m_the, number, rasi);
    }
    public byte setReceipt2Sleep(/* char */ byte  needSleep)
    {
        return _setReceipt2Sleep(m_the, needSleep);
    }
    public byte getReceipt2Sleep ()
    {
        return _getReceipt2Sleep(m_the);
    }
    public byte setIndentReceiptHead (/* char */ byte  nStr)
    {
        return _setIndentReceiptHead(m_the, nStr);
    }
    public byte getIndentReceiptHead() {
        return _getIndentReceiptHead(m_the);
    }
    public void clearVatTableAndSum() {
        _clearVatTableAndSum(m_the);
    }
    public double round(double xX) {
        return _round(m_the, xX);
    }
    /**
     * Only null is rejected; fDate is forwarded as given.
     */
    public void setCurrDate(DateTimeFE date, boolean fDate) throws Exception
    {
        if (date == null) {
            throw new Exception("date is null");
        }

        _setCurrDate(m_the, date, fDate);
    }
    public byte kkmGenCommand(byte cmd, byte psw, byte delay)
    {
        return _kkmGenCommand(m_the, cmd, psw, delay);
    }
    /**
     * When the last read came in several chunks, rc is forced to 0 and the response data is copied
     * anyway. resultAsArray must therefore be non-null whenever rc ends up 0.
     */
    public byte kkmGenCommandWithResult(byte cmd, byte psw, byte delay, ResultAsArray resultAsArray)
    {
        byte rc = _kkmGenCommand(m_the, cmd, psw, delay);
        if (m_bMultiResult) {
            // multi-result legacy commands
            rc = 0;
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmGetEKLData()
    {
        return _kkmGetEKLData(m_the);
    }
    public byte kkmCasherChg(byte nCaher, String lpName, String lpPassword)
    {
        return _kkmCasherChg (m_the, nCaher, lpName, lpPassword);
    }
    public byte kkmRoundSet(int nMode)
    {
        return _kkmRoundSet (m_the, nMode);
    }
    /**
     * A subtype of 0 is sent as 0x80 and any other value is sent as given. For example, 0x20 stays
     * 0x20. The same rc override and data copy as kkmGenCommandWithResult follow.
     */
    private byte kkmGetKKMInfo(byte command, byte subtype, ResultAsArray resultAsArray) {
        byte rc = 0;
        byte san = 0;
        if (subtype == 0) {
            san = (byte) 0x80;  // Real subtype is absent
        }
        else {
            san = subtype;
        }
        rc = _kkmGetKKMInfo(m_the, null, command, san);
        if (m_bMultiResult) {
            rc = 0;
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    /**
     * Always passes 0x80 as the subtype, so the 0-to-0x80 mapping in kkmGetKKMInfo is never
     * reached from here. Fields are parsed only when rc is 0.
     */
    public byte kkmGetKKMInfoState(byte datatype, KKMInfoStateData result) {
        ResultAsArray array = new ResultAsArray();
        byte rc = kkmGetKKMInfo(datatype, (byte) 0x80, array);
        if (rc == 0) {
            parseKKMInfoResult(result, array.getData());
        }
        return rc;
    }
    /**
     * A null holder or null data leaves the holder untouched. Otherwise the fields are read one
     * after another in this fixed order: State, Year, Month, Day, Hour, Min, Sec, 16 bytes of
     * FubNum, NumShift, DocNum.
     */
    private void parseKKMInfoResult(KKMInfoStateData result, final byte[] data) {
        if (result == null || data == null) {
            return;
        }
        ArrayConvHelper helper = new ArrayConvHelper(data);
        result.State = helper.getByte();
        result.Year = helper.getInt16();
        result.Month = helper.getByte();
        result.Day = helper.getByte();
        result.Hour = helper.getByte();
        result.Min = helper.getByte();
        result.Sec = helper.getByte();
        result.FubNum = helper.getBytes(16);
        result.NumShift = helper.getInt16();
        result.DocNum = helper.getInt32();
    }
    /**
     * Reads dayOpened, dayNum and receiptNum in that order; null input leaves the holder
     * untouched.
     */
    private void parseDayInfoResult(DayInfoResult result, final byte[] data) {
        if (result == null || data == null) {
            return;
        }
        ArrayConvHelper helper = new ArrayConvHelper(data);
        result.dayOpened = helper.getByte();
        result.dayNum = helper.getInt16();
        result.receiptNum = helper.getInt16();
    }
    /**
     * Reads a fixed sequence of counters and doubles. result.Rets must hold at least 8 slots, and
     * result.Dtr at least 16 non-null entries, each receiving an int16 rate followed by an int32
     * amt.
     */
    private void parseKKMTotSendHost(KKMTotSendHost result, final byte[] data) {
        if (result == null || data == null) {
            return;
        }
        ArrayConvHelper helper = new ArrayConvHelper(data);
        result.TClear = helper.getInt16();
        result.TShow = helper.getInt16();
        result.DShow = helper.getInt16();
        result.TFiscal = helper.getInt16();
        result.Annl = helper.getDouble();
        for (int iIndex = 0; iIndex < 8; iIndex++) {
            result.Rets[iIndex] = helper.getDouble();
        }
        result.Loan = helper.getDouble();
        result.Pickup = helper.getDouble();
        result.Cash = helper.getDouble();
        result.Card = helper.getDouble();
        result. Credit = helper.getDouble();
        result.Goods = helper.getDouble();
        result.curCash = helper.getDouble();
        result.DSale = helper.getDouble();
        result.DBuy = helper.getDouble();
        for (int iIndex = 0; iIndex < 16; iIndex++) {
            result.Dtr[iIndex].rate = helper.getInt16();
            result.Dtr[iIndex].amt = helper.getInt32();
        }
        result.DTax = helper.getDouble();
        result.TSale = helper.getDouble();
        result.TBuy = helper.getDouble();
        result.SlcMd = helper.getInt32();
    }
    /**
     * Four int32 fields are read in declaration order.
     */
    private void parseKKMDopInfo(KKMDopInfo result, final byte[] data) {
        if (result == null || data == null) {
            return;
        }
        ArrayConvHelper helper = new ArrayConvHelper(data);
        result.LastKPK = helper.getInt32();
        result.PereregTail = helper.getInt32();
        result.ActivizTail = helper.getInt32();
        result.CloseShiftTail = helper.getInt32();
    }
    /**
     * Reads DocNum, DocType, OpType and then the 64-bit DAmt.
     */
    private void parseFSLastDoc(FSLastDoc result, final byte[] data) {
        if (result == null || data == null) {
            return;
        }
        ArrayConvHelper helper = new ArrayConvHelper(data);
        result.DocNum = helper.getInt32();
        result.DocType = helper.getByte();
        result.OpType = helper.getByte();
        result.DAmt = helper.getInt64();
    }
    /**
     * Queries with kind 0 and chapter 0x20, then slices the response text into characters 0–14,
     * 15–35 and the rest. For example, a 50-character reply gives 15, 21 and 14 characters. A
     * reply shorter than 36 characters makes substring throw, and the bytes are decoded with the
     * platform default charset.
     */
    public byte kkmGetKKMInfoReg(ResultAsString res) {
        byte rc = 0;
        ResultAsArray array = new ResultAsArray();
        byte kind = (byte) 0x00;
        byte chapter = (byte) 0x20;
        rc = kkmGetKKMInfo(kind, chapter, array);
        if (rc != 0) {
            return rc;
        }
        String strData = new String(array.getData());
        res.putINN(strData.substring(0, 15));
        res.putRNKKM(strData.substring(15, 36));
        res.putReceiptDate(strData.substring(36, strData.length()));
        return rc;
    }
    /**
     * Parses m_arrInData, the raw bytes of the last read, instead of native's last response. Its
     * first byte replaces rc. The serial is taken only when the size field matches; for example, a
     * 12-byte buffer is accepted only with a size of 7.
     */
    public byte kkmGetEKLZNumber(ResultAsSingleString resultAsSinglePtr)
    {
        byte rc = _kkmGetEKLZNumber(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            ArrayConvHelper helper = new ArrayConvHelper(m_arrInData);
            rc = helper.getByte();
            if (rc == 0) {
                short shSize = helper.getInt16();
                if (shSize == m_arrInData.length - 5) {  // payload follows a 5-byte prefix
                    byte[] byteszSerial = helper.getBytes(shSize);
                    resultAsSinglePtr.putString(new String(byteszSerial));
                }
            }
        }
        return rc;
    }
    /**
     * The response bytes are decoded with the platform default charset and stored as they are.
     */
    public byte kkmGetOdometerValue(ResultAsSingleString resultAsSinglePtr)
    {
        byte rc = _kkmGetOdometerValue(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] byteszLitres = _getLastResponseData(m_the);
            resultAsSinglePtr.putString(new String(byteszLitres));
        }
        return rc;
    }
    public byte kkmMirror(/* char */ byte  fMirror)
    {
        return _kkmMirror(m_the, fMirror);
    }
    public byte kkmCommonReset(String lpszComCh)
    {
        return _kkmCommonReset(m_the, lpszComCh);
    }
    public byte kkmChangeHeader(String header)
    {
        return _kkmChangeHeader(m_the, header);
    }
    public byte kkmSetEMail(String lpszEMail)
    {
        return _kkmSetEMail(m_the, lpszEMail);
    }
    public byte kkmPasswordChg(String oldPassword, String newPassword)
    {
        return _kkmPasswordChg(m_the, oldPassword, newPassword);
    }
    /**
     * The response is parsed only for a non-zero cashier id with rc 0. For cashier 0 the holder is
     * left unchanged, although the native call still runs.
     */
    public byte kkmGetShiftInfo(byte cashierID, DayInfoResult result)
    {
        byte rc = _kkmGetShiftInfo(m_the, cashierID);
        if (cashierID != 0 && rc == 0) {
            ResultAsArray resArr = new ResultAsArray();
            byte[] data = _getLastResponseData(m_the);
            resArr.putData(data);
            parseDayInfoResult(result, resArr.getData());
        }
        return rc;
    }
    public byte kkmResetCheck()
    {
        return _kkmResetCheck(m_the);
    }
    public byte kkmGetTransPsw(String oldPassword, String newPassword)
    {
        return _kkmGetTransPsw(m_the, oldPassword, newPassword);
    }
    public byte kkmPrintVersion()
    {
        return _kkmPrintVersion(m_the);
    }
    public byte kkmEKLZActivate(DateTimeFE dt) throws Exception
    {
        if (dt == null) {
            throw new Exception("date is null");
        }

        return _kkmEKLZActivate(m_the, dt);
    }
    public byte kkmGetEKLZContrLent(int nSet)
    {
        return _kkmGetEKLZContrLent (m_the, nSet);
    }
    /**
     * The flag stays raised only for the native call. The response is passed through
     * CP866.cp866_cp1251 and decoded as Cp1251, and no multi-chunk override is applied here.
     */
    public byte kkmGetEKLZContrLentDFP(int nSet, ResultAsSingleString resultAsSinglePtr) throws Exception
    {
        m_bInputToPort = true;
        byte rc;

        try
        {
            rc = _kkmGetEKLZContrLentDFP(m_the, nSet);
        }
        finally
        {
            m_bInputToPort = false;
        }

        if (rc == 0)
        {
            String strData;
            byte[] bstrData;
            bstrData = _getLastResponseData(m_the);
            // An empty response gives an empty string without going through the conversion.
            if (bstrData.length == 0)
            {
                strData = "";
            }
            else
            {
                bstrData = CP866.cp866_cp1251(bstrData);
                strData = new String(bstrData, "Cp1251");
            }
            resultAsSinglePtr.putString(strData);
        }

        return rc;
    }
    /**
     * The dates are checked only for a detailed report. Both must be non-null and differ in at
     * least one of the six fields, and a summary report passes them to native code as given, nulls
     * included.
     */
    public byte kkmEKLZReport(byte type, byte bDetailed,
                              byte devNum, DateTimeFE startDate, DateTimeFE endDate,
                              int start, int number, byte cashierMode) throws Exception
    {
        if (bDetailed != 0)
        {
            if (startDate == null) {
                throw new Exception("startDate is null");
            }

            if (endDate == null) {
                throw new Exception("endDate is null");
            }

            if (startDate.Sec == endDate.Sec &&
                    startDate.Min == endDate.Min &&
                    startDate.Hour == endDate.Hour &&
                    startDate.Day == endDate.Day &&
                    startDate.Month == endDate.Month &&
                    startDate.Year == endDate.Year)
            {
                throw new Exception("startDate equal endDate");
            }

        }

        return _kkmEKLZReport(m_the, type, bDetailed,
                devNum, startDate, endDate, start, number, cashierMode);
    }
    /**
     * Same checks as kkmEKLZReport. The read buffer is then walked as records of a status byte, an
     * int16 length, that many bytes and a separator byte, until the separator is 4. The text of
     * every record is converted and concatenated.
     */
    public byte kkmEKLZReportDFP(byte type, byte bDetailed,
                                 byte devNum, DateTimeFE startDate, DateTimeFE endDate,
                                 int start, int number, byte cashierMode, ResultAsSingleString resultAsSinglePtr) throws Exception
    {
        if (bDetailed != 0)
        {
            if (startDate == null) {
                throw new Exception("startDate is null");
            }

            if (endDate == null) {
                throw new Exception("endDate is null");
            }

            if (startDate.Sec == endDate.Sec &&
                    startDate.Min == endDate.Min &&
                    startDate.Hour == endDate.Hour &&
                    startDate.Day == endDate.Day &&
                    startDate.Month == endDate.Month &&
                    startDate.Year == endDate.Year)
            {
                throw new Exception("startDate equal endDate");
            }
        }

        m_bInputToPort = true;
        byte rc;

        try
        {
            rc = _kkmEKLZReportDFP(m_the, type, bDetailed,
                    devNum, startDate, endDate, start, number, cashierMode);
        }
        finally
        {
            m_bInputToPort = false;
        }

        if (rc == 0)
        {
            byte bData;
            int nLength;
            byte[] bsData;
            String strData = null;
            // The loop reads m_arrInData rather than native's last response, so the reply must
            // still be the last thing read from the socket.
            ArrayConvHelper helper = new ArrayConvHelper(m_arrInData);

            if (rc == 0)
            {
                do
                {
                    // A non-zero status ends parsing at once, returns that status and discards the
                    // text collected so far.
                    rc = helper.getByte();
                    if (rc != 0)
                    {
                        return rc;
                    }

                    nLength = helper.getInt16();
                    bsData = helper.getBytes(nLength);
                    byte[] bBuf;

                    // A record of length 1 whose only byte is 1 adds no text. If every record is
                    // like this, strData stays null and putString receives null.
                    if (nLength == 1 && bsData[0] == 1)
                    {
                        // End of transfer
                    }
                    else
                    {
                        if (strData == null) {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData = new String(bBuf, "Cp1251");
                        }
                        else {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData += new String(bBuf, "Cp1251");
                        }
                    }
                    bData = helper.getByte();
                }
                while (bData != 4);
                resultAsSinglePtr.putString(strData);
            }
        }

        return rc;
    }
    public byte kkmGetEKLZChek(int nSet)
    {
	    return _kkmGetEKLZChek(m_the, nSet);
    }
    /**
     * Same record walk as kkmEKLZReportDFP: records are read until a separator of 4, any non-zero
     * status is returned at once, and each text part is converted to Cp1251.
     */
    public byte kkmGetEKLZChekDFP(int nSet, ResultAsSingleString resultAsSinglePtr) throws Exception
    {
        m_bInputToPort = true;
        byte rc;

        try
        {
            rc = _kkmGetEKLZChekDFP(m_the, nSet);
        }
        finally
        {
            m_bInputToPort = false;
        }

        if (rc == 0)
        {
            byte bData;
            int nLength;
            byte[] bsData;
            String strData = null;
            ArrayConvHelper helper = new ArrayConvHelper(m_arrInData);

            if (rc == 0)
            {
                do
                {
                    rc = helper.getByte();
                    if (rc != 0)
                    {
                        return rc;
                    }

                    nLength = helper.getInt16();
                    bsData = helper.getBytes(nLength);
                    byte[] bBuf;

                    if (nLength == 1 && bsData[0] == 1)
                    {
                        // End of transfer
                    }
                    else
                    {
                        if (strData == null) {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData = new String(bBuf, "Cp1251");
                        }
                        else {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData += new String(bBuf, "Cp1251");
                        }
                    }
                    bData = helper.getByte();
                }
                while (bData != 4);
                resultAsSinglePtr.putString(strData);
            }
        }

        return rc;
    }
    /**
     * The response is copied whenever a holder is given, even when rc is non-zero, so callers must
     * check rc before trusting the data.
     */
    public byte kkmGetArchDoc(int index, ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetArchDoc(m_the, index);
        if (resultAsArray != null) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmPrintArchDoc(int index, byte mode)
    {
        return _kkmPrintArchDoc(m_the, index, mode);
    }
    public byte kkmEKLZGetShiftTotal(int denyDoubleCopy)
    {
	    return _kkmEKLZGetShiftTotal(m_the, denyDoubleCopy);
    }
    /**
     * Same flag handling and record walk as the other DFP methods.
     */
    public byte kkmEKLZGetShiftTotalDFP(int denyDoubleCopy, ResultAsSingleString resultAsSinglePtr) throws Exception
    {
        m_bInputToPort = true;
        byte rc;

        try
        {
            rc = _kkmEKLZGetShiftTotalDFP(m_the, denyDoubleCopy);
        }
        finally
        {
            m_bInputToPort = false;
        }

        if (rc == 0)
        {
            byte bData;
            int nLength;
            byte[] bsData;
            String strData = null;
            ArrayConvHelper helper = new ArrayConvHelper(m_arrInData);

            if (rc == 0)
            {
                do
                {
                    rc = helper.getByte();
                    if (rc != 0)
                    {
                        return rc;
                    }

                    nLength = helper.getInt16();
                    bsData = helper.getBytes(nLength);
                    byte[] bBuf;

                    if (nLength == 1 && bsData[0] == 1)
                    {
                        // End of transfer
                    }
                    else
                    {
                        if (strData == null) {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData = new String(bBuf, "Cp1251");
                        }
                        else {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData += new String(bBuf, "Cp1251");
                        }
                    }
                    bData = helper.getByte();
                }
                while (bData != 4);
                resultAsSinglePtr.putString(strData);
            }
        }

        return rc;
    }
    /**
     * A null doc is accepted, and parsing is then skipped; the rc override for multi-chunk replies
     * applies.
     */
    public byte kkmGetFSLastDoc(FSLastDoc doc) throws Exception {
        byte rc = _kkmGetFSLastDoc(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] btsData = _getLastResponseData(m_the);
            parseFSLastDoc(doc, btsData);
        }

        return rc;
    }
    public byte kkmEKLZActivateReport()
    {
        return _kkmEKLZActivateReport(m_the);
    }
    /**
     * Same record walk as the other DFP methods, started without arguments.
     */
    public byte kkmEKLZActivateReportDFP(ResultAsSingleString resultAsSinglePtr) throws Exception
    {
        m_bInputToPort = true;
        byte rc;

        try
        {
            rc = _kkmEKLZActivateReportDFP(m_the);
        }
        finally
        {
            m_bInputToPort = false;
        }

        if (rc == 0)
        {
            byte bData;
            int nLength;
            byte[] bsData;
            String strData = null;
            ArrayConvHelper helper = new ArrayConvHelper(m_arrInData);

            if (rc == 0)
            {
                do
                {
                    rc = helper.getByte();
                    if (rc != 0)
                    {
                        return rc;
                    }

                    nLength = helper.getInt16();
                    bsData = helper.getBytes(nLength);
                    byte[] bBuf;

                    if (nLength == 1 && bsData[0] == 1)
                    {
                        // End of transfer
                    }
                    else
                    {
                        if (strData == null) {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData = new String(bBuf, "Cp1251");
                        }
                        else {
                            bBuf = CP866.cp866_cp1251(bsData);
                            strData += new String(bBuf, "Cp1251");
                        }
                    }
                    bData = helper.getByte();
                }
                while (bData != 4);
                resultAsSinglePtr.putString(strData);
            }
        }
        return rc;
    }
    public byte kkmEKLZCloseArchive()
    {
        return _kkmEKLZCloseArchive(m_the);
    }
    public byte kkmPrnEKLInfo()
    {
        return _kkmPrnEKLInfo(m_the);
    }
    public byte kkmPrnEKLSale()
    {
        return _kkmPrnEKLSale(m_the);
    }
    public byte kkmPrnEKLDep()
    {
        return _kkmPrnEKLDep(m_the);
    }
    public byte kkmPrnEKLCassir()
    {
        return _kkmPrnEKLCassir(m_the);
    }
    public byte kkmPrnEKLStep()
    {
        return _kkmPrnEKLStep(m_the);
    }
    public byte kkmGetDepData()
    {
        return _kkmGetDepData(m_the);
    }
    /**
     * Native code is called with a null argument, and the reply is parsed into buffer only when rc
     * ends up 0.
     */
    public byte kkmGetKKMInfoEx(KKMTotSendHost buffer)
    {
        byte rc = _kkmGetKKMInfoEx(m_the, null);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            parseKKMTotSendHost(buffer, data);
        }
        return rc;
    }
    /**
     * Parses into buffer only when rc ends up 0; a null buffer makes the parser return without
     * changes.
     */
    public byte kkmGetKKMDopInfo(KKMDopInfo buffer)
    {
        byte rc = _kkmGetDopInfo(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            parseKKMDopInfo(buffer, data);
        }
        return rc;
    }
    public byte kkmCheckPaper()
    {
        return _kkmCheckPaper(m_the);
    }
    /**
     * Only a null date is rejected; checkType and sumClose go to native code unchanged.
     */
    public byte kkmMakeCheck(DateTimeFE date, /* char */ byte  checkType, byte sumClose) throws Exception
    {
        if (date == null) {
            throw new Exception("date is null");
        }

    return _kkmMakeCheck(m_the, date, checkType, sumClose);
    }
    public byte kkmMakeCheckEx(DateTimeFE date, /* char */ byte  checkType, byte sumClose) throws Exception {

        if (date == null) {
            throw new Exception("date is null");
        }

        return _kkmMakeCheckEx(m_the, date, checkType, sumClose);
    }
    /**
     * These atom wrappers pass Present, font and Coord straight to native code, together with the
     * one value each atom adds.
     */
    public byte kkmSysAtom(Present present, /* char */ byte  font, Coord coord)
    {
    	return _kkmSysAtom(m_the, present, font, coord);
    }
    public byte kkmTextAtom(Present present, /* char */ byte  font, Coord coord, /* char */ byte  paramId, String str)
    {
    	return _kkmTextAtom(m_the, present, font, coord, paramId, str);
    }
    public byte kkmSumAtom(Present present, /* char */ byte  font, Coord coord, String str, boolean fSign)
    {
    	return _kkmSumAtom(m_the, present, font, coord, str, fSign);
    }
    public byte kkmCurrCodeAtom(Present present, /* char */ byte  font, Coord coord, /* char */ byte  currCode)
    {
    	return _kkmCurrCodeAtom(m_the, present, font, coord, currCode);
    }
    public byte kkmNumAtom(Present present, /* char */ byte  font, Coord coord, int number)
    {
    	return _kkmNumAtom(m_the, present, font, coord, number);
    }
    public byte kkmCodeAtom(Present present, /* char */ byte  font, Coord coord, int code)
    {
    	return _kkmCodeAtom(m_the, present, font, coord, code);
    }
    public byte kkmFirmAtom(Present present, /* char */ byte  font, Coord coord)
    {
        return _kkmFirmAtom(m_the, present, font, coord);
    }
    /**
     * fiscalized and chapter are byte-sized values forwarded unchanged, as in mbs_headEx.
     */
    public byte mbs_head(/* char */ byte fiscalized, /* char */ byte chapter, String headText)
    {
    	return _mbs_head(m_the, fiscalized, chapter, headText);
    }
    public byte mbs_headEx(/* char */ byte fiscalized, /* char */ byte chapter, String headText)
    {
    	return _mbs_headEx(m_the, fiscalized, chapter, headText);
    }

    /**
     * Every argument is forwarded in the same order to native code; no validation is done on the
     * Java side.
     */
    public byte mbs_pos(int articleIndex, String barCode, String artikul, String artGroup, String additionalName, int qtyts, int secondQtyts, int discPercent, int discAmt, boolean isGoods, boolean isSumMoney, boolean pump)
    {
    	return _mbs_pos(m_the, articleIndex, barCode, artikul, artGroup, additionalName, qtyts, secondQtyts, discPercent, discAmt, isGoods, isSumMoney, pump);
    }
    public byte mbs_adjust_sum(boolean add, int sum, int price, boolean fGoods, /* long */ boolean fMoney, int taxNumber, int currCode, String additionalName)
    {
    	return _mbs_adjust_sum(m_the, add, sum, price, fGoods, fMoney, taxNumber, currCode, additionalName);
    }
    /**
     * Both PaymentSt arrays are handed to native code as they are, and their size is not checked
     * here.
     */
    public byte mbs_tot(int totalSum, int totalSrdSum, int discAmt, PaymentSt sums[], PaymentSt recvsums[], String additionalName, int cardsum, int rounding)
    {
    	return _mbs_tot(m_the, totalSum, totalSrdSum, discAmt, sums, recvsums, additionalName, cardsum, rounding);
    }
    public byte mbs_put(int sum, int paymentType, int code, /* char */ byte  ktr, boolean fControl, boolean fZeroing, String art_group, String bar_code, /* char */ byte  controlpercent, boolean isGoods, boolean isConntrolPos)
    {
    	return _mbs_put(m_the, sum, paymentType, code, ktr, fControl, fZeroing, art_group, bar_code, controlpercent, isGoods, isConntrolPos);
    }
    public byte mbs_sale(int qty, int price, int qtydc, int priceDC, int setSum, int setrSum, /* char */ byte sumdivided, boolean advice)
    {
    	return _mbs_sale(m_the, qty, price, qtydc, priceDC, setSum, setrSum, sumdivided, advice);
    }
    public byte mbs_RecItem(String artgroup, String barcode, String artikul, int qty, int price, int tax, /* int */ int ipType, boolean advice, String priceString)
    {
    	return _mbs_RecItem(m_the, artgroup, barcode, artikul, qty, price, tax, ipType, advice, priceString);
    }
    public byte mbs_RecItemVoid(String artgroup, String barcode, String artikul, int qty, int price, int tax, /* int */ int ipType, boolean advice, String priceString)
    {
        return _mbs_RecItemVoid(m_the, artgroup, barcode, artikul, qty, price, tax, ipType, advice, priceString);
    }
    public byte mbs_Subtotal(int paramId)
    {
    	return _mbs_Subtotal(m_the, paramId);
    }
    public byte mbs_RecItemAdjust(int amount, int ipType, boolean advice, int priceX, String priceString)
    {
    	return _mbs_RecItemAdjust(m_the, amount, ipType, advice, priceX, priceString);
    }
    public byte mbs_RecItemAdjustVoid(int amount, int ipType, boolean advice, int priceX, String priceString)
    {
    	return _mbs_RecItemAdjustVoid(m_the, amount, ipType, advice, priceX, priceString);
    }
    public byte mbs_SubtotalAdjust(int ipType, /* int */ int amount, boolean advice, String priceString)
    {
    	return _mbs_SubtotalAdjust(m_the, ipType, amount, advice, priceString);
    }
    public byte mbs_SubtotalAdjustVoid(int ipType, /* int */ int amount, boolean advice, String priceString)
    {
    	return _mbs_SubtotalAdjustVoid(m_the, ipType, amount, advice, priceString);
    }
    /**
     * The byte count is passed separately from the buffer, so it may be smaller than
     * lpBuffer.length.
     */
    public byte doPrinting(int nPrn, byte[] lpBuffer, int nNumberOfBytesToWrite, byte mode, boolean cutpaper){
        return _doPrinting(m_the, nPrn, lpBuffer, nNumberOfBytesToWrite, mode, cutpaper);
    }
    public byte prn_tpm_write(int nPrn, byte[] strBuffer)
    {
    	return _prn_tpm_write(m_the, nPrn, strBuffer);
    }
    public byte prn_Paper_cut()
    {
    	return _prn_Paper_cut(m_the);
    }
    public byte prn_drawer_open()
    {
    	return _prn_drawer_open(m_the);
    }
    /**
     * The caller supplies the state array, and it is handed to native code as it is.
     */
    public byte prn_drawer_chk(byte[] state)
    {
    	return _prn_drawer_chk(m_the, state);
    }
    public byte prn_slp_insert()
    {
    	return _prn_slp_insert(m_the);
    }
    public byte prn_slp_remove()
    {
    	return _prn_slp_remove(m_the);
    }
    /**
     * Returns the native int unchanged; retBuf must be allocated by the caller before the call.
     */
    public int moebius_send(int frameType, byte[] lpBuffer, byte[] retBuf)
    {
        return _moebius_send(m_the, frameType, lpBuffer, retBuf);
    }
    public byte sendBlock(byte[] block)
    {
        return _sendBlock(m_the, block);
    }
    public byte sendBlockWithCheckPaper(byte[] block)
    {
        return _sendBlockWithCheckPaper(m_the, block);
    }
    public byte sendQR(String data)
    {
        return _sendQR(m_the, data);
    }
    /**
     * Native entry points. Each takes the handle from createObject as its first argument, and most
     * return a one-byte result code that the public wrappers pass back.
     */
    private native long createObject();
    private native void  destroyObject(long the);
    private native boolean _init(long the, String Name);
    private native byte _disconnect(long the);
    private native byte[] _getLastResponseData(long the);
    private native void _bluetoothdown(long the);
    private native void _unexpecteddisconnect(long the, int fParameter);
    private native int  _moebius_send(long the, int frameType, byte[] lpBuffer, byte[] retBuf);
    private native byte _sendBlock(long the, byte[] block);
    private native byte _sendBlockWithCheckPaper(long the, byte[] block);
    private native byte _sendQR(long the, String data);
    private native byte _kkmOpenShift (long the, /* DATE&TIME */ DateTimeFE date, /* char */ byte  casherId,
    		/* LPCSTR */String casherName);
    private native byte _kkmCloseShift(long the, /* DATE&TIME */ DateTimeFE date, /* char */ byte  casherId);
    private native byte _kkmGetShiftData(long the, /* char */ byte  casherId);
    private native byte _kkmGetCommonData(long the, /* char */ byte  dataType);
    private native byte _setVatValue(long the, /* char */ int number, int value);
    private native byte _getVatValue(long the, /* char */ int number, Object arg); // ResultAsSingleInt rasi
    private native byte _setVatSum(long the, /* char */ int number, int value);
    private native int  _getVatSum(long the, /* char */ int number, Object arg); // ResultAsSingleInt rasi
    private native byte _setReceipt2Sleep(long the, /* char */ byte  needSleep);
    private native byte _getReceipt2Sleep (long the);
    private native byte _setIndentReceiptHead (long the, /* char */ byte  nStr);
    private native byte _getIndentReceiptHead (long the);
    private native void _clearVatTableAndSum(long the);
    private native double _round(long the, double xX);
    private native void _setCurrDate(long the, /* DATE&TIME */ DateTimeFE date, boolean fDate);
    private native byte _kkmGenCommand(long the, byte b, byte psw, byte bdelay);
    private native byte _kkmCasherChg(long the, byte nCaher, /* LPCSTR */ String lpName, /* LPCSTR */ String lpPassword);
    private native byte _kkmRoundSet(long the, int nMode);

    private native byte _kkmGetKKMInfo(long the, Object arg, byte b, byte bh);
    private native byte _kkmGetEKLZNumber(long the);
    private native byte _kkmGetOdometerValue(long the);
    private native byte _kkmMirror(long the, /* char */ byte  fMirror);
    private native byte _kkmCommonReset(long the, /* LPCSTR */ String lpszComCh);
    private native byte _kkmChangeHeader(long the, String header);
    private native byte _kkmSetEMail(long the, /* LPCSTR */ String lpszEMail);
    private native byte _kkmPasswordChg(long the, /* LPCSTR */ String oldPassword, /* LPCSTR */ String newPassword);
    private native byte _kkmGetShiftInfo(long the, byte cashierID);
    private native byte _kkmResetCheck(long the);
    private native byte _kkmGetTransPsw(long the, /* LPCSTR */ String oldPassword, /* LPCSTR */ String newPassword);
    private native byte _kkmPrintVersion(long the);
    private native byte _kkmEKLZActivate(long the, /* DATE&TIME */ DateTimeFE dt);
    private native byte _kkmGetEKLData(long the);
    private native byte _kkmGetEKLZContrLent (long the, int nSet);
    private native byte _kkmGetEKLZContrLentDFP(long the, int nSet);
    private native byte _kkmEKLZReport(long the, byte type, byte bDetailed,
    		byte devNum, /* DATE&TIME */ DateTimeFE startDate, /* DATE&TIME */ DateTimeFE endDate,
    		/* u_short */ int start, /* u_short */ int number, byte cashierMode);
    private native byte _kkmEKLZReportDFP(long the, byte type, byte bDetailed,
    		byte devNum, /* DATE&TIME */ DateTimeFE startDate, /* DATE&TIME */ DateTimeFE endDate,
    		/* u_short */ int start, /* u_short */ int number, byte cashierMode);
    private native byte _kkmGetEKLZChek (long the, int nSet);
    private native byte _kkmGetEKLZChekDFP(long the, int nSet);
    private native byte _kkmGetArchDoc(long the, int nNum);
    private native byte _kkmPrintArchDoc(long the, int nNum, byte bMode);
    private native byte _kkmEKLZGetShiftTotal(long the, int denyDoubleCopy);
    private native byte _kkmEKLZGetShiftTotalDFP(long the, int denyDoubleCopy);
    private native byte _kkmGetFSLastDoc(long the);
    private native byte _kkmEKLZActivateReport(long the);
    private native byte _kkmEKLZActivateReportDFP(long the);
    private native byte _kkmEKLZCloseArchive(long the);
    private native byte _kkmPrnEKLInfo (long the);
    private native byte _kkmPrnEKLSale (long the);
    private native byte _kkmPrnEKLDep(long the);
    private native byte _kkmPrnEKLCassir(long the);
    private native byte _kkmPrnEKLStep(long the);
    private native byte _kkmGetDepData(long the);
    private native byte _kkmGetKKMInfoEx(long the, String arg);
    private native byte _kkmGetDopInfo(long the);
    private native byte _kkmCheckPaper(long the);
    private native byte _kkmMakeCheck(long the, /* DATE&TIME */ DateTimeFE date, /* char */ byte  checkType, byte sumClose);
    private native byte _kkmMakeCheckEx(long the, /* DATE&TIME */ DateTimeFE date, /* char */ byte  checkType, byte sumClose);
    private native byte _kkmSysAtom(long the, Present present, /* char */ byte  font, Coord coord);
    private native byte _kkmTextAtom(long the, Present present, /* char */ byte  font, Coord coord,
									 /* char */ byte  paramId, /* LPCSTR */ String str);
    private native byte _kkmSumAtom(long the, Present present, /* char */ byte  font, Coord coord,
                                    /* LPCSTR */ String lpSum, boolean fSign);
    private native byte _kkmCurrCodeAtom(long the, Present present, /* char */ byte  font, Coord coord,
                                         /* char */ byte  currCode);
    private native byte _kkmNumAtom(long the, Present present, /* char */ byte  font, Coord coord,
   									int number);
    private native byte _kkmCodeAtom(long the, Present present, /* char */ byte  font, Coord coord,
   									int code);

    private native byte _kkmFirmAtom(long the, Present present, /* char */ byte  font, Coord coord);


    private native byte _mbs_head(long the, /* char */ byte fiscalized, /* char */ byte chapter, /* LPCSTR */ String headText);
    private native byte _mbs_headEx(long the, /* char */ byte fiscalized, /* char */ byte chapter, /* LPCSTR */ String headText);

    private native byte _mbs_pos(long the, int articleIndex, /* LPCSTR */ String barCode, /* LPCSTR */ String artikul,
    							 /* LPCSTR */ String artGroup, /* LPCSTR */ String additionalName, int qtyts, int secondQtyts,
    							 int discPercent, int discAmt, boolean isGoods, boolean isSumMoney, boolean pump);
    private native byte _mbs_adjust_sum(long the, boolean add, int sum, int price, boolean fGoods, /* long */ boolean fMoney, int taxNumber, int currCode, /* LPCSTR */ String additionalName);
    private native byte _mbs_tot(long the, int totalSum, int totalSrdSum, int discAmt, PaymentSt sums[], PaymentSt recvsums[],
			                     /* LPCSTR */ String additionalName, int cardsum, int rounding);
    private native byte _mbs_put(long the, int sum, int paymentType, int code, /* char */ byte  ktr, boolean fControl, boolean fZeroing,
			                     /* LPCSTR */ String art_group, /* LPCSTR */ String bar_code, /* char */ byte  controlpercent, boolean isGoods, boolean isConntrolPos);
    private native byte _mbs_sale(long the, int qty, int price, int qtydc, int priceDC, int setSum, int setrSum, /* char */ byte sumdivided, boolean advice);

    private native byte _mbs_RecItem(long the, /* LPCSTR */ String artgroup, /* LPCSTR */ String barcode, /* LPCSTR */ String artikul, int qty, int price, int tax, /* int */ int ipType, boolean advice, /* LPCSTR */ String priceString);
    private native byte _mbs_RecItemVoid(long the, /* LPCSTR */ String artgroup, /* LPCSTR */ String barcode, /* LPCSTR */ String artikul, int qty, int price, int tax, /* int */ int ipType, boolean advice, /* LPCSTR */ String priceString);
    private native byte _mbs_Subtotal(long the, int ipType);
    private native byte _mbs_RecItemAdjust(long the, int amount, int ipType, boolean advice, int priceX, /* LPCSTR */ String priceString);
    private native byte _mbs_RecItemAdjustVoid(long the, int amount, int ipType, boolean advice, int priceX, /* LPCSTR */ String priceString);
    private native byte _mbs_SubtotalAdjust(long the, int ipType, /* int */ int amount, boolean advice, /* LPCSTR */ String priceString);
    private native byte _mbs_SubtotalAdjustVoid(long the, int ipType, /* int */ int amount, boolean advice, /* LPCSTR */ String priceString);

    private native byte _doPrinting(long the, int nPrn, byte[] lpBuffer, int nNumberOfBytesToWrite, byte mode, boolean cutpaper);
    private native byte _prn_tpm_write(long the, int nPrn, byte[] strBuffer);
    private native byte _prn_Paper_cut(long the);
    private native byte _prn_drawer_open(long the);
    private native byte _prn_drawer_chk(long the, byte[] state);
    private native byte _prn_slp_insert(long the);
    private native byte _prn_slp_remove(long the);

    /**
     * Further native entry points; their public wrappers follow this block.
     */
    private native byte _kkmAddLocTag(long the, short tag, byte[] str);
    private native byte _kkmClearLocTag(long the);
    private native byte _kkmAddTag(long the, short tag, byte[] str);
    private native byte _kkmIncTag(long the, short tag, byte[] str);
  	private native byte _kkmSodDoc(long the);
  	private native byte _kkmEodDoc(long the);
  	private native byte _kkmCleanFsclStorage(long the);
    private native byte _kkmTestCommand(long the);
    private native byte _kkmMakeRegNum(long the, String tax_number,
                                       String manufacturers_serial_number,
                                       String kkm_registration_number,
                                       String kkm_inn);
    private native byte _kkmRegistrate(long the, /* char */ byte flag);
    private native byte _kkmGetLastErrFsclStorage (long the);
    private native byte _kkmPrintCmd(long the, byte bType, int nNumberOfBytesToWrite, byte[] data);
    private native byte _kkmPrintCmdNew(long the, byte bType, int nNumberOfBytesToWrite, byte[] data);
    private native byte _kkmGetDopInfoNew(long the, byte type);
    private native byte _kkmSetOutput(long the, int output);
    private native byte _kkmPrintDocByNum(long the, int doc_number, byte doc_type,
                                      byte copies, byte voucher);
    private native byte _kkmGetTvlDoc(long the, int index);
    private native byte _kkmGetTvlData(long the);
    private native byte _kkmRcptClose(long the, /* DATE&TIME */ DateTimeFE date, /* char */ byte  checkType,
                                   long sumClose, byte headText);
    private native byte _kkmFsclClose(long the);
    private native byte _kkmGetMbsDate(long the);
    private native byte _kkmSelectPrinter(long the);
    private native byte _kkmDropTransFsclStorage(long the);
    private native byte _kkmFsclGetRegInfo(long the,short flag, short regNumber);
    private native byte _kkmFsclGetRegData(long the);
    private native byte _kkmSetTriggerOFD(long the, byte bSetCode);

    public byte kkmAddLocTag(short tag, byte[] str)
    {
        return _kkmAddLocTag(m_the, tag, str);
    }
    public byte kkmClearLocTag()
    {
        return _kkmClearLocTag(m_the);
    }
    public byte kkmAddTag(short tag, byte[] str)
    {
        return _kkmAddTag(m_the, tag, str);
    }
    public byte kkmIncTag(short tag, byte[] str)
    {
        return _kkmIncTag(m_the, tag, str);
    }
    public byte kkmSodDoc()
  	{
        return _kkmSodDoc(m_the);
  	}
  	public byte kkmEodDoc()
  	{
        return _kkmEodDoc(m_the);
  	}
  	public byte kkmCleanFsclStorage()
  	{
        return _kkmCleanFsclStorage(m_the);
  	}
    /**
     * Same pattern as the other data commands: rc is forced to 0 after a multi-chunk read, and the
     * reply is then copied into resultAsArray.
     */
    public  byte kkmTestCommand(ResultAsArray resultAsArray)
    {
        byte rc = _kkmTestCommand(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    /**
     * The reply is decoded with the platform default charset, and res must be non-null whenever rc
     * ends up 0.
     */
    public byte kkmMakeRegNum(final String tax_number,
                              final String manufacturers_serial_number,
                              final String kkm_registration_number,
                              final String kkm_inn, ResultAsSingleString res)
    {
        byte rc = _kkmMakeRegNum(m_the, tax_number, manufacturers_serial_number, kkm_registration_number, kkm_inn);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            String strRes = new String(_getLastResponseData(m_the));
            res.putString(strRes);
        }

        return rc;
    }
    public byte kkmRegistrate(/* char */ byte flag)
    {
        return _kkmRegistrate(m_the, flag);
    }
    public byte kkmGetLastErrFsclStorage(ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetLastErrFsclStorage(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmSetOutput(int output)
    {
        return _kkmSetOutput(m_the, output);
    }
    public byte kkmPrintDocByNum(int doc_number, byte doc_type,
                                 byte copies, byte voucher)
    {
        return _kkmPrintDocByNum(m_the, doc_number, doc_type, copies, voucher);
    }
    public byte kkmGetTvlDoc(int index, ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetTvlDoc(m_the, index);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmGetTvlData(ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetTvlData(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    /**
     * insideParam is not forwarded; only date, checkType, sumClose and headText reach native code.
     */
    public byte kkmRcptClose(long insideParam, /* DATE&TIME */ DateTimeFE date, /* char */ byte  checkType,
                             long sumClose, byte headText, ResultAsArray resultAsArray)
    {
        byte rc = _kkmRcptClose(m_the, date, checkType, sumClose, headText);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmFsclClose(ResultAsArray resultAsArray)
    {
        byte rc = _kkmFsclClose(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmGetMbsDate(ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetMbsDate(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmSelectPrinter()
    {
        return _kkmSelectPrinter(m_the);
    }
    public byte kkmDropTransFsclStorage()
    {
        return _kkmDropTransFsclStorage(m_the);
    }
    /**
     * A public overload that shares its name with the native method; Java tells them apart by the
     * leading long and the ResultAsArray parameter. The leading long is not passed to native code.
     */
    public byte _kkmFsclGetRegInfo(long insideParam, short flag, short regNumber,
                                   ResultAsArray resultAsArray)
    {
        byte rc = _kkmFsclGetRegInfo(m_the, flag, regNumber);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }

        return rc;
    }
    /**
     * Public overload of the native method of the same name, told apart by its ResultAsArray
     * parameter, with the same rc override and data copy.
     */
    public byte _kkmFsclGetRegData(ResultAsArray resultAsArray)
    {
        byte rc = _kkmFsclGetRegData(m_the);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }

        return rc;
    }
    /**
     * The byte count is forwarded separately from data, and the reply is copied into resultAsArray
     * when rc ends up 0.
     */
    public byte kkmPrintCmd(byte bType,
                            int nNumberOfBytesToWrite, byte[] data, ResultAsArray resultAsArray)
    {
        byte rc = _kkmPrintCmd(m_the, bType, nNumberOfBytesToWrite, data);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] dataRes = _getLastResponseData(m_the);
            resultAsArray.putData(dataRes);
        }
        return rc;
    }

    public byte kkmGetKKMDopInfoNew(byte typeData, ResultAsArray resultAsArray)
    {
        byte rc = _kkmGetDopInfoNew(m_the, typeData);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] data = _getLastResponseData(m_the);
            resultAsArray.putData(data);
        }
        return rc;
    }
    public byte kkmPrintCmdNew(byte bType,
                               int nNumberOfBytesToWrite, byte[] data, ResultAsArray resultAsArray)
    {
        byte rc = _kkmPrintCmdNew(m_the, bType, nNumberOfBytesToWrite, data);
        if (m_bMultiResult) {
            rc = 0; // multi-result legacy commands
        }
        if (rc == 0) {
            byte[] dataRes = _getLastResponseData(m_the);
            resultAsArray.putData(dataRes);
        }
        return rc;
    }
    public byte kkmSetTriggerOFD(byte bSetCode)
    {
        return _kkmSetTriggerOFD(m_the, bSetCode);
    }
    /**
     * Shortcut that sends the fixed code 1 through the same native call as kkmSetTriggerOFD.
     */
    public byte kkmKkmSetOFDOff() {
        return _kkmSetTriggerOFD(m_the, (byte) 1);
    }
    // Data Poll Section //////////////////////////////////////////////////////////////////////////////////

    private void WriteToLog(String strMessage) {
        // Writes to the log file and broadcasts the text, both only while debugging is on.
        if (m_Debug) {
            outputLog(strMessage);
            Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
            intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, strMessage);
            m_context.sendBroadcast(intent);
        }
    }
    /**
     * Returns false without taking the lock when not connected. Under the lock it may rotate the
     * debug log, records the command byte, logs a hex preview and writes the whole buffer. A
     * successful write stamps m_lastReadTime, and any failure returns false.
     */
    private boolean WriteBytesToDevice(byte[] strBuf) {
        if (!m_Connected.get()) {
            return false;
        }
        m_lockRW.lock();
        try {
            String msg;
            // Counted on every write, even with debugging off, though the check below runs only in
            // debug mode.
            m_logCounter++;
            // Periodically check the log size and rotate the log file
            if (m_Debug && m_logCounter % m_logQuantCounter == 0) {
                // The interval drops to 2 after each check, so after the first check the size is
                // re-examined every second write until a rotation raises it again.
                m_logCounter = 0;
                m_logQuantCounter = 2;
                File fileOut = m_fileOutLog;
                long ulsize = fileOut == null ? 0 : fileOut.length();

                // Above the limit, the current file is renamed with a timestamp suffix and a new
                // file with the base name is opened for appending.
                if (ulsize > m_sizeBoundLog) {
                    String strPrevName = FILENAMELOG + getFormCurDateTimeFilePfx() + ".txt";
                    File newFile = new File(m_fileFolderLog, strPrevName);
                    // The full log keeps a timestamped name such as
                    // IxdatixLog_YYYY_MM_DD__hh_mm_ss.txt. Logging continues in a fresh
                    // IxdatixLog.txt opened for appending.
                    fileOut.renameTo(newFile);
                    m_fileOutLog = new File(m_fileFolderLog, FILENAMELOG + ".txt");
                    FileOutputStream fosLog = null;
                    try {
                        fosLog = new FileOutputStream(m_fileOutLog, true);
                    } catch (FileNotFoundException ex) {
                        msg = "FileNotFoundException: \"" + ex.getMessage() + "\"";
                        if (m_Debug) {
                            outputLog(msg);
                            Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                            intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                            m_context.sendBroadcast(intent);
                        }
                        Log.e("~ <WriteBytesToDevice>", msg);
                        // If the new log file cannot be opened, the frame is not sent at all and
                        // the call returns false.
                        return false;
                    }
                    // The old writer is closed only after the new stream is open, so a failure
                    // above leaves logging on the old writer.
                    if (mWriterLog != null) {
                        try {
                            mWriterLog.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        mWriterLog = new BufferedWriter(new OutputStreamWriter(fosLog, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        msg = "UnsupportedEncodingException: \"" + ex.getMessage() + "\"";
                        if (m_Debug) {
                            outputLog(msg);
                            Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                            intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                            m_context.sendBroadcast(intent);
                        }
                        Log.e("~ <WriteBytesToDevice>", msg);
                        return false;
                    }
                    // After a rotation the interval becomes 16,777,216 / 400 = 41943 writes with
                    // the default limit.
                    m_logQuantCounter = m_sizeBoundLog / (10 * 40);
                }
            }
            // Index 5 is taken only when the buffer has more than five bytes; otherwise 0 is
            // recorded.
            m_LastCommand = strBuf.length > 5 ? strBuf[5] : 0;
            long tmMillis = (new Date()).getTime();
            // Prepare info for log
            if (m_Debug) {
                String strRealLogMessage = "_Put(thId=" + Thread.currentThread().getId() + "): Start";
                if (m_LastCommand != 0) {
                    strRealLogMessage += " cmd=" + m_LastCommand;
                }
                if (strBuf.length > 0) {
                    // Shows at most 12 bytes as hex. For example, a 20-byte frame logs its first
                    // 12 bytes followed by "...".
                    strRealLogMessage += " --> x'" + byteArrayToHex(Arrays.copyOf(strBuf, strBuf.length < PRNCHARLIMIT
                            ? strBuf.length : PRNCHARLIMIT)) + (strBuf.length > PRNCHARLIMIT ? "..." : "") + "'";
                }
                // Writing log
                outputLog(strRealLogMessage);
            }
            if (m_clientSocket == null) {
                return false;
            }
            if (strBuf == null) {
                return false;
            }

            if (m_outgoing == null) {
                msg = "OutputStream is null";
                if (m_Debug) {
                    outputLog(msg);
                    Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                    intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                    m_context.sendBroadcast(intent);
                }
                Log.e("~ <WriteBytesToDevice>", msg);
                return false;
            }
            try {
                // Sends the whole buffer in one write call.
                m_outgoing.write(strBuf);
            } catch (IOException ex) {
                msg = "_Write: IOException=: \"" + ex.getMessage() + "\"";
                if (m_Debug) {
                    outputLog(msg);
                    Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                    intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                    m_context.sendBroadcast(intent);
                }
                Log.e("~ <WriteBytesToDevice>", msg);
                // A write failure marks the link offline but leaves m_Connected and the socket as
                // they are.
                m_Offline.set(true);
                return false;
            }
            // Writes also stamp this time, so it reflects the latest traffic in either direction.
            m_lastReadTime.set(new Date().getTime());

            if (m_Debug) {
                long tmFinMillis = new Date().getTime();
                outputLog("_Put: Finish - " + strBuf.length + " bytes written; time=" + IntervalToString(tmFinMillis - tmMillis) + "(ms)");
            }
        } catch (Exception ex) {
            String msg = "Exception: \"" + ex.getMessage() + "\"";
            if (m_Debug) {
                outputLog(msg);
                Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                m_context.sendBroadcast(intent);
            }
            Log.e("~ <WriteBytesToDevice>", msg);
            return false;
        } finally {
            // The lock is always released, including on every early return above.
            m_lockRW.unlock();
        }
        return true;
    }
    /**
     * Waits up to m_ReadTimeOutMs for the first bytes, then keeps reading while more bytes are
     * already available, appending to m_arrInData. It returns the assembled bytes, or null on
     * timeout, disconnect, end of stream or an IO error. dwExpectedLength does not limit how much
     * is read.
     */
    private byte[] ReadBytesFromDevice(int dwExpectedLength) {

        if (!m_Connected.get()) {
            m_LastCommand = 0;
            return null;
        }

        m_lockRW.lock();
        // Tracks ownership because the wait loop releases and retakes the lock, and the finally
        // block must unlock only when it is held.
        boolean fLocked = true;    // whether this thread holds m_lockRW

        int bytes = 0;
        byte[] data;
        String msg;

        try {
            if (m_Debug) {
                final long max_delay = m_ReadTimeOutMs;
                String strRealLogMessage = "_Get(thId=" + Thread.currentThread().getId() + "): Start; maxtimeout=" + max_delay + "(ms), lengthWaiting=" + dwExpectedLength;
            }

            if (m_clientSocket == null) {
                return null;
            }

            if (m_incoming == null) {
                msg = "InputStream is null";
                if (m_Debug) {
                    outputLog(msg);
                    Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                    intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                    m_context.sendBroadcast(intent);
                }
                msg = "~ <ReadBytesFromDevice>";
                Log.e(msg, "InputStream is null");
                return null;
            }
            // Cleared at the start, so the flag describes only this response.
            m_bMultiResult = false;

            // Polls every 10 ms; with the default 100 ms timeout, that is about ten sleeps before
            // null is returned.
            final long iteration_delay = 10;
            long toStartTime = new Date().getTime();
            boolean fTimeout = false;

            // Cleared before waiting, so a timeout leaves no stale bytes for the parsers that read
            // this buffer.
            m_arrInData = null;

            while (true) {
                // Wait for incoming data; the lock is released while sleeping
                try {
                    // Leaves the loop when data arrives, when the connection flag drops or when
                    // the timeout passes; each case is handled right after.
                    while (m_Connected.get() && m_incoming.available() == 0) {
                        // The lock is released for each sleep, so writers and setReadTimeOutMs can
                        // run while this read waits.
                        m_lockRW.unlock();
                        fLocked = false;
                        try {
                            Thread.sleep(iteration_delay);
                        } catch (InterruptedException ignored) {
                            // On interrupt the read ends with null and fLocked still false, so the
                            // finally block skips the unlock.
                            return null;
                        }
                        m_lockRW.lock();
                        fLocked = true;

                        // Elapsed time is measured from the start of the call, and the timeout is
                        // re-read under the lock each time, so a new value takes effect mid-wait.
                        long elapsedTime = new Date().getTime() - toStartTime;
                        if (elapsedTime > m_ReadTimeOutMs) {
                            fTimeout = true;
                            break;
                        }
                    }
                } catch (IOException ex) {
                    msg = "IOException on incoming.available: \"" + ex.getMessage() + "\"";
                    if (m_Debug) {
                        outputLog(msg);
                        Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                        intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                        m_context.sendBroadcast(intent);
                    }
                    Log.e("~~~ ReadBytesFromDevice", "");
                    m_Offline.set(true);
                    return null;
                }
                if (!m_Connected.get()) {
                    return null;
                }
                if (fTimeout) {
                    return null;
                }
                try {
                    // The buffer holds what is available plus 1024 bytes; the copy below trims it
                    // to the count actually read.
                    int iAvail = m_incoming.available();
                    data = new byte[iAvail + MAX_INPUT_BUFFER];
                    bytes = m_incoming.read(data);
                } catch (IOException ex) {
                    msg = "IOException on read: \"" + ex.getMessage() + "\"";
                    if (m_Debug) {
                        outputLog(msg);
                        Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                        intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                        m_context.sendBroadcast(intent);
                    }
                    Log.e("~ <ReadBytesFromDevice>", msg);
                    m_Offline.set(true);
                    return null;
                }

                // -1 means the stream has ended, and the call returns null without touching
                // m_Offline.
                if (bytes == -1) {
                    return null;
                }
                data = Arrays.copyOf(data, bytes);
                // The first chunk becomes the buffer and later chunks are appended. For example,
                // chunks of 10 and 6 bytes give a 16-byte buffer with m_bMultiResult set to true.
                if (m_arrInData == null) {
                    m_arrInData = data;
                    m_bMultiResult = false;
                } else {
                    int iCopy = m_arrInData.length;
                    m_arrInData = Arrays.copyOf(m_arrInData, m_arrInData.length + data.length);
                    System.arraycopy(data, 0, m_arrInData, iCopy, data.length);
                    m_bMultiResult = true;
                }

                try {
                    // More bytes are already waiting, so the loop reads again; the wait loop
                    // passes through at once because data is available.
                    if (m_incoming.available() != 0) {
                        continue;   // more data pending
                    }
                    if (m_Debug) {
                        long tmFinish = new Date().getTime();
                        String strRealLogMessage = "_Get: Finish - read " + m_arrInData.length + " bytes; time=" + IntervalToString(tmFinish - toStartTime) + "(ms)";
                        if (m_arrInData.length > 0) {
                            strRealLogMessage += " <-- x'" + byteArrayToHex(Arrays.copyOf(m_arrInData, m_arrInData.length < PRNCHARLIMIT
                                    ? m_arrInData.length : PRNCHARLIMIT)) + (m_arrInData.length > PRNCHARLIMIT ? "..." : "") + "'";
                        }
                        // Writing log
                        outputLog(strRealLogMessage);
                    }
                } catch (IOException ex) {
                    msg = "IOException on incoming.available: \"" + ex.getMessage() + "\"";
                    if (m_Debug) {
                        outputLog(msg);
                        Intent intent = new Intent(INF_TO_ACTIVITY_ACTION_NOTIFY);
                        intent.putExtra(NAME_TO_ACTIVITY_NOTIFY, msg);
                        m_context.sendBroadcast(intent);
                    }
                    Log.e("~ <ReadBytesFromDevice>", "");
                    return null;
                }

                // The read time is stamped only when a full response is returned.
                m_lastReadTime.set(new Date().getTime());
                return m_arrInData;
            }
        }
        finally {
            // Unlocks only if this thread holds the lock; an interrupt during the sleep returns
            // with the lock already released.
            if (fLocked) {
                m_lockRW.unlock();
            }
            // Reset after every read, successful or not.
            m_LastCommand = 0;
        }
    }
    /**
     * Two lowercase hex digits per byte, with negative bytes taken as unsigned. For example, the
     * bytes 0x1F and 0xFF give "1fff".
     */
    public static String byteArrayToHex(byte[] a) {
        Formatter formatter = new Formatter();
        for (byte b : a) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
    /**
     * Formats milliseconds as seconds and milliseconds separated by a comma. For example, 42 gives
     * "42", 1234 gives "1,234", 1005 gives "1,005" and 1050 gives "1,050".
     */
    public static String IntervalToString(long delta) {
        long deltaSec = delta / 1000, deltaMillis = delta % 1000;
        if (deltaSec == 0) {
            return String.valueOf(deltaMillis);
        }
        String strInterval = String.valueOf(deltaSec) + ',';
        // The milliseconds are padded to three digits, but only once there is a whole second in
        // front of them.
        if (deltaMillis < 10) {
            strInterval += "00";
        } else if (deltaMillis < 100) {
            strInterval += '0';
        }
        strInterval += String.valueOf(deltaMillis);
        return strInterval;
    }
    public static String getFormCurDateTime() {
        Calendar cal = Calendar.getInstance();
        Formatter formatter = new Formatter();
        // Calendar.MONTH counts from zero, hence the +1; the result looks like YYYY-MM-DD
        // hh:mm:ss.mmm in local time.
        formatter.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND));
        return formatter.toString();
    }
    public static String getFormCurDateTimeFilePfx() {
        Calendar cal = Calendar.getInstance();
        Formatter formatter = new Formatter();
        // Underscore-only form for file names, with no milliseconds, so two rotations within the
        // same second produce the same name.
        formatter.format("_%04d_%02d_%02d__%02d_%02d_%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        return formatter.toString();
    }
    private void outputLog ( String strLog) {
        // Does nothing unless setDebug opened a writer, whatever m_Debug says.
        if (mWriterLog == null || strLog == null) {
            return;
        }
        if (!strLog.endsWith(System.getProperty("line.separator"))) {
            strLog.concat(System.getProperty("line.separator"));
        }
        final String strRealMessage;
        strRealMessage = strLog;
        try {
            // Each line gets a local timestamp and a space in front and a '\n' at the end.
            mWriterLog.write(getFormCurDateTime() + ' ' + strRealMessage + '\n');
            // Flushed on every line, so the file is up to date if the process dies; the cost is a
            // flush per message.
            mWriterLog.flush();
        } catch (IOException ex) {
            Log.e("~~~ outputLog", "IOException on outputLog: \"" + ex.getMessage() + "\"");
        }
    }
    public boolean getDebug() {
        return m_Debug;
    }
    /**
     * Closes any current log writer. When enabling with mounted external storage, it creates the
     * two directories, rotates an oversized log, computes the size-check interval and opens the
     * log file for appending. I/O failures are rethrown as Exception.
     */
    public void setDebug(boolean fDebug) throws Exception {

        if (mWriterLog != null) {
            try {
                mWriterLog.close();
            } catch (IOException ex) {
                throw new Exception("IOException on setDebug: \"" + ex.getMessage() + "\"");
            }
            mWriterLog = null;
        }

        // Without mounted external storage, no writer is opened, yet m_Debug below still becomes
        // true, so broadcasts happen while the file log stays silent.
        if (fDebug && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // Reset so the first size check is counted from this point.
                m_logCounter = 0;   // use to restart new file;

                boolean fSucceded = true;
                String strFullPath = Environment.getExternalStorageDirectory() + "/" + m_pathLogRootDir;
                m_fileFolderLog = new File(strFullPath);
                // mkdir creates only one level, so the root must sit directly under external
                // storage; a failure quietly leaves logging off.
                if ( !m_fileFolderLog.exists() ) {
                    fSucceded = m_fileFolderLog.mkdir();
                }
                if (fSucceded) {
                    strFullPath = Environment.getExternalStorageDirectory() + "/" + m_pathLogRootDir + "/" + m_pathLogSubDir;
                    m_fileFolderLog = new File(strFullPath);
                    if (!m_fileFolderLog.exists()) {
                        fSucceded = m_fileFolderLog.mkdir();
                    }
                    if (fSucceded) {
                        m_fileOutLog = new File(m_fileFolderLog, FILENAMELOG + ".txt");
                        long ulsize = m_fileOutLog.length();
                        // The interval scales with the room left. For example, a 4 MiB file under
                        // the 16 MiB limit gives (16,777,216 − 4,194,304) / 400 = 31457 writes,
                        // and a file already over the limit gives at least 1.
                        m_logQuantCounter = (int)Math.max(1, (m_sizeBoundLog - ulsize) / (10 * 40));
                        // An oversized existing log is renamed with a timestamp and the interval
                        // is reset to the full-file value.
                        if (m_fileOutLog.exists() && ulsize > m_sizeBoundLog) {
                            // Keep the oversized log under a timestamped name and start a new one
                            String strPrevName = FILENAMELOG + getFormCurDateTimeFilePfx() + ".txt";
                            File newFile = new File(m_fileFolderLog, strPrevName);
                            m_fileOutLog.renameTo(newFile);
                            m_fileOutLog = new File(m_fileFolderLog, FILENAMELOG + ".txt");
                            m_logQuantCounter = m_sizeBoundLog / (10 * 40);
                        }
                        FileOutputStream fosLog = null;
                        // Opened in append mode, so earlier entries in a file under the limit are
                        // kept.
                        fosLog = new FileOutputStream(m_fileOutLog, true);
                        mWriterLog = new BufferedWriter(new OutputStreamWriter(fosLog, "UTF-8"));
                    }
                }
            } catch (FileNotFoundException ex) {
                String msg = "FileNotFoundException on setDebug: \"" + ex.getMessage() + "\"";
                throw new Exception(msg);
            } catch (UnsupportedEncodingException ex) {
                String msg = "UnsupportedEncodingException on setDebug: \"" + ex.getMessage() + "\"";
                throw new Exception(msg);
            }

        }

        // Set last, so a thrown exception leaves the previous debug state while the old writer is
        // already closed.
        m_Debug = fDebug;
    }
    public String getLogRootDir()
    {
        return m_pathLogRootDir;
    }
    public void setLogRootDir(String lpLogRootDir)
    {
        // Takes effect the next time setDebug runs and at once for the gbl file methods, which
        // rebuild their paths on every call.
        m_pathLogRootDir = lpLogRootDir;
    }
    public String getLogSubDir()
    {
        return m_pathLogSubDir;
    }
    public void setLogSubDir(String lpLogSubDir) {
        m_pathLogSubDir = lpLogSubDir;
    }
    public int getLogBoundMb() // in megabytes
    {
        // Integer division, so the default 16,777,216 bytes reports 16 and any partial megabyte is
        // dropped.
        return m_sizeBoundLog / (1024 * 1024);
    }
    public void setLogBoundMb(int mbMegabyte) // megabyte
    {
        // The product is an int, so the value must stay below 2048 to keep the limit positive. The
        // new limit is used at the next size check.
        m_sizeBoundLog = mbMegabyte * (1024 * 1024);
    }
    public int getReadTimeOutMs ()
    {
        // Read under the same lock as the socket I/O, so it blocks while a write or a non-sleeping
        // read step holds the lock.
        m_lockRW.lock();
        int time = m_ReadTimeOutMs;
        m_lockRW.unlock();
        return time;
    }
    public void setReadTimeOutMs(int lpValNewInitParameter)
    {
        // Waits for the lock. A read that is currently polling picks up the new value after its
        // next sleep, because it checks the elapsed time against this field each time.
        m_lockRW.lock();
        m_ReadTimeOutMs = lpValNewInitParameter;
        m_lockRW.unlock();
    }
}
