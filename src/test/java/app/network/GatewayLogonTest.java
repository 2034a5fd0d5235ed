package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import app.connection.RequestProcessor;
import app.connection.SocketConnection;
import app.device.GatewayMetaData;
import app.device2.KeyDerivation;
import app.device2.ServiceLocator;
import app.gateway.Connection;
import app.gateway.Gateway;
import crypto.KeyGenerator;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.RecallScenesTest;
import gatewaystub.GatewayStandIn;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.renvatec.HashedDigestMessage;
import net.renvatec.KeyPairPacket;
import net.renvatec.KeyPairValue;
import net.renvatec.OptionalDataBlob;
import nsd.DiscoveredService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A paired gateway stored with its address: ConnectionManager logs on to the stand-in gateway
 * (key exchange, identity, logon, session, version, description, inventory, network endpoints)
 * and the inventory is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class GatewayLogonTest {

    @Test
    public void storedGatewayLogsOnAndLoadsTheInventory() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            // The credential returned by pair becomes the Gateway's second constructor argument;
            // both ports are narrowed to short.
            Gateway stored = new Gateway(new GatewayMetaData(gateway.getSerial(), "gateway", "Gateway", "Home",
                    (short) gateway.getPort(), (short) 1), pair(gateway.getPort(), "1234"));
            stored.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) gateway.getPort()));
            ServiceLocator.getStorageManager().saveGateway(stored);

            assertEquals(Boolean.TRUE, logOn(stored));
            assertEquals(1, gateway.getLoggedOnCount());
            assertFalse(ServiceLocator.getInventoryManager().getCurrentInventory().devices.isEmpty());
        } finally {
            gateway.stop();
        }
    }

    /** A gateway that holds no session for the app (0x18 answers kind -16): logon waits for the inventory and loads it. */
    @Test
    public void gatewayWithoutASessionLogsOn() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            gateway.register(0x18, (c, in) -> new byte[] {(byte) -16});
            RecallScenesTest.logOn(gateway);
            assertEquals(1, gateway.getLoggedOnCount());
        } finally {
            gateway.stop();
        }
    }

    /** A stored gateway that does not answer at its address: the attempt fails (GatewaySelector's connect-failed dialog). */
    @Test
    public void unreachableGatewayFails() throws Exception {
        int port;
        // Binding port 0 and closing at once leaves a loopback port with no listener, so
        // connecting to it is refused as long as nothing else takes the port.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Gateway stored = new Gateway(new GatewayMetaData(20240001L, "gateway", "Gateway", "Home", (short) port, (short) 1), new byte[32]);
        stored.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) port));
        ServiceLocator.getStorageManager().saveGateway(stored);

        assertEquals(Boolean.FALSE, logOn(stored));
    }

    /**
     * On Wi-Fi, the stored address refuses and NSD then finds the gateway on that host at another
     * port, which is not tried again: the attempt fails instead of waiting for ever.
     */
    @Test
    public void gatewayFoundOnATriedHostFails() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        // The shadow ConnectivityManager reports a connected Wi-Fi network, which is the case this
        // test exercises.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Gateway stored = new Gateway(new GatewayMetaData(20240001L, "gateway", "Gateway", "Home", (short) port, (short) 1), new byte[32]);
        stored.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) port));
        ServiceLocator.getStorageManager().saveGateway(stored);
        NsdServiceInfo found = new NsdServiceInfo();
        // The name carries the same number as the stored GatewayMetaData serial, on the same
        // loopback host.
        found.setServiceName("Gateway 20240001");
        found.setHost(InetAddress.getLoopbackAddress());
        // A port other than the stored one, so the discovered entry differs from the address that
        // was already refused.
        found.setPort(port + 1);
        Handler main = new Handler(Looper.getMainLooper());
        // A background thread sleeps one second and then posts updateServices to the main looper,
        // so the discovery arrives after the first attempt has begun. The await loop runs it when
        // it idles that looper.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            main.post(() -> ServiceLocator.getConnectionManager().updateServices(List.of(new DiscoveredService(found))));
        }).start();

        assertEquals(Boolean.FALSE, logOn(stored));
    }

    /** A stored gateway that drops the link during the key exchange: the attempt fails, the app goes on. */
    @Test
    public void gatewayDroppingTheKeyExchangeFails() throws Exception {
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one link, reads at most one byte and closes it, so the logon's key exchange
            // is cut off.
            Thread gateway = new Thread(() -> {
                try (Socket link = dropping.accept()) {
                    link.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            gateway.start();
            // The socket is already bound with backlog 1, so the client's connection is queued
            // even if accept has not run yet.
            int port = dropping.getLocalPort();
            Gateway stored = new Gateway(new GatewayMetaData(20240001L, "gateway", "Gateway", "Home", (short) port, (short) 1), new byte[32]);
            stored.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) port));
            ServiceLocator.getStorageManager().saveGateway(stored);

            assertEquals(Boolean.FALSE, logOn(stored));
        }
    }

    /** ConnectionManager.connect as GatewaySelector calls it; true when logged on, false when the attempt failed. */
    public static Boolean logOn(Gateway gateway) throws InterruptedException {
        // Stays null until one of the two callbacks fires, and await polls it.
        AtomicReference<Boolean> loggedOn = new AtomicReference<>();
        ConnectionManager manager = ServiceLocator.getConnectionManager();
        // onIdle and onConnectionLost do nothing, so only success or failure ends the wait.
        manager.addStateListener(new ConnectionManager.ConnectionStateListener2() {
            @Override
            public void onLoggedOn(ConnectionManager m) {
                loggedOn.set(true);
            }

            @Override
            public void onConnectFailed(ConnectionManager m) {
                loggedOn.set(false);
            }

            @Override
            public void onIdle(ConnectionManager m) {
            }

            @Override
            public void onConnectionLost(ConnectionManager m) {
            }
        });
        manager.connect(RuntimeEnvironment.getApplication(), gateway);
        await(loggedOn);
        // If neither callback fires within await's limit, this returns null, and the callers'
        // assertEquals against TRUE or FALSE then fails.
        return loggedOn.get();
    }

    /** Pairing as GatewaySelector does it: key exchange, then the PIN (0x24); returns the logon credential. */
    public static byte[] pair(int port, String pin) throws InterruptedException {
        AtomicReference<OptionalDataBlob> reply = new AtomicReference<>();
        // A Handler created without arguments is bound to the calling thread's looper, which await
        // idles.
        RequestProcessor processor = new RequestProcessor(new Handler());
        // The key pair sent is derived from this local secret through fromSeed, and the same
        // secret feeds deriveKey with the peer's x and y.
        byte[] secret = KeyGenerator.generate();
        SocketConnection.connect("127.0.0.1", port, connection -> { }, new SocketConnection.ConnectionListener() {
            @Override
            public void onConnectFailed() {
                fail("no connection");
            }

            @Override
            public void onConnected(SocketConnection connection) {
                processor.connect(connection);
                // The PIN message is sent only inside the key pair reply's callback, so the two
                // requests reach the gateway in order.
                processor.sendTyped(new KeyPairPacket(KeyGenerator.fromSeed(secret)), null, KeyPairValue.CODEC, (status, seq, state, peer) -> {
                    KeyDerivation.wipeKey(KeyDerivation.deriveKey(secret, peer.keys.x, peer.keys.y));
                    // The pin goes with a minimal device description as UTF-8 bytes, and the reply
                    // blob is stored for the waiting test thread.
                    processor.sendTyped(new HashedDigestMessage(pin, "<device/>".getBytes(StandardCharsets.UTF_8)), null,
                            OptionalDataBlob.PARSER, (status2, seq2, state2, blob) -> reply.set(blob));
                });
            }
        });
        await(reply);
        // Type 0 is required here, and the blob's data is returned as the credential.
        assertNotNull(reply.get());
        assertEquals(0, reply.get().type);
        return reply.get().data;
    }

    /**
     * Up to 3000 rounds of idling the main looper and sleeping 10 ms, about 30 s plus the idle
     * time. On timeout it returns without failing and leaves the reference null.
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
