/*
 * Lists the configured schedules and opens one in the details screen, passing the item's id and
 * title. In edit mode the floating button offers five schedule types. Choosing one asks for a
 * name, and the type code and name then go to viewModel.performAction to create the schedule.
 * Renaming existing items relies on the base fragment, which this class only gives a dialog title
 * through mRenameTitle.
 */
package de.brileno.smarthome.app.configuration.schedule

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.configuration.ConfigurationDialogFragment
import app.databinding.FragmentConfigurationBaseListBinding
import app.model.ListItem
import app.picker.ScheduleConfigurationListFragmentDirections
import app.schedule2.ScheduleConfigurationListViewModel

class ScheduleConfigurationListFragment : BaseConfigurationFragment<FragmentConfigurationBaseListBinding, ScheduleConfigurationListViewModel>(
    R.layout.fragment_configuration_base_list
) {

    @JvmField
    val modelClass: Class<ScheduleConfigurationListViewModel> = ScheduleConfigurationListViewModel::class.java

    /**
     * Returns the class stored in modelClass for the base fragment to use.
     */
    override val mViewModelClass: Class<ScheduleConfigurationListViewModel> get() {
        return modelClass
    }

    private fun onAddClick(view: View) {
        showAddActionDialog(view)
    }

    /**
     * Called with the type code from onAddActionSelected and the name confirmed in the naming
     * dialog.
     */
    private fun onNewScheduleNamed(type: Int, name: String) {
        viewModel.performAction(type, name)
    }

    override fun setupViews() {
        // Unlike the details screen, the list container's visibility depends only on edit mode.
        // The floating button's listener is set again on each call.
        mViewBinding.listContainer.visibility =
            if (viewModel.status.value?.isEditMode != true) View.GONE else View.VISIBLE
        mViewBinding.fab.setOnClickListener { onAddClick(it) }
    }

    override fun setupRecyclerView() {
        // itemTouchHelper must already be set when this runs, or the !! throws.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    override fun onHomePressed() {
        super.onHomePressed()
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(true)
        // Title used by the base fragment's rename handling.
        mRenameTitle = getString(R.string.scheduled_configuration_rename_schedule)
        return mViewBinding.root
    }

    override fun saveChanges() {
        // Saving here only calls ensureOpened on the view model.
        viewModel.ensureOpened()
    }

    /**
     * The positive button passes the entered name together with the earlier chosen type to
     * performAction. Cancelling creates nothing.
     */
    private fun showNewScheduleDialog(type: Int) {
        ConfigurationDialogFragment.newInstance(this@ScheduleConfigurationListFragment, 0)
            .setTitle(mContext.getString(R.string.scheduled_configuration_new_schedule_title))
            .setMessage(mContext.getString(R.string.scheduled_configuration_new_schedule_description))
            .setPositiveButton(R.string.takeover) { onNewScheduleNamed(type, it) }
            .setNegativeButton(R.string.cancel) { ignoreNameCancelSilently(it) }
            .show(
                parentFragmentManager,
                "dialog"
            )
    }

    private fun ignoreNameCancelSilently(name: String) {
    }

    override fun onItemClick(item: ListItem) {
        // The list item's id carries the schedule ID, which the details screen reads as its
        // "scheduleID" argument.
        val directions =
            ScheduleConfigurationListFragmentDirections.actionToScheduleConfigurationDetailsFragment(item.id, item.mTitle)
        findNavController()?.navigate(directions)
    }

    /**
     * The order of these entries matters, because onAddActionSelected turns the tapped position
     * into the type code. For example, interval at position 1 becomes 4097, which the details
     * screen also treats as its interval field.
     */
    private fun showAddActionDialog(view: View) {
        val actions = ArrayList<String>()
        actions.add(getString(R.string.scheduled_configuration_schedule_day_time_title))
        actions.add(getString(R.string.scheduled_configuration_schedule_interval_title))
        actions.add(getString(R.string.scheduled_configuration_schedule_specific_time_title))
        actions.add(getString(R.string.scheduled_configuration_schedule_sunrise_title))
        actions.add(getString(R.string.scheduled_configuration_schedule_sunset_title))

        ConfigurationDialogFragment.newInstance(this@ScheduleConfigurationListFragment, 0)
            .setTitle(mContext.getString(R.string.schedule_detail_configuration_add_action_item_title))
            .setEditTextVisible(false)
            .setItems(actions.toTypedArray()) { dialog, which -> onAddActionSelected(dialog, which) }
            .show(parentFragmentManager, "dialog")
    }

    private fun onAddActionSelected(dialog: DialogInterface, which: Int) {
        // Schedule types are numbered from 4096 in the order of the list above
        showNewScheduleDialog(which + 4096)
    }
}
