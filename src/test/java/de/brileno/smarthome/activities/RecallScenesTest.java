package de.brileno.smarthome.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import app.connection.RequestProcessor;
import app.connection.SocketConnection;
import app.device.GatewayMetaData;
import app.device2.KeyDerivation;
import app.device2.ServiceLocator;
import app.gateway.Connection;
import app.gateway.Gateway;
import crypto.KeyGenerator;
import crypto.PublicKey;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import net.renvatec.HashedDigestMessage;
import net.renvatec.KeyPairPacket;
import net.renvatec.KeyPairValue;
import net.renvatec.OptionalDataBlob;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Main's scenes screen, logged on to the stand-in gateway: its list shows the inventory's scenes
 * and a tap recalls one there, which sets the scene members' stored values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class RecallScenesTest {

    @Test
    public void tapRecallsSceneOnGateway() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            gateway.setAttribute(2, 1, 6, 0, 0x10, 0);
            logOn(gateway);

            RecallScenes screen = Robolectric.buildActivity(RecallScenes.class).setup().get();
            ListView list = screen.findViewById(android.R.id.list);
            assertEquals("Evening", ((app.inventory2.Inventory.Scene) list.getAdapter().getItem(0)).name);
            shadowOf(list).performItemClick(0);
            await(() -> gateway.getAttribute(2, 1, 6, 0) == 1 ? 1 : null);
            assertEquals(Long.valueOf(1), gateway.getAttribute(2, 1, 6, 0));
        } finally {
            gateway.stop();
        }
    }

    /** Pairs with the stand-in, stores it and logs on as GatewaySelector does; returns once the inventory is loaded. */
    public static void logOn(GatewayStandIn gateway) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Gateway paired = new Gateway(new GatewayMetaData(gateway.getSerial(), "gw", "", "", (short) gateway.getPort(), (short) 1),
                pair(gateway));
        paired.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) gateway.getPort()));
        ServiceLocator.getStorageManager().saveGateway(paired);
        ServiceLocator.getCommandSender().connect(context, paired);
        await(() -> ServiceLocator.getNotifier().getValidInventory());
    }

    /** Pairing as GatewaySelector does it with the PIN: key exchange, then 0x24; returns the credential. */
    private static byte[] pair(GatewayStandIn gateway) throws Exception {
        AtomicReference<byte[]> credential = new AtomicReference<>();
        RequestProcessor processor = new RequestProcessor(new Handler());
        byte[] secret = KeyGenerator.generate();
        PublicKey own = KeyGenerator.fromSeed(secret);
        SocketConnection.connect("127.0.0.1", gateway.getPort(), connection -> { }, new SocketConnection.ConnectionListener() {
            @Override
            public void onConnectFailed() {
            }

            @Override
            public void onConnected(SocketConnection connection) {
                processor.connect(connection);
                processor.sendTyped(new KeyPairPacket(own), null, KeyPairValue.CODEC, (status, seq, state, peer) -> {
                    KeyDerivation.wipeKey(KeyDerivation.deriveKey(secret, peer.keys.x, peer.keys.y));
                    processor.sendTyped(new HashedDigestMessage("1234", "<d/>".getBytes(StandardCharsets.UTF_8)), null,
                            OptionalDataBlob.PARSER, (status2, seq2, state2, reply) -> credential.set(reply.data));
                });
            }
        });
        return await(credential::get);
    }

    public static <T> T await(Supplier<T> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        return result.get();
    }
}
