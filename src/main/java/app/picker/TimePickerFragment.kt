package app.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment

/**
 * Shows a time dialog that opens at the given hour and minute and reports the choice to listener.
 */
internal class TimePickerFragment(
    private val listener: TimePickerDialog.OnTimeSetListener, private val hour: Int,
    private val minute: Int
) : DialogFragment() {
    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        g2(true)
    }

    override fun X0() {
        if(q2() != null && l0()) {
            q2()!!.setDismissMessage(null)
        }
        super.X0()
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The 24-hour setting is read from the device each time the dialog is created.
        return TimePickerDialog(
            C(), listener, hour, minute,
            DateFormat.is24HourFormat(C()))
    }
}
