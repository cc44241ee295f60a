/**
 * Shared in-memory key/value storage, backed by the store backends enabled in FLAGS.
 */
public final class MemoryManager {

    public static final int FLAGS;

    private static MemoryManager instance = null;

    private static KeyValueStore store;

    // Bit 0 enables the primary store; bits 1 and 2 are counted when sizing the store array.
    static {
        FLAGS = 1;
    }

    // The names Cache, CacheClearer and PageLoader2 use: defaultCacheType is the store flags a
    // put goes to; clear() is clearAll(), collect() is clearIfEnabled() and releaseMemory() is
    // clearAllCaches().
    public static final int defaultCacheType = FLAGS;

    public static void clear() {
        clearAll();
    }

    public static void collect() {
        clearIfEnabled();
    }

    public final void releaseMemory() {
        clearAllCaches();
    }

    public static MemoryManager getInstance() {
        if (instance == null) {
            instance = new MemoryManager();
        }
        return instance;
    }

    private MemoryManager() {
        // The array is sized from bits 0 to 2, but only slot 0 is filled. With FLAGS = 1 it holds
        // exactly one entry, the primary store.
        int storeCount = 0;
        if (isFirstEnabled()) storeCount++;
        if ((FLAGS & 2) == 2) storeCount++;
        if ((FLAGS & 4) == 4) storeCount++;

        KeyValueStore[] stores = new KeyValueStore[storeCount];
        if (isFirstEnabled()) stores[0] = new PrimaryStore();

        store = new CompositeStorage(stores);
    }

    private static boolean isFirstEnabled() {
        return (FLAGS & 1) == 1;
    }

    public final synchronized void put(String key, Object value, int flags) {
        store.put(key, value, flags);
    }

    public static Object get(String key) {
        return store.get(key);
    }

    public static void remove(String key) {
        // The key is the one put stored under, as get and contains take it.
        store.remove(key);
    }

    public static void clearAll() {
        // Unlike clearIfEnabled, this clears without checking whether storage is enabled.
        store.clear();
        System.gc();
    }

    public static void clearIfEnabled() {
        if (Utils.isStorageEnabled()) {
            store.clear();
        }
    }

    public final synchronized void clearAllCaches() {
        if (Utils.isStorageEnabled()) {
            store.clear();
            Cache.getInstance();
            Cache.trimOpenDocuments();
        }
        System.gc();
    }

    public final synchronized void clearCachesOnly() {
        if (Utils.isStorageEnabled()) {
            store.clear();
            Cache.getInstance();
            Cache.clearAll();
        }
    }

    public final synchronized boolean contains(String key) {
        return store.contains(key);
    }
}
