/*
 * Adds a hidden reply panel to a container and binds it with the shared editor, whose parent is
 * whatever comment open set. Posting closes the panel. attach must run before open or close,
 * because both use the lateinit panel.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import commentsmodel.CommentItem
import yo.app.R

/**
 * The reply panel: opened for one comment, it posts the reply and closes.
 */
class ReplyFragment : Fragment() {
    private lateinit var panel: View
    /**
     * Non-null exactly while the panel is open; the editor reads it when send is tapped.
     */
    private var item: CommentItem? = null
    private var onVisibilityChange: (Boolean) -> Unit = {}

    /**
     * The callback tells whether the card's own comment box may show: not while the panel is open.
     */
    fun setOnVisibilityChange(callback: (Boolean) -> Unit) {
        onVisibilityChange = callback
    }

    fun attach(container: ViewGroup) {
        panel = LayoutInflater.from(container.context).inflate(R.layout.comments_reply, container, false)
        // Hidden until open is called.
        panel.visibility = View.GONE
        container.addView(panel)
        // Closing after a post hides the panel and lets the card's own box show again.
        bindEditor(panel, { item }) { close() }
    }

    fun open(item: CommentItem, title: String) {
        this.item = item
        panel.findViewById<TextView>(R.id.comments_reply_title).text = title
        panel.visibility = View.VISIBLE
        onVisibilityChange(false)
    }

    fun close() {
        item = null
        panel.visibility = View.GONE
        onVisibilityChange(true)
    }

    fun isOpen(): Boolean = item != null
}
