/**
 * The screen that follows a load: it shows the progress of the LoadTask bound with setTask, and
 * is told when the load starts, progresses, is cancelled or is aborted.
 */
public interface AppListener extends Content {

    /** The load has started. */
    void onStart();

    /** The progress or the progress text of the load has changed. */
    void onProgress();
}
