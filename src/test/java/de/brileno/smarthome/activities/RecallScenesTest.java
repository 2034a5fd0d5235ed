package de.brileno.smarthome.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import app.device.GatewayMetaData;
import app.device2.ServiceLocator;
import app.network.GatewayLogonTest;
import app.gateway.Connection;
import app.gateway.Gateway;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.function.Supplier;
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
        // Port 0 is given here, so logOn reads the real port back with getPort; "1234" is the same
        // code that logOn passes to pair.
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            // Zeroes the attribute before logon, so the later wait for 1 can only pass once the
            // recall has set it.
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
                GatewayLogonTest.pair(gateway.getPort(), "1234"));
        paired.addConnection(Connection.createLan(Connection.Origin.Manual, "127.0.0.1", (short) gateway.getPort()));
        ServiceLocator.getStorageManager().saveGateway(paired);
        ServiceLocator.getConnectionManager().connect(context, paired);
        // getValidInventory returns null until an inventory is loaded, which is the null await
        // keeps polling on.
        await(() -> ServiceLocator.getInventoryManager().getValidInventory());
    }

    public static <T> T await(Supplier<T> result) throws InterruptedException {
        // At most 3000 rounds of idle plus a 10 ms sleep, so about 30 s before idle time. The
        // supplier is checked before each round, so a ready result costs no sleep.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout this assertion fails the test. The supplier is called twice more here, once
        // to assert and once to return, so it must give the same answer on repeated calls.
        assertNotNull(result.get());
        return result.get();
    }
}
