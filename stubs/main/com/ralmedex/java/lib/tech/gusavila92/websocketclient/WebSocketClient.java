// Stand-in for the relocated gusavila92 java-android-websocket-client (1.x API) bundled with the Ralmedex library; hands on to the served org.java-websocket:Java-WebSocket.
package com.ralmedex.java.lib.tech.gusavila92.websocketclient;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client: connect() works on its own thread and reports through the callbacks. Pings
 * from the server are answered with pongs. With automatic reconnection enabled, a connection that
 * fails or breaks is tried again after the given wait; a close frame from the server or close()
 * ends it.
 */
public abstract class WebSocketClient {

    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private long reconnectWait = -1;
    private volatile boolean closedByUser = false;
    private volatile org.java_websocket.client.WebSocketClient client;
    private Timer reconnectTimer;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * A connection that stays silent longer than this (no answer to the keep-alive ping) is
     * treated as broken.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void enableAutomaticReconnection(long waitTimeBeforeReconnection) {
        this.reconnectWait = waitTimeBeforeReconnection;
    }

    public void connect() {
        closedByUser = false;
        final org.java_websocket.client.WebSocketClient c = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), new LinkedHashMap<>(headers), connectTimeout) {
            private boolean failed = false;

            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                WebSocketClient.this.onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                WebSocketClient.this.onBinaryReceived(toBytes(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                WebSocketClient.this.onPingReceived(toBytes(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                WebSocketClient.this.onPongReceived(toBytes(f.getPayloadData()));
            }

            @Override
            public void onError(Exception ex) {
                failed = true;
                if (!closedByUser) {
                    WebSocketClient.this.onException(ex);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (closedByUser || client != this) {
                    return;
                }
                if (remote && code != CloseFrame.ABNORMAL_CLOSE && code != CloseFrame.NEVER_CONNECTED && !failed) {
                    WebSocketClient.this.onCloseReceived();
                    return;
                }
                if (!failed) {
                    WebSocketClient.this.onException(new IOException("Connection closed: " + code + " " + reason));
                }
                scheduleReconnect();
            }
        };
        if (readTimeout > 0) {
            // Unlike the gusavila92 client, which applies the read timeout in milliseconds to the
            // socket, this one feeds it to Java-WebSocket's connection-lost check in whole
            // seconds, never below 1. For example, 2500 ms becomes 2 s.
            c.setConnectionLostTimeout(Math.max(1, readTimeout / 1000));
        }
        c.setDaemon(true);
        client = c;
        c.connect();
    }

    private synchronized void scheduleReconnect() {
        if (reconnectWait < 0 || closedByUser) {
            return;
        }
        if (reconnectTimer == null) {
            reconnectTimer = new Timer("WebSocketReconnect", true);
        }
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!closedByUser) {
                    connect();
                }
            }
        }, reconnectWait);
    }

    public void send(byte[] data) {
        client.send(data);
    }

    public void sendPing(byte[] data) {
        PingFrame ping = new PingFrame();
        ping.setPayload(ByteBuffer.wrap(data));
        client.sendFrame(ping);
    }

    public void close() {
        closedByUser = true;
        synchronized (this) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
        if (client != null) {
            client.close();
        }
    }

    private static byte[] toBytes(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }
}
