/*
 * Lets the user pick scene actions from a list, with the ids from the "blacklist" argument handed
 * to the list's view model. A fragment-scoped SceneSelectionViewModel holds the rows and the
 * selected count, and its LiveData feeds the adapter and the visibility of the save menu entry.
 * Each changed item is also toggled in an activity-scoped SelectionViewModel that other fragments
 * of the activity share. The system back button and the up arrow both go through confirmExit,
 * which asks first when something is selected; onBack clears the shared selection before it
 * leaves, and save keeps it.
 */
package de.brileno.smarthome.app.config.scenes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.databinding.FragmentConfigurationScenesSelectionListBinding
import app.adapter.ActionListAdapter
import app.adapter.BindingTargetDialog
import app.dialog.ConfirmDialogFragment
import app.inventory.InventoryFragment
import app.model.ListItem
import scenemodels.SceneSelectionViewModel
import app.viewmodel.SelectionViewModel

class ConfigurationScenesSelectionListFragment : InventoryFragment(),
    BindingTargetDialog,
    ConfirmDialogFragment.Listener {

    /**
     * Built in onCreateView through a factory that carries the blacklist ids, and it holds the
     * rows and the selected count.
     */
    private lateinit var mViewModel: SceneSelectionViewModel
    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance;
     * onItemChanged toggles items into it.
     */
    private lateinit var mSharedModel: SelectionViewModel

    /**
     * Not private, so the companion's updateList can reach it; it is assigned in onCreateView
     * before any observer is registered.
     */
    lateinit var mAdapter: ActionListAdapter
    /**
     * Mirrors the view model's count: 0 hides the save entry and lets back leave without a dialog.
     */
    private var selectedCount = 0

    override fun onInventoryChanged() {
        // Empty for this fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity: FragmentActivity? = activity
        // Create a new ViewModel the first time the system calls the fragment's onCreate() method.
        // Re-created activities receive the same ViewModel instance created by the first
        // fragment that shared it.
        mSharedModel = activity?.run {
            ViewModelProviders.of(this).get(SelectionViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // inform the dispatcher that your callback should be called
        requireActivity().onBackPressedDispatcher
            .addCallback(this) {
                handleBackPress(this@ConfigurationScenesSelectionListFragment)
            }.apply { isEnabled = true }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.configuration_scenes_selection_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentConfigurationScenesSelectionListBinding.inflate(layoutInflater)

        val ctx = context ?: return binding.root
        mAdapter = ActionListAdapter(ctx, this)
        mAdapter.setSelectionMode(true)
        binding.recyclerView.adapter = mAdapter
        val divider = DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(
            ctx,
            R.drawable.divider
        )
        divider.setDrawable(dividerDrawable!!)
        binding.recyclerView.addItemDecoration(divider)
        binding.recyclerView.invalidateItemDecorations()

        // Missing arguments or a missing "blacklist" key give the factory an empty array.
        val list: IntArray = arguments?.getIntArray("blacklist") ?: intArrayOf()
        mViewModel = ViewModelProviders.of(this, SceneSelectionViewModel.Factory(list)).get(
            SceneSelectionViewModel::class.java
        )
        // Both observers go through the companion, which skips null values.
        mViewModel.items.observe(this) { items: List<ListItem>? ->
            SceneSelectionListObserver.updateList(
                this,
                items
            )
        }
        // Each count is stored, every row is redrawn, and the options menu is invalidated so that
        // onPrepareOptionsMenu checks the save entry again.
        mViewModel.selectedCount.observe(this) { count: Int? ->
            SceneSelectionListObserver.updateSelectedCount(
                this,
                count
            )
        }
        setHasOptionsMenu(true)
        return binding.root
    }

    /**
     * The fragment's model is updated at the row's position first, then the same item is toggled
     * in the shared selection.
     */
    override fun onItemChanged(position: Int, item: ListItem) {
        this.mViewModel.updateItem(position, item)
        this.mSharedModel.toggleItem(item)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow takes the same confirmation path as the system back button.
            android.R.id.home -> {
                confirmExit()
                true
            }

            // Save navigates up without touching the shared selection, so the items picked here
            // stay in it.
            R.id.configuration_scenes_selection_menu_save -> {
                findNavController().navigateUp()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The entry is checked for null before it is changed; for example, a count of 2 shows it
        // and 0 hides it.
        val menuItem = menu.findItem(R.id.configuration_scenes_selection_menu_save)
        if (menuItem != null) {
            menuItem.isVisible = selectedCount > 0
        }
    }

    override fun onBack() {
        // The shared list is cleared in place before leaving, so nothing picked here remains; a
        // null value skips the clear.
        this.mSharedModel.items.value?.clear()
        findNavController().navigateUp()
    }

    override fun onCancel() {
        findNavController().navigateUp()
    }

    private fun confirmExit() {
        if (selectedCount > 0) {
            // With a count such as 3, a ConfirmDialogFragment is created with this fragment as
            // listener and 0 as its second argument; with a count of 0 the else branch navigates
            // up at once.
            ConfirmDialogFragment.newInstance(this, 0)
                // Show the dialog.
                .show(fragmentManager!!, "dialog")
        } else {
            findNavController().navigateUp()
        }
    }

    /**
     * Holds helpers that take the fragment explicitly; the observers and the back callback call
     * them. Being nested in the class, handleBackPress can reach the private confirmExit.
     */
    companion object SceneSelectionListObserver {
        private fun handleBackPress(fragment: ConfigurationScenesSelectionListFragment) {
            fragment.confirmExit()
        }

        fun updateList(
            fragment: ConfigurationScenesSelectionListFragment,
            items: List<ListItem>?
        ) {
            if (items != null) {
                fragment.mAdapter.setItems(items)
            }
        }

        fun updateSelectedCount(
            fragment: ConfigurationScenesSelectionListFragment,
            count: Int?
        ) {
            if (count != null) {
                fragment.selectedCount = count
                fragment.mAdapter.notifyDataSetChanged()
                fragment.requireActivity().invalidateOptionsMenu()
            }
        }
    }
}
