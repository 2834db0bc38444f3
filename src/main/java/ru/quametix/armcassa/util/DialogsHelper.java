/*
 * Applies appearance settings to Android views built in code for dialogs: text views, vertical
 * linear layouts and input fields. Each method takes a view that already exists, changes it in
 * place (color, text, size, gravity, padding or layout params) and returns nothing. The title and
 * margin variants call the plain text or layout setter first and then add padding or margins on
 * top. Text sizes are always set through TypedValue.COMPLEX_UNIT_PX, so callers pass pixel values,
 * not sp.
 */
package ru.quametix.armcassa.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogsHelper {

    //параметры создания текста диалога
    public static void setTextOnDialogParamsWithColor(final TextView textView,final int textColor,final String  text,
                                                      final int bgColor,final float textSize,final int gravity){
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setBackgroundColor(bgColor);
        // The size is read as raw pixels, not scaled sp, so 24f gives 24 physical pixels whatever
        // the user's font scale is.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        textView.setGravity(gravity);
    }

    //параметры создания широченой лайоута для диалога
    public static void setDialogLinearLayoutParams(final LinearLayout linearLayout,final int bgColor){
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        //устанавливаем цвет фона
        linearLayout.setBackgroundColor(bgColor);
        //устанавливаем центрирование вторично размещаемым контролам
        linearLayout.setGravity(Gravity.CENTER);
        //отступы от краев диалога
        linearLayout.setPadding(2, 2, 2, 2);

    }

    //параметры создания лайоута с отступами и центрированием
    public static void setDialogLinearLayoutParamsWithMargins(final LinearLayout linearLayout,final int bgColor,final int left,final int top,
                                                              final int right,final int bottom){
        // The base settings go first. The setHorizontalGravity call below then replaces only the
        // horizontal part of that CENTER gravity, so the layout stays centered horizontally.
        setDialogLinearLayoutParams(linearLayout, bgColor);
        linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        // A new wrap_content LinearLayout.LayoutParams replaces any params the layout had. The
        // margins only take effect when the parent reads MarginLayoutParams, as a LinearLayout
        // parent does.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        linearLayout.setLayoutParams(params);
    }


    //параметры создания текста диалога
    public static void setTextOnDialogParamsWithStyle(Context context,final TextView textView,final int style, final  String  text,
                                                      final int bgColor,final float textSize,final int gravity){
        //стиль оформления текста
        textView.setTextAppearance(context, style);
        // The appearance style is applied before these calls, so the pixel size set below
        // overrides any text size the style defines; background and gravity also win over the
        // style.
        textView.setText(text);
        textView.setBackgroundColor(bgColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        textView.setGravity(gravity);
    }

    //параметры поля ввода диалога
    public static void setInputDialogParams(Context context,final EditText editText,final int inputType,final int id,
                                            final int textColor,final int style,final float textSize,
                                            final int backgroundColor,final int leftPadding,final int topPadding,
                                            final int rightPadding,final int bottomPadding,final ViewGroup.LayoutParams layoutParams,
                                            final int gravity, final String text){
        editText.setInputType(inputType);
        editText.setId(id);
        // The context must itself implement View.OnFocusChangeListener, as a hosting activity can,
        // or this cast throws ClassCastException. That object then receives focus changes for this
        // field and can tell it apart by the id set just above.
        editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
        editText.setTextColor(textColor);
        // With a null typeface, setTypeface uses the default family in the requested style, so
        // style is expected to be a Typeface style constant such as Typeface.BOLD.
        editText.setTypeface(null, style);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        editText.setBackgroundColor(backgroundColor);
        editText.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        editText.setLayoutParams(layoutParams);
        editText.setGravity(gravity);
        // text must not be null. An empty string leaves whatever the field already shows instead
        // of clearing it.
        if (!text.isEmpty()) {
            editText.setText(text);
        }
    }
    //параметры заголовка
    public static void setTitleDialogParams(final TextView textView,final String text,final int bgColor, final int leftPadding,
                                            final int topPadding,final int rightPadding,final int bottomPadding,
                                            final int gravity,final int textColor,final float textSize){

        // Color, text, size and gravity come from the shared text setter, so a title matches other
        // dialog text except for the padding added next.
        setTextOnDialogParamsWithColor(textView, textColor, text, bgColor, textSize, gravity);
        textView.setPadding( leftPadding,  topPadding,  rightPadding,  bottomPadding);

    }

}
