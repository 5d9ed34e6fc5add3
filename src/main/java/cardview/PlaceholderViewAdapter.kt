/*
 * Keeps a count of blank fixed-height rows and announces only the difference when the count
 * changes, so rows already placed stay where they are. Binding does nothing, because the rows show
 * nothing.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Empty rows, each one icon size tall, holding room in the list.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    /**
     * Example: going from 2 to 5 inserts 3 rows at position 2, and going from 5 to 2 removes 3
     * rows from position 2. An equal count announces nothing.
     */
    fun setItemCount(count: Int) {
        val old = this.count
        this.count = count
        if (count > old) notifyItemRangeInserted(old, count - old) else if (count < old) notifyItemRangeRemoved(count, old - count)
    }

    override fun getItemCount(): Int = count

    // Below the header's and the footer's ids, away from the comment ids
    override fun getItemId(position: Int): Long = -1000L - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.landscape_card_icon_size))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
