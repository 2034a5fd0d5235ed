/*
 * Android screen for browsing the devices of the current inventory. It shows one device's
 * components and status, and edits device names, application settings and input-to-action
 * configurations, saving them through an editor session. A ViewState is handed back through the
 * non-configuration-instance hooks; it holds the mode, selection, session and pending dialog data,
 * and its listeners call into the activity only while it is attached between onResume and onPause.
 * Control moves between three modes (DeviceSelection, DeviceDetails, InputConfiguration): list
 * clicks and dialog callbacks change state, then refreshListsForMode, updateTitle,
 * updateListVisibility and supportInvalidateOptionsMenu redraw the lists, title and menu. Saving,
 * discarding and lock takeovers come back through the session listener callbacks.
 */
package de.brileno.smarthome.app.config.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.inventory.BaseActivity;
import util.Preconditions;
import app.connection.RequestProcessor;
import datatypes.DataType;
import datatypes.Pair2;
import datatypes.UInt8;
import app.dialog.ConfirmDialog;
import app.dialog.SaveChangesDialog;
import app.dialog.TakeoverDialog;
import app.editor.EditSession;
import app.editor.EditorSession;
import app.editor.ActionCallback;
import app.editor.SessionController;
import app.editor.EditorListener;
import app.editor.DataListener;
import dialogs.SaveFailureDialog;
import color.Frame;
import zigbee.command.InputAction;
import zigbee.command.InputConfigCodec;
import app.inventory2.Inventory;
import app.inventory2.InventoryManager;
import model.settings.DialogConfig;
import logging.Log2;
import app.util.ActivityFinisher;
import app.util.DefaultActivityFinisher;
import app.util.StatusMessage;
import events.Notifier;
import net.renvatec.IntListPacket;
import net.renvatec.CharPacket;
import protocol.CharResponse;
import protocol.IdListRequest;
import net.renvatec.RecordListPacket;
import protocol.RemoveDeviceRequest;
import protocol.RemoveDeviceResponse;
import net.renvatec.SessionRecord;
import app.control.SceneTarget;
import app.device2.ServiceLocator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the listener interfaces of each dialog and fragment it opens, so every dialog reports
 * its result straight back here, where state is updated and the screen redrawn.
 */
