/*
 * Lets the user edit the fields of a single schedule chosen by the "scheduleID" argument, with the
 * data held in an EntryEditModel view model that the base fragment provides. Tapping a field code,
 * or adding a missing one from the floating button's menu, opens a date picker, a time picker, a
 * value-range picker or another screen. Every confirmed picker writes back through
 * viewModel.updateField, updateSpan or updateFlag and then calls setupViews again. Date and time
 * values are combined as epoch seconds: the local midnight of the chosen day, plus the hours and
 * minutes from the time picker.
 */
package de.brileno.smarthome.app.configuration.schedule

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.configuration.ConfigurationDialogFragment
import app.databinding.FragmentConfigurationBaseListBinding
import app.inventory2.Inventory.Schedule.RandomizeWindow
import app.model.ListItem
import app.picker.PickerDialogFragment
import app.picker.ScheduleConfigurationDetailsFragmentDirections
import app.picker.TimePickerFragment
import app.schedule2.EntryEditModel
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Screen for one schedule's fields. Each field is identified by an integer code: 1 to 7 for the
 * optional fields listed in the add menu, and 4096 to 4098 for date, interval and time.
 */
class ScheduleConfigurationDetailsFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, EntryEditModel>(
        R.layout.fragment_configuration_base_list
    ) {

    @JvmField
    val modelClass: Class<EntryEditModel> = EntryEditModel::class.java

    /**
     * Returns the class stored in modelClass for the base fragment to use.
     */
    override val mViewModelClass: Class<EntryEditModel> get() {
        return modelClass
    }

    private fun onAddButtonClick(view: View) {
        showAddOptionDialog(view)
    }

    /**
     * Runs when the date picker's OK button is pressed. When `picker` is true, it opens a time
     * picker seeded with the local midnight of that day in epoch seconds. Otherwise it stores the
     * raw selection in milliseconds. Every call in this class passes true.
     */
    private fun onDateSelected(picker: Boolean, type: Int, title: String, selection: Long) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.timeInMillis = selection
        val cal = Calendar.getInstance()
        cal.clear()
        // cal.clear() beforehand zeroes the time and milliseconds, so only the UTC year, month and
        // day carry over into the default time zone.
        cal.set(utc[Calendar.YEAR], utc[Calendar.MONTH], utc[Calendar.DAY_OF_MONTH])
        // The date picker reports the selection as UTC midnight in epoch milliseconds. Its UTC
        // day is carried into the default time zone, so the base is local midnight of that day.
        val date = truncateToDay(cal.time)

        if (picker) {
            // Dividing by 1000 turns milliseconds into seconds, which onTimeSet and
            // onTimeConfirmed then add hour and minute seconds to. setupViews runs right after
            // this, before any time has been picked.
            showTimePicker(type, title, date.time / 1000, false)
        }
        else {
            viewModel.updateField(type, selection)
        }

        setupViews()
    }

    /**
     * Opens a Material date picker preselected from the view model's calendar for this field code.
     * The result is handled in onDateSelected only when the positive button is pressed.
     */
    private fun showDatePicker(type: Int, title: String, picker: Boolean) {
        // Initialize MaterialDatePicker
        val datePickerCalendar = viewModel.createCalendar(type)
        val dpf = MaterialDatePicker.Builder.datePicker()
            .setSelection(datePickerCalendar.timeInMillis)
            .setTheme(R.style.CustomThemeOverlay_MaterialCalendar)
            .setTitleText(title)
            .build()

        dpf.show(
            childFragmentManager,
            dpf.toString()
        )

        // Add the selected date to controller variable once Okay button is clicked.
        dpf.addOnPositiveButtonClickListener { onDateSelected(picker, type, title, it) }
        // Cancelling or dismissing the picker changes nothing.
        dpf.addOnNegativeButtonClickListener { }
        dpf.addOnDismissListener { }
    }

    /**
     * Listener target for the 24-hour picker path. It stores the day base plus the time of day in
     * seconds, for example 07:30 adds 3600*7 + 60*30 = 27000. Unlike onTimeConfirmed, it does not
     * call setupViews afterward.
     */
    private fun onTimeSet(type: Int, date: Long, view: TimePicker?, hour: Int, minute: Int) {
        viewModel.updateField(type, date + 3600 * hour + 60 * minute)
    }

    /**
     * Stores both ends of the confirmed randomize window and refreshes the view.
     */
    private fun onSpanConfirmed(span: RandomizeWindow) {
        viewModel.updateSpan(span)
        setupViews()
    }

    /**
     * Only the window's start is kept, because the offset picker is single-valued and is opened
     * with an end of 0.
     */
    private fun onOffsetConfirmed(span: RandomizeWindow) {
        viewModel.updateFlag(span.start)
        setupViews()
    }

    private fun ignoreOffsetCancel(it: RandomizeWindow) {
    }

    private fun ignoreRandomizeCancel(it: RandomizeWindow) {
    }

    /**
     * The list container is shown only in edit mode while the view model still reports missing
     * field codes. The floating button's listener is set again on each call.
     */
    override fun setupViews() {
        val items = viewModel.getMissingFieldCodes()
        mViewBinding.listContainer.visibility =
            if (viewModel.status.value?.isEditMode != true || items.isEmpty()) View.GONE else View.VISIBLE
        mViewBinding.fab.setOnClickListener { onAddButtonClick(it) }
    }

    override fun setupRecyclerView() {
        // itemTouchHelper must already be set when this runs, or the !! throws.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    private fun ignoreTimePickerClick(view: View) {
    }

    private fun ignoreTimePickerDismiss(view: DialogInterface) {
    }

    /**
     * With the 24-hour system setting, it shows TimePickerFragment seeded from the view model's
     * calendar for this field. Otherwise it shows a MaterialTimePicker seeded with the current
     * time. In both cases the chosen hour and minute are added to `date`. With `date` = 0 (fields
     * 5, 6, 4097 and 4098), the stored value is just seconds into the day. `recur` is not read.
     */
    private fun showTimePicker(type: Int, title: String, date: Long, recur: Boolean) {

        val is24Hour = if (DateFormat.is24HourFormat(mContext)) 1 else 0
        if (is24Hour == 1) {
            val listener = TimePickerDialog.OnTimeSetListener { view, h, m -> onTimeSet(type, date, view, h, m) }

            val cal = viewModel.createCalendar(type)
            val currentHour = cal.get(Calendar.HOUR_OF_DAY)
            val currentMinute = cal.get(Calendar.MINUTE)
            val picker = TimePickerFragment(listener, currentHour, currentMinute)
            picker.show(requireActivity().supportFragmentManager, "timePickerFragment")
        }
        else {
            val mCalendar = Calendar.getInstance()
            val currentHour = mCalendar[Calendar.HOUR_OF_DAY]
            val currentMinute = mCalendar[Calendar.MINUTE]

            // is24Hour is 0 on this path, which is the material library's 12-hour clock format.
            val builder = MaterialTimePicker.Builder()
                .setTimeFormat(is24Hour)
                .setHour(currentHour)
                .setMinute(currentMinute)
                .setTitleText(title)

            val timePicker = builder.build()
            timePicker.show(
                childFragmentManager,
                timePicker.toString()
            )

            timePicker.addOnPositiveButtonClickListener { onTimeConfirmed(type, timePicker, date, it) }
            timePicker.addOnNegativeButtonClickListener { ignoreTimePickerClick(it) }
            timePicker.addOnDismissListener { ignoreTimePickerDismiss(it) }
        }
    }

    /**
     * Same arithmetic as onTimeSet: for example, 18:05 adds 18*3600 + 5*60 = 65100 seconds to
     * `date`. It then refreshes the view.
     */
    private fun onTimeConfirmed(type: Int, timePicker: MaterialTimePicker, date: Long, it: View?) {
        viewModel.updateField(type, date + (timePicker.hour * 3600 + timePicker.minute * 60))
        setupViews()
    }

    /**
     * Runs the base handling first and then goes back.
     */
    override fun onHomePressed() {
        super.onHomePressed()
        onBackPressed()
    }

    /**
     * Zeroes hour, minute, second and millisecond in the default time zone, so the result is that
     * day's local midnight.
     */
    fun truncateToDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

    /**
     * Builds a menu of only the field codes the schedule still lacks, labelling codes 1 to 7 with
     * their titles. It returns without a dialog when nothing is missing.
     */
    private fun showAddOptionDialog(view: View) {
        val allowedOptions = viewModel.getMissingFieldCodes()
        if (allowedOptions.isEmpty()) return

        val itemNames = ArrayList<String>()

        for (item in allowedOptions) {
            when (item) {
                1 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_begin_title))
                }
                2 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_end_title))
                }
                5 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_earliest_title))
                }
                6 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_latest_title))
                }
                3 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_offset_title))
                }
                4 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_randomize_title))
                }
                7 -> {
                    itemNames.add(getString(R.string.schedule_detail_configuration_schedule_item_days_title))
                }
            }
        }

        ConfigurationDialogFragment.newInstance(this@ScheduleConfigurationDetailsFragment, 0)
            .setTitle(mContext.getString(R.string.schedule_detail_configuration_add_option_item_title))
            .setEditTextVisible(false)
            .setItems(itemNames.toTypedArray()) { dialog, which -> onOptionSelected(allowedOptions, dialog, which) }
            .show(parentFragmentManager, "dialog")
    }

    private fun onOptionSelected(allowedOptions: List<Int>, dialog: DialogInterface, which: Int) {
        // The option code is wrapped as id so that a new field opens the same editor as
        // tapping an existing one.
        onItemClick(ListItem(allowedOptions[which]))
        setupViews()
    }

    /**
     * Codes 0 and 7 open other screens for the schedule at viewModel.index, even outside edit
     * mode. The other codes open editors only while in edit mode, and unknown codes do nothing.
     */
    override fun onItemClick(item: ListItem) {
        when (item.id) {
            0 -> {
                val directions = ScheduleConfigurationDetailsFragmentDirections
                    .actionToScheduleConfigurationActionsFragment(viewModel.index)
                findNavController()?.navigate(directions)
            }
            7 -> {
                val directions = ScheduleConfigurationDetailsFragmentDirections
                    .actionToScheduleConfigurationWeekdaysFragment(viewModel.index)
                findNavController()?.navigate(directions)
            }
        }

        if (viewModel.status.value?.isEditMode == true) {
            when (item.id) {
                1 -> {
                    showDatePicker(
                        1,
                        getString(R.string.schedule_detail_configuration_schedule_item_begin_title),
                        true
                    )
                }
                2 -> {
                    showDatePicker(
                        2,
                        getString(R.string.schedule_detail_configuration_schedule_item_end_title),
                        true
                    )
                }
                3 -> {
                    showOffsetOrRandomizeDialog(3)
                }
                4 -> {
                    showOffsetOrRandomizeDialog(4)
                }
                5 -> {
                    showTimePicker(
                        5,
                        getString(R.string.schedule_detail_configuration_schedule_item_earliest_title),
                        0, true
                    )
                }
                6 -> {
                    showTimePicker(
                        6,
                        getString(R.string.schedule_detail_configuration_schedule_item_latest_title),
                        0, true
                    )
                }
                4096 -> {
                    showDatePicker(
                        4096,
                        getString(R.string.schedule_detail_configuration_schedule_item_date_title),
                        true
                    )
                }
                4098 -> {
                    showTimePicker(
                        4098,
                        getString(R.string.schedule_detail_configuration_schedule_item_time_title),
                        0, false
                    )
                }
                4097 -> {
                    showTimePicker(
                        4097,
                        getString(R.string.schedule_detail_configuration_schedule_item_interval_title),
                        0, false
                    )
                }
            }
        }
    }

    /**
     * Code 3 opens a single-list offset picker preselected from the saved value. Code 4 opens a
     * two-list randomize picker with lower and upper bounds, preselected from the current span. If
     * there is no context, the value and description arrays fall back to empty.
     */
    private fun showOffsetOrRandomizeDialog(type: Int) {
        when (type) {
            3 -> {
                PickerDialogFragment.newInstance(this@ScheduleConfigurationDetailsFragment, 0, true)
                    .setTitle(getString(R.string.schedule_detail_configuration_schedule_item_offset_title))
                    .setLowerValues(context?.resources?.getIntArray(R.array.sched_offset_values) ?: IntArray(0),
                                    context?.resources?.getStringArray(R.array.sched_offset_desc) ?: emptyArray())
                    .setSelectedValues(RandomizeWindow(viewModel.getSavedValue(), 0))
                    .setPositiveButton(R.string.yes) { onOffsetConfirmed(it) }
                    .setNegativeButton(R.string.cancel) { ignoreOffsetCancel(it) }
                    .show(
                        parentFragmentManager,
                        "dialog"
                    )
            }
            4 -> {
                PickerDialogFragment.newInstance(this@ScheduleConfigurationDetailsFragment, 0, false)
                    .setTitle(getString(R.string.schedule_detail_configuration_schedule_item_randomize_title))
                    .setLowerValues(context?.resources?.getIntArray(R.array.randomize_l_values) ?: IntArray(0),
                               context?.resources?.getStringArray(R.array.randomize_l_desc) ?: emptyArray())
                    .setUpperValues(context?.resources?.getIntArray(R.array.randomize_u_values) ?: IntArray(0),
                               context?.resources?.getStringArray(R.array.randomize_u_desc) ?: emptyArray())
                    .setSelectedValues(viewModel.getSpan())
                    .setPositiveButton(R.string.yes) { onSpanConfirmed(it) }
                    .setNegativeButton(R.string.cancel) { ignoreRandomizeCancel(it) }
                    .show(
                        parentFragmentManager,
                        "dialog"
                    )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The schedule is selected before anything observes the view model. A missing argument
        // selects index 0.
        viewModel.selectIndex(arguments?.getInt("scheduleID") ?: 0)
        viewModel.enabled.observe(
            viewLifecycleOwner,
            this::onFlagChanged
        )

        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    /**
     * `enabled` acts as a one-shot signal. Resetting it to false means the true value is not
     * handled again, for instance when LiveData redelivers its last value to a new observer.
     */
    private fun onFlagChanged(flag: Boolean?) {
        if (flag == true) {
            viewModel.enabled.value = false

            setupViews()
        }
    }

    /**
     * Saving here only asks the view model to refresh its selection.
     */
    override fun saveChanges() {
        viewModel.refreshSelection()
    }
}
