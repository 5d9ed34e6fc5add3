/*
 * Starts its own GL thread as soon as it is constructed.
 */
package rs.lib.mp.pixi

import platform.ThreadController

/**
 * A plain stand-in for the GL renderer: a GL thread of its own that runs posted work.
 */
class Renderer {
    val glThread: ThreadController = ThreadController.startThread("gl")
    private var disposed = false

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        disposed = true
        // quitSafely lets messages already due run, then stops the thread.
        glThread.looper.quitSafely()
    }
}
