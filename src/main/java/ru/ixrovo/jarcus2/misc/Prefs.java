/*
 * Holds connection and dialog settings in the activity's private SharedPreferences and mirrors
 * them in fields. Each setter writes one key with apply and then reloads every field through
 * updatePreferences, so each getter returns the last value set. The SharedPreferences handle is
 * static: the first Prefs created opens it from its activity, and later instances reuse it.
 */
package ru.ixrovo.jarcus2.misc;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.ru.ingenico.jarcus2.TeliumSWType;

public class Prefs {
    private static final String LAST_CONNECTED_MAC = "term_mac";
    private static final String CASHREG_DIALOGS = "dialogs";
    private static final String DIALOGS_TIMEOUT = "dialogs_to";
    private static final String PCL_PORT = "pcl_port";
    private static final String SOFTWARE_TYPE = "sw_type";
    private static final String CURRENCY = "currency";
    private static final String ISO = "ISO";
    private static final String UNIPAY = "Unipay";

    private String lastConnectedMac;
    private int pclPort;
    private boolean dialogs;
    private String swType;
    private int currency;
    private long dialogsTimeout;

    /**
     * Shared by all instances. getPreferences names the file after the activity, so a Prefs built
     * later from a different activity still uses the first activity's file.
     */
    private static SharedPreferences prefs;

    public Prefs(Activity activity) {
        initPreferences(activity);
    }

    public void initPreferences(Activity activity) {
        if (prefs == null) {
            prefs = activity.getPreferences(Context.MODE_PRIVATE);
        }
        updatePreferences();
    }

    /**
     * Defaults for keys never written are an empty MAC, port 9301, Unipay, currency 0, dialogs
     * enabled and a 120000 ms timeout.
     */
    private void updatePreferences() {
        lastConnectedMac = prefs.getString(LAST_CONNECTED_MAC, "");
        pclPort = prefs.getInt(PCL_PORT, 9301);
        swType = prefs.getString(SOFTWARE_TYPE, UNIPAY);
        currency = prefs.getInt(CURRENCY, 0);
        dialogs = prefs.getBoolean(CASHREG_DIALOGS, true);
        dialogsTimeout = prefs.getLong(DIALOGS_TIMEOUT, 120000);
    }

    public void setLastConnectedDevice(BluetoothDevice btDevice) {
        setLastConnectedDeviceMac(btDevice.getAddress());
    }

    public void setLastConnectedDeviceMac(String deviceMac) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_CONNECTED_MAC, deviceMac);
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // reload just after it already sees the new value.
        editor.apply();
        updatePreferences();
    }

    public String getLastConnectedMac() {
        return lastConnectedMac;
    }

    public void setPclPort(String port) {
        // parseInt throws NumberFormatException for text such as "93a1", and then nothing is
        // stored.
        setPclPort(Integer.parseInt(port));
    }

    public void setPclPort(int port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PCL_PORT, port);
        editor.apply();
        updatePreferences();
    }

    public int getPclPort() {
        return pclPort;
    }

    public void setSwType(TeliumSWType type) {
        // Only ISO is stored as "ISO"; every other type is stored as "Unipay".
        setSoftwareType(type == TeliumSWType.ISO ? ISO : UNIPAY);
    }

    public void setSoftwareType(String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SOFTWARE_TYPE, type);
        editor.apply();
        updatePreferences();
    }

    public TeliumSWType getSwType() {
        // The comparison ignores case, so "iso" also gives ISO. Any other stored string falls back
        // to UNIPAY.
        return swType.equalsIgnoreCase(ISO) ? TeliumSWType.ISO : TeliumSWType.UNIPAY;
    }

    public void setCurrency(int currency) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CURRENCY, currency);
        editor.apply();
        updatePreferences();
    }

    public int getCurrency() {
        return currency;
    }

    public void setDialogsEnabled(boolean enable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CASHREG_DIALOGS, enable);
        editor.apply();
        updatePreferences();
    }

    public boolean isDialogsEnabled() {
        return dialogs;
    }

    public void setDialogsTimeout(String value) {
        // Non-numeric text makes parseLong throw NumberFormatException before anything is written.
        setDialogsTimeout(Long.parseLong(value));
    }
    
    public void setDialogsTimeout(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(DIALOGS_TIMEOUT, value);
        editor.apply();
        updatePreferences();
    }

    public long getDialogsTimeout() {
        return dialogsTimeout;
    }
}
