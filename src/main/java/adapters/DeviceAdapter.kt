/*
 * Binds a list of ListItem rows into one shared two-line row layout and turns taps into
 * navigation. setItems swaps in a whole new list and redraws it. onBindViewHolder fills a row,
 * attaches a click listener that picks the destination from the row's icon, and applies the
 * binding at once.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ListItemIconDoubleRowIndicatorBinding
import app.model.ListItem
import app.navigation.DeviceListDirections
import com.slv.smarthome.R

/**
 * The alarm system's gateways and devices. A gateway row (gateway icon) leads to the gateway's
 * alarm actions, any other row to the device's alarm settings; both pass the row's id and title.
 */
class DeviceAdapter(private val navController: NavController) :
    RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by setItems and never edited in place; it starts empty, so no rows show
     * before the first call.
     */
    private var items: List<ListItem> = emptyList()

    class ViewHolder(val binding: ListItemIconDoubleRowIndicatorBinding) :
        RecyclerView.ViewHolder(binding.root)

    fun setItems(items: List<ListItem>) {
        this.items = items
        // No diff is computed, so every row is rebound; without this call the list would keep its
        // old rows and count.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(ListItemIconDoubleRowIndicatorBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.setItem(item)
        // The listener captures the item itself, not the position, so a tap uses the data the row
        // was bound with.
        holder.binding.setOnClickListener(View.OnClickListener {
            // Only the exact icon resource decides the row kind: a row with any other icon, even a
            // similar one, goes to the device settings.
            if (item.iconRes == R.drawable.ic_gateway)
                navController.navigate(DeviceListDirections.toGatewayListDest(item.id, item.mTitle))
            else
                navController.navigate(DeviceListDirections.toDeviceDetailListDest(item.id, item.mTitle))
        })
        // Applies the bindings now rather than on the next frame, so a recycled row doesn't
        // briefly show its previous item.
        holder.binding.executePendingBindings()
    }
}
