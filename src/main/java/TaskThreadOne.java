/**
 * Thread that runs Utils.process with 1; TaskThreadTwo passes 2.
 */
final class TaskThreadOne extends Thread
{
    public final void run()
    {
      Utils.process(1);
    }
}
