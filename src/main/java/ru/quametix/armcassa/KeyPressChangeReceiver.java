/*
 * Handles the system broadcast that closes system dialogs: once
 * FullScrMain.get_OnDestroySignaled() reports shutdown it does nothing, otherwise a "homekey" or
 * "recentapps" reason calls Sale.set_saleZebraNeedToDisconnect().
 */
package ru.quametix.armcassa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class KeyPressChangeReceiver extends BroadcastReceiver {
    private String nameLogClass = "Acme-ArmCassa-KeyPressChangeReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked first, so no broadcast touches Sale while the program is closing.
        if (FullScrMain.get_OnDestroySignaled() ) {
            Log.d(nameLogClass, "onDestroy Signaled. return");
            return; // происходит закрытие программы,  выходим из обработчика
        }
        if (!action.isEmpty()) {
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                Log.d(nameLogClass, "home ACTION_CLOSE_SYSTEM_DIALOGS");
                String reason = intent.getStringExtra("reason");
                // TextUtils.equals returns false for a null reason, so a broadcast without the
                // extra changes nothing.
                if (TextUtils.equals(reason, "homekey")) {
                    Log.d(nameLogClass, "home pressed");
                    Sale.set_saleZebraNeedToDisconnect();  // обрываем доступ!
                } else if (TextUtils.equals(reason, "recentapps")) {
                    Log.d(nameLogClass, "long home pressed");
                    Sale.set_saleZebraNeedToDisconnect();
                }
            }
        }
    }
}
