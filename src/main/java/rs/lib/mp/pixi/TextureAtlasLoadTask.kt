/*
 * Loads a texture atlas from two resources, an image and a binary structure, found either from a
 * base path or from two resource locators. doInit builds an inner composite holding a texture load
 * and a structure load, and adds it to this task. When that inner task finishes without being
 * cancelled or failing, a GL task is added and the atlas is built on the renderer's GL thread.
 * getAtlasAsync may build the atlas first on the caller's thread; both routes lock this task, so
 * the atlas is created once.
 */
package rs.lib.mp.pixi

import bitmap.BitmapLoadParams
import resource.PathLocator
import resource.ResourceLocator
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.GlTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.fb.MpFbStructureLoadTask
import rs.lib.mp.fb.MpFbStructureLoader
import rs.lib.mp.fb.MpFbTextureAtlas

open class TextureAtlasLoadTask : CompositeTask {
    var path: String? = null
        set(value) {
            field = value
            this.name = "TextureAtlasLoadTask, path=$value"
        }

    private var pngPath: String? = null
    private var sharedTexture: Texture? = null
    private var loadParams: BitmapLoadParams? = null
    private lateinit var mainTask: CompositeTask
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: MpFbStructureLoadTask
    /**
     * One instance, registered on mainTask in doInit, reacts when both loads have finished.
     */
    private val finishListener: Task.Listener = FinishListener()

    /**
     * renderer being used
     */
    private var renderer: Renderer

    /**
     * resource locator to load texture, used when [path] is not set
     */
    private var pngLocator: ResourceLocator? = null

    /**
     * resource locator to load atlas structure, used when [path] is not set
     */
    private var binLocator: ResourceLocator? = null

    /**
     * load priority
     */
    private var priority = 1

    /**
     * desired texture variant index, -1 selects the original
     */
    var variantIndex: Int = -1

    /**
     * scale
     */
    var scale: Float = 1f

    /**
     * max texture size, -1 for no limit
     */
    var maxSize = -1

    /**
     * image file extension
     */
    private var extension: String = "png"


    /**
     * Locator form: path stays null, so doInit takes the locator branch and requires binLocator
     * too.
     */
    constructor(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int) {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.priority = priority
    }

    /**
     * Path form: path is a base name without extension, and doInit appends ".png" and ".bin" to
     * it.
     */
    constructor(renderer: Renderer, path: String, priority: Int) {
        this.renderer = renderer
        this.name = "TextureAtlasLoadTask, path=$path"
        this.priority = priority
        this.path = path
    }

    var textureAtlas: TextureAtlas? = null
        private set

    /**
     * Creates the atlas from the loaded texture and the given structure.
     */
    private fun createAtlas(structure: MpFbTextureAtlas): TextureAtlas {
        // Needs a loaded textureTask. The texture is tagged with this task's variant, scale and
        // path, while the atlas gets its variant index from loadParams, or 0 when loadParams is
        // null.
        val texture = textureTask.texture
        texture.variantIndex = variantIndex
        texture.scale = scale
        texture.path = this.path
        return newAtlas(
            texture,
            structure,
            loadParams?.variantIndex ?: 0
        )
    }

    /**
     * Overridable factory, so subclasses can return a TextureAtlas subtype.
     */
    protected open fun newAtlas(texture: Texture, structure: MpFbTextureAtlas, variantIndex: Int): TextureAtlas {
        return TextureAtlas(texture, structure, variantIndex)
    }

    interface Callback {
        fun onComplete(atlas: TextureAtlas?)
    }

    /**
     * Answers at once on the calling thread and never waits, so the callback gets null while
     * either load has not succeeded. It reads binLoadTask, so doInit must already have created the
     * loads.
     */
    private fun deliverResult(callback: Callback) {
        if (isSuccess()) {
            callback.onComplete(this.textureAtlas)
            return
        }

        if (!binLoadTask.isSuccess()) {
            callback.onComplete(null)
            return
        }

        if (!textureTask.isSuccess()) {
            callback.onComplete(null)
            return
        }

        // Both subtasks succeeded but this task has not finished yet, so the atlas is built here,
        // on the caller's thread, unless the GL step has built it already.
        synchronized(this) { this.textureAtlas = textureAtlas ?: createAtlas(binLoadTask.structure as MpFbTextureAtlas) }
        remove(binLoadTask)
        callback.onComplete(textureAtlas)
    }

    fun getAtlasAsync(callback: Callback) {
        deliverResult(callback)
    }

    /**
     * Throws until the GL step or getAtlasAsync has built the atlas.
     */
    fun requireAtlas(): TextureAtlas {
        return this.textureAtlas ?: throw IllegalStateException("Required value was null.")
    }

