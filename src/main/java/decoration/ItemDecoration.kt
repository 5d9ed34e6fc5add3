/*
 * Adds spacing under each row of a RecyclerView.
 */
package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A 1 dp gap below each row.
 */
class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Density cut to whole pixels and never below 1: 2.75 gives 2 px and 0.75 gives 1 px.
     */
    private val gap = context.resources.displayMetrics.density.toInt().coerceAtLeast(1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = gap
    }
}
