/*
 * Holds three x,y coordinate pairs as bytes, all zero until set.
 */
package com.ixdatix;

public final class Coord
{
    public byte x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
};
