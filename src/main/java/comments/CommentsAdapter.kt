/*
 * Flattens comments and their replies into one list of rows with stable ids. setComments reuses
 * CommentsAdapterItem objects by key and lets DiffUtil announce inserts, removals and moves by
 * identity. Binds link each item and holder both ways, so getViewHolder can find the row on
 * screen.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import commentlist.CommentsAdapterItem
import commentsmodel.CommentItem
import yo.app.R

/**
 * The comments, each followed by its replies, indented. A row's reply button goes to onReply with
 * the row's position.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    /**
     * Holds the item bound here, which the reply button reads; it is null after recycling.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var item: CommentsAdapterItem? = null
    }

    private var items = listOf<CommentsAdapterItem>()
    /**
     * Gets the row's position at tap time and its comment.
     */
    var onReply: (Int, CommentItem) -> Unit = { _, _ -> }

    init {
        // The ids come from getItemId, which parses each comment id.
        setHasStableIds(true)
    }

    /**
     * Rows of comments already shown are kept, so they keep their view holders, and only the
     * rows that came or went are announced: a change of the whole set would rebind the card's
     * header too.
     */
    fun setComments(comments: List<CommentItem>) {
        val oldItems = items
        val old = oldItems.associateBy { it.getKey() }
        // Example: A with replies A1 and A2, then B, becomes A, A1, A2, B. Only one level of
        // replies is flattened. An id seen before keeps its old item, with the new comment swapped
        // in.
        items = comments.flatMap { listOf(it) + it.replies }.map { old[it.id]?.apply { comment = it } ?: CommentsAdapterItem(it) }
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = items.size

            // Identity works because a reused id maps to the same item object.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = oldItems[oldPosition] === items[newPosition]

            // A comment's row shows nothing that changes
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = true
        }).dispatchUpdatesTo(this)
    }

    fun getItem(position: Int): CommentsAdapterItem = items[position]

    override fun getItemCount(): Int = items.size

    // Server ids are hex numbers
    override fun getItemId(position: Int): Long = items[position].getKey().toLong(16)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.comments_row, parent, false))
        // Set once per holder; it reads holder.item when tapped, so it follows later rebinds.
        holder.itemView.findViewById<View>(R.id.comments_reply).setOnClickListener {
            val item = holder.item ?: return@setOnClickListener
            // The position is read at tap time, not at bind time.
            onReply(holder.bindingAdapterPosition, item.comment)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Unlinks the item this holder showed before, so that item never points at a holder now
        // showing another row.
        holder.item?.holder = null
        holder.item = item
        item.holder = holder
        val view = holder.itemView
        val indent = view.resources.getDimensionPixelSize(R.dimen.comments_padding)
        // Example: with comments_padding at 8 px, a comment starts 8 px in and a reply starts 32
        // px in.
        view.setPaddingRelative(if (item.comment.parentId == null) indent else indent * 4, indent, indent, indent)
        view.findViewById<TextView>(R.id.comments_author).text = item.comment.author.name
        view.findViewById<TextView>(R.id.comments_text).text = item.comment.text
    }

    override fun onViewRecycled(holder: Holder) {
        // Clears both links, so the recycled holder can't be reached through its old item.
        holder.item?.holder = null
        holder.item = null
    }
}
