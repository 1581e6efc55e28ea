package unnamed;

import java.util.Vector;

/**
 * One event of TokenReader. Types: 8 end of document, 16 end tag, 64 start tag, 128 text,
 * 256 whitespace-only text.
 */
public final class ParseEvent {

    public int type;
    public String text;
    // XmlAttribute entries of a start tag; null for other events
    public Vector attributes;
    private String name;

    public ParseEvent(int type, String name, String text, Vector attributes) {
        this.type = type;
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    /**
     * The tag name as written, for start and end tags; null for every other event.
     */
    public final String getTagName() {
        return name;
    }
}
