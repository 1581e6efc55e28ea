package unnamed;

/**
 * A photo file found while browsing the phone's folders. label is the file URL, active is set when
 * the file was already uploaded, and type holds its last-modified time in decimal milliseconds.
 */
public final class BuddyInfo {
    public String label = null;
    public boolean active = false;
    public String type = null;
}
