/*
 * Adapts the shared BaseWindow lifecycle to Android views, fragments, dialogs and activities.
 * onWindowStart registers for license changes, refreshes stale weather, runs one-time digest
 * upgrades and may show a splash ad. dispose removes that listener, releases the controllers, GL
 * view and audio, then schedules a bitmap leak check. Work that touches the GL scene is posted to
 * glTaskQueue and Android UI work to the main thread, and the GL tasks re-check isDisposed because
 * they can run after disposal. Back handling, landscape trial counting, guides and the
 * save-landscape dialog all go through fragment, so it must be assigned before any of them run.
 */
package app.window

import activity.IntentUtil
import activity.MainFragment
import activity.ResettableState
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidguide.AndroidGuideController
import androidguide.GuideRequest
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import base.BaseWindow
import base.ImageSourceKind.ImageSource
import base.WindowSettings
import bitmap.BitmapManager
import crash.ErrorReporter
import guide.GuideController
import host.Host
import i18n.ResourceStrings
import location.DigestStore
import logging.AppLogger
import menu.SideMenu
import permission.PermissionCallback
import platform.AppTask
import platform.AppThreads
import platform.BuildConfig
import promo.PromoLauncher
import app.rotator.PageRotator
import rs.core.event.EventListener
import rs.core.event.EventSource
import rs.core.p
import rs.core.severe
import sound.SoundPlayer
import time.MpTime
import view.GlView
import wizard.LandscapeWizard
import wizard.WizardStep
import yo.LoadError
import yo.activity.MainActivity
import yo.app.PresenterHost
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.CoreOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions

/**
 * Subclasses supply fragment, permission requests, reload handling and PSI result handling;
 * appContext keeps the constructor context for intents, resources and ads.
 */
abstract class AndroidWindow(context: Context, val androidView: View, clientItem: String): BaseWindow(clientItem) {
    /**
     * Set to true only by onHostLoaded.
     */
    private var hostLoaded: Boolean = false

    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException;
     * several methods also cast it to MainFragment.
     */
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    /**
     * Read by onWindowStart and cleared by showPsiAdIfNeeded, so each time it is set leads to at
     * most one splash attempt.
     */
    var splashAdPending = false
    val hostLoadedEvent = EventSource()
    private val resetEvent = EventSource()
    private var menuController: PageRotator? = null
    private var sideMenu: SideMenu? = null
    private var popupAdController: PopupAdController? = null
    /**
     * -1 means no grace window; otherwise it is an MpTime deadline in milliseconds set by
     * onIntentReceived. While it is set, refreshWeatherIfNeeded skips downloads, and onResumeCheck
     * clears it once the deadline passes.
     */
    private var ignoreLicenseUntilMs: Long = -1

    /**
     * Both lambdas are kept in fields so that dispose can remove the same instance that
     * onWindowStart added to licenseManager.onChange.
     */
    private val noopAction: () -> Unit
    private val licenseChangeAction: () -> Unit
    private val wizardListener = WizardListener()
    private val appContext = context

    init {
        this.setPresenterHost(PresenterHost(this))
        this.resettableState = ResettableState()
        this.noopAction = { noop() }
        this.licenseChangeAction = { onHostReadyLater() }
    }

    /**
     * Logs the wizard status and starts a promo only when PromoLauncher.shouldStart allows it;
     * onSaveLandscapeClicked attaches it with addOnce, so it fires once per wizard.
     */
    private class WizardListener : EventListener<LandscapeWizard.Result> {
        override fun onEvent(value: LandscapeWizard.Result) {
            p("Wizard finished, result=" + value.status())
            if (PromoLauncher.shouldStart()) {
                val promoLauncher = PromoLauncher()
                promoLauncher.start()
            }
        }
    }

    private fun onSaveLandscapeClicked(di: DialogInterface, which: Int) {
        // The hard cast throws ClassCastException if the fragment is not a MainFragment; the
        // dialog arguments are not used.
        val wizard = LandscapeWizard(fragment, (fragment as MainFragment).wizardHost())
        wizard.onFinish.addOnce(wizardListener)
        wizard.start(WizardStep.SAVE_LANDSCAPE)
    }

