/*
 * Binds device list items into data-binding rows and sends row interactions back to a
 * DeviceListCallback. Each bind builds new click, long-click, text and touch listeners for the
 * item and passes them, with the item, to the row's binding. Drag moves and swipe dismissals
 * arrive through ItemTouchAdapter, go to the callback first and are then reported to the
 * RecyclerView. A click toggles selection or opens the item depending on the selection and reorder
 * flags together with the item's dirty flag.
 */
package app.devicelist

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ListAdapter
import app.diff.ItemDiffCallback
import app.model.ListItem
import app.touch.DragStartListener
import app.touch.ItemTouchAdapter
import app.touch.ItemTouchViewHolder

/**
 * Adapter for device list items.
 * Relies on the item touch callback for dragging and dropping.
 */
abstract class DeviceListAdapter(
    private var defaultViewType: Int,
    private val callback: DeviceListCallback,
    private val highlightColor: Int,
    private val reorderable: Boolean,
    private val dragStartListener: DragStartListener
) : ListAdapter<ListItem, DeviceListAdapter.DeviceViewHolder>(ItemDiffCallback()), ItemTouchAdapter
{
    // Set from outside through setSelectionActive; while it is true, plain and text clicks on
    // dirty items toggle selection instead of opening the item.
    private var selectionActive = false

    // whether a touch down on the drag handle starts a drag
    private var touchDragEnabled = true

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val deviceListItem = getItem(position)

        holder.bindListeners(
            createClickListener(deviceListItem),
            createLongClickListener(deviceListItem),
            createTouchListener(holder, deviceListItem),
            createTextClickListener(deviceListItem),
            createTextLongClickListener(deviceListItem),
            deviceListItem
        )

        // set item state
        holder.itemView.tag = deviceListItem
        // Background color 0 is fully transparent, so rows that are not enabled show no highlight,
        // and a recycled row loses the highlight of its previous item.
        holder.itemView.setBackgroundColor(when (deviceListItem.enabled) {
            true -> highlightColor
            else -> 0
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // The viewType is inflated directly as a layout resource, so getItemViewType must return a
        // layout id; the RecyclerView attaches the view itself.
        val binding: ViewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
            viewType,
            parent,
            false)

        return DeviceViewHolder(binding)
    }

    override fun onItemDismiss(position: Int) {
        callback.onItemDismiss(position)

        notifyItemRemoved(position)
    }

    override fun onItemMove(from: Int, to: Int): Boolean {
        callback.onItemMove(from, to)

        // The callback's Boolean result is ignored, and the move is always reported as accepted.
        notifyItemMoved(from, to)

        return true
    }

    fun setSelectionActive(selectionActive: Boolean) {
        this.selectionActive = selectionActive
    }

    fun isSelectionActive(): Boolean {
        return selectionActive
    }

    fun isReorderable(): Boolean {
        return reorderable
    }

    fun toggleSelection(item: ListItem) {
        callback.onItemToggled(item)
    }

    // CLICKS
    // ======
    fun createClickListener(
        item: ListItem
    ) = View.OnClickListener { view: View ->
        when ((isSelectionActive() or isReorderable()) and item.dirty) {
            // Example: with selection inactive and reorderable true, a dirty item is toggled; a
            // clean item always goes to onItemClick, whatever the flags.
            true -> toggleSelection(item)
            false -> callback.onItemClick(item)
        }
    }

    fun createLongClickListener(
        item: ListItem
    ) = View.OnLongClickListener { view: View ->
        when (item.dirty) {
            true -> toggleSelection(item)
            false -> {
                // nothing to do
            }
        }
        // Returning true consumes the long press, even for clean items where nothing happens.
        true
    }

    fun createTextClickListener(
        item: ListItem
    ) = View.OnClickListener { view: View ->
        when ((isSelectionActive() or isReorderable()) and item.dirty) {
            true -> toggleSelection(item)
            false -> callback.onItemTextClick(item)
        }
    }

    fun createTextLongClickListener(
        item: ListItem
    ) = View.OnLongClickListener { view: View ->
        when (item.dirty) {
            true -> toggleSelection(item)
            false -> {
                // nothing to do
            }
        }
        true
    }

    open fun resolveViewType(viewType: Int): Int {
        return defaultViewType
    }

    override fun getItemViewType(position: Int): Int {
        // The position is passed as the argument; the base resolveViewType ignores it and returns
        // the layout given to the constructor.
        return resolveViewType(position)
    }

    // TOUCH
    // =====
    /**
     * Starts a drag on touch down if touch dragging is enabled.
     * Returns false, so the event is not consumed.
     */
    fun createTouchListener(
        holder: RecyclerView.ViewHolder,
        item: ListItem
    ) = View.OnTouchListener { view: View, event: MotionEvent ->
        if ((event.actionMasked == MotionEvent.ACTION_DOWN) and touchDragEnabled)
            // Only ACTION_DOWN starts a drag, so later events of the same gesture do not start it
            // again.
            dragStartListener.onStartDrag(holder)

        false
    }

    inner class DeviceViewHolder(
        val binding: ViewDataBinding
    ) : RecyclerView.ViewHolder(
        binding.root), ItemTouchViewHolder
    {
        override fun onItemSelected() {
            // Runs while a drag or swipe is active and gives the row the same highlight as an
            // enabled item.
            itemView.setBackgroundColor(highlightColor)
        }

        override fun onItemClear() {
            // Resets the row to transparent regardless of the item's enabled flag, until the row
            // is bound again.
            itemView.setBackgroundColor(0)
        }

        fun bindListeners(
            listener: View.OnClickListener,
            longListener: View.OnLongClickListener,
            touchListener: View.OnTouchListener,
            textListener: View.OnClickListener,
            textLongListener: View.OnLongClickListener,
            deviceListItem: ListItem
        ): Unit {
            // binding variable ids
            binding.setVariable(3, deviceListItem)
            binding.setVariable(4, listener)
            binding.setVariable(5, longListener)
            binding.setVariable(9, touchListener)
            binding.setVariable(7, textListener)
            binding.setVariable(8, textLongListener)

            // Applies the variables at once rather than on the next frame, so a recycled row does
            // not show the previous item's data.
            binding.executePendingBindings()
        }
    }
}
