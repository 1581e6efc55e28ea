/*
 * Stand-in for JSR-75 javax.microedition.pim.Contact (MicroEmulator has no javax.microedition.pim): the field
 * constants ContactReader uses, with their JSR-75 values.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
}
