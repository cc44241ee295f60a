import java.util.Hashtable;

public final class EventBus {
    private static EventBus instance = new EventBus();
    private static final Hashtable handlers = new Hashtable();
    private static final ItemList2 globalHandlers = new ItemList2();

    private EventBus() {
    }

    public static void dispatch(String s1, Object obj, Object obj2) {
        String str = s1;
        Object obj3 = obj;
        Object[] objArr = EventBus.globalHandlers.items;
        PropertySink propertySink;
        // The loop stops at the first null slot, so only the filled part of the backing array is
        // visited.
        for (int i = 0; i < objArr.length && (propertySink = (PropertySink) objArr[i]) != null; i++) {
            try {
                // A failing handler is skipped and the rest still run. Global sinks always run
                // before the sinks registered for the name.
                propertySink.setProperty(str, obj3);
            } catch (Exception e) {
            }
        }
        PropertySink[] propertySinkArr = (PropertySink[]) EventBus.handlers.get(str);
        if (propertySinkArr != null) {
            for (int i = 0; i < propertySinkArr.length; i++) {
                PropertySink propertySink2 = propertySinkArr[i];
                try {
                    propertySink2.setProperty(str, obj3);
                } catch (Exception e2) {
                }
            }
        }
    }

    public static void register(PropertySink propertySink) {
        EventBus.globalHandlers.add(propertySink);
    }
}
