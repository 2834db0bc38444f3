/*
 * Opens a file for random access on shared external storage, at the storage
 * root/parentDirName/fName/dirName. Each missing directory level is created, and the file is
 * created too unless bMustExist is set. Otherwise it works like FileElem: I/O failures are logged
 * and turned into -1 or false. Ticket numbers come from its own static counter, which is
 * independent of FileElem's. open must succeed before tell or seek are called.
 */
package com.ixdatix;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class GblFileElem {
    private File file = null;
    private RandomAccessFile fileRA = null;
    public String filename = null;
    public long ticketId = 0;
    /**
     * This counter is separate from FileElem's, so both classes can hand out ticket 1.
     */
    private static long gblTicketId2 = 0;

    public long open (String parentDirName, String fName, String dirName, String mode, boolean bMustExist, boolean bTicketStub)
    {
        // Only a MEDIA_MOUNTED state lets open proceed. A read-only mount or missing media falls
        // to the else branch and returns -1.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            boolean bSuccess = true;
            // mkdir creates just one level, which is why parentDirName is created before fName
            // beneath it. If the storage root itself is missing, mkdir fails and open returns -1.
            File mDir = new File (Environment.getExternalStorageDirectory() + "/" + parentDirName);
            if (!mDir.exists())
            {
                // bSuccess stays true when the directory already exists. For example, with "A"
                // present and "B" absent, only "A/B" is created.
                bSuccess = mDir.mkdir();
            }

            if (!bSuccess)
            {
                String sText = "Error on open: " + parentDirName;
                Log.e ("<### GblFileElem.open>", sText);

                return -1;
            }

            // The second directory level is named by fName. The file itself is named by dirName
            // below it.
            mDir = new File (Environment.getExternalStorageDirectory() + "/" + parentDirName + "/" + fName);
            if (!mDir.exists())
            {
                bSuccess = mDir.mkdir();
            }

            if (!bSuccess)
            {
                String sText = "Error on open: " + parentDirName + "/" + fName;
                Log.e ("<### GblFileElem.open>", sText);

                return -1;
            }

            // filename records dirName, the file's name inside parentDirName/fName.
            filename = dirName;

            file = new File (Environment.getExternalStorageDirectory() + "/" + parentDirName + "/" + fName, filename);

            if (!file.exists())
            {
                // With bMustExist set, a missing file is logged and -1 is returned without
                // creating anything. Otherwise an empty file is created, so even "r" mode can open
                // it.
                if (bMustExist)
                {
                    String sText = "File '" + Environment.getExternalStorageDirectory() + "/" + parentDirName + "/" + fName + "/" + dirName + "' does not exist";
                    Log.e ("<### GblFileElem.open>", sText);

                    return -1;
                }

                try
                {
                    file.createNewFile();
                } catch (IOException e)
                {
                    Log.e ("<### GblFileElem.open>", "Exception: " + e.toString());
                    return -1;
                }
            }

            try
            {
                fileRA = new RandomAccessFile (file, mode);
            } catch (IOException e)
            {
                Log.e ("<### GblFileElem.open>", "Exception: " + e.toString());
                return -1;
            }

            if (!bTicketStub)
            {
                // The counter advances only after the handle opens. A stub open returns this
                // instance's earlier ticket, or 0 if it never had one.
                gblTicketId2++;
                ticketId = gblTicketId2;
            }

            return ticketId;
        }
        else
        {
            // The log text is fixed and does not report which storage state was actually found.
            Log.e ("<### GblFileElem.open>", "Environment.MEDIA_MOUNTED");
        }

        return -1;
    }

    public boolean close() {
        try {
            if (fileRA != null) {
                fileRA.close();
                // Clearing the handle makes isOpen false and lets close be called again safely.
                fileRA = null;
            }
        } catch (IOException e) {
            Log.e ("<### GblFileElem.close>", "Exception: " + e.toString());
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
            Log.e("<### GblFileElem.Len>", "Exception: " + e.toString());
            return -1;
        }
    }

    public boolean write(byte [] bt) {

        if (fileRA == null)
        {
            Log.e ("<### GblFileElem.write>", "fileRA is absent");
            return false;
        }

        try {
            // Writes at the current file pointer and advances it. A missing handle is logged and
            // reported as false.
            fileRA.write(bt);

        } catch (IOException e) {
            Log.e ("<### GblFileElem.write>", "Exception: " + e.toString());
            return false;
        }
        return true;
    }

    public long tell()
    {
        try {
            // Requires a successful open first; with no handle, this throws NullPointerException
            // instead of returning -1.
            return fileRA.getFilePointer();
        } catch (IOException e) {
            Log.e ("<### GblFileElem.tell>", "Exception: " + e.toString());
            return -1;
        }
    }

    public void seek(long pos)
    {
        try {
            // Also requires a successful open. An IOException from seek is only logged, so a
            // failed seek leaves the pointer unchanged with no signal to the caller.
            fileRA.seek(pos);
        } catch (IOException e) {
            Log.e("<### GblFileElem.seek>", "Exception: " + e.toString());
        }
    }

    public int read(byte [] buf)
    {
        if (fileRA == null) return -1;

        try
        {
            // Returns the count of bytes read, possibly fewer than requested. End of file gives
            // -1, the same value as failure.
            return fileRA.read (buf);
        }

        catch (IOException e)
        {
            Log.e ("<### GblFileElem.read>", "Exception: " + e.toString());
            return -1;
        }
    }

    public boolean isOpen() {
        // Both the file and the handle must be set. After close, the handle is null, so the method
        // reports false.
        if (file == null) return false;
        else if (fileRA == null) return false;

        return true;
    }
}
