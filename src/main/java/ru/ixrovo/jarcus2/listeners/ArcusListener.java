/*
 * Manages a payment-terminal background service: it starts and stops the service with explicit
 * intents, binds to it, and forwards transaction calls once bound. One shared instance holds the
 * application context, a flag recording whether the service was started, the inner connection
 * object and the service reference that transaction methods use. initService starts the service
 * and then binds through ArcusConnection. When the binder arrives, the connection calls back
 * onConnected, which copies the service reference and configures standby, tracing and debug.
 * Transaction methods throw or do nothing until that reference is set, and releaseService unbinds
 * and clears it.
 */
package ru.ixrovo.jarcus2.listeners;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import com.ru.ingenico.jarcus2.UserAuth;
import com.ru.ingenico.jarcus2.android.ArcusService;
import com.ru.ingenico.jarcus2.android.ArcusServiceNotStartedException;
import com.ru.ingenico.jarcus2.exception.OperationNotAvailableException;
import com.ru.ingenico.jarcus2.exception.TerminalNotConnectedException;

import ru.ixrovo.jarcus2.interfaces.IServiceConnection;
import ru.ixrovo.jarcus2.interfaces.IServiceHelper;

public class ArcusListener implements IServiceConnection, IServiceHelper {

    private Context appContext;
    private boolean arcusServiceActive = false;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ArcusListener arcusListener;
    private ArcusService arcusService = null;
    private ArcusConnection arcusConnection = null;

    private ArcusListener() {
    }

    /**
     * Double-checked lazy creation: only the context passed on the first call is stored, and later
     * calls return the same instance whatever context they pass.
     */
    public static ArcusListener getInstance(Context appContext) {
        if (arcusListener == null) {
            synchronized (ArcusListener.class) {
                if (arcusListener == null) {
                    arcusListener = new ArcusListener();
                    arcusListener.appContext = appContext;
                }
            }
        }
        return arcusListener;
    }

