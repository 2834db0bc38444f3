/*
 * Resolves a fixed set of working folders under external storage. It also reads text from local or
 * SMB files in a selectable encoding, copies, deletes, trims and lists files, and reads raw asset
 * bytes. getDirSdPath is the hub: it maps a Dir* constant to a subfolder of ArmCassaObmen and
 * creates that folder when needed, and the logger setup, the update-file path and the
 * reference-file check all go through it. One static logger, built in the static initializer from
 * the Logs folder, is shared by every method. Most methods catch their own exceptions, log them
 * and report failure through a boolean, a null or a partial result.
 */
package ru.quametix.armcassa.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class FileHelper {

    private static String infoMarkerText="Info";
    private static String noteMarkerText="NOTE!";
    /**
     * Log calls tag each message with one of these markers: infoMarker mostly for progress lines,
     * noteMarker for stack traces and some result lengths.
     */
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    /**
     * Assigned once in the static block below; every logging call in the class goes through it.
     */
    private static Logger LOG;
    static  {
        // Runs when the class is first loaded. It resolves the Logs folder (creating it if absent)
        // and makes sure the path ends in "/". It then passes that directory, with the strings
        // "armCassa", "1MB" and "r.m.a.FileHelper", to LogbackConfig.configure and keeps the
        // logger it returns.
        LOG = LogbackConfig.configure(checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
        "armCassa","1MB","r.m.a.FileHelper");
    }

    /**
     * Appends a slash only when one is missing: "a/b" becomes "a/b/", "a/b/" stays as it is, and
     * an empty string becomes "/". A null argument throws NullPointerException at isEmpty().
     */
    public static String checkForLastDelimiterPath(final String pathName){
        String pathString = pathName;
        if (pathName.isEmpty()) {
            pathString = "/";
        } else {
            if (!pathName.substring(pathName.length() - 1).equals("/")) {
                pathString += "/";
            }
        }
        return pathString;
    }
    //прочитать содержимое файла просто
    public static StringBuilder readFileContent(SmbFile dbfFile, StringBuilder strBuilder, String enCode ) {

        // Reads an SMB file line by line into the caller's builder and returns that same builder.
        // Every line, including the last, gets "\n" appended, so "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = null;
        String charSetName = "UTF-8";
        // The encoding code is parsed as an integer. "" or "0" keeps UTF-8, "1" selects Cp1251,
        // "2" selects Cp866, and any other number falls back to UTF-8. A non-numeric code throws
        // NumberFormatException to the caller.
        switch (Integer.valueOf(enCode.isEmpty()?"0":enCode)) {
            case 0:
                break;
            case 1:
                charSetName= "Cp1251";
                break;
            case 2:
                charSetName = "Cp866";
                break;
            default:
                break;
        }
        try{
            reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(dbfFile), Charset.forName(charSetName)));
        } catch (SmbException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // If the SMB stream cannot be opened, the error is only printed and the builder comes back
        // unchanged, so a failed open looks the same as an empty file.
        if (reader == null) {
            return strBuilder;
        }

        try {
            String s;
            // If reading fails partway, the lines appended so far stay in the builder, and the
            // finally block still closes the reader.
            while ((s = reader.readLine()) != null) {
                strBuilder.append(s).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strBuilder;

    }
    //прочитать содержимое локального файла просто
    public static StringBuilder readFileContentFromLocalFile(File dbfFile, StringBuilder strBuilder, String enCode ) {

        // Decodes and splits lines the same way as readFileContent, but opens a local File and
        // catches any exception on open, so a missing file also returns the builder untouched.
        BufferedReader reader = null;
        String charSetName = "UTF-8";
        switch (Integer.valueOf(enCode.isEmpty()?"0":enCode)) {
            case 0:
                break;
            case 1:
                charSetName= "Cp1251";
                break;
            case 2:
                charSetName = "Cp866";
                break;
            default:
                break;
        }
        try{
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(dbfFile), Charset.forName(charSetName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (reader == null) {
            return strBuilder;
        }

        try {
            String s;
            while ((s = reader.readLine()) != null) {
                strBuilder.append(s).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strBuilder;

    }


    /**
     * Keys for getDirSdPath. DirSprVal matches no case there, so it resolves to the ArmCassaObmen
     * folder itself.
     */
    public final static int DirSprVal = 0;
    public final static int DirShtrihDriver = 1;
    public final static int DirZebraDriverAddr = 2;
    public final static int DirLog = 3;
    public final static int DirTemp = 4;
    public final static int DirCassaLog = 5;
    public final static int DirRegCRM = 6;
    public final static int DirInputExp = 7;
    public final static int DirCassaReg = 8;
    public final static int DirCrashReports = 9;
    public final static int DirXTEprev = 10;
    public final static int DirFPK = 11;
    public final static int DirTSIexchange = 12;
    public final static int DirServCheque = 13;

    /**
     * Builds <external storage>/ArmCassaObmen plus the subfolder for enumDir; for DirTemp that
     * gives <storage>/ArmCassaObmen/Temp. DirLog and DirCassaLog both map to "Logs", while
     * DirSprVal or an unknown value adds nothing after "/". A missing folder tree is created with
     * mkdirs(). The File is returned even when creation failed, so the path may not exist.
     */
    public static File getDirSdPath(int enumDir) {
        File sdDir = Environment.getExternalStorageDirectory();
        String dnn = "/";
        switch (enumDir){
            case DirShtrihDriver:
                dnn += "Shtrih54";
                break;
            case DirZebraDriverAddr:
                dnn += "Zebra54";
                break;
            case DirLog:
                dnn += "Logs";
                break;
            case DirTemp:
                dnn += "Temp";
                break;
            case DirCassaLog:
                dnn += "Logs";
                break;
            case DirRegCRM:
                dnn += "CRM";
                break;
            case DirInputExp:
                dnn += "Obmen";
                break;
            case DirCassaReg:
                dnn += "Reg";
                break;
            case DirCrashReports:
                dnn += "Crash";
                break;
            case DirXTEprev:
                dnn += "XteDebug";
                break;
            case DirFPK:
                dnn += "FPK";
                break;
            case DirTSIexchange:
                dnn += "TSI_obmen";
                break;
            case DirServCheque:
                dnn += "ServCh";
                break;
            default:
                break;
        }
        // dnn always starts with "/", so no extra separator is needed; in the default case the
        // path simply ends in "ArmCassaObmen/".
        File file = new File(sdDir.getAbsolutePath() + "/" + "ArmCassaObmen" + dnn);
        if (!file.exists()) {
            try{
                file.mkdirs();
            } catch (Exception ex) {
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
            }
        }

        return file;
    }

    /**
     * Places the update package in the Temp folder; it only builds the File and logs the path,
     * without checking that the file exists.
     */
    public static File getFullPathToUpdateFile(){
        File updFile = FileHelper.getDirSdPath(FileHelper.DirTemp);
        File file = new File(updFile,"ArmCassa_MSCo_release.apk");
        LOG.debug(infoMarker,"checkUpdate File path = " + file.getAbsolutePath());
        return file;
    }

    /**
     * Copies bytes unchanged in chunks of up to 1024. FileOutputStream creates or truncates dest,
     * and any IOException reaches the caller after the finally block closes both streams.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
    /**
     * Re-encodes text. The source is decoded with enCode through readFileContentFromLocalFile,
     * with each line ending in "\n", and written back with getBytes() in the platform default
     * charset. So with enCode "1", a Cp1251 file comes out in the default charset.
     */
    public static void copyFileUsingStreamWithEncoding(File source, File dest, String enCode) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            os.write(FileHelper.readFileContentFromLocalFile(source, new StringBuilder(), enCode).toString().getBytes());
            os.flush();
            LOG.debug(infoMarker,"good priem = " + source.getPath());
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }


    /**
     * Cuts at the last "." onward: "report.tar.gz" gives "report.tar", "readme" comes back
     * unchanged, and null gives an empty string.
     */
    public static String getFileNameWithoutExtension(final String fPath) {
        if (fPath == null) {
            return "";
        }
        int ind = fPath.lastIndexOf(".");
        if (ind == -1) {
            return fPath;
        }
        return fPath.substring(0, ind);
    }

    /**
     * Looks for fName directly in the ArmCassaObmen folder, because DirSprVal resolves to that
     * root.
     */
    public static boolean checkSprFileExists(final String fName) {
        File fPath = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        File file = new File(fPath,fName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean delFileWithCheckExist(File srdDeleteFile){
        // Returns true when the file is absent or was deleted, and false when delete() fails.
        if (srdDeleteFile.exists()) {
            try {
                if (!srdDeleteFile.delete()) {
                    LOG.debug(infoMarker,"err deleting file: " + srdDeleteFile.getName());
                    return false;
                }
                LOG.debug(infoMarker,"delFileWithCheckExist file: " + srdDeleteFile.getName());
            } catch (Exception ex) {
                // A runtime error thrown by delete(), such as a SecurityException, is logged with
                // its stack trace and also reported as false.
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                LOG.debug(infoMarker,"err deleting file: " + srdDeleteFile.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the list first, then fills it with the file's lines as decoded by FileReader's
     * default charset. A missing file is not an error: the result is true with an empty list. A
     * FileNotFoundException or IOException while reading returns false, and any lines read before
     * the failure stay in the list.
     */
    public static boolean getStringListFromFile(File file, List<String> strings) {
        LOG.debug(infoMarker,"getReportListFromFile: reading input file");
        boolean isError = false;
        strings.clear();

        if (file.exists()) {
            BufferedReader br = null;
            String sCurrentLine;
            try {
                try {
                    br = new BufferedReader(new FileReader(file));

                    while ((sCurrentLine = br.readLine()) != null) {
                        strings.add(sCurrentLine);
                    }
                } catch (FileNotFoundException e) {
                    LOG.debug(infoMarker,"getReportListFromFile FileNotFoundException e");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    isError = true;
                } catch (IOException e) {
                    isError = true;
                    LOG.debug(infoMarker,"getReportListFromFile IOException e");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            } catch (Exception e) {
                LOG.debug(infoMarker,"getReportListFromFile Exception e");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }
        if (isError) return false;
        LOG.debug(infoMarker,"getReportListFromFile arr size =" + String.valueOf(strings.size()));

        return true;
    }

    /**
     * Writes each string followed by the platform line separator from newLine(). append decides
     * between adding to the end and truncating, so an empty list with append false leaves an empty
     * file. Returns false when opening or writing fails.
     */
    public static boolean saveStringListToFile(File file, List<String> strings, boolean del ,boolean append) {
        boolean isError = false;
        // Deleting first matters when append is true, since a non-append FileWriter truncates the
        // file anyway.
        if (del&&file.exists()) {
            try { file.delete(); }
            catch (Exception e) {
                LOG.debug(infoMarker, "saveStringListToFile sdFile delete exception");
                LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
                return false;
            }
        }
        try {
            // Open given file, appending if requested.
            BufferedWriter out = new BufferedWriter(new FileWriter(file,append));

            try {
                if(strings.size()>0) {
                    for (int i = 0; i < strings.size(); i++) {
                        out.write(strings.get(i));
                        out.newLine();
                    }
                }
            }catch (IOException e) {
                LOG.debug(infoMarker,"saveStringListToFile IOException e");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                isError = true;
            }finally {
                out.close();
            }
        } catch (Exception e) {
            LOG.debug(infoMarker,"saveStringListToFile Exception e");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            isError = true;
        }
        if (isError) return false;
        return true;
    }


    //берем файл из assets в бинарном виде
    public static byte[] readFileFromAsset(final String assetPath, final Context ctx){
        // Returns the whole asset as a byte array, or null when the asset cannot be opened or
        // read; the null check at the end handles that case.
        byte[] fileBytes=null;
        LOG.debug(infoMarker,"readFileFromAsset");
            try {
                InputStream is = null;//открываем файл
                try {
                    is =  ctx.getAssets().open(assetPath);
                    // The stream is read to its end in chunks; lenBytes records the total read.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    int lenBytes = 0;
                    // read() returns -1 at end of stream, and chunks of up to 1024 bytes build up
                    // in bos; a 2500-byte asset could arrive as 1024, 1024 and 452.
                    while ((n = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, n);
                        lenBytes += n;
                    }
                    fileBytes = bos.toByteArray();//забрали все байты
                    LOG.debug(noteMarker,"readFileFromAsset length = " + String.valueOf(lenBytes));
                }catch (Exception e){
                    LOG.debug(infoMarker,"readFileFromAsset exception 1 e");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                }finally {
                    is.close();
                    LOG.debug(noteMarker,"readFileFromAsset asset file copy good");
                }
            }catch (Exception e){
                LOG.debug(infoMarker,"readFileFromAsset Exception 2 e");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        if (fileBytes != null) {
            LOG.debug(noteMarker,"readFileFromAsset fileBytes len = " + String.valueOf(fileBytes.length));
        }
        return fileBytes;
    }

    /**
     * Lower-cases each name before comparing it with checkSuffix, so a suffix containing capitals
     * never matches. Keeps the newest leaveCount matches and deletes the rest, oldest first.
     * Returns the number of delete() calls that did not throw. Returns 0 when the folder cannot be
     * listed, nothing matches, or no more than leaveCount files match.
     */
    public static int delFilesWithLimit(File dir, final String checkSuffix, final int leaveCount){
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(checkSuffix);
            }
        });

        if (files != null && files.length > 0) {
            //sort by last modified
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {

                    if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            if (files.length > leaveCount) {
                int countDELfiles = 0;
                for (int i = 0; i < files.length - leaveCount; i++) {
                    // Matching directories count toward the kept total but are never deleted, and
                    // they are left out of the returned count.
                    if(files[i].isFile()){
                        try {
                            files[i].delete();
                            countDELfiles++;
                        } catch (Exception ex) {
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
                        }
                    }
                }
                return countDELfiles;
            }

        }
        return 0;
    }

}
