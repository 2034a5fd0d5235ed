/*
 * Shows the platform time dialog with the given listener and start time, using 24-hour form when
 * the device does; it is retained so its constructor arguments survive.
 */
package app.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment

internal class TimePickerFragment(
    private val listener: TimePickerDialog.OnTimeSetListener? = null, private val hour: Int = 0,
    private val minute: Int = 0
) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down.
        if(dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TimePickerDialog(
            requireActivity(), listener, hour, minute,
            DateFormat.is24HourFormat(requireActivity()))
    }
}
