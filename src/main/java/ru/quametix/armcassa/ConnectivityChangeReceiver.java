/*
 * Reacts to Bluetooth link broadcasts: when an ACL connect or disconnect arrives carrying a
 * device, that device's address is passed to the matching static setter on Sale. Other actions and
 * intents without a device are ignored.
 */
package ru.quametix.armcassa;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver  {

    private String nameLogClass = "MSCo-ArmCassa-ConnectivityChangeReceiver";

    @Override
    public void onReceive( Context context, Intent intent)
    {
        String action = intent.getAction();
        if( !action.isEmpty() ) {
            BluetoothDevice mBluetoothDevice;
            mBluetoothDevice = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
            if( mBluetoothDevice != null ) {
                String address = mBluetoothDevice.getAddress();
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // A failure inside Sale is caught and only logged at debug level under this
                    // class's tag, so it does not propagate out of onReceive.
                    try {
                        Sale.set_saleZebraDisConnected( true, address );
                    } catch( Exception e ) {
                        Log.d(nameLogClass, "set_saleZebraDisConnected exception" );
                    }
                } else if( action.equals( BluetoothDevice.ACTION_ACL_CONNECTED ) ) {
                    try {
                        Sale.set_saleZebraConnected( true, address );
                    } catch( Exception e ) {
                        Log.d( nameLogClass, "set_saleZebraConnected exception" );
                    }
                }
            }
        }
    }
}
