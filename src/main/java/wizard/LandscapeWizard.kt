/*
 * Builds a wizard page in code inside the host view group and reports through onFinish how it
 * ended. start resolves the selected location's landscape and shows a page with a title and Save
 * and Cancel buttons. Each button removes the page before dispatching its Result, so listeners
 * already see the host without the page. The only step is SAVE_LANDSCAPE, and start builds the
 * same page for any step.
 */
package wizard

import android.graphics.Color
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.ResourceStrings
import kotlinx.serialization.json.Json
import rs.core.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File

enum class WizardStep { SAVE_LANDSCAPE }

/**
 * Walks the user through a landscape task in the host view, one page per step. Saving writes the
 * selected location's landscape (its manifest and cover) to a folder named after it in the shared
 * Documents folder, which an uninstall keeps.
 */
class LandscapeWizard(private val fragment: Fragment, private val host: ViewGroup) {
    val onFinish = Signal<Result>()

    class Result(private val status: Int) {
        fun status() = status

        companion object {
            const val SAVED = 0
            const val CANCELLED = 1
        }
    }

    fun start(step: WizardStep) {
        val context = fragment.requireContext()
        val manager = YoModel.landscapeManager
        // Resolved as the card resolves it: a location with no saved landscape gets the
        // collection's default id.
        val landscapeId = manager.resolveLandscapeId(manager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId()))
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(Color.WHITE)
        val title = TextView(context)
        title.text = ResourceStrings.format("{0}: {1}", step, landscapeId)
        page.addView(title)
        addButton(page, "Save") {
            // The part after the last slash, for example "a/b/c" gives "c"; an id with no slash is
            // kept whole.
            val shortId = landscapeId.substringAfterLast('/')
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), shortId)
            dir.mkdirs()
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            // The manifest is written only when the info exists and its manifest is present or
            // loads; otherwise the folder gets at most the cover.
            if (info != null && (info.hasManifest || info.loadManifest())) File(dir, "manifest.json").writeText(Json.encodeToString(info.manifest))
            // A missing cover asset becomes null, and no cover.png is written.
            runCatching { context.assets.open("covers/$shortId.png") }.getOrNull()?.use { cover ->
                File(dir, "cover.png").outputStream().use { cover.copyTo(it) }
            }
            finish(page, Result.SAVED)
        }
        addButton(page, "Cancel") { finish(page, Result.CANCELLED) }
        host.addView(page)
    }

    private fun addButton(page: ViewGroup, label: String, action: () -> Unit) {
        val button = Button(page.context)
        button.text = ResourceStrings.translate(label)
        button.setOnClickListener { action() }
        page.addView(button)
    }

    private fun finish(page: View, status: Int) {
        host.removeView(page)
        onFinish.dispatch(Result(status))
    }
}
