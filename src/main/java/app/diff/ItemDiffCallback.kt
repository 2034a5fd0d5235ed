/*
 * DiffUtil treats ListItems with equal ids as the same row, and redraws that row unless
 * ListItem.equals finds every field equal.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.ListItem

class ItemDiffCallback : DiffUtil.ItemCallback<ListItem>() {

    override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem == newItem
    override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem.id == newItem.id
}
