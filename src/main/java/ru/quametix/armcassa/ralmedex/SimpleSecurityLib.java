package ru.quametix.armcassa.ralmedex;

import android.content.Context;

import com.ralmedex.java.lib.connection.RalmedexConnectionSecurity;
import com.ralmedex.java.lib.security.BasicSecurity;

/**
 * BasicSecurity backed by SimpleStorage, exposed to the Ralmedex connection as its security provider.
 */
public class SimpleSecurityLib extends BasicSecurity implements RalmedexConnectionSecurity {

    public SimpleSecurityLib(Context context) {
        super(new SimpleStorage(context));
    }

    /**
     * @param alias            security private alias identity
     * @param keyStorePassword security keystore password
     */
    public SimpleSecurityLib(Context context, String alias, String keyStorePassword) {
        // The alias and keystore password are passed to the storage.
        super(new SimpleStorage(context, alias, keyStorePassword));
    }

    @Override
    public void subjectChanged(String subject) {
        // Forwards the connection's subject change to changeSubject.
        super.changeSubject(subject);
    }
}
