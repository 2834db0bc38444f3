/*
 * Runs the PCL background service in the same way: a single shared instance stores the context and
 * a port, starts the service with package-name and pairing-file extras, and binds through the
 * inner PclConnection. When the binding connects, onConnected takes the service reference and
 * registers a dynamic bridge on the stored port. Only the no-argument initService and startService
 * do any work, because the parameterized variants are empty. releaseService unbinds and clears the
 * bound flag that initService checks before binding.
 */
package ru.ixrovo.jarcus2.listeners;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclservice.PclService;

import ru.ixrovo.jarcus2.interfaces.IServiceConnection;
import ru.ixrovo.jarcus2.interfaces.IServiceHelper;

public class PclListener implements IServiceConnection, IServiceHelper {

    private Context appContext;
    private boolean pclServiceActive = false;
    private int port;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static PclListener pclListener;
    private PclService pclService = null;
    private PclConnection pclConnection = null;

    private PclListener(int port) {
        this.port = port;
    }


    /**
     * The port and context are taken only from the first call; later calls return the existing
     * instance and ignore both arguments.
     */
    public static PclListener getInstance(Context appContext, int port) {
        if (pclListener == null) {
            synchronized (PclListener.class) {
                if (pclListener == null) {
                    pclListener = new PclListener(port);
                    pclListener.appContext = appContext;
                }
            }
        }
        return pclListener;
    }

    @Override
    public void onConnected() {
        // Called from onServiceConnected right after the connection has stored the service
        // reference.
        pclService = pclConnection.getPclService();
        // The bridge uses the port fixed at creation; the second argument is passed as given.
        pclService.addDynamicBridge(port, 1);
    }

    @Override
    public void onDisconnected() {
        // Clearing the connection's bound flag lets a later initService bind again.
        pclConnection.setBounded(false);
    }

    @Override
    public boolean startService() {
        // The extras give the service the app's package name and the pairing file name; they are
        // sent only when this call starts the service.
        if (!pclServiceActive) {
            Intent intent = new Intent(appContext, PclService.class);
            intent.putExtra("PACKAGE_NAME", appContext.getPackageName());
            intent.putExtra("FILE_NAME", "pairing_mac.txt");
            ComponentName componentName = appContext.startService(intent);
            if (componentName != null) {
                pclServiceActive = true;
            }
        }
        return pclServiceActive;
    }

    /**
     * Intentionally does nothing, so only the no-argument initService binds.
     */
    @Override
    public void initService(int port, boolean enableDialogs, long timeout) {

    }

    /**
     * Always returns false without starting anything.
     */
    @Override
    public boolean startService(int port, boolean enableDialogs, long timeout) {
        return false;
    }

    @Override
    public boolean stopService() {
        // The flag is cleared only when Android reports that a running service was stopped; the
        // returned flag is false once the service is stopped.
        if (pclServiceActive) {
            Intent intent = new Intent(appContext, PclService.class);
            if (appContext.stopService(intent)) {
                pclServiceActive = false;
            }
        }
        return pclServiceActive;
    }

    @Override
    public void initService() {
        // Binds only after a successful start. The connection is reused, and its bound flag keeps
        // it from being bound twice.
        if (startService()) {
            if (pclConnection == null) {
                pclConnection = new PclConnection(this);
            }
            if (!pclConnection.isBounded()) {
                Intent intent = new Intent(appContext, PclService.class);
                appContext.bindService(intent, pclConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    @Override
    public void releaseService() {
        // An explicit unbind does not trigger onServiceDisconnected, so the bound flag is cleared
        // here; otherwise initService would skip rebinding.
        if (pclConnection != null && pclConnection.isBounded()) {
            appContext.unbindService(pclConnection);
            pclConnection.setBounded(false);
        }
    }

    private class PclConnection implements ServiceConnection {

        private PclService pclService;
        private boolean bounded;
        private IServiceConnection iServiceConnection;

        PclConnection(IServiceConnection iServiceConnection) {
            this.iServiceConnection = iServiceConnection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's local binder, so the binding must be in
            // the same process.
            PclService.LocalBinder localBinder = (PclService.LocalBinder) service;
            pclService = localBinder.getService();
            bounded = true;
            Log.d("PclConnection", "onServiceConnected");
            iServiceConnection.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bounded = false;
            pclService = null;
            Log.d("PclConnection", "onServiceDisconnected");
            iServiceConnection.onDisconnected();
        }

        void setBounded(boolean bounded) {
            this.bounded = bounded;
        }

        boolean isBounded() {
            return bounded;
        }

        PclService getPclService() {
            return pclService;
        }
    }
}
