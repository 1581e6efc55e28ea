package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens the chat server socket. The address comes from the JAD attribute Chat-Address, e.g.
 * "socket://localhost:5222"; the code holds no chat address of its own.
 */
public final class ConnectionFactory {

    private static String lastError = null;

    /**
     * Returns null when the attribute is missing or the socket cannot be opened; getLastError
     * then tells why.
     */
    public static SocketConnection openConnection() {
        lastError = null;
        try {
            String address = AppController.midlet.getAppProperty("Chat-Address");
            if (address == null || address.trim().length() == 0) {
                lastError = "no Chat-Address";
                return null;
            }
            return (SocketConnection) Connector.open(address.trim(), Connector.READ_WRITE, true);
        } catch (Exception e) {
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    /**
     * Returns the text of "str_con_ok" when the last attempt did not fail, else its reason; never
     * null.
     */
    public static String getLastError() {
        if (lastError == null) {
            return Localizer.getString("str_con_ok");
        }
        return lastError;
    }
}
