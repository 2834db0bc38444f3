/*
 * Backs BasicSecurity with an in-memory BasicStorage and answers the connection's security and
 * event callbacks by printing them to standard output.
 */
package test;

import com.ralmedex.java.lib.connection.RalmedexConnectionSecurity;
import com.ralmedex.java.lib.connection.RalmedexEventHandler;
import com.ralmedex.java.lib.connection.responseWallet.EventConfirm;
import com.ralmedex.java.lib.security.BasicSecurity;

import java.security.PublicKey;

public class BasicLib extends BasicSecurity implements RalmedexConnectionSecurity, RalmedexEventHandler {

    public BasicLib() {
        super(new BasicStorage());
    }

    @Override
    public void subjectChanged(String newSubject) {
        System.out.println("subjectChanged newSubject = " + newSubject);
    }

    @Override
    public PublicKey getAppPublicKey() {
        // When no key is stored yet, generateNewSettings is called, but the null read before it is
        // still returned, so callers such as Test.main ask again until a later call yields a key.
        PublicKey result = super.getAppPublicKey();
        if (result == null) {
            generateNewSettings();
        }
        return result;
    }

    @Override
    public void handleEvent(EventConfirm eventConfirm) {
        System.out.println("handleEvent eventConfirm = " + eventConfirm);
    }

    @Override
    public void deactivateEvent() {
        System.out.println("deactivateEvent");
    }
}
