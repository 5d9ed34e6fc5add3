/*
 * Keeps location digests as a JSON list under one preferences key. The list is decoded lazily into
 * a map keyed by id and cached until flush. A digest changed through items(), for example by
 * discard, is stored only when flush runs.
 */
package location

import appcontext.AppContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A location's cached weather digest.
 */
@Serializable
class LocationDigest(val id: String, val name: String, var weather: String? = null) {
    /** Drops the cached weather; the next load fills it again. */
    fun discard() {
        weather = null
    }
}

/**
 * The store's map values hold the digest itself, so a change made through digest() is what flush
 * saves.
 */
class LocationInfo(private val digest: LocationDigest) {
    fun digest() = digest
}

/**
 * Each location's digest, kept in the app's settings as a JSON list. flush() writes the held
 * digests back and lets them go, so the next items() reads the settings again.
 */
object DigestStore {
    private const val KEY = "location_digests"
    private val prefs get() = AppContext.getInstance().getPreferences()
    /**
     * Null means the settings have not been read yet; flush sets it back to null.
     */
    private var items: Map<String, LocationInfo>? = null

    fun items(): Map<String, LocationInfo> = items ?: read().also { items = it }

    private fun read(): Map<String, LocationInfo> {
        // With no saved list, the map is empty.
        val text = prefs.getString(KEY, null) ?: return emptyMap()
        // associate keeps the last digest when two digests share an id.
        return Json.decodeFromString<List<LocationDigest>>(text).associate { it.id to LocationInfo(it) }
    }

    fun flush() {
        // Reads the settings first if nothing is held, so a flush before any items() rewrites the
        // same list.
        val digests = items().values.map { it.digest() }
        prefs.edit().putString(KEY, Json.encodeToString(digests)).apply()
        items = null
    }
}
