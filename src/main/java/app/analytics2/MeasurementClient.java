/*
 * Holds one client's state: its log tag, a single-thread executor, the service once it is found,
 * and a disabled switch. Static helpers let tasks queue work, reach the service and report
 * failures. createService loads the module and looks up its service without storing it; the caller
 * passes the result to setService.
 */
package app.analytics2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.google.android.gms.dynamite.DynamiteModule;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs measurement tasks one at a time, in order, against the measurement service, which lives
 * in Play services' measurement module.
 */
public class MeasurementClient {

    public static final String MODULE = "com.google.android.gms.measurement.dynamite";
    public static final String SERVICE_CLASS = "com.google.android.gms.measurement.internal.AppMeasurementDynamiteService";
    public static final String SERVICE_DESCRIPTOR = "com.google.android.gms.measurement.api.internal.IAppMeasurementDynamiteService";

    public final String tag;
    /** One worker thread, started on demand and ended after 30 seconds idle. */
    public final Executor executor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Written by setService and read by tasks on the worker. It is volatile so the worker sees a
     * service set on another thread; it stays null until set.
     */
    public volatile MeasurementService service;
    /** Set when starting failed; nothing is collected after that. */
    public volatile boolean disabled;

    public MeasurementClient(String tag) {
        this.tag = tag;
    }

    /**
     * execute returns at once. Tasks then run one at a time in the order they were queued, so
     * lifecycle events reach the service in sequence.
     */
    public static void enqueue(MeasurementClient client, BaseTask task) {
        client.executor.execute(task);
    }

    /** Ids are taken only as a pair. */
    public static boolean acceptsIds(MeasurementClient client, String appId, String origin) {
        // A lone id is refused. For example, an appId with a null origin returns false.
        return appId != null && origin != null;
    }

    public static String getTag(MeasurementClient client) {
        return client.tag;
    }

    public static void setService(MeasurementClient client, MeasurementService service) {
        client.service = service;
    }

    public static MeasurementService getService(MeasurementClient client) {
        return client.service;
    }

    /**
     * A failure while starting turns collection off; any other loses the data of that task.
     */
    public static void handleError(MeasurementClient client, Exception exception, boolean starting, boolean silent) {
        if (starting) {
            // Set even when silent is true; nothing in this class clears it.
            client.disabled = true;
        }
        if (!silent) {
            Log.w(client.tag, starting ? "Data collection startup failed. No data will be collected." : "Error with data collection. Data lost.", exception);
        }
    }

    /**
     * The service from the measurement module (the newest of Play services' and a bundled copy
     * when preferRemote, else the bundled copy first); null when the module can't be loaded or
     * gives no service this client can call.
     */
    public MeasurementService createService(Context context, boolean preferRemote) {
        try {
            // With preferRemote the newer of the two module copies is loaded, otherwise the local
            // one. A LoadingException lands in the catch, which disables the client and logs.
            DynamiteModule module = DynamiteModule.load(context, preferRemote ? DynamiteModule.PREFER_HIGHEST_OR_LOCAL_VERSION : DynamiteModule.PREFER_LOCAL, MODULE);
            IBinder binder = module.instantiate(SERVICE_CLASS);
            // queryLocalInterface returns an object only for a binder in this process registered
            // under SERVICE_DESCRIPTOR. A null binder, a foreign interface, or an object that
            // isn't a MeasurementService all give null without disabling the client.
            IInterface local = binder == null ? null : binder.queryLocalInterface(SERVICE_DESCRIPTOR);
            return local instanceof MeasurementService ? (MeasurementService) local : null;
        } catch (DynamiteModule.LoadingException exception) {
            handleError(this, exception, true, false);
            return null;
        }
    }
}
