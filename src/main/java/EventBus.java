/*
 * Fans a named property change out to PropertySink listeners. Every sink added through register
 * receives every dispatch, followed by any sinks stored in the handlers table under that name.
 */
import java.util.Hashtable;

public final class EventBus {
    private static EventBus instance = new EventBus();
    private static final Hashtable handlers = new Hashtable();
    private static final ItemList2 globalHandlers = new ItemList2();

    private EventBus() {
    }

    public static void dispatch(String name, Object value, Object source) {
        Object[] sinks = EventBus.globalHandlers.items;
        PropertySink propertySink;
        // The first null slot ends the scan of registered sinks. An exception from one sink is
        // swallowed so that later sinks still receive the value.
        for (int i = 0; i < sinks.length && (propertySink = (PropertySink) sinks[i]) != null; i++) {
            try {
                propertySink.setProperty(name, value);
            } catch (Exception e) {
            }
        }
        PropertySink[] namedSinks = (PropertySink[]) EventBus.handlers.get(name);
        if (namedSinks != null) {
            for (int i = 0; i < namedSinks.length; i++) {
                PropertySink namedSink = namedSinks[i];
                try {
                    namedSink.setProperty(name, value);
                } catch (Exception e2) {
                }
            }
        }
    }

    public static void register(PropertySink propertySink) {
        EventBus.globalHandlers.add(propertySink);
    }
}
