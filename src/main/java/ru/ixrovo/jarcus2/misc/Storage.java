/*
 * Keeps text receipts and response-code records as timestamp-named files in two folders under
 * parent/name on external storage, behind one lazily created shared instance. The constructor
 * records the external storage state in static flags once and then creates both folders. Every
 * read checks the availability flag, and every write or delete checks the writable flag, so a
 * change of state after construction is not seen. Receipts can be counted, removed, listed, read
 * back (the newest by modification time) or saved, while response codes are only written.
 */
package ru.ixrovo.jarcus2.misc;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Storage {
    private static final String SEPARATOR = File.separator;
    public static final String RESP_RCPT = "resp_rcpt";
    public static final String RESP_CODE = "resp_code";

    /**
     * Full folder paths, fixed in the constructor as parent/name/resp_rcpt and
     * parent/name/resp_code; every file operation builds a File from these strings.
     */
    private String RCPT_PATH = "";
    private String CODE_PATH = "";

    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile Storage storage;

    // Receipt file names as written by saveReceipt: yyyy.MM.dd_HH.mm.ss[.SSS].txt
    private static final String rcptFilePattern = "\\d{4}\\.\\d{2}\\.\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}(\\.\\d{3})?\\.txt";

    /**
     * initStorage must run here because every public method reads the flags it sets, and they are
     * never refreshed afterwards. mkdirs is called whatever the storage state and its result is
     * not checked, so the folders may still be absent.
     */
    private Storage(String parent, String name) {
        initStorage();
        RCPT_PATH = parent + SEPARATOR + name + SEPARATOR + RESP_RCPT;
        CODE_PATH = parent + SEPARATOR + name + SEPARATOR + RESP_CODE;
        new File(RCPT_PATH).mkdirs();
        new File(CODE_PATH).mkdirs();
    }

    /**
     * Only the first call's parent and name take effect; later calls return the same instance and
     * ignore their arguments.
     */
    public static Storage getInstance(String parent, String name) {
        // double check Singleton
        if (storage == null) {
            synchronized (Storage.class) {
                if (storage == null) {
                    storage = new Storage(parent, name);
                }
            }
        }
        return storage;
    }

    /*
	 * Checks if external storage is available for read and write
	 */
    private static boolean mExtStorageAvailable = false;
    private static boolean mExtStorageWriteable = false;
    /**
     * Writes static flags shared by the single instance; it is called only from the constructor,
     * so the flags reflect the state at the moment the singleton was built.
     */
    private static void initStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExtStorageAvailable = mExtStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExtStorageAvailable = true;
            mExtStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExtStorageAvailable = mExtStorageWriteable = false;
        }
    }

    private File getRcptPathAsFile() {
        return new File(RCPT_PATH);
    }

    private File getCodePathAsFile() {
        return new File(CODE_PATH);
    }

    private static boolean isExtStorageAvailable() {
        return mExtStorageAvailable;
    }

    private static boolean isExtStorageWritable() {
        return mExtStorageWriteable;
    }

    //removeFiles == false -> return the number of receipt files
    //removeFiles == true -> delete all receipt files and return their number (-1 if storage is not writable)
    private int findReceiptFiles(boolean removeFiles) {
        File folder = getRcptPathAsFile();

        // Only names matching rcptFilePattern count, so other files in the folder are neither
        // counted nor deleted here, unlike getLastReceiptAsFile and getAllReceipts, which take
        // every entry.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(rcptFilePattern);
            }
        };

        // listFiles gives null when the folder is missing or cannot be read, and that case is
        // reported as 0.
        File[] listOfFiles = folder.listFiles(filter);

        if (removeFiles) {
            if (!isExtStorageWritable()) {
                return -1;
            }
            // Delete results are ignored, so the returned count is the number of matching files
            // found, not the number actually removed.
            if (listOfFiles != null) {
                for (File file : listOfFiles)
                    file.delete();
            }

        }
        return listOfFiles == null ? 0 : listOfFiles.length;
    }

    public int getReceiptsNumber() {
        return findReceiptFiles(false);
    }

    public int removeReceipts() {
        return findReceiptFiles(true);
    }

    /**
     * Picks the most recently modified entry by a linear scan; on equal times the strict
     * comparison keeps the earlier one in listing order, so with times 5, 9 and 9 the first 9
     * wins. Returns null when storage is unavailable, the folder cannot be listed or it is empty.
     */
    public File getLastReceiptAsFile() {
        if (!isExtStorageAvailable()) {
            return null;
        }

        File file = null;

        File[] listOfFiles = getRcptPathAsFile().listFiles();

        if ((listOfFiles != null) && (listOfFiles.length != 0)) {
            file = listOfFiles[0];
            for (int i = 1; i < listOfFiles.length; i++) {
                if (file.lastModified() < listOfFiles[i].lastModified()) {
                    file = listOfFiles[i];
                }
            }
        }
        return file;
    }

    public String getLastReceiptAsString() {
        return isExtStorageAvailable() ? getReceiptContent(getLastReceiptAsFile()) : null;
    }

    /**
     * Returns null, not an empty array, when storage is unavailable, the folder cannot be listed
     * or it holds no entries; otherwise returns the unfiltered and unsorted listing.
     */
    public File[] getAllReceipts() {
        if (!isExtStorageAvailable()) {
            return null;
        }
        File[] listOfFiles = getRcptPathAsFile().listFiles();
        if ((listOfFiles == null) || (listOfFiles.length == 0)) {
            return null;
        }
        return listOfFiles;
    }

    /**
     * Reads the whole file one character at a time through FileReader, which decodes with the
     * platform default charset. Returns null for a null file or on any IOException, including a
     * missing file, and an empty string for an empty file.
     */
    public String getReceiptContent(File file) {
        if (file == null)
            return null;
        String result = "";
        int i;
        FileReader reader = null;

        try {
            reader = new FileReader(file);

            while ((i = reader.read()) != -1) {
                result += (char) i;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the error path, so the reader is closed even when the
            // return null above is taken.
            closeQuietly(reader);
        }
        return result;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when storage is not writable, and write errors are only printed, so callers
     * cannot tell whether the receipt was saved.
     */
    public void saveReceipt(String content) {
        if (!isExtStorageWritable()) {
            return;
        }
        Date date = new Date(System.currentTimeMillis());
        String datePart = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(date);
        String timePart = new SimpleDateFormat("HH.mm.ss.SSS", Locale.ENGLISH).format(date);

        File folder = getRcptPathAsFile();
        // A save at 14:05:09.007 gives a name ending in _14.05.09.007.txt, which matches
        // rcptFilePattern through its optional millisecond group. Two saves in the same
        // millisecond produce the same name, and FileWriter replaces the earlier file.
        String fileName = datePart + "_" + timePart + ".txt";
        File file2 = new File(folder, fileName);

        FileWriter myWriter = null;
        try {
            // FileWriter encodes with the platform default charset, the same one getReceiptContent
            // uses to read the file back.
            myWriter = new FileWriter(file2);
            myWriter.write(content);
            myWriter.flush();
            myWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing an already closed Writer has no effect; this call matters when write or
            // flush throws before the explicit close.
            closeQuietly(myWriter);
        }

    }

    /**
     * Writes two codes to a new file in the resp_code folder, named the same way as receipts; the
     * receipt methods never count, list or remove these files.
     */
    public void saveResponseCodes(RcRes mainRes, RcRes originalRes) {
        if (!isExtStorageWritable()) {
            return;
        }

        Date date = new Date(System.currentTimeMillis());
        String datePart = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(date);
        String timePart = new SimpleDateFormat("HH.mm.ss.SSS", Locale.ENGLISH).format(date);

        File folder = getCodePathAsFile();
        String fileName = datePart + "_" + timePart + ".txt";
        File file2 = new File(folder, fileName);

        FileWriter myWriter = null;

        String mainResStr;
        String originalResStr;

        if (mainRes == null) {
            mainResStr = "null";
        } else {
            // Pads each code to three digits, so 5 becomes 005 and 404 stays 404; a missing result
            // is written as the word null.
            mainResStr = String.format(Locale.ENGLISH, "%03d", mainRes.getCode());
        }

        if (originalRes == null) {
            originalResStr = "null";
        } else {
            originalResStr = String.format(Locale.ENGLISH, "%03d", originalRes.getCode());
        }


        // Produces one CRLF-terminated line such as Main Code = 005 Original Code = null.
        String MSG = "Main Code = " + mainResStr + " Original Code = " + originalResStr + "\r\n";
        try {
            myWriter = new FileWriter(file2);
            myWriter.write(MSG);
            myWriter.flush();
            myWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(myWriter);
        }

    }

}
