package unnamed;

/**
 * Builds the buddy list request and the add-buddy and allow-buddy messages.
 */
public final class BuddyXmlBuilder {
    /**
     * The id is inserted verbatim without escaping, like the login id. The buddy is always asked on
     * the native network.
     */
    public static String buildAddBuddyRequest(final String id, final int requestId) {
        String xml = "<message>";
        xml += "<type>request</type>";
        xml += "<command>addBuddy</command>";
        xml += "<requestId>" + requestId + "</requestId>";
        xml += "<network>pelravik</network>";
        xml += "<id>" + id + "</id>";
        xml += "</message>";
        return xml;
    }

    /**
     * Acknowledges an addBuddyComplete with its requestId, whatever its response was.
     */
    public static String buildAddBuddyComplete(final String requestId) {
        String xml = "<message>";
        xml += "<type>response</type>";
        xml += "<command>addBuddyComplete</command>";
        xml += "<requestId>" + requestId + "</requestId>";
        xml += "<response>ok</response>";
        xml += "</message>";
        return xml;
    }

    public static String buildBuddyListRequest(final int requestId) {
        String xml = "<message>";
        xml += "<type>request</type>";
        xml += "<command>getBuddyList</command>";
        xml += "<requestId>" + requestId + "</requestId>";
        xml += "</message>";
        return xml;
    }

    /**
     * The first argument is the requestId of the server's allowBuddy request, not a name. A refusal
     * carries the reason "declined".
     */
    public static String buildAllowBuddyResponse(final String requestId, final boolean allow) {
        String xml = "<message>";
        xml += "<type>response</type>";
        xml += "<command>allowBuddy</command>";
        xml += "<requestId>" + requestId + "</requestId>";
        if (allow) {
            xml += "<response>ok</response>";
        } else {
            xml += "<response>denied</response>";
            xml += "<reason>declined</reason>";
        }
        xml += "</message>";
        return xml;
    }
}
