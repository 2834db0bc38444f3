/*
 * Prepares the JavaPOS setup for the fiscal device driver before a device is opened. The map
 * overload does the work: it points the driver's files path and logging at a fixed directory and
 * makes sure jpos.xml exists there, copying it from the app assets when absent. It then names that
 * file and the simple XML populator in system properties, and writes the given properties into the
 * registry entry for the logical name. The two short overloads only build a property map and
 * delegate to it.
 */
package ru.quametix.armcassa.kkm;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.shtrih.util.SysUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class JposConfig {
    /**
     * Markers tag log lines so informational and noteworthy messages can be filtered apart.
     */
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private final static String nameXmlFile = "jpos.xml";
    private static Logger LOG = LoggerFactory.getLogger("r.m.a.JposConfig");

    /**
     * Sets only the port name; every other property keeps the value read from jpos.xml.
     */
    public static void configure(String logicName, String comPort, Context context)
            throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("portName", comPort);
        configure(logicName, context, props);
    }

    /**
     * Also sets port type and protocol. The values are passed through unchecked, so a null becomes
     * a null property value.
     */
    public static void configure(String logicName, String comPort, Context context,
                                 String portType, String protocolType) throws Exception {
        Map<String, String> propMap = new HashMap<>();
        propMap.put("portName", comPort);
        propMap.put("portType", portType);
        propMap.put("protocolType", protocolType);
        configure(logicName, context, propMap);
    }

    public static void configure(String logicName, Context context,
                                 Map<String, String> propMap) throws Exception {
        File sdPath = FileHelper.getDirSdPath(FileHelper.DirShtrihDriver);
        File newJposXmlFile = new File(sdPath, nameXmlFile);
        LOG.debug(infoMarker, "jpos set files path to = " + sdPath.getAbsolutePath());
        // The path is given a trailing delimiter before it goes to the driver, so the driver can
        // append file names to it directly.
        String servChPath = FileHelper.checkForLastDelimiterPath(sdPath.getAbsolutePath());
        SysUtils.setFilesPath(servChPath);
        // The log directory is read back from the driver rather than reused from the local value,
        // so logging follows whatever path the driver actually stored; log files are capped at
        // 5MB.
        LogbackConfig.configure(SysUtils.getFilesPath(), ru.quametix.armcassa.progclass.SettingsClass.SHTRIH_LOG_NAME,"5MB");
        // An existing jpos.xml is never overwritten, so edits made to it on the device survive
        // later runs; the asset is copied only on first use or after the file is deleted.
        if (newJposXmlFile.exists() == false) {
            copyAsset(nameXmlFile, newJposXmlFile.getAbsolutePath(), context);
            LOG.debug(infoMarker, "jpos config file copy from asset to = " + sdPath.getAbsolutePath());
        } else {
            LOG.debug(infoMarker, "jpos config file exists in = " + sdPath.getAbsolutePath());
        }
        String fileUrl = "file://" + newJposXmlFile.getAbsolutePath();
        LOG.debug(infoMarker, "fileUrl = " + fileUrl);
        // These two properties tell the JavaPOS loader which file and populator class fill its
        // entry registry, so they are set before the registry is requested below.
        System.setProperty("jpos.config.populatorFileURL", fileUrl);
        System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");


        JposEntryRegistry jposEntryRegistry = JposServiceLoader.getManager().getEntryRegistry();
        // If jpos.xml has no entry for this logical name, the properties are silently ignored and
        // no error is raised.
        if (jposEntryRegistry.hasJposEntry(logicName)) {
            JposEntry jposEntry = jposEntryRegistry.getJposEntry(logicName);
            if (jposEntry != null) {
                for (Map.Entry<String, String> entry : propMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // An existing property is changed in place and a missing one is added, so each
                    // key in the map ends up with exactly the given value.
                    if (jposEntry.hasPropertyWithName(key)) {
                        jposEntry.modifyPropertyValue(key, value);
                    } else {
                        jposEntry.addProperty(key, value);
                    }
                }
            }
        }
    }

    /**
     * Searches only the top level of the assets for a file named srcFile and streams it to dstFile
     * in 1024-byte chunks. If no asset matches, nothing is written and no error is reported.
     */
    private static void copyAsset(final String srcFile, final String dstFile, Context context) throws Exception {
        // With no context the copy is skipped, so configure goes on to point JavaPOS at a file
        // that may not exist.
        if (context == null) {
            LOG.debug(noteMarker, "copyAsset context = null. can not copy asset file!");
            return;
        }
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try
        {
            files = assetManager.list("");
            if (files != null)
            {
                LOG.debug(infoMarker, "asset fies num = " + String.valueOf(files.length));
                for (String filename : files)
                {
                    Log.d("Assets:", "/" + filename);
                    if (filename.equals(srcFile))
                    {
                        Log.d("copyAsset fileName == ", filename);
                        InputStream inb = null;
                        OutputStream out = null;

                        try
                        {
                            inb = assetManager.open(srcFile);
                            out = new FileOutputStream(new File(dstFile));

                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = inb.read(buffer)) > 0)
                            {
                                out.write(buffer, 0, read);
                            }

                            LOG.debug(noteMarker, "asset file copy good");
                        }
                        catch (FileNotFoundException e)
                        {
                            LOG.debug(infoMarker, "copyAsset FileNotFoundException e");
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                        }
                        catch (IOException e)
                        {
                            LOG.debug(infoMarker, "copyAsset IOException e");
                            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                            // After a read or write failure the partial destination file is
                            // removed, so the next run sees no file and copies again.
                            new File(dstFile).delete();
                        }
                        finally
                        {
                            if(inb != null)
                                inb.close();
                            if(out != null)
                                out.close();
                            LOG.debug(noteMarker, "asset file copy buffers good");

                        }
                    }
                }
            }
            else
                LOG.debug(noteMarker, "copyAsset files == null");
        }
        catch (Exception e1)
        {
            // Every exception here, including a failure to close the streams, is printed and
            // swallowed, so configure never learns that the copy failed.
            e1.printStackTrace();
        }
    }

}
