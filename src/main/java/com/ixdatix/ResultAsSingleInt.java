/*
 * Holds one int result in Value, preset to -1 until a caller sets it.
 */
package com.ixdatix;

public final class ResultAsSingleInt
{
    public int Value = -1;
}
