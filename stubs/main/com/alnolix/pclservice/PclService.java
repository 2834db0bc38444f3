// Stand-in for the vendor's PCL Bluetooth companion service (com.alnolix.pclservice.PclService, Ingenico PCL):
// a bound Service whose dynamic bridge links the paired payment terminal to a local TCP port of the app.
// The terminal at the far end of the Bluetooth link is whatever the host plugs into pairedTerminal (it is
// handed the port and connects to 127.0.0.1:port itself); with none plugged in no bridge comes up.
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.function.IntConsumer;

public class PclService extends Service {

    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";

    /** The paired terminal on the other end of the Bluetooth link. */
    public static volatile IntConsumer pairedTerminal;

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Opens the bridge between the terminal and the app's port; the companion then reports CONNECTED. */
    public boolean addDynamicBridge(int port, int direction) {
        IntConsumer terminal = pairedTerminal;
        if (terminal == null) return false;
        terminal.accept(port);
        Intent state = new Intent(ACTION_STATE_CHANGED);
        state.setPackage(getPackageName());
        state.putExtra("state", "CONNECTED");
        sendBroadcast(state);
        return true;
    }
}
