/*
 * Sends any click to the activity's onBackPressed, so up and back share one path.
 */
package navigation

import android.app.Activity
import android.view.View

/**
 * Up navigation: goes back, as the back key does.
 */
class NavigationClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
