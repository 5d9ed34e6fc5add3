/*
 * Gives the Android window's UI scale as the screen density, so on a 320 dpi screen (density 2.0)
 * the UI atlas loads at scale 2.
 */
package app.window

import base.WindowSettings

/**
 * The Android window's settings: its UI is drawn at the screen's density.
 */
class WindowSettingsImpl(private val window: AndroidWindow) : WindowSettings() {
    override fun uiScale(): Float = window.getAppContext().resources.displayMetrics.density
}
