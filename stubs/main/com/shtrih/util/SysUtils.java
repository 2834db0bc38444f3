// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.util.SysUtils: holder of the driver's files path (jpos.xml, logs).
package com.shtrih.util;

public class SysUtils {

    private static String filesPath = "";

    public static void setFilesPath(String path) {
        filesPath = path;
    }

    public static String getFilesPath() {
        return filesPath;
    }
}
