package app.devices

import androidx.recyclerview.widget.DiffUtil
import app.model.ListItem

/**
 * A diffing callback that can compute differences between two [ListItem] lists.
 */
class DeviceDiffCallback : DiffUtil.ItemCallback<ListItem>() {
	/**
	 * Matching by id lets an item whose fields changed be rebound, not replaced.
	 */
	override fun areItemsTheSame(oldItemDevice: ListItem, newItemDevice: ListItem): Boolean {
		return oldItemDevice.id == newItemDevice.id
	}
	
	override fun areContentsTheSame(oldItemDevice: ListItem, newItemDevice: ListItem): Boolean {
		return oldItemDevice == newItemDevice
	}
}
