package app.schedule2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.configuration.InventoryState;
import app.device2.ServiceLocator;
import de.brileno.smarthome.activities.RecallScenesTest;
import app.inventory2.Inventory;
import app.model.ListItem;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The schedule list against the stand-in gateway: the list loads the gateway's next triggers
 * (0x47) and shows the inventory's schedule; a schedule written (0x48) is stored in the gateway's
 * inventory (new serial, event 17).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ScheduleListTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void schedulesAreListedFromTheGatewayAndWrittenToIt() throws Exception {
        RecallScenesTest.logOn(gateway);

        ScheduleConfigurationListViewModel model = new ScheduleConfigurationListViewModel();
        Inventory inventory = ServiceLocator.getNotifier().getValidInventory().getProject();
        model.getStatus().setValue(new InventoryState(inventory, false, 0));
        model.refresh();
        await(() -> model.getItemList().getValue() != null && model.getItemList().getValue().size() == 1);

        long serial = gateway.getInventorySerial();
        Inventory.Schedule schedule = inventory.findSchedule(1);
        model.writeSchedule(schedule);
        await(() -> gateway.getInventorySerial() != serial && gateway.getInventoryXml().contains("Evening lights"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
