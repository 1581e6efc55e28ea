/*
 * Stand-in for JSR-75 javax.microedition.pim.ContactList (MicroEmulator has no javax.microedition.pim).
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
