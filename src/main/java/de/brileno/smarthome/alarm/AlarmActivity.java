/*
 * Shows the alarm system's current state and lets the user arm it in one of three ways or disarm
 * it. onCreate wires the status row and a hidden bottom sheet of four actions, builds an
 * IasAlarmController for the inventory's alarm application, and fills a list of related devices.
 * Tapping the status row expands the sheet, and each action sends a one-byte command through the
 * controller and hides the sheet again. The controller reports back through onControllerUpdate,
 * which redraws the status row and a countdown badge. The DialogHost receiver is attached only
 * between onResume and onPause.
 */
package de.brileno.smarthome.alarm;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.inventory.BaseActivity;

import app.cluster.AlarmStatus;
import app.cluster.DialogHost;
import app.cluster.IasAlarmController;

import app.device.AttributeReportHandler;

import events.Device;

import app.device2.IconMapper;
import app.device2.ServiceLocator;

import app.inventory2.Inventory;

import app.ui.adapters.DeviceEntryAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.slv.smarthome.R;

import java.util.LinkedList;
import java.util.List;

public class AlarmActivity extends BaseActivity {
    /**
     * Intent extra holding an initial state byte; its value is "AlarmActivity_Extra". A caller
     * passes it so the status row shows that state before the controller reports.
     */
    public static final String EXTRA_KEY = de.brileno.smarthome.alarm.AlarmActivity.class.getSimpleName() + "_Extra";

    /**
     * Attached in onResume, detached in onPause, and handed to the device list adapter in
     * loadDevices.
     */
    public final DialogHost receiver = new DialogHost();

    public ImageView icon;
    public TextView header;
    public TextView description;

    /**
     * Countdown badge on the status row; hidden except in the states handled in
     * onControllerUpdate.
     */
    public TextView indicator;
    /**
     * Background of the indicator, recoloured in place with setColor so the shape set in the
     * layout is kept.
     */
    public GradientDrawable indicatorBackground;

    private void onArmAwayClicked(View v) {
        // The four sheet actions differ only in the byte they send: 3 here, 2 for night, 1 for day
        // and 0 for disarm.
        sendCommand((byte) 3);
        hideSheet();
    }

    private void onArmNightClicked(View v) {
        hideSheet();
        sendCommand((byte) 2);
    }

    private void onArmDayClicked(View v) {
        sendCommand((byte) 1);
        hideSheet();
    }

    private void onDisarmClicked(View v) {
        sendCommand((byte) 0);
        hideSheet();
    }

    private void onDeviceItemClicked(View v) {
        expandSheet();
    }

    public final void sendCommand(byte cmd) {
        // Uses controller from initController. It stays null when no inventory or no matching
        // application was found, and then nothing is sent.
        if (controller == null) return;
        // The empty string and -1 are the same for every action; only cmd varies.
        controller.sendCommand(cmd, "", (byte) -1);
    }

    /**
     * Null until initController finds the alarm application. sendCommand and onDestroy check for
     * null, while onControllerUpdate does not, because only the controller's own callback calls
     * it.
     */
    public IasAlarmController controller;

    public final void initController() {
        Inventory project = ServiceLocator.getInventoryManager().getCurrentInventory();
        if (project == null) return;

        // Looks the application up by the first ZigBee network's 64-bit address and the byte 16,
        // so the inventory must hold at least one network or get(0) throws.
        Inventory.Application2 application = project.findApplicationByAddress(project.zigbeeNetworks.get(0).address64, (byte) 16);
        if (application == null) return;

        // The callback writes to icon, header, description and indicator, so this must run after
        // onCreate has bound those views.
        controller = new IasAlarmController(getApplicationContext(), application, (state, countdown, flags, changeReason) -> onControllerUpdate(state, countdown, flags, changeReason));
        // Sent only after the callback is in place, so any reply reaches onControllerUpdate.
        controller.sendReset();
    }

    public final void showState(byte state) {
        // statusForState maps the state byte to an icon resource, a headline and a description.
        // onCreate passes -1 when no state is known yet.
        AlarmStatus status = IasAlarmController.statusForState(state);

        Drawable iconResource = ContextCompat.getDrawable(this, status.icon);
        // A null drawable leaves the previous icon in place while the texts still update.
        if (iconResource != null) this.icon.setImageDrawable(iconResource);
        this.header.setText(status.headline);
        this.description.setText(status.description);
    }

    public BottomSheetBehavior bottomSheetBehavior;

