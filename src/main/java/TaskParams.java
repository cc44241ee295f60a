/**
 * Parameters of a LoadTask. The key identifies the task in the registry of running loads; for a
 * page loaded from the start page into a tab it is the tab index as an Integer.
 */
public final class TaskParams {

    /** The task key (an Integer tab index for tab loads). */
    public Object key;

    public TaskParams(Object key) {
        this.key = key;
    }
}
