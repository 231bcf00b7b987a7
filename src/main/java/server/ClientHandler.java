/*
 * Serves one TCP chat client on its own thread. run reads UTF-8 lines, passes the first to
 * Server.handleClientConnected as the username and each later line to
 * Server.handleIncomingMessage. On end of stream or an I/O error it removes the client from Server
 * and closes the socket. Through ChatSession, Server can send to, name and close this client as it
 * does a WebSocket session.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClientHandler extends Thread implements ChatSession {
    private final Socket socket;
    private PrintWriter out;
    private String username;

    public ClientHandler(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // The writer must exist before the username reaches Server, or a reply sent through
            // sendMessage during the join would hit a null writer. Autoflush sends each line at
            // once.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            // First line is the username
            Server.handleClientConnected(this, in.readLine());
            String line;
            // The loop also stops once the socket has been closed through close, not only at end
            // of stream.
            while (isOpen() && (line = in.readLine()) != null) {
                Server.handleIncomingMessage(this, line);
            }
        } catch (IOException e) {
            System.err.println("TCP Client Error: " + e.getMessage());
        } finally {
            // Runs on every exit path, including a null first line, so the client is always
            // deregistered before the socket is closed.
            Server.removeClient(this);
            close();
        }
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public void sendMessage(String message) { out.println(message); }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            System.err.println("TCP Close Error: " + e.getMessage());
        }
    }

    public boolean isOpen() { return !socket.isClosed(); }
}
