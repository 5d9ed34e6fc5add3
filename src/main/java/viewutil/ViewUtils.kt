/*
 * Small helpers for Android views: show a view or hide it as GONE (no layout space) or INVISIBLE
 * (space kept), run an action once after the next layout, and get an inflater from the view's
 * context.
 */
package viewutil

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.doOnNextLayout

object ViewUtils {
    fun setVisibleOrGone(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun doOnNextLayout(view: View, action: () -> Unit) {
        view.doOnNextLayout { action() }
    }

    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)
}
