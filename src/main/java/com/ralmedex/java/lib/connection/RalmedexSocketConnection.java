/*
 * Keeps a WebSocket link for a shared list of pending requests. It signs each request and sends it
 * as a JSON envelope, routes incoming text messages back to requests by their ID field, and passes
 * confirm events to the event handler. The constructor rewrites an http or https URL to ws or wss
 * and connects at once. The first pong after a disconnect schedules a one-off resend of unanswered
 * requests. A message with a new Subject reconnects with that subject as the uuid header. The
 * connected flag is set by incoming text, ping and pong, and cleared by close, exception and each
 * reconnect.
 */
package com.ralmedex.java.lib.connection;

import com.google.gson.Gson;
import com.ralmedex.java.lib.connection.responseWallet.EventConfirm;
import com.ralmedex.java.lib.tech.gusavila92.websocketclient.WebSocketClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

class RalmedexSocketConnection {

    /**
     * Connect and read timeouts in milliseconds, handed to the client in connectToServer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    private static final int RESEND_INTERVAL = 1000;

    /**
     * Key whose presence ties an incoming message to a request; its value is read as a long.
     */
    private static final String requestFieldName = "ID";

    private String connectionUrl;
    /**
     * Set when the server sends text, ping or pong; reconnectAfterConnectionStatusChanged
     * reconnects only while it is false.
     */
    private boolean connected = false;

    /**
     * Supplied by the caller; scans and lookups here synchronize on the list object itself.
     */
    private final List<RalmedexRequest> ralmedexRequestList;

    private WebSocketClient webSocketClient;
    /**
     * Pending one-shot resend task, replaced by resendHandler() and cancelled by stopResend() and
     * closeOnFinish().
     */
    private ScheduledFuture resendHandler;
    /**
     * Sent as the uuid header; taken from the security object on the first connect, then replaced
     * whenever a message reports a different Subject.
     */
    private String connectedSubject;

    private RalmedexConnectionSecurity ralmedexConnectionSecurity;
    private RalmedexEventHandler ralmedexEventHandler;

    RalmedexSocketConnection(String connectionUrl, RalmedexConnectionSecurity ralmedexConnectionSecurity, RalmedexEventHandler ralmedexEventHandler, List<RalmedexRequest> ralmedexRequestList) {
        this.connectionUrl = connectionUrl;
        this.ralmedexRequestList = ralmedexRequestList;
        this.ralmedexConnectionSecurity = ralmedexConnectionSecurity;
        this.ralmedexEventHandler = ralmedexEventHandler;

        // Connects immediately, so building the object already opens the socket.
        init();
    }

    /**
     * Nulls the client, so reconnectAfterConnectionStatusChanged, which needs a non-null client,
     * will not reopen it; also cancels any pending resend.
     */
    public void closeOnFinish() {
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }

        connected = false;

