package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Parses XML response data returned from the application's webservice,
 * collecting the child elements of each message element as key/value pairs.
 */
public final class ResponseParser {

    public Vector keys = new Vector();
    public Vector values = new Vector();
    public String xml;

    /**
     * Creates a parser for the given XML. The session argument is not used.
     */
    public ResponseParser(String xmlData, SessionManager session) {
        xml = xmlData;
    }

    /**
     * Parses the XML content. Extracts all <message> nodes
     * and populates internal key/value tables.
     */
    public final void parse() {
        ParseEvent event = null;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            TokenReader tokenizer = new TokenReader(reader, 300); // chunked parsing

            event = tokenizer.nextEvent();

            // 8 = end of document, 64 = start tag
            while (event.type != 8) {
                if (event.type == 64) {
                    String tag = event.getTagName();

                    if (tag != null) {
                        if (tag.equals("message")) {
                            parseMessage(tokenizer);
                        }
                    }
                }

                event = tokenizer.nextEvent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses contents inside a <message> </message> block.
     * Populates key/value pairs found inside the message element.
     */
    private void parseMessage(TokenReader tokenizer) throws IOException {
        ParseEvent event = null;
        String currentKey = null;

        // Look ahead until closing </message> tag or end of document
        event = tokenizer.readEvent();

        // 8 = end of document, 16 = end tag, 64 = start tag, 128 = text
        while (event.type != 8) {
            currentKey = event.getTagName();
            int type = event.type;

            if (type == 16 && currentKey.equals("message")) {
                break;
            }

            tokenizer.nextEvent();

            if (type == 64) {
                event = tokenizer.nextEvent();

                if (event.type == 128) {
                    String textValue = event.text;
                    addKey(currentKey);
                    addValue(textValue);
                }
            }

            event = tokenizer.readEvent();
        }
    }

    /**
     * Retrieves the value associated with the given key.
     */
    public final String getValue(String key) {
        if (keys.size() == 0) {
            return " ";
        }

        String value = " ";
        int index = -1;

        for (int i = 0; i < keys.size(); ++i) {
            if (keys.elementAt(i).equals(key)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            value = (String) values.elementAt(index);
        }
        return value;
    }

    /** Adds a key to the internal list. */
    private void addKey(String key) {
        keys.addElement(key);
    }

    /** Adds a value to the internal list. */
    private void addValue(String val) {
        values.addElement(val);
    }
}
