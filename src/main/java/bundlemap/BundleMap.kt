/*
 * getString casts; a non-string value throws ClassCastException, while a missing key gives null.
 */
package bundlemap

/**
 * Named values passed between screens, read-only.
 */
class BundleMap(private val map: Map<String, Any?>) {
    fun getString(key: String): String? = map[key] as String?

    fun toMap(): Map<String, Any?> = map
}
