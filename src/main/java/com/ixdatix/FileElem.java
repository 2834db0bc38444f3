/*
 * Opens a file in the app's private files directory for random access, creating it first when it
 * is absent. Reads, writes, seeking and length are wrapped so that IOExceptions are logged and
 * turned into -1 or false instead of propagating. Each non-stub open takes the next number from a
 * static counter shared by all FileElem instances and returns it as the ticket. open must succeed
 * before tell or seek are called. close releases the handle but keeps the file reference and the
 * ticket.
 */
package com.ixdatix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileElem
{
    private File file = null;
    private RandomAccessFile fileRA = null;
    public String filename = null;
    public long ticketId = 0;
    /**
     * Starts at 0, so the first successful non-stub open in the process returns ticket 1.
     */
    private static long gblTicketId = 0;

    /**
     * Returns -1 on any failure and otherwise returns ticketId. The mode is a RandomAccessFile
     * mode string such as "r" or "rw".
     */
    public long open(String filename, String mode, Context pCo, boolean bTicketStub)
    {
        this.filename = filename;
        file = new File(pCo.getFilesDir(), filename);

        if (!file.exists())
        {
            try
            {
                // Creating the file first lets a read-only "r" open succeed on a new empty file.
                // Without it, RandomAccessFile would throw FileNotFoundException.
                file.createNewFile();
            } catch (IOException e)
            {
                Log.e ("### FileElem.open", "Exception: " + e.toString());
                return -1;
            }
        }

        try
        {
            fileRA = new RandomAccessFile(file, mode);
        } catch (IOException e)
        {
            Log.e ("### FileElem.open", "Exception: " + e.toString());
            return -1;
        }

        // The counter advances only after a successful open. A stub open gives no new number and
        // returns this instance's earlier ticket, or 0 if it never had one.
        if (!bTicketStub)
        {
            gblTicketId++;
            ticketId = gblTicketId;
        }

        return ticketId;
    }

    public boolean close() {
        try {
            if (fileRA != null) {
                fileRA.close();
                // Clearing the handle makes isOpen report false and turns a second close into a
                // no-op that returns true.
                fileRA = null;
            }
        } catch (IOException e) {
            Log.e ("### FileElem.close", "Exception: " + e.toString());
            return false;
        }
        return true;
    }

    public int getFileLength()
    {
        try {
            // Returns -1 when no file is open.
            if (fileRA != null) return (int)fileRA.length();
            else return -1;
        } catch (IOException e) {
            Log.e("### FileElem.flLength", "Exception: " + e.toString());
            return -1;
        }
    }

    public boolean write(byte [] bt) {

        if (fileRA == null) return false;

        try {
            // Writes at the current file pointer, overwriting or extending the file, and advances
            // the pointer.
            fileRA.write(bt);

        } catch (IOException e) {
            Log.e ("### FileElem.write", "Exception: " + e.toString());
            return false;
        }
        return true;
    }

    public long tell()
    {
        try {
            // Requires a successful open first; with no handle, this throws NullPointerException
            // rather than returning -1.
            return fileRA.getFilePointer();
        } catch (IOException e) {
            Log.e ("### FileElem.tell", "Exception: " + e.toString());
            return -1;
        }
    }

    public void seek(long pos)
    {
        try {
            // Seeking past the end is allowed. The file only grows when data is written there.
            fileRA.seek(pos);
        } catch (IOException e) {
            Log.e("### FileElem.seek", "Exception: " + e.toString());
        }
    }

    public int read(byte [] buf)
    {
        if (fileRA == null) return -1;

        try
        {
            // May read fewer bytes than buf.length. At end of file it returns -1, the same value
            // used for failure.
            return fileRA.read (buf);
        }

        catch (IOException e)
        {
            Log.e ("### FileElem.read", "Exception: " + e.toString());
            return -1;
        }
    }

    /**
     * Open means both the file and its handle are set. After close the file stays set, so the
     * method returns false.
     */
    public boolean isOpen() {
        if (file == null) return false;
        else if (fileRA == null) return false;

        return true;
    }
}
