/*
 * Plain data for one surprise menu row; emoji can be set after creation.
 */
package ui

import android.graphics.drawable.Drawable

/**
 * A row of the surprise menu: its label, with an icon or an emoji in front.
 */
class SurpriseMenuItem(val id: String, val icon: Drawable?, val label: String) {
    var emoji: String? = null
}
