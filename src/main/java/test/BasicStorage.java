/*
 * Keeps security values in a HashMap held only in memory, so nothing outlives the process; byte
 * arrays are stored and returned by reference, not copied.
 */
package test;

import com.ralmedex.java.lib.security.SecurityStorage;

import java.util.HashMap;
import java.util.Map;

public class BasicStorage implements SecurityStorage {
    private Map<String, byte[]> values = new HashMap<>();

    @Override
    public boolean put(String key, byte[] value) {
        values.put(key, value);
        return false;
    }

    @Override
    public boolean delete(String key) {
        values.remove(key);
        return true;
    }

    @Override
    public byte[] get(String key) {
        return values.get(key);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
