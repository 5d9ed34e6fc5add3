/*
 * Turns a landscape's cover state into observable values for the card's cover: the title text, the
 * decoded bitmap, and whether the cover or the info box shows. setCoverState must come first,
 * because load reads the stored state and fails while it is null. The load posts to the main
 * thread, reads the asset, then sets bitmap, visibilities, loading and loaded in that order, so
 * observers of loaded already find the bitmap set. onTitleClick toggles the cover only after a
 * successful load.
 */
package viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import appcontext.AppContext
import cardmodel.LandscapeCoverState
import platform.AppThreads
import rs.core.event.MutableValue

/**
 * The cover of a card: its image, read from assets/covers/<shortId>.png, and its title. The cover
 * shows once loaded; the info box takes its place when there is no cover. A tap on the title
 * folds the cover away and back.
 */
class CoverViewModel : ViewModel() {
    private val loading = MutableValue(false)
    private val loaded = MutableValue(false)
    private var state: LandscapeCoverState? = null
    val bitmap = MutableValue<Bitmap?>(null)
    val titleText = MutableValue<String?>(null)
    val coverVisible = MutableValue(false)
    val infoVisible = MutableValue(false)

    fun isLoading(): MutableValue<Boolean> = loading

    fun isLoaded(): MutableValue<Boolean> = loaded

    fun setCoverState(state: LandscapeCoverState) {
        this.state = state
        updateTitle(state)
        load()
    }

    /**
     * The landscape's name, or its short id without a manifest. It is told even when unchanged,
     * so a newly bound header shows it too.
     */
    fun updateTitle(state: LandscapeCoverState) {
        val info = state.info
        // With info and a manifest the title is the manifest's name; with no info, or info without
        // a manifest, the short id is used.
        val title = if (info != null && info.hasManifest) info.manifest.name else state.shortId
        if (titleText.getValue() == title) titleText.dispatch(title) else titleText.setValue(title)
    }

    /**
     * The image arrives later, on the main thread. A missing image ends the loading with
     * isLoaded told false.
     */
    fun load() {
        val shortId = checkNotNull(state).shortId
        loading.setValue(true)
        AppThreads.mainThread().post {
            // Any failure to open or read the asset becomes null, and so does data that
            // BitmapFactory cannot decode, so each of these ends as a missing image.
            val image = runCatching {
                AppContext.getInstance().getContext().assets.open("covers/$shortId.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            bitmap.setValue(image)
            coverVisible.setValue(image != null)
            infoVisible.setValue(image == null)
            loading.setValue(false)
            // loaded starts false, so the failure is dispatched rather than set, and its listeners
            // still hear it.
            if (image != null) loaded.setValue(true) else loaded.dispatch(false)
        }
    }

    fun onTitleClick() {
        // Each tap flips coverVisible; with no loaded image the tap does nothing.
        if (loaded.getValue()) coverVisible.setValue(!coverVisible.getValue())
    }
}
