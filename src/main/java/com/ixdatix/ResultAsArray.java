/*
 * Holds one byte array result, null until putData stores it. The reference is kept as given, not
 * copied.
 */
package com.ixdatix;

public final class ResultAsArray
{
    private byte [] m_Data = null;

    public byte [] getData() { return m_Data; }
    public void putData(byte [] d0) { m_Data = d0; }
}
