/*
 * Checks Main's dashboard against a GatewayStandIn started with a copy of the inventory that has
 * one unconfigured device added, and with its alarm armed before logging on. The test waits for
 * the alarm icon, then reads the badge texts, the unread marker and the alarm fields. It follows
 * the building control button into SingleBuildingControl and compares each room's count of devices
 * switched on and the Kitchen's devices. The gateway is stopped in finally, because no @After
 * method owns it.
 */
package de.brileno.smarthome.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.brileno.smarthome.activities.AddGatewayTest.await;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home dashboard, logged on to the stand-in gateway: its badges show the inventory's device
 * count (devices switched on) and unconfigured count, no unread messages, and the alarm panel's
 * state (armed away: its icon, and the alarm button enabled as a device has an alarm action). Its
 * building control button opens SingleBuildingControl with the rooms and a room's devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class MainTest {

    @Test
    public void badgesShowTheGatewaysInventory() throws Exception {
        // The stand-in's inventory with a device joined but not yet configured.
        Path inventory = Files.createTempFile("inventory", ".xml");
        // String.replace changes every match, so the new device element goes just before each
        // opening group tag with id 1. The expected unconfigured count of 1 holds only if there is
        // one such tag.
        Files.writeString(inventory, Files.readString(Path.of("stubs/gateway/inventory.xml"))
                .replace("<group id=\"1\"", "<device id=\"14\" address16=\"0x100e\" address64=\"0x00158d000000000e\">"
                        + "<application endpoint=\"1\" profile=\"0x0104\" type=\"0x0100\"><input cluster=\"0x0006\"/>"
                        + "</application></device><group id=\"1\""));
        // Port 0 picks a free port, and the gateway's PIN here is 1234.
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", inventory);
        gateway.start();
        try {
            // The alarm panel armed away (state 3) at the gateway.
            gateway.alarm.setDelays(0, 0);
            gateway.alarm.arm(3);
            RecallScenesTest.logOn(gateway);
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            TextView devices = main.findViewById(R.id.btn_building_control).findViewById(R.id.numeric_indicator);
            TextView unconfigured = main.findViewById(R.id.btn_configure).findViewById(R.id.numeric_indicator);
            TextView unread = main.findViewById(R.id.btn_messages_indicator);
            View alarm = main.findViewById(R.id.btn_alarm_status_icon);
            // The alarm state comes from the gateway on another thread. Its icon becoming visible
            // shows that the dashboard has its data, so the badges are read after it.
            await(() -> alarm.getVisibility() == View.VISIBLE);
            // Switched on: the dimmable light and the metering plug.
            assertEquals(View.VISIBLE, devices.getVisibility());
            assertEquals("2", devices.getText().toString());
            assertEquals(View.VISIBLE, unconfigured.getVisibility());
            assertEquals("1", unconfigured.getText().toString());
            // The unread marker is INVISIBLE rather than GONE, so it keeps its space while hidden.
            assertEquals(View.INVISIBLE, unread.getVisibility());
            assertEquals(3, main.alarmState);
            assertTrue(main.alarmActive);

            // Building control: the inventory's rooms, each with its devices switched on; a room's devices.
            main.findViewById(R.id.btn_building_control).performClick();
            SingleBuildingControl building = Robolectric.buildActivity(SingleBuildingControl.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ListView rooms = building.findViewById(R.id.listRooms);
            // The room list fills asynchronously, so the test waits for four rows before reading
            // them.
            await(() -> rooms.getChildCount() == 4);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                TextView indicator = rooms.getChildAt(i).findViewById(R.id.list_item_indicator);
                shown.add(((TextView) rooms.getChildAt(i).findViewById(R.id.list_item_header)).getText() + " "
                        + (indicator.getVisibility() == View.VISIBLE ? indicator.getText() : "-"));
            }
            assertEquals(List.of("Living room -", "Kitchen 2", "Bedroom -", "Hallway -"), shown);
            // Position 1 with id 1 is the second row, Kitchen, and its devices fill listDevices.
            rooms.performItemClick(rooms.getChildAt(1), 1, 1);
            ListView devicesList = building.findViewById(R.id.listDevices);
            await(() -> devicesList.getChildCount() > 0);
            shown.clear();
            for (int i = 0; i < devicesList.getChildCount(); i++)
                shown.add(((TextView) devicesList.getChildAt(i).findViewById(R.id.name)).getText().toString());
            assertEquals(List.of("Kitchen light (Kitchen)", "Coffee machine (Kitchen)"), shown);
        } finally {
            gateway.stop();
        }
    }
}
