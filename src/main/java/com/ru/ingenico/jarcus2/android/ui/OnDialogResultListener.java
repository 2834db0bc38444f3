/*
 * Callbacks the hosting activity must implement to receive results from the dialog fragments.
 */
package com.ru.ingenico.jarcus2.android.ui;

public interface OnDialogResultListener {
    public void onMenuSelected(int selectedIndex);
    public void onMenuDismissed();
    public void onYesResult();
    public void onNoResult();
    public void onDataInputSubmit();
    public void onDataInputCancel();
}
