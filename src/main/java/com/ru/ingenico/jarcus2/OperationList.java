/*
 * Holds the set of Arcus2 operations for one Telium software type as a process-wide singleton,
 * keyed by operation id. getInstance builds the instance. Its constructor picks iso_ops.cfg or
 * up_ops.cfg under the directory set by setConfigFilePath and loads it. If no directory is set,
 * built-in defaults are used, and if the file is absent the defaults are written to it.
 * addOperation changes the shared map and rewrites the whole file. Call setConfigFilePath before
 * the first getInstance, or the instance is built from defaults and is not reloaded unless a
 * different software type is requested later.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.exception.DirectoryNotWritableException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс, хранящий коллекцию всех операций Arcus2
 *
 */
public final class OperationList {
    
    /**
     * Files are found by appending these names to configPath, which setConfigFilePath leaves
     * ending in a separator.
     */
    private static final String isoFilename = "iso_ops.cfg", unipayFilename = "up_ops.cfg";
    /**
     * Null until setConfigFilePath succeeds; while it is null, nothing is read from or written to
     * disk.
     */
    private static String configPath;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance. A call with
     * another software type replaces it, and references obtained earlier keep pointing to the old
     * instance.
     */
    private static volatile OperationList opList;
    
    /**
     * Filled by the constructor through loadOperationsFromFile and keyed by Operation.getId().
     */
    private Map<Integer, Operation> operations;
    private TeliumSWType swType = TeliumSWType.ISO;
    
    /**
     * The file path is resolved from configPath at construction time. Example: configPath
     * "/opt/arcus/" with ISO gives "/opt/arcus/iso_ops.cfg", and any non-ISO type gives
     * "/opt/arcus/up_ops.cfg".
     */
    private OperationList(TeliumSWType type) {
        this.swType = type;
        String path = (configPath != null ? 
                configPath.concat(swType == TeliumSWType.ISO ? isoFilename : unipayFilename) : 
                null);
        loadOperationsFromFile(path);
    }
    
    private OperationList() {
        this(TeliumSWType.ISO);
    }
    
    /**
     * Direct map lookup; returns null when no operation has this id.
     */
    public Operation getOperationById(int id) {
        return operations.get(id);
    }
    
    /**
     * Linear scan matching getIndex() rather than the id. Returns the first match in HashMap
     * iteration order, or null if none matches.
     */
    public Operation getOperationByOwId(int owId) {
        for (Operation op : operations.values()) {
            if (op.getIndex() == owId) return op;
        }
        return null;
    }
    
    /**
     * An id already present keeps its existing Operation object and takes only the new name; the
     * other fields of op are ignored. Either way, the whole map is then rewritten to the file for
     * this instance's software type, or not written at all when configPath is null.
     */
    public void addOperation(Operation op) {
        Operation exists = operations.get(op.getId());
        
        if (exists == null) {
            operations.put(op.getId(), op);
        }
        else {
            exists.setName(op.getName());
        }
        
        saveOperations(configPath != null ?
                configPath.concat(swType == TeliumSWType.ISO ? isoFilename : unipayFilename) :
                null);
    }
    
    /**
     * Returns the live map, so changes made through it are shared by every holder of this instance
     * and reach the file only on the next addOperation.
     */
    public Map<Integer, Operation> getOperations() {
        return operations;
    }
    
    /**
     * Input class 9 marks an operation as administrative. This method and
     * getNonAdministrativeOperations split the map into two disjoint lists, both in HashMap
     * iteration order.
     */
    public List<Operation> getAdministrativeOperations() {
        List<Operation> result = new ArrayList<Operation>();
        
        for (Operation op : operations.values()) {
            if (op.getInputClass() == 9) {
                result.add(op);
            }
        }
        
        return result;
    }
    
    public List<Operation> getNonAdministrativeOperations() {
        List<Operation> result = new ArrayList<Operation>();
        
        for (Operation op : operations.values()) {
            if (op.getInputClass() != 9) {
                result.add(op);
            }
        }
        
        return result;
    }
    
    public TeliumSWType getSoftwareType() {
        return swType;
    }
    
