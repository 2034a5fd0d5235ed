/*
 * Drives the scenes editor activity under Robolectric against a GatewayStandIn loaded from
 * stubs/gateway/inventory.xml and logged on through RecallScenesTest.logOn. Each test starts its
 * own gateway and builds SceneConfiguration. It then works the scene list, the name callback and
 * the menu items. The shared await helper takes suppliers that yield 1 once a condition holds and
 * null before, and waits until the gateway's inventory XML and the list agree. The gateway is
 * stopped in a finally block, so a failed assertion still shuts it down.
 */
package de.brileno.smarthome.app.config.scenes;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.gutil.OverflowLayout;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The scenes editor on the stand-in gateway: a scene created for a group (named in the name
 * dialog) and saved is stored there, with its members' current values, and the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class SceneConfigurationTest {

    @Test
    public void createdSceneIsStoredOnGatewayAndListed() throws Exception {
        // The gateway must be started before logOn can reach it.
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            SceneConfiguration screen = Robolectric.buildActivity(SceneConfiguration.class).setup().get();
            ListView scenes = screen.findViewById(R.id.listScenes);
            // The inventory file holds two scenes, so the list starts with two rows; the later
            // counts of 3 and 1 are measured from this.
            assertEquals(2, scenes.getAdapter().getCount());

            Inventory.Group group = ServiceLocator.getInventoryManager().getValidInventory().getProject().findGroup(2);
            // Picking group 2 and then entering a name adds a third row at once, before anything
            // is saved; the wait after Save tells the stored scene from that row by its type.
            screen.onGroupSelected(group);
            screen.onNameEntered(0, 0, "Reading");
            assertEquals(3, scenes.getAdapter().getCount());
            shadowOf(screen).clickMenuItem(R.id.save);

            // Row 2 stops being a SceneConfiguration.PlaceholderScene only once the save has gone
            // through and the list holds the stored scene.
            await(() -> scenes.getAdapter().getCount() == 3
                    && !(scenes.getAdapter().getItem(2) instanceof SceneConfiguration.PlaceholderScene) ? 1 : null);
            assertEquals("Reading", ((Inventory.Scene) scenes.getAdapter().getItem(2)).name);
            String xml = gateway.getInventoryXml();
            // Passing the XML as the message prints the whole inventory if the scene's attributes
            // are missing; group="2" matches the group picked above.
            assertTrue(xml, xml.contains("description=\"Reading\" group=\"2\""));

            // The new scene stays selected under its id, so Edit recalls that scene.
            assertEquals(2, scenes.getCheckedItemPosition());
            shadowOf(screen).clickMenuItem(R.id.edit_scene);
            // isEditing turning true shows that Edit acted on the newly stored scene's row.
            await(() -> screen.isEditing() ? 1 : null);
        } finally {
            gateway.stop();
        }
    }

    /**
     * Edit (recall on the gateway, then store the members' values), then rename and remove, each
     * from the scene row's long-press action mode.
     */
    @Test
    public void editedRenamedAndRemovedOnGateway() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            SceneConfiguration screen = Robolectric.buildActivity(SceneConfiguration.class).setup().get();
            ListView scenes = screen.findViewById(R.id.listScenes);

            // The attribute is set to a value other than the scene's stored one before the row is
            // opened, so the check after Edit can only pass if recalling the scene wrote the
            // stored value back.
            gateway.setAttribute(3, 1, 8, 0, 0x20, 0x10);
            scenes.performItemClick(null, 0, 0);
            // Evening's member lights with their stored values (the kitchen light at 0x80).
            ListView members = screen.findViewById(R.id.listSceneMembers);
            await(() -> members.getChildCount() == 3 ? 1 : null);
            assertEquals("50%", ((TextView) members.getChildAt(1).findViewById(R.id.brightness)).getText().toString());
            shadowOf(screen).clickMenuItem(R.id.edit_scene);
            await(() -> screen.isEditing() ? 1 : null);
            // The recall replaced the value written by setAttribute above with the member's stored
            // 0x80.
            assertEquals(Long.valueOf(0x80), gateway.getAttribute(3, 1, 8, 0));
            // The ceiling light's row switches it off live, and Save stores it off.
            await(() -> members.getChildCount() == 3 ? 1 : null);
            ((OverflowLayout) members.getChildAt(0).findViewById(R.id.entries)).getChildAt(0).performClick();
            // The row's click goes to the gateway at once, so this waits on the gateway's
            // attribute rather than on the view.
            await(() -> gateway.getAttribute(2, 1, 6, 0) == 0 ? 1 : null);
            shadowOf(screen).clickMenuItem(R.id.save);
            // the app has fetched the inventory of the stored scene
            await(() -> scenes.isEnabled() && !ServiceLocator.getInventoryManager().fetchPending
                    && ServiceLocator.getInventoryManager().inventorySerial == gateway.getInventorySerial() ? 1 : null);
            // split("</scene>")[0] keeps the text up to the end of the first scene, so both checks
            // apply only to the first scene, the one edited here.
            assertTrue(gateway.getInventoryXml().split("</scene>")[0].contains("deviceid=\"4\""));
            assertTrue(gateway.getInventoryXml().split("</scene>")[0].contains("<attributes deviceid=\"2\" endpoint=\"1\">BgABAA=="));

            // The long-click listener is called directly with position 1 and id 1; it opens the
            // row's action mode, whose rename and remove views are then found on the screen.
            scenes.getOnItemLongClickListener().onItemLongClick(scenes, null, 1, 1);
            screen.findViewById(R.id.rename_scene).performClick();
            screen.onNameEntered(1, 0, "Night");
            await(() -> "Night".equals(((Inventory.Scene) scenes.getAdapter().getItem(1)).name) ? 1 : null);
            assertTrue(gateway.getInventoryXml().contains("description=\"Night\""));

            scenes.getOnItemLongClickListener().onItemLongClick(scenes, null, 1, 1);
            screen.findViewById(R.id.remove_scene).performClick();
            // Two scenes from the inventory file and none added in this test, so removing one
            // leaves a single row.
            await(() -> scenes.getAdapter().getCount() == 1 ? 1 : null);
            // Checking the whole XML for "Night" confirms the renamed scene itself was removed.
            assertTrue(!gateway.getInventoryXml().contains("Night"));
        } finally {
            gateway.stop();
        }
    }
}
