/*
 * Builds a modal "please wait" window entirely in code: no title, no closing with the back key or
 * an outside touch, and content made of a spinner with a text label beside it.
 */
package ru.quametix.armcassa.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.quametix.armcassa.R;

/**
 * Модальное окно ожидания ("Подождите..."): крутилка и текст, закрыть его может только вызывающий
 * через dismiss().
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // LinearLayout is horizontal by default, which puts the text to the right of the spinner.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are raw pixels, not dp, so they look smaller on dense screens.
        layout.setPadding(30, 30, 30, 30);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.msg_Wait);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }
}
