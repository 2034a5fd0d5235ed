package de.brileno.smarthome.app.configuration.schedule;

import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.configuration.BaseConfigurationFragment;
import app.databinding.ActionListItemBinding;
import app.device2.ServiceLocator;
import app.devicelist.DeviceListAdapter;
import app.model.ListItem;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.MainActivity;
import de.brileno.smarthome.app.configuration.ConfigurationListFragment;
import gatewaystub.GatewayStandIn;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import viewmodel.SessionViewModel;

/**
 * MainActivity's schedule screens, entered through its menu's schedules row, on the stand-in
 * gateway: a day/time schedule created, its time and a weekday set, a scene added and the schedule
 * disabled; each save lands in the gateway's inventory, and the list shows the next trigger of that
 * time on that weekday; a sunset and a sunrise schedule, one with an offset, created in one session
 * and saved together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ScheduleConfigurationTest {
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private GatewayStandIn gateway;

    @Test
    public void dayTimeScheduleTimedOnAWeekdayWithASceneThenDisabled() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.System.TIME_12_24, "24");

            // New day/time schedule: fab, first kind, name
            ScheduleConfigurationListFragment list = editSchedules();
            create(list, 0, "Wake up");
            save(e -> e.getAttribute("time").equals("0") && e.getAttribute("recurring").equals("1"));

            // Its time: 07:30
            click(await(() -> row(list, "Wake up")).layoutAction);
            ScheduleConfigurationDetailsFragment details = screen(ScheduleConfigurationDetailsFragment.class);
            edit();
            click(await(() -> row(details, 4098)).layoutAction);
            TimePickerDialog picker = (TimePickerDialog) latestDialog();
            picker.updateTime(7, 30);
            click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
            save(e -> e.getAttribute("time").equals("27000"));

            // Its weekday: the one three days from now (fab → weekdays)
            Calendar next = Calendar.getInstance();
            next.add(Calendar.DAY_OF_MONTH, 3);
            next.set(Calendar.HOUR_OF_DAY, 7);
            next.set(Calendar.MINUTE, 30);
            int day = next.get(Calendar.DAY_OF_WEEK) - 1;
            edit();
            details.getMViewBinding().fab.performClick();
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
            ScheduleConfigurationWeekdaysFragment weekdays = screen(ScheduleConfigurationWeekdaysFragment.class);
            click(await(() -> row(weekdays, 1 << day)).checkBox);
            save(e -> e.getElementsByTagName("weekdays").getLength() == 1
                    && e.getElementsByTagName("weekdays").item(0).getTextContent().equals(String.valueOf(day)));

            // A scene: actions row → fab → pick "Evening" → save
            ScheduleConfigurationDetailsFragment back = screen(ScheduleConfigurationDetailsFragment.class);
            edit();
            click(await(() -> row(back, 0)).layoutAction);
            ScheduleConfigurationActionsFragment actions = screen(ScheduleConfigurationActionsFragment.class);
            actions.getMViewBinding().fab.performClick();
            ScheduleConfigurationAddActionsFragment add = screen(ScheduleConfigurationAddActionsFragment.class);
            click(await(() -> row(add, 1)).layoutAction);
            add.getActionMode().getMenu().performIdentifierAction(R.id.configuration_action_mode_save_item, 0);
            screen(ScheduleConfigurationActionsFragment.class);
            save(e -> e.getElementsByTagName("scene").getLength() == 1);

            // The list shows the next trigger: 07:30 on that weekday
            activity.onBackPressed();
            screen(ScheduleConfigurationDetailsFragment.class);
            activity.onBackPressed();
            ScheduleConfigurationListFragment shown = screen(ScheduleConfigurationListFragment.class);
            String expected = "(" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(next.getTime()) + ", "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(next.getTime()) + ")";
            await(() -> {
                ActionListItemBinding row = row(shown, "Wake up");
                return row != null && expected.equals(row.titleView.getText().toString()) ? 1 : null;
            });

            // Disabled from the list (its check box, save)
            ActionListItemBinding wakeUp = row(shown, "Wake up");
            assertEquals(View.VISIBLE, wakeUp.checkBox.getVisibility());
            assertTrue(wakeUp.checkBox.isChecked());
            click(wakeUp.checkBox);
            shadowOf(activity).clickMenuItem(R.id.configuration_menu_save_item);
            await(() -> "0".equals(schedule(gateway, "Wake up").getAttribute("enabled")) ? 1 : null);
            assertEquals("1", schedule(gateway, "Evening lights").getAttribute("enabled"));
        } finally {
            gateway.stop();
        }
    }

    /**
     * "At sunset" then "At sunrise" in one session, the sunrise with an offset (its details: fab →
     * offset → +30 min): the screen stays in edit mode and the gateway gets neither until Save.
     */
    @Test
    public void sunsetAndSunriseSchedulesInOneSessionLandOnSave() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            ScheduleConfigurationListFragment list = editSchedules();
            create(list, 4, "Porch glow");
            create(list, 3, "Dawn");
            click(row(list, "Dawn").layoutAction);
            ScheduleConfigurationDetailsFragment details = screen(ScheduleConfigurationDetailsFragment.class);
            details.getMViewBinding().fab.performClick();
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, 3, 3);
            AlertDialog offset = (AlertDialog) latestDialog();
            NumberPicker picker = find(offset.getWindow().getDecorView(), NumberPicker.class);
            picker.setValue(6);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 4, 6);
            click(offset.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(editMode());
            assertNull(schedule(gateway, "Porch glow"));
            assertNull(schedule(gateway, "Dawn"));

            shadowOf(activity).clickMenuItem(R.id.configuration_menu_save_item);
            await(() -> schedule(gateway, "Dawn") != null && !editMode()
                    && ServiceLocator.getEditorBackend().sessions.isEmpty() ? 1 : null);
            assertEquals("sunset", schedule(gateway, "Porch glow").getAttribute("event"));
            assertEquals("sunrise", schedule(gateway, "Dawn").getAttribute("event"));
            assertEquals("1800", schedule(gateway, "Dawn").getAttribute("offset"));
        } finally {
            gateway.stop();
        }
    }

    /**
     * West of UTC the date picker's day (its selection is UTC midnight) is the begin's day: begin
     * set to that day at 07:30 reaches the gateway as 07:30 local time of that day. The time dialog
     * comes back when the activity is restored after the process was killed.
     */
    @Test
    public void beginDatePickedWestOfUtcIsStoredOnThatDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.System.TIME_12_24, "24");
            ScheduleConfigurationListFragment list = editSchedules();
            create(list, 0, "Wake up");
            click(row(list, "Wake up").layoutAction);
            ScheduleConfigurationDetailsFragment details = screen(ScheduleConfigurationDetailsFragment.class);
            details.getMViewBinding().fab.performClick();
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, 2, 2);
            MaterialDatePicker<?> dates = await(() -> details.getChildFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof MaterialDatePicker).map(f -> (MaterialDatePicker<?>) f).findFirst().orElse(null));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            long day = (Long) dates.getSelection();
            click(dates.requireDialog().findViewById(com.google.android.material.R.id.confirm_button));
            TimePickerDialog time = (TimePickerDialog) latestDialog();
            // The process killed with the time dialog open: the activity restored from its state
            // holds the dialog again.
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            assertNotNull(Robolectric.buildActivity(MainActivity.class).setup(state).get()
                    .getSupportFragmentManager().findFragmentByTag("timePickerFragment"));
            time.updateTime(7, 30);
            click(time.getButton(DialogInterface.BUTTON_POSITIVE));

            long begin = Instant.ofEpochMilli(day).atZone(ZoneOffset.UTC).toLocalDate().atTime(7, 30)
                    .atZone(ZoneId.of("America/New_York")).toEpochSecond();
            save(e -> e.getAttribute("begin").equals(String.valueOf(begin)));
        } finally {
            gateway.stop();
            TimeZone.setDefault(zone);
        }
    }

    /** Logged on to the stand-in: MainActivity's menu, its "Scheduled actions" row, then Edit. */
    private ScheduleConfigurationListFragment editSchedules() throws Exception {
        logOn(gateway);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ConfigurationListFragment menu = screen(ConfigurationListFragment.class);
        click(await(() -> row(menu, "Scheduled actions")).layoutAction);
        ScheduleConfigurationListFragment list = screen(ScheduleConfigurationListFragment.class);
        await(() -> row(list, "Evening lights"));
        edit();
        return list;
    }

    /** The fab, a kind (its row: 0 day/time … 3 sunrise, 4 sunset) and a name: a new schedule in the session. */
    private void create(ScheduleConfigurationListFragment list, int kind, String name) throws InterruptedException {
        list.getMViewBinding().fab.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, kind, kind);
        AlertDialog dialog = (AlertDialog) latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> row(list, name));
    }

    /** Lets the app's clock and the network run until result gives non-null (the editor's timers need the clock). */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        return result.get();
    }

    private <T extends Fragment> T screen(Class<T> type) throws InterruptedException {
        return await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                    .getChildFragmentManager().getPrimaryNavigationFragment();
            return type.isInstance(f) && f.isResumed() ? type.cast(f) : null;
        });
    }

    private boolean editMode() {
        return new ViewModelProvider(activity).get(SessionViewModel.class).getStatusData().getValue().isEditMode();
    }

    /** The edit item: the screen's session opens under the gateway's lock. */
    private void edit() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.configuration_menu_edit_item);
        await(() -> editMode() ? 1 : null);
    }

    /** The save item: the gateway's inventory then holds "Wake up" as the check wants it, and the app has reloaded it. */
    private void save(Predicate<Element> check) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.configuration_menu_save_item);
        await(() -> {
            Element e = schedule(gateway, "Wake up");
            return e != null && check.test(e) && !editMode() && ServiceLocator.getEditorBackend().sessions.isEmpty()
                    && !ServiceLocator.getInventoryManager().fetchPending
                    && ServiceLocator.getInventoryManager().inventorySerial == gateway.getInventorySerial() ? 1 : null;
        });
    }

    private static Dialog latestDialog() throws InterruptedException {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row binding of the screen's list whose item has that title (String) or id (Integer), or null. */
    private static ActionListItemBinding row(BaseConfigurationFragment<?, ?> screen, Object key) {
        RecyclerView rv = find(screen.getMViewBinding().getRoot(), RecyclerView.class);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ListItem item = (ListItem) rv.getChildAt(i).getTag();
            if (key.equals(item.getMTitle()) || key.equals(item.getId()))
                return (ActionListItemBinding) ((DeviceListAdapter.DeviceViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).getBinding();
        }
        return null;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The schedule element of the gateway's inventory with that description, or null. */
    private static Element schedule(GatewayStandIn gateway, String description) {
        NodeList all;
        try {
            all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(gateway.getInventoryXml().getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("schedule");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < all.getLength(); i++)
            if (description.equals(((Element) all.item(i)).getAttribute("description"))) return (Element) all.item(i);
        return null;
    }
}
