/*
 * Holds the app's shared services in public static fields, which init creates and wires together.
 * Getters expose them and pass a field to Preconditions.checkNotNull before returning it. Other
 * code, such as DeviceDescStore, reaches the storage manager through here, so init has to complete
 * before those classes do their work. Many services receive the same RequestProcessor built on a
 * Handler. connectionManager is linked to pushRegistration, onOffManager and
 * groupMembershipManager through listener registration.
 */
package app.device2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Handler;

import app.cluster.ColorBackgrounds;
import app.connection.RequestProcessor;
import app.device.AttributeReportHandler;
import app.device.EventSubscriptionManager;
import app.device.GroupMembershipManager;
import app.device.OnOffManager;
import app.diff.ItemFactory;
import app.editor.EditorBackend;
import app.gateway.GatewayStore;
import app.inventory2.DatabaseCleaner;
import app.inventory2.InventoryManager;
import app.network.ConnectionManager;
import app.network.TunnelManager;
import app.pushnotification.PushNotificationRegistration;
import app.schedule.ScheduleTextFormatter;
import events.Notifier;
import util.Preconditions;

import com.slv.smarthome.R;

/**
 * Static registry filled by init. Each getter passes its field to Preconditions.checkNotNull, so
 * init must run before any getter is used.
 */
public class ServiceLocator {

    public static Notifier notifier;
    /**
     * Set in init from the context, and read there to resolve the green color.
     */
    public static Resources resources;
    public static RequestProcessor mainDispatcher;
    public static ColorBackgrounds colorBackgrounds;
    public static ConnectionManager connectionManager;
    public static ItemFactory itemFactory;
    public static ColorFilter colorFilter;
    public static AttributeReportHandler attributeReportHandler;
    public static EventSubscriptionManager eventSubscriptionManager;
    public static ScheduleTextFormatter scheduleTextFormatter;
    /**
     * Holds the current AttributeMap that StateHolder.setRawData builds.
     */
    public static StateHolder stateHolder;
    public static InventoryManager inventoryManager;
    public static DeviceDescStore descStore;
    public static PushNotificationRegistration pushRegistration;
    public static EditorBackend editorBackend;
    public static OnOffManager onOffManager;
    public static GroupMembershipManager groupMembershipManager;
    public static GatewayStore storageManager;
    public static DatabaseCleaner databaseCleaner;
    public static TunnelManager tunnelManager;

    /**
     * Fails its Preconditions.checkNotNull check when init has not yet set tunnelManager.
     */
    public static TunnelManager getTunnelManager() {
        Preconditions.checkNotNull(tunnelManager);
        return tunnelManager;
    }

    public static GroupMembershipManager getGroupMembershipManager() {
        Preconditions.checkNotNull(groupMembershipManager);
        return groupMembershipManager;
    }

    public static OnOffManager getOnOffManager() {
        Preconditions.checkNotNull(onOffManager);
        return onOffManager;
    }

    public static DeviceDescStore getDescStore() {
        Preconditions.checkNotNull(descStore);
        return descStore;
    }

    public static EditorBackend getEditorBackend() {
        Preconditions.checkNotNull(editorBackend);
        return editorBackend;
    }

    public static PushNotificationRegistration getPushRegistration() {
        Preconditions.checkNotNull(pushRegistration);
        return pushRegistration;
    }

    public static EventSubscriptionManager getEventSubscriptionManager() {
        Preconditions.checkNotNull(eventSubscriptionManager);
        return eventSubscriptionManager;
    }

    public static GatewayStore getStorageManager() {
        Preconditions.checkNotNull(storageManager);
        return storageManager;
    }

    public static ItemFactory getItemFactory() {
        Preconditions.checkNotNull(colorBackgrounds);
        return itemFactory;
    }

    public static ScheduleTextFormatter getScheduleTextFormatter() {
        Preconditions.checkNotNull(scheduleTextFormatter);
        return scheduleTextFormatter;
    }

    public static AttributeReportHandler getAttributeReportHandler() {
        Preconditions.checkNotNull(attributeReportHandler);
        return attributeReportHandler;
    }

    public static StateHolder getStateHolder() {
        Preconditions.checkNotNull(stateHolder);
        return stateHolder;
    }

    public static ColorFilter getColorFilter() {
        Preconditions.checkNotNull(colorFilter);
        return colorFilter;
    }

    public static ConnectionManager getConnectionManager() {
        Preconditions.checkNotNull(connectionManager);
        return connectionManager;
    }

    public static ColorBackgrounds getColorBackgrounds() {
        Preconditions.checkNotNull(colorBackgrounds);
        return colorBackgrounds;
    }

    public static InventoryManager getInventoryManager() {
        Preconditions.checkNotNull(inventoryManager);
        return inventoryManager;
    }

    public static Notifier getNotifier() {
        Preconditions.checkNotNull(notifier);
        return notifier;
    }

    public static RequestProcessor getMainDispatcher() {
        Preconditions.checkNotNull(mainDispatcher);
        return mainDispatcher;
    }

    /**
     * Construction order matters. mainDispatcher, storageManager and databaseCleaner must exist
     * before the managers that take them. connectionManager must exist before editorBackend and the
     * listener calls.
     */
    public static void init(Context context, int cfgIdx) {
        // Services with no constructor dependencies come first.
        notifier = new Notifier();
        stateHolder = new StateHolder();
        tunnelManager = new TunnelManager();
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so init must run on a thread with a Looper, such as the main thread. The
        // RequestProcessor built on it is shared by the managers below.
        mainDispatcher = new RequestProcessor(new Handler());
        storageManager = new GatewayStore(context);
        databaseCleaner = new DatabaseCleaner(context);
        // inventoryManager and connectionManager both take the same databaseCleaner instance.
        inventoryManager = new InventoryManager(mainDispatcher, storageManager, databaseCleaner);
        connectionManager = new ConnectionManager(context, mainDispatcher, databaseCleaner);
        attributeReportHandler = new AttributeReportHandler(mainDispatcher);
        eventSubscriptionManager = new EventSubscriptionManager(mainDispatcher);
        // editorBackend depends on both connectionManager and inventoryManager, so it is built
        // after them.
        editorBackend = new EditorBackend(mainDispatcher, connectionManager, inventoryManager);
        // The DeviceDescStore constructor reads the DeviceDescriptor bytes, which include
        // AppId.getAppId. Unless the description was built earlier or AppId.loadOrCreateAppId
        // already ran, the cached XML holds null as the id.
        descStore = new DeviceDescStore();
        onOffManager = new OnOffManager(mainDispatcher);
        groupMembershipManager = new GroupMembershipManager(mainDispatcher);
        colorBackgrounds = new ColorBackgrounds(context);
        // resources must be set before the next line, which reads the device_on_green color from
        // it.
        resources = context.getResources();
        // LightingColorFilter multiplies each pixel's RGB channels by the matching channels of
        // device_on_green and adds 0, tinting drawn content toward that color.
        colorFilter = new LightingColorFilter(resources.getColor(R.color.device_on_green), 0);
        itemFactory = new ItemFactory();
        pushRegistration = new PushNotificationRegistration(context, mainDispatcher);
        // pushRegistration is registered for connection state changes, so it has to be created
        // just before this call.
        connectionManager.addStateListener(pushRegistration);
        // onOffManager and groupMembershipManager receive connectionManager's disconnect
        // notifications.
        connectionManager.addDisconnectListener(onOffManager);
        connectionManager.addDisconnectListener(groupMembershipManager);
        scheduleTextFormatter = new ScheduleTextFormatter(context);
    }
}
