/**
 * Thread that runs Utils.process with 2; ScreenTickThread passes 1.
 */
final class HousekeepingThread extends Thread
{
    public final void run()
    { Utils.process(2);
    }
}
