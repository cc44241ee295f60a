/**
 * What a LoadTask loads: the page that receives the content. The task hands itself over with
 * setTask (null when it lets go), and tells the page when the load is cancelled by the user or
 * aborted because it failed.
 */
public interface Content {

    /**
     * Binds the load that fills this content, or unbinds it with null.
     *
     * @param task the load task, or null.
     */
    void setTask(LoadTask task);

    /** The load was cancelled (replaced by a newer load, or stopped by the user). */
    void cancelLoad();

    /** The load failed and was given up. */
    void abortLoad();
}
