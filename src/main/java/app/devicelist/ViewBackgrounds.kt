package app.devicelist

import android.view.View

/**
 * Wrapper that "simulates" a static usage of [View.setBackgroundResource] via Kotlin.
 */
object ViewBackgrounds {
    @JvmStatic
    fun setBackgroundRes(view: View, resId: Int) {
        view.setBackgroundResource(resId)
    }
}
