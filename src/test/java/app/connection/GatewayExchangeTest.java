package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import app.device2.KeyDerivation;
import crypto.KeyGenerator;
import crypto.PublicKey;
import gatewaystub.GatewayStandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import app.network.TunnelManager;
import net.renvatec.KeyPairPacket;
import net.renvatec.KeyPairValue;
import net.renvatec.LongBufferPacket;
import net.renvatec.TimestampPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's socket, frame and request code with the native crypto: key exchange (0x23, plain)
 * with the stand-in gateway, then an encrypted request (0x1d) whose encrypted reply is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewayExchangeTest {

    @Before
    public void loadNatives() {
        // System.load takes a full path, so java.library.path must name a single directory holding
        // both files.
        String natives = System.getProperty("java.library.path");
        System.load(new File(natives, "libc++_shared.so").getAbsolutePath());
        System.load(new File(natives, "libshnative.so").getAbsolutePath());
    }

    @Test
    public void keyExchangeThenEncryptedRequest() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            AtomicReference<String> identity = new AtomicReference<>();
            RequestProcessor processor = new RequestProcessor(new Handler());
            // The same secret seeds the public key sent now and the key derivation done after the
            // reply.
            byte[] secret = KeyGenerator.generate();
            PublicKey own = KeyGenerator.fromSeed(secret);
            SocketConnection.connect("127.0.0.1", gateway.getPort(), connection -> { }, new SocketConnection.ConnectionListener() {
                @Override
                public void onConnectFailed() {
                    fail("no connection");
                }

                @Override
                public void onConnected(SocketConnection connection) {
                    processor.connect(connection);
                    processor.sendTyped(new KeyPairPacket(own), null, KeyPairValue.CODEC, (status, seq, state, peer) -> {
                        assertNotNull(peer);
                        // Derives from our secret and the peer's x and y; the returned bytes are
                        // wiped at once, so the test keeps no copy.
                        KeyDerivation.wipeKey(KeyDerivation.deriveKey(secret, peer.keys.x, peer.keys.y));
                        processor.sendTyped(new TimestampPacket(true), null, LongBufferPacket.CODEC, (status2, seq2, state2, reply) -> {
                            byte[] xml = new byte[reply.body.remaining()];
                            reply.body.get(xml);
                            identity.set(new String(xml, StandardCharsets.UTF_8));
                        });
                    });
                }
            });
            await(identity);
            assertTrue(identity.get(), identity.get().contains("serial=\"" + gateway.getSerial() + "\""));
        } finally {
            gateway.stop();
        }
    }

    /** The remote path: TunnelManager's tunnel (native stand-in, relay address from a setting) carries the frames. */
    @Test
    public void tunnelCarriesTheKeyExchange() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            System.setProperty("shnative.relay", "127.0.0.1:" + gateway.getPort());
            AtomicReference<KeyPairValue> peer = new AtomicReference<>();
            RequestProcessor processor = new RequestProcessor(new Handler());
            PublicKey own = KeyGenerator.fromSeed(KeyGenerator.generate());
            new TunnelManager().sendData(gateway.getSerial(), new byte[16], new TunnelManager.TunnelListener() {
                @Override
                public void onTunnelReady(IceConnection connection) {
                    processor.connect(connection);
                    processor.sendTyped(new KeyPairPacket(own), null, KeyPairValue.CODEC, (status, seq, state, value) -> peer.set(value));
                }

                @Override
                public void onTunnelFailed() {
                    fail("no tunnel");
                }
            }, connection -> { });
            await(peer);
            // The reply's x key part must be 32 bytes long.
            assertEquals(32, peer.get().keys.x.length);
        } finally {
            System.clearProperty("shnative.relay");
            gateway.stop();
        }
    }

    private static void await(AtomicReference<?> result) throws InterruptedException {
        // Up to 3000 rounds of idling the main looper, where the callbacks run, each followed by a
        // 10 ms sleep: about 30 s. On timeout it returns quietly, and the asserts after it fail.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
