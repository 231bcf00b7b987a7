/*
 * Keeps a shared registry of named chat sessions and routes their traffic: joins, typing notices,
 * public and private messages, the user listing, and leaves. A session only takes part once
 * handleClientConnected has validated and set its name, because handleIncomingMessage drops input
 * from unnamed sessions. Every join or leave is broadcast and followed by a refresh of each user's
 * list of the others. main starts a WsServer on a port read from the environment, plus a TCP
 * accept loop that starts one ClientHandler per socket.
 */
package server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {
    public static final int TCP_PORT = 5000;
    public static final int DEFAULT_WS_PORT = 8081;

    /**
     * WS_PORT wins over PORT, and an empty value counts as unset. If WS_PORT is "abc", PORT is
     * never consulted, and parsing fails back to 8081.
     */
    public static int getWsPort() {
        String envPort = System.getenv("WS_PORT");
        if (envPort == null || envPort.isEmpty()) {
            envPort = System.getenv("PORT");
        }
        if (envPort != null && !envPort.isEmpty()) {
            try {
                return Integer.parseInt(envPort.trim());
            } catch (NumberFormatException e) {
                return DEFAULT_WS_PORT;
            }
        }
        return DEFAULT_WS_PORT;
    }

    /**
     * Copy-on-write lets every loop here iterate a snapshot while other connection threads add or
     * remove sessions, without ConcurrentModificationException.
     */
    public static final List<ChatSession> clients = new CopyOnWriteArrayList<>();

    public static void broadcast(String message) {
        for (ChatSession client : clients) {
            // Each send is caught separately, so one failing session does not stop delivery to the
            // rest.
            try {
                client.sendMessage(message);
            } catch (Exception e) {
                System.err.println("Broadcast delivery error: " + e.getMessage());
            }
        }
    }

    /**
     * With Ann, Bob and Cy online, Ann receives "USERLIST:Bob,Cy,". Names are compared
     * case-insensitively, so a receiver is left out of its own list.
     */
    public static void updateUserLists() {
        for (ChatSession receiver : clients) {
            if (receiver.getUsername() == null) continue;
            StringBuilder userList = new StringBuilder("USERLIST:");
            for (ChatSession client : clients) {
                if (client.getUsername() != null && !client.getUsername().equalsIgnoreCase(receiver.getUsername())) {
                    userList.append(client.getUsername()).append(",");
                }
            }
            receiver.sendMessage(userList.toString());
        }
    }

    /**
     * The name is checked after trimming, so "  Ann " passes as "Ann". Text shaped like an HTTP
     * request line is rejected. The pattern allows letters of any script, digits, underscore,
     * space and hyphen.
     */
    public static boolean isValidUsername(String name) {
        if (name == null) return false;
        name = name.trim();
        if (name.length() < 1 || name.length() > 25) return false;
        if (name.contains("HTTP/") || name.startsWith("GET ") || name.startsWith("HEAD ") || name.startsWith("POST ")) return false;
        return name.matches("^[\\p{L}0-9_ -]+$");
    }

    /**
     * Synchronized so that two simultaneous joins under one name cannot both pass the duplicate
     * check. A null name fails validation before trim is reached. Duplicates match
     * case-insensitively, so "ann" is refused while "Ann" is online.
     */
    public static synchronized void handleClientConnected(ChatSession session, String username) {
        if (!isValidUsername(username) || findClient(username.trim()) != null) {
            session.close();
            return;
        }
        username = username.trim();
        // The name is set before the session enters the list, so no loop ever sees it unnamed.
        session.setUsername(username);
        clients.add(session);
        System.out.println("🟢 " + username + " joined the chat. (Total: " + clients.size() + ")");
        broadcast("🟢 " + username + " joined the chat");
        updateUserLists();
    }

    public static void handleIncomingMessage(ChatSession sender, String message) {
        if (message == null || sender.getUsername() == null) return;
        message = message.trim();
        String username = sender.getUsername();

        // Matched exactly after trimming. The sender is skipped by identity, not by name.
        if (message.equals("TYPING")) {
            for (ChatSession client : clients) {
                if (client != sender) {
                    client.sendMessage("TYPING:" + username);
                }
            }
            return;
        }

        if (message.equalsIgnoreCase("exit")) {
            // Removing first means the leave announcement reaches only the remaining clients.
            removeClient(sender);
            sender.close();
            return;
        }

        if (message.startsWith("PRIVATE:")) {
            handlePrivateMessage(sender, message);
            return;
        }

        if (message.equalsIgnoreCase("/users")) {
            StringBuilder users = new StringBuilder("ONLINE USERS:\n");
            for (ChatSession client : clients) {
                if (client.getUsername() != null) {
                    users.append("• ").append(client.getUsername()).append("\n");
                }
            }
            sender.sendMessage(users.toString());
            return;
        }

        // Any other text is broadcast to everyone, the sender included.
        broadcast(username + ": " + message);
    }

    private static void handlePrivateMessage(ChatSession sender, String message) {
        try {
            // A limit of 3 keeps colons inside the text: "PRIVATE:Bob:at 5:30" splits into
            // "PRIVATE", "Bob", "at 5:30". "PRIVATE:Bob" yields two parts and is dropped silently.
            String[] parts = message.split(":", 3);
            if (parts.length != 3) return;
            
            String receiverName = parts[1].trim();
            String privateMessage = parts[2];
            ChatSession receiver = findClient(receiverName);
            
            if (receiver != null) {
                receiver.sendMessage("PRIVATE:" + sender.getUsername() + ":" + privateMessage);
            } else {
                sender.sendMessage("SYSTEM: User " + receiverName + " is offline.");
            }
        } catch (Exception e) {
            sender.sendMessage("SYSTEM: Failed to send private message.");
        }
    }

    public static void removeClient(ChatSession client) {
        // remove returns true only for the first call, so a session removed twice (exit, then
        // disconnect) is announced once.
        if (clients.remove(client)) {
            String username = client.getUsername();
            if (username != null) {
                System.out.println("🔴 " + username + " disconnected. (Total: " + clients.size() + ")");
                broadcast("🔴 " + username + " left the chat");
                updateUserLists();
            }
        }
    }

    /**
     * Case-insensitive linear scan that returns the first match, or null.
     */
    public static ChatSession findClient(String username) {
        for (ChatSession client : clients) {
            if (client.getUsername() != null && client.getUsername().equalsIgnoreCase(username)) {
                return client;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        System.out.println("====================================");
        System.out.println("   CHAT SERVER STARTING...");
        System.out.println("====================================");

        // Khởi động WebSocket Server
        WsServer wsServer = new WsServer(getWsPort());
        wsServer.start();

        // Chạy TCP Server trong Thread riêng
        Thread tcpThread = new Thread(() -> {
            // The loop ends only when an IOException escapes, and try-with-resources then closes
            // the listening socket.
            try (ServerSocket serverSocket = new ServerSocket(TCP_PORT)) {
                System.out.println("   TCP SOCKET PORT: " + TCP_PORT);
                System.out.println("====================================");
                System.out.println("Ready for connections!");
                while (true) {
                    Socket socket = serverSocket.accept();
                    ClientHandler clientHandler = new ClientHandler(socket);
                    clientHandler.start();
                }
            } catch (IOException e) {
                System.err.println("TCP Server Error: " + e.getMessage());
            }
        });
        // A non-daemon thread keeps the JVM running after main returns.
        tcpThread.setDaemon(false);
        tcpThread.start();
    }
}
