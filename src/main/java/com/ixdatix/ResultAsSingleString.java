/*
 * Holds one String result, null until putString sets it, with a matching getter.
 */
package com.ixdatix;

public final class ResultAsSingleString
{
    private String m_data = null;

    public String getString() { return m_data; }
    public void   putString(String s) { m_data = s; }
}
