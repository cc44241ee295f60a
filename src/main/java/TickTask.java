import java.util.TimerTask;

/**
 * A timer task that hands its fixed argument to a TickListener on every run.
 */
public final class TickTask extends TimerTask {
    private final TickListener target;
    private final int arg;

    public TickTask(TickListener target, int arg) {
        this.target = target;
        this.arg = arg;
    }

    public final void run() {
        this.target.onTimerTick(this.arg);
    }
}
