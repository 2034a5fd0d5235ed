/*
 * Manages the connection to one gateway, from finding an endpoint through logon. The constructor
 * queues key generation and loading the stored inventory on a TaskThread. It then starts three
 * endpoint sources: mDNS services whose serial matches, stored connections resolved on a
 * ResolverThread, and an ICE tunnel. Each connected socket gets its own RequestProcessor and waits
 * in pendingConnections; only the head runs the key handshake and metadata check. The first
 * connection whose serial matches is adopted by beginLogon and handed to the main dispatcher.
 * Logon then sends several requests at once, and boolean flags decide when it is complete or,
 * before that, when connecting has failed.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.connection.BaseConnection;
import app.connection.BaseConnection.Cancellable;
import app.connection.BaseConnection.CloseListener;
import app.connection.IceConnection;
import app.connection.RequestProcessor;
import app.connection.RequestProcessor.CompletionCallback;
import app.connection.RequestProcessor.RequestStatus;
import app.connection.SocketConnection;

import app.device.GatewayMetaData;

import app.device2.AttributeMap;
import app.device2.AppId;
import app.device2.DeviceDescStore;
import app.device2.KeyDerivation;
import app.device2.ServiceLocator;
import app.device2.StateHolder;

import nsd.DiscoveredService;

import app.gateway.Connection;
import app.gateway.Gateway;
import app.gateway.IcHash;
import app.gateway.GatewayStore;
import app.gateway.GatewayStore.InventorySnapshot;

import app.inventory2.DatabaseCleaner;
import app.inventory2.Inventory;

import logging.Log2;

import app.network.TunnelManager.TunnelListener;

import app.util.ByteBufferInputStream;

import com.slv.smarthome.R;

import crypto.KeyGenerator;
import crypto.PublicKey;

import net.renvatec.BytesPacket;
import net.renvatec.ByteValue;
import net.renvatec.DigestPair;
import net.renvatec.FramedEnvelope;
import net.renvatec.BulkAttributesRequest;
import net.renvatec.BulkAttributesResponse;
import net.renvatec.KeyBytesPacket;
import net.renvatec.KeyPairPacket;
import net.renvatec.KeyPairValue;
import net.renvatec.KeyedBlob;
import net.renvatec.LongBufferPacket;
import net.renvatec.LongRequest;
import net.renvatec.MatrixPacket;
import net.renvatec.OptionalBytes;
import net.renvatec.OptionalKeyBlock;
import net.renvatec.SimpleMarker;
import net.renvatec.ShortPair;
import net.renvatec.SingleByteValue;
import net.renvatec.TimestampPacket;
import net.renvatec.TimestampedRecord;

import util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This represents the high level protocol for connecting to a gateway, including:
 * <ol>
 * <li>Gathering the possible endpoints from the gateway metadata and attempting to connect to them</li>
 * <li>Performing the logon protocol and uploading session information</li>
 * <li>Synchronizing with the server, including a full update if out of date and incremental updates if possible</li>
 * </ol>
 */
public class ServiceConnection {

    private static final String TAG = "ServiceConnection";

    /**
     * Event type codes sent in every MatrixPacket that queryServers builds; the one array is
     * shared by all those requests.
     */
    private static final short[] EVENT_TYPES = {6, 8, 768, 258};

    /**
     * beginLogon moves InitialConnect to Logon, and shutdown moves any state to Closing.
     * tryAdvance, shutdown, sendDisconnect and disconnectListener set Disconnected. shutdown
     * treats Logon and Connected the same way.
     */
    private enum State {
        InitialConnect, // Waiting on either connection establishment or the ICE connect to succeed
        Logon, // Waiting for the logon protocol to succeed
        Connected, // Fully connected, start the main service
        Closing, // Shutting down connection
        Disconnected // Connection is terminal
    }

    /**
     * Host and port from a stored Connection, held until ResolverThread turns the host into an
     * address. The port stays a short because Connection.getPort returns one.
     */
    private class GatewayAddress {
        private final String host;
        private final short port;

        GatewayAddress(String host, short port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s:%d", host, port);
        }
    }

    /**
     * Resolves the stored endpoints one after another, away from the handler thread, because
     * InetAddress.getByName blocks on DNS. Each success is posted to the handler, so
     * connectAddress and the collections it touches are only used on that thread. A failed lookup
     * is only logged.
     */
    private class ResolverThread extends Thread {
        private final List<GatewayAddress> endpoints;
        private final Handler handler;

