/*
 * Abstracts one connected chat client: its name, outbound delivery, and closing.
 */
package server;

public interface ChatSession {
    String getUsername();
    void setUsername(String username);
    void sendMessage(String message);
    void close();
    boolean isOpen();
}
