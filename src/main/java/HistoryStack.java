import java.util.Vector;

/**
 * The back/forward list of one page (window). items runs from the oldest entry (index 0) to the
 * newest; currentIndex is the entry shown. Entries are NamedData whose toString() is their URL.
 */
public final class HistoryStack {

    public Vector items;
    public int currentIndex;

    public HistoryStack() {
        this.items = new Vector();
        this.currentIndex = 0;
    }

    /** The oldest entry, or an empty string when the list is empty. */
    public Object first() {
        if (this.items.size() == 0) {
            return "";
        }
        return this.items.elementAt(0);
    }

    /**
     * Records a newly visited entry after the current one. The entries ahead of the current one
     * (the forward list) are dropped together with their cached pages (key: doc + entry), but a
     * page the new entry or one kept for the same URL still uses stays. An
     * entry for the same URL as the current one replaces it instead of being added twice. The new
     * entry becomes the current one.
     */
    public void insertFirst(Object entry, Document doc) {
        if (entry == null) {
            return;
        }
        int size = this.items.size();
        if (this.currentIndex < 0) {
            this.currentIndex = -1;
        }
        if (this.currentIndex >= size) {
            this.currentIndex = size - 1;
        }
        for (int i = size - 1; i > this.currentIndex; i--) {
            Object dropped = this.items.elementAt(i);
            this.items.removeElementAt(i);
            boolean kept = dropped.toString().equals(entry.toString());
            for (int j = 0; j <= this.currentIndex && !kept; j++) {
                kept = this.items.elementAt(j).toString().equals(dropped.toString());
            }
            if (doc != null && !kept) {
                MemoryManager.remove(doc.toString() + dropped.toString());
            }
        }
        if (this.currentIndex >= 0 && this.currentIndex < this.items.size()
                && this.items.elementAt(this.currentIndex).toString().equals(entry.toString())) {
            this.items.setElementAt(entry, this.currentIndex);
            return;
        }
        this.items.addElement(entry);
        this.currentIndex = this.items.size() - 1;
    }

    public int size() {
        return this.items.size();
    }
}
