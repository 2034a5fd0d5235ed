/*
 * Lists the inventory's scenes and shows the devices of the selected scene's group, so the user
 * can create, edit, rename and remove scenes through requests on the main dispatcher. Every
 * request carries the retained SceneState as its state object. The static callbacks pass each
 * reply to a SceneState step, which updates the shared flags and calls the activity only while one
 * is attached between onResume and onPause. Creating runs create, then an optional rename, then
 * store. Editing runs recall, live control of members, an optional rename, then store. The editing
 * and creating flags decide which menu items show and whether the scene list accepts taps.
 */
package de.brileno.smarthome.app.config.scenes;

import static util.Preconditions.checkFalse;
import static util.Preconditions.checkNotNull;
import static util.Preconditions.checkNull;
import static util.Preconditions.checkSame;
import static util.Preconditions.checkState;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.ui.adapters.DeviceEntryAdapter;
import app.ui.adapters.HeaderAdapter;
import app.inventory.BaseActivity;
import cluster.ClusterMap;
import com.slv.smarthome.R;
import app.connection.RequestProcessor;
import app.connection.RequestProcessor.CompletionCallback;
import app.connection.RequestProcessor.RequestStatus;
import datatypes.DataType;
import de.brileno.smarthome.activities.ExtendedClusterDialog;
import events.Device;
import app.dialog.EditNameDialog;
import app.util.StatusMessage;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Group;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Scene;
import app.inventory2.InventoryManager;
import app.inventory2.NetworkModel;
import app.inventory2.ResultCache;
import events.Notifier;
import net.renvatec.ByteIntPair;
import net.renvatec.ByteValue;
import protocol.CreateSceneMessage;
import net.renvatec.IntRequest;
import protocol.RemoveSceneMessage;
import protocol.RenameSceneMessage;
import protocol.StoreSceneMessage;
import app.cluster.DataProvider;
import app.cluster.ControlItem;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import app.cluster.DialogHost;
import app.device2.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity for configuring scenes.
 */
