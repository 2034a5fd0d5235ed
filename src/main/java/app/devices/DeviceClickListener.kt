/*
 * Callback that receives a list index and the ListItem at it.
 */
package app.devices

import app.model.ListItem

interface DeviceClickListener {
	fun onItemToggled(position: Int, adapter: ListItem)
}
