/**
 * Thread that runs Utils.process with 1; HousekeepingThread passes 2.
 */
final class ScreenTickThread extends Thread
{
    public final void run()
    {
      Utils.process(1);
    }
}
