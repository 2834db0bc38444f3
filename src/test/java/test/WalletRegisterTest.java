package test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralmedexsim.RalmedexServer;

/**
 * The command-line wallet example test.Test against the Ralmedex server stand-in given as its
 * argument (run on the Android host: the library's logging binds to logback-android).
 */
@RunWith(RobolectricTestRunner.class)
public class WalletRegisterTest {

    private RalmedexServer server;
    private PrintStream console;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = new RalmedexServer().wallet("70000000001", 100000).start();
        console = System.out;
        final PrintStream original = console;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                original.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(console);
        server.close();
    }

    private boolean runMainUntilPrinted(String line) throws InterruptedException {
        Thread main = new Thread(() -> Test.main(new String[] {server.getUrl()}));
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 200; i++) {
            synchronized (printed) {
                if (printed.toString().contains(line))
                    return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @org.junit.Test
    public void registersWalletThenRestoresItOnSecondRun() throws Exception {
        assertTrue(runMainUntilPrinted("handler3 handleResponseSuccess response=com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRegister"));
        // the phone is registered now: the server answers 804 and the library restores the wallet by itself
        assertTrue(runMainUntilPrinted("handler3 handleRalmedexResponse response=com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRestore"));
    }

    @org.junit.Test
    public void rsaKeyMainDerivesThePublicKeyFromThePrivateOne() {
        com.ralmedex.java.lib.connection.RsaKey.main(new String[0]);
        java.util.List<String> pub = new java.util.ArrayList<>();
        for (String line : printed.toString().split("\\R"))
            if (line.startsWith("Base64.toBase64String(publicKey.getEncoded())="))
                pub.add(line);
        assertTrue(pub.size() == 2 && pub.get(0).equals(pub.get(1)) && pub.get(0).length() > 300);
    }
}
