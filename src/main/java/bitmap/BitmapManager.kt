/*
 * Keeps bitmaps by name in insertion order.
 */
package bitmap

import android.graphics.Bitmap

/**
 * The bitmaps the app holds, by name, so that ones left over can be reported.
 */
object BitmapManager {
    private val items = LinkedHashMap<String, Bitmap>()

    fun add(name: String, bitmap: Bitmap) {
        // A second add under the same name replaces the first bitmap.
        items[name] = bitmap
    }

    fun remove(name: String) {
        items.remove(name)
    }

    fun hasItems() = items.isNotEmpty()

    /**
     * One line per bitmap, such as "ui/ui_atlas 1024x512".
     */
    fun describeItems(): String = items.entries.joinToString("\n") { (name, b) -> "$name ${b.width}x${b.height}" }
}