    @Override
    public void onConnected() {
        // The connection stores this reference in onServiceConnected just before invoking this
        // callback, so it is non-null on that path.
        arcusService = arcusConnection.getArcusService();
        if (arcusService != null) {
            arcusService.setStandbyEnabled(true);
            // The FLAG_DEBUGGABLE bit is set for debuggable builds; when it is present, both trace
            // logging and debug are enabled, and when it is absent (release builds) both are
            // disabled.
            boolean isDebuggable = (0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            arcusService.enableTraceLog(isDebuggable);
            arcusService.enableDebug(isDebuggable);
        }
    }

    @Override
    public void onDisconnected() {
        // Reached from onServiceDisconnected; clearing the reference makes the transaction and
        // status methods treat the service as unavailable.
        arcusService = null;
    }

    @Override
    public boolean startService() {

        // If the service is already marked active, no intent is sent. startService returns a
        // non-null component only when the service exists, and only then is the flag set.
        if (!arcusServiceActive) {
            Intent intent = new Intent(appContext, ArcusService.class);

            ComponentName componentName = appContext.startService(intent);
            if (componentName != null) {
                arcusServiceActive = true;
            }
        }
        return arcusServiceActive;
    }

    @Override
    public boolean startService(int port, boolean enableDialogs, long timeout) {
        if (!arcusServiceActive) {
            Intent intent = new Intent(appContext, ArcusService.class);
            // These extras travel only with the start intent, so they reach the service only when
            // it is being started by this call.
            intent.putExtra("extra_port", port);
            intent.putExtra("extra_dialogs_enabled", enableDialogs);
            intent.putExtra("dialog_timeout", timeout);
            ComponentName componentName = appContext.startService(intent);
            if (componentName != null) {
                arcusServiceActive = true;
            }
        }
        return arcusServiceActive;
    }

    @Override
    public boolean stopService() {
        if (arcusServiceActive) {
            Intent intent = new Intent(appContext, ArcusService.class);
            // The flag is cleared only when Android reports that a running service was stopped.
            // The return value is the flag, so false here means the service is stopped.
            if (appContext.stopService(intent)) {
                arcusServiceActive = false;
            }
        }
        return arcusServiceActive;
    }

    @Override
    public void initService() {
        // Binding happens only after a successful start. The connection object is reused, and its
        // bound flag prevents binding a second time.
        if (startService()) {
            if (arcusConnection == null) {
                arcusConnection = new ArcusConnection(this);
            }
            if (!arcusConnection.isBounded()) {
                Intent intent = new Intent(appContext, ArcusService.class);
                appContext.bindService(intent, arcusConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void initService(int port, boolean enableDialogs, long timeout) {
        // If the service is already active, startService sends no intent, so the new port, dialog
        // and timeout values are not delivered. The existing connection is still unbound and
        // replaced by a freshly bound one.
        if (startService(port, enableDialogs, timeout)) {
            releaseService();
            arcusConnection = new ArcusConnection(this);
            Intent intent = new Intent(appContext, ArcusService.class);
            appContext.bindService(intent, arcusConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void releaseService() {
        // Android does not call onServiceDisconnected on an explicit unbind, so the flag is
        // cleared here, together with the arcusService reference.
        if (arcusConnection != null && arcusConnection.isBounded()) {
            appContext.unbindService(arcusConnection);
            arcusConnection.setBounded(false);
            arcusService = null;
        }
    }

    /**
     * Throws ArcusServiceNotStartedException when no service is bound.
     * TerminalNotConnectedException and OperationNotAvailableException are caught and printed
     * here, so the caller never receives them.
     */
    public void startTransaction(UserAuth userAuth) throws ArcusServiceNotStartedException {
        try {
            if (arcusService == null) {
                throw new ArcusServiceNotStartedException();
            }
            arcusService.startTransaction(userAuth);
        } catch (TerminalNotConnectedException | OperationNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while no service is bound.
     */
    public void onTerminalDisconnected() {
        if (arcusService != null) {
            arcusService.onTerminalDisconnected();
        }
    }

    /**
     * Returns false when no service is bound; otherwise it asks the service about the terminal.
     */
    public boolean isTerminalConnected() {
        return arcusService != null && arcusService.isTerminalConnected();
    }

    public void interruptTransaction() {
        // Interrupts only when a service is bound and it reports a connected terminal.
        if (arcusService != null && arcusService.isTerminalConnected()) {
            arcusService.interruptTransaction();
        }
    }

    /**
     * ServiceConnection that captures the service from the binder and reports connect and
     * disconnect events to the IServiceConnection given at construction, which is the outer
     * listener.
     */
    private class ArcusConnection implements ServiceConnection {

        private ArcusService arcusService;
        private boolean bounded;
        private IServiceConnection iServiceConnection;

        ArcusConnection(IServiceConnection iServiceConnection) {
            this.iServiceConnection = iServiceConnection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's local binder, so the binding must be in
            // the same process.
            ArcusService.ArcusServiceBinder mLocalBinder = (ArcusService.ArcusServiceBinder) service;
            arcusService = mLocalBinder.getService();
            Log.d("ArcusConnection", "onServiceConnected");
            // The connection is marked bound and the owner notified only when the binder yields a
            // service; otherwise bounded stays false, and the next initService binds again.
            if (arcusService == null) {
                Log.d("ArcusConnection", "arcusService == null");
            } else {
                Log.d("ArcusConnection", "arcusService != null, setBounded");
                bounded = true;
                iServiceConnection.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("ArcusConnection", "onServiceDisconnected");
            // Android calls this when the service connection is lost; both the local state and the
            // owner's reference are cleared.
            bounded = false;
            arcusService = null;
            iServiceConnection.onDisconnected();
        }

        void setBounded(boolean bounded) {
            this.bounded = bounded;
        }

        boolean isBounded() {
            return bounded;
        }

        ArcusService getArcusService() {
            return arcusService;
        }
    }
}
