package de.brileno.smarthome.alarm;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cluster.IasAlarmController;
import com.slv.smarthome.R;

import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.Main;
import de.brileno.smarthome.activities.RecallScenesTest;
import gatewaystub.GatewayStandIn;
import java.lang.reflect.Field;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The alarm screen from Main's alarm button, logged on to the stand-in gateway: the bottom sheet
 * arms and disarms the stand-in's IAS ACE panel, and the screen shows its state and countdown; a
 * code that is not a keypad PIN is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class AlarmTest {
    private GatewayStandIn gateway;
    private AlarmActivity screen;
    /**
     * Kept after the alarm screen opens because its alarmPresenter is one of the two controllers
     * checked for the alarm sound.
     */
    private Main main;

    @Before
    public void openAlarmScreen() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        // Delays are set before start. With 3 the arming countdown lasts long enough for
        // armAwayCountsDownAndDisarm to see it shown.
        gateway.alarm.setDelays(3, 3);
        gateway.start();
        RecallScenesTest.logOn(gateway);
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The alarm button is clicked only after Main's alarmActive flag turns true.
        await(() -> main.alarmActive ? 1 : null);
        main.findViewById(R.id.btn_alarm).performClick();
        // Robolectric does not launch the next activity itself. The intent is taken from Main's
        // shadow and passed to buildActivity, so the screen receives the same extras.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(AlarmActivity.class, opened).setup().get();
        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_disarmed_headline)) ? 1 : null);
        // Its list: the alarm system's devices (the front door, the keypad).
        assertEquals(2, ((ListView) screen.findViewById(R.id.listview_main_alarm_devices)).getAdapter().getCount());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void armAwayCountsDownAndDisarm() throws Exception {
        // The device row is clicked first; the activate entry is looked up only after that click.
        screen.findViewById(R.id.list_item_alarm_device).performClick();
        screen.findViewById(R.id.listentry_alarm_activate).performClick();
        // State 10 goes with the arming-away headline awaited next, while the countdown runs;
        // armed away then shows as state 3.
        await(() -> gateway.alarm.getState() == 10 ? 1 : null);
        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_arming_away_headline)) ? 1 : null);
        TextView countdown = screen.findViewById(R.id.listentry_alarm_indicator);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // With the 3-second delay the countdown reads minutes:seconds from 0:03 down to 0:01, with
        // a trailing space. The text doubles as the failure message, so the value actually seen
        // gets printed.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("0:0[1-3] "));

        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_armed_away_headline)) ? 1 : null);
        assertEquals(3, gateway.alarm.getState());
        // Once armed, the countdown is hidden but keeps its layout space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, countdown.getVisibility());

        screen.findViewById(R.id.listentry_alarm_deactivate).performClick();
        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_disarmed_headline)) ? 1 : null);
        assertEquals(0, gateway.alarm.getState());
    }

    @Test
    public void zoneAlarmWithNoEntryDelaySounds() throws Exception {
        // A zone without entry delay: armed away (0 s left), then in alarm at once (0 s left).
        gateway.alarm.setDelays(1, 0);
        screen.findViewById(R.id.list_item_alarm_device).performClick();
        screen.findViewById(R.id.listentry_alarm_activate).performClick();
        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_armed_away_headline)) ? 1 : null);
        // A second later (the controller plays at most one sound per 800 ms) the door opens.
        Thread.sleep(1000);

        gateway.alarm.zoneAlarm();
        await(() -> text(R.id.list_item_alarm_device_header).equals(screen.getString(R.string.alarm_in_alarm_headline)) ? 1 : null);
        // Main's and the screen's controllers share the sound throttle: one of them plays it.
        assertTrue(alarmPlayed(main.alarmPresenter) || alarmPlayed(screen.controller));
    }

    /**
     * Reads the controller's private soundPool by reflection and asks its Robolectric shadow
     * whether the alarm sound was played. The string must match the field's name in
     * IasAlarmController.
     */
    private static boolean alarmPlayed(IasAlarmController controller) throws ReflectiveOperationException {
        Field field = IasAlarmController.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(controller)).wasResourcePlayed(R.raw.ias_alarm);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        screen.controller.sendCommand((byte) 3, "1111", (byte) -1);
        // The panel status asked for next comes back after the refusal.
        screen.header.setText("");
        screen.controller.sendReset();
        await(() -> text(R.id.list_item_alarm_device_header).isEmpty() ? null : 1);
        assertEquals(0, gateway.alarm.getState());

        // The same command with 2580 reaches state 10, the state the arming click also produces.
        screen.controller.sendCommand((byte) 3, "2580", (byte) -1);
        await(() -> gateway.alarm.getState() == 10 ? 1 : null);
    }

    private String text(int id) {
        // Looks the id up inside the list_item_alarm_device row, where the headline text lives.
        return ((TextView) screen.findViewById(R.id.list_item_alarm_device).findViewById(id)).getText().toString();
    }
}
