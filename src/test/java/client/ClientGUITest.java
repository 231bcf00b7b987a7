/*
 * Drives two ClientGUI windows against a live WsServer on a free port. It covers a group message,
 * a private message with its unread counter, the typing notice and switching back to group chat.
 * Each window is found by its frame title, and its widgets by walking the Swing component tree.
 * All reads and actions run on the event dispatch thread, and waitFor polls a condition there
 * until network messages have arrived.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import server.Server;
import server.WsServer;

public class ClientGUITest {
    private WsServer wsServer;

    @After
    public void stop() throws Exception {
        // Disposing every frame closes both client windows. Server.clients is static, so it is
        // cleared to keep this test's users out of any later test.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) frame.dispose();
        });
        wsServer.stop(1000);
        Server.clients.clear();
    }

    @Test
    public void twoUsersChatInGroupAndPrivately() throws Exception {
        wsServer = new WsServer(0);
        wsServer.start();
        // The loop waits while getPort still returns 0, up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && wsServer.getPort() == 0; i++) Thread.sleep(50);
        String uri = "ws://localhost:" + wsServer.getPort();
        // Windows are built on the event thread, and Window finds them afterwards by their titles.
        SwingUtilities.invokeAndWait(() -> new ClientGUI("alice", uri));
        SwingUtilities.invokeAndWait(() -> new ClientGUI("bob", uri));
        Window alice = new Window("alice");
        Window bob = new Window("bob");

        waitFor(() -> alice.hasLabel("🟢 Connected to " + uri) && bob.hasLabel("🟢 Connected to " + uri));
        waitFor(() -> alice.entries().contains("🟢 bob") && bob.entries().contains("🟢 alice"));

        alice.send("hello everyone");
        waitFor(() -> alice.chat().contains("alice: hello everyone") && bob.chat().contains("alice: hello everyone"));

        // Selecting bob's entry switches alice's window to the private conversation, so the next
        // send goes to bob alone.
        SwingUtilities.invokeAndWait(() -> alice.select("🟢 bob"));
        assertTrue(onEdt(() -> alice.hasLabel("💬 Chat with bob")));
        alice.send("just for you");
        assertTrue(onEdt(() -> alice.chat().contains("Me: just for you")));
        // bob is not viewing the private chat, so the message shows only as the count [1] on
        // alice's entry and not in his chat area.
        waitFor(() -> bob.entries().contains("🟢 alice [1]"));
        assertFalse(onEdt(() -> bob.chat().contains("just for you")));
        SwingUtilities.invokeAndWait(() -> bob.select("🟢 alice [1]"));
        assertTrue(onEdt(() -> bob.chat().contains("alice: just for you")));

        // A single key typed into the input field, without sending, is enough to produce the
        // typing notice on bob's side.
        SwingUtilities.invokeAndWait(() -> alice.field().dispatchEvent(new KeyEvent(alice.field(), KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'x')));
        waitFor(() -> bob.hasLabel("alice is typing..."));

        SwingUtilities.invokeAndWait(() -> bob.select("# Group Chat"));
        assertTrue(onEdt(() -> bob.hasLabel("🌐 Group Chat") && bob.chat().contains("alice: hello everyone")));
        // Once bob has read the private chat, the unread marker is gone, leaving just the group
        // entry and alice.
        assertEquals(List.of("# Group Chat", "🟢 alice"), onEdt(bob::entries));
    }

    /**
     * Runs the task on the event dispatch thread and blocks until its result is ready. An
     * exception thrown by the task comes back through get.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        return future.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 200 × 50 ms = 10 s, then asserts once more so that a timeout fails the
        // test.
        for (int i = 0; i < 200 && !onEdt(condition); i++) Thread.sleep(50);
        assertTrue(onEdt(condition));
    }

    /** One user's chat window, its parts found through the Swing component tree. */
    private static class Window {
        final JFrame frame;

        /**
         * Matches titles starting with "Chat App - ", the name and a space, so "alice" does not
         * also match a user such as "alice2". The last match wins, and frame stays null if none is
         * found.
         */
        Window(String username) {
            JFrame found = null;
            for (Frame frame : Frame.getFrames()) {
                if (frame.getTitle().startsWith("Chat App - " + username + " ")) found = (JFrame) frame;
            }
            frame = found;
        }

        <T extends Component> List<T> all(Class<T> type) {
            List<T> parts = new ArrayList<>();
            collect(frame.getContentPane(), type, parts);
            return parts;
        }

        /**
         * Depth-first walk: a matching container is added and then also searched, so results
         * follow the nesting order of the tree.
         */
        private static <T extends Component> void collect(Container parent, Class<T> type, List<T> parts) {
            for (Component child : parent.getComponents()) {
                if (type.isInstance(child)) parts.add(type.cast(child));
                if (child instanceof Container) collect((Container) child, type, parts);
            }
        }

        /**
         * field, chat and list each take the first component of their type, so each window is
         * expected to hold one text field, one text area and one list.
         */
        JTextField field() { return all(JTextField.class).get(0); }
        String chat() { return all(JTextArea.class).get(0).getText(); }

        boolean hasLabel(String text) {
            return all(JLabel.class).stream().anyMatch(label -> text.equals(label.getText()));
        }

        @SuppressWarnings("unchecked")
        JList<String> list() { return all(JList.class).get(0); }

        List<String> entries() {
            ListModel<String> model = list().getModel();
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) entries.add(model.getElementAt(i));
            return entries;
        }

        void select(String entry) {
            list().setSelectedValue(entry, true);
        }

        void send(String message) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                field().setText(message);
                // The Send button is found by its label, and get throws if no such button exists.
                all(JButton.class).stream().filter(b -> "Send".equals(b.getText())).findFirst().get().doClick();
            });
        }
    }
}
