/*
 * Remaps single-byte text from one Cyrillic layout to another, byte by byte, into a new array of
 * the same length.
 */
package com.ixdatix;

public class CP866
{
    public static byte[] cp866_cp1251(byte[] cp866)
    {
        byte[] ret = new byte[cp866.length];

        for (int ix = 0; ix < cp866.length; ix++)
        {
            int idx = (int) cp866[ix];
            // Bytes 0x80..0xAF (signed -128..-81) move up by 64 to 0xC0..0xEF; for example, 0x80
            // becomes 0xC0.
            if (idx >= ((byte) -128) && idx < ((byte) -80))
            {
                idx = idx + 64;
                idx = (byte) idx;
            }
            else
            {
                // Bytes 0xE0..0xEF (signed -32..-17) move up by 16 to 0xF0..0xFF. All other bytes
                // are copied unchanged.
                if (idx > ((byte) -33) && idx < ((byte) -16))
                {
                    idx = idx + 16;
                    idx = (byte) idx;
                }
            }

            ret[ix] = (byte) idx;
        }

        return ret;
    }
}
