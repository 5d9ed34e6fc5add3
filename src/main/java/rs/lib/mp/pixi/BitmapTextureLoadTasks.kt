/*
 * Builds a TextureLoadTask for the locator; the caller sets its options and starts it.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator

object BitmapTextureLoadTasks {
    /**
     * A task decoding the PNG found through the locator. The stand-in renderer needs no upload
     * step, so the decoded bitmap is the texture.
     */
    fun create(renderer: Renderer, locator: ResourceLocator): TextureLoadTask = TextureLoadTask(locator)
}
