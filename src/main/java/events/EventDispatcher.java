/*
 * Keeps a list of listeners without duplicates and calls each one on dispatch. The add and remove
 * methods all come down to register and unsubscribe.
 */
package events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of one source and passes its events on to them.
 */
public class EventDispatcher implements EventSource {
    /**
     * A copy-on-write list lets listeners register or unsubscribe during a dispatch without
     * breaking the loop, which sees the list as it was when the loop began.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(EventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void subscribe(EventListener listener) {
        register(listener);
    }

    public void unsubscribe(EventListener listener) {
        listeners.remove(listener);
    }

    public void addListener(EventListener listener) {
        register(listener);
    }

    public void removeListener(EventListener listener) {
        unsubscribe(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public void dispatch(EventListener sender) {
        for (EventListener l : listeners)
            l.onEvent(sender);
    }
}
