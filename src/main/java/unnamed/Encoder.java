package unnamed;

/**
 * Builds the request that removes a buddy from the user's list.
 */
public final class Encoder {
    /**
     * The id is inserted verbatim. The request id is always 0, because no reply is expected.
     */
    public static String encode(final String id) {
        String xml = "<message>";
        xml += "<type>request</type>";
        xml += "<command>removeBuddy</command>";
        xml += "<requestId>0</requestId>";
        xml += "<id>" + id + "</id>";
        xml += "</message>";
        return xml;
    }
}
