package app.touch

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.e0_2
import androidx.recyclerview.widget.l_2

// Items are dragged via the drag handle's touch listener
// Items are removed using swipe
class ItemTouchCallback(private val mAdapter: ItemTouchAdapter) : l_2.f_2()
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

    override fun q(): Boolean {
        return true
    }

    override fun r(): Boolean {
        return true
    }

    override fun k(recyclerView: RecyclerView, viewHolder: e0_2): Int {
        return when (recyclerView.layoutManager) {
            // drag in all four directions, no swipe
            is GridLayoutManager -> l_2.f_2.t(
                15,
                0)
            // drag up/down, swipe start/end
            else -> l_2.f_2.t(if (dragEnabled) 3 else 0,
                if (swipeEnabled) 48 else 0)
        }
    }

    override fun y(recyclerView: RecyclerView, source: e0_2, target: e0_2): Boolean {
        // Moves between holders whose p() values differ are refused and never reported to the
        // adapter.
        if (source.p() != target.p())
            return false

        // The adapter's result is ignored; true is returned regardless.
        mAdapter.onItemMove(source.m(), target.m())

        return true
    }

    override fun B(viewHolder: e0_2, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.m())
    }

    override fun c(recyclerView: RecyclerView, viewHolder: e0_2) {
        super.c(recyclerView, viewHolder)

        // Restores full opacity when the gesture ends or is cancelled.
        viewHolder.a.alpha = 1.0f

        if (viewHolder is ItemTouchViewHolder)
            viewHolder.onItemClear()
    }

    override fun A(viewHolder: e0_2?, actionState: Int) {
        // any state other than idle
        if (actionState != 0 && viewHolder is ItemTouchViewHolder)
            // Paired with onItemClear in the override above, which removes the highlight when the
            // gesture ends.
            viewHolder.onItemSelected()

        super.A(viewHolder, actionState)
    }
}