        if (resendHandler != null) {
            resendHandler.cancel(true);
            resendHandler = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private void init() {
        if (connectionUrl.startsWith("http://")) {
            connectionUrl = "ws://" + connectionUrl.substring(7) + "/";
        } else if (connectionUrl.startsWith("https://")) {
            connectionUrl = "wss://" + connectionUrl.substring(8) + "/";
        }

        connectToServer();
    }

    private void connectToServer() {
        System.out.println("connectToServer connectionUrl=" + connectionUrl);

        URI uri = null;
        try {
            uri = new URI(connectionUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // The old client is closed before it is replaced; a failure to close is logged and the new
        // connection still goes ahead.
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
            } catch (Exception e) { e.printStackTrace(); }
        }

        connected = false;

        final URI finalUri = uri;
        System.out.println("Create new WebSocketClient uri=" + uri);

        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                System.out.println("onOpen WebSocketClient " + finalUri);
                // The server's pong to this ping finds connected false and so triggers the resend
                // of pending requests.
                this.sendPing("open".getBytes());
            }

            @Override
            public void onTextReceived(String message) {
                // Because text also sets connected, a pong that arrives after the first text
                // message schedules no resend.
                connected = true;
                System.out.println("onTextReceived message = " + message);

                try {
                    JSONObject jsonObject = new JSONObject(message);

                    Long requestId = jsonObject.has(requestFieldName) ? jsonObject.getLong(requestFieldName) : null;

                    // Confirm events carry no ID: their Data object is mapped by Gson to
                    // EventConfirm, and the return skips the subject check.
                    if (requestId == null && jsonObject.has("EventType") && jsonObject.getString("EventType").equals("confirm")) {
                        JSONObject data = jsonObject.getJSONObject("Data");
                        EventConfirm eventConfirm = new Gson().fromJson(data.toString(), EventConfirm.class);
                        handleEvent(eventConfirm);
                        return;
                    }

                    // An error without ID is attributed to the most recent request
                    if (requestId == null && jsonObject.has("Errno") && jsonObject.getInt("Errno") == 400 && ralmedexRequestList.size() > 0) {
                        // Example: with pending requests 7, 12 and 31 in that order, an Errno 400
                        // without ID is routed to request 31.
                        synchronized(ralmedexRequestList) {
                            requestId = ralmedexRequestList.get(ralmedexRequestList.size() - 1).getRequest().getRequestId();
                        }
                    }

                    // Messages still without an ID are dropped here, before the subject check.
                    if (requestId == null) {
                        return;
                    }

                    RalmedexRequest ralmedexRequest = null;

                    synchronized(ralmedexRequestList) {
                        // Only the first request with a matching ID gets the message; an unknown
                        // ID is ignored, but the subject check below still runs.
                        for (int i = 0; i < ralmedexRequestList.size(); i++) {
                            RalmedexRequest currentRequest = ralmedexRequestList.get(i);

                            if (currentRequest.getRequest().getRequestId() == requestId) {
                                ralmedexRequest = currentRequest;

                                break;
                            }
                        }
                    }

                    if (ralmedexRequest != null) {
                        ralmedexRequest.handleResponseFromSocket(message);
                    }

                    // Fires when a Subject shows up for the first time or differs from the stored
                    // one; a message without Subject never fires it.
                    if ((connectedSubject == null && jsonObject.has("Subject")) ||
                            (connectedSubject != null && jsonObject.has("Subject") && !jsonObject.getString("Subject").equals(connectedSubject))) {
                        String messageSubject = jsonObject.getString("Subject");

                        System.out.println("Subject changed from " + connectedSubject + " TO " + messageSubject);

                        ralmedexConnectionSecurity.subjectChanged(messageSubject);

                        // The new subject is stored before connectToServer so that method sends it
                        // as the uuid header.
                        webSocketClient.close();
                        connectedSubject = messageSubject;

                        connectToServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Binary frames are ignored.
            @Override
            public void onBinaryReceived(byte[] message) {

            }

            @Override
            public void onPingReceived(byte[] message) {
                // A ping marks the link up but, unlike a pong, starts no resend.
                connected = true;
            }

            @Override
            public void onPongReceived(byte[] message) {
                // Only a change from down to up schedules a resend, so repeated pongs do not send
                // the same requests again.
                final boolean isChanged = !connected;

                connected = true;

                if (isChanged) {
                    resendHandler();
                }
            }

            @Override
            public void onException(Exception e) {
                System.out.println("onException " + e);
                e.printStackTrace();
                // A resend about to run is cancelled; the next pong after recovery schedules a new
                // one.
                stopResend();
                connected = false;
            }

            @Override
            public void onCloseReceived() {
                System.out.println("onCloseReceived ");
                connected = false;
            }
        };

        // Fetched from the security object only while no subject is stored.
        if (connectedSubject == null) {
            connectedSubject = ralmedexConnectionSecurity.getSubject();
        }

        if (connectedSubject != null) {
            webSocketClient.addHeader("uuid", connectedSubject);
        }

        // Sends the default locale's language code, for example en.
        webSocketClient.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        webSocketClient.setConnectTimeout(CONNECT_TIMEOUT);
        webSocketClient.setReadTimeout(READ_TIMEOUT);
        // Asks the client to reconnect by itself, waiting 5000 ms; onOpen then pings again.
        webSocketClient.enableAutomaticReconnection(5000);
        webSocketClient.connect();
    }

    /**
     * Runs reSendRequests 1 ms later on a new scheduler, off the socket callback thread; shutdown
     * still lets the already scheduled delayed task run, then the executor ends.
     */
    private void resendHandler() {
        stopResend();

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

        resendHandler = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                reSendRequests();
            }
        }, 1, TimeUnit.MILLISECONDS);

