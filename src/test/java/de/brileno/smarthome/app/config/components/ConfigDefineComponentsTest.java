package de.brileno.smarthome.app.config.components;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import app.connection.OutgoingRequest;
import app.connection.RequestProcessor;
import app.connection.SocketConnection;
import app.dialog.TakeoverDialog;
import app.inventory2.Inventory;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import net.renvatec.DigestPair;
import net.renvatec.HashedDigestMessage;
import net.renvatec.LockRequest;
import net.renvatec.LockResponse;
import net.renvatec.NamedBlob;
import net.renvatec.OptionalDataBlob;
import net.renvatec.SingleByteValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The component editor on the stand-in gateway: a device renamed from the device list (lock, then
 * the config-update save 0x46), a component's name and load type changed under the edit menu and
 * saved; the gateway's inventory and the screen follow. Then the lock held by a second client
 * brings up the takeover dialog, and taking over edits again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ConfigDefineComponentsTest {

    @Test
    public void deviceRenamedLoadTypeChangedAndLockTakeoverOffered() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            ConfigDefineComponents screen = Robolectric.buildActivity(ConfigDefineComponents.class).setup().get();

            // The screen's dialog callbacks are called directly instead of typing into the
            // dialogs.
            screen.showRenameDialog(screen.getInventory().findDevice(2));
            screen.onNameEntered("Desk lamp");
            await(() -> gateway.getInventoryXml().contains("description=\"Desk lamp\"") ? 1 : null);
            await(() -> "Desk lamp".equals(screen.state.gateway.findDevice(2).getName()) ? 1 : null);

            // The rename's session is still open (its release waits on a 100 ms timer), so two
            // sessions read the inventory reloaded after the next save: each needs its own stream.
            screen.openDevice(screen.getInventory().findDevice(3));
            shadowOf(screen).clickMenuItem(R.id.edit);
            await(() -> screen.state.editing ? 1 : null);
            // The first application of device 3 is the component edited below.
            Inventory.Application2 light = screen.state.selectedDevice.applications.get(0);
            screen.showInputConfigDialog(light);
            // Name plus load type 2, the value the later wait expects in stored.info.load.
            screen.onConfigured("Pantry light", 2);
            shadowOf(screen).clickMenuItem(R.id.save);
            await(() -> gateway.getInventoryXml().contains("description=\"Pantry light\"") ? 1 : null);
            // The session waits for the reloaded inventory on a 100 ms timer before it lets go.
            await(() -> {
                // Advances the main looper's clock in 10 ms steps so the 100 ms timer can fire;
                // idle() alone runs only tasks that are already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return !screen.state.editing ? 1 : null;
            });
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Inventory.Application2 stored = screen.state.gateway.findDevice(3).applications.get(0);
                // info is checked for null before its load is read.
                return stored.info != null && Integer.valueOf(2).equals(stored.info.load) ? 1 : null;
            });

            // Edit, the component renamed, Cancel: the gateway keeps its name, and so does the screen.
            shadowOf(screen).clickMenuItem(R.id.edit);
            await(() -> screen.state.editing ? 1 : null);
            screen.showInputConfigDialog(screen.state.selectedDevice.applications.get(0));
            screen.onConfigured("Discarded", 2);
            shadowOf(screen).clickMenuItem(R.id.cancel);
            // Cancel sends no save; waiting for session to become null lets the release finish
            // before the checks.
            await(() -> screen.state.session == null ? 1 : null);
            // The adapter still shows the saved name, not the discarded one.
            assertEquals("Pantry light", screen.componentAdapter.getItem(0).title);
            assertFalse(gateway.getInventoryXml().contains("Discarded"));

            // A second client takes the lock: Edit offers the takeover, and taking over tells that client.
            AtomicReference<NamedBlob> taken = new AtomicReference<>();
            // acquired is asserted so the second client is known to hold the lock when Edit is
            // clicked.
            assertTrue(lockFromSecondClient(gateway.getPort(), taken).acquired);
            shadowOf(screen).clickMenuItem(R.id.edit);
            TakeoverDialog dialog = await(() -> (TakeoverDialog) screen.getSupportFragmentManager().findFragmentByTag("dlg-lock"));
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(taken::get);
            // The screen is editing again once it holds the lock.
            await(() -> screen.state.editing ? 1 : null);
        } finally {
            gateway.stop();
        }
    }

    /**
     * A second client on the app's own connection and packet classes: pairs, logs on and asks for
     * the lock; event 56 (lock taken) lands in taken. Its frames go unencrypted, since the app's
     * cipher is one per process and holds the app's session key.
     */
    private static LockResponse lockFromSecondClient(int port, AtomicReference<NamedBlob> taken) throws Exception {
        // The Handler is created on the test thread, whose looper await keeps idling, so the
        // client's callbacks get to run while the test waits on lock.
        AtomicReference<LockResponse> lock = new AtomicReference<>();
        RequestProcessor client = new RequestProcessor(new Handler());
        // Registered before the connection opens, so an event arriving at any point later lands in
        // taken.
        client.registerTypedListener(NamedBlob.SIZED_CODEC, taken::set);
        SocketConnection.connect("127.0.0.1", port, connection -> { }, new SocketConnection.ConnectionListener() {
            @Override
            public void onConnectFailed() {
            }

            @Override
            public void onConnected(SocketConnection connection) {
                client.connect(connection);
                // Three requests in sequence, each sent from the previous reply's callback:
                // pairing with code "1234" returns data that goes into the logon DigestPair, and
                // the logon reply sends the lock request, whose reply fills lock.
                client.sendTyped(plain(new HashedDigestMessage("1234", "<device/>".getBytes(StandardCharsets.UTF_8))), null,
                        OptionalDataBlob.PARSER, (s, q, t, paired) -> client.sendTyped(plain(new DigestPair(new byte[32], paired.data)),
                                null, SingleByteValue.PARSER, (s2, q2, t2, loggedOn) -> client.sendTyped(plain(LockRequest.create()),
                                        null, LockResponse.PARSER, (s3, q3, t3, reply) -> lock.set(reply))));
            }
        });
        return await(lock::get);
    }

    private static OutgoingRequest plain(OutgoingRequest request) {
        // Passes id, length and body through unchanged and clears bit value 2 in the flags; for
        // example flags 0x03 become 0x01, and 0x01 stays 0x01.
        return new OutgoingRequest() {
            @Override
            public int getId() {
                return request.getId();
            }

            @Override
            public byte getFlags() {
                return (byte) (request.getFlags() & ~2);
            }

            @Override
            public int getLength() {
                return request.getLength();
            }

            @Override
            public void write(ByteBuffer buffer) {
                request.write(buffer);
            }
        };
    }
}
