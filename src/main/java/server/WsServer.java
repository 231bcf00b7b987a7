/*
 * Accepts WebSocket chat clients and bridges each one to Server through a WsSession attached to
 * its connection. Port 0 binds any free port, as the tests use. While a connection has no
 * username, each text message goes to Server.handleClientConnected; after that, messages go to
 * Server.handleIncomingMessage. Closing a connection removes its session from Server.
 */
package server;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WsServer extends WebSocketServer {

    public WsServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true); // restart on the port at once, as the TCP server socket does
    }

    @Override
    public void onStart() {
        System.out.println("   WEBSOCKET PORT: " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The session is stored as the connection's attachment, so every later callback for this
        // connection finds the same object and username.
        conn.setAttachment(new WsSession(conn));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        WsSession session = conn.getAttachment();
        // First message of a connection is its username
        if (session.getUsername() == null) {
            Server.handleClientConnected(session, message);
        } else {
            Server.handleIncomingMessage(session, message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Server.removeClient(conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("WebSocket Error: " + ex.getMessage());
    }

    /**
     * Adapts a library connection to ChatSession by delegating send, close and isOpen to it, and
     * keeps the username that Server assigns.
     */
    private static class WsSession implements ChatSession {
        private final WebSocket conn;
        private String username;

        WsSession(WebSocket conn) {
            this.conn = conn;
        }

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public void sendMessage(String message) { conn.send(message); }
        public void close() { conn.close(); }
        public boolean isOpen() { return conn.isOpen(); }
    }
}
