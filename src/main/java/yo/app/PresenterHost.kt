/*
 * Keeps at most one dialog over a window: present dismisses the current one before creating and
 * showing the next with the window's activity, and dispose dismisses the dialog and forgets it.
 */
package yo.app

import android.app.Dialog
import android.content.Context
import app.window.AndroidWindow

/**
 * Presents dialogs over the window, one at a time, and closes the last one with the window.
 */
class PresenterHost(private val window: AndroidWindow) {
    private var dialog: Dialog? = null

    fun present(create: (Context) -> Dialog) {
        dialog?.dismiss()
        val dialog = create(window.getActivity())
        this.dialog = dialog
        dialog.show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
