/*
 * Runs a screen for managing the rooms (locations) of an inventory and the components
 * (Application2 entries) assigned to each room, using a room list and a component list shown side
 * by side or one at a time, as a resource boolean decides. Every change goes through an editor
 * session. An action first stores a pendingMode and calls beginEditing. The session listener in
 * ConfigState then moves pendingMode to currentMode and calls applyModeChange, which opens a
 * dialog or switches the lists into an edit, add or reorder mode. ConfigState is returned from
 * retainState and read back in onCreate, and its listeners reach the activity only between attach
 * in onResume and detach in onPause. Renaming and removing a room run as SessionController tasks
 * whose accepts method changes the model they are given.
 */
package de.brileno.smarthome.app.config.rooms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import com.mobeta.android.dslv.DragSortListView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.inventory.BaseActivity;
import app.dialog.ConfirmDialog;
import app.dialog.EditNameDialog;
import app.dialog.MessageDialog;
import app.dialog.SaveChangesDialog;
import app.dialog.TakeoverDialog;
import com.mobeta.android.dslv.DragSortController;
import app.editor.ActionCallback;
import app.editor.EditorBackend;
import app.editor.EditorSession;
import app.editor.SessionController;
import app.editor.EditorListener;
import logging.Log2;
import app.util.ActivityFinisher;
import app.util.DefaultActivityFinisher;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Device;
import app.inventory2.Inventory.Location;
import app.inventory2.InventoryManager;
import app.device2.ServiceLocator;
import util.Preconditions;

import java.util.List;
import java.util.Locale;

public class ConfigDefineRooms extends BaseActivity implements PhysicalEnvironmentDialog.SelectionListener, EditNameDialog.EditNameListener, RoomSelectionFragment.Listener, SaveChangesDialog.SaveChangesListener, TakeoverDialog.TakeoverListener, ConfirmDialog.ConfirmListener
{
  private static final String TAG = "ConfigDefineRooms";

  /**
   * The flow an editor session is opened for. It is stored as pendingMode before beginEditing and
   * becomes currentMode in the listener's onEdit. A null currentMode means no flow is active,
   * which is the only case in which room rows are enabled.
   */
  enum Mode
  {
    RenameLocation, ChangePE, AddLocation, ReorderLocations, EditLocation;

  }

  /**
   * EditNameDialog tokens: 0 renames an existing room, and its parameter carries the room id; 1
   * names a room that is being added.
   */
  private static final int DLGID_EDIT_NAME = 0;
  private static final int DLGID_EDIT_LOCATION_NAME = 1;

  // tokens of the physical environment dialog
  private static final int DLGID_PE_NEW_ROOM = 1;
  /**
   * The value 1 is used both here and by DLGID_EDIT_LOCATION_NAME. They can't be confused because
   * name dialogs report through onNameEntered and environment dialogs through onSelectionMade, and
   * each method compares only against its own tokens.
   */
  private static final int DLGID_PE_CHANGE_ROOM = 2;

  /**
   * Built in onCreate only after refreshMode. updateTitle, updateVisibility, the options menu and
   * the back and discard handling all read doubleColumn, so none of them may run before this is
   * set.
   */
  private LayoutConfig layout;

  /**
   * Holds everything that must outlive one activity instance. onCreate takes it from
   * getRetainedState or builds a new one, and retainState hands the same object back.
   */
  private ConfigState state;

  private HeaderAdapter<Location> roomAdapter;
  private DragSortListView roomsList;
  private DragSortListView componentsList;
  private ComponentAdapter componentAdapter;

  private ActionBar actionBar;

