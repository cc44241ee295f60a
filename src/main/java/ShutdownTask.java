/**
 * Destroys the app under its lock, flags a pending repaint, then shuts the app down.
 */
final class ShutdownTask implements Runnable
{
    public final void run()
    {
        if (Utils.app != null)
        {
            synchronized (Utils.app.getLock())
            {
               Utils.app.destroy();
            }
            Display2.pendingRepaint |= 0x103;
            Utils.app.shutdown();
          }
     }
}
