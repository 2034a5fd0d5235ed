package de.brileno.smarthome.app.config.rooms;

import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rooms editor on the stand-in gateway, each step saved under its lock: the wall switch taken
 * out of the hallway, a bedroom-type room added with it, renamed, then removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ConfigDefineRoomsTest {

    /** Wide enough for the room action mode's four items to show as buttons. */
    @Test
    @Config(qualifiers = "w560dp-h400dp")
    public void roomAddedWithComponentRenamedAndRemoved() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            logOn(gateway);
            ConfigDefineRooms screen = Robolectric.buildActivity(ConfigDefineRooms.class).setup().get();
            ListView rooms = screen.findViewById(android.R.id.list);
            ListView components = screen.findViewById(R.id.listComponents);

            // The switch leaves the hallway.
            int hallway = room(rooms, "Hallway");
            // Selecting the hallway shows its components; Edit then makes them long-clickable.
            rooms.performItemClick(null, hallway, hallway);
            shadowOf(screen).clickMenuItem(R.id.edit);
            // Polls until the components list has a long-click listener, which appears once
            // editing has started.
            await(components::getOnItemLongClickListener);
            // Long-clicks the last component; the wait below checks that id 12 has left the
            // hallway's element.
            components.getOnItemLongClickListener().onItemLongClick(components, null, components.getCount() - 1, 0);
            screen.findViewById(R.id.remove_application).performClick();
            shadowOf(screen).clickMenuItem(R.id.save);
            await(() -> location(gateway, "Hallway").contains("id=\"12\"") ? null : 1);
            // Waits for that save's editor session to be released before the next step opens one.
            await(ConfigDefineRoomsTest::sessionsEnded);

            // A new room cancelled: the room list is back as it was.
            int count = rooms.getAdapter().getCount();
            shadowOf(screen).clickMenuItem(R.id.add_location);
            enterName(screen, "dlg-add-loc", "Porch");
            ((PhysicalEnvironmentDialog) await(() -> dialog(screen, "dialog-pe"))).onTypeSelected(1, 1);
            shadowOf(screen).clickMenuItem(R.id.cancel);
            await(ConfigDefineRoomsTest::sessionsEnded);
            assertEquals(View.VISIBLE, rooms.getVisibility());
            assertEquals(count, rooms.getAdapter().getCount());
            assertEquals(screen.getString(R.string.title_room_config), screen.getSupportActionBar().getTitle());
            assertFalse(gateway.getInventoryXml().contains("Porch"));

            // A new room of type 0x05 (bedroom) gets it.
            shadowOf(screen).clickMenuItem(R.id.add_location);
            enterName(screen, "dlg-add-loc", "Attic");
            PhysicalEnvironmentDialog types = (PhysicalEnvironmentDialog) await(() -> dialog(screen, "dialog-pe"));
            types.onTypeSelected(1, 1);
            shadowOf(screen).clickMenuItem(R.id.add_device);
            RoomSelectionFragment picker = (RoomSelectionFragment) await(() -> dialog(screen, "dialog-dev-select"));
            // Picks the first device offered; the wait below confirms it is the switch, id 12, in
            // the new room.
            picker.selectItem(0, 0);
            shadowOf(screen).clickMenuItem(R.id.save);
            await(() -> location(gateway, "Attic").contains("id=\"12\"") ? 1 : null);
            // The type chosen with onTypeSelected(1, 1) is stored as environment 0x05.
            assertTrue(location(gateway, "Attic").contains("environment=\"0x05\""));
            await(ConfigDefineRoomsTest::sessionsEnded);

            // Renamed, then removed, from the room's action mode.
            await(() -> room(rooms, "Attic") >= 0 ? 1 : null);
            rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, room(rooms, "Attic"), 0);
            // The action-mode items are found as views by these ids because the test's qualifiers
            // give a screen wide enough for them to show as buttons.
            screen.findViewById(R.id.rename_location).performClick();
            enterName(screen, "dialog-room-name", "Loft");
            await(() -> gateway.getInventoryXml().contains("description=\"Loft\"") ? 1 : null);
            await(ConfigDefineRoomsTest::sessionsEnded);

            await(() -> room(rooms, "Loft") >= 0 ? 1 : null);
            rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, room(rooms, "Loft"), 0);
            screen.findViewById(R.id.remove_location).performClick();
            // The confirm dialog is read from its fragment once the fragment exists.
            AlertDialog confirm = (AlertDialog) await(() -> dialog(screen, "dlg-conf-remove-loc")).getDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> gateway.getInventoryXml().contains("description=\"Loft\"") ? null : 1);
            assertFalse(gateway.getInventoryXml().contains("description=\"Attic\""));
        } finally {
            gateway.stop();
        }
    }

    /** Waits with the main looper's clock running at about real time: the editor polls for the reload every 100 ms. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Same bound as the shared await, 3000 rounds, but each round advances the looper's clock
        // 10 ms, so delayed tasks such as the 100 ms reload poll get to run.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        return result.get();
    }

    /** No editor session open any more: the last save was released. */
    private static Object sessionsEnded() {
        // Returns 1 or null so it fits await.
        return ServiceLocator.getEditorBackend().sessions.isEmpty() ? 1 : null;
    }

    private static void enterName(ConfigDefineRooms screen, String tag, String name) throws Exception {
        AlertDialog dialog = (AlertDialog) await(() -> dialog(screen, tag)).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the positive button's handling, and any dialog it opens, has run before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(ConfigDefineRooms screen, String tag) {
        // Idles first so a dialog fragment that was just committed can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The gateway's location element of that name. */
    private static String location(GatewayStandIn gateway, String name) {
        String xml = gateway.getInventoryXml();
        int at = xml.indexOf("description=\"" + name + "\"");
        // Backs up from the description to the nearest preceding location opening tag and reads to
        // the next closing tag; returns an empty string when the name is absent.
        return at < 0 ? "" : xml.substring(xml.lastIndexOf("<location", at), xml.indexOf("</location>", at));
    }

    private static int room(ListView rooms, String name) {
        // Casts every adapter item to Location, so the rooms list must hold only locations.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++)
            if (name.equals(((Inventory.Location) rooms.getAdapter().getItem(i)).description))
                return i;
        return -1;
    }
}
