/*
 * A configurable dialog fragment: callers get an instance from newInstance and chain the setters,
 * which only store values in fields and in the shared attributes object. onCreateDialog later
 * reads that stored state once to build a Material alert dialog around a data-bound text input
 * view. For this reason, setters called after the dialog is created have no effect on it. Each
 * button callback passes the attributes' editText to its listener, and item clicks are forwarded
 * with the dialog and the clicked index.
 */
package app.configuration

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.databinding.TextInputBaseBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.slv.smarthome.R

class ConfigurationDialogFragment: DialogFragment() {

    /**
     * The same instance is given to the binding in onCreateDialog, so the button callbacks read
     * their text from the object these setters fill.
     */
    private var attributes: ConfigurationDialogAttributes = ConfigurationDialogAttributes()
    private var items: Array<String> = arrayOf()
    private lateinit var mItemListener: ItemClickListener
    private lateinit var dialog: MaterialAlertDialogBuilder
    /**
     * Zero means no positive button; setPositiveButton sets this together with its listener, so a
     * non-zero value implies the lateinit listener is initialized.
     */
    private var positiveButtonRes: Int = 0
    private lateinit var mPositiveButtonListener: TextConfirmListener
    private var negativeButtonRes: Int = 0
    private lateinit var mNegativeButtonListener: TextConfirmListener

    companion object Factory {
        fun newInstance(targetFragment: Fragment, requestCode: Int): ConfigurationDialogFragment {
            val dialog = ConfigurationDialogFragment()
            // Stores the target fragment and request code on the new fragment before it is
            // returned for chaining.
            dialog.setTargetFragment(targetFragment, requestCode)
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)

        // No parent and no attach, because the builder takes the root view through setView.
        val view: TextInputBaseBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.dialog_configure_title,
            null,
            false
        )

        view.scheduleConfiguration = attributes

        dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(attributes.title)
            .setView(view.root)

        // An empty message, the default, leaves the dialog without a message line.
        if (attributes.message.isNotEmpty()) dialog.setMessage(attributes.message)
        if (!attributes.showEditText) view.textInputLayout.visibility = View.GONE
        // Only setItems fills items, and it sets the listener in the same call, so a non-empty
        // array implies the listener is initialized.
        if (items.isNotEmpty()) dialog.setItems(items) { di, i -> mItemListener.onClick(di, i) }
        if (positiveButtonRes != 0) {
            dialog.setPositiveButton(
                positiveButtonRes
            ) { _, _ ->
                mPositiveButtonListener.onTextConfirmed(view.scheduleConfiguration!!.editText)
            }
        }
        // Like the positive button: zero, the default, adds no negative button.
        if (negativeButtonRes != 0) {
            dialog.setNegativeButton(
                negativeButtonRes
            ) { _, _ ->
                mNegativeButtonListener.onTextConfirmed(view.scheduleConfiguration!!.editText)
            }
        }

        return dialog.create()
    }

    /**
     * Sets the edit text
     */
    fun setEditText(editText: String): ConfigurationDialogFragment {
        attributes.editText = editText
        return this
    }

    fun setItems(items: Array<String>, listener: ItemClickListener): ConfigurationDialogFragment {
        this.items = items
        this.mItemListener = listener
        return this
    }

    fun setMessage(message: String): ConfigurationDialogFragment {
        attributes.message = message
        return this
    }

    fun setNegativeButton(
        @StringRes negativeButtonRes: Int,
        listener: TextConfirmListener
    ): ConfigurationDialogFragment {
        this.negativeButtonRes = negativeButtonRes
        mNegativeButtonListener = listener
        return this
    }

    fun setPositiveButton(
        @StringRes positiveButtonRes: Int,
        listener: TextConfirmListener
    ): ConfigurationDialogFragment {
        this.positiveButtonRes = positiveButtonRes
        mPositiveButtonListener = listener
        return this
    }

    fun setTitle(title: String): ConfigurationDialogFragment {
        attributes.title = title
        return this
    }

    /**
     * If true, show the edit text and optional label.
     */
    fun setEditTextVisible(visible: Boolean): ConfigurationDialogFragment {
        attributes.showEditText = visible
        return this
    }

    /**
     * A fun interface, so callers can pass a lambda, as in setItems(arr) { d, i -> ... }.
     */
    fun interface ItemClickListener {
        fun onClick(dialog: DialogInterface, i: Int)
    }

    fun interface TextConfirmListener {
        fun onTextConfirmed(text: String)
    }

    /**
     * Holds the dialog's text state; the binding reads it as scheduleConfiguration, and
     * showEditText defaults to true, so the input shows unless it is turned off.
     */
    data class ConfigurationDialogAttributes(
        var title: String = "",
        var message: String = "",
        var editLabel: String = "",
        var editText: String = "",
        var showEditText: Boolean = true,
        val editHelpText: String = ""
    )
}
