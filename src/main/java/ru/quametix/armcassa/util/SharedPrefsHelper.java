/*
 * Moves app settings between Android views, five SharedPreferences groups and a plain-text backup
 * file. The form helpers copy an EditText or CheckBox value into an Editor that the caller passes
 * in, and they do not commit it. The typed getters return a default when a key is absent, and the
 * save helpers write or remove one key and then apply or commit. saveAllSettingsToFile writes the
 * groups armcassa_settings, armcassa_kkm_params, armcassa_dop_params, armcassa_scan_params and
 * armcassa_etk_params as "group#key=value" lines, and updateSettingsOnFile reads such a file back
 * into the same groups. Every method is static and shares only the class logger.
 */
package ru.quametix.armcassa.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SharedPrefsHelper {

    // marker
    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

    private static String currDir = FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath();
    private static String logDir = FileHelper.checkForLastDelimiterPath(currDir);
    private static String fileName = "armCassa";
    private static String prefixClassName = "r.m.a.SharedPrefsHelper";
    /**
     * The logger is built when the class is first loaded, so FileHelper and LogbackConfig run
     * before any helper here can be used; every log call in the class goes through it with the
     * info or note marker.
     */
    private static Logger LOG = LogbackConfig.configure(logDir, fileName, "1MB", prefixClassName);

    /**
     * Puts the EditText's text under tag, or strDef when no view has this id or the text is empty.
     * mContext must be an Activity because of the cast, and the caller still has to commit or
     * apply the editor. Text made only of spaces counts as non-empty and is stored as is.
     */
    public static void setStrValToEditorFromInput(Context mContext, Editor editor, String tag, int id, String strDef)
    {
        EditText etCtrl = (EditText) ((Activity) mContext).findViewById(id);
        if(etCtrl == null)
        {
            editor.putString(tag, strDef);
            return;
        }
        String strChek = etCtrl.getText().toString();
        if(!strChek.isEmpty())
        {
            editor.putString(tag, strChek);
        }
        else
            editor.putString(tag, strDef);
    }

    /**
     * Stores the checkbox state as the string returned by UtilHelper.getBoolStringValue, or strDef
     * when the Activity has no view with this id; as with the text helper, nothing is saved until
     * the caller commits the editor.
     */
    public static void setBoolStringValToEditor(Context mContext, Editor editor, String tag, int id, String strDef)
    {
        CheckBox chbCtrl = (CheckBox) ((Activity) mContext).findViewById(id);
        if(chbCtrl == null)
        {
            editor.putString(tag, strDef);
            return;
        }

        editor.putString(tag, UtilHelper.getBoolStringValue(chbCtrl.isChecked()));
    }

    /**
     * Reads a float and widens it, so only float precision comes back: a stored 0.1f returns about
     * 0.10000000149. The contains check returns defValue unchanged when the key is missing.
     */
    public static double getDoubleValueFromSettings(SharedPreferences sharPref, String partTagName, double defValue){

        double dResult = defValue;
        if(sharPref.contains(partTagName))
        {
            dResult = sharPref.getFloat(partTagName, (float) defValue);
        }
        return dResult;
    }

    /**
     * Returns defValue when the key is absent. If the key holds another type, getInt throws
     * ClassCastException, and this method does not catch it. updateSettingsOnFile stores every
     * value as a string, so keys restored from a file are read with getStringValueFromSettings.
     */
    public static int getIntValueFromSettings(SharedPreferences sharPref, String partTagName, int defValue)
    {
        int iRes = defValue;
        if(sharPref.contains(partTagName))
        {
            iRes = sharPref.getInt(partTagName, defValue);
        }
        return iRes;
    }

    public static long getLongValueFromSettings(SharedPreferences sharPref, String partTagName, long defValue)
    {
        long iRes = defValue;
        if(sharPref.contains(partTagName))
        {
            iRes = sharPref.getLong(partTagName, defValue);
        }
        return iRes;
    }

    public static String getStringValueFromSettings(SharedPreferences sharPref, String partTagName, String defValue)
    {
        String sResult = defValue;

        if(sharPref.contains(partTagName))
        {
            sResult = sharPref.getString(partTagName, defValue);
        }
        return sResult;
    }

    /**
     * Follows the same contains-then-read pattern as the other getters: an absent key gives
     * defValue.
     */
    public static boolean getBoolValueFromSettings(SharedPreferences sharPref, String partTagName, boolean defValue)
    {
        boolean bResult = defValue;

        if(sharPref.contains(partTagName))
        {
            bResult = sharPref.getBoolean(partTagName, defValue);
        }
        return  bResult;
    }

    /**
     * Puts partTagName into the map in every case, holding either the stored string or defValue,
     * so the map gains the key even when the preferences lack it. A null map is only logged.
     */
    public static void setStringValueToMapFromSettings(SharedPreferences sharPref, Map<String, String> mapArray, String partTagName, String defValue)
    {
        if(mapArray == null){
            LOG.debug(infoMarker, "setStringValueToMapFromSettings mapArray == null");
            return;
        }
        if(sharPref.contains(partTagName))
        {
            mapArray.put(partTagName, sharPref.getString(partTagName, defValue));
        }
        else
            mapArray.put(partTagName, defValue);
    }

    /**
     * Restores the five groups from a file written by saveAllSettingsToFile. It returns false only
     * when the file cannot be read into lines. An empty file, unknown group names, malformed lines
     * and failed commits all still return true, and commit results are only logged. Nothing is
     * cleared first, so keys missing from the file keep their current values. Every value is
     * stored with putString whatever its type was when saved: the line "kkmParams#port=5555" puts
     * the string "5555" into armcassa_kkm_params.
     */
    public static boolean updateSettingsOnFile(File fileRef, Context mContext)
    {
        SharedPreferences sharPrefProgParams;
        SharedPreferences sharPrefKkmParams, sharPrefDopParams, sharPrefScanParams, sharPrefEtkParams;

        Editor edProgParams;
        Editor edKkmParams, edDopParams, edScanParams, edEtkParams;

        List<String> settListIn = new ArrayList<>();

        try {
            if(!FileHelper.getStringListFromFile(fileRef, settListIn))
            {
                LOG.debug(infoMarker, "updateSettingsOnFile getStringListFromFile err");
                return false;
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "create settListIn exception");
            return false;
        }
        LOG.debug(infoMarker, "updateSettingsOnFile getStringListFromFile good");

        // Preferences and editors are opened only when the file has at least one line, so an empty
        // file changes nothing.
        if (settListIn.size() > 0)
        {
            sharPrefProgParams = mContext.getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);
            sharPrefKkmParams = mContext.getSharedPreferences("armcassa_kkm_params", Context.MODE_PRIVATE);
            sharPrefDopParams = mContext.getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE);
            sharPrefScanParams = mContext.getSharedPreferences("armcassa_scan_params", Context.MODE_PRIVATE);
            sharPrefEtkParams = mContext.getSharedPreferences("armcassa_etk_params", Context.MODE_PRIVATE);

            edProgParams = sharPrefProgParams.edit();
            edKkmParams = sharPrefKkmParams.edit();
            edDopParams = sharPrefDopParams.edit();
            edScanParams = sharPrefScanParams.edit();
            edEtkParams = sharPrefEtkParams.edit();

            String sValStr = "";
            String[] arrKeyVal;
            String[] arrKeyName;
            // There is one flag per group, so commit runs only for groups that received at least
            // one key.
            boolean bSaveProgParams = false;
            boolean bSaveKkmParams = false;
            boolean bSaveScanParams = false;
            boolean bSaveDopParams = false;
            boolean bSaveEtkParams = false;

            for (int k = 0; k < settListIn.size(); k++)
            {
                sValStr = settListIn.get(k);
                if( sValStr.isEmpty())
                    continue;
                // Split at the first '#' only, so "kkmParams#a=b#c" stores a="b#c".
                arrKeyVal = sValStr.split("#", 2);
                if(arrKeyVal.length < 2)
                    continue;

                // The text before the first '#' picks the group; any other prefix matches no case,
                // and the line is dropped.
                switch (arrKeyVal[0])
                {
                    case "progParams": //edProgParams
                        // Split at the first '=' only: "k=1=2" stores "1=2", and "key=" stores an
                        // empty value, as saveAllSettingsToFile wrote them.
                        arrKeyName = arrKeyVal[1].split("=", 2);
                        if(arrKeyName.length >= 2)
                        {
                            edProgParams.putString(arrKeyName[0], arrKeyName[1]);
                            bSaveProgParams = true;
                        }
                        break;
                    case "kkmParams": //edKkmParams
                        arrKeyName = arrKeyVal[1].split("=", 2);
                        if(arrKeyName.length >= 2)
                        {
                            edKkmParams.putString(arrKeyName[0], arrKeyName[1]);
                            bSaveKkmParams = true;
                        }
                        break;
                    case "dopParams": //edDopParams
                        arrKeyName = arrKeyVal[1].split("=", 2);
                        if(arrKeyName.length >= 2)
                        {
                            edDopParams.putString(arrKeyName[0], arrKeyName[1]);
                            bSaveDopParams = true;
                        }
                        break;
                    case "scanParams": //edScanParams
                        arrKeyName = arrKeyVal[1].split("=", 2);
                        if(arrKeyName.length >= 2)
                        {
                            edScanParams.putString(arrKeyName[0], arrKeyName[1]);
                            bSaveScanParams = true;
                        }
                        break;
                    case "etkParams": //edEtkParams
                        arrKeyName = arrKeyVal[1].split("=", 2);
                        if(arrKeyName.length >= 2)
                        {
                            edEtkParams.putString(arrKeyName[0], arrKeyName[1]);
                            bSaveEtkParams = true;
                        }
                        break;
                  }
            }
            // Each group is committed on its own and synchronously, so a failure in one group does
            // not undo the groups already committed.
            if(bSaveProgParams)
            {
                if(edProgParams.commit()){
                    LOG.debug(infoMarker, "updateSettingsOnFile edProgParams good commit");
                }
                else
                    LOG.debug(infoMarker, "updateSettingsOnFile edProgParams bad commit");
            }
            if(bSaveKkmParams)
            {
                if(edKkmParams.commit()){
                    LOG.debug(infoMarker, "updateSettingsOnFile edKkmParams good commit");
                }
                else
                    LOG.debug(infoMarker, "updateSettingsOnFile edKkmParams bad commit");
            }
            if(bSaveDopParams)
            {
                if(edDopParams.commit()){
                    LOG.debug(infoMarker, "updateSettingsOnFile edDopParams good commit");
                }
                else
                    LOG.debug(infoMarker, "updateSettingsOnFile edDopParams bad commit");
            }
            if(bSaveScanParams)
            {
                if(edScanParams.commit()){
                    LOG.debug(infoMarker, "updateSettingsOnFile edScanParams good commit");
                }
                else
                    LOG.debug(infoMarker, "updateSettingsOnFile edScanParams bad commit");
            }
            if(bSaveEtkParams)
            {
                if(edEtkParams.commit()){
                    LOG.debug(infoMarker, "updateSettingsOnFile edEtkParams good commit");
                }
                else
                    LOG.debug(infoMarker, "updateSettingsOnFile edEtkParams bad commit");
            }
        }
        return true;
    }

    /**
     * Writes every entry of the five groups to fileRef as "group#key=value" lines, in the order
     * progParams, kkmParams, dopParams, scanParams, etkParams. Inside a group, the order follows
     * the map that getAll returns. Values are written with toString, so an int 5555 and a string
     * "5555" give the same line, and both come back as strings through updateSettingsOnFile.
     * Returns false when FileHelper reports a failure or throws, and true otherwise.
     */
    public static boolean saveAllSettingsToFile(File fileRef, Context mContext)
    {
        List<String> settListOut = new ArrayList<>();
        SharedPreferences sharPrefProgParams;
        SharedPreferences sharPrefKkmParams, sharPrefDopParams, sharPrefScanParams, sharPrefEtkParams;

        sharPrefProgParams = mContext.getSharedPreferences("armcassa_settings", Context.MODE_PRIVATE);
        sharPrefKkmParams = mContext.getSharedPreferences("armcassa_kkm_params", Context.MODE_PRIVATE);
        sharPrefDopParams = mContext.getSharedPreferences("armcassa_dop_params", Context.MODE_PRIVATE);
        sharPrefScanParams = mContext.getSharedPreferences("armcassa_scan_params", Context.MODE_PRIVATE);
        sharPrefEtkParams = mContext.getSharedPreferences("armcassa_etk_params", Context.MODE_PRIVATE);

        Map<String, ?> keys = sharPrefProgParams.getAll();

        String sKeyName = "";
        for(Map.Entry<String, ?> entry : keys.entrySet())
        {
            sKeyName = "progParams" + "#" + entry.getKey() + "=" + entry.getValue().toString();
            settListOut.add(sKeyName);
        }
        keys.clear();
        keys = sharPrefKkmParams.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet())
        {
            sKeyName = "kkmParams" + "#" + entry.getKey() + "=" + entry.getValue().toString();
            settListOut.add(sKeyName);
        }
        keys.clear();
        keys = sharPrefDopParams.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet())
        {
            sKeyName = "dopParams" + "#" + entry.getKey() + "=" + entry.getValue().toString();
            settListOut.add(sKeyName);
        }
        keys.clear();
        keys = sharPrefScanParams.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet())
        {
            sKeyName = "scanParams" + "#" + entry.getKey() + "=" + entry.getValue().toString();
            settListOut.add(sKeyName);
        }
        keys.clear();
        keys = sharPrefEtkParams.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet())
        {
            sKeyName = "etkParams" + "#" + entry.getKey() + "=" + entry.getValue().toString();
            settListOut.add(sKeyName);
        }
        keys.clear();
        try {
            if(!FileHelper.saveStringListToFile(fileRef, settListOut, true, false))
            {
                LOG.debug(infoMarker, "saveAllSettingsToFile saveStringListToFile err");
                return false;
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "create settListIn exception");
            return false;
        }
        LOG.debug(infoMarker, "saveAllSettingsToFile good");
        return true;
    }

    /**
     * Writes tagVal under tagName, or defVal when tagVal is null or empty. nType 0 uses apply,
     * which queues the disk write and returns at once; any other value uses commit, which writes
     * before it returns. The method returns false only when apply or commit throws, so a commit
     * that returns false still gives true.
     */
    public static boolean saveStrValToPrefs(SharedPreferences sharPref, String tagName, String tagVal, String defVal, int nType)
    {
        Editor edSharePrefs = sharPref.edit();
        String defStr = tagVal;
        if(defStr == null || defStr.isEmpty())
            defStr = defVal;
        // A failed put is only logged, and the save below still runs without the new value.
        try {
            edSharePrefs.putString(tagName, defStr);
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }

        try {
            if (nType == 0) {
                edSharePrefs.apply();
            } else {
                edSharePrefs.commit();
            }
        }
        catch (Exception e)
        {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "saveStrValToPrefs");
            return false;
        }
        return  true;
    }

    /**
     * Makes the same apply-or-commit choice by nType as saveStrValToPrefs, but stores the value as
     * an int so that getIntValueFromSettings can read it back.
     */
    public static boolean saveIntValToPrefs(SharedPreferences sharPref, String tagName, int tagVal, int nType)
    {
        Editor edSharePrefs = sharPref.edit();
        try {
            edSharePrefs.putInt(tagName, tagVal);
        }
        catch (Exception e1)
        {
            LOG.debug(infoMarker, "saveIntValToPrefs putInt exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e1));
        }
        try {
            if (nType == 0) {
                edSharePrefs.apply();
            } else {
                edSharePrefs.commit();
            }
        }
        catch (Exception e2)
        {
            LOG.debug(infoMarker, "saveIntValToPrefs save exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e2));
            return false;
        }

        return  true;
    }

    /**
     * Removing a key that is absent leaves the group unchanged. nType again picks apply (0) or
     * commit (any other value), and false means only that saving threw.
     */
    public static boolean deleteKeyFromPrefs(SharedPreferences sharPref, String tagName, int nType)
    {
        Editor edSharePrefs = sharPref.edit();
        edSharePrefs.remove(tagName);
        try {
            if (nType == 0) {
                edSharePrefs.apply();
            } else {
                edSharePrefs.commit();
            }
        }
        catch (Exception e)
        {
            LOG.debug(infoMarker, "deleteKeyFromPrefs save exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            return false;
        }

        return  true;
    }
}
