/*
 * Supplies a one-row adapter for the top of a list. Each bind clears a frame, inflates the layout
 * into it and passes the new view to BindListener, so the listener always works on fresh views.
 * rebind asks RecyclerView to run that bind again.
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * A list's single top row; every bind fills it with a header newly built from the layout, which
 * its listener then fills.
 */
open class BaseHeaderAdapter(private val layoutRes: Int, private val listener: BindListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Called with each newly inflated header, on every bind and not only the first, so it must
     * fill the whole view each time.
     */
    interface BindListener {
        fun onViewBound(view: View)
    }

    override fun getItemCount(): Int = 1

    // Negative, so it never meets the comment ids in the shared id space of the list
    override fun getItemId(position: Int): Long = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
            // Full width, with the height taken from whatever header is inflated into it.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as ViewGroup
        // Without clearing, each rebind would stack another header inside the same row.
        row.removeAllViews()
        val header = LayoutInflater.from(row.context).inflate(layoutRes, row, false)
        row.addView(header)
        listener.onViewBound(header)
    }

    /** Binds the row again. */
    fun rebind() = notifyItemChanged(0)
}

/**
 * The header of the landscape card.
 */
class HeaderViewAdapter(listener: BindListener) : BaseHeaderAdapter(R.layout.landscape_card_header, listener)
