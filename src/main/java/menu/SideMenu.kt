/*
 * Fills a drawer view with four text entries that forward to the window, and registers a back
 * handler that hides the drawer while it is visible. setDrawer must come before start, and dispose
 * undoes both steps.
 */
package menu

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.window.AndroidWindow
import base.ImageSourceKind.ImageSource
import i18n.ResourceStrings

/**
 * The window's side menu. Its entries go into the drawer; back closes an open drawer.
 */
class SideMenu(private val window: AndroidWindow) {
    private var drawer: ViewGroup? = null
    /**
     * Held in a field so that dispose removes the same object that start added.
     */
    private val closeOnBack = { closeDrawer() }

    fun setDrawer(view: ViewGroup) {
        drawer = view
    }

    fun start() {
        // Without a drawer, start adds no entries and no back handler.
        val drawer = drawer ?: return
        addItem(drawer, "Edit landscape") { window.onToggleEditRequested() }
        addItem(drawer, "Save landscape") { window.showSaveLandscapeDialog() }
        addItem(drawer, "Photo from camera") { window.onImageSourceChosen(ImageSource.Camera) }
        addItem(drawer, "Photo from gallery") { window.onImageSourceChosen(ImageSource.Gallery) }
        window.backHandler().add(closeOnBack)
    }

    private fun addItem(drawer: ViewGroup, label: String, action: () -> Unit) {
        val item = TextView(drawer.context)
        item.text = ResourceStrings.translate(label)
        // Padding is in pixels.
        item.setPadding(32, 24, 32, 24)
        item.setOnClickListener {
            // The drawer hides before the action runs.
            drawer.visibility = View.GONE
            action()
        }
        drawer.addView(item)
    }

    private fun closeDrawer(): Boolean {
        val drawer = drawer
        // Returns false, so back is not used up, when the drawer is absent or not visible.
        if (drawer == null || drawer.visibility != View.VISIBLE) return false
        drawer.visibility = View.GONE
        return true
    }

    fun dispose() {
        // Removes the entries, so a later start on another drawer begins empty.
        drawer?.removeAllViews()
        window.backHandler().remove(closeOnBack)
        drawer = null
    }
}
