/**
 * Runs Utils.runTask with priority 3; the constructor argument is not used.
 */
final class WorkerThread extends Thread
{
	WorkerThread(int i)
    {
        priority = 3;
    }

    public final void run()
    {
        Utils.runTask(priority);
    }

    private final int priority;
}
