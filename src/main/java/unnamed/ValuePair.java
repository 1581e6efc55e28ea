package unnamed;

public final class ValuePair{

    public ImContact primary;
    public ChatScreen secondary;

}
