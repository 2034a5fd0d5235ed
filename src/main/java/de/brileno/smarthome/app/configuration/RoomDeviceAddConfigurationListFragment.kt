/*
 * Lets the user pick devices to add to a room, with an activity-scoped SelectionViewModel shared
 * with the fragment that opened this one. When the view is built, the items already in that shared
 * selection are passed to the BlacklistViewModel. Each clicked row is toggled both in this list's
 * model and in the shared selection, which keeps the two in step. Confirming clears the shared
 * selection and navigates up, home acts like back, and nothing is saved through saveChanges.
 */
package de.brileno.smarthome.app.configuration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.viewmodel.BlacklistViewModel
import app.viewmodel.SelectionViewModel
import app.databinding.FragmentConfigurationBaseListBinding
import dialogs.SceneDialogs
import app.model.ListItem

class RoomDeviceAddConfigurationListFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, BlacklistViewModel>(R.layout.fragment_configuration_base_list),
    SceneDialogs.SelectionListener {
    override val mViewModelClass: Class<BlacklistViewModel> = BlacklistViewModel::class.java

    override fun setupViews() {
        // Empty for this fragment
    }

    override fun saveChanges() {}

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity,DividerItemDecoration.VERTICAL))
    }

    override fun onHomePressed() {
        onBackPressed()
    }

    /**
     * Assigned in onCreate, so it is ready before onCreateView reads it.
     */
    private lateinit var mSharedModel: SelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Create a new ViewModel the first time the system calls the fragment's onCreate() method.
        // Re-created activities receive the same ViewModel instance created by the first
        // fragment that shared it.
        mSharedModel = activity?.run {
            // Scoped to the activity; a null activity throws instead of leaving the lateinit field
            // unset.
            ViewModelProvider(this)[SelectionViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Read once when the view is created: a shared list holding 2 items gives a blacklist of
        // those 2, a null value gives an empty list, and later changes to the shared list are not
        // passed on.
        viewModel.setBlacklist(mSharedModel.items.value as List<ListItem>? ?: listOf())
        setHasOptionsMenu(true)
        return mViewBinding.root
    }

    override fun onCancel() {
    }

    override fun onConfirm() {
        // The shared list is emptied in place before leaving; a null value skips the clear.
        mSharedModel.items.value?.clear()
        findNavController()?.navigateUp()
    }

    override fun onItemClick(item: ListItem) {
        onItemAdded(item)
    }

    /**
     * The item is toggled in this list's model first, then in the shared selection.
     */
    fun onItemAdded(item: ListItem) {
        viewModel.toggleSelection(item)
        this.mSharedModel.toggleItem(item)
    }

    override fun setupRecyclerView() {
        // The !! requires the base class to have created itemTouchHelper before this hook runs.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }
}
