/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMException (MicroEmulator has no javax.microedition.pim).
 * Only what ContactReader uses; the phone book is standin.pim.FilePIM.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
