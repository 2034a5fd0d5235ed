/*
 * Receives drag moves and swipe dismissals, given as adapter positions.
 */
package app.touch

interface ItemTouchAdapter
{
    fun onItemDismiss(position: Int)

    fun onItemMove(from: Int, to: Int): Boolean
}
