package unnamed;

/**
 * Builds the answer to the server's loginChallenge.
 */
public final class ChallengeResponseBuilder {
    /**
     * The hash is the Base64 SHA-1 that ChatSession has already computed; it and the challenge's
     * requestId are inserted verbatim.
     */
    public static String buildChallengeResponse(final String hash, final String requestId) {
        String xml = "<message>";
        xml += "<type>response</type>";
        xml += "<command>loginChallenge</command>";
        xml += "<requestId>" + requestId + "</requestId>";
        xml += "<response>" + hash + "</response>";
        xml += "</message>";
        return xml;
    }
}