    /**
     * Get a reference to the operation list for the specified
     * type of Telium software.
     * @param type Type of software running on Telium.
     * @return Reference to OperationList instance.
     */
    public static OperationList getInstance(TeliumSWType type) {
        // The unlocked check lets the common case skip the lock; it is repeated inside the lock so
        // two threads asking for the same new type build only one instance.
        if (opList == null || opList.swType != type) {
            synchronized(OperationList.class) {
                if (opList == null || opList.swType != type) {
                    opList = new OperationList(type);
                }
            }
        }
        
        return opList;
    }
    
    /**
     * Get a reference to the operation list.
     * Telium software is ISO by default.
     * @return Reference to OperationList instance.
     */
    public static OperationList getInstance() {
        // Returns whatever instance exists, even one built for a non-ISO type; ISO is used only
        // when no instance exists yet.
        if (opList == null) {
            synchronized(OperationList.class) {
                if (opList == null) {
                    opList = new OperationList(TeliumSWType.ISO);
                }
            }
        }

        return opList;
    }
    
    /**
     * Missing directories are created first. If mkdirs cannot create them, canWrite is false and
     * the exception is thrown; configPath changes only after this check passes.
     */
    public static void setConfigFilePath(String path) throws DirectoryNotWritableException {
        File dirCheck = new File(path);
        
        if (!dirCheck.exists()) {
            dirCheck.mkdirs();
        }
        
        if (!dirCheck.canWrite()) {
            throw new DirectoryNotWritableException();
        }
        
        configPath = path;
        
        // The trailing separator lets callers append file names directly. Example: "/opt/arcus"
        // becomes "/opt/arcus/" on a system whose separator is "/".
        String separator = System.getProperty("file.separator");
        if (!configPath.endsWith(separator)) {
            configPath = configPath.concat(separator);
        }
    }
    
    /**
     * Three cases: no path gives the built-in defaults without touching disk; a missing file gives
     * the defaults and creates the file with them; an existing file replaces the defaults entirely
     * with its contents.
     */
    private void loadOperationsFromFile(String filePath) {
        if (filePath == null || filePath.length() < 1) {
            if (swType == TeliumSWType.ISO) 
                operations = initIsoOperations();
            else operations = initUnipayOperations();
            return;
        }
        
        File file = new File(filePath);
        
        if (!file.exists()) {
            if (swType == TeliumSWType.ISO) 
                operations = initIsoOperations();
            else operations = initUnipayOperations();
            saveOperations(filePath);
            return;
        }
        
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new FileReader(file));
            operations = new HashMap<Integer, Operation>();
            
            // Each line is parsed by Operation(String), the counterpart of the toString format
            // that saveOperations writes. A later line with the same id overwrites an earlier one.
            while (reader.ready()) {
                Operation operation = new Operation(reader.readLine());
                operations.put(operation.getId(), operation);
            }
            
