/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMList (MicroEmulator has no javax.microedition.pim), with the
 * members ContactReader calls. Implemented by standin.pim.FilePIM.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    /** Items with a string field containing matchingValue (case-insensitive). */
    Enumeration items(String matchingValue) throws PIMException;

    void close() throws PIMException;
}
