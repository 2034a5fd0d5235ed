/*
 * Shows the items of one alarm configuration, lets the user select entries in a contextual action
 * mode and saves through the view model. A fragment-scoped ItemSelectionViewModel, built with the
 * actionID argument, exposes the items, a dirty flag and a selection count as LiveData. The
 * fragment observes each of these and forwards the values to companion functions, which update the
 * adapter, the edit mode and the action mode. Items from an activity-scoped SelectionViewModel are
 * merged in with addItems. Edit mode decides whether the save item shows and whether leaving, by
 * toolbar Up or system Back, asks for confirmation first.
 */
package de.brileno.smarthome.app.config.alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import app.adapter.ActionListAdapter
import app.adapter.BindingTargetDialog
import app.alarm.AlarmActionModeCallback
import app.alarm.viewmodel.ItemSelectionViewModel
import app.databinding.AlarmActionListBinding
import app.dialog.ConfirmDialogFragment
import app.inventory.InventoryFragment
import app.model.ListItem
import app.navigation.ActionAlarmDirections
import app.viewmodel.SelectionViewModel
import com.slv.smarthome.R

class AlarmConfigurationActionListFragment : InventoryFragment(), BindingTargetDialog,
    ConfirmDialogFragment.Listener {
    /**
     * Mirrors viewModel.selectedCount; updateActionMode opens the action mode above zero and
     * finishes it at zero.
     */
    private var selectedCount: Int = 0
    /**
     * Mirrors the view model's dirty flag; it shows the save item and makes closeScreen ask before
     * leaving.
     */
    private var editMode: Boolean = false
    lateinit var adapter: ActionListAdapter
    private lateinit var viewModel: ItemSelectionViewModel
    /**
     * Reset to null only through clearActionMode; while it is non-null, updateActionMode will not
     * start another mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Set to this in onCreateView and handed to AlarmActionModeCallback.
     */
    private var fragment: Fragment? = null
    private lateinit var sharedViewModel: SelectionViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the same instance is shared with other fragments of that
        // activity; its items feed onSharedItemsChanged.
        sharedViewModel =
            ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(
                SelectionViewModel::class.java
            )

        // The callback stays enabled while this fragment exists, so system Back takes the same
        // confirm-or-leave path as the toolbar Up item.
        requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) {
            handleBackPress(
                this@AlarmConfigurationActionListFragment
            )
        }.isEnabled = true


    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alarm_configuration_action_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding = AlarmActionListBinding.inflate(layoutInflater)
        // Without a context the bare root is returned before the adapter and view model are set
        // up.
        val context = context ?: return binding.root

        adapter = ActionListAdapter(
            context,
            this
        )
        binding.actionList.adapter = adapter

        val itemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.divider
            )!!
        )
        binding.actionList.addItemDecoration(itemDecoration)
        binding.actionList.invalidateItemDecorations()

        // Gives 0 when there is no arguments bundle, and Bundle.getInt also gives 0 for a missing
        // key.
        val configID = arguments?.getInt("actionID") ?: 0

        // Scoped to this fragment; the factory receives the configuration id.
        viewModel =
            ViewModelProvider(
                this,
                ItemSelectionViewModel.ItemSelectionViewModelFactory(
                    configID
                )
            ).get(
                ItemSelectionViewModel::class.java
            )

        // Observers use viewLifecycleOwner, so they are removed with the view and are not doubled
        // when the view is recreated.
        viewModel.getItems().observe(viewLifecycleOwner, Observer {
            it?.let {
                onItemsChanged(this, it)
            }
        })

        viewModel.dirty
            .observe(viewLifecycleOwner, Observer { b ->
                b?.let {
                    onEditModeChanged(this, it)
                }
            })

        viewModel.selectedCount.observe(
            viewLifecycleOwner,
            Observer<Int> { integer ->
                integer?.let {
                    onSelectedCountChanged(this, it)
                }
            })

        binding.addButton.setOnClickListener { view ->
            onActionButtonClick(
                this,
                view
            )
        }

        sharedViewModel.items.observe(
            viewLifecycleOwner,
            Observer { r ->
                r?.let {
                    onSharedItemsChanged(this, it)
                }
            })

        setHasOptionsMenu(true)

        this.fragment = this

        return binding.root
    }


    override fun onItemChanged(position: Int, item: ListItem) {
        viewModel.updateItemSelection(position, item)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeScreen()
                true
            }

            R.id.alarm_configuration_menu_save -> {
                viewModel.submitActions()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val saveItem = menu.findItem(R.id.alarm_configuration_menu_save)
        // The save item is visible only in edit mode; onEditModeChanged invalidates the menu so
        // that this runs again when the flag changes.
        saveItem?.isVisible = editMode
    }

    override fun onBack() {
        findNavController().navigateUp()
    }

    override fun onCancel() {
        findNavController().navigateUp()
    }

    override fun onInventoryChanged() {}

    /**
     * The picker destination receives the ids selected at this moment as its argument.
     */
    fun navigateToActionPicker(view: View) {
        val action = ActionAlarmDirections.toScenesSelectionListDest(
            viewModel.getSelectedIds()
        )
        Navigation.findNavController(view).navigate(action)
    }

    /**
     * For example, count 3 with no open mode starts one titled "3" followed by the selected label,
     * and count 0 finishes any open mode.
     */
    private fun updateActionMode() {
        val active = selectedCount > 0

        if (active && actionMode == null) {
            this.actionMode =
                (activity as AppCompatActivity).startSupportActionMode(
                    AlarmActionModeCallback(fragment, viewModel)
                )
        } else if (!active) {
            actionMode?.finish()
        }
        actionMode?.title = selectedCount.toString() + " " + getString(R.string.action_mode_selected)
    }

    /**
     * Calls retainActive, then sets dirty to true, which through the dirty observer turns on edit
     * mode and the save item, and finally finishes the action mode.
     */
    fun finishEditing() {
        viewModel.retainActive()
        viewModel.dirty.value = true
        actionMode?.finish()
    }

    fun clearActionMode() {
        this.actionMode = null
    }

    /**
     * With unsaved changes a ConfirmDialogFragment is shown with this fragment as its listener;
     * onBack and onCancel both navigate up.
     */
    private fun closeScreen() {
        if (editMode) {
            ConfirmDialogFragment.newInstance(this, 0)
                .show(fragmentManager!!, "dialog")
        } else {
            findNavController().navigateUp()
        }
    }


    /**
     * The observer and callback bodies live here as functions that take the fragment explicitly,
     * so the lambdas only pass this on.
     */
    companion object {

        fun handleBackPress(fragment: AlarmConfigurationActionListFragment) {
            fragment.closeScreen()
        }

        /**
         * A new item list replaces the adapter contents, closes any action mode and leaves edit
         * mode; a later dirty update can switch edit mode on again.
         */
        fun onItemsChanged(
            fragment: AlarmConfigurationActionListFragment,
            it: List<ListItem>?
        ) {
            it?.let {
                fragment.adapter.setItems(it)
                fragment.actionMode?.finish()
                fragment.editMode = false
            }
        }

        fun onEditModeChanged(fragment: AlarmConfigurationActionListFragment, it: Boolean?) {
            it?.let {
                fragment.editMode = it
                fragment.requireActivity().invalidateOptionsMenu()
            }
        }

        /**
         * The adapter's selection mode follows the count, so 1 turns it on and 0 turns it off; the
         * whole list is redrawn so every row picks up the change.
         */
        fun onSelectedCountChanged(
            fragment: AlarmConfigurationActionListFragment,
            it: Int?
        ) {
            it?.let {
                fragment.selectedCount = it

                fragment.adapter.setSelectionMode(it > 0)
                fragment.updateActionMode()
                fragment.adapter.notifyDataSetChanged()

                fragment.requireActivity().invalidateOptionsMenu()
            }
        }

        fun onActionButtonClick(
            fragment: AlarmConfigurationActionListFragment,
            view: View
        ) {
            fragment.navigateToActionPicker(view)
        }

        /**
         * Items from the activity-scoped view model are added to this fragment's own view model.
         */
        fun onSharedItemsChanged(
            fragment: AlarmConfigurationActionListFragment,
            it: List<ListItem>?
        ) {
            it?.let {
                fragment.viewModel.addItems(it)
            }
        }

    }
}
