/*
 * Displays ListItem rows through data binding and flips an item's enabled flag on a long press, or
 * on a tap while selectionMode is on, then reports it to the DeviceClickListener. onBindViewHolder
 * makes new click listeners for each bind, each capturing that row's position and item. toggleItem
 * finds the item's current index and then notifies.
 */
package app.devices

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ListItemIconDoubleRowIndicatorBinding
import app.model.ListItem

class DeviceAdapter constructor(callback: DeviceClickListener) :
	ListAdapter<ListItem, DeviceAdapter.DeviceViewHolder>(DeviceDiffCallback()) {
	/**
	 * Read when a click happens, so changing it takes effect on rows that are already bound,
	 * without a rebind.
	 */
	var selectionMode = false
	var listener = callback
	
	class DeviceViewHolder(val binding: ListItemIconDoubleRowIndicatorBinding) :
		RecyclerView.ViewHolder(binding.root) {
		fun bind(
			listener: View.OnClickListener,
			listener2: View.OnLongClickListener,
			deviceItem: ListItem
		) {
			binding.apply {
				setOnClickListener(listener)
				setOnLongClickListener(listener2)
				setItem(deviceItem)
				executePendingBindings()
			}
		}
	}
	
	private fun clickListenerFor(position: Int, item: ListItem) =
		View.OnClickListener { view ->
			if (selectionMode)
				toggleItem(position, item)
		}
	
	private fun longClickListenerFor(position: Int, item: ListItem) =
		View.OnLongClickListener { view ->
			toggleItem(position, item)
			// Returning true consumes the long press, so no plain click follows it.
			true
		}
	
	private fun toggleItem(position: Int, item: ListItem) {
		// The item's index in the current list wins over the position captured at bind time; the
		// captured position is used only when indexOf returns -1.
		val current = currentList.indexOf(item).takeIf { it != -1 } ?: position
		item.enabled = !item.enabled
		listener.onItemToggled(current, item)
	}
	
	
	override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
		val item = getItem(position)
		holder.bind(
			clickListenerFor(position, item),
			longClickListenerFor(position, item),
			item
		)
		holder.itemView.tag = item
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
		val layoutInflater = LayoutInflater.from(parent.context)
		val binding = ListItemIconDoubleRowIndicatorBinding.inflate(layoutInflater, parent, false)
		return DeviceViewHolder(binding)
	}
}
