/*
 * Lists the devices of one keypad configuration, lets the user change a PIN for an entry and saves
 * through KeypadConfigViewModel. The view model is scoped to this fragment and built with the
 * deviceID argument. Its item list feeds the adapter, and its dirty flag drives edit mode, which
 * shows the save item and makes leaving ask for confirmation. A change-PIN request from the
 * adapter opens PinCodeDialogFragment with the item's title, the entered code goes to setPinCode,
 * and the save item then calls submitPinCode. Back presses and toolbar Up both go through
 * closeScreen.
 */
package de.brileno.smarthome.app.config.alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import app.adapter.DeviceDetailListAdapter
import app.alarm.viewmodel.KeypadConfigViewModel
import app.databinding.AlarmDeviceDetailListBinding
import app.dialog.ConfirmDialogFragment
import app.inventory.InventoryFragment
import app.model.ListItem
import pincode.PinCodeDialogFragment
import com.slv.smarthome.R

class AlarmConfigurationDeviceDetailListFragment : InventoryFragment(),
    DeviceDetailListAdapter.Listener, PinCodeDialogFragment.DialogListener,
    ConfirmDialogFragment.Listener {

    private lateinit var viewModel: KeypadConfigViewModel
    lateinit var adapter: DeviceDetailListAdapter
    /**
     * Mirrors the view model's dirty flag; it controls the save item and whether leaving needs
     * confirmation.
     */
    private var editMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled for as long as the fragment exists, so system Back goes through closeScreen just
        // like the Up item.
        requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) {
            handleBackPress(
                this@AlarmConfigurationDeviceDetailListFragment
            )
        }.isEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alarm_configuration_action_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Created before the context check, so adapter is assigned even when onCreateView returns
        // early.
        this.adapter = DeviceDetailListAdapter(this)

        val binding = AlarmDeviceDetailListBinding.inflate(layoutInflater)
        val context = context ?: return binding.root

        binding.deviceList.adapter = adapter

        val itemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.divider
            )!!
        )
        binding.deviceList.addItemDecoration(itemDecoration)

        binding.deviceList.invalidateItemDecorations()

        // Gives 0 when there is no arguments bundle or no deviceID key.
        val configID = arguments?.getInt("deviceID") ?: 0

        viewModel =
            ViewModelProvider(
                this,
                KeypadConfigViewModel.KeypadConfigViewModelFactory(configID)
            ).get(
                KeypadConfigViewModel::class.java
            )

        // Observing with viewLifecycleOwner removes these observers with the view and avoids
        // duplicates after the view is recreated.
        viewModel.getItems().observe(viewLifecycleOwner, Observer {
            it?.let {
                onDevicesChanged(this, it)
            }
        })

        viewModel.dirty
            .observe(viewLifecycleOwner, Observer { b ->
                b?.let {
                    onEditModeChanged(this, it)
                }
            })

        setHasOptionsMenu(true)

        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeScreen()
                true
            }

            R.id.alarm_configuration_menu_save -> {
                viewModel.submitPinCode()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hands the code to the view model; submitPinCode runs only from the save item.
     */
    override fun onPinEntered(code: String) {
        viewModel.setPinCode(code)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val saveItem = menu.findItem(R.id.alarm_configuration_menu_save)
        saveItem?.isVisible = editMode
    }

    override fun onBack() {
        findNavController().navigateUp()
    }

    override fun onCancel() {
        findNavController().navigateUp()
    }

    override fun onInventoryChanged() {}

    override fun onChangePinRequested(position: Int, item: ListItem) {

        // The dialog gets this fragment, which implements onPinEntered and onPinRejected for it,
        // and the tapped row's title.
        PinCodeDialogFragment.newInstance(
            this,
            0,
            item.mTitle
        ).show(fragmentManager!!, "changePinCodeDialog")

    }

    /**
     * A rejected PIN leaves the view model and edit mode unchanged.
     */
    override fun onPinRejected() {}

    /**
     * With unsaved changes this shows ConfirmDialogFragment with this fragment as its listener,
     * and otherwise it navigates up directly.
     */
    fun closeScreen() {
        if (editMode) {
            ConfirmDialogFragment.newInstance(this, 0)
                .show(fragmentManager!!, "dialog")
        } else {
            findNavController().navigateUp()
        }
    }

    companion object {

        fun handleBackPress(fragment: AlarmConfigurationDeviceDetailListFragment) {
            fragment.closeScreen()
        }

        /**
         * Replaces the adapter's items and redraws the whole list; edit mode stays as it was.
         */
        fun onDevicesChanged(
            fragment: AlarmConfigurationDeviceDetailListFragment,
            it: List<ListItem>?
        ) {
            it?.let {
                fragment.adapter.setItems(it)
                fragment.adapter.notifyDataSetChanged()
            }
        }

        /**
         * Invalidating the options menu reruns onPrepareOptionsMenu, so the save item follows the
         * new flag.
         */
        fun onEditModeChanged(
            fragment: AlarmConfigurationDeviceDetailListFragment,
            it: Boolean?
        ) {
            it?.let {
                fragment.editMode = it
                fragment.requireActivity().invalidateOptionsMenu()
            }
        }
    }

}
