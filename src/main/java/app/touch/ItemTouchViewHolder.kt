/*
 * A pair of hooks, one for each edge of a gesture, that a holder implements to react to being
 * dragged or swiped.
 */
package app.touch

/**
 * A view holder that ItemTouchCallback tells when a drag or swipe of it starts and ends.
 */
interface ItemTouchViewHolder
{
    fun onItemSelected()

    fun onItemClear()
}
