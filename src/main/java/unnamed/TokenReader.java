/*
 * Pulls XML events one at a time from a Reader, buffering the input in a char array that peekChar
 * refills. readEvent and nextEvent wrap parseEvent with a one-event lookahead. parseEvent
 * dispatches on the character after '<' to readText, readStartTag or readEndTag, or skips the
 * construct and loops. Start and end tags keep openTags and scopes in step. Each start tag pushes
 * the prefix map in effect before its own xmlns declarations, and its end (or the empty tag
 * itself) pops it back. A mismatched end tag or malformed markup throws ParseException carrying
 * the current line and column.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

/**
 * A small XML pull reader. Comments, processing instructions and doctypes are skipped, CDATA is
 * text, and entities are decoded. An empty tag gives a start and an end event. At the end of the
 * input it keeps returning the end-of-document event.
 */
public final class TokenReader {

    private Reader reader;
    /**
     * Holds the unread chars at position up to count; once count is reached, peekChar reads the
     * next chunk into it from index 0.
     */
    private char[] buffer;
    private int position = 0;
    private int count = 0;
    private boolean endOfInput = false;
    /**
     * Line starts at 1 and column at 0; readChar advances both, and error() reports them.
     */
    private int line = 1;
    private int column = 0;
    /**
     * Lookahead slot: repeated readEvent calls return this same object until nextEvent clears it.
     */
    private ParseEvent peeked = null;
    /**
     * End event of an empty tag, returned by the next parseEvent call before any more input is
     * read.
     */
    private ParseEvent pendingEnd = null;
    private Stack openTags = new Stack();
    // the prefix map in effect outside each open tag
    private Stack scopes = new Stack();
    /**
     * Prefix-to-namespace map for the current position; xmlns attributes extend it and end tags
     * restore it from scopes.
     */
    private ScopeMap prefixMap = ScopeMap.EMPTY_MAP;

    /**
     * The input is read in chunks of bufSize chars.
     */
    public TokenReader(Reader reader, int bufSize) {
        this.reader = reader;
        // A zero or negative size falls back to 128 chars.
        this.buffer = new char[bufSize > 0 ? bufSize : 128];
    }

    /**
     * Returns the next event without consuming it.
     */
    public final ParseEvent readEvent() throws IOException {
        if (peeked == null) {
            peeked = parseEvent();
        }
        return peeked;
    }

    /**
     * Returns the next event and consumes it.
     */
    public final ParseEvent nextEvent() throws IOException {
        ParseEvent event = readEvent();
        peeked = null;
        return event;
    }

    private ParseEvent parseEvent() throws IOException {
        // Checked first, so `<a/>` yields start then end back to back.
        if (pendingEnd != null) {
            ParseEvent event = pendingEnd;
            pendingEnd = null;
            return event;
        }
        while (true) {
            int c = peekChar();
            if (c == -1) {
                // A fresh event on each call at end of input, which is why the end-of-document
                // event keeps repeating.
                return new ParseEvent(8, null, null, null);
            }
            if (c != '<') {
                return readText();
            }
            readChar();
            c = peekChar();
            if (c == '/') {
                readChar();
                return readEndTag();
            } else if (c == '?') {
                // A processing instruction produces no event; the loop goes on to the next
                // construct.
                skipPast("?>");
            } else if (c == '!') {
                readChar();
                if (peekChar() == '[') {
                    expect("[CDATA[");
                    String text = skipPast("]]>");
                    // skipPast returns the text including the closing "]]>", so the last 3 chars
                    // are cut: `<![CDATA[a<b]]>` gives "a<b". CDATA is always type 128, even if
                    // blank.
                    return new ParseEvent(128, null, text.substring(0, text.length() - 3), null);
                } else if (peekChar() == '-') {
                    // expect consumes both dashes after "<!", and the comment is then skipped
                    // through "-->".
                    expect("--");
                    skipPast("-->");
                } else {
                    // Any other declaration, such as a doctype, is skipped up to the first '>'.
                    skipPast(">");
                }
            } else {
                return readStartTag();
            }
        }
    }

    private ParseEvent readText() throws IOException {
        StringBuffer sb = new StringBuffer();
        // Stays true only if every char read is whitespace and no entity appears: " \n " gives
        // 256, but "&#32;" gives 128.
        boolean blank = true;
        int c;
        while ((c = peekChar()) != '<' && c != -1) {
            if (c == '&') {
                readEntity(sb);
                blank = false;
            } else {
                readChar();
                sb.append((char) c);
                if (!isWhitespace(c)) {
                    blank = false;
                }
            }
        }
        return new ParseEvent(blank ? 256 : 128, null, sb.toString(), null);
    }

