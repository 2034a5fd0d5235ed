/*
 * Lists components with a ListViewModel and hides the list container. Saving calls
 * viewModel.refresh2 instead of leaving the screen. It sets the rename dialog title to the
 * device-rename string.
 */
package de.brileno.smarthome.app.configuration.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import app.configuration.BaseConfigurationFragment
import com.slv.smarthome.R
import app.list.ListViewModel
import app.databinding.FragmentConfigurationBaseListBinding
import app.model.ListItem

class ComponentsConfigurationListFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, ListViewModel>(
        R.layout.fragment_configuration_base_list
    ) {

    override val mViewModelClass: Class<ListViewModel> = ListViewModel::class.java

    override fun setupViews() {
        // Hiding the container keeps this screen without the add area used by the room screen.
        mViewBinding.listContainer.visibility = View.GONE
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(DividerItemDecoration(activity,
            DividerItemDecoration.VERTICAL))
    }

    override fun onHomePressed() {
        // The base handling runs first, then the screen goes back.
        super.onHomePressed()
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        setHasOptionsMenu(true)
        // This is set after super.onCreateView, so it overrides whatever value the base call
        // leaves behind.
        mRenameTitle = getString(R.string.device_configuration_rename_device)

        return mViewBinding.root
    }

    override fun saveChanges() {
        // Saving stays on this screen and only asks the model to refresh.
        viewModel.refresh2()
    }

    override fun setupRecyclerView() {
        // The !! throws if itemTouchHelper is null.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }

    override fun onItemClick(item: ListItem) {

    }
}
