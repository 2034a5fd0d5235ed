package app.network;

import android.os.Handler;
import android.os.Message;

import app.connection.BaseConnection;
import app.connection.BaseConnection.CloseListener;
import app.connection.IceConnection;
import app.connection.IceConnection.ConnectListener;

import de.brileno.smarthome.ice.AppRvEngine;
import de.brileno.smarthome.ice.ConnectionStateListener;
import de.brileno.smarthome.ice.CreateJingleSessionListener;
import de.brileno.smarthome.ice.JingleSession;
import de.brileno.smarthome.ice.JingleSessionListener;
import de.brileno.smarthome.ice.LogonFailure;

import java.util.LinkedList;
import java.util.Queue;

import util.Preconditions;

/**
 * Tunnel requests made before the rendezvous logon are queued and opened once logon completes;
 * connection or logon failures fail them and schedule a reconnect.
 */
public class TunnelManager {






    private static class PendingTunnel {
        final long sessionId;
        final byte [] payload;
        final TunnelListener listener;
        final CloseListener callback;

        PendingTunnel(long sessionId, byte [] payload, TunnelListener listener, CloseListener callback) {
            this.sessionId = sessionId;
            this.payload = payload;
            this.listener = listener;
            this.callback = callback;
        }
    }

    public static interface TunnelListener {
        void onTunnelReady(IceConnection connection);
        void onTunnelFailed();    }

    private static final int MSG_EVENT = 1;

    private static final int CONN_EVENT_CONNECTED = 1;
    private static final int CONN_EVENT_CONNECT_FAILED = 2;
    private static final int CONN_EVENT_DISCONNECTED = 3;
    private static final int CONN_EVENT_LOGON_FAILED = 4;
    private static final int CONN_EVENT_LOGON_COMPLETED = 5;

    private AppRvEngine engine;
    private JingleSession session;

    private boolean connected; // state: ICE connection established
    private boolean connecting; // state: ICE connection being initiated
    private boolean loggedOn; // state: logon to rendezvous server performed

    /**
     * Engine callbacks are reposted to the handler so the state flags and the pending queue are
     * only changed on the handler's thread.
     */
    private final ConnectionStateListener connectionListener = new ConnectionStateListener() {
        private void postEvent(int event, int arg1, Object obj) {
            // The handler field is initialized before the constructor body calls connect(), so it
            // is already set when the engine first reports an event.
            Message msg = Message.obtain(handler, MSG_EVENT);
            msg.arg1 = event;
            msg.arg2 = arg1;
            msg.obj = obj;
            msg.sendToTarget();
        }

        @Override
        public void onConnectFailed(int err) {
            postEvent(CONN_EVENT_CONNECT_FAILED, err, null);
        }

        @Override
        public void onConnected() {
            postEvent(CONN_EVENT_CONNECTED, 0, null);
        }

        @Override
        public void onDisconnected() {
            postEvent(CONN_EVENT_DISCONNECTED, 0, null);
        }

        @Override
        public void onLogonCompleted() {
            postEvent(CONN_EVENT_LOGON_COMPLETED, 0, null);
        }

        @Override
        public void onLogonFailed(LogonFailure reason) {
            postEvent(CONN_EVENT_LOGON_FAILED, 0, reason);
        }
    };

