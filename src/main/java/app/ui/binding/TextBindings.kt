/*
 * Binding adapters for data-bound views. android:text falls back to the unconfigured-name string
 * when the bound value is null or empty. android:src loads an image from a drawable resource id.
 */
package app.ui.binding

import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.slv.smarthome.R

object TextBindings {
    @BindingAdapter("android:text")
    @JvmStatic
    fun setTextOrDefault(text: TextView, component: String?) {
        // A null or empty string shows the unconfigured placeholder instead of blank text.
        if (component.isNullOrEmpty()) {
            text.text = text.resources.getString(R.string.device_configuration_unconfigured_name)
        } else {
            text.text = component
        }
    }

    @BindingAdapter("android:src")
    @JvmStatic
    fun setImageRes(view: ImageView, drawableResId: Int) {
        view.setImageResource(drawableResId)
    }
}
