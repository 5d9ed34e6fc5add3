/*
 * Mutable holder that a load task fills; dispose frees the bitmap.
 */
package rs.lib.mp.pixi

import android.graphics.Bitmap

/**
 * A loaded texture: its bitmap, and the variant, scale and path it was loaded for.
 */
class Texture {
    var bitmap: Bitmap? = null
    var variantIndex = -1
    var scale = 1f
    var path: String? = null

    fun dispose() {
        // A second dispose does nothing, since bitmap is null by then.
        bitmap?.recycle()
        bitmap = null
    }
}
