/*
 * Tracks one request that may be sent over a socket, over HTTP, or both, and makes sure only the
 * first response to arrive reaches the RalmedexConnection. Each channel records a LoggerData when
 * the request goes out and updates it when the response comes back. A pending timer that would
 * resend over HTTP is cancelled when the socket answers or the request is cancelled. The delivery
 * check locks on the class itself, so it is serialized across all instances.
 */
package com.ralmedex.java.lib.connection;

import java.util.concurrent.ScheduledFuture;

public abstract class RalmedexRequest {
    private BaseRequest request;
    private ResponseHandler responseHandler;
    private boolean cancelled = false;
    private RalmedexConnection ralmedexConnection;

    private boolean requestSendedFromSocket = false;
    private boolean requestSendedFromHttp = false;
    private boolean handleResponseFromSocket = false;
    private boolean handleResponseFromHttp = false;
    private boolean requestSendedToHttpServer = false;
    private RalmedexRequestSendType ralmedexRequestSendType;
    /**
     * Set by the connection and cleared by cancelTimerToSendByHttp; null means no HTTP fallback is
     * pending.
     */
    private ScheduledFuture socketWaitTimerToSendByHttp;
    private LoggerData socketLogger;
    private LoggerData httpLogger;

    private RequestSendHandler requestSendHandler;

    public RalmedexRequest(BaseRequest request, ResponseHandler responseHandler, RalmedexConnection ralmedexConnection, RalmedexRequestSendType ralmedexRequestSendType, RequestSendHandler requestSendHandler) {
        this.request = request;
        this.responseHandler = responseHandler;
        this.ralmedexConnection = ralmedexConnection;
        this.ralmedexRequestSendType = ralmedexRequestSendType;
        this.requestSendHandler = requestSendHandler;
    }

    RequestSendHandler getRequestSendHandler() {
        return requestSendHandler;
    }

    public RalmedexRequest(BaseRequest request, ResponseHandler responseHandler,  RalmedexConnection ralmedexConnection, RalmedexRequestSendType ralmedexRequestSendType) {
        // With a null send handler, every notification to it is skipped by its null check.
        this(request, responseHandler, ralmedexConnection, ralmedexRequestSendType, null);
    }

    void addTimerToSendByHttp( ScheduledFuture socketWaitTimerToSendByHttp){
        this.socketWaitTimerToSendByHttp = socketWaitTimerToSendByHttp;
    }

    private void cancelTimerToSendByHttp(){
        if( this.socketWaitTimerToSendByHttp != null ){
            socketWaitTimerToSendByHttp.cancel(true);
            socketWaitTimerToSendByHttp = null;
        }
    }

    public final boolean isRequestSendedToHttpServer() {
        return requestSendedToHttpServer;
    }

    /**
     * Unlike requestSendedFromHttp, this notifies the send handler, and it runs only after the
     * HTTP body was written.
     */
    void requestSendedToHttpServer(){
        this.requestSendedToHttpServer = true;
        if( requestSendHandler != null)
            requestSendHandler.requestSendedToHttpServer( this );
    }

    public BaseRequest getRequest() {
        return request;
    }

    ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Loggers are marked cancelled even when the request has already executed; only the first
     * cancel of an unexecuted request stops the timer and calls doCancelRequest.
     */
    public final void cancelRequest() {
        if( httpLogger != null )
            httpLogger.setCancelled(true);
        if( socketLogger != null )
            socketLogger.setCancelled(true);
        if (isExecuted() || cancelled)
            return;
        cancelTimerToSendByHttp();
        cancelled = true;

        doCancelRequest();
    }

    abstract void doCancelRequest();

    /**
     * socketLogger may be null if requestSendedFromSocket has not run yet.
     */
    void handleResponseFromSocket(String response) {
        cancelTimerToSendByHttp();
        if( socketLogger != null )
            socketLogger.updateOnExecuted(response, 200);
        // Each channel sets its own flag and then checks the other's under the same lock, so if
        // both answer, only the first is passed on and the second is dropped.
        synchronized (RalmedexRequest.class) {
            handleResponseFromSocket = true;
            if (!handleResponseFromHttp)
                ralmedexConnection.handleSocketResponse(this, response);
        }
    }

    public boolean isExecuted() {
        return handleResponseFromSocket || handleResponseFromHttp;
    }

    void requestSendedFromSocket(String response, String url) {
        socketLogger = new LoggerData( response, url );
        requestSendedFromSocket = true;
        if( requestSendHandler != null)
            requestSendHandler.requestSendedToWebsocketServer( this );
    }

    void handleResponseFromHttp(String response, int code) {
        if( httpLogger != null )
            httpLogger.updateOnExecuted(response, code);
        synchronized (RalmedexRequest.class) {
            handleResponseFromHttp = true;
            if (!handleResponseFromSocket)
                ralmedexConnection.handleHttpResponse(this, response, code);
        }
    }

    void requestSendedFromHttp(String response, String url) {
        httpLogger = new LoggerData( response, url );
        requestSendedFromHttp = true;
    }

    protected boolean isRequestSendedFromSocket() {
        return requestSendedFromSocket;
    }

    protected boolean isRequestSendedFromHttp() {
        return requestSendedFromHttp;
    }

    protected boolean isHandleResponseFromSocket() {
        return handleResponseFromSocket;
    }

    protected boolean isHandleResponseFromHttp() {
        return handleResponseFromHttp;
    }

    protected RalmedexRequestSendType getRalmedexRequestSendType() {
        return ralmedexRequestSendType;
    }
}
