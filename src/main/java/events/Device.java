/*
 * Wraps one inventory application endpoint. The constructor builds its control items, records
 * their cluster ids in order and listens to each on/off control. The change listener keeps the set
 * of controls that are switched on and dispatches an event to the device's listeners only when
 * that set really changes. attach adds a meter reporter and its meter control, release stops all
 * control items, and close also drops the listeners and the reporter.
 */
package events;

import android.os.Handler;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.cluster.ControlItem;
import app.cluster.MeterController;
import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;

/**
 * Runtime model of one application endpoint of the inventory: its control items (one per
 * supported input cluster, the "reporters"), the metering reporter attached to it, and the
 * listeners that hear when one of its on/off controls changes.
 */
public class Device {
    /**
     * This is the on/off cluster id, and only controls of this type feed the switched-on count.
     */
    private static final short ON_OFF_CLUSTER = 6;

    private final Application2 application;
    private final List<ControlItem> reporters;
    private final EventDispatcher events = new EventDispatcher();
    private final Set<ControlItem> switchedOn = new HashSet<>();
    private IndicationListener subscriber;
    /** The cluster ids of the control items, in their order. */
    private final Set<Short> controlIds = new LinkedHashSet<>();
    /** The meter control of the attached reporter, or null. */
    private ControlItem serviceItem;

    private final ControlItem.ChangeListener changeListener = new ControlItem.ChangeListener() {
        @Override
        public void onChange(Application2 device, ControlItem source, boolean activate) {
            // Set add and remove return whether the set changed, so a repeated report of the same
            // state sends no event. For example, two activate reports from one control dispatch
            // once, with a null sender, and listeners read the count from getCount.
            boolean changed = activate ? switchedOn.add(source) : switchedOn.remove(source);
            if (changed)
                events.dispatch(null);
        }
    };

    public Device(Handler handler, Application2 application, ResultCache cache) {
        this.application = application;
        this.reporters = ControlItem.createAll(handler, application, cache);
        for (ControlItem item : reporters) {
            // The set keeps first insertion order and drops repeated cluster ids, so with
            // duplicates its size can be smaller than the reporter list.
            controlIds.add(item.getType());
            if (item.getType() == ON_OFF_CLUSTER)
                item.setChangeListener(changeListener);
        }
    }

    public Application2 getApplication() {
        return application;
    }

    public Application2 getEndpoint() {
        return application;
    }

    /** The id of the inventory device the endpoint belongs to. */
    public int getHandle() {
        return application.device.id;
    }

    public List<ControlItem> getReporters() {
        return reporters;
    }

    public int getReporterCount() {
        return reporters.size();
    }

    /** How many of the endpoint's on/off controls are switched on. */
    public int getCount() {
        return switchedOn.size();
    }

    public EventDispatcher getEvents() {
        return events;
    }

    /** The metering reporter of the device, or null. */
    public IndicationListener getSubscriber() {
        return subscriber;
    }

    public void attach(IndicationListener reporter) {
        this.subscriber = reporter;
        // Each call replaces both the reporter and its meter control.
        this.serviceItem = new MeterController(reporter);
    }

    public Set<Short> getControlIds() {
        return controlIds;
    }

    public Set<Short> getEndpoints() {
        return controlIds;
    }

    /** The control item at this position (the order of getControlIds), or null. */
    public ControlItem getControl(int index) {
        // An index at or past the end gives null, while a negative index is passed on to List.get.
        return index < reporters.size() ? reporters.get(index) : null;
    }

    public ControlItem getControlItem(int index) {
        return getControl(index);
    }

    /** The meter control, shown after the others; null without a reporter. */
    public ControlItem getServiceItem() {
        return serviceItem;
    }

    public ControlItem getDefaultControl() {
        return serviceItem;
    }

    public ControlItem getOverflowControl() {
        return serviceItem;
    }

    public int getIconResource() {
        return application.getIconResource();
    }

    /** The inventory holds no reachability of an endpoint, so each one is shown enabled. */
    public boolean isEnabled() {
        return true;
    }

    /** The application's name with its location. */
    public String getName() {
        return application.getName();
    }

    public String getTitle() {
        return application.getName();
    }

    /** The application's name without its location. */
    public String getShortName() {
        return application.getDisplayName();
    }

    /** Stops the control items from following the gateway's reports. */
    public void release() {
        for (ControlItem item : reporters)
            item.onRecycle();
        if (serviceItem != null)
            serviceItem.onRecycle();
    }

    public void close() {
        release();
        // Recycles the controls before dropping the listeners and the reporter; the meter control
        // itself stays set after close.
        events.clear();
        subscriber = null;
    }
}