public class SceneConfiguration extends BaseActivity implements GroupSelectorDialog.Host,
    EditNameDialog.EditNameListener, ExtendedClusterDialog.ClusterHost, DataProvider {

  /**
   * Being static, the callback captures no activity; it reaches the current one only through
   * SceneState.owner. Success needs both a Success status and a reply byte of 0, so a null reply,
   * an error status or any non-zero byte all end in onRecallFailed.
   */
  private static final CompletionCallback<ByteValue> EDIT_SCENE_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          if ((status == RequestStatus.Success) && (msg != null)) {
            if (msg.value == 0) {
              ss.onRecallDone();
              return;
            }
          }

          ss.onRecallFailed();
        }
      };

  /**
   * The reply pairs a status with a value; only status 0 counts, and then value is the id of the
   * new scene, which onCreated uses for the rename and store that follow.
   */
  private static final CompletionCallback<ByteIntPair> CREATE_SCENE_CALLBACK =
      new CompletionCallback<ByteIntPair>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteIntPair msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          if ((status == RequestStatus.Success) && (msg != null)) {
            if (msg.status == 0) {
              ss.onCreated(msg.value);
              return;
            }
          }

          ss.onCreateFailed();
        }
      };

  /**
   * Both outcomes run cancelRequests inside SceneState, so inventory auto-update comes back on
   * whether the removal succeeded or not.
   */
  private static final CompletionCallback<ByteValue> REMOVE_SCENE_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          if ((status == RequestStatus.Success) && (msg != null)) {
            if (msg.value == 0) {
              ss.onRemoveDone();
              return;
            }
          }

          ss.onRemoveFailed();
        }
      };

  /**
   * Last step of creating a scene: the store request sent for createdSceneId after the create
   * reply and any rename.
   */
  private static final CompletionCallback<ByteValue> STORE_NEW_SCENE_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          if ((status == RequestStatus.Success) && (msg != null)) {
            if (msg.value == 0) {
              ss.onNewSceneSaved();
              return;
            }
          }

          ss.onNewSceneSaveFailed();
        }
      };

  /**
   * Last step of editing an existing scene: the store request sent for selectedScene.id from
   * saveScene or onNameSaved.
   */
  private static final CompletionCallback<ByteValue> STORE_SCENE_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          if ((status == RequestStatus.Success) && (msg != null)) {
            if (msg.value == 0) {
              ss.onSaveDone();
              return;
            }
          }

          ss.onSaveFailed();
        }
      };

  /**
   * Used for renames started from the action mode (name event 1). The status is not consulted;
   * result is true only for a non-null reply whose byte is 0.
   */
  private static final CompletionCallback<ByteValue> RENAME_SCENE_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          ss.renameLoader.dismiss();

          checkNotNull(ss);
          final boolean result = (msg != null) && (msg.value == 0);
          ss.onRenameResult(result);
        }
      };

  /**
   * Used for the rename that runs as part of a save. onNameSaved goes on to the store request in
   * either case, so the outcome the user sees comes from the store reply.
   */
  private static final CompletionCallback<ByteValue> SAVE_NAME_CALLBACK =
      new CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestStatus status, int seq, Object state, ByteValue msg) {
          SceneState ss = (SceneState) state;
          checkNotNull(ss);

          final boolean result = (msg != null) && (msg.value == 0);
          ss.onNameSaved(result);
        }
      };

  /**
   * Holds everything that must outlive one activity instance: it is handed on through
   * retainState and picked up again by getRetainedState. Between onPause and onResume owner is null,
   * so every completion step checks owner before calling back and otherwise only updates these
   * fields.
   */
  public static class SceneState {
    /**
     * Attached and detached together with owner. The same object is the back-stack listener
     * registered in onCreate, the DialogOpener returned by getListener, and the source for
     * getData.
     */
    private final DialogHost tracker = new DialogHost();

    /**
     * Both services are fetched once, when the state is built, and shared by every activity
     * instance that reuses this state.
     */
    final RequestProcessor requestQueue = ServiceLocator.getMainDispatcher();
    final InventoryManager sceneManager = ServiceLocator.getInventoryManager();

    /**
     * Each indicator is set up once in the constructor; later steps only call show and dismiss on
     * it around their request.
     */
    final Notifier.ProgressIndicator renameLoader;
    final Notifier.ProgressIndicator saveLoader;
    final Notifier.ProgressIndicator recallLoader;
    final Notifier.ProgressIndicator removeLoader;

    /**
     * In every transition in this class, creating is set only together with editing, and each path
     * that ends a creation clears both.
     */
    boolean editing;
    boolean creating;
    /**
     * Name entered for a new scene. On save it is applied by a rename request before the store;
     * every end of a save or edit clears it.
     */
    String pendingName;
    /**
     * Network model last applied by onInventoryChanged. Comparing it with the current model skips
     * a rebuild when nothing new has arrived.
     */
    NetworkModel store;
    Scene pendingRename;
    Scene selectedScene;
    Group pendingGroup;
    Group selectedGroup;
    /**
     * The same list object is handed to sceneAdapter, so changes need notifyDataSetChanged. During
     * creation a PlaceholderScene is appended as its last element.
     */
    ArrayList<Scene> sceneItems;
    Device executingDevice;
    ActionMode actionMode;
    ClusterMap memberMap;
    /**
     * The resumed activity, or null while none is between onResume and onPause; completion steps
     * check it before calling back.
     */
    SceneConfiguration owner;
    /**
     * Id from the create reply; the rename and store requests for the new scene, and the
     * reselection after saving, all use it.
     */
    int createdSceneId;

    SceneState() {
      this.renameLoader = ServiceLocator.getNotifier().createIndicator(25);
      this.renameLoader.setMessage(new StatusMessage(R.string.rename_scene_ip));
      this.renameLoader.showProgress();

      this.saveLoader = ServiceLocator.getNotifier().createIndicator(15);
      this.saveLoader.setMessage(new StatusMessage(R.string.save_scene_ip));
      this.saveLoader.showProgress();

      this.recallLoader = ServiceLocator.getNotifier().createIndicator(16);
      this.recallLoader.setMessage(new StatusMessage(R.string.recall_scene_ip));
      this.recallLoader.showProgress();

      this.removeLoader = ServiceLocator.getNotifier().createIndicator(26);
      this.removeLoader.setMessage(new StatusMessage(R.string.remove_scene_ip));
      this.removeLoader.showProgress();
    }

    /**
     * checkSame requires the caller to be the activity attached now; onPause calls this.
     */
    public void detachFrom(SceneConfiguration owner) {
      checkSame(owner, this.owner);
      this.owner = null;
      this.tracker.detach(owner);
    }

    /**
     * checkNull requires the previous activity to have detached first, so at most one activity
     * receives callbacks at a time.
     */
    public void attachTo(SceneConfiguration owner) {
      checkNull(this.owner);
      this.owner = owner;
      this.tracker.attach(owner);
    }

    /**
     * Inventory auto-update stays off until cancelRequests runs for the removal's outcome.
     */
    private void startRemoving() {
      this.sceneManager.disableAutoUpdate();
      this.removeLoader.show();
    }

    /**
     * Shared tail of the remove, save and create outcomes: auto-update is turned back on, an
     * update is requested, and both save and remove indicators are dismissed whichever one was
     * shown.
     */
    private void cancelRequests() {
      this.sceneManager.enableAutoUpdate();
      this.sceneManager.requestUpdate(null, false, false);
      this.saveLoader.dismiss();
      this.removeLoader.dismiss();
    }

    private void startSaving() {
      this.sceneManager.disableAutoUpdate();
      this.saveLoader.show();
    }

    /**
     * msgId is the scene id to rename. This SceneState is sent as the request state so the
     * callback gets it back.
     */
    private void startRenameRequest(int msgId, String pendingName,
        CompletionCallback<ByteValue> callback) {
      RenameSceneMessage msg = new RenameSceneMessage(msgId, pendingName);
      this.requestQueue.sendTyped(msg, this, ByteValue.PARSER, callback);
    }

    private void sendStore(int msgId, CompletionCallback<ByteValue> callback) {
      StoreSceneMessage msg = new StoreSceneMessage(msgId);
      this.requestQueue.sendTyped(msg, this, ByteValue.PARSER, callback);
    }

    /**
     * While creating, a finished rename is followed by storing the new scene. Otherwise the result
     * goes to the owner, or is dropped if no activity is attached.
     */
    private void onRenameResult(boolean result) {
      if (this.creating) {
        sendStore(this.createdSceneId, STORE_NEW_SCENE_CALLBACK);
      } else {
        SceneConfiguration owner = this.owner;
        if (owner != null) {
          owner.onRenameFinished(result);
        }
      }
    }

    /**
     * Chooses the store target: createdSceneId while creating, otherwise the selected existing
     * scene.
     */
    private void onNameSaved(boolean result) {
      if (this.creating) {
        sendStore(this.createdSceneId, STORE_NEW_SCENE_CALLBACK);
      } else {
        sendStore(this.selectedScene.id, STORE_SCENE_CALLBACK);
      }
    }

    private void onRecallFailed() {
      this.recallLoader.dismiss();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.showRecallFailedToast();
      }
    }

    /**
     * editing is set only when an activity is attached; with none attached the indicator is
     * dismissed and edit mode does not start. loadSceneMembers(false) then shows live,
     * controllable values.
     */
    private void onRecallDone() {
      this.recallLoader.dismiss();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        this.editing = true;
        owner.loadSceneMembers(false);
        this.owner.onEditStarted();
      }
    }

    private void onRemoveDone() {
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onSceneRemoved();
      }
    }

    public void onRemoveFailed() {
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onRemoveFailed();
      }
    }

    /**
     * Edit state is cleared before the owner is called, so the reloaded member list is read-only
     * and the menu leaves edit mode.
     */
    private void onSaveDone() {
      this.editing = false;
      this.pendingName = null;
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.loadSceneMembers(true);
        this.owner.onSceneSaved();
      }
    }

    private void onSaveFailed() {
      this.editing = false;
      this.pendingName = null;
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onSaveFailed();
      }
    }

    // The scene was created; now set its name (if any) and store it
    private void onCreated(int sceneId) {
      // Stored first, because both branches and the later rename and store callbacks read it.
      this.createdSceneId = sceneId;

      if (this.pendingName != null) {
        startRenameRequest(sceneId, this.pendingName, SAVE_NAME_CALLBACK);
      } else {
        sendStore(sceneId, STORE_NEW_SCENE_CALLBACK);
      }
    }

    // Remove the placeholder entry of a scene that is being created
    public void removePlaceholder() {
      // Only the last row is checked, since createNewScene and onInventoryChanged always put the
      // placeholder at the end. An empty list or a last row that is a real scene leaves the list
      // unchanged.
      int count = this.sceneItems.size();
      if (count == 0) {
        return;
      }
      count--;
      if (this.sceneItems.get(count) instanceof PlaceholderScene) {
        this.sceneItems.remove(count);

        SceneConfiguration owner = this.owner;
        if (owner != null) {
          owner.sceneAdapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * creating is cleared before the owner is called because owner.onCreateFailed calls
     * discardSelection, whose checkState requires creating to be false.
     */
    private void onCreateFailed() {
      this.creating = false;
      this.editing = false;
      this.pendingName = null;
      this.selectedScene = null;
      removePlaceholder();
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onCreateFailed();
      }
    }

    private void onNewSceneSaveFailed() {
      this.editing = false;
      this.creating = false;
      this.pendingName = null;
      removePlaceholder();
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onCreateSaveFailed();
      }
    }

    /**
     * Example: the create reply gives id 7; the placeholder row is removed, the selection becomes
     * a Scene with id 7 and the same name and group, and the next onInventoryChanged finds id 7 in
     * the inventory and selects that copy.
     */
    private void onNewSceneSaved() {
      this.editing = false;
      this.creating = false;
      removePlaceholder();
      // Scene.id is final, so the selection becomes the created scene under its new id; the reloaded
      // inventory then selects that scene again.
      if (this.selectedScene != null) {
        this.selectedScene = new Scene(this.selectedScene.inventory, this.createdSceneId, this.selectedScene.name, this.selectedScene.group, this.selectedScene.sceneId, (short) 0);
      }
      this.pendingName = null;
      cancelRequests();

      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.onNewSceneSaved(this.createdSceneId);
      }
    }

    /**
     * Uses store's project and appends to sceneItems, so onInventoryChanged must have run once
     * before. The returned placeholder becomes the caller's selection.
     */
    public Scene createNewScene(String name) {
      Scene pendingScene = new PlaceholderScene(store.getProject());
      pendingScene.name = name;
      sceneItems.add(pendingScene);
      SceneConfiguration owner = this.owner;
      if (owner != null) {
        owner.sceneAdapter.notifyDataSetChanged();
      }
      return pendingScene;
    }

  }

  /**
   * Marker type only; removePlaceholder finds the pending row by this type rather than by id.
   */
  public static class PlaceholderScene extends Scene {

    public PlaceholderScene(Inventory parent) {
      super(parent);
    }
  }

  /**
   * Inner class, so it reaches the activity's state and actions. onSceneLongPress sets the scene
   * before the action mode starts.
   */
  public class ActionModeCallback implements ActionMode.Callback {

    private Scene scene;

    public void setScene(Scene scene) {
      this.scene = scene;
    }

    // Action item clicked
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // The mode is finished first, so onDestroyActionMode clears state.actionMode and rebuilds
      // the menu before the delete or rename begins; both actions require that no edit or creation
      // is running.
      switch (item.getItemId()) {
        case R.id.remove_scene:
          mode.finish();
          deleteScene(this.scene);
          return true;
        case R.id.rename_scene:
          mode.finish();
          renameScene(this.scene);
          return true;
      }

      return false;
    }

    // Action mode destroyed
    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Cleared so activateScene does not finish a mode that has already ended.
      state.actionMode = null;
      invalidateOptionsMenu();
    }

    // Prepare action mode
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Only the title changes here; false tells the framework the menu was not changed.
      mode.setTitle(this.scene.name);
      return false;
    }

    // Create action mode
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.config_scene_actionmode, menu);
      return true;
    }
  }

  /**
   * Each row shows only the scene name and one icon shared by all rows; the drag handle and
   * description are hidden once per holder.
   */
  public static class SceneListAdapter extends HeaderAdapter<Scene> {

    private final Drawable icon;

    public SceneListAdapter(Context context) {
      super(context);
      Resources resources = context.getResources();
      this.icon = resources.getDrawable(R.drawable.ic_scenes);
    }

    @Override
    public void initHolder(ViewGroup parent, ViewHolder holder) {
      holder.dragHandle.setVisibility(View.GONE);
      holder.description.setVisibility(View.GONE);
    }

    @Override
    public void bindView(int position, Scene object, ViewHolder holder) {
      holder.header.setText(object.name);
      holder.icon.setImageDrawable(this.icon);
    }
  }

  private ListView sceneList;
  private ListView memberList;

  private SceneListAdapter sceneAdapter;
  private DeviceEntryAdapter memberAdapter;

  /**
   * Same object across activity recreation: onCreate takes it from getRetainedState and
   * retainState returns it.
   */
  private SceneState state;

  /**
   * From resources. When true, both lists stay visible, the title stays generic and back closes
   * the activity.
   */
  private boolean doubleColumn;

  private ActionBar actionBar;
  private final ActionModeCallback actionModeCallback = new ActionModeCallback();
  /**
   * Tapping a member device opens ExtendedClusterDialog for it through showExecuteDialog.
   */
  private final DeviceEntryAdapter.EntryClickListener memberAdapterListener =
      new DeviceEntryAdapter.EntryClickListener() {
        @Override
        public void onEntryClick(DeviceEntryAdapter adapter, Device entry) {
          showExecuteDialog(entry);
        }
      };

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.doubleColumn = getResources().getBoolean(R.bool.config_scenes_doublecolumn);

    // A retained state keeps flags, selection and running requests alive across recreation; a new
    // one is made only on a fresh start.
    SceneState state = (SceneState) getRetainedState();
    if (state == null) {
      state = new SceneState();
    }
    this.state = state;

    setContentLayout(R.layout.config_scenes);

    LinearLayout llayout = (LinearLayout) findViewById(R.id.config_component_layout);
    llayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    llayout.setDividerDrawable(getResources().getDrawable(R.drawable.fragment_divider));

    this.sceneAdapter = new SceneListAdapter(this);
    // The adapter shares the state's list, so a later change to sceneItems shows after a notify.
    this.sceneAdapter.setItems(this.state.sceneItems);

    this.sceneList = (ListView) findViewById(R.id.listScenes);
    this.sceneList.setAdapter(this.sceneAdapter);
    this.sceneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        Scene scene = sceneAdapter.getItem(position);
        activateScene(scene);
      }
    });
    this.sceneList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
        Scene scene = sceneAdapter.getItem(position);
        return onSceneLongPress(scene);
      }
    });

    this.memberList = (ListView) findViewById(R.id.listSceneMembers);
    // Recreated during an edit, the member list shows live, controllable values; otherwise it
    // shows the selected scene's stored values.
    loadSceneMembers(!this.state.editing);
    this.actionBar = getSupportActionBar();
    updateTitle();

    getSupportFragmentManager().addOnBackStackChangedListener(this.state.tracker);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.config_scenes, menu);
    return true;
  }

  /**
   * Example: after a recall succeeds, editing is true, so edit and add are hidden while cancel and
   * save are shown; with no scene selected and no edit, only add is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.edit_scene);
    item.setVisible((!this.state.editing) && (this.state.selectedScene != null));

    item = menu.findItem(R.id.add_scene);
    item.setVisible((!this.state.creating) && (!this.state.editing));

    menu.findItem(R.id.cancel).setVisible(this.state.editing);
    menu.findItem(R.id.save).setVisible(this.state.editing);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.edit_scene:
        editScene();
        return true;
      case R.id.add_scene:
        showGroupSelection();
        return true;
      case R.id.cancel:
        cancelEdit();
        return true;
      case R.id.save:
        saveScene();
        return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    this.state.attachTo(this);

    // The list is disabled during an edit or creation because selectScene requires both flags to
    // be false.
    this.sceneList.setEnabled((!this.state.editing) && (!this.state.creating));
  }

  @Override
  public void onPause() {
    // Detach comes before super.onPause; replies that arrive while paused only update SceneState.
    this.state.detachFrom(this);
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // With no selection the state must be idle. With a selection, cancelEdit runs first, because
    // discardSelection requires creating to be false, and cancelEdit clears it.
    if (this.state.selectedScene == null) {
      checkState(!this.state.creating);
      checkState(!this.state.editing);

      finish();
    } else {
      if (this.state.editing) {
        cancelEdit();
      }
      if (this.doubleColumn) {
        finish();
      } else {
        discardSelection();
      }
    }
  }

  private void updateVisibility() {
    // In single-column layout only one list shows at a time: the member list while a scene is
    // selected, otherwise the scene list.
    if (!this.doubleColumn) {
      boolean manageVisible = this.state.selectedScene != null;

      this.sceneList.setVisibility(manageVisible ? View.GONE : View.VISIBLE);
      this.memberList.setVisibility(manageVisible ? View.VISIBLE : View.GONE);
    }
  }

  private void updateTitle() {
    Scene selected = this.state.selectedScene;
    // The scene name goes in the title only in single column, where the scene list is hidden.
    if ((selected != null) && (!this.doubleColumn)) {
      this.actionBar.setTitle(selected.name);
    } else {
      this.actionBar.setTitle(R.string.title_scene_config);
    }
  }

  /**
   * Requires creating to be false. Drops the member adapter and unchecks every scene row.
   */
  private void discardSelection() {
    checkState(!this.state.creating);
    this.state.selectedScene = null;
    this.memberAdapter = null;

    this.memberList.setAdapter(this.memberAdapter);

    updateVisibility();
    invalidateOptionsMenu();
    updateTitle();

    for (int i = 0; i < this.sceneAdapter.getCount(); i++) {
      this.sceneList.setItemChecked(i, false);
    }
  }

  private void cancelEdit() {
    checkState(this.state.editing);
    this.state.editing = false;
    this.state.pendingName = null;

    // A scene being created has no stored values to return to, so its placeholder and selection
    // are dropped. An existing scene is reloaded from its stored values as a read-only list.
    if (this.state.creating) {
      this.state.creating = false;
      this.state.selectedScene = null;
      this.state.removePlaceholder();
      this.memberAdapter = null;
      this.memberList.setAdapter(null);
      updateTitle();
      updateVisibility();
    } else {
      loadSceneMembers(true);
    }
    this.sceneList.setEnabled(true);
    invalidateOptionsMenu();
  }

  // Scene selected
  private void activateScene(Scene scene) {
    // An open action mode is finished so it does not act on a scene other than the one being
    // selected.
    if (state.actionMode != null) {
      state.actionMode.finish();
    }
    selectScene(scene);
    updateVisibility();
    invalidateOptionsMenu();
  }

  private boolean onSceneLongPress(Scene scene) {
    // Only double column selects on long press, so the member pane matches the scene being acted
    // on; returning true consumes the press so no click follows.
    if ((this.doubleColumn) && (this.state.selectedScene != scene)) {
      selectScene(scene);
    }
    this.actionModeCallback.setScene(scene);
    this.state.actionMode = startSupportActionMode(this.actionModeCallback);
    return true;
  }

  // Load the devices of the selected group into the member list
  private void loadSceneMembers(boolean fromScene) {
    // true takes values from memberMap, the scene's stored attributes; false takes live values
    // from the attribute report handler.
    ResultCache resultCache =
        fromScene ? state.memberMap : ServiceLocator.getAttributeReportHandler();

    Group group = this.state.selectedGroup;
    if (group == null) {
      this.memberAdapter = null;
      this.memberList.setAdapter(null);
      return;
    }

    // One Handler is shared by all entries built in this pass.
    Handler handler = new Handler();
    List<Device> devList = new LinkedList<Device>();
    for (Application2 member : group.members) {

      checkNotNull(member);
      // Only members that have the Scenes cluster (0x05) are listed. checkNotNull fails if the
      // model has no device for a member.
      if (member.getInputCluster((short) 0x05) == null) {
        continue;
      }
      Device entry = this.networkModel.createEndpoint(handler, member, resultCache);
      devList.add(entry);
    }
    this.memberAdapter = new DeviceEntryAdapter(this, devList, this.memberAdapterListener, state.tracker);
    // Entries built from stored values are read-only: overflow hidden and interaction off. Live
    // entries can be controlled.
    this.memberAdapter.setOverflowVisible(!fromScene);
    this.memberAdapter.setInteractive(!fromScene);
    this.memberAdapter.setShortNames(true);
    this.memberList.setAdapter(this.memberAdapter);
  }

  private void selectScene(Scene scene) {
    checkState((!this.state.editing) && (!this.state.creating));

    // selectedScene is set before buildMemberMap, which reads it.
    this.state.selectedScene = scene;
    this.state.selectedGroup = this.networkModel.getProject().findGroup(scene.group);

    this.state.memberMap = buildMemberMap();
    loadSceneMembers(true);
    updateTitle();
  }

  /**
   * Flattens endpoints, clusters and attributes into one map keyed by device, endpoint, cluster
   * and attribute. Example: a stored value v for device d, endpoint 2, cluster 8, attribute 0
   * gives the entry (d, 2, 8, 0) to v.
   */
  private ClusterMap buildMemberMap() {
    final ClusterMap cmap = new ClusterMap();

    final Scene scene = this.state.selectedScene;

    for (Scene.SceneEndpoint epEntry : scene.endpoints) {
      for (Scene.SceneCluster clusterEntry : epEntry.clusters) {
        for (Map.Entry<Short, DataType> attr : clusterEntry.attributes.entrySet()) {
          ResultCache.CacheKey key =
              new ResultCache.CacheKey(epEntry.deviceId, epEntry.endpoint, clusterEntry.clusterId, attr.getKey().shortValue());
          cmap.put(key, attr.getValue());
        }
      }
    }

    return cmap;
  }

  /**
   * Only the recall request goes out here; edit mode starts in onRecallDone once the reply byte is
   * 0.
   */
  private void editScene() {
    checkState(!this.state.creating);
    checkNotNull(this.state.selectedScene);

    this.state.recallLoader.show();
    IntRequest msg = new IntRequest(this.state.selectedScene.id);

    this.state.requestQueue.sendTyped(msg, this.state, ByteValue.PARSER, EDIT_SCENE_CALLBACK);
  }

  /**
   * Leads to onGroupSelected, which opens the name dialog that starts a creation.
   */
  private void showGroupSelection() {
    checkState(!this.state.creating);
    DialogFragment group = GroupSelectorDialog.newInstance();
    group.show(getSupportFragmentManager(), "dlg-group-selection");
  }

  private void renameScene(Scene scene) {
    checkState(!this.state.creating);
    checkState(!this.state.editing);

    // The target scene is kept in state so it survives recreation until the name dialog returns
    // event 1.
    this.state.pendingRename = scene;

    // event 1: rename an existing scene
    EditNameDialog dialog = EditNameDialog.newInstance(scene.name, R.string.scene_name_hint,
        R.string.name_scene, 1, 0);
    dialog.show(getSupportFragmentManager(), "dlg-set-name");

  }

  private void saveScene() {
    checkState(this.state.creating || this.state.editing);

    // Create is sent with the default name and the chosen group; the entered name is applied
    // afterwards by the rename in onCreated, and a store request completes the chain.
    if (this.state.creating) {
      this.state.startSaving();
      CreateSceneMessage msg =
          new CreateSceneMessage(this.state.selectedGroup.id, (short) 0, getString(R.string.default_scene_name));

      this.state.requestQueue.sendTyped(msg, this.state, ByteIntPair.PARSER, CREATE_SCENE_CALLBACK);
    } else if (this.state.editing) {
      this.state.startSaving();
      // An edit that has a pending name renames first and stores from SAVE_NAME_CALLBACK;
      // otherwise it stores directly.
      if (this.state.pendingName != null) {
        state.startRenameRequest(this.state.selectedScene.id, this.state.pendingName, SAVE_NAME_CALLBACK);
      } else {
        state.sendStore(this.state.selectedScene.id, STORE_SCENE_CALLBACK);
      }
    }
  }

  private void deleteScene(Scene scene) {
    checkState(!this.state.creating);
    checkState(!this.state.editing);

    RemoveSceneMessage msg = new RemoveSceneMessage(scene.id);

    // Auto-update is turned off before sending and back on in cancelRequests when the reply
    // arrives.
    this.state.startRemoving();
    this.state.requestQueue.sendTyped(msg, this.state, ByteValue.PARSER, REMOVE_SCENE_CALLBACK);
  }

  @Override
  public void onInventoryChanged() {
    // Rebuilds only when the model differs from the one last applied, then reselects by id,
    // because the scene and group objects come from the new model.
    if (this.networkModel != this.state.store) {
      List<Scene> scenes = this.networkModel.getProject().getScenes();
      List<Group> groups = this.networkModel.getProject().getGroups();

      this.state.sceneItems = new ArrayList<Scene>(scenes);
      // The placeholder of a scene being created is not in the inventory yet; it stays the last row.
      if (this.state.creating) {
        // The placeholder comes back as the last row so removePlaceholder and the checked last row
        // still find it.
        this.state.sceneItems.add(this.state.selectedScene);
      }
      this.sceneAdapter.setItems(this.state.sceneItems);

      if (this.state.creating) {
        final int targetGroup = this.state.selectedGroup.id;

        // The group is looked up again by id in the new model; if it is gone, the creation is
        // dropped.
        this.state.selectedGroup = null;

        for (Group g : groups) {
          if (g.id == targetGroup) {
            this.state.selectedGroup = g;
            loadSceneMembers(false);
            break;
          }
        }

        if (this.state.selectedGroup == null) {
          this.state.creating = false;
          this.state.editing = false;
          this.state.removePlaceholder();
          for (int i = 0; i < this.sceneAdapter.getCount(); i++) {
            this.sceneList.setItemChecked(i, false);
          }
        }
        // While the creation continues, the last row is the placeholder, so it stays checked.
        this.sceneList.setItemChecked(this.sceneAdapter.getCount() - 1, true);
        this.sceneList.setEnabled(!this.state.creating);
      } else if (this.state.selectedScene != null) {
        final int targetId = this.state.selectedScene.id;

        this.state.selectedGroup = null;
        this.state.selectedScene = null;

        // idx counts positions in scenes, which match the list rows here because no placeholder
        // was appended when not creating. Example: selected id 7 found third gives idx 2.
        int idx = 0;
        for (Scene s : scenes) {
          if (s.id != targetId) {
            idx++;
            continue;
          }
          this.state.selectedScene = s;
          this.state.selectedGroup = this.networkModel.getProject().findGroup(s.group);

          this.state.memberMap = buildMemberMap();

          this.sceneList.setItemChecked(idx, true);

          // also reload group info
          loadSceneMembers(!this.state.editing);
          break;
        }

        // The selected scene is gone from the model, so selection and edit mode are reset;
        // creating must already be false on this branch.
        if (this.state.selectedScene == null) {
          for (int i = 0; i < scenes.size(); i++) {
            this.sceneList.setItemChecked(i, false);
          }
          this.state.selectedScene = null;
          this.state.selectedGroup = null;
          this.state.editing = false;
          checkFalse(this.state.creating);
          this.memberAdapter = null;
          this.memberList.setAdapter(null);
          this.state.memberMap = null;
          this.sceneList.setEnabled(true);
        }
      }
      // Recorded so a later notification with the same model skips the rebuild and only refreshes
      // title, visibility and menu.
      this.state.store = this.networkModel;
    }

    updateTitle();
    updateVisibility();
    invalidateOptionsMenu();
  }

  @Override
  public Object getData() {
    return this.state.tracker.getData();
  }

  @Override
  public void onGroupSelected(Group group) {
    // The group is held until the name dialog returns event 0, which moves it to selectedGroup.
    this.state.pendingGroup = group;

    // event 0: create a new scene
    EditNameDialog dialog = EditNameDialog.newInstance("", R.string.scene_name_hint,
        R.string.name_scene, 0, 0);
    dialog.show(getSupportFragmentManager(), "dlg-set-name");
  }

  public boolean isEditing() {
    return this.state.editing;
  }

  @Override
  public ControlItem.DialogOpener getListener() {
    return this.state.tracker;
  }

  private void showExecuteDialog(Device entry) {
    this.state.executingDevice = entry;

    ExtendedClusterDialog dialog = new ExtendedClusterDialog();
    dialog.show(getSupportFragmentManager(), "execute");
  }

  @Override
  public Device getDevice() {
    return this.state.executingDevice;
  }

  @Override
  public boolean isDoubleColumn() {
    return this.doubleColumn;
  }

  @Override
  public void onNameEntered(int event, int flags, String name) {
    // Event 0 starts a creation locally; no request goes out until save. The placeholder is
    // appended, so count - 1 is its row.
    if (event == 0) {
      this.state.creating = true;
      this.state.editing = true;
      this.state.pendingName = name;
      this.state.selectedScene = state.createNewScene(name);
      this.state.selectedGroup = this.state.pendingGroup;
      this.state.pendingGroup = null;
      this.sceneList.setEnabled(false);
      this.sceneList.setItemChecked(this.sceneAdapter.getCount() - 1, true);
      // A new scene has no stored values, so members show live values for the user to set.
      loadSceneMembers(false);

      updateTitle();
      updateVisibility();
      invalidateOptionsMenu();
    } else if (event == 1) {
      checkNotNull(this.state.pendingRename);
      checkState((!this.state.creating) && (!this.state.editing));

      // The rename is sent for pendingRename's id, and the field is cleared once the request is
      // queued.
      this.state.renameLoader.show();
      state.startRenameRequest(state.pendingRename.id, name, RENAME_SCENE_CALLBACK);

      this.state.pendingRename = null;
    }
  }

  @Override
  public void onCancel(int event) {
  }

  public void onEditingChanged(boolean editing) {
  }

  /**
   * This object is handed to the next activity instance through getRetainedState.
   */
  @Override
  public Object retainState() {
    return this.state;
  }

  private void onRenameFinished(boolean success) {
  }

  private void onSceneSaved() {
    invalidateOptionsMenu();
    this.sceneList.setEnabled(true);
  }

  /**
   * SceneState.onCreateFailed has already cleared creating, so discardSelection's check passes.
   */
  private void onCreateFailed() {
    discardSelection();
    invalidateOptionsMenu();
    this.sceneList.setEnabled(true);
    Toast.makeText(this, R.string.scene_create_failed, Toast.LENGTH_LONG).show();
  }

  private void onCreateSaveFailed() {
    invalidateOptionsMenu();
    this.sceneList.setEnabled(true);
    Toast.makeText(this, R.string.scene_save_failed, Toast.LENGTH_LONG).show();
  }

  private void onNewSceneSaved(int sceneId) {
    invalidateOptionsMenu();
    this.sceneList.setEnabled(true);
  }

  private void onSaveFailed() {
    invalidateOptionsMenu();
    this.sceneList.setEnabled(true);
    Toast.makeText(this, R.string.scene_save_failed, Toast.LENGTH_LONG).show();
  }

  private void onRemoveFailed() {
    invalidateOptionsMenu();
    Toast.makeText(this, R.string.scene_recall_failed, Toast.LENGTH_LONG).show();
  }

  private void showRecallFailedToast() {
    Toast.makeText(this, R.string.scene_recall_failed, Toast.LENGTH_SHORT).show();
  }

  /**
   * The list stays disabled during an edit, since a new selection would fail selectScene's
   * checkState.
   */
  private void onEditStarted() {
    invalidateOptionsMenu();
    this.sceneList.setEnabled(false);
  }

  private void onSceneRemoved() {
    invalidateOptionsMenu();
  }
}
