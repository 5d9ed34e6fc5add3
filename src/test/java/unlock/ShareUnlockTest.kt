/*
 * Exercises sharing and unlocking from the landscape card. The share menu item sends either the
 * cover image or a local landscape's own file, and CoverShareController reports a missing cover.
 * The unlock button, the unlock screen and the temporary-unlimited dialog each change what the
 * seaside landscape or the license state reports. Every case opens the card through open() and
 * flushes the main looper after each click before asserting.
 */
package unlock

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cardmodel.LandscapeCoverState
import cardview.CoverShareController
import hh.BillingConfig
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
class ShareUnlockTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(id: String): AppCompatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID, id)
        return Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Item 16 is share; after the flush the card must have started an ACTION_SEND intent, which is
     * returned for its stream.
     */
    private fun share(id: String): Intent {
        val activity = open(id)
        shadowOf(activity).clickMenuItem(16)
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        return intent
    }

    /**
     * Read from the collection on each use, so it reflects the trial state after an unlock.
     */
    private val seaside get() = LandscapeInfoCollection.getOrNull("landscape/seaside")!!

    @Test
    fun shareSendsCoverOrLandscapeFile() {
        val cover = share("landscape/village").getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val app = RuntimeEnvironment.getApplication()
        // The shared stream is read back through the content resolver and must match the asset
        // bytes.
        assertArrayEquals(app.assets.open("covers/village.png").readBytes(), app.contentResolver.openInputStream(cover)!!.readBytes())

        val local = "file:///sdcard/landscapes/garden"
        // For a local landscape, the stream is the id itself parsed as a Uri.
        assertEquals(Uri.parse(local), share(local).getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // In landscape the share waits for the cover; a second tap meanwhile is ignored
        RuntimeEnvironment.setQualifiers("land")
        val activity = open("landscape/village")
        shadowOf(activity).clickMenuItem(16)
        shadowOf(activity).clickMenuItem(16)
        idle()
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.action)
        // Exactly one send was started for the two taps.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun coverShareReportsMissingCover() {
        val controller = CoverShareController(open("landscape/village"))
        var error: String? = null
        var intent: Intent? = null
        controller.onError = { error = it }
        controller.onIntentReady = { intent = it }
        // A cover that cannot be found reaches onError and does not reach onIntentReady; both
        // handlers are set before share() so neither outcome is missed.
        controller.share(LandscapeCoverState("landscape/missing"))
        idle()
        assertNotNull(error)
        assertNull(intent)
    }

    @Test
    fun unlockButtonGrantsRewardedTrial() {
        open("landscape/seaside").findViewById<View>(R.id.unlock_button).performClick()
        idle()
        assertTrue(seaside.isRewardedTrial)
    }

    @Test
    fun unlockScreenStartsPurchaseLeftUnpaid() {
        val card = open("landscape/seaside")
        // On the locked card the right button starts the unlock screen; its intent is reused to
        // build that activity.
        card.findViewById<View>(R.id.right_button).performClick()
        val intent = shadowOf(card).nextStartedActivity
        assertEquals(UnlockActivity::class.java.name, intent.component!!.className)

        val unlock = Robolectric.buildActivity(UnlockActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Unlock all landscapes with a subscription", unlock.findViewById<TextView>(R.id.unlock_status).text.toString())
        val offers = unlock.findViewById<LinearLayout>(R.id.unlock_offers)
        // From child 1 on, the offers are buttons labelled with the configured product ids in
        // order.
        assertEquals(BillingConfig.productIds, (1 until offers.childCount).map { (offers.getChildAt(it) as Button).text.toString() })
        offers.getChildAt(1).performClick()
        idle()
        // The purchase flow ends cancelled by the user under the test runner, so the license stays
        // free and the screen stays open.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("user cancelled the purchase flow") })
        assertTrue(YoModel.licenseManager.isFree())
        assertTrue(!unlock.isFinishing)
    }

    @Test
    fun temporaryUnlimitedDialogUnlocks() {
        val card = open("landscape/seaside")
        // Set after opening but before the click: the button then asks in a dialog instead of
        // starting the unlock screen, and confirming grants the trial.
        YoModel.licenseManager.isTemporaryUnlimitedRu = true
        card.findViewById<View>(R.id.right_button).performClick()
        assertNull(shadowOf(card).nextStartedActivity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(seaside.isRewardedTrial)
    }
}
