package app.picker

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.databinding.NumberPickerBaseBinding
import app.inventory2.Inventory.Schedule.RandomizeWindow
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.slv.smarthome.R

/**
 * One or two number pickers whose positions are indices into lowerValues and upperValues.
 * Listeners receive the mapped values, not the indices.
 */
class PickerDialogFragment : DialogFragment() {
    // Kept in the arguments, so a picker that the FragmentManager re-creates stays single or double.
    private val singlePicker: Boolean get() = requireArguments().getBoolean("singlePicker")

    /**
     * Bound to the dialog layout. lowerValue and upperValue are picker indices, and the positive
     * click reads them back.
     */
    data class ConfigurationDialogPickerAttributes(
        var title: String = "", var message: String = "", var lowerValue: Int = 0,
        var upperValue: Int = 0
    )

    // Return values for the picker are based on the indices selected within the numberpickers.
    internal lateinit var dialog: MaterialAlertDialogBuilder
    /**
     * Zero means no button of that kind is added to the dialog.
     */
    private var positiveButtonId = 0
    private var negativeButtonId = 0
    /**
     * Set together with the button id, so it is initialized whenever the matching button is shown.
     */
    private lateinit var mPositiveButtonListener: PickerListener
    private lateinit var mNegativeButtonListener: PickerListener
    private var attributes = ConfigurationDialogPickerAttributes()
    var lowerValues = IntArray(0)
    var upperValues = IntArray(0)
    private var lowerDisplayed = arrayOf<String>()
    private var upperDisplayed = arrayOf<String>()
    private var lowerMax = 0
    private var upperMax = 0

    /**
     * Sets possible values and labels to be displayed for the lower picker.
     * @param values integer values
     * @param description user-friendly labels
     * @return the picker for method chaining
     */
    fun setLowerValues(
        values: IntArray, description: Array<String>): PickerDialogFragment {
        lowerValues = values
        lowerDisplayed = description
        // Highest selectable index. For example, five values give 4. An empty array also gives 0.
        lowerMax = if(values.isEmpty()) 0 else values.size - 1
        return this
    }

    /**
     * Associates a button label and a listener for negative action.
     * @param resId ID for text of negative button
     * @param listener callback to invoke when negative button clicked
     * @return the picker for method chaining
     */
    fun setNegativeButton(resId: Int, listener: PickerListener): PickerDialogFragment {
        negativeButtonId = resId
        mNegativeButtonListener = listener
        return this
    }

    /**
     * Associates a button label and a listener for positive action.
     * @param resId ID for text of positive button
     * @param listener callback to invoke when positive button clicked
     * @return the picker for method chaining
     */
    fun setPositiveButton(resId: Int, listener: PickerListener): PickerDialogFragment {
        positiveButtonId = resId
        mPositiveButtonListener = listener
        return this
    }

    /**
     * Initialize the picker based on existing user-selected values.
     * @param value holds the lower and upper values to be set.
     * @return the picker for method chaining
     */
    fun setSelectedValues(value: RandomizeWindow): PickerDialogFragment {
        // convert the stored values to indexes
        val lowerIndex = lowerValues.indexOf(value.start)
        // Call after setLowerValues and setUpperValues. Against the empty default arrays every
        // lookup misses.
        val upperIndex = upperValues.indexOf(value.end)
        // A stored value missing from the list falls back to index 0. For example, lowerValues [0,
        // 15, 30] with start 15 gives index 1.
        attributes.lowerValue = if(lowerIndex == -1) 0 else lowerIndex
        attributes.upperValue = if(upperIndex == -1) 0 else upperIndex
        return this
    }

    fun setTitle(title: String): PickerDialogFragment {
        attributes.title = title
        return this
    }

    val isSinglePicker: Boolean
        get() = singlePicker

