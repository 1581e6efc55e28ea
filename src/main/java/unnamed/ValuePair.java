/*
 * Pairs a contact with its chat screen; it has no behavior.
 */
package unnamed;

public final class ValuePair{

    public ImContact contact;
    public ChatScreen chatScreen;

}