    public final void hideSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public final void setupBottomSheet() {
        // The sheet starts hidden and hideable, so it only becomes visible through expandSheet
        // after a tap on the status row.
        int defaultState = BottomSheetBehavior.STATE_HIDDEN;

        LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_sheet);
        bottomSheetBehavior= BottomSheetBehavior.from(layout);
        bottomSheetBehavior.setState(defaultState);
        bottomSheetBehavior.setHideable(true);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // do nothing
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });

        // connect the show/hide action elements
        View items;

        // Each of the four entries reuses the list_item_alarm_device layout, so the same three
        // child ids are looked up inside each entry. The icon index 1 to 4 does not match the
        // command byte that the click sends; for example, arm away uses icon 1 but sends 3.
        items = layout.findViewById(R.id.listentry_alarm_activate);
        {
            ImageView icon = (ImageView) items.findViewById(R.id.list_item_alarm_device_icon);
            TextView header = (TextView) items.findViewById(R.id.list_item_alarm_device_header);
            TextView description = (TextView) items.findViewById(R.id.list_item_alarm_device_description);
            icon.setImageResource(IconMapper.alarmIconFor(1));
            header.setText(R.string.alarm_arm_away_headline);
            description.setText(R.string.alarm_arm_away_description);
            items.setOnClickListener(v -> onArmAwayClicked(v));
        }

        items = layout.findViewById(R.id.listentry_alarm_activate_night);
        {
            ImageView icon = (ImageView) items.findViewById(R.id.list_item_alarm_device_icon);
            TextView header = (TextView) items.findViewById(R.id.list_item_alarm_device_header);
            TextView description = (TextView) items.findViewById(R.id.list_item_alarm_device_description);
            icon.setImageResource(IconMapper.alarmIconFor(2));
            header.setText(R.string.alarm_arm_night_headline);
            description.setText(R.string.alarm_arm_night_description);
            items.setOnClickListener(v -> onArmNightClicked(v));
        }

        items = layout.findViewById(R.id.listentry_alarm_activate_day);
        {
            ImageView icon = (ImageView) items.findViewById(R.id.list_item_alarm_device_icon);
            TextView header = (TextView) items.findViewById(R.id.list_item_alarm_device_header);
            TextView description = (TextView) items.findViewById(R.id.list_item_alarm_device_description);
            icon.setImageResource(IconMapper.alarmIconFor(3));
            header.setText(R.string.alarm_arm_day_headline);
            description.setText(R.string.alarm_arm_day_description);
            items.setOnClickListener(v -> onArmDayClicked(v));
        }

        items = layout.findViewById(R.id.listentry_alarm_deactivate);
        {
            ImageView icon = (ImageView) items.findViewById(R.id.list_item_alarm_device_icon);
            TextView header = (TextView) items.findViewById(R.id.list_item_alarm_device_header);
            TextView description = (TextView) items.findViewById(R.id.list_item_alarm_device_description);
            icon.setImageResource(IconMapper.alarmIconFor(4));
            header.setText(R.string.alarm_disarm_headline);
            description.setText(R.string.alarm_disarm_description);
            items.setOnClickListener(v -> onDisarmClicked(v));
        }
    }

    /**
     * State 4 or 5 shows the countdown on the alarm colour, state 8, 9 or 10 shows it on the
     * counter colour, and any other state hides the badge. For example, state 9 with countdown 30
     * shows formatTime(30) on the counter colour. flags and changeReason are not used here.
     */
    public final void onControllerUpdate(byte state, byte countdown, byte flags, byte changeReason) {
        showState(state);

        switch (state) {
            case 4:
            case 5:
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(controller.formatTime(countdown));
                indicatorBackground.setColor(ContextCompat.getColor(this, R.color.alarm));
                break;
            case 8:
            case 9:
            case 10:
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(controller.formatTime(countdown));
                indicatorBackground.setColor(ContextCompat.getColor(this, R.color.button_indicator_alarm_counter));
                break;
            default:
                indicator.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public final void expandSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public final void loadDevices() {
        Inventory project = null;
        // networkModel comes from BaseActivity. When it or its project is null, the method returns
        // and the list keeps its current adapter, which is why loadData calls it again.
        if (networkModel != null) project = networkModel.getProject();
        if (project == null) return;

        AttributeReportHandler attributeReportHandler = ServiceLocator.getAttributeReportHandler();
        // Every Device gets this Handler, which is bound to the looper of the calling thread.
        Handler handler = new Handler();

        List<Device> devices = new LinkedList<>();
        for (Inventory.Device d : project.devices)
            for (Inventory.Application2 a : d.applications) {
                // skip applications with no entries that also lack the IAS Zone cluster (0x0500)
                if (a.data.getActions().size() <= 0 && a.inputClusters.get((short) 1280) == null) {
                    continue;
                }

                Device device = new Device(handler, a, attributeReportHandler);
                devices.add(device);
            }

        // The list is display-only: there is no overflow menu, no interaction, and short names are
        // used.
        DeviceEntryAdapter adapter = new DeviceEntryAdapter(this, devices, null, receiver);
        adapter.setOverflowVisible(false);
        adapter.setInteractive(false);
        adapter.setShortNames(true);

        ListView listView = (ListView) findViewById(R.id.listview_main_alarm_devices);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentLayout(R.layout.activity_alarm_main);
        this.setTitle(R.string.configuration_alarm_system);

        View item = findViewById(R.id.list_item_alarm_device);
        item.setOnClickListener(v -> onDeviceItemClicked(v));

        // Bound before setupBottomSheet and initController, because showState and the controller
        // callback write to these fields.
        icon = (ImageView) item.findViewById(R.id.list_item_alarm_device_icon);
        header = (TextView) item.findViewById(R.id.list_item_alarm_device_header);
        description = (TextView) item.findViewById(R.id.list_item_alarm_device_description);

        indicator = (TextView) item.findViewById(R.id.listentry_alarm_indicator);
        indicator.setVisibility(View.INVISIBLE);
        // The cast requires the layout to give the indicator a GradientDrawable background; any
        // other background throws ClassCastException.
        indicatorBackground = (GradientDrawable) indicator.getBackground();

        setupBottomSheet();
        initController();
        loadDevices();

        // getByteExtra also defaults to -1, so without a usable extra both branches show state -1.
        if (getIntent().hasExtra(EXTRA_KEY)) {
            showState(getIntent().getByteExtra(EXTRA_KEY, (byte) -1));
        } else {
            showState((byte) -1);
        }
    }

    @Override
    public void loadData() {
        // networkModel arrives after onCreate (in onResume), so the list is filled here.
        loadDevices();
    }

    @Override
    public void onDestroy() {
        // Drops the controller's subscription and sound pool, as Main does with its presenter.
        if (controller != null) controller.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Detached before super.onPause and attached after super.onResume, so the receiver is
        // active only while the activity is resumed.
        receiver.detach(this);
        super.onPause();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver.attach(this);
    }
}
