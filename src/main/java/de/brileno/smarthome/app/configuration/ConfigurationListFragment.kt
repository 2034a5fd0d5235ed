/*
 * Acts as the main configuration menu: pinned rows carry an entry code in their id and either
 * navigate within the navigation graph or start the bindings, groups or scenes activities. It is
 * built on BaseConfigurationFragment with a HasDevicesViewModel and takes over the back button, so
 * leaving this screen goes to the main destination instead of popping the back stack. Nothing is
 * saved, and the options menu is turned off.
 */
package de.brileno.smarthome.app.configuration

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.recyclerview.widget.DividerItemDecoration
import com.slv.smarthome.R
import app.configuration.BaseConfigurationFragment
import app.viewmodel.HasDevicesViewModel
import app.databinding.FragmentConfigurationBaseListBinding
import de.brileno.smarthome.app.config.bindings.ConfigureBindings
import de.brileno.smarthome.app.config.groups.GroupConfiguration
import de.brileno.smarthome.app.config.scenes.SceneConfiguration
import directions.ConfigurationDirections
import app.model.ListItem

class ConfigurationListFragment :
    BaseConfigurationFragment<FragmentConfigurationBaseListBinding, HasDevicesViewModel>(R.layout.fragment_configuration_base_list) {
    /**
     * Passed to the base class as the view model type for this screen.
     */
    override val mViewModelClass: Class<HasDevicesViewModel> = HasDevicesViewModel::class.java

    override fun saveChanges() {}

    override fun setupViews() {
        // The list container is hidden, as on the basic configuration list.
        mViewBinding.listContainer.visibility = View.GONE
    }

    override fun setupListeners() {
        mViewBinding.recyclerView.adapter = mAdapter
        mViewBinding.recyclerView.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // inform the dispatcher that your callback should be called
        requireActivity().onBackPressedDispatcher
            .addCallback(this) {
                val action = ConfigurationDirections.actionConfigurationMainListDestToMain()
                // The safe call means back does nothing when no navigation controller is found.
                findNavController()?.navigate(action)
            }.apply { isEnabled = true }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base call's result is discarded; the root of the binding it set up is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(false)
        return mViewBinding.root
    }

    /**
     * The id is an entry code here, not a device id. Codes 0, 4 and 5 navigate within the
     * graph, and 1 to 3 start the bindings, groups and scenes activities. Unpinned items and
     * unknown codes are ignored.
     */
    override fun onItemClick(item: ListItem) {
        // Only handle pinned items
        if (!item.pinned) return

        // For example, id 4 navigates to the configuration list fragment and id 2 starts
        // GroupConfiguration, while id 6 matches no branch and does nothing.
        when (item.id) {
            0 -> {
                // Moves to the basic configuration list, whose rows lead to rooms, components,
                // discovery and joining.
                val action = ConfigurationDirections.configurationMainListDestToBasicConfigurationListDest()
                findNavController()?.navigate(action)
            }

            1 -> mContext.startActivity(
                Intent(
                    mContext,
                    ConfigureBindings::class.java
                )
            )

            2 -> mContext.startActivity(
                Intent(
                    mContext,
                    GroupConfiguration::class.java
                )
            )

            3 -> mContext.startActivity(
                Intent(
                    mContext,
                    SceneConfiguration::class.java
                )
            )

            4 -> {
                val action =
                    ConfigurationDirections.actionConfigurationMainListToConfigurationListFragment()
                findNavController()?.navigate(action)
            }

            5 -> {
                // Moves to the device list destination of the configuration graph.
                val action = ConfigurationDirections.configurationMainListDestToConfigurationDeviceListDest()
                findNavController()?.navigate(action)
            }
        }
    }

    override fun setupRecyclerView() {
        // The !! requires itemTouchHelper to have been created by the base class before this hook
        // runs.
        itemTouchHelper!!.attachToRecyclerView(mViewBinding.recyclerView)
    }
}
