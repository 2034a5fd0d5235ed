package app.viewmodel

import androidx.lifecycle.b0_2
import androidx.lifecycle.u_2
import app.model.ListItem

class SelectionViewModel : b0_2() {
    val items = u_2<MutableList<ListItem>>().also { it.o(mutableListOf()) }

    fun toggleItem(item: ListItem) {
        // The enabled flag picks the direction: enabled items are added, others removed.
        if(item.enabled) {
            items.f()?.add(item)
        } else {
            items.f()?.remove(item)
        }
    }
}
