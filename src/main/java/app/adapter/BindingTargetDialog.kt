/*
 * Implementers get the row's adapter position and the item, whose enabled flag already holds its
 * new value.
 */
package app.adapter

import app.model.ListItem

/**
 * Told by ActionListAdapter when a row's selection was switched.
 */
interface BindingTargetDialog {
    fun onItemChanged(position: Int, item: ListItem)
}
