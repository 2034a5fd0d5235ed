/*
 * Binds a device's setting rows and handles taps in place. The PIN row goes out to the Listener,
 * while a flag row flips its own expanded state. The adapter keeps no other state.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ListItemIconDoubleRowIndicatorBinding
import app.diff.ItemFactory.IasCieFlag
import app.model.ListItem

/**
 * The alarm settings of one device: a tap on a flag row switches it (expanded) while the row is
 * active (its check box enabled), a tap on the PIN row asks the listener for a new PIN.
 */
class DeviceDetailListAdapter(private val listener: Listener) :
    RecyclerView.Adapter<DeviceDetailListAdapter.ViewHolder>() {

    interface Listener {
        fun onChangePinRequested(position: Int, item: ListItem)
    }

    private var items: List<ListItem> = emptyList()

    class ViewHolder(val binding: ListItemIconDoubleRowIndicatorBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Unlike the other adapters, this one doesn't notify RecyclerView. The caller must call a
     * notify method after setItems, or the old rows stay on screen.
     */
    fun setItems(items: List<ListItem>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(ListItemIconDoubleRowIndicatorBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.setItem(item)
        holder.binding.setOnClickListener(View.OnClickListener {
            // The PIN row is recognized by its type code. This check comes first, so the PIN row
            // never expands even when it is toggled and active.
            if (item.type == IasCieFlag.IASCIEDeviceCode.code)
                listener.onChangePinRequested(holder.adapterPosition, item)
            else if (item.toggled && item.active)
                // Only the item's flag is changed; this adapter doesn't redraw the row itself.
                item.expanded = !item.expanded
        })
        holder.binding.executePendingBindings()
    }
}
