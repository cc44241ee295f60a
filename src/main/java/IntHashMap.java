/**
 * Map from int keys to non-null values using chained buckets. An index is the key with its sign
 * bit masked off, reduced by a bit mask when the bucket count is a power of two and by modulo
 * otherwise. put grows the table before inserting once size*100/length exceeds 75, and rehash
 * keeps entries in their chain order.
 */
public final class IntHashMap
{
    private int threshold;
    private boolean     powerOfTwo;
    private int size;
    private KeyValueNode[] buckets;

    public IntHashMap() {
        this(16);}
   /**
     * Creates an empty map with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the map
     * @param dummy any value
     */
    public IntHashMap(int initialCapacity, byte dummy)
    {
        this(initialCapacity);}

    private IntHashMap(int initialCapacity)
    {
        // For the default 16 this gives 2100/75... more exactly 1600/75 = 21 buckets; 21 is not a
        // power of two (newCapacity reaches 32), so modulo indexing is used.
        int capacity = 100 * initialCapacity / 75;
        int newCapacity = 1;
        while (capacity > newCapacity)
        {
             newCapacity <<= 1;
         }
        powerOfTwo = newCapacity == capacity;
        // The table gets capacity slots, not newCapacity; newCapacity only decides powerOfTwo.
        buckets = new KeyValueNode[capacity];
        threshold = 75;}

    public final void clear() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = null;
        }
        size = 0;}

    public final int[] keys()
    {
        // The array is sized from size, so it holds each stored key once, in bucket order.
        int[] keys = new int[size];
        int off = 0;
        for (int i = 0; i < buckets.length; i++)
        {
            for (KeyValueNode entry = buckets[i]; entry != null; entry = entry.next)
            {
                keys[off++] = entry.key;
            }
        }
        return keys;}

    public final Object get(int key)
    {
        int     index;
        if(powerOfTwo)
        {
           // Masking the sign bit keeps the index non-negative for negative keys.
           index = (key & 0x7fffffff) & (buckets.length - 1);
        }
        else
        {
            index = (key & 0x7fffffff) % buckets.length;
        }
        KeyValueNode entry = buckets[index];
        if (entry == null)
        {
            return null;
        }
        do
        {
            if (entry.key == key)
            {
                return entry.value;
            }
            entry = entry.next;
        }
        while (entry != null);
        return null;}

    public final Object put(int key, Object value)
    {
        if(value == null)
        {
            // A null value is rejected, which lets get use null to mean "absent".
            throw new RuntimeException();
        }

        // The check runs before the key is looked up, so even replacing an existing key can
        // trigger a rehash; with 21 buckets it fires once size reaches 16 (1600/21 = 76 > 75).
        if(size * 100 / buckets.length > threshold)
        {
            rehash();
        }

        int     index;
        if(powerOfTwo)
        {
           index = (key & 0x7fffffff) & (buckets.length - 1);
        }
        else
        {
            index = (key & 0x7fffffff) % buckets.length;
        }

        KeyValueNode entry = buckets[index];
        if(entry == null)
        {
            entry = new KeyValueNode(key, value);
            buckets[index] = entry;
            size++;
            return null;
        }

        do
        {
            // An existing key keeps its node; only the value is swapped, and the old value is
            // returned.
            if(entry.key == key)
            {
                Object oldValue = entry.value;
                entry.value = value;
                return oldValue;
            }
            KeyValueNode lastEntry = entry;
            entry = entry.next;
            if(entry == null)
            {
                // New keys are appended at the tail of the chain.
                lastEntry.next = new KeyValueNode(key, value);
                size++;
                return null;
            }
        }
        while(true);

      }

    /**
     * Creates a copy of this map.
     *
     * @return a copy of this map
     */
    public final IntHashMap copy()
    {
        int[] keys = keys();
        // The copy starts at default capacity and re-puts every key, so its bucket layout can
        // differ from this map's.
        IntHashMap map = new IntHashMap();
        for (int i = 0; i < keys.length; i++)
        {
            int key = keys[i];
            map.put(key, this.get(key));
        }
        return map;
    }
    private void rehash()
    {
        int newLength;
        if(powerOfTwo)
        {
            newLength = buckets.length << 1;
        }
        else
        {
            // A power-of-two table stays one when doubled; otherwise the new length is 2n-1, so 21
            // buckets become 41.
            newLength = (buckets.length << 1) - 1;
        }

        KeyValueNode[] newBuckets = new KeyValueNode[newLength];

        for(int i = 0; i < buckets.length; i++)
        {
            KeyValueNode entry = buckets[i];
            KeyValueNode next;
            for(; entry != null; entry = next)
            {
            	 int     index;
                if(powerOfTwo)
                {
                   index = (entry.key & 0x7fffffff) & (newLength - 1);
                }
                else
                {
                    index = (entry.key & 0x7fffffff) % newLength;
                }

                KeyValueNode newEntry = newBuckets[index];
                KeyValueNode lastEntry;

                if(newEntry == null)
                {
                    newBuckets[index] = entry;
                }
                else
                {
                    do
                    {
                        lastEntry = newEntry;
                        newEntry = newEntry.next;
                    }
                    while(newEntry != null);
                    // Moved nodes go to the tail of their new chain, keeping their relative order.
                    lastEntry.next = entry;
                }
                // The old successor is read before the link is cleared, since the node now ends
                // its new chain.
                next = entry.next;
                entry.next = null;
            }

        }
        buckets = newBuckets;

    }
}
