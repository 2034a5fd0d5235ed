/*
 * Lists gateways found by network service discovery and lets the user multi-select them. Discovery
 * runs while the fragment is resumed, and each update copies the helper's services into
 * ServiceListViewModel, whose items feed the DeviceAdapter. Toggling a row goes to the view model.
 * Its selectedCount drives the adapter's selection mode and a support action mode titled with the
 * count.
 */
package de.brileno.smarthome.app.settings.gateway

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.slv.smarthome.R
import app.databinding.FragmentGatewayListBinding
import app.devices.DeviceAdapter
import app.devices.DeviceClickListener
import app.gateway.actionmode.GatewayActionModeCallback
import app.inventory.InventoryFragment
import app.model.ListItem
import app.servicelist.ServiceListViewModel
import discovery.Discovery

/**
 * Shows a list of discovered gateways
 */
class GatewayListFragment: InventoryFragment(), Discovery.DiscoveryListener, DeviceClickListener {

    /**
     * This holds the last count pushed by the view model, and updateActionMode reads it.
     */
    var selectedCount: Int = 0
    lateinit var mNSDHelper: Discovery
    private lateinit var mViewModel: ServiceListViewModel
    private lateinit var mAdapter: DeviceAdapter
    /**
     * finish() does not clear this reference; only resetActionMode does. While it is non-null,
     * updateActionMode will not start a new action mode.
     */
    private var actionMode: ActionMode? = null
    private var fragment: Fragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentGatewayListBinding.inflate(inflater, container, false)

        // Without a context, the bare root is returned with no adapter, view model or discovery
        // set up.
        val context: Context = context ?: return binding.root

        val isDualPane = context.resources.getBoolean(R.bool.isTablet)
        val mainController = NavController(context)

        // Setup RecyclerView
        mAdapter = DeviceAdapter(this)
        binding.recyclerView.adapter =  mAdapter
        binding.recyclerView.addItemDecoration(DividerItemDecoration(activity,
            RecyclerView.VERTICAL
        ))

        setHasOptionsMenu(false)

        // ViewModel
        mViewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(
            ServiceListViewModel::class.java
        )

        fragment = this

        // Null lists are skipped, so the adapter keeps its previous contents.
        mViewModel.items.observe(this, {  data ->
            if (data != null) {
                this.mAdapter.submitList(data)
            }
        })

        // For example, a count of 2 turns selection mode on, starts an action mode if none exists,
        // and titles it "2" plus the selected string. A count of 0 turns selection mode off and
        // finishes the action mode.
        mViewModel.selectedCount.observe(this, { data ->
            if (data != null) {
                selectedCount = data
                mAdapter.selectionMode = data > 0
                updateActionMode()
                // Rebinding every row lets each one show or hide its selection state after the
                // mode flips.
                mAdapter.notifyDataSetChanged()
                requireActivity().invalidateOptionsMenu()
            }
        })

        this.mNSDHelper = Discovery(context, this)

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Starting here and stopping in onPause keeps discovery running only while the screen is
        // in the foreground.
        this.mNSDHelper.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop is also called here after the stop in onPause.
        this.mNSDHelper.stop()
    }

    override fun onPause() {
        super.onPause()
        this.mNSDHelper.stop()
    }

    override fun onItemToggled(position: Int, item: ListItem) {
        mViewModel.updateItemSelected(position, item)
    }

    fun exitSelectionMode() {
        mViewModel.clearSelection()
        // Besides clearing the selection, this sets editMode to true before the action mode is
        // closed.
        mViewModel.editMode.value = true
        actionMode?.finish()
    }

    fun updateActionMode() {
        // The action mode is started only when none is held, so repeated count changes only update
        // its title.
        val shouldEnterSelectionMode = selectedCount > 0
        if (shouldEnterSelectionMode) {
            if (actionMode == null) {
                actionMode =
                    (activity as AppCompatActivity).startSupportActionMode(
                        GatewayActionModeCallback(fragment, mViewModel)
                    )
            }
        } else {
            actionMode?.finish()
        }
        actionMode?.run {
            title = "$selectedCount ${getString(R.string.action_mode_selected)}"
        }
    }

    fun resetActionMode() {
        actionMode = null
    }

    override fun onDiscoveryUpdated() {
        // Replaces the view model's services with whatever the helper has found so far. The
        // discovery calls back on its own thread.
        activity?.runOnUiThread { mViewModel.setServices(mNSDHelper.getServices()) }
    }

    override fun onServiceFound(service: NsdServiceInfo) {
    }

    override fun onDiscoveryStopped() {
    }

    override fun onInventoryChanged() {
    }
}
