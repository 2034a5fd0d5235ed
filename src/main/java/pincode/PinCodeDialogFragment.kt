/*
 * Shows an alert dialog with an editable field prefilled with a pin code and reports the user's
 * choice to the target fragment. Create it only through newInstance, which stores the pin in the
 * arguments and sets the target fragment. onCreateDialog and both button handlers read these
 * through non-null assertions or casts. Yes passes the field's current text to
 * DialogListener.onPinEntered. No calls onPinRejected.
 */
package pincode

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.slv.smarthome.R

/**
 * A dialog fragment to enter a pin code.
 */
class PinCodeDialogFragment : DialogFragment() {

    /**
     * A listener to get callbacks for yes and no results.
     */
    interface DialogListener {

        /**
         * The user entered a pin.
         * @param pin The new pin that was typped.
         */
        fun onPinEntered(pin: String)

        /**
         * The user rejected to enter a pin.
         */
        fun onPinRejected()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // Throws if arguments were never set, which happens when the fragment is built without
        // newInstance.
        val pinCode = args!!.getString(ARG_PIN_CODE)
        val activity = targetFragment

        // The layout inflater comes from the target fragment, so the dialog cannot be created
        // without one.
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_pin_code, null)
        val pinCodeView: EditText = view.findViewById(R.id.dialog_pin_code_code)!!
        pinCodeView.setText(pinCode)

        return AlertDialog.Builder(requireActivity())
                .setView(view)
                .setTitle(R.string.dialog_pin_code_title)
                .setMessage(R.string.dialog_pin_code_description)
                .setPositiveButton(R.string.yes) { dialogInterface, which -> onYesClicked(this, pinCodeView, dialogInterface, which) }
                .setNegativeButton(R.string.no) { dialogInterface, which -> onNoClicked(this, dialogInterface, which) }
                .create()
    }

    private fun onYesClicked(dialogFragment: PinCodeDialogFragment, pinCodeView: EditText,
                             dialogInterface: DialogInterface, i: Int) {
        // Throws ClassCastException when the target fragment does not implement DialogListener.
        val dialogListener = dialogFragment.targetFragment as DialogListener
        dialogListener.onPinEntered(pinCodeView.text.toString())
    }

    private fun onNoClicked(dialogFragment: PinCodeDialogFragment, dialogInterface: DialogInterface, i: Int) {
        val dialogListener = dialogFragment.targetFragment as DialogListener
        dialogListener.onPinRejected()
    }

    companion object Factory {
        private const val ARG_PIN_CODE = "pinCode"

        /**
         * The pin goes into the arguments bundle, so the framework keeps it if it recreates the
         * fragment. requestCode is passed along with the target fragment.
         */
        fun newInstance(targetFragment: Fragment, requestCode: Int, pinCode: String): PinCodeDialogFragment {
            val fragment = PinCodeDialogFragment()
            val bundle = Bundle()
            bundle.putString(ARG_PIN_CODE, pinCode)
            fragment.arguments = bundle
            fragment.setTargetFragment(targetFragment, requestCode)
            return fragment
        }
    }
}
