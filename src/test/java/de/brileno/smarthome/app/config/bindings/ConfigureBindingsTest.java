package de.brileno.smarthome.app.config.bindings;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Group;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bindings editor on the stand-in gateway: the wall switch bound to the on/off light through
 * the target dialog (bind 0x2a per shared cluster), then unbound from the row's action mode
 * (unbind 0x2b); the gateway's inventory and the destination list follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ConfigureBindingsTest {

    /**
     * The light's address as it appears inside the switch's device element of the inventory XML.
     */
    private static final String LIGHT = "address64=\"0x00158d0000000002\"";

    @Test
    public void switchBoundToLightAndUnbound() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            ConfigureBindings screen = Robolectric.buildActivity(ConfigureBindings.class).setup().get();
            // performItemClick is called on the ListView with no view, so the position serves as
            // both position and id.
            int source = positionOf(screen.sourceList, 12);
            screen.sourceList.performItemClick(null, source, source);

            shadowOf(screen).clickMenuItem(R.id.add_binding);
            // The dialog fragment is committed asynchronously; idling the main looper makes
            // findFragmentByTag see it.
            shadowOf(Looper.getMainLooper()).idle();
            BindingTargetDialogFragment dialog = (BindingTargetDialogFragment)
                    screen.getSupportFragmentManager().findFragmentByTag("dlg-binding-target");
            int target = positionOf(dialog.listView, 2);
            dialog.listView.performItemClick(null, target, target);

            await(() -> switchBindings(gateway).contains(LIGHT) ? 1 : null);
            await(() -> positionOf(screen.destinationList, 2) >= 0 ? 1 : null);

            int row = positionOf(screen.destinationList, 2);
            // Calls the long-click listener directly to start the action mode, then drives its
            // callback with the mode's own remove_binding item, as a tap in the action bar would.
            screen.destinationList.getOnItemLongClickListener().onItemLongClick(screen.destinationList, null, row, row);
            screen.actionCallback.onActionItemClicked(screen.state.actionMode,
                    screen.state.actionMode.getMenu().findItem(R.id.remove_binding));

            await(() -> !switchBindings(gateway).contains(LIGHT) ? 1 : null);
            await(() -> positionOf(screen.destinationList, 2) < 0 ? 1 : null);
            // The switch's element still holds the entry with address16 0x0001; only the light's
            // entry is gone.
            assertTrue(switchBindings(gateway).contains("address16=\"0x0001\""));
        } finally {
            gateway.stop();
        }
    }

    /** The climate sensor (device 8) is offered the groups, but shares no supported cluster with them. */
    @Test
    public void groupWithoutSharedClusterPickedForSensor() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            ConfigureBindings screen = Robolectric.buildActivity(ConfigureBindings.class).setup().get();
            int source = positionOf(screen.sourceList, 8);
            screen.sourceList.performItemClick(null, source, source);

            shadowOf(screen).clickMenuItem(R.id.add_binding);
            shadowOf(Looper.getMainLooper()).idle();
            BindingTargetDialogFragment dialog = (BindingTargetDialogFragment)
                    screen.getSupportFragmentManager().findFragmentByTag("dlg-binding-target");
            // Takes the dialog's last row, which the next assertion checks is a Group.
            int group = dialog.listView.getAdapter().getCount() - 1;
            assertTrue(dialog.listView.getAdapter().getItem(group) instanceof Group);
            dialog.listView.performItemClick(null, group, group);

            // Choosing that group started no request from the screen's sender.
            assertFalse(screen.state.sender.sendingInProgress());
        } finally {
            gateway.stop();
        }
    }

    /** The wall switch's (device 12) part of the gateway's inventory. */
    private static String switchBindings(GatewayStandIn gateway) {
        String xml = gateway.getInventoryXml();
        // Device 12's element is found by its 64-bit address. If the address were absent, indexOf
        // would give -1 and substring would throw rather than return empty text.
        int start = xml.indexOf("address64=\"0x00158d000000000c\"");
        return xml.substring(start, xml.indexOf("</device>", start));
    }

    /** Row of the list whose application belongs to the device, or -1. */
    private static int positionOf(ListView list, int deviceId) {
        // Walks adapter items, not child views, so rows scrolled out of view are found too; items
        // that are not Application2 are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Application2 && ((Application2) item).device.id == deviceId)
                return i;
        }
        return -1;
    }
}
