/*
 * Holds three string results, INN, RNKKM and ReceiptDate, each behind a get and put pair. Each
 * stays null until its put method is called and stores the string exactly as given.
 */
package com.ixdatix;

public final class ResultAsString
{
    private String m_INN = null;
    private String m_RNKKM = null;
    private String m_ReceiptDate = null;

    public String getINN() { return m_INN; }
    public void putINN(String v) { m_INN = v; }
    public String getRNKKM() { return m_RNKKM; }
    public void putRNKKM(String v) { m_RNKKM = v; }
    public String getReceiptDate() { return m_ReceiptDate; }
    public void putReceiptDate(String v) { m_ReceiptDate = v; }
}
