/*
 * Routes type 34 attribute reports to listeners subscribed by endpoint, cluster and attribute.
 * onResponse parses the report and dispatch looks up the matching key. The subscriber map is
 * shared between threads through a single lock. dispatch copies the listener set under the lock
 * and calls the listeners after releasing it.
 */
package app.device;

import app.connection.RequestProcessor;
import net.renvatec.AttributeReport;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventSubscriptionManager implements RequestProcessor.ResponseListener {

    /**
     * Map key for one attribute; equality compares all three shorts, so it is usable in HashMap.
     */
    public static class EventKey {

        public final short endpoint;
        public final short cluster;
        public final short attribute;

        public EventKey(short endpoint, short cluster, short attribute) {
            this.endpoint = endpoint;
            this.cluster = cluster;
            this.attribute = attribute;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof EventKey) {
                EventKey other = (EventKey) obj;
                return this.endpoint == other.endpoint && this.cluster == other.cluster && this.attribute == other.attribute;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Shorts are sign-extended to int before shifting. cluster << 24 keeps only its low 8
            // bits, and attribute << 16 its low 16. For example, endpoint 1, cluster 6 and
            // attribute 0 give 0x06000001. Equal keys always hash equal; different keys may
            // collide.
            return this.endpoint ^ (this.cluster << 24) ^ (this.attribute << 16);
        }
    }

    public interface EventListener {
        void onEvent(AttributeReport attributeReport);
    }

    /**
     * Guards every read and write of subscribers; listener callbacks run outside it.
     */
    public final Object lock;
    /**
     * Keys map to non-empty listener sets: unsubscribe drops a key once its set empties.
     */
    public final Map<EventKey, Set<EventListener>> subscribers;

    public EventSubscriptionManager(RequestProcessor requestProcessor) {
        this.subscribers = new HashMap<>();
        this.lock = new Object();
        requestProcessor.registerListener(34, this);
    }

    @Override
    public void onResponse(int sequence, ByteBuffer data) {
        AttributeReport report = AttributeReport.parse(data);
        if (report != null) {
            dispatch(report);
        }
    }

    public void subscribe(EventKey key, EventListener listener) {
        synchronized (this.lock) {
            // Sets are created lazily. Being a HashSet, subscribing the same listener twice keeps
            // one entry, and a single unsubscribe removes it.
            Set<EventListener> listeners = this.subscribers.get(key);
            if (listeners == null) {
                listeners = new HashSet<>();
                this.subscribers.put(key, listeners);
            }
            listeners.add(listener);
        }
    }

    public final void dispatch(AttributeReport report) {
        EventKey key = new EventKey(report.endpoint, report.cluster, report.attribute);
        Set<EventListener> listeners;
        synchronized (this.lock) {
            Set<EventListener> set = this.subscribers.get(key);
            // The copy lets listeners subscribe or unsubscribe during onEvent without concurrent
            // modification. A listener removed mid-dispatch may still receive this report.
            listeners = set != null ? new HashSet<>(set) : null;
        }
        if (listeners != null) {
            for (EventListener listener : listeners) {
                listener.onEvent(report);
            }
        }
    }

    public void unsubscribe(EventKey key, EventListener listener) {
        synchronized (this.lock) {
            Set<EventListener> listeners = this.subscribers.get(key);
            if (listeners != null) {
                listeners.remove(listener);
                // Removing empty sets keeps the map from growing with unused keys; later
                // dispatches for the key then find null and do nothing.
                if (listeners.isEmpty()) {
                    this.subscribers.remove(key);
                }
            }
        }
    }
}
