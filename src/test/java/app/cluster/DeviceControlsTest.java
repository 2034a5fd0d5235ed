package app.cluster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.brileno.smarthome.activities.AddGatewayTest.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.device2.ServiceLocator;
import de.brileno.smarthome.activities.RecallScenesTest;
import app.inventory2.NetworkModel;
import app.util.MathUtils;
import com.slv.smarthome.R;
import de.brileno.rangeslider.RangeSlider;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.SingleBuildingControl;
import de.brileno.smarthome.gutil.OverflowLayout;
import de.brileno.smarthome.widgets.ToggleButton;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sync.SyncRequester;

/**
 * The device rows as the building screen shows a room (the logged-on inventory's endpoints in a
 * list of DeviceEntryAdapter rows with each ControlItem's views), against the stand-in gateway: a
 * tap or drag sends the command, the stand-in changes its state and reports it, and the row shows
 * the reported value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class DeviceControlsTest {
    private GatewayStandIn gateway;
    private SingleBuildingControl screen;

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
    public void tapsChangeTheGatewayAndRowsShowItsReports() throws Exception {
        // Logon comes first: row reads the rooms from the inventory model fetched here.
        RecallScenesTest.logOn(gateway);
        NetworkModel model = ServiceLocator.getInventoryManager().getValidInventory();
        screen = Robolectric.buildActivity(SingleBuildingControl.class).setup().get();

        // Living room: ceiling light (device 2) toggled on.
        View light = row(model, 1, 0);
        ToggleButton toggle = (ToggleButton) ((OverflowLayout) light.findViewById(R.id.entries)).getChildAt(0);
        toggle.performClick();
        await(() -> toggle.isChecked());
        assertEquals(1, gateway.getAttributeBytes(2, 1, 6, 0)[0]);

        // Living room, pulled to refresh: the room's values come in, so the fan (device 7) knows
        // its mode and a tap writes the next one.
        sync(model, 1);
        byte fanMode = gateway.getAttributeBytes(7, 1, 0x202, 0)[0];
        ((OverflowLayout) row(model, 1, 2).findViewById(R.id.entries)).getChildAt(0).performClick();
        await(() -> gateway.getAttributeBytes(7, 1, 0x202, 0)[0] != fanMode);

        // The colour lamp (device 4): a preset colour moves the lamp's x/y.
        byte[] x = gateway.getAttributeBytes(4, 1, 0x300, 3);
        ((ViewGroup) row(model, 1, 1).findViewById(R.id.colors)).getChildAt(1).performClick();
        await(() -> !Arrays.equals(x, gateway.getAttributeBytes(4, 1, 0x300, 3)));

        // Kitchen: the dimmable light (device 3) a step up; the row shows the reported level.
        View kitchen = row(model, 2, 0);
        byte level = gateway.getAttributeBytes(3, 1, 8, 0)[0];
        kitchen.findViewById(R.id.btnUp).performClick();
        await(() -> gateway.getAttributeBytes(3, 1, 8, 0)[0] != level);
        TextView brightness = kitchen.findViewById(R.id.brightness);
        // The text reads "?%" until a level has been reported for the row.
        await(() -> !brightness.getText().toString().equals("?%"));
        // Its slider (the level text opens it) spans the level 0..254: the reported level sets
        // the thumb, the right end sends 254 (100 %), the middle about 127.
        brightness.performClick();
        SeekBar bar = kitchen.findViewById(R.id.seekbar);
        // Compares unsigned: a stored byte of -2 is level 254, which must match the slider's
        // progress. The width check waits for layout, since the drag positions come from it.
        await(() -> bar.getWidth() > 0 && bar.getProgress() == (gateway.getAttributeBytes(3, 1, 8, 0)[0] & 0xff));
        assertEquals(254, bar.getMax());
        // An x at the full width lands at the right end of the track, which maps to 254 and shows
        // as 100%.
        drag(bar, bar.getWidth());
        await(() -> (gateway.getAttributeBytes(3, 1, 8, 0)[0] & 0xff) == 254 && brightness.getText().toString().equals("100%"));
        // Runs the main-looper tasks due within the next 400 ms, so work posted with a delay after
        // the first drag is done before the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The middle of the track between the paddings: with width 1000 and paddings of 20, x is
        // 20 + 960 / 2 = 500, about level 127. The wait allows 1 either way for rounding.
        drag(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2);
        await(() -> Math.abs((gateway.getAttributeBytes(3, 1, 8, 0)[0] & 0xff) - 127) <= 1);

        // Bedroom: the shade (device 5) moved down, its lift shows the reported 100 %.
        View shade = row(model, 3, 0);
        shade.findViewById(R.id.btnDown).performClick();
        await(() -> gateway.getAttributeBytes(5, 1, 0x102, 8)[0] == 100);
        await(() -> "100%".equals(((TextView) shade.findViewById(R.id.text)).getText().toString()));

        // The thermostat (device 6), its room refreshed: the heating set-point's thumb dragged.
        sync(model, 3);
        byte[] heat = gateway.getAttributeBytes(6, 1, 0x201, 0x12);
        View thermostat = row(model, 3, 1);
        ((View) thermostat.findViewById(R.id.temperature).getParent()).performClick();
        // The tap above makes the range slider appear in the row, found depth first; the wait
        // holds until it has a width.
        RangeSlider slider = findSlider((ViewGroup) thermostat);
        await(() -> slider.getWidth() > 0);
        // One draw onto an off-screen bitmap, as a frame on screen would do, before the thumb's
        // pixel position is read.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        // The down event lands on the lower thumb: its value's pixel offset plus the left padding
        // plus half the thumb's width, converted from dp.
        int from = slider.valueToPixel(slider.lowerThumb.value) + slider.getPaddingLeft()
                + MathUtils.dpToPx(slider.lowerThumb.halfWidth);
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        // A 20-pixel move to the right, then release. The set-point bytes must end up different
        // from the copy taken before.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, from + 20, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, from + 20, 10, 0));
        await(() -> !Arrays.equals(heat, gateway.getAttributeBytes(6, 1, 0x201, 0x12)));
    }

    /** A tap on a slider at x: the thumb jumps there, as a short drag does. */
    private static void drag(SeekBar bar, int x) {
        // Down and up at the same x with no move between; event times 0 and 1 keep the two in
        // order.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Pull-to-refresh of a room: its values are reported again. */
    private static void sync(NetworkModel model, int location) throws InterruptedException {
        AtomicBoolean synced = new AtomicBoolean();
        SyncRequester sync = new SyncRequester();
        // The listener gets a boolean, and only true ends the wait, so a sync reported as failed
        // leaves the test waiting.
        sync.setListener(synced::set);
        sync.requestSync(model.getGroup((short) location));
        await(synced::get);
    }

    /**
     * Depth first: returns the first RangeSlider under group in child order, or null if there is
     * none.
     */
    private static RangeSlider findSlider(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof RangeSlider) return (RangeSlider) v;
            if (v instanceof ViewGroup && findSlider((ViewGroup) v) != null) return findSlider((ViewGroup) v);
        }
        return null;
    }

    /** The row of one endpoint of a room, as the building screen shows it once the room is picked. */
    private View row(NetworkModel model, int location, int index) throws InterruptedException {
        ListView rooms = screen.findViewById(R.id.listRooms);
        ListView devices = screen.findViewById(R.id.listDevices);
        // Waits until every group has a row; getChildCount counts only the row views that exist,
        // so all rooms must fit on screen.
        await(() -> rooms.getChildCount() == model.getGroups().size());
        // location is a group id, turned into a list position by that group's place in getGroups.
        int position = model.getGroups().indexOf(model.getGroup((short) location));
        rooms.performItemClick(rooms.getChildAt(position), position, position);
        await(() -> devices.getChildCount() > index);
        return devices.getChildAt(index);
    }
}
