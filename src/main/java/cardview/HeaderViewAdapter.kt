package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * A list's single top row, built from a layout; its listener fills it on every bind. The row is
 * never recycled, so each bind gets a newly built row.
 */
open class BaseHeaderAdapter(private val layoutRes: Int, private val listener: BindListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface BindListener {
        fun onViewBound(view: View)
    }

    override fun getItemCount(): Int = 1

    // Negative, so it never meets the comment ids in the shared id space of the list
    override fun getItemId(position: Int): Long = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {}.apply { setIsRecyclable(false) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        listener.onViewBound(holder.itemView)
    }

    /** Binds the row again. */
    fun rebind() = notifyItemChanged(0)
}

/**
 * The header of the landscape card.
 */
class HeaderViewAdapter(listener: BindListener) : BaseHeaderAdapter(R.layout.landscape_card_header, listener)
