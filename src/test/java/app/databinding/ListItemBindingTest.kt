/*
 * Inflates one list row, binds a ListItem to it and checks data flow three ways: the initial
 * values, a later change to the item, and a click written back. The item's title goes to
 * indicatorText, and its expanded flag goes to the check box.
 */
package app.databinding

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.model.ListItem
import com.slv.smarthome.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A bound list row shows its ListItem and follows the item's changes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ListItemBindingTest {
    @Test
    fun rowShowsTheItemAndFollowsItsChanges() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        activity.setContentView(parent)

        // As DeviceAdapter does: inflate the row, bind the item, run the bindings. The binding is
        // made as de.brileno.smarthome.DataBinderMapperImpl makes it, which is out of the build
        // until app/inventory2/Inventory.java is in (its picker binding needs PickerDialogFragment);
        // then ListItemIconDoubleRowIndicatorBinding.inflate(inflater, parent, false) does this.
        val root = LayoutInflater.from(activity).inflate(R.layout.list_item_icon_double_row_indicator, parent, false)
        // The row was inflated without attaching, so it is added to parent only after the binding
        // is in place.
        val binding: ListItemIconDoubleRowIndicatorBinding = AlarmActionDetailItemBinding(null, root)
        val item = ListItem(1, mTitle = "Kitchen light", toggled = true)
        binding.setItem(item)
        // Applies the binding now instead of on the next frame, so the asserts see the item's
        // values.
        binding.executePendingBindings()
        parent.addView(binding.root)

        assertEquals("Kitchen light", binding.indicatorText.text.toString())
        assertEquals(View.VISIBLE, binding.checkBox.visibility)
        // Unchecked although toggled is true: the box follows expanded, which starts false.
        assertFalse(binding.checkBox.isChecked)

        // The item is observed: its change is bound on the next pass of the main looper.
        item.expanded = true
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(binding.checkBox.isChecked)

        // Two way: a tap on the check box goes back into the item.
        binding.checkBox.performClick()
        // The click flipped the box from checked to unchecked, and the binding wrote false back
        // into expanded.
        assertFalse(item.expanded)
    }
}
