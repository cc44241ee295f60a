/**
 * Marks a screen that receives the named events of EventBus and forwards them to its components
 * (Display2.fireEvent). It declares no methods.
 */
public interface EventTarget {
}
