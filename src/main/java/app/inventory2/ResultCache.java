/*
 * Caches attribute values by device, endpoint, cluster and attribute, and notifies listeners
 * registered for the same key when a value is stored or invalidated. Listeners and results sit in
 * separate maps, each guarded by its own lock, and each method takes at most one lock at a time.
 * putResult also writes the value into the matching cluster of the current inventory, and
 * callbacks run outside both locks on a copy of the listener set.
 */
package app.inventory2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.device2.ServiceLocator;
import datatypes.DataType;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Cluster;
import app.inventory2.Inventory.Device;

public class ResultCache {

    /**
     * Value key for one attribute; equality needs all four fields to match.
     */
    public static class CacheKey {

        public final int deviceId;

        public final byte endpoint;

        public final short cluster;

        public final short attribute;

        public CacheKey(int deviceId, byte endpoint, short cluster, short attribute) {
            this.deviceId = deviceId;
            this.endpoint = endpoint;
            this.cluster = cluster;
            this.attribute = attribute;
        }

        public CacheKey(Application2 application, short cluster, short attribute) {
            this(application.device.id, application.endpoint, cluster, attribute);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof CacheKey)) {
                return false;
            }

            CacheKey k = (CacheKey) o;
            return deviceId == k.deviceId &&
                    endpoint == k.endpoint &&
                    cluster == k.cluster &&
                    attribute == k.attribute;
        }

        @Override
        public int hashCode() {
            // Mixes the fields by shifting and XOR. Example: device 5, endpoint 1, cluster 0x0702,
            // attribute 0 gives 5 ^ 0x01000000 ^ 0x0702 = 0x01000707.
            return deviceId ^ (endpoint << 24) ^ cluster ^ (attribute << 16);
        }
    }

    public interface ResultListener {
        void onResult(CacheKey key, DataType result);
    }

    public final Map<CacheKey, Set<ResultListener>> listenersByKey = new HashMap<CacheKey, Set<ResultListener>>();

    public final Map<CacheKey, DataType> resultsByKey = new HashMap<CacheKey, DataType>();

    /**
     * Guards listenersByKey only, while resultLock guards resultsByKey; the two are never nested,
     * so lock order cannot deadlock.
     */
    public final Object listenerLock = new Object();

    public final Object resultLock = new Object();

    /**
     * Listeners are copied under the lock and called afterwards with a null result, so a listener
     * may add or remove listeners during the callback without changing the set being iterated.
     */
    public void invalidate(CacheKey key) {

        Set<ResultListener> listeners = null;

        synchronized (listenerLock) {
            Set<ResultListener> tmp = listenersByKey.get(key);

            if (tmp != null) {
                listeners = new HashSet<ResultCache.ResultListener>(tmp);
            }
        }

        synchronized (resultLock) {
            resultsByKey.remove(key);
        }

        if (listeners != null) {
            for (ResultListener listener : listeners) {
                listener.onResult(key, null);
            }
        }
    }

    public void clearResults() {
        synchronized (resultLock) {
            resultsByKey.clear();
        }
    }

    /**
     * The listener gets null when no value is cached for the key; it is not registered for later
     * updates.
     */
    public void deliverCached(CacheKey key, ResultListener listener) {
        DataType result = getResult(key);

        listener.onResult(key, result);
    }

    public DataType getResult(CacheKey key) {
        DataType result = null;

        synchronized (resultLock) {
            result = resultsByKey.get(key);
        }

        return result;
    }

    public void addListener(CacheKey key, ResultListener listener) {

        synchronized (listenerLock) {
            /* Add the listener to the global listener map. */

            Set<ResultListener> listeners = listenersByKey.get(key);

            if (listeners == null) {
                listeners = new HashSet<ResultCache.ResultListener>();
                listenersByKey.put(key, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * Stores even a null result, and the inventory update runs under resultLock, so readers never
     * see the map updated while the inventory is not. Listeners are notified after both locks are
     * released.
     */
    public void putResult(CacheKey key, DataType result) {
        Set<ResultListener> listeners = null;

        synchronized (listenerLock) {
            Set<ResultListener> tmp = listenersByKey.get(key);
            if (tmp != null) {
                listeners = new HashSet<ResultCache.ResultListener>(tmp);
            }
        }

        synchronized (resultLock) {
            /*
             * Add the result to the global result map.
             */
            resultsByKey.put(key, result);

            /* Also store the attribute in the current inventory. */
            updateDevice(key, result);
        }

        if (listeners != null) {
            for (ResultListener listener : listeners) {
                listener.onResult(key, result);
            }
        }
    }

    /**
     * An emptied set is dropped so the map holds no keys without listeners; removing an unknown
     * listener or key does nothing.
     */
    public void removeListener(CacheKey key, ResultListener listener) {

        synchronized (listenerLock) {
            Set<ResultListener> listeners = listenersByKey.get(key);

            if (listeners != null) {
                listeners.remove(listener);

                if (listeners.isEmpty()) {
                    listenersByKey.remove(key);
                }
            }
        }
    }

    /**
     * Returns quietly when there is no current inventory, device, endpoint or cluster. The input
     * cluster is tried first, so an id present as both input and output updates only the input
     * cluster.
     */
    public final void updateDevice(CacheKey key, DataType result) {
        Inventory project = ServiceLocator.getInventoryManager().getCurrentInventory();
        if (project == null) {
            return;
        }

        Device device = project.findDevice(key.deviceId);
        if (device == null) {
            return;
        }

        Application2 endpoint = device.findApplicationByEndpoint(key.endpoint);
        if (endpoint == null) {
            return;
        }

        Cluster cluster = endpoint.getInputCluster(key.cluster);
        if (cluster == null) {
            cluster = endpoint.getOutputCluster(key.cluster);

            if (cluster == null) {
                return;
            }
        }

        cluster.putAttribute(key.attribute, result);
    }
}
