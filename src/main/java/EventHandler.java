/**
 * Receives open and close callbacks, each given the reader and the page loader.
 */
public interface EventHandler
{
   public void handleOpen(QueueInputStream reader, PageLoader2 pageLoader);
   
   public void handleClose(QueueInputStream reader, PageLoader2 pageLoader);
}
