/*
 * Lets the user pick a source application from the inventory, see what it is already bound to, and
 * send messages that add or remove bindings to other applications or groups. onCreate builds a
 * source list and a destination list. Choosing a source fills the destinations from its
 * inputBindings, and in single-column mode it swaps which list is visible. Adding goes through a
 * target dialog that calls loadTargets and then onBindingSelected or onDeviceSelected; removing
 * goes through a long-press action mode. Every send runs through a BindingSender kept in
 * BindingState, which outlives configuration changes and is bound to the activity between onResume
 * and onPause.
 */
package de.brileno.smarthome.app.config.bindings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.inventory.BaseActivity;
import app.connection.RequestProcessor;
import app.connection.RequestProcessor.CompletionCallback;
import app.connection.RequestProcessor.RequestStatus;
import dialogs.FailureDialog;
import events.Notifier;
import app.util.StatusMessage;
import app.util.ValueFormatter;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.ApplicationTarget;
import app.inventory2.Inventory.BindingTarget;
import app.inventory2.Inventory.Device;
import app.inventory2.Inventory.Group;
import app.inventory2.Inventory.GroupTarget;
import app.inventory2.InventoryManager;
import app.inventory2.InventoryManager.InventoryObserver;
import app.inventory2.NetworkModel;
import net.renvatec.BaseMessage;
import net.renvatec.ByteValue;
import net.renvatec.ExtendedPacket;
import net.renvatec.LongExtendedMessage;
import net.renvatec.ShortExtendedMessage;
import net.renvatec.ShortPacket;
import app.device2.ServiceLocator;
import util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigureBindings extends BaseActivity implements BindingTargetDialogFragment.BindingTargetsHost {
	/**
	 * Holds what must outlive a configuration change. onRetainCustomNonConfigurationInstance
	 * returns it and onCreate takes it back, so the sender, its running batch, the inventory and
	 * the selection carry over to the new activity instance.
	 */
	public static class BindingState {
		public final BindingSender sender = new BindingSender();

		/**
		 * Bindable source applications in device order. refreshApplications rebuilds it and hands
		 * it to sourceAdapter, and updateSourceSelection requires its size to equal the adapter
		 * count.
		 */
		public final List<Application2> applications = new LinkedList<Application2>();

		public Inventory           inventory;
		/**
		 * Source whose bindings are shown. Null means no source, which in single-column mode
		 * brings back the source list.
		 */
		public Application2        selectedApplication;
		/**
		 * Set by ActionCallback while the remove action mode is open and cleared when it ends, so
		 * other code can finish it.
		 */
		public ActionMode          actionMode;
	}
	
	/**
	 * Sends one batch of binding messages and reports a combined outcome in two phases. First each
	 * request's completion is counted down. When all have answered, completeRound either reports
	 * at once because all failed, or waits for the next inventory update or a 10 second timeout
	 * before reporting. startSend requires every flag to be clear, so only one batch runs at a
	 * time.
	 */
	public static class BindingSender {		
		/**
		 * Activity to report to; null while no activity is resumed, and publishing then reaches no
		 * one.
		 */
		public ConfigureBindings owner;
		
		/**
		 * True from startSend until the result is ready to publish, covering both the request
		 * phase and the wait for the inventory.
		 */
		public boolean sending;
		/**
		 * True while request completions are still outstanding.
		 */
		public boolean responsePending;
		public boolean showErrors;
		/**
		 * Requests not yet completed; reaching zero ends the request phase.
		 */
		public int     pendingCount;
		
		/**
		 * Outcome of the last finished round, kept so publishResult can report it after the wait.
		 */
		public boolean allSucceeded;
		public boolean allFailed;
		/**
		 * True while waiting for an inventory update or the timeout. Whichever comes first clears
		 * it, so the other one then does nothing.
		 */
		public boolean timeoutArmed;
		
		/**
		 * Outcome per request, keyed by the index passed as request state in startSend. Each entry
		 * is preset to false.
		 */
		public final Map<Integer, Boolean> results = new HashMap<Integer, Boolean>();
		
		/**
		 * Records one response, using the request state as the index from startSend. A request
		 * succeeds only if the status is Success and a response with value 0 arrived; any other
		 * status or value counts as failed. Example: three messages answered 0, 0 and 5 give
		 * {0:true, 1:true, 2:false}, and the third answer brings pendingCount to 0 and runs
		 * completeRound.
		 */
		public final CompletionCallback<ByteValue> completionCallback = new CompletionCallback<ByteValue>() {
			@Override
			public void onComplete(RequestStatus requestStatus, int requestId, Object state, ByteValue response) {
				Integer key = (Integer) state;

				Preconditions.checkState(sending);
				Preconditions.checkState(pendingCount > 0);
				--pendingCount;
				
				Preconditions.checkArgument(results.containsKey(key));
				boolean success = (requestStatus == RequestStatus.Success) && (response != null) && (response.value == 0);
				results.put(key, Boolean.valueOf(success));
				
				if (pendingCount == 0) {
					responsePending = false;
					completeRound(results);
			        // Cleared only after completeRound has read it, so the next startSend finds
			        // the map empty as it requires.
			        results.clear();
				}
			}
		};
		
		/**
		 * Ends the wait on the first inventory update after a round. It cancels the timeout and
		 * detaches itself before publishing, so the result is reported once.
		 */
		public final InventoryObserver responseObserver = new InventoryObserver() {
			@Override
			public void onInventoryReady(InventoryManager notifier, long timestamp, NetworkModel newState) {
				if (timeoutArmed) {
					Preconditions.checkState(sending);
					timeoutArmed = false;
					sending = false;
					
					handler.removeCallbacks(timeoutRunnable);
					inventoryManager.removeObserver(responseObserver);
					publishResult();
				}
			}

			@Override public void onAvailabilityChanged(InventoryManager notifier, boolean available) { } // ignore
		};
		
		/**
		 * Ends the wait if no inventory update arrived within the delay, detaching the observer so
		 * a later update does not publish a second time.
		 */
		public final Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (timeoutArmed) {
					Preconditions.checkState(sending);
					timeoutArmed = false;
					sending = false;

					inventoryManager.removeObserver(responseObserver);
					publishResult();
				}
			}
		};
		
		/**
		 * Handler() binds to the Looper of the thread that builds the sender, and timeoutRunnable
		 * later runs on that thread.
		 */
		public final Handler handler = new Handler();
		
		public final RequestProcessor requestProcessor = ServiceLocator.getMainDispatcher();
		public final InventoryManager inventoryManager = ServiceLocator.getInventoryManager();
		
		public BindingSender() {
		}
		
		/**
		 * Requires that no owner is bound, so onResume and onPause must alternate.
		 */
		public final void bindOwner(ConfigureBindings owner) {
			Preconditions.checkNull(this.owner);
			this.owner = owner;
		}
		
		public final void unbindOwner(ConfigureBindings owner) {
			Preconditions.checkSame(this.owner, owner);
			this.owner = null;
		}
		
		public final boolean sendingInProgress() {
			return sending;
		}
		
		/**
		 * Folds the per-request results into two flags. Example: {true, false} gives allSucceeded
		 * false and allFailed false, while {false, false} gives allFailed true. If at least one
		 * request succeeded, sending stays true and the result waits for the inventory or the
		 * timeout. If all failed, sending ends and any bound owner is told at once.
		 */
		public final void completeRound(Map<Integer, Boolean> results) {
			boolean allSucceeded = true;
			boolean allFailed = true;
			
			for (Boolean success : results.values()) {
				allSucceeded &= success.booleanValue();
				allFailed &= !success.booleanValue();
			} // for :: results
			
			if (!allFailed) {
				// notify once we see an inventory update from the network, or when we've timed out
				this.allSucceeded = allSucceeded;
				this.allFailed = allFailed;
				timeoutArmed  = true;
				
				inventoryManager.addObserver(responseObserver);
				handler.postDelayed(timeoutRunnable, 10000L); // publish the result after 10 seconds at the latest
			}
			else {
				sending = false;
				if (owner != null) {
					owner.handleSendResult(allSucceeded, allFailed, showErrors);
				}
			}
		}
		
		public final void publishResult() {
			if (owner != null) {
				owner.handleSendResult(allSucceeded, allFailed, showErrors);
			}
		}
		
		/**
		 * Starts a batch. Each message gets its index as request state and a result slot preset to
		 * false, and is sent with a 60 second request timeout. The flags and pendingCount are set
		 * before the first send because completionCallback checks them.
		 */
		public final void startSend(List<BaseMessage> messages, boolean showErrors) {
			Preconditions.checkState(!sending);
			Preconditions.checkState(!responsePending);
			Preconditions.checkState(!timeoutArmed);

			Preconditions.checkEquals(0, pendingCount);
			Preconditions.checkState(results.isEmpty());
			Preconditions.checkArgument(!messages.isEmpty());
			
			sending          = true;
			responsePending  = true;
			pendingCount     = messages.size();
			this.showErrors = showErrors;
			
			int count = 0;
			for (BaseMessage message : messages) {
				results.put(count, Boolean.FALSE);
				requestProcessor.sendTypedWithTimeout(message, count++, ByteValue.PARSER, completionCallback, 60000L);
			} // for :: messages
		}
	}
	
	/**
	 * Adapter for the destination list, which mixes applications and groups. An item of any other
	 * type leaves header and description empty.
	 */
	public static final class DestinationAdapter extends HeaderAdapter<Object> {
		public DestinationAdapter(Context context) {
			super(context);
		}
		
		@Override
		public void initHolder(ViewGroup parent, ViewHolder holder) {
			holder.dragHandle.setVisibility(View.GONE);
		}

		@Override
		public void bindView(int position, Object item, ViewHolder holder) {
			String headerText = null;
			String descriptionText = null;
			
			if (item instanceof Application2) {
				Application2 application = (Application2) item;
				
				holder.icon.setImageResource(application.getIconResource());
				headerText = application.getName();
				// An application without a 64-bit address shows an empty description; the 32-bit
				// address is not used here.
				descriptionText = (application.device.address64 == null) ? null : ValueFormatter.formatLongAsHex(application.device.address64.longValue(), null);
			}
			else if (item instanceof Group) {			
				Group group = (Group) item;
				holder.icon.setImageResource(R.drawable.ic_groups);
				headerText = group.description;
				descriptionText = null;
			}
			
			holder.header.setText(headerText);
			holder.description.setText(descriptionText == null ? "" : descriptionText);
		}
	}
	
	/**
	 * Drives the action mode opened by a long press on a destination. It holds either the pressed
	 * application or the pressed group, never both, and removes that target's bindings when the
	 * remove item is chosen.
	 */
	public class ActionCallback implements ActionMode.Callback {
		public Application2 application;
		public Group        group;
		
		public ActionCallback() {
		}
		
		public void setApplication(Application2 application) {
			this.application = application;
			this.group = null;
		}
		
		public void setGroup(Group group) {
			this.application = null;
			this.group = group;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();

			inflater.inflate(R.menu.config_bindings_action, menu);
			
			// Recorded so that selectSource or a short tap can finish the mode later.
			state.actionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			
			if (itemId == R.id.remove_binding) {
				if (application != null) {
					removeApplicationBindings(application);
				}
				else if (group != null) {
					removeGroupBindings(group);
				}
				application = null;
				group = null;
				
				mode.finish();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The mode can end by any route, and each route drops the long-press check mark from
			// every destination row.
			state.actionMode = null;
			uncheckAll();
		}
	}

	// --- members ------------------------------------------------------
	
	public BindingState        state;
	public Notifier.ProgressIndicator progressIndicator;
	
	/**
	 * Read from a boolean resource. When true, both lists stay visible and the title and back key
	 * ignore the selection.
	 */
	public boolean twoColumns;
	
	public ListView    sourceList, destinationList;
	public HeaderAdapter<Application2> sourceAdapter;
	public HeaderAdapter<Object> destinationAdapter;

	/**
	 * Cluster ids this screen can bind. Every application candidate set, and the group set in
	 * groupSharedClusters, is intersected with it. Filled in onCreate.
	 */
	public final Set<Short> supportedClusters = new HashSet<Short>();
	public final ActionCallback actionCallback = new ActionCallback();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A retained state brings back the inventory, the selection and any send in progress;
		// without one the screen starts empty.
		state = (BindingState) getLastCustomNonConfigurationInstance();
		if (state == null) {
			state = new BindingState();
		}
		
		supportedClusters.add((short) 6);
		supportedClusters.add((short) 8);
		supportedClusters.add((short) 258);
		supportedClusters.add((short) 768);
		supportedClusters.add((short) 1026);
		supportedClusters.add((short) 1029);
		
		super.onCreate(savedInstanceState);
		
		twoColumns = getResources().getBoolean(R.bool.config_bindings_doublecolumn);
		
		setContentLayout(R.layout.config_bindings);

		progressIndicator = ServiceLocator.getNotifier().createIndicator(Gravity.CENTER);
		progressIndicator.setMessage(new StatusMessage(R.string.save_in_progress));
		// Each activity creates its own indicator, shown only while a send runs, from sendBindings
		// or onResume.
		progressIndicator.start();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.config_component_layout);
		
		layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		layout.setDividerDrawable(getResources().getDrawable(R.drawable.fragment_divider));
		
		
		sourceAdapter = new HeaderAdapter<Application2>(this) {
			@Override
			public void initHolder(ViewGroup parent, ViewHolder holder) {
				holder.dragHandle.setVisibility(View.GONE);
			}

			@Override
			public void bindView(int position, Application2 application, ViewHolder holder) {
				holder.icon.setImageResource(application.getIconResource());
				holder.header.setText(application.getName());
				// Prefers the 64-bit address and falls back to the 32-bit one, each formatted as
				// hex.
				if (application.device.address64 != null) {
					holder.description.setText(ValueFormatter.formatLongAsHex(application.device.address64.longValue(), null));
				}
				else if (application.device.address32 != null) {
					holder.description.setText(ValueFormatter.formatIntAsHex(application.device.address32.intValue(), null));
				}
			}
		};
		
		sourceList = (ListView) findViewById(R.id.listSource);
		sourceList.setAdapter(sourceAdapter);
		sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Application2 application = sourceAdapter.getItem(position);				
				Preconditions.checkNotNull(application);
				
				selectSource(application);
			}
		});
		
		destinationAdapter = new DestinationAdapter(this);
		
		destinationList = (ListView) findViewById(R.id.listDestination);
		destinationList.setAdapter(destinationAdapter);
		destinationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A short tap only finishes any open action mode and clears the row's check; it
				// opens nothing.
				if (state.actionMode != null) {
					state.actionMode.finish();
				}
				destinationList.setItemChecked(position, false);
			}
		});
		destinationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Checks the row first, then opens the action mode for its application or group.
				// Returning false for other items leaves the long press unhandled.
				Object item = destinationAdapter.getItem(position);
				
				destinationList.setItemChecked(position, true);
				if (item instanceof Application2) {
					startApplicationActionMode((Application2) item);
					return true;
				}
				else if (item instanceof Group) {
					startGroupActionMode((Group) item);
					return true;
				}
				
				return false;
			}
		});
		
		// Restores the retained inventory and selection into the new views. On a first start the
		// lists stay empty until onInventoryChanged supplies an inventory.
		if (state.inventory != null) {
			refreshApplications();
		}
		
		if (state.selectedApplication != null) {
			updateSourceSelection(state.selectedApplication);
			populateDestinations(state.selectedApplication);
		}
		
		updateVisibility();
		updateTitle();
	}
	
	/**
	 * Requires the adapter to hold exactly state.applications. A null or absent application gives
	 * index -1 and unchecks every row; otherwise the matching row is checked.
	 */
	public final void updateSourceSelection(Application2 application) {
		Preconditions.checkEquals(state.applications.size(), sourceAdapter.getCount());
		
		int index = -1;
		if (application != null) {
			index = state.applications.indexOf(application);
		}
		if (index == -1) {
			// nothing to select: uncheck every item
			for (int i=0; i<state.applications.size(); ++i) {
				sourceList.setItemChecked(i, false);
			}
		}
		else {
			sourceList.setItemChecked(index, true);
		}
	}
	
	/**
	 * Rebuilds the source list from all devices, keeping only applications with bindable clusters,
	 * in device then application order. Requires state.inventory to be set.
	 */
	public final void refreshApplications() {
		state.applications.clear();
		for (Device device : state.inventory.devices) {
			for (Application2 application : device.applications) {
				if (application.hasBindableClusters()) {
					state.applications.add(application);
				}
			}
		}
		sourceAdapter.setItems(state.applications);
	}
	
	public final void updateVisibility() {
		if (twoColumns) {
			sourceList.setVisibility(View.VISIBLE);
			destinationList.setVisibility(View.VISIBLE);
		}
		else {
			// In single-column mode a selection puts the destination list in place of the source
			// list, and clearing the selection brings the source list back.
			boolean destinationVisible = (state.selectedApplication != null);
			
			sourceList.setVisibility(destinationVisible ? View.GONE : View.VISIBLE);
			destinationList.setVisibility(destinationVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Collects every target across all of the application's bound clusters; the sets drop
	 * duplicates, so a target bound on several clusters appears once. Applications come first,
	 * sorted by device id and then endpoint, followed by groups sorted by id. Example: targets
	 * device 3 endpoint 2, device 1 endpoint 5 and group 4 show as 1/5, 3/2, group 4. Targets of a
	 * kind other than 0 or 1 are left out.
	 */
	public final void populateDestinations(Application2 application) {
		if (application == null) {
			destinationAdapter.setItems(null);
			return;
		}
		
		Set<Application2> applications = new HashSet<Application2>();
		Set<Group> groups = new HashSet<Group>();
		
		Set<BindingTarget> targets = new HashSet<BindingTarget>();		
		for (Map.Entry<Short, Set<BindingTarget>> entry : application.inputBindings.entrySet()) {
			targets.addAll(entry.getValue());
		}
		
		for (BindingTarget target : targets) {
			if (target.getKind() == 0) {
				ApplicationTarget applicationTarget = (ApplicationTarget) target;
				applications.add(applicationTarget.getApplication());
			}
			else if (target.getKind() == 1) {
				GroupTarget groupTarget = (GroupTarget) target;
				groups.add(groupTarget.getGroup());
			}
		}
		
		ArrayList<Application2> applicationList = new ArrayList<Application2>(applications);
		Collections.sort(applicationList, new Comparator<Application2>() {
			@Override
			public int compare(Application2 lhs, Application2 rhs) {
				int lhsId = lhs.device.id;
				int rhsId = rhs.device.id;
				if (lhsId == rhsId) {
					// Equal device ids fall back to the endpoint, compared as signed byte values.
					return Byte.compare(lhs.endpoint, rhs.endpoint);
				}
				return lhsId < rhsId ? -1 : 1;
			}
		});

		ArrayList<Group> groupList = new ArrayList<Group>(groups);
		Collections.sort(groupList, new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				return Integer.compare(lhs.id, rhs.id);
			}
		});
		
		
		List<Object> objects = new LinkedList<Object>();
		objects.addAll(applicationList);
		objects.addAll(groupList);
		
		destinationAdapter.setItems(objects);
	}
	
	/**
	 * Finishes any action mode tied to the previous source before showing the new destinations;
	 * invalidateOptionsMenu lets onPrepareOptionsMenu show the add item.
	 */
	public final void selectSource(Application2 application) {
		state.selectedApplication = application;
		clearActionMode();
		
		populateDestinations(application);
		
		invalidateOptionsMenu();
		updateVisibility();
		updateTitle();
	}

	@Override
	public void onBackPressed() {
		// In single-column mode with a source selected, back returns to the source list instead of
		// leaving; otherwise it closes the screen.
		if ((state.selectedApplication != null) && !twoColumns) {
			state.selectedApplication = null;
			
			updateSourceSelection(null);
			populateDestinations(null);
			
			invalidateOptionsMenu();
			updateVisibility();
			updateTitle();
		}
		else {
			finish();
		}
	}
	
	/**
	 * Uses the device-specific title only in single-column mode with a selection, filling the
	 * format with the display name.
	 */
	public final void updateTitle() {
		ActionBar actionBar = getSupportActionBar();
		if ((state.selectedApplication == null) || twoColumns) {
			actionBar.setTitle(R.string.title_bindings);
		}
		else {
			String format = getResources().getString(R.string.title_bindings_for_device);
			actionBar.setTitle(String.format(format, state.selectedApplication.getDisplayName()));
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the whole state, including the sender with its handler and callbacks, so a
		// running send survives rotation; the old activity has already unbound itself in onPause.
		return state;
	}
	
	/**
	 * The callback object is reused, and setApplication clears any group left over from an earlier
	 * mode.
	 */
	public final void startApplicationActionMode(Application2 application) {
		actionCallback.setApplication(application);
		startSupportActionMode(actionCallback);
	}
	
	public final void startGroupActionMode(Group group) {
		actionCallback.setGroup(group);
		startSupportActionMode(actionCallback);
	}
	
	public final void clearActionMode() {
		if (state.actionMode != null) {
			state.actionMode.finish();
		}
	}
	
	/**
	 * Shows progress and starts the batch. The indicator is hidden again in handleSendResult or
	 * onPause, and the sender requires that no batch is running.
	 */
	public final void sendBindings(List<BaseMessage> bindings, boolean showErrors) {
		progressIndicator.show();
		
		state.sender.startSend(bindings, showErrors);
	}
	
	/**
	 * Called by the sender. Full success only hides the progress. Any failure shows FailureDialog,
	 * which is told whether everything failed and whether to show errors; the removal paths pass
	 * false.
	 */
	public final void handleSendResult(boolean allSucceeded, boolean allFailed, boolean showErrors) {
		progressIndicator.hide();

		if (!allSucceeded) {
			DialogFragment dialog = FailureDialog.newInstance(allFailed, showErrors);
			dialog.show(getSupportFragmentManager(), "dlg-failure");
		}
	}
	
	public final void uncheckAll() {
		for (int i=0; i<destinationAdapter.getCount(); ++i) {
			destinationList.setItemChecked(i, false);
		}
	}

	/**
	 * Acts only when a different inventory object arrives. The selection is looked up again by
	 * device id and endpoint because objects from the old inventory would not match by identity.
	 * It becomes null if the device is gone, or otherwise whatever findApplicationByEndpoint
	 * returns. The source list, its check and the destinations are then rebuilt.
	 */
	@Override
	public void onInventoryChanged() {
		Inventory inventory = getInventory();
		
		// only update if the returned inventory is really different
		if (state.inventory != inventory) {
			state.inventory = inventory;
			
			if (state.selectedApplication != null) {
				Device previousDevice = state.selectedApplication.device;

				Device newDevice = state.inventory.findDevice(previousDevice.id);
				if (newDevice == null) {
					state.selectedApplication = null;
				}
				else {
					state.selectedApplication = newDevice.findApplicationByEndpoint(state.selectedApplication.endpoint);
				}

				// Menu, title and layout depend on the selection, so they are refreshed whether or
				// not it survived.
				updateVisibility();
				invalidateOptionsMenu();
				updateTitle();
			}
			
			refreshApplications();
			updateSourceSelection(state.selectedApplication);
			populateDestinations(state.selectedApplication);
		}
	}
	
	/**
	 * Starts from the source's output clusters plus some of its input clusters. It keeps those the
	 * target offers as input, or as the listed output clusters, and then keeps only supported
	 * ones. Example: source output {6, 8} and target input {6} give {6}.
	 */
	public final Set<Short> sharedClusters(Application2 sourceApplication, Application2 targetApplication) {
		Set<Short> sharedClusters = new HashSet<Short>(sourceApplication.outputClusters.keySet());
		
		Set<Short> targetClusters = new HashSet<Short>(targetApplication.inputClusters.keySet());
		
		if (sourceApplication.inputClusters.containsKey((short) 1026)) {
			sharedClusters.add((short) 1026);
		}
		if (sourceApplication.inputClusters.containsKey((short) 1024)) {
			sharedClusters.add((short) 1024);
		}
		if (sourceApplication.inputClusters.containsKey((short) 1030)) {
			sharedClusters.add((short) 1030);
		}
		if (sourceApplication.inputClusters.containsKey((short) 1029)) {
			sharedClusters.add((short) 1029);
		}
		
		// The target gains these output clusters as well. Example: source input {1026} and target
		// output {1026} give {1026}, so two applications that both output one of these still
		// match.
		if (targetApplication.outputClusters.containsKey((short) 1026)) {
			targetClusters.add((short) 1026);
		}
		if (targetApplication.outputClusters.containsKey((short) 1029)) {
			targetClusters.add((short) 1029);
		}
		
		
		sharedClusters.retainAll(targetClusters); // limit to what is actually present in target
		sharedClusters.retainAll(supportedClusters); // limit to everything we can handle

		return sharedClusters;
	}
	
	/**
	 * The group does not narrow the result. Only the source's output clusters that are supported
	 * remain.
	 */
	public final Set<Short> groupSharedClusters(Application2 sourceApplication, Group group) {
		Set<Short> sharedClusters = new HashSet<Short>(sourceApplication.outputClusters.keySet());
		
		sharedClusters.retainAll(supportedClusters); // limit to everything we can handle

		return sharedClusters;
	}
	
	/**
	 * Called from the target dialog. Sends one binding per shared cluster, addressed by the
	 * target's 64-bit address and endpoint. Clusters that are already bound are filtered only in
	 * loadTargets, not here.
	 */
	@Override
	public void onBindingSelected(Application2 selectedApplication) {
		Application2 sourceApplication = state.selectedApplication;
		Application2 targetApplication = selectedApplication;
		
		Set<Short> sharedClusters = sharedClusters(sourceApplication, targetApplication);
		
		List<BaseMessage> bindings = new LinkedList<BaseMessage>();
		
		for (Short clusterId : sharedClusters) {
			BaseMessage binding = new LongExtendedMessage((short)clusterId, sourceApplication.device.id, sourceApplication.endpoint, targetApplication.device.address64, targetApplication.endpoint);
			bindings.add(binding);
		}
		
		sendBindings(bindings, true);
	}
	
	
	/**
	 * Does the same for a group, addressed by its 16-bit group address. An empty cluster set sends
	 * nothing and leaves the progress indicator hidden.
	 */
	@Override
	public void onDeviceSelected(Group deviceGroup) {
		Application2 sourceApplication = state.selectedApplication;
		Group          targetGroup     = deviceGroup;
		
		Set<Short> sharedClusters = groupSharedClusters(sourceApplication, deviceGroup);
		
		List<BaseMessage> bindings = new LinkedList<BaseMessage>();
		
		for (Short clusterId : sharedClusters) {
			BaseMessage binding = new ShortExtendedMessage((short)clusterId, sourceApplication.device.id, sourceApplication.endpoint, targetGroup.address16);
			bindings.add(binding);
		}
		
		if (bindings.isEmpty()) {
			return;
		}
		
		sendBindings(bindings, true);
	}

	/**
	 * Fills the dialog's two lists from the current inventory. An application is offered only if
	 * at least one shared cluster is not yet bound to it, and a group only if some candidate
	 * cluster is not yet bound to it. Requires a selected source.
	 */
	@Override
	public void loadTargets(List<Application2> selectableTargetApplications, List<Group> selectableTargetGroups) {
		Application2 sourceApplication = state.selectedApplication;

		for (Device device : state.inventory.devices) {
			// Devices with a 32-bit address, or with a null or 0xFFFE short address, are never
			// offered as targets.
			if (device.address32 != null) continue;

			if ((device.shortAddress == null) || (device.shortAddress == (short) 0xFFFE)) {
				continue;
			}
			for (Application2 targetApplication : device.applications) {
				Set<Short> sharedClusters = sharedClusters(sourceApplication, targetApplication);
				if (sharedClusters.isEmpty()) {
					continue;
				}
				
				/* remove all already bound clusters from sharedClusters */
				for (Map.Entry<Short, Set<BindingTarget>> entry : sourceApplication.inputBindings.entrySet()) {
					short cluster = entry.getKey();
					
					for (BindingTarget target : entry.getValue()) {
						if (target.getKind() == 0) {
							ApplicationTarget applicationTarget = (ApplicationTarget) target;
							
							if (applicationTarget.getApplication() == targetApplication) {
								sharedClusters.remove(cluster);
								break;
							}
						}
					} // for :: targets
				} // for :: bind entries
				
				if (!sharedClusters.isEmpty()) {
					selectableTargetApplications.add(targetApplication);
				}
			} // for :: target applications
		} // for :: target devices

		for (Group group : state.inventory.getGroups()) {
			// The group candidate set is built like the source side of sharedClusters, with no
			// target side and no supported-cluster filter.
			Set<Short> sharedClusters = new HashSet<Short>(sourceApplication.outputClusters.keySet());

			if (sourceApplication.inputClusters.containsKey((short) 1026)) {
				sharedClusters.add((short) 1026);
			}
			if (sourceApplication.inputClusters.containsKey((short) 1024)) {
				sharedClusters.add((short) 1024);
			}
			if (sourceApplication.inputClusters.containsKey((short) 1030)) {
				sharedClusters.add((short) 1030);
			}
			if (sourceApplication.inputClusters.containsKey((short) 1029)) {
				sharedClusters.add((short) 1029);
			}
			
			// remove all already bound clusters from sharedClusters
			for (Map.Entry<Short, Set<BindingTarget>> entry : sourceApplication.inputBindings.entrySet()) {
				short cluster = entry.getKey();

				for (BindingTarget target : entry.getValue()) {
					if (target.getKind() == 1) {
						GroupTarget groupTarget = (GroupTarget) target;

						if (groupTarget.getGroup() == group) {
							sharedClusters.remove(cluster);
							break;
						}
					}
				} // for :: targets
			} // for :: bind entries

			if (!sharedClusters.isEmpty()) {
				selectableTargetGroups.add(group);
			}
		} // for :: groups
	}
	

	
	// --- menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.config_bindings, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only add_binding is handled; any other item reports not consumed.
		boolean consumed = false;
		int itemId = item.getItemId();
		
		if (itemId == R.id.add_binding) {
			showBindingTargetDialog();
			consumed = true;
		}
		
		return consumed;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add item appears only with a source selected, because the dialog's callbacks read
		// state.selectedApplication.
		boolean singleApplicationSelected = (state.selectedApplication != null);
		
		MenuItem addBinding = menu.findItem(R.id.add_binding);
		
		addBinding.setVisible(singleApplicationSelected);
		
		return true;
	}
	
	public final void showBindingTargetDialog() {
		DialogFragment dialog = new BindingTargetDialogFragment();
		dialog.show(getSupportFragmentManager(), "dlg-binding-target");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reattaches to the sender. If a batch is still running from before a pause or rotation,
		// its progress is shown again.
		state.sender.bindOwner(this);
		
		if (state.sender.sendingInProgress()) {
			progressIndicator.show();
		}
	}
	
	@Override
	public void onPause() {
		// Detaches before the activity can be replaced, so a result published while paused reaches
		// no owner.
		state.sender.unbindOwner(this);

		progressIndicator.hide();

		super.onPause();
	}

	/**
	 * Collects every cluster whose bindings include this exact application and sends one removal
	 * message per cluster, built with the same arguments as in onBindingSelected, with showErrors
	 * false.
	 */
	public final void removeApplicationBindings(Application2 targetApplication) {
		Application2 sourceApplication = state.selectedApplication;

		Set<Short> clusters = new HashSet<Short>();

		for (Map.Entry<Short, Set<BindingTarget>> entry : sourceApplication.inputBindings.entrySet()) {
			short cluster = entry.getKey();

			for (BindingTarget target : entry.getValue()) {
				if (target.getKind() == 0) {
					ApplicationTarget applicationTarget = (ApplicationTarget) target;

					if (applicationTarget.getApplication() == targetApplication) {
						clusters.add(cluster);
						break;
					}
				}
			} // for :: targets
		} // for :: bind entries

		List<BaseMessage> messages = new LinkedList<BaseMessage>();
		for (short cluster : clusters) {
			BaseMessage message = new ExtendedPacket(cluster, sourceApplication.device.id, sourceApplication.endpoint, targetApplication.device.address64, targetApplication.endpoint);
			messages.add(message);
		}

		sendBindings(messages, false);
	}

	/**
	 * Same for a group: each cluster bound to this exact group gets one removal message addressed
	 * by its 16-bit group address.
	 */
	public final void removeGroupBindings(Group group) {
		Application2 sourceApplication = state.selectedApplication;

		Set<Short> clusters = new HashSet<Short>();

		for (Map.Entry<Short, Set<BindingTarget>> entry : sourceApplication.inputBindings.entrySet()) {
			short cluster = entry.getKey();

			for (BindingTarget target : entry.getValue()) {
				if (target.getKind() == 1) {
					GroupTarget groupTarget = (GroupTarget) target;

					if (groupTarget.getGroup() == group) {
						clusters.add(cluster);
						break;
					}
				}
			} // for :: targets
		} // for :: bind entries

		List<BaseMessage> messages = new LinkedList<BaseMessage>();
		for (short cluster : clusters) {
			BaseMessage message = new ShortPacket(cluster, sourceApplication.device.id, sourceApplication.endpoint, group.address16);
			messages.add(message);
		}

		sendBindings(messages, false);
	}
}
