/*
 * Two small display helpers: one dims menu icons by enabled state, the other reads the card's
 * cover size.
 */
package display

import android.content.Context
import android.view.Menu
import yo.app.R

object MenuTint {
    /**
     * Dims the icons of disabled items.
     */
    fun tintMenu(menu: Menu) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // 97 of 255 is about 38% opacity; enabled items go back to full, so a re-enabled item
            // shows clearly again.
            item.icon?.alpha = if (item.isEnabled) 255 else 97
        }
    }
}

object ScreenDensity {
    /** The cover size of the card, in pixels. */
    fun getBaseCoverSize(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.landscape_card_cover_size)
}
