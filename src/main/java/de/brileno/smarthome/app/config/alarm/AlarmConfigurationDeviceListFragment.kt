/*
 * Shows a divided list of devices that LatestItemsViewModel supplies, and each non-null list it
 * emits replaces the adapter's rows. The list is built and wired in onCreateView, and the adapter
 * gets the navigation controller so that a row can navigate. Inventory changes are not acted on
 * here.
 */
package de.brileno.smarthome.app.config.alarm

import adapters.DeviceAdapter
import app.alarm.viewmodel.LatestItemsViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import app.databinding.FragmentAlarmDeviceListBinding
import app.inventory.InventoryFragment
import app.model.ListItem

class AlarmConfigurationDeviceListFragment : InventoryFragment() {
    private lateinit var navController: NavController

    /**
     * A null emission is dropped, so the adapter keeps its current rows instead of being cleared.
     */
    private fun updateAdapter(adapter: DeviceAdapter, items: List<ListItem>?) {
        if (items != null) {
            adapter.setItems(items)
        }
    }

    override fun onInventoryChanged() {
        // Empty for this fragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentAlarmDeviceListBinding.inflate(inflater, container, false)
        // Without a context the inflated view is returned unwired, so no adapter, divider or
        // observer is set up.
        val context = getContext() ?: return binding.root
        navController = findNavController()
        val adapter = DeviceAdapter(navController)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        setHasOptionsMenu(false)
        val viewModel = ViewModelProvider(this).get(LatestItemsViewModel::class.java)
        // Observing with viewLifecycleOwner ties the updates to the view's lifetime, so a
        // recreated view registers a fresh observer and the old one is removed with the old view.
        viewModel.getItems().observe(viewLifecycleOwner) { value: List<ListItem>? ->
            updateAdapter(adapter, value)
        }
        return binding.root
    }
}
