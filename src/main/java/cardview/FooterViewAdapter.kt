/*
 * A one-row adapter: setLoadingStatus and setText store a value and rebind row 0. onBindViewHolder
 * shows the progress bar, the load-more button and the text from those values. The button's click
 * goes to the load-more listener.
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import carddata.CommentsLoadingStatus
import viewutil.ViewUtils
import yo.app.R

/**
 * One row under the comments: a progress bar while a page loads, a load-more button while the
 * server holds more, and an optional text.
 */
class FooterViewAdapter : BaseFooterAdapter() {
    /**
     * Null before the first setLoadingStatus, so neither the progress bar nor the button shows.
     */
    private var status: CommentsLoadingStatus? = null
    private var text: String? = null

    fun setLoadingStatus(status: CommentsLoadingStatus) {
        this.status = status
        notifyItemChanged(0)
    }

    fun setText(text: String?) {
        this.text = text
        notifyItemChanged(0)
    }

    /**
     * Always one row, even with no status and no text.
     */
    override fun getItemCount(): Int = 1

    // Negative, so it never meets the comment ids in the shared id space of the list
    override fun getItemId(position: Int): Long = -2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comments_footer, parent, false)
        // The listener is read at click time, so one set after the row exists still works.
        view.findViewById<View>(R.id.comments_load_more).setOnClickListener { loadMoreListener?.onLoadMore() }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // LOADING shows only the progress bar, MORE shows only the button, and COMPLETE hides
        // both.
        ViewUtils.setVisibleOrGone(view.findViewById(R.id.comments_progress), status == CommentsLoadingStatus.LOADING)
        ViewUtils.setVisibleOrGone(view.findViewById(R.id.comments_load_more), status == CommentsLoadingStatus.MORE)
        val textView = view.findViewById<TextView>(R.id.comments_footer_text)
        textView.text = text
        // Null text hides the view; an empty string leaves it visible but blank.
        ViewUtils.setVisibleOrGone(textView, text != null)
    }
}
