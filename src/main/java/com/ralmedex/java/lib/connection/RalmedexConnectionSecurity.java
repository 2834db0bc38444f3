package com.ralmedex.java.lib.connection;

import java.security.PrivateKey;
import java.security.PublicKey;

/*
    this class is responsible to manage private keys and subjects to secure connection data
 */
public interface RalmedexConnectionSecurity {

    ///////////////////////////////////////////////////////////////////////////
    // private keys
    ///////////////////////////////////////////////////////////////////////////
    PublicKey getAppPublicKey();

    /**
     * An exception thrown here makes the connection call generateNewSettings() instead.
     */
    void restoreSettingsFromStorage();

    void generateNewSettings();

    String getSubject();

    void subjectChanged(String subject);

    PublicKey getPublicRsaKey();

    PrivateKey getPrivateRsaKey();

    boolean isStorageContainsPrivateRsaKey();

    /**
     * Called without a try, so an exception here propagates out of request preparation.
     */
    void restorePrivateRsaKeyFromStorage();

    void generateNewPrivateRsaKey();

    boolean isStorageContainsActivationData();

    void deleteSecuritySettings();

    /*Sign the given bytes*/
    byte[] getSignatureForBytes(byte[] bytesForSign);

    /*Get current FirebaseInstanceId from the app*/
    default String getFirebaseInstanceId() {
        // Register, restore and activate requests that have a setter receive this value.
        return "";
    }

}