    /**
     * Sets possible values and labels to be displayed for the upper picker.
     * @param values integer values
     * @param description user-friendly labels
     * @return the picker for method chaining
     */
    fun setUpperValues(
        values: IntArray, description: Array<String>): PickerDialogFragment {
        upperValues = values
        upperDisplayed = description
        upperMax = if(values.isEmpty()) 0 else values.size - 1
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a configuration change, as TimePickerFragment is, so the button listeners
        // stay; the state below restores the rest after the process was ended.
        retainInstance = true
        savedInstanceState?.let {
            positiveButtonId = it.getInt("positiveButtonId")
            negativeButtonId = it.getInt("negativeButtonId")
            setLowerValues(it.getIntArray("lowerValues") ?: IntArray(0),
                it.getStringArray("lowerDisplayed") ?: arrayOf())
            setUpperValues(it.getIntArray("upperValues") ?: IntArray(0),
                it.getStringArray("upperDisplayed") ?: arrayOf())
            attributes = ConfigurationDialogPickerAttributes(it.getString("title") ?: "",
                it.getString("message") ?: "", it.getInt("lowerValue"), it.getInt("upperValue"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("positiveButtonId", positiveButtonId)
        outState.putInt("negativeButtonId", negativeButtonId)
        outState.putIntArray("lowerValues", lowerValues)
        outState.putStringArray("lowerDisplayed", lowerDisplayed)
        outState.putIntArray("upperValues", upperValues)
        outState.putStringArray("upperDisplayed", upperDisplayed)
        outState.putString("title", attributes.title)
        outState.putString("message", attributes.message)
        outState.putInt("lowerValue", attributes.lowerValue)
        outState.putInt("upperValue", attributes.upperValue)
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val binding: NumberPickerBaseBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_configure_picker, null, false)
        // The same attributes object is shared with the binding, so the click handler reads picker
        // positions from it.
        binding.scheduleConfiguration = attributes
        dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(attributes.title)
            .setView(binding.root)
        // NumberPicker needs at least max - min + 1 displayed labels, so each label array must
        // cover every value.
        binding.hours.minValue = 0
        binding.hours.maxValue = lowerMax
        binding.hours.displayedValues = lowerDisplayed
        // Scrolling stops at either end instead of jumping from the last entry to the first.
        binding.hours.wrapSelectorWheel = false
        if(!singlePicker) {
            binding.minutes.minValue = 0
            binding.minutes.maxValue = upperMax
            binding.minutes.displayedValues = upperDisplayed
            binding.minutes.wrapSelectorWheel = false
        } else {
            // In single mode the second picker is hidden, and the positive result always carries 0
            // as its end.
            binding.minutes.visibility = View.GONE
        }
        if(attributes.message.isNotEmpty()) {
            dialog.setMessage(attributes.message)
        }
        // Indices are mapped back to values on click. For example, lowerValues [0, 15, 30] at
        // index 2 reports 30.
        if(positiveButtonId != 0 && ::mPositiveButtonListener.isInitialized) {
             dialog.setPositiveButton(positiveButtonId) {
                dialog, which -> mPositiveButtonListener.onValueSelected(
                    if(!singlePicker) RandomizeWindow(
                        lowerValues[binding.scheduleConfiguration!!.lowerValue],
                        upperValues[binding.scheduleConfiguration!!.upperValue]) else RandomizeWindow(
                            lowerValues[binding.scheduleConfiguration!!.lowerValue], 0))
            }
        }
        if(negativeButtonId != 0 && ::mNegativeButtonListener.isInitialized) {
            dialog.setNegativeButton(negativeButtonId) {
                // The negative action always reports a 0, 0 window, whatever the pickers show.
                dialog, which -> mNegativeButtonListener.onValueSelected(RandomizeWindow(0, 0))
            }
        }
        return dialog.create()
    }

    fun interface PickerListener {
        fun onValueSelected(value: RandomizeWindow)
    }

    companion object {
        /**
         * Static factory method to create the picker.
         *
         * @param target the associated target fragment for the picker
         * @param requestCode the request code to assign to the picker so that we can identify the calling picker within this fragment
         * @param singlePicker determines whether single picker is to be rendered.
         * @return the picker itself
         */
        fun newInstance(
            target: Fragment, requestCode: Int,
            singlePicker: Boolean): PickerDialogFragment {
            val picker = PickerDialogFragment()
            picker.arguments = Bundle().apply { putBoolean("singlePicker", singlePicker) }
            // The target fragment and request code let the caller tell which picker answered.
            picker.setTargetFragment(target, requestCode)
            return picker
        }
    }
}
