/*
 * Turns a parsed inventory into a live model of endpoints, metering reporters and location groups,
 * and forwards change events to its subscribers. The constructor makes three passes: it builds
 * reporters per device, then creates endpoints and attaches a reporter where a device has exactly
 * one, then builds one InventoryLocation per location and fills it with the indexed endpoints.
 * Each location is subscribed back to this model, so a change in any location is re-dispatched
 * through the model's dispatcher. parse runs the stream parser and builds the model, and close
 * tears down the dispatcher, groups, endpoints and reporters.
 */
package app.inventory2;

import android.os.Handler;

import app.device.AttributeReportHandler;
import app.device2.ServiceLocator;
import events.EventDispatcher;
import events.EventDispatcherImpl;
import events.EventListener;
import events.IndicationListener;
import events.Subscriber;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Cancellable;
import app.inventory2.Inventory.Device;
import app.inventory2.Inventory.EndpointKey;
import app.inventory2.Inventory.Location;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NetworkModel implements EventListener, Subscriber {

    public final List<InventoryLocation> groups;

    public final Map<Short, InventoryLocation> groupsByAddress;

    public final EventDispatcherImpl dispatcher;

    public final Inventory project;

    /**
     * Keyed by inventory device; holds only the devices that produced at least one reporter, so a
     * device with none has no entry rather than an empty list.
     */
    public final Map<Device, List<IndicationListener>> reportersByEndpoint;

    /**
     * Holds only endpoints that survived the reporter check, so findEndpoint and the location pass
     * return null for the rest.
     */
    public final HashMap<EndpointKey, events.Device> endpointsByKey;

    /**
     * Builds the model from a parsed inventory.
     *
     * @param handler The handler passed to the endpoints.
     * @param project The parsed inventory.
     */
    public NetworkModel(Handler handler, Inventory project) {
        this.groups = new LinkedList<InventoryLocation>();
        this.groupsByAddress = new HashMap<Short, InventoryLocation>();
        this.dispatcher = new EventDispatcherImpl();
        this.reportersByEndpoint = new HashMap<Device, List<IndicationListener>>();
        this.project = project;

        final AttributeReportHandler reportHandler = ServiceLocator.getAttributeReportHandler();

        // The first pass collects reporters for every application of every device before any
        // endpoint exists, so the second pass can decide attachment per device.
        for (Device d : project.devices) {
            for (Application2 a : d.applications) {
                // createReporter returns null unless the application has input cluster 0x0702.
                final IndicationListener reporter = createReporter(a, reportHandler);
                if (reporter == null) {
                    continue;
                }

                List<IndicationListener> reporters = reportersByEndpoint.get(d);
                if (reporters == null) {
                    reporters = new LinkedList<IndicationListener>();
                    reportersByEndpoint.put(d, reporters);
                }

                reporters.add(reporter);
            }
        }

        this.endpointsByKey = new HashMap<EndpointKey, events.Device>();
        /*
         * Create the endpoints to support the grouping.
         */
        for (Device d : project.devices) {
            final List<events.Device> endpoints = new LinkedList<events.Device>();

            for (Application2 a : d.applications) {
                final events.Device endpoint = createEndpoint(handler, a, reportHandler);
                if (endpoint == null) {
                    continue;
                }
                // An endpoint whose reporter list is empty straight after construction is closed
                // at once and is neither kept nor indexed.
                if (endpoint.getReporters().isEmpty()) {
                    endpoint.close();
                } else {
                    endpoints.add(endpoint);
                    endpointsByKey.put(new EndpointKey(a.device.id, a.endpoint), endpoint);
                }
            }

            /*
             * A device with exactly one reporter gets it attached to all of its
             * endpoints; with more than one endpoint the reporter is marked required.
             */
            final List<IndicationListener> reporters = reportersByEndpoint.get(d);
            // Devices with no reporters or with two or more get nothing attached here. Example:
            // one metering application and three kept endpoints means the single reporter is
            // marked required and attached to all three endpoints.
            if (reporters != null && reporters.size() == 1) {
                IndicationListener reporter = reporters.get(0);

                if (endpoints.size() > 1) {
                    reporter.setRequired(true);
                }

                for (events.Device endpoint : endpoints) {
                    endpoint.attach(reporter);
                }
            }
        }

        // If two locations share a network id, both stay in groups but groupsByAddress keeps only
        // the later one.
        for (Location l : project.locations) {
            final InventoryLocation p = new InventoryLocation(l);
            groups.add(p);
            groupsByAddress.put(p.getNetworkId(), p);

            for (Application2 a : l.devices) {
                final events.Device endpoint = endpointsByKey.get(new EndpointKey(a.device.id,
                        a.endpoint));

                // Skips applications whose endpoint was never indexed or has no reporters left.
                if (endpoint == null || endpoint.getReporterCount() == 0) {
                    continue;
                }

                p.addItem(endpoint);
            }

            // Registering the model on each location is what makes onEvent fire when a location
            // changes.
            p.getListeners().register(this);
        }
    }

    /**
     * Returns null when the parser returns null, with no model built; the handler is handed on to
     * every endpoint the constructor creates.
     */
    public static NetworkModel parse(Handler handler, InputStream input, Cancellable cancellable,
            long offset, DatabaseCleaner databaseCleaner) {

        Inventory project;

        project = Inventory.parseStream(input, cancellable, offset, 2, databaseCleaner);

        return project != null ? new NetworkModel(handler, project) : null;
    }

    public events.Device findEndpoint(Application2 a) {
        EndpointKey key = new EndpointKey(a);

        return endpointsByKey.get(key);
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Sums the per-group totals; an endpoint placed in two locations is counted once for each.
     */
    public int getTotalCount() {
        int result = 0;

        for (InventoryLocation g : groups) {
            result += g.getTotalCount();
        }

        return result;
    }

    public Inventory getProject() {
        return project;
    }

    public InventoryLocation getGroup(short address) {
        return groupsByAddress.get(address);
    }

    public List<InventoryLocation> getGroups() {
        return groups;
    }

    public List<Inventory.ZigbeeNetwork> getEntries() {
        return project.zigbeeNetworks;
    }

    /**
     * The constructor passes the attribute report handler from the service locator here as the
     * cache.
     */
    public final events.Device createEndpoint(Handler handler, Application2 a, ResultCache cache) {
        return new events.Device(handler, a, cache);
    }

    public final IndicationListener createReporter(Application2 a, ResultCache cache) {
        if (!a.inputClusters.containsKey(IndicationListener.METERING_CLUSTER)) {
            return null;
        }

        return new IndicationListener(a, cache);
    }

    /**
     * The dispatcher is cleared first, so nothing is forwarded to subscribers while groups are
     * detached and endpoints and reporters closed. A reporter attached to several endpoints is
     * still closed only once, through reportersByEndpoint.
     */
    public void close() {
        dispatcher.clear();

        for (InventoryLocation g : groups) {
            g.detach();
        }

        for (Map.Entry<EndpointKey, events.Device> e : endpointsByKey.entrySet()) {
            e.getValue().close();
        }

        for (Map.Entry<Device, List<IndicationListener>> r : reportersByEndpoint.entrySet()) {
            for (IndicationListener l : r.getValue()) {
                l.close();
            }
        }
    }

    @Override
    public void subscribe(EventListener listener) {
        dispatcher.register(listener);
    }

    /** A location changed: passed on to the model's subscribers. */
    @Override
    public void onEvent(EventListener sender) {
        // The location that sent the event is not passed on; subscribers always receive the model
        // itself as sender.
        dispatcher.dispatch(this);
    }
}