    private ParseEvent readStartTag() throws IOException {
        String name = readName();
        Vector names = new Vector();
        Vector values = new Vector();
        boolean empty = false;
        // Pushed before the attributes are read, so this tag's own xmlns declarations apply to it
        // and are undone when it closes.
        scopes.push(prefixMap);
        while (true) {
            skipWhitespace();
            int c = peekChar();
            if (c == -1) {
                throw error("unexpected end of input in <" + name + ">");
            }
            if (c == '>') {
                readChar();
                break;
            }
            if (c == '/') {
                readChar();
                expect(">");
                empty = true;
                break;
            }
            String attrName = readName();
            skipWhitespace();
            expect("=");
            skipWhitespace();
            int quote = readChar();
            // The closing quote must match the opening one, so a value in double quotes may
            // contain single quotes and the reverse.
            if (quote != '"' && quote != '\'') {
                throw error("quote expected");
            }
            StringBuffer value = new StringBuffer();
            while ((c = peekChar()) != quote) {
                if (c == -1) {
                    throw error("unexpected end of input in attribute value");
                }
                if (c == '&') {
                    readEntity(value);
                } else {
                    value.append((char) readChar());
                }
            }
            readChar();
            // Declarations change prefixMap at once, but prefixed names are only resolved in the
            // loop below, after all of the tag's declarations are known.
            if (attrName.equals("xmlns")) {
                prefixMap = new ScopeMap(prefixMap, "", value.toString());
            } else if (attrName.startsWith("xmlns:")) {
                prefixMap = new ScopeMap(prefixMap, attrName.substring(6), value.toString());
            }
            names.addElement(attrName);
            values.addElement(value.toString());
        }
        // Attribute prefixes are resolved once every declaration of this tag is known.
        Vector attributes = new Vector();
        for (int i = 0; i < names.size(); i++) {
            String attrName = (String) names.elementAt(i);
            String prefix = null;
            int colon = attrName.indexOf(':');
            // A name with no colon, or one starting with ':', keeps a null prefix and its full
            // name. Otherwise the prefix becomes the declared namespace, or stays the raw prefix
            // when none is declared. Tag names are never resolved.
            if (colon > 0) {
                prefix = prefixMap.lookup(attrName.substring(0, colon));
                if (prefix == null) {
                    prefix = attrName.substring(0, colon);
                }
                attrName = attrName.substring(colon + 1);
            }
            attributes.addElement(new XmlAttribute(prefix, attrName, (String) values.elementAt(i)));
        }
        // An empty tag is never pushed on openTags, and its scope is popped right away, so
        // matching of later end tags is unaffected.
        if (empty) {
            prefixMap = (ScopeMap) scopes.pop();
            pendingEnd = new ParseEvent(16, name, null, null);
        } else {
            openTags.push(name);
        }
        return new ParseEvent(64, name, null, attributes);
    }

    private ParseEvent readEndTag() throws IOException {
        String name = readName();
        skipWhitespace();
        expect(">");
        // The empty check comes first because peek on an empty Stack throws.
        if (openTags.empty() || !openTags.peek().equals(name)) {
            throw error("unexpected </" + name + ">");
        }
        openTags.pop();
        prefixMap = (ScopeMap) scopes.pop();
        return new ParseEvent(16, name, null, null);
    }

    /**
     * Decodes the five predefined entities and character references. An unknown or unterminated
     * reference is kept as written.
     */
    private void readEntity(StringBuffer sb) throws IOException {
        // Consumes the '&'.
        readChar();
        StringBuffer ref = new StringBuffer();
        int c;
        // The reference stops at any char that cannot be part of it. For "AT&T rocks", the space
        // ends "T" without ';', so "&T" is kept and the space stays unread for the caller.
        while ((c = peekChar()) != ';' && c != -1 && c != '<' && c != '&' && !isWhitespace(c)) {
            ref.append((char) readChar());
        }
        String name = ref.toString();
        if (c != ';') {
            sb.append('&').append(name);
            return;
        }
        readChar();
        if (name.equals("lt")) {
            sb.append('<');
        } else if (name.equals("gt")) {
            sb.append('>');
        } else if (name.equals("amp")) {
            sb.append('&');
        } else if (name.equals("quot")) {
            sb.append('"');
        } else if (name.equals("apos")) {
            sb.append('\'');
        } else if (name.startsWith("#")) {
            try {
                // "#x41" and "#65" both give 'A'.
                int code = name.startsWith("#x") || name.startsWith("#X")
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                // Code points past the 16-bit range become a surrogate pair: 0x1F600 minus 0x10000
                // is 0xF600, giving 0xD800+0x3D=0xD83D and 0xDC00+0x200=0xDE00.
                if (code >= 0x10000) {
                    code -= 0x10000;
                    sb.append((char) (0xD800 + (code >> 10)));
                    sb.append((char) (0xDC00 + (code & 0x3FF)));
                } else {
                    sb.append((char) code);
                }
            } catch (NumberFormatException e) {
                sb.append('&').append(name).append(';');
            }
        } else {
            sb.append('&').append(name).append(';');
        }
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        // A name ends at whitespace, '>', '/', '=' or end of input, so "< a>" or "</>" throws
        // "name expected".
        while ((c = peekChar()) != -1 && c != '>' && c != '/' && c != '=' && !isWhitespace(c)) {
            sb.append((char) readChar());
        }
        if (sb.length() == 0) {
            throw error("name expected");
        }
        return sb.toString();
    }

    private void expect(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (readChar() != s.charAt(i)) {
                throw error("'" + s + "' expected");
            }
        }
    }

    /**
     * Reads up to and including the end marker and returns everything read.
     */
    private String skipPast(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int c = readChar();
            if (c == -1) {
                throw error("'" + end + "' expected");
            }
            sb.append((char) c);
            // Comparing the last char first avoids building and scanning the string on most
            // iterations.
            if (c == end.charAt(end.length() - 1) && sb.toString().endsWith(end)) {
                return sb.toString();
            }
        }
    }

    private void skipWhitespace() throws IOException {
        while (isWhitespace(peekChar())) {
            readChar();
        }
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private int peekChar() throws IOException {
        if (position >= count) {
            if (endOfInput) {
                return -1;
            }
            // The reader is called only once the buffer is used up; a result of 0 or -1 marks the
            // input ended for good.
            count = reader.read(buffer, 0, buffer.length);
            position = 0;
            if (count <= 0) {
                count = 0;
                endOfInput = true;
                return -1;
            }
        }
        return buffer[position];
    }

    private int readChar() throws IOException {
        int c = peekChar();
        if (c != -1) {
            position++;
            if (c == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
        return c;
    }

    private ParseException error(String message) {
        // Reports the position of the char that was read last.
        return new ParseException(message, null, line, column);
    }
}
