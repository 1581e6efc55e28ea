/*
 * Stand-in for JSR-75 javax.microedition.pim.PIM (MicroEmulator has no javax.microedition.pim), with the
 * members ContactReader calls. getInstance() gives standin.pim.FilePIM, a read-only phone book read from the
 * text file named by the system property pim.contacts.file (format at the top of FilePIM).
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new standin.pim.FilePIM();
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
