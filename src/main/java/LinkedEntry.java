/**
 * Doubly linked node pairing a string key with an object value.
 */
public final class LinkedEntry {
    public String key;
    public Object value;
    public LinkedEntry prev;
    public LinkedEntry next;

    public LinkedEntry() {
        System.currentTimeMillis();
    }
}