        ResolverThread(Handler handler, List<GatewayAddress> endpoints) {
            this.handler = handler;
            this.endpoints = endpoints;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("ResolverThread");
            for (final GatewayAddress address : endpoints) {
                try {
                    Log2.debug(TAG, "Resolving " + address);
                    InetAddress inet = InetAddress.getByName(address.host);
                    // Ports are stored as shorts: the mask gives ports above 32767 back.
                    final InetSocketAddress resolved = new InetSocketAddress(inet, address.port & 0xffff);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleResolved(resolved);
                        }
                    });
                } catch (UnknownHostException ex) {
                    Log2.infof(TAG, "Resolving %s failed: %s", address, ex.getMessage());
                }
            }

            // Posted after the loop, and a Handler runs posts in order, so markHostsReady runs
            // after every handleResolved above. By then each of those connects is already in
            // pendingConnects, and tryAdvance waits for them instead of reporting failure too
            // early.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    markHostsReady();
                }
            });
        }
    }

    /**
     * Loads the latest saved inventory on the task thread. A null snapshot gives a null inventory,
     * so requestServerInfo later asks with timestamp 0. applyServerInfo stores the result and sets
     * settingsLoaded.
     */
    private class LoadSessionTask implements TaskThread.Task {
            
        @Override
        public Runnable run() {
            GatewayStore storageManager = ServiceLocator.getStorageManager();
            final InventorySnapshot snapshot = storageManager.loadLatestInventory(gatewayStore);
            final Inventory loaded = (snapshot != null) ? Inventory.parseEntry(snapshot, null, 2, databaseCleaner) : null;
            return new Runnable() {
                @Override
                public void run() {
                    applyServerInfo(snapshot,loaded);
                }
            };
        }
    }

    /**
     * Creates the local key pair on the task thread. setLocalKey stores it and starts the
     * handshake for any connection that arrived before the key existed, because addConnection
     * cannot start one while localKey is null.
     */
    private class GenerateKeyTask implements TaskThread.Task {

        @Override
        public Runnable run() {
            byte[] local = KeyGenerator.generate();
            final PublicKey params = KeyGenerator.fromSeed(local);
            final SessionKey localKey = new SessionKey(local,params);
            return new Runnable() {
                @Override
                public void run() {
                    setLocalKey(localKey);
                }
            };
        }
    }

    /**
     * The local seed and its public parameters. The params go to the gateway in KeyPairPacket, and
     * the seed is combined with the gateway's reply in EncryptTask.
     */
    private static class SessionKey {
        final byte[] key;
        final PublicKey params;


        SessionKey(byte [] key, PublicKey params) {
            this.key = key;
            this.params = params;
        }
    }

    /**
     * Handles a full inventory sent by the gateway in reply to requestServerInfo. It parses the
     * bytes, saves them, and wraps them as the new snapshot, all on the task thread.
     */
    private class ResponseTask implements TaskThread.Task {
        final long timestamp;
        final ByteBufferInputStream value;


        ResponseTask(long timestamp,
                     ByteBufferInputStream value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        @Override
        public Runnable run() {
            Inventory inventory  = null;
            // The stream is read three times. mark records the start, and each reset rewinds to
            // it, so parse4, saveInventory and the snapshot each begin at the first byte.
            value.mark(0);
            inventory = Inventory.parse4(value, null, 2, timestamp, databaseCleaner);

            value.reset();
            GatewayStore storageManager = ServiceLocator.getStorageManager();
            storageManager.saveInventory(gatewayStore, value, timestamp);

            value.reset();
            final InventorySnapshot snapshot = new InventorySnapshot(timestamp, value);

            final Inventory finalInventory = inventory;
            return new Runnable() {
                @Override
                public void run() {
                    applyServerRecord(snapshot, finalInventory);
                }
            };
        }
    }

    /**
     * Asks the description store whether this gateway's descriptions changed. If they did, the
     * bytes go to sendSessionKey for upload. Otherwise it passes null, and sendSessionKey sets
     * keyReceived without sending anything.
     */
    private class KeyFetchTask implements TaskThread.Task {

        @Override
        public Runnable run() {
            DeviceDescStore store = ServiceLocator.getDescStore();
            boolean hasUpdates = store.hasChanged(gatewayStore);
            final byte[] buffer;
            if (hasUpdates) {
                buffer = store.getDescBytes();
            } else {
                buffer = null;
            }

            return new Runnable() {
                @Override
                public void run() {
                    sendSessionKey(buffer);
                }
            };
        }
    }

    /**
     * Derives a key from the local seed and the gateway's public point (x, y) on the task thread.
     * localKey is read here without a check, because startConnection only sends the handshake once
     * localKey is set.
     */
    private class EncryptTask implements TaskThread.Task {
        private final BaseConnection connection;
        private final PublicKey params;

        EncryptTask(BaseConnection connection, PublicKey params) {
            this.connection = connection;
            this.params = params;
        }

        @Override
        public Runnable run() {
            final byte[] key = KeyDerivation.deriveKey(localKey.key, params.x, params.y);
            return new Runnable() {
                @Override
                public void run() {
                    sendToConnection(connection, key);
                }
            };
        }
    }



    /**
     * Parses the gateway metadata carried in the connect reply. A parse that returns null makes
     * handleGatewayConnected drop the connection. Errors from closing the stream are ignored
     * because the metadata is already read.
     */
    private class DecodeTask implements TaskThread.Task {
        private final BaseConnection connection;
        private final ByteBuffer data;
        private final long timestamp;

        DecodeTask(BaseConnection connection, ByteBuffer data, long timestamp) {
            this.connection = connection;
            this.data = data;
            this.timestamp = timestamp;
        }

        @Override
        public Runnable run() {
            InputStream stream = new ByteBufferInputStream(data);
            final GatewayMetaData metadata = GatewayMetaData.parse(stream, timestamp);
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            return new Runnable() {
                @Override
                public void run() {
                    handleGatewayConnected(connection, metadata);
                }
            };
        }
    }

    /**
     * Writes the verified metadata to storage only when its timestamp differs from the stored one.
     * It returns null, so nothing runs afterwards.
     */
    private class GatewaySelectTask implements TaskThread.Task {

        private final GatewayMetaData gateway;

        GatewaySelectTask(GatewayMetaData gateway) {
            this.gateway = gateway;
        }

        @Override
        public Runnable run() {
            GatewayStore storageManager = ServiceLocator.getStorageManager();
            long lastUpdate = gatewayStore.getMetadata();
            if (lastUpdate != gateway.timestamp) {
                gatewayStore.setInfo(gateway);
                storageManager.saveGateway(gatewayStore);
            }
            return null;
        }
    }

    /**
     * Runs after the gateway accepted the uploaded description bytes. It writes the description
     * for this gateway, then sets keyReceived through markKeyReceived.
     */
    private class SessionCloseTask implements TaskThread.Task {

        @Override
        public Runnable run() {
            DeviceDescStore store = ServiceLocator.getDescStore();
            store.writeDescription(gatewayStore);
            return new Runnable() {
                @Override
                public void run() {
                    markKeyReceived();
                }
            };
        }
    }

    /**
     * Every call site after construction checks listener for null, and shutdown sets it to null,
     * so no callback reaches the owner once it has closed the connection.
     */
    public interface ConnectionListener {
        void onLogonComplete();
        void onDisconnected();
        void onFailure();
        void showMessage(int id);
    }

    /**
     * Tag is the connection given to sendTyped in sendToConnection. On success the body and
     * timestamp go to DecodeTask. Any other result drops that connection and starts the handshake
     * on the next one.
     */
    private final CompletionCallback<LongBufferPacket> connectListener = new CompletionCallback<LongBufferPacket>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, LongBufferPacket value) {
            BaseConnection connection = (BaseConnection) tag;
            if (status == RequestStatus.Success && value != null) {
                decodeData(connection, value.body, value.value);
            } else {
                handleConnectError(connection);
            }
        }
    };

    /**
     * Reply to the KeyPairPacket sent by startConnection. The gateway's public keys go to
     * EncryptTask, and a failed reply drops the connection.
     */
    private final CompletionCallback<KeyPairValue> handshakeListener = new CompletionCallback<KeyPairValue>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, KeyPairValue value) {
            BaseConnection connection = (BaseConnection) tag;
            if (status == RequestStatus.Success && value != null) {
                enqueueDecrypt(connection, value);
            } else {
                dropAndRetry(connection);
            }
        }
    };

    /**
     * Reply to the DigestPair from requestAuth. A successful status still fails logon in
     * handleLogonResponse when the byte is nonzero.
     */
    private final CompletionCallback<SingleByteValue> logonListener = new CompletionCallback<SingleByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, SingleByteValue value) {
            if (status == RequestStatus.Success && value != null) {
                handleLogonResponse(value);
            } else {
                handleLogonFailure();
            }
        }
    };

    /**
     * Reply to BulkAttributesRequest, which is sent once after logon and again in
     * onLogonCompleted. It sets no logon flag, so its success only forwards the attributes to the
     * report handler.
     */
    private final CompletionCallback<BulkAttributesResponse> syncListener = new CompletionCallback<BulkAttributesResponse>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, BulkAttributesResponse value) {
            if (status == RequestStatus.Success && value != null) {
                publishGateways(value.attributes);
            } else {
                handleSessionFailure();
            }
        }
    };

    /**
     * Reply to LongRequest. With no trailer, the stored inventory is kept as serverInfo and only
     * keysReady is set. A trailer carries a full new inventory, which ResponseTask parses and
     * saves before keysReady is set.
     */
    private final CompletionCallback<TimestampedRecord> configListener = new CompletionCallback<TimestampedRecord>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, TimestampedRecord value) {
            if (status == RequestStatus.Success && value != null) {
                ByteBufferInputStream stream = value.getTrailer();
                if (stream == null) {
                    markKeysReady();
                } else {
                    enqueueResponse(value.getTimestamp(), stream);
                }
            } else {
                handleSetupFailure();
            }
        }
    };

    /**
     * The status is ignored. A null value skips setting the target id but still marks the session
     * started, so this reply never blocks logon.
     */
    private final CompletionCallback<ShortPair> keysListener = new CompletionCallback<ShortPair>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, ShortPair value) {
            handleSetupResult(value);
        }
    };

    /**
     * Kind 0 carries key bytes, which are stored as raw state data. Any kind other than 0 or -16,
     * and any failed status, ends logon as failed.
     */
    private final CompletionCallback<OptionalKeyBlock> setupListener = new CompletionCallback<OptionalKeyBlock>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, OptionalKeyBlock value) {
            if (status != RequestStatus.Success || value == null) {
                handleAuthFailed();
            } else if (value.kind == 0) {
                handleKeyBytes(value.data);
            } else if (value.kind == -16) {
                // Gateway has no session for us, start from a clean state
                handleKeyClosed();
            } else {
                handleAuthFailed();
            }
        }
    };

    /**
     * Tag is the network given to sendTyped in queryServers. first == 0 stores the returned byte
     * as that network's attribute, and any other outcome fails logon and clears the state. In
     * every case the network leaves pendingServers. The reply that empties it marks status
     * received: with two networks queried, the second reply to arrive does it.
     */
    private final CompletionCallback<OptionalBytes> serverListListener = new CompletionCallback<OptionalBytes>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, OptionalBytes value) {
            Inventory.ZigbeeNetwork network = (Inventory.ZigbeeNetwork) tag;
            if (status == RequestStatus.Success && value != null) {
                if (value.first == 0) {
                    sendNotification(network, value.second);
                } else {
                    handleSessionFailed(network);
                }
            } else {
                handleSessionFailed(network);
            }
            pendingServers.remove(network);
            if (pendingServers.isEmpty()) {
                markStatusReceived();
            }
        }
    };

    /**
     * Reply to the BytesPacket from sendDisconnect. The status is ignored, and the adopted
     * connection is closed either way.
     */
    private final CompletionCallback<ByteValue> disconnectListener = new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, ByteValue value) {
            connection.disconnect();
            state = State.Disconnected;
        }
    };

    /**
     * A null value or a nonzero byte counts as rejection. Rejection still sets keyReceived in
     * applyKeyAck, so a refused upload does not stop logon.
     */
    private final CompletionCallback<ByteValue> keyAckListener = new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int requestId, Object tag, ByteValue value) {
            boolean success = (value != null && value.value == 0);
            applyKeyAck(success);
        }
    };

    /**
     * Passed to every socket connect and to the tunnel. A pending connection loses only its
     * processor. The adopted one reports onDisconnected while a listener is still set.
     */
    private final CloseListener connectionCallback = new CloseListener() {
        @Override
        public void onClosed(BaseConnection connection) {
            closeConnection(connection);
        }
    };

    private State state = State.InitialConnect;
    private ConnectionListener listener;
    /**
     * Captured once in the constructor. updateGateways checks this value, so a network change
     * after construction is not seen here.
     */
    private NetworkInfo networkInfo;
    /**
     * The adopted connection and the main dispatcher. Both are null until beginLogon, and every
     * logon request goes through client.
     */
    private BaseConnection connection;
    private RequestProcessor client;

    private final StateHolder keyStore = ServiceLocator.getStateHolder();
    private final Handler handler = new Handler();
    /**
     * Socket connects still in flight, keyed by address. tryAdvance does not report failure while
     * any remain.
     */
    private final Map<InetSocketAddress, Cancellable> pendingConnects = new HashMap<>();
    /**
     * Connected but not yet verified. Only the head runs the handshake, and dropConnection and
     * beginLogon remove entries.
     */
    private final List<BaseConnection> pendingConnections = new LinkedList<>();
    /**
     * One RequestProcessor per pending connection, used for the handshake and metadata request.
     * beginLogon removes the adopted one's entry.
     */
    private final Map<BaseConnection, RequestProcessor> clients = new HashMap<>();
    /**
     * Keyed by InetAddress without the port, so an IP found by both mDNS and the stored list is
     * tried only once, even on a different port.
     */
    private final Set<InetAddress> resolvedAddresses = new HashSet<>();
    private final TaskThread taskQueue = new TaskThread();
    private final Context context;
    private Inventory serverInfo;
    /**
     * Networks still waiting for a serverListListener reply. queryServers rebuilds it.
     */
    private ArrayList<Inventory.ZigbeeNetwork> pendingServers;
    private List<DiscoveredService> gateways = new LinkedList<>();
    private final Gateway gatewayStore;
    private final DatabaseCleaner databaseCleaner;
    private SessionKey localKey;
    private InventorySnapshot serverRecord;
    private ResolverThread resolverThread;
    private TunnelManager tunnelManager = ServiceLocator.getTunnelManager();
    /**
     * statusReceived, sessionStarted and keyReceived gate onLogonCompleted. connectDone,
     * discoveryDone and hostsReady gate the failure report in tryAdvance. settingsLoaded and
     * logonStarted make requestServerInfo run when whichever of the two comes second is set.
     * keysReady and dataReceived gate queryServers the same way.
     */
    private boolean statusReceived;
    private boolean sessionStarted;
    private boolean discoveryDone;
    private boolean keyReceived;
    private boolean settingsLoaded;
    private boolean keysReady;
    private boolean logonStarted;
    private boolean connectDone;
    private boolean dataReceived;
    private boolean hostsReady;

    /**
     * A ready tunnel becomes a pending connection with no address. A failed tunnel only sets
     * connectDone, so tryAdvance can decide whether anything else is still pending.
     */
    private final TunnelListener gatewayCallback = new TunnelListener() {
        @Override
        public void onTunnelReady(IceConnection connection) {
            handleConnected(connection);
        }

        @Override
        public void onTunnelFailed() {
            markConnectDone();
        }
    };

    /**
     * Each endpoint source either starts work or sets its gate flag at once. If no source has
     * anything to try, the final tryAdvance reports failure before the constructor returns.
     */
    public ServiceConnection(Context context,ConnectionListener listener,Gateway gateway,DatabaseCleaner databaseCleaner,List<DiscoveredService> gateways) {
        this.gateways = gateways;
        taskQueue.start();
        taskQueue.addTask(new GenerateKeyTask());
        this.context = context.getApplicationContext();
        this.listener = listener;

        listener.showMessage(R.string.search_gateway);

        gatewayStore = gateway;

        this.databaseCleaner = databaseCleaner;
        taskQueue.addTask(new LoadSessionTask());

        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only Wi-Fi or Ethernet makes mDNS results worth trying. Without either, discovery counts
        // as done, while stored endpoints are still resolved whenever some network is active.
        if (!isNetworkUsable(networkInfo)) {
            discoveryDone = true;
        } else {
            connectToGateways();
        }

        List<Connection> connections = loadGateways(networkInfo, gateway);
        List<GatewayAddress> addresses = new LinkedList<>();
        for (Connection connection : connections) {
            String host = connection.getAddress();
            // Entries without a host are skipped. If none remain, hostsReady is set immediately
            // and no thread starts.
            if (host != null && !host.isEmpty()) {
                short port = connection.getPort();
                addresses.add(new GatewayAddress(host, port));
            }
        }

        if (addresses.isEmpty()) {
            hostsReady = true;
        } else {
            startResolver(addresses);
        }

        // The tunnel is only tried when an IcHash is stored. Without one, that source counts as
        // finished.
        if (gatewayStore.getIcHash() != null) {
            IcHash hash = gatewayStore.getIcHash();
            tunnelManager.sendData(gatewayStore.getSerial(),hash.getHash(),gatewayCallback,connectionCallback);
        } else {
            connectDone = true;
        }

        tryAdvance();
    }

    /**
     * Replaces the discovered list and tries matching services again. Addresses already in
     * resolvedAddresses are not connected a second time.
     */
    public void updateGateways(List<DiscoveredService> entries) {
        gateways = entries;
        if(networkInfo == null) return;
        if(!isNetworkUsable(networkInfo)) return;
        connectToGateways();
    }

    /**
     * Sends the session-closing packet first when the gateway has returned session data. Otherwise
     * this closes at once, like closeImmediately.
     */
    public void closeGracefully() {
        shutdown(true);
    }

    public void closeImmediately() {
        shutdown(false);
    }

    private void connectToGateways() {

        // An empty list leaves discoveryDone false, so tryAdvance keeps waiting until
        // updateGateways delivers services.
        if(gateways.size() > 0) {

            boolean gatewayInList = false;

            for (DiscoveredService gateway: gateways) {

                long gatewaySerial = gateway.getSerial();

                // When getSerial returns -1, the serial comes from the service's metadata.
                // Services that have neither are skipped.
                if(gatewaySerial == -1) {
                    GatewayMetaData metaData = gateway.getMetadata();
                    if(metaData == null) continue;
                    gatewaySerial = gateway.getMetadata().serial;
                }

                if(gatewaySerial == gatewayStore.getSerial()) {
                    String address = gateway.getServiceInfo().getHost().getHostAddress();
                    int port = gateway.getServiceInfo().getPort();

                    InetSocketAddress inetSocketAddress = new InetSocketAddress(address,port);
                    InetSocketAddress[] addresses = {inetSocketAddress};
                    connectMdns(addresses);
                    gatewayInList = true;
                }
            }

            // None of the listed services is this gateway, so discovery is finished for this list.
            if(!gatewayInList) {
                markNetworkReady();
            }
        }
    }

    private void markNetworkReady() {
        discoveryDone = true;
        tryAdvance();
    }

    private void startResolver(List<GatewayAddress> addresses) {
        resolverThread = new ResolverThread(handler, addresses);
        resolverThread.start();
    }

    private void markHostsReady() {
        hostsReady = true;
        resolverThread = null;
        tryAdvance();
    }

    /**
     * No tryAdvance is needed here. Either the connection joins pendingConnections, which
     * tryAdvance waits on, or the state has left InitialConnect, where tryAdvance does nothing.
     */
    private void handleConnected(IceConnection connection) {
        connectDone = true;
        addConnection(null, connection);
    }
    private void markConnectDone() {
        connectDone = true;
        tryAdvance();
    }

    /**
     * The listener is cleared and the task queue stopped first, so no callback reaches the owner
     * afterwards. From InitialConnect everything is cancelled and closed. From Logon or Connected
     * a graceful close with session data sends the disconnect packet, and otherwise both
     * dispatcher and connection close at once. In Closing or Disconnected nothing more happens.
     */
    private void shutdown(boolean request) {
        State oldState = state;
        state = State.Closing;
        listener = null;
        taskQueue.shutdown();

        switch (oldState) {
            case InitialConnect:
                // Connection hasn't been established yet, just shutdown listeners and established connections
                for (Cancellable cancellable : pendingConnects.values()) {
                    cancellable.cancel();
                }
                pendingConnects.clear();
                for (BaseConnection connection : pendingConnections) {
                    connection.disconnect();
                    RequestProcessor client = getClient(connection);
                    if(client != null) {
                        client.disconnect();
                    }
                }
                pendingConnections.clear();
                clients.clear();
                state = State.Disconnected;
                break;
            case Logon:
            case Connected:
                if (request && dataReceived) {
                    sendDisconnect();
                } else {
                    client.disconnect();
                    connection.disconnect();
                    state = State.Disconnected;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null network gives an empty list. Otherwise every stored connection is returned, whatever
     * its kind.
     */
    private List<Connection> loadGateways(NetworkInfo info, Gateway gateway) {
        Preconditions.checkNotNull(gateway);
        List<Connection> list;

        if (info == null) {
            Log2.info(TAG, "No active network");
            return new LinkedList<>();
        }

        list = gateway.getConnections();
        return list;
    }

    private boolean isNetworkUsable(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Confirms that the endpoint really is this gateway. For example, a stored address that now
     * answers with another serial is dropped, and the next pending connection is tried. On a
     * match, the metadata is persisted in the background and logon starts.
     */
    private void handleGatewayConnected(BaseConnection serviceConnection, GatewayMetaData metaData) {
        if (metaData == null) {
            dropConnection(serviceConnection);
            tryNextConnection();
            return;
        }

        if (metaData.serial != gatewayStore.getSerial()) {
            Log2.info(TAG, "Connected to wrong gateway... dropping connection");
            dropConnection(serviceConnection);
            tryNextConnection();
            return;
        }

        Log2.infof(TAG, "Connected to gateway %d, proceeding with connection setup", metaData.serial);

        taskQueue.addTask(new GatewaySelectTask(metaData));
        beginLogon(serviceConnection, metaData);
    }

    private void beginLogon(BaseConnection serviceConnection, GatewayMetaData metaData) {
        // Only the first verified connection is adopted. A second one finishing verification after
        // the state changed is ignored here.
        if (state != State.InitialConnect) {
            return;
        }

        this.state = State.Logon;
        connection = serviceConnection;
        // The adopted connection moves to the main dispatcher. Its entry in clients is removed, so
        // closeConnection goes straight to the adopted-connection branch for it.
        client = ServiceLocator.getMainDispatcher();
        client.connect(serviceConnection);
        pendingConnections.remove(serviceConnection);
        clients.remove(serviceConnection);
        // Cancelled connects that still complete reach addConnection. Because the state is now
        // Logon, addConnection closes them.
        for (Cancellable cancellable : pendingConnects.values()) {
            cancellable.cancel();
        }
        pendingConnects.clear();

        // dropConnection removes each connection from pendingConnections even when it no longer
        // has an entry in clients, so this loop always ends.
        while (!pendingConnections.isEmpty()) {
            dropConnection(pendingConnections.get(0));
        }

        requestAuth();
    }

    /**
     * First logon message: the app id digest and the stored logon certificate.
     */
    private void requestAuth() {
        byte[] id = AppId.getIdDigest();
        byte[] credential = gatewayStore.getLogonCert();
        if (listener != null) {
            listener.showMessage(R.string.req_ent_auth);
        }
        DigestPair values = new DigestPair(id, credential);
        client.sendTyped(values, null, SingleByteValue.PARSER, logonListener);
    }

    private void decodeData(BaseConnection connection, ByteBuffer buffer, long timestamp) {
        taskQueue.addTask(new DecodeTask(connection, buffer, timestamp));
    }

    private void handleConnectError(BaseConnection connection) {
        dropConnection(connection);
        tryNextConnection();
    }

    private void dropAndRetry(BaseConnection connection) {
        dropConnection(connection);
        tryNextConnection();
    }

    /**
     * The address is null for the tunnel, which has no pendingConnects entry to remove.
     */
    private void addConnection(InetSocketAddress address, BaseConnection connection) {
        if (address != null) {
            pendingConnects.remove(address);
        }

        // Reached by connects that finish after beginLogon. Such a connection is closed instead of
        // joining the queue.
        if (state != State.InitialConnect) {
            connection.disconnect();
            return;
        }

        pendingConnections.add(connection);

        RequestProcessor newClient = new RequestProcessor(handler);
        newClient.connect(connection);
        clients.put(connection, newClient);

        // The handshake starts only for the sole pending connection once the key exists. Otherwise
        // either the head is already in its handshake or setLocalKey starts it, so handshakes run
        // one at a time.
        if (pendingConnections.size() == 1 && localKey != null) {
            startConnection(connection);
        }
    }

    private RequestProcessor getClient(BaseConnection connection) {
        return clients.get(connection);
    }

    /**
     * The connection is the tag, so handshakeListener and connectListener know which pending
     * connection replied.
     */
    private void startConnection(BaseConnection connection) {
        final RequestProcessor client = getClient(connection);
        Preconditions.checkNotNull(client);
        Preconditions.checkNotNull(localKey);
        client.sendTyped(new KeyPairPacket(localKey.params), connection, KeyPairValue.CODEC, handshakeListener);
    }

    /**
     * Closes the socket and its per-connection processor. Connections with no entry in clients,
     * such as the adopted one, are only closed and unlisted.
     */
    private void dropConnection(BaseConnection connection) {
        connection.disconnect();
        pendingConnections.remove(connection);
        RequestProcessor client = getClient(connection);
        if (client == null) {
            return;
        }

        client.disconnect();
        clients.remove(connection);
        pendingConnections.remove(connection);
    }

    /**
     * After a drop, the next connection in the queue becomes the head and starts its handshake.
     * With none left, tryAdvance decides whether connecting has failed.
     */
    private void tryNextConnection() {
        if (!pendingConnections.isEmpty()) {
            startConnection(pendingConnections.get(0));
            return;
        } else {
            tryAdvance();
        }
    }

    private void connectAddress(final InetSocketAddress address) {
        // The address is recorded before the state check, so an address seen after logon began is
        // also not tried later.
        if (resolvedAddresses.contains(address.getAddress())) {
            // Address was already tried
            return;
        }

        resolvedAddresses.add(address.getAddress());

        if (state != State.InitialConnect) {
            // Already past the initial connect
            return;
        }

        Log2.infof(TAG, "Trying to connect to %s", address);
        Cancellable cancellable = SocketConnection.connectAddress(address, connectionCallback, new SocketConnection.ConnectionListener() {
            @Override
            public void onConnectFailed() {
                removePending(address);
            }

            @Override
            public void onConnected(SocketConnection connection) {
                addConnection(address, connection);
            }
        });
        pendingConnects.put(address, cancellable);
    }

    /**
     * A failed connect may have been the last thing pending, so tryAdvance may now report failure.
     */
    private void removePending(InetSocketAddress address) {
        pendingConnects.remove(address);
        tryAdvance();
    }

   private void handleResolved(InetSocketAddress address) {
        Log2.infof(TAG, "Resolved: %s", address);
        connectAddress(address);
    }

    private void handleLogonResponse(SingleByteValue value) {
        // The code treats 0 as accepted. Each request below fills one gate of tryLogon:
        // setupSession leads through key bytes and queryServers to statusReceived, requestSetup
        // sets sessionStarted, and requestKeyFetch sets keyReceived. requestSession only forwards
        // attributes.
        if (value.value != 0) {
            // Logon must have failed
            handleLogonFailed();
        } else {
            logonStarted = true;
            if(listener != null) {
                listener.showMessage(R.string.req_logon_sync);
            }
            // If the stored inventory has not loaded yet, applyServerInfo sends this request when
            // it does.
            if(settingsLoaded) {
                requestServerInfo();
            }
            requestSession();
            setupSession();
            requestSetup();
            requestKeyFetch();
        }
    }

    private void handleLogonFailure() {
        handleLogonFailed();
    }

    private void requestSession() {
        // Fetch the server list for future connections
        client.sendTyped(new BulkAttributesRequest(), null, BulkAttributesResponse.CODEC, syncListener);

    }

    /**
     * The returned code becomes the dispatcher's target id. Logon still proceeds when the value is
     * null.
     */
    private void handleSetupResult(ShortPair value) {
        if (value != null) {
            client.setTargetId(value.code);
        }
        sessionStarted = true;
        tryLogon();
    }

    private void enqueueResponse(long timestamp, ByteBufferInputStream input) {
        taskQueue.addTask(new ResponseTask(timestamp,input));
    }

    /**
     * The gateway's inventory matches the stored one, so serverInfo and serverRecord keep what
     * LoadSessionTask loaded.
     */
    private void markKeysReady() {
        keysReady = true;
        if (dataReceived) {
            queryServers();
        }
    }

    /**
     * The gateway sent a newer inventory, which replaces both the parsed inventory and the
     * snapshot that onLogonCompleted passes on.
     */
    private void applyServerRecord(InventorySnapshot snapshot, Inventory inventory) {
        keysReady = true;
        serverInfo = inventory;
        serverRecord = snapshot;
        if (dataReceived) {
            queryServers();
        }
    }

    /**
     * Marks that the gateway answered the session setup. If shutdown is under way this ends the
     * session, otherwise it queries the networks once the inventory is known.
     */
    private void handleKeyBytes(byte[] input) {
        dataReceived = true;
        ServiceLocator.getStateHolder().setRawData(input);
        if (state == State.Closing) {
            sendDisconnect();
        } else if (keysReady) {
            queryServers();
        }
    }

    /**
     * With no session on the gateway there is nothing to query, so status counts as received once
     * the server inventory is there (queryServers).
     */
    private void handleKeyClosed() {
        dataReceived = true;
        ServiceLocator.getStateHolder().reset();
        if (state == State.Closing) {
            sendDisconnect();
        } else if (keysReady) {
            queryServers();
        }
    }

    private void handleAuthFailed() {
        handleLogonFailed();
    }

    /**
     * Sends the current state's raw bytes, or a new 16-byte array when no state exists.
     */
    private void setupSession() {
        AttributeMap state = ServiceLocator.getStateHolder().getState();
        Log2.info(TAG, "setupSession: " + (state != null ? "(session present)" : "(no session)"));
        byte[] update = (state != null) ? state.rawBytes : new byte[16];
        KeyedBlob keys = new KeyedBlob(update, (short) 1800, (short) 7);
        client.sendTyped(keys, null, OptionalKeyBlock.PARSER, setupListener);
    }

    /**
     * pendingServers is copied before any request is sent, so each reply removes from the full
     * set. For example, with three networks and one whose attribute is 255, that one is removed
     * and skipped and two requests go out. If every network is skipped, status is marked received
     * here.
     */
    private void queryServers() {
        AttributeMap state = keyStore.getState();
        if (state == null) {
            // No session (handleKeyClosed): nothing to query.
            markStatusReceived();
            return;
        }
        short[] values = EVENT_TYPES;
        pendingServers = new ArrayList<>(serverInfo.zigbeeNetworks);
        for (Inventory.ZigbeeNetwork network : serverInfo.zigbeeNetworks) {
            if (state.getAttribute(network) == 255) {
                pendingServers.remove(network);
                continue;
            }
            MatrixPacket matrix = new MatrixPacket(network.panId, network.id, values);
            client.sendTyped(matrix, network, OptionalBytes.CODEC, serverListListener);
        }
        if (pendingServers.isEmpty()) {
            markStatusReceived();
        }
    }

    private void handleSessionFailure() {
        handleLogonFailed();
    }

    private void handleSetupFailure() {
        handleLogonFailed();
    }

    /**
     * Any single network failure fails the whole logon and discards the stored state.
     */
    private void handleSessionFailed(Inventory.ZigbeeNetwork network) {
        handleLogonFailed();
        keyStore.clearState();
    }

    /**
     * Reports failure and stops the task queue. The connection and state are left as they are for
     * the owner to close.
     */
    private void handleLogonFailed() {
        Log2.warn(TAG, "Logon failed");
        if (listener != null) {
            listener.onFailure();
        }
        taskQueue.shutdown();
    }

    /**
     * The three flags may be set in any order. The last one set triggers completion.
     */
    private void tryLogon() {
        if (statusReceived && sessionStarted && keyReceived) {
            onLogonCompleted();
        }
    }

    /**
     * Hands the gateway and whichever inventory is current, stored or just received, to the
     * inventory manager. The attribute request is then sent again and the task queue is stopped.
     */
    private void onLogonCompleted() {
        Log2.info(TAG, "Logon completed");
        ServiceLocator.getInventoryManager().start(gatewayStore, serverRecord, serverInfo);
        if (listener != null) {
            listener.onLogonComplete();
        }
        requestSession();
        taskQueue.shutdown();
    }

    private void publishGateways(List<FramedEnvelope> value) {
        ServiceLocator.getAttributeReportHandler().logAttributes(value);
    }

    private void markStatusReceived() {
        statusReceived = true;
        tryLogon();
    }

    /**
     * With state present, its raw bytes are sent and the local copy is cleared before the reply
     * arrives, and disconnectListener finishes the close. With no state, the connection closes at
     * once.
     */
    private void sendDisconnect() {
        AttributeMap attributes = keyStore.getState();
        if (attributes == null) {
            connection.disconnect();
            state = State.Disconnected;
            return;
        }
        keyStore.clearState();
        client.sendTyped(new BytesPacket(attributes.rawBytes), null, ByteValue.PARSER, disconnectListener);
    }

    private void markKeyReceived() {
        keyReceived = true;
        tryLogon();
    }

    /**
     * Stores the byte the gateway returned for this network in the shared state.
     */
    private void sendNotification(Inventory.ZigbeeNetwork network, byte value) {
        StateHolder store = ServiceLocator.getStateHolder();
        AttributeMap state = store.getState();
        state.setAttribute(network, value);
    }

    private void closeConnection(BaseConnection connection) {
        RequestProcessor processor = clients.get(connection);
        if (processor != null) {
            processor.disconnect();
            clients.remove(connection);
        }
        // Only the adopted connection reports a disconnect, and only while a listener is set. A
        // close that follows shutdown therefore stays silent.
        if (this.connection == connection) {
            if (listener != null) {
                client.disconnect();
                listener.onDisconnected();
            }
        }
    }

    private void enqueueDecrypt(BaseConnection connection, KeyPairValue params) {
        taskQueue.addTask(new EncryptTask(connection, params.keys));
    }

    /**
     * The derived key is wiped at once, and the connection is then asked for its metadata. The
     * client is null if the connection was dropped while EncryptTask ran, and then nothing is
     * sent.
     */
    private void sendToConnection(BaseConnection connection, byte[] key) {
        KeyDerivation.wipeKey(key);
        RequestProcessor client = getClient(connection);
        if (client != null) {
            client.sendTyped(new TimestampPacket(true), connection, LongBufferPacket.CODEC, connectListener);
        }
    }

    private void connectMdns(InetSocketAddress[] addresses) {
        discoveryDone = true;
        for (InetSocketAddress address : addresses) {
            Log2.infof(TAG, "mDNS: %s", address);
            // A newly discovered address is added to the gateway's stored connections and saved
            // only when addConnection reports a change.
            boolean result = gatewayStore.addConnection(Connection.createLan(Connection.Origin.Discovered, address.getAddress().getHostAddress(), (short) address.getPort()));
            if (result) {
                GatewayStore storageManager = ServiceLocator.getStorageManager();
                storageManager.saveGateway(gatewayStore);
            }

            connectAddress(address);
        }
        // An address tried before is not connected again, so nothing else would report failure.
        tryAdvance();
    }

    /**
     * Connections that arrived before the key waited in the queue. The head's handshake starts
     * now.
     */
    public void setLocalKey(SessionKey localKey) {
        this.localKey = localKey;
        if (!pendingConnections.isEmpty()) {
            startConnection(pendingConnections.get(0));
        }
    }

    /**
     * Stores the loaded inventory as the baseline. If logon already succeeded, this sends the
     * request that handleLogonResponse skipped.
     */
    private void applyServerInfo(InventorySnapshot snapshot, Inventory inventory) {
        this.serverInfo = inventory;
        serverRecord = snapshot;
        settingsLoaded = true;
        if(logonStarted) {
            requestServerInfo();
        }
    }

    /**
     * A null buffer means there was nothing to upload, so the key step counts as done.
     */
    private void sendSessionKey(byte [] buffer) {
        if (buffer != null) {
            client.sendTyped(new KeyBytesPacket(buffer), null, ByteValue.PARSER, keyAckListener);
        } else {
            keyReceived = true;
            tryLogon();
        }
    }

    /**
     * On acceptance, the description is written on the task thread before keyReceived is set. On
     * rejection, keyReceived is set at once.
     */
    private void applyKeyAck(boolean success) {
        if (success) {
            // Queue processing the update
            taskQueue.addTask(new SessionCloseTask());
        } else {
            keyReceived = true;
            tryLogon();
        }
    }

    private void requestSetup() {
        client.sendTyped(new SimpleMarker(), null, ShortPair.PARSER, keysListener);
    }

    /**
     * Asks for changes since the stored inventory. With none loaded it sends 0. With an inventory
     * stamped 500 it sends LongRequest(500), and a reply without a trailer means that inventory is
     * current.
     */
    private void requestServerInfo() {

        long lastUpdate = 0;
        if(serverInfo != null) {
            lastUpdate = serverInfo.timestamp;
        }

        client.sendTyped(new LongRequest(lastUpdate), null, TimestampedRecord.PARSER, configListener);
    }

    private void requestKeyFetch() {
        taskQueue.addTask(new KeyFetchTask());
    }

    /**
     * Reports failure only when all three endpoint sources are finished and no connect or
     * handshake is still pending. For example, a failed tunnel, no matching mDNS service and
     * unresolvable stored hosts end in onFailure. Any later call sees Disconnected and returns.
     */
    private void tryAdvance() {
        if(connectDone && discoveryDone && hostsReady) {
            if (state != State.InitialConnect) {
                return;
            }

            if (!pendingConnects.isEmpty()) {
                // Still waiting on pending connects
                return;
            }

            if (!pendingConnections.isEmpty()) {
                // Awaiting handshake
                return;
            }

            state = State.Disconnected;

            if (listener != null) {
                listener.onFailure();
            }
        }
    }
}
