package de.brileno.smarthome.app.config.groups;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.inventory2.Inventory;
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
 * The group editor on the stand-in gateway: a group created under the lock with two members
 * (0x3b, then its name 0x3c), renamed (0x3c) and deleted (0x3e); the gateway's inventory and the
 * screen's group list follow each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class GroupConfigurationTest {

    @Test
    public void groupCreatedRenamedAndDeleted() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            GroupConfiguration screen = Robolectric.buildActivity(GroupConfiguration.class).setup().get();

            shadowOf(screen).clickMenuItem(R.id.add_group);
            // onNameEntered is called only once the create dialog's fragment is present.
            await(() -> screen.getSupportFragmentManager().findFragmentByTag("dlg-create-new-group"));
            screen.onNameEntered(1, 0, "Desk lights");
            Inventory inventory = screen.getInventory();
            screen.onComponentPicked(inventory.findDevice(2).applications.get(0));
            screen.onComponentPicked(inventory.findDevice(3).applications.get(0));
            // Both members are picked before the save, so the wait below expects exactly two.
            shadowOf(screen).clickMenuItem(R.id.save);

            // created is the group object from the inventory the screen held when this wait
            // passed.
            Inventory.Group created = await(() -> group(screen, "Desk lights"));
            await(() -> created.members.size() == 2 ? 1 : null);
            await(() -> gateway.getInventoryXml().contains("description=\"Desk lights\"") ? 1 : null);
            // the single-column screen is back at its group list
            assertEquals(View.VISIBLE, screen.findViewById(R.id.listGroups).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.listGroupMembers).getVisibility());

            screen.renameGroup(created, "Desk");
            await(() -> group(screen, "Desk"));
            await(() -> gateway.getInventoryXml().contains("description=\"Desk\"") ? 1 : null);

            // Looked up again in the screen's current inventory rather than reusing created.
            screen.showRemoveGroupDialog(group(screen, "Desk"));
            // Answers the remove dialog directly with a positive choice.
            screen.onChoice(true, 0, 0);
            await(() -> !gateway.getInventoryXml().contains("description=\"Desk\"") ? 1 : null);
            await(() -> group(screen, "Desk") == null ? 1 : null);
        } finally {
            gateway.stop();
        }
    }

    /** The group of the screen's current inventory with that name, or null. */
    private static Inventory.Group group(GroupConfiguration screen, String name) {
        Inventory inventory = screen.getInventory();
        // A null inventory gives null, which keeps await polling.
        if (inventory == null) return null;
        for (Inventory.Group group : inventory.groups)
            if (name.equals(group.description)) return group;
        return null;
    }
}