  /**
   * Activity-local flag, separate from state.saving. saveChanges sets it; onCancel, onLockTaken
   * and onRestoreResult clear it. It stops onBackPressed from opening a second save dialog. A
   * recreated activity starts with it false.
   */
  private boolean saving;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.config_define_rooms);

    // The state must be in place before anything else, because syncCurrentRoom, both adapters and
    // refreshMode read it.
    state = (ConfigState) getRetainedState();
    if (state == null)
      state = new ConfigState();

    // take over the current inventory unless an edit is in progress
    syncCurrentRoom();

    // Layouting stuff
    ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
    ViewGroup layout1 = (ViewGroup) content.getChildAt(0);
    LinearLayout layoutComponent = (LinearLayout) layout1.findViewById(R.id.config_component_layout);

    Drawable divider = getResources().getDrawable(R.drawable.fragment_divider);
    layoutComponent.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    layoutComponent.setDividerDrawable(divider);

    // Room rows are clickable only while currentMode is null, so in every editing mode
    // isItemEnabled returns false for all rows. The drag handle shows only in ReorderLocations.
    roomAdapter = new HeaderAdapter<Location>(this)
    {
      @Override
      public boolean isItemEnabled(int position)
      {
        return state.currentMode == null;
      }

      @Override
      public void initHolder(ViewGroup parent, ViewHolder holder)
      {
        holder.description.setVisibility(View.GONE);
      }

      @Override
      public void bindView(int position, Location location, ViewHolder holder)
      {
        holder.dragHandle.setVisibility(state.currentMode == Mode.ReorderLocations ? View.VISIBLE : View.GONE);
        holder.header.setText(location.description);

        holder.icon.setImageResource(location.getEnvironmentCode());
      }
    };

    roomsList = (DragSortListView) findViewById(R.id.listRooms);
    roomsList.setCacheColorHint(Color.TRANSPARENT);

    roomsList.setId(android.R.id.list);

    roomsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    roomsList.setAdapter(roomAdapter);
    roomsList.setOnItemClickListener(roomClickListener);

    // The same controller instance must be both the float view manager and the touch listener,
    // because it turns touches on the drag handle into floating rows.
    DragSortController roomDragController = createRoomDragController(roomsList);

    roomsList.setDropListener(roomDropListener);
    roomsList.setFloatViewManager(roomDragController);
    roomsList.setOnTouchListener(roomDragController);
    roomsList.setOnItemLongClickListener(roomLongClickListener);

    componentAdapter = new ComponentAdapter(this);
    // This binds the selected room's devices, or nothing when no room is selected, as happens on a
    // first start.
    componentAdapter.setItems(state.selectedRoom != null ? state.selectedRoom.devices : null);
    componentsList = (DragSortListView) findViewById(R.id.listComponents);
    componentsList.setAdapter(componentAdapter);
    DragSortController c = createComponentDragController(componentsList);
    componentsList.setDropListener(componentDropListener);
    componentsList.setFloatViewManager(c);
    componentsList.setOnTouchListener(c);

    Drawable listDivider = getResources().getDrawable(R.drawable.list_divider);
    componentsList.setDivider(listDivider);
    componentsList.setDividerHeight(2);

    // A retained state may still have saving set from an edit begun before recreation, and then
    // the lists are put back into that mode instead of the idle one.
    refreshMode();

    layout = new LayoutConfig(this);
    actionBar = getSupportActionBar();
    updateTitle();
    updateVisibility();
  }

  @Override
  public void onResume()
  {
    // Attaching before super.onResume lets session callbacks that arrive during resume reach this
    // activity. While it is detached, ConfigState's listeners see a null activity and skip all UI
    // work.
    state.attach(this);
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Detaching after super.onPause means this instance stops getting callbacks; ConfigState keeps
    // the session state until the next attach.
    state.detach(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.config_define_rooms, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.add_location:
      beginAddLocation();
      return true;

    case R.id.add_device:
      showAddDeviceDialog();
      return true;

    case R.id.edit:
      beginEdit();
      return true;

    case R.id.cancel:
      cancelEdit();
      return true;

    case R.id.save:
      saveChanges();
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Example: in one-column layout, with a room selected and no session, add_location and save
    // are hidden and edit is shown. save needs both an open session and a dirty model. cancel
    // follows state.saving, which onEdit sets to true and onOpened, onCancelled, onError and
    // onData clear.
    boolean saving = state.saving;
    boolean dirty = state.config.isDirty();

    menu.findItem(R.id.add_location).setVisible(state.editorSession == null && !(state.selectedRoom != null && !layout.doubleColumn));
    menu.findItem(R.id.add_device).setVisible(state.currentMode == Mode.AddLocation || state.currentMode == Mode.EditLocation);
    menu.findItem(R.id.edit).setVisible(state.editorSession == null && state.selectedRoom != null);
    menu.findItem(R.id.save).setVisible(state.editorSession != null && dirty);
    menu.findItem(R.id.cancel).setVisible(saving);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed()
  {
    // Checks run in order. Unsaved changes open the save, discard or cancel dialog (unless a save
    // is already running). A clean but open session is released through startFetch. A selected
    // room in one-column layout just returns to the room list. Only otherwise does the activity
    // finish.
    if (state.config.isDirty())
    {
      // Launch save / discard / cancel dialog
      if (!saving)
        SaveChangesDialog.newInstance(0, 0).show(getDialogManager(), "dialog-save-changes");
    }
    else if (state.editorSession != null)
    {
      // If a listener callback later hands this object back as its parameter, onPendingResult or
      // onRestoreResult calls finish on it. Two columns use DefaultActivityFinisher; one column
      // uses ExitCallback, which only clears the room selection.
      if (layout.doubleColumn)
        state.editorSession.startFetch(new DefaultActivityFinisher());
      else
        state.editorSession.startFetch(new ExitCallback());
    }
    else if (state.selectedRoom != null && !layout.doubleColumn)
    {
      clearRoomSelection();
    }
    else
      finish();
  }

  @Override
  public void onNameEntered(int token, int parameter, String newName)
  {
    // For token 0 the parameter is the room id that showRenameDialog passed in, cast back to
    // short.
    if (token == DLGID_EDIT_NAME)
    {
      scheduleEditName((short) parameter, newName);
    }
    else if (token == DLGID_EDIT_LOCATION_NAME)
    {
      // The new room's name is kept in the retained state until the user picks an environment,
      // because createRoom needs both the name and the environment.
      state.pendingRoomName = newName;

      PhysicalEnvironmentDialog dlg = PhysicalEnvironmentDialog.newInstance(DLGID_PE_NEW_ROOM, 0);
      dlg.show(getDialogManager(), "dialog-pe");
    }
  }

  @Override
  public void onCancel(int token)
  {
    // Cancelling the new-room name dialog releases the session that beginAddLocation opened. Other
    // tokens, including a cancelled rename, leave the session alone.
    if (token == DLGID_EDIT_LOCATION_NAME)
    {
      if (state.editorSession != null)
        state.editorSession.startFetch(null);
    }
  }

  @Override
  public void onSelectionMade(int token, int parameter, byte penv)
  {
    if (token == DLGID_PE_NEW_ROOM)
    {
      // pendingRoomName is used once and then cleared, so a later environment choice can't reuse a
      // stale name.
      createRoom(state.pendingRoomName, penv);
      state.pendingRoomName = null;
    }
    else if (token == DLGID_PE_CHANGE_ROOM)
      setRoomPe(state.pendingRoomIndex, penv);
  }

  @Override
  public void onSelectionCancelled(int token, int parameter)
  {
    // Cancelling either environment dialog gives up the session that was opened for it.
    if (token == DLGID_PE_NEW_ROOM || token == DLGID_PE_CHANGE_ROOM)
    {
      if (state.editorSession != null)
        state.editorSession.startFetch(null);
    }
  }

  @Override
  public void onDiscard(int token, int parameter)
  {
    // Discarding with a session open releases the session through startFetch and passes the
    // layout-dependent finisher; without a session the activity just finishes.
    if (state.editorSession != null)
    {
      if (layout.doubleColumn)
        state.editorSession.startFetch(new DefaultActivityFinisher());
      else
        state.editorSession.startFetch(new ExitCallback());
    }
    else
      finish();
  }

  @Override
  public void onSave(int token, int parameter)
  {
    // The finisher travels with the upload. Without a session, saving does nothing here.
    if (state.editorSession != null)
    {
      if (layout.doubleColumn)
        state.editorSession.uploadChanges(new DefaultActivityFinisher());
      else
        state.editorSession.uploadChanges(new ExitCallback());
    }
  }

  /**
   * Reached from the listener's onCancelled after editorSession has been cleared, so the lists go
   * back to idle.
   */
  public void onSessionReturned()
  {
    enableLists();
  }

  @Override
  public void onInventoryChanged()
  {
    // Only when no session is open does a changed inventory replace state.config. During an edit
    // the session's model is kept.
    if (state.editorSession == null)
    {
      state.config = getInventory();
      Preconditions.checkNotNull(state.config);
      state.refreshSelectedRoom();
      enableLists();
    }
  }

  public void onSaveDismissed(boolean dismissGranted)
  {
    // Rebind the devices of selectedRoom as it may have been obsoleted
    componentAdapter.setItems(state.selectedRoom != null ? state.selectedRoom.devices : null);
    // Reached from onChanged. true returns the lists to idle; false keeps the current edit list
    // mode and tells the user their local changes were dropped.
    if (dismissGranted)
    {
      enableLists();
    }
    else
    {
      applyListModes();
      Toast.makeText(this, getResources().getString(R.string.room_toast_local_changes_dismissed), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reached from the listener's tryOffer after pendingTask was stored. The dialog's answer arrives
   * in onCancel() or onTakeover().
   */
  public void onLocked(String owner)
  {
    TakeoverDialog.newInstance(owner).show(getDialogManager(), "dlg-locked");
  }

  /**
   * The takeover was declined. The stored lock offer is failed and dropped. pendingTask lives in
   * the retained state, so it still exists if the dialog answers after recreation.
   */
  @Override
  public void onCancel()
  {
    saving = false;
    state.pendingTask.onFailure();
    state.pendingTask = null;
  }

  @Override
  public void onTakeover()
  {
    // The takeover was accepted. The stored offer is told to go ahead and then cleared.
    state.pendingTask.onSuccess();
    state.pendingTask = null;
  }

  /**
   * Reached from onData, which has already dropped the session and reloaded the model. The other
   * owner's name fills the lock_taken format string.
   */
  public void onLockTaken(String owner)
  {
    saving = false;
    Toast.makeText(this, String.format(getString(R.string.lock_taken), owner), Toast.LENGTH_SHORT).show();
  }

  private void onSessionUpdate(SessionController source, boolean aborted, boolean success)
  {
    // Only a failed session that was not aborted shows the failure dialog. With aborted=false and
    // success=false the dialog opens; an abort or a success stays silent.
    if (!aborted && !success)
      showSaveFailedDialog();
  }

  /**
   * Reached from sessionOwner.offer once pendingTask holds the offer, so the takeover answer can
   * complete it.
   */
  private void showLockedDialog(String owner)
  {
    TakeoverDialog dlg = TakeoverDialog.newInstance(owner);
    dlg.show(getDialogManager(), "dlg-locked");
  }

  private void selectRoom(Location room)
  {
    // state.selectedRoom is set first because the title, visibility and menu updates that follow
    // all read it. A null room empties the component list.
    state.selectedRoom = room;
    componentAdapter.setItems(room != null ? room.devices : null);
    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
  }

  private void showSaveFailedDialog()
  {
    MessageDialog.newInstance(R.string.failure, R.string.save_changes_failed).show(getDialogManager(), "dialog-save-failed");
  }

  /**
   * Takes the live inventory, but never while an edit is active (state.saving), so the session's
   * model is not replaced. The test compares references, so the same object causes no refresh.
   */
  private void syncCurrentRoom()
  {
    Inventory inventory = getInventory();

    if (!state.saving && state.config != inventory)
    {
      state.config = inventory;
      Preconditions.checkNotNull(inventory);
      state.refreshSelectedRoom();
    }
  }

  private void refreshMode()
  {
    // A retained edit keeps its list mode; otherwise the lists become idle.
    if (state.saving)
      applyListModes();
    else
      enableLists();
  }

  private void updateTitle()
  {
    // In one-column layout a selected room fills the whole screen, so its name becomes the title.
    if (state.selectedRoom != null && !layout.doubleColumn)
      actionBar.setTitle(state.selectedRoom.description);
    else
      actionBar.setTitle(R.string.title_room_config);
  }

  private void updateVisibility()
  {
    // No room: the room list is shown, and components show only in two-column layout. Room
    // selected: components are shown, and rooms show only in two-column layout. For example,
    // selecting a room in one column hides the room list.
    if (state.selectedRoom == null)
    {
      roomsList.setVisibility(View.VISIBLE);
      componentsList.setVisibility(layout.doubleColumn ? View.VISIBLE : View.GONE);
    }
    else
    {
      roomsList.setVisibility(layout.doubleColumn ? View.VISIBLE : View.GONE);
      componentsList.setVisibility(View.VISIBLE);
    }
  }

  private void beginAddLocation()
  {
    // pendingMode must be set before beginEditing, because the listener's onEdit checks that it is
    // not null before copying it to currentMode.
    Preconditions.checkState(!state.saving);

    state.pendingMode = Mode.AddLocation;
    state.editorSession = sessionFactory.beginEditing(state.sessionListener);
  }

  private void beginEdit()
  {
    state.pendingMode = Mode.EditLocation;
    // The returned session is kept so that cancel, save and back can reach it. The menu is rebuilt
    // because edit and add_location depend on editorSession.
    state.editorSession = sessionFactory.beginEditing(state.sessionListener);

    invalidateOptionsMenu();
  }

  private void saveChanges()
  {
    if (state.editorSession != null)
    {
      // The upload carries no finisher, so a successful save leaves the screen open.
      saving = true;
      state.editorSession.uploadChanges(null);
    }
    else
    {
      // Without a session the save can't go out, so the screen falls back to the current
      // inventory.
      Toast.makeText(this, getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
      syncCurrentRoom();
    }
  }

  private void cancelEdit()
  {
    // Hands the restore to the session; with no session the cancel action does nothing.
    if (state.editorSession != null)
      state.editorSession.restore(null);
  }

  private DragSortController createRoomDragController(DragSortListView lv)
  {
    // Both lists start drags only from the row's drag handle; rows can be sorted but not removed
    // by swiping.
    DragSortController dragController = new DragSortController(lv);
    dragController.setDragHandleId(R.id.list_item_drag_handle);
    dragController.setRemoveEnabled(false);
    dragController.setSortEnabled(true);
    dragController.setDragInitMode(0);
    return dragController;
  }

  private DragSortController createComponentDragController(DragSortListView lv)
  {
    DragSortController dragController = new DragSortController(lv);
    dragController.setDragHandleId(R.id.list_item_drag_handle);
    dragController.setRemoveEnabled(false);
    dragController.setSortEnabled(true);
    dragController.setDragInitMode(0);
    return dragController;
  }

  private void startReorder()
  {
    // Reached from the room action menu. applyModeChange switches the lists once onEdit reports
    // the session.
    state.pendingMode = Mode.ReorderLocations;
    state.editorSession = sessionFactory.beginEditing(state.sessionListener);
  }

  private void onRenameCompleted()
  {
    // Reached from the listener's onReady after config was replaced. The current list mode is
    // reapplied so that the component adapter points into the new model.
    applyListModes();
  }

  private void showRenameDialog(Location room)
  {
    // Token 0 with the room id as parameter lets onNameEntered rename the right room.
    EditNameDialog dlg = EditNameDialog.newInstance(room.description, R.string.room_name_hint, R.string.room_name_edit, DLGID_EDIT_NAME, room.id);
    dlg.show(getDialogManager(), "dialog-room-name");
  }

  private void clearRoomSelection()
  {
    state.selectedRoom = null;
    componentAdapter.setItems(null);
    // clearChoices also drops the checked row, so no room stays highlighted once the list is shown
    // again.
    roomsList.clearChoices();
    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
  }

  /**
   * Creates a new location with the given argument and sets its environment properly.
   *
   * @param name
   *  The name of the Instance.
   * @param environment
   *  The type of the environment.
   */
  private void createRoom(String name, byte environment)
  {
    // The new room takes the next position, so with three rooms it gets position 3 and lands at
    // the end.
    short newAddress = state.config.nextFreeLocationId();
    short position = (short) state.config.locations.size();

    // The new room becomes the selected one. updateRoomSelection then checks that this object is
    // found in config.locations.
    state.selectedRoom = state.config.addLocation(newAddress, position, name, environment);
    componentAdapter.setItems(state.selectedRoom.devices);
    roomAdapter.notifyDataSetChanged();
    updateRoomSelection();
    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
    applyListModes();
  }

  private void setRoomPe(short roomId, byte environment)
  {
    // The change is uploaded alone, so it requires a model with no other pending changes.
    Preconditions.checkState(!state.config.isDirty());

    Location room = state.config.findLocationByAddress(roomId);

    // A room that is no longer in the model is ignored, and nothing is uploaded.
    if (room == null)
      return;

    room.setEnvironment(environment);

    state.editorSession.uploadChanges(null);
  }

  private void scheduleEditName(short address, String name)
  {
    // Each rename or removal replaces phaseTwo with a new task bound to sessionOwner. The task's
    // outcome comes back through sessionOwner.onSessionUpdate.
    state.phaseTwo = new RenameDeviceTask(state.sessionOwner, address, name);
    state.phaseTwo.open();
  }

  private void scheduleRemoveLocation(short address)
  {
    state.phaseTwo = new RemoveDeviceTask(state.sessionOwner, address);
    state.phaseTwo.open();
  }

  private void updateRoomSelection()
  {
    if (state.selectedRoom != null)
    {
      // Adapter positions equal indexes in config.locations because the room adapter is bound to
      // that list, so the index found here is the row to check.
      int index = state.config.locations.indexOf(state.selectedRoom);
      Preconditions.checkState(index != -1);

      roomsList.setItemChecked(index, true);
    }
    else
    {
      // Without a selection every row is unchecked one by one, whatever the list had checked
      // before.
      int count = roomAdapter.getCount();

      for (int i = 0; i < count; i++)
        roomsList.setItemChecked(i, false);
    }
  }

  @Override
  public void onDeviceSelected(Device newRoom)
  {
    // Requires a selected room. Example: a device has three applications, one already in a room
    // and one unconfigured with no output binding, so only the third is added.
    for (Application2 a : newRoom.applications)
    {
      // only applications that are not yet assigned to a location
      if (a.location == null)
        if ((a.hasOutputBinding() || a.isConfigured()))
          state.selectedRoom.addDevice(a);
    }

    refreshAndUpdate();
  }

  @Override
  public void onComponentSelected(Application2 component)
  {
    // Adds the chosen component to the selected room, which must not be null.
    state.selectedRoom.addDevice(component);
    componentAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();
  }

  @Override
  public Object retainState()
  {
    return state;
  }

  @Override
  public List<Device> getDevices()
  {
    // The device pool offered by the add-device picker comes from the current model.
    return state.config.devices;
  }

  private void applyModeChange()
  {
    // Runs after onEdit has copied pendingMode into currentMode. The two dialog modes wait for
    // user input; the edit and reorder modes switch the lists at once.
    switch (state.currentMode)
    {
    case ChangePE:
      PhysicalEnvironmentDialog.newInstance(DLGID_PE_CHANGE_ROOM, 0).show(getDialogManager(), "dialog-pe");
      break;

    case AddLocation:
      EditNameDialog.newInstance(null, R.string.room_name_hint, R.string.add_room, DLGID_EDIT_LOCATION_NAME, 0).show(getDialogManager(), "dlg-add-loc");
      break;

    case EditLocation:
      applyListModes();
      break;

    case ReorderLocations:
      applyListModes();
      invalidateOptionsMenu();
      break;

    default:
      break;
    }

    // onEdit has just replaced config with the session's model, so the room adapter is rebound to
    // that model's list before the selection is restored.
    roomAdapter.setItems(state.config.locations);
    roomAdapter.notifyDataSetChanged();
    updateRoomSelection();
    invalidateOptionsMenu();
  }

  private void onPendingResult(Object parameter)
  {
    // Reached from onOpened. If the parameter is a finisher (as passed by back or discard), it
    // runs after the lists return to idle.
    enableLists();

    if (parameter instanceof ActivityFinisher)
      ((ActivityFinisher) parameter).finish(this);
  }

  private void onRestoreResult(Object parameter)
  {
    invalidateOptionsMenu();
    // Reached from onError, which has already dropped the session and the mode. The finisher runs
    // before the inventory is synced again.
    saving = false;

    if (parameter instanceof ActivityFinisher)
      ((ActivityFinisher) parameter).finish(this);

    syncCurrentRoom();
    // Calling selectRoom with the same room rebinds the component list to the refreshed room and
    // updates the title, visibility and menu.
    selectRoom(state.selectedRoom);
  }

  /**
   * The edit and add modes lock the room list and let components be reordered and removed; the
   * add mode may run without a selected room. Reorder mode frees the room list for dragging and turns off its
   * clicks so that no selection changes mid-sort.
   */
  private void applyListModes()
  {
    switch (state.currentMode)
    {
    case EditLocation:
    case AddLocation:
      roomsList.setDragEnabled(false);
      roomsList.setEnabled(false);
      roomsList.setOnItemClickListener(roomClickListener);
      roomsList.setOnItemLongClickListener(roomLongClickListener);


      componentsList.setDragEnabled(true);
      componentsList.setOnItemClickListener(null);
      componentsList.setOnItemLongClickListener(componentLongClickListener);
      // selectedRoom may now point into the session's model, so the adapter is rebound to that
      // room's device list.
      componentAdapter.setItems(state.selectedRoom != null ? state.selectedRoom.devices : null);

      break;

    case ReorderLocations:
      roomsList.setDragEnabled(true);
      roomsList.setEnabled(true);
      roomsList.setOnItemClickListener(null);
      roomsList.setOnItemLongClickListener(null);

      componentsList.setDragEnabled(false);
      componentsList.setOnItemClickListener(null);
      componentsList.setOnItemLongClickListener(null);
      componentAdapter.setItems(state.selectedRoom != null ? state.selectedRoom.devices : null);

      break;

    default:
      break;

    }
  }

  private void enableLists()
  {
    // Idle layout: rooms are clickable but not draggable, and components are neither draggable nor
    // clickable.
    roomsList.setEnabled(true);
    roomsList.setDragEnabled(false);
    roomsList.setOnItemClickListener(roomClickListener);
    roomsList.setOnItemLongClickListener(roomLongClickListener);

    componentsList.setDragEnabled(false);
    componentsList.setOnItemClickListener(null);
    componentAdapter.setItems(state.selectedRoom != null ? state.selectedRoom.devices : null);
    // config may be null here, and then the room list is emptied instead of failing.
    roomAdapter.setItems(state.config != null ? state.config.locations : null);
    roomAdapter.notifyDataSetChanged();
    updateRoomSelection();

    invalidateOptionsMenu();
  }

  private void refreshAndUpdate()
  {
    // The room's device list changed in place, so the adapter only needs to redraw, and the menu
    // is refreshed as save depends on dirty.
    componentAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();
  }

  private void showAddDeviceDialog()
  {
    RoomSelectionFragment fragment = RoomSelectionFragment.newInstance();
    fragment.show(getDialogManager(), "dialog-dev-select");
  }

  public void confirmRemoveLocation(Location room)
  {
    // Token 0 with the room id as parameter; onChoice gets both back and schedules the removal.
    ConfirmDialog dlg = ConfirmDialog.newInstanceWithArgs(0, room.id, R.string.remove_location, R.string.remove_location_question, R.string.remove, R.string.cancel, room.description);
    dlg.show(getDialogManager(), "dlg-conf-remove-loc");
  }

  @Override
  public void onChoice(boolean success, int token, int parameter)
  {
    // Token 0 matches DLGID_EDIT_NAME, but confirmation dialogs report only through onChoice, so
    // the two can't collide.
    if (token == 0 /* remove location */ && success)
      scheduleRemoveLocation((short) parameter);
  }

  // Type definitions

  /**
   * An action callback for device actions.
   *
   */
  private class DeviceActionCallback implements ActionMode.Callback
  {
    /**
     * Set through storeComponent before the mode starts; one shared instance serves every
     * component long click.
     */
    private Application2 component;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.config_room_app_actionmode, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Returning false tells the action mode that the menu was not changed, since these items
      // don't depend on the component.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      switch (item.getItemId())
      {
      case R.id.remove_application:
        // The mode is finished before the removal, so the bar closes even if the removal changes
        // the list.
        mode.finish();
        removeApplication(component);
        return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // NOP
    }

    public void storeComponent(Application2 component)
    {
      this.component = component;
    }
  }

  /**
   * An action callback for Room Actions.
   *
   */
  private class RoomActionCallback implements ActionMode.Callback
  {
    /**
     * Set through setRoom before the mode starts; onPrepareActionMode shows its name as the mode
     * title.
     */
    private Location room;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.config_room_room_actionmode, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      mode.setTitle(room.description);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      switch (item.getItemId())
      {
      case R.id.remove_location:
        // Every action finishes the mode first. The actions that open a session (change
        // environment and reorder) then go through beginEditing.
        mode.finish();
        confirmRemoveLocation(room);
        return true;

      case R.id.change_pe:
        mode.finish();
        changePe(room);
        return true;

      case R.id.rename_location:
        mode.finish();
        showRenameDialog(room);
        return true;

      case R.id.reorder:
        mode.finish();
        startReorder();
        return true;
      }

      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // Clearing the shared handle stops startRoomActionMode and startComponentActionMode from
      // finishing a mode that is already gone.
      state.actionMode = null;
    }

    private void setRoom(Location room)
    {
      this.room = room;
    }
  }

  private class LayoutConfig
  {
    private final boolean doubleColumn;

    private LayoutConfig(Context context)
    {
      // Read from resources once per activity instance, so different resource qualifiers can
      // choose one or two columns.
      doubleColumn = context.getResources().getBoolean(R.bool.config_define_components_doublecolumn);
    }
  }

  private class ComponentAdapter extends HeaderAdapter<Application2>
  {
    private ComponentAdapter(Context context)
    {
      super(context);
    }

    @Override
    public void initHolder(ViewGroup parent, ViewHolder holder)
    {
      holder.description.setVisibility(View.GONE);
    }

    @Override
    public void bindView(int position, Application2 application, ViewHolder holder)
    {
      holder.icon.setImageResource(application.getIconResource());
      holder.header.setText(application.getDisplayName());

      // Drag handles show only while an edit is active and rooms are not being reordered, which
      // matches the list modes that allow dragging components.
      holder.dragHandle.setVisibility(state.saving && state.currentMode != Mode.ReorderLocations ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isItemEnabled(int position)
    {
      return true;
    }
  }

  /**
   * The class for holding ConfigDefineRoom's state.
   *
   */
  private static class ConfigState
  {
    private final SessionController.SessionOwner sessionOwner;
    private final EditorListener sessionListener;

    /**
     * The lock offer waiting for the takeover dialog; offer or tryOffer set it, and onCancel() or
     * onTakeover() use and clear it.
     */
    private ActionCallback pendingTask;
    /**
     * True from onEdit until onOpened, onCancelled, onError or onData ends the edit.
     */
    private boolean saving;
    private Inventory config;
    /**
     * Points into config, so it is looked up again by id each time config is replaced.
     */
    private Location selectedRoom;
    private EditorSession editorSession;

    private SessionController phaseTwo;

    private ActionMode actionMode;
    private ConfigDefineRooms activity;

    private Mode pendingMode;
    private Mode currentMode;

    private String pendingRoomName;
    private short pendingRoomIndex;

    private final InventoryManager inventoryManager;

    private ConfigState()
    {
      sessionOwner = new SessionController.SessionOwner()
      {
        @Override
        public void onSessionUpdate(SessionController source, boolean aborted, boolean success)
        {
          if (activity == null)
            return;

          activity.onSessionUpdate(source, aborted, success);
        }

        @Override
        public boolean offer(ActionCallback cb, String owner)
        {
          // With no activity attached the offer is refused without storing the callback.
          if (activity == null)
            return false;

          pendingTask = cb;
          activity.showLockedDialog(owner);
          return true;
        }
      };

      sessionListener = new EditorListener()
      {
        @Override
        public void onReady(Inventory state)
        {
          // The session's model replaces config before the activity is told.
          ConfigState.this.config = state;
          refreshSelectedRoom();

          if (activity != null)
          {
            activity.onRenameCompleted();
          }
        }

        @Override
        public void onData(byte[] data, String owner)
        {
          // The editor lock was taken by another owner
          editorSession = null;
          saving = false;
          currentMode = null;

          Inventory model = ConfigState.this.inventoryManager.getValidInventory().getProject();
          ConfigState.this.config = model;
          refreshSelectedRoom();

          if (activity != null)
          {
            activity.onLockTaken(owner);
          }
        }

        @Override
        public void onOpened(Inventory model, Object parameter)
        {
          ConfigState.this.config = model;
          saving = false;
          refreshSelectedRoom();

          if (activity != null)
          {
            activity.onPendingResult(parameter);
          }
        }

        @Override
        public boolean tryOffer(ActionCallback cb, String owner)
        {
          // Same as the owner's offer: the callback is kept only when an activity can show the
          // takeover dialog.
          if (activity != null)
          {
            pendingTask = cb;
            activity.onLocked(owner);
            return true;
          }

          return false;
        }

        @Override
        public void onEdit(EditorSession session, Inventory model, Object parameter)
        {
          ConfigState.this.config = model;
          // saving becomes true here, and every edit list mode depends on it.
          saving = true;
          refreshSelectedRoom();

          // Every beginEditing call sets pendingMode first, so a null value here means a session
          // arrived without a requested mode.
          Preconditions.checkNotNull(pendingMode); // Pending mode must be set, whenever locked

          if (activity != null)
          {
            currentMode = pendingMode;
            pendingMode = null;
            activity.applyModeChange();
          }
          else // no activity attached: release the session again
          {
            pendingMode = null;
            ConfigState.this.editorSession.startFetch(null);
          }
        }

        @Override
        public void onChanged(Inventory model, boolean isSave)
        {
          ConfigState.this.config = model;
          refreshSelectedRoom();

          if (activity != null)
            activity.onSaveDismissed(isSave);
        }

        @Override
        public void onCancelled()
        {
          // The session is dropped, but currentMode is left as it was.
          editorSession = null;
          ConfigState.this.saving = false;

          if (activity != null)
            activity.onSessionReturned();
        }

        @Override
        public void onFinished(boolean aborted, Inventory model, Object parameter){}

        @Override
        public void onError(Object parameter)
        {
          editorSession = null;
          ConfigState.this.saving = false;
          currentMode = null;

          if (activity != null)
          {
            activity.onRestoreResult(parameter);
          }
        }

        @Override
        public void onAborted()
        {
          if (activity != null)
          {
            activity.showSaveFailedDialog();
          }
        }
      };

      inventoryManager = ServiceLocator.getInventoryManager();
    }

    private void refreshSelectedRoom()
    {
      // Finds the room with the same id in the new model. config must be non-null whenever a room
      // is selected.
      if (selectedRoom != null) selectedRoom = config.getLocation(selectedRoom.id);
    }

    private void attach(ConfigDefineRooms activity)
    {
      // Only one activity may be attached at a time.
      Preconditions.checkNull(this.activity);
      this.activity = activity;
    }

    private void detach(ConfigDefineRooms activity)
    {
      // Only the attached activity may detach itself.
      Preconditions.checkSame(this.activity, activity);
      this.activity = null;
    }
  }

  /**
   * A static class, so it keeps no activity reference and gets the activity only when finish is
   * called. It must be a ConfigDefineRooms, and the screen stays open with no room selected.
   */
  private static class ExitCallback implements ActivityFinisher
  {
    @Override
    public void finish(Activity activity)
    {
      ((ConfigDefineRooms) activity).clearRoomSelection();
    }
  }

  /**
   * If the location no longer exists in the model, nothing is renamed and false is returned.
   */
  private static class RenameDeviceTask extends SessionController
  {
    private final String newName;
    private final short locationAddress;

    public RenameDeviceTask(SessionOwner owner, short locationAddress, String name)
    {
      super(owner);

      // The address is the room id taken from the rename dialog's parameter.
      this.locationAddress = locationAddress;
      this.newName = name;
    }

    @Override
    public boolean accepts(Inventory model)
    {
      Location location = model.findLocationByAddress(locationAddress);
      if (location == null)
        return false;

      location.setDescription(newName);

      return true;
    }
  }

  /**
   * A location that is already gone makes the task return false.
   */
  private static class RemoveDeviceTask extends SessionController
  {
    private final short locationAddress;

    public RemoveDeviceTask(SessionOwner owner, short locationAddress)
    {
      super(owner);

      // The address is the room id from the confirmation dialog's parameter.
      this.locationAddress = locationAddress;
    }

    @Override
    public boolean accepts(Inventory model)
    {
      Location selectedLocation = model.findLocationByAddress(locationAddress);
      if (selectedLocation == null)
        return false;

      model.removeLocation(selectedLocation);
      return true;
    }
  }

  /**
   * A field initializer, so it exists before onCreate hands it to the room list.
   */
  private final AdapterView.OnItemClickListener roomClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      Location room = roomAdapter.getItem(position);
      selectRoom(room);
    }
  };

  /**
   * Both action callbacks are single shared instances whose item is overwritten on each long
   * click. Any mode already held in actionMode is dealt with before the item is replaced.
   */
  private boolean startRoomActionMode(Location item)
  {
    if (state.actionMode != null)
      state.actionMode.finish();

    // Replacing the room is safe only after the previous mode has finished, because the shared
    // callback reads it while the new mode runs.
    roomActionCallback.setRoom(item);
    state.actionMode = startSupportActionMode(roomActionCallback);

    return true;
  }

  private final RoomActionCallback roomActionCallback = new RoomActionCallback();
  private final DeviceActionCallback deviceActionCallback = new DeviceActionCallback();
  private final AdapterView.OnItemLongClickListener roomLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Location item = roomAdapter.getItem(position);
      return startRoomActionMode(item);
    }
  };

  /**
   * Works like startRoomActionMode for components. The long click always consumes the event.
   */
  private void startComponentActionMode(Application2 item)
  {
    if (state.actionMode != null)
      state.actionMode.finish();

    deviceActionCallback.storeComponent(item);
    state.actionMode = startSupportActionMode(deviceActionCallback);
  }

  private final AdapterView.OnItemLongClickListener componentLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Application2 item = componentAdapter.getItem(position);
      startComponentActionMode(item);
      return true;
    }
  };

  /**
   * Changes the physical environment of the current room.
   *
   * @param room
   *  The room to be modified.
   */
  private void changePe(Location room)
  {
    Preconditions.checkState(!state.saving);

    // The id must be stored before the session begins, because onSelectionMade reads it after the
    // environment dialog that applyModeChange opens.
    state.pendingRoomIndex = room.id;
    state.pendingMode = Mode.ChangePE;
    state.editorSession = sessionFactory.beginEditing(state.sessionListener);
  }

  private void removeApplication(Application2 component)
  {
    // Requires a selected room; the component leaves only that room's device list.
    state.selectedRoom.removeDevice(component);
    componentAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();
  }

  /**
   * Filled during construction, so ServiceLocator must already provide the backend when the
   * activity is created.
   */
  private final EditorBackend sessionFactory = ServiceLocator.getEditorBackend();

  private final DragSortListView.DropListener componentDropListener = new DragSortListView.DropListener()
  {
    @Override
    public void drop(int from, int to)
    {
      Log2.debug(TAG, String.format(Locale.ENGLISH, "Move from %d to %d", from, to));

      // Dropping a row back on its own place changes nothing. Positions match indexes in
      // selectedRoom.devices because the adapter is bound to that list, so a drop from 0 to 2
      // moves the first device to third place.
      if (from != to)
      {
        state.selectedRoom.moveDevice(from, to);
        refreshAndUpdate();
      }
    }
  };

  private final DragSortListView.DropListener roomDropListener = new DragSortListView.DropListener()
  {
    @Override
    public void drop(int from, int to)
    {
      if (from != to)
      {
        // Only the first change to a clean model makes save visible, so the menu is rebuilt only
        // then; later drops keep it as it is.
        boolean wasClean = !state.config.isDirty();
        state.config.moveLocation(from, to);
        roomAdapter.notifyDataSetChanged();
        updateRoomSelection();

        // the first change makes the save action available
        if (wasClean)
          invalidateOptionsMenu();
      }
    }
  };
}
