/*
 * Holds four public result fields, each preset to -1 until a caller fills them.
 */
package com.ixdatix;

public final class FSLastDoc
{
    public int DocNum = -1;
    public byte DocType = -1;
    public byte OpType = -1;
    public long DAmt = -1;

}
