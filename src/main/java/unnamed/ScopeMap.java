/*
 * Keeps key/value entries in a chain linked through parent; lookup returns the nearest matching
 * entry's value, so a child entry shadows its ancestors.
 */
package unnamed;

public final class ScopeMap {
    public static final ScopeMap EMPTY_MAP = new ScopeMap(null, "", "");

    public String key;
    public String value;
    public ScopeMap parent;

    public ScopeMap(ScopeMap parent, String key, String value) {
        this.parent = parent;
        this.key = key;
        this.value = value;
    }

    // walks this entry and its parents for the given key
    public final String lookup(String key) {
        // Returns null when no entry matches; a null key throws on equals.
        ScopeMap map = this;

        do {
            if (key.equals(map.key))
                return map.value;

            map = map.parent;
        } while (map != null);

        return null;
    }

}
