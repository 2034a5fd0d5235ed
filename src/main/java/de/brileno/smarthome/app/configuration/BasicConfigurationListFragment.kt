/*
 * Shows the basic configuration entries on top of BaseConfigurationFragment with a JoinViewModel.
 * Pinned rows start the room, component or network discovery activities, or toggle joining. The
 * overrides fill in hooks of the base class and use the binding, adapter, context and touch helper
 * it provides. Nothing is saved here, and the options menu is turned off.
 */
package de.brileno.smarthome.app.configuration

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.viewmodel.JoinViewModel
import app.databinding.FragmentConfigurationBaseListBinding
import de.brileno.smarthome.activities.NetworkDiscovery
import de.brileno.smarthome.app.config.components.ConfigDefineComponents
import de.brileno.smarthome.app.config.rooms.ConfigDefineRooms
import app.model.ListItem

class BasicConfigurationListFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, JoinViewModel>(R.layout.fragment_configuration_base_list) {
    /**
     * Passed to the base class as the view model type for this screen.
     */
    override val mViewModelClass: Class<JoinViewModel> = JoinViewModel::class.java

    /**
     * Nothing on this screen is edited, so there is nothing to save.
     */
    override fun saveChanges() {}

    override fun setupViews() {
        // The list container stays hidden here, while the room list shows it.
        mViewBinding.listContainer.visibility = View.GONE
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
    ): View {
        // The base call's result is discarded and mViewBinding.root is returned, so the binding
        // must already be set by that call.
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(false)
        return mViewBinding.root
    }

    /**
     * The id acts as an entry code here: 0 rooms, 1 components, 2 network discovery, 3 toggles
     * joining. Unpinned items and any other code are ignored.
     */
    override fun onItemClick(item: ListItem) {
        // Only handle pinned items
        if (!item.pinned) return

        when (item.id) {
            0 -> mContext.startActivity(Intent(mContext, ConfigDefineRooms::class.java))
            1 -> mContext.startActivity(Intent(mContext, ConfigDefineComponents::class.java))
            2 -> mContext.startActivity(Intent(mContext, NetworkDiscovery::class.java))
            3 -> viewModel.toggleJoin()
        }
    }

    override fun setupRecyclerView() {
        // The !! requires the base class to have created itemTouchHelper before this hook runs.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }
}
