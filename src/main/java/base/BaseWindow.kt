/*
 * create builds the renderer, the settings, the guide, the started banner and the popup ad. It
 * then calls onCreateWindow, which must set the preload task and the presenter host. The preload's
 * finish is moved to the main thread, where onPreloaded builds the GL view and the weather and
 * sets initialized. The started and resumed flags record calls made before that point, so
 * onPreloaded can replay them. dispose only releases what create built, and a window disposed
 * during the preload builds nothing more.
 */
package base

import activity.ResettableState
import app.window.PreloadTask
import guide.GuideController
import platform.AppThreads
import platform.ThreadController
import rs.core.event.EventSource
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import sound.SoundPlayer
import view.GlView
import yo.app.PresenterHost
import yo.app.view.ads.SplashAdController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.adsAllowed

/**
 * The window core. Owns the renderer (its GL thread is the window's GL task queue), the GL view,
 * the weather and the window's controllers, and calls the window's hooks along its life: create
 * (then the preload task runs), landscape loaded, start, resume, stop, dispose. Start and resume
 * that come before the landscape has loaded take effect once it has.
 */
abstract class BaseWindow(val clientItem: String) {
    enum class Mode { NORMAL, EDIT_LANDSCAPE }

    /**
     * Never set here; reading it before a subclass sets it throws.
     */
    lateinit var resettableState: ResettableState
    val startEvent = EventSource()
    var glTexture: Texture? = null
    lateinit var renderer: Renderer
        private set
    private lateinit var presenterHost: PresenterHost
    private lateinit var settings: WindowSettings
    private lateinit var guide: GuideController
    private var banner: BannerController? = null
    private var nativePopupAd: NativePopupAdController? = null
    private var preloadTask: PreloadTask? = null
    private var glView: GlView? = null
    private var weather: WindowWeather? = null
    private var audio: SoundPlayer? = null
    /**
     * Lazy, so the presenter host must be set before the first splashAdController call.
     */
    private val splashAd by lazy { SplashAdController(presenterHost) }
    private val backHandler = BackHandler()
    /**
     * created, initialized and disposed only ever turn true; resumed follows resume and stop.
     */
    private var created = false
    private var initialized = false
    private var started = false
    private var resumed = false
    private var disposed = false

    protected abstract fun onCreateWindow()
    protected abstract fun onLoadLandscape()
    abstract fun notifyLandscapeTrial()
    protected abstract fun onWindowStart()
    protected abstract fun onResumeCheck()
    protected abstract fun onResumeGl()
    protected abstract fun onStopGl()
    protected abstract fun createAdBanner(): BannerController
    protected abstract fun createGuideController(): GuideController
    protected abstract fun createNativePopupAd(): NativePopupAdController?
    protected abstract fun createWindowSettings(): WindowSettings
    abstract fun onImageSourceChosen(imageSource: ImageSourceKind.ImageSource)
    abstract fun clearPendingWindow()
    abstract fun isPortrait(): Boolean
    abstract fun onEmptyHook()

    fun create() {
        created = true
        renderer = Renderer()
        settings = createWindowSettings()
        guide = createGuideController()
        // The banner starts at creation, before the preload finishes.
        banner = createAdBanner().also { it.start() }
        nativePopupAd = createNativePopupAd()
        onCreateWindow()
        // onCreateWindow must have called setPreloadTask, or this throws IllegalStateException.
        val task = checkNotNull(preloadTask)
        // The preload finishes on the GL thread; the window goes on on the main thread.
        task.onFinishCallback = Task.Listener { AppThreads.mainThread().post { onPreloaded() } }
        // Started after its callback is set, so the finish can't be missed.
        task.start()
    }

