/*
 * Runs a TCP server thread that accepts one payment terminal connection at a time and splits its
 * byte stream into length-prefixed frames and keep-alive pings. Each frame becomes a Command
 * through ArcusCommandFactory. That command is configured from this server's settings, parsed,
 * answered at once unless it waits for a user dialog, and then reported to the
 * TransactionFlowListener. Other threads drive the terminal through startTransaction, the dialog
 * result methods and cancelTransaction. These share client, outStream and the transaction flags
 * with the receive loop, and they send through the same framing in sendArcusMessage. start() must
 * have run and a terminal must be connected before anything can be sent.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.exception.OperationNotAvailableException;
import com.ru.ingenico.jarcus2.exception.TerminalNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.xerces.impl.dv.util.HexBin;

public class ArcusServer extends Thread {
    public static final int DEFAULT_PORT = 9301;
    /**
     * Passed to the listener with every dialog, and also used in place of data-entry timeouts
     * below 100 that come from the terminal.
     */
    public static final long DEFAULT_DIALOGS_TIMEOUT = 120000l;

    /**
     * Applied both to accept and to reads from the terminal, so the loop wakes at least this often
     * to check running.
     */
    private final static int DEFAULT_SOCKET_TIMEOUT = 5000;
    private final static String PING_MESSAGE = "eth_ping"; // Keep-alive message, echoed back to the terminal

    private ServerSocket server;
    private UserAuth userAuth;

    /*
     *  References to client's socket and it's output stream
     */
    private volatile Socket client;
    /**
     * Null whenever no terminal is connected, and sendArcusMessage treats that as not connected.
     * Other threads write through it.
     */
    private volatile OutputStream outStream;

    /*
     * Thread states
     */
    private volatile boolean running;
    /**
     * Set by cancelTransaction and copied into every incoming command before parsing. It is
     * cleared by startTransaction and on ENDTR.
     */
    private volatile boolean interruptTransaction = false;

    /*
     * Threads and transaction configuration
     */
    private int port = DEFAULT_PORT;
    private boolean dialogsEnabled = false;
    private long dialogsTimeout = DEFAULT_DIALOGS_TIMEOUT;
    private boolean transactionInProgress = false;
    private boolean outOfArcusSession = false;
    private volatile boolean debug = false;
    private volatile boolean standbyEnabled = false;
    /**
     * Set by a STANDBY command. It is consumed at the next OUT_OF_ARCUS_END only when
     * standbyEnabled is true; otherwise it stays set.
     */
    private boolean standbyRequested = false;

    /*
     * Object to pass transaction notifications and receive user input
     */
    private TransactionFlowListener transactionFlowListener = null;

    /*
     * Service containers
     */
    private StringBuilder receipt;
    /**
     * These accumulate PRINT lines and barcode text over a transaction. They are created on first
     * use and emptied, not discarded, at ENDTR.
     */
    private StringBuilder barcode;

    /**
     * Leaves the listener null. One must be set with setTransactionFlowListener before a terminal
     * sends commands, because the handlers call it without a null check.
     */
    public ArcusServer(int port) {
        this.port = port;
    }

    public ArcusServer(int port, TransactionFlowListener transactionFlowListener) {
        this.port = port;
        setTransactionFlowListener(transactionFlowListener);
    }

    public ArcusServer(TransactionFlowListener transactionFlowListener) {
        this(DEFAULT_PORT, transactionFlowListener);
    }

    @Override
    public void run() {

        Command arcusCommand;

        try {
            // Init server socket
            server = new ServerSocket();
            // Lets a restarted server bind the port again while an earlier socket on it is still
            // in TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            // accept then throws SocketTimeoutException every five seconds, which lets a cleared
            // running flag end the outer loop.
            server.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
            
            // Initialize and run main loop
            running = true;

            debugOutput("ArcusServer >>> ServerSocket listening");

            while (running) {
            	
                try {
                	
                    // Blocks until a terminal connects or the timeout fires. Only one terminal is
                    // served at a time; later connections wait until this one ends.
                    client = server.accept();
                    
                    if (client != null) {
                    	
                        debugOutput("ArcusServer >>> Terminal connected");

                        // Initialize input stream (from client) and output stream (to client)
                        int currentByte;
                        Socket socket;
                        // Holds bytes received but not yet consumed: a partial frame, or the start
                        // of the next frame after a complete one.
                        ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
                        client.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
                        DataInputStream inStream = new DataInputStream(client.getInputStream());
                        outStream = new DataOutputStream(client.getOutputStream());

                        // client is copied into a local on each pass because another thread may
                        // null it through onTerminalDisconnected.
                        while (running && (socket = client) != null && socket.isConnected() && !socket.isClosed()) {
                            // If we have new data, read it to buffer
                            if (inStream.available() > 0) {
                                // Drains every byte already available without blocking, then falls
                                // through to look for a complete frame.
                                while (inStream.available() > 0) {
                                    currentByte = inStream.read();
                                    recvBuffer.write(currentByte);
                                }
                            } else if (messageLength(recvBuffer.toByteArray()) == 0) {
                                // Wait for more data, detecting the end of stream
                                try {
                                    // No bytes are pending and no complete frame is buffered, so
                                    // block for one byte up to the socket timeout instead of
                                    // spinning. A timeout just rechecks running and the
                                    // connection.
                                    currentByte = inStream.read();
                                } catch (SocketTimeoutException e) {
                                    continue;
                                }
                                // -1 means the terminal closed its side, which ends this
                                // connection.
                                if (currentByte < 0) break;
                                recvBuffer.write(currentByte);
                                continue;
                            }

                            // Get full byte array
                            byte[] recvData = recvBuffer.toByteArray();
                            // Reached after draining, or when a complete frame is already
                            // buffered. For example, when two frames arrive together, the second
                            // is handled on the next pass without reading.
                            int frameLength = messageLength(recvData);
                            // The drained bytes may still be an incomplete frame, so loop back for
                            // more.
                            if (frameLength == 0) continue;

                            // Discard handled data, keep the rest for the next message
                            recvBuffer.reset();
                            // Keeps the bytes past this frame. With 20 buffered bytes and a
                            // 13-byte frame, 7 are left for the next pass.
                            recvBuffer.write(recvData, frameLength, recvData.length - frameLength);
                            recvData = Arrays.copyOf(recvData, frameLength);

                            // Check if we have a keep-alive message
                            boolean pingMessage = new String(recvData).equals(PING_MESSAGE);

                            // The ping goes back raw, without the three-byte header used for Arcus
                            // frames.
                            if (pingMessage) {
                                outStream.write(PING_MESSAGE.getBytes());
                                outStream.flush();
                                continue;
                            }

                            // In other way it is Arcus message, it must at least hold the frame header
                            if (recvData.length < 3) {
                                debugOutput("ArcusServer >>> Received message too short, ignored");
                                continue;
                            }

                            // Get it's data
                            byte[] commandData = Arrays.copyOfRange(recvData, 3, recvData.length);

                            // Handle normal Arcus message
                            arcusCommand = ArcusCommandFactory.getArcusCommand(commandData, debug);
                            // Command instances are shared per type, so these settings are
                            // reapplied on every message. Dialog mode, user data and the cancel
                            // flag are in place before parseCommandData runs; the standby flag is
                            // applied after it.
                            arcusCommand.enableDialogs(dialogsEnabled);
                            arcusCommand.setUserAuth(userAuth);
                            arcusCommand.setInterruptTransaction(interruptTransaction);
                            arcusCommand.parseCommandData(commandData);
                            arcusCommand.setStandbyEnabled(standbyEnabled);

                            // Send response if don't have to wait for dialog input
                            if (!arcusCommand.waitForDialogResult()) {
                                // Nothing is sent here for a command that waits for a dialog; its
                                // answer goes out later through one of the set...Result methods.
                                // Other replies reach the terminal before any listener call below.
                                sendArcusMessage(arcusCommand.getCommandAsBuffer());
                            }

                            // Run handlers
                            switch (arcusCommand.getCommandType()) {
                                case BEGIN_TRANSACTION:
                                    transactionFlowListener.transactionStarted();
                                    break;
                                case PRINT:
                                    // Each line is both forwarded at once and kept for the whole
                                    // receipt delivered at ENDTR.
                                    if (receipt == null) receipt = new StringBuilder();
                                    receipt.append(arcusCommand.toString()).append("\n");
                                    transactionFlowListener.printLine(arcusCommand.toString());
                                    break;
                                case WRITE_BARCODE:
                                    if (barcode == null) barcode = new StringBuilder();
                                    // Barcode parts are joined with no separator.
                                    barcode.append(arcusCommand.toString());
                                    break;
                                case ENDTR:
                                    // Send all buffered data
                                    if (receipt != null) {
                                        // After the first PRINT the builder exists, so a later
                                        // transaction without PRINT still delivers an empty
                                        // receipt string. The same holds for the barcode.
                                        transactionFlowListener.printReceipt(receipt.toString());
                                        receipt.setLength(0);
                                    }
                                    if (barcode != null) {
                                        transactionFlowListener.barcodeReceived(barcode.toString());
                                        barcode.setLength(0);
                                    }
                                    transactionFlowListener.transactionFinished(userAuth);
                                    transactionInProgress = false;
                                    // Both flags are cleared so that a cancel request does not
                                    // carry over into the next transaction.
                                    interruptTransaction = false;
                                    debugOutput("ArcusServer >>> Transaction finished");
                                    break;
                                case TRACE:
                                    transactionFlowListener.trace(arcusCommand.toString());
                                    debugOutput("ArcusServer >>> [TRACE]: " + arcusCommand.toString());
                                    break;
                                case STATUS:
                                    transactionFlowListener.status(arcusCommand.toString());
                                    debugOutput("ArcusServer >>> [STATUS]: " + arcusCommand.toString());
                                    break;
                                case STORERC:
                                    ResponseCode respCode = ((StoreRC) arcusCommand).getResponseCode();
                                    transactionFlowListener.storeRespCode(respCode);
                                    debugOutput("ArcusServer >>> [STORERC]: " + respCode.originalResponseCode() + ", " + respCode.cashregisterResponseCode());
                                    break;
                                case MENU:
                                    if (dialogsEnabled) {
                                        Menu menu = (Menu) arcusCommand;
                                        // The listener gets the shared dialogsTimeout, since a
                                        // menu carries no timeout of its own here.
                                        transactionFlowListener.showMenu(menu.getTitle(), menu.getMenuItems(), dialogsTimeout);
                                    }
                                    break;
                                case YESNO:
                                    if (dialogsEnabled) {
                                        YesNoMenu menu = (YesNoMenu) arcusCommand;
                                        transactionFlowListener.showYesNoMenu(menu.getDescription(), dialogsTimeout);
                                    }
                                    break;
                                case WARNING:
                                    if (dialogsEnabled) {
                                        Warning warning = (Warning) arcusCommand;
                                        transactionFlowListener.showWarning(warning.getDescription(), dialogsTimeout);
                                    }
                                    break;
                                case DATA_ENTRY:
                                    if (dialogsEnabled) {
                                        DataEntry entry = (DataEntry) arcusCommand;
                                        // A terminal timeout below 100 is replaced by
                                        // dialogsTimeout. With the default, 30 becomes 120000,
                                        // while 60000 is passed on unchanged.
                                        transactionFlowListener.showDataEntry(
                                                entry.getTitle(),
                                                entry.getInitialText(),
                                                entry.getInputMask(),
                                                entry.getMaxKeys(),
                                                entry.getInputMode(),
                                                entry.getTimeout() < 100 ? dialogsTimeout : entry.getTimeout()
                                        );
                                    }
                                    break;
                                case OPERATION_CONFIRMATION:
                                    if (dialogsEnabled) {
                                        OperationConfirmation confirmation = (OperationConfirmation) arcusCommand;
                                        transactionFlowListener.showOperationConfirmation(
                                                confirmation.getAmount(),
                                                confirmation.getOperationName(),
                                                confirmation.getPan(),
                                                confirmation.getCardExpiry(),
                                                dialogsTimeout
                                        );
                                    }
                                    break;
                                case I344:
                                    if (dialogsEnabled) {
                                        I344 i = (I344) arcusCommand;
                                        transactionFlowListener.showI344Dialog(i.getI344Instructions(), dialogsTimeout);
                                    }
                                    break;
                                case OUT_OF_ARCUS_START:
                                    outOfArcusSession = true;
                                    break;
                                case OUT_OF_ARCUS_END:
                                    outOfArcusSession = false;
                                    // A standby requested while standbyEnabled is false is not
                                    // dropped here; it fires at a later session end once standby
                                    // is enabled.
                                    if (standbyEnabled && standbyRequested) {
                                        transactionFlowListener.onStandbyRequested();
                                        standbyRequested = false;
                                    }
                                    break;
                                case STANDBY:
                                    debugOutput("ArcusServer >>> Standby requested");
                                    standbyRequested = true;
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }

                        debugOutput("ArcusServer >>> Terminal disconnected");

                        if (client != null) {
                            client.close();
                            client = null;
                            outStream = null;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // The accept timeout lands here. Reads inside the connection loop catch their
                    // own timeout, so this branch just loops back to check running.
                    debugOutput("ArcusServer >>> Terminal not connected yet");
                } catch (IOException e) {
                    e.printStackTrace();
                    // Read or write failures, and failed sends from the handlers, drop only the
                    // terminal connection; the server goes back to accept.
                    onTerminalDisconnected();
                    outStream = null;
                } catch (TerminalNotConnectedException e) {
                    e.printStackTrace();
                    onTerminalDisconnected();
                    outStream = null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	
            // Runs after a bind failure or after the loop ends. It marks the server stopped and
            // releases both sockets so the port can be bound again.
            running = false;
            
            debugOutput("ArcusServer >>> Closing socket");
            
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                client = null;
                outStream = null;
            }
            
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                server = null;
            }
        }
    }

    /**
     * Overrides Thread.interrupt without calling it, so the thread's interrupt status is never
     * set. Stopping relies on running being false, which accept sees within one socket timeout.
     */
    @Override
    public void interrupt() {
        running = false;
        // the loop may wait in read; closing the terminal's socket ends it at once
        onTerminalDisconnected();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTerminalConnected() {
        // A non-null client is the only connection test. The receive loop or
        // onTerminalDisconnected clears it on disconnect.
        return client != null;
    }

    public void setTransactionFlowListener(TransactionFlowListener transactionFlowListener) {
        this.transactionFlowListener = transactionFlowListener;
    }

    /**
     * Builds the start request as separator-delimited fields and sends it framed. The layout is
     * operation type, sep, operation index, sep, first three currency characters, sep, amount,
     * sep, sep, 'D' plus the last four PAN digits, sep. For example, type 1, index 2, currency
     * XYZ, amount 500 and digits 1234 give 1<sep>2<sep>XYZ<sep>500<sep><sep>D1234<sep>. Without a
     * connection it throws before any state changes.
     */
    public void startTransaction(UserAuth userAuth)  throws TerminalNotConnectedException, OperationNotAvailableException {

        if (!isTerminalConnected())
            throw new TerminalNotConnectedException();

        interruptTransaction = false;
        this.userAuth = userAuth;

        Operation operation;
        // All fields must fit in MAX_FRAME_SIZE bytes; ByteBuffer throws BufferOverflowException
        // beyond that.
        ByteBuffer buffer = ByteBuffer.allocate(Command.MAX_FRAME_SIZE);

        // Operation 99 sends an empty RFU field
        if (userAuth.operType == 99) userAuth.rfu = "";

        // Operation ID
        if (userAuth.operType != 0) {
            // operType 0 omits the operation fields, so the payload starts with a bare separator.
            // An unknown id throws before transactionInProgress is set or anything is sent.
            operation = OperationList.getInstance().getOperationById(userAuth.operType);

            if (operation == null) {
                throw new OperationNotAvailableException();
            }
            try {
                buffer.put( String.valueOf(operation.getType()).getBytes("CP1251") );
                buffer.put( Command.ITEM_SEPARATOR );
                buffer.put( String.valueOf(operation.getIndex()).getBytes("CP1251") );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        buffer.put( Command.ITEM_SEPARATOR );

        // Currency
        if (userAuth.currency != null && userAuth.currency.length() > 0) {
            try {
                // The currency must have at least three characters, because substring throws
                // otherwise; longer values are cut to three.
                buffer.put( userAuth.currency.substring(0, 3).getBytes("CP1251") );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        buffer.put( Command.ITEM_SEPARATOR );

        // Amount
        if (userAuth.getAmount() != null && userAuth.getAmount().length() > 0) {
            try {
                buffer.put( userAuth.getAmount().getBytes("CP1251") );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        buffer.put( Command.ITEM_SEPARATOR );
        buffer.put( Command.ITEM_SEPARATOR );

        // Card last 4 digits
        if (userAuth.panLast4Digits != null && !userAuth.panLast4Digits.isEmpty()) {
            buffer.put( (byte) 'D' ); // Marker preceding the card's last 4 digits
            buffer.put( userAuth.panLast4Digits.getBytes() );
        }
        buffer.put( Command.ITEM_SEPARATOR );

        // Set transaction state
        transactionInProgress = true;

        // Send bytes to terminal
        if (debug) {
            String data_hex = HexBin.encode( Arrays.copyOf(buffer.array(), buffer.position()) );
            debugOutput("ArcusServer >>> Transaction initiated");
            debugOutput("ArcusServer >>> [" + data_hex + "]");
        }

        try {
            sendArcusMessage(buffer);
        } catch (TerminalNotConnectedException e) {
            // Undoes the in-progress flag so that a failed send does not leave a transaction
            // marked active.
            transactionInProgress = false;
            throw e;
        }
    }

    private void sendArcusMessage(ByteBuffer buffer) throws TerminalNotConnectedException {
        // Sends only the bytes written so far, up to position, not the whole capacity.
        sendArcusMessage( Arrays.copyOf(buffer.array(), buffer.position()) );
    }

    private void sendArcusMessage(byte[] buffer) throws TerminalNotConnectedException {
        // The connection check comes first, so even a null payload throws when no terminal is
        // connected.
        if (client == null || outStream == null)
            throw new TerminalNotConnectedException();
        if (buffer == null)
            return;

        try {
            // The frame is a 0x01 byte followed by the payload length in two big-endian bytes. For
            // a 300-byte payload, bytes 1 and 2 are 1 and 44, the same pair messageLength reads on
            // receipt.
            byte[] data = new byte[buffer.length + 3];
            data[0] = 0x01;
            data[1] = (byte) (buffer.length / 256);
            data[2] = (byte) (buffer.length % 256);

            System.arraycopy(buffer, 0, data, 3, buffer.length);

            outStream.write(data);
            outStream.flush();
            debugOutput(String.format("Sending: [%s]", HexBin.encode(data)));
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure is reported as not connected, which the receive loop handles by
            // dropping the connection.
            throw new TerminalNotConnectedException();
        }
    }

    /**
     * Closing the socket makes a blocked read in the receive loop fail, which ends that connection
     * and returns the loop to accept.
     */
    public void onTerminalDisconnected() {
        try {
            if (client != null) {
                client.close();
                client = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDialogsTimeout(long dialogsTimeout) {
        this.dialogsTimeout = dialogsTimeout;
    }

    public void setDialogsEnabled(boolean dialogsEnabled) {
        this.dialogsEnabled = dialogsEnabled;
    }

    /**
     * Dialog answers are ignored unless dialogs are enabled. The item number goes as its decimal
     * digits, so item 3 is the single byte '3'.
     */
    public void setMenuDialogResult(int itemNum) throws TerminalNotConnectedException {
        if (!dialogsEnabled) return;

        sendArcusMessage( String.valueOf(itemNum).getBytes() );
    }

    public void setYesNoDialogResult(int value) throws TerminalNotConnectedException {
        if (!dialogsEnabled) return;

        sendArcusMessage( String.valueOf(value).getBytes() );
    }

    /**
     * The payload is the result code and a separator, followed by the entered text in CP1251 only
     * when the code is 0. The 128-byte buffer limits how long that text can be.
     */
    public void setDataInputResult(int resultCode, String data) throws TerminalNotConnectedException {
        if (!dialogsEnabled) return;

        ByteBuffer buffer = ByteBuffer.allocate(128);

        try {
            buffer.put( String.valueOf(resultCode).getBytes()   );
            buffer.put( Command.ITEM_SEPARATOR                  );
            if (resultCode == 0) buffer.put( data.getBytes("CP1251") );

            sendArcusMessage(buffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * The payload is two bytes: 0x01 followed by the given code.
     */
    public void setI344InputResult(byte responseCode) throws TerminalNotConnectedException {
        if (!dialogsEnabled) return;

        sendArcusMessage( new byte[] { 0x01, responseCode } );
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public void enableDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isTransactionInProgress() {
        return transactionInProgress;
    }

    /**
     * Only raises a flag and sends nothing. The next command received carries it through
     * setInterruptTransaction. It is ignored when no terminal is connected or no transaction has
     * been started.
     */
    public void cancelTransaction() {
        if (client != null && transactionInProgress)
            interruptTransaction = true;

        debugOutput("ArcusServer >>> Trying to interrupt transaction");
    }

    public boolean isStandbyEnabled() {
        return standbyEnabled;
    }

    public void setStandbyEnabled(boolean standbyEnabled) {
        this.standbyEnabled = standbyEnabled;
    }

    private void debugOutput(String message) {
        if (debug) System.out.println(message);
    }

    /**
     * Returns the size of the first complete unit in the buffer, or 0 when more bytes are needed.
     * That is 8 for a leading ping; otherwise it is the 3-byte header plus the big-endian length
     * in bytes 1 and 2. For 01 00 0A followed by ten payload bytes it returns 13, and with nine
     * payload bytes it returns 0. The first header byte is never examined.
     */
    private static int messageLength(byte[] data) {
        byte[] ping = PING_MESSAGE.getBytes();
        if (data.length >= ping.length && Arrays.equals(Arrays.copyOf(data, ping.length), ping))
            return ping.length;
        if (data.length < 3)
            return 0;
        int length = 3 + (((data[1] & 0xff) << 8) | (data[2] & 0xff));
        return data.length >= length ? length : 0;
    }
}
