/**
 * Thread that runs Utils.process with 2; TaskThreadOne passes 1.
 */
final class TaskThreadTwo extends Thread
{
    public final void run()
    { Utils.process(2);
    }
}
