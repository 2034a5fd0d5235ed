/*
 * Shows the schedule weekday settings in the shared base configuration list layout, backed by a
 * ScheduleDetailViewModel. On view creation it reads the schedule ID from the arguments, lets the
 * base class build the view, and then selects that schedule in the view model. Saving dismisses
 * the view model and navigates up.
 */
package de.brileno.smarthome.app.configuration.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.databinding.FragmentConfigurationBaseListBinding
import app.model.ListItem
import app.schedule2.ScheduleDetailViewModel

/**
 * Configuration fragment for configuring the selected weekdays of a schedule.
 */
class ScheduleConfigurationWeekdaysFragment : BaseConfigurationFragment<FragmentConfigurationBaseListBinding, ScheduleDetailViewModel>(
    layoutId = R.layout.fragment_configuration_base_list,
    readOnly = false
) {
    override val mViewModelClass: Class<ScheduleDetailViewModel> = ScheduleDetailViewModel::class.java

    /**
     * The list container is hidden, so only the RecyclerView is visible.
     */
    override fun setupViews() {
        // View not used on this screen.
        mViewBinding.listContainer.isGone = true
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity,
            RecyclerView.VERTICAL
        ))
    }

    /**
     * Item clicks are ignored on this screen.
     */
    override fun onItemClick(item: ListItem) {
    }

    override fun onHomePressed() {
        super.onHomePressed()
        // After the base handling, home also acts as a back press.
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Bundle.getInt yields 0 when the key is absent, and the elvis does the same when there
        // are no arguments, so a missing ID selects schedule 0.
        val schedule = arguments?.getInt("scheduleID") ?: 0
        // This runs before selectSchedule and before mViewBinding.root is read; the base call's
        // own return value is discarded.
        super.onCreateView(inflater, container, savedInstanceState)
        viewModel.selectSchedule(schedule)
        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    override fun saveChanges() {
        viewModel.dismiss()
        findNavController()?.navigateUp()
    }

    override fun setupRecyclerView() {
        // The !! throws if the base class has not created itemTouchHelper by the time this is
        // called.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }
}