    private fun onPreloaded() {
        // A window disposed during the preload builds no GL view or weather.
        if (disposed) return
        glView = GlView(windowType())
        // The weather follows the location selected when the preload finishes.
        weather = WindowWeather(YoModel.locationManager.selectedId())
        initialized = true
        onLoadLandscape()
        notifyLandscapeTrial()
        // Replays deferred calls: a start and a resume during the preload run onWindowStart and
        // then resumeGl here.
        if (started) onWindowStart()
        if (resumed) resumeGl()
    }

    /** Starts the window once; later calls do nothing. */
    fun start() {
        // stop never clears started, so a stop and start cycle calls onWindowStart only the first
        // time.
        if (started) return
        started = true
        if (initialized) onWindowStart()
    }

    fun resume() {
        // Unlike start, every resume after initialization runs resumeGl again.
        resumed = true
        if (initialized) resumeGl()
    }

    private fun resumeGl() {
        // The check runs before the GL side resumes.
        onResumeCheck()
        onResumeGl()
    }

    fun stop() {
        resumed = false
        // Before initialization a stop only clears the flag.
        if (initialized) onStopGl()
    }

    open fun dispose() {
        disposed = true
        // A window disposed before create only sets the flag.
        if (!created) return
        preloadTask?.dispose()
        banner?.dispose()
        // The presenter host must have been set by now, or the lateinit read throws.
        presenterHost.dispose()
        renderer.dispose()
    }

    fun isCreated() = created
    fun isInitialized() = initialized
    fun isResumed() = resumed
    fun isDisposed() = disposed

    /** 1: the app's window, 2: a wallpaper. */
    fun windowType(): Int = if (clientItem == "wallpaper") 2 else 1

    fun glTaskQueue(): ThreadController = renderer.glThread
    fun setPresenterHost(host: PresenterHost) {
        presenterHost = host
    }

    fun presenterHost() = presenterHost
    fun windowSettings() = settings
    fun guideController() = guide
    fun splashAdController() = splashAd
    fun backHandler() = backHandler

    fun setPreloadTask(task: PreloadTask) {
        preloadTask = task
    }

    fun currentLocationTask() = preloadTask
    /**
     * Both throw until onPreloaded has run, and so do currentMode and landscapeEditor.
     */
    fun baseGlView(): GlView = checkNotNull(glView)
    fun baseWeather(): WindowWeather = checkNotNull(weather)
    fun baseNativePopupAd() = nativePopupAd

    fun setNativePopupAd(ad: NativePopupAdController?) {
        nativePopupAd = ad
    }

    fun currentMode(): Mode = if (baseGlView().controller().isEditMode()) Mode.EDIT_LANDSCAPE else Mode.NORMAL
    fun landscapeEditor() = baseGlView().controller().landscapeView().editor()
    /**
     * Built on first use; isAudioCreated checks without building one.
     */
    fun audioController(): SoundPlayer = audio ?: SoundPlayer().also { audio = it }
    fun isAudioCreated() = audio != null

    /** Ads are off for a paid licence and without consent to request them. */
    fun isAdSuppressed() = !adsAllowed()

    /** Only the app's own window shows splash ads. */
    fun isSplashSuppressed() = windowType() != 1

    companion object {
        /**
         * Shared by every window.
         */
        var logEnabled = false
    }
}

/**
 * Back actions, the latest first; one that handles back ends the search.
 */
class BackHandler {
    private val actions = ArrayList<() -> Boolean>()

    fun add(action: () -> Boolean) {
        actions.add(action)
    }

    fun remove(action: () -> Boolean) {
        actions.remove(action)
    }

    /**
     * With A added, then B: if B returns false and A true, the result is true and A has handled
     * back; none handling gives false. remove needs the same lambda instance that was added.
     */
    fun handleBack(): Boolean = actions.asReversed().any { it() }
}

/**
 * Settings a window gives its setup.
 */
abstract class WindowSettings {
    /** The scale the UI atlas is drawn at. */
    abstract fun uiScale(): Float
}

object ImageSourceKind {
    /** Where the photo for a new landscape comes from. */
    enum class ImageSource { Camera, Gallery }
}
