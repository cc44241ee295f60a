/**
 * A key/value storage backend. MemoryManager keeps its backends behind one CompositeStorage.
 */
public interface KeyValueStore {
    /**
     * Returns the value stored under key, or null.
     */
    Object get(String key);

    /**
     * Stores value under key. flags is a bit mask of the backends meant to keep the value; a
     * backend ignores a put whose flags do not name it. Returns whether the value was stored.
     */
    boolean put(String key, Object value, int flags);

    boolean contains(String key);

    void clear();

    void remove(String key);
}
