/*
 * Lists gateways from ItemsViewModel in a RecyclerView separated by the app's own divider
 * drawable. Each non-null list the view model emits replaces the adapter's rows. All wiring
 * happens in onCreateView, and inventory changes are ignored.
 */
package de.brileno.smarthome.app.config.alarm

import adapters.GatewayAdapter
import app.alarm.viewmodel.ItemsViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.databinding.FragmentAlarmGatewayListBinding
import app.inventory.InventoryFragment
import app.model.ListItem

class AlarmConfigurationGatewayListFragment : InventoryFragment() {
    private fun updateAdapter(adapter: GatewayAdapter, items: List<ListItem>?) {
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
        val adapter = GatewayAdapter()
        val binding = FragmentAlarmGatewayListBinding.inflate(layoutInflater)
        // The context is needed for the divider drawable; without one the bare view is returned,
        // and the adapter created above is never attached.
        val context = getContext()
            ?: return binding.root
        binding.recyclerView.adapter = adapter
        // The default vertical divider gets R.drawable.divider as its drawable before it is added,
        // and invalidateItemDecorations then makes the list lay itself out again with it.
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider)
        divider.setDrawable(dividerDrawable!!)
        binding.recyclerView.addItemDecoration(divider)
        binding.recyclerView.invalidateItemDecorations()
        setHasOptionsMenu(false)
        val viewModel = ViewModelProvider(this).get(ItemsViewModel::class.java)
        // updateAdapter ignores a null list, so the rows already on screen stay.
        viewModel.getItems().observe(viewLifecycleOwner) { value: List<ListItem>? ->
            updateAdapter(adapter, value)
        }
        return binding.root
    }
}
