/*
 * Base fragment for screens that show and edit a list. It inflates a data-bound layout, builds a
 * single-row indicator adapter and an item touch helper, and then connects LiveData to the list,
 * the options menu, action mode and dialogs. That LiveData comes from a fragment-scoped
 * ItemListViewModel and an activity-scoped SessionViewModel. Status from the session model is
 * copied into the view model's status, and each copy triggers a refresh. A fresh item list ends
 * any action mode and clears editMode. onCreate must run before onCreateView because mSharedModel
 * is assigned there, and mAdapter must exist before the touch helper is built.
 */
package app.configuration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.slv.smarthome.R

import app.actionmode.ActionModeCallback
import app.actionmode.ActionModeListener
import app.devicelist.DeviceListAdapter
import app.devicelist.DeviceListCallback
import app.devicelist.SingleRowIndicatorAdapter
import app.model.ListItem
import app.touch.DragStartListener
import app.touch.ItemTouchCallback

import viewmodel.ItemListViewModel
import viewmodel.SessionViewModel

/**
 * The flags are fixed per subclass: drag and swipe configure the touch callback, readOnly
 * suppresses the save prompt and cancel icon, and showCheckboxes is handed to the adapter.
 */
abstract class BaseConfigurationFragment<B : ViewDataBinding, M : ItemListViewModel>(
    val layoutId: Int, private var dragEnabled: Boolean = false, val swipeEnabled: Boolean = false,
    val readOnly: Boolean = false, val showCheckboxes: Boolean = false
) : Fragment(), ActionModeListener, DeviceListCallback, DragStartListener {
    lateinit var mViewBinding: B
    lateinit var mAdapter: DeviceListAdapter
    var mParentFragment: Fragment? = null
    lateinit var mContext: Context
    /**
     * Set from dirtyData and reset whenever a new item list arrives; onPrepareOptionsMenu reads it
     * to choose between the save and edit items.
     */
    var editMode = false
    /**
     * Mirrors selectedCountData so updateActionMode can decide whether action mode should be open.
     */
    var selectedCount = 0

    var actionMode: ActionMode? = null
    var itemTouchHelper: ItemTouchHelper? = null
    private lateinit var mSharedModel: SessionViewModel
    private lateinit var mSnackbar: Snackbar
    lateinit var mRenameTitle: String

    abstract val mViewModelClass: Class<M>

    /**
     * Resolved on first access and scoped to this fragment; no locking is used because it is
     * touched from the main thread.
     */
    open val viewModel: M by lazy(mode = LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this).get(mViewModelClass)
    }

    /**
     * Null messages are ignored, so clearing the error value shows nothing.
     */
    open val errorObserver = Observer<String?> { t -> if (null != t) showError(t) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with the fragment as lifecycle owner, so back presses reach onBackPressed
        // only while this fragment is started.
        val callback = requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) { onBackPressed() }
        // Throws if the fragment has no activity, because every session-wide observation depends
        // on this model.
        mSharedModel = activity?.let { ViewModelProvider(it).get(SessionViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        callback.isEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.configuration_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mViewBinding = DataBindingUtil.inflate(inflater, this.layoutId, container, false)
        mViewBinding.lifecycleOwner = viewLifecycleOwner
        // Without a context the bare root is returned and the rest of the setup is skipped,
        // leaving mAdapter uninitialised.
        mContext = context ?: return mViewBinding.root

        mAdapter = SingleRowIndicatorAdapter(
            this,
            ContextCompat.getColor(mContext, R.color.listViewSelectedItem), showCheckboxes, this
        )
        // Must follow adapter creation because the touch callback wraps mAdapter; it also calls
        // setupRecyclerView.
        setupItemTouchHelper(dragEnabled, swipeEnabled)
        setupListeners()

        viewModel.errorMessage.observe(viewLifecycleOwner, errorObserver)
        viewModel.itemList.observe(
            viewLifecycleOwner, Observer { items: MutableList<out ListItem>? ->
                if (items != null) {
                    // A copy is submitted so the adapter does not share the model's mutable list;
                    // the open action mode is then closed and a full rebind forced.
                    mAdapter.submitList(ArrayList<ListItem>(items))
                    actionMode?.finish()
                    editMode = false
                    mAdapter.notifyDataSetChanged()
                }
            })

        viewModel.dirtyData.observe(viewLifecycleOwner, Observer { t: Boolean? ->
                if (t != null) {
                    // Updates the menu because save and edit visibility depend on editMode.
                    editMode = t
                    requireActivity().invalidateOptionsMenu()
                }
            })

        viewModel.selectedCountData.observe(viewLifecycleOwner, Observer { integer: Int? ->
                integer?.let {
                    selectedCount = it
                    // Selection mode is active only while at least one item is selected; for
                    // example, going from 1 to 0 turns it off and finishes action mode.
                    mAdapter.setSelectionActive(selectedCount > 0)
                    updateActionMode()
                    mAdapter.notifyDataSetChanged()
                    requireActivity().invalidateOptionsMenu()
                }
            })
        // Forwarding the session status into viewModel.status fires the refresh observer. The
        // cancel icon appears only in edit mode on writable screens, and 0 restores the default
        // indicator.
        mSharedModel.statusData.observe(viewLifecycleOwner, Observer<InventoryState> { inventoryState: InventoryState ->
                viewModel.status.setValue(inventoryState)
                if (inventoryState.isEditMode && !readOnly) {
                    (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_cancel)
                } else {
                    (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(0)
                }
                setupViews()
                requireActivity().invalidateOptionsMenu()
            })
        viewModel.status.observe(viewLifecycleOwner) { inventoryState: InventoryState? -> viewModel.refresh() }
        mSharedModel.lockEvents.observe(viewLifecycleOwner) { lockEvent: BreakLock ->
            if (lockEvent.mLockState == BreakLock.LockState.QueryBreakLock) {
                // State is reset on the same object, so a redelivered value does not reopen the
                // dialog, for example when LiveData replays its latest value to a recreated view.
                lockEvent.mLockState  = BreakLock.LockState.None
                val br = String.format(
                    getString(R.string.lock_takeover_question), lockEvent.lockDescription
                )
                // Takeover calls onSuccess and cancel calls onFailure on the event's handler; a
                // null handler throws when either button is pressed.
                ConfigurationDialogFragment.newInstance(this, 0)
                    .setTitle(mContext.getString(R.string.lock_takeover_title))
                    .setMessage(br)
                    .setEditTextVisible(false)
                    .setPositiveButton(
                        R.string.takeover
                    ) { lockEvent.mLockdownHandler!!.onSuccess() }
                    .setNegativeButton(
                        R.string.cancel
                    ) { lockEvent.mLockdownHandler!!.onFailure() }
                    .show(parentFragmentManager, "dialog")
            } else if (lockEvent.mLockState == BreakLock.LockState.LockBroken) {
                val br = String.format(getString(R.string.lock_taken), lockEvent.lockDescription)
                Toast.makeText(context, br, Toast.LENGTH_SHORT).show()
            }
        }

        // Throws if the fragment is inflated without a container.
        this.mSnackbar = Snackbar.make(container!!, R.string.app_name, Snackbar.LENGTH_LONG)
        viewModel.loading.observe(viewLifecycleOwner, Observer { aBoolean: Boolean? ->
                if (aBoolean != null && aBoolean) {
                    // After showing, loading is reset to false, so each true value produces one
                    // snackbar.
                    mSnackbar.setText(R.string.snackbar_inventory_updated)
                    mSnackbar.show()
                    viewModel.loading.setValue(false)
                }
            })
        // When this emits true the screen is left via navigateUp; nothing happens if the fragment
        // is no longer added.
        viewModel.editable.observe(viewLifecycleOwner) { exception ->
            if (exception) {
                val navController = findNavController()
                navController?.navigateUp()
            }
        }

        this.mRenameTitle = this.getString(R.string.rename)

        setupViews()
        // Handed to ActionModeCallback when updateActionMode starts action mode.
        this.mParentFragment = this
        return mViewBinding.root
    }

    override fun onItemDismiss(position: Int) {
        viewModel.removeItem(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        viewModel.swapItems(fromPosition, toPosition)
        // Always reports the move as handled so the touch helper keeps dragging.
        return true
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Throws if called before setupItemTouchHelper has created the helper.
        itemTouchHelper!!.startDrag(viewHolder)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onHomePressed()
                true
            }
            R.id.configuration_menu_edit_item -> {
                mSharedModel.removeListener()
                true
            }
            R.id.configuration_menu_save_item -> {
                // The save item is disabled until onPrepareOptionsMenu re-enables it, which blocks
                // repeated taps. The session is released before the subclass saves.
                item.isEnabled = false
                mSharedModel.releaseSession()
                saveChanges()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    open fun onHomePressed() {
    }

    /**
     * Acts only in edit mode. Action mode is started once when the count turns positive and
     * finished at zero, and its title is then refreshed, for example "3 " followed by the selected
     * label.
     */
    open fun updateActionMode() {
        val isEditMode: Boolean = viewModel.status.value?.isEditMode ?: false

        if (isEditMode) {
            val showActionMode = selectedCount > 0
            if (showActionMode && actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(
                    ActionModeCallback(mParentFragment, this, mAdapter.isReorderable())
                )
            } else if (!showActionMode) {
                actionMode?.finish()
            }
            actionMode?.title = "$selectedCount " + getString(R.string.action_mode_selected)
        }
    }

    open fun showError(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    override fun onSave() {
        // Marks the data dirty before saving so editMode turns on through the dirtyData observer.
        viewModel.dirtyData.value = true
        saveChanges()
        actionMode?.finish()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val menuState = viewModel.status.value
        val saveMenuItem = menu.findItem(R.id.configuration_menu_save_item)
        if (saveMenuItem != null) {
            // Save shows for local unsaved changes or session edit mode. Edit shows only when the
            // status is known and neither applies. With a null status and no changes, both items
            // are hidden.
            val showSave = editMode || (menuState != null && menuState.isEditMode)
            saveMenuItem.isVisible = showSave
        }
        // Both items are re-enabled on every preparation, undoing the disable done when save is
        // tapped.
        menu.findItem(R.id.configuration_menu_save_item)?.isEnabled = true

        val editMenuItem = menu.findItem(R.id.configuration_menu_edit_item)
        if (editMenuItem != null) {
            val showEdit =
                menuState != null && !menuState.isEditMode && !editMode
            editMenuItem.isVisible = showEdit
        }
        menu.findItem(R.id.configuration_menu_edit_item)?.isEnabled = true
    }

    abstract fun saveChanges()

    override fun onRefresh() {
        // Drops the action mode reference so updateActionMode can start a new one; reorderable
        // lists then leave the screen.
        actionMode = null
        if (mAdapter.isReorderable()) {
            findNavController()?.navigateUp()
        }
    }

    fun setupItemTouchHelper(dragEnable: Boolean, swipeEnable: Boolean) {
        // Detaches any previous helper before replacing it, so two helpers never handle the same
        // list.
        itemTouchHelper?.attachToRecyclerView(null)
        val callback = ItemTouchCallback(this.mAdapter)
        callback.dragEnabled = dragEnable
        callback.swipeEnabled = swipeEnable
        this.itemTouchHelper = ItemTouchHelper(callback)
        setupRecyclerView()
    }

    override fun onItemTextClick(item: ListItem) {
        // Reads edit mode from the session model directly. A rename dialog opens only for active
        // items in edit mode; any other click goes to onItemClick.
        val isEditMode: Boolean = mSharedModel.statusData.value?.isEditMode ?: false
        if (isEditMode && item.active) {
            ConfigurationDialogFragment.newInstance(this, 0)
                .setTitle(mRenameTitle)
                .setEditText(item.mTitle)
                .setPositiveButton(R.string.yes) { text: String -> this.renameItem(item, text) }
                .setNegativeButton(R.string.cancel) { text: String ->
                    this.onRenameCancelled(
                        item,
                        text
                    )
                }
                .show(parentFragmentManager, "dialog")
        } else {
            onItemClick(item)
        }
    }

    open fun renameItem(item: ListItem, title: String) {
        viewModel.updateItemText(item.id, title)
    }

    open fun onRenameCancelled(item: ListItem, text: String) {
    }

    override fun onItemToggled(item: ListItem) {
        // Selection changes are ignored outside edit mode.
        val isEditMode: Boolean = mSharedModel.statusData.value?.isEditMode ?: false
        if (isEditMode) {
            viewModel.toggleSelection(item)
        }
    }

    override fun onDismiss() {
        viewModel.clearSelection()
    }

    override fun onDelete() {
        val isEditMode: Boolean = mSharedModel.statusData.value?.isEditMode ?: false
        if (isEditMode) {
            // Removing the selection marks the data dirty, which reveals the save item.
            viewModel.removeSelectedItems()
            viewModel.dirtyData.value = true
            actionMode?.finish()
        }
    }

    abstract override fun onItemClick(item: ListItem)

    open fun onBackPressed() {
        val isEditMode: Boolean = mSharedModel.statusData.value?.isEditMode ?: false
        // In an editable session the user is asked first. Yes releases the session and stays on
        // screen, while cancel closes the session and navigates up. Outside edit mode the screen
        // is left at once.
        if (isEditMode && !readOnly) {
            ConfigurationDialogFragment.newInstance(this, 0)
                .setTitle(this.getString(R.string.save_changes_question_title))
                .setMessage(this.getString(R.string.save_changes_question))
                .setEditTextVisible(false)
                .setPositiveButton(R.string.yes) { _: String -> mSharedModel.releaseSession() }
                .setNegativeButton(R.string.cancel) { _: String ->
                    mSharedModel.closeSession()
                    findNavController()?.navigateUp()
                }
                .show(parentFragmentManager, "save_dialog")
        } else {
            findNavController()?.navigateUp()
        }
    }

    // Only an attached fragment can reach its navigation controller
    fun Fragment.findNavController(): NavController? {
        return if (isAdded) {
            NavHostFragment.findNavController(this)
        } else null
    }

    abstract fun setupListeners()

    /**
     * Called at the end of onCreateView and again on every session status change.
     */
    abstract fun setupViews()

    /**
     * Called from setupItemTouchHelper, after the new helper and the adapter exist.
     */
    abstract fun setupRecyclerView()

}
