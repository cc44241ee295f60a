/**
 * AttributeMap
 * A re-implementation of HashMap in the context of the Java Mobile Edition
 */
public final class AttributeMap {
	private HashEntry[] buckets;

	/** Whether the bucket count is a power of two. */
	private final boolean powerOfTwo;

	/** loadPercent : The percentage load of this map. */
	private final int loadPercent;

	/** size : The number of key-value pairs in this map. */
	public int size;

	public AttributeMap(byte unused) {
		this();
	}

	/**
	 * 21 is not a power of two, so powerOfTwo is false and indexes use modulo; the loop only tests
	 * this, and the table keeps 21 buckets.
	 */
	private AttributeMap() {
		int capacity = 1;
		int initialCapacity = 21;
		while (initialCapacity > capacity) {
			capacity <<= 1;
		}
		this.powerOfTwo = (initialCapacity == capacity);
		this.buckets = new HashEntry[initialCapacity];
		loadPercent = 75;
	}

	/**
	 * Add the key-value pair to the map.
	 * 
	 * @param key
	 *            :
	 *            The key.
	 * @param value
	 *            :
	 *            The value.
	 * @return The previous value of the key, or null if the key is new.
	 */
	public final Object put(Object key, Object value) {
		// Nulls are rejected, so a null from get or remove always means the key is absent.
		if ((key == null) || (value == null)) {
			throw new RuntimeException();
		}

		// Expand if need be.
		if (((size * 100) / buckets.length) > loadPercent) {
			rehash();
		}

		// Locate the bucket and check all values in bucket for key.
		int hash = key.hashCode();
		int index;

		if (powerOfTwo) {
			// Clearing the sign bit keeps negative hashes from giving a negative index.
			index = (hash & 0x7fffffff) & (buckets.length - 1);
		} else {
			index = (hash & 0x7fffffff) % buckets.length;
		}

		HashEntry temp = buckets[index];

		if (temp == null) {
			// Put new value.
			buckets[index] = new HashEntry(hash, key, value);
			size++;

			return null;
		} else {
			HashEntry last = null;
			do {
				// Check to see if we're updating value.
				if (temp.key.equals(key)) {
					Object oldValue = temp.value;
					temp.value = value;

					return oldValue;
				}
				last = temp;
			} while ((temp = temp.next) != null);

			// Add value to end of bucket
			last.next = new HashEntry(hash, key, value);

			size++;

			return null;
		}
	}

	/**
	 * Retrieve the value mapped by the key.
	 * 
	 * @param key
	 *            :
	 *            The key to the value.
	 * @return The value mapped by the key, or null if it doesn't exist.
	 */
	public final Object get(Object key) {
		if (key == null) {
			throw new RuntimeException();
		}

		int index;
		if (powerOfTwo) {
			index = (key.hashCode() & 0x7fffffff) & (buckets.length - 1);
		} else {
			index = (key.hashCode() & 0x7fffffff) % buckets.length;
		}

		// Locate element.
		HashEntry temp = buckets[index];
		if (temp == null) {
			return null;
		} else {
			do {
				// Check to see if we found value.
				if (temp.key.equals(key)) {
					return temp.value;
				} else {
					temp = temp.next;
				}
			} while (temp != null);
			return null;
		}
	}

	/**
	 * Remove the key-value pair from the map.
	 * 
	 * @param key
	 *            :
	 *            The key to remove from the map.
	 *            
	 * @return The value mapped by the key, or null of the key isn't in the map.
	 */
	public final Object remove(Object key) {
		if (key == null) {
			throw new RuntimeException();
		}

		int index;
		if (powerOfTwo) {
			index = (key.hashCode() & 0x7fffffff) & (buckets.length - 1);
		} else {
			index = (key.hashCode() & 0x7fffffff) % buckets.length;
		}
		// Locate element.
		HashEntry temp = buckets[index];
		HashEntry last = null;

		if (temp == null) {
			return null;
		} else {
			do {
				if (temp.key.equals(key)) {
					if (last ==
					null) {
						buckets[index] = temp.next;
					} else {
						last.next = temp.next;
					}
					size--;
					return temp.value;
				}
				last = temp;
			} while ((temp = temp.next) != null);

			return null;
		}
	}

	/**
	 * Removes all entries.
	 */
	public final void clear() {
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = null;
		}

		size = 0;
	}

	/**
	 * Returns all keys of the map.
	 */
	public final Object[] keys() {
		// The array is sized by size; keys come in bucket order, not insertion order.
		Object[] result = new Object[size];
		AttributeMap real = this;
		int count = 0;
		for (int i = 0; i < real.buckets.length; i++) {
			HashEntry b = real.buckets[i];
			while (b != null) {
				result[count] = b.key;
				count++;
				b = b.next;
			}
		}
		return result;
	}

	/**
	 * Doubles the bucket count and redistributes the entries.
	 */
	private void rehash() {
		int nextCap;
		// The indexing mode is final, so sizes keep their kind: 21 grows to 41, then 81.
		if (powerOfTwo) {
			nextCap = (buckets.length << 1);
		} else {
			nextCap = (buckets.length << 1) - 1;
		}

		HashEntry[] newBuckets = new HashEntry[nextCap];

		for (int i = 0; i < buckets.length; i++) {
			HashEntry temp = buckets[i];

			while (temp != null) {
				int index;
				if (powerOfTwo) {
					index = (temp.hash & 0x7fffffff) & (nextCap - 1);
				} else {
					index = (temp.hash & 0x7fffffff) % nextCap;
				}

				HashEntry temp2 = newBuckets[index];

				if (temp2 == null) {
					// Assign entry to new bucket.
					newBuckets[index] = temp;
				} else {
					// Go to last entry in bucket
					while (temp2.next != null) {
						temp2 = temp2.next;
					}

					// Append to entry to bucket
					temp2.next = temp;
				}

				HashEntry toRem = temp;

				temp = temp.next;

				// The moved entry is now the tail of its new chain; without clearing next, it
				// would drag its old followers along.
				toRem.next = null;
			}
		}

		buckets = newBuckets;
	}
}
