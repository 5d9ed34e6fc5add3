/*
 * Launches UnlockActivity with the asking screen's code in the source extra, which that activity
 * logs.
 */
package unlock

import android.app.Activity
import android.content.Intent

object UnlockNavigator {
    /**
     * Opens the unlock screen; source tells which screen asked. A negative requestCode asks no
     * result.
     */
    fun openUnlock(activity: Activity, source: Int, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, UnlockActivity::class.java).putExtra("source", source), requestCode)
    }

    // TV has no card of its own to name as the source
    fun openTvUnlock(activity: Activity) = openUnlock(activity, 0, -1)
}