    // event handler (by use of Handler, connection events are serialized on the handler thread)
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_EVENT:
                handleEvent(msg.arg1, msg.arg2, msg.obj);
                return true;
            default:
                return false;
            }
        }
    };

    /**
     * Bound to the Looper of the thread that constructs this manager; every event, retry and
     * failure notification runs there.
     */
    private final Handler handler = new Handler(messageCallback);


    private final Queue<PendingTunnel> pendingTunnels = new LinkedList<PendingTunnel>();


    public TunnelManager(){

        engine = new AppRvEngine(connectionListener);
        connect();
    }

    /**
     * Every flag must be clear here; each failure path clears its flags before scheduleRetry()
     * calls back into this method.
     */
    private void connect(){

        Preconditions.check(!connected);
        Preconditions.check(!connecting);
        Preconditions.check(!loggedOn);

        connecting = true;
        engine.connect();
    }

    /**
     * Queues a request for an ICE tunnel to the remote peer.
     * If logged on, the tunnel is opened immediately.
     *
     * @param sessionId The ID of the targeted session at the remote peer.
     * @param payload The data passed when creating the session.
     * @param listener The listener to be notified about connection status.
     * @param callback The listener to be notified when the connection is closed.
     *
     */
    public void sendData(long sessionId, byte [] payload, TunnelListener listener, final BaseConnection.CloseListener callback){

        final PendingTunnel pending = new PendingTunnel(sessionId, payload, listener,callback);
        // While not logged on, the request waits in the queue until logon completes, or fails on
        // the next connect failure, disconnect or logon failure.
        if ((loggedOn)){
            openTunnel(pending);
        }else{
            pendingTunnels.add(pending);
        }
    }


    private void openTunnel(final PendingTunnel pending) {

        // Only one session reference is kept, so a newer session replaces the older one in the
        // field.
        engine.createJingeSessionAsync(pending.sessionId, new JingleSessionListener() {

            @Override
            public void onSessionDestroyed(JingleSession session) {
            }

            @Override
            public void onSessionClosed(JingleSession session) {
                // Clearing the reference makes a later close of the connection leave it alone.
                TunnelManager.this.session = null;
            }
        }, pending.payload, new CreateJingleSessionListener()
         { // jingle session listener is async, therefore we dispatch held data in the handler thread again

                    @Override
                     public void onCreateJingleSessionFailed() {
                            // Posted so the requester is always notified on the handler thread, as
                            // with queued failures.
                            handler.post(new Runnable() {
                                @Override
                               public void run() {
                                        pending.listener.onTunnelFailed();
                                }
                               });}

                        @Override
                        public void onJingleSessionCreated(final JingleSession sess) {
                                TunnelManager.this.session = sess;

                                // create ICE connection
                                final IceConnection ice = new IceConnection(handler,
                                        new CloseListener() {
                                            @Override
                                            public void onClosed(BaseConnection connection) {
                                                // notify the requester
                                                pending.callback.onClosed(connection);
                                                if ((TunnelManager.this.session == sess)) {
                                                    TunnelManager.this.session.close();
                                                }
                                            }
                                        }, new ConnectListener() {
                                            @Override
                                            public void onConnect(IceConnection con) {
                                                pending.listener.onTunnelReady(con);
                                            }
                                        }, new CloseListener() {
                                    @Override
                                    public void onClosed(BaseConnection connection) {
                                        // This tunnel's own session: a newer one may already
                                        // stand in the field.
                                        sess.close();
                                    }
                                });
                                // The tunnel is created on the new session and bound to this ICE
                                // connection.
                                ice.attachStream(sess.createTunnel("de.brileno.smarthome.tunnel",ice));
                        }
                });
        }

    /**
     * Drains the queue, so each waiting listener is notified exactly once and the queue ends
     * empty.
     */
    private void failPending() {
        // connection lost -> all pending tunnels fail
        while(!pendingTunnels.isEmpty()) {
            PendingTunnel tunnel = pendingTunnels.remove();
            tunnel.listener.onTunnelFailed();
        }
    }


    /**
     * Unknown codes are ignored; obj is only read for a logon failure.
     */
    private void handleEvent(int code, int arg1, Object obj) {
        switch(code) {
        case CONN_EVENT_CONNECTED:
            onConnected();
            break;
        case CONN_EVENT_CONNECT_FAILED:
            onConnectFailed(arg1);
            break;
        case CONN_EVENT_DISCONNECTED:
            onDisconnected();
            break;
        case CONN_EVENT_LOGON_COMPLETED:
            onLogonCompleted();
            break;
        case CONN_EVENT_LOGON_FAILED:
            onLogonFailed((LogonFailure) obj);
            break;
        }
    }

    protected void onConnectFailed(int code) {
        connecting = false;
        connected = false;
        failPending(); // stop all pending tunnels
        scheduleRetry();
    }

    protected void scheduleRetry() {
        // Reconnects after 1000 ms on the handler thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                connect();
            }
        }, 1000);
    }

    /**
     * Pending tunnels stay queued here; they open only after logon completes.
     */
    protected void onConnected() {
        connecting = false;
        connected = true;
    }

    protected void onDisconnected() {
        connecting = false;
        connected = false;
        loggedOn = false;
        failPending(); // stop all pending tunnels
        scheduleRetry();
    }

    protected void onLogonCompleted() {
        // Set first, so requests made from here on open at once instead of being queued.
        loggedOn = true;

        // rendezvous server is recovered - we can now start all pending tunnels
        PendingTunnel pending;
        // Opens queued tunnels in the order they were requested.
        while(!pendingTunnels.isEmpty()){
            pending = pendingTunnels.remove();
            openTunnel(pending); }
        }

    protected void onLogonFailed(LogonFailure reason) {
        connected = false;
        failPending(); // stop all pending tunnels
        // this does not make too much sense - we are connected, but cannot logon
        // anyway...
        scheduleRetry();
    }
    }
