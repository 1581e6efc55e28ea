/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMItem (MicroEmulator has no javax.microedition.pim), with the
 * members ContactReader calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    String getString(int field, int index);

    int countValues(int field);

    int getAttributes(int field, int index);
}
