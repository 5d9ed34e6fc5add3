/*
 * Decodes the shipped landscape list into per-landscape records and keeps them in a map keyed by
 * id. Each record reads its trial counter, trial timestamp and rewarded flag from preferences
 * under keys built from its id when it is created. It writes them back only when apply() is
 * called. A manifest bundled with an entry becomes readable only after loadManifest() copies it
 * in, so callers check hasManifest or the result of loadManifest() before reading manifest.
 */
package yo.lib.mp.model.landscape

import appcontext.AppContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import time.MpTime
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

@Serializable
class LandscapeManifest(val name: String, val surpriseMenuUi: LandscapeSurpriseMenuUi? = null)

/**
 * One entry of the shipped landscape list, assets/landscapes.json.
 */
@Serializable
private class LandscapeEntry(
    val id: String,
    val premium: Boolean = false,
    val native: Boolean = false,
    val manifest: LandscapeManifest? = null,
)

/**
 * A landscape and its trial state. The trial fields are saved by apply().
 */
class LandscapeInfo internal constructor(val id: String, private val premium: Boolean, private val native: Boolean, private val availableManifest: LandscapeManifest?) {
    /**
     * Re-fetched on every access; the field initialisers below and apply() all go through it.
     */
    private val prefs get() = AppContext.getInstance().getPreferences()
    /**
     * A landscape whose trial state was never saved starts with TRIAL_DAYS, that is 3.
     */
    var trialDaysCounter: Int = prefs.getInt("landscape.$id.trialDaysCounter", TRIAL_DAYS)
    var trialTimestamp: Long = prefs.getLong("landscape.$id.trialTimestamp", MpTime.UNSET)
    var isRewardedTrial: Boolean = prefs.getBoolean("landscape.$id.isRewardedTrial", false)
    private var loadedManifest: LandscapeManifest? = null

    val hasManifest: Boolean
        get() = loadedManifest != null

    /**
     * Throws IllegalStateException until loadManifest() has copied in a non-null manifest.
     */
    val manifest: LandscapeManifest
        get() = checkNotNull(loadedManifest) { "No manifest for $id" }

    fun isPremium(): Boolean = premium

    fun isNative(): Boolean = native

    /**
     * Loads the manifest; false when the landscape has none.
     */
    fun loadManifest(): Boolean {
        loadedManifest = availableManifest
        return hasManifest
    }

    fun apply() {
        prefs.edit()
            .putInt("landscape.$id.trialDaysCounter", trialDaysCounter)
            .putLong("landscape.$id.trialTimestamp", trialTimestamp)
            .putBoolean("landscape.$id.isRewardedTrial", isRewardedTrial)
            .apply()
    }

    override fun toString(): String = "LandscapeInfo($id)"

    companion object {
        const val TRIAL_DAYS = 3

        fun isContentUrl(id: String): Boolean = id.startsWith("content://")

        fun isLocal(id: String): Boolean = id.startsWith("file://")
    }
}

/**
 * The landscapes the app knows, read from assets/landscapes.json when the app starts.
 */
object LandscapeInfoCollection {
    private var items = LinkedHashMap<String, LandscapeInfo>()

    fun load() {
        val text = AppContext.getInstance().getContext().assets.open("landscapes.json").bufferedReader().use { it.readText() }
        // Each load builds a fresh map, dropping ids from an earlier load. A repeated id keeps its
        // first position but takes the later entry's values.
        items = LinkedHashMap()
        for (entry in Json.decodeFromString<List<LandscapeEntry>>(text)) {
            items[entry.id] = LandscapeInfo(entry.id, entry.premium, entry.native, entry.manifest)
        }
    }

    fun getOrNull(id: String): LandscapeInfo? = items[id]

    /** The first free landscape. */
    fun defaultId(): String = items.values.first { !it.isPremium() }.id

    /**
     * Throws NoSuchElementException when nothing is loaded, as defaultId() does when every entry
     * is premium.
     */
    fun randomId(): String = items.keys.random()
}
