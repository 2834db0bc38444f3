/*
 * Groups counters and money totals as public fields, each preset to -1 so unfilled values stand
 * out. The constructor also sets all eight Rets slots to -1 and creates sixteen RTRA entries.
 */
package com.ixdatix;

public final class KKMTotSendHost
{
    public short TClear = -1;
    public short TShow = -1;
    public short DShow = -1;
    public short TFiscal = -1;
    public double Annl = -1;
    public double Loan = -1;
    public double Pickup = -1;
    public double Cash = -1;
    public double Card = -1;
    public double Credit = -1;
    public double Goods = -1;
    public double curCash = -1;
    public double DSale = -1;
    public double DBuy = -1;
    public double DTax = -1;
    public double TSale = -1;
    public double TBuy = -1;
    public int SlcMd = -1;
    public double [] Rets = new double [8];
    public RTRA[] Dtr;

    public KKMTotSendHost()
    {
        int ix = 0;
        for (ix = 0; ix < 8; ix++) Rets[ix] = -1;

        // Every Dtr slot gets its own RTRA with rate and amt set to -1. Callers can fill entries
        // in place without null checks.
        Dtr = new RTRA[16];

        for (ix = 0; ix < 16; ix++)
        {
            Dtr[ix] = new RTRA();
            Dtr[ix].rate = -1;
            Dtr[ix].amt = -1;
        }
    }
}
