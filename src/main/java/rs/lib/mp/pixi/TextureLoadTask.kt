/*
 * Decodes the locator's image synchronously in doStart, scales it down to maxSize when needed, and
 * stores the bitmap in texture before finishing.
 */
package rs.lib.mp.pixi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import bitmap.BitmapLoadParams
import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task
import java.io.IOException

/**
 * Decodes the image found through the locator into [texture], or into [sharedTexture] when set.
 */
class TextureLoadTask(private val locator: ResourceLocator) : Task() {
    private val ownTexture = Texture()
    val texture: Texture
        get() = sharedTexture ?: ownTexture
    var priority = 1

    /**
     * max texture size, -1 for no limit; a larger image is scaled down to fit
     */
    var maxSize = -1
    var sharedTexture: Texture? = null
    var loadParams: BitmapLoadParams? = null

    /**
     * filter when scaling down
     */
    var smoothing = false

    override fun doStart() {
        var bitmap = try {
            // decodeStream returns null for data it cannot decode, and that case is reported the
            // same way as an I/O failure.
            locator.open().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
        if (bitmap == null) {
            errorFinish(RsError("textureLoadError", "Texture not loaded", locator.toString()))
            return
        }
        // Example: maxSize 1024 and a 2048×1024 image give k = 0.5, so the result is 1024×512.
        // With -1 the first test below is false, so no scaling happens.
        val k = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (maxSize != -1 && k < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * k).toInt(), (bitmap.height * k).toInt(), smoothing)
        }
        texture.bitmap = bitmap
        done()
    }
}