    private fun scheduleLicenseCheck() {
        // The day count is read on the calling thread, and the badge is updated later on the GL
        // queue, unless the window was disposed in between.
        val limitedDaysCount = YoModel.licenseManager.limitedDaysCount
        glTaskQueue().post {
            if (isDisposed()) return@post
            baseWeather().ui().licenseBadge.setLimitedDaysCount(limitedDaysCount)
        }
    }

    /**
     * Creates the controller lazily and reuses it until dispose clears the field.
     */
    private fun getPopupAdController(): PopupAdController {
        val value = popupAdController
        if (value != null) return value
        val controller = PopupAdController(this)
        popupAdController = controller
        return controller
    }

    /**
     * Returning true means no splash. The checks run in order: the debug switch, then an active
     * guide request for window type 1, then, only while the native splash is not loaded, the
     * purchase-offer cooldown. Example: a timestamp of 10,000 ms with a 60 s timeout skips the
     * splash until now reaches 70,000.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true
        if (windowType() == 1) {
            if (guideController().activeRequest() != null) return true
        }
        val owner = YoModel.ad.nativeSplashOwner
        if (!owner.isLoaded) {
            // skip while the last unlimited purchase offer is still within its timeout
            val psiBuyUnlimitedTimestamp = AdsSettings.psiBuyUnlimitedTimestamp
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")

            if (!MpTime.isUnset(psiBuyUnlimitedTimestamp) && MpTime.now() < psiBuyUnlimitedTimestamp + (timeoutSec * 1000L)) {
                return true
            }
        }

        return false
    }

    /**
     * Flips the current edit mode; onToggleEditRequested runs this on the GL queue.
     */
    private fun toggleLandscapeEditMode() {
        val glView = getGlView()
        val controller = glView.controller()
        controller.setEditMode(!controller.isEditMode())
    }

    fun onToggleEditRequested() {
        glTaskQueue().post {
            toggleLandscapeEditMode()
        }
    }

    /**
     * A selection is ignored unless the fragment is a MainFragment.
     */
    private fun applyLandscapeSelection(landscapeId: String, openEditor: Boolean) {
        if (fragment is MainFragment) {
            showLandscapeGuide(landscapeId, openEditor)
        }
    }

    /**
     * postLater runs the check on the main thread after dispose has returned, not inside it.
     */
    private fun scheduleBitmapLeakCheck() {
        AppThreads.mainThread().postLater {
            reportBitmapLeaks()
        }
    }