        scheduler.shutdown();
    }

    private void stopResend() {
        if (resendHandler != null) {
            resendHandler.cancel(true);
            resendHandler = null;
        }
    }

    /**
     * Candidates are gathered under the lock and sent after it is released. A request is resent if
     * it was never sent over HTTP and has no response by HTTP or socket, even when it was already
     * sent by socket.
     */
    private void reSendRequests() {
        System.out.println("reSendRequests ralmedexRequestList.size=" + ralmedexRequestList.size());
        List<RalmedexRequest> ralmedexRequestResendList = new ArrayList<>();

        synchronized(ralmedexRequestList) {
            for (RalmedexRequest ralmedexRequest: ralmedexRequestList) {
                if (!ralmedexRequest.isRequestSendedFromHttp() && !ralmedexRequest.isHandleResponseFromHttp() && !ralmedexRequest.isHandleResponseFromSocket()) {
                    ralmedexRequestResendList.add(ralmedexRequest);
                }
            }
        }

        for (RalmedexRequest ralmedexRequest: ralmedexRequestResendList) {
            sendRequest(ralmedexRequest);
        }
    }

    /**
     * Reconnects only while the link is down and closeOnFinish has not nulled the client.
     */
    public void reconnectAfterConnectionStatusChanged() {
        if (!connected && webSocketClient != null) {
            connectToServer();
        }
    }

    public void sendRequest(RalmedexRequest ralmedexRequest) {
        // Requests tied to another channel are skipped; only ANY and ONLY_SOCKET go out here.
        if (ralmedexRequest.getRalmedexRequestSendType() != RalmedexRequestSendType.ANY && ralmedexRequest.getRalmedexRequestSendType() != RalmedexRequestSendType.ONLY_SOCKET) {
            return;
        }

        try {
            // Envelope is {"data": request JSON as a string, "signature": Base64 text}, signed
            // over the data bytes in the default charset.
            JSONObject signedObject = new JSONObject();
            String data = ralmedexRequest.getRequest().toJson();

            signedObject.put("data", data);

            byte[] signatureForData = ralmedexConnectionSecurity.getSignatureForBytes(data.getBytes());

            // An absent or empty signature is sent as an empty string, not left out.
            String signature = signatureForData != null && signatureForData.length > 0 ?
                    Base64.toBase64String(ralmedexConnectionSecurity.getSignatureForBytes(data.getBytes())) : "";

            signedObject.put("signature", signature);

            String sendText = signedObject.toString();

            System.out.println("Send from SOCKET requestId=" + ralmedexRequest.getRequest().getRequestId());

            // Goes out as a binary frame and is recorded on the request only after send returns;
            // any exception, such as a null client after closeOnFinish, is logged and leaves the
            // request unmarked.
            webSocketClient.send(signedObject.toString().getBytes());

            ralmedexRequest.requestSendedFromSocket(sendText, connectionUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler exceptions are logged here so they never leave the socket callback.
     */
    private void handleEvent(EventConfirm eventConfirm) {
        System.out.println("handleEvent eventConfirm=" + eventConfirm);

        try {
            ralmedexEventHandler.handleEvent(eventConfirm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
