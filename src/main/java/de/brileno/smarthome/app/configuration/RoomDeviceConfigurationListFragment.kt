/*
 * Shows the devices of one room, picked by the "roomID" argument, and loads them through
 * NetworkDetailViewModel. A SelectionViewModel scoped to the activity carries picked items back
 * into this screen. The add screen opened from the FAB can fill that shared list, and every new
 * value is passed to viewModel.addItems. Save and cancel both just pop the back stack, and cancel
 * and reset also empty the shared list. onCreate has to run before onCreateView, because the
 * observer reads mSharedModel.
 */
package de.brileno.smarthome.app.configuration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import app.configuration.BaseConfigurationFragment
import com.slv.smarthome.R
import app.databinding.FragmentConfigurationBaseListBinding
import list.ListController
import app.model.ListItem
import roomnavigation.RoomDeviceConfigurationListFragmentDirections
import app.viewmodel.NetworkDetailViewModel
import app.viewmodel.SelectionViewModel

class RoomDeviceConfigurationListFragment : BaseConfigurationFragment<FragmentConfigurationBaseListBinding, NetworkDetailViewModel> (
    R.layout.fragment_configuration_base_list
), ListController.OnItemClickListener {

    /**
     * This model is shared with other fragments of the same activity. It is assigned in onCreate,
     * and onCreateView, onCancel and onReset read it, so none of them can run before onCreate.
     */
    private lateinit var mSharedModel: SelectionViewModel

    override val mViewModelClass: Class<NetworkDetailViewModel> = NetworkDetailViewModel::class.java

    override fun setupViews() {
        mViewBinding.listContainer.visibility = View.VISIBLE
        // The clicked view is passed on so that openAddDestination can find the NavController from
        // it.
        mViewBinding.fab.setOnClickListener { openAddDestination(it) }
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity,
            DividerItemDecoration.VERTICAL))
    }

    override fun onItemClick(item: ListItem) {

    }

    override fun onHomePressed() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The assignment inside run yields Unit, which is never null, so the elvis throws only
        // when activity is null, meaning the fragment is not attached.
        activity?.run {
            mSharedModel = ViewModelProvider(this)[SelectionViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // A null bundle or a missing key both give 0. toShort keeps the low 16 bits, so for
        // example 70000 becomes 4464.
        viewModel.loadDevice((arguments?.getInt("roomID") ?: 0).toShort())
        // The observer is tied to the view lifecycle, so it is removed with the view and added
        // again when the view is recreated. Null values are skipped.
        mSharedModel.items.observe(viewLifecycleOwner) {list -> list?.let { viewModel.addItems(list) }}
        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    override fun saveChanges() {
        // Nothing is stored here, so saving only leaves the screen.
        findNavController()?.popBackStack()
    }

    override fun onCancel() {
        findNavController()?.popBackStack()
        // clear() changes the held list in place without calling setValue, so LiveData observers
        // are not notified of the now empty list.
        mSharedModel.items.value?.clear()
    }

    fun openAddDestination(view: View) {
        val directions = RoomDeviceConfigurationListFragmentDirections.actionRoomDeviceConfigurationListToAddConfigurationList()
        Navigation.findNavController(view).navigate(directions)
    }

    override fun onReset() {
        mSharedModel.items.value?.clear()
    }

    override fun setupRecyclerView() {
        // The !! throws if the base class left itemTouchHelper null.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }
}
