/*
 * Stand-in for the WebSocket client library that ActivitySystem's connection test uses, which no
 * package registry here serves. It keeps only the members ActivitySystem calls and overrides, and
 * hands the real work on to org.java-websocket's client.
 */
package tech.gusavila92.websocketclient;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public abstract class WebSocketClient {
    private final URI uri;
    private int connectTimeout;
    private org.java_websocket.client.WebSocketClient client;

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

    /**
     * Milliseconds that connect waits for the server; 0 waits as long as the system does.
     */
    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /**
     * Connects on a thread of its own; the outcome arrives through onOpen or onException.
     */
    public void connect() {
        client = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), null, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(toArray(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata frame) {
                super.onWebsocketPing(conn, frame);
                onPingReceived(toArray(frame.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata frame) {
                onPongReceived(toArray(frame.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                onCloseReceived();
            }

            @Override
            public void onError(Exception e) {
                onException(e);
            }
        };
        client.connect();
    }

    public void close() {
        if (client != null) {
            client.close();
        }
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
