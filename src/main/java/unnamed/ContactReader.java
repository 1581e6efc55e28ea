/*
 * Collects contact display names from every PIM contact list on the device and looks up a
 * contact's phone numbers. The constructor gets the PIM, the names of all contact lists and opens
 * the default list read-only. collectValues then reopens `contacts` once per listed name and adds
 * distinct names to `values`. The `contacts` field is left holding the last list opened, and
 * getPhoneNumbers searches whichever list it holds, so calling collectValues first changes which
 * list is searched.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public final class ContactReader {
	
	private PIM pim = null;
	private ContactList contacts = null;
	/**
	 * Distinct names from all lists in the order first seen; null until collectValues runs.
	 */
	public Vector values = null;
	/**
	 * Null when the constructor failed before listing, and collectValues then adds nothing.
	 */
	private String[] listNames = null;
	
	/**
	 * Denied PIM access clears AppController.contactsAccessible; a PIMException leaves the list
	 * unopened.
	 */
	public ContactReader() {
		try {
			pim = PIM.getInstance();
			listNames = pim.listPIMLists(PIM.CONTACT_LIST);
			contacts = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		} catch (PIMException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			AppController.contactsAccessible = false;
		}
	}

	public final void collectValues() {
		Enumeration items = null;
		PIMItem item = null;

		// A new Vector on each call, so names from an earlier call do not carry over.
		values = new Vector();

		try {
			if (listNames != null) {
				for (int i = 0; i < listNames.length; i++) {
					try {
						if (contacts != null) {
							contacts.close();
						}
						contacts = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (contacts != null) {
						// FORMATTED_NAME is read only from lists that support both it and TEL;
						// other lists fall back to NAME, and a list supporting neither adds
						// nothing.
						if (!contacts.isSupportedField(Contact.FORMATTED_NAME) || !contacts.isSupportedField(Contact.TEL)) {
							if (contacts.isSupportedField(Contact.NAME)) {
								items = contacts.items();
								while (items.hasMoreElements()) {
									item = (Contact) items.nextElement();
									String name = null;
									if ((name = item.getString(Contact.NAME, 0)) != null) {
										// Drops names already present, so a contact found in two
										// lists appears once.
										if (!values.contains(name)) {
											values.addElement(name);
										}
									}
								}
							}
						} else {
							try {
								items = contacts.items();
							} catch (PIMException ex) {
								ex.printStackTrace();
							}
							while (items.hasMoreElements()) {
								item = (Contact) items.nextElement();
								String formattedName = item.getString( Contact.FORMATTED_NAME, 0);
								if (formattedName != null) {
									if (!values.contains( formattedName )) {
										values.addElement( formattedName );
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the phone numbers of the first contact matching name in any field. Returns an
	 * empty Vector when none matches, or null on any error.
	 */
	public final Vector getPhoneNumbers(String name) {
		try {
			Vector numbers = new Vector();
			Enumeration items = null;
			PIMItem item = null;
			try {
				// items(String) matches contacts with any field containing the text, only in the
				// list `contacts` currently holds.
				items = contacts.items( name );
			} catch (PIMException ex) {
				ex.printStackTrace();
			}
			if (items.hasMoreElements()) {
				item = (Contact) items.nextElement();
				item.getString(Contact.FORMATTED_NAME, 0);
				// A contact with no TEL values gives a count of 0 and an empty Vector.
				int size = item.countValues( Contact.TEL );
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						item.getAttributes(Contact.TEL, i);
						numbers.addElement(item.getString(Contact.TEL, i));
					}
				}
			}
			return numbers;
		} catch (Exception ex) {
			return null;
		}
	}
}
