/*
 * Static helpers over Android system services cover Wi-Fi state, gateway, signal strength and
 * switching, plus locking and releasing screen orientation and Bluetooth presence. They also size
 * views in pixels from millimetres using display density, and report screen size and device names.
 * Methods that cast ctx to Activity (the orientation methods, isLandscapeMode and the screen-size
 * methods) throw ClassCastException for any other Context. enableOrientSensor reads the shared
 * FullScrMain.dopParams map and does nothing while it is null.
 */
package ru.quametix.armcassa.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.FullScrMain;

public class DeviceHelper {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";

    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    private static Logger LOG = LogbackConfig.configure(
            FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),
            "armCassa",
            "1MB",
            "r.m.a.DeviceHelper");

    /**
     * 1 - is not connected
     * 2 - checed off
     * 5 - is connected
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public static int checkWifi(Context ctx) {
        int ret = 1;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            // A network id of -1 means no network is associated although Wi-Fi is on. Wi-Fi being
            // off takes precedence and gives 2.
            if (wifiManager.getConnectionInfo().getNetworkId() == -1) {
                ret = 1; // is not connected
            } else  {
                ret = 5;
            }
        } else {
            ret = 2; // checked off
        }
        return ret;
    }

    // возвращает адрес wi-fi шлюза
    public static int getWiFiGateway(Context ctx) {
        // Returns 0 when Wi-Fi is off; otherwise the gateway field of DhcpInfo as a packed IPv4
        // integer.
        int ret = 0;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            ret = wifiManager.getDhcpInfo().gateway;
        }
        return ret;
    }

    // вкл или выкл wifi
    @SuppressLint("WifiManagerPotentialLeak")
    public static void makeWiFiEnableOrDisable(Context ctx, boolean enableOrDis) {
        // setWifiEnabled is only called when the current state differs from the one requested.
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            if (!enableOrDis) {
                wifiManager.setWifiEnabled(false);
            }
        } else {
            if (enableOrDis) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    // возвращает силу wi-fi сети. от 0 до 100. Если 0, то вай-фай датчика выключен
    @SuppressLint("WifiManagerPotentialLeak")
    public static int getWifiStrengthPercentage(Context ctx) {
        int ret = 0;
        try {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                // calculateSignalLevel with 10 levels returns 0 to 9, so the result moves in steps
                // of 10 and tops out at 90; level 7 gives 70.
                int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 10);
                ret = (int) (((double) level / 10.0) * 100);
            } else {
                ret = 0;
            }
        } catch (Exception ex) {
            // Any exception is logged and leaves the result at 0.
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        }

        return ret;
    }

    // отключаем датчик ориентации экрана
    @SuppressLint("SwitchIntDef")
    public static void disableOrientSensor(Context ctx) {
        // From API 18, SCREEN_ORIENTATION_LOCKED holds whatever orientation is current. Below
        // that, the current rotation and display size are mapped to a fixed orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // ниже 18 апи нет константы SCREEN_ORIENTATION_LOCKED

            ((Activity)ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        } else {
            Activity activity = (Activity)ctx;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            int width = size.x;

            // Rotation alone is not enough, since it is relative to the device's natural
            // orientation. ROTATION_90 on a display now wider than tall becomes LANDSCAPE, but on
            // one now taller than wide it becomes REVERSE_PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_90:
                    if (width > height)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    if (height > width)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    if (width > height)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    if (height > width)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }

    // включить датчик ориентации экрана в зависимости от настроек
    public static void enableOrientSensor(Context ctx) {

        if (FullScrMain.dopParams == null) {
            LOG.debug(infoMarker,"enableOrientSensor dopParams == null");
            return;
        }

        // A value of "1" leaves the requested orientation unchanged and any other value requests
        // SENSOR, while an absent key requests UNSPECIFIED.
        if (FullScrMain.dopParams.containsKey("OrientScrDis")) {
            String OrientScrDisVal = FullScrMain.dopParams.get("OrientScrDis");
            // Concatenation turns a null value into the string "null", so a null entry counts as
            // not "1" and enables the sensor.
            OrientScrDisVal = "" + OrientScrDisVal;
            if (!OrientScrDisVal.equals("1")) {
                LOG.debug(infoMarker,"enableOrientSensor OrientScrDis = 0. enabling sensor");
                ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            // ключа в FullScrMain.dopParams нет, включаем по умолчанию
            LOG.debug(infoMarker,"enableOrientSensor OrientScrDis key not exists");
            ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * True means the device has no Bluetooth adapter.
     */
    public static boolean checkForBTAdapterIsNull() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            LOG.debug(infoMarker, "-BT Not supported-");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the densityDpi bucket rather than the exact physical dpi, and truncates: 160 dpi and 10
     * mm give 1600 / 25.4 = 62.99, returned as 62.
     */
    public static int getPixelHeightFromMm(Context ctx, float mm) {
        WindowManager windowManager = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        final int dpi = displayMetrics.densityDpi;
        return (int) (dpi * mm / 25.4);
    }

    /**
     * Splits the shorter screen side into buttonCount buttons with buttonCount + 1 margins of mm
     * each. At 480 dpi and 2 mm the margin is 37 px, so 4 buttons on a 1080 px side get (1080 - 5
     * * 37) / 4 = 223 px. buttonCount must be positive, as zero divides by zero.
     */
    public static int getButtonWidthForScreen(Context ctx, int buttonCount, float mm) {
        WindowManager windowManager = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        final int widthScrn = displayMetrics.widthPixels;
        final int heightScrn = displayMetrics.heightPixels;
        boolean isLandScape = widthScrn > heightScrn;
        final int dpi = displayMetrics.densityDpi;
        int rmrg = (int) (dpi * mm / 25.4F);

        if (isLandScape)
            return (heightScrn - (buttonCount + 1) * rmrg) / buttonCount;
        else
            return (widthScrn - (buttonCount + 1) * rmrg) / buttonCount;
    }

    /**
     * A square display counts as portrait.
     */
    public static boolean isLandscapeMode(Context ctx) {
        Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        final int widthScrn = displayMetrics.widthPixels;
        final int heightScrn = displayMetrics.heightPixels;
        return widthScrn > heightScrn;
    }

    public static int getScreenWidthInPixels(Context ctx) {
        return getScreenParamsInPixels(ctx, 1);
    }

    public static int getScreenHeightInPixels(Context ctx) {
        return getScreenParamsInPixels(ctx, 2);
    }

    /**
     * screenParam 1 gives the width; every other value gives the height.
     */
    public static int getScreenParamsInPixels(Context ctx, int screenParam) {
        Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        final int widthScrn = displayMetrics.widthPixels;
        final int heightScrn = displayMetrics.heightPixels;
        if (screenParam == 1)
            return widthScrn;
        else
            return heightScrn;
    }

    /**
     * Returns an empty string when Build.MODEL is null.
     */
    public static String getModelName() {
        String model = Build.MODEL;
        return model != null ? model : "";
    }

    public static String getManufacturerName(){
        String mnfTmp = Build.MANUFACTURER;
        return mnfTmp != null ? mnfTmp : "";
    }

}
