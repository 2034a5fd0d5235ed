/*
 * Groups the devices of one Inventory.Location into a list and records each device's handle. The
 * location registers itself on every added device's events and turns any device event into one
 * event on its own dispatcher, so subscribers track the location rather than single devices.
 * detach releases the devices and removes that registration, and the other methods read the
 * endpoint or walk the item list.
 */
package app.inventory2;

import events.Device;
import events.EventDispatcher;
import events.EventListener;
import events.EventSource;
import events.Subscriber;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InventoryLocation implements Subscriber, EventListener {

    public Inventory.Location endpoint;
    public Set<Integer> attributeHandles = new HashSet<>();
    public EventDispatcher listeners = new EventDispatcher();
    public List<Device> items;

    public InventoryLocation(Inventory.Location graph) {
        this.endpoint = graph;
        items = new LinkedList<Device>();
    }

    /**
     * The handle set drops duplicate handles, but the list keeps every call, so adding one device
     * twice lists it twice and registers the listener twice.
     */
    public void addItem(Device device) {
        int handle = device.getHandle();
        attributeHandles.add(handle);
        device.getEvents().addListener(this);
        items.add(device);
    }

    public EventSource getListeners() {
        return listeners;
    }

    /**
     * Sums each device's count, so an empty location gives 0.
     */
    public int getTotalCount() {
        int deviceCount = 0;
        for (Device device : items) {
            deviceCount += device.getCount();
        }
        return deviceCount;
    }

    // An endpoint type of -1 matches every item
    public List<Device> getItemsForEndpoint(int endpointType) {
        // A new list is built on each call, so callers may change the result without touching the
        // location's items.
        List<Device> items = new LinkedList<>();
        for (Device device : this.items) {
            if (endpointType == -1 || device.getEndpoint().getType() == endpointType) {
                items.add(device);
            }
        }
        return items;
    }

    public short getNetworkId() {
        return endpoint.id;
    }

    public int getEndpointValue() {
        return endpoint.getEnvironmentCode();
    }

    public String getName() {
        return endpoint.description;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Only releases and unhooks the devices: items and handles stay in place.
     */
    public void detach() {
        for (Device device : items) {
            device.release();
            device.getEvents().removeListener(this);
        }
    }

    @Override
    public void subscribe(EventListener listener) {
        listeners.register(listener);
    }

    /** A device of this location changed: passed on to the location's listeners. */
    @Override
    public void onEvent(EventListener sender) {
        // The location itself is dispatched, not the sender, so subscribers learn which location
        // changed but not which device.
        listeners.dispatch(this);
    }

    @Override
    public String toString() {
        return String.format("Location [%s]", getName());
    }
}
