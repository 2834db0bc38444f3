/*
 * Sends requests to a server over HTTP, a socket, or a socket with HTTP fallback, and delivers
 * parsed responses to each request's own handler and to weakly held global handlers. A request is
 * added to ralmedexRequestList in prepareRequest before anything is sent. It is removed when a
 * response arrives, when it is cancelled, or when destroy runs. The same list is shared with the
 * socket connection. Before sending, each request is prepared on a pool thread: settings are
 * ensured, the subject is set or switched, and listed payloads are encrypted. pauseConnections
 * schedules destroy after 30 seconds unless openConnections, or any socket send, cancels it first.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.response.ResponseError;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * <p>
 * This class is used for sending the requests
 * </p>
 */
public class RalmedexConnection implements RalmedexConnectionInterface {

    /**
     * Matching uses the exact runtime class name from getClass().getName(), so a subclass of a
     * listed request never matches. The names are also loaded reflectively through
     * getClassByString.
     */
    private static String REQUEST_POS_ACTIVATE_CLASS = "com.ralmedex.java.lib.connection.requestPos.ActivationRequest";

    private static String REQUEST_WALLET_REGISTER_CLASS = "com.ralmedex.java.lib.connection.requestWallet.RegisterRequest";
    private static String REQUEST_WALLET_RESTORE_CLASS = "com.ralmedex.java.lib.connection.requestWallet.RestoreRequest";
    private static String RESPONSE_WALLET_RESTORE_SUCCESS_CLASS = "com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessRestore";

    /**
     * Delay after pauseConnections() before the connections are destroyed, unless they are reopened meanwhile.
     */
    private static long TIME_TO_WAIT_REQUESTS_BEFORE_CLOSE_SOCKET = 30 * 1000; // 30sec

    /**
     * Each entry pairs a weakly held owner object with weakly held handlers. All access
     * synchronizes on this list. getAllHandlers prunes entries that have been collected, and
     * destroy clears the whole list.
     */
    private final List<GlobalHandlerItem> globalHandlerItemList = new ArrayList<>();

    /**
     * Names of request classes whose data is encrypted with the user's public RSA key before
     * sending. Register, restore and activate requests are never checked against this list,
     * because they take the app key branch first.
     */
    private List<String> classesToEncode = new ArrayList<String>(Arrays.asList(
            "com.ralmedex.java.lib.connection.requestWallet.SettingsRequest",
            "com.ralmedex.java.lib.connection.requestWallet.GetCvvRequest"
    ));

    /**
     * Names of response classes whose parsed content is decoded with the private RSA key before
     * any handler sees it.
     */
    private List<String> classesToDecode = new ArrayList<String>(Arrays.asList(
            "com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessServiceSettings",
            "com.ralmedex.java.lib.connection.responseWallet.ResponseSuccessGetCvv"
    ));

    /**
     * Pending requests. Every access is synchronized on the list itself. The same instance is
     * passed to RalmedexSocketConnection, so socket code and this class add to and remove from one
     * shared set.
     */
    private final List<RalmedexRequest> ralmedexRequestList = new ArrayList<>();
    private String connectionUrl;

    private RalmedexConnectionSecurity ralmedexConnectionSecurity;
    private RalmedexEventHandler ralmedexEventHandler;
    private RalmedexSocketConnection ralmedexSocketConnection;
    /**
     * Future of the delayed destroy scheduled by pauseConnections. It is null when no pause is
     * pending.
     */
    private ScheduledFuture pauseHandler;

