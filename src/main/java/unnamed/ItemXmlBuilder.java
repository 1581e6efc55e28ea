/*
 * Builds one XML string holding the item id and one destination element for each entry of
 * destinations, and every entry gets the same user id and public flag from AppController.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds the XML message that lists the destinations of an item.
 */
public final class ItemXmlBuilder {
    public static String buildItemXml(final String itemId, final Vector destinations) {
        String xml = "<xml>";
        xml += "<itemid>" + itemId + "</itemid>";
        xml += "<destinations>";
        // An empty vector gives an empty destinations element; all values are inserted verbatim,
        // without XML escaping.
        for (int i = 0; i < destinations.size(); ++i) {
            xml += "<destination>";
            xml += "<DID>" + destinations.elementAt(i).toString() + "</DID>";
            xml += "<UID>" + AppController.userId + "</UID>";
            xml += "<isPublic>";
            // Writes 1 when AppController.usePublicUpload is set, otherwise 0.
            if (AppController.usePublicUpload) {
                xml += "1";
            } else {
                xml += "0";
            }
            xml += "</isPublic>";
            xml += "</destination>";
        }
        xml += "</destinations>";
        xml += "</xml>";
        return xml;
    }
}
