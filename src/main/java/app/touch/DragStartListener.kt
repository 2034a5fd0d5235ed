package app.touch

import androidx.recyclerview.widget.RecyclerView

/**
 * Listener for manual initiation of a drag.
 */
interface DragStartListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param holder The holder of the view to drag.
     */
    fun onStartDrag(holder: RecyclerView.ViewHolder)
}
