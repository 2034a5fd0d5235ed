/*
 * Binds action rows and switches their enabled flag on taps. A long tap always switches a row. A
 * short tap switches it only while selection mode, set from outside, is on. Every switch changes
 * the item in place and then reports the row position and item to the BindingTargetDialog
 * listener.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ListItemIconDoubleRowIndicatorBinding
import app.model.ListItem

/**
 * The scenes run for one alarm action group. A long tap selects a row (enabled); while a selection
 * is active a tap switches it. Each switch goes to the listener.
 */
class ActionListAdapter(private val context: Context, private val listener: BindingTargetDialog) :
    RecyclerView.Adapter<ActionListAdapter.ViewHolder>() {

    private var items: List<ListItem> = emptyList()
    /**
     * Changed only through setSelectionMode; the adapter never turns it on itself, so a long tap
     * alone doesn't make later short taps switch rows.
     */
    private var selectionMode = false

    class ViewHolder(val binding: ListItemIconDoubleRowIndicatorBinding) :
        RecyclerView.ViewHolder(binding.root)

    fun setItems(items: List<ListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setSelectionMode(selectionMode: Boolean) {
        // No redraw follows. Bound rows read this field when they are tapped, so the change takes
        // effect on the next tap.
        this.selectionMode = selectionMode
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with the constructor's context rather than the parent's, so rows take that
        // context's theme.
        val inflater = LayoutInflater.from(context)
        return ViewHolder(ListItemIconDoubleRowIndicatorBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.setItem(item)
        holder.binding.setOnClickListener(View.OnClickListener {
            if (selectionMode)
                // adapterPosition is read at tap time, so it reflects moves made since binding. It
                // can be RecyclerView.NO_POSITION (-1) while the list is being replaced.
                toggleItem(holder.adapterPosition, item)
        })
        holder.binding.setOnLongClickListener(View.OnLongClickListener {
            toggleItem(holder.adapterPosition, item)
            // Returning true consumes the long press, so no click follows it and the row isn't
            // switched twice.
            true
        })
        holder.binding.executePendingBindings()
    }

    private fun toggleItem(position: Int, item: ListItem) {
        // The adapter doesn't redraw the row; the listener gets both the position and the changed
        // item and is left to refresh.
        item.enabled = !item.enabled
        listener.onItemChanged(position, item)
    }
}