    private fun reportBitmapLeaks() {
        // Reports only in debug builds, only when the host is not terminating, and only when items
        // remain; the description is both logged and attached to AppLogger before the severe
        // report.
        if (BuildConfig.isDebug && !Host.isTerminating() && BitmapManager.hasItems()) {
            p(
                """
        BitmapManager...
        ${BitmapManager.describeItems()}
        """.trimIndent()
            )
            AppLogger.setValue("items", BitmapManager.describeItems())
            severe("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * Marks every stored digest as discarded, then flushes the store once at the end.
     */
    private fun discardAllDigests() {
        p("YoWindow.discardDigestsForAllLocations()...")
        for ((_, value) in DigestStore.items()) {
            val info = value.digest()
            p("digest discarded: ${info.id}, ${info.name}")
            info.discard()
        }
        DigestStore.flush()
    }

    abstract fun onPsiResult(result: Int)

    private fun logPreloadError(it: LoadError) {
        ErrorReporter.report(it)
    }

    private fun openAlarmList() {
        val intent = Intent(appContext, AlarmListActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing AlarmListActivity in the task come forward
        // with the activities above it cleared, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        appContext.startActivity(intent)
    }

    private fun scheduleOpenAlarmList() {
        // Moves the activity launch onto the main thread; it is triggered by the landscape panel's
        // alarm click.
        AppThreads.mainThread().post {
            openAlarmList()
        }
    }

    private fun schedulePauseGl() {
        // The disposal check runs on the caller's thread, before the pause is posted to the main
        // thread.
        if (isDisposed()) return

        AppThreads.mainThread().post {
            pauseGl()
        }
    }

    private fun pauseGl() {
        getGlView().surfaceView().onPause()
    }

    private fun downloadCurrentWeatherIfStale() {
        // A timeout of -1 from remote config turns this off, and an unset last load time also
        // skips it. Example: a 600,000 ms timeout, a last load at 1,000,000 and now at 1,700,000
        // give 700,000 elapsed, which exceeds the timeout, so a load starts.
        val timeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeoutMs == -1L) {
            return
        }
        val weatherContext = baseWeather().locationModel()
        val weatherLoader = weatherContext.weather.currentLoader
        val millis = MpTime.now()
        val ts = weatherLoader.lastLoadTime
        if (MpTime.isUnset(ts)) {
            return
        }
        if (timeoutMs < millis - ts) {
            weatherLoader.createLoadTask(false, 300000L, false).start()
        }
    }

    private fun downloadForecastIfStale() {
        // Uses the same staleness rule as the current-weather download, but with the forecast
        // timeout key and loader.
        val timeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeoutMs == -1L) {
            return
        }
        val weatherContext = baseWeather().locationModel()
        val loader = weatherContext.weather.forecastLoader
        val millis = MpTime.now()
        val ts = loader.lastLoadTime
        if (MpTime.isUnset(ts)) {
            return
        }
        if (timeoutMs < millis - ts) {
            loader.createLoadTask(false, 300000L, false).start()
        }
    }

    private fun refreshWeatherIfNeeded() {
        // Downloads are skipped while the user-entrance grace window is active.
        if (ignoreLicenseUntilMs != -1L) return

        downloadCurrentWeatherIfStale()
        downloadForecastIfStale()
    }

    /**
     * Closes the landscape editor if it is open and reports true, meaning back was consumed;
     * otherwise it reports false. The result is posted to the main thread because this runs on the
     * GL queue.
     */
    private fun runBackCheck(callback: (Boolean) -> Unit) {
        var ok = false
        val controller = baseGlView().controller()
        val editor = controller.landscapeView().editor()
        if (editor.isOpen()) {
            editor.close()
            ok = true
        }
        if (ok) {
            AppThreads.mainThread().post {
                callback.invoke(true)
            }
        } else {
            AppThreads.mainThread().post {
                callback.invoke(false)
            }
        }
    }

    /**
     * Runs as licenseChangeAction and ignores changes that arrive after disposal.
     */
    private fun onHostReadyLater() {
        if (isDisposed()) return
        onHostReady()
    }

    private fun onHostReady() {
        scheduleLicenseCheck()
        // The refresh is queued as a GL task and re-checks disposal when it actually runs.
        glTaskQueue().add(object : AppTask {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                getGlView().mainController().refresh()
            }
        })
    }

    private fun noop() {
    }

    private fun showLandscapeGuide(landscapeId: String, openEditor: Boolean) {
        // Throws IllegalStateException for an unknown landscape id, and casts guideController to
        // AndroidGuideController.
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: throw IllegalStateException("Required value was null.")
        val controller = guideController() as AndroidGuideController
        val request = GuideRequest(controller, landscapeInfo.id)
        request.openEditor = openEditor
        controller.show(request)
    }

    private fun showPsiAdIfNeeded() {
        // The display time is stamped and the pending flag cleared first, so isPsiDisplayExpired
        // and onWindowStart see the attempt even if nothing is shown.
        AdsSettings.timestampPsiDisplay()
        splashAdPending = false

        // A loaded native splash is shown with a no-op completion, and the purchase-offer branch
        // is then skipped.
        if (YoModel.ad.nativeSplashOwner.isLoaded) {
            splashAdController().openDialog(noopAction)
            return
        }

        if (!YoModel.licenseManager.isTemporaryUnlimitedRu) {
            getPopupAdController()
            val action = noopAction
            val runnable = Runnable { runAction(action) }
            // This timestamp starts the cooldown that shouldSkipSplashAd checks against
            // psi_buy_unlimited_timeout_sec.
            AdsSettings.timestampPsiBuyUnlimited()
        }
    }

    private fun runAction(action: () -> Unit) {
        action.invoke()
    }

    fun getMenuController(): PageRotator {
        // Created on first use and cached; onLoadLandscape starts it when the rotator build flag
        // is on.
        return menuController ?: PageRotator(this).also { menuController = it }
    }

    abstract fun requestPermissions(permissions: Array<String?>, callback: PermissionCallback?)

    protected abstract fun onReloadRequested()

    override fun onWindowStart() {
        // Must be called on the main thread.
        AppThreads.mainThread().assertThread()
        if (windowType() == 2) {
            val widgetVolume = SoundPlayer.shared.volume
            audioController().setVolume(widgetVolume)
        }
        scheduleLicenseCheck()
        // This registration is removed in dispose using the same lambda instance.
        YoModel.licenseManager.onChange.add(licenseChangeAction)
        refreshWeatherIfNeeded()
        val options = CoreOptions
        // one-time cache upgrades for installs coming from older versions
        if (options.installedVersionCode() < 461 && !options.isDigestPatchApplied()) {
            options.setDigestPatchApplied(true)
            discardAllDigests()
        }
        if (options.installedVersionCode() < 535 && !options.isRegionUpgradeApplied()) {
            p("Upgrading regions")
            options.setRegionUpgradeApplied(true)
            discardAllDigests()
        }
        if (windowType() == 1 && !DebugOptions.isSplashAdsDisabled) {
            getPopupAdController().start()
        }
        // A splash needs the pending flag plus three separate suppression checks. startEvent is
        // dispatched last, so listeners see the setup finished.
        if (splashAdPending && !isSplashSuppressed() && !isAdSuppressed() && !shouldSkipSplashAd()) {
            showPsiAdIfNeeded()
        }
        startEvent.dispatch()
    }

    fun getActivity(): Activity {
        // requireActivity throws IllegalStateException when the fragment is not attached.
        return fragment.requireActivity()
    }

    override fun onCreateWindow() {
        p("AndroidWindow.doCreate(), before create preload task")
        val preloadTask = PreloadTask(this)
        // Preload failures are forwarded to ErrorReporter.
        preloadTask.setOnError { logPreloadError(it) }

        setPreloadTask(preloadTask)
    }

    fun getGlView(): GlView {
        // The cast throws if the base GL view is another type.
        return baseGlView() as GlView
    }

    override fun createAdBanner(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", appContext, androidView)
    }

    override fun createGuideController(): GuideController {
        return AndroidGuideController(this)
    }

    fun getAppContext(): Context {
        return appContext
    }

    /**
     * Does nothing unless the fragment is a MainFragment; image sources other than Camera and
     * Gallery are ignored.
     */
    override fun onImageSourceChosen(imageSource: ImageSource) {
        val mainFragment = fragment as? MainFragment ?: return
        if (imageSource == ImageSource.Camera) {
            mainFragment.openCamera()
        }
        else if (imageSource == ImageSource.Gallery) {
            mainFragment.openGallery()
        }
    }

    override fun createNativePopupAd(): NativePopupAdController? {
        // Unlike onImageSourceChosen, this casts without a check and throws for any other fragment
        // type.
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    fun resetHostEvent() {
        resetEvent.dispatch()
    }

    override fun createWindowSettings(): WindowSettings {
        return WindowSettingsImpl(this)
    }

    fun onIntentReceived(intent: Intent) {
        // Every intent clears the grace window; a user-entrance intent then opens a new one of 5 *
        // 60 * 1000 = 300,000 ms from now.
        ignoreLicenseUntilMs = -1
        if (IntentUtil.isUserEntrance(intent)) {
            val GRACE_MS = (5 * 60 * 1000).toLong()
            ignoreLicenseUntilMs = MpTime.now() + GRACE_MS
        }
    }

    override fun dispose() {
        if (BaseWindow.logEnabled) {
            p("YoWindow.dispose(), this=$this")
        }
        // A window that was never created only runs the base disposal.
        if (!isCreated()) {
            super.dispose()
            return
        }

        // Teardown order: weather, side menu, popup ad, native popup ad, texture, license
        // listener, GL view, audio, then the leak check is scheduled and the base disposal runs
        // last.
        if (isInitialized()) {
            baseWeather().dispose()
        }
        sideMenu?.dispose()
        sideMenu = null
        popupAdController?.dispose()

        popupAdController = null

        val nativeAd = baseNativePopupAd()
        nativeAd?.dispose()

        setNativePopupAd(null)
        glTexture?.dispose()
        glTexture = null
        val licenseManager = YoModel.licenseManager
        licenseManager.onChange.remove(licenseChangeAction)
        if (isInitialized()) {
            getGlView().dispose()
        }
        if (isAudioCreated()) {
            audioController().dispose()
        }
        scheduleBitmapLeakCheck()
        super.dispose()
    }

    override fun clearPendingWindow() {
        val controller = popupAdController
        if (controller != null) {
        }
    }

    fun reloadWindow() {
        onReloadRequested()
    }

    /**
     * Returns true when no display was recorded, or when now is past the last display plus the
     * remote timeout. Example: last = 1,000 ms with 30 s expires once now exceeds 31,000.
     */
    fun isPsiDisplayExpired(): Boolean {
        val msNow = MpTime.now()
        val expirationSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val last = AdsSettings.psiDisplayTimestamp
        if (MpTime.isUnset(last)) return true
        return msNow > last + expirationSec * 1000
    }

    override fun onLoadLandscape() {
        // Throws when there is no current location task. A missing UI atlas is only reported,
        // while missing landscape info throws with its disposal and initialisation state.
        val task = currentLocationTask() ?: throw IllegalStateException("Required value was null.")
        if (task.uiResources().uiAtlas() == null) {
            severe("uiAtlas is null")
            AppLogger.reportError(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.landscape
        if (landscape.info() == null) {
            val isDisposed = landscape.isDisposed
            val initialised = landscape.isInitialised()
            throw IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + isDisposed + ", landscape.isInitialised()=" + initialised)
        }
        val controller = baseGlView().controller()
        val landscapePanel = controller.landscapePanel()
        // Panel selections route to the landscape guide, and alarm clicks open the alarm list on
        // the main thread.
        landscapePanel.setOnLandscapeSelected { landscapeId: String, openEditor: Boolean -> applyLandscapeSelection(landscapeId, openEditor) }
        landscapePanel.onAlarmClick().subscribe { scheduleOpenAlarmList() }
        if (BuildConfig.rotatorEnabled) {
            getMenuController().start()
        }
    }

    /**
     * Called on the main thread. The callback gets true when back was consumed. The checks run in
     * order: the back handler while resumed, then the landscape editor mode, then the GL-queue
     * editor check.
     */
    fun checkCanLeave(callback: (Boolean) -> Unit) {
        AppThreads.mainThread().assertThread()
        var isBackHandled = false
        if (isResumed()) {
            val backHandler = backHandler()
            isBackHandled = backHandler.handleBack()
            if (isBackHandled) {
                callback.invoke(true)
                return
            }
        }
        if (currentMode() == BaseWindow.Mode.EDIT_LANDSCAPE) {
            val view = landscapeEditor()
            callback.invoke(view.onBackAction())
            return
        }

        glTaskQueue().post {
            runBackCheck(callback)
        }
    }

    override fun notifyLandscapeTrial() {
        // Skipped for GL view mode 2 and for any fragment that is not a MainFragment.
        if (baseGlView().mode() == 2) {
            return
        }

        val f = fragment
        if (f !is MainFragment) {
            return
        }

        val model = YoModel
        val locationManager = model.locationManager
        val landscapeManager = model.landscapeManager
        val licenseManager = model.licenseManager
        val locationId = locationManager.selectedId()
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // Locations set to a random landscape are never trial-counted.
        if (landscapeId == "#random") {
            return
        }
        landscapeId = model.landscapeManager.resolveLandscapeId(landscapeId)
        val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscapeInfo == null) {
            AppLogger.setValue("landscapeId", landscapeId)
            AppLogger.reportError(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
            return
        }
        // Continues only for a free license, a premium landscape, no blanket allowance of native
        // landscapes, and landscape locking not disabled by the debug option.
        if (!licenseManager.isFree() || !landscapeInfo.isPremium() || landscapeInfo.isNative() && licenseManager.allNativeLandscapesAllowed() || DebugOptions.isLandscapesLockingDisabled) {
            return
        }
        var timestamp = landscapeInfo.trialTimestamp
        // A counter at zero with a recorded timestamp means the trial already ended and the user
        // was already told.
        if (landscapeInfo.trialDaysCounter == 0 && !MpTime.isUnset(timestamp)) {
            return
        }

        var trialDaysCounter = landscapeInfo.trialDaysCounter
        // A negative counter is reported and treated as zero.
        if (trialDaysCounter < 0) {
            AppLogger.reportError(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        // An unset timestamp marks the first trial use, which always notifies.
        var notify = MpTime.isUnset(timestamp)
        val now = AppThreads.currentTimeMs()
        if (!MpTime.isUnset(timestamp)) {
            // one trial day is spent per 24 hours
            var day = 24 * 60 * 60 * 1000
            if (now - timestamp > day && trialDaysCounter > 0) {
                trialDaysCounter = trialDaysCounter - 1
                landscapeInfo.trialDaysCounter = trialDaysCounter
                landscapeInfo.trialTimestamp = now
                if (trialDaysCounter != 0 && !landscapeInfo.isRewardedTrial) {
                    notify = true
                }
            }
        }
        // A first use, or a stored timestamp later than now, is replaced with now before saving.
        if (MpTime.isUnset(timestamp) || timestamp > now) {
            landscapeInfo.trialTimestamp = now
        }
        landscapeInfo.trialDaysCounter = trialDaysCounter
        landscapeInfo.apply()
        // Reaching zero always notifies, even for rewarded trials.
        if (trialDaysCounter == 0) {
            notify = true
        }
        var name = "?"
        if (landscapeInfo.hasManifest) {
            name = landscapeInfo.manifest.name
        }
        p(name + ", oldTimestamp=" + MpTime.format(timestamp) + ", trialDaysCounter=" + landscapeInfo.trialDaysCounter + ", notify=" + notify)
        if (notify) {
            // The editor opens only on the first trial use, when the original timestamp was unset.
            showLandscapeGuide(landscapeId, MpTime.isUnset(timestamp))
        }
    }

    override fun isPortrait(): Boolean {
        // Reads the current orientation from the application context's resources.
        return appContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun onEmptyHook() {
    }

    override fun onResumeCheck() {
        // The grace window is expired first, so the refresh below can run in the same call once it
        // has passed.
        if (ignoreLicenseUntilMs != -1L && MpTime.now() > ignoreLicenseUntilMs) {
            ignoreLicenseUntilMs = -1
        }
        if (!isResumed()) return
        refreshWeatherIfNeeded()
    }

    override fun onResumeGl() {
        // The surface resumes before the render loop is unpaused.
        getGlView().surfaceView().onResume()
        baseGlView().renderLoop().setPaused(false)
    }

    fun startMenu() {
        val menu = SideMenu(this)
        // A drawer is attached only when the window type is not 2 and the hosting activity is a
        // MainActivity.
        if (windowType() != 2 && fragment is MainFragment) {
            val mainActivity = (fragment as MainFragment).requireActivity()
            if (mainActivity is MainActivity) {
                menu.setDrawer(mainActivity.drawerView())
            }
        }
        menu.start()
        sideMenu = menu
    }

    override fun onStopGl() {
        // Rendering pauses at once, while the surface pause goes through the GL queue and then the
        // main thread, after GL tasks already queued.
        baseGlView().renderLoop().setPaused(true)
        glTaskQueue().post {
            schedulePauseGl()
        }
    }

    fun onHostLoaded() {
        if (BaseWindow.logEnabled) {
            p("YoWindow.onHostLoaded()")
        }
        // The flag is set before dispatching, so listeners already see the host as loaded.
        hostLoaded = true
        hostLoadedEvent.dispatch()
    }

    /**
     * Needs an attached fragment for requireContext. Skip only closes the dialog, and Save starts
     * the landscape wizard at SAVE_LANDSCAPE through onSaveLandscapeClicked.
     */
    fun showSaveLandscapeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.requireContext())
        val title = ResourceStrings.translate("Would you like to save the landscape?")
        builder.setMessage(ResourceStrings.translate("Keep the landscape even if YoWindow is uninstalled."))

        builder.setTitle(title)
        builder.setNegativeButton(ResourceStrings.translate("Skip"), null)
        builder.setPositiveButton(ResourceStrings.translate("Save") + "...")
            { di, which -> onSaveLandscapeClicked(di, which) }

        val dialog: Dialog = builder.create()
        dialog.show()
    }
}
