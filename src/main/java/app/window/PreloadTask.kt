/*
 * Runs two subtasks as one composite: a landscape load and a UI atlas load. The landscape id is
 * resolved from the selected location before either starts. On finish, a failure only reaches the
 * onError action; otherwise the atlas bitmap is registered with BitmapManager under UI_ATLAS_PATH.
 * doDispose removes that entry and disposes the landscape.
 */
package app.window

import bitmap.BitmapManager
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.LoadError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads what the window shows first: the selected location's landscape and the UI resources.
 * It finishes on the GL thread, where the UI atlas is built.
 */
class PreloadTask(window: AndroidWindow) : CompositeTask() {
    val landscape: Landscape
    private val uiResources: UiResources
    private var onError: ((LoadError) -> Unit)? = null

    init {
        val manager = YoModel.landscapeManager
        // The selected location gives a landscape id, which the manager then resolves.
        val landscapeId = manager.resolveLandscapeId(manager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId()))
        // An id the app doesn't know shows the default landscape; the trial check reports it.
        landscape = Landscape(if (LandscapeInfoCollection.getOrNull(landscapeId) != null) landscapeId else LandscapeInfoCollection.defaultId())
        // The landscape loads synchronously inside the subtask, which reports done right after.
        add(object : Task() {
            override fun doStart() {
                landscape.load()
                done()
            }
        })
        val atlasTask = TextureAtlasLoadTask(window.renderer, UI_ATLAS_PATH, 1)
        // The atlas is drawn at the window's UI scale, which for Android is the screen density.
        atlasTask.scale = window.windowSettings().uiScale()
        uiResources = UiResources(atlasTask)
        add(atlasTask)
    }

    fun uiResources() = uiResources

    fun setOnError(action: (LoadError) -> Unit) {
        onError = action
    }

    override fun doFinish(e: TaskEvent) {
        val failure = error
        // A failed preload registers nothing and leaves onError, if set, to report it.
        if (failure != null) {
            onError?.invoke(LoadError(failure))
            return
        }
        // If the atlas, its texture or its bitmap is missing, nothing is added.
        uiResources.uiAtlas()?.texture?.bitmap?.let { BitmapManager.add(UI_ATLAS_PATH, it) }
    }

    override fun doDispose() {
        // Removed under the same path it was added with; removing when never added changes
        // nothing.
        BitmapManager.remove(UI_ATLAS_PATH)
        landscape.dispose()
        super.doDispose()
    }

    companion object {
        const val UI_ATLAS_PATH = "ui/ui_atlas"
    }
}

class UiResources(private val atlasTask: TextureAtlasLoadTask) {
    /**
     * Null until the atlas task has loaded.
     */
    fun uiAtlas(): TextureAtlas? = atlasTask.textureAtlas
}

/**
 * The landscape a window shows. Loading finds its info and reads its manifest.
 */
class Landscape(val id: String) {
    private var info: LandscapeInfo? = null
    private var initialised = false
    var isDisposed = false
        private set

    fun info() = info
    fun isInitialised() = initialised

    fun load() {
        // An unknown id leaves info null; the landscape still counts as initialised, and
        // loadManifest's result is not checked.
        info = LandscapeInfoCollection.getOrNull(id)?.also { it.loadManifest() }
        initialised = true
    }

    fun dispose() {
        // Dispose drops the info, but isInitialised stays true.
        isDisposed = true
        info = null
    }

    override fun toString() = "Landscape($id)"
}
