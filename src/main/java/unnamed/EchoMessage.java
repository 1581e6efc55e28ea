/*
 * Builds a fixed XML response message acknowledging an echo command, with a constant request id
 * and an "ok" result.
 */
package unnamed;

 public final class EchoMessage {

    public static String buildEchoResponse() {
        String cmd = "<message>" + "<type>response</type>";
         cmd = cmd + "<command>echo</command>";
         cmd = cmd + "<requestId>4281</requestId>";
         cmd = cmd + "<response>ok</response>";
         cmd = cmd + "</message>";
         return cmd;
    }
}
