/*
 * Launcher activity that hosts MainFragment under a tag and passes intents and back presses to the
 * fragment's window. onCreate clears the host's terminating flag, and onDestroy sets it to
 * isFinishing, so a destroy caused by a configuration change does not mark it. The fragment is
 * added only on first creation; after recreation the fragment manager restores it, and
 * mainFragment finds it by the same tag.
 */
package yo.activity

import activity.MainFragment
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import host.Host
import yo.app.R

/**
 * The launcher activity: hosts MainFragment, with a drawer for the side menu that the menu button
 * opens and closes.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Host.setTerminating(false)
        setContentView(R.layout.main_activity)
        val drawer = drawerView()
        findViewById<View>(R.id.main_menu_button).setOnClickListener {
            // Each tap switches the drawer between VISIBLE and GONE.
            drawer.visibility = if (drawer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_content, MainFragment(), FRAGMENT_TAG).commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls return the new intent.
        setIntent(intent)
        mainFragment().window.onIntentReceived(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // true: the window handled back itself; otherwise the activity is left.
        mainFragment().window.checkCanLeave { handled -> if (!handled) finish() }
    }

    override fun onDestroy() {
        Host.setTerminating(isFinishing)
        super.onDestroy()
    }

    fun drawerView(): ViewGroup = findViewById(R.id.main_drawer)

    private fun mainFragment() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as MainFragment

    companion object {
        private const val FRAGMENT_TAG = "main"
    }
}
