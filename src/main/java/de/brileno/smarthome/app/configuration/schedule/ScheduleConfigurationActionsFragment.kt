/*
 * Shows the actions of the schedule named by the "scheduleID" argument, backed by
 * EntryRemoveModel. The FAB opens the add-actions screen and passes viewModel.index. Save does
 * nothing here.
 */
package de.brileno.smarthome.app.configuration.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import app.configuration.BaseConfigurationFragment
import com.slv.smarthome.R
import app.databinding.FragmentConfigurationBaseListBinding
import app.model.ListItem
import app.schedule2.EntryRemoveModel
import app.picker.ScheduleConfigurationActionsFragmentDirections

class ScheduleConfigurationActionsFragment : BaseConfigurationFragment<FragmentConfigurationBaseListBinding, EntryRemoveModel>(
    R.layout.fragment_configuration_base_list, false, false, true, false
) {
    override val mViewModelClass: Class<EntryRemoveModel> = EntryRemoveModel::class.java

    /**
     * Status is read only once, at setup. A null status gives false and hides the container, and
     * later status changes do not update it because nothing here observes status.
     */
    override fun setupViews() {
        // The add button is only shown while the status reports availability
        mViewBinding.listContainer.visibility = if (viewModel.status.value?.isAvailable() == true) View.VISIBLE else View.GONE
        mViewBinding.fab.setOnClickListener { openActionEditor(it) }
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity,
            DividerItemDecoration.VERTICAL))
    }

    override fun onHomePressed() {
        super.onHomePressed()
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // A missing bundle or key selects schedule 0. openActionEditor later forwards
        // viewModel.index to the next screen.
        viewModel.selectIndex(arguments?.getInt("scheduleID") ?: 0)

        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    fun openActionEditor(view: View) {
        // The index is passed as a navigation argument so the add screen can work on the same
        // schedule.
        val deeplink = ScheduleConfigurationActionsFragmentDirections.actionToScheduleConfigurationAddActionsFragment(viewModel.index)
        // findNavController() may return null, and then the call is skipped without navigating.
        findNavController()?.navigate(deeplink)
    }

    override fun setupRecyclerView() {
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    /**
     * Saving has no effect on this screen.
     */
    override fun saveChanges() {

    }

    override fun onItemClick(item: ListItem) {

    }
}
