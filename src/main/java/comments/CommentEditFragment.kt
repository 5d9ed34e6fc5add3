/*
 * Provides the card's comment box and a shared helper that wires any edit box to
 * CommentsViewModel. The helper asks for the reply target only when send is tapped, so a panel can
 * change the target after binding.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import i18n.ResourceStrings
import yo.app.R

/**
 * The edit box on the card's banner, which posts a new comment.
 */
class CommentEditFragment : Fragment() {
    /**
     * Called on every bind of the card's header, so the banner is filled anew each time.
     */
    fun attach(bannerView: View) {
        // Refilled on every call, so the old editor and its listener are removed first.
        val banner = bannerView as ViewGroup
        banner.removeAllViews()
        val editor = LayoutInflater.from(banner.context).inflate(R.layout.comments_edit, banner, false)
        banner.addView(editor)
        // No parent, so every post from the banner is a new comment.
        bindEditor(editor, { null }) {}
    }
}

/**
 * Binds an edit box and its send button: a blank text is refused, any other is posted as a reply
 * to parent (a new comment when there is none), and the box is emptied once it is posted.
 */
internal fun Fragment.bindEditor(editor: View, parent: () -> CommentItem?, onPosted: () -> Unit) {
    val edit = editor.findViewById<EditText>(R.id.comments_edit)
    editor.findViewById<View>(R.id.comments_send).setOnClickListener {
        // Trimmed, so whitespace alone counts as blank.
        val text = edit.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(editor.context, ResourceStrings.get("The comment is empty"), Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        // The view model belongs to the parent fragment, so this fragment must be a child of the
        // card. The box is emptied only in the callback, after the server answers, and never while
        // a post waits for a name.
        CommentsViewModel.of(this).post(text, parent()) {
            edit.setText("")
            onPosted()
        }
    }
}
