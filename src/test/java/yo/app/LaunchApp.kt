/*
 * Both tests build an activity with Robolectric's setup(), which takes it through create, start
 * and resume, then pass it to show(). show() drains the main looper and prints the decor view's
 * tree depth-first, one line per visible view.
 */
package yo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.host.ui.landscape.card.LandscapeCardDialogActivity

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. Surefire's
 * default includes leave it out; run it with
 *   mvn -q test -Dtest=LaunchApp#main
 *   mvn -q test -Dtest=LaunchApp#card -Dlandscape=landscape/seaside
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun main() {
        val app = RuntimeEnvironment.getApplication()
        // Resolves the manifest's launcher activity; the !! throws if the package declares none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        show(Robolectric.buildActivity(activityClass, intent).setup().get())
    }

    @Test
    fun card() {
        // Without -Dlandscape the card opens landscape/village.
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID, System.getProperty("landscape", "landscape/village"))
        show(Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get())
    }

    private fun show(activity: Activity) {
        // Runs everything posted to the main thread so far, such as the stub services' Handler
        // callbacks, so the dump shows their results.
        shadowOf(Looper.getMainLooper()).idle()
        println("Launched ${activity.javaClass.name}")
        dump(activity.window.decorView, "")
    }

    private fun dump(v: View, indent: String) {
        // A hidden view is skipped together with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // Only ids with a nonzero top byte are looked up, because resource ids carry their package
        // there. Ids from View.generateViewId stay below 0x01000000 and print no name, and a
        // failed lookup prints none either.
        val id = if (v.id != View.NO_ID && v.id ushr 24 != 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}$id$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
