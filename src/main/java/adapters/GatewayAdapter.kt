/*
 * Binds the gateway's action groups into the shared two-line row layout, and navigates on a tap.
 * Unlike DeviceAdapter, it needs no NavController when it is built, because it looks one up from
 * the tapped view.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ListItemIconDoubleRowIndicatorBinding
import app.model.ListItem
import app.navigation.GatewayListDirections

/**
 * The gateway's alarm action groups; a row leads to the scenes run for that group (row id).
 */
class GatewayAdapter : RecyclerView.Adapter<GatewayAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by setItems; it is empty until the first call.
     */
    private var items: List<ListItem> = emptyList()

    class ViewHolder(val binding: ListItemIconDoubleRowIndicatorBinding) :
        RecyclerView.ViewHolder(binding.root)

    fun setItems(items: List<ListItem>) {
        this.items = items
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
        // Navigation.findNavController walks up from the tapped view at click time. The row must
        // therefore sit inside a NavHost, or the lookup throws IllegalStateException.
        holder.binding.setOnClickListener(View.OnClickListener { view ->
            Navigation.findNavController(view)
                .navigate(GatewayListDirections.toActionListDest(item.id, item.mTitle))
        })
        // Forces the new item onto a recycled row before it is drawn.
        holder.binding.executePendingBindings()
    }
}
