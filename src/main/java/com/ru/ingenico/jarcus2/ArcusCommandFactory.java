/*
 * Maps a received payload to a Command instance for its type, which CommandType reads from the
 * bytes at the given offset. Instances are created on first use and cached per type, so later
 * messages of the same type get the same object back. A wrapper type for messages outside an Arcus
 * session is unwrapped by reading the type again just past its prefix. With debug on, each
 * received command is logged together with the whole array in hex.
 */
package com.ru.ingenico.jarcus2;

import java.util.WeakHashMap;

import org.apache.xerces.impl.dv.util.HexBin;

class ArcusCommandFactory {
    /**
     * Keyed by enum constants, which the enum class always keeps reachable, so entries are in
     * practice never dropped. One instance serves every message of its type, and fields set by an
     * earlier parse stay until the next parse overwrites them.
     */
    private final static WeakHashMap<CommandType, Command> commandsStorage = new WeakHashMap<>();

    /**
     * Callers pass the frame payload without its three-byte header. The offset only moves where
     * the type is read; the array itself is never sliced.
     */
    public static Command getArcusCommand(byte[] data, int offset, boolean debug) {

        CommandType commandType = CommandType.getCommandType(data, offset);
        Command command = commandsStorage.get(commandType);

        // A cache miss creates the command by type. Unknown codes fall to the default branch and
        // get a WrongCommand.
        if (command == null) {
            switch (commandType) {
                case PING:
                    command = new Ping();
                    break;
                case STATUS:
                    command = new Status();
                    break;
                case PRINT:
                    command = new Print();
                    break;
                case WRITE_BARCODE:
                    command = new Barcode();
                    break;
                case ENDTR:
                    command = new EndTransaction();
                    break;
                case DATA_ENTRY:
                    command = new DataEntry();
                    break;
                case GETTAGS:
                    command = new Gettags();
                    break;
                case I344:
                    command = new I344();
                    break;
                case MENU:
                    command = new Menu();
                    break;
                case OPERATION_CONFIRMATION:
                    command = new OperationConfirmation();
                    break;
                case SETTAGS:
                    command = new Settags();
                    break;
                case SPREQUEST:
                    command = new SpRequest();
                    break;
                case SPRESULT:
                    command = new SpResult();
                    break;
                case BEGIN_TRANSACTION:
                    command = new BeginTransaction();
                    break;
                case STORERC:
                    command = new StoreRC();
                    break;
                case TRACE:
                    command = new Trace();
                    break;
                case WARNING:
                    command = new Warning();
                    break;
                case YESNO:
                    command = new YesNoMenu();
                    break;
                case TIME_SYNC:
                    command = new TimeSync();
                    break;
                case DEVICE_OPEN:
                    command = new DeviceOpen();
                    break;
                case DEVICE_CLOSE:
                    command = new DeviceClose();
                    break;
                case PAYMENT_GET_DATA:
                    command = new PaymentGetData();
                    break;
                case OUT_OF_ARCUS_SESSION:
                    if (debug)
                        System.out.println("ArcusServer >>> Received message out of Arcus session");
                    // The array is not cut, so the inner type is read at the offset just past the
                    // wrapper prefix, and the inner command is what the caller gets. With debug
                    // on, the inner call logs too, so one message is printed twice.
                    command = getArcusCommand(data, CommandType.OUT_OF_ARCUS_SESSION.length(), debug);
                    break;
                case OUT_OF_ARCUS_START:
                    command = new OutOfArcusStart();
                    break;
                case OUT_OF_ARCUS_END:
                    command = new OutOfArcusEnd();
                    break;
                case OUT_OF_ARCUS_CONTINUE:
                    command = new OutOfArcusContinue();
                    break;
                case OUT_OF_ARCUS_CHECK:
                    command = new OutOfArcusCheck();
                    break;
                case STANDBY:
                    command = new Standby();
                    break;
                default:
                    command = new WrongCommand();
                    break;
            }
            // The instance is stored under its own reported type, not the looked-up one. For the
            // out-of-session wrapper that is the inner command's type, so the wrapper key never
            // gets an entry and every such message takes the recursive path again.
            commandsStorage.put(command.getCommandType(), command);
        }

        if (debug) {
            // This encodes the full array, including any prefix skipped by offset.
            String data_hex = HexBin.encode(data);
            System.out.println("ArcusServer >>> Received " + command.getCommandType().name() + " command: [" + data_hex + "]");
        }

        return command;

    }

    /**
     * Reads the type from the start of the payload.
     */
    public static Command getArcusCommand(byte[] data, boolean debug) {
        return getArcusCommand(data, 0, debug);
    }
}
