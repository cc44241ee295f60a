import java.util.Hashtable;

/**
 * The in-memory store behind MemoryManager (bit 0, value 1, of MemoryManager.FLAGS): cached page
 * states and other objects by key. It keeps at most MAX_ENTRIES values and drops the least
 * recently used one when a new key comes in. The entries form a doubly linked list of
 * LinkedEntry, newest first, and a Hashtable finds an entry by key.
 */
public final class PrimaryStore implements KeyValueStore {
    // The flag bit that names this store in put.
    private static final int FLAG = 1;
    private static final int MAX_ENTRIES = 10;

    private final Hashtable entries = new Hashtable();
    // Most recently used entry.
    private LinkedEntry head;
    // Least recently used entry, dropped first.
    private LinkedEntry tail;

    public PrimaryStore() {
    }

    public final synchronized Object get(String key) {
        if (key == null) {
            return null;
        }
        LinkedEntry entry = (LinkedEntry) entries.get(key);
        if (entry == null) {
            return null;
        }
        // A read makes the entry the newest.
        unlink(entry);
        linkFirst(entry);
        return entry.value;
    }

    public final synchronized boolean put(String key, Object value, int flags) {
        if (key == null || value == null || (flags & FLAG) == 0) {
            return false;
        }
        LinkedEntry entry = (LinkedEntry) entries.get(key);
        if (entry != null) {
            entry.value = value;
            unlink(entry);
            linkFirst(entry);
            return true;
        }
        // Room is made before the new value is linked in.
        while (entries.size() >= MAX_ENTRIES && tail != null) {
            LinkedEntry oldest = tail;
            unlink(oldest);
            entries.remove(oldest.key);
            oldest.value = null;
        }
        entry = new LinkedEntry();
        entry.key = key;
        entry.value = value;
        entries.put(key, entry);
        linkFirst(entry);
        return true;
    }

    public final synchronized boolean contains(String key) {
        return key != null && entries.containsKey(key);
    }

    public final synchronized void clear() {
        // Values are let go one by one so nothing stays reachable through a stale entry.
        LinkedEntry entry = head;
        while (entry != null) {
            LinkedEntry next = entry.next;
            entry.value = null;
            entry.prev = null;
            entry.next = null;
            entry = next;
        }
        head = null;
        tail = null;
        entries.clear();
    }

    public final synchronized void remove(String key) {
        if (key == null) {
            return;
        }
        LinkedEntry entry = (LinkedEntry) entries.remove(key);
        if (entry != null) {
            unlink(entry);
            entry.value = null;
        }
    }

    private void linkFirst(LinkedEntry entry) {
        entry.prev = null;
        entry.next = head;
        if (head != null) {
            head.prev = entry;
        }
        head = entry;
        if (tail == null) {
            tail = entry;
        }
    }

    private void unlink(LinkedEntry entry) {
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else if (head == entry) {
            head = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else if (tail == entry) {
            tail = entry.prev;
        }
        entry.prev = null;
        entry.next = null;
    }
}
