/**
 * Advances a gauge by one on each call and first sleeps 10000/(100 - gauge) ms, so waits grow as
 * the gauge nears 100; at gauge 50 it sleeps 200 ms. The call where Utils.isLoadingDone reports
 * true still steps normally, and from the next call on it sleeps 500 ms and returns 100. finish
 * pops the form. The static sin scales a sine to 1000 for an input in thousandths of a turn.
 */
public final class SleepingStepper
    implements Stepper
{

    SleepingStepper(byte b)
    {
        started = false;
    }

    public final int step(int gauge)
        throws InterruptedException
    {
        if(started)
        {
            Thread.sleep(500L);
            return 100;
        }
        if(Utils.isLoadingDone())
            started = true;
        Thread.sleep(10000 / (100 - gauge));
        return ++gauge;
    }

    public final void finish()
    {
        FormNavigator.pop();
    }

    private SleepingStepper()
    {
    }

    // Approximates 1000 * sin(2 * PI * i / 1000) with a Taylor series.
    public static int sin(int i)
    {
        i %= 1000;
        if(i < 0)
            i += 1000;
        int f = 1;
        if(i > 250)
            if(i < 500)
                i = 500 - i;
            else
            if(i < 750)
            {
                f = -1;
                i -= 500;
            } else
            {
                f = -1;
                i = 1000 - i;
            }
        int g = (i * 3141 << 1) / 1000;
        int h = g * g / 1000;
        return (int)((g * 1000000 + g * (-h / 6 * 1000 + h * h / 120)) / 1005000L) * f;
    }

    private boolean started;
}
