/*
 * setListener stores the listener that subclasses call when the user asks for more;
 * FooterViewAdapter wires it to its load-more button.
 */
package cardview

import androidx.recyclerview.widget.RecyclerView

/**
 * The row under a list, which tells its listener when the user asks for more.
 */
abstract class BaseFooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface LoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Null until set, and calls through it are then skipped.
     */
    protected var loadMoreListener: LoadMoreListener? = null

    fun setListener(listener: LoadMoreListener) {
        loadMoreListener = listener
    }
}
