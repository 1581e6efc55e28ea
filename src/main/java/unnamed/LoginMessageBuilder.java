/*
 * Returns a login request message in which only id and requestId vary, while every other field is
 * a constant.
 */
package unnamed;

/**
 * Builds the XML login message used for the initial login request.
 */
public final class LoginMessageBuilder {
    public static String buildLoginMessage(final String id, final int requestId) {
        String xml = "<message>";
        xml += "<type>request</type>";
        xml += "<command>login</command>";
        // requestId is written in decimal, so 42 gives <requestId>42</requestId>, and id is
        // inserted verbatim.
        xml += "<requestId>" + requestId + "</requestId>";

        xml += "<network>pelravik</network>";
        xml += "<id>" + id + "</id>";

        xml += "<ipAddress>203.0.113.1</ipAddress>";
        xml += "<port>5112</port>";
        xml += "<version>" + "0.9.40" + "</version>";
        xml += "<loginfrom>mobilejava</loginfrom>";
        xml += "</message>";
        return xml;
    }
}
