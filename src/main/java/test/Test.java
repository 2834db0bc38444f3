/*
 * Runs one registration against a wallet service and prints whatever comes back. It first waits
 * until BasicLib reports an app public key, because the first lookup only triggers key generation.
 * It then opens a connection that uses the same BasicLib for security and events, registers three
 * global handlers and sends a RegisterRequest with its own handler. Finally it keeps the main
 * thread alive, so that responses arriving during that time are printed.
 */
package test;

import com.ralmedex.java.lib.connection.ResponseHandler;
import com.ralmedex.java.lib.connection.RalmedexConnection;
import com.ralmedex.java.lib.connection.RalmedexGlobalHandler;
import com.ralmedex.java.lib.connection.requestWallet.RegisterRequest;
import com.ralmedex.java.lib.connection.response.ResponseError;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;
import com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRegister;
import com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRestore;

import java.util.Date;

public class Test {
    public static void main(String[] args) {
        // One-element array used as a mutable flag; only the value 1 ends the wait loop below.
        final Integer[] notInited = {0};
        final BasicLib library = new BasicLib();
        if (library.getAppPublicKey() == null) {
            try {
                // Polls once a second with no time limit, so main keeps waiting as long as no key
                // appears; an exception, such as an interrupt during sleep, ends the wait early.
                while (notInited[0]!=1) {
                    Thread.sleep(1000);
                    if (library.getAppPublicKey() != null) notInited[0] = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The server URL comes from the first argument, else the ralmedex.wallet.url system
        // property, else the built-in default. library is passed twice because BasicLib implements
        // both the security and the event-handler roles.
        final RalmedexConnection ralmedexConnection = new RalmedexConnection(args.length > 0 ? args[0] : System.getProperty("ralmedex.wallet.url", "https://dev-wallet.example"), library, library);

        RegisterRequest request = new RegisterRequest(
                "70000000001",
                "333",
                "android",
                "test",
                new Date(),
                true,
                2
                );
        RalmedexGlobalHandler<ResponseSuccessRegister> ralmedexGlobalHandler = new RalmedexGlobalHandler<ResponseSuccessRegister>() {
            @Override
            public void handleResponseSuccess(ResponseSuccessRegister ralmedexResponse) {
                System.out.println("handler handleResponseSuccess response=" + ralmedexResponse);
            }
        };
        RalmedexGlobalHandler<ResponseSuccessRestore> ralmedexGlobalHandler2 = new RalmedexGlobalHandler<ResponseSuccessRestore>() {
            @Override
            public void handleResponseSuccess(ResponseSuccessRestore ralmedexResponse) {
                System.out.println("handlerRestore handleResponseSuccess response=" + ralmedexResponse);
            }
        };
        RalmedexGlobalHandler<ResponseError> ralmedexGlobalHandler3 = new RalmedexGlobalHandler<ResponseError>() {
            @Override
            public void handleResponseSuccess(ResponseError ralmedexResponse) {
                System.out.println("handlerError handleResponseSuccess response=" + ralmedexResponse);
            }
        };
        ralmedexConnection.addGlobalHandler(ralmedexConnection, ralmedexGlobalHandler);
        ralmedexConnection.addGlobalHandler(ralmedexConnection, ralmedexGlobalHandler3);
        ralmedexConnection.addGlobalHandler(ralmedexConnection, ralmedexGlobalHandler2);

        // This handler is only printed; it is never registered or sent.
        ResponseHandler<ResponseSuccessRegister> responseHandler = new ResponseHandler<ResponseSuccessRegister>() {
        };
        System.out.println(responseHandler);
        ralmedexConnection.sendRequest(request, new ResponseHandler<ResponseSuccessRegister>() {
            @Override
            public void handleResponseSuccess(ResponseSuccessRegister ralmedexResponse) {
                System.out.println("handler3 handleResponseSuccess response=" + ralmedexResponse);
            }

            @Override
            public void handleRalmedexResponse(ResponseSuccess responseSuccess) {
                System.out.println("handler3 handleRalmedexResponse response=" + responseSuccess);
            }
        });
        // time-- >= 0 tests before decrementing, so the body runs for 60 down to 0, which is 61
        // one-second sleeps, about a minute; an exception during sleep stops the wait.
        int time = 60;
        while (time-- >= 0){
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
