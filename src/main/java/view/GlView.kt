// Stands in for the GL renderer host: the landscape scene's controllers, its surface and render loop.
package view

import rs.core.event.EventSource

/**
 * The GL scene of a window. [mode] is the window type it renders for (2: a wallpaper).
 */
class GlView(private val mode: Int) {
    /**
     * One scene owns a single surface and render loop; MainController gets the same loop, so its
     * refreshes count on the loop this view pauses.
     */
    private val surface = GlSurface()
    private val loop = RenderLoop()
    private val controller = LandscapeController()
    private val mainController = MainController(loop)

    fun mode() = mode
    fun controller() = controller
    fun mainController() = mainController
    fun surfaceView() = surface
    fun renderLoop() = loop

    var isDisposed = false
        private set

    fun dispose() {
        // Only the loop is paused; the surface's own pause flag is left as it was.
        loop.setPaused(true)
        isDisposed = true
    }
}

class GlSurface {
    /**
     * Volatile, so a change made on one thread is seen by a render thread reading the flag.
     */
    @Volatile
    var isPaused = false
        private set

    fun onPause() {
        isPaused = true
    }

    fun onResume() {
        isPaused = false
    }
}

class RenderLoop {
    @Volatile
    private var paused = false

    /** Frames asked for since the scene changed. */
    @Volatile
    var requestedFrames = 0
        private set

    fun isPaused() = paused

    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * Each call adds one to requestedFrames; MainController.refresh is its caller here.
     */
    fun requestFrame() {
        requestedFrames++
    }
}

class MainController(private val loop: RenderLoop) {
    /** Draws the scene again, e.g. after the licence changed. */
    fun refresh() {
        loop.requestFrame()
    }
}

/**
 * The view is built with this controller, so its editor can turn edit mode off on back.
 */
class LandscapeController {
    private val view = LandscapeView(this)
    private val panel = LandscapePanel()

    @Volatile
    private var editMode = false

    fun setEditMode(value: Boolean) {
        editMode = value
    }

    fun isEditMode() = editMode
    fun landscapeView() = view
    fun landscapePanel() = panel
}

class LandscapeView(controller: LandscapeController) {
    private val editor = LandscapeEditor(controller)

    fun editor() = editor
}

class LandscapeEditor(private val controller: LandscapeController) {
    @Volatile
    private var open = false

    fun isOpen() = open

    fun open() {
        open = true
    }

    fun close() {
        open = false
    }

    /** Back in edit mode: closes the open editor, or else leaves edit mode; either handles it. */
    fun onBackAction(): Boolean {
        // Both branches return true. Back closes an open editor first, and a second back then
        // leaves edit mode.
        if (open) close() else controller.setEditMode(false)
        return true
    }
}

/**
 * The landscape panel: the user picks a landscape (opening its editor or not), or taps the alarm
 * button; its pages can be turned.
 */
class LandscapePanel {
    /**
     * A single listener: setting one replaces the previous one, and select with none set does
     * nothing.
     */
    private var onSelected: ((String, Boolean) -> Unit)? = null
    private val alarmClick = ClickEvent()

    @Volatile
    var page = 0
        private set

    fun setOnLandscapeSelected(listener: (String, Boolean) -> Unit) {
        onSelected = listener
    }

    fun onAlarmClick() = alarmClick

    fun select(landscapeId: String, openEditor: Boolean) {
        onSelected?.invoke(landscapeId, openEditor)
    }

    fun nextPage() {
        // Wraps around PAGE_COUNT: page 0 goes to 1, and page 1 goes to (1 + 1) % 2 = 0.
        page = (page + 1) % PAGE_COUNT
    }

    companion object {
        const val PAGE_COUNT = 2
    }
}

/**
 * Wraps an EventSource: subscribe adds an action, and click dispatches to every action added.
 */
class ClickEvent {
    private val source = EventSource()

    fun subscribe(action: () -> Unit) = source.add(action)

    fun click() = source.dispatch()
}
