package ru.quametix.armcassa.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Окно ожидания программы: ProgressDialog с заданной темой оформления.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
