/*
 * Returns a fixed XML notice message that carries the logout command and is the same on every
 * call.
 */
package unnamed;

public final class LogoutMessage {
  public static String buildLogoutMessage() {
    String logoutMessage;
    logoutMessage = "<message>";
    logoutMessage += "<type>notice</type>";
    logoutMessage += "<command>logout</command>";
    logoutMessage += "</message>";
    
    return logoutMessage;
  }
}