    static {
        // Runs once when the class is loaded and affects the whole JVM. It installs an accept-all
        // CookieManager as the default cookie handler, and it installs this TLS factory as the
        // default for every HttpsURLConnection, not only this class's.
        clearCookie();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                getSslContext().getSocketFactory());
    }

    // TLS context using the platform's default trust managers
    private static SSLContext getSslContext() {

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sc;
    }

    private static void clearCookie() {
        // A CookieManager built with a null store uses a fresh in-memory store, so replacing the
        // default discards any cookies kept so far.
        CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
    }

    /**
     * Default constructor
     *
     * @param connectionUrl
     * @param ralmedexEventHandler      use it to receive Ralmedex Events
     * @param ralmedexConnectionSecurity this class is responsible to manage private keys and subjects to secure connection data
     */
    public RalmedexConnection(String connectionUrl, RalmedexEventHandler ralmedexEventHandler, RalmedexConnectionSecurity ralmedexConnectionSecurity) {
        // No connection is opened here; the socket connection is only created later, by
        // openConnections.
        super();

        this.connectionUrl = connectionUrl;
        this.ralmedexEventHandler = ralmedexEventHandler;
        this.ralmedexConnectionSecurity = ralmedexConnectionSecurity;
    }

    /**
     * Shortcut for Default constructor(send null to ralmedexEventHandler)
     *
     * @param connectionUrl
     * @param ralmedexConnectionSecurity this class is responsible to manage private keys and subjects to secure connection data
     */
    public RalmedexConnection(String connectionUrl, RalmedexConnectionSecurity ralmedexConnectionSecurity) {
        this(connectionUrl, null, ralmedexConnectionSecurity);
    }

    /**
     * Send POS request to the server over HTTP
     */
    @Override
    public <T extends ResponseHandler, S extends RequestPos> RalmedexRequest sendRequest(S request, T handler) {
        return sendRequest(request, handler, RalmedexRequestSendType.ONLY_HTTP, null);
    }

    /**
     * Send POS request to the server over HTTP
     */
    public <T extends ResponseHandler, S extends RequestPos> RalmedexRequest sendRequest(S request, T handler, RequestSendHandler sendHandler) {
        return sendRequest(request, handler, RalmedexRequestSendType.ONLY_HTTP, sendHandler);
    }

    /**
     * Send request to the server with the given send type
     */
    @Override
    public <T extends ResponseHandler, S extends BaseRequest> RalmedexRequest sendRequest(S request, T handler, RalmedexRequestSendType sendType) {
        return sendRequest(request, handler, sendType, null);
    }

    /**
     * Send ANY type of request to the server<br>
     * POS requests are always sent over HTTP; a null send type means HTTP only
     */
    public final <T extends ResponseHandler, S extends BaseRequest> RalmedexRequest sendRequest(S request, T handler, RalmedexRequestSendType originalSendType, RequestSendHandler sendHandler) {
        // A null request fails fast with an unchecked exception instead of producing a
        // RalmedexRequest.
        if (request == null) {
            throw new RuntimeException("request is NULL");
        }

        // Example: a wallet request passed with a null type is sent ONLY_HTTP. Any RequestPos is
        // forced to ONLY_HTTP, even when ANY or ONLY_SOCKET is passed.
        RalmedexRequestSendType requestSendType = originalSendType != null ? originalSendType : RalmedexRequestSendType.ONLY_HTTP;
        if (request instanceof RequestPos) {
            requestSendType = RalmedexRequestSendType.ONLY_HTTP;
        }

        // The request is registered as pending before preparation runs, so the returned
        // RalmedexRequest can be cancelled at once.
        RalmedexRequest ralmedexRequest = prepareRequest(request, handler, requestSendType, sendHandler);
        // Preparation runs on a pool thread, and the callback starts yet another thread to send.
        // The caller therefore returns at once, holding a request that may not be prepared or sent
        // yet.
        updateRalmedexRequestIfNeeded(ralmedexRequest, new UpdateRalmedexRequestHandler() {
            @Override
            public void requestUpdated(final RalmedexRequest ralmedexRequest) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(ralmedexRequest);
                    }
                }).start();
            }
        });

        return ralmedexRequest;
    }

    /**
     * Cancels a pending pause, hands a null response to the handler of every pending request,
     * closes the socket and drops all global handlers
     */
    @Override
    public synchronized void destroy() {
        // Cancelling here means a destroy scheduled by an earlier pause will not run again later.
        if (pauseHandler != null) {
            pauseHandler.cancel(true);
            pauseHandler = null;
        }
        System.out.println("destroy connections()");

        // The pending list is copied and cleared under its lock, so handleNullResponse callbacks
        // run without holding it. Requests added after the copy are left pending.
        List<RalmedexRequest> ralmedexRequestList_clone = new ArrayList<>();
        synchronized (ralmedexRequestList) {
            ralmedexRequestList_clone.addAll(ralmedexRequestList);
            ralmedexRequestList.clear();
        }

        for (RalmedexRequest ralmedexRequest : ralmedexRequestList_clone) {
            if (ralmedexRequest.getResponseHandler() != null) {
                ralmedexRequest.getResponseHandler().handleNullResponse();
            }
        }
        // The socket is closed only after every pending handler has been told; the next socket
        // send creates a fresh connection.
        closeSocketConnection();

        // Global handlers are dropped as well, so callers must register them again after destroy.
        synchronized (globalHandlerItemList) {
            if (globalHandlerItemList.size() > 0) {
                globalHandlerItemList.clear();
            }
        }
    }

    @Override
    public final synchronized void pauseConnections() {
        System.out.println("pauseConnections()");
        // destroy the connections after a delay unless openConnections() cancels it
        if (pauseHandler != null) {
            pauseHandler.cancel(true);
        }
        // Each call creates its own two-thread executor. The shutdown below still lets the already
        // scheduled delayed task run, because that is the ScheduledThreadPoolExecutor default, and
        // the threads end afterwards. Because any earlier pending destroy is cancelled above,
        // calling pause repeatedly restarts the 30-second wait.
        ScheduledThreadPoolExecutor pauseExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(2);
        pauseHandler = pauseExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        }, TIME_TO_WAIT_REQUESTS_BEFORE_CLOSE_SOCKET, TimeUnit.MILLISECONDS);
        pauseExecutor.shutdown();
    }

    @Override
    public final synchronized void openConnections() {
        System.out.println("openConnections()");

        // Cancelling the pending destroy is what makes a pause reversible within its delay.
        if (pauseHandler != null) {
            pauseHandler.cancel(true);
            pauseHandler = null;
        }
        // The socket connection is created lazily and shares ralmedexRequestList with this class.
        if (ralmedexSocketConnection == null) {
            ralmedexSocketConnection = new RalmedexSocketConnection(connectionUrl, ralmedexConnectionSecurity, ralmedexEventHandler, ralmedexRequestList);
        }
    }

    /**
     * Add Global Handler to receive events even if Request instance has gone
     *
     * @param globalHandler
     * @param <T>
     */
    public final <T extends RalmedexGlobalHandler> void addGlobalHandler(T globalHandler) {
        // The handler is its own owner key. Both are weak references, so registration alone does
        // not keep the handler alive; the caller must hold it.
        addGlobalHandler(globalHandler, globalHandler);
    }


    /**
     * Add Global Handler to receive Response even if Request instance has gone
     *
     * @param object
     * @param globalHandler
     * @param <T>
     */
    public final <T extends RalmedexGlobalHandler> void addGlobalHandler(Object object, T globalHandler) {
        synchronized (globalHandlerItemList) {
            GlobalHandlerItem globalHandlerExist = null;

            // Owners are matched by identity, and only while still reachable. Several handlers can
            // therefore hang off one owner, and collected owners never match.
            for (GlobalHandlerItem item : globalHandlerItemList) {
                Object o = item.getObject().get();
                if (o != null && o == object) {
                    globalHandlerExist = item;
                    break;
                }
            }

            if (globalHandlerExist == null) {
                globalHandlerExist = new GlobalHandlerItem(object);
                globalHandlerItemList.add(globalHandlerExist);
            }
            globalHandlerExist.addGlobalHandler(globalHandler);
        }
    }

    /**
     * Walks backwards so that remove(i) and remove(j) never shift entries not yet visited.
     * Collected owners and handlers are pruned along the way. The result lists the most recently
     * added owners first.
     */
    private List<RalmedexGlobalHandler> getAllHandlers() {
        List<RalmedexGlobalHandler> globalHandlers = new ArrayList<>();
        synchronized (globalHandlerItemList) {
            for (int i = globalHandlerItemList.size() - 1; i >= 0; i--) {
                GlobalHandlerItem globalHandlerItem = globalHandlerItemList.get(i);
                Object object = globalHandlerItem.getObject().get();
                if (object == null) {
                    globalHandlerItemList.remove(i);
                    continue;
                } else {
                    for (int j = globalHandlerItem.getObjectHandlers().size() - 1; j >= 0; j--) {
                        WeakReference objectHandler = (WeakReference) globalHandlerItem.getObjectHandlers().get(j);
                        RalmedexGlobalHandler globalHandler = (RalmedexGlobalHandler) objectHandler.get();
                        if (globalHandler == null) {
                            globalHandlerItem.getObjectHandlers().remove(j);
                        } else {
                            globalHandlers.add(globalHandler);
                        }
                    }
                }
            }
        }
        return globalHandlers;
    }

    /**
     * Send response to every global handler whose preferred type is the response class
     *
     * @return true if responseHandler is one of the global handlers
     */
    private <T extends BaseResponse> boolean sendDataToGlobalHandler(T response, BaseRequest originalRequest, ResponseHandler responseHandler) {
        System.out.println("sendDataToGlobalHandler globalHandlerList.size()=" + globalHandlerItemList.size());
        boolean sended = false;
        // Handlers receive the response only when their preferred type equals the exact response
        // class; subclasses are not delivered. The return value is true whenever responseHandler
        // is any live global handler, whether or not its type matched. Example: a global handler
        // for a success class used as the request's handler gets no ResponseError, yet the
        // request's own delivery is still skipped.
        for (RalmedexGlobalHandler globalHandler : getAllHandlers()) {
            if (responseHandler == globalHandler) {
                sended = true;
            }
            if (globalHandler.getPrefferedType() != null && globalHandler.getPrefferedType() == response.getClass()) {
                try {
                    globalHandler.handleResponse(response, originalRequest);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sended;
    }

    /**
     * Notify global handlers registered for the request's class that the request was sent
     */
    private <T extends BaseResponse> void sendRequestSendedEventToGlobalHandler(BaseRequest request) {
        System.out.println("sendRequestSendedEventToGlobalHandler globalHandlerList.size()=" + globalHandlerItemList.size());

        for (RalmedexGlobalHandler globalHandler : getAllHandlers()) {
            // Uses isInstance, so unlike response delivery, subclasses of the registered request
            // class also match here.
            if (globalHandler.getRequestClass() != null && globalHandler.getRequestClass().isInstance(request)) {
                try {
                    globalHandler.requestSendedToServer(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private <T extends BaseResponse> void sendRequestCancelledEventToGlobalHandler(BaseRequest request) {
        System.out.println("sendRequestCancelledEventToGlobalHandler globalHandlerList.size()=" + globalHandlerItemList.size());

        for (RalmedexGlobalHandler globalHandler : getAllHandlers()) {
            if (globalHandler.getRequestClass() != null && globalHandler.getRequestClass().isInstance(request)) {
                try {
                    globalHandler.requestCancelledByUser(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Removing the request from the pending list first keeps destroy from sending it a null
     * response. Global handlers are told before the request's own handler.
     */
    private void cancelRalmedexRequest(RalmedexRequest ralmedexRequest) {
        synchronized (ralmedexRequestList) {
            ralmedexRequestList.remove(ralmedexRequest);
        }
        sendRequestCancelledEventToGlobalHandler(ralmedexRequest.getRequest());

        if (ralmedexRequest.getResponseHandler() != null) {
            try {
                ralmedexRequest.getResponseHandler().requestCancelledByUser();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    void handleSocketResponse(RalmedexRequest ralmedexRequest, String responseData) {
        // Socket replies carry no HTTP status, so they are parsed as if the code were 200.
        handleResponse(ralmedexRequest, responseData, 200);
    }

    void handleHttpResponse(RalmedexRequest ralmedexRequest, String responseData, int responseCode) {
        handleResponse(ralmedexRequest, responseData, responseCode);
    }

    private void handleResponse(final RalmedexRequest ralmedexRequest, final String responseData, int responseCode) {
        synchronized (ralmedexRequestList) {
            // The request is removed even when cancelled, so a late reply never leaves it pending.
            // A cancelled request then gets nothing more.
            ralmedexRequestList.remove(ralmedexRequest);
        }

        if (ralmedexRequest.isCancelled()) {
            return;
        }

        // The handler's preferred type guides parsing; with no handler, a null class is passed.
        BaseResponse baseResponse = BaseResponse.parseJsonString(responseData, responseCode, ralmedexRequest.getResponseHandler() == null ? null : (Class) ralmedexRequest.getResponseHandler().getPrefferedType());

        if (classesToDecode.contains(baseResponse.getClass().getName())) {
            baseResponse.decode(ralmedexConnectionSecurity.getPrivateRsaKey());
        }

        // Global handlers always see the response first, including the error 804 that triggers the
        // restore retry below.
        boolean boolSendDataToGlobalHandler = sendDataToGlobalHandler(baseResponse, ralmedexRequest.getRequest(), ralmedexRequest.getResponseHandler());

        // In this case the original handler does not receive the error. A restore request is built
        // from the register request, and the original handler is wrapped so that it expects the
        // restore success class. The restore request is then sent with the same send type and send
        // handler.
        if (baseResponse != null && ralmedexRequest.getRequest().getClass().getName().equals(REQUEST_WALLET_REGISTER_CLASS)
                && baseResponse instanceof ResponseError && baseResponse.getErrNo() == 804) {
            // register failed with error 804: send a restore request built from the register request instead

            BaseRequest baseRequest = null;
            RalmedexResponseHandler ralmedexResponseHandler = null;

            try {
                Class requestRestoreClass = getClassByString(REQUEST_WALLET_RESTORE_CLASS);
                Class responseSuccessRestoreClass = getClassByString(RESPONSE_WALLET_RESTORE_SUCCESS_CLASS);

                // getConstructor needs a public constructor whose single parameter type is exactly
                // the register request's runtime class.
                Constructor constructor = requestRestoreClass.getConstructor(ralmedexRequest.getRequest().getClass());
                baseRequest = (BaseRequest) constructor.newInstance(ralmedexRequest.getRequest());
                ralmedexResponseHandler = new RalmedexResponseHandler(ralmedexRequest.getResponseHandler(), responseSuccessRestoreClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            RalmedexRequest ralmedexRequestNew = prepareRequest(baseRequest, ralmedexResponseHandler, ralmedexRequest.getRalmedexRequestSendType(), ralmedexRequest.getRequestSendHandler());

            // Unlike the first send, this callback sends directly on the preparation pool thread.
            updateRalmedexRequestIfNeeded(ralmedexRequestNew, new UpdateRalmedexRequestHandler() {
                @Override
                public void requestUpdated(RalmedexRequest ralmedexRequest) {
                    sendRequest(ralmedexRequest);
                }
            });
        } else if (ralmedexRequest.getResponseHandler() != null && !boolSendDataToGlobalHandler) {
            // The skip on a true return stops a global handler that is also the request's handler
            // from getting the response twice.
            ralmedexRequest.getResponseHandler().handleResponse(baseResponse, ralmedexRequest.getRequest());
        }
    }

    /**
     * Returns null when the class is not on the classpath; the lookup failure is not reported.
     */
    private Class getClassByString(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    private void updateRalmedexRequestIfNeeded(final RalmedexRequest ralmedexRequest, final UpdateRalmedexRequestHandler updateRalmedexRequestHandler) {
        // Each call creates a new cached pool for this one task. Settings are ensured before the
        // subject check, because subject and keys come from the same security object.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                if (checkIfNeedGenerateNewSettings()) {
                    generateNewSettings();
                }

                if (ralmedexRequest.getRequest().getSubject() == null) {
                    //add subject if not setted
                    ralmedexRequest.getRequest().setSubject(ralmedexConnectionSecurity.getSubject());
                } else if (!ralmedexRequest.getRequest().getSubject().equals(ralmedexConnectionSecurity.getSubject())) {
                    // the request carries another subject: drop the socket and switch to that subject

                    closeSocketConnection();
                    // The socket is closed before the switch, so the next socket send opens a new
                    // connection under the new subject.
                    ralmedexConnectionSecurity.subjectChanged(ralmedexRequest.getRequest().getSubject());
                }

                if (ralmedexRequest.getRequest().getClass().getName().equals(REQUEST_WALLET_REGISTER_CLASS)
                        || ralmedexRequest.getRequest().getClass().getName().equals(REQUEST_WALLET_RESTORE_CLASS)
                        || ralmedexRequest.getRequest().getClass().getName().equals(REQUEST_POS_ACTIVATE_CLASS)) { // if request is register, restore or activate

                    // if request is register/restore/activate then we should crypt the data with the public key of the app
                    PublicKey publicKey = ralmedexConnectionSecurity.getAppPublicKey();
                    ralmedexRequest.getRequest().encodeData(publicKey);

                    // trying to add firebaseInstanceId to the request if it exists
                    try {
                        // Only requests declaring a public setFirebaseInstanceId(String) receive
                        // the value. For the others NoSuchMethodException is ignored silently, and
                        // the interface's default supplies an empty string.
                        Method method = ralmedexRequest.getRequest().getClass().getMethod("setFirebaseInstanceId" , String.class);
                        method.invoke(ralmedexRequest.getRequest() , ralmedexConnectionSecurity.getFirebaseInstanceId());
                    } catch (NoSuchMethodException e) { }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // other requests listed in classesToEncode are crypted with the user's public RSA key,
                    // restored from storage or generated if missing

                    if (classesToEncode.contains(ralmedexRequest.getRequest().getClass().getName())) {
                        // The key is restored or generated only when a listed request actually
                        // needs it.
                        if (checkIfNeedGenerateNewRsaKey()) {
                            generateNewRsaKey();
                        }
                        ralmedexRequest.getRequest().encodeData(ralmedexConnectionSecurity.getPublicRsaKey());
                    }
                }

                // Runs only after settings, subject and encryption are all done, so the send
                // always sees the prepared request.
                updateRalmedexRequestHandler.requestUpdated(ralmedexRequest);

            }
        });
    }

    private RalmedexRequest prepareRequest(BaseRequest request, ResponseHandler handler, RalmedexRequestSendType sendType, RequestSendHandler sendHandler) {
        // The anonymous subclass routes cancel requests back into cancelRalmedexRequest, so
        // cancellation updates the shared list and notifies handlers.
        RalmedexRequest ralmedexRequest = new RalmedexRequest(request, handler, this, sendType, sendHandler) {
            @Override
            void doCancelRequest() {
                cancelRalmedexRequest(this);
            }
        };

        // The request is added under the list lock before being returned, so destroy and socket
        // code can see it immediately.
        synchronized (ralmedexRequestList) {
            ralmedexRequestList.add(ralmedexRequest);
        }
        return ralmedexRequest;
    }

    private void sendRequestByHttp(final RalmedexRequest ralmedexRequest) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseData = null;
                int responseCode = 0;
                try {
                    // Runs on its own thread. If an exception is thrown, its message becomes the
                    // response data with code 0, and that goes through the same
                    // handleResponseFromHttp path as a real reply.
                    ResponseData response = RalmedexHttpConnection.getResponse(connectionUrl, ralmedexRequest, ralmedexConnectionSecurity);
                    responseData = response.getResponseData();
                    responseCode = response.getResponseCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseData = ex.getMessage();
                    responseCode = 0;
                }

                ralmedexRequest.handleResponseFromHttp(responseData, responseCode);
            }
        }).start();
    }

    private boolean checkIfNeedGenerateNewSettings() {
        // New settings are needed only when there is no app public key and storage cannot supply
        // one. A failed restore also leads to generating new settings.
        if (ralmedexConnectionSecurity.getAppPublicKey() != null) {
            return false;
        }

        if (ralmedexConnectionSecurity.isStorageContainsActivationData()) {
            try {
                ralmedexConnectionSecurity.restoreSettingsFromStorage();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    private void generateNewSettings() {
        ralmedexConnectionSecurity.generateNewSettings();
    }

    private boolean checkIfNeedGenerateNewRsaKey() {
        // A stored private key is restored without a fallback here; unlike settings, a failure
        // while restoring is not turned into key generation.
        if (ralmedexConnectionSecurity.getPublicRsaKey() != null) {
            return false;
        }

        boolean containsRsaPrivateKey = ralmedexConnectionSecurity.isStorageContainsPrivateRsaKey();

        if (containsRsaPrivateKey) {
            ralmedexConnectionSecurity.restorePrivateRsaKeyFromStorage();
            return false;
        }
        return true;
    }

    private void generateNewRsaKey() {
        ralmedexConnectionSecurity.generateNewPrivateRsaKey();
    }

    private void sendRequest(RalmedexRequest ralmedexRequest) {

        // Without internet the request is answered with code 0 and a message, and no sent event is
        // fired.
        if (!InternetAvailabilityChecker.isInternetAvailable()) {
            ralmedexRequest.handleResponseFromHttp("Connection to internet not available", 0);
            return;
        }

        // The sent event fires before the transport is chosen, so it does not mean the server
        // received anything.
        sendRequestSendedEventToGlobalHandler(ralmedexRequest.getRequest());

        final RalmedexRequestSendType sendType = ralmedexRequest.getRalmedexRequestSendType();

        if (sendType == RalmedexRequestSendType.ONLY_HTTP) {
            sendRequestByHttp(ralmedexRequest); //send via HTTP
        } else if (sendType == RalmedexRequestSendType.ONLY_SOCKET) {
            openAndGetSocketConnection().sendRequest(ralmedexRequest);
        } else {

            final RalmedexSocketConnection socketConnection = openAndGetSocketConnection();

            // With ANY, a socket that is not connected sends over HTTP at once. Otherwise a
            // 15-second HTTP fallback is attached to the request before the socket send.
            if (socketConnection.isConnected() == false) {
                sendRequestByHttp(ralmedexRequest); //send via HTTP if socket not connected
                return;
            }

            // fall back to HTTP if the socket has not answered within 15 seconds
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
            final ScheduledFuture thisRef = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    System.out.println("Send request by HTTP by TIMER");
                    sendRequestByHttp(ralmedexRequest); //send via HTTP
                }
            }, 15, TimeUnit.SECONDS);
            // Shutting down after scheduling lets the single delayed fallback still run, and then
            // frees the executor's threads.
            scheduler.shutdown();

            ralmedexRequest.addTimerToSendByHttp(thisRef);
            socketConnection.sendRequest(ralmedexRequest);
        }
    }

    /**
     * Goes through openConnections, so every socket send also cancels a pending pause and creates
     * the socket if it is missing.
     */
    private synchronized RalmedexSocketConnection openAndGetSocketConnection() {
        openConnections();
        return ralmedexSocketConnection;
    }

    private synchronized void closeSocketConnection() {
        if (ralmedexSocketConnection != null) {
            // The field is nulled after the close, so the next open builds a new socket connection
            // instead of reusing the closing one.
            ralmedexSocketConnection.closeOnFinish();
            ralmedexSocketConnection = null;
        }
    }
}
