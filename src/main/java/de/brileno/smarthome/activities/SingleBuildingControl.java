/*
 * Shows a building's rooms and, for the room picked, its devices, either side by side or one list
 * at a time depending on a boolean resource. Screen selection, the open device, the dialog host
 * and the sync requester live in ControlState, which is handed out by retainState and picked up
 * again in onCreate, so they outlive the activity instance. onResume attaches the current activity
 * to that state and onPause detaches it, so sync callbacks only reach an activity that is
 * attached. Tapping a device stores it in the state and opens ExtendedClusterDialog, which reads
 * it back through the ClusterHost methods implemented here.
 */
package de.brileno.smarthome.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapters.DeviceEntryAdapter;
import app.ui.adapters.HeaderAdapter;
import androidx.appcompat.app.ActionBar;
import app.cluster.ControlItem;
import app.cluster.DataProvider;
import app.cluster.DialogHost;
import app.inventory.BaseActivity;
import events.Device;
import events.EventListener;
import events.Subscriber;
import app.inventory2.InventoryLocation;
import app.inventory2.NetworkModel;
import sync.SyncRequester;
import util.Preconditions;

import com.slv.smarthome.R;

import java.util.List;

public class SingleBuildingControl extends BaseActivity implements ExtendedClusterDialog.ClusterHost, DataProvider {
    /**
     * Whether rooms and devices are shown side by side
     */
    private boolean doubleColumn;

    private ViewGroup roomsLayout;
    private ListView roomList;
    private RoomAdapter roomAdapter;

    private ActionBar actionBar;
    private ListView deviceList;
    private DeviceEntryAdapter deviceAdapter;

    private SwipeRefreshLayout swipeRefresh;

    private ControlState state;

    /**
     * Redraws the room list, e.g. device counts, on each dispatcher event; subscribed in
     * onModelReady and onResume, unsubscribed in onPause and onModelReleased.
     */
    private final Subscriber stateListener = new Subscriber() {
        @Override
        public void onEvent(EventListener sender) {
            roomAdapter.notifyDataSetChanged();
        }
    };

    private final DeviceEntryAdapter.EntryClickListener deviceListener = new DeviceEntryAdapter.EntryClickListener() {
        @Override
        public void onEntryClick(DeviceEntryAdapter adapter, Device device) {
            showExtendedDialog(device);
        }
    };

    private class RoomAdapter extends HeaderAdapter<InventoryLocation> {

        public RoomAdapter(Context context) {
            super(context);
        }

        @Override
        public void initHolder(ViewGroup parent, ViewHolder holder) {
            holder.dragHandle.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.indicator.setBackgroundResource(R.drawable.indicator_green);
        }

        @Override
        public void bindView(int position, InventoryLocation item, ViewHolder holder) {
            holder.header.setText(item.getName());
            holder.icon.setImageResource(item.getEndpointValue());

            // display device count
            holder.indicator.setVisibility(item.getTotalCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            // Converted to a String because setText with an int would look the number up as a
            // resource id.
            holder.indicator.setText(String.valueOf(item.getTotalCount()));
        }
    }

    @Override
    public ControlItem.DialogOpener getListener() {
        // The same DialogHost instance is given to the device adapter and to the extended dialog,
        // and it is kept across restarts inside ControlState.
        return state.listenerSet;
    }

    @Override
    public void onModelReleased() {
        NetworkModel network = networkModel;
        if (network != null) {
            network.getDispatcher().unsubscribe(stateListener);
        }
    }

    @Override
    public void onModelReady() {
        // refresh the room list and reselect the current room
        roomAdapter.setItems(networkModel.getGroups());
        if (state.building != null) {
            state.building = networkModel.getGroup(state.building.getNetworkId());
        }
        if (state.building == null) {
            clearSelection();
        } else {
            updateDeviceList();
        }
        networkModel.getDispatcher().subscribe(stateListener);
    }

    /**
     * Two columns always show both panes; a single column shows the device pane while a room is
     * selected and the room pane otherwise.
     */
    private void updateVisibility() {
        if (doubleColumn) {
            roomsLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.VISIBLE);
        } else if (state.building != null) {
            roomsLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        } else {
            roomsLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        }
    }

    private void clearSelection() {
        state.building = null;
        // Pull-to-refresh syncs the selected room, so it is turned off when no room is selected.
        swipeRefresh.setEnabled(false);

        // update selection
        for (int i = 0; i < roomAdapter.getCount(); i++) {
            roomList.setItemChecked(i, false); // NOSONAR deselect
        }

        updateDeviceList();
        updateVisibility();
        updateTitle();

        invalidateOptionsMenu();
    }

    /**
     * Per-screen state kept across activity instances; control is the activity attached right now,
     * or null between onPause and onResume.
     */
    private static class ControlState {
        private InventoryLocation building;
        private SingleBuildingControl control;
        private Device device;

        private DialogHost listenerSet;

        /**
         * Passed as the endpoint to getItemsForEndpoint; it starts at AdapterView.INVALID_POSITION
         * and is not reassigned in this class.
         */
        private int selectedIndex = AdapterView.INVALID_POSITION;
        private SyncRequester registry;

        public ControlState() {
            registry = new SyncRequester();
            listenerSet = new DialogHost();
            registry.setListener(syncListener);
        }

