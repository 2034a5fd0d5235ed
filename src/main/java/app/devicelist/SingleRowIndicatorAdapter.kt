/*
 * A device list adapter whose rows all use the single-row indicator layout.
 */
package app.devicelist

import com.slv.smarthome.R
import app.touch.DragStartListener

class SingleRowIndicatorAdapter(
    callback: DeviceListCallback,
    highlightColor: Int,
    reorderable: Boolean,
    dragStartListener: DragStartListener
) : DeviceListAdapter(R.layout.list_item_icon_single_row_indicator,
    callback,
    highlightColor,
    reorderable,
    dragStartListener)
