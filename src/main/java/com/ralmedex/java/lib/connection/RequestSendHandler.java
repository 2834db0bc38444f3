/*
 * Callback base whose methods default to no-ops; a subclass is told when a request has gone to the
 * HTTP or the websocket server.
 */
package com.ralmedex.java.lib.connection;

public abstract class RequestSendHandler {

    public void requestSendedToHttpServer(RalmedexRequest ralmedexRequest) {
    }

    public void requestSendedToWebsocketServer(RalmedexRequest ralmedexRequest) {
    }

}
