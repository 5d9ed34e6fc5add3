/*
 * Holds the comment state of one card, shared by its child fragments. Pages are appended by
 * offset, and loadingStatus also guards against overlapping loads. A post without a saved name
 * waits in pendingPost until setUserName or onNameCancelled, and the server's answer is merged
 * into the list without a reload. signedIn follows the account key through a settings listener
 * kept for the view model's lifetime.
 */
package commentsmodel

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import appcontext.AppContext
import carddata.CommentsLoadingStatus
import i18n.ResourceStrings
import rs.core.event.MutableValue

/**
 * The comments of one landscape, loaded page by page, and the posting of new ones under the
 * user's name. The signed-in account is kept in the app's settings, where SignInViewModel puts it.
 */
class CommentsViewModel : ViewModel() {
    private val prefs = AppContext.getInstance().getPreferences()
    /**
     * Starts from whether an account is saved; accountListener then keeps it in step.
     */
    private val signedIn = MutableValue(prefs.contains(ACCOUNT_ID))
    /**
     * True only while a post waits for the server.
     */
    private val busy = MutableValue(false)
    /**
     * Null until the first page arrives, then the comments with their replies nested inside each.
     */
    private val comments = MutableValue<List<CommentItem>?>(null)
    val loadingStatus = MutableValue<CommentsLoadingStatus?>(null)
    val footerText = MutableValue<String?>(null)
    /**
     * Set once by start; loads and posts do nothing while it is null.
     */
    private var landscape: String? = null
    private var onRequestName: (String) -> Unit = {}
    private var onReply: (Int, CommentItem) -> Unit = { _, _ -> }
    // The post that waits for the user's name
    private var pendingPost: (() -> Unit)? = null

    // Held here: the settings keep their listeners weakly
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ACCOUNT_ID) signedIn.setValue(prefs.contains(ACCOUNT_ID))
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(accountListener)
    }

    fun isSignedIn(): MutableValue<Boolean> = signedIn

    fun isBusy(): MutableValue<Boolean> = busy

    fun comments(): MutableValue<List<CommentItem>?> = comments

    fun setOnRequestName(callback: (initialValue: String) -> Unit) {
        onRequestName = callback
    }

    fun setOnReply(callback: (position: Int, item: CommentItem) -> Unit) {
        onReply = callback
    }

    /**
     * Loads the first page, once.
     */
    fun start(landscape: String) {
        // A second start, even for another landscape, is ignored.
        if (this.landscape != null) return
        this.landscape = landscape
        loadMore()
    }

    fun loadMore() {
        val landscape = landscape ?: return
        // A load already under way blocks another, so pages never overlap.
        if (loadingStatus.getValue() == CommentsLoadingStatus.LOADING) return
        loadingStatus.setValue(CommentsLoadingStatus.LOADING)
        // The offset is the number of comments held: after a first page of 20, the next load
        // starts at 20.
        CommentsClient.load(landscape, comments.getValue()?.size ?: 0) { page ->
            val list = comments.getValue().orEmpty() + page.comments
            footerText.setValue(if (list.isEmpty()) ResourceStrings.get("No comments yet") else null)
            // MORE when the server says more follow, otherwise COMPLETE; either one lifts the
            // LOADING guard.
            loadingStatus.setValue(if (page.more) CommentsLoadingStatus.MORE else CommentsLoadingStatus.COMPLETE)
            comments.setValue(list)
        }
    }

    fun reply(position: Int, item: CommentItem) {
        onReply(position, item)
    }

    /**
     * Posts a comment, or a reply to parent, under the saved name. Without one the name is asked
     * first, and the post goes on in setUserName or is dropped in onNameCancelled.
     */
    fun post(text: String, parent: CommentItem?, onPosted: () -> Unit) {
        val landscape = landscape ?: return
        val name = prefs.getString(USER_NAME, null)
        if (name == null) {
            // The same arguments are replayed later, so the post goes through the name check again
            // once a name is saved.
            pendingPost = { post(text, parent, onPosted) }
            // Offers the account name as the starting value, or an empty text when none is saved.
            onRequestName(prefs.getString(ACCOUNT_NAME, "")!!)
            return
        }
        busy.setValue(true)
        CommentsClient.post(landscape, parent?.id, name, text) { item ->
            busy.setValue(false)
            val list = comments.getValue().orEmpty()
            comments.setValue(
                if (item.parentId == null) listOf(item) + list
                else list.map { if (it.id == item.parentId) it.copy(replies = it.replies + item) else it }
            )
            // Any comment makes the list non-empty, so the empty-list footer goes away.
            footerText.setValue(null)
            onPosted()
        }
    }

    fun setUserName(name: String) {
        prefs.edit().putString(USER_NAME, name).apply()
        // Cleared before the post runs, so a post that waits again is not wiped afterwards.
        val post = pendingPost
        pendingPost = null
        post?.invoke()
    }

    fun onNameCancelled() {
        pendingPost = null
    }

    fun logout() {
        // Only the account keys are removed, and the listener turns signedIn false; the saved user
        // name stays and later posts still use it.
        prefs.edit().remove(ACCOUNT_ID).remove(ACCOUNT_NAME).apply()
    }

    override fun onCleared() {
        // Pairs with the registration in init.
        prefs.unregisterOnSharedPreferenceChangeListener(accountListener)
    }

    /**
     * of needs a parent fragment; every child of one card gets the same instance, so the list,
     * edit box and reply panel share this state.
     */
    companion object {
        const val ACCOUNT_ID = "comments.account_id"
        const val ACCOUNT_NAME = "comments.account_name"
        const val USER_NAME = "comments.user_name"

        /**
         * The view model of the card that holds the given child fragment.
         */
        fun of(fragment: Fragment): CommentsViewModel =
            ViewModelProvider(fragment.requireParentFragment()).get(CommentsViewModel::class.java)
    }
}
