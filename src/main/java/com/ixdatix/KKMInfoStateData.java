/*
 * Holds a state byte, date and time parts in separate fields, the FubNum byte array (null until
 * set), NumShift and DocNum. Every numeric field defaults to zero.
 */
package com.ixdatix;

public final class KKMInfoStateData
{
    public byte State = 0;
    public short Year = 0;
    public byte Month = 0;
    public byte Day = 0;
    public byte Hour = 0;
    public byte Min = 0;
    public byte Sec = 0;
    public byte [] FubNum = null;
    public short NumShift = 0;
    public int DocNum = 0;
}