    private inner class FinishListener : Task.Listener {
        override fun onFinish(e: TaskEvent) {
            // A cancelled or failed inner task adds no GL task, so no atlas is built, and an error
            // is only logged.
            if (this@TextureAtlasLoadTask.mainTask.isCancelled) {
                return
            }
            if (this@TextureAtlasLoadTask.mainTask.error != null) {
                val path = this@TextureAtlasLoadTask.path
                log("TextureAtlasLoadTask error=" + mainTask.error + ", path=" + path)
                return
            }
            val glTask = GlTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            // The GL task is added before posting, so this composite stays unfinished until the GL
            // thread calls done.
            this@TextureAtlasLoadTask.add(glTask)
            renderer.glThread.post {
                runGlTask(
                    glTask
                )
            }
        }

        private fun runGlTask(task: GlTask) {
            // Checked again on the GL thread, because the task can be cancelled or disposed
            // between posting and running.
            if (this@TextureAtlasLoadTask.isCancelled) {
                return
            }
            if (this@TextureAtlasLoadTask.isDisposed()) {
                return
            }
            val structure = binLoadTask.structure as MpFbTextureAtlas
            // An atlas that getAtlasAsync built meanwhile is kept.
            synchronized(this@TextureAtlasLoadTask) { textureAtlas = textureAtlas ?: createAtlas(structure) }
            task.done()
        }
    }

    override fun doDispose() {
        // The atlas is disposed only after a successful load, but the texture is disposed in every
        // case where doInit added the loads.
        if (this.isSuccess()) {
            this.textureAtlas?.dispose()
        }
        // If doInit returned early, or the path branch made no image path, textureTask was never
        // assigned and the method stops here.
        if (!::textureTask.isInitialized) {
            return
        }

        val task = textureTask

        if (!task.isFinished) {
            task.cancel()
        }

        // The texture is disposed even when its load was only just cancelled.
        task.texture.dispose()

        if (!binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            log("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.name)
        }
    }

    override fun doInit() {
        val pngLocator: ResourceLocator? = this.pngLocator

        this.pngPath = null
        var path: String? = this.path
        // With neither a path nor a locator, no subtasks are added.
        if (path == null && pngLocator == null) {
            return
        }

        // A disposed renderer cancels the task before any subtask is made.
        if (this.renderer.isDisposed()) {
            cancel()
            return
        }

        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"

        val variantIndex: Int = this.variantIndex
        // Inserts the variant's directory after the first path segment. With variant name V,
        // "ui/atlas" becomes "ui/V/atlas" and "atlas" becomes "V/atlas". A variant needs the path
        // form, so the locator form throws here.
        if (variantIndex != -1) {
            var prefix: String? = null
            if (path == null) throw IllegalStateException("Required value was null.")
            val i: Int = path.indexOf("/")
            if (i != -1) {
                prefix = path.substring(0, i)
                path = path.substring(i + 1)
            }
            path = TextureVariants.names.get(variantIndex) + "/" + path
            if (prefix != null) {
                path = prefix + "/" + path
            }
        }
        if (path != null) {
            // pngPath is set only for the "png" extension; otherwise this branch adds no texture
            // task.
            if ("png" == extension) {
                pngPath = "$path.png"
            }
            pngPath?.let {
                // Priority, maxSize, smoothing and the other settings are read only here, so they
                // must be set before the task initializes.
                val textureTask = BitmapTextureLoadTasks.create(renderer, PathLocator(it))
                textureTask.priority = priority
                textureTask.maxSize = maxSize
                textureTask.sharedTexture = sharedTexture
                textureTask.loadParams = loadParams
                textureTask.smoothing = smoothing
                this.textureTask = textureTask
                mainTask.add(textureTask)
            }
            val binPath = "$path.bin"
            val binLoadTask = MpFbStructureLoader.load(PathLocator(binPath), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (pngLocator != null) {
            this.name = "TextureAtlasLoadTask, pngResourceId=" + pngLocator
            val textureTask = BitmapTextureLoadTasks.create(this.renderer, pngLocator)
            textureTask.priority = this.priority
            textureTask.maxSize = this.maxSize
            textureTask.sharedTexture = this.sharedTexture
            textureTask.loadParams = this.loadParams
            textureTask.smoothing = this.smoothing
            this.textureTask = textureTask
            mainTask.add(textureTask)
            val binLoadTask = MpFbStructureLoader.load(
                this.binLocator ?: throw IllegalStateException("Required value was null."),
                "FbTextureAtlas"
            )
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }

        // The listener is attached before mainTask joins this task, so its finish is not missed.
        mainTask.onFinishCallback = finishListener
        this.add(mainTask)
    }

    /**
     * Smoothing flag, copied to the texture task in doInit.
     */
    var smoothing = false
}
