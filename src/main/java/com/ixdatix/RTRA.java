/*
 * Pairs a short rate with an int amt, both zero unless set; KKMTotSendHost presets them to -1.
 */
package com.ixdatix;

public final class RTRA
{
    public short rate;
    public int amt;
}
