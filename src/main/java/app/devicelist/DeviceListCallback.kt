package app.devicelist

import app.model.ListItem

/**
 * Callbacks for user interaction with the [RecyclerView] adapter.
 */
interface DeviceListCallback
{
    fun onItemClick(item: ListItem)

    fun onItemTextClick(item: ListItem)

    fun onItemToggled(item: ListItem)

    fun onItemDismiss(position: Int)

    // DeviceListAdapter ignores the Boolean returned here.
    fun onItemMove(from: Int, to: Int): Boolean
}
