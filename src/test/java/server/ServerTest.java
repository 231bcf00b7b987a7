/*
 * Tests the chat server end to end with real WebSocket and TCP clients on free ports, checking the
 * exact lines each side receives. Each test starts both servers fresh, with a daemon thread
 * accepting TCP connections into ClientHandler threads. Every Peer opened is recorded so that
 * teardown can disconnect it, wait for Server.clients to drain, and then clear it. Peers queue
 * incoming messages, and a close arrives as the marker "CLOSED". Tests read events in arrival
 * order with next, or skip ahead with await.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest {
    private WsServer wsServer;
    private ServerSocket tcpServer;
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        wsServer = new WsServer(0);
        wsServer.start();
        tcpServer = new ServerSocket(0);
        // Accepts TCP clients the way Server.main does
        Thread acceptor = new Thread(() -> {
            try {
                while (true) new ClientHandler(tcpServer.accept()).start();
            } catch (IOException e) {
                // server socket closed
            }
        });
        // As a daemon, the acceptor never keeps the JVM running after the tests finish.
        acceptor.setDaemon(true);
        acceptor.start();
        for (int i = 0; i < 100 && wsServer.getPort() == 0; i++) Thread.sleep(50);
    }

    @After
    public void stopServers() throws Exception {
        for (Peer peer : peers) peer.disconnect();
        wsServer.stop(1000);
        tcpServer.close();
        // Disconnects reach Server asynchronously, so this waits up to 5 s for clients to leave
        // before clearing whatever remains.
        for (int i = 0; i < 100 && !Server.clients.isEmpty(); i++) Thread.sleep(50);
        Server.clients.clear();
    }

    @Test
    public void joinAndGroupChatAcrossWebSocketAndTcp() throws Exception {
        Peer alice = ws("alice");
        // The join notice comes first, then a user list that leaves out the receiver, which is
        // empty here.
        assertEquals("🟢 alice joined the chat", alice.next());
        assertEquals("USERLIST:", alice.next());

        Peer bob = tcp("bob");
        assertEquals("🟢 bob joined the chat", bob.next());
        assertEquals("USERLIST:alice,", bob.next());
        assertEquals("🟢 bob joined the chat", alice.next());
        assertEquals("USERLIST:bob,", alice.next());

        alice.send("hi bob");
        // A group message is also echoed to its sender, so both sides read the same line.
        assertEquals("alice: hi bob", bob.next());
        assertEquals("alice: hi bob", alice.next());
        bob.send("hi alice");
        assertEquals("bob: hi alice", alice.next());
        assertEquals("bob: hi alice", bob.next());
    }

    @Test
    public void privateMessagesGoToTheReceiverOnlyOrReportOffline() throws Exception {
        Peer alice = joined(ws("alice"));
        Peer bob = joined(tcp("bob"));
        // Drains alice's queue past bob's join notice and list update, so that next returns the
        // reply that follows.
        alice.await("USERLIST:bob,");

        // The text keeps its own colon, as the expected PRIVATE:bob:meet at 10:30 shows.
        bob.send("PRIVATE:alice:meet at 10:30");
        assertEquals("PRIVATE:bob:meet at 10:30", alice.next());
        alice.send("PRIVATE:carol:hello");
        assertEquals("SYSTEM: User carol is offline.", alice.next());
    }

    @Test
    public void typingReachesOthersOnlyAndUsersListsEveryone() throws Exception {
        Peer alice = joined(ws("alice"));
        Peer bob = joined(tcp("bob"));
        alice.await("USERLIST:bob,");

        alice.send("TYPING");
        assertEquals("TYPING:alice", bob.next());
        alice.send("/users");
        // The WebSocket client gets the list as one multi-line message. The TCP peer reads line by
        // line, so the same text reaches it as three separate entries.
        assertEquals("ONLINE USERS:\n• alice\n• bob\n", alice.next());
        bob.send("/users");
        assertEquals("ONLINE USERS:", bob.next());
        assertEquals("• alice", bob.next());
        assertEquals("• bob", bob.next());
    }

    @Test
    public void exitAndDroppedConnectionsLeaveTheChat() throws Exception {
        Peer alice = joined(ws("alice"));
        Peer bob = joined(tcp("bob"));
        Peer carol = joined(ws("carol"));
        alice.await("USERLIST:bob,carol,");

        // exit makes the server close bob's socket, which his reader thread reports as CLOSED.
        bob.send("exit");
        bob.await("CLOSED");
        assertEquals("🔴 bob left the chat", alice.next());
        assertEquals("USERLIST:carol,", alice.next());

        // Dropping the connection without sending exit also counts as leaving the chat.
        carol.disconnect();
        assertEquals("🔴 carol left the chat", alice.next());
        assertEquals("USERLIST:", alice.next());
        assertEquals(1, Server.clients.size());
    }

    @Test
    public void invalidOrTakenFirstLineClosesWithoutJoining() throws Exception {
        // A first line that is not an accepted username, here an HTTP request line, gets the
        // connection closed without a join.
        Peer browser = tcp("GET / HTTP/1.1");
        assertEquals("CLOSED", browser.next());
        Peer empty = ws("");
        assertEquals("CLOSED", empty.next());
        assertTrue(Server.clients.isEmpty());

        joined(ws("alice"));
        // Names that differ only in case or by a trailing space count as already taken.
        assertEquals("CLOSED", ws("Alice").next());
        assertEquals("CLOSED", tcp("ALICE ").next());
        assertEquals(1, Server.clients.size());
    }

    /**
     * Skips messages up to the first USERLIST line, which a client receives once its join is
     * accepted.
     */
    private Peer joined(Peer peer) throws InterruptedException {
        peer.await("USERLIST:");
        return peer;
    }

    private Peer ws(String firstMessage) throws Exception {
        WsPeer peer = new WsPeer(new URI("ws://localhost:" + wsServer.getPort()));
        peers.add(peer);
        // The username is sent only after the handshake completes, waiting up to 5 s.
        assertTrue(peer.connectBlocking(5, TimeUnit.SECONDS));
        peer.send(firstMessage);
        return peer;
    }

    private Peer tcp(String firstLine) throws Exception {
        // The peer is recorded in peers right away, so teardown closes it even if the test fails
        // later.
        TcpPeer peer = new TcpPeer(new Socket("localhost", tcpServer.getLocalPort()));
        peers.add(peer);
        peer.send(firstLine);
        return peer;
    }

    interface Peer {
        BlockingQueue<String> received();
        void send(String message);
        void disconnect() throws Exception;

        default String next() throws InterruptedException {
            // Waits up to 5 s for each message and fails with "nothing received" on timeout.
            String message = received().poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing received", message);
            return message;
        }

        default String await(String prefix) throws InterruptedException {
            String message;
            // Discards messages until one starts with the prefix, then returns that message. Each
            // wait is bounded by the timeout in next.
            do message = next(); while (!message.startsWith(prefix));
            return message;
        }
    }

    static class WsPeer extends WebSocketClient implements Peer {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        WsPeer(URI uri) { super(uri); }
        public BlockingQueue<String> received() { return received; }
        public void onOpen(ServerHandshake handshake) {}
        public void onMessage(String message) { received.add(message); }
        /**
         * A close is queued as CLOSED, so tests can assert on it like any other message.
         */
        public void onClose(int code, String reason, boolean remote) { received.add("CLOSED"); }
        public void onError(Exception ex) {}
        public void disconnect() {
            try {
                // closeBlocking waits for the close handshake to finish. If the wait is
                // interrupted, the thread's interrupt flag is restored.
                closeBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static class TcpPeer implements Peer {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final Socket socket;
        final PrintWriter out;

        TcpPeer(Socket socket) throws IOException {
            this.socket = socket;
            // Autoflush makes each send reach the server at once.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The daemon reader queues each line. End of stream or a socket error adds CLOSED
            // after the last line.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) received.add(line);
                } catch (IOException e) {
                    // socket closed
                }
                received.add("CLOSED");
            });
            reader.setDaemon(true);
            reader.start();
        }

        public BlockingQueue<String> received() { return received; }
        public void send(String message) { out.println(message); }
        public void disconnect() throws IOException { socket.close(); }
    }
}
