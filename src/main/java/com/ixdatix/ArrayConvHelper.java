/*
 * Turns a ByteBuffer in the platform's native byte order into a sequential reader and writer.
 * Typed get methods read at one shared cursor and advance it. addBuffer writes raw bytes at that
 * same cursor and grows the buffer when they do not fit. A helper built from an array is for
 * reading; one built from a size starts empty for writing, and getFilledBuffer copies out
 * everything before the cursor. Length-prefixed fields read by getBytes and getString begin with a
 * 4-byte int count in the same native order.
 */
package com.ixdatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class ArrayConvHelper
{
    /**
     * Leaves the buffer null. getBufLength reports 0 for this state, and CheckInternalBuffer
     * allocates 1024 bytes on the first write.
     */
    private ArrayConvHelper()
    {
        m_pBuf  =  null;
    }

    public ArrayConvHelper (byte[] pBuf)
    {
        // ByteBuffer.wrap shares the caller's array rather than copying it, so writes land in that
        // array until a growth replaces the buffer.
        m_pBuf = ByteBuffer.wrap (pBuf);
        // Native order makes multi-byte values follow the device's own layout. On a little-endian
        // device, the bytes 01 00 00 00 read back as the int 1.
        m_pBuf.order(ByteOrder.nativeOrder());
    }

    /**
     * Moves the cursor back to 0 without clearing the contents, so the data can be read again from
     * the start.
     */
    public void reset()
    {
        ((Buffer) m_pBuf).rewind();
    }

    public byte[] getFilledBuffer ()
    {
        byte[] ret = null;

        // The cursor position is taken as the count of bytes written so far.
        int len = m_pBuf.position();

        if (len != 0)
        {
            ret = new byte[len];
            ((Buffer) m_pBuf).position(0);

            // After copying bytes 0 to len-1, the cursor ends back at len, so later writes keep
            // appending after the copied data. When nothing has been written, the method returns
            // null rather than an empty array.
            m_pBuf.get(ret);
        }

        return ret;
    }

    public ArrayConvHelper (int nMaxBufSize)
    {
        m_pBuf = ByteBuffer.allocate(nMaxBufSize);
        m_pBuf.order(ByteOrder.nativeOrder());
    }

    public final boolean getEndOfBuf()
    {
        // Compares against capacity, not against written data. After a growth, the capacity
        // includes up to 128 unwritten slack bytes, so this stays false while the cursor is in
        // that slack.
        return m_pBuf.position () >= m_pBuf.capacity();
    }

    public final int getCursorPos()
    {
        return m_pBuf.position();
    }

    public final int getBufLength()
    {
        return m_pBuf != null ? m_pBuf.capacity() : 0;
    }

    /**
     * Each typed read consumes its width in bytes (4 here) and throws BufferUnderflowException
     * when fewer bytes remain.
     */
    public int getInt32()
    {
        return m_pBuf.getInt();
    }

    public short getInt16()
    {
        return m_pBuf.getShort();
    }

    public long getInt64()
    {
        return m_pBuf.getLong();
    }

    public byte getByte()
    {
        return m_pBuf.get();
    }

    public char getChar()
    {
        // Reads a 2-byte UTF-16 code unit, not a single byte.
        return m_pBuf.getChar();
    }

    public float getSingle()
    {
        return m_pBuf.getFloat ();
    }
    public double getDouble()
    {
        return m_pBuf.getDouble();
    }

    public boolean getBoolean()
    {
        byte b = getByte();
        // Any non-zero byte counts as true; for example, 0x02 reads as true.
        return (b != 0x00);
    }

    public BigDecimal getDecimal()
    {
        // The 8-byte integer becomes a BigDecimal with scale 0. A stored 1250 therefore yields
        // 1250, not 12.50.
        return new BigDecimal (getInt64());
    }

    public long getDateTime ()
    {
        // Returns the raw 8-byte value with no unit conversion or calendar interpretation.
        return getInt64();
    }

    public UUID getGuid()
    {
        // The first 8 bytes read become the most significant half of the UUID and the next 8 the
        // least significant half.
        long hi = getInt64();
        long lo = getInt64();
        return new UUID (hi, lo);
    }

    public String getString()
    {
        byte[] bytes = getBytes();

        if (bytes ==  null)
        {
            return null;
        }

        if (bytes.length == 0)
        {
            return "";
        }

        String value = null;

        try
        {
            // Java requires every platform to support UTF-8, so this decode does not hit the
            // catch. A non-negative length therefore always produces a string.
            value = new String (bytes,"UTF-8");
        }

        catch (UnsupportedEncodingException ex)
        {
            ;
        }

        return value;
    }

    public void addBuffer (byte [] pBuf)
    {
        if (pBuf != null)
        {
            final int nAddLen = pBuf.length;

            // Runs even for a zero-length array, so an empty addBuffer still allocates the buffer
            // when it is null. A null array is skipped entirely.
            CheckInternalBuffer (nAddLen);

            if (nAddLen > 0)
            {
                m_pBuf.put (pBuf);
            }
        }
    };

    public void addTail (final ArrayConvHelper argChr)
    {
        // Appends the other helper's written bytes, from its start up to its cursor, at this
        // helper's cursor. If the other helper has written nothing, its null result makes this a
        // no-op.
        addBuffer (argChr.getFilledBuffer());
    };

    public byte[] getBufferTail()
    {
        byte []ret = null;

        // Measures from the cursor to capacity. On a grown write buffer, this includes the zeroed
        // slack beyond the written data.
        final int len = m_pBuf.capacity() - m_pBuf.position();

        if (len > 0)
        {
            ret = new byte[len];
            m_pBuf.get (ret);
        }

        return ret;
    }

    public ArrayConvHelper getTail()
    {
        final byte[] tail = getBufferTail();
        // Substitutes an empty array for a null tail, so the returned helper always has a buffer.
        return new ArrayConvHelper (tail != null ? tail : new byte[0]);
    }

    public byte[] getBytes()
    {
        byte []ret = null;

        // The length prefix is read first. A negative value returns null without reading further,
        // and 0 gives an empty array. On a little-endian device, 03 00 00 00 'a' 'b' 'c' yields
        // three bytes. A count larger than what remains throws BufferUnderflowException.
        final int nReadLen = getInt32();

        if (nReadLen >= 0)
        {
            ret = new byte[nReadLen];
            m_pBuf.get (ret);
        }

        return ret;
    }

    public byte[] getBytes (int iCount)
    {
        byte []ret = null;

        // A negative count returns null and leaves the cursor where it was.
        if (iCount >= 0)
        {
            ret = new byte[iCount];
            m_pBuf.get (ret);
        }

        return ret;
    }

    protected final void CheckInternalBuffer (int nNewDataLen)
    {
        if (m_pBuf == null)
        {
            m_pBuf = ByteBuffer.allocate(1024);
            m_pBuf.order(ByteOrder.nativeOrder());
        }

        final int curPos = m_pBuf.position();
        // Growth happens only when the new data would pass capacity. The new size is the cursor
        // plus the data plus 128 spare bytes: with capacity 16, cursor 10 and 20 bytes to add, 30
        // > 16, so the new capacity is 158.
        if ((m_pBuf.position() + nNewDataLen) > m_pBuf.capacity())
        {
            final int nBufInc = 128; final int nNewBufLen = curPos + nBufInc + nNewDataLen;
            ByteBuffer pNewBuf = ByteBuffer.allocate(nNewBufLen);
            pNewBuf.order(ByteOrder.nativeOrder());

            ((Buffer) m_pBuf).rewind();
            // After the rewind, put copies the whole old buffer up to its limit, including any
            // bytes beyond the cursor.
            pNewBuf.put (m_pBuf);

            // From here on, the helper no longer writes through to an array that was passed to the
            // constructor.
            m_pBuf = pNewBuf;
            ((Buffer) m_pBuf).position(curPos);
        }
    }

    /**
     * Java-serializes the object into a fresh byte array. The object graph must be Serializable,
     * or writeObject throws NotSerializableException.
     */
    private byte[] convertToBytes(Object object) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(object);

        return bos.toByteArray();
    }

    private Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(bis);
        return in.readObject();
    }

    private ByteBuffer m_pBuf;
}
