/**
 * Receives the ticks of a TickTask: page refresh, key-repeat scrolling in the reader view, tile
 * player animation and the load progress flush. The argument is the value the task was made with.
 */
public interface TickListener {

    void onTimerTick(int arg);
}