            reader.close();
        }
        catch (FileNotFoundException e) {
            // Read failures are only printed, and the constructor still completes.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * FileWriter truncates the file, so each call writes the full current map as one
     * Operation.toString() per line ending in '\n'. Line order follows HashMap iteration, not id
     * order, and write errors are only printed.
     */
    private void saveOperations(String filePath) {
        if (filePath == null || filePath.isEmpty()) return;
        
        try {
            BufferedWriter wr = new BufferedWriter(new FileWriter(filePath));
            
            for (Operation op : operations.values()) {
                wr.write(op.toString());
                wr.write('\n');
            }
            
            wr.flush();
            wr.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Built-in ISO defaults: ids 1 to 23, then 200 to 205 and 300 to 303. Every entry in the 200
     * and 300 groups passes 9 as its last constructor argument, and ids 1 to 23 pass values from 0
     * to 4. All ids are distinct, so no put replaces another.
     */
    private Map<Integer, Operation> initIsoOperations() {
        Map<Integer, Operation> ops = new HashMap<Integer, Operation>();
        Operation operation;
        
        operation = new Operation(1, "Purchase", 1, 1, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(2, "Preauthorization", 1, 3, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(3, "Confirmation", 1, 4, 2);
        ops.put(operation.getId(), operation);
        operation = new Operation(4, "Cancel", 1, 5, 1);
        ops.put(operation.getId(), operation);
        operation = new Operation(5, "Cancel advice", 1, 6, 1);
        ops.put(operation.getId(), operation);
        operation = new Operation(6, "Balance", 1, 7, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(7, "Mini Statement", 1, 8, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(8, "Refund", 1, 11, 1);
        ops.put(operation.getId(), operation);
        operation = new Operation(9, "Cash advance", 1, 12, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(10, "Credit", 1, 14, 4);
        ops.put(operation.getId(), operation);
        operation = new Operation(11, "Credit Voucher", 1, 15, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(12, "Utility payment", 1, 16, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(13, "Billing payment", 1, 18, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(14, "Offline PIN Unblock", 1, 30, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(15, "Application Unblock", 1, 31, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(16, "Top Up", 1, 32, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(17, "Full Amount Top Up", 1, 33, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(18, "PIN Change", 1, 34, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(19, "Preauth cash", 1, 35, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(20, "Purchase prepaid", 1, 37, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(21, "PIN Enrollment", 1, 38, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(22, "Offline Balance", 1, 62, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(23, "Offline Mini Statement", 1, 63, 3);
        ops.put(operation.getId(), operation);
        
        operation = new Operation(200, "Print batch report", 2, 0, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(201, "Close shift", 2, 1, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(202, "Cancel Last Operation", 2, 3, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(203, "Connection test", 2, 18, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(204, "Cashier menu", 2, 2, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(205, "Sr. Cashier menu", 2, 9, 9);
        ops.put(operation.getId(), operation);
        
        operation = new Operation(300, "Set date", 3, 1, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(301, "Set time", 3, 2, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(302, "TMS Session", 3, 4, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(303, "Admin menu", 3, 5, 9);
        ops.put(operation.getId(), operation);
        
        return ops;
    }
    
    /**
     * Built-in defaults for non-ISO software. Ids reuse the ISO ids for matching names (8 is
     * Refund in both) and skip some, such as 5 and 7, for which getOperationById returns null.
     * Every id of 200 and up passes 9 as its last constructor argument, and all ids are distinct.
     */
    private Map<Integer, Operation> initUnipayOperations() {
        Map<Integer, Operation> ops = new HashMap<Integer, Operation>();
        Operation operation;
        
        operation = new Operation(1, "Purchase", 0, (int) 0x80, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(2, "Preauthorization", 0, (int) 0x85, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(3, "Confirmation", 0, (int) 0x86, 2);
        ops.put(operation.getId(), operation);
        operation = new Operation(4, "Cancel", 0, (int) 0xE1, 1);
        ops.put(operation.getId(), operation);
        operation = new Operation(6, "Balance", 0, (int) 0x88, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(8, "Refund", 0, (int) 0x82, 1);
        ops.put(operation.getId(), operation);
        operation = new Operation(9, "Cash advance", 0, (int) 0x84, 0);
        ops.put(operation.getId(), operation);
        operation = new Operation(18, "PIN Change", 0, (int) 0xE7, 3);
        ops.put(operation.getId(), operation);
        operation = new Operation(30, "Purchase cashback", 0, (int) 0x8B, 0);
        ops.put(operation.getId(), operation);
        
        operation = new Operation(200, "Print report", 0, (int) 0xBB, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(201, "Close shift", 0, (int) 0xA1, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(202, "Cancel Last Operation", 0, (int) 0xE0, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(203, "Connection test", 0, (int) 0xA6, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(204, "Cashier menu", 0, (int) 0x32, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(210, "Close batch", 0, 0xA0, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(211, "Close day", 0, 0xA2, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(212, "Load params", 0, 0xA7, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(213, "Log on", 0, 0xA9, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(214, "Log out", 0, 0xAA, 9);
        ops.put(operation.getId(), operation);
        
        operation = new Operation(302, "TMS", 0, (int) 0xCC, 9);
        ops.put(operation.getId(), operation);
        operation = new Operation(303, "Admin menu", 0, (int) 0x35, 9);
        ops.put(operation.getId(), operation);
        
        return ops;
    }
}
