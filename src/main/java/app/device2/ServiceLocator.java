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
 * init must run before any getter is used. Getter names do not always match what they return:
 * getNotifier returns deviceService and getDeviceService returns groupRepo.
 */
public class ServiceLocator {

    public static Notifier notifier;
    public static Resources resources;
    public static RequestProcessor mainDispatcher;
    public static ColorBackgrounds imageLoader;
    public static ConnectionManager commandSender;
    public static ItemFactory helper;
    public static ColorFilter colorFilter;
    public static AttributeReportHandler groupRepo;
    public static EventSubscriptionManager sceneRepo;
    public static ScheduleTextFormatter backend;
    public static StateHolder stateHolder;
    public static InventoryManager deviceService;
    public static DeviceDescStore descStore;
    public static PushNotificationRegistration cameraService;
    public static EditorBackend alarmManager;
    public static OnOffManager attributeRepo;
    public static GroupMembershipManager zoneRepo;
    public static GatewayStore storageManager;
    public static DatabaseCleaner connection;
    public static TunnelManager scheduler;

    public static TunnelManager getTunnelManager() {
        Preconditions.checkNotNull(scheduler);
        return scheduler;
    }

    public static GroupMembershipManager getZoneRepo() {
        Preconditions.checkNotNull(zoneRepo);
        return zoneRepo;
    }

    public static OnOffManager getAttributeRepo() {
        Preconditions.checkNotNull(attributeRepo);
        return attributeRepo;
    }

    public static DeviceDescStore getDescStore() {
        Preconditions.checkNotNull(descStore);
        return descStore;
    }

    public static EditorBackend getAlarmManager() {
        Preconditions.checkNotNull(alarmManager);
        return alarmManager;
    }

    public static PushNotificationRegistration getCameraService() {
        Preconditions.checkNotNull(cameraService);
        return cameraService;
    }

    public static EventSubscriptionManager getStateHolder() {
        Preconditions.checkNotNull(sceneRepo);
        return sceneRepo;
    }

    public static GatewayStore getStorageManager() {
        Preconditions.checkNotNull(storageManager);
        return storageManager;
    }

    public static ItemFactory getHelper() {
        Preconditions.checkNotNull(imageLoader);
        return helper;
    }

    public static ScheduleTextFormatter getBackend() {
        Preconditions.checkNotNull(backend);
        return backend;
    }

    public static AttributeReportHandler getDeviceService() {
        Preconditions.checkNotNull(groupRepo);
        return groupRepo;
    }

    public static StateHolder getStateHolderService() {
        Preconditions.checkNotNull(stateHolder);
        return stateHolder;
    }

    public static ColorFilter getColorFilter() {
        Preconditions.checkNotNull(colorFilter);
        return colorFilter;
    }

    public static ConnectionManager getCommandSender() {
        Preconditions.checkNotNull(commandSender);
        return commandSender;
    }

    public static ColorBackgrounds getImageLoader() {
        Preconditions.checkNotNull(imageLoader);
        return imageLoader;
    }

    public static InventoryManager getNotifier() {
        Preconditions.checkNotNull(deviceService);
        return deviceService;
    }

    public static Notifier getNotifierService() {
        Preconditions.checkNotNull(notifier);
        return notifier;
    }

    public static RequestProcessor getMainDispatcher() {
        Preconditions.checkNotNull(mainDispatcher);
        return mainDispatcher;
    }

    /**
     * Construction order matters. mainDispatcher, storageManager and connection must exist before
     * the managers that take them. commandSender must exist before alarmManager and the listener
     * calls.
     */
    public static void init(Context context, int cfgIdx) {
        notifier = new Notifier();
        stateHolder = new StateHolder();
        scheduler = new TunnelManager();
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one.
        mainDispatcher = new RequestProcessor(new Handler());
        storageManager = new GatewayStore(context);
        connection = new DatabaseCleaner(context);
        deviceService = new InventoryManager(mainDispatcher, storageManager, connection);
        commandSender = new ConnectionManager(context, mainDispatcher, connection);
        groupRepo = new AttributeReportHandler(mainDispatcher);
        sceneRepo = new EventSubscriptionManager(mainDispatcher);
        alarmManager = new EditorBackend(mainDispatcher, commandSender, deviceService);
        // Reads DeviceDescriptor's bytes immediately. AppId must therefore be loaded before init,
        // or the cached description carries "null" as its id.
        descStore = new DeviceDescStore();
        attributeRepo = new OnOffManager(mainDispatcher);
        zoneRepo = new GroupMembershipManager(mainDispatcher);
        imageLoader = new ColorBackgrounds(context);
        // Must be set before the next line reads the color from it.
        resources = context.getResources();
        // Multiplies drawn colors by device_on_green and adds nothing (add = 0).
        colorFilter = new LightingColorFilter(resources.getColor(R.color.device_on_green), 0);
        helper = new ItemFactory();
        cameraService = new PushNotificationRegistration(context, mainDispatcher);
        commandSender.addStateListener(cameraService);
        // attributeRepo and zoneRepo receive commandSender's disconnect notifications.
        commandSender.addDisconnectListener(attributeRepo);
        commandSender.addDisconnectListener(zoneRepo);
        backend = new ScheduleTextFormatter(context);
    }
}
