import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Cache for page icons, kept in memory and in two RecordStores:
 * - "icon" (indexStore): index records mapping url -> dataId
 * - "icon_data" (dataStore): raw image bytes
 *
 * The in-memory index is a byte array (slots[]) plus a String array (keys[])
 * using open addressing with linear probing.
 *
 * lock guards slot/key mutations and the replacement of the images table.
 */
public final class ImageCache implements Runnable {

    // RMS record stores
    private static RecordStore indexStore;
    /**
     * The index store holds one record per cached host (a UTF URL plus a 4-byte data record ID);
     * the data store holds the image bytes, which several index records may share.
     */
    private static RecordStore dataStore;
    private static boolean opened = false;

    // In-memory slot index: 1 byte flag + 4 bytes urlHash + 4 bytes recordId + 4 bytes dataId = 13 bytes per entry
    private static short capacity = 50;
    /**
     * Slot n starts at byte n*13. Byte 0 is the flag (1 occupied, 0 free), bytes 1-4 the URL hash,
     * bytes 5-8 the index record ID and bytes 9-12 the data record ID, all big-endian. keys[n]
     * holds the URL for slot n.
     */
    private static byte[] slots = new byte[13 * capacity];
    private static String[] keys = new String[capacity];
    /**
     * Counts slots filled by putSlot and is compared against capacity to decide when to grow.
     */
    private static short count = 0;

    // In-memory image cache: normalized URL -> Image
    private static Hashtable images = new Hashtable();

    // Default placeholder icon
    private static Image placeholder = null;

    // Lock for slot/key mutations and images table
    private static Object lock = new Object();

    // Background cleanup thread
    private static Thread worker = null;

    // Instance state for the background cleanup task
    private boolean pruneRecords;

    /**
     * Each instance carries the settings of one cleanup run, and only startCleanup creates one.
     */
    private ImageCache(boolean pruneRecords) {
        this.pruneRecords = pruneRecords;
    }

    // -----------------------------------------------------------------------
    // Built-in icon seeds
    // -----------------------------------------------------------------------

    /**
     * Loads built-in icon images from resources into the in-memory cache.
     * Subsequent calls are no-ops.
     */
    public static void loadBuiltinIcons() {
        // placeholder doubles as the loaded marker, so a null placeholder makes the next call load
        // everything again.
        if (placeholder != null) return; // already loaded

        placeholder = Utils.loadImage("i");
        Hashtable ht = Utils.loadImages(new String[]{
            "cu", "dx", "cw", "e", "ey", "co", "ez", "ct"
        });
        // These entries exist only in images, not in the index, so a cleanup run drops any of them
        // that no bookmark or history entry references.
        images.put("3g.sina.com.cn", ht.get("cu"));
        images.put("wap.taobao.com", ht.get("dx"));
        images.put("wap.sohu.com", ht.get("cw"));
        images.put("3g.163.com", ht.get("e"));
        images.put("wapp.baidu.com", ht.get("ey"));
        images.put("3g.renren.com", ht.get("co"));
        images.put("wap.qidian.com", ht.get("ez"));
        images.put("shequ.10086.cn", ht.get("ct"));
    }

    // -----------------------------------------------------------------------
    // RMS lifecycle
    // -----------------------------------------------------------------------

    /**
     * Returns true if the RecordStores are currently open.
     */
    public static boolean isOpened() {
        return opened;
    }

    /**
     * Closes any existing stores and opens both RecordStores,
     * creating them if necessary.
     */
    private static void openStores() {
        // Close existing stores first
        if (indexStore != null) {
            // Both handles are closed before reopening so that a repeated open does not leave the
            // old stores open.
            Utils.closeStore(indexStore);
            Utils.closeStore(dataStore);
        }
        try {
            indexStore = RecordStore.openRecordStore("icon", true);
            dataStore = RecordStore.openRecordStore("icon_data", true);
            // Set only after both stores open. If either open throws, opened stays false and the
            // next I/O call tries again.
            opened = true;
        } catch (Exception e) {
            // Stores unavailable
        }
    }

