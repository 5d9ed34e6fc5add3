/*
 * Tells whether an intent is the launcher's plain start of the app: the main action together with
 * the launcher category.
 */
package activity

import android.content.Intent

object IntentUtil {
    /** The user opened the app from the launcher. */
    fun isUserEntrance(intent: Intent): Boolean =
        intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
}
