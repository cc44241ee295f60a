/**
 * One history entry: when it was last visited, its title and address, and how often it was
 * visited. HistoryStore keeps these in record store "h" in the field order of the constructor
 * (time, title, url, trackVisits, visits, marked); recordId is the store's id of that record.
 * Menu rows carry the entry under their "model" property.
 */
public final class BookmarkItem {
    // Time of the last visit, in milliseconds.
    public long time;
    // title and url never change; name and path are the same values under the names
    // BookmarkMenu and ImageCache use.
    public final String title;
    public final String url;
    public final String name;
    public final String path;
    // Whether a visit counts towards the most visited list.
    public boolean trackVisits;
    // Record id in store "h"; 0 until the record is written.
    public int recordId;
    // Number of visits; -1 marks the seeded entries of a first start.
    public int visits;
    public boolean marked;

    public BookmarkItem(long time, String title, String url, boolean trackVisits,
            int recordId, int visits, boolean marked) {
        this.time = time;
        this.title = this.name = title;
        this.url = this.path = url;
        this.trackVisits = trackVisits;
        this.recordId = recordId;
        this.visits = visits;
        this.marked = marked;
    }
}
