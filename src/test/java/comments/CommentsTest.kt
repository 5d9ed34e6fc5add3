/*
 * Drives the landscape card activity under Robolectric against a comment server that is cleared
 * and reseeded with twelve posts before each test. The tests check paging, posting, replies,
 * sign-in, and the header across rotations. Rows are reached through the recycler's ConcatAdapter,
 * with the header at position 0. Every click is followed by a main-looper flush, so queued binds,
 * dialogs and server replies have run before anything is asserted.
 */
package comments

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import commentserver.CommentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * Reassigned by open(); the activity and view getters read through it on each use, so they
     * follow a recreated or reopened activity.
     */
    private lateinit var controller: ActivityController<LandscapeCardDialogActivity>
    private val activity get() = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun post() {
        CommentServer.clear()
        // Posts c0 to c11 in order; the list shows newest first, so item 0 is c11 and the first
        // page of ten ends at c2.
        repeat(12) { CommentServer.post("village", null, "Ann", "c$it") }
        open()
    }

    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID, "landscape/village")
        controller = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup()
        idle()
    }

    // How many views of the header show the text
    private fun count(text: String) = ArrayList<View>().also { row(0).findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.size

    private val recycler get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Comment item i sits at recycler position i + 1; with ten comments loaded, position 11 is the
     * row holding the load-more control.
     */
    private val list get() = (recycler.adapter as ConcatAdapter).adapters[1] as CommentsAdapter

    // The row of the list at position (0: the header), laid out on screen
    private fun row(position: Int): View {
        // Without the scroll and the flush, an off-screen row has no holder and the !! fails.
        recycler.scrollToPosition(position)
        idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts the views carrying the banner id in the tree, the root included, by recursing into
     * every ViewGroup child; a header bound twice would give more than one.
     */
    private fun banners(view: View): Int = (if (view.id == R.id.banner_view) 1 else 0) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { banners(group.getChildAt(it)) } } ?: 0)

    private fun send(container: Int, text: String) {
        // The banner editor lives in the header row and is reached through row(0); the reply
        // editor sits in the window outside the list.
        val root = if (container == R.id.banner_view) row(0) else activity.window.decorView
        val editor = root.findViewById<ViewGroup>(container)
        editor.findViewById<EditText>(R.id.comments_edit).setText(text)
        editor.findViewById<View>(R.id.comments_send).performClick()
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun enterName(name: String) {
        dialog().findViewById<EditText>(android.R.id.edit)!!.setText(name)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun listsPagesPostsAndReplies() {
        assertEquals(10, list.itemCount)
        assertEquals("c11", list.getItem(0).comment.text)
        row(11).findViewById<View>(R.id.comments_load_more).performClick()
        idle()
        assertEquals(12, list.itemCount)

        // The first send opens the name dialog; the post is added at the top only after the name
        // is confirmed.
        send(R.id.banner_view, "Hello")
        val nameDialog = dialog()
        enterName("Bob")
        assertEquals("Bob: Hello", list.getItem(0).comment.let { "${it.author.name}: ${it.text}" })

        // Position 2 is item 1, c11, since the new post took item 0; its reply must follow at item
        // 2, taking the count from 13 to 14.
        row(2).findViewById<View>(R.id.comments_reply).performClick()
        idle()
        val panel = activity.findViewById<ViewGroup>(R.id.reply_fragment_container).getChildAt(0)
        assertEquals("Reply to Ann", panel.findViewById<TextView>(R.id.comments_reply_title).text.toString())
        send(R.id.reply_fragment_container, "Hi Ann")
        // The name is asked once; the reply follows its comment and the panel closes
        assertSame(nameDialog, dialog())
        assertEquals("Bob: Hi Ann", list.getItem(2).comment.let { "${it.author.name}: ${it.text}" })
        assertEquals(14, list.itemCount)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun refusesEmptyCommentAndDropsPostWithoutName() {
        // Whitespace counts as empty: a toast is shown and no name dialog opens.
        send(R.id.banner_view, "  ")
        assertEquals("The comment is empty", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        send(R.id.banner_view, "Hello")
        val nameDialog = dialog()
        // Cancelling drops the pending post, so the list keeps ten items and the next send asks
        // again with a new dialog.
        nameDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(10, list.itemCount)
        send(R.id.banner_view, "Hello")
        assertNotSame(nameDialog, dialog())
    }

    @Test
    fun signInAndLogoutSwitchButtons() {
        val login = activity.findViewById<View>(R.id.login_button)
        val logout = activity.findViewById<View>(R.id.logout_button)
        assertEquals(View.VISIBLE, login.visibility)
        login.performClick()
        idle()
        assertEquals(View.GONE, login.visibility)
        assertEquals(View.VISIBLE, logout.visibility)
        // The account's name is offered as the user's name
        send(R.id.banner_view, "Hello")
        assertEquals(Build.MODEL, dialog().findViewById<EditText>(android.R.id.edit)!!.text.toString())

        logout.performClick()
        idle()
        assertEquals(View.VISIBLE, login.visibility)
        assertEquals(View.GONE, logout.visibility)
        // A user signed in before opens the card with Logout
        login.performClick()
        idle()
        // The reopened card is a fresh activity, so the sign-in must outlive the activity it was
        // made in.
        open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logout_button).visibility)
    }

    @Test
    fun headerBindsOnceAfterScrollingAndRotation() {
        // Loading all twelve and scrolling to position 13 pushes the header off screen, so the
        // row(0) calls below make it bind again.
        row(11).findViewById<View>(R.id.comments_load_more).performClick()
        idle()
        row(13)
        for (turn in listOf("", "+land", "+port", "+land")) {
            if (turn.isNotEmpty()) {
                RuntimeEnvironment.setQualifiers(turn)
                controller.configurationChange()
                idle()
            }
            // One header row on screen: the map in landscape, the cover in portrait
            val land = turn == "+land"
            // Only in landscape does the cover map get a positive height; in portrait the cover
            // fills cover_stub instead.
            assertEquals(land, row(0).findViewById<ImageView>(R.id.cover_image_view).layoutParams.height > 0)
            assertEquals(1, banners(activity.window.decorView))
            assertEquals(if (land) 0 else 1, row(0).findViewById<ViewGroup>(R.id.cover_stub).childCount)
            // Each text must appear exactly once, so a doubled header bind fails.
            assertEquals(listOf(1, 1), listOf("Favorite", "Id: landscape/village").map(::count))
            assertEquals("Village", row(0).findViewById<TextView>(R.id.title).text.toString())
            assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.login_button).visibility)
            // The twelve loaded comments survive every rotation instead of falling back to the
            // first page.
            assertEquals(12, list.itemCount)
        }
    }
}