    /**
     * Closes both RecordStores and marks the cache as closed.
     */
    public static void closeStores() {
        Utils.closeStore(indexStore);
        Utils.closeStore(dataStore);
        // With opened false, the next read, write or delete reopens both stores first.
        opened = false;
    }

    // -----------------------------------------------------------------------
    // Index loading
    // -----------------------------------------------------------------------

    /**
     * Reads all records from the index RecordStore and populates in-memory slots.
     * Each index record contains: UTF string URL + int dataId.
     * Opens the stores first if needed.
     */
    public static void loadIndex() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // Any failure stops loading at that record, and slots added before it stay.
        try {
            if (!opened) openStores();
            // Entries are added on top of whatever slots already exist; the in-memory index is not
            // cleared first.
            RecordEnumeration re = indexStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] data = indexStore.getRecord(id);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // The record format matches writeRecord: a UTF URL followed by a 4-byte data
                // record ID.
                String url = dis.readUTF();
                int dataId = dis.readInt();
                putSlot(url, id, dataId);
                bais.close();
                dis.close();
            }
            re.destroy();
        } catch (Exception e) {
            // Index load failed
        }
    }

    // -----------------------------------------------------------------------
    // Image data I/O
    // -----------------------------------------------------------------------

    /**
     * Reads an image data record by its RMS record ID.
     *
     * @param dataId RMS record ID in the data store (1-based)
     * @return raw image bytes, or null on failure
     */
    private static byte[] readRecord(int dataId) {
        try {
            if (!opened) openStores();
            // An unknown or deleted ID throws and yields null, which getImage turns into the
            // placeholder.
            return dataStore.getRecord(dataId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes an index record linking url -> dataId. If dataId is -1,
     * the image bytes are first added to the data store as a new record.
     *
     * @param url      normalized URL for the index entry
     * @param pngBytes raw image data, used when dataId is -1
     * @param dataId   existing data record ID, or -1 for new data
     * @return int[] { newIndexRecordId, dataId }, or null on failure
     */
    private static int[] writeRecord(String url, byte[] pngBytes, int dataId) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            if (!opened) openStores();

            // Write data record if there is no existing ID
            if (dataId == -1) {
                // The data record is added before the index record. If the index write then fails,
                // no slot references this data record, and the purge pass of a cleanup run deletes
                // it.
                dataId = dataStore.addRecord(pngBytes, 0, pngBytes.length);
            }

            // Write index record: url -> dataId
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(url);
            dos.writeInt(dataId);
            byte[] indexBytes = baos.toByteArray();
            // The returned IDs feed putSlot so that memory and RMS describe the same entry.
            int indexId = indexStore.addRecord(indexBytes, 0, indexBytes.length);
            return new int[]{indexId, dataId};
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeQuietly(baos);
            Utils.closeQuietly(dos);
        }
    }

    /**
     * Deletes an index record from the index store.
     *
     * @param recordId RMS record ID in the index store
     * @return true on success
     */
    private static boolean deleteIndexRecord(int recordId) {
        try {
            if (!opened) openStores();
            indexStore.deleteRecord(recordId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes a data record from the data store.
     *
     * @param recordId RMS record ID in the data store
     * @return true on success
     */
    private static boolean deleteDataRecord(int recordId) {
        try {
            if (!opened) openStores();
            dataStore.deleteRecord(recordId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Slot management (in-memory index)
    // -----------------------------------------------------------------------

    /**
     * Finds the slot index matching the given URL via hash comparison.
     *
     * @param url URL to search for
     * @return slot index (0-based), or -1 if not found
     */
    private static int findSlot(String url) {
        if (url == null) return -1;

        // h - hash code stored in the slot for matching
        int h = url.hashCode();

        // n - starting slot based on hash mod capacity
        int n = (h < 0 ? -h : h) % capacity;
        // The scan starts at the hash position and wraps once over the whole table. It does not
        // stop at free slots, so entries stay findable after growth or after cleanup clears their
        // flags.
        int origin = n;
        int i = n;
        int offset = n * 13;

        do {
            byte flag = slots[offset];
            if (flag == 1) {
                int match = readSlotInt(slots, offset + 1);
                // The stored hash is a cheap pre-check, and equals on keys[i] settles the match.
                if (h == match && url.equals(keys[i])) {
                    return i;
                }
            }
            offset += 13;
            i++;
            if (i >= capacity) {
                i = 0;
                offset = 0;
            }
        } while (i != origin);

        return -1;
    }

    /**
     * Looks up the data record ID for a URL from the in-memory index.
     *
     * @param url URL to look up (should be normalized)
     * @return data record ID, or -1 if not found
     */
    public static int getDataId(String url) {
        if (url == null) return -1;
        int slot = findSlot(url);
        if (slot != -1) {
            // Offset 9 within a slot is the data record ID.
            return readSlotInt(slots, slot * 13 + 9);
        }
        return -1;
    }

    /**
     * Reads a 32-bit big-endian integer from a byte array.
     */
    private static int readSlotInt(byte[] buf, int off) {
        // The top byte is left unmasked because its sign ends up in bit 31 anyway. The lower bytes
        // are masked to stop sign extension.
        return (buf[off] << 24) + ((buf[off + 1] & 0xff) << 16) +
               ((buf[off + 2] & 0xff) << 8) + (buf[off + 3] & 0xff);
    }

    /**
     * Writes a 32-bit big-endian integer to a byte array.
     */
    private static void writeSlotInt(byte[] buf, int off, int val) {
        // The cast to byte keeps only the low 8 bits, so the sign-propagating shift of the top
        // byte does no harm.
        buf[off] = (byte) ((val & 0xff000000) >> 24);
        buf[off + 1] = (byte) ((val & 0x00ff0000) >>> 16);
        buf[off + 2] = (byte) ((val & 0x0000ff00) >>> 8);
        buf[off + 3] = (byte) (val & 0x000000ff);
    }

    /**
     * Adds a new slot entry, growing arrays if capacity is exceeded.
     * Uses linear probing for collision resolution.
     */
    private static void putSlot(String url, int recordId, int dataId) {
        // Grow if full
        if (count >= capacity) {
            // Grows by 10 slots and copies entries to the same positions without rehashing;
            // findSlot's full scan still finds them.
            byte[] newSlots = new byte[(capacity + 10) * 13];
            String[] newKeys = new String[capacity + 10];
            System.arraycopy(slots, 0, newSlots, 0, capacity * 13);
            System.arraycopy(keys, 0, newKeys, 0, capacity);
            slots = newSlots;
            keys = newKeys;
            capacity += 10;
        }

        // Find empty slot via linear probing
        int h = url.hashCode();
        if (h < 0) h = -h;
        // Example: a hash of 123 with a capacity of 50 gives start slot 23.
        int n = h % capacity;
        int origin = n;
        int i = n;
        int offset = n * 13;
        int slot = -1;

        do {
            // A flag of 0 means free, so slots cleared by cleanup are reused here.
            if (slots[offset] == 0) {
                slot = i;
                break;
            }
            i++;
            offset += 13;
            if (i >= capacity) {
                i = 0;
                offset = 0;
            }
        } while (i != origin);

        // If probing found no free slot, nothing is written and count is unchanged.
        if (slot >= 0 && slot < capacity) {
            int slotOffset = slot * 13;
            slots[slotOffset] = 1;
            writeSlotInt(slots, slotOffset + 1, url.hashCode());
            writeSlotInt(slots, slotOffset + 5, recordId);
            writeSlotInt(slots, slotOffset + 9, dataId);
            keys[slot] = url;
            count++;
        }
    }

    // -----------------------------------------------------------------------
    // Image retrieval
    // -----------------------------------------------------------------------

    /**
     * getImage under the name BookmarkManager uses for a bookmark's icon.
     */
    public static Image getImage2(String url) {
        return getImage(url);
    }

    /**
     * Gets an Image for the given URL, checking memory then disk.
     *
     * Lookup order:
     * 1. In-memory images table (fast path)
     * 2. Index lookup for the dataId; reuse an image already loaded for the
     *    same dataId, else read it from dataStore
     * 3. Falls back to placeholder icon
     *
     * @param url URL to look up (can be raw or pre-normalized)
     * @return Image, placeholder if not found, or null if url is null
     */
    public static Image getImage(String url) {
        if (url == null) return null;
        String key = normalizeUrl(url);
        if (key == null) return placeholder;

        // 1. Check in-memory cache
        if (images.containsKey(key)) {
            return (Image) images.get(key);
        }

        // 2. Check index for dataId, read from disk
        int dataId = getDataId(key);
        if (dataId != -1) {
            // Find an image already loaded for the same dataId
            int slot = -1;
            int offset = 0;
            for (int i = 0; i < capacity; i++) {
                // Several URLs can share one data record through cacheImage with an existing
                // dataId, so an image already decoded for another URL is reused instead of being
                // decoded again.
                if (slots[offset] == 1 && dataId == readSlotInt(slots, offset + 9)) {
                    if (images.containsKey(keys[i])) {
                        slot = i;
                        break;
                    }
                }
                offset += 13;
            }

            Image img = null;
            if (slot != -1) {
                img = (Image) images.get(keys[slot]);
            }

            if (img == null) {
                // Read raw image bytes from data store and decode
                byte[] data = readRecord(dataId);
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                }
            }

            if (img != null) {
                // Storing under key lets the next call take the fast path.
                images.put(key, img);
                return img;
            }
        }

        return placeholder;
    }

    /**
     * Stores an image in memory and saves it to disk if not yet indexed.
     *
     * Does nothing if the URL is already in the in-memory images table.
     *
     * @param url         URL to cache
     * @param pngData     raw image bytes
     * @param dataId      existing data record ID, or -1 to write new data
     * @param fallbackUrl key of an already cached image to reuse when dataId > 0, or null
     */
    public static void cacheImage(String url, byte[] pngData, int dataId, String fallbackUrl) {
        System.currentTimeMillis();
        if (url == null || pngData == null) {
            return;
        }

        String key = normalizeUrl(url);
        // Keys are hosts, so every page of one host shares a single icon.
        if (key == null) return;

        // Holding lock keeps this write from interleaving with a cleanup run's slot eviction and
        // table swap.
        synchronized (lock) {
            // Already cached?
            if (images.containsKey(key)) {
                // The first image stored for a host wins, and later calls do not replace it.
                return;
            }

            // Image to cache in memory
            Image img = null;
            // Try fallback first
            if (dataId > 0 && fallbackUrl != null) {
                // pngData must still be non-null even when this reuse succeeds, because of the
                // early return above.
                img = (Image) images.get(fallbackUrl);
            }
            if (img == null) {
                img = Image.createImage(pngData, 0, pngData.length);
            }
            // The image stays cached in memory even if the disk write below fails.
            images.put(key, img);

            // Write to disk only if not already indexed
            int slot = findSlot(key);
            // Skipping keys that are already indexed avoids a second index record for the same
            // host.
            if (slot == -1) {
                int[] result = writeRecord(key, pngData, dataId);
                if (result != null) {
                    putSlot(key, result[0], result[1]);
                }
            }
        }
    }

    /**
     * Normalizes a URL to the key used for cache lookups: the host part
     * parsed from the trimmed URL.
     *
     * @param url raw URL
     * @return normalized URL, or null if url is null or parsing fails
     */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        try {
            url = url.trim();
            Cookies ck = new Cookies(url);
            // The key is only the host as parsed by Cookies, so path and query are dropped.
            return ck.host;
        } catch (Exception e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Background cleanup
    // -----------------------------------------------------------------------

    /**
     * Starts the background cleanup thread unless one is still running.
     *
     * Marks all cached URLs referenced by bookmarks or history as "keep",
     * then evicts index entries not marked. If purgeOrphanedData is true,
     * also removes data records no longer referenced by any index entry.
     *
     * @param purgeOrphanedData true to also delete orphaned data records
     */
    public static void startCleanup(boolean purgeOrphanedData) {
        // Restart only if the previous cleanup finished
        if (worker == null || !worker.isAlive()) {
            // A call made while the previous worker is alive does nothing, and its purge flag is
            // ignored.
            worker = new Thread(new ImageCache(purgeOrphanedData));
            worker.start();
        }
    }

    /**
     * Background cleanup task. Runs on a separate thread started by
     * startCleanup(). Collects image URLs from bookmarks and history,
     * builds an in-memory image cache of referenced entries, then
     * evicts index slots not marked "in use". When purgeOrphanedData
     * is set, also removes orphaned records from the data store.
     */
    public final void run() {
        boolean purgeOrphanedData = pruneRecords;

        System.currentTimeMillis();

        // Marking, eviction and the table swap all happen under lock, so cacheImage cannot add
        // entries halfway through.
        synchronized (lock) {
            // images2 - new in-memory cache holding only still-referenced URLs
            Hashtable images2 = new Hashtable();

            // keep - slots that must be retained
            int sz = capacity;
            // keep is indexed by slot number and sized to the capacity seen when the locked
            // section began.
            boolean[] keep = new boolean[capacity];

            // Mark URLs referenced by bookmarks
            TreeNode root = BookmarkManager.rootBookmark;
            int rootCount = root.childCount();
            for (int gi = 0; gi < rootCount; gi++) {
                TreeNode g = root.getChild(gi);
                // Top-level nodes with isDir contribute their own path, and other top-level nodes
                // contribute each child's path. Deeper levels are not visited.
                if (g.isDir) {
                    checkPath(normalizeUrl(g.path), keep, images2);
                } else {
                    int si = g.childCount();
                    for (int j = 0; j < si; j++) {
                        checkPath(normalizeUrl(g.getChild(j).path), keep, images2);
                    }
                }
            }

            // Mark URLs referenced by history
            Vector items = HistoryStore.getInstance().getHistoryList();
            int hCount = items.size();
            for (int k = 0; k < hCount; k++) {
                BookmarkItem b = (BookmarkItem) items.elementAt(k);
                checkPath(normalizeUrl(b.path), keep, images2);
            }

            // Evict unreferenced index slots
            int offset = 0;
            for (int i = 0; i < sz; i++) {
                if (!keep[i]) {
                    byte flag = slots[offset];
                    if (flag == 1) {
                        int recordId = readSlotInt(slots, offset + 5);
                        // The flag is cleared only when the RMS delete succeeds, so a failed
                        // delete leaves the slot in memory.
                        if (deleteIndexRecord(recordId)) {
                            slots[offset] = 0;
                        }
                    }
                }
                offset += 13;
            }

            // Replace old in-memory image cache with only referenced entries
            images.clear();
            // Hosts no bookmark or history entry references drop out of memory, including the
            // built-in icons.
            images = images2;
        }

        // Purge mode: also delete orphaned data records
        if (purgeOrphanedData) {
            try {
                // Runs under lock. Data records that no occupied slot points to are
                // deleted, including the data of slots just evicted.
                synchronized (lock) {
                    RecordEnumeration re = dataStore.enumerateRecords(null, null, false);
                    while (re.hasNextElement()) {
                        int recId = re.nextRecordId();
                        if (!hasDataId(recId)) {
                            deleteDataRecord(recId);
                        }
                    }
                    re.destroy();
                }
            } catch (Exception e) {}
        }

        // Cleared so that the next startCleanup creates a fresh worker.
        worker = null;
    }

    /**
     * Marks a URL as still-referenced during cleanup.
     * Copies the in-memory image to the new cache and marks the slot in keep[].
     */
    private static void checkPath(String url, boolean[] keep, Hashtable images2) {
        if (url != null) {
            // An entry already copied is not overwritten when several bookmarks share a host.
            if (!images2.containsKey(url) && images.containsKey(url)) {
                images2.put(url, images.get(url));
            }
            int slot = findSlot(url);
            if (slot != -1) {
                keep[slot] = true;
            }
        }
    }

    /**
     * Checks if any index entry references the given dataId.
     *
     * @param dataId data record ID to search for
     * @return true if the dataId is referenced by an index entry
     */
    private static boolean hasDataId(int dataId) {
        int offset = 0;
        for (int i = 0; i < capacity; i++) {
            // Scans every slot, so the purge costs one full table pass per data record.
            if (slots[offset] == 1 && readSlotInt(slots, offset + 9) == dataId) {
                return true;
            }
            offset += 13;
        }
        return false;
    }
}
