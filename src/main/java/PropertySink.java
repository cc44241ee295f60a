/**
 * A receiver of the named events that EventBus.dispatch broadcasts (show/hide, light on/off,
 * switchtab).
 */
public interface PropertySink {

    void setProperty(String name, Object value);
}
