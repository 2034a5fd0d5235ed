/*
 * newInstance ties the dialog to the asking fragment and a request code through the fragment
 * target. onCreateDialog builds a two-button AlertDialog whose buttons report back to that target.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.slv.smarthome.R

/**
 * Asks whether to leave a screen with unsaved changes. The answer goes to the target fragment,
 * which implements Listener: yes calls onBack, no calls onCancel.
 */
class ConfirmDialogFragment : DialogFragment() {

    interface Listener {
        fun onBack()

        fun onCancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.save_changes_question_title)
            .setMessage(R.string.discard_changes_question)
            .setPositiveButton(R.string.yes) { _, _ -> (targetFragment as Listener).onBack() }
            .setNegativeButton(R.string.no) { _, _ -> (targetFragment as Listener).onCancel() }
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(target: Fragment, requestCode: Int): DialogFragment {
            val fragment = ConfirmDialogFragment()
            // The fragment manager keeps the target, so the answer still reaches the right
            // fragment after the dialog is recreated.
            fragment.setTargetFragment(target, requestCode)
            return fragment
        }
    }
}
