/*
 * Lists entries that can be added to the schedule given by "scheduleID", backed by EntryListModel.
 * Saving sends the entries through viewModel.sendEntries. The list container is hidden and no FAB
 * listener is set.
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
import app.schedule2.EntryListModel

class ScheduleConfigurationAddActionsFragment : BaseConfigurationFragment<FragmentConfigurationBaseListBinding, EntryListModel>(
    R.layout.fragment_configuration_base_list, false, false, true, true
) {

    override val mViewModelClass: Class<EntryListModel> = EntryListModel::class.java

    override fun setupViews() {
        // The add area is hidden because this screen is itself the add target.
        mViewBinding.listContainer.visibility = View.GONE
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

        // A missing bundle or key falls back to schedule 0, so the index must arrive as an
        // argument to edit any other schedule.
        viewModel.selectIndex(arguments?.getInt("scheduleID") ?: 0)

        setHasOptionsMenu(true)

        return mViewBinding.root
    }

    override fun saveChanges() {
        // Unlike the actions screen, saving here pushes entries through the model and does not pop
        // the back stack.
        viewModel.sendEntries()
    }

    override fun setupRecyclerView() {
        // The !! throws if itemTouchHelper is null.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    override fun onItemClick(item: ListItem) {

    }
}
