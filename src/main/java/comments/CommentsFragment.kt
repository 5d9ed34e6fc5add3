/*
 * Connects CommentsViewModel to the card. The first attach hooks the adapter's reply button to the
 * view model and passes loading status and footer text to the callbacks. It then feeds each new
 * comment list into the adapter and starts loading for the shortId argument.
 */
package comments

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import carddata.CommentsLoadingStatus
import commentsmodel.CommentsViewModel

/**
 * Loads the landscape's comments into the card's list and reports the footer's status and text.
 * When commentHex names a loaded comment, the list is scrolled to it once.
 */
class CommentsFragment : Fragment() {
    private var onLoadingStatus: (CommentsLoadingStatus) -> Unit = {}
    private var onFooterText: (String?) -> Unit = {}
    private var adapter: CommentsAdapter? = null

    fun setOnLoadingStatus(callback: (CommentsLoadingStatus) -> Unit) {
        onLoadingStatus = callback
    }

    fun setOnFooterText(callback: (String?) -> Unit) {
        onFooterText = callback
    }

    /**
     * Called on every bind of the card's header; only the first one starts loading.
     */
    fun attach(recyclerView: RecyclerView, commentsAdapter: CommentsAdapter) {
        // The same adapter means an earlier attach already set everything up; a different adapter
        // goes through the whole setup again.
        if (adapter === commentsAdapter) return
        adapter = commentsAdapter
        val args = requireArguments()
        // A var so it can be cleared after the first scroll, so later lists never scroll again.
        var commentHex = args.getString("commentHex")
        val viewModel = CommentsViewModel.of(this)
        commentsAdapter.onReply = viewModel::reply
        // The initial null status is not passed on.
        viewModel.loadingStatus.observe { if (it != null) onLoadingStatus(it) }
        viewModel.footerText.observe { onFooterText(it) }
        viewModel.comments().observe { comments ->
            commentsAdapter.setComments(comments.orEmpty())
            // Searches the flattened rows, so a reply's id is found too.
            val index = (0 until commentsAdapter.itemCount).firstOrNull { commentsAdapter.getItem(it).getKey() == commentHex }
            // Example: a target at adapter index 2 is scrolled to list row 3 and placed at the top
            // with no offset.
            if (index != null) {
                commentHex = null
                // The header is the list's first row
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index + 1, 0)
            }
        }
        // newInstance always sets shortId, and !! throws without it; start ignores calls after the
        // first.
        viewModel.start(args.getString("shortId")!!)
    }

    companion object {
        fun newInstance(shortId: String, commentHex: String?): CommentsFragment {
            val fragment = CommentsFragment()
            fragment.arguments = bundleOf("shortId" to shortId, "commentHex" to commentHex)
            return fragment
        }
    }
}
