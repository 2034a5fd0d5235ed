/*
 * Keeps one session with a chosen gateway, driven by connectivity broadcasts, session callbacks
 * and two Handler timers. connect or reconnect creates a ServiceConnection whose callbacks end in
 * notifyConnected, onConnectFailed or onDisconnected. The last two clear session and connecting
 * and tell listeners, and they schedule a 5 s retry through showDisconnected when a gateway is
 * set, auto-connect is on and a network is up. Losing connectivity drops the session through
 * cancelPending, and its return can reconnect. gateway, session, connecting and autoConnect are
 * the state that all these paths read, and both timers run on the Handler's thread.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.slv.smarthome.R;

import nsd.DiscoveredService;
import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import app.gateway.Gateway;
import app.inventory2.DatabaseCleaner;
import app.inventory2.InventoryManager;
import logging.Log2;
import events.Notifier;
import app.util.Clock;
import app.util.StatusMessage;

import datatypes.Pair2;

import net.renvatec.SessionInfo;

import util.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ConnectionManager implements RequestProcessor.ResponseListener {
    public static final StatusMessage EMPTY_MESSAGE = new StatusMessage("");
    public final Context appContext;
    public NetworkInfo activeNetwork;
    /**
     * Set through setAutoConnect, which also arms or cancels the 60 s close timer; every retry and
     * reconnect decision reads it.
     */
    public boolean autoConnect;
    public Clock timeSync;
    /**
     * Routes each ServiceConnection callback to the matching manager method; connect and reconnect
     * hand this same instance to every session they create.
     */
    public final ServiceConnection.ConnectionListener connectionCallbacks = new ServiceConnection.ConnectionListener() {
        @Override
        public void onFailure() {
            ConnectionManager.this.onConnectFailed();
        }

        @Override
        public void showMessage(int messageId) {
            ConnectionManager.this.showMessage(messageId);
        }

        @Override
        public void onLogonComplete() {
            ConnectionManager.this.notifyConnected();
        }

        @Override
        public void onDisconnected() {
            ConnectionManager.this.onDisconnected();
        }
    };
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's "networkInfo" extra is the network that changed, not the active one;
            // the active one is null when no network is left.
            ConnectionManager.this.onNetworkChanged(((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo());
        }
    };
    public final DatabaseCleaner databaseCleaner;
    /**
     * True from connect or reconnect until logon, failure or disconnect; reconnect's checkState
     * requires it to be false.
     */
    public boolean connecting;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the manager; that thread must have a Looper, and both timers run on it.
     */
    public final Handler handler;
    /**
     * Retry timer that showDisconnected posts 5 s ahead; reconnect, cancelPending, clearGateway
     * and setAutoConnect(false) remove it.
     */
    public final Runnable reconnectTask;
    public final ListenerRegistry listeners;
    /**
     * Target of every connection attempt; while it is null no retry or automatic reconnect starts,
     * because showDisconnected's callers, onNetworkChanged and setAutoConnect all require it.
     */
    public Gateway gateway;

    /**
     * Told of each session end through onDisconnected, but not of failed attempts or of sessions
     * that cancelPending drops.
     */
    public final List<DisconnectListener> disconnectListeners;
    /**
     * Posted 60 s ahead when auto-connect is turned off; it runs stopSession, and if a session
     * exists, the resulting onDisconnected reports idle instead of retrying.
     */
    public final Runnable closeTask;
    public Pair2<Integer, Boolean> timeOffset;
    /**
     * Non-null while an attempt or a live session exists; onNetworkChanged and setAutoConnect
     * reconnect only when it is null.
     */
    public ServiceConnection session;
    public final Notifier.ProgressIndicator statusReporter;
    public final InventoryManager inventoryManager;
    public List<DiscoveredService> services;
    /**
     * Set on connectivity loss so that the no-connectivity notice is dismissed once, on the first
     * broadcast that has a network.
     */
    public boolean waitingForConnectivity;
    /**
     * Keeps state listeners in a HashSet, so adding the same listener twice keeps one entry and
     * the notification order is unspecified.
     */
    public class ListenerRegistry {
        public final Set<ConnectionStateListener2> listeners;

        public ListenerRegistry() {
            this.listeners = new HashSet();
        }

        public final void addListener(ConnectionStateListener2 listener) {
            this.listeners.add(listener);
        }

        public final void notifyIdle() {
            // Each notify method iterates over a copy, so a listener may add or remove listeners
            // inside its callback without a ConcurrentModificationException; the change takes
            // effect from the next notification.
            Iterator iterator = (new HashSet(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ((ConnectionStateListener2)iterator.next()).onIdle(ConnectionManager.this);
            }

        }

        public final void notifyLoggedOn() {
            Iterator iterator = (new HashSet(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ((ConnectionStateListener2)iterator.next()).onLoggedOn(ConnectionManager.this);
            }

        }

        public final void notifyConnectFailed() {
            Iterator iterator = (new HashSet(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ((ConnectionStateListener2)iterator.next()).onConnectFailed(ConnectionManager.this);
            }

        }

        public final void notifyLost() {
            Iterator iterator = (new HashSet(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ((ConnectionStateListener2)iterator.next()).onConnectionLost(ConnectionManager.this);
            }

        }

        public final void removeListener(ConnectionStateListener2 listener) {
            this.listeners.remove(listener);
        }
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    public interface ConnectionStateListener2 {
        void onIdle(ConnectionManager manager);

        void onConnectionLost(ConnectionManager manager);

        void onConnectFailed(ConnectionManager manager);

        void onLoggedOn(ConnectionManager manager);
    }

    /**
     * Registers the connectivity receiver and the SessionInfo.ID response listener, and seeds
     * activeNetwork from the current network so that hasNetwork answers before the first broadcast
     * arrives.
     */
    public ConnectionManager(Context context, RequestProcessor processor, DatabaseCleaner databaseCleaner) {
        this.services = new LinkedList();
        this.closeTask = new Runnable() {
            @Override
            public void run() {
                ConnectionManager.this.stopSession();
            }
        };
        this.reconnectTask = new Runnable() {
            @Override
            public void run() {
                ConnectionManager.this.reconnect();
            }
        };
        this.listeners = new ListenerRegistry();
        this.handler = new Handler();
        this.inventoryManager = ServiceLocator.getInventoryManager();
        this.disconnectListeners = new LinkedList();
        this.statusReporter = ServiceLocator.getNotifier().createIndicator(100);
        this.session = null;
        this.timeOffset = new Pair2<>(0, false);
        this.timeSync = new Clock(0L, 0, false);
        this.appContext = context.getApplicationContext();
        this.databaseCleaner = databaseCleaner;
        context.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.activeNetwork = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        processor.registerListener(SessionInfo.ID, this);
    }

    public void connect(Context context, Gateway gateway) {
        // Unlike reconnect, this does not require connecting to be false and uses the passed
        // context.
        Preconditions.checkNotNull(gateway);
        // Drops any previous session and both timers before the new gateway is set, without
        // telling listeners.
        this.cancelPending();
        this.gateway = gateway;
        this.statusReporter.setTitle(new StatusMessage(R.string.connecting));
        this.statusReporter.showProgress();
        this.statusReporter.show();
        this.connecting = true;
        this.session = new ServiceConnection(context, this.connectionCallbacks, gateway, this.databaseCleaner, this.services);
    }

    public void updateServices(List<DiscoveredService> services) {
        this.services = services;
        if (this.session != null) {
            this.session.updateGateways(services);
        }

    }

    public void removeStateListener(ConnectionStateListener2 listener) {
        this.listeners.removeListener(listener);
    }

    @Override
    public void onResponse(int code, ByteBuffer buffer) {
        // The constructor registers this listener only for SessionInfo.ID, which checkCode is
        // given to check against; a buffer that parses to null is logged and ignored.
        Preconditions.checkCode(code, SessionInfo.ID);
        SessionInfo indication = SessionInfo.parse(buffer);
        if (indication == null) {
            Log2.info("ConnMgr", "Skipping unparsable indication");
        }

    }

    /**
     * Listeners get notifyLost and then notifyIdle only when a session existed; the time values
     * are reset either way.
     */
    public void clearGateway() {
        Log2.info("ConnMgr", "Clear GW");
        this.handler.removeCallbacks(this.reconnectTask);
        // The gateway is cleared before onDisconnected so its gateway != null check schedules no
        // retry.
        this.gateway = null;
        if (this.session != null) {
            this.session.closeGracefully();
            this.onDisconnected();
        }

        this.timeOffset = new Pair2<>(0, false);
        this.timeSync = new Clock(0L, 0, false);
    }

    /**
     * Keeps the gateway, so onDisconnected may schedule a retry when auto-connect and network
     * allow.
     */
    public final void stopSession() {
        if (this.session != null) {
            this.session.closeGracefully();
            this.onDisconnected();
        }

    }

    /**
     * Drops the session without onDisconnected, so no listener is told. Both timers are removed
     * so nothing restarts while offline.
     */
    public final void cancelPending() {
        this.handler.removeCallbacks(this.reconnectTask);
        this.handler.removeCallbacks(this.closeTask);
        this.connecting = false;
        if (this.session != null) {
            this.session.closeImmediately();
            this.session = null;
        }

    }

    public Gateway getGateway() {
        return this.gateway;
    }

    /**
     * With timeSync enabled the result is now minus durationMillis plus retries, so now 1,000,000,
     * durationMillis 600,000 and retries 500 give 400,500; when it is disabled the result is 0.
     */
    public Long getTimeThreshold() {
        return this.timeSync.enabled ? System.currentTimeMillis() - this.timeSync.durationMillis + (long) this.timeSync.retries : 0L;
    }

    public boolean isSessionActive() {
        return this.session != null;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public final boolean hasNetwork() {
        return this.activeNetwork != null && this.activeNetwork.isConnected();
    }

    /**
     * Runs on logon completion: clearing connecting lets a later reconnect pass its check,
     * listeners hear onLoggedOn, and the connecting indicator is hidden.
     */
    public final void notifyConnected() {
        this.connecting = false;
        this.listeners.notifyLoggedOn();
        this.statusReporter.dismiss();
    }

    /**
     * Unlike onDisconnected, this invalidates no inventory, tells no disconnect listener, and
     * sends no notifyIdle when no retry follows.
     */
    public final void onConnectFailed() {
        // The failed attempt is closed, so that a retry or setAutoConnect can start a new one.
        if (this.session != null) {
            this.session.closeImmediately();
            this.session = null;
        }
        this.connecting = false;
        this.listeners.notifyConnectFailed();
        this.statusReporter.dismiss();
        // A retry is scheduled only with a gateway, auto-connect on and a network up.
        if (this.gateway != null && this.autoConnect && this.hasNetwork()) {
            this.showDisconnected();
        }

    }

    /**
     * Shared end-of-session path for the session callback, stopSession and clearGateway; the
     * inventory is invalidated and session and connecting are cleared before any listener runs.
     */
    public final void onDisconnected() {
        this.inventoryManager.invalidate();
        this.session = null;
        this.connecting = false;
        Log2.info("ConnMgr", "disconnected");
        this.listeners.notifyLost();
        // Iterated directly rather than as a copy, so this list must not change from inside a
        // DisconnectListener callback.
        Iterator iterator = this.disconnectListeners.iterator();

        while (iterator.hasNext()) {
            DisconnectListener listener = (DisconnectListener) iterator.next();
            listener.onDisconnected();
        }

        this.statusReporter.dismiss();
        // A retry needs a gateway, auto-connect and a network. Otherwise listeners get
        // notifyIdle.
        if (this.gateway != null && this.autoConnect && this.hasNetwork()) {
            this.showDisconnected();
        } else {
            this.listeners.notifyIdle();
        }

        // Reset after the listeners run, so they still see the previous value.
        this.timeOffset = new Pair2<>(0, false);
    }

    /**
     * Example: the network drops while a session is up, so cancelPending closes it without telling
     * listeners and the no-connectivity notice shows; when a network returns, the notice is
     * dismissed and, with auto-connect and a gateway, reconnect starts because session is now
     * null.
     */
    public final void onNetworkChanged(NetworkInfo network) {
        this.activeNetwork = network;
        Log2.debug("ConnMgr", String.format("onNetworkConnectivityChanged: %s", network != null ? "present" : "null"));
        if (network != null) {
            Log2.debug("ConnMgr", String.format("available: %b", network.isAvailable()));
            Log2.debug("ConnMgr", String.format("connected: %b", network.isConnected()));
            Log2.debug("ConnMgr", String.format(Locale.ENGLISH, "type: %s / %d", network.getTypeName(), network.getType()));
        }

        boolean connected = this.hasNetwork();
        if (!connected) {
            this.cancelPending();
            this.waitingForConnectivity = true;
            this.statusReporter.setTitle(new StatusMessage(R.string.no_connectivity));
            this.statusReporter.setMessage(new StatusMessage(R.string.no_connectivity_detail));
            this.statusReporter.hideProgress();
            this.statusReporter.show();
        }

        if (connected && this.waitingForConnectivity) {
            this.waitingForConnectivity = false;
            this.statusReporter.dismiss();
        }

        // reconnect requires a gateway and no attempt in progress.
        if (connected && this.autoConnect && this.gateway != null && this.session == null) {
            this.reconnect();
        }

    }

    public final void showMessage(int messageId) {
        this.statusReporter.setMessage(new StatusMessage(messageId)).refresh();
    }

    /**
     * Removes both timers first, so neither a pending retry nor a pending close fires after this
     * attempt begins.
     */
    public final void reconnect() {
        Log2.info("ConnMgr", "reconnect()");
        this.handler.removeCallbacks(this.reconnectTask);
        this.handler.removeCallbacks(this.closeTask);
        this.statusReporter.setTitle(new StatusMessage(R.string.connecting));
        this.statusReporter.setMessage(EMPTY_MESSAGE);
        this.statusReporter.show();
        Preconditions.checkNotNull(this.gateway);
        // When reconnectTask fires, connecting is already false, because onConnectFailed and
        // onDisconnected clear it before showDisconnected posts the task.
        Preconditions.checkState(!this.connecting);
        this.connecting = true;
        this.session = new ServiceConnection(this.appContext, this.connectionCallbacks, this.gateway, this.databaseCleaner, this.services);
    }

    public void addStateListener(ConnectionStateListener2 listener) {
        this.listeners.addListener(listener);
    }

    public void addDisconnectListener(DisconnectListener listener) {
        this.disconnectListeners.add(listener);
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        // Turning auto-connect on with a gateway, no session and a network connects at once.
        if (this.session == null && autoConnect && this.gateway != null && this.hasNetwork()) {
            this.reconnect();
        }

        // Turning auto-connect off removes any retry and arms a close 60000 ms (60 s) later rather
        // than closing at once; turning it on within that time cancels the close.
        if (!this.autoConnect) {
            this.handler.removeCallbacks(this.reconnectTask);
            this.handler.postDelayed(this.closeTask, 60000L);
        } else {
            this.handler.removeCallbacks(this.closeTask);
        }

    }

    /**
     * Shows the disconnected notice without progress; both callers reach it only after checking
     * gateway, auto-connect and network.
     */
    public final void showDisconnected() {
        this.statusReporter.hideProgress();
        this.statusReporter.setTitle(new StatusMessage(R.string.disconnected));
        this.statusReporter.setMessage(EMPTY_MESSAGE);
        this.statusReporter.show();
        // The retry runs 5000 ms (5 s) later unless cancelPending or reconnect removes it.
        this.handler.postDelayed(this.reconnectTask, 5000L);
    }
}
