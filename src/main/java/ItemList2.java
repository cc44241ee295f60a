/**
 * A plain growable array of objects, the storage used everywhere (page items and tiles, download
 * lists, the event bus, command lists). The array and the count are open fields: callers walk
 * items[0..size-1] directly and a few shift the array themselves.
 */
public class ItemList2 {
    /** The elements; only the first size slots are in use, the rest are null. */
    public Object[] items;
    /** The number of elements in use. */
    public int size;
    /** How many slots the array grows by when full; 0 doubles it. */
    private int increment;

    public ItemList2() {
        this(10, 0);
    }

    public ItemList2(int capacity) {
        this(capacity, 0);
    }

    /**
     * The byte form makes an empty list that takes its array on the first add.
     */
    public ItemList2(byte unused) {
        this(0, 0);
    }

    public ItemList2(int capacity, int increment) {
        if (capacity < 0) {
            capacity = 0;
        }
        this.items = new Object[capacity];
        this.increment = increment;
    }

    private void ensureCapacity(int needed) {
        if (needed > this.items.length) {
            int newLength = this.increment > 0 ? this.items.length + this.increment : this.items.length * 2;
            if (newLength < needed) {
                newLength = needed;
            }
            if (newLength < 4) {
                newLength = 4;
            }
            Object[] grown = new Object[newLength];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
    }

    public final void add(Object o) {
        ensureCapacity(this.size + 1);
        this.items[this.size++] = o;
    }

    /** Appends every element of another list. */
    public final void addAll(ItemList2 other) {
        if (other != null) {
            addAll(other.items, 0, other.size);
        }
    }

    /** Appends len elements of an array, starting at off. */
    public final void addAll(Object[] array, int off, int len) {
        if (array == null || len <= 0) {
            return;
        }
        ensureCapacity(this.size + len);
        System.arraycopy(array, off, this.items, this.size, len);
        this.size += len;
    }

    /** Inserts o at index, shifting the rest up; an index past the end appends. */
    public final void insert(int index, Object o) {
        if (index >= this.size) {
            add(o);
            return;
        }
        if (index < 0) {
            index = 0;
        }
        ensureCapacity(this.size + 1);
        System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
        this.items[index] = o;
        this.size++;
    }

    /** Replaces the element at index and returns the one it held. */
    public final Object set(int index, Object o) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        Object old = this.items[index];
        this.items[index] = o;
        return old;
    }

    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.items[index];
    }

    /** Removes the element at index and returns it. */
    public final Object remove(int index) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        Object old = this.items[index];
        int tail = this.size - index - 1;
        if (tail > 0) {
            System.arraycopy(this.items, index + 1, this.items, index, tail);
        }
        this.items[--this.size] = null;
        return old;
    }

    /** Removes the first occurrence of o; true if it was there. */
    public final boolean remove(Object o) {
        int index = indexOf(o);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }

    /** The index of the first element equal to o (identity for null), or -1. */
    public final int indexOf(Object o) {
        for (int i = 0; i < this.size; i++) {
            Object cur = this.items[i];
            if (cur == o || (o != null && o.equals(cur))) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public final Object[] toArray() {
        Object[] out = new Object[this.size];
        System.arraycopy(this.items, 0, out, 0, this.size);
        return out;
    }

    /** Copies the elements into target when it is large enough, else into a new Object array. */
    public final Object[] toArray(Object[] target) {
        if (target == null || target.length < this.size) {
            return toArray();
        }
        System.arraycopy(this.items, 0, target, 0, this.size);
        if (target.length > this.size) {
            target[this.size] = null;
        }
        return target;
    }

    public final void insertAt(int index, Object o) {
        this.insert(index, o);
    }

    public final void addElement(Object o) {
        this.add(o);
    }

    public final Object elementAt(int index) {
        return this.get(index);
    }

    public final Object getItem(int index) {
        return this.get(index);
    }

    public final Object itemAt(int index) {
        return this.get(index);
    }

    public final boolean removeElement(Object o) {
        return this.remove(o);
    }

    public final Object removeElementAt(int index) {
        return this.remove(index);
    }

    /** Makes this list a copy of other (the elements are shared, the array is not). */
    public final void copyFrom(ItemList2 other) {
        clear();
        addAll(other);
    }
}
