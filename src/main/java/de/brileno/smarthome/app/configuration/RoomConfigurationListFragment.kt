/*
 * Lists rooms from a NetworkListViewModel with the list container and floating action button
 * shown. Clicking any row navigates to that room's detail with its id and title. Saving asks the
 * view model to collect ids, home behaves like back, and in the scene selection dialog confirm
 * navigates up while cancel stays on this screen.
 */
package de.brileno.smarthome.app.configuration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.viewmodel.NetworkListViewModel
import app.databinding.FragmentConfigurationBaseListBinding
import dialogs.SceneDialogs
import directions.RoomConfigurationDirections
import app.model.ListItem

class RoomConfigurationListFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, NetworkListViewModel>(R.layout.fragment_configuration_base_list),
    SceneDialogs.SelectionListener {
    override val mViewModelClass: Class<NetworkListViewModel> = NetworkListViewModel::class.java

    override fun saveChanges() {
        // Saving is done entirely by the view model's collectIds.
        viewModel.collectIds()
    }

    override fun onHomePressed() {
        // Home and back take the same path through onBackPressed.
        onBackPressed()
    }

    override fun setupViews() {
        mViewBinding.listContainer.visibility = View.VISIBLE
        // The click goes through the companion's onAddClick, which forwards the view to
        // onAddClicked.
        mViewBinding.fab.setOnClickListener { view: View -> onAddClick(this, view) }
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Unlike the two menu lists, this screen adds to the options menu.
        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    override fun onConfirm() {
        // Confirming leaves the screen, and onCancel below does nothing, so cancelling keeps the
        // list open.
        findNavController()?.navigateUp()
    }

    override fun onCancel() {
    }

    override fun onItemClick(item: ListItem) {
        // Every row is handled, pinned or not, and its id and mTitle become the detail
        // destination's arguments.
        val action = RoomConfigurationDirections
            .roomConfigurationListDestToRoomDetailDest(
                item.id,
                item.mTitle
            )
        findNavController()?.navigate(action)
    }

    override fun setupRecyclerView() {
        // The !! requires the base class to have created itemTouchHelper before this hook runs.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    companion object {
        private fun onAddClick(
            fragment: RoomConfigurationListFragment,
            view: View
        ) {
            fragment.onAddClicked(view)
        }
    }

    fun onAddClicked(view: View?) {
    }
}
