/*
 * Browses the local network for gateways through NsdManager and keeps a list of resolved services.
 * start registers one discovery callback, and each service found goes to the listener and into
 * resolve. Only one resolve runs at a time: a busy flag queues the rest, and both resolve
 * callbacks call next to start the oldest queued one. A resolved or lost service replaces or drops
 * the entries with the same service name, and then the listener hears onDiscoveryUpdated. The
 * object's lock guards the list, the queue and the flag.
 */
package discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import logging.Log2;
import nsd.DiscoveredService;

/**
 * Finds gateways on the local network with Android's NsdManager: browses for the gateway service
 * type (R.string.gateway_service_type) and resolves each service found, one at a time.
 */
public class Discovery {
    private static final String TAG = "Discovery";

    public interface DiscoveryListener {
        /** The list of resolved services changed. */
        void onDiscoveryUpdated();

        void onServiceFound(NsdServiceInfo serviceInfo);

        void onDiscoveryStopped();
    }

    private final NsdManager nsdManager;
    private final String serviceType;
    private final DiscoveryListener listener;
    /**
     * Holds resolved services, at most one per service name, and is read from outside only through
     * copies.
     */
    private final List<DiscoveredService> services = new ArrayList<>();
    private final List<NsdServiceInfo> pending = new ArrayList<>();
    private boolean resolving;
    private NsdManager.DiscoveryListener discoveryListener;

    public <T extends Context & DiscoveryListener> Discovery(T host) {
        this(host, host);
    }

    public Discovery(Context context, DiscoveryListener listener) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = context.getString(R.string.gateway_service_type);
        this.listener = listener;
    }

    /**
     * Returns a copy, so callers can iterate while NsdManager callbacks change the list.
     */
    public synchronized List<DiscoveredService> getServices() {
        return new ArrayList<>(services);
    }

    /**
     * Matches the service's own serial, falling back to the metadata serial when the service
     * reports -1 and metadata is present. For example, own -1 with metadata serial 42 matches 42.
     * Returns the first match, or null.
     */
    public synchronized DiscoveredService findBySerial(long serial) {
        for (DiscoveredService s : services) {
            long own = s.getSerial();
            if (own == -1 && s.getMetadata() != null)
                own = s.getMetadata().serial;
            if (own == serial)
                return s;
        }
        return null;
    }

    public void start() {
        if (discoveryListener != null)
            return;
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String type, int errorCode) {
                Log2.warn(TAG, "discovery failed to start: " + errorCode);
                synchronized (Discovery.this) {
                    // Clearing the callback lets a later start try again.
                    discoveryListener = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String type, int errorCode) {
                Log2.warn(TAG, "discovery failed to stop: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String type) {
            }

            @Override
            public void onDiscoveryStopped(String type) {
                listener.onDiscoveryStopped();
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                listener.onServiceFound(info);
                resolve(info);
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                synchronized (Discovery.this) {
                    // Walks backwards so removing an entry does not shift the ones still to be
                    // checked.
                    for (int i = services.size() - 1; i >= 0; --i) {
                        if (services.get(i).getServiceInfo().getServiceName().equals(info.getServiceName()))
                            services.remove(i);
                    }
                }
                listener.onDiscoveryUpdated();
            }
        };
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stop() {
        NsdManager.DiscoveryListener l;
        synchronized (this) {
            l = discoveryListener;
            discoveryListener = null;
            // Clearing the queue stops services found before the stop from being resolved later. A
            // resolve already running still finishes and lists its service.
            pending.clear();
        }
        // The callback is taken and cleared under the lock and stopServiceDiscovery runs outside
        // it, so a concurrent start or stop sees null.
        if (l != null)
            nsdManager.stopServiceDiscovery(l);
    }

    /** NsdManager resolves one service at a time, so the others wait in pending. */
    private void resolve(NsdServiceInfo info) {
        synchronized (this) {
            if (resolving) {
                pending.add(info);
                return;
            }
            resolving = true;
        }
        nsdManager.resolveService(info, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log2.warn(TAG, "resolve failed: " + errorCode);
                // A failed resolve still frees the busy slot; without this call the queue would
                // stall.
                next();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                synchronized (Discovery.this) {
                    // Removing entries with the same name first means a re-resolved service
                    // replaces its old entry instead of adding a duplicate.
                    for (int i = services.size() - 1; i >= 0; --i) {
                        if (services.get(i).getServiceInfo().getServiceName().equals(serviceInfo.getServiceName()))
                            services.remove(i);
                    }
                    services.add(new DiscoveredService(serviceInfo));
                }
                listener.onDiscoveryUpdated();
                next();
            }
        });
    }

    private void next() {
        NsdServiceInfo info = null;
        synchronized (this) {
            // Clears the busy flag and takes the oldest waiting service in one locked step;
            // resolve then sets the flag again for that service.
            resolving = false;
            if (!pending.isEmpty())
                info = pending.remove(0);
        }
        if (info != null)
            resolve(info);
    }
}
