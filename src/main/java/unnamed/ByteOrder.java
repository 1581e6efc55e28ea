/*
 * Two stateless constant instances that differ only by identity.
 */
package unnamed;

 public final class ByteOrder {

    public static final ByteOrder PUBLIC  = new ByteOrder();
    public static final ByteOrder PRIVATE = new ByteOrder();
}
