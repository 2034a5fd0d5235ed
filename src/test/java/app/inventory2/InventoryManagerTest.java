package app.inventory2;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;

import app.device2.ServiceLocator;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/**
 * An inventory change (event 17) that arrives after the fetched inventory was parsed, while the
 * endpoint is being set up, is fetched too once that fetch ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class InventoryManagerTest {

    @Test
    public void changeDuringEndpointSetUpIsFetched() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            AtomicBoolean once = new AtomicBoolean(true);
            // Only the first 0x14 request makes the second change; the AtomicBoolean keeps later
            // ones from renaming again. Every call gets the same reply bytes.
            gateway.register(0x14, (c, in) -> {
                if (once.getAndSet(false)) gateway.updateInventory(d -> rename(d, 0, "Second change"));
                return new byte[] {0, 0x40};
            });
            // Renames group 1; the app's handling of this change is what leads to the 0x14 request
            // above.
            gateway.updateInventory(d -> rename(d, 1, "First change"));
            // The supplier gives null until group 0 carries the second name, then 1.
            await(() -> "Second change".equals(ServiceLocator.getInventoryManager().getCurrentInventory().groups.get(0).description) ? 1 : null);
        } finally {
            gateway.stop();
        }
    }

    /**
     * group is the 0-based index among the <group> elements, in document order.
     */
    private static void rename(org.w3c.dom.Document d, int group, String name) {
        ((Element) d.getElementsByTagName("group").item(group)).setAttribute("description", name);
    }
}
