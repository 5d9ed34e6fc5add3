/*
 * share reports progress, then posts the copy to the main thread. The cover is copied from the
 * assets into the cache. A failed copy goes to onError; a successful one goes to onIntentReady as
 * a send intent. Nothing runs once the controller is disposed.
 */
package cardview

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import cardmodel.LandscapeCoverState
import platform.AppThreads
import java.io.File

/**
 * Shares a landscape's cover: the image is copied from the app's assets to its cache and handed
 * to a send intent through the app's file provider, with the landscape's name as the text.
 */
class CoverShareController(private val activity: Activity) {
    var onError: (String?) -> Unit = {}
    var onProgress: (Boolean) -> Unit = {}
    var onIntentReady: (Intent) -> Unit = {}
    private var disposed = false

    fun share(state: LandscapeCoverState) {
        onProgress(true)
        // Posting lets onProgress(true) take effect first; work still queued at dispose is
        // dropped.
        AppThreads.mainThread().post {
            if (disposed) return@post
            // For "landscape/village", the asset covers/village.png is copied to share/village.png
            // in the cache.
            val file = File(activity.cacheDir, "share/${state.shortId}.png")
            // A missing asset or a write failure becomes the failure passed to onError, whose
            // message may be null.
            val copied = runCatching {
                file.parentFile!!.mkdirs()
                activity.assets.open("covers/${state.shortId}.png").use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            // Progress ends before either outcome is reported.
            onProgress(false)
            copied.onFailure { onError(it.message) }.onSuccess {
                onIntentReady(Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "yo.app.share", file))
                    .putExtra(Intent.EXTRA_TEXT, state.info?.let { it.manifest.name })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
    }

    fun dispose() {
        disposed = true
    }
}
