/*
 * Holds four public int result fields, each preset to -1 until filled.
 */
package com.ixdatix;

public final class KKMDopInfo
{
    public int LastKPK = -1;
    public int PereregTail = -1;
    public int ActivizTail = -1;
    public int CloseShiftTail = -1;
}
