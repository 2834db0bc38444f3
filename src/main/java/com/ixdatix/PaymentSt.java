/*
 * Holds Name and Num strings, which start empty, and an integer Sum starting at zero.
 */
package com.ixdatix;

public final class PaymentSt
{
    public String Name = "";
    public String Num = "";
    public int Sum = 0;
}