        private SyncRequester.SyncListener syncListener = new SyncRequester.SyncListener() {
            @Override
            public void onSyncFinished(boolean full) {
                // A sync that finishes while no activity is attached changes nothing on screen.
                if (control != null) {
                    control.setRefreshing(full);
                }
            }
        };

        void attach(SingleBuildingControl control) {
            // Attaching twice without detaching in between fails this check.
            Preconditions.checkNull(this.control);
            this.control = control;
            this.listenerSet.attach(control);
        }

        void detach(SingleBuildingControl control) {
            // Detach must come from the same activity that attached.
            Preconditions.checkSame(this.control, control);
            this.control = null;// detaching
            listenerSet.detach(control);
        }
    }

    private List<Device> getRoomDevices(InventoryLocation selection, int ep) {
        if (selection == null) {
            return null;
        }
        return selection.getItemsForEndpoint(ep);
    }

    void showExtendedDialog(Device device) {
        // Stored before the dialog is shown because the dialog reads it through getDevice in
        // onAttach.
        state.device = device;
        ExtendedClusterDialog cc = new ExtendedClusterDialog();
        cc.show(getDialogManager(), "ecc");
    }

    void selectRoom(InventoryLocation item) {
        state.building = item;
        swipeRefresh.setEnabled(true);
        updateTitle();
        updateDeviceList();
        updateVisibility();

        invalidateOptionsMenu();
    }

    private void setRefreshing(boolean full) {
        // Stops the spinner whether or not the sync was a full one.
        swipeRefresh.setRefreshing(false);
    }

    private void startRefresh() {
        swipeRefresh.setRefreshing(true);
        // Syncs only the selected room; the spinner stays until onSyncFinished reaches
        // setRefreshing.
        state.registry.requestSync(state.building);
    }

    private void updateTitle() {
        // In two columns the room list is visible, so the title stays generic.
        if (state.building != null && !doubleColumn) {
            actionBar.setTitle(state.building.getName());
        } else {
            actionBar.setTitle(R.string.title_building_control);
        }
    }

    void updateDeviceList() {
        if (state.building == null) {
            deviceList.setAdapter(null);
        } else {
            List<Device> items = getRoomDevices(state.building, state.selectedIndex);

            if (deviceAdapter != null) {
                // Releases the bindings of the old adapter's rows before the adapter is replaced.
                deviceAdapter.unbindAll();
            }
            deviceAdapter = new DeviceEntryAdapter(this, items, deviceListener, state.listenerSet);
            deviceList.setAdapter(deviceAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        // In single-column mode with a room open, back returns to the room list instead of
        // closing.
        if (state.building != null && !doubleColumn) {
            clearSelection();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reuses the state kept from a previous instance so the selection and the open dialog
        // survive, and only creates a fresh one when nothing was kept.
        state = (ControlState) getRetainedState();
        if (state == null) {
            state = new ControlState();
        }

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.single_building_control);

        Boolean b = getResources().getBoolean(R.bool.single_buildingcontrol_doublecolumn);
        doubleColumn = (b != null && b);

        actionBar = getSupportActionBar();
        findViewById(R.id.separator).setVisibility(doubleColumn ? View.VISIBLE : View.GONE);

        roomsLayout = (ViewGroup) findViewById(R.id.layoutRooms);
        roomAdapter = new RoomAdapter(this);

        roomList = (ListView) roomsLayout.findViewById(R.id.listRooms);
        roomList.setAdapter(roomAdapter);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InventoryLocation selection = roomAdapter.getItem(position);
                if (selection != null) {
                    selectRoom(selection);
                }
            }
        });
        roomList.setEmptyView(roomsLayout.findViewById(R.id.empty_listRooms));

        deviceList = (ListView) findViewById(R.id.listDevices);
        deviceList.setDivider(null);
        deviceList.setDividerHeight(0);

        updateTitle();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });
        swipeRefresh.setColorSchemeColors(0xff00CC00, 0xff008800, 0xff00CC00, 0xff008800);
        // Restored state may already hold a selected room, so refreshing is enabled to match.
        swipeRefresh.setEnabled(state.building != null);
        updateVisibility();

        // Lets the DialogHost react to changes in the dialog back stack.
        getDialogManager().addOnBackStackChangedListener(state.listenerSet);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deviceAdapter != null) {
            deviceAdapter.unbindAll();
        }
    }

    @Override
    public void onPause() {
        NetworkModel network = networkModel;
        if (network != null) {
            network.getDispatcher().unsubscribe(stateListener);
        }

        super.onPause();

        // Detach comes after super.onPause and attach in onResume comes before super.onResume, so
        // this activity is attached to the state for the whole span between those two calls.
        state.detach(this);
    }

    @Override
    public void onResume() {
        state.attach(this);

        super.onResume();
        NetworkModel network = networkModel;
        if (network != null) {
            network.getDispatcher().subscribe(stateListener);
        }
    }

    @Override
    public Object retainState() {
        return state;
    }

    @Override
    public Object getData() {
        return state.listenerSet.getData();
    }

    @Override
    public Device getDevice() {
        return state.device;
    }

    @Override
    public boolean isDoubleColumn() {
        return true;
    }
}
