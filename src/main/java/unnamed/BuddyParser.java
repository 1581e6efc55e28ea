package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the getBuddyList reply and adds each buddy to the session's buddy list.
 */
public final class BuddyParser {

    public String xml;
    public ChatSession session;

    public BuddyParser(String xmlData, ChatSession s) {
        xml = xmlData;
        session = s;
    }

    /**
     * Each buddy element adds one contact from its id, network and online children, in any order.
     * A missing network means "pelravik"; online is "true" or "online". A buddy without an id is
     * skipped. A parse error ends the walk, and the buddies read before it stay added.
     */
    public final void parse() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            TokenReader tokenizer = new TokenReader(new InputStreamReader(stream, "UTF-8"), 300);
            boolean inBuddy = false;
            String id = null;
            String network = null;
            String online = null;

            ParseEvent event = tokenizer.nextEvent();

            // 8 = end of document, 16 = end tag, 64 = start tag, 128 = text
            while (event.type != 8) {
                String tag = event.getTagName();
                if (event.type == 64 && tag.equals("buddy")) {
                    inBuddy = true;
                    id = null;
                    network = null;
                    online = null;
                } else if (event.type == 64 && inBuddy) {
                    if (tokenizer.readEvent().type == 128) {
                        String value = tokenizer.nextEvent().text.trim();
                        if (tag.equals("id")) {
                            id = value;
                        } else if (tag.equals("network")) {
                            network = value;
                        } else if (tag.equals("online")) {
                            online = value;
                        }
                    }
                } else if (event.type == 16 && tag.equals("buddy")) {
                    inBuddy = false;
                    if (id != null && id.length() > 0) {
                        ImContact contact = new ImContact(id, network != null ? network : "pelravik");
                        contact.online = "true".equals(online) || "online".equals(online);
                        session.addContact(contact);
                    }
                }

                event = tokenizer.nextEvent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
