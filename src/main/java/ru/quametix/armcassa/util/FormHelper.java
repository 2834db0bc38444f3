/*
 * Fills in and resizes widgets of the current activity by resource id. Each lookup casts the given
 * Context to Activity, so callers must pass an activity, and does nothing when no view has that
 * id. The map-based setters take the value for a key from a string map and fall back to a default
 * only when the key is absent. Checkbox values pass through setBoolValueOnString, where only the
 * string "1" means checked.
 */
package ru.quametix.armcassa.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

public class FormHelper {

    /**
     * Only the exact string "1" checks the box; null, "0", "true" and " 1" all leave it unchecked.
     */
    public static void setBoolValueOnString(final CheckBox checkBoxView, final String strValue){
        if (strValue == null) {
            checkBoxView.setChecked(false);
        } else {
            if (strValue.equals("1")) {
                checkBoxView.setChecked(true);
            } else {
                checkBoxView.setChecked(false);
            }
        }
    }

    public static void setBoolValueWithMapCheck(final Context context, final Map<String,String> keyVal, final int id,
                                                        final String key, final boolean defVal){
        CheckBox checkBoxView = ((Activity) context).findViewById(id);
        if (checkBoxView == null) {
            return;
        }
        if (keyVal.containsKey(key)) {
            // Prefixing "" turns a null map value into the string "null", so a key that is present
            // but null unchecks the box instead of using defVal.
            setBoolValueOnString(checkBoxView, "" + keyVal.get(key));
        } else {
            checkBoxView.setChecked(defVal);
        }
    }

    public static void setInputTextWithMapCheck(final Context context, final Map<String,String> keyVal, final int id,
                                                        final String key, final String defVal){
        EditText editText = ((Activity) context).findViewById(id);
        if (editText == null) {
            return;
        }
        // A key that is present but null calls setText(null), which shows an empty field rather
        // than defVal.
        if (keyVal.containsKey(key)) {
            editText.setText(keyVal.get(key));
        } else {
            editText.setText(defVal);
        }
    }

    public static void setTextViewSize(final Context context, final int id, final float size){
        TextView textView = ((Activity) context).findViewById(id);
        if (textView == null) {
            return;
        }
        // The size is in raw pixels, the same unit DialogsHelper uses.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    public static void setButtonWidthAndHeight(final Context context, final int id, final int width, final int height) {
        Button buttonView = (Button) ((Activity) context).findViewById(id);
        if (buttonView == null) {
            return;
        }
        // Width and height are written straight into the existing LayoutParams, in pixels or as
        // constants such as LayoutParams.MATCH_PARENT.
        buttonView.getLayoutParams().width = width;
        buttonView.getLayoutParams().height = height;
    }
}
