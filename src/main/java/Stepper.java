/**
 * The work behind the startup status screen (StatusText): step is called with the current
 * progress (0..99) and returns the new one, 100 or more meaning done; finish is called once after.
 */
public interface Stepper {

    int step(int progress) throws InterruptedException;

    void finish();
}
