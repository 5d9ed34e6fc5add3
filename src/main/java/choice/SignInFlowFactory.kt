/*
 * Builds a send intent for a landscape file and finishes at once. Callers read resultIntent once
 * onFinishSignal fires; the factory only constructs the task.
 */
package choice

import android.content.Intent
import android.net.Uri
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Shares a landscape the user holds as a file or content: the share intent carries its Uri.
 */
class ShareLandscapeTask(private val info: LandscapeInfo) : Task() {
    val onFinishSignal = Signal<Unit>()
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        // The landscape id is parsed as the stream Uri, and the receiving app is granted read
        // access to it.
        resultIntent = Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(info.id))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // resultIntent is set before done() is called, so it is ready when the finish signal
        // fires.
        done()
    }

    override fun doFinish(e: TaskEvent) {
        onFinishSignal.dispatch(Unit)
    }
}

object SignInFlowFactory {
    fun createShareTask(info: LandscapeInfo): ShareLandscapeTask = ShareLandscapeTask(info)
}
