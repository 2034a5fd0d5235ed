package de.brileno.smarthome.app.config.components;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.dialog.TakeoverDialog;
import app.inventory2.Inventory;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The component editor on the stand-in gateway: a device renamed from the device list (lock, then
 * the config-update save 0x46), a component's name and load type changed under the edit menu and
 * saved; the gateway's inventory and the screen follow. Then the lock held by another client
 * brings up the takeover dialog.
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

            screen.showRenameDialog(screen.getInventory().findDevice(2));
            screen.onNameEntered("Desk lamp");
            await(() -> gateway.getInventoryXml().contains("description=\"Desk lamp\"") ? 1 : null);
            await(() -> "Desk lamp".equals(screen.state.gateway.findDevice(2).getName()) ? 1 : null);

            // The rename's session is still open (its release waits on a 100 ms timer), so two
            // sessions read the inventory reloaded after the next save: each needs its own stream.
            screen.openDevice(screen.getInventory().findDevice(3));
            shadowOf(screen).clickMenuItem(R.id.edit);
            await(() -> screen.state.editing ? 1 : null);
            Inventory.Application2 light = screen.state.selectedDevice.applications.get(0);
            screen.showInputConfigDialog(light);
            screen.onConfigured("Pantry light", 2);
            shadowOf(screen).clickMenuItem(R.id.save);
            await(() -> gateway.getInventoryXml().contains("description=\"Pantry light\"") ? 1 : null);
            // The session waits for the reloaded inventory on a 100 ms timer before it lets go.
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !screen.state.editing ? 1 : null;
            });
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Inventory.Application2 stored = screen.state.gateway.findDevice(3).applications.get(0);
                return stored.info != null && Integer.valueOf(2).equals(stored.info.load) ? 1 : null;
            });

            // From here on the stand-in answers every lock request as held by another client.
            byte[] holder = "other client".getBytes(StandardCharsets.UTF_8);
            gateway.register(0x4b, (c, in) -> ByteBuffer.allocate(5 + holder.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 1).putInt(7).put(holder).array());
            shadowOf(screen).clickMenuItem(R.id.edit);
            await(() -> screen.getSupportFragmentManager().findFragmentByTag("dlg-lock") instanceof TakeoverDialog ? 1 : null);
        } finally {
            gateway.stop();
        }
    }
}
