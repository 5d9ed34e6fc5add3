/*
 * Removes a fragment by tag when one is found, with a commit that runs later; an unknown tag does
 * nothing.
 */
package fragmentutil

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    fun removeByTag(fm: FragmentManager, tag: String) {
        val fragment = fm.findFragmentByTag(tag) ?: return
        fm.beginTransaction().remove(fragment).commit()
    }
}
