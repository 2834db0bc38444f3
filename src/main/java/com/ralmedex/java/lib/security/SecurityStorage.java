/*
 * Byte-array key-value store that the security classes read, write and delete through, using
 * SecurityKey names as keys.
 */
package com.ralmedex.java.lib.security;

public interface SecurityStorage {

 byte[] get(String key);

 boolean contains(String key);

 boolean delete(String key);

 boolean put(String key, byte[] value);
}
