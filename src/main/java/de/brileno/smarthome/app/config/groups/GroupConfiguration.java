/*
 * Shows the groups of the current inventory and the components in each, and lets the user create,
 * rename, delete and change the members of a group. Member edits need an editor session:
 * startEditing or startAddGroup asks the backend for one, and StateCallback.onEdit stores the
 * granted session and calls finishPendingAction, which either asks for the new group's name or
 * enables member editing. Pending additions and removals build up in ConfigState, which is kept
 * across configuration changes and is bound to the visible activity only between onResume and
 * onPause. Saving, creating, renaming and deleting each run as a GroupTask that suspends inventory
 * auto-update and sends its requests. When the task ends, it reloads the inventory, turns
 * auto-update back on and reports the result, and applyConfig then resets the lists from the
 * reloaded inventory.
 */
package de.brileno.smarthome.app.config.groups;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.slv.smarthome.R;

import app.connection.OutgoingRequest;
import app.connection.RequestProcessor.CompletionCallback;
import app.connection.RequestProcessor.RequestStatus;
import app.device2.ServiceLocator;
import app.dialog.ConfirmDialog;
import app.dialog.EditNameDialog;
import app.dialog.MessageDialog;
import app.dialog.SaveChangesDialog;
import app.dialog.TakeoverDialog;
import app.editor.ActionCallback;
import app.editor.EditSession;
import app.editor.EditorSession;
import app.editor.EditorListener;
import app.inventory.BaseActivity;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.EndpointKey;
import app.inventory2.Inventory.Group;
import app.inventory2.InventoryManager;
import app.util.StatusMessage;
import app.ui.adapters.HeaderAdapter;
import util.Preconditions;
import events.Notifier;
import events.Notifier.ProgressIndicator;
import net.renvatec.ByteValue;
import net.renvatec.EntryListMessage;
import net.renvatec.ExtendedEntryList;
import net.renvatec.IdTextPacket;
import net.renvatec.IntNotice;
import net.renvatec.OptionalIntValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupConfiguration
  extends BaseActivity
  implements ComponentPickerDialog.Listener,
             SaveChangesDialog.SaveChangesListener,
             EditNameDialog.EditNameListener,
             TakeoverDialog.TakeoverListener,
             ConfirmDialog.ConfirmListener

