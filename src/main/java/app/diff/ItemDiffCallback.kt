package app.diff

import androidx.recyclerview.widget.h_2
import app.model.ListItem

class ItemDiffCallback : h_2.f_2<ListItem>() {

    /**
     * Full comparison through ListItem.equals, covering every field.
     */
    override fun a(oldItem: ListItem, newItem: ListItem): Boolean = oldItem == newItem
    /**
     * Only id is compared here.
     */
    override fun b(oldItem: ListItem, newItem: ListItem): Boolean = oldItem.id == newItem.id
}
