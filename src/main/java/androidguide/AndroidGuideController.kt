/*
 * show records the request as the active one and looks up the landscape's info. It builds the
 * dialog's title from the manifest and a trial message for premium landscapes. The dialog is
 * handed to the window's presenter host. Closing it clears the active request. With openEditor
 * set, the editor is opened by work posted to the window's GL task queue.
 */
package androidguide

import androidx.appcompat.app.AlertDialog
import app.window.AndroidWindow
import guide.GuideController
import i18n.ResourceStrings
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Shows the landscape guide over the window: the landscape's name and, for a premium one, its
 * trial days. A request with openEditor opens the landscape editor too.
 */
class AndroidGuideController(private val window: AndroidWindow) : GuideController() {
    fun show(request: GuideRequest) {
        active = request
        val info = LandscapeInfoCollection.getOrNull(request.landscapeId)
        // The manifest is loaded on demand; an unknown id, or a manifest that fails to load, shows
        // the id itself as the title.
        val name = if (info != null && (info.hasManifest || info.loadManifest())) info.manifest.name else request.landscapeId
        // An unknown or free landscape gets no message, only a title; a counter of 3 gives "Trial:
        // 3 days left", and 0 gives the trial-over text.
        val message = when {
            info == null || !info.isPremium() -> null
            info.trialDaysCounter > 0 -> ResourceStrings.format("Trial: {0} days left", info.trialDaysCounter)
            else -> ResourceStrings.translate("The trial is over")
        }
        window.presenterHost().present { context ->
            val dialog = AlertDialog.Builder(context).setTitle(name).setMessage(message)
                .setPositiveButton(ResourceStrings.translate("OK"), null).create()
            // The identity check keeps a dialog closing late from clearing a newer request shown
            // since.
            dialog.setOnDismissListener { if (active === request) active = null }
            dialog
        }
        if (request.openEditor) {
            // The GL view's controller is reached through the window's GL task queue, not directly
            // from here.
            window.glTaskQueue().post { window.getGlView().controller().landscapeView().editor().open() }
        }
    }
}

class GuideRequest(val controller: AndroidGuideController, val landscapeId: String) {
    /**
     * Off unless the caller sets it before show.
     */
    var openEditor = false
}