public class ConfigDefineComponents
        extends BaseActivity
        implements EditDeviceDetailsDialog.EditDeviceDetailsListener,
                SaveChangesDialog.SaveChangesListener,
                ConfigureApplicationDialog.ConfigureApplicationListener,
                AddFunctionDialog.AddFunctionListener,
                InputSelectionDialog.InputSelectionListener,
                TakeoverDialog.TakeoverListener,
                ConfirmDialog.ConfirmListener,
                SceneSelectionFragment.Callbacks {

    public static final String TAG = ConfigDefineComponents.class.getSimpleName();

    /**
     * Only onBackPressed in input configuration reads this flag.
     */
    public boolean saveInProgress;

    public HeaderAdapter<Inventory.Device> deviceAdapter;

    /**
     * Single-choice list whose checked row mirrors state.selectedDevice through
     * syncDeviceSelection.
     */
    public ListView deviceList;

    public HeaderAdapter<DialogConfig> componentAdapter;

    /**
     * Shared by DeviceDetails and InputConfiguration: refreshListsForMode swaps in
     * componentAdapter or inputAdapter, together with the matching click listener and choice mode.
     */
    public ListView componentList;

    public HeaderAdapter<InputConfigCodec.Config> inputAdapter;

    public ActionBar actionBar;

    /**
     * Replaced in onCreate by the retained instance when there is one, so everything held in it
     * survives a configuration change.
     */
    public ViewState state;

    public LayoutConfig layoutConfig;

    public final RequestProcessor.CompletionCallback<CharResponse> componentQueryCallback
            = new RequestProcessor.CompletionCallback<CharResponse>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object requestTag, CharResponse response) {
            // Only logs the outcome: a zero status character counts as success, and any other
            // status or a missing response counts as failure.
            if ((response != null) && (response.status == '\0')) {
                Log2.log(TAG, "Query last activity: success");
            }
            else {
                Log2.log(TAG, "Query last activity: failed");
            }
        }
    };

    public final RequestProcessor.CompletionCallback<RecordListPacket> activityQueryCallback
            = new RequestProcessor.CompletionCallback<RecordListPacket>()   {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object requestTag, RecordListPacket response) {
            // Same logging rule as the callback above, but success is read from the packet's
            // channel field.
            if ((response != null) && (response.channel == '\0')) {
                Log2.log(TAG, "Query last activity: success");
            }
            else {
                Log2.log(TAG, "Query last activity: failed");
            }
        }
    };

    public final RequestProcessor.CompletionCallback<SessionRecord> gatewayQueryCallback
            = new RequestProcessor.CompletionCallback<SessionRecord>()   {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object requestTag, SessionRecord response) {
            // Re-enables the component list and reloads the inventory only for a response of type
            // 0 while a gateway is known; other answers are ignored without logging.
            if ((response != null) && (response.type == 0) && (state.gateway != null)) {
                setComponentListEnabled(true);

                refreshGateway();
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each of the five items starts hidden and is shown only by the rules of the current mode,
        // so in DeviceSelection all stay hidden. Example: in DeviceDetails with no session and not
        // busy, edit and sync show; once onEdit sets editing, cancel shows, and save joins it when
        // the gateway reports dirty.
        boolean edit = false;
        boolean save = false;
        boolean cancel = false;
        boolean add = false;
        boolean sync = false;

        switch (state.mode)   {
            case DeviceDetails:
                edit = ((state.session == null) && !state.busy);
                cancel = state.editing;
                save = ((cancel) && (state.gateway != null) && (state.gateway.isDirty()));
                add = false;
                sync = ((!state.editing) && !state.busy);
                break;

            // Input editing uses the view's own dirty flag instead of the gateway's, because input
            // changes live in the selected device's inputConfigs until sendCommand sends them.
            case InputConfiguration:
                edit = !state.editing;
                cancel = state.editing;
                save = state.dirty;
                add = ((state.editing) && hasInputsToAdd());
                sync = false;
                break;

            default:
                break;
        }

        menu.findItem(R.id.edit).setVisible(edit);
        menu.findItem(R.id.cancel).setVisible(cancel);
        menu.findItem(R.id.save).setVisible(save);
        menu.findItem(R.id.sync_device).setVisible(sync);
        menu.findItem(R.id.add_input).setVisible(add);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.config_define_components, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Maps each menu id to its handler; ids not listed here go to the superclass.
        switch (menuItem.getItemId())   {
            case R.id.edit:
                onEditClicked();

                return true;

            case R.id.save:
                onSaveClicked();

                return true;

            case R.id.cancel:
                cancelEdit();

                return true;

            case R.id.add_input:
                showAddInputDialog();
                break;

            case R.id.sync_device:
                onSyncClicked();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()   {
        // Hands the whole ViewState to the framework, so the recreated activity gets back the same
        // session, selection and listeners.
        return state;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns the ViewState handed out by onRetainCustomNonConfigurationInstance, or null on a
        // fresh start, in which case a new one is built.
        state = (ViewState) getLastCustomNonConfigurationInstance();

        if (state == null)   {
            state = new ViewState();
        }

        Inventory info = getInventory();

        // A newer inventory is adopted only while not editing, so an open edit keeps the inventory
        // it was working on; reloadSelectedDevice then re-resolves the selection by id and falls
        // back to DeviceSelection if the device is gone.
        if (!state.editing && (state.gateway != info)) {
            state.gateway = info;
            state.reloadSelectedDevice();
        }

        setContentLayout(R.layout.config_define_components);

        // Reaches the root of the inflated content to find the container that gets a divider drawn
        // between its children.
        ViewGroup v = (ViewGroup) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.config_component_layout);

        Drawable d = getResources().getDrawable(R.drawable.fragment_divider);

        ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        ll.setDividerDrawable(d);

        deviceAdapter = new HeaderAdapter<Inventory.Device>(this)   {
            @Override
            public void initHolder(ViewGroup parent, ViewHolder viewHolder) {
                viewHolder.dragHandle.setVisibility(View.GONE);
            }

            @Override
            public void bindView(int position, Inventory.Device item, ViewHolder viewHolder) {
                viewHolder.header.setText(item.getName());
                viewHolder.description.setText(item.defaultName());

                ArrayList<Boolean> t = item.timeState.evaluate();

                // Rows are recycled, so the badge is hidden first and each branch below turns it
                // back on only when it applies.
                viewHolder.indicator.setVisibility(View.GONE);

                // Badge priority: the inactive badge when t.get(2) is set and t.get(0) is not;
                // otherwise a commissioning badge only when bit 0 of commissioningStatus is set;
                // otherwise, with no commissioning status, the new badge only for devices without
                // configuration.
                if ((t.get(2)) && (!t.get(0)))   {
                    viewHolder.indicator.setVisibility(View.VISIBLE);
                    viewHolder.indicator.setText(R.string.device_inactive_indicator);
                    viewHolder.indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.indicator_orange));
                }
                else if (item.commissioningStatus != null) {
                    if ((item.commissioningStatus & 1) == 1)    {
                        viewHolder.indicator.setText(R.string.device_commissioning_incomplete_indicator);
                        viewHolder.indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.indicator_orange));
                        viewHolder.indicator.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    viewHolder.indicator.setText(R.string.device_new_indicator);
                    viewHolder.indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.indicator_blue));
                    viewHolder.indicator.setVisibility((item.hasConfiguration()) ? View.GONE : View.VISIBLE);
                }

                // For this manufacturer code the coordinator gets the gateway icon and every other
                // device the component icon; devices of any other manufacturer get the generic
                // icon.
                if (item.manufacturer == 4338)    {
                    if (item.isCoordinatorDevice())   {
                        viewHolder.icon.setImageResource(R.drawable.ic_gateway);
                    }
                    else {
                        viewHolder.icon.setImageResource(R.drawable.ic_component);
                    }
                }
                else {
                    viewHolder.icon.setImageResource(R.drawable.ic_component_zigbee);
                }
            }
        };

        // info may be null here, so null is passed instead of dereferencing it.
        deviceAdapter.setItems((info != null) ? info.devices : null);

        deviceList = (ListView) findViewById(R.id.listComponentSelection);

        deviceList.setAdapter(deviceAdapter);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.setOnItemClickListener(deviceClickListener);
        // A long press opens the device action mode; the returned value tells the list whether the
        // press was consumed, and it is false for the coordinator.
        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return ConfigDefineComponents.this.startDeviceActionMode(deviceAdapter.getItem(position), position);
            }
        });

        Drawable dividerDrawable = getResources().getDrawable(R.drawable.list_divider);

        // The count field tags each row's kind, as set by the add...Item builders: 1 configured
        // component, 2 component with output binding, 3 input functions, 4 battery, 5 latest
        // activity, 6 date or firmware.
        componentAdapter = new HeaderAdapter<DialogConfig>(this, dividerDrawable, 2) {
            @Override
            public boolean isItemEnabled(int position) {
                // The input-functions row reacts only outside editing and every other row only
                // while editing, so entering input configuration and editing a component never
                // overlap.
                if (getItem(position).count == 3) {
                    return (!state.editing);
                }

                return state.editing;
            }

            @Override
            public void initHolder(ViewGroup parent, ViewHolder viewHolder) {
                viewHolder.dragHandle.setVisibility(View.GONE);
            }

            @Override
            public void bindView(int position, DialogConfig item, ViewHolder viewHolder) {
                viewHolder.icon.setImageResource(item.iconResId);
                viewHolder.icon.setContentDescription(item.hint);
                viewHolder.header.setText(item.title);
                viewHolder.description.setText(item.subtitle);

                // Only the latest-activity row sets dismissable; its summary gives the badge text
                // and its position field holds the badge drawable id.
                if (item.dismissable)   {
                    viewHolder.indicator.setText(item.summary);
                    viewHolder.indicator.setBackground(
                            ContextCompat.getDrawable(getApplicationContext(), item.position));
                }

                viewHolder.indicator.setVisibility(
                        (item.dismissable) ? View.VISIBLE : View.GONE);

                // The info icon appears only when selected is set, which the battery row does when
                // it has a level icon to show.
                viewHolder.infoIcon.setImageResource(item.placeholderIconResId);
                viewHolder.infoIcon.setContentDescription(item.tag);
                viewHolder.infoIcon.setVisibility(
                        (item.selected) ? View.VISIBLE : View.GONE);
            }
        };

        inputAdapter = new HeaderAdapter<InputConfigCodec.Config>(this, dividerDrawable, 2) {
            @Override
            public boolean isItemEnabled(int position) {
                // Input rows react to clicks only while editing.
                return state.editing;
            }

            @Override
            public void initHolder(ViewGroup parent, ViewHolder viewHolder) {
                viewHolder.dragHandle.setVisibility(View.GONE);
            }

            @Override
            public void bindView(int position, InputConfigCodec.Config item, ViewHolder viewHolder) {
                // Three cases: a resolved config shows its action's command name and icon, an
                // unresolved config shows a generic label, and the null entry that
                // refreshInputList adds when inputConfigFailed is set shows an error row.
                if (item instanceof InputConfigCodec.ResolvedConfig)   {
                    InputConfigCodec.ResolvedConfig resolved = (InputConfigCodec.ResolvedConfig) item;

                    InputConfigCodec.ActionSpec action = resolved.getSpec();

                    // Masking with 0xFF prints the endpoint byte unsigned, so a stored -2 is shown
                    // as #254.
                    String subtitle = String.format(Locale.ENGLISH, "#%d - %s",
                            resolved.getEndpoint() & 0x00FF,
                            InputConfigUtils.describeInputs(ConfigDefineComponents.this, resolved.getInputIds()));

                    viewHolder.header.setText(action.getCommandId());
                    viewHolder.description.setText(subtitle);
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.icon.setImageResource(action.getIcon());
                }
                else if (item != null) {
                    String subtitle = String.format(Locale.ENGLISH, "#%d - %s",
                            item.getEndpoint() & 0x00FF,
                            InputConfigUtils.describeInputs(ConfigDefineComponents.this, item.getInputIds()));

                    viewHolder.header.setText(R.string.input_config_unknown);
                    viewHolder.description.setText(subtitle);
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.icon.setImageResource(R.drawable.ic_application_other);
                }
                else {
                    viewHolder.icon.setImageResource(R.drawable.ic_application_unused);
                    viewHolder.header.setText(R.string.unparsable_input_config);
                    viewHolder.description.setVisibility(View.GONE);
                }
            }
        };

        componentList = (ListView) findViewById(R.id.listComponent);
        componentList.setAdapter(componentAdapter);
        componentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapters were given dividerDrawable, so the list's own divider is switched off.
        componentList.setDivider(null);
        componentList.setDividerHeight(0);

        // Built after setContentLayout because it reads a resource flag, and before updateTitle
        // and updateListVisibility, which both depend on it.
        layoutConfig = new LayoutConfig(this);

        actionBar = getSupportActionBar();

        updateTitle();

        // Restores the view for the retained mode: DeviceDetails requires a selected device, and
        // InputConfiguration is entered again so the saved-input snapshot is rebuilt.
        switch (state.mode)   {
            case DeviceSelection:
                // A long press in one column marks a device without leaving device selection.
                break;

            case DeviceDetails:
                Preconditions.checkNotNull(state.selectedDevice);
                break;

            case InputConfiguration:
                enterInputConfigMode();
                break;

            default:
                Preconditions.fail();
                break;
        }

        refreshListsForMode();
        updateListVisibility();

        // bit 2: device activity, bit 4: component activity, bit 8: gateway messages
        startQueries(15);
    }

    @Override
    public void onPause() {
        // After detaching, every ViewState listener skips its UI calls until onResume attaches the
        // next activity instance.
        super.onPause();

        state.detach();
    }

    @Override
    public void onResume() {
        // Attaches before super.onResume. attach requires owner to be null, so every resume must
        // follow a pause or a fresh ViewState.
        state.attach(this);

        super.onResume();
    }

    public final void exitInputConfig()   {
        // Puts inputConfigs back to the snapshot or to the failed state first, redraws, then
        // restores the session with no callback, so onSessionRestored only refreshes the lists and
        // menu.
        state.revertInputs();

        refreshInputList();
        supportInvalidateOptionsMenu();

        state.session.restore(null);
    }

    @Override
    public void onBackPressed() {
        // DeviceDetails: ignored while a sync runs. While editing it restores directly if nothing
        // is dirty, or asks through SaveChangesDialog with afterAction 2. Otherwise it finishes in
        // two-column layout, or returns to the device list in one-column layout.
        switch (state.mode) {
            case DeviceSelection:
                finish();
                break;

            case DeviceDetails:
                if (state.busy)   {
                    break;
                }

                if (state.editing)   {
                    if (!state.gateway.isDirty())  {
                        state.session.restore(new DefaultActivityFinisher());
                    }
                    else {
                        SaveChangesDialog.newInstance(2, 0)
                            .show(getSupportFragmentManager(), "dlg-save-changes");
                    }
                }
                else if (layoutConfig.doubleColumns) {
                    finish();
                }
                else {
                    resetToDeviceSelection();

                    updateTitle();
                    syncDeviceSelection();
                    updateListVisibility();
                    supportInvalidateOptionsMenu();
                }

                break;

            // InputConfiguration: unsaved input edits prompt with afterAction 1 unless a save is
            // already running; an editing session with no changes is restored and
            // SelectDeviceCallback reopens the device details; outside editing the view simply
            // returns to device details.
            case InputConfiguration:
                if (state.dirty)  {
                    if (!saveInProgress)    {
                        SaveChangesDialog.newInstance(1, 0)
                            .show(getSupportFragmentManager(), "dlg-save-changes");
                    }
                }
                else if (state.editing)  {
                    state.session.restore(new SelectDeviceCallback(state.selectedDevice));
                }
                else {
                    setModeDeviceDetails();

                    refreshListsForMode();
                    updateTitle();
                    supportInvalidateOptionsMenu();
                }

                break;

            default:
                break;
        }
    }

    public final void cancelEdit()   {
        // In selection and details an open edit is dropped by refetching through the session with
        // no callback; in input configuration the inputs are reverted and the session restored.
        switch (state.mode)   {
            case DeviceSelection:
            case DeviceDetails:
                if (state.editing)    {
                    state.session.startFetch(null);
                }

                break;

            case InputConfiguration:
                exitInputConfig();

                break;

            default:
                break;
        }
    }

    public final void onEditClicked()   {
        // Both branches request an editing session with sessionListener; editing itself becomes
        // true only when sessionListener.onEdit runs.
        switch (state.mode)   {
            case DeviceSelection:
            case DeviceDetails:
                state.session = ServiceLocator.getEditorBackend().beginEditing(state.sessionListener);

                break;

            case InputConfiguration:
                state.session = ServiceLocator.getEditorBackend().beginEditing(state.sessionListener);
                refreshListsForMode();

                break;

            default:
                break;
        }

        supportInvalidateOptionsMenu();
    }

    public final void onSaveClicked()   {
        // This stays true until the save finishes, the lock is lost, a takeover is cancelled or
        // an operation fails, and it suppresses the back prompt meanwhile.
        saveInProgress = true;

        // Device changes are uploaded by the session and input changes are serialised by
        // sendCommand; both pass null where the back-prompt paths in onSave pass a finisher.
        switch (state.mode)   {
            case DeviceSelection:
            case DeviceDetails:
                state.session.uploadChanges(null);
                break;

            case InputConfiguration:
                sendCommand(null);
                break;

            default:
                break;
        }
    }

    public final void onSyncClicked()   {
        // Locks both lists and sets busy, which hides edit and sync in the menu and makes back a
        // no-op in details until syncListener clears busy again.
        if (state.selectedDevice != null)  {
            deviceList.setEnabled(false);
            componentList.setEnabled(false);
            state.busy = true;

            supportInvalidateOptionsMenu();

            ServiceLocator.getEditorBackend().requestSync(state.selectedDevice,
                                state.syncListener, null);
        }
    }

    public final void onRenameFinished()   {
    }

    @Override
    public void onInputSelected(byte[] data, Inventory.Application2 component) {
        // InputSelectionDialog calls this after onItemSelected stored the candidate in
        // selectedComponentType; the chosen input bytes and application complete the config.
        processInputConfig(state.selectedComponentType, data, component);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onConfigured(String s, final Integer loadType) {
        // With no selected component the dialog edited the device name and must carry no load
        // type; otherwise the load type and name go to the application opened by
        // showInputConfigDialog. Either way the details list is rebuilt in its editing form.
        Inventory.Application2 selectedComp = state.selectedComponent;

        if (selectedComp == null)   {
            Preconditions.checkNull(loadType);

            state.selectedDevice.setName(s);

            deviceAdapter.notifyDataSetChanged();
        }
        else {
            selectedComp.setLoadType(loadType);
            state.selectedComponent.setName(s);
        }

        populateComponentList(true);

        supportInvalidateOptionsMenu();
    }

    @Override
    public List<InputConfigUtils.ComponentCandidate> getItems() {
        // Candidates stored by showAddInputDialog for AddFunctionDialog; onDismissed clears them.
        return state.availableTypes;
    }

    @Override
    public InputConfigUtils.ComponentCandidate getConfig()   {
        return state.selectedComponentType;
    }

    @Override
    public void onItemSelected(InputConfigUtils.ComponentCandidate type)   {
        // The input picker is skipped when the candidate has at most one input set and at most one
        // component, taking the first of each; that path assumes both hold at least one entry.
        // Example: one set and two components opens InputSelectionDialog instead.
        if ((type.inputSets.size() <= 1) && (type.components.size() <= 1)) {
            processInputConfig(type, type.inputSets.get(0), type.components.iterator().next());
        }
        else {
            state.selectedComponentType = type;

            new InputSelectionDialog().show(getSupportFragmentManager(), "dlg-add-input-chose-input");
        }
    }

    @Override
    public void onDismissed() {
        state.availableTypes = null;
    }

    @Override
    public void onDismissed2() {
        // Requires an application opened by showInputConfigDialog and forgets it, so a later
        // onConfigured treats its result as a device rename.
        Preconditions.checkNotNull(state.selectedComponent);

        state.selectedComponent = null;
    }

    @Override
    public void onTakeover() {
        // Completes the lock request stored by whichever listener offered it, then drops it.
        state.lockRequest.onSuccess();
        state.lockRequest = null;
    }

    @Override
    public void onCancel() {
        // Declining the takeover fails the stored request and ends the pending save state.
        saveInProgress = false;
        state.lockRequest.onFailure();
        state.lockRequest = null;
    }

    @Override
    public void onChoice(boolean resetAll, int param2, int param3) {
        // Answer of the remove-device dialog; a positive answer starts a ComponentLoadTask for the
        // selected device, whose onClosed sends the removal request.
        if (resetAll)   {
            Preconditions.checkNotNull(state.selectedDevice);

            startLoadTask(state.selectedDevice);
        }
    }

    public final void startQueries(int types) {
        // Each flag bit is tested on its own, so one call can send several queries; each also
        // needs isQueryAllowed and waits up to 75000 ms. Example: 15 contains 2, 4 and 8, so all
        // three requests are sent.
        if ((types & 2) == 2)   {
            if (isQueryAllowed()) {
                IntListPacket req = new IntListPacket(new LinkedList<Integer>());

                ServiceLocator.getMainDispatcher().sendTypedWithTimeout(req, null,
                        RecordListPacket.CODEC, activityQueryCallback, 75000L);
            }
        }

        if ((types & 4) == 4)   {
            if (isQueryAllowed()) {
                IdListRequest req = new IdListRequest(new LinkedList<Integer>());

                ServiceLocator.getMainDispatcher().sendTypedWithTimeout(req, null,
                        CharResponse.FACTORY, componentQueryCallback, 75000L);
            }
        }

        if ((types & 8) == 8)   {
            if (isQueryAllowed()) {
                CharPacket req = new CharPacket('\b');

                ServiceLocator.getMainDispatcher().sendTypedWithTimeout(req, null,
                        SessionRecord.CODEC, gatewayQueryCallback, 75000L);
            }
        }
    }

    public final boolean isQueryAllowed()   {
        // Queries go out only when the dispatcher's target id exceeds 260; at 260 or below nothing
        // is sent.
        return (ServiceLocator.getMainDispatcher().getTargetId() > 260);
    }

    public final void openInput(Inventory.Application2 clickedComp)   {
        // An application opens its settings dialog only while editing; outside editing the click
        // does nothing.
        if (state.editing)   {
            showInputConfigDialog(clickedComp);
        }
    }

    public final void showInputConfigDialog(Inventory.Application2 content) {
        // Name and load type come from the application's info when present; otherwise null is
        // passed and the dialog's category stays unset.
        String loadName = (content.info != null) ? content.info.name : null;
        Integer loadType = (content.info != null) ? content.info.load : null;
        int[] reservedTypes = null;

        // The first matching input cluster, in this order, decides the reserved types. An
        // application with none of them passes null.
        if (content.inputClusters.keySet().contains((short) 6))   {
            reservedTypes = new int[] { 0, 1, 2, 11, 12, 13, 14, 15, -1 };
        }
        else if (content.inputClusters.keySet().contains((short) 258))   {
            reservedTypes = new int[] { 0, 3, 4, 5, 6, 7, 8, 9, 10, -1 };
        }
        else if (content.inputClusters.keySet().contains((short) 513))   {
            reservedTypes = new int[] { 0, 13, 14, -1 };
        }

        ConfigureApplicationDialog.ConfigureArguments args
                = new ConfigureApplicationDialog.ConfigureArguments(loadName, reservedTypes);

        if (loadType != null)   {
            args.setCategory(loadType);
        }

        // Remembered so that onConfigured writes to this application and onDismissed2 can clear
        // it.
        state.selectedComponent = content;

        ConfigureApplicationDialog.newInstance(args).show(getSupportFragmentManager(), "dlg-config-app");
    }

    public final void removeInput(InputConfigCodec.Config inputConfig)   {
        deleteInput(inputConfig);
    }

    public final void setComponentListEnabled(boolean enabled)   {
        componentList.setEnabled(true);

        supportInvalidateOptionsMenu();
    }

    public final void enterInputConfigMode()   {
        // Snapshots what revertInputs restores: a failed configuration is kept as a flag because
        // there is no map to copy, otherwise as a HashMap copy of the entries, whose config
        // objects stay shared with the device.
        Preconditions.checkNotNull(state.selectedDevice);

        state.mode = ViewState.Mode.InputConfiguration;

        if (state.selectedDevice.inputConfigFailed) {
            state.restoreInputs = true;
            state.savedInputs = null;
        }
        else {
            state.savedInputs = new HashMap<>(state.selectedDevice.inputConfigs);
            state.restoreInputs = false;
        }
    }

    public final void refreshInputList()  {
        Inventory.Device device = state.selectedDevice;

        List<InputConfigCodec.Config> entries
                = new LinkedList<InputConfigCodec.Config>();

        // A failed configuration is listed as a single null entry, which the adapter shows as an
        // error row and deleteInput treats as a reset.
        if (device.inputConfigFailed)   {
            entries.add(null);
        }
        else {
            Preconditions.checkNotNull(device.inputConfigs);

            entries.addAll(device.inputConfigs.values());

            // Endpoints are compared as signed bytes, so endpoints 128 to 255 are listed before 0
            // to 127.
            Collections.sort(entries, new Comparator<InputConfigCodec.Config>() {
                @Override
                public int compare(InputConfigCodec.Config lhs, InputConfigCodec.Config rhs) {
                    byte epLhs = lhs.getEndpoint();
                    byte epRhs = rhs.getEndpoint();

                    if (epLhs < epRhs) {
                        return -1;
                    }
                    else if (epLhs == epRhs) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            });
        }

        inputAdapter.setItems(entries);
    }

    public final void prepareInputConfig()    {
        // Entry from the input-functions row: it needs a selected device, no snapshot yet, and
        // either loaded inputs or the failed flag, then switches mode and redraws.
        Preconditions.checkNotNull(state.selectedDevice);
        Preconditions.checkNull(state.savedInputs);
        Preconditions.checkState(
                (state.selectedDevice.inputConfigs != null) || (state.selectedDevice.inputConfigFailed));

        Preconditions.checkNotNull(state.selectedDevice);

        enterInputConfigMode();

        refreshListsForMode();
        updateTitle();

        supportInvalidateOptionsMenu();
    }

    public final void sendCommand(Object source)   {
        // Collects the transitions of every config in map iteration order and serialises them into
        // one payload carried by a single frame; source is passed on unchanged to session.save.
        List<InputAction> transitions = new LinkedList<InputAction>();

        for (InputConfigCodec.Config config : state.selectedDevice.inputConfigs.values())  {
            transitions.addAll(config.getTransitions());
        }

        byte[] payload = InputConfigCodec.serialize(transitions);

        Frame frm = new Frame((short) 1, (byte) 72, payload);
        Inventory.Application2 comp = null;

        // The frame goes to the first application that has input cluster -1024. If none has it,
        // nothing is saved.
        for (Inventory.Application2 cmp : state.selectedDevice.applications)   {
            for (short id : cmp.inputClusters.keySet())   {
                if (id == -1024)   {
                    comp = cmp;
                    break;
                }
            }

            if (comp != null)    {
                break;
            }
        }

        if (comp == null)   {
            return;
        }

        List<Frame> frames = new LinkedList<Frame>();

        frames.add(frm);

        // Needs an open session; the frame list holds exactly this one frame.
        state.session.save(comp, (short) -1024, frames, source);
    }

    public final void showLockDialog(String timeStampString)   {
        // TakeoverDialog answers through onTakeover or onCancel, and onSessionClosed finds and
        // dismisses it by this tag.
        TakeoverDialog.newInstance(timeStampString).show(getSupportFragmentManager(), "dlg-lock");
    }

    public final void showLockTaken(String lockSource)   {
        // The session was taken by lockSource, so any running save no longer counts as in
        // progress.
        saveInProgress = false;

        Toast.makeText(this, String.format(getString(R.string.lock_taken), lockSource),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNameEntered(String s) {
        // Consumes the device remembered by showRenameDialog, and an unchanged name starts
        // nothing. Otherwise a RenameTask renames the device by id, and renameListener clears
        // renameTask when it reports.
        Preconditions.checkNotNull(state.pendingRenameDevice);

        Inventory.Device device = state.pendingRenameDevice;

        state.pendingRenameDevice = null;

        if (!device.getName().equals(s))    {
            state.renameTask = new RenameTask(state.renameListener, device.id, s);

            state.renameTask.open();

            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDiscard(int afterAction, int reason)   {
        // afterAction 1 comes from input configuration: inputs are reverted and the session
        // restored with a RefreshCallback that returns to device details. afterAction 2 comes from
        // device details: the session refetches with a DefaultActivityFinisher.
        switch (afterAction)  {
            case 1:
                if (state.session != null)  {
                    state.revertInputs();

                    refreshInputList();
                    supportInvalidateOptionsMenu();

                    state.session.restore(new RefreshCallback());
                }

                break;

            case 2:
                if (state.editing)  {
                    state.session.startFetch(new DefaultActivityFinisher());
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onSave(int afterAction, int param) {
        // Mirrors onDiscard: afterAction 1 saves inputs through sendCommand with a
        // RefreshCallback, afterAction 2 uploads device changes with a DefaultActivityFinisher,
        // which onSaveFinished runs when a save succeeds with it as callback.
        switch (afterAction)  {
            case 1:
                sendCommand(new RefreshCallback());

                break;

            case 2:
                state.session.uploadChanges(new DefaultActivityFinisher());

                break;

            default:
                break;
        }
    }

    public final void showSaveFailedDialog()  {
        new SaveFailureDialog().show(getSupportFragmentManager(), "dlg-save-failed");
    }

    @Override
    public void onInventoryChanged() {
        // Inventory updates go through refreshGateway, which ignores them while a session exists.
        refreshGateway();
    }

    public void refreshGateway() {
        // Skipped while a session exists so the inventory being edited is not swapped out;
        // otherwise the current inventory replaces the old one, the selection is re-resolved by
        // id, and the check mark, device list and component lists are rebuilt.
        if (state.session == null)   {
            state.gateway = getInventory();

            state.reloadSelectedDevice();

            syncDeviceSelection();

            deviceAdapter.setItems(state.gateway.devices);

            refreshListsForMode();
        }
    }

    public final void reloadDevices()   {
        // Called when a session reports ready; if the selected device no longer exists the view
        // goes back to device selection before the lists and title are redrawn.
        syncDeviceSelection();

        if (state.selectedDevice == null)  {
            showDeviceSelection();
        }

        deviceAdapter.setItems(state.gateway.devices);

        updateTitle();

        refreshListsForMode();
    }

    public final void updateTitle()   {
        // In one column the title follows the mode and names the selected device in details and
        // input configuration, both of which need a selection; in two columns the title always
        // stays generic.
        if (!layoutConfig.doubleColumns) {
            switch (state.mode)   {
                case DeviceSelection:
                    actionBar.setTitle(R.string.title_component_config);
                    break;

                case DeviceDetails:
                    actionBar.setTitle(state.selectedDevice.getName());
                    break;

                case InputConfiguration:
                    String title = String.format(
                            getResources().getString(R.string.title_component_config_input),
                            state.selectedDevice.getName());

                    actionBar.setTitle(title);
                    break;

                default:
                    break;
            }
        }
        else {
            actionBar.setTitle(R.string.title_component_config);
        }
    }

    public final void refreshDeviceSelection()  {
        // Called after onEdit, it rebuilds the lists from the session's inventory and redraws the
        // menu for editing.
        deviceAdapter.setItems(state.gateway.devices);

        syncDeviceSelection();
        refreshListsForMode();
        supportInvalidateOptionsMenu();
    }

    public final void onSessionClosed()   {
        // After the session is cancelled the current inventory is loaded and any open takeover
        // dialog is closed; dismissAllowingStateLoss avoids the exception a plain dismiss throws
        // once the activity state is saved.
        refreshGateway();
        supportInvalidateOptionsMenu();
        updateTitle();

        DialogFragment lockDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dlg-lock");

        if (lockDialog != null)   {
            lockDialog.dismissAllowingStateLoss();
        }
    }

    public final void onSessionRestored(Object callback)   {
        // An ActivityFinisher callback decides what follows the restore, such as
        // SelectDeviceCallback reopening details; without one only the lists and menu are redrawn.
        if (callback instanceof ActivityFinisher)    {
            ((ActivityFinisher) callback).finish(this);
        }
        else {
            refreshListsForMode();
            supportInvalidateOptionsMenu();
        }
    }

    public final void onSaveFinished(boolean success, Object callback)   {
        // Always ends the save state and redraws; a failure shows SaveFailureDialog and skips the
        // callback, and a success runs the callback when it is an ActivityFinisher.
        saveInProgress = false;

        refreshListsForMode();
        supportInvalidateOptionsMenu();

        if (!success)   {
            showSaveFailedDialog();
        }
        else if (callback instanceof ActivityFinisher)    {
            ((ActivityFinisher) callback).finish(this);
        }
    }

    public final void syncDeviceSelection()   {
        // Checks the selected device's row while it is still in the inventory list; otherwise
        // every row is unchecked so no stale check remains.
        if ((state.selectedDevice != null) && (state.gateway != null))  {
            int index = state.gateway.devices.indexOf(state.selectedDevice);

            if (index != -1)    {
                deviceList.setItemChecked(index, true);

                return;
            }
        }

        int count = deviceList.getCount();

        for (int i = 0; i < count; ++i)   {
            deviceList.setItemChecked(i, false);
        }
    }

    public final void showDeviceSelection()    {
        state.selectedDevice = null;
        state.mode = ViewState.Mode.DeviceSelection;

        populateComponentList(false);

        supportInvalidateOptionsMenu();
    }

    public final void resetToDeviceSelection()    {
        // Changes state only, dropping the input snapshot too; callers redraw the title, checks,
        // visibility and menu themselves, as onBackPressed does.
        state.mode = ViewState.Mode.DeviceSelection;
        state.selectedDevice = null;

        state.savedInputs = null;
    }

    public final void openDevice(Inventory.Device d)    {
        Preconditions.checkNotNull(d);

        // A click on the device already shown in details is ignored, so its lists are not rebuilt.
        if ((d == state.selectedDevice) && (state.mode == ViewState.Mode.DeviceDetails))    {
            return;
        }

        setCurrentDevice(d);
    }

    public final void setCurrentDevice(Inventory.Device current)   {
        // Switches to details for this device and redraws everything that depends on the mode or
        // the selection.
        state.selectedDevice = current;

        setModeDeviceDetails();

        refreshListsForMode();
        updateTitle();
        updateListVisibility();
        supportInvalidateOptionsMenu();
    }

    public final void updateListVisibility()   {
        // Example: one column with a device selected shows only the component list, and one column
        // without a selection only the device list; two columns always show the device list and
        // the component list.
        if (state.selectedDevice == null)   {
            deviceList.setVisibility(View.VISIBLE);

            if (layoutConfig.doubleColumns)  {
                componentList.setVisibility(View.VISIBLE);
            }
            else {
                componentList.setVisibility(View.GONE);
            }
        }
        else {
            if (layoutConfig.doubleColumns)  {
                deviceList.setVisibility(View.VISIBLE);
            }
            else {
                deviceList.setVisibility(View.GONE);
            }

            componentList.setVisibility(View.VISIBLE);
        }
    }

    public final void showAddInputDialog()    {
        Preconditions.checkNotNull(state.selectedDevice);

        // Does nothing when the device offers no candidates; otherwise they are stored for
        // getItems before AddFunctionDialog asks for them.
        List<InputConfigUtils.ComponentCandidate> types = InputConfigUtils.findCandidates(state.selectedDevice);

        if ((types != null) && (types.size() > 0))   {
            state.availableTypes = types;

            new AddFunctionDialog().show(getSupportFragmentManager(), "dlg-add-input-type");
        }
    }

    public final void showRenameDialog(Inventory.Device device)   {
        EditDeviceDetailsDialog.newInstance(device.getName(), R.string.device_name)
                .show(getSupportFragmentManager(), "dlg-edit-dev-info");

        // Remembered after the dialog is shown; onNameEntered requires it.
        state.pendingRenameDevice = device;
    }

    public final boolean startDeviceActionMode(Inventory.Device d, int position)  {
        // Coordinator rows get no action mode. In two columns the long-pressed device also opens
        // in details, while in one column it is only marked and the device list stays on screen.
        if (d.isCoordinatorDevice())   {
            return false;
        }

        if (layoutConfig.doubleColumns)  {
            setCurrentDevice(d);
        }
        else {
            state.selectedDevice = d;
        }

        syncDeviceSelection();

        // Must run before startSupportActionMode, because onPrepareActionMode reads the device for
        // the title.
        deviceActionCallback.setSelection(d, position);

        state.actionMode = startSupportActionMode(deviceActionCallback);

        return true;
    }

    public final void startInputActionMode(
            InputConfigCodec.Config inputConfig, int location)   {
        // Any active action mode is finished first, so state.actionMode holds only one.
        if (state.actionMode != null)  {
            state.actionMode.finish();
        }

        inputActionCallback.setSelection(inputConfig, location);

        state.actionMode = startSupportActionMode(inputActionCallback);
    }

    public final void onChangesDiscarded(boolean failed) {
        refreshListsForMode();
        supportInvalidateOptionsMenu();
        updateTitle();

        // A toast confirms the discard only when it did not fail.
        if (!failed)   {
            Toast.makeText(this, R.string.local_changes_discarded_short,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public final void onOperationFailed(final Object callback)   {
        // A finisher still runs on failure, so a back-prompt flow can leave the screen even though
        // the operation failed.
        if (callback instanceof ActivityFinisher)    {
            ((ActivityFinisher) callback).finish(this);
        }
        else {
            refreshListsForMode();
        }

        supportInvalidateOptionsMenu();

        saveInProgress = false;
    }

    public final void deleteInput(InputConfigCodec.Config rmCfg) {
        // A null config is the error placeholder and resets the device to an empty input map; any
        // other config must be the exact object stored under its endpoint before it is removed.
        if (rmCfg == null)    {
            resetDevice();
        }
        else {
            byte ep = rmCfg.getEndpoint();

            Preconditions.checkSame(state.selectedDevice.inputConfigs.get(ep), rmCfg);

            state.selectedDevice.inputConfigs.remove(ep);

            state.dirty = true;
        }

        supportInvalidateOptionsMenu();
        refreshListsForMode();
    }

    public final void showRemoveDialog(Inventory.Device device)   {
        ConfirmDialog.newInstance(0, 0,
                R.string.remove_device, R.string.remove_device_question,
                R.string.remove, R.string.cancel)
                .show(getSupportFragmentManager(), "dlg-remove=device");
    }

    public final void resetDevice() {
        // Replaces a failed or existing configuration with an empty map and marks inputs dirty, so
        // the next save serialises an empty transition list.
        Inventory.Device device = state.selectedDevice;

        device.inputConfigFailed = false;
        device.inputConfigs
                = new HashMap<Byte, InputConfigCodec.Config>();

        state.dirty = true;

        refreshInputList();
        supportInvalidateOptionsMenu();
    }

    public final void storeComponentValue(InputConfigUtils.ComponentCandidate type, byte[] data, Inventory.Application2 comp)   {
        InputConfigCodec.ResolvedConfig rc = type.config.createAction(comp, data);

        // Keyed by the application's endpoint, so a new config replaces any earlier one on that
        // endpoint.
        state.selectedDevice.inputConfigs.put(comp.endpoint, rc);

        state.dirty = true;

        refreshListsForMode();
    }

    @Override
    public List<Inventory.Scene> getScenes() {
        return state.gateway.getScenes();
    }

    public final void storeSceneValue(InputConfigUtils.ComponentCandidate type, byte[] data, Inventory.Application2 comp, SceneTarget[] scenes)   {
        // Needs exactly one data byte and a candidate whose config is an ExtendedActionSpec; that
        // byte and the chosen scenes build the action, stored by endpoint like
        // storeComponentValue.
        Preconditions.checkSize(1, data.length);

        InputConfigCodec.ExtendedActionSpec xType
                = (InputConfigCodec.ExtendedActionSpec) type.config;

        InputConfigCodec.ResolvedConfig rc
                = xType.createExtendedAction(comp, data[0], scenes);

        state.selectedDevice.inputConfigs.put(comp.endpoint, rc);

        state.dirty = true;

        refreshListsForMode();
    }

    public final void processInputConfig(InputConfigUtils.ComponentCandidate type, byte[] data, Inventory.Application2 comp)   {
        // Plain actions are stored at once; extended actions also need scenes, so their inputs
        // wait in the pending fields until SceneSelectionFragment calls onScenesSelected.
        if (type.config instanceof InputConfigCodec.ExtendedActionSpec)    {
            // ask for scene(s)
            state.pendingComponentType = type;
            state.pendingBytes = data;
            state.pendingComponent = comp;

            SceneSelectionFragment fragment = SceneSelectionFragment.newInstance(
                    ((InputConfigCodec.ExtendedActionSpec) type.config).featureIds());

            fragment.show(getSupportFragmentManager(), "dlg-chose-scene");
        }
        else {
            storeComponentValue(type, data, comp);

            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onScenesSelected(SceneTarget[] targets) {
        // Completes the action held back by processInputConfig with the chosen scene targets.
        storeSceneValue(
                state.pendingComponentType, state.pendingBytes,
                state.pendingComponent, targets);

        state.pendingComponent = null;

        supportInvalidateOptionsMenu();
    }

    public final boolean hasInputsToAdd()   {
        // Recomputed on every menu preparation to decide whether add_input is shown.
        Preconditions.checkNotNull(state.selectedDevice);

        List<InputConfigUtils.ComponentCandidate> types = InputConfigUtils.findCandidates(state.selectedDevice);

        return ((types != null) && (types.size() > 0));
    }

    public final void setModeDeviceDetails()  {
        // Leaving input configuration drops the snapshot, which prepareInputConfig requires to be
        // null on the next entry.
        state.mode = ViewState.Mode.DeviceDetails;
        state.savedInputs = null;
    }

    public final void refreshListsForMode()  {
        // DeviceDetails installs componentAdapter with single choice, InputConfiguration installs
        // inputAdapter with no choice, and both block the device list while editing;
        // DeviceSelection clears the checks and empties the details.
        switch (state.mode)  {
            case DeviceSelection:
                deviceList.clearChoices();
                deviceList.setEnabled(true);

                componentAdapter.setItems(null);

                break;

            case DeviceDetails:
                populateComponentList(state.editing);

                componentList.setAdapter(componentAdapter);
                deviceList.setEnabled(!state.editing);
                componentList.setOnItemClickListener(componentClickListener);
                componentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                break;

            case InputConfiguration:
                refreshInputList();

                componentList.setAdapter(inputAdapter);
                deviceList.setEnabled(!state.editing);
                componentList.setOnItemClickListener(inputClickListener);
                componentList.setChoiceMode(ListView.CHOICE_MODE_NONE);

                break;

            default:
                break;
        }
    }

    public final List<DialogConfig> addComponentItems(List<DialogConfig> entries, Inventory.Device device) {
        // One row per configured application, in application order. Example: endpoint 3 with
        // location description Kitchen gives the subtitle #3 - Kitchen, and without a location
        // just #3.
        for (Inventory.Application2 component : device.applications)   {
            if (component.isConfigured()) {
                DialogConfig config = new DialogConfig<>();

                config.iconResId = component.getIconResource();
                config.hint = "";
                config.title = (component.hasName())
                        ? component.getDisplayName() : getString(R.string.component);

                if (component.location != null) {
                    config.subtitle = String.format(Locale.ENGLISH, "#%d - %s",
                            component.endpoint, component.location.description);
                }
                else {
                    config.subtitle = String.format(Locale.ENGLISH, "#%d",
                            component.endpoint);
                }

                config.payload = component;
                config.count = 1;
                entries.add(config);
            }
        }

        return entries;
    }

    public final List<DialogConfig> addBatteryItem(List<DialogConfig> entries, Inventory.Device device)  {
        DialogConfig entry = new DialogConfig<>();

        Inventory.Cluster cl = null;

        // Uses the first application with input cluster 1; when none has it, no battery row is
        // added.
        for (Inventory.Application2 comp : device.applications)   {
            cl = comp.getInputCluster((short) 1);

            if (cl != null) {
                break;
            }
        }

        if (cl != null) {
            DataType t2 = cl.getAttribute((short) 32);
            DataType t3 = cl.getAttribute((short) 33);
            DataType t4 = cl.getAttribute((short) 52);
            DataType t5 = cl.getAttribute((short) 54);

            entry.iconResId = R.drawable.ic_placeholder;
            entry.hint = "";
            entry.title = getString(R.string.device_configuration_battery_level);
            entry.count = 4;

            // A percentage-remaining attribute wins over voltage; its raw value is shown halved,
            // so 150 displays as 75.
            if (t3 != null) {
                int percentage = ((UInt8) t3).getValue();

                entry.subtitle = getString(R.string.device_configuration_battery_percentage_remaining,
                        percentage / 2f);
                entry.selected = true;

                // Buckets by Math.min(200, v + 25) / 50: 0–24 gives 0, 25–74 gives 1, 75–124 gives
                // 2, 125–174 gives 3, 175 and above gives 4. Example: v = 100 gives 125 / 50 = 2,
                // the level-50 icon.
                switch (Math.min(200, percentage + 0x19) / 50) {
                    case 0:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_0;
                        entry.tag = getString(R.string.ic_battery_level_0);
                        break;

                    case 1:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_25;
                        entry.tag = getString(R.string.ic_battery_level_25);
                        break;

                    case 2:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_50;
                        entry.tag = getString(R.string.ic_battery_level_50);
                        break;

                    case 3:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_75;
                        entry.tag = getString(R.string.ic_battery_level_75);
                        break;

                    case 4:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_100;
                        entry.tag = getString(R.string.ic_battery_level_100);
                        break;

                    default:
                        entry.placeholderIconResId = R.drawable.ic_battery_level_100;
                        entry.tag = getString(R.string.ic_battery_level_0);
                }
            }
            else {
                // Without a percentage, voltages are divided by ten for display, so 30 shows as
                // 3.0; with a threshold attribute, a voltage below it also shows the level-0 icon.
                // With none of these attributes the row has no subtitle.
                if (t2 != null) {
                    if (t4 != null) {
                        entry.subtitle = getString(R.string.device_configuration_battery_voltage_and_rated_voltage,
                                ((UInt8) t2).getValue() / 10f, ((UInt8) t4).getValue() / 10f);
                    }
                    else if (t5 != null)  {
                        entry.subtitle = getString(R.string.device_configuration_battery_voltage_and_min_threshold,
                                ((UInt8) t2).getValue() / 10f, ((UInt8) t5).getValue() / 10f);

                        if (((UInt8) t2).getValue() < ((UInt8) t5).getValue()) {
                            entry.placeholderIconResId = R.drawable.ic_battery_level_0;
                            entry.tag = getString(R.string.ic_battery_level_0);
                            entry.selected = true;
                        }
                    }
                    else {
                        entry.subtitle = getString(R.string.device_configuration_battery_voltage,
                                ((UInt8) t2).getValue() / 10f);
                    }
                }
            }

            entries.add(entry);
        }

        return entries;
    }

    public final List<DialogConfig> addInputFunctionsItem(List<DialogConfig> entries, Inventory.Device device) {
        // Adds the row that opens input configuration, only for devices with inputConfigPresent.
        if (device.inputConfigPresent) {
            DialogConfig entry = new DialogConfig<>();

            entry.iconResId = R.drawable.ic_actions;
            entry.hint = "";
            entry.title = getString(R.string.input_functions);
            entry.subtitle = device.defaultName();
            entry.count = 3;

            entries.add(entry);
        }

        return entries;
    }

    public final List<DialogConfig> addInputItems(List<DialogConfig> entries, Inventory.Device device) {
        // Same row layout as addComponentItems but for applications with an output binding, tagged
        // 2; an application that passes both tests is listed twice.
        for (Inventory.Application2 component : device.applications)   {
            if (component.hasOutputBinding())    {
                DialogConfig config = new DialogConfig<>();

                config.iconResId = component.getIconResource();
                config.hint = "";
                config.title = (component.hasName())
                        ? component.getDisplayName() : getString(R.string.component);

                if (component.location != null) {
                    config.subtitle = String.format(Locale.ENGLISH, "#%d - %s",
                            component.endpoint, component.location.description);
                }
                else {
                    config.subtitle = String.format(Locale.ENGLISH, "#%d",
                            component.endpoint);
                }

                config.payload = component;
                config.count = 2;
                entries.add(config);
            }
        }

        return entries;
    }

    public final List<DialogConfig> addDateItems(List<DialogConfig> entries, Inventory.Device device) {
        // Adds manufacturing date and firmware build rows when their strings are non-empty; both
        // fields must be non-null.
        if (!device.date.isEmpty())  {
            DialogConfig entry = new DialogConfig<>();

            entry.iconResId = R.drawable.ic_placeholder;
            entry.hint = "";
            entry.title = getString(R.string.device_configuration_manufacturing_date);
            entry.subtitle = device.date;
            entry.count = 6;

            entries.add(entry);
        }

        if (!device.build.isEmpty())  {
            DialogConfig entry = new DialogConfig<>();

            entry.iconResId = R.drawable.ic_placeholder;
            entry.hint = "";
            entry.title = getString(R.string.device_configuration_firmware_version);
            entry.subtitle = device.build;
            entry.count = 6;

            entries.add(entry);
        }

        return entries;
    }

    public final List<DialogConfig> addLatestActivityItem(List<DialogConfig> entries, Inventory.Device device) {
        Pair2<Date, Boolean> tPair = device.timeState.getDateTime();

        // The row is added only when the pair's flag is set.
        if (tPair.second)  {
            DialogConfig entry = new DialogConfig<>();

            entry.iconResId = R.drawable.ic_placeholder;
            entry.hint = "";
            entry.title = getString(R.string.device_configuration_latest_activity);

            String s = DateFormat.getDateTimeInstance().format(System.currentTimeMillis() - tPair.first.getTime() * 1000L);

            entry.subtitle = s;
            entry.count = 5;

            ArrayList<Boolean> t = device.timeState.evaluate();

            entry.dismissable = false;

            // The badge appears only when t.get(2) is set, and t.get(0) picks green for active or
            // orange for inactive.
            if (t.get(2))   {
                entry.dismissable = true;

                if (!t.get(0))   {
                    entry.summary = getString(R.string.device_inactive_indicator);
                    entry.position = R.drawable.indicator_orange;
                }
                else {
                    entry.summary = getString(R.string.device_active_indicator);
                    entry.position = R.drawable.indicator_green;
                }
            }

            entries.add(entry);
        }

        return entries;
    }

    public final void populateComponentList(boolean infoMode) {
        Inventory.Device d = state.selectedDevice;

        // Rows always start with configured components, then output-bound ones; outside infoMode
        // the nested calls, read inside out, append input functions, battery, latest activity and
        // finally date and firmware.
        List<DialogConfig> entries = addInputItems(addComponentItems(new LinkedList<DialogConfig>(), d), d);

        // while editing only the components are listed
        List<DialogConfig> shown = !infoMode
                ? addDateItems(addLatestActivityItem(addBatteryItem(addInputFunctionsItem(entries, d), d), d), d)
                : entries;

        componentAdapter.setItems(shown);
    }

    public final void startLoadTask(Inventory.Device current)   {
        // The task keeps the ViewState as owner and only the device id, and reports removal
        // progress through progressIndicator.
        state.loadTask = new ComponentLoadTask(state,
                state.progressIndicator, current);

        state.loadTask.shutdown();
    }

    public final AdapterView.OnItemClickListener deviceClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Inventory.Device clickedDevice = deviceAdapter.getItem(position);

            // Coordinator rows cannot be selected: the check the list just set is removed again.
            if (clickedDevice.isCoordinatorDevice()) {
                deviceList.setItemChecked(position, false);
            }
            else {
                openDevice(clickedDevice);
            }
        }
    };

    public final AdapterView.OnItemClickListener componentClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are never left checked. The input-functions row enters input configuration,
            // rows carrying an application open its settings, and status rows with no payload do
            // nothing.
            componentList.setItemChecked(position, false);

            Preconditions.checkSame(state.mode, ViewState.Mode.DeviceDetails);

            DialogConfig config = componentAdapter.getItem(position);
            Inventory.Application2 clickedComp = (Inventory.Application2) config.payload;

            if (config.count == 3)    {
                prepareInputConfig();
            }
            else if (clickedComp != null) {
                openInput(clickedComp);
            }
        }
    };

    public final AdapterView.OnItemClickListener inputClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Preconditions.checkSame(state.mode, ViewState.Mode.InputConfiguration);

            // Input rows start an action mode only while editing.
            if (!state.editing) {
                return;
            }

            InputConfigCodec.Config config = inputAdapter.getItem(position);

            startInputActionMode(config, position);
        }
    };

    /**
     * One instance serves every long press; setSelection supplies the device and row before each
     * start.
     */
    public class DeviceActionCallback
            implements ActionMode.Callback {

        public Inventory.Device device;

        public int position;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.config_comp_comp_actionmode, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Sets the title on every prepare; returning false tells the framework the menu itself
            // was not changed.
            actionMode.setTitle(device.getName());

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int id = menuItem.getItemId();

            // Both actions open a dialog and end the mode; the dialogs answer through onChoice and
            // onNameEntered.
            if (id == R.id.remove_device) {
                showRemoveDialog(device);

                actionMode.finish();
            }
            else if (id == R.id.rename_device)   {
                showRenameDialog(device);

                actionMode.finish();
            }
            else {
                return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the stored mode and unchecks the row the mode was started on.
            state.actionMode = null;

            deviceList.setItemChecked(position, false);
        }

        public final void setSelection(Inventory.Device device, int location) {
            this.device = device;
            position = location;
        }
    }

    public final DeviceActionCallback deviceActionCallback
            = new DeviceActionCallback();

    /**
     * Reused like DeviceActionCallback; removing an input goes through removeInput and then ends
     * the mode.
     */
    public class InputActionCallback
            implements ActionMode.Callback {

        public InputConfigCodec.Config config;

        public int position;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.config_comp_input_actionmode, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The title is a string resource id: the action's command id for resolved configs,
            // otherwise the unknown label; the row stays checked while the mode lasts.
            int actionId = ((config instanceof InputConfigCodec.ResolvedConfig)
                    ? ((InputConfigCodec.ResolvedConfig) config).getSpec().getCommandId()
                    : R.string.input_config_unknown);

            actionMode.setTitle(actionId);

            componentList.setItemChecked(position, true);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.remove_input) {
                removeInput(config);

                actionMode.finish();

                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            state.actionMode = null;

            componentList.setItemChecked(position, false);
        }

        public final void setSelection(InputConfigCodec.Config config, int location) {
            this.config = config;
            position = location;
        }
    }

    public final InputActionCallback inputActionCallback
            = new InputActionCallback();

    /**
     * Read once per activity instance, so the activity recreated after a configuration change
     * reads the flag again.
     */
    public class LayoutConfig {

        public final boolean doubleColumns;

        public LayoutConfig(Context context) {
            doubleColumns = context.getResources().getBoolean(R.bool.config_define_rooms_doublecolumn);
        }
    }

    /**
     * Survives configuration changes, so its listeners may fire while no activity is attached;
     * owner is non-null only between attach and detach, and each callback checks it before
     * touching the UI.
     */
    public static class ViewState   {

        /**
         * Null while no editing session exists; onCancelled sets it back to null.
         */
        public EditorSession session;

        /**
         * Pending takeover decision, set by tryOffer, offer or offerSession and consumed by
         * onTakeover or onCancel.
         */
        public ActionCallback lockRequest;

        /**
         * True from onEdit until onData, onError or onCancelled.
         */
        public boolean editing;

        public Inventory gateway;

        public Inventory.Device selectedDevice;

        public Inventory.Application2 selectedComponent;

        public ConfigDefineComponents owner;

        public boolean busy;

        public List<InputConfigUtils.ComponentCandidate> availableTypes;

        public InputConfigUtils.ComponentCandidate selectedComponentType;

        /**
         * Snapshot taken on entering input configuration and dropped when leaving it.
         */
        public Map<Byte, InputConfigCodec.Config> savedInputs;

        /**
         * When true, revertInputs restores the failed state instead of copying savedInputs.
         */
        public boolean restoreInputs;

        /**
         * Set by input edits, cleared by revertInputs and by a successful save.
         */
        public boolean dirty;

        public Inventory.Device pendingRenameDevice;

        public ActionMode actionMode;

        public SessionController renameTask;

        public EditSession loadTask;

        /**
         * These three hold an extended action's inputs while the scene picker is open.
         */
        public InputConfigUtils.ComponentCandidate pendingComponentType;

        public byte[] pendingBytes;

        public Inventory.Application2 pendingComponent;

        /**
         * Each callback updates the retained state first, then forwards to the activity when one
         * is attached.
         */
        public final EditorListener sessionListener = new EditorListener() {
            @Override
            public boolean tryOffer(ActionCallback request, String holder) {
                // Returning false when detached tells the caller that no takeover dialog was
                // shown.
                if (owner != null) {
                    lockRequest = request;
                    owner.showLockDialog(holder);
                    return true;
                }

                return false;
            }

            @Override
            public void onData(byte[] data, String holder) {
                // Treated as losing the lock: editing ends, unsaved inputs are reverted, the
                // current inventory is reloaded and the activity shows who took it.
                editing = false;

                if (dirty) {
                    revertInputs();
                }

                gateway = inventoryManager.getCurrentInventory();

                if (owner != null) {
                    owner.showLockTaken(holder);
                }
            }

            @Override
            public void onOpened(Inventory inventory, Object callback) {
                // The restored inventory is adopted before onSessionRestored runs the callback.
                gateway = inventory;
                reloadSelectedDevice();

                if (owner != null) {
                    owner.onSessionRestored(callback);
                }
            }

            @Override
            public void onReady(Inventory inventory) {
                gateway = inventory;
                reloadSelectedDevice();

                if (owner != null) {
                    owner.reloadDevices();
                }
            }

            @Override
            public void onError(Object callback) {
                // Ends editing but leaves session set; the activity decides what follows through
                // the callback.
                editing = false;

                if (owner != null) {
                    owner.onOperationFailed(callback);
                }
            }

            @Override
            public void onCancelled() {
                session = null;
                editing = false;

                if (owner != null) {
                    owner.onSessionClosed();
                }
            }

            @Override
            public void onFinished(boolean success, Inventory inventory, Object callback) {
                // A failed save keeps dirty and the old inventory, so the edits remain for another
                // attempt.
                if (success && inventory != null) {
                    dirty = false;
                    // In input configuration, the snapshot is taken before reloadSelectedDevice
                    // replaces selectedDevice, so it holds the inputs that were just saved.
                    if (mode == Mode.InputConfiguration) {
                        savedInputs = new HashMap<>(selectedDevice.inputConfigs);
                    }
                    gateway = inventory;
                    reloadSelectedDevice();
                }

                if (owner != null) {
                    owner.onSaveFinished(success, callback);
                }
            }

            @Override
            public void onChanged(Inventory inventory, boolean failed) {
                gateway = inventory;
                reloadSelectedDevice();

                if (owner != null) {
                    owner.onChangesDiscarded(failed);
                }
            }

            @Override
            public void onEdit(EditorSession openedSession, Inventory inventory, Object callback) {
                // Marks editing and takes the session's inventory; openedSession is not stored
                // here, because session was already assigned from beginEditing.
                gateway = inventory;
                editing = true;
                reloadSelectedDevice();

                if (owner != null) {
                    owner.refreshDeviceSelection();
                }
            }

            @Override
            public void onAborted() {}
        };

        /**
         * Initialised after sessionListener in declaration order, which is fine because
         * sessionListener reads it only when a callback runs.
         */
        public final InventoryManager inventoryManager = ServiceLocator.getInventoryManager();

        public Mode mode = Mode.DeviceSelection;

        public final SessionController.SessionOwner renameListener = new SessionController.SessionOwner() {
            @Override
            public boolean offer(ActionCallback request, String holder) {
                // Same lock-offer rule as sessionListener.
                if (owner == null) {
                    return false;
                }

                lockRequest = request;
                owner.showLockDialog(holder);
                return true;
            }

            @Override
            public void onSessionUpdate(SessionController controller, boolean success, boolean changed) {
                // Clears renameTask only when one is active, and then the reporting controller
                // must be that task.
                if (renameTask != null) {
                    Preconditions.checkSame(renameTask, controller);
                    renameTask = null;

                    if (owner != null) {
                        owner.onRenameFinished();
                    }
                }
            }
        };

        public final DataListener syncListener = new DataListener() {
            @Override
            public void onMessage(Inventory.Device device, boolean changed, byte status, Object tag) {
                // Both outcomes clear busy and reload the inventory through refreshGateway.
                busy = false;

                if (owner != null) {
                    owner.setComponentListEnabled(true);
                    owner.refreshGateway();
                }
            }

            @Override
            public void onFailure(Inventory.Device device, Object tag) {
                busy = false;

                if (owner != null) {
                    owner.setComponentListEnabled(false);
                    owner.refreshGateway();
                }
            }
        };

        /**
         * Created once per ViewState; the constructor sets the removal message and dismisses it so
         * it starts hidden.
         */
        public final Notifier.ProgressIndicator progressIndicator = ServiceLocator.getNotifier().createIndicator(24);

        public ViewState() {
            progressIndicator.setMessage(new StatusMessage(R.string.remove_device_in_progress));
            progressIndicator.dismiss();
        }

        public void attach(ConfigDefineComponents activity) {
            // Needs no current owner, so a second attach without a detach fails this precondition.
            Preconditions.checkNull(owner);
            owner = activity;
        }

        public void detach() {
            owner = null;
        }

        public void revertInputs() {
            dirty = false;

            // Needs savedInputs when restoreInputs is false; copying it again keeps the snapshot
            // intact for a later revert.
            if (restoreInputs) {
                Inventory.Device device = selectedDevice;
                device.inputConfigFailed = true;
                device.inputConfigs = null;
            }
            else {
                selectedDevice.inputConfigs = new HashMap<>(savedInputs);
            }
        }

        public void reloadSelectedDevice() {
            // Re-resolves the selection by id in the current gateway. Example: if device 5 is
            // still present the new object replaces the old one; if absent, selectedDevice becomes
            // null and mode returns to DeviceSelection. With no gateway the old object is kept.
            Inventory.Device device = selectedDevice;

            if (device != null) {
                if ((gateway != null) && ((selectedDevice = gateway.findDevice(device.id)) == null)) {
                    mode = Mode.DeviceSelection;
                }
            }
        }

        public final void onLoadingChanged(boolean loading) {}

        public enum Mode {
            DeviceSelection,
            DeviceDetails,
            InputConfiguration
        }
    }

    /**
     * Edit session whose onClosed sends a RemoveDeviceRequest for the stored id; a response with
     * status 0 marks the task done, and any other or missing response cancels it.
     */
    public static class ComponentLoadTask
            extends EditSession {

        public final RequestProcessor.CompletionCallback<RemoveDeviceResponse> removeCallback
                = new RequestProcessor.CompletionCallback<RemoveDeviceResponse>() {
            @Override
            public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object requestTag, RemoveDeviceResponse response) {
                if ((response != null) && (response.status == 0)) {
                    markDone();
                }
                else {
                    cancel();
                }
            }
        };

        public final ViewState owner;

        public final int deviceId;

        public ComponentLoadTask(ViewState owner, Notifier.ProgressIndicator indicator, Inventory.Device device) {
            super(indicator, true);
            this.owner = owner;
            deviceId = device.id;
        }

        @Override
        public void applyChanges(boolean loading) {
            owner.onLoadingChanged(loading);
        }

        @Override
        public boolean offerSession(ActionCallback request, String holder) {
            if (owner.owner != null) {
                owner.lockRequest = request;
                owner.owner.showLockDialog(holder);
                return true;
            }

            return false;
        }

        @Override
        public void onClosed() {
            RemoveDeviceRequest request = new RemoveDeviceRequest(deviceId);
            ServiceLocator.getMainDispatcher().sendTypedWithTimeout(request, null,
                    RemoveDeviceResponse.FACTORY, removeCallback, 75000L);
        }
    }

    public static class RenameTask
            extends SessionController   {

        public final int deviceId;

        public final String newName;

        public RenameTask(SessionController.SessionOwner listener, int deviceId, String newName) {
            super(listener);
            this.deviceId = deviceId;
            this.newName = newName;
        }

        @Override
        public boolean accepts(Inventory inventory) {
            Inventory.Device device = inventory.findDevice(deviceId);

            if (device == null) {
                return false;
            }

            device.setName(newName);
            return true;
        }
    }

    /**
     * Returns the activity to device details after an input save or discard, then redraws the
     * lists, title and menu.
     */
    public static class RefreshCallback
            implements ActivityFinisher   {

        @Override
        public void finish(Activity activity) {
            ConfigDefineComponents components = (ConfigDefineComponents) activity;

            components.setModeDeviceDetails();
            components.refreshListsForMode();
            components.updateTitle();
            components.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reopens details for the device passed in when back was pressed in input configuration.
     */
    public static class SelectDeviceCallback
            implements ActivityFinisher   {

        public final Inventory.Device device;

        public SelectDeviceCallback(Inventory.Device device) {
            this.device = device;
        }

        @Override
        public void finish(Activity activity) {
            ((ConfigDefineComponents) activity).setCurrentDevice(device);
        }
    }
}
