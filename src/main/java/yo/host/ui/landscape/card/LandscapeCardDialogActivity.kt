/*
 * Hosts LandscapeCardFragment in the activity's content view and passes the landscape id and the
 * comment extras from the intent on as fragment arguments. On recreation onCreate returns early,
 * since the fragment manager restores the fragment. Back goes first to the card's doBackPressed;
 * the activity handles back itself only when that does not return true.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import landscape.card.LandscapeCardFragment
import ui.BaseCardFragment

/**
 * Shows the card of the landscape named in the intent (EXTRA_LANDSCAPE_ID). The extras
 * "scrollToComments" and "commentHex" go to the card too.
 */
class LandscapeCardDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val fragment = LandscapeCardFragment()
        fragment.arguments = bundleOf(
            EXTRA_LANDSCAPE_ID to intent.getStringExtra(EXTRA_LANDSCAPE_ID),
            "scrollToComments" to intent.getBooleanExtra("scrollToComments", false),
            "commentHex" to intent.getStringExtra("commentHex"),
        )
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as BaseCardFragment?
        if (fragment?.doBackPressed() != true) super.onBackPressed()
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
    }
}