{
  /**
   * Timeout in milliseconds passed to every sendTypedWithTimeout call in the delete, create and
   * save tasks; the rename request and the name-setting request after a create use sendTyped
   * without a timeout.
   */
  private static final long TASK_TIMEOUT = 120000; // 2min
  
  /**
   * Each callback is reused for every action mode it starts, so its target (group or member) must
   * be set just before startSupportActionMode is called.
   */
  public final GroupActionCallback groupActionCallback = new GroupActionCallback();
  public final MemberActionCallback memberActionCallback = new MemberActionCallback();
  
  public ListView groupList;
  public GroupAdapter groupAdapter;
  
  public ListView memberList;
  public MemberAdapter memberAdapter;
  
  /**
   * Read from a resource flag; when true both lists are visible at once, updateVisibility does
   * nothing, the title stays generic and back finishes instead of returning to the group list.
   */
  public boolean doubleColumn;
  
  /**
   * Shared with the tasks and StateCallback; holds all selection and edit data so it can outlive
   * this activity instance.
   */
  public ConfigState state;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Reusing the retained state lets a running task, an open editor session and unsaved member
    // edits continue after rotation; a new ConfigState, with its new progress indicators, is made
    // only when nothing was retained.
    state = (ConfigState) getLastCustomNonConfigurationInstance();
    if (state == null) {
      state = new ConfigState();
    }
    
    super.onCreate(savedInstanceState);
    
    doubleColumn = getResources().getBoolean(R.bool.config_groups_doublecolumn);
    
    setContentView(R.layout.config_groups);
    
    LinearLayout layout = (LinearLayout) findViewById(R.id.config_component_layout);
    layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    layout.setDividerDrawable(getResources().getDrawable(R.drawable.fragment_divider));
    
    
    groupAdapter = new GroupAdapter(this);
    
    groupList = (ListView) layout.findViewById(R.id.listGroups);
    groupList.setAdapter(groupAdapter);
    groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
        Group group = groupAdapter.getItem(position);
        selectGroup(group);
      }
    });
    
    groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long rowId) {
        Group group = groupAdapter.getItem(position);
        return onGroupLongClick(position, group);
      }
    });
    
    memberAdapter = new MemberAdapter(this);
    // The adapter is given the state's own members list, so later changes to that list followed by
    // notifyDataSetChanged are what update the member view.
    memberAdapter.setItems(state.members);
    
    memberList = (ListView) layout.findViewById(R.id.listGroupMembers);
    memberList.setAdapter(memberAdapter);
    memberList.setDivider(null);
    memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
        Application2 application = memberAdapter.getItem(position);
        onMemberClick(position, application);
      }
    });
    
    memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
        Application2 application = memberAdapter.getItem(position);
        return onMemberLongClick(position, application);
      }
    });
    // Single-choice mode lets a long-pressed member stay highlighted while its action mode is
    // open; the click handlers uncheck rows again.
    memberList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    
    // Labels come from the name provider so a pending rename and the name of a group still being
    // created appear in the list.
    groupAdapter.setLabelFormatter(state.groupNames);
    
    Inventory inventory = getInventory();
    
    // A new inventory is only taken over when no editor session is open, so a retained session
    // keeps its pending edits; smarthomeConfig must be set before refreshSelectedGroup, which
    // compares the selected group's inventory against it.
    if ((state.activeOperation == null) && (inventory != state.smarthomeConfig)) {
      // fresh config - apply whole inventory
      state.smarthomeConfig = inventory;
      state.refreshSelectedGroup();
      
      state.members.clear();
      if (state.selectedGroup != null) {
        for (Application2 member : state.selectedGroup.members) {
          state.members.add(member);
        }
      }
      memberAdapter.notifyDataSetChanged();
    }
    
    // The adapter holds state.groups itself, so rebuildGroupList refilling that list (plus a null
    // placeholder while creating) is what the group view shows.
    groupAdapter.setItems(state.groups);
    state.rebuildGroupList();
    syncGroupChecks();
    
    // While a session is open the group list is disabled so no other group can be picked, and
    // member rows are enabled only in that case.
    boolean busy = (state.activeOperation != null);
    groupList.setEnabled(!busy);
    memberAdapter.setItemsEnabled(busy);
    
    updateTitle();
    updateVisibility();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return state;
  }

  @Override
  public void onPause() {
    // With the owner cleared, callbacks arriving while paused see no activity: lock offers are
    // refused and a newly granted session is closed again. unbindOwner only clears the owner if it
    // is still this instance.
    state.unbindOwner(this);
    
    super.onPause();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    state.bindOwner(this);
  }
  
  /**
   * Returns the live members list, which already includes pending additions and excludes pending
   * removals, as the picker's excluded set.
   */
  @Override
  public List<Application2> getExcludedComponents() {
    return state.members;
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while a task is in flight or while an edit or add request is still waiting
    // for its session.
    if (state.runningTask != null) {
      return; // ignore

    } else if (state.adding || state.editing) {
      // a pending 'add group' or 'edit' mode ignores the back button
      return;

    } else if (state.activeOperation == null) {
      // no editing in progress, not adding a group, selecting another editable group not possible
      Preconditions.checkArgument(!state.hasChanges);
      Preconditions.checkArgument(!state.creatingGroup);

      // In single-column mode with a group open, back returns to the group list instead of leaving
      // the screen.
      if ((doubleColumn == false) && (state.selectedGroup != null)) {
        setSelectedGroup(null);
        syncGroupChecks();
        updateVisibility();
        invalidateOptionsMenu();
        updateTitle();
        
      } else { 
        finish();
      }

    } else if (state.activeOperation != null) {
      // Saving is only offered when there are changes and, for a new group, at least one member to
      // add; a new group without members is simply closed. FinishAction finishes the activity
      // whenever its onConfigured is invoked.
      if (state.hasChanges && (state.creatingGroup == false || !state.membersToAdd.isEmpty())) {
        // ask for save-/discard changes
        SaveChangesDialog dialog = SaveChangesDialog.newInstance(0, 0);
        dialog.show(getSupportFragmentManager(), "dlg-save");

      } else {
        // close config for selected group
        state.activeOperation.startFetch(new FinishAction());
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.config_groups, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem addGroup = menu.findItem(R.id.add_group);
    // Add group is hidden during a session or a pending add, and in single-column mode while a
    // group's members are shown.
    boolean showAddGroup = ((state.activeOperation == null) && (state.adding == false))
                        && ((state.selectedGroup == null) || doubleColumn);
    addGroup.setVisible(showAddGroup);

    MenuItem addDevice = menu.findItem(R.id.add_device);
    addDevice.setVisible(state.activeOperation != null);
    
    MenuItem editGroup = menu.findItem(R.id.edit_group);
    editGroup.setVisible((state.selectedGroup != null) && (state.activeOperation == null));

    MenuItem save = menu.findItem(R.id.save);
    // Same condition the back button uses to decide whether to ask about saving.
    save.setVisible(state.hasChanges && (state.creatingGroup == false || !state.membersToAdd.isEmpty()));

    MenuItem cancel = menu.findItem(R.id.cancel);
    cancel.setVisible(state.activeOperation != null);

    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Add group and add device fall through to the superclass call; the other handled items return
    // true directly.
    case R.id.add_group: {
      startAddGroup();
      break;
    }
    
    case R.id.edit_group: {
      startEditing();
      return true;
    }
    
    case R.id.save: {
      saveGroup();
      return true;
    }
    
    case R.id.cancel: {
      cancelEditing();
      return true;
    }
    
    case R.id.add_device: {
      showAddDeviceDialog();
      break;
    }
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onInventoryChanged() {
    // applyConfig discards pending member edits and names, so an inventory change during editing
    // resets the member list to the new inventory.
    Inventory inventory = getInventory();
    if (inventory != state.smarthomeConfig) {
      state.applyConfig(inventory);
    }
  }
  
  
  @Override
  public void onNameEntered(int requestCode, int tag, String text) {
    // Request code 0 comes from showRenameGroupDialog and 1 from the add-group name dialog opened
    // in finishPendingAction.
    switch (requestCode) {
    case 0: {
      // rename existing group
      renameGroup(state.renameTarget, text);
      state.renameTarget = null;
      invalidateOptionsMenu();
      break;
    }
    
    case 1: {
      // new group
      startCreateGroup(text);
      break;
    }
    }
  }
  
  /**
   * The session is granted asynchronously; editing stays set until StateCallback.onEdit calls
   * finishPendingAction, which enables the member rows.
   */
  public final void startEditing() {
    state.editing = true;
    state.activeOperation = ServiceLocator.getEditorBackend().beginEditing(state.callback);
    groupList.setEnabled(false);
  }
  
  /**
   * startFetch(null) closes the session without a completion action. A new group is undone by
   * dropping its trailing null placeholder and all pending lists; an existing group's session is
   * told to restore instead.
   */
  public final void cancelEditing() {
    // cancel operation
    if (state.activeOperation != null) {
      state.activeOperation.startFetch(null);
    }

    if (state.creatingGroup) {
      // While creating a group the placeholder is always the last entry in groups, so removing
      // index size - 1 removes exactly it.
      Preconditions.checkArgument(!state.groups.isEmpty());
      int position = state.groups.size() - 1;
      Preconditions.checkNull(state.groups.get(position));
      state.groups.remove(position);

      state.creatingGroup = false;
      state.members.clear();
      state.membersToAdd.clear();
      state.membersToRemove.clear();

    } else {
      Preconditions.checkPresent(state.selectedGroup);
      Preconditions.checkPresent(state.activeOperation);
      state.activeOperation.restore(null);
    }
    
    // re-enable list
    groupList.setEnabled(true);
    memberAdapter.setItemsEnabled(false);

    // Drops both pending renames and the name stored for the group being created.
    state.groupNames.clearNames();
    
    groupAdapter.notifyDataSetChanged();
    memberAdapter.notifyDataSetChanged();

    updateVisibility();
    invalidateOptionsMenu();   
  }
  
  public final void saveGroup() {
    // Only one task may occupy state.runningTask at a time, so a second save while one runs is
    // ignored.
    if (state.runningTask != null) {
      return;
    }
    saveGroupChanges(null);
  }
  
  
  /**
   * Called by ConfigState.applyConfig after the state has been replaced by a reloaded inventory.
   */
  public final void refreshViews() {
    syncGroupChecks();
    groupAdapter.notifyDataSetChanged();
    memberAdapter.notifyDataSetChanged();
    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
  }
  
  public final void updateVisibility() {
    if (doubleColumn) {
      return;
    }
    
    // In single-column mode only one list is visible: members while a group is open or being
    // created, otherwise the groups.
    boolean showGroup = (state.selectedGroup != null) || state.creatingGroup;
    
    groupList.setVisibility((showGroup) ? View.GONE : View.VISIBLE);
    memberList.setVisibility((showGroup) ? View.VISIBLE : View.GONE);
  }
  
  public final void onEmptyAction() {
  }
  
  public final void restoreListsEnabled() {
    groupList.setEnabled(true);
    memberAdapter.setItemsEnabled(false);
    
    updateTitle();
    invalidateOptionsMenu();
  }
  
  /**
   * Sets the checked rows to match the state. While creating, the checked row is the placeholder
   * at size - 1; with 3 real groups plus the placeholder, size is 4 and row 3 is checked.
   * Otherwise groups are matched by reference, which is why selectedGroup is refreshed to the
   * current inventory's instance.
   */
  public final void syncGroupChecks() {
    if (state.creatingGroup) {
      Preconditions.checkNull(state.selectedGroup);
      int groupIndex = state.groups.size();
      Preconditions.checkArgument(groupIndex > 0);
      
      Group group = state.groups.get(groupIndex - 1);
      Preconditions.checkNull(group);

      groupList.setItemChecked(groupIndex - 1, true);
      
    } else if (state.selectedGroup != null) {
      int numGroups = state.groups.size();
      for (int i = 0; i < numGroups; i++) {
        Group group = state.groups.get(i);
        groupList.setItemChecked(i, group == state.selectedGroup);
      }
    
    } else {
      // clear all
      for (int i = 0; i < state.groups.size(); i++) {
        groupList.setItemChecked(i, false);
      }
    }
  }

  public final void updateTitle() {
    ActionBar actionBar = getSupportActionBar();

    // Evaluates as (nothing selected and not creating) or doubleColumn. While creating,
    // selectedGroup is null and nameOf returns the name stored under the null key.
    if ((state.selectedGroup == null) && (state.creatingGroup == false) || doubleColumn) {
      actionBar.setTitle(R.string.title_group_config);
      
    } else {
      String groupDescription = state.groupNames.nameOf(this, state.selectedGroup);
      actionBar.setTitle(groupDescription);
    }
  }
  
  public final void showAddDeviceDialog() {
    DialogFragment dialog = ComponentPickerDialog.newInstance();
    dialog.show(getSupportFragmentManager(), "dlg-select-device");
  }
  
  /**
   * Copies the group's members into the shared list and rebinds the adapter; it does not check for
   * a session or pending changes, unlike selectGroup.
   */
  public final void setSelectedGroup(Group group) {
    state.selectedGroup = group;
    state.members.clear();
      
    if (group != null) {
      for (Application2 member : group.members) {
        state.members.add(member);
      }
    }
    memberAdapter.setItems(state.members);
    
    updateTitle();
  }
  
  
  public final void saveGroupChanges(ConfigurationCallback callback) {
    // A new group can only receive members, so its task needs an empty removal set and a non-empty
    // addition list; its name is the one stored under the null key by startCreateGroup.
    if (state.creatingGroup) {
      Preconditions.checkNull(state.runningTask);
      Preconditions.checkArgument(state.membersToRemove.isEmpty()); // can only add members into new group
      Preconditions.checkArgument(!state.membersToAdd.isEmpty());

      String name = state.groupNames.nameOf(this, null);
      // Auto-update stays off until GroupTask.applyChanges re-enables it after the task ends.
      ServiceLocator.getInventoryManager().disableAutoUpdate();
      CreateGroupTask task = new CreateGroupTask(state, name, state.membersToAdd);
      task.callback = callback;
      // The task is stored before shutdown() is invoked so that saveGroup and onBackPressed see it
      // as running, and applyChanges can clear it.
      state.runningTask = task;
      task.shutdown();

    } else {
      Group group = state.selectedGroup;
      Preconditions.checkPresent(group);

      ServiceLocator.getInventoryManager().disableAutoUpdate();
      SaveGroupTask task = new SaveGroupTask(state, group, state.membersToAdd, state.membersToRemove);
      task.callback = callback;

      state.runningTask = task;
      task.shutdown();
    }
  }
  
  /**
   * Starts a local, not yet sent, group: its name goes under the null key and a null placeholder
   * is appended to groups. This keeps the rule that creatingGroup is set exactly when groups ends
   * with a null entry.
   */
  public final void startCreateGroup(String groupName) {
    state.adding = false;
    state.creatingGroup = true;
    state.selectedGroup = null;
    
    state.groupNames.putName(null, groupName);
    
    state.members.clear();
    state.groups.add(null);
    
    state.membersToAdd.clear();
    state.membersToRemove.clear();

    // update views
    groupAdapter.notifyDataSetChanged();
    memberAdapter.notifyDataSetChanged();

    int n = state.groups.size();
    groupList.setItemChecked(n-1, true);
    
    memberAdapter.setItemsEnabled(true);
    groupList.setEnabled(false);
    
    updateTitle();
    invalidateOptionsMenu();
    updateVisibility();
  }

  /**
   * removeTarget is cleared whatever the answer; only a positive answer starts the delete task,
   * with auto-update off until it ends.
   */
  @Override
  public void onChoice(boolean positiveButton, int requestCode, int position) {
    Group group = state.removeTarget;
    state.removeTarget = null;

    if (positiveButton) {
      // disable cyclic auto-update - we're already performing inventory updates in this module
      ServiceLocator.getInventoryManager().disableAutoUpdate();

      state.runningTask = new DeleteGroupTask(state, group);
      state.runningTask.shutdown();
    }
  }

  @Override
  public void onSave(int requestCode, int which) {
    if (state.activeOperation != null) {
      saveGroupChanges(new FinishAction());
    }
  }

  @Override
  public void onDiscard(int requestCode, int which) {
    if (state.activeOperation != null) {
      state.activeOperation.startFetch(new FinishAction());
    } else {
      finish();
    }
  }

  @Override
  public void onCancel(int requestCode) {
    // Only the add-group name dialog (request code 1) needs cleanup: its session was already
    // granted, so declining the name closes it and clears the pending add.
    if (requestCode == 1 && state.activeOperation != null) {
      state.activeOperation.startFetch(null);
      state.adding = false;
    }
  }

  /**
   * Opens the group's contextual bar; returning true consumes the long click so it is not also
   * handled as a selection.
   */
  public final boolean onGroupLongClick(int position, Group group) {
    groupActionCallback.setGroup(group);
    
    state.actionMode = startSupportActionMode(groupActionCallback);
    
    return true;
  }

  public final void refreshActionBar() {
    invalidateOptionsMenu();
  }

  public final void showRenameGroupDialog(Group group) {
    state.renameTarget = group;
    
    // The group here is never null, so this yields its pending name or its description; the -1
    // resource would only be read for a null group.
    String name = state.groupNames.nameOrResource(this, group, -1);
    EditNameDialog
      .newInstance(name, R.string.group_name, R.string.group_name, 0, 0)
      .show(getSupportFragmentManager(), "dlg-rename");
  }

  public final void renameGroup(Group group, String name) {
    // The new name is stored locally first so the list shows it right away; it stays until the
    // reloaded inventory clears the names in applyConfig.
    state.groupNames.putName(group, name);
    groupAdapter.notifyDataSetChanged();
    
    // disable cyclic auto-update - we're already performing inventory updates in this module
    ServiceLocator.getInventoryManager().disableAutoUpdate();
    state.runningTask = new RenameGroupTask(state, group.id, name);
    state.runningTask.shutdown();
  }

  public final void showRemoveGroupDialog(Group group) {
    // Read and cleared again in onChoice when the confirm dialog answers.
    state.removeTarget = group;

    int acceptButton = R.string.remove;
    int declineButton = R.string.cancel;
    ConfirmDialog
      .newInstanceWithArgs(0, 0, R.string.remove_group, R.string.remove_group_question, acceptButton, declineButton, group.description)
      .show(getSupportFragmentManager(), "dlg-remove");
  }

  @Override
  public void onComponentPicked(Application2 application) {
    // Picking a component that is pending removal just cancels that removal instead of queueing an
    // addition; for example removing A and then picking A again leaves both pending sets empty,
    // though hasChanges stays true.
    if (state.membersToRemove.contains(application)) {
      state.membersToRemove.remove(application);
    } else {
      state.membersToAdd.add(application);
    }
    state.hasChanges = true;
    
    state.members.add(application);

    memberAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();    
  }

  public final void startAddGroup() {
    // The name dialog is deferred: it is shown by finishPendingAction once StateCallback.onEdit
    // reports the granted session.
    state.adding = true;

    // open the editor session first; the group name is asked once it has been granted
    state.activeOperation = ServiceLocator.getEditorBackend().beginEditing(state.callback);
    groupList.setEnabled(false);
    invalidateOptionsMenu();
  }

  public final void finishPendingAction() {
    // Exactly one of adding and editing must be pending when a session is granted. adding stays
    // set until startCreateGroup clears it after a name is entered.
    Preconditions.checkArgument(state.adding != state.editing);
    
    if (state.adding) {
      EditNameDialog
        .newInstance(null, R.string.group_name, R.string.dialog_add_group_title, 1, 0)
        .show(getSupportFragmentManager(), "dlg-create-new-group");

    } else if (state.editing) {
      state.editing = false;
      
      memberAdapter.setItemsEnabled(true);
      groupList.setEnabled(false);
    }
    
    invalidateOptionsMenu();
    updateTitle();
  }
  
  public final void showResultDialog(int type, int message) {
    getResources();
    
    DialogFragment dialog = MessageDialog.newInstance(type, message);
    dialog.show(getSupportFragmentManager(), "dlg-result");
  }
  
  public final void showLockDialog(String lockOwner) {
    // The answer arrives in onTakeover or onCancel(), which resolve the callback stored in
    // pendingInput.
    TakeoverDialog.newInstance(lockOwner).show(getSupportFragmentManager(), "dlg-lock");
  }
  
  @Override
  public void onTakeover() {
    // pendingInput was stored by StateCallback.tryOffer or GroupTask.offerSession just before the
    // lock dialog was shown.
    state.pendingInput.onSuccess();
    state.pendingInput = null;
  }
  
  @Override
  public void onCancel() {
    // Declining the takeover abandons any pending add or edit request before the stored callback
    // is told it failed.
    state.adding = false;
    state.editing = false;

    state.pendingInput.onFailure();
    state.pendingInput = null;
  }
  
  public final void selectGroup(Group group) {
    // A group can only be switched with no session and no unsaved changes; null is accepted only
    // when nothing is selected. Any open action mode is closed even when the same group is tapped
    // again.
    Preconditions.checkArgument((group != null) || (state.selectedGroup == null));
    Preconditions.checkArgument(!state.hasChanges);
    Preconditions.checkNull(state.activeOperation);
    
    if (state.actionMode != null) {
      state.actionMode.finish();
    }
    
    if (group == state.selectedGroup) {
      return;
    }
    
    setSelectedGroup(group);

    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
  }

  /**
   * Unchecks every member row; used when a member action mode ends so no row stays highlighted.
   */
  public final void syncMemberChecks() {
    int size = memberList.getCount();
    for (int i = 0; i < size; i++) {
      memberList.setItemChecked(i, false);
    }
  }
  
  public final void onMemberActionFinished() {
    invalidateOptionsMenu();
    syncMemberChecks();
  }

  public final void onMemberClick(int position, Application2 member) {
    if (state.actionMode != null) {
      state.actionMode.finish();
    }
    // A plain tap is not a selection, so the row checked by single-choice mode is cleared again.
    memberList.setItemChecked(position, false);
  }
  
  public final boolean onMemberLongClick(int position, Application2 member) {
    // Member actions only make sense during a session; returning false leaves the long click
    // unhandled.
    if (state.activeOperation == null) {
      // only show contextual action bar when user is in edit mode
      memberList.setItemChecked(position, false);
      return false;
    }
    
    if (state.actionMode != null) {
      state.actionMode.finish();
    }
    
    memberList.setItemChecked(position, true);
    
    memberActionCallback.setMember(member);
    state.actionMode = startSupportActionMode(memberActionCallback);
    
    return true;
  }
  
  /**
   * Converts components to endpoint keys in iteration order; an empty collection gives an empty
   * list.
   */
  public static List<EndpointKey> toMemberDescriptors(Collection<Application2> components) {
    List<EndpointKey> result = new LinkedList<>();
    for (Application2 component : components) {
      result.add(new EndpointKey(component));
    }
    return result;
  }

  /**
   * Inverse of onComponentPicked: removing a pending addition just drops it, anything else is
   * queued for removal; the member leaves the shown list either way.
   */
  public final void toggleMember(Application2 member) {
    if (state.membersToAdd.contains(member)) {
      state.membersToAdd.remove(member);

    } else {
      state.membersToRemove.add(member);
    }
    state.hasChanges = true;
    
    state.members.remove(member);
    syncMemberChecks();

    memberAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();
  }

  
  /**
   * Kept across activity instances through the retained non-configuration instance. Callbacks and
   * tasks reach the UI only through owner, which is null while no activity is resumed.
   */
  public static class ConfigState {
    // states
    public boolean editing;
    /**
     * Set while waiting for an editor session to be granted for an edit or an add; read by
     * finishPendingAction to choose what follows.
     */
    public boolean adding;
    
    public Group selectedGroup;
    /**
     * When set, selectedGroup is null and groups ends with a null placeholder standing for the
     * group being created.
     */
    public boolean creatingGroup;
    
    public boolean loading;
    
    public final GroupNameProvider groupNames = new GroupNameProvider();

    public final List<Group> groups = new LinkedList<>();
    public final List<Application2> members = new LinkedList<>();

    // action data
    public Group renameTarget;
    public Group removeTarget;

    /**
     * Removals are kept as a set; additions as a list that keeps the order in which components
     * were picked.
     */
    public final Set<Application2> membersToRemove = new HashSet<>();
    public final List<Application2> membersToAdd = new LinkedList<>();
    public final StateCallback callback = new StateCallback();

    // callback data
    public GroupConfiguration owner;
    public Inventory smarthomeConfig;
    public ActionMode actionMode;
    /**
     * Non-null while an editor session is open; most UI gates (menus, back, selection, long
     * clicks) test this.
     */
    public EditorSession activeOperation;
    public boolean hasChanges;
    public ActionCallback pendingInput;
    /**
     * The GroupTask in flight, or null; cleared at the start of GroupTask.applyChanges.
     */
    public EditSession runningTask;
    
    public final ProgressIndicator saveProgress;
    public final ProgressIndicator removeProgress;
    public final ProgressIndicator renameProgress;
    public final ProgressIndicator inventoryProgress;
    public final ProgressIndicator createProgress;
    
    public ConfigState() {
      Notifier notifier = ServiceLocator.getNotifier();

      // Each indicator gets its own id and status text and starts hidden; tasks and
      // startInventoryUpdate drive them.
      saveProgress = notifier.createIndicator(11);
      saveProgress.setStatus(new StatusMessage(R.string.save_in_progress));
      saveProgress.hide();
      
      removeProgress = notifier.createIndicator(12);
      removeProgress.setStatus(new StatusMessage(R.string.remove_group_in_progress));
      removeProgress.hide();
      
      renameProgress = notifier.createIndicator(19);
      renameProgress.setStatus(new StatusMessage(R.string.rename_group_in_progress));
      renameProgress.hide();
      
      inventoryProgress = notifier.createIndicator(20);
      inventoryProgress.setStatus(new StatusMessage(R.string.update_inventory_in_progress));
      inventoryProgress.hide();

      createProgress = notifier.createIndicator(21);
      createProgress.setStatus(new StatusMessage(R.string.create_group_in_progress));
      createProgress.hide();
    }
    
    /**
     * Receives editor-session events for the state, so it keeps working while no activity is bound
     * and must check owner before touching the UI.
     */
    public class StateCallback implements EditorListener {
      
      @Override
      public void onOpened(Inventory inventory, Object callback) {
        // nop
      }
      
      @Override
      public void onData(byte[] data, /* not needed */ String field) {
        // nop
      }
      
      @Override
      public void onReady(Inventory inventory) {
        // take over changes into ui
        applyConfig(inventory);
      }
      
      @Override
      public boolean tryOffer(ActionCallback callback, String lockOwner) {
        // When the lock is held elsewhere: with no visible activity the offer is refused;
        // otherwise the callback is kept until the takeover dialog is answered.
        if (owner == null) {
          // don't take lock if UI component is not visible
          return false;
        }
        
        pendingInput = callback;
        owner.showLockDialog(lockOwner);

        return true;
      }
      
      @Override
      public void onEdit(EditorSession session, Inventory inventory, Object callback) {
        // operation accepted, update ui accordingly
        if (owner != null) {
          // The granted session and its inventory replace the current ones before the pending add
          // or edit is continued.
          activeOperation = session;
          smarthomeConfig = inventory;
          
          owner.finishPendingAction();
          
        } else {
          // With no activity to edit in, the session is closed again at once rather than left
          // open.
          session.startFetch(null);
        }
      }
      
      @Override
      public void onCancelled() {
        // Resets all pending edits and rebuilds the member list from the selected group as it is
        // in the current inventory.
        activeOperation = null; // operation already cancelled
        hasChanges = false;
        
        membersToAdd.clear();
        membersToRemove.clear();
        groupNames.clearNames();
        
        members.clear();
        if (selectedGroup != null) {
          for (Application2 member : selectedGroup.members) {
            members.add(member);
          }
        }
        
        if (owner != null) {
          owner.restoreListsEnabled();
        }
      }
      
      @Override
      public void onAborted() {
        // nop
      }
      
      @Override
      public void onError(Object callback) {
        // The callback may be a FinishAction passed with startFetch; owner may be null here and
        // FinishAction ignores null.
        if (owner != null) {
          owner.onEmptyAction();
        }
        
        if (callback != null && callback instanceof ConfigurationCallback) {
          ConfigurationCallback configCallback = (ConfigurationCallback) callback;
          configCallback.onConfigured(owner);
        }
      }
      
      @Override
      public void onFinished(boolean success, Inventory inventory, Object extra) {
        // nop
      }
      
      @Override
      public void onChanged(Inventory inventory, boolean reload) {
        // nop
      }
    };
    
    
    public final InventoryManager.RequestCallback configListener = new InventoryManager.RequestCallback() {
      @Override
      public void onCompleted(Inventory inventory) {
        // The reload started after each task ends lands here, and applyConfig replaces the lists
        // with the new inventory.
        inventoryProgress.finish();
        
        loading = false;
        
        applyConfig(inventory);
      }
      
      @Override
      public void onCancelled() {
        // nop
      }
    };
    
    // initiate asynchronous config update
    public final void startInventoryUpdate() {
      inventoryProgress.start();
      
      ServiceLocator.getInventoryManager().requestUpdate(configListener, true, false);
    }

    public final void refreshSelectedGroup() {
      // Groups are matched across inventories by id; if the id is 0 or not found in the new
      // inventory, the selection becomes null.
      if (selectedGroup != null) {
        // the selected group belongs to an older inventory: look it up again
        if (selectedGroup.inventory != smarthomeConfig) {
          selectedGroup = findGroupById(selectedGroup.id);
        }
      }
    }
    
    public final void removeLastGroup() {
      int size = groups.size();
      // Precondition: the last entry is the null placeholder for the group being created.
      Preconditions.checkArgument(size > 0);
      int pos = size - 1;
      Preconditions.checkNull(groups.get(pos));
      groups.remove(pos);
    }
    
    /**
     * Order matters: rebuildGroupList runs while creatingGroup is still set and appends a
     * placeholder, which removeLastGroup then drops. For example, if the reload holds 4 groups
     * including the new one, groups becomes 4 plus null, then 4 again.
     */
    public void applyConfig(Inventory inventory) {
      smarthomeConfig = inventory;
      rebuildGroupList();
      refreshSelectedGroup();
      
      groupNames.clearNames();

      members.clear();
      if (selectedGroup != null) {
        for (Application2 application : selectedGroup.members) {
          members.add(application);
        }
      }
      
      membersToAdd.clear();
      membersToRemove.clear();
      
      if (creatingGroup) {
        // new group has been created into this inventory => discard phantom group instance
        creatingGroup = false;
        removeLastGroup();
      }
      
      hasChanges = false;
      
      if (owner != null) {
        owner.refreshViews();
      }
    }

    public final void bindOwner(GroupConfiguration configuration) {
      owner = configuration;
    }

    public final void unbindOwner(GroupConfiguration configuration) {
      if (owner == configuration) {
        owner = null;
      }
    }

    public final Group findGroupById(int remoteId) {
      // Id 0 never matches a group; CreateGroupTask uses 0 to ask for a new group. Otherwise a
      // linear scan of the current inventory.
      if (remoteId == 0) {
        return null;
      }
      for (Group group : smarthomeConfig.getGroups()) {
        if (group.id == remoteId) {
          return group;
        }
      }
      return null;
    }

    /**
     * Refills groups in inventory order and keeps the creation placeholder last.
     */
    public final void rebuildGroupList() {
      groups.clear();
      if (smarthomeConfig != null) {
        groups.addAll(smarthomeConfig.getGroups());
      }

      if (creatingGroup) {
        groups.add(null); // placeholder for the group being created
      }
    }
  }
  
  /**
   * Contextual actions for one long-pressed group; each action opens its dialog and then ends the
   * action mode, and destroying it clears state.actionMode.
   */
  public class GroupActionCallback implements ActionMode.Callback {
    public Group group;
    
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
      switch (item.getItemId()) {
      case R.id.rename_group: {
        showRenameGroupDialog(group);
        actionMode.finish();
        return true;
      }
      
      case R.id.remove_group: {
        showRemoveGroupDialog(group);
        actionMode.finish();
        return true;
      }
      }
      
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      state.actionMode = null;
      refreshActionBar();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      // Uses the name provider so a pending rename shows as the title.
      String groupDescription = state.groupNames.nameOf(GroupConfiguration.this, group);
      actionMode.setTitle(groupDescription);
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      actionMode.getMenuInflater().inflate(R.menu.config_group_action, menu);
      return true;
    }
    
    public void setGroup(Group group) {
      this.group = group;
    }
  }
  
  /**
   * Contextual action for one member; the only action queues its removal through toggleMember.
   * member is cleared on destroy, so setMember must be called before each start.
   */
  public class MemberActionCallback implements ActionMode.Callback {
    public Application2 member;
    
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
      Preconditions.checkPresent(member);
      
      switch (item.getItemId()) {
      case R.id.remove: {
        toggleMember(member);
        actionMode.finish();
        return true;
      }
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      state.actionMode = null;
      member = null;
      
      onMemberActionFinished();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      actionMode.setTitle(member.getDisplayName());
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      actionMode.getMenuInflater().inflate(R.menu.config_group_member_actionmode, menu);
      return true;
    }
    
    public void setMember(Application2 member) {
      this.member = member;
    }
  }
  
  /**
   * Run after a task or session completes; the activity passed in may be null if none is bound.
   */
  public interface ConfigurationCallback {
    void onConfigured(GroupConfiguration configuration);
  }
  
  public static class FinishAction implements ConfigurationCallback {
    @Override
    public void onConfigured(GroupConfiguration configuration) {
      if (configuration != null) {
        configuration.finish();
      }
    }
  }
  
  /**
   * Member rows share one enabled flag: isItemEnabled returns it for every position, and
   * setItemsEnabled redraws the list.
   */
  public final class MemberAdapter extends HeaderAdapter<Application2> {
    
    public boolean itemsEnabled;
    
    public MemberAdapter(Context context) {
      super(context, context.getResources().getDrawable(R.drawable.list_divider), 2);
      itemsEnabled = true;
    }
    
    @Override
    public void initHolder(ViewGroup parent, ViewHolder target) {
      target.dragHandle.setVisibility(View.GONE);
      target.description.setVisibility(View.GONE);
    }
    
    @Override
    public void bindView(int position, Application2 item, ViewHolder holder) {
      holder.header.setText(item.getName());
      holder.icon.setImageResource(item.getIconResource());
    }
    
    @Override
    public boolean isItemEnabled(int position) {
      return itemsEnabled;
    }
    
    public void setItemsEnabled(boolean newValue) {
      itemsEnabled = newValue;
      notifyDataSetChanged();
    }
  }
  
  /**
   * Base for the four server operations. clearSelection is true for create and save, which close
   * the editor session when they end; rename and delete leave it alone.
   */
  public static abstract class GroupTask extends EditSession {
    public final ConfigState state;
    public final boolean clearSelection;
    public ConfigurationCallback callback;
    
    public GroupTask(ConfigState state, boolean autoSave, boolean clearSelection, ProgressIndicator progress) {
      super(progress, autoSave);
      this.state = state;
      this.clearSelection = clearSelection;
    }
    
    @Override
    public void applyChanges(boolean success) {
      // Cleared first so a new task can start from the callback or result dialog below.
      state.runningTask = null;
      
      if (clearSelection && (state.activeOperation != null)) {
        state.activeOperation.startFetch(null);
        state.activeOperation = null;
      }
      
      // reload the inventory after this operation completed
      state.startInventoryUpdate();
      ServiceLocator.getInventoryManager().enableAutoUpdate();

      if (callback != null) {
        callback.onConfigured(state.owner);
      }

      // A null result means full success and no dialog; no dialog is shown while no activity is
      // bound.
      TaskResult result = buildResult(success);
      if ((state.owner != null) && (result != null)) {
        state.owner.showResultDialog(result.titleRes, result.messageRes);
      }
    }

    @Override
    public boolean offerSession(ActionCallback callback, String lockOwner) {
      // Same lock handling as StateCallback.tryOffer: refused without a visible activity,
      // otherwise resolved by the takeover dialog.
      if (state.owner == null) {
        // don't take lock if UI component is not visible
        // -> ignore update
        return false;
      }
      
      state.pendingInput = callback;
      state.owner.showLockDialog(lockOwner);

      return true;
    }
    
    public abstract TaskResult buildResult(boolean success);
    
    public static class TaskResult {
      public final int titleRes;
      public final int messageRes;

      public TaskResult(int title, int message) {
        this.titleRes = title;
        this.messageRes = message;
      }
    }
  }
  
  
  /**
   * Local names keyed by Group identity override descriptions; the null key holds the name of the
   * group being created. HashMap allows the null key.
   */
  public static class GroupNameProvider implements GroupAdapter.LabelFormatter {
    
    public final Map<Group, String> names = new HashMap<>();
    
    public GroupNameProvider() {
      // nop
    }
    
    
    @Override
    public String formatLabel(Context context, int position, Group group) {
      return nameOf(context, group);
    }
    
    public void clearNames() {
      names.clear();
    }
    
    public String nameOf(Context context, Group group) {
      return nameOrResource(context, group, R.string.unnamed);
    }
    
    public String nameOrResource(Context context, Group group, int unnamedResId) {
      // Lookup order: local override, then the group's description, then the given string resource
      // for a null group without an override.
      String name = names.get(group);
      if (name != null) {
        return name;
      }
      
      return (group != null) ? group.description : context.getString(unnamedResId);
    }
    
    public void putName(Group group, String name) {
      names.put(group, name);
    }
  }
  
  /**
   * Sends one rename request; a reply value of 0 completes the task, any other value or no reply
   * cancels it.
   */
  public static class RenameGroupTask extends GroupTask {
    public final OutgoingRequest renameRequest;

    public RenameGroupTask(ConfigState state, int groupId, String groupName) {
      super(state, true, false, state.renameProgress);

      renameRequest = new IdTextPacket(groupId, groupName);
    }

    @Override
    public void onClosed() {
      dispatcher.sendTyped(renameRequest, null, ByteValue.PARSER, renameCallback);
    }

    public final CompletionCallback<ByteValue> renameCallback = new CompletionCallback<ByteValue>() {
      @Override
      public void onComplete(RequestStatus requestStatus, int requestId, Object callback, ByteValue value) {
        if ((value != null) && (value.value == 0)) {
          markDone();
        } else {
          cancel();
        }
      }
    };

    @Override
    public TaskResult buildResult(boolean success) {
      if (success) {
        return null;

      } else {
        return new TaskResult(R.string.failure, R.string.group_rename_failed);
      }
    }
  }
  
  /**
   * For a group with members, a member-removal request goes first and its reply is handled by
   * groupCallback; the group delete request's reply is handled by membersCallback. An empty group
   * skips straight to the delete request.
   */
  public static class DeleteGroupTask extends GroupTask {
    public final OutgoingRequest groupRequest;
    public OutgoingRequest membersRequest;
    
    public boolean partialDelete;

    public DeleteGroupTask(ConfigState state, Group group) {
      super(state, true, false, state.removeProgress);
      
      if (!group.members.isEmpty()) {
        membersRequest = new ExtendedEntryList(group.id, toMemberDescriptors(group.members));
      }
      groupRequest = new IntNotice(group.id);
    }

    @Override
    public void onClosed() {
      if (membersRequest != null) {
        dispatcher.sendTypedWithTimeout(membersRequest, null, OptionalIntValue.PARSER, groupCallback, TASK_TIMEOUT);
      } else {
        dispatcher.sendTypedWithTimeout(groupRequest, null, ByteValue.PARSER, membersCallback, TASK_TIMEOUT);
      }
    }
    
    public final CompletionCallback<OptionalIntValue> groupCallback = new CompletionCallback<OptionalIntValue>() {
      @Override
      public void onComplete(RequestStatus requestStatus, int requestId, Object callback, OptionalIntValue value) {
        if (value == null) {
          cancel();
          return;
        }
        
        // kind 0 continues with the group delete; -1 records that members were only partly removed
        // before cancelling; anything else just cancels.
        byte kind = value.kind;
        if (kind == 0) {
          dispatcher.sendTypedWithTimeout(groupRequest, null, ByteValue.PARSER, membersCallback, TASK_TIMEOUT);

        } else if (kind == -1) {
          // members only partially removed
          partialDelete = true;
          cancel();

        } else {
          cancel();
        }
      }
    };

    public final CompletionCallback<ByteValue> membersCallback = new CompletionCallback<ByteValue>() {
      @Override
      public void onComplete(RequestStatus requestStatus, int requestId, Object callback, ByteValue value) {
        if (value == null) {
          cancel();
          return;
        }

        if (value.value == 0) {
          markDone();
        } else {
          cancel();
        }
      }
    };

    /**
     * A partial member removal gets its own message; any other failure uses the general
     * delete-failed message.
     */
    @Override
    public TaskResult buildResult(boolean success) {
      if (success) {
        return null;

      } else if (partialDelete) {
        return new TaskResult(R.string.failure, R.string.group_delete_partial);

      } else {
        return new TaskResult(R.string.failure, R.string.group_delete_failed);
      }
    }
  }
  
  /**
   * Creates the group and adds members in one request with group id 0, then names it using the id
   * returned in the reply. Reply kind 0 or -1 both mean the group exists, so naming goes ahead
   * either way.
   */
  public static class CreateGroupTask extends GroupTask {
    public final String groupName;
    public final List<EndpointKey> members;
    public int groupId;
    public boolean membersAdded;
    public boolean nameSet;

    public CreateGroupTask(ConfigState state, String groupName, List<Application2> memberList) {
      super(state, false, true, state.createProgress);
      this.groupName = groupName;
      this.members = toMemberDescriptors(memberList);
    }
    
    @Override
    public void onClosed() {
      EntryListMessage message = new EntryListMessage(0, members); // groupID = 0: create new
      dispatcher.sendTypedWithTimeout(message, null, OptionalIntValue.PARSER, membersCallback, TASK_TIMEOUT);
    }
    
    public final CompletionCallback<OptionalIntValue> membersCallback = new CompletionCallback<OptionalIntValue>() {
      @Override
      public void onComplete(RequestStatus requestStatus, int requestId, Object callback, OptionalIntValue value) {
        if ((value != null) && (value.kind == 0)) {
          // group created and components added
          membersAdded = true;

        } else if ((value != null) && (value.kind == -1)) {
          // group created and at least one component added
          membersAdded = false;
          
        } else {
          cancel();
          return;
        }
        
        // set group name if group has been created
        groupId = value.value;
        IdTextPacket request = new IdTextPacket(groupId, groupName);
        dispatcher.sendTyped(request, null, ByteValue.PARSER, nameCallback);
      }
    };

    public final CompletionCallback<ByteValue> nameCallback = new CompletionCallback<ByteValue>() {
      @Override
      public void onComplete(RequestStatus requestStatus, int requestId, Object callback, ByteValue value) {
        // Naming never cancels the task: the outcome is only recorded and reported by buildResult.
        nameSet = ((value != null) && (value.value == 0));
        markDone();
      }
    };

    @Override
    public TaskResult buildResult(boolean success) {
      // Reports the first problem in order: overall failure, then incomplete member adds, then a
      // failed name.
      if (!success) {
        return new TaskResult(R.string.failure, R.string.group_create_failed);
      }
      if (!membersAdded) {
        return new TaskResult(R.string.failure, R.string.group_create_partial);
      }
      if (!nameSet) {
        return new TaskResult(R.string.failure, R.string.group_set_name_failed);
      }
      return null;
    }
  }
  
  /**
   * Runs up to two steps, adding then removing members, through runNextStep. Each step nulls its
   * list before sending, so the next call moves on. With add {A} and remove {B}: add, reply,
   * remove, reply, markDone. Empty lists are stored as null and skipped.
   */
  public static class SaveGroupTask extends GroupTask {
    public final int groupId;
    public List<EndpointKey> membersToAdd;
    public List<EndpointKey> membersToRemove;
    
    public boolean addSucceeded = true;
    /**
     * Both default to true so a skipped step counts as successful.
     */
    public boolean removeSucceeded = true;
    
    public SaveGroupTask(ConfigState state, Group group, Collection<Application2> add, Collection<Application2> remove) {
      super(state, false, true, state.saveProgress);
      this.groupId = group.id;
      this.membersToRemove = (remove != null && !remove.isEmpty()) ? toMemberDescriptors(remove) : null;
      this.membersToAdd    = (add    != null && !add   .isEmpty()) ? toMemberDescriptors(add)    : null;
    }

    @Override
    public void onClosed() {
      runNextStep();
    }
    
    public final void addMembers() {
      Preconditions.checkPresent(membersToAdd);
      
      EntryListMessage message = new EntryListMessage(groupId, membersToAdd);
      membersToAdd = null;
      
      dispatcher.sendTypedWithTimeout(message, null, OptionalIntValue.PARSER, new CompletionCallback<OptionalIntValue>() {
        @Override
        public void onComplete(RequestStatus requestStatus, int requestId, Object callback, OptionalIntValue value) {
          if (value == null) {
            cancel();
            
          } else {
            // A non-zero kind marks the step as partly failed but still continues with the next
            // step; only a missing reply cancels.
            addSucceeded = (value.kind == 0);
            runNextStep();
          }
        }
      }, TASK_TIMEOUT);
    }
    
    public final void removeMembers() {
      Preconditions.checkPresent(membersToRemove);

      ExtendedEntryList message = new ExtendedEntryList(groupId, membersToRemove);
      membersToRemove = null;
      
      dispatcher.sendTypedWithTimeout(message, null, OptionalIntValue.PARSER, new CompletionCallback<OptionalIntValue>() {
        @Override
        public void onComplete(RequestStatus requestStatus, int requestId, Object callback, OptionalIntValue value) {
          if (value == null) {
            cancel();
            
          } else {
            removeSucceeded = (value.kind == 0);
            runNextStep();
          }
        }
      }, TASK_TIMEOUT);
    }
    
    public final void runNextStep() {
      if (membersToAdd != null) {
        addMembers();

      } else if (membersToRemove != null) {
        removeMembers();

      } else {
        markDone();
      }
    }

    @Override
    public TaskResult buildResult(boolean success) {
      if (!success) {
        return new TaskResult(R.string.failure, R.string.group_update_failed);
      }
      
      // Success with a failed add or remove step is reported as a partial update.
      if (addSucceeded && removeSucceeded) {
        return null;
        
      } else {
        return new TaskResult(R.string.failure, R.string.group_update_partial);
      }
    }
  }
}
