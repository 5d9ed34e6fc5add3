// Stands in for the ad service's rewarded video: it loads at once and is watched to the end.
package adservice

import android.app.Activity
import android.os.Handler
import android.os.Looper

class RewardedVideoAd {
    private val handler = Handler(Looper.getMainLooper())
    private var paused = false
    private var destroyed = false
    private var onClosed: ((rewarded: Boolean) -> Unit)? = null

    fun load(callback: (loaded: Boolean) -> Unit) {
        handler.post { if (!destroyed) callback(true) }
    }

    fun show(activity: Activity, onClosed: (rewarded: Boolean) -> Unit) {
        this.onClosed = onClosed
        handler.post(::end)
    }

    // While paused the video does not end
    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        handler.post(::end)
    }

    fun destroy() {
        destroyed = true
        onClosed = null
    }

    private fun end() {
        if (paused || destroyed) return
        val callback = onClosed ?: return
        onClosed = null
        callback(true)
    }
}
