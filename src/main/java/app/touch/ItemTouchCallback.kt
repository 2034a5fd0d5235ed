package app.touch

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.ItemTouchHelper

// Items are dragged via the drag handle's touch listener
// Items are removed using swipe
class ItemTouchCallback(private val mAdapter: ItemTouchAdapter) : ItemTouchHelper.Callback()
{
    /**
     * Read each time the movement flags are computed, so a change applies to the next gesture.
     * Grid layouts ignore both flags.
     */
    var dragEnabled = DRAG_ENABLED_DEFAULT

    var swipeEnabled = SWIPE_ENABLED_DEFAULT

    companion object TouchCallbackDefaults {
        const val DRAG_ENABLED_DEFAULT = true

        const val SWIPE_ENABLED_DEFAULT = true
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        return when (recyclerView.layoutManager) {
            // drag in all four directions, no swipe
            is GridLayoutManager -> ItemTouchHelper.Callback.makeMovementFlags(
                15,
                0)
            // drag up/down, swipe start/end
            else -> ItemTouchHelper.Callback.makeMovementFlags(if (dragEnabled) 3 else 0,
                if (swipeEnabled) 48 else 0)
        }
    }

    override fun onMove(recyclerView: RecyclerView, source: ViewHolder, target: ViewHolder): Boolean {
        // Moves between holders whose view types differ are refused and never reported to the
        // adapter.
        if (source.itemViewType != target.itemViewType)
            return false

        // The adapter's result is ignored; true is returned regardless.
        mAdapter.onItemMove(source.bindingAdapterPosition, target.bindingAdapterPosition)

        return true
    }

    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.bindingAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // Restores full opacity when the gesture ends or is cancelled.
        viewHolder.itemView.alpha = 1.0f

        if (viewHolder is ItemTouchViewHolder)
            viewHolder.onItemClear()
    }

    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
        // any state other than idle
        if (actionState != 0 && viewHolder is ItemTouchViewHolder)
            // Paired with onItemClear in the override above, which removes the highlight when the
            // gesture ends.
            viewHolder.onItemSelected()

        super.onSelectedChanged(viewHolder, actionState)
    }
}
