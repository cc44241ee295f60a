/**
 * Callback that receives an event code with either a list item or a task.
 */
public interface DownloadObserver
{
    void onEvent(byte eventType, ItemList2 item);
    void onEvent(byte eventType, TaskInfo task);
}
