// Stand-in for the host (Fabric API): an event; it keeps its listeners in order and its invoker calls them.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

public final class Event<T> {
    private static final Set<Event<?>> ALL = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The factory makes the invoker from the list of listeners, which it reads at each call. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        // Accepts null, which Fabric rejects with an exception on register.
        listeners.add(listener);
    }

    public T invoker() { return invoker; }

    /** A fresh game start: drops the listeners of every event made so far in this JVM. */
    public static void clearAll() {
        for (Event<?> event : ALL) event.listeners.clear();
    }
}
