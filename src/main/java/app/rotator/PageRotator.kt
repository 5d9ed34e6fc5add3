/*
 * start posts a rotate on the main looper after the interval. Each rotate turns one page and calls
 * start again, so the chain runs until the window is disposed. Each call to start begins its own
 * chain.
 */
package app.rotator

import android.os.Handler
import android.os.Looper
import app.window.AndroidWindow

/**
 * Turns the landscape panel's pages, one every [INTERVAL_MS], while the window lives.
 */
class PageRotator(private val window: AndroidWindow) {
    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        handler.postDelayed({ rotate() }, INTERVAL_MS)
    }

    private fun rotate() {
        // A disposed window ends the chain; nothing further is posted.
        if (window.isDisposed()) return
        window.getGlView().controller().landscapePanel().nextPage()
        start()
    }

    companion object {
        const val INTERVAL_MS = 10_000L
    }
}
