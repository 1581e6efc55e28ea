/*
 * Builds an instant-message request as one XML string by plain concatenation. An outer message
 * holds the type, command, module, requestor, a recipient block chosen by domain, and a
 * store-and-forward flag. A nested message inside it holds the text and a session id taken from
 * the requestor. Each value supplied by the caller passes through escapeXml.
 */
package unnamed;

/**
 * Builds the instant message XML for the native network or an external network.
 */
public final class MessageXmlBuilder {
    /**
     * Domain "pelravik", in any case, uses the native recipient list. Any other domain becomes the
     * network of an external recipient. A null domain throws.
     */
    public static String buildInstantMessage(String requestor, String recipient, String message, String domain) {
        String msgXml = "<message>\n";
        msgXml += "<type>notice</type>\n";
        msgXml += "<command>instantMessage</command>\n";
        msgXml += "<module>IM</module>\n";
        msgXml += "<requestor>" + escapeXml(requestor) + "</requestor>\n";

        // add recipient
        if (domain.equalsIgnoreCase("pelravik")) {
            msgXml += "<recipients>";
            msgXml += "<recipient>" + escapeXml(recipient) + "</recipient>\n";
            msgXml += "</recipients>";
        } else {
            msgXml += "<external_recipients>\n";
            msgXml += "<external_recipient>";
            msgXml += "<name>" + escapeXml(recipient) + "</name>\n";
            msgXml += "<network>" + escapeXml(domain) + "</network>";
            msgXml += "</external_recipient>\n";
            msgXml += "</external_recipients>\n";
        }

        msgXml += "<storeAndForward>true</storeAndForward>\n";

        msgXml += "<message>\n";
        msgXml += "<type>notice</type>\n";
        msgXml += "<command>instantMessage</command>\n";
        msgXml += "<instantMessage>" + escapeXml(message) + "</instantMessage>\n";

        // Session id is the requestor plus "_30"; requestor "u1" gives "u1_30".
        msgXml += "<sessionID>" + escapeXml(requestor) + "_30</sessionID>\n";
        msgXml += "</message>\n";

        msgXml += "</message>\n";
        return msgXml;
    }

    /**
     * Replaces the five XML special characters with entities, so "a<b" becomes "a&lt;b". A null
     * input returns null, which the concatenation writes out as the text "null".
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
