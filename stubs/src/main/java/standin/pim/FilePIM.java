/*
 * Stand-in for the phone's phone book (JSR-75 PIM contact list), which MicroEmulator lacks. Read-only, one
 * list named "Contacts", read from the plain text file named by the system property pim.contacts.file
 * (no property or no file: an empty phone book). File format, UTF-8, one contact a line:
 *
 *     # comment lines and blank lines are skipped
 *     Name;number[;number...]
 *     Anna Berg;+4670123456;+46812345
 *
 * The name gives Contact.FORMATTED_NAME and Contact.NAME; each number gives one Contact.TEL value.
 */
package standin.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class FilePIM extends PIM {
    public static final String FILE_PROPERTY = "pim.contacts.file";
    private static final String LIST_NAME = "Contacts";

    public String[] listPIMLists(int pimListType) {
        checkType(pimListType);
        return pimListType == CONTACT_LIST ? new String[] { LIST_NAME } : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkType(pimListType);
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return new FileContactList(load());
    }

    private static void checkType(int type) {
        if (type != CONTACT_LIST && type != EVENT_LIST && type != TODO_LIST) {
            throw new IllegalArgumentException("list type " + type);
        }
    }

    private static Vector load() throws PIMException {
        Vector contacts = new Vector();
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null || !new java.io.File(file).exists()) {
            return contacts;
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";");
                Vector numbers = new Vector();
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].trim().length() > 0) {
                        numbers.addElement(parts[i].trim());
                    }
                }
                contacts.addElement(new FileContact(parts[0].trim(), numbers));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + file + ": " + e);
        }
        return contacts;
    }

    private static final class FileContactList implements ContactList {
        private final Vector contacts;
        private boolean closed;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public boolean isSupportedField(int field) {
            return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
        }

        public Enumeration items() throws PIMException {
            checkOpen();
            return ((Vector) contacts.clone()).elements();
        }

        public Enumeration items(String matchingValue) throws PIMException {
            if (matchingValue == null) {
                throw new NullPointerException("matchingValue");
            }
            checkOpen();
            String m = matchingValue.toLowerCase();
            Vector found = new Vector();
            for (int i = 0; i < contacts.size(); i++) {
                FileContact c = (FileContact) contacts.elementAt(i);
                if (c.matches(m)) {
                    found.addElement(c);
                }
            }
            return found.elements();
        }

        public void close() throws PIMException {
            checkOpen();
            closed = true;
        }

        private void checkOpen() throws PIMException {
            if (closed) {
                throw new PIMException("list closed");
            }
        }
    }

    private static final class FileContact implements Contact {
        private final String name;
        private final Vector numbers;

        FileContact(String name, Vector numbers) {
            this.name = name;
            this.numbers = numbers;
        }

        boolean matches(String lower) {
            if (name.toLowerCase().indexOf(lower) >= 0) {
                return true;
            }
            for (int i = 0; i < numbers.size(); i++) {
                if (((String) numbers.elementAt(i)).toLowerCase().indexOf(lower) >= 0) {
                    return true;
                }
            }
            return false;
        }

        public String getString(int field, int index) {
            // NAME is answered here with the whole name line, as one string. In JSR-75, NAME is a
            // string-array field that is read with getStringArray, and getString rejects it.
            // FORMATTED_NAME and NAME also always count one value in this stub, even when the name
            // is empty.
            if (field == FORMATTED_NAME || field == NAME) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException("index " + index);
                }
                return name;
            }
            if (field == TEL) {
                return (String) numbers.elementAt(index);
            }
            // A field outside the three supported ones always gives IllegalArgumentException in
            // this stub. JSR-75 throws UnsupportedFieldException for a valid contact field that
            // the list does not support, such as EMAIL.
            throw new IllegalArgumentException("field " + field);
        }

        public int countValues(int field) {
            if (field == FORMATTED_NAME || field == NAME) {
                return 1;
            }
            if (field == TEL) {
                return numbers.size();
            }
            // As in getString, an unsupported but valid field gives IllegalArgumentException here,
            // where JSR-75 gives UnsupportedFieldException.
            throw new IllegalArgumentException("field " + field);
        }

        public int getAttributes(int field, int index) {
            countValues(field);
            return ATTR_NONE;
        }
    }
}
