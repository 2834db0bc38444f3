/*
 * Holds three numeric result fields preset to all-ones values, which read as -1 when signed, until
 * filled.
 */
package com.ixdatix;

public final class DayInfoResult
{
    public byte dayOpened = (byte) 0xFF;
    public short dayNum = (short) 0xFFFF;
    public short receiptNum = (short) 0xFFFF;
};
