/*
 * Opens the landscape card activity for a free and a premium landscape and checks several
 * behaviours: the header in both orientations, the options menu, the result the card finishes
 * with, the binding dialog, the reward unlock and the cover choice. Each case builds a fresh
 * activity through open(). The extension helpers reach the card fragment and its view model, so
 * state pushed into the model shows up in the same views. Menu items are driven by id through
 * Robolectric's activity shadow, and result() reads what the card handed back only once the card
 * is finishing.
 */
package landscape.card

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import appcontext.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import viewmodel.LandscapeCardViewModel
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch

@RunWith(RobolectricTestRunner::class)
class LandscapeCardTest {
    /**
     * The free id shows the unlocked layout and the premium id the locked layout, as checkHeader
     * asserts.
     */
    private val free = "landscape/village"
    private val premium = "landscape/seaside"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(id: String): LandscapeCardDialogActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID, id)
        // setup() runs the activity to resumed and idle() flushes what it posted, so the views are
        // bound on return.
        return Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * The card is the fragment placed in the activity's content frame.
     */
    private fun Activity.card() = (this as LandscapeCardDialogActivity).supportFragmentManager.findFragmentById(android.R.id.content) as LandscapeCardFragment

    /**
     * Scoped to the card fragment, so this is the same instance the fragment gets when it asks
     * with itself as owner.
     */
    private fun Activity.vm() = ViewModelProviders.of(card()).get(LandscapeCardViewModel::class.java)

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /**
     * Asserts finishing first, so a result is only read from a card that has closed.
     */
    private fun Activity.result(): Intent {
        assertTrue(isFinishing)
        return shadowOf(this).resultIntent
    }

    /** Toolbar, title, switches and lock state, the same in both orientations. */
    private fun checkHeader(activity: Activity, id: String) {
        val toolbar = activity.view<Toolbar>(R.id.app_bar_layout)
        assertNotNull(toolbar.navigationIcon)
        assertEquals("Landscape", toolbar.title.toString())
        assertEquals(if (id == free) "Village" else "Seaside", activity.view<TextView>(R.id.title).text.toString())
        val switches = activity.view<ViewGroup>(R.id.switch_container)
        // Re-dispatching the current value acts as a later cover state update; the switch count
        // below must still be one, so an update must not add the switches again.
        activity.vm().coverState().let { it.dispatch(it.getValue()) } // a later cover state update
        assertEquals(1, switches.childCount)
        val switch = switches.getChildAt(0) as YoSwitch
        // Checking the view must reach the first switch item in the view model.
        switch.isChecked = true
        assertTrue(activity.vm().switchItems()[0].isChecked())
        // Locked shows the forum frame and the right button and hides the left button and the
        // property; unlocked is the reverse.
        val locked = id == premium
        assertEquals(locked, activity.view<View>(R.id.forum_frame).visibility == View.VISIBLE)
        assertEquals(locked, activity.view<View>(R.id.right_button).visibility == View.VISIBLE)
        assertEquals(!locked, activity.view<View>(R.id.left_button).visibility == View.VISIBLE)
        assertEquals(!locked, activity.view<View>(R.id.property).visibility == View.VISIBLE)
        // The change makes back close the card with a result, through the view model
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertEquals(true, activity.result().getBooleanExtra("changed", false))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun portraitHeaderShowsCoverFragment() {
        for (id in listOf(free, premium)) {
            val activity = open(id)
            // In portrait the cover is a child fragment tagged CoverFragment whose ImageView fills
            // cover_stub.
            assertNotNull(activity.card().childFragmentManager.findFragmentByTag("CoverFragment"))
            val cover = activity.view<ViewGroup>(R.id.cover_stub).getChildAt(0) as ImageView
            assertNotNull(cover.drawable)
            checkHeader(activity, id)
        }
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeHeaderShowsSquareCoverMap() {
        for (id in listOf(free, premium)) {
            val activity = open(id)
            // In landscape there is no cover fragment; the map stands in for it.
            assertNull(activity.card().childFragmentManager.findFragmentByTag("CoverFragment"))
            val map = activity.view<ImageView>(R.id.cover_image_view)
            // The map is square at 1.5 times the cover dimension, truncated: a 100 px dimension
            // gives 150 by 150.
            val size = (activity.resources.getDimensionPixelSize(R.dimen.landscape_card_cover_size) * 1.5f).toInt()
            assertEquals(size, map.layoutParams.width)
            assertEquals(size, map.layoutParams.height)
            assertNotNull(map.drawable)
            checkHeader(activity, id)
        }
        // A second open finds the manifest loaded; an unknown id shows its short id, as in portrait
        assertEquals("Seaside", open(premium).view<TextView>(R.id.title).text.toString())
        // An id missing from the manifest shows the part of the id after the slash.
        assertEquals("gone", open("landscape/gone").view<TextView>(R.id.title).text.toString())
    }

    @Test
    fun nativeLandscapeFollowsWindowRule() {
        // Committed before the card opens; with this preference set, a native landscape shows the
        // unlocked layout.
        AppContext.getInstance().getPreferences().edit().putBoolean("all_native_landscapes_allowed", true).commit()
        val activity = open("native/valley")
        assertEquals(View.GONE, activity.view<View>(R.id.forum_frame).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.right_button).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.property).visibility)
    }

    @Test
    fun bindingChoiceUpdatesSummaryAndCloses() {
        val activity = open(free)
        val property = activity.view<PropertyView>(R.id.property)
        assertEquals("Current location", property.summary)
        property.performClick()
        // Setting the model's show flag on top of the click must still leave exactly one dialog
        // shown, as the next assertion checks.
        activity.vm().bindingDialogModel().show.dispatch(true)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Choosing item 0 sets the summary to None, closes the dialog and clears the show flag in
        // the model.
        dialog.listView.performItemClick(null, 0, 0)
        idle()
        assertEquals("None", property.summary)
        assertFalse(dialog.isShowing)
        assertFalse(activity.vm().bindingDialogModel().show.getValue())
    }

    @Test
    fun optionsMenuFollowsMenuState() {
        val menu = open(premium).view<Toolbar>(R.id.app_bar_layout).menu
        // Items that require an action button stay on the toolbar; for the premium card they are
        // 1, 2 and 16, in that order.
        val primary = (0 until menu.size()).map { menu.getItem(it) as MenuItemImpl }.filter { it.requiresActionButton() }
        assertEquals(listOf(1, 2, 16), primary.map { it.itemId })
        // This is the whole menu for the locked premium card; the unlocked set differs, as the
        // reward test shows.
        assertEquals(listOf(1, 2, 16, 65536, 16777216, 268435456), (0 until menu.size()).map { menu.getItem(it).itemId })
    }

    @Test
    fun menuItemsReachViewModel() {
        // Select: the arguments come first, then the request's values
        var activity = open(free)
        shadowOf(activity).clickMenuItem(1)
        // The selected id and the select action come back in the result intent.
        assertEquals(free, activity.result().getStringExtra(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID))
        assertEquals("select", activity.result().getStringExtra("action"))

        activity = open(free)
        // Delete asks for confirmation first; the positive button finishes the card with the
        // delete action.
        shadowOf(activity).clickMenuItem(4096)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete the landscape?", shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("delete", activity.result().getStringExtra("action"))

        activity = open(free)
        shadowOf(activity).clickMenuItem(65536)
        // Opens the landscape's page through startActivityForResult, with the page address as the
        // intent data.
        val link = shadowOf(activity).nextStartedActivityForResult
        assertEquals("https://landscapes.example.org/village", link.intent.dataString)
        // Its result comes back for request code 4 and goes on to the card's caller
        shadowOf(activity).receiveResult(link.intent, Activity.RESULT_OK, Intent().putExtra("picked", "x"))
        assertEquals("x", activity.result().getStringExtra("picked"))

        activity = open(free)
        shadowOf(activity).clickMenuItem(1048576)
        idle()
        // This item shows a dialog once the queued work has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        activity = open(premium)
        shadowOf(activity).clickMenuItem(16777216)
        // On the locked card this item leads to the unlock screen, and the last item closes the
        // card with RESULT_CANCELED.
        assertEquals("unlock.UnlockActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(268435456)
        activity.result()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun rewardUnlocksAndSurpriseSelects() {
        val activity = open(premium)
        // On the locked card, item 2 opens the surprise list, and picking an entry starts the
        // unlock screen instead of selecting.
        shadowOf(activity).clickMenuItem(2)
        // Locked: the surprise leads to the unlock screen
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("unlock.UnlockActivity", shadowOf(activity).nextStartedActivity.component!!.className)

        // A cancelled video leaves the forum frame up; a watched one shows the unlock toast and
        // switches to the unlocked layout at once.
        YoModel.ad.rewardedVideoFinish.dispatch(RewardedVideoResult(RewardedVideoResult.CANCELLED))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.forum_frame).visibility)
        YoModel.ad.rewardedVideoFinish.dispatch(RewardedVideoResult(RewardedVideoResult.WATCHED))
        assertEquals("The landscape is unlocked for 3 days", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.view<View>(R.id.forum_frame).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.left_button).visibility)
        // The menu and the location property follow the unlock
        idle()
        val menu = activity.view<Toolbar>(R.id.app_bar_layout).menu
        assertEquals(listOf(1, 2, 16, 1048576, 65536, 268435456), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(View.VISIBLE, activity.view<View>(R.id.property).visibility)

        shadowOf(activity).clickMenuItem(2)
        val surprise = ShadowDialog.getLatestDialog() as AlertDialog
        // Once unlocked, the surprise list offers two entries, and picking the first finishes the
        // card with that entry's id.
        assertEquals(2, surprise.listView.adapter.count)
        surprise.listView.performItemClick(null, 0, 0)
        assertEquals("fireworks", activity.result().getStringExtra("surpriseId"))
    }

    @Test
    fun coverClickOffersActionsAndProgressShows() {
        val activity = open(free)
        // The click target is the cover group's parent view.
        activity.view<View>(R.id.group_cover).let { (it.parent as View).performClick() }
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until choice.listView.adapter.count).map { choice.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("Select", "Location", "Open in browser", "Close"), items)
        // Item 3, Close, finishes the card with RESULT_CANCELED.
        choice.listView.performItemClick(null, 3, 3)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        val other = open(free)
        // A reload shows the progress view until the queued load has run.
        other.vm().loadManifest()
        val progress = other.view<View>(R.id.progress_view)
        assertEquals(View.VISIBLE, progress.visibility)
        idle()
        assertEquals(View.GONE, progress.visibility)
        // Nothing changed: back is left to the activity, which closes without a result
        other.onBackPressed()
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).resultIntent)
    }
}
