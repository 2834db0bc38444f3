/*
 * Runs command-line mains in child JVMs against a simulated Ralmedex server and checks what they
 * print. A new server with one funded wallet is started before each test and closed after it.
 * runUntilPrinted builds the java command with the class path from readmeClassPath, reads the
 * child's merged output line by line and stops at the first line starting with the awaited prefix.
 * printed then searches that output. The register test runs the same main twice against one
 * server, so the second run meets the registration the first one made.
 */
package test;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import ralmedexsim.RalmedexServer;

/**
 * The command-line mains on a plain JVM, as the README runs them: the dependencies' class path
 * first, then the program's classes.
 */
public class WalletRegisterTest {

    private RalmedexServer server;

    @Before
    public void setUp() throws Exception {
        server = new RalmedexServer().wallet("70000000001", 100000).start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The README's class path: `$(cat target/cp.txt):target/classes`. */
    private static String readmeClassPath() {
        StringBuilder deps = new StringBuilder();
        String classes = null;
        // surefire.test.class.path is preferred, with java.class.path as the fallback; directories
        // are taken as class folders and every other entry is kept, in order, as a dependency.
        for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            if (new File(e).isDirectory())
                classes = e.endsWith("test-classes") ? classes : e;
            else
                deps.append(e).append(File.pathSeparator);
        }
        // deps already ends with a separator, so for example "a.jar:b.jar:" + "target/classes"
        // gives a well-formed path.
        return deps + classes;
    }

    /** Runs the main in its own JVM until it prints line (to its end with null); returns all it printed. */
    private static List<String> runUntilPrinted(String line, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child uses the same Java installation as the JVM running the tests.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(readmeClassPath());
        cmd.add(mainClass);
        for (String a : args)
            cmd.add(a);
        // Merging stderr into stdout lets one reader drain both streams, and error lines can also
        // match the awaited prefix.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> printed = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String s; (s = out.readLine()) != null; ) {
                System.out.println(s);
                printed.add(s);
                // With line null nothing matches, so reading goes on until the child closes its
                // output and everything it printed is returned.
                if (line != null && s.startsWith(line))
                    break;
            }
        } finally {
            // The child is destroyed even when matching stopped early; the wait is capped at 10
            // seconds so cleanup cannot hang the test.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
        return printed;
    }

    private static boolean printed(List<String> lines, String line) {
        for (String s : lines)
            if (s.startsWith(line))
                return true;
        return false;
    }

    @org.junit.Test(timeout = 60000)
    public void registersWalletThenRestoresItOnSecondRun() throws Exception {
        String registered = "handler3 handleResponseSuccess response=com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRegister";
        assertTrue(printed(runUntilPrinted(registered, "test.Test", server.getUrl()), registered));
        // the phone is registered now: the server answers 804 and the library restores the wallet by itself
        String restored = "handler3 handleRalmedexResponse response=com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRestore";
        assertTrue(printed(runUntilPrinted(restored, "test.Test", server.getUrl()), restored));
    }

    @org.junit.Test(timeout = 60000)
    public void rsaKeyMainDerivesThePublicKeyFromThePrivateOne() throws Exception {
        List<String> pub = new ArrayList<>();
        for (String line : runUntilPrinted(null, "com.ralmedex.java.lib.connection.RsaKey"))
            if (line.startsWith("Base64.toBase64String(publicKey.getEncoded())="))
                pub.add(line);
        // The RsaKey main must print the public-key line exactly twice, both copies identical and
        // longer than 300 characters.
        assertTrue(pub.size() == 2 && pub.get(0).equals(pub.get(1)) && pub.get(0).length() > 300);
    }
}
