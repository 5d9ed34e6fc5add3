/*
 * Wraps a comment keyed by its id. CommentsAdapter sets holder on bind and clears it on recycle.
 */
package commentlist

import androidx.recyclerview.widget.RecyclerView
import commentsmodel.CommentItem

/**
 * One row of the comment list, with the view holder it is shown in while on screen.
 */
class CommentsAdapterItem(var comment: CommentItem) {
    internal var holder: RecyclerView.ViewHolder? = null

    fun getViewHolder(): RecyclerView.ViewHolder? = holder

    fun getKey(): String = comment.id
}
