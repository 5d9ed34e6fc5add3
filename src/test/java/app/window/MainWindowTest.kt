/*
 * Drives the main activity under Robolectric and checks how its window starts, disposes, reloads
 * weather, upgrades stored data, shows splash ads, pauses GL and runs landscape trials and menus.
 * Each test seeds preferences through set(), then starts an activity through launch(), which
 * destroys any earlier one. It then drains the GL task queue's looper and the main looper so
 * posted work has run before assertions. tearDown destroys the activity and resets the global
 * BuildConfig flags that some tests switch on.
 */
package app.window

import activity.MainFragment
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appcontext.AppContext
import base.BaseWindow
import bitmap.BitmapManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import platform.BuildConfig
import time.MpTime
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.CoreOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    private val main get() = shadowOf(Looper.getMainLooper())
    private val prefs get() = AppContext.getInstance().getPreferences()
    /**
     * Taken once per test instance; stale timestamps are built by subtracting from it, and
     * timestamps the window writes are compared against it.
     */
    private val now = MpTime.now()
    private lateinit var c: ActivityController<MainActivity>
    /**
     * Looked up on each access from the fragment tagged "main", so after a relaunch it is the new
     * activity's window.
     */
    private val w get() = (c.get().supportFragmentManager.findFragmentByTag("main") as MainFragment).window
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Commits synchronously so the values are in place before launch(). A value that is not Long,
     * Int or Boolean is cast to String, so any other type throws.
     */
    private fun set(vararg kv: Pair<String, Any>) = prefs.edit().apply {
        for ((k, v) in kv) when (v) {
            is Long -> putLong(k, v)
            is Int -> putInt(k, v)
            is Boolean -> putBoolean(k, v)
            else -> putString(k, v as String)
        }
    }.commit()

    /**
     * Destroying the earlier activity first keeps one activity alive at a time; setup() drives the
     * new one through create, start and resume.
     */
    private fun launch(intent: Intent? = null): MainWindow {
        destroy()
        c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return w
    }

    /**
     * Three rounds of draining the GL queue's looper and then the main looper let tasks that one
     * side posts to the other run before the test reads state.
     */
    private fun settle() = repeat(3) {
        shadowOf(w.glTaskQueue().looper).idle()
        main.idle()
    }

    /**
     * Fails with a cast error when no dialog has been shown or the latest one is not an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun logged(msg: String) = ShadowLog.getLogs().count { it.msg.contains(msg) }

    private fun destroy() {
        // Skips when no activity was built yet or it is already destroyed, so tearDown can always
        // call it.
        if (::c.isInitialized && !c.get().isDestroyed) c.pause().stop().destroy()
    }

    @After
    fun tearDown() {
        destroy()
        // Some tests switch these global flags on, so they are reset for the next test.
        BuildConfig.isDebug = false
        BuildConfig.rotatorEnabled = false
    }

    @Test
    fun startsFromLauncherAndKeepsLicenceBadge() {
        // The badge shows the licence's limited days; after changing them and dispatching
        // onChange, the badge must update once the queues settle.
        YoModel.licenseManager.limitedDaysCount = 5
        launch(launcher)
        val task = w.currentLocationTask()!!
        assertEquals("landscape/village", task.landscape.info()!!.id)
        assertNotNull(task.uiResources().uiAtlas())
        assertEquals(5, w.baseWeather().ui().licenseBadge.days)
        YoModel.licenseManager.limitedDaysCount = 2
        YoModel.licenseManager.onChange.dispatch()
        settle()
        assertEquals(2, w.baseWeather().ui().licenseBadge.days)
        assertTrue(w.getGlView().renderLoop().requestedFrames > 0)
        // Listeners are added after reloadWindow() but before settling, so the start event is
        // caught; the host event then fires from onHostLoaded(), giving the expected order.
        w.reloadWindow()
        var events = ""
        w.startEvent.add { events += "start," }
        w.hostLoadedEvent.add { events += "host" }
        settle()
        w.onHostLoaded()
        assertEquals("start,host", events)
    }

    @Test
    fun disposeDropsQueuedBadgeAndReportsLeftBitmaps() {
        launch()
        w.reloadWindow() // a window not started yet
        val window = w
        val latch = CountDownLatch(1)
        // Drains the GL queue and then blocks it on the latch, so the badge update queued at start
        // cannot run before disposal.
        shadowOf(window.glTaskQueue().looper).idle()
        window.glTaskQueue().post { latch.await() }
        main.idle() // started: the badge update waits on the GL queue
        // In a debug build, disposal logs what is left in BitmapManager; the 2x1 bitmap is added
        // so there is something to report.
        BuildConfig.isDebug = true
        BitmapManager.add("leak", Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888))
        destroy()
        latch.countDown()
        // Releasing the latch lets the blocked task finish; the join waits up to 5 seconds for the
        // GL thread to end after disposal.
        window.glTaskQueue().looper.thread.join(5000)
        main.idle()
        BitmapManager.remove("leak")
        // -1 shows that the queued badge update was dropped rather than run on the disposed
        // window.
        assertEquals(-1, window.baseWeather().ui().licenseBadge.days)
        assertTrue(window.getGlView().isDisposed)
        assertEquals(0, c.get().drawerView().childCount)
        assertEquals(1, logged("Items left in BitmapManager"))
        assertEquals(1, logged("BitmapManager...\nleak 2x1")) // the UI atlas was released
    }

    @Test
    fun weatherReloadsOnlyWhenStale() {
        WeatherServer.put("home", "current", "sunny")
        WeatherServer.put("home", "forecast", "rain")
        // Current weather 11 minutes old must reload, while a forecast 30 minutes old counts as
        // fresh and is not fetched.
        val stale = now - 11 * 60_000L
        set("weather.home.current.time" to stale, "weather.home.forecast.time" to now - 30 * 60_000L)
        launch()
        assertEquals("sunny", prefs.getString("weather.home.current", null))
        assertNull(prefs.getString("weather.home.forecast", null)) // fresh
        prefs.edit().clear().commit()
        set("weather_download_on_user_entrance_timeout_ms.current" to -1L, "weather.home.current.time" to stale)
        // A timeout of -1 turns the entrance download off, so the stale timestamp is left as it
        // was.
        launch()
        assertEquals(stale, prefs.getLong("weather.home.current.time", 0)) // turned off
        assertEquals(0L, prefs.getLong("weather.home.forecast.time", 0)) // never loaded
        prefs.edit().clear().commit()
        set("weather.home.current.time" to stale)
        // A launcher start counts as a user entrance and gives a grace window with no load. A
        // later new intent with pause and resume then loads the stale current weather.
        launch(launcher)
        assertNull(prefs.getString("weather.home.current", null)) // grace window after a user entrance
        c.newIntent(Intent()).pause().resume()
        settle()
        assertEquals("sunny", prefs.getString("weather.home.current", null))
    }

    @Test
    fun digestsAreDiscardedOncePerUpgrade() {
        val json = """[{"id":"home","name":"Home","weather":"x"},{"id":"oslo","name":"Oslo","weather":"y"}]"""
        set("installed_version_code" to 400, "location_digests" to json)
        // Version 400 plus digests holding a weather field triggers the discard on launch, which
        // logs for oslo and strips the weather fields.
        launch()
        assertEquals(2, logged("digest discarded: oslo, Oslo"))
        assertFalse(prefs.getString("location_digests", "")!!.contains("weather"))
        set("location_digests" to json)
        // The same digests written again survive a second launch, since the discard runs once per
        // upgrade.
        launch()
        assertEquals(json, prefs.getString("location_digests", ""))
        prefs.edit().clear().commit()
        set("installed_version_code" to 500, "location_digests" to json)
        // Starting from version 500 the digests are discarded again. The digest patch flag stays
        // unset and the region upgrade is marked applied.
        launch()
        assertEquals(3, logged("digest discarded: oslo, Oslo"))
        assertFalse(CoreOptions.isDigestPatchApplied())
        assertTrue(CoreOptions.isRegionUpgradeApplied())
    }

    @Test
    fun splashAdRules() {
        // Starts each case from empty preferences and no loaded ad, then applies prep and
        // launches. It reports whether the display timestamp was stamped during this test.
        fun shown(intent: Intent? = launcher, prep: () -> Unit = {}): Boolean {
            prefs.edit().clear().commit()
            YoModel.ad.nativeSplashOwner.isLoaded = false
            prep()
            launch(intent)
            return AdsSettings.psiDisplayTimestamp >= now
        }
        assertTrue(shown())
        assertNull(ShadowDialog.getLatestDialog()) // nothing loaded yet
        // The ad loaded while the first window ran outlives it, and the next user launch a day later opens it
        destroy()
        set("psi_display_timestamp" to now - 25 * 3_600_000L)
        // The display stamp is 25 hours old, so this launcher start shows the loaded ad as the
        // "Advertisement" dialog.
        launch(launcher)
        assertEquals("Advertisement", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().dismiss()
        main.idle()
        assertFalse(YoModel.ad.nativeSplashOwner.isLoaded)
        // A buy-unlimited stamp 61 minutes old still lets the ad show; one 20 minutes old
        // suppresses it.
        assertTrue(shown { set("psi_buy_unlimited_timestamp" to now - 61 * 60_000L) })
        assertFalse(MpTime.isUnset(AdsSettings.psiBuyUnlimitedTimestamp))
        assertFalse(shown { set("psi_buy_unlimited_timestamp" to now - 20 * 60_000L) })
        // No ad is shown without consent, with the debug switch set in a debug build, or without
        // the launcher intent.
        assertFalse(shown { YoModel.ad.canRequestAds = false })
        YoModel.ad.canRequestAds = true
        assertFalse(shown { set("debug.splash_ads_disabled" to true); BuildConfig.isDebug = true })
        assertFalse(shown(null))
        assertFalse(shown { set("psi_display_timestamp" to now - 3_600_000L) }) // not expired: not pending
        assertTrue(w.isPsiDisplayExpired().not())
        set("psi_display_timeout_sec" to 3000L)
        // A 3000-second timeout is 50 minutes, so the stamp set an hour ago now counts as expired.
        assertTrue(w.isPsiDisplayExpired())
        prefs.edit().clear().commit()
        // With preferences cleared the stamp is unset, which also counts as expired.
        assertTrue(w.isPsiDisplayExpired())
    }

    @Test
    fun stopPausesAndResumeRestartsGl() {
        val gl = launch().getGlView()
        c.pause().stop()
        // Stopping pauses the render loop at once, but the surface view pauses only after the GL
        // queue runs, hence the settle.
        assertTrue(gl.renderLoop().isPaused())
        assertFalse(gl.surfaceView().isPaused)
        settle()
        assertTrue(gl.surfaceView().isPaused)
        c.restart().resume()
        assertFalse(gl.renderLoop().isPaused() || gl.surfaceView().isPaused)
    }

    @Test
    fun trialDaysOverSimulatedDays() {
        val id = "landscape/seaside"
        set("location.home.landscape" to id)
        val w = launch()
        val info = LandscapeInfoCollection.getOrNull(id)!!
        assertTrue(w.guideController().activeRequest()!!.openEditor) // first day, with the editor
        assertTrue(w.landscapeEditor().isOpen())
        // No trial day has been used yet, so the saved counter is still TRIAL_DAYS.
        assertEquals(3, prefs.getInt("landscape.$id.trialDaysCounter", -1))
        // Dismisses the notice and moves the trial stamp back by the given amount, 25 hours by
        // default. It then re-runs the trial check and reports whether a new notice is pending.
        fun day(back: Long = 25 * 3_600_000L): Boolean {
            dialog().dismiss()
            main.idle()
            info.trialTimestamp -= back
            w.notifyLandscapeTrial()
            return w.guideController().activeRequest() != null
        }
        assertTrue(day())
        assertFalse(w.guideController().activeRequest()!!.openEditor)
        assertFalse(day(0))
        assertFalse(day(-3_600_000L)) // a stamp in the future is reset to now
        assertTrue(info.trialTimestamp <= MpTime.now())
        // Only the one elapsed day so far has used up a trial day, taking 3 to 2.
        assertEquals(2, info.trialDaysCounter)
        assertTrue(day())
        assertTrue(day()) // the last day ends the trial
        // Two more elapsed days bring the saved counter to 0, and after that no notice appears.
        assertEquals(0, prefs.getInt("landscape.$id.trialDaysCounter", -1))
        assertFalse(day())
    }

    @Test
    fun trialSkips() {
        set("location.home.landscape" to "landscape/gone")
        val w = launch() // an unknown id starts on the default landscape; the trial check reports it
        assertEquals("landscape/village", w.currentLocationTask()!!.landscape.info()!!.id)
        assertEquals(1, logged("landscapeId=landscape/gone"))
        // Points the home location at the id, runs prep and the trial check, and reports whether
        // no notice was raised.
        fun skipped(id: String, prep: () -> Unit = {}): Boolean {
            set("location.home.landscape" to id)
            prep()
            w.notifyLandscapeTrial()
            return w.guideController().activeRequest() == null
        }
        // These cases skip the trial: random choice, the default free landscape, native ones when
        // all are allowed, locking disabled in a debug build, and any landscape once a purchase
        // exists.
        assertTrue(skipped("#random"))
        assertTrue(skipped("landscape/village"))
        assertTrue(skipped("native/valley") { set("all_native_landscapes_allowed" to true) })
        assertTrue(skipped("landscape/seaside") { set("debug.landscapes_locking_disabled" to true); BuildConfig.isDebug = true })
        assertTrue(skipped("landscape/seaside") {
            set("debug.landscapes_locking_disabled" to false)
            YoModel.licenseManager.updatePurchases(listOf(Any()))
        })
        assertTrue(MpTime.isUnset(LandscapeInfoCollection.getOrNull("landscape/seaside")!!.trialTimestamp))
        // Without the native allowance or a purchase, a native landscape does get a notice.
        assertFalse(skipped("native/valley") {
            set("all_native_landscapes_allowed" to false)
            YoModel.licenseManager.updatePurchases(emptyList())
        })
    }

    @Test
    fun landscapePanelOpensGuideAlarmsAndRotates() {
        // The rotator is on so that the panel's page turn can be checked after 10 seconds.
        BuildConfig.rotatorEnabled = true
        val w = launch()
        val panel = w.getGlView().controller().landscapePanel()
        panel.select("landscape/seaside", true)
        settle()
        assertEquals("landscape/seaside", w.guideController().activeRequest()!!.landscapeId)
        assertEquals("Seaside", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text) // manifest not loaded before
        assertTrue(w.landscapeEditor().isOpen())
        panel.onAlarmClick().click()
        main.idle()
        assertEquals(AlarmListActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        main.idleFor(Duration.ofSeconds(10))
        // After 10 seconds of main-looper time, the rotator has moved the panel to page 1.
        assertEquals(1, panel.page)
    }

    @Test
    fun sideMenuEditModeAndBack() {
        val w = launch()
        val a = c.get()
        val drawer = a.drawerView()
        val got = ArrayList<Boolean>()
        // Records each result of checkCanLeave. Per the final list, true comes while the drawer,
        // an editor or edit mode takes the back, and false once nothing does.
        val check = { w.checkCanLeave { got += it }; settle() }
        a.findViewById<View>(R.id.main_menu_button).performClick()
        assertEquals(View.VISIBLE, drawer.visibility)
        check() // the drawer takes back
        assertEquals(View.GONE, drawer.visibility)
        drawer.getChildAt(0).performClick() // Edit landscape
        settle()
        assertEquals(BaseWindow.Mode.EDIT_LANDSCAPE, w.currentMode())
        w.landscapeEditor().open()
        check() // in edit mode, back closes the open editor first
        assertEquals(BaseWindow.Mode.EDIT_LANDSCAPE, w.currentMode())
        check() // then leaves edit mode
        assertEquals(BaseWindow.Mode.NORMAL, w.currentMode())
        w.onToggleEditRequested()
        settle()
        assertEquals(BaseWindow.Mode.EDIT_LANDSCAPE, w.currentMode())
        w.onToggleEditRequested()
        settle()
        w.landscapeEditor().open()
        check() // an open editor is closed on the GL queue
        check()
        assertEquals(listOf(true, true, true, true, false), got)
        assertFalse(w.landscapeEditor().isOpen())
        // Drawer items 2 and 3 start a camera capture and an image pick.
        drawer.getChildAt(2).performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).nextStartedActivity.action)
        drawer.getChildAt(3).performClick()
        assertEquals("image/*", shadowOf(a).nextStartedActivity.type)
        // With nothing left to take the back, pressing it finishes the activity.
        a.onBackPressed()
        settle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveDialogStartsWizardThenPromoOnce() {
        val w = launch()
        val host = c.get().findViewById<ViewGroup>(R.id.main_wizard_host)
        // Opens Save landscape from the drawer, confirms the dialog, then taps the wizard button
        // at the given index.
        fun save(button: Int) {
            c.get().drawerView().getChildAt(1).performClick() // Save landscape
            dialog().getButton(BUTTON_POSITIVE).performClick()
            main.idle()
            ((host.getChildAt(0) as ViewGroup).getChildAt(button) as Button).performClick()
        }
        // Button 1 finishes the wizard with result 0. It writes the manifest and cover into
        // Documents/village, removes the wizard and shows the rating toast.
        save(1)
        assertEquals(0, host.childCount)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "village")
        assertEquals("""{"name":"Village"}""", File(saved, "manifest.json").readText())
        assertArrayEquals(c.get().assets.open("covers/village.png").readBytes(), File(saved, "cover.png").readBytes())
        assertEquals(1, logged("Wizard finished, result=0"))
        assertEquals("Enjoying the app? Rate it in the store.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Button 2 gives result 1, and no further toast is shown.
        save(2)
        assertEquals(1, logged("Wizard finished, result=1"))
        assertNull(ShadowToast.getTextOfLatestToast())
        w.showSaveLandscapeDialog()
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        main.idle()
        assertFalse(dialog().isShowing)
    }
}
