/*
 * Base fragment that follows inventories from the manager given by ServiceLocator. onCreate passes
 * any inventory that is already valid to bindInventory and then adds an observer. Each later
 * onInventoryReady binds that project and calls the subclass hook onInventoryChanged. onDestroy
 * removes the observer that onCreate added.
 */
package app.inventory

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.device2.ServiceLocator
import app.inventory2.Inventory
import app.inventory2.InventoryManager
import app.inventory2.NetworkModel

abstract class InventoryFragment : Fragment() {
	
	private var inventoryManager = ServiceLocator.getInventoryManager()
	
	private val inventoryListener: InventoryManager.InventoryObserver =
		object : InventoryManager.InventoryObserver {
			override fun onInventoryReady(
				im: InventoryManager,
				serial: Long,
				inventory: NetworkModel
			) {
				bindInventory(inventory.project)
				onInventoryChanged()
			}
			
			override fun onAvailabilityChanged(im: InventoryManager, available: Boolean) {
				//no op
			}
		}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// When validInventory is null, nothing is bound here. An inventory found at creation does
		// not trigger onInventoryChanged.
		inventoryManager.validInventory.apply {
			this?.also { inventory -> bindInventory(inventory.project) }
		}
		
		inventoryManager.addObserver(inventoryListener)
	}
	
	abstract fun onInventoryChanged();
	
	protected fun bindInventory(inventory: Inventory) {
	
	}
	
	override fun onDestroy() {
		super.onDestroy()
		inventoryManager.removeObserver(inventoryListener)
	}
	
}
